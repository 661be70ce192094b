package SyvoLin;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static SyvoLin.Phone.*;
import static org.junit.Assert.*;

/**
 * The game's jobs, played in order on one CatMID started in MicroEmulator. The well is arranged
 * only while the pause box holds the game still.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   static Animal[][] grid;

   @BeforeClass
   public static void startGame() throws Exception {
      MenuScreen.soundOn = false;
      toTitle();
   }

   static Animal held() {
      return (Animal) get(board(), "held");
   }

   static void waitForHeld() throws Exception {
      waitFor(new Condition() { public boolean holds() { return board() != null && held() != null; } });
      grid = board().grid;
   }

   static void pause(boolean on) throws Exception {
      press(-7);
      assertEquals(on, get(canvas, "pauseMenuOpen"));
   }

   // Fills column col from the bottom up to row 12, over the line, with no three alike.
   static void fillOverLine(int col) {
      for (int row = 19; row >= 12; row--) {
         board().moveAnimal(col, row, row % 2, false);
      }
   }

   static Displayable current() {
      return Display.getDisplay(CatMID.instance).getCurrent();
   }

   // Job 3 and 13: new game enters level record 0 after a loading bar; play opens with a wipe.
   @Test
   public void a_newGame() throws Exception {
      frames.removeAllElements();
      press(-5);
      waitForHeld();
      assertEquals(101, num("state"));
      assertEquals("第1关", menu().title);
      assertEquals(20, grid.length);
      boolean bar = false;
      boolean wipe = false;
      for (int i = 0; i < frames.size(); i++) {
         int[] frame = (int[]) frames.elementAt(i);
         bar |= frame[3] > 0;
         wipe |= frame[0] == 101 && frame[4] >= 0;
      }
      assertTrue(bar);
      assertTrue(wipe);
   }

   // Job 3: the held animal moves left and right within the well, and drops.
   @Test
   public void b_moveAndDrop() throws Exception {
      int col = held().getCol();
      int kind = held().getKind();
      press(-3);
      assertEquals(col - 1, held().getCol());
      press(-4);
      press(-4);
      assertEquals(col + 1, held().getCol());
      press(-2);
      final Animal bottom = grid[19][col + 1];
      waitFor(new Condition() { public boolean holds() { return bottom.getKind() != -1; } });
      assertEquals(kind, bottom.getKind());
   }

   // Job 3: three alike in a column blink away and score.
   @Test
   public void c_threeAlikeScore() throws Exception {
      waitForHeld();
      pause(true);
      int col = held().getCol();
      int kind = held().getKind();
      for (int row = 19; row >= 0; row--) {
         board().moveAnimal(col, row, -1, false);
      }
      board().moveAnimal(col, 19, kind, false);
      board().moveAnimal(col, 18, kind, false);
      pause(false);
      press(-5);
      final Animal bottom = grid[19][col];
      waitFor(new Condition() { public boolean holds() { return menu().getScore() > 0 && bottom.getKind() == -1; } });
      assertTrue(menu().getScore() >= 30);
   }

   // Job 9 and 6: the right soft key pauses, the left one opens the in-game menu, whose score
   // table returns to the game; clear and the right soft key cancel the menu.
   @Test
   public void d_pauseAndInGameMenu() throws Exception {
      pause(true);
      int ticks = board().frameCounter[0];
      Thread.sleep(300);
      assertEquals(ticks, board().frameCounter[0]);
      pause(false);
      press(-6);
      assertEquals(6, ((String[]) get(canvas, "menuItems")).length);
      press(-8);
      assertNull(get(canvas, "menuItems"));
      press(-6);
      press(-7);
      assertNull(get(canvas, "menuItems"));
      press(-6);
      press(-2);
      press(-2);
      press(-2);
      press(-5);
      assertEquals(2, num("state"));
      press(-7);
      assertEquals(101, num("state"));
      ticks = board().frameCounter[0];
      Thread.sleep(300);
      assertTrue(board().frameCounter[0] > ticks);
   }

   // Job 12: while another screen hides the canvas the main loop stands still.
   @Test
   public void e_hiddenPauses() throws Exception {
      Display.getDisplay(CatMID.instance).setCurrent(new Form("x"));
      waitFor(new Condition() { public boolean holds() { return Boolean.TRUE.equals(get(canvas, "paused")); } });
      int ticks = board().frameCounter[0];
      Thread.sleep(300);
      assertEquals(ticks, board().frameCounter[0]);
      Display.getDisplay(CatMID.instance).setCurrent(canvas);
      waitFor(new Condition() { public boolean holds() { return board().frameCounter[0] > 0 && Boolean.FALSE.equals(get(canvas, "paused")); } });
      Thread.sleep(300);
      assertTrue(board().frameCounter[0] > ticks);
   }

   // Job 3: a column over the line counts down, the level ends, the animals fly off and the
   // next level follows with the score kept.
   @Test
   public void f_lineEndsLevel() throws Exception {
      waitForHeld();
      pause(true);
      final Board first = board();
      int score = menu().getScore();
      fillOverLine(0);
      pause(false);
      waitFor(new Condition() { public boolean holds() { return first.levelWon; } });
      waitFor(new Condition() { public boolean holds() { return board() != first && board() != null; } });
      assertEquals("第2关", menu().title);
      assertEquals(score, menu().getScore());
   }

   // Job 3 and 10: after the last level the name form shows the score; OK puts it into the table
   // under the default name and shows it, and any key returns to the title.
   @Test
   public void g_gameOverNameEntry() throws Exception {
      waitForHeld();
      pause(true);
      fillOverLine(5);
      pause(false);
      waitFor(new Condition() { public boolean holds() { return current() instanceof Form; } });
      assertTrue(menu().isFinished());
      Form form = (Form) current();
      assertEquals("分数", form.getTitle());
      int score = menu().getScore();
      assertEquals(score, num("newScore"));
      press(-6);
      waitFor(new Condition() { public boolean holds() { return current() == canvas && num("state") == 2; } });
      assertEquals("无名氏", ((String[]) get(canvas, "names"))[0]);
      assertEquals(score, ((int[]) get(canvas, "scores"))[0]);
      press(-5);
      waitForMenu();
   }

   // Job 4 and 10: challenge starts at level record 1; at its end Back discards the score.
   @Test
   public void h_challengeAndBack() throws Exception {
      press(-2);
      press(-5);
      waitForHeld();
      assertEquals("第2关", menu().title);
      assertEquals(0, menu().getScore());
      assertEquals(1, grid[19][0].getKind());
      pause(true);
      fillOverLine(5);
      pause(false);
      waitFor(new Condition() { public boolean holds() { return current() instanceof Form; } });
      press(-7);
      waitForMenu();
      assertEquals("", ((String[]) get(canvas, "names"))[1]);
   }
}
