/*
 * Runs a Nokia full-screen canvas game shell: the constructor parses a packed resource index
 * (section offset tables, texts, frame and frame-group tables, animations, optional device info)
 * and starts a worker thread whose run() plays the splash and loading sequence and then loops on a
 * numeric state (2 scores, 3 help, 100 title menu, 101 in-game). Images are reference-counted per
 * slot and decoded lazily from a second resource by updateImageRefs, which the sprite and level
 * loaders call. All drawing goes through packed frame specs decoded by drawGroup and drawFrame.
 * Modal loops (showMenu, runDialog, runPageLoop) block the worker thread, polling keys that
 * keyPressed records on the UI thread and repainting synchronously, while paint reads the shared
 * fields they set (menuItems, wrappedLines, textY, cursor) to draw overlays. Settings and a
 * ten-row high-score table persist in one record-store record.
 */
package SyvoLin;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the screen and the worker thread; key callbacks arrive on the UI thread and only
 * record state, which the worker consumes through pollKey.
 */
public class ZooCanvas extends FullCanvas implements Runnable, CommandListener {
   static final byte STATE_SPLASH = 0;
   /**
    * The states of run and paint; the title menu and play are stateMenu (100) and statePlay (101).
    */
   static final byte STATE_LOADING = 1;
   static final byte STATE_SCORES = 2;
   static final byte STATE_HELP = 3;
   /**
    * Index resource, reopened and skipped into for every section load; resImagePath holds the
    * encoded images in slot order.
    */
   private String resPath = "/res.png";
   private String resImagePath = "/resimg.png";
   protected Image[] images;
   private boolean showBar = true;
   /**
    * Per image slot, the number of current holders; a slot is decoded when positive and dropped
    * when zero or below, but only during a mode-2 pass of updateImageRefs.
    */
   private byte[] imageRefCounts;
   /**
    * One offset table per section: section 1 text tables, 2 raw byte blobs, 3 image offsets into
    * resImagePath, 4 sprite sets and single images, 5 levels; a section whose stored count is zero
    * is null.
    */
   private int[][] sectionOffsets;
   /**
    * Two ints per frame: the first packs image slot (bits 24-31), source x+2048 and source y+2048
    * (12 bits each); the second packs transform (bits 24-31), width and height (12 bits each).
    */
   private int[] frameData;
   /**
    * Indexed by a frame spec whose sign bit is set; each entry packs a frame index (11 bits at bit
    * 20), x offset+512 and y offset+512 (10 bits each).
    */
   protected int[][] frameGroups;
   /**
    * One entry per animation, each an array of int arrays read from the index; animIds holds the
    * matching ids in the same order.
    */
   protected int[][][] animTable;
   protected int[] animIds;
   protected String[] texts;
   protected int[] textIndex;
   static final byte SCREEN_TITLE = 0;
   static final byte SCREEN_MENU = 1;
   static final byte SCREEN_OPTIONS = 2;
   static final byte SCREEN_GAME = 3;
   static final byte SCREEN_SCORE = 4;
   static final byte SCREEN_PAUSE = 5;
   static final byte SCREEN_HELP = 6;
   static final byte SCREEN_ABOUT = 7;
   static final int KEY_FIRE = -8;
   static final int KEY_BACK = -9;
   /**
    * Start at the static defaults, may be replaced by the device-info block, and are finally set
    * to the real canvas size.
    */
   static short screenWidth;
   static short screenHeight;
   static byte musicFlag;
   /**
    * Flat pairs of (raw key code, mapped code) stored as bytes; keyPressed uses the first pair
    * whose raw code matches.
    */
   private byte[] keyMap;
   private Thread thread;
   /**
    * Key recorded by keyPressed and not yet released; pollKey returns it, first once, then
    * repeatedly after a four-poll delay.
    */
   private int heldKey;
   private byte repeatCount;
   private byte keyCooldown;
   /**
    * Set to -1 by keyReleased so that the next pollKey delivers the pending key and then clears
    * all input state.
    */
   private int releasePending;
   /**
    * Countdown during the splash, otherwise an animation tick advanced by the loops.
    */
   private int frameTick;
   /**
    * First visible line of a scrolling text box, or the selected index inside showMenu;
    * scrollLimit is the number of scroll positions.
    */
   private int cursor;
   private int scrollLimit;
   private int menuX;
   private int menuY;
   /**
    * Loading bar percentage; paint shows the bar only while it is above zero, and -1 hides it
    * after a load pass.
    */
   private byte loadProgress;
   private byte visibleRows;
   protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Two pixels of spacing are added to the font height for every text row and menu row.
    */
   protected byte lineHeight = (byte)(this.font.getHeight() + 2);
   private byte state;
   /**
    * Each sprite-set vector holds a short[] of image refs at index 0 and an int[] of frame specs
    * at index 1, as filled by loadSprites.
    */
   protected Vector frameParts = new Vector();
   protected Vector backgroundSprites = new Vector();
   protected Vector pageSprites = new Vector();
   private MenuScreen menu;
   private String[] helpLines;
   private boolean quit;
   private boolean paused;
   private final byte stateBoot = 0;
   private final byte stateLoad = 1;
   private final byte stateMenu = 100;
   private final byte statePlay = 101;
   private final byte flagNone = 0;
   private final byte flagOne = 1;
   private final byte flagTwo = 2;
   private final byte flagThree = 3;
   private final byte flagFour = 4;
   /**
    * Whether the open menu can be cancelled; drawScreen also uses it to decide whether to show
    * the right-hand hint.
    */
   private boolean menuCancellable;
   /**
    * Non-null only while showMenu runs, which is what makes paint draw the menu.
    */
   private String[] menuItems;
   /**
    * Top-ten table kept in descending score order; an empty name marks a free row.
    */
   private int[] scores;
   private String[] names;
   private String recordName;
   private Command okCommand;
   private int newScore;
   private TextField nameField;
   private int rank;
   private boolean unusedFlag;
   private byte unusedByte;
   private boolean pauseMenuOpen;
   /**
    * Counts 1 to 15 during the intro fade and is used by paint as the background frame index in
    * states 1 and 100.
    */
   private int fadeTicks;
   private Player music;
   /**
    * Dialog overlay state set by runDialog; paint draws the dialog while wrappedLines is non-null.
    */
   private String[] wrappedLines;
   private String[] subLines;
   private short textWidth;
   private short textHeight;
   private short textY;
   /**
    * Low three bits select accept (1), cancel (2) and dismiss (4) soft-key behaviour and labels;
    * bit 8 requests a menu redraw on close.
    */
   private byte textFlags;
   private byte selectedLine;
   private int[] dialogIcon;
   static final byte flagFirst = 1;
   static final byte flagSecond = 2;
   static final byte flagThird = 4;
   static final byte flagFourth = 8;
   /**
    * -1 means no wipe; otherwise 0 to 3 picks the edge the black strips start from, with wipeStep
    * as the strip thickness.
    */
   private byte wipeDirection;
   private byte wipeStep;
   private boolean initialized;

   public ZooCanvas() {
      this.menuCancellable = true;
      this.menuItems = null;
      this.scores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.names = new String[]{"", "", "", "", "", "", "", "", "", ""};
      this.recordName = "fishstb";
      this.newScore = 0;
      this.rank = 0;
      this.unusedFlag = false;
      this.unusedByte = 0;
      this.pauseMenuOpen = false;
      this.fadeTicks = 0;
      this.wrappedLines = null;
      this.subLines = null;
      this.dialogIcon = null;
      this.wipeDirection = -1;
      this.initialized = false;

      try {
         // The player is made before the thread that starts it in run; if creation fails, music
         // stays null and that start call throws into its empty catch.
         this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/0.mid"), "audio/midi");
      } catch (Exception e) {
      }

      // Any exception while parsing leaves the thread unstarted, so the canvas shows nothing
      // further.
      try {
         InputStream input = this.getClass().getResourceAsStream(this.resPath);
         DataInputStream stream = new DataInputStream(input);
         // The top byte gives the number of sections and bit 23 flags the device-info block; for
         // example header 0x06800000 gives 6 sections with device info.
         int header = stream.readInt();
         boolean hasDeviceInfo = (header >> 23 & 1) != 0;
         this.sectionOffsets = new int[header >> 24][];

         int index;
         for(index = 0; index < this.sectionOffsets.length; ++index) {
            // Each section table carries its own short count prefix; a zero count yields null,
            // which is why loadLevel and run null-check section 5.
            this.sectionOffsets[index] = (int[])this.readArray(stream, 0, 1);
         }

         // All counts start at zero, so no image is decoded until a sprite set or level asks for
         // its slots.
         this.images = new Image[this.sectionOffsets[3].length];
         this.imageRefCounts = new byte[this.images.length];

         for(index = 0; index < this.imageRefCounts.length; ++index) {
            this.imageRefCounts[index] = 0;
         }

         // This string is read only to advance the stream past it.
         stream.readUTF();
         this.texts = (String[])this.readArray(stream, 0, 0);
         this.textIndex = (int[])this.readArray(stream, 0, 1);
         // The short gives the frame count, and the array is sized to two ints per frame so
         // readArray reads exactly that many ints with no prefix; 300 frames read 600 ints.
         this.frameData = new int[stream.readShort() << 1];
         this.frameData = (int[])this.readArray(stream, this.frameData.length, 1);
         short groupCount = stream.readShort();
         this.frameGroups = new int[groupCount][];

         for(index = 0; index < groupCount; ++index) {
            this.frameGroups[index] = (int[])this.readArray(stream, 0, 1);
         }

         byte animCount = stream.readByte();
         this.animIds = new int[animCount];
         this.animTable = new int[animCount][][];

         for(index = 0; index < animCount; ++index) {
            this.animIds[index] = stream.readInt();
            // The frame count is a signed byte, so values above 127 become negative and that
            // animation gets no frames.
            short frameCount = stream.readByte();
            this.animTable[index] = new int[frameCount][];

            for(int frame = 0; frame < frameCount; ++frame) {
               this.animTable[index][frame] = (int[])this.readArray(stream, 0, 1);
            }
         }

         // The device-info block holds the music flag, a screen size and a count of key pairs read
         // as two raw bytes each.
         if (hasDeviceInfo) {
            musicFlag = stream.readByte();
            screenWidth = stream.readShort();
            screenHeight = stream.readShort();
            byte keyPairs = stream.readByte();
            if (keyPairs > 0) {
               this.keyMap = (byte[])this.readArray(stream, keyPairs << 1, 3);
            }
         }

         stream.close();
         // The real canvas size overrides both the static defaults and any size from the resource.
         screenWidth = (short)this.getWidth();
         screenHeight = (short)this.getHeight();
         // Background set 0 is preloaded with mode 3 so its images are decoded before the splash
         // first paints.
         this.loadSprites(0, this.backgroundSprites, true);
         // The thread starts only after every table is filled, since run and paint read them at
         // once.
         this.thread = new Thread(this);
         this.thread.start();
      } catch (Exception e) {
      }

   }

