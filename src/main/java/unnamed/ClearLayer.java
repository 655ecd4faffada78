/*
 * Fills the whole canvas with black, reading width and height from the shared FixedMath instance
 * on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClearLayer extends MenuScreen {
   public ClearLayer(int width, int height) {
      super(width, height);
   }

   public final void clearBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, FixedMath.getInstance().getWidth(), FixedMath.getInstance().getHeight());
   }
}
