package SyvoLin;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game screen: holds the level record that ZooCanvas.loadLevel fills, plays the levels in
 * order on a Board with one tick for every pass of the main loop, and draws them. The statics are
 * the settings that ZooCanvas saves with the score table.
 */
public class MenuScreen {
   static boolean soundOn = true;
   static String playerName = "";
   static int saveVersion;
   short[] imageRefs;
   String title;
   byte[] header;
   int[] info;
   short[] extras;
   byte[][] blobs = new byte[2][];
   String[][] lines;
   int[][] lineData;
   int[][] rows;
   /**
    * Entries 8 to 11 are set by loadLevel: well width, well height, columns and rows.
    */
   short[] bounds = new short[12];
   int redrawMask;
   private ZooCanvas canvas;
   private int levelCount;
   private Font font;
   private Random random = new Random();
   private Board board;
   private int level;
   private int score;
   private boolean finished;

   MenuScreen(ZooCanvas canvas, int levelCount, Font font) {
      this.canvas = canvas;
      this.levelCount = levelCount;
      this.font = font;
   }

   // Starts a game at level record section; false when there is no such record.
   boolean enterSection(int section) {
      this.score = 0;
      this.finished = false;
      return this.startLevel(section);
   }

   private boolean startLevel(int section) {
      this.board = null;
      if (!this.canvas.loadLevel(section, this, true)) {
         return false;
      } else {
         this.level = section;
         this.board = new Board(this.canvas, this);
         return true;
      }
   }

   // Plays one tick with the polled key; true exactly once, when the game is over.
   boolean onKey(int key) {
      Board board = this.board;
      if (board == null) {
         return false;
      } else {
         // A level opens with a wipe that reveals the new well.
         if (board.frameCounter[0] == 0) {
            this.canvas.wipe(3);
         }

         this.score += board.tick(key);
         if (board.isLevelOver()) {
            if (this.level + 1 < this.levelCount) {
               this.startLevel(this.level + 1);
            } else {
               this.board = null;
               this.finished = true;
            }
         }

         this.canvas.repaintNow();
         return this.finished;
      }
   }

   boolean isFinished() {
      return this.finished;
   }

   int getScore() {
      return this.score;
   }

   int pickWipe(int n) {
      return this.random.nextInt(n);
   }

   void draw(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, ZooCanvas.screenWidth, ZooCanvas.screenHeight);
      Board board = this.board;
      if (board != null) {
         int cellHeight = board.cellSize[1];
         int top = board.originY - (board.grid.length - 1) * cellHeight;
         graphics.setColor(14217471);
         graphics.fillRect(board.originX, top, this.bounds[8], this.bounds[9]);
         // Animals resting in row 13 or above count down (Animal.update): the line runs under
         // row 13.
         graphics.setColor(16711680);
         graphics.drawLine(board.originX, top + 14 * cellHeight, board.originX + this.bounds[8] - 1, top + 14 * cellHeight);
         board.paint(graphics);
         int x = board.originX + this.bounds[8] + 4;
         graphics.setFont(this.font);
         ZooCanvas.drawText(this.title, x, 4, graphics, 0);
         ZooCanvas.drawText(this.canvas.getText(12, 0), x, 8 + this.font.getHeight(), graphics, 0);
         this.canvas.drawNumber(graphics, ZooCanvas.screenWidth - 2, 18 + this.font.getHeight() * 2, String.valueOf(this.score), true, board.bounds);
      }
   }
}
