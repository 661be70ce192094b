package SyvoLin;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The well of one level, built from the level record that MenuScreen holds: a grid of animals
 * (row 0 at the top, kind -1 empty), the held animal one row above it, and the rules that drop,
 * match and end the level. The animals move themselves in Animal.update and call back here.
 */
public class Board {
   ZooCanvas zooCanvas;
   Animal[][] grid;
   /**
    * Cell width and height, from header[6] and header[8] of the level record.
    */
   int[] cellSize;
   /**
    * Where the bottom-left cell is drawn; Animal.resetPosition counts rows upward from originY.
    */
   int originX;
   int originY;
   /**
    * The screen as [left, top, right, bottom]: drawNumber's clip, and where a flying animal leaves.
    */
   short[] bounds;
   /**
    * Rows the held animal is drawn above its cell, so it shows one row above the well.
    */
   int scrollOffset = 1;
   int[] frameCounter = new int[1];
   boolean levelWon;
   private MenuScreen screen;
   private Random random = new Random();
   /**
    * The animal waiting to be dropped, outside the grid; null while there is none.
    */
   private Animal held;
   private int column;
   private boolean ending;

   Board(ZooCanvas zooCanvas, MenuScreen screen) {
      this.zooCanvas = zooCanvas;
      this.screen = screen;
      this.cellSize = new int[]{screen.header[6], screen.header[8]};
      this.bounds = new short[]{0, 0, ZooCanvas.screenWidth, ZooCanvas.screenHeight};
      // The bottom row sits ten pixels above the screen's foot, leaving room for the soft-key
      // hints.
      this.originX = 2;
      this.originY = ZooCanvas.screenHeight - 10 - this.cellSize[1];
      int columns = screen.bounds[10];
      this.grid = new Animal[screen.rows.length][columns];

      for(int row = 0; row < this.grid.length; ++row) {
         for(int col = 0; col < columns; ++col) {
            this.grid[row][col] = new Animal(row, col, screen.rows[row][col], this);
         }
      }

      this.column = columns / 2;
   }

   int randomInt(int n) {
      return this.random.nextInt(n);
   }

   int tileTypeOf(int kind) {
      return this.screen.lineData[1][kind];
   }

   // Draws the kind's tile frame centred in the cell whose top-left is (x, y).
   void drawTile(Graphics graphics, int x, int y, int kind) {
      this.zooCanvas.drawGroup(graphics, this.screen.lineData[0], x + this.cellSize[0] / 2, y + this.cellSize[1] / 2, kind, -1, null);
   }

   // True when the cell lies inside the well and is empty.
   boolean canFall(int col, int row) {
      return row >= 0 && row < this.grid.length && col >= 0 && col < this.grid[row].length && this.grid[row][col].getKind() == -1;
   }

   // An animal over the line starts its countdown: the animal at row 18 shows the digits.
   void markTile(int row, int col, boolean selected) {
      this.grid[18][col].setHighlighted(selected);
   }

   // True while no animal of the column falls or blinks.
   boolean isColumnSettled(int col) {
      for(int row = 0; row < this.grid.length; ++row) {
         Animal animal = this.grid[row][col];
         int state = animal.getState();
         if (state == Animal.STATE_SLIDE || state == Animal.STATE_DEAD || state == Animal.STATE_WALK && this.canFall(col, row + 1)) {
            return false;
         }
      }

      return true;
   }

   // Called by an animal whose countdown ran out: with levelWon set, the level ends once and every
   // animal flies off the screen.
   void onAnimalDone() {
      if (this.levelWon && !this.ending) {
         this.ending = true;

         for(int row = 0; row < this.grid.length; ++row) {
            for(int col = 0; col < this.grid[row].length; ++col) {
               if (this.grid[row][col].getKind() != -1) {
                  this.grid[row][col].startFlying();
               }
            }
         }

         if (this.held != null) {
            this.held.startFlying();
         }
      }
   }

   void moveAnimal(int col, int row, int kind, boolean bubble) {
      this.grid[row][col].reinit(kind, bubble);
   }

