import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void midletStartsTheLoopOnTheLoadingPage() throws Exception {
      GameDriver game = new GameDriver(true);
      long end = System.currentTimeMillis() + 5000;
      boolean seen = false;
      while (!seen && System.currentTimeMillis() < end) {
         // The loading page 0x1000, with the flag nibble the loop sets once it runs, and its bar filling.
         seen = (game.canvas.pageIndex & 0xFFFF) == 0x1000 && game.canvas.state2 > 0;
         Thread.sleep(1);
      }
      assertTrue("the loop shows the loading bar filling", seen);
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
      assertTrue("title", game.waitFor(0x20001004, -1, 8000));
      assertFalse(game.midlet.settingEnabled);
      assertFalse(game.midlet.musicEnabled || game.midlet.soundEnabled);
      game.press(GameDriver.FIRE);
      assertEquals(0x20001004, canvas.pageIndex);
      Thread.sleep(4000);
      game.press(GameDriver.FIRE);
      assertTrue("main menu", game.waitFor(GameDriver.MENU, 364, 3000));
      game.stop();

      GameDriver again = new GameDriver(false);
      assertTrue("language kept", again.waitFor(GameDriver.MENU, 48, 8000));
      again.press(GameDriver.FIRE);
      assertTrue(again.waitFor(0x20001004, -1, 8000));
      assertTrue(again.midlet.musicEnabled && again.midlet.soundEnabled);
   }
}
