/*
 * Drives the menus with key presses through GameDriver and checks SpriteRenderer's menu state read
 * by reflection: the selection, the screen id, the history depth, the entry table menuEntries and
 * the stored options. The until helpers poll a condition every 20 ms for up to 5 s, since keys are
 * handled on the game's own frames. Some tests swap in their own data, such as a ResourceLoader
 * subclass with seven options, a two-line help box, stored award levels, or single-colour cup
 * images whose colour is then found in a rendered frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The menus driven with keys: the carousel, the history, options, help texts and the awards room. */
public class MenuTest {
   static final int MENU = GameDriver.MENU;
   static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
   static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN;
   /**
    * Digit keys send their character codes; below, 4 and 6 move like LEFT and RIGHT, 5 chooses
    * like FIRE, and 0 goes back.
    */
   static final int KEY0 = '0', KEY4 = '4', KEY5 = '5', KEY6 = '6';
   /** Main menu positions while no game is suspended. */
   static final int AWARDS = 3, HELP = 4, OPTIONS = 5;

   GameDriver game;

   @After
   public void stop() {
      if (game != null) game.stop();
   }

   @Test
   public void carouselMovesChoosesAndGoesBackWithEachScreensCursor() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      // menuEntries[2] holds the entry count, as the awards room's count of 12 shows.
      int entries = c.menuEntries[2];
      game.press(LEFT);
      assertTrue("LEFT wraps to the last entry", until(c, "menuSelection", entries - 1));
      game.press(KEY6);
      assertTrue("6 wraps to the first", until(c, "menuSelection", 0));
      // RIGHT to AWARDS + 1, then 4 steps back to AWARDS.
      for (int i = 0; i < AWARDS + 1; i++) game.press(RIGHT);
      game.press(KEY4);
      assertTrue(until(c, "menuSelection", AWARDS));
      game.press(FIRE);
      assertTrue("awards room", game.waitFor(MENU, 152, 3000));
      game.press(RIGHT);
      assertTrue(until(c, "menuSelection", 1));
      game.press(KEY5);
      assertTrue("award text", game.waitFor(MENU, 144, 3000));
      assertEquals(1, get(c, "lastIndex"));
      // Three screens deep: main menu, awards room and award text.
      assertEquals(3, c.stackDepth);
      game.press(KEY0);
      assertTrue("back to the awards", game.waitFor(MENU, 152, 3000));
      // Going back restores the cursor the screen had when it was left.
      assertEquals(1, c.menuSelection);
      game.press(KEY0);
      assertTrue("back to the main menu", game.waitFor(MENU, 364, 3000));
      assertEquals(AWARDS, c.menuSelection);
      game.press(KEY0);
      Thread.sleep(300);
      assertEquals("0 does nothing on the main menu", 364, c.screenId);
      // 0 on the main menu leaves the history at its one screen.
      assertEquals(1, c.stackDepth);
   }

   @Test
   public void optionsFlipTheSwitchesAndTheVolumeSliderIsKeptAcrossARestart() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      open(game, OPTIONS, 72);
      // Music, Sound and Volume come before the table's Language and Back.
      assertEquals(5, c.menuEntries[2]);
      // Entry k's fourth word is at 4 + 4k + 3; its second byte matches the option slot the entry
      // changes (1 music, 2 sound, 4 volume), as the getOption checks below show.
      assertEquals(0x4000100, c.menuEntries[7]);
      assertEquals(0x4000200, c.menuEntries[11]);
      assertEquals(0x8000400, c.menuEntries[15]);
      game.press(FIRE);
      assertTrue("music off", until(() -> game.midlet.getOption(1) == 0 && !game.midlet.musicEnabled));
      game.press(FIRE);
      assertTrue("music on again", until(() -> game.midlet.getOption(1) == 1 && game.midlet.musicEnabled));
      game.press(RIGHT);
      game.press(FIRE);
      assertTrue("sound off", until(() -> game.midlet.getOption(2) == 0 && !game.midlet.soundEnabled));
      // Toggling redraws nothing that moves the cursor off Sound.
      assertEquals("the cursor stays on the option", 1, c.menuSelection);

      game.press(RIGHT);
      game.press(FIRE);
      assertTrue("slider", game.waitFor(MENU, 124, 3000));
      // A fresh start has the volume at 100.
      assertEquals(100, game.midlet.getOption(4));
      game.press(RIGHT);
      Thread.sleep(200);
      assertEquals("100 is the top", 100, game.midlet.getOption(4));
      for (int i = 0; i < 3; i++) game.press(LEFT);
      // Three LEFTs take 100 to 70, so one step is 10.
      assertTrue(until(() -> game.midlet.getOption(4) == 70));
      assertEquals("sounds play at the level", 70, get(c, "soundVolume"));
      c.playSound(37, false);
      // Playing a sound must not write its level back into the stored option.
      assertEquals("a sound leaves the volume alone", 70, game.midlet.getOption(4));
      game.press(KEY0);
      assertTrue("0 goes back to the options", game.waitFor(MENU, 72, 3000));
      // Back on the options with the cursor on Volume, entry 2.
      assertEquals(2, c.menuSelection);
      game.stop();

      // Not fresh: the stores from the first run are kept and only the sound question 48 comes.
      game = new GameDriver(false);
      assertTrue(game.waitFor(MENU, 48, 8000));
      game.press(FIRE);
      while (!game.waitFor(MENU, 364, 500)) game.press(FIRE);
      assertEquals("volume read back", 70, game.midlet.getOption(4));
      assertEquals(70, get(game.canvas, "soundVolume"));
   }

   @Test
   public void sliderStopsAtZeroAndFireGoesBack() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      open(game, OPTIONS, 72);
      game.press(LEFT);
      game.press(LEFT);
      // Three LEFTs from Music wrap through five entries: 0 to 4, 3 and then 2, the Volume.
      game.press(LEFT);
      game.press(FIRE);
      assertTrue("slider", game.waitFor(MENU, 124, 3000));
      // Ten steps of 10 reach 0 from 100; the eleventh shows the floor holds.
      for (int i = 0; i < 11; i++) game.press(KEY4);
      assertTrue(until(() -> game.midlet.getOption(4) == 0));
      assertEquals("0 is the bottom", 0, game.midlet.getOption(4));
      game.press(KEY6);
      // One step up from 0 gives 10.
      assertTrue(until(() -> game.midlet.getOption(4) == 10));
      game.press(FIRE);
      assertTrue("FIRE goes back", game.waitFor(MENU, 72, 3000));
   }

   @Test
   public void optionsScreenListsEveryOptionFromFiveOn() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      // A loader with seven options: slots 5 and 6 are on/off options after the volume.
      ResourceLoader seven = new ResourceLoader() {
         // Slots 5 and 6 get label 5; the five standard slots keep their labels.
         int optionLabel(int slot) {
            return slot < 5 ? super.optionLabel(slot) : 5;
         }
      };
      // Seven slots, with 5 and 6 switched on and the volume at 100.
      seven.options = new int[] {0, 1, 1, 1, 100, 1, 1};
      // Restored in finally so later frames and stop use the real MIDlet again.
      c.gameData = seven;
      try {
         open(game, OPTIONS, 72);
         assertEquals(7, c.menuEntries[2]);
         // Entries 3 and 4 are slots 5 and 6, ahead of Language at 5 and Back at 6.
         assertEquals(0x4000500, c.menuEntries[4 + 3 * 4 + 3]);
         assertEquals(0x4000600, c.menuEntries[4 + 4 * 4 + 3]);
         assertEquals("Back comes last", 0x80000, c.menuEntries[4 + 6 * 4 + 3]);
         // Four RIGHTs reach entry 4, the switch for slot 6.
         for (int i = 0; i < 4; i++) game.press(RIGHT);
         game.press(FIRE);
         assertTrue("option 6 off", until(() -> seven.getOption(6) == 0));
      } finally {
         c.gameData = game.midlet;
      }
   }

   @Test
   public void longHelpTextScrollsWithUpAndDown() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      open(game, HELP, 324);
      game.press(RIGHT);
      game.press(FIRE);
      assertTrue("instructions of event 1", game.waitFor(MENU, 104, 3000));
      assertEquals(1, get(c, "lastIndex"));
      // A box of two lines, so the text is longer than the box.
      int box = 2 * SpriteRenderer.getFontHeight();
      set(c, "menuBoxHeight", box + 16);
      // Held without release so scrolling goes on for the second the key stays down.
      c.keyPressed(DOWN);
      assertTrue("scrolls down", until(() -> get(c, "menuScroll") > 0));
      Thread.sleep(1000);
      c.keyReleased(DOWN);
      // The scroll ends at lines × font height − box; with 10 lines of 16 px and a 32 px box it
      // stops at 128.
      int lines = ResourceLoader.wrapText(game.midlet.getString(311)).length;
      int end = lines * SpriteRenderer.getFontHeight() - box;
      assertTrue("stops at the end of the text", until(() -> get(c, "menuScroll") == end));
      c.keyPressed(UP);
      assertTrue("scrolls back to the top", until(() -> get(c, "menuScroll") == 0));
      c.keyReleased(UP);
      game.press(FIRE);
      // FIRE closes the text and returns to the help list.
      assertTrue(game.waitFor(MENU, 324, 3000));
   }

   @Test
   public void mainMenuReachedFromInsideTheMenusStartsANewHistory() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      open(game, OPTIONS, 72);
      game.press(LEFT);
      // Two LEFTs from Music wrap to entry 3, Language.
      game.press(LEFT);
      game.press(FIRE);
      assertTrue("language", game.waitFor(MENU, 24, 3000));
      // Main menu, options and language.
      assertEquals(3, c.stackDepth);
      game.press(FIRE);
      assertTrue("language applied", game.waitFor(MENU, 364, 3000));
      // Choosing a language lands on a main menu whose history starts over at depth 1.
      assertEquals(1, c.stackDepth);
      open(game, OPTIONS, 72);
      game.press(KEY0);
      assertTrue(game.waitFor(MENU, 364, 3000));
      assertEquals(1, c.stackDepth);
   }

   @Test
   public void awardsRoomShowsTheSavedLevelOfEachAward() throws Exception {
      game = new GameDriver(true);
      // The saved levels are read once the start-up questions are answered.
      assertTrue(game.waitFor(MENU, 0, 8000));
      // 44 bytes hold 11 four-byte ints, one per award, with the level in each int's last byte.
      byte[] levels = new byte[44];
      levels[3] = 1;
      levels[7] = 3;
      levels[43] = 2;
      game.midlet.writeBlob(1, levels, true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      // One colour per cup level, so the drawn cup tells the level.
      int[] colours = {0xFF102030, 0xFF405060, 0xFF708090, 0xFFA0B0C0};
      Image[] cups = new Image[4];
      for (int l = 0; l < 4; l++) {
         cups[l] = Image.createImage(20, 20);
         Graphics g = cups[l].getGraphics();
         g.setColor(colours[l]);
         g.fillRect(0, 0, 20, 20);
      }
      Field cannons = SpriteRenderer.class.getDeclaredField("trophyImages");
      cannons.setAccessible(true);
      // The coloured squares replace the game's cup images, one per level.
      cannons.set(null, cups);
      for (int i = 0; i < AWARDS; i++) game.press(RIGHT);
      game.press(FIRE);
      assertTrue("awards room", game.waitFor(MENU, 152, 3000));
      // 11 awards plus Back.
      assertEquals("a card per award and Back", 12, c.menuEntries[2]);
      // Award k is big-endian int k of blob 1: levels 1, 3 and 2 for awards 0, 1 and 10.
      int[] expected = {1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 2};
      Field screens = SpriteRenderer.class.getDeclaredField("screens");
      screens.setAccessible(true);
      for (int award = 0; award < 11; award++) {
         assertTrue(until(c, "menuSelection", award));
         // Card 1 in state 2 means the cards have stopped moving, so the frame drawn next shows
         // the cup in place.
         assertTrue("cards in place", until(() -> ((Sprite[]) screens.get(null))[1].state == 2));
         // Level 0 draws cups[0], so an award without a level is also expected as a cup.
         assertEquals("cup of award " + award, colours[expected[award]], cupColour(c, colours));
         game.press(RIGHT);
      }
   }

   /** The colour of the cup drawn in the middle of the awards room, or 0 when none. */
   private static int cupColour(SpriteRenderer c, int[] colours) throws Exception {
      Image screen = Image.createImage(240, 320);
      int[] column = new int[320];
      c.renderScreen(screen.getGraphics(), MENU);
      // Reads the pixel column at x = 120 of a 240 × 320 frame drawn off screen, top to bottom.
      screen.getRGB(column, 0, 1, 120, 0, 1, 320);
      for (int y = 0; y < 320; y++) {
         for (int l = 0; l < colours.length; l++) {
            // ORing in a full alpha makes pixels read back without it match the opaque cup
            // colours; the first match from the top wins.
            if ((column[y] | 0xFF000000) == colours[l]) return colours[l];
         }
      }
      return 0;
   }

   /** From the main menu, RIGHT to entry index and FIRE, then wait for screen. */
   private static void open(GameDriver game, int index, int screen) throws Exception {
      assertTrue(game.waitFor(MENU, 364, 3000));
      for (int i = 0; i < index; i++) game.press(RIGHT);
      game.press(FIRE);
      assertTrue("screen " + screen, game.waitFor(MENU, screen, 3000));
   }

   interface Check {
      boolean holds() throws Exception;
   }

   private static boolean until(Check check) throws Exception {
      // The sleep sits in the loop's update, so the check runs first; one more check after the
      // deadline decides.
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
         if (check.holds()) return true;
      }
      return check.holds();
   }

   private static boolean until(SpriteRenderer c, String field, int value) throws Exception {
      return until(() -> get(c, field) == value);
   }

   private static int get(SpriteRenderer c, String name) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      // getInt reads an int instance field of the given canvas; any other field type throws.
      return f.getInt(c);
   }

   private static void set(SpriteRenderer c, String name, int value) throws Exception {
      Field f = SpriteRenderer.class.getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(c, value);
   }
}