   // Plays one tick with the polled key and returns the points scored in it.
   int tick(int key) {
      ++this.frameCounter[0];
      if (this.held != null && !this.ending) {
         int col = this.held.getCol();
         if (key == -3 && col > 0) {
            --col;
         } else if (key == -4 && col + 1 < this.grid[0].length) {
            ++col;
         }

         if (col != this.held.getCol()) {
            this.column = col;
            this.held.respawn(col, 0, this.held.getKind(), this.held.isBubbleShown());
         }

         // A drop into a full column does nothing.
         if ((key == -2 || key == -5) && this.canFall(col, 0)) {
            this.moveAnimal(col, 0, this.held.getKind(), this.held.isBubbleShown());
            this.held = null;
         }
      }

      // Bottom row first, so an animal that moved down is not updated twice.
      for(int row = this.grid.length - 1; row >= 0; --row) {
         for(int col = 0; col < this.grid[row].length; ++col) {
            this.grid[row][col].update();
         }
      }

      if (this.held != null) {
         this.held.update();
      }

      if (this.ending) {
         return 0;
      }

      for(int col = 0; col < this.grid[0].length; ++col) {
         if (!this.isColumnSettled(col)) {
            return 0;
         }
      }

      int points = this.clearLines();
      if (points == 0 && this.held == null) {
         this.held = new Animal(0, this.column, -1, this);
         this.held.respawn(this.column, 0, this.randomInt(this.screen.info[0]), this.randomInt(this.screen.info[2]) == 0);
      }

      return points;
   }

   // Every animal in a line of three or more of one kind, across or down, blinks away.
   private int clearLines() {
      int points = 0;

      for(int row = 0; row < this.grid.length; ++row) {
         for(int col = 0; col < this.grid[row].length; ++col) {
            int kind = this.grid[row][col].getKind();
            if (kind != -1) {
               int i;
               if (col + 2 < this.grid[row].length && this.grid[row][col + 1].getKind() == kind && this.grid[row][col + 2].getKind() == kind) {
                  for(i = 0; i < 3; ++i) {
                     points += this.clearAnimal(this.grid[row][col + i]);
                  }
               }

               if (row + 2 < this.grid.length && this.grid[row + 1][col].getKind() == kind && this.grid[row + 2][col].getKind() == kind) {
                  for(i = 0; i < 3; ++i) {
                     points += this.clearAnimal(this.grid[row + i][col]);
                  }
               }
            }
         }
      }

      if (points > 0 && MenuScreen.soundOn) {
         try {
            Manager.playTone(72, 120, 80);
         } catch (Exception e) {
         }
      }

      return points;
   }

   // Scores an animal once, twice the points when it shows a bubble.
   private int clearAnimal(Animal animal) {
      if (animal.getState() == Animal.STATE_DEAD) {
         return 0;
      } else {
         animal.startWait();
         return animal.isBubbleShown() ? this.screen.info[1] * 2 : this.screen.info[1];
      }
   }

   // True once the level has ended and every animal has left the screen.
   boolean isLevelOver() {
      if (!this.ending || this.held != null && this.held.getState() == Animal.STATE_FLY) {
         return false;
      }

      for(int row = 0; row < this.grid.length; ++row) {
         for(int col = 0; col < this.grid[row].length; ++col) {
            if (this.grid[row][col].getState() == Animal.STATE_FLY) {
               return false;
            }
         }
      }

      return true;
   }

   void paint(Graphics graphics) {
      int row;
      int col;
      for(row = 0; row < this.grid.length; ++row) {
         for(col = 0; col < this.grid[row].length; ++col) {
            this.grid[row][col].paint(graphics);
         }
      }

      // Bubbles go over the tiles, since they stand half a cell above or below their own.
      for(row = 0; row < this.grid.length; ++row) {
         for(col = 0; col < this.grid[row].length; ++col) {
            this.grid[row][col].paintBubble(graphics);
         }
      }

      Animal animal = this.held;
      if (animal != null) {
         animal.paint(graphics);
         animal.paintBubble(graphics);
      }
   }
}
