/*
 * Runs the game loop from a timer: once the canvas stops running it destroys the app; otherwise,
 * when not paused and no repaint is pending, it advances one frame and repaints.
 */
package unnamed;

import java.util.TimerTask;

final class FrameTimerTask extends TimerTask {
   private final FixedMath gameCanvas;
   private long lastTime;

   FrameTimerTask(FixedMath canvas) {
      this.gameCanvas = canvas;
      this.lastTime = System.currentTimeMillis();
   }

   public final void run() {
      if(!FixedMath.runningState(this.gameCanvas)) {
         FixedMath.appOf(this.gameCanvas).destroyApp(true);
      } else {
         if(!FixedMath.pausedState(this.gameCanvas) && !FixedMath.repaintPendingState(this.gameCanvas)) {
            FixedMath.markRepaintPending(this.gameCanvas);
            long now = System.currentTimeMillis();
            // Delta spans from the last processed frame, so time from skipped ticks is included.
            this.gameCanvas.processFrame((int)(now - this.lastTime));
            this.lastTime = now;
            this.gameCanvas.repaint();
         }

      }
   }
}
