import static org.junit.Assert.assertEquals;

import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Sprites loaded from their files and drawn, by the platform or into the canvas's pixel buffer, and images built from pixel data. */
public class AnimatedSpriteTest {
   static final int RED = 0xFFF00000, CLEAR = 0;
   GameDriver game;

   @After
   public void stop() {
      if (game != null) game.stop();
   }

   /** The buffer's 2x2 corner at 0,0, row by row. */
   static String corner(SpriteRenderer c) {
      int[] b = c.pixelBuffer;
      int w = c.bufferWidth;
      String s = Integer.toHexString(b[0]) + " " + Integer.toHexString(b[1]) + " / " + Integer.toHexString(b[w]) + " " + Integer.toHexString(b[w + 1]);
      // The buffer is dropped after each read, so every check starts with none, the same as the
      // first check.
      c.pixelBuffer = null;
      return s;
   }

   @Test(timeout = 30000)
   public void aScaledSpriteWhoseOnlyFrameLastsZeroLoadsAndDrawsItsPixels() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      // 250.sex: scaled, shared palette (clear, red), one packed 2x2 frame with its top-left pixel red,
      // one looping sequence of that frame lasting 0 ms.
      AnimatedSprite sprite = AnimatedSprite.load(c, 250);
      sprite.update(100);
      c.pixelBuffer = null;
      sprite.draw(Image.createImage(240, 320).getGraphics());
      assertEquals("fff00000 0 / 0 0", corner(c));
   }

   @Test
   public void bothFlipsTurnTheFrameHalfWayInEveryDraw() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      SpriteRenderer c = game.canvas;
      Graphics g = Image.createImage(240, 320).getGraphics();
      int[] palette = new int[17];
      // Entries 1 and 16 are both red, so the check holds whichever of them a draw path reads.
      palette[1] = palette[16] = RED;
      // Both flips turn the 2x2 frame half a turn, so the red top-left pixel ends up bottom-right.
      String turned = "0 0 / 0 fff00000";
      c.drawPaletteSprite(g, new byte[] {1, 0, 0, 0}, false, 2, 2, palette, 0, 0, true, true, 0, 0, 240, 320);
      assertEquals("unpacked", turned, corner(c));
      c.drawPaletteSprite(g, new byte[] {0x10, 0}, true, 2, 2, palette, 0, 0, true, true, 0, 0, 240, 320);
      assertEquals("packed", turned, corner(c));
      c.drawScaledPaletteSprite(g, new byte[] {1, 0, 0, 0}, false, 2, 2, palette, 0, 0, 2, 2, true, true, 0, 0, 240, 320);
      assertEquals("scaled", turned, corner(c));

      // Unscaled frames are drawn by the platform sprite with its transform.
      AnimatedSprite sprite = new AnimatedSprite(Image.createRGBImage(new int[] {RED, CLEAR, CLEAR, CLEAR}, 2, 2, true), 2, 2);
      sprite.setFlip(true, true);
      Image screen = Image.createImage(2, 2);
      sprite.paintSprite(null, screen.getGraphics(), 0, 0);
      int[] rgb = new int[4];
      screen.getRGB(rgb, 0, 2, 0, 0, 2, 2);
      // Alpha is masked off because the screen image is opaque.
      assertEquals("platform sprite", RED & 0xFFFFFF, rgb[3] & 0xFFFFFF);
      // The clear pixel leaves the mutable image's initial white.
      assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
   }

   @Test
   public void anImageFromAZlibStreamDecodes() throws Exception {
      game = new GameDriver(true);
      game.toMainMenu();
      // two 8-bit rows, each with its filter byte: blue red / red blue
      Deflater zlib = new Deflater();
      // Filter byte 0 means no filtering. Palette index 1 is blue and 0 is red, so the rows read 1
      // 0 and 0 1.
      zlib.setInput(new byte[] {0, 1, 0, 0, 0, 1});
      zlib.finish();
      byte[] stream = new byte[64];
      // 64 bytes hold the compressed six bytes, and only the length written is passed on.
      int length = zlib.deflate(stream);
      byte[] palette = {(byte) 255, 0, 0, 0, 0, (byte) 255};
      Image image = SpriteRenderer.createPngImage(2, 2, 8, stream, length, palette, 255, 1);
      int[] rgb = new int[4];
      image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
      assertEquals("ff0000ff ffff0000 ffff0000 ff0000ff",
            Integer.toHexString(rgb[0]) + " " + Integer.toHexString(rgb[1]) + " " + Integer.toHexString(rgb[2]) + " " + Integer.toHexString(rgb[3]));
   }
}
