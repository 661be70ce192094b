/*
 * Acts as the MIDlet entry point that shows a ZooCanvas. The static instance lets exitApp() shut
 * the application down from other code.
 */
package SyvoLin;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
  private ZooCanvas canvas;
  protected static CatMID instance;

  public CatMID() {
    canvas = new ZooCanvas();
    instance = this;
  }

  public void startApp() {
    if(canvas == null) {
      canvas = new ZooCanvas();
    }

    Display.getDisplay(this).setCurrent(canvas);
    
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public static void exitApp() {
    instance.destroyApp(true);
    // Clearing instance afterwards means a second exitApp() call would find no MIDlet.
    instance.notifyDestroyed();
    instance = null;
  }
}
