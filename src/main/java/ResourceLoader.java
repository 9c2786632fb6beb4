import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It builds the canvas and owns everything loaded by id: images, int tables, strings,
 * fonts, sound data and sprite streams. It also keeps the stored data: the options, the high-score
 * tables and the blobs that SpriteRenderer writes.
 *
 * Resources are classpath files named "/" + id + "." + ext (see resourceName). Strings come from
 * "/" + language code + ".lng". Stored data lives in the record store "data": record n + 1 holds
 * blob n (0, 1 and the language code 2), and record 4 holds the options and high-score tables.
 */
public class ResourceLoader extends MIDlet {
   /** Width in pixels that wrapText fills (the text box clips to x 14..232). */
   static final int WRAP_WIDTH = 212;
   /** Number of high-score tables (one per board) and entries kept in each. */
   static final int TABLES = 4;
   static final int TABLE_CAPACITY = 5;
   /**
    * Option defaults. Slot 0: 0 = first-play hints on; 1 music, 2 sound, 3 vibration (0 = off);
    * 4 volume 0..100 (-1 = unset, read as 100; the default is 100).
    */
   static final int[] OPTION_DEFAULTS = {0, 1, 1, 1, 100};
   /** String id of each option's label (also its icon key). */
   static final int[] OPTION_LABELS = {0, 3, 4, 5, 51};

   private static final String STORE = "data";
   /** Record id of the options and high-score tables; blob n is record n + 1. */
   private static final int SAVE_RECORD = 4;

   // ---- Font tables read by SpriteRenderer's text code ----
   static int[] fontHeights;
   static String[] fontGlyphs;
   static int[][] fontWidths;
   static int[] fontRecordBase;
   static int[] fontRecords;
   static int[][] glyphOffsets;
   static Image[][] glyphImages;
   /** Font id returned for resource 131, used by wrapText; -1 until loaded. */
   static int mainFont = -1;

   private static final Random random = new Random();
   private static String[] strings = new String[0];
   /** Type code (3..9, see SpriteRenderer.MEDIA_EXTENSIONS) of the last getSoundData result. */
   private static int audioType;
   /** Last value given to setMode. */
   static int mode;

   /** The canvas built by startApp. */
   SpriteRenderer canvas;
   /** Language code: strings come from "/" + languageCode + ".lng". */
   public String languageCode = "en";
   public boolean vibrationEnabled;
   public boolean musicEnabled;
   public boolean soundEnabled;
   /** Answer to the start-up sound question (screen 48). */
   public boolean soundAnswer;
   /** Option slots, -1 = unset. */
   public int[] options = new int[OPTION_DEFAULTS.length];
   /** Last values given to setPosition. */
   int positionX;
   int positionY;

   private final String[][] entryNames = new String[TABLES][TABLE_CAPACITY];
   private final int[][][] entryRecords = new int[TABLES][TABLE_CAPACITY][];
   private final int[] entryCounts = new int[TABLES];

   // ------------------------------------------------------------------ life cycle

   protected void startApp() {
      // startApp runs again after a pause. With the canvas already built, it is only shown again,
      // so strings, stored data and fonts are not reloaded.
      if (canvas != null) {
         Display.getDisplay(this).setCurrent(canvas);
         return;
      }
      // Strings come first: glyphMap adds every character above 255 that the string table uses, so
      // a font built before this would lack them.
      loadStrings();
      loadData();
      try {
         canvas = new SpriteRenderer(this);
      } catch (IOException e) {
         // Without a canvas there is nothing to show, so a failed build ends the MIDlet.
         e.printStackTrace();
         notifyDestroyed();
         return;
      }
      Display.getDisplay(this).setCurrent(canvas);
      canvas.transition(0x1000);
      canvas.startThread();
   }

   protected void pauseApp() {
      // Nothing to do: the canvas handles hideNotify/showNotify itself.
   }

