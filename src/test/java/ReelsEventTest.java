import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Event 4, the four reels, played from the main menu in the running game. */
public class ReelsEventTest {
   /**
    * Page index of the running event 4. The result screen still shows it, so the exit loop below
    * presses FIRE until it changes.
    */
   static final int GAME4 = 0x20003004;
   /** The middle of the reel window (reelLowLimit 0, reelHighLimit 39, in 1/1000 px). */
   static final int MID = 19500;

   @Test(timeout = 120000)
   public void rowsScoreTheMatchesAndTheFinalPickKeepsTheChosenRow() throws Exception {
      GameDriver game = startEventFour();
      // on (true) or off (false) the row's target, reel by reel
      boolean[][] on = {{true, true, true, true}, {true, false, true, false},
            {false, false, false, false}, {true, true, true, false}};
      // Each matched reel is worth 25 points: four matches give 100, two give 50, none give 0 and
      // three give 75.
      int[] rowScores = {100, 50, 0, 75};
      // Running mean of the rows played, in integer division: 100, 150 / 2 = 75, 150 / 3 = 50, 225
      // / 4 = 56.
      int[] means = {100, 75, 50, 56};
      for (int row = 0; row < 4; row++) {
         waitUntil("row " + row + " spins", "boardRow", row);
         int target = ((int[][]) get("targetSymbols"))[0][row];
         for (int reel = 0; reel < 4; reel++) {
            // Frame 3 shows the target on these reels. The off frames 0, 1, 2, 0 are checked on
            // the next line not to show it, so a changed reel strip fails here rather than in the
            // score.
            int frame = on[row][reel] ? 3 : reel % 3;
            int symbol = ((int[][]) get("reelSymbols"))[reel][frame];
            assertEquals(on[row][reel], symbol == target);
            stopReel(game, new int[] {reel}, frame);
            // Stopping a reel records its symbol in lockedSymbols under the current row.
            assertEquals("locked symbol", symbol, ((int[][]) get("lockedSymbols"))[reel][row]);
         }
         assertEquals(rowScores[row], ((int[]) get("rowPoints"))[row]);
         assertEquals("running mean", means[row], SpriteRenderer.roundScore);
      }
      // In the final pick the reels are refilled with the player's four locked rows, row by row.
      waitUntil("final pick", "reelPhase", 2);
      int[][] locked = (int[][]) get("lockedSymbols");
      for (int reel = 0; reel < 4; reel++)
         for (int row = 0; row < 4; row++)
            assertEquals("the reels hold the player's rows", locked[reel][row], ((int[][]) get("reelSymbols"))[reel][row]);
      // With the rows on the reels, stopping all four on frame 1 chooses row 1. Its 50 is averaged
      // with the 56 so far.
      stopReel(game, new int[] {0, 1, 2, 3}, 1);
      assertEquals(1, ((Integer) get("chosenRow")).intValue());
      assertEquals("(56 + 50) / 2", 53, SpriteRenderer.roundScore);
      // Column 4 of lockedSymbols keeps the chosen row.
      for (int reel = 0; reel < 4; reel++) assertEquals(locked[reel][1], locked[reel][4]);
      // FIRE in the frame the wait after the settled pick ends must not pick again
      fireAsTheWaitEnds(game);
      // Still 53: a second pick would have averaged the score again.
      assertEquals(53, SpriteRenderer.roundScore);
      assertArrayEquals("pattern kept for the records", new int[] {locked[0][1], locked[1][1], locked[2][1], locked[3][1]},
            ((int[][]) get("chosenSymbols"))[0]);
      waitUntil("result screen", "state", 7);
      assertEquals(GAME4, game.canvas.pageIndex);
      // The best score is kept under the event's index, 4.
      assertEquals(53, SpriteRenderer.bestScores[0][4]);
      // At most 20 presses; the assertion below reports a game that never leaves the result.
      for (int i = 0; i < 20 && game.canvas.pageIndex == GAME4; i++) game.press(GameDriver.FIRE);
      assertTrue("back to the main menu", game.waitFor(GameDriver.MENU, 364, 10000));
      game.stop();
   }

