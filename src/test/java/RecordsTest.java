/*
 * Checks the records: a tournament final stores a record, the board's table lists it, and choosing
 * a row replays that record. The first test plays event 1, writes the scores for events 2 to 4
 * straight into the fields, finishes the final and enters a name. It then restarts the game and
 * replays the record, first the fresh board and then the stored game. Player 1's data is compared
 * as strings built from reflected SpriteRenderer fields. Other tests store records directly to
 * check the order of the rows and the seal, and check the size of a board drawn before any play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The records: a tournament's final stores a record, its board's table lists it, and choosing it replays the game. */
public class RecordsTest {
   /**
    * Page index of the replay page.
    */
   static final int REPLAY = 0x20003006;
   /**
    * The five note vectors of each player; notes(n) uses the first n of them, and saved() uses all
    * five.
    */
   static final String[] NOTES = {"dotPositions", "dotX", "dotY", "dotValues", "dotVariants"};
   GameDriver game;

   @After
   public void stop() {
      if (game != null) game.stop();
   }

   @Test
   public void aFinalStoresItsRecordWhichTheTableListsAndReplaysAfterARestart() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      // Holds the notes event 1 started with, taken before any press changed them.
      String fresh = playTournament();
      // A snapshot of player 1's data before the name is entered, compared later with the replayed
      // record.
      String stored = saved();
      // Three FIRE presses give the name AAA, which is asserted below.
      enterName();
      assertTrue("the final ends on the table of its board", game.waitFor(GameDriver.MENU, 136, 10000));
      assertEquals(0, get("lastIndex"));
      assertEquals(1, game.midlet.getEntryCount(0));
      assertEquals("AAA", game.midlet.getEntryName(0, 0));
      int[] record = game.midlet.loadRecord(0, 0);
      int total = ints("bestScores", 0)[0];
      // The total spans four events, so dividing by 4 gives the average percentage.
      assertTrue("the scripted scores pass the board", total / 4 >= 80);
      assertEquals(total, record[1]);
      assertEquals(ints("bestTimes", 0)[0], record[2]);
      // The first field is the sort key: total × 100000 + time; for example, a total of 380 with
      // time 500 gives 38000500.
      assertEquals(total * 100000 + record[2], record[0]);
      game.stop();

      // A second driver, built with false, starts the game again and presses FIRE until the main
      // menu appears.
      game = new GameDriver(false);
      assertTrue(game.waitFor(GameDriver.MENU, 48, 15000));
      while (!game.waitFor(GameDriver.MENU, 364, 500)) game.press(GameDriver.FIRE);
      // Clears player 1 so that anything the replay shows must come from the stored record.
      clearPlayer();
      toTable();
      assertEquals("kept across the restart", 1, game.midlet.getEntryCount(0));
      // menuEntries[2] counts the entries: one record row plus Back.
      assertEquals("the record row, then Back", 2, game.canvas.menuEntries[2]);
      assertEquals(0x1000006, game.canvas.menuEntries[7]);

      game.press(GameDriver.FIRE);
      assertTrue("replay", game.waitFor(REPLAY, -1, 15000));
      // Replay mode 1 shows the board as it was before play: the first three note vectors and
      // twelve values of 4.
      assertTrue(waitFor("replayMode", 1));
      assertTrue(waitText(game.canvas.getString(379)));
      assertEquals("first the fresh board", fresh, notes(3));
      assertEquals("[4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4]", vector("dotValues"));

      // Key 53 moves the replay on to mode 3, the stored game.
      game.press(53);
      assertTrue(waitFor("replayMode", 3));
      assertTrue(waitText(game.canvas.getString(378)));
      assertEquals("then the game as it was stored", stored, saved());
      assertTrue("passed seal", bools("boardPassed")[0]);
      // the game loop drops a frame that throws while painting; this one must paint
      game.canvas.paintScreen(Image.createImage(240, 320).getGraphics(), game.canvas.pageIndex);
      // clearPlayer set sparkLevel to 3, so 0 here means the replay set it itself.
      assertEquals("one pass: no sparkles yet", 0, SpriteRenderer.sparkLevel);