   void clearMenu(MenuScreen screen) {
      // Mode 0 only decrements counts, so the level's images stay decoded until some later call
      // makes a mode-2 pass.
      this.updateImageRefs(screen.imageRefs, 0);
      screen.imageRefs = null;
      screen.title = null;
      screen.header = null;
      screen.info = null;
      screen.extras = null;
      screen.lines = null;
      screen.lineData = null;
      screen.rows = null;
   }

   boolean loadLevel(int index, MenuScreen screen, boolean preload) {
      // Releasing the previous level first keeps the reference counts from growing across repeated
      // loads.
      this.clearMenu(screen);
      // An absent level section or an out-of-range index returns false and leaves the screen
      // cleared.
      if (this.sectionOffsets[5] != null && index >= 0 && index < this.sectionOffsets[5].length) {
         InputStream input = this.getClass().getResourceAsStream(this.resPath);
         DataInputStream stream = new DataInputStream(input);

         try {
            try {
               // A level record is: title, image refs, the first line strings and ints, a 12-byte
               // header, five ints, extras, two blobs, the remaining lines, then the row grid.
               stream.skip(this.sectionOffsets[5][index]);
               screen.title = stream.readUTF();
               screen.imageRefs = (short[])this.readArray(stream, 0, 2);
               String[] firstLines = (String[])this.readArray(stream, 0, 0);
               int[] firstData = (int[])this.readArray(stream, 0, 1);
               screen.header = new byte[12];
               stream.read(screen.header);
               // Exactly five ints follow without a count prefix.
               screen.info = (int[])this.readArray(stream, 5, 1);
               short extraCount = stream.readShort();
               if (extraCount > 0) {
                  // Extras are stored as extraCount pairs of shorts, so twice that many shorts are
                  // read.
                  screen.extras = (short[])this.readArray(stream, extraCount * 2, 2);
               }

               // Each blob has a short length prefix; only elements of screen.blobs are assigned,
               // so it must already have two slots.
               for(int blob = 0; blob < 2; ++blob) {
                  short blobSize = stream.readShort();
                  screen.blobs[blob] = new byte[blobSize];
                  stream.read(screen.blobs[blob]);
               }

               short lineCount = stream.readShort();
               // One extra slot is reserved so entry 0 can hold the first strings and ints, which
               // sit earlier in the record than the others.
               screen.lines = new String[lineCount + 1][];
               screen.lineData = new int[lineCount + 1][];
               screen.lines[0] = firstLines;
               screen.lineData[0] = firstData;

               for(int line = 0; line < lineCount; ++line) {
                  screen.lines[line + 1] = (String[])this.readArray(stream, 0, 0);
                  screen.lineData[line + 1] = (int[])this.readArray(stream, 0, 1);
               }

               byte columns = stream.readByte();
               byte rowCount = stream.readByte();
               screen.rows = new int[rowCount][];

               for(int row = 0; row < rowCount; ++row) {
                  // Each row holds exactly columns ints with no prefix; when columns is zero
                  // readArray instead reads a short count from the stream.
                  screen.rows[row] = (int[])this.readArray(stream, columns, 1);
               }

               // Derived extents, e.g. columns 6, rowCount 4, header[6] 10 and header[9] 2 give
               // bounds[8] = 6*10 + 4*2 = 68.
               screen.bounds[8] = (short)(columns * screen.header[6] + rowCount * screen.header[9]);
               screen.bounds[9] = (short)(rowCount * screen.header[8] + columns * screen.header[7]);
               screen.bounds[10] = (short)columns;
               screen.bounds[11] = (short)rowCount;
            } catch (Exception e) {
            }

            stream.close();
            // Refs are registered even when parsing stopped partway; preload uses mode 3 to decode
            // now, otherwise mode 1 only counts.
            this.updateImageRefs(screen.imageRefs, preload ? 3 : 1);
         } catch (Exception e) {
         }

         // True is returned even when reading failed, so callers only learn of a missing section
         // or index.
         return true;
      } else {
         return false;
      }
   }

   protected Object readArray(DataInputStream stream, int count, int type) throws Exception {
      // A count of zero or less means the length is read as a short prefix; a positive count means
      // the caller knows the length and no prefix exists.
      if (count <= 0) {
         count = stream.readShort();
      }

      // An empty stored array comes back as null rather than a zero-length array, so callers must
      // test for null.
      if (count <= 0) {
         return null;
      } else {
         int i;
         switch(type) {
         case 0:
            String[] strings = new String[count];

            for(i = 0; i < count; ++i) {
               strings[i] = stream.readUTF();
            }

            return strings;
         case 1:
            int[] ints = new int[count];

            for(i = 0; i < count; ++i) {
               ints[i] = stream.readInt();
            }

            return ints;
         case 2:
            short[] shorts = new short[count];

            for(i = 0; i < count; ++i) {
               shorts[i] = stream.readShort();
            }

            return shorts;
         case 3:
            byte[] bytes = new byte[count];
            stream.read(bytes);
            return bytes;
         default:
            return null;
         }
      }
   }

   protected void writeArray(DataOutputStream stream, Object data, int type) throws Exception {
      // Every array is written with a short length prefix, and null is written as length 0, which
      // readArray reads back as null.
      if (data == null) {
         stream.writeShort(0);
      } else {
         int i;
         switch(type) {
         case 0:
            String[] strings = (String[])data;
            stream.writeShort(strings.length);

            for(i = 0; i < strings.length; ++i) {
               stream.writeUTF(strings[i]);
            }

            return;
         case 1:
            int[] ints = (int[])data;
            stream.writeShort(ints.length);

            for(i = 0; i < ints.length; ++i) {
               stream.writeInt(ints[i]);
            }

            return;
         case 2:
            short[] shorts = (short[])data;
            stream.writeShort(shorts.length);

            for(i = 0; i < shorts.length; ++i) {
               stream.writeShort(shorts[i]);
            }

            return;
         case 3:
            byte[] bytes = (byte[])data;
            stream.writeShort(bytes.length);
            stream.write(bytes);
         default:
         }
      }
   }

   // Reads or writes one packed field of a table loaded by loadTextBlock.
   int accessBits(Vector table, int row, int field, int value, String[] text, boolean write) {
      // Element 0 holds field names and element 1 the layout, so row r keeps its strings at 2+2r
      // and its ints at 3+2r.
      int rowIndex = row * 2 + 2;
      // Missing rows and fields both return 0, which cannot be told apart from a stored zero.
      if (rowIndex + 1 >= table.size()) {
         return 0;
      } else {
         int[] layout = (int[])table.elementAt(1);
         if (field >= layout.length) {
            return 0;
         } else {
            // An int field spec packs slot (bits 8-15), shift (bits 16-23) and width (bits 24-31);
            // 0x04080301 reads (values[3] >> 8) & 15.
            int spec = layout[field];
            int slot = spec >> 8 & 255;
            int shift = spec >> 16 & 255;
            int bits = spec >> 24 & 255;
            // A spec whose low byte is zero marks a string field, which is passed through text[0]
            // and always returns 0.
            if ((spec & 255) == 0) {
               if (text != null) {
                  if (write) {
                     ((String[])table.elementAt(rowIndex))[slot] = text[0];
                  } else {
                     text[0] = ((String[])table.elementAt(rowIndex))[slot];
                  }
               }

               return 0;
            } else {
               int[] values = (int[])table.elementAt(rowIndex + 1);
               if (!write) {
                  int result = values[slot] >> shift;
                  // Widths of 32 or more skip masking because Java takes int shift counts mod 32,
                  // making 1 << 32 equal 1 and the mask zero.
                  if (bits < 32) {
                     result &= (1 << bits) - 1;
                  }

                  return result;
               } else {
                  if (bits >= 32) {
                     values[slot] = value;
                  } else {
                     // Writing 0x1F into a 4-bit field at shift 8 clears bits 8-11 and stores only
                     // 0xF there, leaving the slot's other bits intact.
                     int mask = (1 << bits) - 1;
                     int masked = value & mask;
                     values[slot] &= ~(mask << shift);
                     values[slot] |= masked << shift;
                  }

                  return 0;
               }
            }
         }
      }
   }

