import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Event 2, the swing: colour choice, then presses and releases on the swing, to the result. */
public class SwingEventTest {
   private GameDriver game;

   @After
   public void stop() {
      if (game != null) game.stop();
   }

   @Test
   public void playsTheSwingFromTheMenuToItsResult() throws Exception {
      toColourPanel();
      // -1 is the panel's "?".
      assertEquals("the panel starts on \"?\"", -1, ints("colorChoice")[0]);
      assertTrue(shown("Choose a colour"));
      // Two RIGHT presses go from "?" through colour 0 to colour 1.
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertEquals(1, ints("colorChoice")[0]);
      assertEquals("the shades are built from the colour", ints("barColors")[1], ints("gradientColors")[4]);
      assertTrue("Ready/Go, then the swing", waitState(3));

      // Grades are worth 25 points each, so 4 is a full 100.
      assertEquals("press on the target", 4, stroke(-50000, true));
      assertEquals("[4]", bar("barSegmentIds"));
      assertTrue(shown("100%"));
      assertEquals(100, SpriteRenderer.roundScore);
      assertEquals("release on the target", 4, stroke(50000, false));
      // The press stroke adds a segment of 0 and the release adds 10000.
      assertEquals("[0, 10000]", bar("barSegmentSizes"));
      assertEquals(100, SpriteRenderer.roundScore);
      stroke(20000, true);                    // held early: nothing before the swing passes 0 ...
      assertEquals("[4]", bar("barSegmentIds"));
      // Grade 3, 75 points, for a press past the target.
      assertEquals("... and lands late", 3, stroke(-60000, true));
      assertEquals("a late press takes the mirrored shade", "[4, 5]", bar("barSegmentIds"));
      assertTrue(shown("75%"));
      // Mean of 100, 100 and 75: 275 / 3 = 91.
      assertEquals(275 / 3, SpriteRenderer.roundScore);
      assertEquals("still held past the target: a missed swing", 0, stroke(60000, true));
      assertTrue(shown("Too late!"));
      assertEquals("a miss adds the smallest step", "[0, 10000, 15000]", bar("barSegmentSizes"));
      // The miss counts 0: 275 / 4 = 68.
      assertEquals(275 / 4, SpriteRenderer.roundScore);

      while (get("state") == 3) set("roundTimer", 1);
      assertTrue(shown("Time up!"));
      // the brush stands where the missed release left it, at the 10000 the bar had before that stroke
      assertEquals("time out scales the score by the bar reached", 275 / 4 * 10000 / 100000, SpriteRenderer.roundScore);
      game.press(GameDriver.FIRE);
      assertTrue("result screen", waitState(7));
      // Event 2's best score is kept under index 2.
      assertEquals(SpriteRenderer.roundScore, SpriteRenderer.bestScores[0][2]);
      long end = System.currentTimeMillis() + 15000;
      while (game.canvas.pageIndex != GameDriver.MENU && System.currentTimeMillis() < end) game.press(GameDriver.FIRE);
      assertEquals(GameDriver.MENU, game.canvas.pageIndex);
   }

   @Test
   public void aRoundOnTargetFillsTheBarThenEndsAfterOneMorePairWithTheFullScore() throws Exception {
      toColourPanel();
      game.press(GameDriver.FIRE);
      assertTrue(waitState(3));
      for (int pair = 1; pair <= 10; pair++) {
         assertEquals(4, stroke(-50000, true));
         assertEquals(4, stroke(50000, false));
      }
      // Ten pairs, twenty strokes on target, fill the bar to 100000.
      assertEquals(100000, ints("barLength")[0]);
      assertEquals("a full bar still needs its last pair", 3, get("state"));
      stroke(-50000, true);
      stroke(50000, false);
      assertTrue(waitState(4));
      assertTrue(shown("Top reached!"));
      // Twenty-two strokes of 100 each keep the mean at 100.
      assertEquals("22 strokes on target", 100, SpriteRenderer.roundScore);
   }

   @Test
   public void theColourPanelStepsThroughTheUnlockedColoursAndTakesTheBlinkingOneForTheQuestionMark() throws Exception {
      toColourPanel();
      // Achievement 12 set to 1 unlocks colours 0 to 5.
      ints("achievements")[12] = 1;           // unlock level 1: six colours
      game.press(GameDriver.LEFT);
      assertEquals("LEFT from \"?\" wraps to the last unlocked colour", 5, ints("colorChoice")[0]);
      game.press(GameDriver.RIGHT);
      assertEquals("RIGHT past the last returns to \"?\"", -1, ints("colorChoice")[0]);
      game.press(GameDriver.FIRE);
      int colour = ints("colorChoice")[0];
      // FIRE on "?" takes the colour blinking at that moment.
      assertEquals(get("blinkFrame"), colour);
      assertTrue(colour >= 0 && colour < 6);
      assertEquals(ints("barColors")[colour], ints("gradientColors")[4]);
   }