      game.press(53);
      assertTrue("back to the table", game.waitFor(GameDriver.MENU, 136, 5000));
      // After a replay, the table selects the row below the one that was replayed.
      assertEquals("the next row is chosen", 1, game.canvas.menuSelection);
      game.press(GameDriver.FIRE);
      assertTrue("Back: the boards", game.waitFor(GameDriver.MENU, 252, 3000));
      game.press(GameDriver.LEFT);
      game.press(GameDriver.FIRE);
      assertTrue("Back: the main menu", game.waitFor(GameDriver.MENU, 364, 3000));
   }

   @Test
   public void theTableListsBestFirstAndEachRowReplaysItsOwnRecord() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      toTable();
      // An empty table holds only Back.
      assertEquals("an empty table has only Back", 1, game.canvas.menuEntries[2]);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 252, 3000));
      synchronized (game.canvas) {
         // LOW averages 300 / 4 = 75, under 80; TOP averages 330 / 4 = 82.
         store("LOW", 300, new int[] {1, 2, 3}); // 75 %: no seal
         store("TOP", 330, new int[] {0, 0, 0});
      }
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 136, 3000));
      assertEquals("two rows and Back", 3, game.canvas.menuEntries[2]);
      // TOP was stored second but is listed first, because the rows go best first.
      assertEquals("TOP", game.midlet.getEntryName(0, 0));
      assertEquals("LOW", game.midlet.getEntryName(0, 1));
      game.press(GameDriver.DOWN);
      assertEquals(1, game.canvas.menuSelection);
      game.press(GameDriver.FIRE);
      assertTrue("replay", game.waitFor(REPLAY, -1, 15000));
      assertTrue(waitFor("replayMode", 1));
      // Set to true so that the check below shows the replay cleared it.
      bools("boardPassed")[0] = true;
      game.press(53);
      assertTrue(waitFor("replayMode", 3));
      assertEquals("the second row's record", "[1, 2, 3]", java.util.Arrays.toString(ints("missCounts", 0)));
      assertFalse("no seal under 80 %", bools("boardPassed")[0]);
      game.press(53);
      assertTrue(game.waitFor(GameDriver.MENU, 136, 5000));
      // After the second row, the selection moves on to Back at index 2.
      assertEquals("the row after it: Back", 2, game.canvas.menuSelection);
      game.press(GameDriver.UP);
      game.press(GameDriver.UP);
      assertEquals(0, game.canvas.menuSelection);
      game.press(GameDriver.FIRE);
      assertTrue("replay", game.waitFor(REPLAY, -1, 15000));
      assertTrue(waitFor("replayMode", 1));
      game.press(53);
      assertTrue(waitFor("replayMode", 3));
      assertEquals("the first row's record", "[0, 0, 0]", java.util.Arrays.toString(ints("missCounts", 0)));
      assertTrue("seal from 80 %", bools("boardPassed")[0]);
      game.press(53);
      assertTrue(game.waitFor(GameDriver.MENU, 136, 5000));
      assertEquals(1, game.canvas.menuSelection);
   }

   @Test
   public void aBoardRenderedAheadOfTheReplayTakesItsBackdropsSize() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      // as at a first start: no board has set the play area yet
      set("areaWidth", 0);
      set("areaHeight", 0);
      synchronized (game.canvas) {
         game.canvas.renderBackdrop();
      }
      Image board = (Image) field("boardSnapshot").get(game.canvas);
      assertEquals("the backdrop's width", 208, board.getWidth());
      // A 208 by 160 snapshot: the backdrop's width and half of its height.
      assertEquals("half its height", 160, board.getHeight());
   }

   /** Main menu -> Records -> board 1's table. */
   void toTable() throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (field("pauseActive").getBoolean(null) && System.currentTimeMillis() < end) Thread.sleep(20);
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue("Records: the boards", game.waitFor(GameDriver.MENU, 252, 3000));
      game.press(GameDriver.FIRE);
      assertTrue("board 1's table", game.waitFor(GameDriver.MENU, 136, 3000));
   }

   /** A record of player 1 as the final stores it, with this total score and these zone misses. */
   void store(String name, int total, int[] misses) throws Exception {
      // bestScores[0][0] holds the total, and the misses fill the first three entries of row 0;
      // serializeRecord(0) then builds player 1's record from those fields.
      SpriteRenderer.bestScores[0][0] = total;
      System.arraycopy(misses, 0, ints("missCounts", 0), 0, 3);
      game.midlet.insertHighScore(0, name, SpriteRenderer.serializeRecord(0));
   }

   // ---- a tournament on board 1: event 1 played, then its final ----

   /**
    * Main menu -> single player -> tournament -> board 1. Event 1 is played (an extra note away from the
    * others, hits on its first notes), then the game is moved on to the final with the given scores for
    * events 2-4 (100, 95, 85) and a bar and pattern as those events leave them. Returns the notes event 1 started with.
    */
   String playTournament() throws Exception {
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);
      assertTrue("event 1", game.waitFor(0x20003001, -1, 15000));
      long end = System.currentTimeMillis() + 30000;
      while (get("state") != 3 && System.currentTimeMillis() < end) {
         // Key 53 is sent only before play and when no pause is active.
         if (get("state") < 3 && !field("pauseActive").getBoolean(null)) game.press(53);
         Thread.sleep(100);
      }
      assertEquals("play", 3, get("state"));
      synchronized (game.canvas) {
         set("trackSeconds", 10000000); // the marker stands still
         set("roundTimer", 60000);
      }
      String fresh = notes(3);
      // A press halfway between notes 5 and 6 adds an extra note away from the others.
      pressAt((note(5) + note(6)) / 2);
      // Seven dead-on hits, each on whatever note is now first.
      for (int i = 0; i < 7; i++) pressAt(note(0));
      pressAt(note(0) + 1500); // half a window off: the note stays, half taken
      set("roundTimer", 1);
      end = System.currentTimeMillis() + 30000;
      while (get("state") != 7 && System.currentTimeMillis() < end) {
         if (!field("pauseActive").getBoolean(null)) game.press(53); // the bonus gauge, then the result
         Thread.sleep(100);
      }
      assertEquals("result", 7, get("state"));
      synchronized (game.canvas) {
         int[] best = ints("bestScores", 0);
         best[2] = 100;
         best[3] = 95;
         best[4] = 85;
         ints("bestTimes", 0)[2] = 12345;
         set("phase", 4); // the next round is the final
         setVector("barSegmentIds", new int[] {4, 5, 8});
         setVector("barSegmentSizes", new int[] {0, 10000, 15000});
         ints("colorChoice")[0] = 3;
         ints("barColorIndex")[0] = 2;
         ints("swingDirection")[0] = 1;
         ints("swingPosition")[0] = 60000;
         ints("barLength")[0] = 15000;
         int[] pattern = ints("chosenSymbols", 0);
         // The pattern becomes [2, 3, 0, 1].
         for (int i = 0; i < 4; i++) pattern[i] = (i + 2) % 4;
      }
      end = System.currentTimeMillis() + 60000;
      // Keeps pressing until the final reaches name entry: phase 5 with resultsStep 15.
      while (!(get("phase") == 5 && get("resultsStep") == 15) && System.currentTimeMillis() < end) {
         if (!field("pauseActive").getBoolean(null)) game.press(53);
         Thread.sleep(100);
      }
      assertEquals("name entry", 15, get("resultsStep"));
      // The grades that came from the event scores.
      assertEquals("items from the event scores", "[0, 3, 2, 1]", java.util.Arrays.toString(ints("eventGrades", 0)));
      return fresh;
   }

   void enterName() throws Exception {
      for (int i = 0; i < 3; i++) game.press(GameDriver.FIRE);
   }

   /** Another game's player 1 leaves nothing behind for the replay to show. */
   void clearPlayer() throws Exception {
      for (int i = 0; i < NOTES.length; i++) vectorOf(NOTES[i]).removeAllElements();
      vectorOf("barSegmentIds").removeAllElements();
      vectorOf("barSegmentSizes").removeAllElements();
      String[] bar = {"colorChoice", "barColorIndex", "swingDirection", "swingPosition", "barLength"};
      // 7 is a value the record would not restore by chance, so a replay that leaves it shows a
      // failure.
      for (int i = 0; i < bar.length; i++) ints(bar[i])[0] = 7;
      String[] rows = {"chosenSymbols", "eventGrades", "missCounts"};
      for (int i = 0; i < rows.length; i++) java.util.Arrays.fill(ints(rows[i], 0), 0);
      bools("boardPassed")[0] = false;
      SpriteRenderer.sparkLevel = 3;
   }

   // ---- the game's fields ----

   /** Everything of player 1 that a record holds. */
   static String saved() throws Exception {
      // The StringBuffer starts with all five note vectors, then adds the bar, the pattern, the
      // grades and the misses.
      StringBuffer b = new StringBuffer(notes(NOTES.length));
      b.append(vector("barSegmentIds")).append(vector("barSegmentSizes"));
      String[] bar = {"colorChoice", "barColorIndex", "swingDirection", "swingPosition", "barLength"};
      for (int i = 0; i < bar.length; i++) b.append(' ').append(ints(bar[i])[0]);
      b.append(java.util.Arrays.toString(ints("chosenSymbols", 0)));
      b.append(java.util.Arrays.toString(ints("eventGrades", 0)));
      b.append(java.util.Arrays.toString(ints("missCounts", 0)));
      return b.toString();
   }

   /** The first n of the five note vectors of player 1. */
   static String notes(int n) throws Exception {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < n; i++) b.append(vector(NOTES[i]));
      return b.toString();
   }

   static Field field(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static int get(String name) throws Exception {
      return field(name).getInt(null);
   }

   static void set(String name, int value) throws Exception {
      field(name).setInt(null, value);
   }

   static int[] ints(String name) throws Exception {
      return (int[]) field(name).get(null);
   }

   static int[] ints(String name, int row) throws Exception {
      return ((int[][]) field(name).get(null))[row];
   }

   static boolean[] bools(String name) throws Exception {
      return (boolean[]) field(name).get(null);
   }

   static Vector vectorOf(String name) throws Exception {
      return ((Vector[]) field(name).get(null))[0];
   }

   static String vector(String name) throws Exception {
      return vectorOf(name).toString();
   }

   static void setVector(String name, int[] values) throws Exception {
      Vector v = vectorOf(name);
      v.removeAllElements();
      // Each value is boxed, because a Vector holds objects.
      for (int i = 0; i < values.length; i++) v.addElement(new Integer(values[i]));
   }

   static int note(int i) throws Exception {
      return ((Integer) vectorOf("dotPositions").elementAt(i)).intValue();
   }

   /** Puts the standing marker at a track position and presses FIRE once the hit animation is idle. */
   void pressAt(int position) throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (get("cursorSequence") != 0 && System.currentTimeMillis() < end) Thread.sleep(20);
      synchronized (game.canvas) {
         set("trackPosition", position);
      }
      Thread.sleep(100);
      int presses = get("pressCount");
      game.press(GameDriver.FIRE);
      end = System.currentTimeMillis() + 3000;
      while (get("pressCount") == presses && System.currentTimeMillis() < end) Thread.sleep(20);
      assertEquals("the press was taken", presses + 1, get("pressCount"));
   }

   boolean waitFor(String name, int value) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (get(name) != value && System.currentTimeMillis() < end) Thread.sleep(20);
      // Checked once more after the loop, so a value that arrives right at the deadline still
      // counts.
      return get(name) == value;
   }

   static boolean shown(String text) throws Exception {
      Object[] slots = ((Vector) field("textSlots").get(null)).toArray();
      for (int i = 0; i < slots.length; i++) {
         // Unlike texts() in the event test, only the floating texts are searched, and each must
         // start with the given text.
         if (((String) ((Object[]) slots[i])[0]).startsWith(text)) return true;
      }
      return false;
   }

   boolean waitText(String text) throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (!shown(text) && System.currentTimeMillis() < end) Thread.sleep(20);
      return shown(text);
   }
}
