package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CharConverter;
import unnamed.FixedMath;

/**
 * Hands the shared canvas from FixedMath to the display and forwards the MIDlet lifecycle calls to
 * it.
 */
public final class MonkeyApp extends MIDlet {
   private boolean started = false;
   private FixedMath gameCanvas;
   private Display display;

   public MonkeyApp() {
      // CharConverter is set up before FixedMath.init, since getInstance needs the canvas that
      // init creates.
      CharConverter.init(this);
      this.started = false;
      this.display = Display.getDisplay(this);
      FixedMath.init(this);
      this.gameCanvas = FixedMath.getInstance();
   }

   public final void startApp() {
      this.display.setCurrent(this.gameCanvas);
      // startApp runs again after each pause, so the started flag limits loading and game start to
      // the first call.
      if(!this.started) {
         this.gameCanvas.loadResources();
         this.started = true;
         this.gameCanvas.startGame();
      }

      if(this.gameCanvas.needsRestore()) {
         this.gameCanvas.restore();
      }

   }

   public final void pauseApp() {
      if(this.gameCanvas != null) {
         this.gameCanvas.pause();
      }

   }

   public final void destroyApp(boolean unconditional) {
      if(this.gameCanvas != null) {
         this.gameCanvas.shutdown();
      }

      this.notifyDestroyed();
   }
}
