package SyvoLin;

import java.lang.reflect.Field;
import java.util.Vector;


import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs CatMID in MicroEmulator's Headless host in this JVM, presses the phone's
 * buttons, reads the game's fields and records what every painted frame showed.
 */
class Phone {
   static final ButtonName[] BUTTONS = {ButtonName.UP, ButtonName.DOWN, ButtonName.LEFT, ButtonName.RIGHT,
      ButtonName.SELECT, ButtonName.SOFT1, ButtonName.SOFT2, ButtonName.BACK_SPACE};
   static ZooCanvas canvas;
   /** Per painted frame: state, frameTick, fadeTicks, loadProgress, wipeDirection. */
   static final Vector frames = new Vector();

   interface Condition {
      boolean holds() throws Exception;
   }

   static ZooCanvas start() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SyvoLin.CatMID"});
      return attach();
   }

   // Starts the MIDlet again in the same host, as its launcher does; the record store stays.
   static ZooCanvas restart() throws Exception {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return attach();
   }

   private static ZooCanvas attach() throws Exception {
      canvas = (ZooCanvas) get(CatMID.instance, "canvas");
      Object display = DeviceFactory.getDevice().getDeviceDisplay();
      ((DisplayComponent) ((org.microemu.EmulatorContext) get(display, "context")).getDisplayComponent())
         .addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
               frames.addElement(new int[] {num("state"), num("frameTick"), num("fadeTicks"), num("loadProgress"), num("wipeDirection")});
            }
         });
      return canvas;
   }

   // Starts the game and shortens the splash with a key, up to the open title menu.
   static ZooCanvas toTitle() throws Exception {
      start();
      waitFor(new Condition() { public boolean holds() { return frames.size() > 0 && num("frameTick") > 5; } });
      press(-5);
      press(-5);
      waitForMenu();
      return canvas;
   }

   static void waitForMenu() throws Exception {
      waitFor(new Condition() { public boolean holds() { return num("state") == 100 && get(canvas, "menuItems") != null; } });
   }

   // Presses and releases the phone button that sends this key code, as its window does.
   static void press(int code) throws Exception {
      J2SEButton button = J2SEDeviceButtonsHelper.getButton(BUTTONS[-code - 1]);
      J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
      input.buttonPressed(button, '\0');
      Thread.sleep(100);
      input.buttonReleased(button, '\0');
      Thread.sleep(150);
   }

   static void waitFor(Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while (!condition.holds()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static int num(String name) {
      return ((Number) get(canvas, name)).intValue();
   }

   static Object get(Object object, String name) {
      try {
         Field field = object.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(object);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static MenuScreen menu() {
      return (MenuScreen) get(canvas, "menu");
   }

   static Board board() {
      return (Board) get(menu(), "board");
   }
}
