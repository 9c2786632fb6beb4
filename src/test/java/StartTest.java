import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void midletStartsTheLoopOnTheLoadingPage() throws Exception {
      GameDriver game = new GameDriver(true);
      assertTrue(game.waitFor(0x1000, -1, 2000));
      long end = System.currentTimeMillis() + 3000;
      while (game.canvas.state2 == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
      assertTrue("the loader fills the bar", game.canvas.state2 > 0);
      game.stop();
   }

   @Test
   public void firstStartAsksLanguageAndSoundThenShowsTitleAndMainMenu() throws Exception {
      GameDriver game = new GameDriver(true);
      SpriteRenderer canvas = game.canvas;
      assertTrue("language screen", game.waitFor(GameDriver.MENU, 0, 8000));
      game.press(GameDriver.FIRE);
      assertTrue("sound question", game.waitFor(GameDriver.MENU, 48, 3000));
      game.press(GameDriver.LEFT);
      game.press(GameDriver.FIRE);
      assertFalse(game.midlet.settingEnabled);
      assertFalse(game.midlet.musicEnabled || game.midlet.soundEnabled);
      assertTrue("title", game.waitFor(0x20001004, -1, 8000));
      game.press(GameDriver.FIRE);
      assertEquals(0x20001004, canvas.pageIndex);
      Thread.sleep(4000);
      game.press(GameDriver.FIRE);
      assertTrue("main menu", game.waitFor(GameDriver.MENU, 364, 3000));
      game.stop();

      GameDriver again = new GameDriver(false);
      assertTrue("language kept", again.waitFor(GameDriver.MENU, 48, 8000));
      again.press(GameDriver.FIRE);
      assertTrue(again.midlet.musicEnabled && again.midlet.soundEnabled);
   }
}
