/*
 * Starts the game through GameDriver, on fresh or on kept data, and checks its first screens. A
 * watcher thread catches the loading page while the loader fills its bar, one test follows the
 * first start through language, sound question, title and main menu and then checks the kept
 * answer on a second start, and the last test paints the sound question once with one line and
 * once with two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
   @Test
   public void midletStartsTheLoopOnTheLoadingPage() throws Exception {
      // A one-element array, so that the anonymous thread can set the flag the test reads after
      // join.
      final boolean[] seen = new boolean[1];
      // Watches from before the start: the loading page lasts only as long as the loader.
      Thread watch = new Thread() {
         public void run() {
            long end = System.currentTimeMillis() + 8000;
            while (!seen[0] && System.currentTimeMillis() < end) {
               Object midlet = MIDletBridge.getCurrentMIDlet();
               // canvas stays null until the current MIDlet is a ResourceLoader, and the loop
               // keeps polling until then.
               SpriteRenderer canvas = midlet instanceof ResourceLoader ? ((ResourceLoader) midlet).canvas : null;
               // The loading page 0x1000, with the flag nibble the loop sets once it runs, and its bar filling.
               seen[0] = canvas != null && (canvas.pageIndex & 0xFFFF) == 0x1000 && canvas.loadProgress > 0;
            }
         }
      };
      watch.start();
      GameDriver game = new GameDriver(true);
      // The watcher ends once it has seen the page or after 8 s, so the assertion reads its final
      // answer.
      watch.join();
      assertTrue("the loop shows the loading bar filling", seen[0]);
      game.stop();
   }

   @Test
   public void firstStartAsksLanguageAndSoundThenShowsTitleAndMainMenu() throws Exception {
      GameDriver game = new GameDriver(true);
      SpriteRenderer canvas = game.canvas;
      assertTrue("language screen", game.waitFor(GameDriver.MENU, 0, 20000));
      game.press(GameDriver.FIRE);
      assertTrue("sound question", game.waitFor(GameDriver.MENU, 48, 10000));
      game.press(GameDriver.LEFT);
      game.press(GameDriver.FIRE);
      assertTrue("title", game.waitFor(0x20001004, -1, 20000));
      // LEFT then FIRE answered "No", which leaves both music and sound off.
      assertFalse(game.midlet.soundAnswer);
      assertFalse(game.midlet.musicEnabled || game.midlet.soundEnabled);
      game.press(GameDriver.FIRE);
      // FIRE pressed right away keeps the title page; only the press after 4 s leads on to menu
      // 364.
      assertEquals(0x20001004, canvas.pageIndex);
      Thread.sleep(4000);
      game.press(GameDriver.FIRE);
      assertTrue("main menu", game.waitFor(GameDriver.MENU, 364, 10000));
      game.stop();

      GameDriver again = new GameDriver(false);
      assertTrue("language kept", again.waitFor(GameDriver.MENU, 48, 20000));
      again.press(GameDriver.FIRE);
      assertTrue(again.waitFor(0x20001004, -1, 20000));
      // This time FIRE took the default answer without LEFT, which turns both music and sound on.
      assertTrue(again.midlet.musicEnabled && again.midlet.soundEnabled);
   }

   @Test
   public void aSoundQuestionOfTwoLinesShowsThemOneUnderTheOther() throws Exception {
      GameDriver game = new GameDriver(true);
      SpriteRenderer canvas = game.canvas;
      assertTrue(game.waitFor(GameDriver.MENU, 0, 20000));
      game.press(GameDriver.FIRE);
      assertTrue("sound question", game.waitFor(GameDriver.MENU, 48, 10000));
      Thread.sleep(1000);
      Field f = ResourceLoader.class.getDeclaredField("strings");
      f.setAccessible(true);
      String[] strings = (String[]) f.get(null);
      // The painter reads this shared string; it is swapped for two copies joined by a newline and
      // restored before the lock is released.
      String question = strings[516];
      int h = canvas.getFontHeight();
      // Each buffer holds one band 240 px wide and one font height tall.
      int[] one = new int[240 * h], two = new int[240 * h];
      synchronized (canvas) {
         // the band under the first title line, at y 80
         Image screen = Image.createImage(240, 320);
         canvas.paintScreen(screen.getGraphics(), GameDriver.MENU);
         // The band starts one font height below y 80, where the second line of a two-line
         // question would be drawn.
         screen.getRGB(one, 0, 240, 0, 80 + h, 240, h);
         strings[516] = question + "\n" + question;
         canvas.paintScreen(screen.getGraphics(), GameDriver.MENU);
         screen.getRGB(two, 0, 240, 0, 80 + h, 240, h);
         strings[516] = question;
      }
      assertFalse("the second line is drawn below the first", java.util.Arrays.equals(one, two));
      game.stop();
   }
}