   @Test(timeout = 120000)
   public void timeOutsScoreThePartialRowThenHalveTheScoreWithoutAPick() throws Exception {
      GameDriver game = startEventFour();
      int[][] targets = (int[][]) get("targetSymbols");
      synchronized (game.canvas) {
         // an earlier game's pick left chosenRow at row 0
         set("chosenRow", Integer.valueOf(0));
         // row 3 differs from row 0, so the reveal's redraw of unset cells always ends
         int other = (targets[0][0] + 1) % 8 == targets[0][2] ? (targets[0][0] + 2) % 8 : (targets[0][0] + 1) % 8;
         for (int reel = 0; reel < 4; reel++) targets[reel][3] = other;
      }
      // Reel 0 stops on the row's target at frame 3, reel 1 on frame 0 without it, so the row
      // scores one match.
      stopReel(game, new int[] {0}, 3);
      stopReel(game, new int[] {1}, 0);
      int[][] locked = (int[][]) get("lockedSymbols");
      synchronized (game.canvas) {
         set("roundTimer", Integer.valueOf(1));
      }
      waitUntil("reveal after the time-out", "reelPhase", 2);
      assertEquals("one match of the row", 25, ((int[]) get("rowPoints"))[0]);
      // The mean still counts all four rows: 25 / 4 = 6.
      assertEquals("rows not reached count 0", 25 / 4, SpriteRenderer.roundScore);
      // the final phase runs out with no pick
      synchronized (game.canvas) {
         set("roundTimer", Integer.valueOf(1));
      }
      long end = System.currentTimeMillis() + 20000;
      while (!((Boolean) get("finalEnded")).booleanValue() && System.currentTimeMillis() < end) Thread.sleep(10);
      // The final phase running out without a pick halves the mean: 6 / 2 = 3.
      assertEquals("halved at the time-out", 25 / 4 / 2, SpriteRenderer.roundScore);
      fireAsTheWaitEnds(game);
      assertEquals(25 / 4 / 2, SpriteRenderer.roundScore);
      // -1 in column 4 means no row was chosen.
      for (int reel = 0; reel < 4; reel++) assertEquals("no row picked", -1, locked[reel][4]);
      assertArrayEquals("no pattern", new int[] {-1, -1, -1, -1}, ((int[][]) get("chosenSymbols"))[0]);
      game.stop();
   }

   @Test(timeout = 60000)
   public void timeOutInTheFirstRowRevealsTheEmptyRows() throws Exception {
      GameDriver game = startEventFour();
      synchronized (game.canvas) {
         // targets 1, 6, 7, 1 and every reel 5, 6, 7, 1 (the target 1 at frame 3), as setupBoard and
         // generateRows may draw them; then the time runs out before any reel is stopped
         int[][] targets = (int[][]) get("targetSymbols");
         int[][] reels = (int[][]) get("reelSymbols");
         for (int reel = 0; reel < 4; reel++) {
            targets[reel][0] = 1;
            targets[reel][1] = 6;
            targets[reel][2] = 7;
            targets[reel][3] = 1;
            reels[reel] = new int[] {5, 6, 7, 1};
         }
         set("roundTimer", Integer.valueOf(1));
      }
      long end = System.currentTimeMillis() + 20000;
      while (!((Boolean) get("entryEnded")).booleanValue() && System.currentTimeMillis() < end) Thread.sleep(10);
      // Once the entry has ended, every reel is put on frame 1 so the reveal sees the symbol 6
      // everywhere.
      synchronized (game.canvas) {
         // every reel shows frame 1, the symbol 6
         for (int reel = 0; reel < 4; reel++) {
            ((int[]) get("reelTop"))[reel] = 1;
            ((int[]) get("reelBottom"))[reel] = 1;
         }
      }
      end = System.currentTimeMillis() + 20000;
      while (((Integer) get("reelPhase")).intValue() != 2 && System.currentTimeMillis() < end) Thread.sleep(10);
      assertEquals("the reveal ends", 2, ((Integer) get("reelPhase")).intValue());
      // No reel was stopped, so every row the final reels are filled from is still -1.
      for (int reel = 0; reel < 4; reel++)
         assertArrayEquals("the final reels hold the empty rows", new int[] {-1, -1, -1, -1}, ((int[][]) get("reelSymbols"))[reel]);
      assertEquals(0, SpriteRenderer.roundScore);
      game.stop();
   }

