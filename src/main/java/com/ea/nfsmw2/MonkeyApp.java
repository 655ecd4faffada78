package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FixedMath;
import unnamed.GraphicsUtil;

/**
 * Hands the shared canvas from FixedMath to the display and forwards the MIDlet lifecycle calls to
 * it.
 */
public final class MonkeyApp extends MIDlet {
   private boolean started = false;
   private FixedMath gameCanvas;
   private Display display;

   public MonkeyApp() {
      // GraphicsUtil is set up before FixedMath.createInstance, since getInstance needs the canvas
      // that createInstance creates.
      GraphicsUtil.init(this);
      this.started = false;
      this.display = Display.getDisplay(this);
      FixedMath.createInstance(this);
      this.gameCanvas = FixedMath.getInstance();
   }

   public final void startApp() {
      // Handing the canvas that is already current to setCurrent would queue a hideNotify for it,
      // which runs after this method and pauses the game again.
      if(this.display.getCurrent() != this.gameCanvas) {
         this.display.setCurrent(this.gameCanvas);
      }
      // startApp runs again after each pause, so the started flag limits loading and game start to
      // the first call.
      if(!this.started) {
         this.gameCanvas.resumeGame();
         this.started = true;
         this.gameCanvas.startTimer();
      }

      if(this.gameCanvas.isPaused()) {
         this.gameCanvas.unpauseGame();
      }

   }

   public final void pauseApp() {
      if(this.gameCanvas != null) {
         this.gameCanvas.pauseGame();
      }

   }

   public final void destroyApp(boolean unconditional) {
      if(this.gameCanvas != null) {
         this.gameCanvas.shutdown();
      }

      this.notifyDestroyed();
   }
}