   /** Public and without a throws clause: SpriteRenderer.shutdown calls it directly. */
   public void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stopThread();
      }
      // A failed save is ignored so that notifyDestroyed is still reached.
      try {
         saveData();
      } catch (IOException e) {
      }
      notifyDestroyed();
   }

   /** Runs on the loader thread after the start-up sound question: applies the answer. */
   void continueStartup() {
      // The one start-up answer sets both music and sound.
      int on = soundAnswer ? 1 : 0;
      options[1] = on;
      options[2] = on;
      applySwitch(1);
      applySwitch(2);
   }

   static void setMode(int m) {
      mode = m;
   }

   /** Called once after the boot images are loaded: frees the garbage left by loading. */
   void collectGarbage() {
      System.gc();
   }

   void setPosition(int x, int y) {
      positionX = x;
      positionY = y;
   }

   // ------------------------------------------------------------------ options

   int getOption(int slot) {
      // A slot outside 0..4 reads as -1, the same as unset.
      return slot >= 0 && slot < options.length ? options[slot] : -1;
   }

   void setOption(int slot, int value) {
      if (slot >= 0 && slot < options.length) {
         options[slot] = value;
         applySwitch(slot);
      }
   }

   int optionLabel(int slot) {
      // Unlike getOption, there is no range check: a slot outside 0..4 throws
      // ArrayIndexOutOfBoundsException.
      return OPTION_LABELS[slot];
   }

   /** The new value of option slot when its entry fires: arg 0 flips a toggle (-1 counts as on). */
   int optionValue(int slot, int arg) {
      if (arg != 0) {
         return arg;
      }
      // Only 0 flips to 1; 1 and an unset -1 both flip to 0.
      return getOption(slot) == 0 ? 1 : 0;
   }

   /** Slots 1, 2 and 3 drive the music, sound and vibration switches (-1 counts as on). */
   private void applySwitch(int slot) {
      // Any value but 0 switches on, so an unset -1 acts as on.
      boolean on = options[slot] != 0;
      if (slot == 1) {
         musicEnabled = on;
      } else if (slot == 2) {
         soundEnabled = on;
      } else if (slot == 3) {
         vibrationEnabled = on;
      }
   }

   // ------------------------------------------------------------------ high scores

   int getEntryCount(int table) {
      return entryCounts[table];
   }

   String getEntryName(int table, int entry) {
      return entryNames[table][entry];
   }

   /** The record stored by insertHighScore (SpriteRenderer.serializeRecord layout). */
   int[] loadRecord(int table, int entry) {
      return entryRecords[table][entry];
   }

   /** The rank a record with this key would take (0 = best), or -1 if it does not enter. */
   int findScoreRank(int table, int key) {
      int count = entryCounts[table];
      for (int e = 0; e < count; e++) {
         // Strictly greater, so a tie ranks below the entries already holding that key. With keys
         // 90, 80 and a new 80, the rank is 2.
         if (key > entryRecords[table][e][0]) {
            return e;
         }
      }
      // A full table whose last key is at least as high refuses the record.
      return count < TABLE_CAPACITY ? count : -1;
   }

   /** Inserts at the rank of record[0]; a full table drops its last entry. */
   void insertHighScore(int table, String name, int[] record) {
      int rank = findScoreRank(table, record[0]);
      if (rank < 0) {
         return;
      }
      int count = entryCounts[table];
      // In a full table the shift starts one slot early and overwrites slot 4, which drops the
      // last entry. With count 5 and rank 1, entries 1..3 move to 2..4 and the count stays 5.
      if (count == TABLE_CAPACITY) {
         count--;
      }
      for (int e = count; e > rank; e--) {
         entryNames[table][e] = entryNames[table][e - 1];
         entryRecords[table][e] = entryRecords[table][e - 1];
      }
      entryNames[table][rank] = name;
      entryRecords[table][rank] = record;
      entryCounts[table] = count + 1;
   }

   // ------------------------------------------------------------------ record store

   /** Reset-all: options and high-score tables back to their defaults, stored at once. */
   void reset() {
      setDefaults();
      // Music and sound are not taken from OPTION_DEFAULTS here. continueStartup sets both from
      // soundAnswer, so a reset keeps the start-up answer.
      applySwitch(3);
      continueStartup();
      try {
         saveData();
      } catch (IOException e) {
      }
   }

   private void setDefaults() {
      // options and OPTION_DEFAULTS have the same length, so every slot is reset.
      System.arraycopy(OPTION_DEFAULTS, 0, options, 0, options.length);
      for (int t = 0; t < TABLES; t++) {
         for (int e = 0; e < TABLE_CAPACITY; e++) {
            entryNames[t][e] = null;
            entryRecords[t][e] = null;
         }
         entryCounts[t] = 0;
      }
   }

   /** Writes the options and the high-score tables to record 4. */
   void saveData() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Layout: int n, then n option ints. Each of the TABLES tables follows as an int count, then
      // per entry a UTF name, an int length and that many ints. loadData reads in exactly this
      // order.
      out.writeInt(options.length);
      for (int i = 0; i < options.length; i++) {
         out.writeInt(options[i]);
      }
      for (int t = 0; t < TABLES; t++) {
         out.writeInt(entryCounts[t]);
         for (int e = 0; e < entryCounts[t]; e++) {
            int[] record = entryRecords[t][e];
            out.writeUTF(entryNames[t][e]);
            out.writeInt(record.length);
            for (int i = 0; i < record.length; i++) {
               out.writeInt(record[i]);
            }
         }
      }
      // Closing flushes the stream before toByteArray takes the bytes.
      out.close();
      try {
         putRecord(SAVE_RECORD, bytes.toByteArray());
      } catch (RecordStoreException e) {
         // Wrapped so that callers handle one exception type for both encoding and storage
         // failures.
         throw new IOException(e.toString());
      }
   }

   /** Reads back what saveData wrote; anything unreadable leaves the defaults. */
   private void loadData() {
      // Defaults first, so a missing record leaves everything at its default.
      setDefaults();
      byte[] data = getRecord(SAVE_RECORD);
      if (data != null) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
               // A stored n below options.length leaves the later slots at their defaults. An n
               // above it throws, and the catch below resets everything.
               options[i] = in.readInt();
            }
            for (int t = 0; t < TABLES; t++) {
               int count = in.readInt();
               for (int e = 0; e < count; e++) {
                  // A stored count above TABLE_CAPACITY throws here and also ends in the reset
                  // below.
                  entryNames[t][e] = in.readUTF();
                  int[] record = new int[in.readInt()];
                  for (int i = 0; i < record.length; i++) {
                     record[i] = in.readInt();
                  }
                  entryRecords[t][e] = record;
               }
               entryCounts[t] = count;
            }
         } catch (Exception e) {
            // A partial read may have filled some slots, so everything is reset rather than kept
            // half-loaded.
            setDefaults();
         }
      }
      // Only vibration is applied at load; music and sound are applied by continueStartup after
      // the start-up question.
      applySwitch(3);
   }

   /** Blob n (0, 1 or 2), or null when it was never written. */
   byte[] readBlob(int n) {
      return getRecord(n + 1);
   }

   /** Stores blob n at once; flag is always true at the call sites. Failures are ignored. */
   void writeBlob(int n, byte[] data, boolean flag) {
      try {
         putRecord(n + 1, data);
      } catch (RecordStoreException e) {
      }
   }

   /**
    * Both record methods are static synchronized, so one thread's open and close of the store
    * never interleave with another thread's.
    */
   private static synchronized byte[] getRecord(int id) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(STORE, true);
         // Ids at or past getNextRecordID were never added. Other lookup failures are
         // RecordStoreExceptions and are caught below.
         if (id < store.getNextRecordID()) {
            byte[] data = store.getRecord(id);
            // The padding records that putRecord adds are empty, so an empty record reads as never
            // written.
            if (data != null && data.length > 0) {
               return data;
            }
         }
      } catch (RecordStoreException e) {
      } finally {
         close(store);
      }
      return null;
   }

   /** Writes record id, first adding empty records so that ids 1..id exist. */
   private static synchronized void putRecord(int id, byte[] data) throws RecordStoreException {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      try {
         // Record ids are handed out in order from 1, so ids 1..id must exist before setRecord(id)
         // works. In a new store, id 4 first adds empty records 1 to 4, then sets 4.
         while (store.getNextRecordID() <= id) {
            store.addRecord(new byte[0], 0, 0);
         }
         store.setRecord(id, data, 0, data.length);
      } finally {
         close(store);
      }
   }

   private static void close(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }
   }

   // ------------------------------------------------------------------ strings

   /** String id, or "" when the table has none. */
   String getString(int id) {
      // A local copy, so a loadStrings that replaces the table cannot change it between the bounds
      // check and the read.
      String[] table = strings;
      if (id >= 0 && id < table.length && table[id] != null) {
         return table[id];
      }
      return "";
   }

   /** Loads the string table of the language text, falling back to "en" when it has none. */
   void loadStrings() {
      try {
         byte[] data = readResource("/" + languageCode + ".lng");
         if (data == null) {
            data = readResource("/en.lng");
         }
         if (data != null) {
            // If the resource cannot be read, the previous table stays.
            strings = parseStrings(new String(data, "UTF-8"));
         }
      } catch (IOException e) {
      }
   }

   /** Lines "id=text"; a backslash followed by n stands for a line break. */
   private static String[] parseStrings(String s) {
      Vector ids = new Vector();
      Vector texts = new Vector();
      int max = -1;
      int pos = 0;
      int len = s.length();
      while (pos < len) {
         int end = s.indexOf('\n', pos);
         if (end < 0) {
            end = len;
         }
         String line = s.substring(pos, end);
         pos = end + 1;
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         int eq = line.indexOf('=');
         // Lines without '=' or with nothing before it are skipped.
         if (eq <= 0) {
            continue;
         }
         int id;
         try {
            id = Integer.parseInt(line.substring(0, eq).trim());
         } catch (NumberFormatException e) {
            continue;
         }
         StringBuffer value = new StringBuffer();
         for (int i = eq + 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
               value.append('\n');
               i++;
            } else if (c != '\uFEFF') {
               value.append(c);
            }
         }
         // A repeated id keeps the text of its last line, because the table is filled in order.
         ids.addElement(new Integer(id));
         texts.addElement(value.toString());
         max = Math.max(max, id);
      }
      // With no valid line, max stays -1 and the table is empty. Ids missing in between stay null,
      // which getString returns as "".
      String[] table = new String[max + 1];
      for (int i = 0; i < ids.size(); i++) {
         table[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
      }
      return table;
   }

   /** Splits s at '\n' and wherever the next word would pass WRAP_WIDTH in the main font. */
   static String[] wrapText(String s) {
      Vector lines = new Vector();
      int start = 0;
      while (true) {
         int end = s.indexOf('\n', start);
         // Each '\n' segment is wrapped on its own, so an empty segment yields an empty line:
         // "a\n\nb" gives three lines.
         wrapLine(s.substring(start, end < 0 ? s.length() : end), lines);
         if (end < 0) {
            break;
         }
         start = end + 1;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static void wrapLine(String s, Vector lines) {
      String line = "";
      int pos = 0;
      int len = s.length();
      while (pos < len) {
         int end = s.indexOf(' ', pos);
         if (end < 0) {
            end = len;
         }
         String word = s.substring(pos, end);
         String longer = line.length() == 0 ? word : line + " " + word;
         // The first word of a line is always taken, so a word wider than WRAP_WIDTH gets a line
         // of its own and is not broken.
         if (line.length() > 0 && SpriteRenderer.measureText(mainFont, longer) > WRAP_WIDTH) {
            lines.addElement(line);
            line = word;
         } else {
            line = longer;
         }
         pos = end + 1;
      }
      // An empty input still adds one empty line.
      lines.addElement(line);
   }

   // ------------------------------------------------------------------ resources

   static String resourceName(int id, String ext) {
      return "/" + id + "." + ext;
   }

   /** The resource as a stream, or null when absent. */
   static InputStream openStream(String name) {
      return ResourceLoader.class.getResourceAsStream(name);
   }

   /** The sprite stream of id; throws instead of returning null when the file is absent. */
   static InputStream openDefaultStream(int id) throws IOException {
      String name = resourceName(id, "sex");
      InputStream in = openStream(name);
      if (in == null) {
         throw new IOException("missing " + name);
      }
      return in;
   }

   /** The whole resource, or null when absent. */
   static byte[] readResource(String name) throws IOException {
      InputStream in = openStream(name);
      if (in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         return out.toByteArray();
      } finally {
         in.close();
      }
   }

   /** Raw bytes "/<id>.bin" (id 5 is the sound bank), or null when absent. */
   static byte[] loadBytes(int id) throws IOException {
      return readResource(resourceName(id, "bin"));
   }

   static Image loadImage(int id) throws IOException {
      String name = resourceName(id, "png");
      InputStream in = openStream(name);
      if (in == null) {
         throw new IOException("missing " + name);
      }
      try {
         return Image.createImage(in);
      } finally {
         in.close();
      }
   }

   /**
    * Int table "/<id>.txt": decimal (optional '-') or 0x hex integers separated by whitespace
    * and/or commas; '#' starts a comment to the end of the line. An absent table gives int[0].
    */
   static int[] loadIntArray(int id) {
      byte[] data;
      try {
         data = readResource(resourceName(id, "txt"));
      } catch (IOException e) {
         data = null;
      }
      if (data == null) {
         return new int[0];
      }
      int[] values = new int[64];
      int count = 0;
      int i = 0;
      int len = data.length;
      while (i < len) {
         char c = (char) data[i];
         if (c == '#') {
            while (i < len && data[i] != '\n') {
               i++;
            }
            continue;
         }
         // A '-' with no digit after it is skipped like any other character.
         boolean negative = c == '-';
         int j = negative ? i + 1 : i;
         if (j >= len || data[j] < '0' || data[j] > '9') {
            i++;
            continue;
         }
         int radix = 10;
         // An "0x" with no hex digit after it reads as 0.
         if (data[j] == '0' && j + 1 < len && (data[j + 1] == 'x' || data[j + 1] == 'X')) {
            radix = 16;
            j += 2;
         }
         long value = 0;
         int digit;
         // The value is gathered as a long and cast to int below, so 0xFFFFFFFF reads as -1.
         while (j < len && (digit = Character.digit((char) data[j], radix)) >= 0) {
            value = value * radix + digit;
            j++;
         }
         // The buffer starts at 64 ints and doubles when full.
         if (count == values.length) {
            int[] grown = new int[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
         }
         values[count++] = (int) (negative ? -value : value);
         i = j;
      }
      int[] result = new int[count];
      System.arraycopy(values, 0, result, 0, count);
      return result;
   }

   // ------------------------------------------------------------------ sounds

   /**
    * Sound id from the bank SpriteRenderer.soundBank ("/5.bin"), or null when it has none.
    * Bank layout, big-endian: u16 count, then per sound u16 id, u8 type code (3..9), u32 length
    * and the bytes.
    */
   static byte[] getSoundData(int id) {
      byte[] bank = SpriteRenderer.soundBank;
      if (bank == null || bank.length < 2) {
         return null;
      }
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(bank));
         // The bank is scanned from the start on every call. A truncated bank ends in an
         // EOFException, which gives null.
         int count = in.readUnsignedShort();
         for (int i = 0; i < count; i++) {
            int soundId = in.readUnsignedShort();
            int type = in.readUnsignedByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (soundId == id) {
               // audioType changes only on a hit, so after a miss getAudioType still reports the
               // previous sound.
               audioType = type;
               return data;
            }
         }
      } catch (IOException e) {
      }
      return null;
   }

   /** Type code of the bytes last returned by getSoundData. */
   int getAudioType() {
      return audioType;
   }

   // ------------------------------------------------------------------ fonts

   /** Allocates the font tables: font f uses fontRecords record 8f and image set f. */
   static void initFonts() {
      // Allocated once; later calls keep the fonts already loaded.
      if (fontHeights == null) {
         fontHeights = new int[2];
         fontGlyphs = new String[2];
         fontWidths = new int[2][];
         // Font f owns fontRecords 8f..8f+7, and slot 7 of each block holds the font's own id.
         fontRecordBase = new int[] {0, 8};
         fontRecords = new int[16];
         fontRecords[7] = 0;
         fontRecords[15] = 1;
         glyphOffsets = new int[2][];
         glyphImages = new Image[2][];
      }
   }

   /**
    * Builds font 131 (main, id 0) or 134 (small, id 1) from the platform font: white glyphs with
    * a 1-pixel black shadow, one transparent image per glyph. Returns the font id.
    */
   static int loadFont(int resId) throws IOException {
      int f;
      Font font;
      if (resId == 131) {
         f = 0;
         font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      } else if (resId == 134) {
         f = 1;
         font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      } else {
         throw new IOException("no font " + resId);
      }
      String map = glyphMap();
      int n = map.length();
      int h = font.getHeight();
      // Starting at 1 keeps the scratch image at a positive width even if every character measures
      // 0.
      int maxWidth = 1;
      for (int i = 0; i < n; i++) {
         maxWidth = Math.max(maxWidth, font.charWidth(map.charAt(i)));
      }
      Image scratch = Image.createImage(maxWidth, h);
      Graphics g = scratch.getGraphics();
      g.setFont(font);
      int[] mask = new int[maxWidth * h];
      // widths[0] is the width of a space, which is also used for characters without a glyph.
      // Glyph i of map is at widths[i + 1].
      int[] widths = new int[n + 1];
      Image[] images = new Image[n];
      widths[0] = font.charWidth(' ');
      for (int i = 0; i < n; i++) {
         char c = map.charAt(i);
         int w = font.charWidth(c);
         // Repainting the whole scratch black for every glyph keeps earlier glyphs from showing
         // through. The red channel of the white text then gives its coverage.
         g.setColor(0x000000);
         g.fillRect(0, 0, maxWidth, h);
         g.setColor(0xFFFFFF);
         g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
         scratch.getRGB(mask, 0, maxWidth, 0, 0, maxWidth, h);
         images[i] = shadowGlyph(mask, maxWidth, w, h);
         widths[i + 1] = w;
      }
      fontGlyphs[f] = map;
      fontWidths[f] = widths;
      glyphOffsets[f] = new int[2 * n];
      glyphImages[f] = images;
      fontHeights[f] = h;
      if (resId == 131) {
         mainFont = f;
      }
      return f;
   }

   /**
    * A (w+1) x (h+1) ARGB glyph: the white coverage of mask over its own black copy shifted by
    * one pixel down and right.
    */
   private static Image shadowGlyph(int[] mask, int scan, int w, int h) {
      int[] argb = new int[(w + 1) * (h + 1)];
      for (int y = 0; y <= h; y++) {
         for (int x = 0; x <= w; x++) {
            // The red channel of the scratch pixel is the coverage, 0..255.
            int top = x < w && y < h ? (mask[y * scan + x] >> 16) & 0xFF : 0;
            int shadow = x > 0 && y > 0 ? (mask[(y - 1) * scan + x - 1] >> 16) & 0xFF : 0;
            // The glyph is laid over its shadow. Top 255 gives alpha 255; top 0 on shadow 255
            // gives 255 and pure black; top 128 on shadow 255 gives 128 + 255 * 127 / 255 = 255.
            int alpha = top + shadow * (255 - top) / 255;
            // Grey is the share of alpha that comes from the white glyph: 255 * 128 / 255 = 128 in
            // the last case.
            int grey = alpha == 0 ? 0 : 255 * top / alpha;
            argb[y * (w + 1) + x] = (alpha << 24) | (grey << 16) | (grey << 8) | grey;
         }
      }
      return Image.createRGBImage(argb, w + 1, h + 1, true);
   }

   /**
    * Printable ASCII and Latin-1, plus any other character the strings use. Space has no glyph:
    * it takes the unknown-character width.
    */
   private static String glyphMap() {
      StringBuffer map = new StringBuffer();
      for (char c = 33; c <= 126; c++) {
         map.append(c);
      }
      for (char c = 161; c <= 255; c++) {
         map.append(c);
      }
      String[] table = strings;
      for (int i = 0; i < table.length; i++) {
         String s = table[i];
         for (int j = 0; s != null && j < s.length(); j++) {
            char c = s.charAt(j);
            // 33..126 and 161..255 are already in the map, so only characters above 255 are added.
            // Control characters, space, 127..160 and U+FEFF never get a glyph.
            if (c > 255 && c != '\uFEFF' && map.toString().indexOf(c) < 0) {
               map.append(c);
            }
         }
      }
      return map.toString();
   }

   // ------------------------------------------------------------------ numbers

   static void setSeed(long seed) {
      random.setSeed(seed);
   }

   /** Uniform in [0, n); 0 when n <= 0. */
   static int randomInt(int n) {
      // Random.nextInt needs n > 0, so that case is checked first.
      return n <= 0 ? 0 : random.nextInt(n);
   }

   /** Totals are 0..400 (four events of 0..100). */
   static int percentOf(int total) {
      // 400 gives 100 and 399 gives 99; the division truncates.
      return total / 4;
   }

   static int secondsOf(int ms) {
      return ms / 1000;
   }

   static int clamp(int value, int min) {
      return Math.max(value, min);
   }

   /** 0 below 50 %, 1 (the default) from 50 %, 2 from 80 %. */
   static int tierOf(int percent) {
      return percent < 50 ? 0 : percent < 80 ? 1 : 2;
   }

   /** Comment band 0 (worst) .. 3 (best): below 50, 80 and 90 %. */
   static int textOffsetForPercent(int percent) {
      return percent < 50 ? 0 : percent < 80 ? 1 : percent < 90 ? 2 : 3;
   }

   /** Needle angle of the gauge value 0..100000: -90 (left) to 90 (right) degrees, 0 = up. */
   static int needleAngle(int gauge) {
      // 0 gives -90, 50000 gives 0 and 100000 gives 90. 100000 * 180 stays well inside int.
      return gauge * 180 / 100000 - 90;
   }

   /** round(r * sin(2 pi angle / period)). */
   static int fixedSin(int angle, int period, int r) {
      // floor(v + 0.5) rounds halves upward, so -2.5 gives -2. Angle 1 in period 4 with r 10 gives
      // 10.
      return (int) Math.floor(r * Math.sin(2 * Math.PI * angle / period) + 0.5);
   }

   /** round(r * cos(2 pi angle / period)). */
   static int fixedCos(int angle, int period, int r) {
      return (int) Math.floor(r * Math.cos(2 * Math.PI * angle / period) + 0.5);
   }

   // ------------------------------------------------------------------ SpriteRenderer hooks

   /** Column 0 of player p's scores and times = the sums over events 1..4. */
   static void sumPlayerTotals(int p) {
      // k starts at 1 because column 0 receives the totals.
      int score = 0;
      int time = 0;
      for (int k = 1; k <= 4; k++) {
         score += SpriteRenderer.bestScores[p][k];
         time += SpriteRenderer.bestTimes[p][k];
      }
      SpriteRenderer.bestScores[p][0] = score;
      SpriteRenderer.bestTimes[p][0] = time;
   }

   /** Sparkle density 0..3 from the number of passed tournaments (<10, >=10, >=50, >=100). */
   static void setSparkleDensity(int passes) {
      SpriteRenderer.sparkLevel = passes >= 100 ? 3 : passes >= 50 ? 2 : passes >= 10 ? 1 : 0;
   }
}
