import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   int pageIndex;
   public ResourceLoader gameData;
   private Graphics backBuffer;
   public int[] keyBuffer;
   public int bufferWidth;
   public int cursorX;
   public int viewOffsetX;
   public int cursorY;
   protected boolean active = true;
   int offsetX;
   int offsetY;
   private Thread gameThread;
   private long lastTickTime;
   protected long elapsedMillis;
   boolean fadeActive;
   boolean hidden;
   boolean dirty;
   boolean bossFlag;
   boolean showMenu;
   private int keyState;
   /**
    * Entry n holds 2 to the power n, for n from 0 to 25.
    */
   private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
         131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   /**
    * The first entries are the MIDP key codes for the digit keys 0 to 9, '*' and '#'. Some codes
    * appear more than once, so a lookup by code finds only the first matching index.
    */
   private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
         35, 0};
   long heldKeys;
   long releasedKeys;
   long pressedKeys;
   private int pendingKey;
   private int[] buffer;
   private int cheatCount;
   public int cheatIndex;
   protected int screenState;
   public Image overlayImage;
   public Image splashImage;
   boolean imagesLoaded;
   // PNG skeleton: signature, IHDR, IEND and tRNS chunk headers
   static final byte[] iconPngData = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
         3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
         102};
   /**
    * This array is index-parallel with audioMimeTypes for the first six entries. "bin" at index 6
    * has no MIME type, so reading audioMimeTypes at that index would go out of bounds.
    */
   static final String[] MEDIA_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   static final String[] audioMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
   private Player[] players;
   private InputStream[] streams;
   private int[] soundIds;
   private short[] soundLengths;
   private short[] soundPriorities;
   private boolean[] soundFlags;
   private int currentSound;
   private int soundVolume;
   private int pendingSound;
   private int soundState;
   private int soundRepeat;
   public int[] frameTable;
   public int cursorX2;
   public int cursorY2;
   public int[] rowValues;
   public int[] columnValues;
   public int comboCount;
   public int[] scoreValues;
   public int[] bonusValues;
   private static boolean keysLocked = false;
   private Image backBuffer2;
   private static boolean exitRequested = false;
   private static boolean soundEnabled;
   private static boolean musicEnabled;
   private static boolean vibrationOn;
   private static boolean paused;
   private static boolean[] keyPressed = {false, false, false, false};
   private static boolean gameOver;
   private static boolean confirmed;
   private static int menuIndex;
   private static int maxAttempts = 10;
   private static boolean firstLoad = true;
   private static final int[] playerOrder = {0, 1, 2, 3};
   private static int roundCount;
   private static Sprite[] markers;
   private static int selectedSlot = 0;
   private static int difficulty = 1;
   private static int boardX;
   private static int boardY;
   /**
    * This holds one x,y pair for each of the four players. The other per-player arrays below also
    * assume four players.
    */
   private static int[][] playerPositions = new int[4][2];
   private static int frameCount = 0;
   private static Image bgImage;
   private static int bgOffset;
   private static int scrollY;
   private static int[] columnX = new int[3];
   private static int[] columnY = new int[3];
   private static int[][] playerStats = new int[4][3];
   private static int[] comboTable = new int[4];
   private static int helpLines = 1;
   private static Image panelImage;
   private static int panelX;
   private static int panelY;
   private static Image ringImage;
   private static int ringFrame;
   private static int ringX;
   private static int ringY;
   private static boolean soundOn = true;
   private static final int[] trailX = new int[50];
   private static final int[] trailY = new int[50];
   private static int trailLength;
   private static int trailHead = 0;
   private static int trailTail = 0;
   private static int trailTimer;
   private static final int[] stepOffsets = {5, 6, 0, 0};
   private static int animTime;
   private static Image sheetImage;
   private static int sheetX;
   private static int sheetY;
   private static Image iconImage;
   private static Font smallFont;
   private static Font largeFont;
   private static int lastKey = -1;
   private static int lastIndex = -1;
   private static int cursorPosX;
   private static int cursorPosY;
   private static int cursorFrame;
   private static int pendingIndex = -1;
   private static int dialogX;
   private static int dialogY;
   private static boolean reverseOrder = false;
   private static int bannerPhase = 0;
   private static int blinkStep;
   public static int newFlag;
   private static int chainLength;
   private static int chainTimer = 0;
   private static int markerX;
   private static int markerY;
   private static boolean chainActive = false;
   private static int hitCount = 0;
   private static int accumulatedScore = 0;
   private static boolean aiming;
   private static boolean hasTimer;
   private static int aimStep;
   private static int gearIndex;
   private static int phase;
   private static long fpsWindowStart;
   private static boolean cleared = false;
   private static final int[] slotCounts = new int[5];
   private static boolean shouldClose;
   private static long pausedAccum;
   private static long pauseEnd;
   private static int slotCount;
   private static Image cannonImage;
   private static Image exitImage;
   private static int screenId = 0;
   private Sprite[] screens;
   private static int colorPhase;
   private static int[] gradientColors = {2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
   private static int colorStep = 0;
   /**
    * The cycle length is 6 colours times 4, which is 24 steps.
    */
   private static final int colorCycleSteps = gradientColors.length * 4;
   private static int colorIndex;
   /**
    * The red, green and blue step arrays hold one entry per gradient colour, so they must change
    * size along with gradientColors.
    */
   private static int[] redSteps = new int[gradientColors.length];
   private static int[] greenSteps = new int[gradientColors.length];
   private static int[] blueSteps = new int[gradientColors.length];
   private static String[] labels;
   private static int textIndex;
   private static int textScroll;
   private static int textX;
   private static int textY;
   private static int textTimer = 0;
   private static boolean flashing = false;
   private static int flashTimer;
   private static boolean needsDraw;
   private static Image cornerImage;
   private static int opacity = 100;
   private static TileMap infoPanel;
   private static Image mapImage;
   private static int mapX;
   private static int mapY;
   public static byte[] mapData;
   private static Image[] backdrops = new Image[4];
   private static int areaCols;
   private static int areaRows;
   private static int areaX = 16;
   private static int areaY = 96;
   private static Sprite[] rankPanels;
   private static Image farBackground;
   private static Image nearBackground;
   private static Sprite[] hearts;
   private static int[] progress = new int[5];
   private static boolean[] roundDone = new boolean[5];
   private static Image bombImage;
   private static Image backgroundImage;
   private static Image[][] animFrames = new Image[2][3];
   private static int animFrame;
   private static Image[] cannonImages = new Image[3];
   private static int cannonFrame;
   private static boolean blinkOn;
   private static int groundY = 295;
   private static AnimatedSprite[] actors;
   private static int actorX;
   private static int actorY;
   private static Image effectImage;
   private static Image effectImageAlt;
   private static String playerName;
   private static String descText;
   public static int[][] bestScores = new int[4][5];
   public static int[][] bestTimes = new int[4][5];
   private static Vector[] pendingMoves = new Vector[4];
   private static Vector[] slotX = new Vector[4];
   private static Vector[] slotY = new Vector[4];
   private static Vector[] eventQueues = new Vector[4];
   private static Vector[] effectQueues = new Vector[4];
   private static Vector[] scoreQueues = new Vector[4];
   private static Vector[] bonusQueues = new Vector[4];
   private static int[] playerScores = new int[4];
   private static int[] playerLives = new int[4];
   private static int[] playerBombs = new int[4];
   private static int[] playerSpeeds = new int[4];
   private static int[] playerStates = new int[4];
   private static int[][] hitCounts = new int[4][4];
   private static int[][] missCounts = new int[4][4];
   private static boolean[] playerActive = new boolean[4];
   private static Image ammoImage;
   private static int ammoX;
   private static int ammoY;
   private static int[] touchX = new int[2];
   private static int[] touchY = new int[2];
   private static Image[] tileImages = new Image[15];
   private static int[] itemX = new int[12];
   private static int[] itemY = new int[12];
   private static int[] itemType = new int[12];
   private static int[] dirOrder = {2, 1, 0, 3};
   private static int[] pathX = new int[14];
   private static int[] pathY = new int[14];
   private static int[] tierOffsets = new int[11];
   private static int[] tierValues = new int[11];
   private static Image[] iconImages = new Image[4];
   private static Image arrowImage;
   private static int[] arrowX = new int[4];
   private static int[] arrowY = new int[4];
   private static int arrowFrame;
   private static int arrowBaseY;
   private static int[] menuSizes = {4, 6, 8, 10};
   private static int menuFrame;
   private static int menuCount;
   private static int[] frameSequence = new int[25];
   private static int frameSequenceIndex;
   private static Image animImage;
   private static AnimatedSprite ringSprite;
   private static int focusX;
   private static int focusY;
   private static int focusZ;
   private static int fallSpeed = 30;
   private static int jumpTimer;
   private static int landingTimer;
   private static int[] curveTable = new int[11];
   private static int[] cellOffsetX = new int[12];
   private static int[] cellOffsetY = new int[12];
   private static int shakeTimer;
   private static int laserTimer = 0;
   private static int laserX;
   private static int laserWidth;
   private static int[] highlightLight = new int[5];
   private static int[] highlightDark = new int[5];
   private static int highlightStep = 0;
   private static Image hintImage;
   private static Image titleImage;
   private static Image footerImage;
   private static int introTimer;
   private static int introFade;
   private static int headerTimer;
   private static int headerX;
   private static int scrollSpeed;
   private static int scrollDir;
   private static int blinkTimer;
   private static int blinkFrame;
   private static int shakeOffset;
   private static int iconFrame;
   private static int burnTimer;
   private static int[] barColors = new int[10];
   private static int[] scoreSteps = new int[9];
   private static int[] scoreTargets = new int[9];
   private static int[] bonusTable = new int[5];
   private static int frameIndex = 4;
   private static int frameOffset;
   private static int[] spellX;
   private static int[] spellY;
   private static int spellTimer;
   private static AnimatedSprite cursorSprite;
   private static boolean inputLocked = false;
   private static int bossTimer = 150;
   private static int bossPhase = 0;
   private static int[][] levelRows = new int[4][];
   private static int levelIndex;
   private static Image dragonLifeBar;
   private static Image dragonLifeBarBg;
   private static AnimatedSprite actorSprite;
   private static int dragonArmor;
   private static int[] collectibleX = new int[12];
   private static int[] collectibleY = new int[12];
   private static boolean pauseable;
   private static int pauseOffset;
   private static int borderHeight;
   private static boolean switched;
   private static int buttonState;
   private static int[] menuX = new int[4];
   private static int[] menuY = new int[4];
   private static int loadTimer;
   private static boolean loadDone;
   private static int bonusCount = 0;
   private static int bonusMultiplier;
   private static Image buttonImage;
   private static int buttonX;
   private static int buttonY;
   private static Image cardImage;
   private static Image cardBackImage;
   private static Image glowImage;
   private static int cardCount = 0;
   private static int cardHeight;
   private static int[] cardValues = new int[4];
   private static int[] sparkX = new int[8];
   private static int[] sparkY = new int[8];
   private static int sparkCount;
   private static int sparkTimer;
   private static int[] lapCounts = new int[4];
   private static int budgetDisplay;
   private static int lastBudgetDisplay;
   private static int[] rankOrder = new int[4];
   private static int rankTimer;
   private static int[] sortOrder = new int[4];
   private static boolean sorted;
   private static int[] barOffset = new int[4];
   private static int[] barLength = new int[4];
   private static int[][] roundScores = new int[4][5];
   private static int[][] roundTimes = new int[4][5];
   private static int[] roundBonus = new int[5];
   private static boolean[] finished = new boolean[4];
   private static int[][] matchResults = new int[4][4];
   private static int resultIndex;
   private static boolean resultShown;
   private static boolean soundPlaying;
   private static boolean lastPressed;
   private static int selectedPlayers;
   private static int bossActive;
   private static int bossId;
   private static int lastResult;
   public static int frameCounterTotal;
   private AnimatedSprite hintSprite;
   private Image loadingImage;
   private Image logoImage;
   private boolean firstFrame;
   static byte[] dataBuffer;
   private boolean initialized;
   public static boolean[] stageUnlocked;
   public static boolean[] stageCleared;
   public static long[] stageBestTimes;
   public static long[] stageStartTimes;
   public static long[] stageEndTimes;
   public static int[] itemIds;
   public static int[] itemCounts;
   public static int[] itemPrices;
   public static int[] itemOwned;
   public static int[] itemLevels;
   public static int[] itemSlots;
   public static int[] itemX2;
   public static int[] itemY2;
   public static int[] itemFlags;
   public static Font[] fonts;
   public static String[][] textLines;
   private static int textLineCount;
   private static String errorCode;
   private static String separator;
   private static String inputText = "";
   private static String defaultName;
   private static boolean debugMode;
   private static int inputMode;
   private static int highScore;
   private static int[] savedScores;
   private static int[] savedLevels;

   /**
    * The logical size is fixed at 240 x 320 whatever the device reports. Drawing and the viewport
    * set in startCanvas assume this size.
    */
   public final int getHeight() {
      return 320;
   }

   public final int getWidth() {
      return 240;
   }

   /**
    * Full-screen mode is set before the Graphics is taken, so the back buffer covers the
    * full-screen canvas.
    */
   protected final void startCanvas() {
      this.setFullScreenMode(true);
      this.setViewport(0, 0, 240, 320);
      this.backBuffer = this.getGraphics();
   }

   public final void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   /**
    * If rendering or flushing throws, the frame is dropped and the Graphics is fetched again, so
    * later frames draw through a fresh context.
    */
   public final void flushFrame() {
      try {
         this.renderFrame(this.backBuffer, this.pageIndex);
         this.flushGraphics();
      } catch (Exception e) {
         this.backBuffer = this.getGraphics();
      }

   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
   }

   /**
    * bufferWidth holds the width and cursorX holds the height. A size change drops keyBuffer so
    * the next draw reallocates it at the new size, while moving the origin alone keeps the
    * existing pixels.
    */
   public final void setViewport(int viewOffsetX, int cursorY, int width, int height) {
      this.viewOffsetX = viewOffsetX;
      this.cursorY = cursorY;
      if (width != this.bufferWidth || height != this.cursorX) {
         this.keyBuffer = null;
      }

      this.bufferWidth = width;
      this.cursorX = height;
   }

   protected final void ensureBuffer() {
      if (this.keyBuffer == null) {
         // One row more than the height is allocated. At 240 x 320 this is 240 * 321 = 77040 ints.
         this.keyBuffer = new int[this.bufferWidth * (this.cursorX + 1)];
      }

   }

   // Draws palette-indexed pixels into the pixel buffer; packed data holds two 4-bit pixels per byte.
   public final void drawPaletteSprite(Graphics graphics, byte[] pixels, boolean packed, int width, int height, int[] palette, int x, int y, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      // Palette entries equal to 0 are skipped, so a colour value of 0 acts as transparent and can
      // never be drawn, even as opaque black. Unpacked pixel bytes index the palette directly and
      // must be 0..127, because Java bytes are signed.
      int srcRow = 0;
      int srcCol = 0;
      int fullWidth = width;
      int fullHeight = height;
      int screenX = x + graphics.getTranslateX();
      int screenY = y + graphics.getTranslateY();
      int destX = screenX - this.viewOffsetX;
      int destY = screenY - this.cursorY;
      int left = clipLeft - this.viewOffsetX;
      int top = clipTop - this.cursorY;
      int right = clipRight - this.viewOffsetX;
      int bottom = clipBottom - this.cursorY;
      if (left < 0) {
         left = 0;
      }

      if (right > this.bufferWidth) {
         right = this.bufferWidth;
      }

      if (top < 0) {
         top = 0;
      }

      if (bottom > this.cursorX) {
         bottom = this.cursorX;
      }

      // Clipping trims the sprite against the clip rectangle and skips the hidden source rows. For
      // example, destY = -5, top = 0 and height 20 leave height 15, srcRow 5 and destY 0. Fully
      // clipped sprites return before the buffer is touched.
      if (destY < top) {
         if ((height += destY - top) <= 0) {
            return;
         }

         srcRow = -(destY - top);
         destY = top;
      }

      if (destY + height > bottom && (height = bottom - destY) <= 0) {
         return;
      }

      if (destX < left) {
         if ((width += destX - left) <= 0) {
            return;
         }

         srcCol = -(destX - left);
         destX = left;
      }

      if (destX + width > right && (width = right - destX) <= 0) {
         return;
      }

      // bufferWidth is the row stride of keyBuffer, so dest is a row-major index into it.
      int dest = destY * this.bufferWidth + destX;
      int destSkip = this.bufferWidth - width;
      this.ensureBuffer();
      if (flipY) {
         srcRow = fullHeight - 1 - srcRow;
      }

      if (flipX) {
         srcCol = fullWidth - 1 - srcCol;
      }

      if (packed) {
         // a row may start or end on the odd half of a byte
         boolean leadingHalf = (srcCol & 1) == 1;
         boolean trailingHalf = (srcCol + width & 1) == 1;
         // Rows are padded to whole bytes. For example, fullWidth 7 gives 4 bytes per row.
         int rowBytes = fullWidth + 1 >> 1;
         int pairCount;
         int srcSkip;
         if (!flipX) {
            // For example, srcCol 3 and width 6 give (1 + 6 + 1) >> 1 = 4 bytes touched. Both half
            // flags are set, so 2 full bytes remain: 1 + 4 + 1 = 6 pixels.
            pairCount = (srcCol & 1) + width + 1 >> 1;
            if (!flipY) {
               // After a row, src has moved forward pairCount bytes. The skip lands at the same
               // column of the next row, or of the previous row when flipY walks upward.
               srcSkip = rowBytes - pairCount;
            } else {
               srcSkip = -rowBytes - pairCount;
            }
         } else {
            // With flipX the row is read right to left, so the nibble order swaps. A lone half at
            // one end becomes a lone half at the other, which is why both flags are inverted.
            pairCount = 1 - (srcCol & 1) + width + 1 >> 1;
            srcSkip = rowBytes + pairCount;
            leadingHalf = !leadingHalf;
            trailingHalf = !trailingHalf;
         }

         // src addresses a byte, and srcCol >> 1 is the byte holding srcCol.
         int src = srcRow * rowBytes + (srcCol >> 1);
         if (leadingHalf) {
            --pairCount;
         }

         if (trailingHalf) {
            --pairCount;
         }

         if (!flipX) {
            for (int row = height; row > 0; --row) {
               int color;
               if (leadingHalf) {
                  if ((color = palette[pixels[src++] & 0xf]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
               }

               for (int pair = pairCount; pair > 0; --pair) {
                  byte twoPixels = pixels[src++];
                  // A high-nibble pixel reads palette[n * 16] and a low-nibble pixel reads
                  // palette[n]. A palette for packed data therefore needs entries at both
                  // positions, which means at least 241 entries if high nibbles reach 15.
                  if ((color = palette[twoPixels & 0xf0]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
                  if ((color = palette[twoPixels & 0xf]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
               }

               if (trailingHalf) {
                  if ((color = palette[pixels[src++] & 0xf0]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
               }

               // destSkip moves dest from the end of the drawn span to the same column on the next
               // buffer row.
               dest += destSkip;
               src += srcSkip;
            }
         } else {
            for (int row = height; row > 0; --row) {
               int color;
               if (leadingHalf) {
                  if ((color = palette[pixels[src--] & 0xf0]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
               }

               for (int pair = pairCount; pair > 0; --pair) {
                  byte twoPixels = pixels[src--];
                  if ((color = palette[twoPixels & 0xf]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
                  if ((color = palette[twoPixels & 0xf0]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
               }

               if (trailingHalf) {
                  if ((color = palette[pixels[src--] & 0xf]) != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
               }

               dest += destSkip;
               src += srcSkip;
            }
         }

         return;
      }

      int srcSkip;
      if (!flipX) {
         if (!flipY) {
            // An unpacked row advances src by width, so the skip is the rest of the source row.
            // Under flipY it goes back a full row plus the width just read.
            srcSkip = fullWidth - width;
         } else {
            srcSkip = -fullWidth - width;
         }
      } else {
         srcSkip = fullWidth + width;
      }

      int src = srcRow * fullWidth + srcCol;
      if (!flipX) {
         for (int row = height; row > 0; --row) {
            for (int col = width; col > 0; --col) {
               int color;
               if ((color = palette[pixels[src++]]) != 0) {
                  this.keyBuffer[dest] = color;
               }

               ++dest;
            }

            dest += destSkip;
            src += srcSkip;
         }

         return;
      }

      for (int row = height; row > 0; --row) {
         for (int col = width; col > 0; --col) {
            int color;
            if ((color = palette[pixels[src--]]) != 0) {
               this.keyBuffer[dest] = color;
            }

            ++dest;
         }

         dest += destSkip;
         src += srcSkip;
      }
   }

   // Scaled variant of drawPaletteSprite; source coordinates are 16.16 fixed point.
   public final void drawScaledPaletteSprite(Graphics graphics, byte[] pixels, boolean packed, int width, int height, int[] palette, int x, int y, int scaledWidth, int scaledHeight, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      int srcY = 0;
      int srcX = 0;
      // A zero target width or height draws nothing. This check also keeps the divisions below
      // from dividing by zero.
      if (scaledWidth != 0 && scaledHeight != 0) {
         // Steps are 16.16 fixed point. For example, height 16 drawn at 32 gives 32768, which is
         // half a source row per output row. Sizes of 32768 or more overflow this product.
         int stepY = height * 65536 / scaledHeight;
         int stepX = width * 65536 / scaledWidth;
         int screenX = x + graphics.getTranslateX();
         int screenY = y + graphics.getTranslateY();
         int destX = screenX - this.viewOffsetX;
         int destY = screenY - this.cursorY;
         int left = clipLeft - this.viewOffsetX;
         int top = clipTop - this.cursorY;
         int right = clipRight - this.viewOffsetX;
         int bottom = clipBottom - this.cursorY;
         if (left < 0) {
            left = 0;
         }

         if (right > this.bufferWidth) {
            right = this.bufferWidth;
         }

         if (top < 0) {
            top = 0;
         }

         if (bottom > this.cursorX) {
            bottom = this.cursorX;
         }

         if (destY < top) {
            if ((scaledHeight += destY - top) <= 0) {
               return;
            }

            // Clipped output rows advance the source position by that many fixed-point steps, so
            // scaling stays aligned with the visible part.
            srcY = 0 + (top - destY) * stepY;
            destY = top;
         }

         if (destY + scaledHeight > bottom && (scaledHeight = bottom - destY) <= 0) {
            return;
         }

         if (destX < left) {
            if ((scaledWidth += destX - left) <= 0) {
               return;
            }

            srcX = 0 + (left - destX) * stepX;
            destX = left;
         }

         if (destX + scaledWidth > right && (scaledWidth = right - destX) <= 0) {
            return;
         }

         int dest = destY * this.bufferWidth + destX;
         int destSkip = this.bufferWidth - scaledWidth;
         if (flipX) {
            // Starting at the last fraction of the last column makes the negative step walk back
            // through the same source samples.
            srcX = (width - 1 << 16) + 65535 - srcX;
            stepX = -stepX;
         } else if (flipY) {
            srcY = (height - 1 << 16) + 65535 - srcY;
            stepY = -stepY;
         }

         this.ensureBuffer();
         if (packed) {
            int rowBytes = width + 1 >> 1;
            for (int row = scaledHeight; row > 0; --row) {
               int rowStart = (srcY >> 16) * rowBytes;
               int sampleX = srcX;
               for (int col = scaledWidth; col > 0; --col) {
                  int color;
                  // Bit 16 of the fixed-point x is the pixel's parity, and sampleX >> 17 is its
                  // byte. Even pixels take the high nibble and odd pixels the low.
                  if ((sampleX & 0x10000) == 0) {
                     color = palette[pixels[rowStart + (sampleX >> 17)] & 0xf0];
                  } else {
                     color = palette[pixels[rowStart + (sampleX >> 17)] & 0xf];
                  }

                  if (color != 0) {
                     this.keyBuffer[dest] = color;
                  }

                  ++dest;
                  sampleX += stepX;
               }

               srcY += stepY;
               dest += destSkip;
            }

            return;
         }

         for (int row = scaledHeight; row > 0; --row) {
            int rowStart = (srcY >> 16) * width;
            int sampleX = srcX;
            for (int col = scaledWidth; col > 0; --col) {
               int color;
               if ((color = palette[pixels[rowStart + (sampleX >> 16)]]) != 0) {
                  this.keyBuffer[dest] = color;
               }

               ++dest;
               sampleX += stepX;
            }

            srcY += stepY;
            dest += destSkip;
         }

         return;
      }
   }

   public final void vibrate2(long duration) {
      try {
         if (this.gameData.vibrationEnabled) {
            // The long duration is narrowed to int. Failures are ignored, and nothing vibrates
            // unless gameData.vibrationEnabled is set.
            Display.getDisplay(this.gameData).vibrate((int)duration);
         }
      } catch (Exception e) {
      }
   }

   public final Image createPackedImage(int width, int height, int format, byte[] data, int dataOffset, byte[] palette, int paletteOffset, int paletteSize) {
      return decodePackedImage(width, height, format, data, dataOffset, palette, paletteOffset, paletteSize);
   }

   protected final void initGame() {
      this.startCanvas();
      ResourceLoader.setMode(1);
      this.cheatCount = 0;
      // Ten slots are allocated and seven are filled, so cheatCount ends at 7 with three slots
      // unused.
      this.buffer = new int[10];
      this.buffer[this.cheatCount++] = 1193046;
      this.buffer[this.cheatCount++] = 4548489;
      this.buffer[this.cheatCount++] = 7901475;
      this.buffer[this.cheatCount++] = 6636321;
      this.buffer[this.cheatCount++] = 9991764;
      this.buffer[this.cheatCount++] = 3283335;
      this.buffer[this.cheatCount++] = 1122867;
   }

   final void startThread() {
      // A second call while a thread reference is held does nothing. Only after stopThread clears
      // the reference can a new thread be started.
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         // Priority 1 is Thread.MIN_PRIORITY, the lowest.
         this.gameThread.setPriority(1);
         this.gameThread.start();
      }

   }

   public final void stopThread() {
      // Only the reference is cleared here. The running thread is not interrupted by this method.
      this.gameThread = null;
   }
}
