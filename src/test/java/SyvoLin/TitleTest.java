package SyvoLin;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static SyvoLin.Phone.*;
import static org.junit.Assert.*;

/**
 * The title menu's jobs, one CatMID started in MicroEmulator for all; each test starts and ends
 * at the open title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
   @BeforeClass
   public static void startGame() throws Exception {
      toTitle();
   }

   // Job 1: the splash counts down (shortened by the keys), loading follows, the title fades in.
   @Test
   public void a_splashLoadingThenTitle() throws Exception {
      // The keys cut the countdown from above 5 to 5, then to 1: 3 and 2 are never shown.
      boolean counting = false;
      boolean shortened = true;
      int loading = -1;
      int title = -1;
      for (int i = 0; i < frames.size(); i++) {
         int[] frame = (int[]) frames.elementAt(i);
         counting |= frame[0] == 0 && frame[1] > 5;
         shortened &= frame[0] != 0 || frame[1] != 2 && frame[1] != 3;
         if (frame[0] == 1 && loading < 0) {
            loading = i;
         }
         if (frame[0] == 100 && title < 0) {
            title = i;
         }
      }
      assertTrue(counting);
      assertTrue(shortened);
      assertTrue(loading > 0 && title > loading);
      assertEquals(1, ((int[]) frames.elementAt(title))[2]);
      assertEquals(15, num("fadeTicks"));
      assertEquals(6, ((String[]) get(canvas, "menuItems")).length);
   }

   // Job 2: up and down move the cursor with wrap-around; the sound item follows soundOn.
   @Test
   public void b_menuCursorWraps() throws Exception {
      assertEquals(0, num("cursor"));
      press(-1);
      assertEquals(5, num("cursor"));
      press(-2);
      press(-2);
      press(-2);
      assertEquals(2, num("cursor"));
      press(-1);
      press(-1);
      assertEquals(0, num("cursor"));
   }

   // Job 5: fire on item 2 toggles the sound, and the title menu opens again.
   @Test
   public void c_soundToggles() throws Exception {
      boolean before = MenuScreen.soundOn;
      press(-2);
      press(-2);
      press(-5);
      waitForMenu();
      assertEquals(!before, MenuScreen.soundOn);
      assertEquals(0, num("cursor"));
      press(-2);
      press(-2);
      press(-5);
      waitForMenu();
      assertEquals(before, MenuScreen.soundOn);
   }

   // From the title menu's first item, up the given times (wrapping), fire, then the state.
   static void open(int ups, final int state) throws Exception {
      for (int i = 0; i < ups; i++) {
         press(-1);
      }
      press(-5);
      waitFor(new Condition() { public boolean holds() { return num("state") == state; } });
   }

   // Job 6: the score table opens from item 3; fire, the right soft key and clear return.
   @Test
   public void d_highScores() throws Exception {
      int[] keys = {-5, -7, -8};
      for (int i = 0; i < keys.length; i++) {
         open(3, 2);
         press(keys[i]);
         waitForMenu();
      }
   }

   // Job 7: help scrolls with up and down, then fire, the right soft key and clear return.
   @Test
   public void e_help() throws Exception {
      int[] keys = {-5, -7, -8};
      for (int i = 0; i < keys.length; i++) {
         open(2, 3);
         press(-2);
         press(-2);
         assertEquals(2, num("cursor"));
         press(-1);
         assertEquals(1, num("cursor"));
         press(keys[i]);
         waitForMenu();
      }
   }
}
