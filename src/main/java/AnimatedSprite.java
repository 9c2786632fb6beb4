/*
 * Animates a MIDP Sprite from a binary description read by load, in one of two modes. Unscaled
 * sprites draw frames cut from grid images through the Sprite superclass. Scaled sprites keep
 * palette-indexed pixel data, decoded by readData and convertPalette, and paintSprite hands it to
 * a SpriteRenderer. Sequences of frames are stored in parallel arrays indexed [sequence][frame];
 * each frame has an image index, frame number, offset, flips and duration. update spends elapsed
 * time on the current sequence and pushes the chosen frame's settings through setImageIndex,
 * setFrame, setOffset and setFlip, which the next draw or drawAt then uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends Sprite
{
  /**
   * Image currently shown; in unscaled mode it indexes images, frameWidths, frameHeights and
   * frameColumns.
   */
  int imageIndex;
  int frameIndex;
  /**
   * allocateImages sizes these per image, but readData refills frameWidths and frameHeights per
   * frame, so in scaled mode they are indexed by frameIndex.
   */
  int[] frameWidths;
  int[] frameHeights;
  int[] frameColumns;
  int offsetX;
  int offsetY;
  Image[] images;
  public int[] sharedPalette;
  public int[][] palettes;
  public byte[][] pixelData;
  /**
   * Size factor in 8.8 fixed point: 256 draws at full size and 512 at double size.
   */
  int scale = 256;
  boolean flipHorizontal;
  boolean flipVertical;
  boolean scaled;
  public boolean usesSharedPalette;
  /**
   * Holds one flag per frame, or a single flag at index 0 when usesSharedPalette is set; true
   * means 16 or fewer palette entries, packed two pixels per byte.
   */
  public boolean[] is4Bit;
  boolean[] loopSequence = new boolean[0];
  boolean[][] flipXFrames;
  boolean[][] flipYFrames;
  byte[][] imageIndices;
  short[][] durations;
  short[][] frameOffsetX;
  short[][] frameOffsetY;
  /**
   * Sequence tables, all indexed [sequence][frame in sequence] and sized together by
   * allocateSequences and allocateFrames.
   */
  short[][] frameNumbers;
  int sequenceIndex;
  int frameInSequence;
  /**
   * Time carried over within the current frame, in the same units as durations and update's
   * argument.
   */
  int elapsed;
  /**
   * The renderer that draws a scaled sprite's pixels; set by load.
   */
  SpriteRenderer frameRenderer;

  /**
   * Uses a single image, with as many frame columns as whole frames fit across its width.
   */
  public final void setImageGrid(Image image, int frameWidth, int frameHeight)
  {
    allocateImages(1);
    setFrameImage(0, image, frameWidth, image.getWidth() / frameWidth, frameHeight);
  }

  protected final void allocateImages(int size) {
    this.images = new Image[size];
    this.frameWidths = new int[size];
    this.frameHeights = new int[size];
    this.frameColumns = new int[size];
  }

  /** Sets frame image index, cut into frames of frameWidth x frameHeight, columns to a row. */
  protected final void setFrameImage(int index, Image image, int frameWidth, int columns, int frameHeight) {
    // The image also becomes the Sprite superclass's current image, so the image set most recently
    // is shown until setImageIndex changes it.
    setImage(image, frameWidth, frameHeight);
    this.images[index] = image;
    this.frameWidths[index] = frameWidth;
    this.frameHeights[index] = frameHeight;
    this.frameColumns[index] = columns;
    this.imageIndex = index;
  }

  /**
   * In scaled mode only frameIndex is recorded; it picks the pixel data, size and palette that
   * paintSprite uses.
   */
  public final void setFrame(int frameNumber) {
    this.frameIndex = frameNumber;
    if (!this.scaled)
      super.setFrame(frameNumber);
  }

  /**
   * Looked up by imageIndex, not frameIndex.
   */
  public final int getFrameWidth() {
    return this.frameWidths[this.imageIndex];
  }

  public final int getFrameHeight() {
    return this.frameHeights[this.imageIndex];
  }

  /**
   * Draws at the sprite position plus offsetX/offsetY plus the given origin. Scaled sprites are
   * drawn by the renderer inside the intersection of the frame's scaled bounds with the graphics
   * clip; unscaled ones are painted by Sprite after a temporary move.
   */
  public final void paintSprite(SpriteRenderer frameRenderer, Graphics graphics, int x, int y) {
    if (!isVisible())
      return;

    int prevClipX = graphics.getClipX();
    int prevClipY = graphics.getClipY();
    int prevClipWidth = graphics.getClipWidth();
    int prevClipHeight = graphics.getClipHeight();

    int currentX = x + (getX() + this.offsetX);
    int currentY = y + (getY() + this.offsetY);

    if (this.scaled) {
      int frameWidth = this.frameWidths[this.frameIndex];
      int frameHeight = this.frameHeights[this.frameIndex];
      // Example: a 20-pixel-wide frame at scale 384 gives 20 * 384 >> 8 = 30 pixels.
      int scaledWidth = frameWidth * this.scale >> 8;
      int scaledHeight = frameHeight * this.scale >> 8;

      int clipLeft = currentX;
      int clipTop = currentY;
      int clipRight = currentX + scaledWidth;
      int clipBottom = currentY + scaledHeight;

      int maxRight = prevClipX + prevClipWidth;
      int maxBottom = prevClipY + prevClipHeight;

      if (clipLeft < prevClipX) clipLeft = prevClipX;
      if (clipTop < prevClipY) clipTop = prevClipY;
      if (clipRight > maxRight) clipRight = maxRight;
      if (clipBottom > maxBottom) clipBottom = maxBottom;

      // No part of the frame lies inside the clip, so nothing is drawn.
      if ((clipLeft >= clipRight) || (clipTop >= clipBottom))
        return;

      // At 256 the frame needs no scaling, so the plain palette draw is used.
      if (this.scale == 256) {
        // A shared palette has one 4-bit flag and one palette, both at index 0; otherwise both are
        // taken per frame.
        frameRenderer.drawPaletteSprite(graphics, this.pixelData[this.frameIndex],
          this.is4Bit[(this.usesSharedPalette) ? 0 : this.frameIndex], frameWidth, frameHeight,
          (this.usesSharedPalette) ? this.sharedPalette : this.palettes[this.frameIndex],
          currentX, currentY, this.flipHorizontal, this.flipVertical, clipLeft, clipTop, clipRight, clipBottom);
      }
      else
      {
        frameRenderer.drawScaledPaletteSprite(graphics, this.pixelData[this.frameIndex],
          this.is4Bit[((this.usesSharedPalette) ? 0 : this.frameIndex)], frameWidth, frameHeight,
          (this.usesSharedPalette) ? this.sharedPalette : this.palettes[this.frameIndex],
          currentX, currentY, scaledWidth, scaledHeight, this.flipHorizontal, this.flipVertical, clipLeft, clipTop, clipRight, clipBottom);
      }
    }
    else
    {
      // Sprite.paint draws at the sprite's own position, so the sprite is moved to the drawing
      // position for the paint and put back afterwards.
      int originalX = getX();
      int originalY = getY();
      setPosition(currentX, currentY);
      super.paint(graphics);
      setPosition(originalX, originalY);
    }
  }

  public final void setImageIndex(int index) {
    // Scaled sprites draw from pixelData, so only the index is recorded for them.
    if (!this.scaled) {
      int originalX = getX();
      int originalY = getY();
      // The position is read before setImage and restored after it, so switching images does not
      // move the sprite.
      super.setImage(this.images[index], this.frameWidths[index], this.frameHeights[index]);
      setPosition(originalX, originalY);
    }
    this.imageIndex = index;
  }

  protected final void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  protected final void setFlip(boolean flipX, boolean flipY) {
    this.flipHorizontal = flipX;
    this.flipVertical = flipY;

    // Scaled sprites pass the flags to the renderer; unscaled ones map them onto a Sprite
    // transform.
    if (!this.scaled) {
      int originalX = getX();
      int originalY = getY();
      if (flipX) {
        // Mirrored both ways is the half turn.
        setTransform(flipY ? TRANS_ROT180 : TRANS_MIRROR);
      }
      else if (flipY) {
        // A horizontal mirror plus a half turn gives a vertical flip.
        setTransform(TRANS_MIRROR_ROT180);
      }
      else {
        setTransform(TRANS_NONE);
      }
      // setTransform keeps the reference pixel fixed and can shift the sprite, so the saved
      // position is restored.
      setPosition(originalX, originalY);
    }
  }

  // Expands ARGB4444 entries to ARGB8888; the alpha nibble is doubled,
  // the colour nibbles fill only the upper half of each channel.
  protected final int[] convertPalette(int[] palette, short[] palette15bit) {
    // Null input gives null; a non-null palette is written in place and must be at least as long
    // as the input.
    if (palette15bit == null)
      return null;

    if (palette == null)
    {
      palette = new int[palette15bit.length];
    }

    for (int i = 0; i < palette15bit.length; i++) {
      short colorShort = palette15bit[i];
      // Example: 0xF84A becomes 0xFF8040A0; alpha F fills both alpha nibbles, and red 8, green 4
      // and blue A go to the upper nibble of their channels.
      palette[i] = (colorShort & 0xF000) << 16 | (colorShort & 0xF000) << 12 | (colorShort & 0xF00) << 12 | (colorShort & 0xF0) << 8 | (colorShort & 0xF) << 4;
    }

    return palette;
  }

  protected final void setScaled(boolean scaled)
    throws IOException
  {
    this.scaled = scaled;
  }

  /**
   * Reads scaled-mode data: an optional shared palette, then for each frame a width byte, a height
   * byte, its own palette when none is shared, and its pixel bytes. Each palette is a length byte
   * followed by that many 16-bit entries.
   */
  protected final void readData(DataInputStream file)
    throws IOException
  {
    int paletteLength = 0;
    if (this.usesSharedPalette) {
      // A length byte of 0 stands for 256 entries.
      paletteLength = file.readByte() & 0xFF;
      if (paletteLength == 0) {
        paletteLength = 256;
      }

      this.is4Bit = new boolean[] { paletteLength <= 16 };

      // 4-bit palettes also keep each entry at index << 4 so a high nibble can index it directly
      short[] palette15bit = this.is4Bit[0] ? new short[(paletteLength << 4) + 1] : new short[paletteLength];
      // Example: with 16 entries the array holds 257 shorts, and entry 15 is also stored at index
      // 240.
      for (int j = 0; j < paletteLength; j++) {
        palette15bit[j] = file.readShort();
        if (this.is4Bit[0]) {
          palette15bit[(j << 4)] = palette15bit[j];
        }
      }
      this.sharedPalette = convertPalette(null, palette15bit);
    }

    // The frame count is a signed 16-bit value.
    int nbFrames = file.readShort();
    this.pixelData = new byte[nbFrames][];
    if (!this.usesSharedPalette) {
      this.is4Bit = new boolean[nbFrames];
      this.palettes = new int[nbFrames][];
    }
    this.frameWidths = new int[nbFrames];
    this.frameHeights = new int[nbFrames];

    for (int i = 0; i < nbFrames; i++) {
      this.frameWidths[i] = (file.readByte() & 0xFF);
      this.frameHeights[i] = (file.readByte() & 0xFF);

      // with a shared palette the length read above applies to every frame
      if (!this.usesSharedPalette) {
        paletteLength = file.readByte() & 0xFF;
        if (paletteLength == 0) {
          paletteLength = 256;
        }

        this.is4Bit[i] = (paletteLength <= 16);

        short[] palette15bit = this.is4Bit[i] ? new short[(paletteLength << 4) + 1] : new short[paletteLength];
        for (int j = 0; j < paletteLength; j++) {
          palette15bit[j] = file.readShort();
          if (this.is4Bit[i]) {
            palette15bit[(j << 4)] = palette15bit[j];
          }
        }
        this.palettes[i] = convertPalette(null, palette15bit);
      }

      // Two 4-bit pixels fit in each byte, with rows rounded up to whole bytes, so a 7x3 frame
      // takes 3 * 4 = 12 bytes; an 8-bit frame takes width * height bytes.
      if (paletteLength <= 16)
        this.pixelData[i] = new byte[this.frameHeights[i] * ((this.frameWidths[i] + 1) / 2)];
      else {
        this.pixelData[i] = new byte[this.frameWidths[i] * this.frameHeights[i]];
      }

      // readFully throws EOFException if the stream ends before the frame's pixels are complete.
      file.readFully(this.pixelData[i]);
    }
  }

  public final void defineCollisionRectangle(int x, int y, int w, int h)
  {
    super.defineCollisionRectangle(x, y, w, h);
  }

  /**
   * Sprite requires an image, so a 1x1 placeholder is passed; the real images or pixel data are
   * supplied afterwards.
   */
  AnimatedSprite()
  {
    super(Image.createImage(1, 1));
  }

  public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
    super(Image.createImage(1, 1));
    setImageGrid(image, frameWidth, frameHeight);
  }

  /**
   * Reads a sprite description by id in this order: an ignored int, a size-encoding short, the
   * scaled and shared-palette flags, the image table or the scaled pixel data, then the sequence
   * tables. For unscaled sprites the images are loaded only after the stream is closed.
   */
  public static final AnimatedSprite load(SpriteRenderer frameRenderer, int id)
    throws IOException
  {
    InputStream in;
    // Falls back to ResourceLoader's default stream when the named resource cannot be opened.
    if ((in = ResourceLoader.openStream(ResourceLoader.resourceName(id, "sex"))) == null) {
      in = ResourceLoader.openDefaultStream(id);
    }
    DataInputStream file;
    (file = new DataInputStream(in)).readInt();

    AnimatedSprite sprite = new AnimatedSprite();
    sprite.frameRenderer = frameRenderer;

    int columns = 0;
    int[] imageData = null;

    // A value of 4096 selects one unsigned byte for each frame width and height; any other value
    // selects signed shorts.
    short sizeEncoding = file.readShort();

    boolean scaled = file.readBoolean();
    sprite.setScaled(scaled);

    sprite.usesSharedPalette = file.readBoolean();

    int nbImages;
    if (!scaled) {
      // Each image entry becomes one frame image; columns holds the image count for the loading
      // loop below.
      columns = nbImages = file.readByte() & 0xFF;
      imageData = new int[nbImages * 3];

      sprite.allocateImages(nbImages);
      // per image: image id, frame width, frame height
      for (int i = 0; i < nbImages; i++) {
        imageData[(i * 3 + 0)] = (file.readByte() & 0xFF);
        imageData[(i * 3 + 1)] = (sizeEncoding == 4096 ? file.readByte() & 0xFF : file.readShort());
        imageData[(i * 3 + 2)] = (sizeEncoding == 4096 ? file.readByte() & 0xFF : file.readShort());
      }
    }
    else {
      sprite.readData(file);
    }

    int nbSequences = file.readByte() & 0xFF;

    sprite.allocateSequences(nbSequences);
    for (int i = 0; i < nbSequences; i++) {
      sprite.loopSequence[i] = file.readBoolean();

      int nbFrames = file.readByte() & 0xFF;
      sprite.allocateFrames(i, nbFrames);
      for (int j = 0; j < nbFrames; j++) {
        // Image indices are stored as signed bytes and masked back to 0-255 in update.
        sprite.imageIndices[i][j] = file.readByte();
        sprite.frameNumbers[i][j] = ((short)(file.readByte() & 0xFF));
        sprite.frameOffsetX[i][j] = file.readShort();
        sprite.frameOffsetY[i][j] = file.readShort();
        sprite.durations[i][j] = file.readShort();

        sprite.flipXFrames[i][j] = file.readBoolean();
        sprite.flipYFrames[i][j] = file.readBoolean();
      }
    }
    file.close();

    System.gc();

    if (!scaled) {
      for (int i = 0; i < columns; i++) {
        Image image = ResourceLoader.loadImage(imageData[(i * 3 + 0)]);
        int frameWidth = imageData[(i * 3 + 1)];
        // Each image's frame columns are its width divided by the frame width; for example, a
        // 96-pixel image with 32-pixel frames has 3.
        sprite.setFrameImage(i, image, frameWidth, image.getWidth() / frameWidth, imageData[(i * 3 + 2)]);
      }
    }

    if (nbSequences > 0) {
      // Applies the first frame of sequence 0, so the sprite can be drawn right after loading.
      sprite.update(0L);
    }

    return sprite;
  }

  /**
   * Must run before allocateFrames, which fills one row of each table.
   */
  final void allocateSequences(int nbSequences)
  {
    this.loopSequence = new boolean[nbSequences];
    this.imageIndices = new byte[nbSequences][];
    this.frameNumbers = new short[nbSequences][];
    this.frameOffsetX = new short[nbSequences][];
    this.frameOffsetY = new short[nbSequences][];
    this.durations = new short[nbSequences][];
    this.flipXFrames = new boolean[nbSequences][];
    this.flipYFrames = new boolean[nbSequences][];
  }

  final void allocateFrames(int sequence, int nbFrames) {
    this.imageIndices[sequence] = new byte[nbFrames];
    this.frameNumbers[sequence] = new short[nbFrames];
    this.frameOffsetX[sequence] = new short[nbFrames];
    this.frameOffsetY[sequence] = new short[nbFrames];
    this.durations[sequence] = new short[nbFrames];
    this.flipXFrames[sequence] = new boolean[nbFrames];
    this.flipYFrames[sequence] = new boolean[nbFrames];
  }

  /**
   * Advances the current sequence by t and applies the resulting frame's image, frame number,
   * offset and flips; does nothing when no sequences were loaded.
   */
  public final void update(long t) {
    if (this.imageIndices == null)
      return;

    // Elapsed time can cross several frames in one call; each loop consumes one frame's duration.
    // A run of zero durations as long as the sequence (all of a looping one, or a held last
    // frame) consumes nothing, so it ends the loop.
    int zeroRun = 0;
    // Example: in a looping sequence with durations 100 and 50, elapsed 0 and t 170, the first
    // pass leaves 70 on frame 1, the second leaves 20 and wraps to frame 0, and 20 < 100 stops the
    // loop.
    for (this.elapsed = ((int)(this.elapsed + t)); this.elapsed >= this.durations[this.sequenceIndex][this.frameInSequence] && zeroRun < this.frameNumbers[this.sequenceIndex].length; ) {
      zeroRun = this.durations[this.sequenceIndex][this.frameInSequence] == 0 ? zeroRun + 1 : 0;
      this.elapsed -= this.durations[this.sequenceIndex][this.frameInSequence];

      this.frameInSequence += 1;
      if (this.frameInSequence == this.frameNumbers[this.sequenceIndex].length)
        if (this.loopSequence[this.sequenceIndex])
          this.frameInSequence %= this.frameNumbers[this.sequenceIndex].length;
        else {
          // A non-looping sequence stays on its last frame; later passes keep subtracting that
          // frame's duration until elapsed drops below it.
          this.frameInSequence -= 1;
        }
    }
    // The mask turns the signed byte back into a 0-255 image index.
    setImageIndex(this.imageIndices[this.sequenceIndex][this.frameInSequence] & 0xFF);

    setFrame(this.frameNumbers[this.sequenceIndex][this.frameInSequence]);

    setOffset(this.frameOffsetX[this.sequenceIndex][this.frameInSequence], this.frameOffsetY[this.sequenceIndex][this.frameInSequence]);

    setFlip(this.flipXFrames[this.sequenceIndex][this.frameInSequence], this.flipYFrames[this.sequenceIndex][this.frameInSequence]);
  }

  public final void draw(Graphics graphics)
  {
    paintSprite(this.frameRenderer, graphics, 0, 0);
  }

  public final void drawAt(Graphics graphics, int x, int y) {
    paintSprite(this.frameRenderer, graphics, x, y);
  }

  /**
   * Restarts at frame 0 with no carried time and applies that frame at once.
   */
  public final void startSequence(int sequenceIndex) {
    this.sequenceIndex = sequenceIndex;
    this.elapsed = (this.frameInSequence = 0);
    update(0L);
  }

  /**
   * Always false for a looping sequence; true once a non-looping one reaches its last frame.
   */
  public final boolean isSequenceEnd() {
    return (!this.loopSequence[this.sequenceIndex]) && (this.frameInSequence == this.frameNumbers[this.sequenceIndex].length - 1);
  }
}
