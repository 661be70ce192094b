/*
 * Builds a Board with no canvas over a MenuScreen whose header, info, rows and column count are
 * set by hand, in a well of six columns and twenty rows that starts empty. Each test places
 * animals with put, runs ticks with key 0 or a move or drop key, and checks the points, the animal
 * states and the held animal.
 */
package SyvoLin;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of the well, played tick by tick on a Board with Animal's own moves, no host needed.
 */
public class BoardTest {
   Board board;
   Animal[][] grid;

   @Before
   public void emptyWell() {
      // Keeps clearLines from calling Manager.playTone when a line scores.
      MenuScreen.soundOn = false;
      MenuScreen screen = new MenuScreen(null, 2, null);
      screen.header = new byte[12];
      screen.header[6] = 20;
      screen.header[8] = 10;
      // Four kinds and 10 points an animal; with info[2] at a million, randomInt gives a held
      // animal a bubble only one time in a million.
      screen.info = new int[] {4, 10, 1000000, 0, 0};
      screen.rows = new int[20][6];
      for (int row = 0; row < 20; row++) {
         java.util.Arrays.fill(screen.rows[row], -1);
      }
      screen.bounds[10] = 6;
      board = new Board(null, screen);
      grid = board.grid;
   }

   void put(int col, int row, int... kinds) {
      for (int i = 0; i < kinds.length; i++) {
         board.moveAnimal(col, row + i, kinds[i], false);
      }
   }

   int ticks(int count) {
      int points = 0;
      for (int i = 0; i < count; i++) {
         points += board.tick(0);
      }
      return points;
   }

   @Test
   public void linesAcrossAndDownBlinkAway() {
      // Four across score each animal once; three down; a pair stays.
      for (int col = 0; col < 4; col++) {
         put(col, 19, 1);
      }
      put(5, 17, 2, 2, 2);
      put(4, 18, 3, 3);
      // Row 19 matches at columns 0 and 1, but clearAnimal scores a dead animal 0, so the four
      // score 40; column 5 adds 30, making 70.
      assertEquals(70, board.tick(0));
      assertEquals(Animal.STATE_DEAD, grid[19][3].getState());
      assertEquals(Animal.STATE_DEAD, grid[17][5].getState());
      ticks(8);
      assertEquals(-1, grid[19][0].getKind());
      assertEquals(-1, grid[19][5].getKind());
      assertEquals(3, grid[19][4].getKind());
      assertEquals(0, ticks(3));
   }

   @Test
   public void bubbleDoublesPointsOnceTheLineRests() {
      board.moveAnimal(0, 19, 1, true);
      put(1, 19, 1);
      put(2, 17, 1);
      // Scores 0 because the animal at row 17 is still falling, so its column is not settled.
      assertEquals(0, board.tick(0));
      // 20 for the bubble animal, plus 10 each for the other two.
      assertEquals(40, ticks(10));
   }

   @Test
   public void noDropIntoAFullColumn() {
      for (int row = 0; row < 20; row++) {
         put(0, row, row % 2);
      }
      board.tick(0);
      Object held = Phone.get(board, "held");
      assertNotNull(held);
      // The held animal starts in column 6 / 2 = 3, so three moves left bring it to column 0.
      board.tick(-3);
      board.tick(-3);
      board.tick(-3);
      int top = grid[0][0].getKind();
      board.tick(-2);
      assertSame(held, Phone.get(board, "held"));
      assertEquals(top, grid[0][0].getKind());
      board.tick(-4);
      board.tick(-5);
      assertNull(Phone.get(board, "held"));
      assertEquals(((Animal) held).getKind(), grid[0][1].getKind());
   }

   @Test
   public void lineCountdownRestartsOnMovementThenEndsLevel() {
      put(0, 13, 0, 1, 0, 1, 0, 1, 0);
      ticks(20);
      assertFalse(board.levelWon);
      // Another animal falls into the column: the countdown starts again once it rests, so 40
      // ticks pass without the 28 of one countdown running out.
      put(0, 5, 2);
      ticks(20);
      assertFalse(board.levelWon);
      for (int count = 0; !board.isLevelOver() && count < 100; count++) {
         board.tick(0);
      }
      assertTrue(board.levelWon);
      assertTrue(board.isLevelOver());
      assertEquals(Animal.STATE_IDLE, grid[19][0].getState());
   }
}
