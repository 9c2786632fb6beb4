/*
 * Checks that the event 1 round stands still while the main menu is shown, whether the soft key
 * opens it or another Displayable takes the screen. It then checks that Continue takes the game
 * back into the same round, with its clock going on from where it stopped, and that starting a
 * board over a suspended round asks a question first. SpriteRenderer's private static int fields
 * are read through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Leaving a running event for the main menu and coming back to it. */
public class PauseTest {
   /**
    * Page index of the event 1 page, as passed to waitFor.
    */
   static final int EVENT1 = 0x20003001;

   static int get(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      // getInt only works on int fields, so every name read here must be an int field.
      return f.getInt(null);
   }

   /** From the main menu: single player, event 1, first board, Play; then into the running round. */
   static void startEvent1(GameDriver game) throws Exception {
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);
      assertTrue("event 1 runs", game.waitFor(EVENT1, -1, 15000));
      long end = System.currentTimeMillis() + 20000;
      while (get("state") != 3 && System.currentTimeMillis() < end) game.press(53);
      assertEquals("the round runs", 3, get("state"));
      // Lets the round run for a moment before it is suspended.
      Thread.sleep(300);
   }

   /** Continue is the first entry of the main menu and goes back into the round where it was. */
   static void continueRound(GameDriver game, int clock) throws Exception {
      // The first menu entry is expected to hold the id 0x400000.
      assertEquals("Continue comes first", 0x400000, game.canvas.menuEntries[7]);
      game.press(GameDriver.FIRE);
      assertTrue("back in the round", game.waitFor(EVENT1, -1, 3000));
      assertEquals("same state, not reloaded", 3, get("state"));
      int now = get("roundTimer");
      // The clock must not have grown, and it may have run down by less than 1000 in the time
      // since Continue.
      assertTrue("the clock goes on from " + clock + ": " + now, now <= clock && now > clock - 1000);
   }

   @Test
   public void softKeySuspendsTheRoundAndContinueResumesIt() throws Exception {
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      startEvent1(game);
      game.press(GameDriver.SOFT);
      assertTrue("main menu", game.waitFor(GameDriver.MENU, 364, 3000));
      assertTrue(game.canvas.paused);
      int clock = get("roundTimer"), position = get("trackPosition");
      // 1.5 s with no change in the clock or the marker shows that the round stands still.
      Thread.sleep(1500);
      assertEquals("no time passes", clock, get("roundTimer"));
      assertEquals("nothing moves", position, get("trackPosition"));
      continueRound(game, clock);
      Thread.sleep(500);
      assertTrue("the clock runs again", get("roundTimer") < clock);
      game.stop();
   }

   @Test
   public void anInterruptionSuspendsTheRoundUntilTheGameIsShownAgain() throws Exception {
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      startEvent1(game);
      Display display = Display.getDisplay(game.midlet);
      // Showing another Displayable hides the canvas, as an interruption would.
      display.setCurrent(new Form("call"));
      // While hidden, the game is on page 0x2000 with menu 364 and stays there.
      assertTrue("main menu, not yet running", game.waitFor(0x2000, 364, 3000));
      int clock = get("roundTimer");
      Thread.sleep(1000);
      assertEquals(0x2000, game.canvas.pageIndex);
      assertEquals(clock, get("roundTimer"));
      // Showing the canvas again brings the main menu back as a running page.
      display.setCurrent(game.canvas);
      assertTrue("main menu runs", game.waitFor(GameDriver.MENU, 364, 3000));
      continueRound(game, clock);
      game.stop();
   }

   @Test
   public void playOverASuspendedGameAsksFirst() throws Exception {
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      startEvent1(game);
      game.press(GameDriver.SOFT);
      assertTrue(game.waitFor(GameDriver.MENU, 364, 3000));
      int clock = get("roundTimer");
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 276, 3000));
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 204, 3000));
      game.press(GameDriver.FIRE);
      // Choosing a board while a round is suspended leads to question 352 first; FIRE at once
      // picks No.
      assertTrue("question", game.waitFor(GameDriver.MENU, 352, 3000));
      game.press(GameDriver.FIRE);
      assertTrue("No goes back", game.waitFor(GameDriver.MENU, 204, 3000));
      assertTrue(game.canvas.paused);
      assertEquals(clock, get("roundTimer"));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 352, 3000));
      // RIGHT moves the choice to Yes.
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue("Yes starts event 2", game.waitFor(0x20003002, -1, 15000));
      // Event 2 starts a fresh round, not the suspended one.
      assertEquals(2, get("phase"));
      assertTrue("a new round", get("state") < 3);
      game.stop();
   }
}
