/*
 * Makes the game's class-path resources in the folder named by the only argument (the build runs
 * it before the classes are packed):
 *   res.png    the packed index that ZooCanvas reads (not a picture): section tables, texts,
 *              frames, frame groups, sprite sets (section 4) and level records (section 5), in
 *              exactly the order of ZooCanvas's constructor, loadSprites and loadLevel;
 *   resimg.png the images, each a short length and PNG bytes (section 3 holds their offsets);
 *   0.mid      silent music.
 * The images are blank placeholders: plain blocks, one colour per animal kind, a circle for the
 * bubble, and the digit strip printed in a plain font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeRes {
   static final String[] TEXTS = {
      // 0: title menu, in handleAction's order
      "新游戏\n挑战\n音效(开)\n高分榜\n帮助\n退出",
      // 1: in-game menu, the same six actions
      "重新开始\n挑战\n音效(开)\n高分榜\n帮助\n退出",
      // 2: scores page
      "高分榜",
      // 3: help
      "按键：\n左右键 移动动物\n下键或确定键 放下动物\n左软键 菜单\n右软键 暂停\n\n"
         + "规则：\n横排或竖排三个以上相同的动物会消除并得分，带泡泡的动物得分加倍。\n"
         + "动物堆过红线就开始倒计时，这一列没有动静时倒计时结束，本关结束，进入下一关。\n"
         + "最后一关结束后游戏结束，可以留下姓名。",
      // 4: splash (%0 is the countdown), loading label, -, a level that can't be entered
      "动物园 %0\n载入中...\n\n无法进入该关",
      // 5: soft-key labels: accept, cancel, -, dismiss
      "确定\n取消\n\n关闭",
      "", "", "", "", "",
      // 11: pause box
      "暂停",
      // 12: game screen: score label
      "得分",
      "", "", "", "", "", "", "",
      // 20: score table and name form
      "姓名\n分数\n名次\n你的得分：\n分\n姓名\n确定\n返回\n无名氏",
   };

   static final int COLUMNS = 6;
   static final int ROWS = 20;
   static final int CELL_WIDTH = 20;
   static final int CELL_HEIGHT = 10;
   static final int[] KIND_COLORS = {0xE04040, 0x40B040, 0x4060E0, 0xE0C020, 0xA040C0};

   // Image slots
   static final int IMG_SPLASH = 0, IMG_TITLE = 1, IMG_UI = 2, IMG_DIGITS = 3, IMG_TILES = 4;

   // Frames: image slot, source x, source y, transform, width, height
   static final int[][] FRAMES = {
      {IMG_SPLASH, 0, 0, 0, 176, 220},                  // 0 splash background
      {IMG_TITLE, 0, 0, 0, 176, 220},                   // 1 title background
      {IMG_UI, 0, 0, 0, 6, 6},                          // 2 panel corner
      {IMG_UI, 6, 0, 0, 10, 2},                         // 3 panel edge across
      {IMG_UI, 16, 0, 0, 2, 8},                         // 4 panel edge down
      {IMG_UI, 18, 0, 0, 12, 8},                        // 5 hint: left soft key, no menu open
      {IMG_UI, 30, 0, 0, 12, 8},                        // 6 hint: left soft key selects
      {IMG_UI, 42, 0, 0, 12, 8},                        // 7 hint: right soft key cancels
      {IMG_UI, 54, 0, 0, 12, 8},                        // 8 hint: right soft key, no menu open
      {IMG_UI, 66, 0, 0, 6, 9},                         // 9 menu arrow, pointing left
      {IMG_UI, 66, 0, 4, 6, 9},                         // 10 the same, flipped: pointing right
      {IMG_DIGITS, 0, 0, 0, 10, 12},                    // 11 one glyph of the digit strip
      {IMG_TILES, 0, 0, 0, 18, 8},                      // 12-16 animal kinds 0-4
      {IMG_TILES, 18, 0, 0, 18, 8},
      {IMG_TILES, 36, 0, 0, 18, 8},
      {IMG_TILES, 54, 0, 0, 18, 8},
      {IMG_TILES, 72, 0, 0, 18, 8},
      {IMG_TILES, 90, 0, 0, 8, 8},                      // 17 bubble
   };

   // Frame groups, each a list of parts
   static final int[][] GROUPS = {
      // 0 panel: corners 0-3, 4 top, 5 left, 6 unused, 7 bottom, 8 right (drawPanel)
      {part(2, 0, 0), part(2, 0, 0), part(2, 0, 0), part(2, 0, 0), part(3, 0, 0), part(4, 0, 0),
         part(3, 0, 0), part(3, 0, -4), part(4, -4, 0)},
      // 1 soft-key hints, drawn at the bottom corners (drawScreen, drawTextBox)
      {part(5, 6, -4), part(6, 6, -4), part(7, -6, -4), part(8, -6, -4)},
      // 2 menu arrows: left, right
      {part(9, -3, 0), part(10, 3, 0)},
   };

   public static void main(String[] args) throws IOException {
      File dir = new File(args[0]);
      dir.mkdirs();

      byte[][] pngs = {solid(176, 220, 0xB0D8F0), solid(176, 220, 0xF0E0B0), ui(), digits(), tiles()};
      ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
      DataOutputStream images = new DataOutputStream(imageBytes);
      int[] imageOffsets = new int[pngs.length];
      for (int i = 0; i < pngs.length; i++) {
         imageOffsets[i] = images.size();
         images.writeShort(pngs[i].length);
         images.write(pngs[i]);
      }

      // Section 4: sprite sets 0 splash, 1 title, 2 UI parts; section 5: level records
      ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
      DataOutputStream records = new DataOutputStream(recordBytes);
      int[] sets = new int[3];
      sets[0] = spriteSet(records, new short[] {IMG_SPLASH}, new int[] {part(0, 0, 0)});
      sets[1] = spriteSet(records, new short[] {IMG_TITLE}, new int[] {part(1, 0, 0)});
      sets[2] = spriteSet(records, new short[] {IMG_UI, IMG_DIGITS},
         new int[] {group(0), group(1), group(2), part(11, 0, 0)});
      int[][] startRows = new int[ROWS][COLUMNS];
      for (int[] row : startRows) {
         java.util.Arrays.fill(row, -1);
      }
      int[] levels = new int[2];
      levels[0] = level(records, "第1关", new int[] {4, 10, 8, 0, 0}, startRows);
      startRows[18] = new int[] {0, 1, 2, 3, 4, 0};
      startRows[19] = new int[] {1, 2, 3, 4, 0, 1};
      levels[1] = level(records, "第2关", new int[] {5, 20, 6, 0, 0}, startRows);

      // What follows the section tables: texts, frames, groups, animations
      ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
      DataOutputStream tables = new DataOutputStream(tableBytes);
      tables.writeUTF("");
      writeStrings(tables, TEXTS);
      writeInts(tables, null);
      tables.writeShort(FRAMES.length);
      for (int[] f : FRAMES) {
         tables.writeInt(f[0] << 24 | (f[1] + 2048) << 12 | (f[2] + 2048));
         tables.writeInt(f[3] << 24 | f[4] << 12 | f[5]);
      }
      tables.writeShort(GROUPS.length);
      for (int[] g : GROUPS) {
         writeInts(tables, g);
      }
      tables.writeByte(0);

      // Sections 4 and 5 hold offsets from the start of res.png: count the header in.
      int[][] sections = {null, null, null, imageOffsets, sets, levels};
      int start = 4;
      for (int[] s : sections) {
         start += 2 + (s == null ? 0 : 4 * s.length);
      }
      start += tables.size();
      for (int i = 0; i < sets.length; i++) {
         sets[i] += start;
      }
      for (int i = 0; i < levels.length; i++) {
         levels[i] += start;
      }

      ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
      DataOutputStream index = new DataOutputStream(indexBytes);
      index.writeInt(sections.length << 24);
      for (int[] s : sections) {
         writeInts(index, s);
      }
      tableBytes.writeTo(index);
      recordBytes.writeTo(index);

      write(new File(dir, "res.png"), indexBytes.toByteArray());
      write(new File(dir, "resimg.png"), imageBytes.toByteArray());
      write(new File(dir, "0.mid"), silentMidi());
   }

   static int part(int frame, int dx, int dy) {
      return frame << 20 | (dx + 512) << 10 | (dy + 512);
   }

   static int group(int index) {
      return 0x80000000 | index;
   }

   static int spriteSet(DataOutputStream out, short[] refs, int[] frames) throws IOException {
      int offset = out.size();
      writeShorts(out, refs);
      writeInts(out, frames);
      return offset;
   }

   // A level record as loadLevel reads it; lineData[0] the tile frame by kind (41 the bubble),
   // lineData[1] the tile type by kind (2: bubble above, 3: below).
   static int level(DataOutputStream out, String title, int[] info, int[][] rows) throws IOException {
      int offset = out.size();
      out.writeUTF(title);
      writeShorts(out, new short[] {IMG_TILES});
      writeStrings(out, null);
      int[] tileFrames = new int[42];
      for (int kind = 0; kind < KIND_COLORS.length; kind++) {
         tileFrames[kind] = part(12 + kind, 0, 0);
      }
      tileFrames[41] = part(17, 0, 0);
      writeInts(out, tileFrames);
      byte[] header = new byte[12];
      header[6] = CELL_WIDTH;
      header[8] = CELL_HEIGHT;
      out.write(header);
      for (int value : info) {
         out.writeInt(value);
      }
      out.writeShort(0);   // extras
      out.writeShort(0);   // two empty blobs
      out.writeShort(0);
      out.writeShort(1);   // one more line: the tile types
      writeStrings(out, null);
      writeInts(out, new int[] {2, 3, 2, 3, 2});
      out.writeByte(COLUMNS);
      out.writeByte(rows.length);
      for (int[] row : rows) {
         for (int kind : row) {
            out.writeInt(kind);
         }
      }
      return offset;
   }

   // The writers below are ZooCanvas.writeArray's: a short length, then the values; null is 0.
   static void writeInts(DataOutputStream out, int[] values) throws IOException {
      out.writeShort(values == null ? 0 : values.length);
      for (int i = 0; values != null && i < values.length; i++) {
         out.writeInt(values[i]);
      }
   }

   static void writeShorts(DataOutputStream out, short[] values) throws IOException {
      out.writeShort(values.length);
      for (short value : values) {
         out.writeShort(value);
      }
   }

   static void writeStrings(DataOutputStream out, String[] values) throws IOException {
      out.writeShort(values == null ? 0 : values.length);
      for (int i = 0; values != null && i < values.length; i++) {
         out.writeUTF(values[i]);
      }
   }

   static byte[] solid(int width, int height, int rgb) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      return png(image);
   }

   static byte[] ui() throws IOException {
      BufferedImage image = new BufferedImage(80, 9, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(0x604020));
      g.fillRect(0, 0, 18, 8);
      int[] hints = {0x40A040, 0x40A040, 0xC04040, 0xC04040};
      for (int i = 0; i < 4; i++) {
         g.setColor(new Color(hints[i]));
         g.fillRect(18 + 12 * i, 0, 12, 8);
      }
      g.setColor(new Color(0xD02020));
      g.fillPolygon(new int[] {66, 72, 72}, new int[] {4, 0, 9}, 3);
      return png(image);
   }

   static byte[] digits() throws IOException {
      BufferedImage image = new BufferedImage(130, 12, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
      g.setColor(new Color(0x202080));
      String glyphs = "0123456789-/+";
      for (int i = 0; i < glyphs.length(); i++) {
         g.drawString(glyphs.substring(i, i + 1), 10 * i + 1, 10);
      }
      return png(image);
   }

   static byte[] tiles() throws IOException {
      BufferedImage image = new BufferedImage(98, 8, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      for (int kind = 0; kind < KIND_COLORS.length; kind++) {
         g.setColor(new Color(KIND_COLORS[kind]));
         g.fillRect(18 * kind, 0, 18, 8);
      }
      g.setColor(Color.WHITE);
      g.fillOval(90, 0, 7, 7);
      g.setColor(new Color(0x3080C0));
      g.drawOval(90, 0, 7, 7);
      return png(image);
   }

   static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   // A format 0 MIDI file whose one track only ends.
   static byte[] silentMidi() {
      return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
         'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
   }

   static void write(File file, byte[] data) throws IOException {
      FileOutputStream out = new FileOutputStream(file);
      out.write(data);
      out.close();
   }
}