   void updateImageRefs(short[] refs, int mode) {
      // Mode bit 0 chooses increment or decrement for every listed ref; bit 1 then syncs decoded
      // images with the counts, so loaders pass 3 or 1 and releasers pass 0.
      int i;
      if (refs != null) {
         for(i = 0; i < refs.length; ++i) {
            short ref = refs[i];
            // Refs outside the image table are ignored.
            if (ref >= 0 && ref < this.images.length) {
               if ((mode & 1) != 0) {
                  ++this.imageRefCounts[ref];
               } else {
                  --this.imageRefCounts[ref];
               }
            }
         }
      }

      if ((mode & 2) != 0) {
         int missing = 0;

         for(i = 0; i < this.imageRefCounts.length; ++i) {
            // Slots nobody holds are dropped here, and the slots that are held but not yet decoded
            // are counted for the progress bar.
            if (this.imageRefCounts[i] <= 0) {
               this.images[i] = null;
            } else if (this.images[i] == null) {
               ++missing;
            }
         }

         if (missing > 0) {
            // The progress bar is shown only after the splash, starting at 10 percent.
            if (this.state > STATE_LOADING) {
               this.loadProgress = 10;
               this.repaintNow();
            }

            int loaded = 0;

            try {
               InputStream input = this.getClass().getResourceAsStream(this.resImagePath);
               DataInputStream stream = new DataInputStream(input);
               // The walk keeps the stream at the start of slot's record on every pass: a needed
               // image is read as a short length plus data, any other slot is skipped by the
               // offset difference, so each record must be exactly two bytes longer than its data.
               stream.skipBytes(this.sectionOffsets[3][0]);

               for(int slot = 0; slot < this.imageRefCounts.length; ++slot) {
                  if (this.imageRefCounts[slot] > 0 && this.images[slot] == null) {
                     ++loaded;
                     short size = stream.readShort();
                     byte[] data = new byte[size];
                     stream.read(data);
                     this.images[slot] = Image.createImage(data, 0, size);
                     if (this.state > STATE_LOADING) {
                        // Progress runs from 10 to 100; with 4 missing images and 2 loaded it is
                        // 10 + 180/4 = 55.
                        this.loadProgress = (byte)(10 + 90 * loaded / missing);
                        this.repaintNow();
                     }
                  } else if (slot + 1 < this.imageRefCounts.length) {
                     stream.skipBytes(this.sectionOffsets[3][slot + 1] - this.sectionOffsets[3][slot]);
                  }
               }

               // Setting -1 hides the bar, and the repaint clears it from the screen.
               if (this.loadProgress >= 0) {
                  this.loadProgress = -1;
                  this.repaintNow();
               }

               stream.close();
            } catch (Exception e) {
            }
         }
      }

   }

   void releaseSprites(Vector sprites) {
      // Only decrements are made, so images stay decoded until a later mode-2 pass finds them
      // unused.
      if (sprites.size() > 0) {
         this.updateImageRefs((short[])sprites.elementAt(0), 0);
      }

      sprites.removeAllElements();
   }

   boolean loadSprites(int index, Vector sprites, boolean preload) {
      this.releaseSprites(sprites);
      InputStream input = this.getClass().getResourceAsStream(this.resPath);
      DataInputStream stream = new DataInputStream(input);
      short[] refs = null;

      try {
         try {
            // A sprite-set record is an image ref array followed by a frame spec array.
            stream.skip(this.sectionOffsets[4][index]);
            refs = (short[])this.readArray(stream, 0, 2);
            int[] frames = (int[])this.readArray(stream, 0, 1);
            // Both elements are added only after both arrays were read, so a failed read leaves
            // the vector empty even though the refs may still be counted below.
            sprites.addElement(refs);
            sprites.addElement(frames);
         } catch (Exception e) {
         }

         stream.close();
         this.updateImageRefs(refs, preload ? 3 : 1);
      } catch (Exception e) {
      }

      // Always true; a failed load shows up only as an empty vector that the draw helpers skip.
      return true;
   }

