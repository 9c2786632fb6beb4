import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Event 3, the memory chain: the game plays a chain of directions, the player repeats it. */
public class ChainEventTest {
   /**
    * The page word of event 3, waited for in startEvent3 and passed straight to updateChainEvent.
    */
   static final int PAGE = 0x20003003;
   /** Key codes of the directions 0..3: UP, RIGHT, DOWN, LEFT. */
   static final int[] KEY = {GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT};
   GameDriver game;

   @After
   public void stop() {
      if (game != null) game.stop();
   }

   @Test
   public void playsRightTwiceThenWrongToTheResult() throws Exception {
      startEvent3();
      // A chain of three answered right leaves a chain of four for the next turn and a score of
      // 12; four right make it five and 25.
      answerChain(3);
      assertEquals(4, intOf("chainLength"));
      assertEquals(12, SpriteRenderer.roundScore);
      assertTrue(texts(), texts().indexOf("Correct! and repeat\n (2/8)") >= 0);
      answerChain(4);
      assertEquals(5, intOf("chainLength"));
      assertEquals(25, SpriteRenderer.roundScore);
      assertTrue(texts(), texts().indexOf("(3/8)") >= 0);

      waitInput();
      // A direction one past the chain's first, so the first step is wrong: if answers[1] is 3,
      // this answers 0.
      answer((((int[]) get("answers"))[1] + 1) % 4);
      assertEquals(4, intOf("state"));
      assertTrue(texts(), texts().indexOf("Wrong!") >= 0);
      waitResult();
      // The round's score, 25, is kept in event 3's slot of player 0 although the chain ended
      // wrong.
      assertEquals(25, SpriteRenderer.bestScores[0][3]);
      assertTrue(texts(), texts().indexOf("Score 25%") >= 0);
      game.press(GameDriver.FIRE);
      assertTrue("back to the menu", game.waitFor(GameDriver.MENU, -1, 8000));
   }

   /** A key pressed in the very frame a chain is judged complete must not carry into the next chain. */
   @Test
   public void keyInTheFrameAChainCompletesDoesNotFailTheNextChain() throws Exception {
      startEvent3();
      waitInput();
      int[] answers = (int[]) get("answers");
      for (int step = 1; step <= 2; step++) answer(answers[step]);
      // The key is held, not pressed and released, so it can still be down in the frame the test
      // runs itself.
      game.canvas.keyPressed(KEY[answers[3]]);
      assertTrue(waitUntil("answered", Boolean.TRUE, 10000));
      // While the test holds the canvas lock no tick runs, so the call below is the only frame
      // between the release and the check.
      synchronized (game.canvas) {
         game.canvas.keyReleased(KEY[answers[3]]);
         assertEquals(Boolean.TRUE, get("answered"));
         // one frame 500 ms on: the chain is judged, and UP is pressed in that frame
         game.canvas.updateChainEvent(500L, PAGE, 0L, 0x40000L);
         assertEquals(4, intOf("chainLength"));
      }
      // The stray key must not count: the chain of four is still answered right, the state stays 3
      // and the next chain is five long.
      answerChain(4);
      assertEquals(3, intOf("state"));
      assertEquals(5, intOf("chainLength"));
      assertEquals(25, SpriteRenderer.roundScore);
   }

   /** A chain of 10 ends the round at 100 % with text 414. */
   @Test
   public void chainOfTenEndsAtFullScore() throws Exception {
      startEvent3();
      waitInput();
      synchronized (game.canvas) {
         int[] answers = (int[]) get("answers");
         // Under the lock so no frame reads a half-written chain; steps 4 to 10 get known
         // directions, such as answers[5] = 1, RIGHT.
         for (int i = 4; i <= 10; i++) answers[i] = i % 4;
         set("chainLength", new Integer(10));
      }
      answerChain(10);
      assertEquals(4, intOf("state"));
      assertEquals(100, SpriteRenderer.roundScore);
      assertTrue(texts(), texts().indexOf("Perfect memory!") >= 0);
      assertTrue("result screen", waitUntil("state", 7, 10000));
      assertEquals(100, SpriteRenderer.bestScores[0][3]);
   }

   /** The clock stands while the chain plays and runs while the player answers; at 0 the round ends. */
   @Test
   public void clockRunsOnlyWhileAnswering() throws Exception {
      startEvent3();
      // Phase 0 is the chain playing back; its timer value is the full one.
      assertTrue(waitUntil("chainPhase", 0, 8000));
      int full = intOf("roundTimer");
      assertTrue(waitUntil("chainStep", 3, 5000));
      assertEquals(0, intOf("chainPhase"));
      // Three steps played and the timer has not moved.
      assertEquals(full, intOf("roundTimer"));
      waitInput();
      // 300 ms of the player's turn must take time off the timer.
      Thread.sleep(300);
      assertTrue(intOf("roundTimer") < full);
      set("roundTimer", new Integer(200));
      assertTrue(waitUntil("state", 4, 3000));
      assertEquals(0, intOf("roundTimer"));
      assertTrue(texts(), texts().indexOf("Time up!") >= 0);
      assertEquals(0, SpriteRenderer.roundScore);
   }