   @Test
   public void earlyStrokesKeepTheirSideAndAPressThatNeverComesIsAMiss() throws Exception {
      toColourPanel();
      game.press(GameDriver.FIRE);
      assertTrue(waitState(3));
      // Without a press the swing passes -51000, beyond the press target, and counts as a miss.
      assertEquals("the swing passes the press target unanswered", 0, stroke(-51000, false));
      assertTrue(shown("Too late!"));
      assertEquals("the miss takes the late (mirrored) shade", "[8]", bar("barSegmentIds"));
      stroke(-1000, true);                    // held while the swing is still below 0 ...
      assertEquals("[0]", bar("barSegmentSizes"));
      assertEquals("... the release counts once it is past 0, as early as can be", 0, stroke(1000, false));
      assertEquals("[0, 5000]", bar("barSegmentSizes"));
      assertEquals(0, SpriteRenderer.roundScore);
   }

   // ---- helpers: menus to the colour panel, and strokes on a frozen swing ----

   /** Main menu -> single play -> event 2 -> first board, then through the instructions and the balloon. */
   private void toColourPanel() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(0x20003002, -1, 15000));
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         Object host = ((Object[]) field("screens").get(null))[5];
         boolean animating = field("animating").getBoolean(null);
         // The panel is open once state 2 is reached and no animation runs.
         if (get("state") == 2 && !animating) break;
         // FIRE only closes the instructions in state 1, or the host's comment once it is shown.
         if (get("state") == 1 || get("state") == 2 && host != null && ((Sprite) host).state == 2 && field("commentShown").getBoolean(null)) {
            game.press(GameDriver.FIRE);
            Thread.sleep(300);
         }
         Thread.sleep(20);
      }
      assertFalse("colour panel open", field("colorLocked").getBoolean(null));
      set("swingRate", 0);                   // the swing stands still; the test places it
   }

   /**
    * Puts the swing at v, holds or lets go of FIRE, waits for the frame that acts on it and returns its grade.
    * It waits on the game's frames, not on time: a frame that plays a sound can take 2 s (Java Sound blocks
    * while a clip cut short is closed), and the loop then skips the logic of the frame after it.
    */
   private int stroke(int v, boolean hold) throws Exception {
      int score = get("accumulatedScore");
      int[] offset = ints("swingPosition");
      // The frame may overwrite the position, so it is written again until it holds.
      while (offset[0] != v) {
         offset[0] = v;
         Thread.sleep(30);
      }
      // FIRE is pressed only if not already held, so a held stroke sends no second press.
      if (hold && (game.canvas.heldKeys & 0x100000) == 0) game.canvas.keyPressed(GameDriver.FIRE);
      if (!hold) game.canvas.keyReleased(GameDriver.FIRE);
      // Each frame of the swing ticks the clock first, after it has read the keys. The second tick seen from
      // here comes from a frame that started after the key, so it read it; the third one ends that frame.
      int clock = get("roundTimer");
      long end = System.currentTimeMillis() + 20000;
      for (int ticks = 0; ticks < 3 && get("state") == 3 && System.currentTimeMillis() < end; Thread.sleep(5)) {
         int now = get("roundTimer");
         if (now != clock) ticks++;
         clock = now;
      }
      // The points added since the start, divided by 25 per grade.
      return (get("accumulatedScore") - score) / 25;
   }

   private boolean waitState(int s) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while (get("state") != s && System.currentTimeMillis() < end) Thread.sleep(20);
      return get("state") == s;
   }

   private static boolean shown(String text) throws Exception {
      Object[] slots = ((Vector) field("textSlots").get(null)).toArray();
      for (int i = 0; i < slots.length; i++) {
         // Each text slot is an array whose first item is its text; a prefix match allows text
         // after it.
         if (((String) ((Object[]) slots[i])[0]).startsWith(text)) return true;
      }
      return false;
   }

   private static String bar(String name) throws Exception {
      // The bar of player 0.
      return ((Vector[]) field(name).get(null))[0].toString();
   }

   private static Field field(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private static int get(String name) throws Exception {
      return field(name).getInt(null);
   }

   private static int[] ints(String name) throws Exception {
      return (int[]) field(name).get(null);
   }

   private static void set(String name, int v) throws Exception {
      field(name).setInt(null, v);
   }
}