   /** From a fresh start through the menus (single player, event 4, board 1) to the reels spinning. */
   static GameDriver startEventFour() throws Exception {
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      set("chosenEvent", Integer.valueOf(-1));
      game.press(GameDriver.FIRE);
      assertTrue("single player", game.waitFor(GameDriver.MENU, 276, 5000));
      for (int i = 0; i < 100 && ((Integer) get("chosenEvent")).intValue() == -1; i++) Thread.sleep(20);
      // RIGHT is pressed 150 ms apart so each press is taken before the next, at most 20 times.
      for (int i = 0; i < 20 && ((Integer) get("chosenEvent")).intValue() != 4; i++) {
         game.press(GameDriver.RIGHT);
         Thread.sleep(150);
      }
      assertEquals("event 4", 4, ((Integer) get("chosenEvent")).intValue());
      game.press(GameDriver.FIRE);
      assertTrue("boards", game.waitFor(GameDriver.MENU, 204, 5000));
      game.press(GameDriver.FIRE);
      assertTrue("event 4 starts", game.waitFor(GAME4, -1, 15000));
      // the hint and the host's greeting close with FIRE; FIRE stops once the host is leaving
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         int state = ((Integer) get("state")).intValue();
         // State 3 or later means the reels spin, so no FIRE is needed any more.
         if (state >= 3) break;
         Sprite host = ((Sprite[]) get("screens"))[5];
         if (state == 1 || state == 2 && host != null && host.state < 3) game.press(GameDriver.FIRE);
         else Thread.sleep(20);
      }
      waitUntil("reels spin", "state", 3);
      return game;
   }

   /**
    * Stops the reels with FIRE while they show the given frame: each reel is set to the middle of
    * its window on that frame, which it shows for 39 px more, longer than one frame can move it.
    */
   static void stopReel(GameDriver game, int[] reels, int frame) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (((Boolean) get("pauseActive")).booleanValue() && System.currentTimeMillis() < end) Thread.sleep(10);
      int row = ((Integer) get("boardRow")).intValue();
      // The reel positions and the key press are made together under the canvas lock, so the frame
      // that reads the key sees the reels on the wanted frame.
      synchronized (game.canvas) {
         for (int i = 0; i < reels.length; i++) {
            ((int[]) get("reelTop"))[reels[i]] = frame;
            ((int[]) get("reelBottom"))[reels[i]] = frame;
            ((int[]) get("reelOffsets"))[reels[i]] = MID;
         }
         game.canvas.keyPressed(GameDriver.FIRE);
      }
      int[][] locked = (int[][]) get("lockedSymbols");
      while (locked[reels[0]][row] == -1 && System.currentTimeMillis() < end) Thread.sleep(5);
      // FIRE is released only after the stop, so the press lasts until a frame has acted on it.
      game.canvas.keyReleased(GameDriver.FIRE);
      assertTrue("reel stopped", locked[reels[0]][row] != -1);
      Thread.sleep(100);
   }

   /** Presses FIRE for the first frame after the wait that ends the final phase, then waits for state 4. */
   static void fireAsTheWaitEnds(GameDriver game) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!((Boolean) get("finalEnded")).booleanValue() && System.currentTimeMillis() < end) Thread.sleep(5);
      synchronized (game.canvas) {
         set("pauseEnd", Long.valueOf(0));
         game.canvas.keyPressed(GameDriver.FIRE);
      }
      waitUntil("end of play", "state", 4);
      // FIRE is held until state 4 so that the press falls into the frame after the wait.
      game.canvas.keyReleased(GameDriver.FIRE);
   }

   static void waitUntil(String what, String field, int value) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         // Most fields count only once no pause is active, but state counts at once; a value above
         // the target also ends the wait.
         if (((Integer) get(field)).intValue() >= value && !((Boolean) get("pauseActive")).booleanValue()
               || field.equals("state") && ((Integer) get(field)).intValue() >= value) return;
         Thread.sleep(10);
      }
      throw new AssertionError(what + ": " + field + " = " + get(field));
   }

   static Object get(String name) throws Exception {
      return field(name).get(null);
   }

   static void set(String name, Object value) throws Exception {
      field(name).set(null, value);
   }

   static Field field(String name) throws Exception {
      // Every field read here is static on SpriteRenderer, so it is read and set with a null
      // instance.
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }
}