   /** Main menu, single player, event 3, first board; closes the hint and the host and waits for play. */
   void startEvent3() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      // RIGHT until event 3 is selected, at most ten presses.
      for (int i = 0; i < 10 && game.canvas.menuSelection != 3; i++) game.press(GameDriver.RIGHT);
      // Each FIRE gets half a second to bring up screen 204, with up to ten tries; the next loop
      // does the same for the event's page.
      for (int i = 0; i < 10 && !game.waitFor(GameDriver.MENU, 204, 500); i++) game.press(GameDriver.FIRE);
      for (int i = 0; i < 10 && !game.waitFor(PAGE, -1, 1000); i++) game.press(GameDriver.FIRE);
      assertTrue("event 3 starts", game.waitFor(PAGE, -1, 10000));
      long end = System.currentTimeMillis() + 15000;
      // State 0 is waited out without keys; the screens of states 1 and 2 are passed with FIRE
      // until the player's turn, state 3.
      while (intOf("state") < 3 && System.currentTimeMillis() < end) {
         if (intOf("state") > 0) game.press(GameDriver.FIRE);
         Thread.sleep(200);
      }
      assertEquals(3, intOf("state"));
   }

   /** Waits for the player's turn, then repeats the chain of the given length that the game played. */
   void answerChain(int length) throws Exception {
      waitInput();
      assertEquals(length, intOf("chainLength"));
      int[] answers = (int[]) get("answers");
      for (int step = 1; step <= length; step++) answer(answers[step]);
   }

   /**
    * Presses a direction and waits until the game has judged it and the frame that did so is over. 'answered'
    * is false both before the key is taken and once it is judged, so the wait is on the step the judgement
    * moves on. The frame that takes the key plays its tone first, which can hold that frame 2 s (Java Sound
    * blocks while a clip cut short is closed); the loop then skips the logic of the frame after it.
    */
   void answer(int direction) throws Exception {
      // Taken before the press, because the wait is on chainStep moving off this value.
      int step = intOf("chainStep");
      game.press(KEY[direction]);
      long end = System.currentTimeMillis() + 10000;
      while (intOf("chainStep") == step && System.currentTimeMillis() < end) Thread.sleep(10);
      synchronized (game.canvas) {
         // tick is synchronized on the canvas: the judging frame has ended
         assertTrue("the step is judged", intOf("chainStep") != step);
         // Checked under the lock, once the judging frame has ended, so a pending key cannot be
         // mid-way.
         assertEquals(Boolean.FALSE, get("answered"));
      }
   }

   /**
    * Phase 1 is the player's turn and step 1 its first answer; used before every answer of a
    * chain.
    */
   void waitInput() throws Exception {
      assertTrue("player's turn", waitUntil("chainPhase", 1, 15000));
      assertTrue(waitUntil("chainStep", 1, 3000));
   }

   /** Waits for the result screen with the score shown. */
   void waitResult() throws Exception {
      assertTrue("result screen", waitUntil("state", 7, 10000));
      long end = System.currentTimeMillis() + 10000;
      while (texts().indexOf("Score") < 0 && System.currentTimeMillis() < end) Thread.sleep(50);
   }

   /**
    * Compares with equals, so the value must be boxed as the field is: an Integer for int fields,
    * a Boolean for boolean ones.
    */
   boolean waitUntil(String field, Object value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (value.equals(get(field))) return true;
         Thread.sleep(10);
      }
      return false;
   }

   boolean waitUntil(String field, int value, long millis) throws Exception {
      return waitUntil(field, new Integer(value), millis);
   }

   /** The floating texts now shown, one a line. */
   static String texts() throws Exception {
      Vector slots = (Vector) get("textSlots");
      StringBuffer b = new StringBuffer();
      synchronized (slots) {
         // Element 0 of each slot is its text; the Vector is locked while it is read.
         for (int i = 0; i < slots.size(); i++) b.append(((Object[]) slots.elementAt(i))[0]).append('|');
      }
      return b.toString();
   }

   static int intOf(String name) throws Exception {
      return ((Integer) get(name)).intValue();
   }

   /**
    * Static fields of SpriteRenderer only, as the target is null.
    */
   static Object get(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static void set(String name, Object value) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }
}
