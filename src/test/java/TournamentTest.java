/*
 * Plays one player's tournament end to end by pressing keys through GameDriver and by reading and
 * writing SpriteRenderer's private static fields through reflection. Each test starts from cleared
 * static progress, walks menus by waiting for menu ids, and then steers events, the bonus gauge
 * and the final. Helpers poll a field until it reaches a value or a deadline passes; the callers
 * assert on the returned boolean. Writes that must land together are made while holding the
 * canvas's lock. The static fields outlive a driver, so they are cleared before each start and
 * after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The tournament for one player: four events in a row with the bonus gauge, the final standings and the saved progress. */
public class TournamentTest {
   /**
    * 53 is the character code of '5', the key the bonus gauge answers to.
    */
   static final int FIVE = 53;
   /**
    * Null until start() runs, which is why stop() checks it before stopping.
    */
   GameDriver game;

   @After
   public void stop() throws Exception {
      // Clearing the statics after every test keeps one test's stamps and counters out of the next
      // test, since static fields survive a new GameDriver.
      if (game != null) game.stop();
      forgetProgress();
   }

   @Test
   public void playsATournamentThroughItsGaugesAndFinalAndTheNextStartKeepsTheProgress() throws Exception {
      start();
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.FIRE);                 // entry 0: the full series
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);                 // board 1

      // Event 1: 85 %, then 5 mashed fills the gauge past 90000 before its time: +2 %.
      toGauge(1, 85);
      set("bonusTimeLeft", 30000);
      // Mashing stops as soon as bonusStep reaches 4, or after 25 s; each press and release pair
      // takes about 50 ms.
      long end = System.currentTimeMillis() + 25000;
      while (num("bonusStep") < 4 && System.currentTimeMillis() < end) {
         game.canvas.keyPressed(FIVE);
         Thread.sleep(25);
         game.canvas.keyReleased(FIVE);
         Thread.sleep(25);
      }
      assertEquals(4, num("bonusStep"));
      // bonusTimeLeft was raised to 30000 before the mashing, so a filled gauge ends with time
      // still left, not by running out.
      assertTrue("ended before its time", num("bonusTimeLeft") > 0);
      // bonusPercents[0] holds the bonus just earned: 85 + 2 gives the 87 that assertStamp checks
      // below.
      assertEquals(2, ints("bonusPercents")[0]);
      assertTrue(texts(), texts().indexOf("+2% " + text(403)) >= 0 && texts().indexOf(text(372)) < 0);
      assertStamp(1, 87, 1);

      // Event 2: FIRE does not start the gauge, 5 does; left alone it runs out empty: -2 %.
      toGauge(2, 94);
      // Waiting 200 ms and finding bonusStep still at 2 shows that FIRE left the gauge idle.
      game.press(GameDriver.FIRE);
      Thread.sleep(200);
      assertEquals(2, num("bonusStep"));
      set("bonusTimeLeft", 300);
      // With only 300 ms left and no more presses, the gauge ends empty: 94 - 2 = 92.
      game.press(FIVE);
      assertTrue(waitFor("bonusStep", 4, 5000));
      assertEquals(-2, ints("bonusPercents")[0]);
      assertTrue(texts(), texts().indexOf(text(372) + "\n" + text(395) + "\n-2% " + text(405)) >= 0);
      assertStamp(2, 92, 2);

      // Event 3: the gauge drains 25000 a second: 70000 left for 1 s ends at level 2, no bonus.
      toGauge(3, 98);
      game.press(FIVE);
      assertTrue(waitFor("bonusStep", 3, 3000));
      // Both values are written under the canvas lock, so any code that synchronizes on the canvas
      // sees both new values together, never just one.
      synchronized (game.canvas) {
         set("gaugeValue", 70000);
         set("bonusTimeLeft", 1000);
      }
      // 70000 drained at 25000 a second for 1 s leaves 45000. That ends at level 2, so the score
      // stays at 98 with medal 3.
      assertTrue(waitFor("bonusStep", 4, 5000));
      assertEquals(0, ints("bonusPercents")[0]);
      assertTrue(texts(), texts().indexOf(text(372) + "\n" + text(397) + "\n|") >= 0);
      assertStamp(3, 98, 3);

      // Event 4: time up at 70000, level 3: +1 %; 61 % earns no stamp.
      toGauge(4, 60);
      game.press(FIVE);
      assertTrue(waitFor("bonusStep", 3, 3000));
      // With 1 ms left, time runs out before the gauge drains far from 70000, so level 3 applies:
      // 60 + 1 = 61.
      synchronized (game.canvas) {
         set("gaugeValue", 70000);
         set("bonusTimeLeft", 1);
      }
      assertTrue(waitFor("bonusStep", 4, 5000));
      assertEquals(1, ints("bonusPercents")[0]);
      assertTrue(texts(), texts().indexOf(text(398) + "\n+1% " + text(403)) >= 0);
      // State 7 is reached without the stamp, because 61 is under 80. Event 4's grade therefore
      // stays 0.
      assertTrue("no stamp under 80", waitFor("state", 7, 15000));
      assertEquals(61, SpriteRenderer.bestScores[0][4]);
      assertEquals(0, ((int[][]) get("eventGrades"))[0][3]);

      // The final: total 338 of 400, 84 %, a pass on board 1.
      while (game.canvas.pageIndex == 0x20003004) game.press(GameDriver.FIRE);
      assertTrue(waitFor("resultsStep", 1, 5000));
      assertTrue(texts(), texts().indexOf(text(441)) >= 0);
      // 87 + 92 + 98 + 61 = 338 of 400, which is 84.5 % and is shown as 84 %.
      assertEquals(338, SpriteRenderer.bestScores[0][0]);
      assertEquals(1, ints("achievements")[12]);
      assertEquals(1, ints("achievements")[13]);
      // Indices 0 to 2 hold the three medals 1, 2 and 3. Index 4 at 3 is the mark that later shows
      // board 2 as open.
      assertEquals("[1, 2, 3, 0, 3, 0, 0, 0, 0, 0, 0]", list(ints("achievementLevels")));
      assertEquals("each award raised, at its level", "0:1 1:2 2:3 4:3 ", awardsShown());

      // No key is pressed here; the results steps advance on their own up to step 8.
      assertTrue("the cards fill by themselves", waitFor("resultsStep", 8, 10000));
      // progress holds each event score times 1000, for example 87 becomes 87000. Slot 0 stays 0.
      assertEquals("[0, 87000, 92000, 98000, 61000]", list(ints("progress")));
      assertTrue(texts(), texts().indexOf("87%|92%|98%|61%|" + text(371) + " 84%") >= 0);

      // The name starts at "A". DOWN turns it to B and FIRE takes it. Two UPs go B, A, then wrap
      // to Z.
      toNameEntry();
      String entry = text(375) + " 1\n" + text(421) + "\n";
      assertTrue(waitCredits(entry + "A"));
      move(GameDriver.DOWN);
      game.press(GameDriver.FIRE);               // B
      move(GameDriver.UP);
      move(GameDriver.UP);                       // wraps to Z
      game.press(GameDriver.RIGHT);              // RIGHT takes a letter too
      // The expected text is the letters taken so far followed by the letter under the cursor, so
      // "BZ" plus the current "Z".
      assertTrue(waitCredits(entry + "BZ" + "Z"));
      game.press(GameDriver.LEFT);               // and LEFT takes one back
      assertTrue(waitCredits(entry + "B" + "Z"));
      // Two FIREs take the last Z and store the record "BZZ" with total 338.
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE);
      assertTrue("a stored record opens the records", game.waitFor(GameDriver.MENU, 136, 8000));
      assertEquals(1, game.midlet.getEntryCount(0));
      assertEquals("BZZ", game.midlet.getEntryName(0, 0));
      assertEquals(338, game.midlet.loadRecord(0, 0)[1]);

      // The tournament's last bonus is not carried into a single event.
      while (!game.waitFor(GameDriver.MENU, 364, 300)) game.press(48);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      // RIGHT moves off entry 0, the full series, to play a single event.
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);
      endRound(1, 50);
      assertTrue(waitFor("state", 7, 15000));
      // The score is exactly 50, so the +1 % left from event 4 of the tournament was not added.
      assertEquals(50, SpriteRenderer.bestScores[0][1]);

      // The next start reads the progress and the record back from the record store.
      game.stop();
      // Clearing the statics before the new driver means the values checked below can only come
      // from the record store.
      forgetProgress();
      game = new GameDriver(false);
      assertTrue(game.waitFor(GameDriver.MENU, 48, 8000));
      game.press(GameDriver.FIRE);
      while (!game.waitFor(GameDriver.MENU, 364, 500)) game.press(GameDriver.FIRE);
      assertEquals(1, ints("achievements")[12]);
      assertEquals(1, ints("achievements")[13]);
      assertEquals("[1, 2, 3, 0, 3, 0, 0, 0, 0, 0, 0]", list(ints("achievementLevels")));
      assertEquals("BZZ", game.midlet.getEntryName(0, 0));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      // Board 2 shows as open because of the achievementLevels[4] value saved by the pass.
      assertEquals("board 2 is open", 3, game.canvas.menuEntries[2]);
      game.press(GameDriver.RIGHT);
      // RIGHT selects board index 1, which is the second board.
      assertEquals(1, num("chosenBoard"));
   }

   @Test
   public void aFailedTournamentRaisesNothingAndWithoutATablePlaceLeavesToTheMainMenu() throws Exception {
      start();
      // Both the level array and its copy are set, so the earlier top stamp is present in both.
      ints("achievementLevels")[0] = 3;          // a top stamp from before
      ints("achievementLevelsCopy")[0] = 3;
      // Five entries of 400 points fill board 0's table, leaving no place for a lower total.
      for (int i = 0; i < 5; i++) game.midlet.insertHighScore(0, "TOP", new int[] {40000000, 400, 0});
      toFinal(0, new int[] {85, 70, 60, 50});
      // 85 + 70 + 60 + 50 = 265 of 400, about 66 %, which is not a pass.
      assertEquals(265, SpriteRenderer.bestScores[0][0]);
      assertEquals("no award raised", "", awardsShown());
      assertEquals(0, ints("achievements")[12]);
      assertEquals(0, ints("achievements")[13]);
      assertEquals("a stamp never drops", "[3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", list(ints("achievementLevels")));
      // Only the 85 reaches a medal. The scores 70, 60 and 50 stay at grade 0, in line with the 80
      // cut seen in event 4.
      assertEquals("[1, 0, 0, 0]", list(((int[][]) get("eventGrades"))[0]));

      long end = System.currentTimeMillis() + 30000;
      while (num("resultsStep") < 14 && System.currentTimeMillis() < end) game.press(GameDriver.FIRE);
      assertTrue("no name entry: the main menu", game.waitFor(GameDriver.MENU, 364, 8000));
      assertEquals(5, game.midlet.getEntryCount(0));
      // Byte 3 of blob 1 holds the 3 set above, which shows the progress was written to the record
      // store.
      byte[] saved = game.midlet.readBlob(1);
      assertEquals("progress stored on leaving", 3, saved[3]);
   }

   @Test
   public void aPerfectPassOnBoardTwoMarksThatBoardAndTheTenthPassButNotTheUnlockStep() throws Exception {
      start();
      // Index 4 at 3 opens board 2. achievements[13] at 9 is one pass short of ten.
      ints("achievementLevels")[4] = 3;          // board 2 open
      ints("achievementLevelsCopy")[4] = 3;
      ints("achievements")[13] = 9;
      toFinal(1, new int[] {100, 100, 100, 100});
      // A perfect run raises indices 0 to 3, 5 and 8 to 3. Index 4 was already 3, so it is not
      // among the awards shown.
      assertEquals("[3, 3, 3, 3, 3, 3, 0, 0, 3, 0, 0]", list(ints("achievementLevels")));
      assertEquals("the unlock steps on board 1 first", 0, ints("achievements")[12]);
      assertEquals(10, ints("achievements")[13]);
      assertEquals("0:3 1:3 2:3 3:3 5:3 8:3 ", awardsShown());
      assertTrue(((Boolean) get("hasHighScore")).booleanValue());

      long end = System.currentTimeMillis() + 30000;
      boolean perfect = false, masterpiece = false;
      // The loop also continues while resultsStep is 17. FIRE is pressed only before step 9, or at
      // step 13 when no pause is active, so steps 9 to 12 play without input.
      while ((num("resultsStep") < 14 || num("resultsStep") == 17) && System.currentTimeMillis() < end) {
         // Whether text 354 or text 355 was ever shown is recorded across the loop, because each
         // may show only briefly.
         perfect |= texts().indexOf(text(354)) >= 0;
         masterpiece |= texts().indexOf(text(355)) >= 0;
         int step = num("resultsStep");
         if (step < 9 || step == 13 && !field("pauseActive").getBoolean(null)) game.press(GameDriver.FIRE);
         Thread.sleep(10);
      }
      assertTrue("98 % or more: the top comments", perfect && masterpiece);
      assertTrue(waitFor("resultsStep", 15, 5000));
      // Three FIREs accept the default letters and store "AAA".
      for (int i = 0; i < 3; i++) game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 136, 8000));
      // lastIndex 1 means the records open on board 2's table, which is the only table given an
      // entry.
      assertEquals("the records open on the board's own table", 1, num("lastIndex"));
      assertEquals(1, game.midlet.getEntryCount(1));
      assertEquals("AAA", game.midlet.getEntryName(1, 0));
      assertEquals(0, game.midlet.getEntryCount(0));
   }

   // ---- helpers ----

   void start() throws Exception {
      // The statics are cleared before the driver is created, so the new game starts with no
      // earlier progress.
      forgetProgress();
      game = new GameDriver(true);
      game.toMainMenu();
   }

   /** Clears the progress the game keeps in static fields, so a start reads only the record store. */
   static void forgetProgress() throws Exception {
      String[] names = {"achievements", "achievementsCopy", "achievementLevels", "achievementLevelsCopy", "bonusPercents"};
      for (int n = 0; n < names.length; n++) {
         int[] a = ints(names[n]);
         for (int i = 0; i < a.length; i++) a[i] = 0;
      }
   }

   /** Plays event k up to its round (instructions, balloon, colour), then ends the round with the given score. */
   void endRound(int k, int score) throws Exception {
      // FIRE is pressed through states 1 and 2 on event k's page and stops at state 3, the round.
      // The loop gives up after 30 s.
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         if (game.canvas.pageIndex == (0x20003000 | k) && num("state") == 3) break;
         if (game.canvas.pageIndex == (0x20003000 | k) && (num("state") == 1 || num("state") == 2)) game.press(GameDriver.FIRE);
         Thread.sleep(50);
      }
      synchronized (game.canvas) {
         // If the loop timed out, this assertion fails. Otherwise roundScore and state 4 are
         // written together under the canvas lock.
         assertEquals(3, num("state"));
         SpriteRenderer.roundScore = score;
         set("state", 4);
      }
   }

   /** Ends event k's round at the score and waits for the gauge to ask for 5. */
   void toGauge(int k, int score) throws Exception {
      endRound(k, score);
      // bonusStep 2 is the step where the gauge waits for the first press of 5.
      assertTrue("the dial slides in", waitFor("bonusStep", 2, 5000));
      assertTrue(texts(), texts().indexOf(text(387) + " " + k + "!") >= 0);
   }

   /** Waits for the stamp of event k: its score with the bonus, the medal, the item shown blinking. */
   void assertStamp(int k, int score, int medal) throws Exception {
      assertTrue("stamp", waitFor("state", 6, 15000));
      assertTrue(texts().indexOf(text(349)) >= 0);
      assertEquals(score, SpriteRenderer.bestScores[0][k]);
      assertEquals(medal, ((int[][]) get("eventGrades"))[0][k - 1]);
      // animTime changes sign as the item blinks. A product of at most 0 means a sign change or
      // zero, for example 5 then -3 gives -15.
      int blink = num("animTime");
      long end = System.currentTimeMillis() + 2000;
      while (num("animTime") * blink > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
      assertTrue("the item blinks", num("animTime") * blink <= 0);
      while (game.canvas.pageIndex == (0x20003000 | k)) game.press(GameDriver.FIRE);
   }

   /** From a new tournament on a board, jumps to the final with the four event scores, as the fourth event's end does. */
   void toFinal(int board, int[] scores) throws Exception {
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      // RIGHT moves the choice from board 0 to board 1.
      if (board == 1) game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(0x20003001, -1, 15000));
      // The four scores, the times, phase and the advance are all done under the canvas lock, so
      // code that takes the same lock never sees only some of the scores.
      synchronized (game.canvas) {
         assertEquals(board, num("selectedBoard"));
         for (int k = 1; k <= 4; k++) {
            SpriteRenderer.bestScores[0][k] = scores[k - 1];
            SpriteRenderer.bestTimes[0][k] = 5000;
         }
         set("phase", 4);
         game.canvas.advanceRound(0);
      }
      assertTrue(waitFor("resultsStep", 1, 15000));
      assertEquals(0x20003005, game.canvas.pageIndex);
   }

   /** Steps through the awards this game raised: "index:level " for each. */
   String awardsShown() throws Exception {
      StringBuffer shown = new StringBuffer();
      // One FIRE starts the awards. Each award then holds resultsStep at 3 until FIRE is pressed.
      game.press(GameDriver.FIRE);
      long end = System.currentTimeMillis() + 20000;
      while (num("resultsStep") < 5 && System.currentTimeMillis() < end) {
         if (num("resultsStep") == 3) {
            Sprite cup = ((Sprite[]) get("screens"))[7];
            shown.append(num("trophyIndex")).append(':').append(num("trophyLevel")).append(' ');
            assertTrue(texts().indexOf(text(349)) >= 0);
            while (num("resultsStep") == 3) game.press(GameDriver.FIRE);
            // After the award is passed, the cup sprite (screens[7]) must have moved past state 2.
            assertTrue(cup.state > 2);
         }
         Thread.sleep(10);
      }
      // The result is empty when no award was raised.
      return shown.toString();
   }

   /** FIRE through the host, the judge, their comments and the action loop, up to the name entry. */
   void toNameEntry() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (num("resultsStep") < 14 && System.currentTimeMillis() < end) game.press(GameDriver.FIRE);
      assertTrue(waitFor("resultsStep", 15, 5000));
   }

   /** Holds UP or DOWN until the name cursor moves once, then lets go. */
   void move(int key) throws Exception {
      int at = num("cursorPos");
      // The key is held rather than tapped, and the cursor is polled for up to 3 s until it moves.
      game.canvas.keyPressed(key);
      long end = System.currentTimeMillis() + 3000;
      while (num("cursorPos") == at && System.currentTimeMillis() < end) Thread.sleep(5);
      game.canvas.keyReleased(key);
      // A 200 ms pause follows the release, before the next key.
      Thread.sleep(200);
   }

   /**
    * Polls nameEntryText for up to 3 s and reports whether it ended equal to the expected text.
    */
   boolean waitCredits(String shown) throws Exception {
      long end = System.currentTimeMillis() + 3000;
      while (!shown.equals(get("nameEntryText")) && System.currentTimeMillis() < end) Thread.sleep(10);
      return shown.equals(get("nameEntryText"));
   }

   /**
    * Polls every 10 ms and returns false at the deadline, so each caller decides with its own
    * assertion.
    */
   boolean waitFor(String name, int value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (num(name) == value) return true;
         Thread.sleep(10);
      }
      return false;
   }

   String text(int id) {
      return game.canvas.getString(id);
   }

   static Field field(String name) throws Exception {
      // setAccessible lets the test reach private fields. Since they are static, get and set are
      // passed null.
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static Object get(String name) throws Exception {
      return field(name).get(null);
   }

   static int[] ints(String name) throws Exception {
      return (int[]) get(name);
   }

   static int num(String name) throws Exception {
      return field(name).getInt(null);
   }

   static void set(String name, int v) throws Exception {
      field(name).setInt(null, v);
   }

   /**
    * Gives "[a, b]" with a comma and space between items, and "[]" for an empty array.
    */
   static String list(int[] a) {
      StringBuffer b = new StringBuffer("[");
      for (int i = 0; i < a.length; i++) b.append(i > 0 ? ", " : "").append(a[i]);
      return b.append(']').toString();
   }

   /** The floating texts now up, and the open text list, as one string. */
   static String texts() throws Exception {
      StringBuffer b = new StringBuffer();
      Object[] slots = ((Vector) get("textSlots")).toArray();
      // Each slot is an Object[] whose first element is the text. Every text is followed by '|',
      // and labels are each followed by a space and skipped when the array is null.
      for (int i = 0; i < slots.length; i++) b.append(((Object[]) slots[i])[0]).append('|');
      String[] labels = (String[]) get("labels");
      for (int i = 0; labels != null && i < labels.length; i++) b.append(labels[i]).append(' ');
      return b.toString();
   }
}