   Image loadImage(int index) {
      InputStream input = this.getClass().getResourceAsStream(this.resPath);
      DataInputStream stream = new DataInputStream(input);
      Image image = null;

      try {
         // Reads one length-prefixed encoded image from a section 4 offset and returns null on any
         // failure.
         stream.skip(this.sectionOffsets[4][index]);
         short size = stream.readShort();
         byte[] data = new byte[size];
         stream.read(data);
         image = Image.createImage(data, 0, size);
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      return image;
   }

   byte[] readRawBytes(int index) {
      InputStream input = this.getClass().getResourceAsStream(this.resPath);
      DataInputStream stream = new DataInputStream(input);
      byte[] data = null;

      try {
         // Returns one length-prefixed blob from section 2, or null on any failure.
         stream.skip(this.sectionOffsets[2][index]);
         data = new byte[stream.readShort()];
         stream.read(data);
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   boolean loadTextBlock(int index, Vector table) {
      // Fills the table as field names, layout specs, then a strings array and an ints array per
      // row, the order accessBits relies on.
      table.removeAllElements();
      InputStream input = this.getClass().getResourceAsStream(this.resPath);
      DataInputStream stream = new DataInputStream(input);

      try {
         // The record gives field count, row count, that many names and layout ints without
         // prefixes, then the per-row string and int counts; a zero field count makes readArray
         // read its own prefix instead.
         stream.skip(this.sectionOffsets[1][index]);
         short fieldCount = stream.readShort();
         short rowCount = stream.readShort();
         String[] fieldNames = (String[])this.readArray(stream, fieldCount, 0);
         int[] layout = (int[])this.readArray(stream, fieldCount, 1);
         table.addElement(fieldNames);
         table.addElement(layout);
         short stringCount = stream.readShort();
         short intCount = stream.readShort();

         for(int row = 0; row < rowCount; ++row) {
            String[] strings = new String[stringCount];

            int i;
            for(i = 0; i < stringCount; ++i) {
               strings[i] = stream.readUTF();
            }

            table.addElement(strings);
            int[] ints = new int[intCount];

            for(i = 0; i < intCount; ++i) {
               ints[i] = stream.readInt();
            }

            table.addElement(ints);
         }
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      // Always true; on a read error the table keeps the rows added so far.
      return true;
   }

   void drawGroup(Graphics graphics, int[] frames, int x, int y, int frame, int part, short[] clip) {
      // The frame counter wraps modulo the number of specs; a spec with the sign bit set names a
      // frame group, otherwise the spec itself is the single part.
      int[] parts = new int[]{frames[frame % frames.length]};
      if (parts[0] >> 31 != 0) {
         parts = this.frameGroups[parts[0] & Integer.MAX_VALUE];
      }

      for(int i = 0; i < parts.length; ++i) {
         if (part < 0 || i == part) {
            // A part spec (5<<20)|(522<<10)|500 draws frame 5 offset by dx 10 and dy -12; part -1
            // draws every part, any other value only that index.
            this.drawFrame(graphics, parts[i] >> 20 & 2047, x + ((parts[i] >> 10 & 1023) - 512), y + ((parts[i] & 1023) - 512), clip, 0);
         }
      }

   }

   void drawVectorGroup(Graphics graphics, Vector sprites, int x, int y, int frame, int part) {
      // A set missing its frame array draws nothing, so an unloaded set fails silently.
      if (sprites.size() >= 2) {
         this.drawGroup(graphics, (int[])sprites.elementAt(1), x, y, frame, part, null);
      }

   }

   void drawFrame(Graphics graphics, int frame, int x, int y, short[] clip, int offsetX) {
      // Doubling the index addresses the frame's two ints in frameData.
      frame <<= 1;
      Image image = this.images[frameData[frame] >> 24 & 255];
      // offsetX shifts the source x inside the image; drawNumber uses it to pick one glyph from a
      // strip.
      int srcX = (frameData[frame] >> 12 & 4095) - 2048 + offsetX;
      int srcY = (frameData[frame] & 4095) - 2048;
      int transform = frameData[frame + 1] >> 24 & 255;
      int width = frameData[frame + 1] >> 12 & 4095;
      int height = frameData[frame + 1] & 4095;
      // Frames whose image slot is not decoded are skipped without error.
      if (image == null) {
         return;
      } else {
         // Frames are centered on (x, y): a 20x10 frame at (50, 40) covers 40..60 by 35..45.
         int left = x - (width >> 1);
         int top = y - (height >> 1);
         int clipLeft = left;
         int clipTop = top;
         int clipRight = width + left;
         int clipBottom = height + top;
         // clip is [left, top, right, bottom] and only narrows the destination rectangle.
         if (clip != null) {
            if (left < clip[0]) {
               clipLeft = clip[0];
            }

            if (top < clip[1]) {
               clipTop = clip[1];
            }

            if (clipRight > clip[2]) {
               clipRight = clip[2];
            }

            if (clipBottom > clip[3]) {
               clipBottom = clip[3];
            }
         }

         // Nothing is drawn when the clipped area is empty or wholly off screen.
         if (clipRight > clipLeft && clipBottom > clipTop && clipLeft < screenWidth && clipTop < screenHeight && clipRight > 0 && clipBottom > 0) {
            // Clipping to the destination and drawing the whole image offset by the source corner
            // makes only the frame's sub-rectangle appear.
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // DirectGraphics is fetched only for transformed frames; 1 to 3 rotate by 90, 180 and
            // 270 degrees and 4 and 5 flip horizontally and vertically, each with an origin
            // adjusted so the source region still lands on the destination.
            DirectGraphics direct = transform == 0 ? null : DirectUtils.getDirectGraphics(graphics);
            switch(transform) {
            case 0:
               graphics.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
               break;
            case 1:
               direct.drawImage(image, left - srcY, top - (image.getWidth() - srcX - width), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
               break;
            case 2:
               direct.drawImage(image, left - (image.getWidth() - srcX - width), top - (image.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
               break;
            case 3:
               direct.drawImage(image, left - (image.getHeight() - srcY - height), top - srcX, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
               break;
            case 4:
               direct.drawImage(image, left - (image.getWidth() - srcX - width), top - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
               break;
            case 5:
               direct.drawImage(image, left - srcX, top - (image.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            }

            // The clip is reset to the full screen after every frame, so a clip set by the caller
            // does not survive this call.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
         } else {
            return;
         }
      }
   }

   void spriteBounds(int x, int y, Vector sprites, int frame, short[] bounds) {
      // Fills bounds with the union box of the chosen frame of the set, and leaves bounds untouched
      // when the set is not loaded.
      if (sprites.size() < 2) {
         return;
      } else {
         int[] frames = (int[])sprites.elementAt(1);
         this.unionBounds(x, y, frames[frame % frames.length], bounds, -1);
      }
   }

   void frameBounds(int x, int y, int frame, short[] bounds) {
      // Produces a centered [left, top, right, bottom] box; width 20 and height 10 at (50, 40)
      // give 40, 35, 60, 45.
      frame <<= 1;
      int width = frameData[frame + 1] >> 12 & 4095;
      int height = frameData[frame + 1] & 4095;
      bounds[0] = (short)(x - (width >> 1));
      bounds[1] = (short)(y - (height >> 1));
      bounds[2] = (short)(bounds[0] + width);
      bounds[3] = (short)(bounds[1] + height);
   }

   void unionBounds(int x, int y, int frameSpec, short[] bounds, int part) {
      short[] partBounds = new short[]{0, 0, 0, 0};
      int[] parts = new int[]{frameSpec};
      // The first selected part sets bounds and later parts only widen it; an empty group or a
      // part index not present leaves bounds unchanged.
      boolean started = false;
      if (frameSpec >> 31 != 0) {
         parts = this.frameGroups[frameSpec & Integer.MAX_VALUE];
      }

      if (parts.length <= 0) {
         return;
      } else {
         for(int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
               int frame = parts[i] >> 20 & 2047;
               int offsetX = (parts[i] >> 10 & 1023) - 512;
               int offsetY = (parts[i] & 1023) - 512;
               if (!started) {
                  this.frameBounds(x + offsetX, y + offsetY, frame, bounds);
                  started = true;
               } else {
                  this.frameBounds(x + offsetX, y + offsetY, frame, partBounds);
                  if (bounds[0] > partBounds[0]) {
                     bounds[0] = partBounds[0];
                  }

                  if (bounds[1] > partBounds[1]) {
                     bounds[1] = partBounds[1];
                  }

                  if (bounds[2] < partBounds[2]) {
                     bounds[2] = partBounds[2];
                  }

                  if (bounds[3] < partBounds[3]) {
                     bounds[3] = partBounds[3];
                  }
               }
            }
         }

      }
   }

   static boolean intersects(short[] clip, short[] rect) {
      // rect is clipped in place to clip; when the x range is empty it returns before the y values
      // are touched.
      rect[0] = (short)Math.max(clip[0], rect[0]);
      rect[2] = (short)Math.min(clip[2], rect[2]);
      if (rect[2] <= rect[0]) {
         return false;
      } else {
         rect[1] = (short)Math.max(clip[1], rect[1]);
         rect[3] = (short)Math.min(clip[3], rect[3]);
         return rect[3] > rect[1];
      }
   }

   // Replaces %0..%9 in the format with the matching argument.
   String formatText(String format, String[] args) {
      String result = "";

      for(int i = 0; i < format.length(); ++i) {
         char ch = format.charAt(i);
         if (ch != '%') {
            result = result + ch;
         } else {
            ++i;
            ch = format.charAt(i);
            if (ch >= '0' && ch <= '9') {
               int argIndex = ch - '0';
               // Missing or null arguments drop the placeholder: "Lv %0 of %1" with {"3"} becomes
               // "Lv 3 of ".
               if (argIndex < args.length && args[argIndex] != null) {
                  result = result + args[argIndex];
               }
            } else {
               result = result + ch;
            }
         }
      }

      return result;
   }

   void repaintNow() {
      this.repaint();
      // serviceRepaints blocks until paint has run, so the modal loops see each frame drawn before
      // they change shared fields again.
      this.serviceRepaints();
   }

   void sleepMs(int millis) {
      try {
         // An interruption just ends the sleep early.
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   String getText(int index, int line) {
      if (index >= 0 && index < this.texts.length) {
         // A negative line returns the whole string; an index outside texts returns null.
         return line < 0 ? this.texts[index] : this.getLine(this.texts[index], line);
      } else {
         return null;
      }
   }

   String getLine(String text, int line) {
      while(text.length() > 0) {
         int newline = text.indexOf('\n');
         String current;
         if (newline < 0) {
            current = text;
            text = "";
         } else {
            current = text.substring(0, newline);
            text = text.substring(newline + 1);
         }

         if (line <= 0) {
            return current;
         }

         --line;
      }

      return "";
   }

   int measureLines(String[] lines, int[] widths) {
      if (lines == null) {
         return 0;
      } else {
         // lines must have at least one element; widths, when given, must be at least as long as
         // lines.
         int maxWidth = this.font.stringWidth(lines[0]);
         if (widths != null) {
            widths[0] = maxWidth;
         }

         for(int i = 1; i < lines.length; ++i) {
            int width = this.font.stringWidth(lines[i]);
            if (widths != null) {
               widths[i] = width;
            }

            if (maxWidth < width) {
               maxWidth = width;
            }
         }

         return maxWidth;
      }
   }

   String[] splitLines(String text) {
      Vector parts = new Vector();

      int i;
      // The result always has at least one element; a newline at position 0 ends the splitting, so
      // "a\n\nb" yields "a" and "\nb".
      while((i = text.indexOf('\n')) > 0) {
         parts.addElement(text.substring(0, i));
         text = text.substring(i + 1);
      }

      parts.addElement(text);
      String[] lines = new String[parts.size()];

      for(i = 0; i < parts.size(); ++i) {
         lines[i] = (String)parts.elementAt(i);
      }

      parts.removeAllElements();
      return lines;
   }

   String[] wrapText(String text, int maxWidth) {
      // Wraps greedily one character at a time, not by words: with 8-pixel characters and maxWidth
      // 20, "abcde" becomes "ab", "cd", "e".
      Vector parts = new Vector();
      int length = text.length();
      String line = "";

      int i;
      for(i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            // An explicit newline ends the line even when it is empty, so blank lines are kept.
            parts.addElement(line);
            line = "";
         } else {
            String extended = line + ch;
            // When a single character is already wider than maxWidth, an empty line is emitted
            // before it.
            if (this.font.stringWidth(extended) > maxWidth) {
               parts.addElement(line);
               line = String.valueOf(ch);
            } else {
               line = extended;
            }
         }
      }

      // A trailing empty line is dropped, so text ending in '\n' gains no extra line.
      if (line.length() > 0) {
         parts.addElement(line);
      }

      String[] lines = new String[parts.size()];

      for(i = 0; i < parts.size(); ++i) {
         lines[i] = (String)parts.elementAt(i);
      }

      parts.removeAllElements();
      return lines;
   }

   static void drawShadowText(String text, int x, int y, Graphics graphics, int color, int shadowColor) {
      graphics.setColor(shadowColor);
      // The shadow is drawn first, one pixel down and right, with the TOP|LEFT anchor.
      graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] lines, int firstLine, int[] icon) {
      this.drawPanel(graphics, x, y, width, height, 15466420);
      int indent = 0;
      if (icon != null) {
         // The icon is placed so its bounding box starts at (x, y), and the text is indented by
         // the icon's width.
         short[] iconBounds = new short[]{0, 0, 0, 0};
         this.unionBounds(0, 0, icon[0], iconBounds, -1);
         this.drawGroup(graphics, icon, x - iconBounds[0], y - iconBounds[1], this.frameTick, -1, null);
         indent += iconBounds[2] - iconBounds[0];
      }

      graphics.setClip(x, y, width, height);
      int lineY = y + 1;
      // One row is given up to the soft-key labels when a dialog with label flags is showing.
      int rows = height / this.lineHeight;
      if (this.wrappedLines != null && (this.textFlags & 7) != 0) {
         --rows;
      }

      for(int row = 0; row < rows; ++row) {
         int line = row + firstLine;
         if (line >= lines.length) {
            break;
         }

         // A separator is drawn above every row but the first.
         if (row > 0) {
            graphics.setColor(13755801);
            graphics.drawLine(x + indent, lineY - 1, x + width - 1, lineY - 1);
         }

         // A leading '#' marks a highlighted line: the marker is dropped, another colour is used
         // and two extra pixels push later rows down.
         if (lines[line].length() > 0 && lines[line].charAt(0) == '#') {
            ++lineY;
            drawShadowText(lines[line].substring(1), x + indent + 1, lineY, graphics, 127, 13619151);
            ++lineY;
         } else {
            drawShadowText(lines[line], indent + x + 1, lineY, graphics, 24320, 13619151);
         }

         lineY += this.lineHeight;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The scroll hints use the shared cursor and scrollLimit, not the firstLine argument: one
      // shows when scrolled past the top, the other when further lines remain.
      if (this.cursor > 0) {
         this.drawVectorGroup(graphics, this.frameParts, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
      }

      if (this.cursor + 1 < this.scrollLimit) {
         this.drawVectorGroup(graphics, this.frameParts, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
      }

   }

   protected void drawNumber(Graphics graphics, int x, int y, String digits, boolean alignRight, short[] clip) {
      if (alignRight) {
         // Right alignment moves the start left by 10 pixels per character; "12" right-aligned at
         // 100 starts at 80.
         x -= 10 * digits.length();
      }

      // frameParts must already be loaded; the glyph strip is the fourth spec of that set, decoded
      // directly as one part.
      int[] frames = (int[])this.frameParts.elementAt(1);
      if (frames.length < 4) {
         return;
      } else {
         int frame = frames[3] >> 20 & 2047;
         int baseX = (frames[3] >> 10 & 1023) - 512;
         int baseY = (frames[3] & 1023) - 512;

         for(int i = 0; i < digits.length(); ++i) {
            char ch = digits.charAt(i);
            int glyph = ch - '0';
            switch(ch) {
            case '+':
               glyph = 12;
               break;
            case '-':
               glyph = 10;
               break;
            case '/':
               glyph = 11;
            }

            if (glyph >= 0 && glyph <= 12) {
               // Digits map to glyphs 0-9, '-' to 10, '/' to 11 and '+' to 12; each glyph is 10
               // pixels wide, so glyph 2 is drawn from source offset 20.
               int offset = glyph * 10;
               this.drawFrame(graphics, frame, baseX + x, baseY + y, clip, offset);
               x += 10;
            } else {
               // Unsupported characters still advance 10 pixels, leaving a gap.
               x += 10;
            }
         }

      }
   }

   protected void drawPanel(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      // Corners come from parts 0-3 of group frame 0, drawn at the four corners.
      this.drawVectorGroup(graphics, this.frameParts, x, y, 0, 0);
      this.drawVectorGroup(graphics, this.frameParts, x + width, y, 0, 1);
      this.drawVectorGroup(graphics, this.frameParts, x + width, y + height, 0, 2);
      this.drawVectorGroup(graphics, this.frameParts, x, y + height, 0, 3);

      int i;
      // Edges are tiled every 10 pixels across and every 8 down, stopping short of the corners;
      // width 40 tiles at 10 and 20 only.
      for(i = 10; i < width - 10; i += 10) {
         this.drawVectorGroup(graphics, this.frameParts, i + x, y, 0, 4);
         this.drawVectorGroup(graphics, this.frameParts, i + x, y + height + 4, 0, 7);
      }

      for(i = 8; i < height - 8; i += 8) {
         this.drawVectorGroup(graphics, this.frameParts, x, y + i, 0, 5);
         this.drawVectorGroup(graphics, this.frameParts, width + x + 4, y + i, 0, 8);
      }

   }

   // Moves an index by a key code; flag 1 uses left/right, 2 up/down, 4 wraps around.
   static int adjustIndex(int index, int count, int key, int flags) {
      // -1 to -4 are the up, down, left and right arrow codes; with index 4, count 5, key -2 and
      // flags 6 the index wraps to 0, with flags 2 it stays at 4.
      if (key == -2 && (flags & 2) != 0 || key == -4 && (flags & 1) != 0) {
         if (index + 1 < count) {
            index = index + 1;
         } else if ((flags & 4) != 0) {
            index = 0;
         }
      }

      if (key == -1 && (flags & 2) != 0 || key == -3 && (flags & 1) != 0) {
         if (index > 0) {
            index = index - 1;
         } else if ((flags & 4) != 0) {
            index = count - 1;
         }
      }

      return index;
   }

   int showMenu(String[] items, int rows, int x, int y, boolean cancellable) {
      // Blocks the worker thread until a choice is made and returns the selected index, or -1 when
      // a cancellable menu is closed with -7 or -8.
      if (rows > items.length) {
         rows = items.length;
      }

      this.menuCancellable = cancellable;
      this.menuItems = items;
      this.cursor = 0;
      this.frameTick = 0;
      this.visibleRows = (byte)rows;
      this.menuX = x;
      this.menuY = y;
      this.menu.redrawMask = 127;
      this.resetInput();
      boolean running = true;

      while(running) {
         ++this.frameTick;
         int key = this.pollKey();
         if (key != 0) {
            // Flags 7 allow both axes and wrap; select and back codes are not arrows, so they do
            // not move the cursor.
            this.cursor = adjustIndex(this.cursor, this.menuItems.length, key, 7);
            switch(key) {
            case -8:
            case -7:
               if (this.menuCancellable) {
                  running = false;
                  this.cursor = -1;
               }
               break;
            case -6:
            case -5:
               running = false;
            }
         }

         if (running) {
            this.repaintNow();
            this.sleepMs(50);
         }
      }

      this.resetInput();
      this.menuItems = null;
      this.menu.redrawMask = 127;
      // State 100 skips the repaint because the main loop reopens the title menu right away.
      if (this.state != stateMenu) {
         this.repaintNow();
      }

      return this.cursor;
   }

   void showMessage(String text, int[] icon) {
      // Flags 8 has no label bits, so any select or back key closes it with result 4, and bit 8
      // redraws the menu afterwards.
      this.runDialog(text, 8, 0, null, icon);
   }

   boolean showConfirm(String text) {
      // Flags 11 sets accept, cancel and redraw: -5/-6 give 1 and -7/-8 give 2, so only accept
      // returns true.
      return this.runDialog(text, 11, 0, null, null) == 1;
   }

   int showChoice(String text, String[] choices) {
      int result = this.runDialog(text, 11, 0, choices, null);
      // The low byte holds the result and the chosen index sits above it; accepting choice 2 gives
      // 0x201 and returns 2, cancelling returns -1.
      return (result & 255) != 1 ? -1 : result >> 8;
   }

   int runDialog(String text, int flags, int timeout, String[] choices, int[] icon) {
      // The box is the screen width minus 8 and text wraps 8 narrower, less the icon width, which
      // also sets the minimum height.
      this.textWidth = (short)(screenWidth - 8);
      this.dialogIcon = icon;
      int wrapWidth = this.textWidth - 8;
      int minHeight = this.lineHeight * 2;
      if (this.dialogIcon != null) {
         short[] iconBounds = new short[]{0, 0, 0, 0};
         this.unionBounds(0, 0, this.dialogIcon[0], iconBounds, -1);
         wrapWidth -= iconBounds[2] - iconBounds[0];
         minHeight = iconBounds[3] - iconBounds[1];
      }

      this.textFlags = (byte)flags;
      this.wrappedLines = this.wrapText(text, wrapWidth);
      this.textHeight = (short)Math.max(this.wrappedLines.length * this.lineHeight, minHeight);
      // Room for one more row plus 8 pixels is added for the soft-key labels.
      if ((this.textFlags & 7) != 0) {
         this.textHeight += this.lineHeight + 8;
      }

      if (choices != null) {
         this.subLines = choices;
         this.textHeight += choices.length * this.lineHeight;
      }

      // A box taller than the screen minus 24 is cut and becomes scrollable: screen height 128,
      // line height 14 and box 140 give scrollLimit (140-128+24)/14 = 2 and height 104, plus 2
      // more when labels show.
      if (this.textHeight > screenHeight - 24) {
         this.scrollLimit = (this.textHeight - screenHeight + 24) / this.lineHeight;
         this.textHeight = (short)(screenHeight - 24);
         if ((this.textFlags & 7) != 0) {
            this.scrollLimit += 2;
         }
      } else {
         this.scrollLimit = 0;
      }

      int result = 0;
      this.cursor = 0;
      this.selectedLine = 0;
      int step = 4;
      this.textY = screenHeight;
      // The box slides up from the bottom edge with a step growing by 4: 128, 124, 116, 104, 88,
      // 68, then clamped at a target of 60.
      int targetY = screenHeight - this.textHeight - 4;

      // Slide the box up from the bottom edge.
      while(this.textY > targetY) {
         this.textY -= step;
         if (this.textY < targetY) {
            this.textY = (short)targetY;
         }

         step += 4;
         this.repaintNow();
         this.sleepMs(10);
      }

      int ticks = 0;
      this.resetInput();

      while(result == 0) {
         int key = this.pollKey();
         if (key != 0) {
            if (choices != null) {
               // With choices, arrows move the selection with wrap (flags 6) and push the scroll
               // position down when the selection passes the visible area; without choices, arrows
               // scroll the text.
               this.selectedLine = (byte)adjustIndex(this.selectedLine, choices.length, key, 6);
               if (this.scrollLimit > 0 && choices.length - this.selectedLine > this.scrollLimit - this.cursor) {
                  ++this.cursor;
               }
            } else if (this.scrollLimit > 0) {
               this.cursor = adjustIndex(this.cursor, this.scrollLimit, key, 2);
            }

            switch(key) {
            case -8:
            case -7:
               // Back keys give 4 when there are no label flags, 2 with the cancel flag, else 4
               // with the dismiss flag; with only the accept flag they do nothing.
               if ((this.textFlags & 7) == 0) {
                  result = 4;
               }

               if ((this.textFlags & 2) == 2) {
                  result = 2;
               } else if ((this.textFlags & 4) == 4) {
                  result = 4;
               }
               break;
            case -6:
            case -5:
               if ((this.textFlags & 7) == 0) {
                  result = 4;
               }

               // The dismiss bit is checked last, so flags 5 make a select key return 4, not 1.
               if ((this.textFlags & 1) == 1) {
                  result = 1;
               }

               if ((this.textFlags & 4) == 4) {
                  result = 4;
               }
            }
         }

         this.repaintNow();
         this.sleepMs(50);
         ++ticks;
         ++this.frameTick;
         // The timeout counts 50 ms ticks and auto-accepts only dismiss-only dialogs or those with
         // flags exactly 0.
         if (timeout > 0 && ticks > timeout && ((this.textFlags & 4) == 4 || this.textFlags == 0)) {
            result = 1;
         }
      }

      this.resetInput();
      this.dialogIcon = null;
      if (this.subLines != null) {
         result |= this.selectedLine << 8;
      }

      // Clearing wrappedLines is what removes the dialog overlay from paint.
      this.wrappedLines = null;
      this.subLines = null;
      if ((flags & 8) != 0) {
         this.menu.redrawMask = 127;
         this.repaintNow();
      }

      return result;
   }

   protected void drawMenu(Graphics graphics, String[] items, int x, int y, int rows, int tick) {
      int[] widths = new int[items.length];
      // Sixteen pixels of padding are added to the widest item.
      int width = this.measureLines(items, widths) + 16;
      if (rows <= 0) {
         rows = items.length;
      }

      byte rowHeight = this.lineHeight;
      int height = rowHeight * rows;
      // A negative x or y centres the menu on that axis.
      if (x < 0) {
         x = screenWidth - width >> 1;
      }

      if (y < 0) {
         y = screenHeight - height >> 1;
      }

      this.drawPanel(graphics, x, y, width, height, 14218349);
      // Scrolling keeps the cursor on the last visible row: 3 rows with cursor 4 show items 2, 3
      // and 4.
      int first = this.cursor - rows + 1;
      if (first < 0) {
         first = 0;
      }

      int rowY = y + 1;
      int centerX = x + width / 2;

      for(int row = 0; row < rows; ++row) {
         // Item 2 is drawn as a fixed label with a suffix following MenuScreen.soundOn instead of
         // items[2], though its width still comes from items[2].
         int item = (row + first) % items.length;
         if (item == 2) {
            if (item == this.cursor) {
               drawShadowText("\u97f3\u6548" + (MenuScreen.soundOn ? "(\u5f00)" : "(\u5173)"), centerX - widths[item] / 2, rowY, graphics, 140930, 16625507);
            } else {
               drawShadowText("\u97f3\u6548" + (MenuScreen.soundOn ? "(\u5f00)" : "(\u5173)"), centerX - widths[item] / 2, rowY, graphics, 6028748, 164418);
            }
         } else if (item == this.cursor) {
            drawShadowText(items[item], centerX - widths[item] / 2, rowY, graphics, 140930, 16625507);
         } else {
            drawShadowText(items[item], centerX - widths[item] / 2, rowY, graphics, 6028748, 164418);
         }

         if (row > 0) {
            graphics.setColor(8960989);
            graphics.drawLine(x, rowY - 1, x + width - 1, rowY - 1);
         }

         if (item == this.cursor) {
            // The arrows pulse outward by 1 to 3 pixels past half the text width, moving every two
            // ticks.
            int arrowOffset = tick / 2 % 3 + 1 + widths[item] / 2;
            this.drawVectorGroup(graphics, this.frameParts, centerX - arrowOffset, rowY + this.lineHeight / 2, 2, 0);
            this.drawVectorGroup(graphics, this.frameParts, centerX + arrowOffset, rowY + this.lineHeight / 2, 2, 1);
         }

         rowY += this.lineHeight;
      }

   }

   public void run() {
      this.readRawBytes(0);

      try {
         this.music.start();
      } catch (Exception e) {
      }

      // The splash counts frameTick from 10 down at 500 ms per step; a key press cuts it to 5 or
      // 1, and at 0 background set 1 loads and state 1 begins.
      for(this.frameTick = 10; this.frameTick > 0; this.repaintNow()) {
         --this.frameTick;
         if (this.frameTick <= 0) {
            this.loadSprites(1, this.backgroundSprites, true);
            this.state = STATE_LOADING;
         }

         this.sleepMs(500);
      }

      // The help text is wrapped once and its source string dropped; the level count passed to
      // MenuScreen is 0 when section 5 is absent.
      this.loadSprites(2, this.frameParts, true);
      this.helpLines = this.wrapText(this.texts[3], screenWidth - 8);
      this.texts[3] = null;
      this.menu = new MenuScreen(this, this.sectionOffsets[5] == null ? 0 : this.sectionOffsets[5].length, this.font);
      this.loadRecords();
      this.state = stateMenu;

      // fadeTicks steps 1 to 15 every 100 ms and serves as the background frame index while state
      // 100 paints.
      for(this.fadeTicks = 0; this.fadeTicks < 15; this.repaintNow()) {
         ++this.fadeTicks;
         this.sleepMs(100);
      }

      this.state = stateMenu;
      this.repaintNow();

      try {
         long lastTime = System.currentTimeMillis();

         // Each pass is paced to at least 50 ms: a pass taking 20 ms sleeps 30 more.
         while(!this.quit) {
            int key;
            // While hidden the loop only sleeps; showNotify clears the flag.
            if (this.paused) {
               this.sleepMs(50);
            } else {
               switch(this.state) {
               case STATE_SCORES:
                  key = this.pollKey();
                  if (key != 0) {
                     // Any key leaves the score screen and reloads background set 1, which
                     // starting or ending a game released.
                     this.loadSprites(1, this.backgroundSprites, true);
                     this.state = stateMenu;
                  }

                  break;
               case stateMenu:
                  // The title menu lists the lines of texts[0] in three rows near the bottom,
                  // cannot be cancelled, and its choice goes straight to handleAction.
                  this.handleAction(this.showMenu(this.splitLines(this.texts[0]), 3, -1, screenHeight - this.lineHeight * 3 - 10, false));
                  this.resetInput();
                  break;
               case statePlay:
                  key = this.pollKey();
                  // -7 toggles the pause box; while it is open no keys go to menu.onKey, though
                  // the menu keys below still work.
                  if (key == -7) {
                     this.pauseMenuOpen = !this.pauseMenuOpen;
                     this.repaintNow();
                     this.resetInput();
                  }

                  // A true result from menu.onKey ends the game: the level and background are
                  // released and the name entry form is shown.
                  if (!this.pauseMenuOpen && this.menu.onKey(key)) {
                     this.clearMenu(this.menu);
                     this.releaseSprites(this.backgroundSprites);
                     this.showNameEntry();
                  } else if (key != 0 && !this.menu.isFinished()) {
                     switch(key) {
                     case -9:
                     case -6:
                        // -9 or -6 opens the cancellable in-game menu from texts[1]; a cancel
                        // returns -1, which handleAction ignores.
                        this.handleAction(this.showMenu(this.splitLines(this.texts[1]), 0, -1, -1, true));
                        this.resetInput();
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            long now = System.currentTimeMillis();
            if (now - lastTime < 50L) {
               Thread.sleep(50L - (now - lastTime));
            }

            lastTime = System.currentTimeMillis();
            ++this.frameTick;
         }
      } catch (Exception e) {
         // Any exception ends the loop and therefore the worker thread.
         e.printStackTrace();
      }
   }

   private void runPageLoop(int pages, byte returnState) {
      this.scrollLimit = pages;
      this.cursor = 0;
      boolean running = true;
      this.frameTick = 0;

      this.repaintNow();

      while(running) {
         int key = this.pollKey();
         if (key != 0) {
            this.cursor = adjustIndex(this.cursor, pages, key, 2);
            switch(key) {
            case -8:
            case -7:
            case -5:
               running = false;
               this.state = returnState;
               this.resetInput();
               this.menu.redrawMask = 127;
            }

            this.repaintNow();
         }

         ++this.frameTick;
         this.sleepMs(50);
      }

   }

   private void handleAction(int action) {
      int pages;
      byte previousState;
      switch(action) {
      case 0:
         this.pauseMenuOpen = false;
         this.repaintNow();
         this.releaseSprites(this.backgroundSprites);
         if (this.menu.enterSection(0)) {
            this.state = statePlay;
         } else {
            this.showMessage(this.getLine(this.texts[4], 3), null);
         }

         this.state = statePlay;
         return;
      case 1:
         this.pauseMenuOpen = false;
         this.repaintNow();
         this.releaseSprites(this.backgroundSprites);
         if (this.menu.enterSection(1)) {
            this.state = statePlay;
         } else {
            this.showMessage(this.getLine(this.texts[4], 3), null);
         }

         this.state = statePlay;
         return;
      case 2:
         MenuScreen.soundOn = !MenuScreen.soundOn;
         return;
      case 3:
         previousState = this.state;
         this.state = STATE_SCORES;
         short[] bounds = new short[]{0, 0, 0, 0};
         this.spriteBounds(0, 0, this.pageSprites, 0, bounds);
         // Page count is the rows the page sprite needs plus the texts[2] lines less the visible
         // rows, plus one: bounds height 36, 5 lines and 9 visible rows give 2+5-9+1 = -1, clamped
         // to 0.
         pages = (4 + bounds[3] - bounds[1]) / this.lineHeight + this.splitLines(this.texts[2]).length - screenHeight / this.lineHeight + 1;
         if (pages < 0) {
            pages = 0;
         } else {
            ++pages;
         }

         this.runPageLoop(pages, previousState);
         break;
      case 4:
         previousState = this.state;
         this.state = STATE_HELP;
         // Help pages are the wrapped lines plus 5 less the visible rows: 30 lines and 9 rows give
         // 26 scroll positions.
         pages = this.helpLines.length + 5 - screenHeight / this.lineHeight;
         if (pages < 0) {
            pages = 0;
         }

         this.runPageLoop(pages, previousState);
         break;
      case 5:
         // The quit flag stops the main loop and the records are saved before the app exits.
         this.quit = true;
         this.saveRecords();
         CatMID.exitApp();
      }

   }

   private void drawScreen(Graphics graphics) {
      // Corner hints come from group frame 1: parts 0 and 3 when no menu is open, part 1 and, for
      // cancellable menus, part 2 while one is.
      if (this.menuItems == null) {
         this.drawVectorGroup(graphics, this.frameParts, 1, screenHeight - 1, 1, 0);
         this.drawVectorGroup(graphics, this.frameParts, screenWidth - 1, screenHeight - 1, 1, 3);
      } else {
         this.drawVectorGroup(graphics, this.frameParts, 1, screenHeight - 1, 1, 1);
         if (this.menuCancellable) {
            this.drawVectorGroup(graphics, this.frameParts, screenWidth - 1, screenHeight - 1, 1, 2);
         }

         this.drawMenu(graphics, this.menuItems, this.menuX, this.menuY, this.visibleRows, this.frameTick);
      }

   }

   void wipe(int speed) {
      // With a positive speed the strips thin from 9 down by speed on each repaint: speed 3 draws
      // 9, 6, 3 and 0, then the wipe ends.
      this.wipeDirection = (byte)this.menu.pickWipe(4);
      if (speed > 0) {
         this.wipeStep = 9;

         while(this.wipeStep >= 0) {
            this.menu.redrawMask = 127;
            this.repaintNow();
            this.sleepMs(10);
            this.wipeStep -= speed;
         }

         this.wipeDirection = -1;
         this.menu.redrawMask = 127;
      } else {
         this.wipeStep = 1;

         while(this.wipeStep <= 10) {
            this.repaintNow();
            this.sleepMs(10);
            this.wipeStep -= speed;
         }
      }

   }

   protected void paint(Graphics graphics) {
      graphics.setFont(this.font);
      String label;
      switch(this.state) {
      case STATE_SPLASH:
      case STATE_LOADING:
      case stateMenu:
         // States 0, 1 and 100 draw the background set on white: state 0 counts its frame up from
         // the splash countdown, the others use fadeTicks.
         if (this.backgroundSprites.size() > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.state == STATE_SPLASH) {
               this.drawVectorGroup(graphics, this.backgroundSprites, screenWidth / 2, screenHeight / 2, 10 - this.frameTick, -1);
            } else {
               this.drawVectorGroup(graphics, this.backgroundSprites, screenWidth / 2, screenHeight / 2, this.fadeTicks, -1);
            }
         }

         if (this.state == stateMenu) {
            this.drawScreen(graphics);
         } else {
            if (this.state == STATE_SPLASH) {
               label = this.formatText(this.getLine(this.texts[4], 0), new String[]{String.valueOf(this.frameTick)});
            } else {
               label = this.getLine(this.texts[4], 1);
            }

            drawShadowText(label, 2, screenHeight - this.lineHeight, graphics, 3166256, 14737632);
         }
         break;
      case STATE_SCORES:
         this.drawPanel(graphics, 4, 4, screenWidth - 8, screenHeight - 8, 15466420);
         this.drawScoreTable(graphics);
         this.drawVectorGroup(graphics, this.frameParts, screenWidth - 1, screenHeight - 1, 1, 2);
         break;
      case STATE_HELP:
         // The help box starts at the line given by cursor, which runPageLoop moves.
         this.drawTextBox(graphics, 4, 4, screenWidth - 8, screenHeight - 8, this.helpLines, this.cursor, null);
         this.drawVectorGroup(graphics, this.frameParts, screenWidth - 4, screenHeight - 1, 1, 2);
         break;
      case statePlay:
         this.menu.draw(graphics);
         if (this.pauseMenuOpen) {
            int boxWidth = 48;
            int boxHeight = 24;
            int boxX = (screenWidth - boxWidth) / 2;
            int boxY = (screenHeight - boxHeight) / 2;
            this.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 10022140);
            graphics.setColor(0);
            drawShadowText(this.texts[11], boxX + 12, boxY + 5, graphics, 8930304, 8960989);
         }

         // Hints are drawn unless the game is finished with no menu open.
         if (this.menu.isFinished() && this.menuItems == null) {
            break;
         }

         this.drawScreen(graphics);
         break;
      default:
         break;
      }

      // Overlays are layered after the state screen: the loading bar wins over a dialog, and any
      // wipe is drawn last over both.
      if (this.loadProgress > 0 && this.showBar) {
         label = this.getLine(this.texts[4], 1);
         int barWidth = this.font.stringWidth(label) + 4;
         int barX = screenWidth - barWidth >> 1;
         int barY = screenHeight - this.lineHeight - 16;
         this.drawPanel(graphics, barX, barY, barWidth, this.lineHeight, 15466420);
         graphics.setColor(12308356);
         // The fill is scaled by percent: a 60-pixel bar at 55 percent fills 33 pixels.
         graphics.fillRect(barX, barY, barWidth * this.loadProgress / 100, this.lineHeight);
         drawShadowText(label, barX + 2, barY + 1, graphics, 24320, 13619151);
      } else if (this.wrappedLines != null) {
         int boxX = (screenWidth - this.textWidth) / 2;
         short boxY = this.textY;
         int boxBottom = boxY + this.textHeight;
         this.drawTextBox(graphics, boxX, boxY, this.textWidth, this.textHeight, this.wrappedLines, this.cursor, this.dialogIcon);
         graphics.setClip(boxX, boxY, this.textWidth, this.textHeight);
         if (this.subLines != null) {
            // Choices start below the wrapped text and are cut off at the box bottom.
            int choiceY = boxY + (this.wrappedLines.length * this.lineHeight + 2);
            int centerX = boxX + this.textWidth / 2;
            int choice = 0;

            for(; choice < this.subLines.length && choiceY < boxBottom; choiceY += this.lineHeight) {
               int halfWidth = this.font.stringWidth(this.subLines[choice]) / 2;
               drawShadowText(this.subLines[choice], centerX - halfWidth, choiceY, graphics, choice == this.selectedLine ? 9568433 : 7340168, 13619151);
               if (choice == this.selectedLine) {
                  this.drawVectorGroup(graphics, this.frameParts, centerX - halfWidth - 2, choiceY + this.lineHeight / 2, 2, 0);
                  this.drawVectorGroup(graphics, this.frameParts, centerX + halfWidth + 2, choiceY + this.lineHeight / 2, 2, 1);
               }

               ++choice;
            }
         }

         int labelY = boxBottom - 2;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // texts[5] lines give the labels: 0 accept, 1 cancel, 3 dismiss; the cancel label is
         // drawn after dismiss, so it shows on top when both are set.
         String[] softKeys = this.splitLines(this.texts[5]);
         // A label-less dialog blinks its hint, visible in 6 of every 9 ticks.
         if ((this.textFlags & 7) == 0 && this.frameTick / 3 % 3 != 0) {
            this.drawVectorGroup(graphics, this.frameParts, screenWidth - 1, boxBottom + 2, 1, 3);
         }

         if ((this.textFlags & 4) == 4) {
            this.drawLabel(screenWidth - 8, labelY, graphics, softKeys[3], true, 14546333);
         }

         if ((this.textFlags & 2) == 2) {
            this.drawLabel(screenWidth - 8, labelY, graphics, softKeys[1], true, 14546333);
         }

         if ((this.textFlags & 1) == 1) {
            this.drawLabel(8, labelY, graphics, softKeys[0], false, 14546333);
         }
      }

      if (this.wipeDirection >= 0) {
         boolean running = true;
         int offset = 0;

         // Black strips are drawn every 10 pixels across the screen, each wipeStep thick, starting
         // from the left (0), top (1), bottom (3) or right (any other).
         while(running) {
            int stripX;
            int stripY;
            int stripWidth;
            int stripHeight;
            switch(this.wipeDirection) {
            case 1:
            case 3:
               if (offset + 10 >= screenHeight) {
                  running = false;
               }

               stripY = this.wipeDirection == 1 ? offset : screenHeight - offset - this.wipeStep;
               stripX = 0;
               stripWidth = screenWidth;
               stripHeight = this.wipeStep;
               break;
            default:
               if (offset + 10 >= screenWidth) {
                  running = false;
               }

               stripX = this.wipeDirection == 0 ? offset : screenWidth - offset - this.wipeStep;
               stripY = 0;
               stripWidth = this.wipeStep;
               stripHeight = screenHeight;
            }

            graphics.setColor(0);
            graphics.fillRect(stripX, stripY, stripWidth, stripHeight);
            offset += 10;
         }
      }

   }

   void drawLabel(int x, int y, Graphics graphics, String text, boolean alignRight, int color) {
      // The label box is the text width plus 8 by the line height plus 4, sits above y, and
      // extends left of x when right-aligned.
      int width = this.font.stringWidth(text) + 8;
      int height = this.lineHeight + 4;
      if (alignRight) {
         x -= width;
      }

      y -= height;
      this.drawBox(x, y, width, height, graphics, 3, color);
      drawShadowText(text, x + 4, y + 3, graphics, 4144959, 16777215);
   }

   void setTint(Graphics graphics, int color, int delta) {
      int[] channels = new int[]{0, 0, 0};

      for(int i = 0; i < 3; ++i) {
         // Channel 0 is blue and 2 is red; 0x8040FF with delta 40 becomes red 168, green 104, blue
         // 255, each clamped to 0..255.
         channels[i] = color >> i * 8 & 255;
         channels[i] += delta;
         channels[i] = Math.min(255, Math.max(0, channels[i]));
      }

      graphics.setColor(channels[2], channels[1], channels[0]);
   }

   void drawBox(int x, int y, int width, int height, Graphics graphics, int style, int color) {
      // Bit 1 draws a raised box, lighter top-left and darker bottom-right, and bit 2 adds a dark
      // outline one pixel outside; without bit 1 a fixed fill gets the reverse, sunken edges.
      if ((style & 1) != 0) {
         if ((style & 2) != 0) {
            this.setTint(graphics, color, -120);
            graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
         }

         graphics.setColor(color);
         graphics.fillRect(x, y, width, height);
         this.setTint(graphics, color, 40);
         graphics.fillRect(x, y + 1, 1, height - 2);
         graphics.fillRect(x + 1, y, width - 2, 1);
         this.setTint(graphics, color, -60);
         graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
         graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
      } else {
         graphics.setColor(12079);
         graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
         this.setTint(graphics, color, -60);
         graphics.fillRect(x, y + 1, 1, height - 2);
         graphics.fillRect(x + 1, y, width - 2, 1);
         this.setTint(graphics, color, 40);
         graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
         graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
      }

   }

   protected void resetInput() {
      // Modal loops call this on entry and exit so the key that opened or closed them is not
      // handled twice.
      this.releasePending = 0;
      this.heldKey = 0;
      this.repeatCount = 0;
      this.keyCooldown = 0;
   }

   protected int pollKey() {
      // A fresh press is returned once, then four polls return -1000, which matches no handler,
      // then the key repeats on every poll until released.
      int key = 0;
      if (this.keyCooldown > 0) {
         --this.keyCooldown;
      }

      if (this.repeatCount > 0) {
         --this.repeatCount;
         key = -1000;
      } else if (this.heldKey != 0) {
         key = this.heldKey;
         if (this.repeatCount < 0) {
            this.repeatCount = 4;
         }
      }

      // After a release the pending key is still returned once before everything is cleared, so a
      // tap shorter than one poll is not lost.
      if (this.releasePending != 0) {
         this.resetInput();
      }

      return key;
   }

   protected void keyReleased(int keyCode) {
      if (this.heldKey != 0) {
         this.releasePending = -1;
      }

   }

   protected void keyPressed(int keyCode) {
      // Remapping happens first, so mapped codes drive everything below; key map bytes limit codes
      // to -128..127.
      if (this.keyMap != null) {
         for(int i = 0; i < this.keyMap.length; i += 2) {
            if (keyCode == this.keyMap[i]) {
               keyCode = this.keyMap[i + 1];
               break;
            }
         }
      }

      // During the splash a press only shortens the countdown and is not queued.
      if (this.state == STATE_SPLASH && this.frameTick > 1) {
         if (this.frameTick > 5) {
            this.frameTick = 5;
         } else {
            this.frameTick = 1;
         }
      } else if (this.heldKey != keyCode) {
         if (this.heldKey == 0 && this.keyCooldown <= 0) {
            this.repeatCount = -1;
         } else {
            this.repeatCount = 0;
         }

         this.heldKey = keyCode;
         this.releasePending = 0;
      }

   }

   protected void hideNotify() {
      // Only the main loop checks this flag; the modal loops keep polling while hidden.
      this.paused = true;
   }

   protected void showNotify() {
      this.paused = false;
      if (this.menu != null) {
         this.menu.redrawMask = 127;
      }

   }

   private void showNameEntry() {
      // The form takes the display from the canvas, so hideNotify pauses the main loop until
      // commandAction returns to it.
      Form form = new Form(this.getText(20, 1));
      this.newScore = this.menu.getScore();
      form.append(new StringItem("", this.getText(20, 3) + this.newScore + this.getText(20, 4)));
      // The name field holds up to 8 characters and starts with the last name used.
      this.nameField = new TextField(this.getText(20, 5), MenuScreen.playerName, 8, TextField.ANY);
      form.append(this.nameField);
      form.setCommandListener(this);
      this.okCommand = new Command(this.getText(20, 6), Command.STOP, 1);
      form.addCommand(this.okCommand);
      form.addCommand(new Command(this.getText(20, 7), Command.CANCEL, 1));
      Display.getDisplay(CatMID.instance).setCurrent(form);
   }

   public void commandAction(Command command, Displayable displayable) {
      // The OK command is recognised by identity; any other command discards the score and returns
      // to the title state.
      if (command == this.okCommand) {
         MenuScreen.playerName = this.nameField.getString();
         this.okCommand = null;
         this.nameField = null;
         // saveScore switches to the score screen, so the repaint after returning shows the table.
         this.saveScore(MenuScreen.playerName, this.newScore);
         Display.getDisplay(CatMID.instance).setCurrent(this);
         this.repaint();
      } else {
         Display.getDisplay(CatMID.instance).setCurrent(this);
         this.loadSprites(1, this.backgroundSprites, true);
         this.state = stateMenu;
         this.repaint();
      }

   }

   public void saveScore(String name, int score) {
      if (name != null) {
         if (name.length() == 0) {
            name = this.getText(20, 8);
         }

         this.insertScore(score, name);
      }

      this.saveRecords();
      this.rank = 0;

      // rank becomes the number of filled rows, not the slot the score went into.
      while(this.rank < this.names.length && this.names[this.rank].length() > 0) {
         ++this.rank;
      }

      this.state = STATE_SCORES;
      this.cursor = 0;
   }

   // Inserts a score into the top-10 table, shifting lower rows down; returns the slot or -1.
   private byte insertScore(int score, String name) {
      for(byte slot = 0; slot < 10; ++slot) {
         if (this.names[slot].length() != 0) {
            // Ties go above the existing score: with 500 and 300 stored, a new 300 takes slot 1
            // and pushes the old 300 down, and a full table drops its last row.
            if (score >= this.scores[slot]) {
               for(int i = 9; i > slot; --i) {
                  this.scores[i] = this.scores[i - 1];
                  this.names[i] = this.names[i - 1];
               }

               this.scores[slot] = score;
               this.names[slot] = name;
               return slot;
            }
         } else {
            this.scores[slot] = score;
            this.names[slot] = name;
            return slot;
         }
      }

      // Only a full table whose lowest score beats the new one returns -1.
      return -1;
   }

   // Restores settings and the high-score table from the record store.
   void loadRecords() {
      try {
         // The store is created if absent, and the first non-empty record is read as an int, a
         // boolean, the player name and ten name/score pairs.
         RecordStore store = RecordStore.openRecordStore(this.recordName, true);

         for(int id = 1; id < store.getNextRecordID(); ++id) {
            if (store.getRecordSize(id) > 0) {
               byte[] record = store.getRecord(id);
               if (record != null) {
                  ByteArrayInputStream input = new ByteArrayInputStream(record, 0, record.length);

                  DataInputStream stream = new DataInputStream(input);
                  try {
                     MenuScreen.saveVersion = stream.readInt();
                     MenuScreen.soundOn = stream.readBoolean();
                     MenuScreen.playerName = stream.readUTF();

                     for(int i = 0; i < 10; ++i) {
                        this.names[i] = stream.readUTF();
                        this.scores[i] = stream.readInt();
                     }
                  } catch (Exception e) {
                  }

                  stream.close();
                  break;
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   // Writes settings and the high-score table to the record store.
   void saveRecords() {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);

      try {
         try {
            stream.writeInt(MenuScreen.saveVersion);
            stream.writeBoolean(MenuScreen.soundOn);
            stream.writeUTF(MenuScreen.playerName);

            for(int i = 0; i < 10; ++i) {
               stream.writeUTF(this.names[i]);
               stream.writeInt(this.scores[i]);
            }

            // The whole store is deleted and recreated with one record, so loadRecords finds it
            // first; a failed delete, such as for a store that does not exist yet, is caught and
            // the write still goes ahead.
            RecordStore.deleteRecordStore(this.recordName);
         } catch (Exception e) {
         }

         stream.close();
         byte[] data = output.toByteArray();
         RecordStore store = RecordStore.openRecordStore(this.recordName, true);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   protected void drawScoreTable(Graphics graphics) {
      int width = screenWidth - 8;
      int bottom = screenHeight - 8;
      // With a 120-pixel table the score column starts at 48 and the rank column at 48 + 36 + 10 =
      // 94.
      int scoreX = width * 2 / 5;
      int rankX = scoreX + (width - scoreX) / 2 + 10;
      int top = 4;
      int rowHeight = this.font.getHeight() + 1;
      int[] rowColors = new int[]{15724543, 16777199};
      drawText(this.getText(20, 0), 6, top + 1, graphics, 0);
      drawText(this.getText(20, 1), scoreX, top + 1, graphics, 0);
      drawText(this.getText(20, 2), rankX, top + 1, graphics, 0);
      int rowY = top + (rowHeight + 3);

      for(int i = 0; i < this.names.length; ++i) {
         // Empty rows are skipped, rows alternate between two fills, and drawing stops once the
         // next row would start past the bottom.
         if (this.names[i].length() > 0) {
            graphics.setColor(rowColors[i % 2]);
            graphics.fillRect(4, rowY, width, rowHeight);
            graphics.setColor(0);
            graphics.drawString(this.names[i], 6, rowY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(rowColors[i % 2]);
            graphics.fillRect(scoreX - 2 + 4, rowY, width - scoreX + 2, rowHeight);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(this.scores[i]), scoreX, rowY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(i + 1), rankX, rowY + 1, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight;
            if (rowY >= bottom) {
               return;
            }
         }
      }

   }

   static void drawText(String text, int x, int y, Graphics graphics, int color) {
      // The white copy one pixel down and right acts as the shadow.
      graphics.setColor(16777215);
      graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static {
      // Defaults in force until the constructor reads the device info and the canvas size.
      screenWidth = 128;
      screenHeight = 128;
      musicFlag = 0;
   }
}
