/*
 * Steps and draws one animation: play picks or resumes a sequence, update moves frames by elapsed
 * milliseconds, render draws the current frame, and nothing is drawn while sequence is -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one frame sequence from a SpriteLoader. Frame durations come from getFrameDuration.
 */
public final class SequencePlayer {
   private int sequence = -1;
   public int frame;
   private int elapsed;
   public boolean playing;
   private boolean looping;
   private SpriteLoader data;

   public SequencePlayer(SpriteLoader data) {
      this.sequence = -1;
      this.frame = 0;
      this.elapsed = 0;
      this.playing = false;
      this.looping = false;
      this.data = data;
   }

   public final void update(int delta) {
      if(!this.playing) {
         return;
      }

      this.elapsed += delta;
      // The test is strictly greater, so at most one frame is advanced per call and the remainder
      // is kept; for example, duration 100, elapsed 90 and delta 30 leave 20 and move to the next
      // frame.
      if(this.elapsed > this.data.getFrameDuration(this.sequence, this.frame)) {
         this.elapsed -= this.data.getFrameDuration(this.sequence, this.frame);
         if(this.elapsed < 0) {
            this.elapsed = 0;
         }

         ++this.frame;
         if(this.frame >= this.data.getFrameCount(this.sequence)) {
            // A non-looping sequence halts on its last frame and clears playing.
            if(this.looping) {
               this.frame = 0;
            } else {
               this.frame = this.data.getFrameCount(this.sequence) - 1;
               this.playing = false;
            }
         }
      }

   }

   public final void play(int sequence, boolean restart, boolean loop) {
      // Replaying the same sequence without restart keeps frame and elapsed, only wrapping a frame
      // past the end to 0 or a negative one to the last.
      if(!restart && this.sequence == sequence) {
         if(this.frame >= this.data.getFrameCount(this.sequence)) {
            this.frame = 0;
         } else if(this.frame < 0) {
            this.frame = this.data.getFrameCount(this.sequence) - 1;
         }
      } else {
         this.sequence = sequence;
         this.frame = 0;
         this.elapsed = 0;
      }

      this.playing = true;
      this.looping = loop;
   }

   public final void render(Graphics g, int x, int y) {
      if(this.sequence >= 0) {
         this.data.drawFrame(g, this.sequence, this.frame, x, y);
      }

   }
}
