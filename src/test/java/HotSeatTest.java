/*
 * Plays hot-seat tournaments through GameDriver, cutting each round short by writing
 * SpriteRenderer's statics by reflection and pressing keys through the bonus gauge, the comparison
 * after each event and the final ceremony with its name entry. turn writes the score and time at
 * state 3 and presses on until the turn passes; comparison, skipBars and leaveComparison wait on
 * compareStep, and toFinal rewrites bestScores and bestTimes and sets phase 4 to reach the final.
 * Groups of writes are made inside synchronized (game.canvas), the lock the game's frame holds, so
 * no frame sees only part of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Hot-seat play: turns, the comparison after each event, the final ceremony and the names into the records. */
public class HotSeatTest {
   static final int FINAL = 0x20003005;
   GameDriver game;

   @After
   public void stop() {
      if (game != null) game.stop();
   }

   @Test
   public void twoPlayersPlayATournamentToTheirNamesInTheRecords() throws Exception {
      startTournament(2);
      // event 1: equal scores, player 2 has more time left and wins
      assertEquals("Player 1 starts", 0, turn(70, 20000));
      assertEquals("then player 2", 1, turn(70, 25000));
      comparison(new int[] {70, 70}, true);
      assertTrue(waitText("Player 2\nwins!", 5000));
      assertTrue(shown("70%\n(20:00)") && shown("70%\n(25:00)"));
      leaveComparison();
      assertEquals(0, turn(90, 10000));
      assertEquals(1, turn(60, 10000));
      comparison(new int[] {90, 60}, false);
      // Unfilled comparison: FIRE fills the bars at once instead of waiting for them.
      skipBars(new int[] {90, 60});
      assertTrue(waitText("Player 1\nwins!", 5000));
      leaveComparison();
      // event 3: the same score and time is a draw
      assertEquals(0, turn(50, 5000));
      assertEquals(1, turn(50, 5000));
      comparison(new int[] {50, 50}, false);
      skipBars(new int[] {50, 50});
      assertTrue(waitText(game.canvas.getString(406), 5000));
      // A draw names no winner.
      assertFalse(shown("wins!"));
      leaveComparison();
      assertEquals(0, turn(40, 5000));
      assertEquals(1, turn(80, 5000));
      comparison(new int[] {40, 80}, false);
      skipBars(new int[] {40, 80});
      assertTrue(waitText("Player 2\nwins!", 5000));
      leaveComparison();

      // the final: totals 250 (40 s) and 260 (45 s), player 2 ranked first
      assertTrue("final page", game.waitFor(FINAL, -1, 20000));
      assertTrue(waitText(game.canvas.getString(441), 5000));
      assertEquals(250, SpriteRenderer.bestScores[0][0]);
      assertEquals(45000, SpriteRenderer.bestTimes[1][0]);
      // Each entry pairs a player index with total * 100000 + total time: 260 * 100000 + 45000 =
      // 26045000 for player 2 (index 1) and 250 * 100000 + 40000 = 25040000 for player 1; the two
      // unused places hold -1.
      assertEquals("[[1, 26045000], [0, 25040000], [2, -1], [3, -1]]", deep("rankTable"));
      pressUntilStep(8);
      // The final shows the average of four events: 250 / 4 gives 62 and 260 / 4 gives 65, with
      // the summed times 40000 and 45000.
      assertTrue(shown("62%\n(40:00)") && shown("65%\n(45:00)"));
      assertTrue(shown("Player 2\nis the winner\nof the tournament"));
      // The final's bars count from card index 1 in thousandths: 250 * 1000 / 4 = 62500.
      assertEquals("bars filled to the totals", 62500, ((int[]) get("progress"))[1]);
      assertEquals(65000, ((int[]) get("progress"))[2]);
      pressUntilStep(15);
      assertTrue("the winner names first", waitFor("nameEntryText", "Player 2\nEnter your name\nA"));
      game.press(GameDriver.UP);            // wraps to Z
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE);
      game.press(GameDriver.DOWN);          // wraps to A
      assertEquals("Player 2\nEnter your name\nZZA", get("nameEntryText"));
      // Each FIRE before the third letter added a copy of the current letter (Z, ZZ, ZZZ, then
      // DOWN made ZZA); FIRE on the third letter ends the entry.
      game.press(GameDriver.FIRE);
      assertTrue(waitFor("nameEntryText", "Player 1\nEnter your name\nA"));
      game.press(GameDriver.FIRE);
      game.press(GameDriver.LEFT);          // deletes the A
      game.press(GameDriver.DOWN);
      // A, FIRE gives AA, LEFT deletes back to A, DOWN makes B, and two FIREs build BBB before the
      // last one ends it.
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE);
      assertTrue("the board's records", game.waitFor(GameDriver.MENU, 136, 10000));
      ResourceLoader data = game.midlet;
      assertEquals(2, data.getEntryCount(0));
      assertEquals("ZZA", data.getEntryName(0, 0));
      assertEquals("BBB", data.getEntryName(0, 1));
      // Field 0 is the ranking key checked above and field 1 the total of the four events.
      int[] first = data.loadRecord(0, 0);
      assertEquals(26045000, first[0]);
      assertEquals(260, first[1]);
      assertEquals(25040000, data.loadRecord(0, 1)[0]);
   }

   @Test
   public void theComparisonAndTheFinalGoOnByThemselvesWhenTwoBarsFillInTheSameFrame() throws Exception {
      startTournament(2);
      turn(90, 10000);
      turn(85, 10000);
      comparison(new int[] {90, 85}, false);
      long end = System.currentTimeMillis() + 5000;
      while (((Sprite[]) get("playerCards"))[1].state != 2 && System.currentTimeMillis() < end) Thread.sleep(10);
      synchronized (game.canvas) {
         // Step 0 under the lock: the bars are still filling when both are set 10 short of 90000
         // and 85000, so both reach their score in the same frame.
         assertEquals(0, num("compareStep"));
         ((int[]) get("progress"))[0] = 89990;
         ((int[]) get("progress"))[1] = 84990;
      }
      assertTrue("times and winner without a key", waitInt("compareStep", 1, 3000));
      assertTrue(waitText("Player 1\nwins!", 1000));

      toFinal(new int[] {90, 90, 90, 90}, new int[] {85, 85, 85, 85});
      pressUntilStep(6);
      end = System.currentTimeMillis() + 5000;
      while (((Sprite[]) get("playerCards"))[2].state != 2 && System.currentTimeMillis() < end) Thread.sleep(10);
      synchronized (game.canvas) {
         // In the final, cards and bars are indexed from 1, so players 1 and 2 are at 1 and 2.
         assertEquals(6, num("resultsStep"));
         ((int[]) get("progress"))[1] = 89990;
         ((int[]) get("progress"))[2] = 84990;
      }
      assertTrue("the final's totals without a key", waitInt("resultsStep", 8, 3000));
      // Four events at 90 and 85 average 90 and 85; toFinal's 4 × 10000 ms shows as 40:00.
      assertTrue(shown("90%\n(40:00)") && shown("85%\n(40:00)"));
   }

   @Test
   public void aFinalWonByPlayerTwoIsJudgedOnPlayerTwoAndKeepsPlayerOnesColour() throws Exception {
      startTournament(2);
      turn(90, 10000);
      turn(99, 10000);
      comparison(new int[] {90, 99}, true);
      synchronized (game.canvas) {
         ((int[]) get("colorChoice"))[0] = 2;
         ((int[]) get("colorChoice"))[1] = 5;
      }
      toFinal(new int[] {90, 90, 90, 90}, new int[] {99, 99, 99, 99});
      assertTrue(waitText(game.canvas.getString(441), 5000));
      assertTrue("the winner's 99% is a top result", ((Boolean) get("hasHighScore")).booleanValue());
      // gradientColors[4] must equal player 2's choice, barColors[5].
      assertEquals("the palette is the winner's", ((int[]) get("barColors"))[5], ((int[]) get("gradientColors"))[4]);
      pressUntilStep(11);
      assertTrue(waitText(game.canvas.getString(354), 8000));
      pressUntilStep(15);
      for (int i = 0; i < 6; i++) game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 136, 10000));
      int[] winner = game.midlet.loadRecord(0, 0);
      int[] second = game.midlet.loadRecord(0, 1);
      // Stored totals are the four events summed: 4 × 99 = 396 and 4 × 90 = 360.
      assertEquals(396, winner[1]);
      assertEquals(360, second[1]);
      assertEquals("player 2's colour", 5, colour(winner));
      assertEquals("player 1 keeps its colour", 2, colour(second));
   }

   @Test
   public void fourPlayersGetFourCardsAndOnlyTotalsThatEnterTheTableAreNamed() throws Exception {
      startTournament(4);
      // a table of 4 entries: one more place, then only results above 300 (75%)
      for (int i = 0; i < 4; i++) game.midlet.insertHighScore(0, "OLD", new int[] {300 * 100000, 300, 0});
      // Scores 60, 70, 80 and 90 with 1000 ms each; turn returns the player whose turn it was, in
      // seating order.
      for (int p = 0; p < 4; p++) assertEquals("Player " + (p + 1) + " in turn", p, turn(60 + 10 * p, 1000));
      comparison(new int[] {60, 70, 80, 90}, true);
      assertTrue(waitText("Player 4\nwins!", 5000));
      for (int p = 0; p < 4; p++) assertTrue(shown((60 + 10 * p) + "%\n(01:00)"));
      // null keeps event 1's results and copies them to events 2 to 4, giving totals 240, 280,
      // 320, 360 and 4000 ms each.
      toFinal(null, null);
      pressUntilStep(8);
      Sprite[] cards = (Sprite[]) get("playerCards");
      for (int p = 1; p <= 4; p++) assertEquals("card " + p + " in place", 2, cards[p].state);
      // 360 * 100000 + 4000 = 36004000 for player 4 (index 3) down to 24004000 for player 1.
      assertEquals("[[3, 36004000], [2, 32004000], [1, 28004000], [0, 24004000]]", deep("rankTable"));
      assertTrue(shown("90%\n(04:00)") && shown("Player 4\nis the winner"));
      pressUntilStep(15);
      assertTrue(waitFor("nameEntryText", "Player 4\nEnter your name\nA"));
      for (int i = 0; i < 3; i++) game.press(GameDriver.FIRE);
      assertTrue(waitFor("nameEntryText", "Player 3\nEnter your name\nA"));
      for (int i = 0; i < 3; i++) game.press(GameDriver.FIRE);
      assertTrue("player 2's 280 does not enter", game.waitFor(GameDriver.MENU, 136, 10000));
      // Five rows: player 4's 360 takes the free place and player 3's 320 pushes one OLD row out;
      // 280 and 240 are never asked for names.
      assertEquals(5, game.midlet.getEntryCount(0));
      assertEquals(36004000, game.midlet.loadRecord(0, 0)[0]);
      assertEquals(32004000, game.midlet.loadRecord(0, 1)[0]);
      assertEquals("OLD", game.midlet.getEntryName(0, 2));
   }

   // ---- helpers ----

   /** Main menu -> players (304) -> n players -> first board (228) -> the game's first page. */
   void startTournament(int players) throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue("players", game.waitFor(GameDriver.MENU, 304, 3000));
      // The player count starts at 2, so n players need n - 2 RIGHT presses.
      for (int i = 2; i < players; i++) game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue("board", game.waitFor(GameDriver.MENU, 228, 3000));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(0x20003001, -1, 15000));
      assertEquals(players, num("playerCount"));
   }

   /**
    * Plays one turn with keys; the round itself is cut short at its start with the given score and
    * time left, and the bonus gauge ends at once with no bonus. Returns the player whose turn it was.
    */
   int turn(int score, int timeLeft) throws Exception {
      // player stays -1 until the turn is caught at state 3, so the exit test below cannot fire on
      // the turn before.
      int page = 0;
      int player = -1;
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         int state = num("state");
         // The turn is over once the comparison (state 8) starts, another player is current, or
         // the page has changed.
         if (player >= 0 && (state == 8 || num("currentPlayer") != player || game.canvas.pageIndex != page)) return player;
         // Nothing is pressed while the previous comparison leaves, so no FIRE reaches it.
         if (state == 8) {
            // the last comparison is still leaving
         } else if (state == 3) {
            // Score, time and state 4 are written under the lock so one frame sees all three; the
            // host's greeting must already show.
            synchronized (game.canvas) {
               player = num("currentPlayer");
               page = game.canvas.pageIndex;
               assertTrue("the host greets the player", shown("Player " + (player + 1)));
               set("roundScore", score);
               set("recordedTime", timeLeft);
               set("state", 4);
            }
         } else if (state == 4 && num("bonusStep") == 2) {
            // 53 is the code of the digit key 5, MenuTest's KEY5.
            game.press(53);
         } else if (state == 4 && num("bonusStep") == 3) {
            synchronized (game.canvas) {
               set("gaugeValue", 40000);
               set("bonusTimeLeft", 1);
            }
         } else if (state != 0 && state != 4 || num("bonusStep") == 5) {
            game.press(GameDriver.FIRE);
         }
         Thread.sleep(50);
      }
      // Thirty seconds without the turn passing fails the test with the state it stuck in.
      throw new AssertionError("turn did not end, state " + num("state"));
   }

   /** The comparison of state 8: one card per player, the bars filled to each score. */
   void comparison(int[] scores, boolean fill) throws Exception {
      assertTrue("comparison", waitInt("state", 8, 10000));
      // phase is the event's column in bestScores; column 0 holds the final's totals and events
      // use columns 1 to 4.
      int slot = num("phase");
      for (int p = 0; p < scores.length; p++) assertEquals(scores[p], SpriteRenderer.bestScores[p][slot]);
      if (!fill) return;
      assertTrue("bars filled", waitInt("compareStep", 1, 15000));
      // Bars are in thousandths of a percent: score 70 fills to 70000.
      for (int p = 0; p < scores.length; p++) assertEquals(scores[p] * 1000, ((int[]) get("progress"))[p]);
   }

   /** FIRE, once the cards are in, fills every bar at once. */
   void skipBars(int[] scores) throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (((Sprite[]) get("playerCards"))[scores.length - 1].state != 2 && System.currentTimeMillis() < end) Thread.sleep(10);
      game.press(GameDriver.FIRE);
      assertTrue(waitInt("compareStep", 1, 3000));
      for (int p = 0; p < scores.length; p++) assertEquals(scores[p] * 1000, ((int[]) get("progress"))[p]);
   }

   /**
    * From a comparison (its bars filled or not), with events scored as given (null keeps them): the
    * comparison is made the fourth, and FIRE goes on to the final.
    */
   void toFinal(int[] one, int[] two) throws Exception {
      // compareStep 1 means the bars are full, so rewriting the results cannot race with the
      // filling.
      assertTrue(waitInt("compareStep", 1, 15000));
      synchronized (game.canvas) {
         for (int e = 0; one != null && e < 4; e++) {
            SpriteRenderer.bestScores[0][e + 1] = one[e];
            SpriteRenderer.bestScores[1][e + 1] = two[e];
            // 10000 ms per event makes the final's times 4 × 10000 = 40000, shown as 40:00.
            SpriteRenderer.bestTimes[0][e + 1] = SpriteRenderer.bestTimes[1][e + 1] = 10000;
         }
         // Copies each player's event-1 column into columns 2 to 4 for all four rows.
         for (int p = 0; one == null && p < 4; p++) {
            for (int e = 2; e <= 4; e++) {
               SpriteRenderer.bestScores[p][e] = SpriteRenderer.bestScores[p][1];
               SpriteRenderer.bestTimes[p][e] = SpriteRenderer.bestTimes[p][1];
            }
         }
         set("phase", 4);
      }
      leaveComparison();
      assertTrue("final page", game.waitFor(FINAL, -1, 20000));
   }

   /** FIRE, once the comparison's short pause is over, sends the cards away. */
   void leaveComparison() throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (((Boolean) get("pauseActive")).booleanValue() && System.currentTimeMillis() < end) Thread.sleep(10);
      game.press(GameDriver.FIRE);
      // compareStep 2 means the cards have been sent away.
      assertTrue(waitInt("compareStep", 2, 3000));
   }

   /** Presses FIRE, each time the ceremony waits for one, until it reaches the step. */
   void pressUntilStep(int step) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      int now;
      while ((now = num("resultsStep")) != step && System.currentTimeMillis() < end) {
         // These steps wait for a key; the others go on by themselves and are only watched.
         boolean waitsForKey = now == 1 || now == 8 || now == 11 || now == 12 || now == 13 || now == 17;
         if (waitsForKey && !((Boolean) get("pauseActive")).booleanValue()) {
            game.press(GameDriver.FIRE);
            // -1 waits for any change, so each waiting step gets one press and no press spills
            // into the next step.
            waitInt("resultsStep", -1, 1000);      // until the step moves on, or a second
         }
         Thread.sleep(20);
      }
      assertEquals(step, num("resultsStep"));
   }

   /** The colour in a stored record (after the notes and the two bar vectors). */
   static int colour(int[] record) {
      // Skips four header ints and record[3] groups of five notes; e.g. record[3] = 2 gives i =
      // 14.
      int i = 4 + record[3] * 5;
      // Skips the first bar vector's length and items: record[14] = 3 gives i = 18.
      i += 1 + record[i];
      // Skips the second vector the same way: record[18] = 3 puts the colour at index 22.
      return record[i + 1 + record[i]];
   }

   /** Waits until the field has the value (-1: until it changes). */
   boolean waitInt(String name, int value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      int start = num(name);
      while ((value < 0 ? num(name) == start : num(name) != value) && System.currentTimeMillis() < end) Thread.sleep(10);
      return value < 0 ? num(name) != start : num(name) == value;
   }

   boolean waitFor(String name, String value) throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (!value.equals(get(name)) && System.currentTimeMillis() < end) Thread.sleep(20);
      return value.equals(get(name));
   }

   boolean waitText(String text, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!shown(text) && System.currentTimeMillis() < end) Thread.sleep(20);
      return shown(text);
   }

   /** A floating text or a line of the open text list starts with the text. */
   static boolean shown(String text) throws Exception {
      // Vector.toArray copies under the vector's lock, so the loop reads a stable snapshot while
      // the game changes the slots; each slot is an Object[] with its text at 0.
      Object[] slots = ((Vector) get("textSlots")).toArray();
      for (int i = 0; i < slots.length; i++) {
         if (((String) ((Object[]) slots[i])[0]).startsWith(text)) return true;
      }
      // labels is null when no text list is open.
      String[] labels = (String[]) get("labels");
      for (int i = 0; labels != null && i < labels.length; i++) {
         if (labels[i].startsWith(text)) return true;
      }
      return false;
   }

   static String deep(String name) throws Exception {
      // deepToString prints nested int arrays as in the rank checks, such as [[1, 26045000], ...].
      return java.util.Arrays.deepToString((Object[]) get(name));
   }

   static Object get(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static int num(String name) throws Exception {
      return ((Integer) get(name)).intValue();
   }

   static void set(String name, int v) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      // setInt writes only int fields, which every field this test sets is.
      f.setInt(null, v);
   }
}
