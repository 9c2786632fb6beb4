/*
 * Plays event 1 of the running game from the main menu to its result and checks the scoring, the
 * speed changes and the ways a round ends. It reads and writes private static fields of
 * SpriteRenderer through reflection. The wait helpers poll every 20 ms until a condition holds or
 * a deadline passes. startEventOne walks the menus and then freezes the marker and lengthens the
 * round clock, so each pressAt lands FIRE at an exact track position. Every field write made
 * during play is done while holding the canvas's lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Event 1, the path: single play from the main menu to the result, driven through the running game. */
public class PathEventTest {
   /**
    * Page index of the event 1 play page, compared with canvas.pageIndex in waitState and passed
    * to waitFor as the target page.
    */
   static final int GAME = 0x20003001;
   GameDriver game;

   @After
   public void stop() {
      // Null when a test failed before it built its driver, so there is nothing to stop.
      if (game != null) game.stop();
   }

   /**
    * Passes null as the instance because every field read here is static; a wrong name throws
    * NoSuchFieldException and fails the test.
    */
   static Object get(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static int num(String name) throws Exception {
      // Field.get boxes an int field into an Integer, which is unboxed here.
      return ((Integer) get(name)).intValue();
   }

   static void set(String name, int value) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(null, value);
   }

   /** Note positions 0..100000 of player 1, in path order. */
   static int note(int i) throws Exception {
      // dotPositions holds one Vector per player, and index 0 is player 1; a hit note leaves the
      // list, so the later notes move down one index.
      return ((Integer) ((Vector[]) get("dotPositions"))[0].elementAt(i)).intValue();
   }

   static int value(int i) throws Exception {
      // A note starts at 4, and a hit takes its grade away from that value.
      return ((Integer) ((Vector[]) get("dotValues"))[0].elementAt(i)).intValue();
   }

   /** The floating texts now up, and the open text list, as one string. */
   static String texts() throws Exception {
      StringBuffer b = new StringBuffer();
      Object[] slots = ((Vector) get("textSlots")).toArray();
      // Each slot is an Object[] whose first element is the shown text; '|' keeps neighbouring
      // texts from running together.
      for (int i = 0; i < slots.length; i++) b.append(((Object[]) slots[i])[0]).append('|');
      String[] labels = (String[]) get("labels");
      // labels is null when no list is open, and then only the floating texts are returned.
      for (int i = 0; labels != null && i < labels.length; i++) b.append(labels[i]).append(' ');
      return b.toString();
   }

