/*
 * Drives the main menu's data commands, reset, exit and the web link, with GameDriver key presses,
 * then checks their effects on SpriteRenderer's statics, the stored blobs and the record tables.
 * Each test starts fresh, seeds data, presses LEFT from the main menu to a command and answers Yes
 * on its question screen. The reset and exit tests then start a second, non-fresh GameDriver to
 * see what the record stores kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu's reset of all data, exit, and web link. */
public class DataCommandsTest {
   /**
    * The array returned is the live static field, so writes into it change the game's state
    * directly, which the reset test relies on.
    */
   static int[] array(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return (int[]) f.get(null);
   }

   static void pressLeft(GameDriver game, int times) throws Exception {
      for (int i = 0; i < times; i++) game.press(GameDriver.LEFT);
   }

   /** Answers Yes on a yes/no screen. */
   static void yes(GameDriver game, int screen) throws Exception {
      assertTrue("question " + screen, game.waitFor(GameDriver.MENU, screen, 3000));
      // RIGHT moves the cursor onto Yes before FIRE confirms it.
      game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
   }

   static boolean waitEnded(GameDriver game) throws InterruptedException {
      // Polls MicroEmulator's context for the MIDlet every 20 ms for up to 5 s; the last check
      // decides, so an end just at the deadline still counts.
      long end = System.currentTimeMillis() + 5000;
      while (MIDletBridge.getMIDletContext(game.midlet) != null && System.currentTimeMillis() < end) Thread.sleep(20);
      return MIDletBridge.getMIDletContext(game.midlet) == null;
   }

   static int sum(byte[] blob) {
      int s = 0;
      // Bytes are added as unsigned, so any non-zero byte makes the sum positive; 0 means every
      // byte is zero, and an empty blob also gives 0.
      for (int i = 0; i < blob.length; i++) s += blob[i] & 0xFF;
      return s;
   }

   @Test
   public void resetClearsTheStoredProgress() throws Exception {
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      int[] medals = array("achievements"), awards = array("achievementLevels");
      medals[0] = 2;
      medals[13] = 60;
      awards[1] = 3;
      awards[4] = 1;
      // Stored before the reset, so the zero sums on blobs 0 and 1 show that written data was
      // cleared.
      game.canvas.storeSaveData();
      SpriteRenderer.sparkLevel = 2;
      game.midlet.insertHighScore(0, "AB", new int[] {90, 1, 2});
      // A suspended game, which the reset must end; menuEntries[4] then shows the main menu built
      // without Continue.
      game.canvas.paused = true;
      pressLeft(game, 2);
      game.press(GameDriver.FIRE);
      yes(game, 112);
      assertTrue("main menu", game.waitFor(GameDriver.MENU, 364, 3000));
      assertFalse("the suspended game is ended", game.canvas.paused);
      assertEquals("no Continue", 2, game.canvas.menuEntries[4]);
      assertEquals(0, medals[0] + medals[13] + awards[1] + awards[4]);
      assertEquals("sparkles follow the pass count", 0, SpriteRenderer.sparkLevel);
      assertEquals(0, sum(game.midlet.readBlob(0)));
      assertEquals(0, sum(game.midlet.readBlob(1)));
      game.stop();

      // The statics outlive the stopped driver, so only a start from the emptied store can bring
      // this level back to 0.
      awards[1] = 3;
      GameDriver again = new GameDriver(false);
      assertEquals("records dropped", 0, again.midlet.getEntryCount(0));
      again.toMainMenu();
      assertEquals("nothing earned on the next start", 0, awards[1]);
      again.stop();
   }

   @Test
   public void exitSavesAndEndsTheMidlet() throws Exception {
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      // Never saved explicitly; finding it after a restart shows the exit path writes it.
      game.midlet.insertHighScore(2, "CD", new int[] {77, 1, 2});
      pressLeft(game, 1);
      game.press(GameDriver.FIRE);
      yes(game, 60);
      assertTrue("the MIDlet ends", waitEnded(game));

      GameDriver again = new GameDriver(false);
      assertEquals("stored on exit", 1, again.midlet.getEntryCount(2));
      assertEquals("CD", again.midlet.getEntryName(2, 0));
      again.stop();
   }

   @Test
   public void webLinkHandsTheAddressToThePhoneAndEnds() throws Exception {
      final String[] seen = new String[1];
      // The address is expected to arrive as an emulator message whose text contains URL.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            if (text != null && text.indexOf("URL") >= 0) seen[0] = text;
         }
      });
      GameDriver game = new GameDriver(true);
      game.toMainMenu();
      pressLeft(game, 4);
      game.press(GameDriver.FIRE);
      yes(game, 92);
      assertTrue("the MIDlet ends", waitEnded(game));
      // The message may come after the MIDlet has ended, so it gets its own 3 s wait.
      long end = System.currentTimeMillis() + 3000;
      while (seen[0] == null && System.currentTimeMillis() < end) Thread.sleep(20);
      // String.valueOf keeps a missing message printable in the failure text.
      assertTrue(String.valueOf(seen[0]), seen[0] != null && seen[0].endsWith(game.midlet.getString(523)));
   }
}
