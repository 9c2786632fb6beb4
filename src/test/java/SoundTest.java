/*
 * Runs the game in the emulator through GameDriver and checks sound by reading the canvas's
 * private players and slotSoundIds arrays through reflection, along with the id that
 * getCurrentSound reports. Each test starts its game with start, which records it so that stopGame
 * ends it even after a failed assertion. The four tests cover a new player for every sound, event
 * music that loops and is switched off from the pause menu, the sound answer and option switches
 * together with hiding, and the stored volume across two starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Music and effects through MicroEmulator's media players (the tests play to ALSA's null device). */
public class SoundTest {
   /**
    * Always the renderer of the game last started, so the helpers read the fields of that game;
    * the volume test moves it to its second start.
    */
   private SpriteRenderer canvas;
   private GameDriver running;

   /**
    * Only the game held in running is stopped here; the volume test stops its first game itself
    * before start replaces running.
    */
   @After
   public void stopGame() {
      if (running != null) running.stop();
   }

   @Test
   public void gamePlaysMoreThanThreeSoundsEachOnANewPlayer() throws Exception {
      GameDriver game = start(true);
      game.toMainMenu();
      // slotOf is -1 unless some slot holds id 42.
      assertTrue("the title music got a player", slotOf(42) != -1);
      // ready, go, hit, miss, a chain tone and the hit again: each is loaded into a new player and started
      int[] ids = {41, 48, 37, 50, 33, 37};
      java.util.Vector played = new java.util.Vector();
      for (int i = 0; i < ids.length; i++) {
         canvas.playSound(ids[i], false);
         assertEquals("running", ids[i], canvas.getCurrentSound());
         int slot = slotOf(ids[i]);
         Player player = players()[slot];
         assertNotNull(player);
         // played keeps every player handed out so far, so the second 37 must also get a player
         // not seen before.
         assertFalse("a new player", played.contains(player));
         // Only the sound just started may hold a non-zero slot id, so the previous sound's slot
         // has already been released.
         assertEquals("the other slots are free", 1, boundSlots());
         played.addElement(player);
      }
      // an id with no sound file plays nothing, and the next sound still plays
      canvas.playSound(43, false);
      assertEquals(-1, canvas.getCurrentSound());
      assertEquals(-1, slotOf(43));
      canvas.playSound(41, false);
      assertEquals(41, canvas.getCurrentSound());
   }

   @Test
   public void eventMusicLoopsAndStaysOffOnceSwitchedOffInThePause() throws Exception {
      GameDriver game = start(true);
      game.toMainMenu();
      game.press(GameDriver.FIRE); // single player
      game.press(GameDriver.RIGHT); // the first event
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE); // the first board
      assertTrue("the event's music", waitSound(42, 15000));
      Player music = players()[slotOf(42)];
      // The clip lasts 1 s, so the sound is still 42 after 1.5 s only if the player loops.
      Thread.sleep(1500); // longer than the 1 s clip
      assertEquals("still looping", 42, canvas.getCurrentSound());
      // Compared by reference: looping keeps the same player and does not load a new one.
      assertTrue("on the same player", music == players()[slotOf(42)]);