   boolean waitState(int state, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         // Asks for the event page as well as the state value.
         if (game.canvas.pageIndex == GAME && num("state") == state) return true;
         Thread.sleep(20);
      }
      return false;
   }

   boolean waitText(String text, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         // A plain substring test over the combined string from texts().
         if (texts().indexOf(text) >= 0) return true;
         Thread.sleep(20);
      }
      return false;
   }

   /** Puts the standing marker at a track position and presses FIRE once the hit animation is idle. */
   void pressAt(int position) throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (num("cursorSequence") != 0 && System.currentTimeMillis() < end) Thread.sleep(20);
      synchronized (game.canvas) {
         set("trackPosition", position);
      }
      // Gives the game time to take the new position before FIRE arrives.
      Thread.sleep(100);
      // Snapshot of the press counter; the assertion below needs exactly one more press counted.
      int presses = num("pressCount");
      game.press(GameDriver.FIRE);
      end = System.currentTimeMillis() + 3000;
      while (num("pressCount") == presses && System.currentTimeMillis() < end) Thread.sleep(20);
      assertEquals("the press was taken", presses + 1, num("pressCount"));
   }

   /** Main menu -> single player (276) -> event 1 -> board 0 (204), up to the play with the marker standing still. */
   void startEventOne(boolean instructions) throws Exception {
      game.press(GameDriver.FIRE);
      assertTrue("single player", game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue("board choice", game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);
      assertTrue("event 1 page", game.waitFor(GAME, -1, 15000));
      // Only a first play shows the instructions; playAgain skips them.
      if (instructions) {
         assertTrue("instructions on a first play", waitState(1, 10000));
         assertTrue(waitText(game.canvas.getString(311), 3000));
         game.press(GameDriver.FIRE);
      }
      assertTrue("host", waitState(2, 10000));
      assertTrue("Player 1 balloon", waitText(game.canvas.getString(375) + " 1", 5000));
      game.press(GameDriver.FIRE);
      assertTrue("ready", waitText(game.canvas.getString(377), 5000));
      assertTrue("go", waitText(game.canvas.getString(370), 5000));
      assertTrue("play", waitState(3, 8000));
      synchronized (game.canvas) {
         set("trackSeconds", 10000000); // the marker stands still
         set("roundTimer", 60000);
      }
      // A round starts with 12 notes.
      assertEquals(12, num("dotsLeft"));
   }

   @Test
   public void playsEventOneFromTheMenuToItsResult() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      startEventOne(true);
      // The positions are kept before any hit shifts the list.
      int n0 = note(0), n1 = note(1), n2 = note(2), n6 = note(6);
      assertEquals(100, num("trackSpeed"));

      pressAt(n0); // dead on: grade 4 takes the note's 4 away
      assertEquals(11, num("dotsLeft"));
      // The hit note is gone, so the former note 1 is now at index 0.
      assertEquals(n1, note(0));
      // A dead-on hit raises the speed by 10, from 100 to 110.
      assertEquals(110, num("trackSpeed"));
      // Integer division: 100 / 12 = 8.
      assertEquals(100 / 12, SpriteRenderer.roundScore);
      assertTrue(waitText("100%", 1000));

      // Half a window off leaves the note in place with value 2 and keeps the speed at 110; the
      // score becomes (100 + 50) / 12 = 12.
      pressAt(n1 + 1500); // half a window off: grade 2
      assertEquals(11, num("dotsLeft"));
      assertEquals(2, value(0));
      assertEquals(110, num("trackSpeed"));
      assertEquals(150 / 12, SpriteRenderer.roundScore);
      assertTrue(waitText("50%", 1000));

      // The marker runs out of the window of note 2 without a press: speed down.
      synchronized (game.canvas) {
         set("trackPosition", n2 + 2800);
         set("trackSeconds", 300);
      }
      // trackSeconds 300 lets the marker move past the window; once the message shows, the marker
      // is frozen again.
      assertTrue(waitText(game.canvas.getString(380), 5000));
      synchronized (game.canvas) {
         set("trackSeconds", 10000000);
      }
      // The missed note takes 20 off the speed, from 110 to 90.
      assertEquals(90, num("trackSpeed"));
      assertEquals(11, num("dotsLeft"));

      int away = (note(4) + n6) / 2; // between notes 5 and 6 of the start, in the middle third
      pressAt(away);
      assertEquals("a press away from every note adds one", 12, num("dotsLeft"));
      // The extra note is appended at the end of the list, as index 11, with value 4.
      assertEquals(away, note(11));
      assertEquals(4, value(11));
      assertEquals(1, num("extraNotes"));
      assertEquals(80, num("trackSpeed")); // 90 - 20, held at 80
      int[] misses = ((int[][]) get("missCounts"))[0];
      assertEquals(0, misses[0]);
      assertEquals(1, misses[1]);
      assertEquals(0, misses[2]);
      // With 13 notes now, 150 / 13 = 11, minus 1 gives 10.
      assertEquals(150 / 13 - 1, SpriteRenderer.roundScore);
      assertTrue(waitText(game.canvas.getString(385), 1000));

      set("roundTimer", 800); // no more presses until the clock runs out
      // A short clock with no further presses ends the round as time up.
      assertTrue("time up", waitState(4, 5000));
      assertTrue(waitText(game.canvas.getString(372), 1000));
      assertTrue("result", waitState(7, 10000));
      // The best score stored for event 1 equals the round score of 10.
      assertEquals(10, ((int[][]) get("bestScores"))[0][1]);
      assertEquals("no medal under 80", 0, ((int[][]) get("eventGrades"))[0][0]);
      assertTrue("host comment", waitText(game.canvas.getString(409), 5000));
      assertTrue("score bar filled", waitText(game.canvas.getString(371) + " 10%", 5000));
      Thread.sleep(300);
      // The bar value is the score times 1000: 10 gives 10000.
      assertEquals("the bar stops at the score", 10000, ((int[]) get("progress"))[1]);

      game.press(GameDriver.FIRE);
      assertTrue("FIRE leaves to the main menu", game.waitFor(GameDriver.MENU, 364, 5000));
   }

   /** After a result, '0' plays the event again (no instructions the second time). */
   void playAgain() throws Exception {
      while (num("state") == 4) game.press(GameDriver.FIRE);
      assertTrue("result", waitState(7, 10000));
      assertTrue(waitText(game.canvas.getString(409), 5000));
      // Key code 48 is '0'; it is sent a second time if the first press was not yet taken and the
      // result is still showing.
      game.press(48);
      if (num("state") == 7) game.press(48);
      assertTrue("0 plays again", waitState(2, 10000));
      assertTrue(waitText(game.canvas.getString(375) + " 1", 5000));
      game.press(GameDriver.FIRE);
      assertTrue("play", waitState(3, 8000));
      synchronized (game.canvas) {
         set("trackSeconds", 10000000);
         set("roundTimer", 60000);
      }
      assertEquals(12, num("dotsLeft"));
      // The new round's score starts again from 0.
      assertEquals(0, SpriteRenderer.roundScore);
   }

   @Test
   public void theRoundEndsWhenTheNotesAreGoneOrTheLastNoteIsReached() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      startEventOne(true);
      // Each dead-on hit removes note 0, so twelve presses on note(0) clear every note.
      for (int i = 0; i < 12; i++) pressAt(note(0));
      assertTrue("all notes hit", waitState(4, 2000));
      assertTrue(waitText(game.canvas.getString(382), 1000));
      // Twelve full hits: 12 × 100 / 12 = 100.
      assertEquals(100, SpriteRenderer.roundScore);
      assertTrue("result", waitState(7, 10000));
      assertEquals(100, ((int[][]) get("bestScores"))[0][1]);
      assertEquals("top medal", 3, ((int[][]) get("eventGrades"))[0][0]);
      assertTrue("host comment", waitText(game.canvas.getString(409), 5000));
      String comment = texts();
      // Either of the two host comments is accepted.
      assertTrue(comment, comment.indexOf(game.canvas.getString(347)) >= 0 || comment.indexOf(game.canvas.getString(348)) >= 0);

      playAgain();
      int last = note(11);
      pressAt(last); // a hit on the last note ends the round, notes left or not
      // Only the last note was hit, yet the round ends with 11 notes still left.
      assertEquals(11, num("dotsLeft"));
      assertTrue("last note hit", waitState(4, 2000));
      assertTrue(waitText(game.canvas.getString(383), 1000));

      playAgain();
      last = note(11);
      synchronized (game.canvas) {
         set("trackPosition", last + 2800);
         set("trackSeconds", 300);
      }
      assertTrue("last note passed", waitState(4, 5000));
      assertTrue(waitText(game.canvas.getString(383), 1000));
      assertTrue(waitText(game.canvas.getString(380), 1000));
      // The round ended by passing the last note, with no note hit.
      assertEquals(12, num("dotsLeft"));
   }
}