      game.press(GameDriver.SOFT); // pause: the main menu with "Continue" first
      assertTrue(game.waitFor(GameDriver.MENU, 364, 3000));
      assertEquals("the pause stops it", -1, canvas.getCurrentSound());
      // Six RIGHT presses move from "Continue" to the options entry, and the six LEFT presses
      // below move back.
      for (int i = 0; i < 6; i++) game.press(GameDriver.RIGHT);
      game.press(GameDriver.FIRE);
      assertTrue("options", game.waitFor(GameDriver.MENU, 72, 3000));
      game.press(GameDriver.FIRE); // music: off
      assertFalse(game.midlet.musicEnabled);
      game.press('0'); // back
      assertTrue(game.waitFor(GameDriver.MENU, 364, 3000));
      for (int i = 0; i < 6; i++) game.press(GameDriver.LEFT);
      game.press(GameDriver.FIRE); // continue
      long end = System.currentTimeMillis() + 5000;
      while ((canvas.pageIndex & 0xf000) != 0x3000 && System.currentTimeMillis() < end) Thread.sleep(20);
      assertEquals("back in the event", 0x3000, canvas.pageIndex & 0xf000);
      Thread.sleep(1500);
      assertTrue("no music", canvas.getCurrentSound() != 42);
      // The looping track comes back without another playSound from the test once option 1 is set
      // to 1.
      game.midlet.setOption(1, 1);
      assertTrue("music on again", waitSound(42, 3000));
   }

   @Test
   public void soundAnswerOptionsAndHidingRuleWhatPlays() throws Exception {
      GameDriver game = start(true);
      assertTrue(game.waitFor(GameDriver.MENU, 0, 8000));
      game.press(GameDriver.FIRE);
      assertTrue(game.waitFor(GameDriver.MENU, 48, 8000));
      game.press(GameDriver.LEFT); // "No"
      game.press(GameDriver.FIRE);
      assertTrue("title, loaded", game.waitFor(0x20001004, -1, 8000));
      // Answering "No" leaves every slot free, so no title music is bound.
      assertEquals("no title music", 0, boundSlots());
      canvas.playSound(41, false);
      assertEquals(-1, canvas.getCurrentSound());

      game.midlet.setOption(2, 1); // sound on, music still off
      canvas.playSound(42, true);
      assertEquals(-1, canvas.getCurrentSound());
      canvas.playSound(41, false);
      assertEquals(41, canvas.getCurrentSound());
      game.midlet.setOption(1, 1);
      canvas.playSound(42, true);
      assertEquals(42, canvas.getCurrentSound());

      // Hiding frees every slot, and playSound binds nothing until showNotify.
      canvas.hideNotify();
      assertEquals("released", 0, boundSlots());
      canvas.playSound(41, false);
      assertEquals("silent while hidden", 0, boundSlots());
      canvas.showNotify();
      canvas.playSound(41, false);
      assertEquals(41, canvas.getCurrentSound());
   }

   @Test
   public void aSoundLeavesTheStoredVolumeSoTheNextStartPlaysToo() throws Exception {
      GameDriver game = start(true);
      game.toMainMenu();
      canvas.playSound(41, false);
      assertEquals(41, canvas.getCurrentSound());
      assertEquals("volume kept", 100, game.midlet.getOption(4));
      game.stop();

      // start(false) keeps the stored data, so this game opens on the sound question and FIRE
      // accepts its default.
      GameDriver again = start(false);
      assertTrue(again.waitFor(GameDriver.MENU, 48, 20000));
      again.press(GameDriver.FIRE);
      // Up to 30 FIRE presses, each followed by a wait of up to 500 ms, step through the title
      // pages until menu 364 shows.
      for (int i = 0; i < 30 && !again.waitFor(GameDriver.MENU, 364, 500); i++) again.press(GameDriver.FIRE);
      assertEquals(364, again.canvas.screenId);
      // canvas now belongs to the second game, because start replaced it.
      canvas.playSound(41, false);
      assertEquals(41, canvas.getCurrentSound());
   }

   private GameDriver start(boolean fresh) throws Exception {
      running = new GameDriver(fresh);
      canvas = running.canvas;
      return running;
   }

   private boolean waitSound(int id, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      // The deadline is checked before each 20 ms sleep, so a millis of 0 still gets one check.
      while (canvas.getCurrentSound() != id) {
         if (System.currentTimeMillis() > end) return false;
         Thread.sleep(20);
      }
      return true;
   }

   private Player[] players() throws Exception {
      return (Player[]) field("players");
   }

   private int slotOf(int id) throws Exception {
      short[] ids = (short[]) field("slotSoundIds");
      // The short ids are widened to int for the comparison; the first matching slot wins.
      for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i;
      return -1;
   }

   private int boundSlots() throws Exception {
      short[] ids = (short[]) field("slotSoundIds");
      int n = 0;
      // An id of 0 marks a free slot.
      for (int i = 0; i < ids.length; i++) if (ids[i] != 0) n++;
      return n;
   }

   private Object field(String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(canvas);
   }
}
