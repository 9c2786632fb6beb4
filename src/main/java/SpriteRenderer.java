import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The game canvas: runs the game loop, the menus, the four events with their results sequence, the
 * intro screen and the cycling ring background, and draws the board, gauges, player cards and
 * overlays. The page word pageIndex is tested by nibbles: bits 12-15 (pageIndex & 0xF000) and bits
 * 28-31 (pageIndex & 0xF0000000). Nearly all game state is static, so it is shared by every
 * instance and survives from one round to the next.
 */
public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   int pageIndex;
   public ResourceLoader gameData;
   // ---- Drawing / sprite state ----
   private Graphics backBuffer;
   public int[] pixelBuffer;
   public int bufferWidth;
   public int bufferHeight;
   public int viewOffsetX;
   public int viewOffsetY;
   protected boolean active = true;
   int savedGameSubIndex;
   int previousPageIndex;
   // ---- Thread / timing ----
   private Thread gameThread;
   private long lastTickTime;
   protected long elapsedMillis;
   // ---- Boolean scene flags ----
   boolean paused;
   boolean suspendCheckPending;
   boolean hidden;
   boolean newGameRequested;
   boolean idleStartRequested;
   boolean softKeysEnabled;
   private int loadStage;
   /**
    * Entry n holds 2 to the power n, for n from 0 to 25: the same 26 entries as keyCodes.
    */
   private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
         131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   /**
    * The first twelve are the MIDP codes for keys 0 to 9, '*' and '#' (48-57, 42 and 35). The
    * index of each key code is its bit in heldKeys/releasedKeys/pressedKeys; a code listed more
    * than once sets each of its bits.
    */
   private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
         35, 0};
   long heldKeys;
   long releasedKeys;
   long pressedKeys;
   // ---- Cheat buffer / flags ----
   private int cheatDigits;
   private int[] cheatCodes;
   private int cheatCount;
   public int cheatFlags;
   // Loading progress in percent, also passed to the message screen
   protected int loadProgress;
   // ---- Graphics ----
   public Image splashImage;
   public Image background;
   boolean imagesLoaded;
   // PNG skeleton: signature, IHDR, IEND and tRNS chunk headers
   static final byte[] pngHead = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
         3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
         102};
   /**
    * This array is index-parallel with audioMimeTypes for the first six entries. "bin" at index 6
    * has no MIME type, so reading audioMimeTypes at that index would go out of bounds.
    */
   static final String[] MEDIA_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   static final String[] audioMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
   private Player[] players;
   //all sound things
   private InputStream[] streams;
   private int[] slotMediaTypes;
   private short[] slotSoundIds;
   private short[] slotPlayCounts;
   private boolean[] slotHasLimit;
   private int currentSoundId;
   private int soundVolume;
   private int prefetchedCount;
   private int cachedBytes;
   private int loopsLeft;
   public int[] menuEntries;
   public int screenId;
   public int menuSelection;
   public int[] screenStack;
   public int[] stackSelections;
   public int stackDepth;
   public int[] commandQueue;
   public int[] menuTable;
   private static boolean locksDisabled = false;
   private Image boardSnapshot;
   private static boolean boardSnapshotOnly = false;
   private static boolean skipScoreStore;
   private static boolean retryRequested;
   private static boolean highScoreSaved;
   private static boolean hintsEnabled;
   private static boolean[] hintsPending = {false, false, false, false};
   private static boolean levelReady;
   private static boolean replayExitPending;
   private static int musicCheckTicks;
   private static int musicCheckInterval = 10;
   private static boolean firstLoad = true;
   private static final int[] stageOrder = {0, 1, 2, 3};
   private static int animTime;
   private static Sprite[] screens;
   private static int currentPlayer = 0;
   private static int playerCount = 1;
   private static int eventWinner;
   private static int activePlayer;
   /**
    * This holds one x,y pair for each of the four players. The other per-player arrays below also
    * assume four players.
    */
   private static int[][] rankTable = new int[4][2];
   private static int selectedIndex = 0;
   private static Image badgeStrip;
   private static int badgeFrameWidth;
   private static int badgeHeight;
   private static int[] badgeX = new int[3];
   private static int[] badgeY = new int[3];
   /**
    * Indexed [player][zone], with 4 players and 3 track zones.
    */
   private static int[][] missCounts = new int[4][3];
   private static int[] bonusPercents = new int[4];
   private static int bonusStep = 1;
   private static Image dialImage;
   // gauge background
   private static int dialWidth;
   private static int dialHeight;
   private static Image dialCapImage;
   private static int angleValue;
   private static int gaugeValue;
   private static int bonusTimeLeft;
   private static boolean carouselMenus = true;
   /**
    * Lookup tables of 50 entries. itemTextIds values are passed to getString as text indices; itemIcons
    * values are used as icon cells in iconSheet.
    */
   private static final int[] itemTextIds = new int[50];
   private static final int[] itemIcons = new int[50];
   private static int menuBoxHeight;
   private static int menuScroll = 0;
   private static int menuTextHeight = 0;
   private static int scrollSpeed;
   /**
    * Vertical offset of the trophy image for each level, used with achievementLevels values 0 to 3.
    */
   private static final int[] trophyOffsetY = {5, 6, 0, 0};
   private static int menuInitScreen;
   private static Image iconSheet;
   private static int cardWidth;
   private static int cardHeight;
   private static Image panelImage;
   private static Font labelFont;
   private static Font largeFont;
   /**
    * -1 sets all 24 color bits, which setColor draws as white.
    */
   private static int textFontId = -1;
   private static int smallFontId = -1;
   private static int chosenPlayerCount;
   private static int chosenEvent;
   private static int chosenBoard;
   private static int lastIndex = -1;
   private static int phase;
   private static int sliderOption;
   private static boolean tournamentMode = false;
   private static int selectedBoard = 0;
   private static int roundTimer;
   public static int roundScore;
   private static int recordedTime;
   private static int accumulatedScore = 0;
   private static int readyElapsed;
   private static int readyThreshold;
   private static boolean finished = false;
   private static int state = 0;
   /** Step of the end-of-round results sequence */
   private static int resultsStep = 0;
   private static boolean hasHighScore;
   private static boolean aiming;
   private static int aimStep;
   private static int actionLoopTimer;
   private static int fpsFrameCount;
   private static long startTime;
   private static boolean commentShown = false;
   private static final int[] timeLimits = new int[5];
   private static boolean pauseActive;
   private static long pausedAccum;
   private static long pauseEnd;
   private static int compareStep;
   private static Image logoImage;
   private static Image bannerImage;
   private static int introPage = 0;
   private Sprite[] titleSprites;
   private static int colorTimer;
   private static int[] colorCycle = {2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
   private static int colorPhase = 0;
   /**
    * The cycle length is 6 colours times 4, which is 24 steps.
    */
   private static final int colorCycleSteps = colorCycle.length * 4;
   private static int colorStepCount;
   /**
    * The red, green and blue step arrays hold one entry per gradient colour, so they must change
    * size along with gradientColors.
    */
   private static int[] redSteps = new int[colorCycle.length];
   private static int[] greenSteps = new int[colorCycle.length];
   private static int[] blueSteps = new int[colorCycle.length];
   private static String[] labels;
   private static int textListHeight;
   private static int textFullHeight;
   private static int textListTop;
   private static int scrollY;
   private static int textListMode = 0;
   private static boolean bannerShown = false;
   private static int textListTail;
   private static boolean animating;
   private static Image frameTiles;
   private static int volumeSetting = 100;
   private static TileMap stageMap;
   private static Image tilesetImage;
   private static int mapWidth;
   private static int mapHeight;
   public static byte[] mapData;
   private static Image[] backdrops = new Image[4];
   private static int areaWidth;
   private static int areaHeight;
   private static int areaX = 16;
   private static int areaY = 96;
   private static Sprite[] eventIcons;
   private static Image cardBack;
   private static Image cardFill;
   private static Sprite[] playerCards;
   /**
    * Indexed by player number 1 to 4. Slot 0 is never used.
    */
   private static int[] progress = new int[5];
   private static boolean[] doneFlags = new boolean[5];
   private static Image timerIcon;
   private static Image shadowImage;
   private static Image[][] animFrames = new Image[2][3];
   private static int bandIndex;
   private static Image[] hostImages = new Image[3];
   private static int judgeToggleTimer;
   private static boolean judgeToggle;
   private static int groundY = 295;
   private static AnimatedSprite[] actorList;
   private static int judgeActorIndex;
   private static int actorIndex;
   private static Image bottomStripImage;
   private static Image topStripImage;
   private static String separator;
   private static String pressKeyText;
   public static int[][] bestScores = new int[4][5];
   public static int[][] bestTimes = new int[4][5];
   /**
    * These per-player vectors are all indexed by currentPlayer. The event vectors are kept
    * parallel element by element.
    */
   private static Vector[] dotPositions = new Vector[4];
   private static Vector[] dotX = new Vector[4];
   private static Vector[] dotY = new Vector[4];
   private static Vector[] dotValues = new Vector[4];
   private static Vector[] dotVariants = new Vector[4];
   private static Vector[] barSegmentIds = new Vector[4];
   private static Vector[] barSegmentSizes = new Vector[4];
   private static int[] colorChoice = new int[4];
   private static int[] barColorIndex = new int[4];
   private static int[] swingDirection = new int[4];
   private static int[] swingPosition = new int[4];
   private static int[] barLength = new int[4];
   private static int[][] chosenSymbols = new int[4][4];
   private static int[][] eventGrades = new int[4][4];
   private static boolean[] boardPassed = new boolean[4];
   private static Image sheetImage;
   private static int stripWidth;
   private static int stripHeight;
   private static int[] stripPosX = new int[2];
   private static int[] stripPosY = new int[2];
   private static Image[] frameImages = new Image[15];
   /**
    * Item slots are four directions times three levels.
    */
   private static int[] itemX = new int[12];
   private static int[] itemY = new int[12];
   private static int[] itemIndex = new int[12];
   private static int[] dirOrder = {2, 1, 0, 3};
   private static int[] achievements = new int[14];
   private static int[] achievementsCopy = new int[14];
   private static int[] achievementLevels = new int[11];
   private static int[] achievementLevelsCopy = new int[11];
   private static Image[] trophyImages = new Image[4];
   private static Image badgeImage;
   private static int[] badgeOffsetX = new int[4];
   private static int[] badgeOffsetY = new int[4];
   private static int trophyIndex;
   private static int trophyLevel;
   private static int[] paletteSizes = {4, 6, 8, 10};
   private static int pressCount;
   private static int dotCount;
   private static int[] dotLayout = new int[25];
   private static int hitWindow;
   private static Image glowImage;
   private static AnimatedSprite cursor;
   private static int pressCooldown;
   private static int cursorSequence;
   private static int glowCellSize;
   private static int trackSeconds = 30;
   private static int trackSpeed;
   private static int trackPosition;
   /**
    * There are 11 segment lengths between the 12 path points in pathX and pathY.
    */
   private static int[] segmentLengths = new int[11];
   private static int[] pathX = new int[12];
   private static int[] pathY = new int[12];
   private static int dotsLeft;
   private static int extraNotes = 0;
   private static int cursorPosX;
   private static int cursorPosY;
   private static int[] highlightLight = new int[5];
   private static int[] highlightDark = new int[5];
   private static int nearLevel = 0;
   private static Image poseStripImage;
   private static Image targetMarkImage;
   private static Image swatchFrameImage;
   private static int swingCount;
   private static int swingStart;
   private static int swingRate;
   private static int shownProgress;
   private static int endProgress;
   private static int previousEndProgress;
   private static int startProgress;
   private static int swingTarget;
   private static int timingWindow;
   private static int barMarginLeft;
   private static int barMarginRight;
   private static int[] barColors = new int[10];
   private static int[] gradientColors = new int[9];
   /**
    * Indexed 0..8 by a grade (0..4) or by its mirror 8 - grade.
    */
   private static int[] strokeGains = new int[9];
   private static int[] barFills = new int[5];
   private static int frameIndex = 4;
   private static int frameOffset;
   private static int[] poseAnchorX;
   private static int[] poseAnchorY;
   private static int liveGrade;
   private static AnimatedSprite arrowSprite;
   private static boolean colorLocked = false;
   private static int blinkTimer = 150;
   private static int blinkFrame = 0;
   /**
    * Rows 0 and 1 are the x and y columns for direction 0, and rows 2 and 3 are the same for
    * direction 1.
    */
   private static int[][] curveTable = new int[4][];
   private static int chainPhase;
   private static Image fieldOverlayImage;
   private static Image fieldImage;
   private static AnimatedSprite cursorSprite;
   private static int chainLength;
   private static int[] answers = new int[12];
   private static int[] enteredMoves = new int[12];
   private static boolean cueShown;
   private static int chainClock;
   private static int chainStep;
   private static boolean answered;
   private static int answerTime;
   private static int[] hitboxX = new int[4];
   private static int[] hitboxY = new int[4];
   private static int boardRow;
   private static boolean advancePending;
   private static int reelPhase = 0;
   private static int activeReel;
   private static Image symbolSheet;
   private static int symbolWidth;
   private static int symbolHeight;
   private static Image blankTile;
   private static Image reelFrame;
   private static Image stageFourFrontImage;
   private static int reelLowLimit = 0;
   private static int reelHighLimit;
   private static int[] reelX = new int[4];
   private static int[] cellOffsetX = new int[8];
   private static int[] cellOffsetY = new int[8];
   private static int blankX;
   private static int blankY;
   private static int[] reelSpeedSteps = new int[4];
   private static int reelSpeedMin;
   private static int reelSpeedMax;
   private static int[] reelSpeeds = new int[4];
   private static int finalReelSpeed;
   private static int[] reelOffsets = new int[4];
   private static boolean reelSpinning;
   private static int[] reelTop = new int[4];
   private static int[] reelBottom = new int[4];
   private static int[][] lockedSymbols = new int[4][5];
   private static int[][] targetSymbols = new int[4][5];
   private static int[] rowPoints = new int[5];
   private static boolean[] reelSnapsUp = new boolean[4];
   private static int[][] reelSymbols = new int[4][4];
   private static int flipTimer;
   private static boolean blinkOn;
   private static boolean entryEnded;
   private static boolean finalEnded;
   private static int recordTable;
   private static int recordEntry;
   private static int replayMode;
   private static int chosenRow;
   public static int sparkLevel;
   private AnimatedSprite flagSprite;
   private Image blankImage;
   private Image hintImage;
   private boolean initialized;
   static byte[] soundBank;
   private boolean dataLoaded;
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
   private static int cursorPos;
   private static String alphabet;
   private static String entryTitle;
   private static String enteredText = "";
   private static String nameEntryText;
   private static boolean confirmed;
   private static int sparkTimer;
   private static int sparkCount;
   private static int[] sparkX;
   private static int[] sparkY;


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
         this.paintScreen(this.backBuffer, this.pageIndex);
         this.flushGraphics();
      } catch (Exception e) {
         this.backBuffer = this.getGraphics();
      }

   }


   public final void paint(Graphics graphics) {
      super.paint(graphics);
   }


   /**
    * bufferWidth holds the width and bufferHeight holds the height. A size change drops pixelBuffer so
    * the next draw reallocates it at the new size, while moving the origin alone keeps the
    * existing pixels.
    */
   public final void setViewport(int viewOffsetX, int viewOffsetY, int width, int height) {
      this.viewOffsetX = viewOffsetX;
      this.viewOffsetY = viewOffsetY;
      if (width != this.bufferWidth || height != this.bufferHeight) {
         this.pixelBuffer = null;
      }

      this.bufferWidth = width;
      this.bufferHeight = height;
   }


   protected final void ensureBuffer() {
      if (this.pixelBuffer == null) {
         // One row more than the height is allocated. At 240 x 320 this is 240 * 321 = 77040 ints.
         this.pixelBuffer = new int[this.bufferWidth * (this.bufferHeight + 1)];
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
      int destY = screenY - this.viewOffsetY;
      int left = clipLeft - this.viewOffsetX;
      int top = clipTop - this.viewOffsetY;
      int right = clipRight - this.viewOffsetX;
      int bottom = clipBottom - this.viewOffsetY;
      if (left < 0) {
         left = 0;
      }

      if (right > this.bufferWidth) {
         right = this.bufferWidth;
      }

      if (top < 0) {
         top = 0;
      }

      if (bottom > this.bufferHeight) {
         bottom = this.bufferHeight;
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

      // bufferWidth is the row stride of pixelBuffer, so dest is a row-major index into it.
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
            srcSkip = (flipY ? -rowBytes : rowBytes) + pairCount;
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
                     this.pixelBuffer[dest] = color;
                  }

                  ++dest;
               }

               for (int pair = pairCount; pair > 0; --pair) {
                  byte twoPixels = pixels[src++];
                  // A high-nibble pixel reads palette[n * 16] and a low-nibble pixel reads
                  // palette[n]. A palette for packed data therefore needs entries at both
                  // positions, which means at least 241 entries if high nibbles reach 15.
                  if ((color = palette[twoPixels & 0xf0]) != 0) {
                     this.pixelBuffer[dest] = color;
                  }

                  ++dest;
                  if ((color = palette[twoPixels & 0xf]) != 0) {
                     this.pixelBuffer[dest] = color;
                  }

                  ++dest;
               }

               if (trailingHalf) {
                  if ((color = palette[pixels[src++] & 0xf0]) != 0) {
                     this.pixelBuffer[dest] = color;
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
                     this.pixelBuffer[dest] = color;
                  }

                  ++dest;
               }

               for (int pair = pairCount; pair > 0; --pair) {
                  byte twoPixels = pixels[src--];
                  if ((color = palette[twoPixels & 0xf]) != 0) {
                     this.pixelBuffer[dest] = color;
                  }

                  ++dest;
                  if ((color = palette[twoPixels & 0xf0]) != 0) {
                     this.pixelBuffer[dest] = color;
                  }

                  ++dest;
               }

               if (trailingHalf) {
                  if ((color = palette[pixels[src--] & 0xf]) != 0) {
                     this.pixelBuffer[dest] = color;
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
         srcSkip = (flipY ? -fullWidth : fullWidth) + width;
      }

      int src = srcRow * fullWidth + srcCol;
      if (!flipX) {
         for (int row = height; row > 0; --row) {
            for (int col = width; col > 0; --col) {
               int color;
               if ((color = palette[pixels[src++]]) != 0) {
                  this.pixelBuffer[dest] = color;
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
               this.pixelBuffer[dest] = color;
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
         int destY = screenY - this.viewOffsetY;
         int left = clipLeft - this.viewOffsetX;
         int top = clipTop - this.viewOffsetY;
         int right = clipRight - this.viewOffsetX;
         int bottom = clipBottom - this.viewOffsetY;
         if (left < 0) {
            left = 0;
         }

         if (right > this.bufferWidth) {
            right = this.bufferWidth;
         }

         if (top < 0) {
            top = 0;
         }

         if (bottom > this.bufferHeight) {
            bottom = this.bufferHeight;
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
         }
         if (flipY) {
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
                     this.pixelBuffer[dest] = color;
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
                  this.pixelBuffer[dest] = color;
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


   public final void vibrateIfEnabled(long duration) {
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
      return createPngImage(width, height, format, data, dataOffset, palette, paletteOffset, paletteSize);
   }


   protected final void initGame() {
      this.startCanvas();
      ResourceLoader.setMode(1);
      this.cheatCount = 0;
      // Ten slots are allocated and seven are filled, so cheatCount ends at 7 with three slots
      // unused.
      this.cheatCodes = new int[10];
      this.cheatCodes[this.cheatCount++] = 1193046;
      this.cheatCodes[this.cheatCount++] = 4548489;
      this.cheatCodes[this.cheatCount++] = 7901475;
      this.cheatCodes[this.cheatCount++] = 6636321;
      this.cheatCodes[this.cheatCount++] = 9991764;
      this.cheatCodes[this.cheatCount++] = 3283335;
      this.cheatCodes[this.cheatCount++] = 1122867;
   }


   final void startThread() {
      // A second call while a thread reference is held does nothing. Only after stopThread clears
      // the reference can a new thread be started.
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.setPriority(Thread.MIN_PRIORITY);
         this.gameThread.start();
      }

   }


   public final void stopThread() {
      // Only the reference is cleared here. The running thread is not interrupted by this method.
      this.gameThread = null;
   }


	public final void run()
	{
		// Any thread other than gameThread runs the stage for startCode, then sets progress past
		// 100 and clears the loading flag.
		if (Thread.currentThread() == this.gameThread)
		{
			runGameLoop();
		}
		else
		{
			this.suspendCheckPending = false;
			try
			{
				loadResources(this.loadStage);
			}
			catch (IOException e)
			{
			}
			this.loadProgress = 101;
			this.loadStage = 0;
			activatePage();
		}
	}

	
	public final boolean handleSoftKeys(int pageWord, long keys) {
        // Bits 14 and 15 are the positions of key codes -7 and -6 in keyCodes. They run lane 0 or
        // 1 only while softKeysEnabled is set.
        if ((keys & 0x4000L) != 0L && this.softKeysEnabled) {
            return tryCommand(0);
        }
        if ((keys & 0x8000L) != 0L && this.softKeysEnabled) {
            return tryCommand(1);
        }
        return false;
    }


	public final boolean handleBack()
	{
		int pageWord = this.pageIndex;
		if ((pageWord & 0xF0000000) == 0x10000000)
		{
			return false;
		}
		clearKeys();
		// Page type 0x2000 clears keys without calling quitToMenu.
		if ((pageWord & 0xF000) != 8192)
		{
			quitToMenu();
		}
		return true;
	}

	
	private final void runGameLoop()
    {
        this.lastTickTime = System.currentTimeMillis();
        int frameSkip = 0, frameCounter = 0, heapCleanTimer = 0;
        while (this.gameThread != null)
        {
            final long currentTime = System.currentTimeMillis();
            final int deltaTime = (int)(currentTime - this.lastTickTime);
            this.lastTickTime = currentTime;
            this.elapsedMillis += deltaTime;
            // Releases are applied before this frame's tick, so a key pressed and released within
            // one frame still appears in pressedKeys once.
            this.heldKeys &= ~this.releasedKeys;
            this.releasedKeys = 0L;
            if (this.suspendCheckPending && this.shouldSuspend())
            {
                this.suspendCheckPending = false;
            }
            else
            {
                // A clock step outside 0..499 ms skips this frame's logic but still repaints, so a
                // long stall never reaches tick as one large step.
                if (deltaTime >= 0L && deltaTime < 500L)
                {
                    try
                    {
                        final long heldNow = this.heldKeys;
                        final long pressedKeys = this.pressedKeys;
                        this.pressedKeys = 0L;
                        // A handled media key skips the repaint and the sleep for this pass.
                        if (this.handleSoftKeys(this.pageIndex, pressedKeys)) continue;
                        if (!this.hidden) this.tick(deltaTime, this.pageIndex, heldNow, pressedKeys);
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                }
                if (!this.hidden) this.flushFrame();
                this.sleepMillis(5L);
            }
        }
    }

	
	public final void sleepMillis(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception e)
		{
		}
	}


	public final void setProgress(int progress)
	{
		this.loadProgress = progress;
	}


	// Paints the loading screen: splash image and progress bar
	public final void paintLoadingPage(Graphics g, int pageWord)
	{
		g.setClip(0, 0, 240, 320);
		if ((pageWord & 0xF0000000) == (0x1 << 28) && (pageWord & 0xF000) != (0x1 << 12))
		{
			drawLoadingScreen(g, this.loadStage, this.loadProgress);
			return;
		}
		if ((pageWord & 0xF000) == (0x1 << 12))
		{
			// 536875012 is 0x20001004. After 4 s with background loaded it replaces the splash,
			// and the splash image is dropped.
			if (pageWord == 536875012 && this.elapsedMillis > 4000L && this.background != null)
			{
				drawCenteredImage(g, pageWord, this.background, true, -1);
				this.splashImage = null;
				drawBlinkBar(g);
				return;
			}
			drawCenteredImage(g, pageWord, this.splashImage, true, -1);
			if (pageWord != 536875012)
			{
				if (this.loadProgress <= 100)
				{
					g.setColor(0xFF3333);
					// Bar width runs from 0 at progress 1 to 158 px at 100, inside the 160 px
					// outline. Above 100 the fill is not drawn.
					g.fillRect(40, 300, (this.loadProgress - 1) * 160 / 100, 6);
				}
				g.setColor(0x000000);
				g.drawRect(40, 300, 159, 5);
			}
		}
	}


	public final void drawBlinkBar(Graphics g)
	{
		// Visible for 250 ms, hidden for 250 ms.
		if ((this.elapsedMillis / 250L & 1L) == 0L)
		{
			int shadowY = 0, shadowOffset = 0, i = 0;
			for (i = 0; i < 5; i++)
			{
				shadowOffset = i + 1;
				shadowY = 313 + shadowOffset;
				g.setColor(0x000000);
				g.drawLine(230 + shadowOffset, shadowY, 239 - i, shadowY);
				g.setColor(0xFF00);
				g.drawLine(230 + i, 313 + i, 238 - i, 313 + i);
			}
		}
	}


	public final void resetTimer()
	{
		this.lastTickTime = System.currentTimeMillis();
	}

	
	public final void applyFlags(int previousPage, int newPage)
    {
        // Flag nibble 2 turns sound on, any other nonzero nibble turns it off, and 0 leaves it as
        // is.
        if ((newPage & 0xF0000000) != 0) this.setSoftKeysEnabled((newPage & 0xF0000000) == 0x20000000);
    }


	public final int getPageIndex()
	{
		return this.pageIndex;
	}


	public final void transition(int newState)
	{
		clearCommands();
		previousPageIndex = pageIndex;
		// pageIndex packs flags in bits 28-31, a page type in bits 12-15 and a sub index in bits
		// 0-11. The sub index of a 0x3000 page is kept in savedGameSubIndex and restored on the next entry
		// to a 0x3000 page.
		if ((previousPageIndex & 0xF000) == 12288)
		{
			savedGameSubIndex = previousPageIndex & 0xFFF;
		}
		else if ((newState & 0xF000) == 12288)
		{
			newState = (newState & 0xFFFFF000) | savedGameSubIndex;
			if (!paused)
			{
				paused = true;
			}
		}
		// The flag nibble is always cleared here, so applyFlags below leaves the sound setting
		// unchanged.
		this.pageIndex = newState &= 0xFFFFFFF;
		applyFlags(previousPageIndex, pageIndex);
	}


    public final void setLowBits(int subIndex)
    {
        this.transition((this.pageIndex & 0xFFFFF000) | subIndex);
    }

    
    private final void setStateBits(int flags)
    {
        this.previousPageIndex = this.pageIndex;
        this.pageIndex = ((this.pageIndex & 0xFFFFFFF) | flags);
        this.applyFlags(this.previousPageIndex, this.pageIndex);
    }


	public final void activatePage()
	{
		if ((pageIndex & 0xf000) == 0x3000)
		{
			if (newGameRequested)
				newGameRequested = false;
			else if (idleStartRequested)
				idleStartRequested = false;
		}
		clearKeys();
		// Flag nibble 2 turns sound on, which lets the media keys and tryCommand act.
		setStateBits(0x1 << 29);
	}


	public final void dispatchCommand(long stepMillis, int pageWord,
			long keyBits, long keyEdges)
	{
		switch (pageWord)
		{
		case 0x1000:
			startThread(-1);
			break;
		case 0x1002:
            this.startThread(-5);
            this.elapsedMillis = 0L;
            break;
		case 0x1004:
			startThread(-2);
			break;
		case 0x4000:
			break;
		case 0x20001000:
            this.transition(4097);
            break;
		case 0x20001002:
            this.transition(4100);
            break;
		}
	}

	final int keyToMask(int keyCode)
	{
		int mask = 0;
		int[] codeTable = keyCodes;
		int[] bitTable = powersOfTwo;
		// A key code listed more than once sets every matching bit. Example: 42 sits at indexes 10
		// and 22, giving 1024 | 4194304.
		for (int i = codeTable.length - 1; i >= 0; i--)
			if (keyCode == codeTable[i])
				mask |= bitTable[i];
		return mask;
	}


	public final void keyPressed(int keyCode)
	{
		int digit = 0;
		switch (keyCode)
		{
		case KEY_POUND:
			digit = 11;
			break;
		case KEY_STAR:
			digit = 10;
			break;
		case KEY_NUM0:
			digit = 0;
			break;
		case KEY_NUM1:
			digit = 1;
			break;
		case KEY_NUM2:
			digit = 2;
			break;
		case KEY_NUM3:
			digit = 3;
			break;
		case KEY_NUM4:
			digit = 4;
			break;
		case KEY_NUM5:
			digit = 5;
			break;
		case KEY_NUM6:
			digit = 6;
			break;
		case KEY_NUM7:
			digit = 7;
			break;
		case KEY_NUM8:
			digit = 8;
			break;
		case KEY_NUM9:
			digit = 9;
			break;
		default:
			cheatDigits = 0;
			break;
		}
		// Digits build up as hex nibbles, with * as 0xA and # as 0xB. A non-digit key resets the
		// sequence to 0. Example: 1, 2, 3 gives 0x123.
		cheatDigits = (cheatDigits << 4) | digit;
		// Only the last six keys are compared; a match sets bit i of cheatFlags and restarts the
		// sequence. cheatCodes must hold at least cheatCount codes.
		int code = cheatDigits & 0xFFFFFF;
		for (int i = 0; i < cheatCount; i++)
		{
			if (cheatCodes[i] == code)
			{
				cheatFlags |= (1 << i);
				cheatDigits = 0;
				break;
			}
		}
		int mask = keyToMask(keyCode);
		heldKeys |= mask;
		pressedKeys |= mask;
		releasedKeys &= ~mask;
	}


	protected final void keyRepeated(int keyCode)
	{
		super.keyRepeated(keyCode);
	}


	public final void keyReleased(int keyCode)
	{
		releasedKeys |= keyToMask(keyCode);
	}


	public final void clearKeys()
	{
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}


	protected final void pointerPressed(int x, int y)
	{
	}


	protected final void pointerReleased(int x, int y)
	{
	}


	protected final void pointerDragged(int x, int y)
	{
	}


	public final void shutdown()
	{
		paused = false;
		setSoftKeysEnabled(false);
		try
		{
			gameData.saveData();
		}
		catch (IOException e)
		{
		}
		gameData.destroyApp(true);
	}


	public final void showNotify()
	{
		hidden = false;
	}


	public final void hideScreen()
	{
		if (hidden)
			return;
		hidden = true;
		stopAllSounds();
		// A 0x3000 page sets suspendCheckPending, so the loop drops one pass without sleeping if
		// shouldSuspend returns true.
		if ((pageIndex & 0xf000) == 12288)
		{
			suspendCheckPending = true;
		}
	}


	public final void loadResource(int resourceId) throws IOException
    {
        switch (resourceId)
        {
            case -5:
                if (this.splashImage == null)
                {
                    try { this.splashImage = ResourceLoader.loadImage(0); } catch (Exception ex) {}
                    this.gameData.continueStartup();
                    return;
                }
                break;
            case -2:
                this.setProgress(50);
                try { this.background = ResourceLoader.loadImage(2); } catch (Exception ex) {}
                this.setProgress(100);
                this.playOnce(-1, 42);
                return;
            case -1:
                this.initMenus();
                return;
        }
    }


	public final void startThread(int loadStage)
	{
		this.loadStage = loadStage;

		loadProgress = 0;
		// Flag nibble 1 (0x10000000) marks loading: paintLoadingPage shows progress and handleBack
		// returns false.
		setStateBits(268435456);
		Thread gameThread = new Thread(this);
		gameThread.setPriority(Thread.NORM_PRIORITY);
		gameThread.start();
	}


	public final String getString(int index)
	{
		return this.gameData.getString(index);
	}


	public final void clearGameInProgress()
	{
		this.paused = false;
	}


	public final boolean isGameInProgress()
	{
		return this.paused;
	}


	// Builds a paletted PNG in memory (IHDR from pngHead, PLTE, tRNS, stored-deflate IDAT, IEND).
	public static final Image createPngImage(int width, int height, int bitDepth, byte[] pixels, int pixelsLen, byte[] palette, int alphaByte, int flags)
	{
		int rowLen = (width * bitDepth + 7) >> 3;
		int scanlineDataLen = (flags & 1) != 0 ? pixelsLen : (rowLen + 1) * height;

		// Stored deflate blocks hold at most 65535 bytes, so blocks are capped near 64000 and
		// rounded down to whole filtered rows, so no row is ever split across blocks. Example:
		// width 10 at bitDepth 4 gives rowLen 5, and the cap is 10666 * 6 = 63996.
		int maxLitBlockLen = (64000 / (rowLen + 1)) * (rowLen + 1);
		// zlib size is 2 header bytes + 4 Adler bytes + 5 header bytes per stored block + the
		// data. In the example with height 8, scanlineDataLen is 48, one block, so zlibLen = 6 + 5
		// + 48 = 59.
		int zlibLen = 6 + (5 * ((scanlineDataLen + maxLitBlockLen - 1) / maxLitBlockLen)) + scanlineDataLen;

		int palBlockLen = 12 + palette.length;
		int trnsBlockLen = 12 + palette.length / 3;
		int imageBlockLen = 12 + zlibLen;
		int iendBlockLen = 12;
		// Each chunk costs 12 bytes for length, type and CRC. The 33 covers the 8-byte signature
		// and the 25-byte IHDR chunk.
		byte[] result = new byte[33 + palBlockLen + trnsBlockLen + imageBlockLen + iendBlockLen];

		System.arraycopy(pngHead, 0, result, 0, 29);
		// IHDR
		result[18] = (byte) (width >> 8);
		result[19] = (byte) width;
		result[22] = (byte) (height >> 8);
		result[23] = (byte) height;
		result[24] = (byte) bitDepth;
		// CRC of IHDR covers its type and 13 data bytes (17 bytes before position 29), followed by
		// the PLTE length and type.
		int pos = putInt(result, putInt(result, putInt(result, 29, crc32(result, 29, 17)), palette.length), 0x504C5445);

		// PLTE
		System.arraycopy(palette, 0, result, pos, palette.length);
		pos += palette.length;
		// tRNS gets one alpha byte per palette entry, so its length is palette.length / 3.
		pos = putInt(result, putInt(result, putInt(result, pos, crc32(result, pos, palette.length + 4)), palette.length / 3), 0x74524E53);

		// tRNS
		if ((flags & 4) != 0) result[pos++] = 0;
		else result[pos++] = (byte) alphaByte;
		for (int i = 1; i < palette.length / 3; i++) result[pos++] = (byte) alphaByte;

		// tRNS CRC, then IDAT
		pos = putInt(result, pos, crc32(result, pos, palette.length / 3 + 4));
		Image dst;
		int afterImageBlockPosition;
		if ((flags & 1) != 0)
		{
			// 'pixels' already holds a zlib stream
			pos = putInt(result, putInt(result, pos, pixelsLen), 0x49444154);
			System.arraycopy(pixels, 0, result, pos, pixelsLen);
			afterImageBlockPosition = putInt(result, pos + pixelsLen, crc32(result, pos + pixelsLen, scanlineDataLen + 4));
		}
		else
		{
			pos = putInt(result, putInt(result, pos, zlibLen), 0x49444154);

			// zlib header
			result[pos++] = 0x78;
			result[pos++] = (byte) 0xda;

			int len;
			for (int src = 0; src < scanlineDataLen; src += maxLitBlockLen)
			{
				if ((len = scanlineDataLen - src) > maxLitBlockLen) len = maxLitBlockLen;
				// BFINAL is set only on the last block. LEN and NLEN follow little-endian, with
				// NLEN the ones' complement of LEN.
				result[pos++] = (byte) (src + len == scanlineDataLen ? 1 : 0); // BFINAL flag
				result[pos++] = (byte) len;
				result[pos++] = (byte) (len >> 8);
				result[pos++] = (byte) (~len);
				result[pos++] = (byte) (~len >> 8);
				for (int i = src / (rowLen + 1); i < (src + len) / (rowLen + 1); i++)
				{
					// add 0x00 as scanline header...
					result[pos++] = 0;
					// copy scanline data...
					System.arraycopy(pixels, i * rowLen, result, pos, rowLen);
					pos += rowLen;
				}
			}
			// Adler-32 covers only the filtered rows; the span passed adds the 5-byte headers of
			// every block after the first, which adler32 skips.
			pos = putInt(result, pos, adler32(result, pos, scanlineDataLen + 5 * ((scanlineDataLen - 1) / maxLitBlockLen), maxLitBlockLen));
			// IDAT CRC spans 4 type bytes + 2 zlib header + 5 first block header + 4 Adler bytes =
			// 15, plus the data and the later block headers.
			afterImageBlockPosition = putInt(result, pos, crc32(result, pos, 15 + scanlineDataLen + 5 * ((scanlineDataLen - 1) / maxLitBlockLen)));
		}

		// IEND
		System.arraycopy(pngHead, 29, result, afterImageBlockPosition, iendBlockLen);

		return dst = Image.createImage(result, 0, result.length);
	}


	// Adler-32 over the bytes before 'start', skipping the 5-byte block headers after every 'blockSize' bytes.
	private static int adler32(final byte[] array, int endPos, final int length, final int blockSize)
	{
		int a = 1;
		int b = 0;
		int blockEnd = blockSize;
		// Starts at the first data byte, just after the first block header. After every blockSize
		// data bytes it jumps the next 5-byte header.
		for (int i = endPos - length; i < endPos; i++)
		{
			a = (a + (array[i] & 0xff)) % 65521;
			b = (b + a) % 65521;
			if (--blockEnd == 0)
			{
				i += 5;
				blockEnd = blockSize;
			}
		}
		return (b << 16) + a;
	}


	// CRC-32 over the bytes before 'position'.
	private static int crc32(final byte[] buf, final int position, final int spanLen)
	{
		int c;
		int crc = -1;
		for (int j = position - spanLen; j < position; j++)
		{
			int b = 255 & (crc ^ buf[j]);
			for (int i = 0; i < 8; i++)
			{
				if ((b & 1) == 1)
				{
					// Bitwise CRC-32 with the reflected polynomial 0xEDB88320, so no lookup table
					// is kept.
					b = (b >>> 1) ^ -306674912;
				}
				else
				{
					b >>>= 1;
				}
			}
			c = b;
			crc = c ^ (crc >>> 8);
		}
		return ~crc;
	}


	// Writes n big-endian and returns the position after it.
	public static final int putInt(final byte[] buf, final int i, final int n)
	{
		buf[i] = (byte) (n >> 24);
		buf[i + 1] = (byte) (n >> 16);
		buf[i + 2] = (byte) (n >> 8);
		buf[i + 3] = (byte) n;
		return i + 4;
	}


	public final void initSoundSlots(final ResourceLoader resources)
	{
		gameData = resources;

		gameData = resources;

		// All sound tables are parallel and indexed by the same three slots.
		players = new Player[3];
		slotSoundIds = new short[3];
		slotHasLimit = new boolean[3];
		slotPlayCounts = new short[3];
		streams = new InputStream[3];
		slotMediaTypes = new int[3];
	}


	public final void playOnce(int trackKind, int soundId)
	{
		playWithLoops(trackKind, soundId, 1, false);
	}


	public final void playWithLoops(int trackKind, int soundId, int repeatCount, boolean hasLimit)
	{
		playSoundClip(trackKind, soundId, repeatCount, hasLimit, soundVolume);
	}


	// trackKind 0 is gated by the music setting, 1 and above by the sound setting; soundId is the sound to load.
	public final void playSoundClip(int trackKind, int soundId, int repeatCount, boolean hasLimit,
			int volumeRate)
	{
		// trackKind 0 follows the music setting, every other trackKind the sound setting.
		if (trackKind == 0 && !gameData.musicEnabled || trackKind >= 1 && !gameData.soundEnabled)
			return;
		if (!gameData.musicEnabled && !gameData.soundEnabled)
			return;
		if (hidden)
			return;
		if (volumeRate <= 0)
			return;
		try
		{

			stopAllSounds();
			final int slot = loadPlayer(soundId);

			slotHasLimit[slot] = hasLimit;
			// Loop count is shared by all slots; playerUpdate counts it down for the slot marked
			// hasLimit.
			loopsLeft = repeatCount;

			// apply volume level via VolumeControl
			if (volumeRate < 100)
			{
				try
				{
					((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(volumeRate);
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				players[slot].setMediaTime(0);
			}
			catch (Exception e)
			{
			}
			// After the rewind: MicroEmulator's setLoopCount already starts the clip, and a rewind of a
			// playing clip can make it report a stop, on which the player closes itself.
			players[slot].setLoopCount(repeatCount);
			players[slot].start();
			// Set here as well as on "started", which MicroEmulator's players never send.
			currentSoundId = slotSoundIds[slot];
			// Play count per slot, used by prefetchPlayer to free the least-played player first.
			slotPlayCounts[slot]++;
		}
		catch (Exception e)
		{
		}
	}


	public final void stopAll(int mediaType)
	{
		loopsLeft = 0;
		for (int i = 0; i < 3; i++)
			if (players[i] == null)
				continue;
			else
			{
				try
				{
					players[i].stop();
				}
				catch (Exception e)
				{
				}
			}
		// -1 means no sound is playing.
		currentSoundId = -1;
	}


	public final void setVolume(int volume)
	{
		soundVolume = volume;
	}


	// Tracks the sound that is playing and releases a counted sound once its loops have run out.
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		int slot = -1;
		if ((slot = indexOfPlayer(player)) != -1)
		{
			if (event.equals(PlayerListener.STARTED))
			{
				currentSoundId = slotSoundIds[slot];
			}
		}
		if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event.equals(PlayerListener.CLOSED))
		{
			if (slot != -1)
			{
				currentSoundId = -1;
				if (slotHasLimit[slot])
				{
					// A clip looping forever (-1) is never released on endOfMedia.
					if (event.equals(PlayerListener.END_OF_MEDIA) && loopsLeft == -1)
						return;
					// Each end or stop event uses up one loop; the sound is released when none
					// remain.
					if (--loopsLeft > 0)
						return;
					slotHasLimit[slot] = false;
					stopSound(slotSoundIds[slot]);
				}
			}
		}
	}


	public final int getCurrentSound()
	{
		return currentSoundId;
	}


	public final int acquirePlayer(int id) throws IOException
	{
		return loadPlayer(id);
	}


	public final int loadPlayer(int id) throws IOException
	{
		int slot;
		// A player that reports CLOSED (0) cannot start again, so its slot is released first;
		// MicroEmulator's players report CLOSED and close themselves when they stop.
		for (slot = 0; slot < 3; slot++)
			if (players[slot] != null && players[slot].getState() == Player.CLOSED)
				releasePlayer(slot);
		// Reuses the slot already bound to this id, otherwise the slot whose id is 0, which counts
		// as free.
		if ((slot = findSlot(id)) == -1)
			slot = findFreeSlot();
		if (players[slot] == null)
		{
			InputStream is;
			if ((is = streams[slot]) == null)
			{
				int mediaType;
				byte[] buffer;
				if ((buffer = ResourceLoader.getSoundData(id)) != null)
					mediaType = gameData.getAudioType() - 3;
				else
				{
					mediaType = 0;
					// Tries each extension in order. The index found selects the MIME type, and
					// index 6 ("bin") is played as a tone sequence instead.
					while (mediaType < MEDIA_EXTENSIONS.length && (buffer = ResourceLoader.readResource(
							ResourceLoader.resourceName(id, MEDIA_EXTENSIONS[mediaType]))) == null)
						mediaType++;
					if (buffer == null)
						throw new IOException();
				}
				int bufferLength = buffer.length;
				is = new ByteArrayInputStream(buffer);
				slotMediaTypes[slot] = mediaType;
				cachedBytes += bufferLength;
			}
			// Rewinds the stream so a cached stream can build a new player from its first byte.
			is.reset();
			try
			{
				if (slotMediaTypes[slot] == 6)
				{
					ByteArrayOutputStream
							outputStream =
							new ByteArrayOutputStream();
					for (int curChar = -1; (curChar = is.read()) != -1;)
						outputStream.write(curChar);
					players[slot] = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
					players[slot].realize();
					ToneControl toneControl = (ToneControl) players[slot].getControl("ToneControl");
					toneControl.setSequence(outputStream.toByteArray());
				}
				else
				{
					players[slot] = Manager.createPlayer(is, audioMimeTypes[slotMediaTypes[slot]]);
				}
			}
			catch (MediaException e)
			{
				throw new IOException(e.toString());
			}
			streams[slot] = is;
			players[slot].addPlayerListener(this);
			// A new player starts its play count; a reused one keeps it.
			slotPlayCounts[slot] = 0;
		}
		slotSoundIds[slot] = (short) id;
		prefetchPlayer(slot);
		resetTimer();
		return slot;
	}


	public final void stopSound(int id)
	{
		int slot = -1;
		if ((slot = findSlot(id)) != -1)
			try
			{
				releasePlayer(slot);
			}
			catch (Exception e)
			{
			}
	}


	private void releasePlayer(int slot)
	{
		closePlayer(slot);
	}


	// Releases every slot that has a sound bound to it.
	public final void releaseAll()
	{
		for (int i = 0; i < slotSoundIds.length; i++)
			if (slotSoundIds[i] != 0)
				stopSound(slotSoundIds[i]);
	}


	private final int indexOfPlayer(Player player)
	{
		for (int i = 0; i < 3; i++)
			if (players[i] == player)
				return i;
		return -1;
	}


	private final int findSlot(int id)
	{
		for (int i = 0; i < 3; i++)
			if (slotSoundIds[i] == id)
				return i;
		return -1;
	}


	private final int findFreeSlot()
	{
		return findSlot(0);
	}


	private boolean isReadyState(int state)
	{
		if ((state != Player.PREFETCHED) && (state != Player.STARTED))
			return false;

		return true;
	}


	// Frees the least used other players while too many are prefetched or cached, then prefetches this one.
	private void prefetchPlayer(int slot)
	{
		if (isReadyState(players[slot].getState()))
			return;
		// At most one other player stays prefetched. Beyond 16384 cached bytes, any other loaded
		// player may be freed, least-played first.
		while (prefetchedCount >= 1 || cachedBytes > 0x4000)
		{
			int oldSlot = -1;
			int fewestPlays = Integer.MAX_VALUE;
			for (int j = 0; j < 3; j++)
				if ((slot != j) && (players[j] != null))
				{
					int playerState = players[j].getState();
					if ((playerState == Player.PREFETCHED) || (playerState == Player.STARTED) || cachedBytes > 0x4000)
						if (slotPlayCounts[j] < fewestPlays)
						{
							oldSlot = j;
							fewestPlays = slotPlayCounts[j];
						}
				}
			if (oldSlot == -1)
				break;
			releasePlayer(oldSlot);
		}
		try
		{
			players[slot].prefetch();
			prefetchedCount++;
		}
		catch (Exception e)
		{
		}
	}


	private void closePlayer(int slot)
	{
		Player player = players[slot];
		if (player != null)
		{
			boolean wasReady = isReadyState(player.getState());
			player.close();
			// Counters and the slot are cleared only once the player reports CLOSED (0).
			if (player.getState() == Player.CLOSED)
			{
				if (wasReady && (!isReadyState(player.getState())))
					prefetchedCount--;
				players[slot] = null;
				slotPlayCounts[slot] = 0;
				slotSoundIds[slot] = 0;
				streams[slot] = null;
			}
		}
	}


	public final void setSoftKeysEnabled(boolean enable)
	{
		if (softKeysEnabled == enable)
			return;
		softKeysEnabled = enable;
	}


	public final void setupGame(ResourceLoader resources)
	{
		initSoundSlots(resources);
		screenStack = new int[8];
		stackSelections = new int[8];
	}


	protected final void initMenus()
	{
		initGame();
		menuTable = ResourceLoader.loadIntArray(135);
		clearCommands();
		setSoftKeysEnabled(true);
	}


    /**
     * Stores an action in one of the two command slots; an odd lane uses the
     * slot at index 4, an even lane the slot at index 8.
     */
    public final void enqueueCommand(int action, int lane, int value, int commandCode)
    {
        setSoftKeysEnabled(false);
        int k = 0, l = 0;
        // An odd lane writes indices 4..7, an even lane writes 8..11. Index 2 counts stores, and
        // commandQueue must already be allocated by clearCommands.
        int m = 4 + (1 - (lane & 1)) * 4;
        commandQueue[m++] = action;
        commandQueue[m++] = lane;
        commandQueue[m++] = value;
        commandQueue[m]   = commandCode;
        commandQueue[2]++;
    }


    public final void clearCommands()
    {
        setSoftKeysEnabled(false);
        if (this.commandQueue == null) this.commandQueue = new int[12];
        else
            for (int i = 0; i < this.commandQueue.length; i++) this.commandQueue[i] = 0;
    }


    /* Runs the command stored for the lane; true when one was run. */
    public final boolean tryCommand(final int lane)
    {
        if ((this.pageIndex & 0xF0000000) != 0x20000000) { return false; }
        // Lane 0 reads index 7 and lane 1 reads index 11, the fourth value stored by
        // enqueueCommand.
        final int action = this.commandQueue[4 + lane * 4 + 3];
        if (action == 0) return false;
        this.handleEvent(action);
        return true;
    }


    public final void commandAction(final Command command, final Displayable displayable) {}


    public final int openScreenWithSelection(final int targetScreen, final int initialSelection)
    {
        setScreen(targetScreen);
        this.menuSelection = initialSelection;
        return targetScreen;
    }
    public final int setScreen(int screenIndex) {
        // Clears key state so a key still held from the previous screen does not act on the new
        // one.
        heldKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;

        // Entering the 0x2000 group from elsewhere starts a fresh history. Moving between screens
        // in the group only clears commands.
        if ((pageIndex & 0xF000) != 8192) {
            clearStack();
            transition(8192);
        } else {
            clearCommands();
        }

        screenId = screenIndex;
        this.menuEntries = buildEntries(screenIndex);
        menuSelection = this.menuEntries[3];

		// Flag 0x1000 keeps a screen off the history stack, so popState never returns to it.
		if ((this.menuEntries[1] & 0x1000) == 0 ) {
			this.screenStack[stackDepth++] = screenIndex;
		}

        // Sound is switched on only when the top four bits of mode equal 2.
        if ((pageIndex & 0xf0000000) == 536870912) {
            setSoftKeysEnabled(true);
        }

        return screenIndex;
    }
    public final void popState() {
        // stackDepth counts stack entries and the top one, at stackDepth - 1, is the current screen, so two
        // decrements point at the screen below it. With one or no entries nothing changes.
        if (stackDepth > 1) {
            stackDepth--;
            stackDepth--;
            openScreenWithSelection(screenStack[stackDepth], stackSelections[stackDepth]);
        }
    }
    public final void clearStack() {
        stackDepth = 0;
    }
    public final void setStack(int[] stackEntries, int[] paramEntries) {
        clearStack();
        // A null paramEntries zeroes only the first 8 slots. Otherwise the copy needs stackSelections
        // to be at least as long as paramEntries.
        if (paramEntries == null) {
			for (int i=0;i<8;i++) {
            	stackSelections[i] = 0;
			}
        } else {
            System.arraycopy(paramEntries, 0, stackSelections, 0, paramEntries.length);
        }

		System.arraycopy(stackEntries, 0, screenStack, 0, stackEntries.length);
        // The stack depth becomes the number of screens passed in, replacing the clearStack reset
        // above.
        stackDepth = stackEntries.length;
    }
    public final void handleCommand(int command) {
        // Bits 16 and up select the action and the low 16 bits carry its argument.
        switch (command & 0xffff0000) {
		case 0x10000:
            // Only a low byte of exactly 1 enables the setting.
            gameData.soundAnswer = (command & 0xff) == 1;
            transition(4098);
            break;
        case 0x20000:
            transition(command & 0xffff);
            break;
        case 0x40000:
            setScreen(command & 0xffff);
            break;
        case 0x80000:
            popState();
            break;
        case 0x100000:
            // A zero argument keeps the current selection.
            if ((command & 0xffff) > 0) {
                menuSelection = command & 0xffff;
            }
            selectItem(menuSelection);
            break;
        case 0x200000:
            newGameRequested = true;
            savedGameSubIndex = 0;
            transition(12288);
            return;
        case 0x400000:
            if (!paused) {
                if (isIdle()) {
                    idleStartRequested = true;
                } else {
                    newGameRequested = true;
                }
            }
            transition(12288);
            break;
        case 0x800000:
            shutdown();
            break;
        case 0x1000000:
            if (!isIdle() && !paused) {
                handleEvent(2097152);
            } else {
                handleEvent(262496);
            }
            return;
        case 0x2000000:
            if(paused){
                clearGameInProgress();
            }
            gameData.reset();
            clearStack();
            quitToMenu();
            return;
        case 0x4000000:
                // high byte selects the option, low byte the value
                int optionIndex = (command & 0xff00) >> 8;
                gameData.setOption(optionIndex, gameData.optionValue(optionIndex, command & 0xff));
            break;
        default:
            return;
        }
    }
    public final void chooseEntry(int index) {
		// Records the choice for the current stack level. This needs stackDepth >= 1 whenever the
		// screen is kept on the stack.
		if ((this.menuEntries[1] & 0x1000) == 0) {
	        stackSelections[stackDepth - 1] = index;
		}
        // Entries start at index 4 and take four ints each. The fourth int is the event for that
        // entry, so index 1 reads element 11.
        handleEvent(this.menuEntries[4 + index * 4 + 3]);
    }
    public final int[] copyEntries(int pos) {
        boolean idle = false;
        int entryCount = menuTable[pos + 2];
        int type = menuTable[pos + 1];
        int length = 4 + entryCount * 4;
        // Flag 0x200 reserves 8 extra ints after the entries. They are left zero.
        if ((menuTable[pos + 1] & 0x200) != 0) {
            length += 8;
        }
        int optionRows = 0;
        if ((type & 0xff) == 2) {
            // count the option slots selected by the mask 0x16, then every option from 5 on
            int bits = 0;
            for (int bit = 4; bit >= 0; bit--) {
                if ((0x16 & (1 << bit)) > 0) {
                    bits++;
                }
            }
            optionRows = bits + Math.max(gameData.options.length - 5, 0);
            length += 4 * optionRows;
        }
        int[] entries = new int[length];
        if ((type & 0xff) == 1) {
            // idle stays false when the previous mode is 4097 or the mode is in the 0x1000 group.
            if (previousPageIndex != 4097 && (pageIndex & 0xf000) != 4096) {
                idle = isIdle();
            }
            System.arraycopy(menuTable, pos, entries, 0, 4);
            int src = pos + 4;
            int dst = 4;
            for (int n = 0; n < entryCount; n++, src += 4) {
                int kind = menuTable[src + 2];
                // hidden entries are dropped and the entry count lowered
                switch (kind) {
                    case -3:
                        entries[2]--;
                        continue;
                    case -2:
                        if (!isEntryVisible(menuTable[src + 1], pageIndex, previousPageIndex)) {
                            entries[2]--;
                            continue;
                        }
                        break;
                    case -1:
                        if (!idle && !paused) {
                            entries[2]--;
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                System.arraycopy(menuTable, src, entries, dst, 4);
                if (kind == -1) {
                    entries[dst + 0] = paused ? 0 : 13;
                }
                dst += 4;
            }
        } else if ((type & 0xff) == 2) {
            entries[0] = menuTable[pos + 0];
            entries[1] = menuTable[pos + 1];
            entries[2] = entryCount + optionRows;
            entries[3] = menuTable[pos + 3];

            int slot = 0;
            for (int option = 0; option < gameData.options.length; option++) {
                if (option >= 5 || (0x16 & (1 << option)) != 0) {
                    entries[4 + slot * 4 + 0] = gameData.optionLabel(option);
                    if ((0x10 & (1 << option)) > 0) {
                        // 67108864 is 0x4000000, the option command of handleCommand with the
                        // option number in bits 8–15. For example, option 2 gives 0x4000200.
                        entries[4 + slot * 4 + 3] = 134217728 | (option << 8);
                    } else {
                        entries[4 + slot * 4 + 3] = 67108864 | (option << 8);
                    }
                    slot++;
                }
            }
            if (entryCount > 0) {
                System.arraycopy(menuTable, pos + 4, entries, 4 + slot * 4, entryCount * 4);
            }
        } else {
            // Copies at most up to the end of menuTable, so a header near the end yields a
            // zero-padded tail.
            System.arraycopy(menuTable, pos, entries, 0, Math.min(length, menuTable.length - pos));
        }
        return entries;
    }


    public final void dispatchEvent(long time, int pageWord, long keysHeld, long keys){
        if (pageWord == 4097) {
            setScreen(48);
            activatePage();
            return;
        } else if (pageWord == 536875012) {
            // Any key ends this screen only after more than 4000 ms. Earlier presses fall through
            // to dispatchCommand.
            if (this.elapsedMillis > 4000 && keys > 0) {
                quitToMenu();
                return;
            }
        } else if ((pageWord & 0xf000) == 8192 || pageWord == 536875009) {
            switch (pageWord & 0xf0000000) {
                case 0:
                    activatePage();
                    break;
                case 268435456:
                    break;
                case 536870912:
                    // The up key is tested before the down key, so up wins when both are held.
                    // Both keys wrap: up from 0 goes to the last entry and down past the last goes
                    // to 0.
                    if ((keys & 0x40000L) != 0) {
                        if (this.menuSelection > 0) {
                            this.menuSelection--;
                        } else {
                            this.menuSelection = this.menuEntries[2] - 1;
                        }
                    } else if ((keys & 0x80000L) != 0) {
                        if (this.menuSelection + 1 >= this.menuEntries[2]) {
                            this.menuSelection = 0;
                        } else {
                            this.menuSelection = this.menuSelection + 1;
                        }
                    } else if ((keys & 0x120000L) != 0) {
                        handleEvent(1048576);
                    } else if ((keys & 0x10000L) != 0) {
						handleEvent(524288);
                    }
                    break;
                default:
                    return;
            }
            // Menu events always return here, so dispatchCommand never receives them.
            return;
		}
        // Events with 0x3000 in bits 12–15 and zero top bits queue command 43 before being
        // dispatched.
        if ((pageWord & 0xf000f000) == 12288) {
            enqueueCommand(43, 2, 0, 262508);
        }
        this.dispatchCommand(time, pageWord, keysHeld, keys);
	}
    public final void paintCurrent(Graphics g, int pageWord) {
        // 536879104 is 0x20002000, a menu screen in category 2. These screens and 536875009 go to
        // renderScreen.
        if ((pageWord & 0xf000f000) == 536879104 || pageWord == 536875009) {
            renderScreen(g, pageWord);
        } else {
            paintLoadingPage(g, pageWord);
        }
    }
    public static final int getFontHeight(int fontId) {
        // A negative font id means no font and has height 0.
        if (fontId < 0) {
            return 0;
        }
        return ResourceLoader.fontHeights[fontId];
    }
    public static final int measureText(int fontId, String text) {
        return measureLine(fontId, text, 0);
    }
    public static final int measureLine(int fontId, String text, int offset) {
        if (fontId < 0) {
            return 0;
        }
        String glyphMap = ResourceLoader.fontGlyphs[fontId];
        int textLen = text.length();
        int[] charWidths = ResourceLoader.fontWidths[fontId];
        int width = 0;
        int j = offset;
        while (j < textLen) {
            char ch = text.charAt(j);
            if (ch == '\n') {
                return width;
            }
            // Widths are indexed by glyph index + 1, so a character missing from glyphMap (indexOf
            // -1) takes the width in slot 0. Measuring stops at the first newline, so only one
            // line is measured.
            width += charWidths[glyphMap.indexOf(ch) + 1];
            j++;
        }
		return width;
	}
    public static final void drawStringAt(Graphics g, int fontId, String text, int x, int y, int align) {
        drawStringLines(g, fontId, text, 0, x, y, align);
    }
    public static final void drawStringLines(Graphics g, int fontId, String text, int skipLines, int x, int y, int anchor) {
        if (fontId < 0) {
            return;
        }

        int fontSlot = ResourceLoader.fontRecordBase[fontId];
        int imageIndex = ResourceLoader.fontRecords[fontSlot + 7];
        int[] glyphOffsets = ResourceLoader.glyphOffsets[imageIndex];
        Image[] imageArr = ResourceLoader.glyphImages[imageIndex];
        String glyphMap = ResourceLoader.fontGlyphs[fontId];
        int startX = x;
        int txtLen = text.length();
        int[] charWidths = ResourceLoader.fontWidths[fontId];
        int charHeight = ResourceLoader.fontHeights[fontId];
        boolean alignCenter = (anchor & 1) != 0;
        // Anchor bit 8 alone aligns right and bit 1 centres; both need the line width, so either
        // bit turns on measuring. Vertical: bit 2 centres and 0x20 aligns the bottom.
        boolean needsWidth = (anchor & 9) != 0;
        if ((anchor & 2) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= charHeight;
        }
        int txtIndex = 0;
        char nextChar = '\n';
        // Starts one line above y because the first pass of the loop treats the start as a newline
        // and adds charHeight.
        int textY = y - charHeight;
        // skip the first skipLines lines
        int j = skipLines;
        // Skips skipLines lines by jumping past each newline. If the text has fewer lines, indexOf
        // returns -1 and the check below returns without drawing.
        while (j > 0 && txtIndex < txtLen && (txtIndex = text.indexOf('\n', txtIndex)) != -1) {
            j--;
            txtIndex++;
        }
        if (txtIndex < 0 || txtIndex >= txtLen) {
            return;
        }
        while (true) {
            if (nextChar == '\n') {
                int textX = startX;
                if (needsWidth) {
                    int width = measureLine(fontId, text, txtIndex);
                    if (alignCenter) {
                        textX -= width / 2;
                    } else {
                        textX -= width;
                    }
                }
                x = textX;
                textY += charHeight;
            } else {
                int glyphIndex = glyphMap.indexOf(nextChar);
                if (g != null && glyphIndex > -1) {
                    // glyphOffsets holds pairs, and the odd element is the glyph's vertical offset.
                    // A null g lets the loop run without drawing.
                    g.drawImage(imageArr[glyphIndex], x, textY + glyphOffsets[(glyphIndex << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }
                // An unknown character is not drawn but still advances by charWidths[0], because
                // widths are indexed by glyph index + 1.
                x += charWidths[glyphIndex + 1];
            }
            if (txtIndex == txtLen) {
                return;
            }
            nextChar = text.charAt(txtIndex);
            txtIndex++;
        }
    }
    public final void attachResources(ResourceLoader gameData) {
        setupGame(gameData);
    }
    public final void loadResources(ResourceLoader gameData) throws IOException {
        attachResources(gameData);
    }


    public final boolean isIdle() {
        return false;
    }


	public final void renderBackdrop() {
        // The buffer has the area's size, which is this stage's backdrop's, so the backdrop is
        // measured first.
        try {
            if (backdrops[selectedBoard] == null) {
                backdrops[selectedBoard] = ResourceLoader.loadImage(64 + stageOrder[selectedBoard]);
            }
            areaWidth = backdrops[selectedBoard].getWidth();
            areaHeight = backdrops[selectedBoard].getHeight() >> 1;
        } catch (IOException e) {
        }
        this.boardSnapshot = Image.createImage(areaWidth, areaHeight);
        Graphics graphics = this.boardSnapshot.getGraphics();
        // Drawing uses areaX and areaY, so they are set to 0 to draw into the back buffer. The
        // last lines restore them to 16 and 96.
        areaX = 0;
        areaY = 0;
        // In single-player games player 0's data is always used.
        int playerId = playerCount > 1 ? activePlayer : 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(7697781);
        graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
        drawPaintLayer(graphics, playerId, true);
        int stage = stageOrder[selectedBoard];
        loadStageLayout(stage);
        try {
            if (symbolSheet == null) {
                symbolSheet = ResourceLoader.loadImage(84);
            }
            symbolWidth = symbolSheet.getWidth() / 4;
            symbolHeight = (symbolSheet.getHeight() / 8) / 2;
            drawSlotIcons(graphics, playerId, 0);
        } catch (IOException e) {
        }
        // Each image is loaded, measured, drawn and then released before the next one loads (the
        // backdrop, loaded above, is drawn and released in its turn). A failed load skips only that
        // layer.
        symbolSheet = null;
        setProgress(15);
        try {
            loadPathsAndHitboxes(stage);
        } catch (RuntimeException e) {
        }
        try {
            if (backdrops[selectedBoard] == null) {
                backdrops[selectedBoard] = ResourceLoader.loadImage(64 + stage);
            }
            areaWidth = backdrops[selectedBoard].getWidth();
            // The clip limits drawing to the upper half of the backdrop image.
            areaHeight = backdrops[selectedBoard].getHeight() >> 1;
            graphics.setClip(areaX, areaY, areaWidth, areaHeight);
            graphics.drawImage(backdrops[selectedBoard], areaX, areaY, Graphics.TOP | Graphics.LEFT);
        } catch (IOException e) {
        }
        backdrops[selectedBoard] = null;
        setProgress(20);
        try {
            if (glowImage == null) {
                glowImage = ResourceLoader.loadImage(54);
            }
            glowCellSize = glowImage.getHeight() / 3;
            drawTiles(graphics, playerId, false, 0);
        } catch (IOException e) {
        }
        glowImage = null;
        setProgress(25);
        try {
            if (badgeStrip == null) {
                badgeStrip = ResourceLoader.loadImage(143);
            }
            badgeFrameWidth = badgeStrip.getWidth() / 3;
            badgeHeight = badgeStrip.getHeight();
            drawBadges(graphics, playerId, 0);
        } catch (IOException e) {
        }
        badgeStrip = null;
        setProgress(30);
        try {
            if (sheetImage == null) {
                sheetImage = ResourceLoader.loadImage(144);
            }
            stripWidth = sheetImage.getWidth() >> 1;
            stripHeight = sheetImage.getHeight();
            if (boardPassed[playerId]) {
                drawScrollStrips(graphics);
            }
        } catch (IOException e) {
        }
        sheetImage = null;
        setProgress(35);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            int dir = dirOrder[i];
            if (eventGrades[playerId][dir] > 0) {
                // Each direction has three tiers. For example, direction 2 at tier 1 gives index 6
                // into the item tables. Tier 0 draws nothing.
                int tierIndex = (dir * 3) + (eventGrades[playerId][dir] - 1);
                int frame = itemIndex[tierIndex];
                try {
                    if (frameImages[frame] == null) {
                        frameImages[frame] = ResourceLoader.loadImage(145 + frame);
                    }
                    graphics.drawImage(frameImages[frame], areaX + itemX[tierIndex], areaY + itemY[tierIndex], Graphics.TOP | Graphics.LEFT);
                    frameImages[frame] = null;
                } catch (IOException e) {
                }
            }
        }
        setProgress(40);
        areaX = 16;
        areaY = 96;
    }



    public final void loadCardSheet() throws IOException {
        if (iconSheet == null) {
            iconSheet = ResourceLoader.loadImage(164);
        }
        // The banner image is cut into a 5 by 5 grid.
        cardWidth = iconSheet.getWidth() / 5;
        cardHeight = iconSheet.getHeight() / 5;
        setProgress(40);
    }


    public final void loadTrophyImages() throws IOException {
        try {
            for (int i = 0; i < trophyImages.length; i++) {
                if (trophyImages[i] == null) {
                    // Slot 0 uses image 167 and slots 1 to 3 use images 160 to 162. A failed load
                    // stops the loop and leaves the later slots null.
                    if (i == 0) {
                        trophyImages[i] = ResourceLoader.loadImage(167);
                    } else {
                        trophyImages[i] = ResourceLoader.loadImage(160 + i - 1);
                    }
                }
            }
        } catch (IOException e) {
        }
    }


    public final void loadSheet() throws IOException {
        if (sheetImage == null) {
            sheetImage = ResourceLoader.loadImage(144);
        }
        stripWidth = sheetImage.getWidth() >> 1;
        stripHeight = sheetImage.getHeight();
    }


    public final void loadResources(int loadStep) throws IOException {
        boardSnapshotOnly = false;
        switch (loadStep) {
            case -5:
                loadResource(-5);
                // Reset after the screen resources are in place so the timer starts from this
                // screen.
                elapsedMillis = 0L;
                break;
            case -3:
                setProgress(30);
                loadCardSheet();
                // Images are static and loaded only when null, so re-entering a screen reuses what
                // an earlier load left.
                if (panelImage == null) {
                    panelImage = ResourceLoader.loadImage(166);
                }
                setProgress(50);
                if (logoImage == null) {
                    logoImage = ResourceLoader.loadImage(114);
                }
                setProgress(60);
                if (bannerImage == null) {
                    bannerImage = ResourceLoader.loadImage(113);
                }
                setProgress(70);
                loadTrophyImages();
                setProgress(80);
                if (badgeImage == null) {
                    badgeImage = ResourceLoader.loadImage(163);
                }
                setProgress(90);
                flushFrame();
                break;
            case -2:
                {
                    if (!dataLoaded) {
                        loadSaveData();
                    }
                    setProgress(10);
                    // -1 in this slot means no stored value, so the default of 100 is used.
                    if (gameData.getOption(4) == -1) {
                        volumeSetting = 100;
                    } else {
                        volumeSetting = gameData.getOption(4);
                    }
                    setVolume(volumeSetting);
                    barColors[0] = 15330754;
                    barColors[1] = 3064216;
                    barColors[2] = 4758038;
                    barColors[3] = 8606526;
                    barColors[4] = 15164788;
                    barColors[5] = 13881641;
                    barColors[6] = 14323678;
                    barColors[7] = 7445247;
                    barColors[8] = 5987158;
                    barColors[9] = 16755505;
                    highlightLight[0] = 16711680;
                    highlightLight[1] = 16760832;
                    highlightLight[2] = 16776960;
                    highlightLight[3] = 12648192;
                    highlightLight[4] = 2424576;
                    highlightDark[0] = 13369344;
                    highlightDark[1] = 13410304;
                    highlightDark[2] = 13421568;
                    highlightDark[3] = 10537984;
                    highlightDark[4] = 720640;
                    setProgress(30);
                    for (int i1 = 0; i1 < 4; i1++) {
                        dotPositions[i1] = new Vector<>();
                        dotX[i1] = new Vector<>();
                        dotY[i1] = new Vector<>();
                        dotValues[i1] = new Vector<>();
                        dotVariants[i1] = new Vector<>();
                        barSegmentIds[i1] = new Vector<>();
                        barSegmentSizes[i1] = new Vector<>();
                    }
                    setProgress(40);
                    hostImages[1] = ResourceLoader.loadImage(119);
                    animFrames[0][2] = ResourceLoader.loadImage(123);
                    animFrames[1][0] = ResourceLoader.loadImage(124);
                    setProgress(50);
                    actorList[3] = AnimatedSprite.load(this, 195);
                    actorList[3].startSequence(0);
                    setProgress(60);
                    actorList[7] = AnimatedSprite.load(this, 199);
                    actorList[7].startSequence(0);
                    setProgress(70);
                    actorList[2] = AnimatedSprite.load(this, 194);
                    actorList[2].startSequence(0);
                    setProgress(80);
                    loadTrophyImages();
                    setProgress(85);
                    int[] badgeOffsets = ResourceLoader.loadIntArray(221);
                    int readPos = 0;
                    // The table holds interleaved x,y pairs, 8 ints for the 4 slots.
                    for (int i2 = 0; i2 < badgeOffsetX.length; i2++) {
                        badgeOffsetX[i2] = badgeOffsets[readPos++];
                        badgeOffsetY[i2] = badgeOffsets[readPos++];
                    }
                    setProgress(90);
                    if (badgeImage == null) {
                        badgeImage = ResourceLoader.loadImage(163);
                    }
                    setProgress(95);
                    loadHintFlags();
                    flushFrame();
                    loadResource(loadStep);
                    break;
                }
            case -1:
                {
                    setProgress(10);
                    loadResource(loadStep);
                    setProgress(20);
                    separator = getString(316);
                    pressKeyText = getString(317);
                    // actorList and titleSprites are allocated only here, so case -1 has to run
                    // before case -2 or case 1, which index into them.
                    titleSprites = new Sprite[7];
                    // The title intro builds the new titleSprites again, also on a later start in
                    // the same VM, where the static introPage would otherwise still be past it.
                    introPage = 0;
                    screens = new Sprite[11];
                    screens[1] = new Sprite(0, 320, 0, 320, 0, 0, 20);
                    actorList = new AnimatedSprite[9];
                    setProgress(25);
                    if (carouselMenus) {
                        // The table holds 100 ints as interleaved x,y pairs for the 50 stars.
                        int[] starTable = ResourceLoader.loadIntArray(223);
                        for (int i1 = 0; i1 < 50; i1++) {
                            itemTextIds[i1] = starTable[i1 * 2];
                            itemIcons[i1] = starTable[i1 * 2 + 1];
                        }
                    }
                    setProgress(27);
                    // Frames are 36 x 24 pixels.
                    flagSprite = new AnimatedSprite(ResourceLoader.loadImage(128), 36, 24);
                    blankImage = ResourceLoader.loadImage(241);
                    gameData.collectGarbage();
                    setProgress(28);
                    setProgress(30);
                    loadCardSheet();
                    if (panelImage == null) {
                        panelImage = ResourceLoader.loadImage(166);
                    }
                    setProgress(45);
                    if (logoImage == null) {
                        logoImage = ResourceLoader.loadImage(114);
                    }
                    setProgress(50);
                    if (bannerImage == null) {
                        bannerImage = ResourceLoader.loadImage(113);
                    }
                    setProgress(55);
                    if (arrowSprite == null) {
                        Image image = ResourceLoader.loadImage(17);
                        // The digit strip holds 4 equal frames side by side, e.g. a 64-pixel-wide
                        // image gives 16-pixel frames.
                        arrowSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                    }
                    setProgress(60);
                    if (frameTiles == null) {
                        frameTiles = ResourceLoader.loadImage(21);
                    }
                    // Unlike the star table, this one is planar: the first 9 ints are X values and
                    // the next 9 are Y values.
                    int[] poseAnchors = ResourceLoader.loadIntArray(60);
                    poseAnchorX = new int[9];
                    poseAnchorY = new int[9];
                    for (int i1 = 0; i1 < 9; i1++) {
                        poseAnchorX[i1] = poseAnchors[i1];
                        poseAnchorY[i1] = poseAnchors[i1 + 9];
                    }
                    setProgress(65);
                    soundBank = ResourceLoader.loadBytes(5);
                    setProgress(70);
                    // Audio setup and sound loading may fail on some devices. Failures are
                    // swallowed so loading carries on, and textFontId and secondaryIndex then
                    // keep their earlier values, initially -1.
                    try {
                        ResourceLoader.initFonts();
                    } catch (Exception e) {}
                    setProgress(80);
                    try {
                        textFontId = ResourceLoader.loadFont(131);
                    } catch (Exception e) {}
                    setProgress(90);
                    try {
                        smallFontId = ResourceLoader.loadFont(134);
                    } catch (Exception e) {}
                    // Room for 12 text lines plus 16 pixels, e.g. 12 * 16 + 16 = 208 for a
                    // 16-pixel font.
                    menuBoxHeight = 12 * getFontHeight() + 16;
                    flushFrame();
                    break;
                }
            case 1:
                {
                    setProgress(1);
                    // Extra sound effects are loaded only for phases 3 and 5. A failure skips the
                    // remaining ones but not the rest of the load.
                    if (phase == 3 || phase == 5) {
                        try {
                            acquirePlayer(34);
                            setProgress(2);
                            acquirePlayer(35);
                            setProgress(3);
                            acquirePlayer(36);
                            setProgress(4);
                            acquirePlayer(33);
                            setProgress(5);
                        } catch (Exception e) {}
                    }
                    // firstLoad is static, so this reset runs only on the first case 1 load after
                    // the class is loaded.
                    if (firstLoad) {
                        for (int i1 = 2; i1 < 7; i1++) {
                            titleSprites[i1] = null;
                        }
                        eventIcons = new Sprite[4];
                        playerCards = new Sprite[5];
                        firstLoad = false;
                    }
                    stopAllSounds();
                    updateMusic();
                    setProgress(10);
                    if (boardSnapshotOnly && playerCount < 2) {
                        renderBackdrop();
                    }
                    // Maps the save slot to the stage whose tables and backdrop are loaded.
                    int stageId = stageOrder[selectedBoard];
                    loadStageLayout(stageId);
                    loadWaveData(selectedBoard);
                    if (!boardSnapshotOnly) {
                        loadPathsAndHitboxes(stageId);
                        // Backdrops are cached per slot but loaded by stage number, at 64 + stage.
                        if (backdrops[selectedBoard] == null) {
                            backdrops[selectedBoard] = ResourceLoader.loadImage(64 + stageId);
                        }
                        areaWidth = backdrops[selectedBoard].getWidth();
                        // Half the backdrop height, e.g. 240 gives 120.
                        areaHeight = backdrops[selectedBoard].getHeight() >> 1;
                        setProgress(25);
                    }
                    if (!boardSnapshotOnly) {
                        if (glowImage == null) {
                            glowImage = ResourceLoader.loadImage(54);
                        }
                        glowCellSize = glowImage.getHeight() / 3;
                        setProgress(30);
                        if (phase > 2) {
                            if (symbolSheet == null) {
                                symbolSheet = ResourceLoader.loadImage(84);
                            }
                            symbolWidth = symbolSheet.getWidth() / 4;
                            // The sheet is 4 frames wide and 16 frames tall, e.g. a 256-pixel-high
                            // sheet gives 16-pixel frames.
                            symbolHeight = symbolSheet.getHeight() / 8 / 2;
                            if (blankTile == null) {
                                blankTile = ResourceLoader.loadImage(86);
                            }
                            setProgress(35);
                        }
                        if (badgeStrip == null) {
                            badgeStrip = ResourceLoader.loadImage(143);
                        }
                        // The image is split into 3 equal columns.
                        badgeFrameWidth = badgeStrip.getWidth() / 3;
                        badgeHeight = badgeStrip.getHeight();
                        setProgress(40);
                    }
                    flushFrame();
                    switch (phase) {
                        case 1:
                            cursor = AnimatedSprite.load(this, 52);
                            flushFrame();
                            break;
                        case 2:
                            if (poseStripImage == null) {
                                poseStripImage = ResourceLoader.loadImage(56);
                            }
                            setProgress(45);
                            if (targetMarkImage == null) {
                                targetMarkImage = ResourceLoader.loadImage(58);
                            }
                            setProgress(55);
                            if (swatchFrameImage == null) {
                                swatchFrameImage = ResourceLoader.loadImage(59);
                            }
                            flushFrame();
                            break;
                        case 3:
                            if (fieldImage == null) {
                                fieldImage = ResourceLoader.loadImage(98);
                            }
                            setProgress(45);
                            if (fieldOverlayImage == null) {
                                fieldOverlayImage = ResourceLoader.loadImage(100);
                            }
                            setProgress(55);
                            if (cursorSprite == null) {
                                cursorSprite = AnimatedSprite.load(this, 101);
                            }
                            flushFrame();
                            break;
                        case 4:
                            if (reelFrame == null) {
                                reelFrame = ResourceLoader.loadImage(83);
                            }
                            setProgress(55);
                            if (stageFourFrontImage == null) {
                                stageFourFrontImage = ResourceLoader.loadImage(85);
                            }
                            flushFrame();
                            break;
                        case 5:
                            for (int i2 = 0; i2 < playerCount; i2++) {
                                ResourceLoader.sumPlayerTotals(i2);
                            }
                            setProgress(45);
                            if (!boardSnapshotOnly) {
                                for (int i2 = 0; i2 < 15; i2++) {
                                    if (frameImages[i2] == null) {
                                        try {
                                            frameImages[i2] = ResourceLoader.loadImage(145 + i2);
                                        } catch (Exception e) {}
                                    }
                                    setProgress(40 + i2);
                                }
                            }
                            loadTrophyImages();
                            setProgress(53);
                            if (!boardSnapshotOnly) {
                                loadSheet();
                                setProgress(54);
                            }
                            if (fieldImage == null) {
                                fieldImage = ResourceLoader.loadImage(98);
                            }
                            setProgress(55);
                            if (fieldOverlayImage == null) {
                                fieldOverlayImage = ResourceLoader.loadImage(100);
                            }
                            setProgress(58);
                            if (cursorSprite == null) {
                                cursorSprite = AnimatedSprite.load(this, 101);
                            }
                            setProgress(60);
                            if (bottomStripImage == null) {
                                bottomStripImage = ResourceLoader.loadImage(117);
                            }
                            if (topStripImage == null) {
                                topStripImage = ResourceLoader.loadImage(116);
                            }
                            setProgress(63);
                            // Counts the three base actors plus the team's, e.g. 4 for teamIndex 0
                            // and 5 for teamIndex 1.
                            judgeActorIndex = 3 + bandIndex + 1;
                            for (int i2 = 0; i2 < 3; i2++) {
                                if (i2 * 3 + bandIndex + 1 != 1) {
                                    // actorList[k] is always loaded from resource 192 + k,
                                    // matching loadCharacterSprites and case -2. With teamIndex 1
                                    // this fills slots 2, 5 and 8 from resources 194, 197 and 200;
                                    // with teamIndex 0 slot 1 is skipped and only 4 and 7 are
                                    // loaded. Keep teamIndex at 0 or 1 so the largest index stays
                                    // within the 9-entry actorList.
                                    actorList[i2 * 3 + bandIndex + 1] = AnimatedSprite.load(this, 192 + i2 * 3 + bandIndex + 1);
                                    actorList[i2 * 3 + bandIndex + 1].startSequence(0);
                                }
                            }
                            setProgress(65);
                            if (animFrames[bandIndex][1] == null) {
                                // teamImages[row][col] comes from resource 121 + row * 3 + col, so
                                // [0][2] is 123 and [1][0] is 124.
                                animFrames[bandIndex][1] = ResourceLoader.loadImage(121 + bandIndex * 3 + 1);
                            }
                            flushFrame();
                            break;
                        case 6:
                            // With no stored player data the player count drops to 0.
                            if (!hasPlayerData()) {
                                playerCount = 0;
                            }
                            // Each image is loaded on its own, so a missing one stays null without
                            // stopping the others.
                            for (int i2 = 0; i2 < 15; i2++) {
                                try {
                                    if (frameImages[i2] == null) {
                                        frameImages[i2] = ResourceLoader.loadImage(145 + i2);
                                    }
                                } catch (Exception e) {}
                            }
                            setProgress(45);
                            loadSheet();
                            break;
                        default:
                            break;
                    }
                    setProgress(70);
                    // Fixed seed so the round timings come out the same each time, then back to a time-based seed
                    ResourceLoader.setSeed(12345678L);
                    // Must run after loadWaveData, which sets dotCount and reallocates
                    // dotLayout to that length. Each entry spreads rounds evenly from 5000
                    // toward 99000 plus random jitter, e.g. dotCount = 4 and i2 = 1 gives 23500
                    // + 5000 = 28500 plus jitter. A dotCount of 0 leaves the array empty and
                    // skips the loop.
                    for (int i2 = 0; i2 < dotCount; i2++) {
                        dotLayout[i2] = 94000 * i2 / dotCount + 5000 + ResourceLoader.randomInt(1000);
                    }
                    ResourceLoader.setSeed(System.currentTimeMillis());
                    setProgress(72);
                    loadMapFile();
                    setProgress(75);
                    if (phase != 6) {
                        if (arrowSprite == null) {
                            Image image = ResourceLoader.loadImage(17);
                            arrowSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                        }
                        if (timerIcon == null) {
                            timerIcon = ResourceLoader.loadImage(53);
                        }
                        setProgress(77);
                    }
                    if (shadowImage == null) {
                        shadowImage = ResourceLoader.loadImage(20);
                    }
                    if (cardBack == null) {
                        cardBack = ResourceLoader.loadImage(22);
                    }
                    if (cardFill == null) {
                        cardFill = ResourceLoader.loadImage(23);
                    }
                    setProgress(80);
                    loadCardSheet();
                    setProgress(85);
                    if (phase != 6) {
                        if (dialImage == null) {
                            dialImage = ResourceLoader.loadImage(170);
                        }
                        dialWidth = dialImage.getWidth();
                        dialHeight = dialImage.getHeight();
                        setProgress(87);
                        if (dialCapImage == null) {
                            dialCapImage = ResourceLoader.loadImage(171);
                        }
                        setProgress(90);
                    }
                    loadCharacterSprites();
                    setProgress(95);
                    flushFrame();
                    initialized = true;
                    setProgress(100);
                    // Progress is reset to 0 before the pause. Case 1 returns here, skipping the
                    // shared refresh and final progress update at the end of the method.
                    setProgress(0);
                    pauseFor(2000L);
                    // levelLoaded is set only after every resource for the level is in place.
                    levelReady = true;
                    flushFrame();
                    return;
                }
            default:
                loadResource(loadStep);
                break;
        }
        flushFrame();
        setProgress(100);
    }


    /**
     * hintsEnabled is cleared on every call. When flag 0 reads 0 all four mode flags are set, and this
     * method never clears them.
     */
    public final void loadHintFlags() {
        hintsEnabled = false;
        if (gameData.getOption(0) == 0) {
            hintsEnabled = true;
            for (int i = 0; i < 4; i++) {
                hintsPending[i] = true;
            }
        }
    }


    /**
     * Setting 1 = 0 stops a playing track and setting 1 = 1 starts one. Any other value leaves the
     * music unchanged.
     */
    public final void updateMusic() {
        if (gameData.getOption(1) == 0 && getCurrentSound() != -1) {
            stopAllSounds();
        }
        if (gameData.getOption(1) == 1) {
            // State 4 takes precedence over the phase and plays its track once without looping.
            if (state == 4) {
                playSound(45, false);
                return;
            }
            // Phases 1 to 4 share one looping track and phase 5 has its own. Other phases leave
            // the current music unchanged.
            switch (phase) {
                case 1:
                    playSound(42, true);
                    return;
                case 2:
                    playSound(42, true);
                    return;
                case 3:
                    playSound(42, true);
                    return;
                case 4:
                    playSound(42, true);
                    return;
                case 5:
                    playSound(44, true);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * File format: one unsigned byte width, one unsigned byte height (each 0..255), then width *
     * height tile bytes. For example a 20 x 15 map holds 300 bytes and is drawn with 16 x 16
     * tiles.
     */
    public final void loadMapFile() {
        try {
            DataInputStream stream;
            // Phase 6 reuses the phase 5 map file.
            if (phase == 6) {
                stream = new DataInputStream(gameData.getClass().getResourceAsStream("/bg5.lvl"));
            } else {
                stream = new DataInputStream(gameData.getClass()
                        .getResourceAsStream(new StringBuffer().append("/bg").append(phase).append(".lvl").toString()));
            }
            mapWidth = stream.readByte() & 0xff;
            mapHeight = stream.readByte() & 0xff;
            mapData = new byte[mapWidth * mapHeight];
            // read can return fewer bytes than asked for, so this keeps reading until the whole
            // tile array is filled.
            for (int i = 0; i < mapWidth * mapHeight; i += stream.read(mapData, i, mapWidth * mapHeight - i)) {}
            stream.close();
            if (tilesetImage == null) {
                tilesetImage = ResourceLoader.loadImage(57);
            }
            stageMap = new TileMap(mapWidth, mapHeight, tilesetImage, 16, 16, mapData);
            return;
        } catch (Exception e) {
            return;
        }
    }


    /**
     * dataLoaded is set before reading so a failed read is not retried on the next case -2 load.
     * Blob 0 needs 56 bytes (14 ints) and blob 1 needs 44 bytes (11 ints). A shorter blob throws
     * inside the loop and is swallowed, which leaves the earlier entries decoded and the rest
     * unchanged.
     */
    public final void loadSaveData() {
        dataLoaded = true;
        try {
            byte[] data;
            if ((data = gameData.readBlob(0)) != null) {
                int idx = 0;

                // Stored as big-endian 4-byte ints
                for (int i = 0; i < achievements.length; i++) {
                    // For example, bytes 00 00 01 2C decode to 300. The copy kept beside each
                    // value lets later code compare against what was loaded.
                    achievements[i] = ((data[idx + 0] & 0xFF) << 24)
                            + ((data[idx + 1] & 0xFF) << 16)
                            + ((data[idx + 2] & 0xFF) << 8)
                            + (data[idx + 3] & 0xFF);
                    achievementsCopy[i] = achievements[i];
                    idx += 4;
                }
            }
        } catch (Exception ex) {
        }
        try {
            byte[] data;
            if ((data = gameData.readBlob(1)) != null) {
                int idx = 0;

                for (int i = 0; i < achievementLevels.length; i++) {
                    achievementLevels[i] = ((data[idx + 0] & 0xFF) << 24)
                            + ((data[idx + 1] & 0xFF) << 16)
                            + ((data[idx + 2] & 0xFF) << 8)
                            + (data[idx + 3] & 0xFF);
                    achievementLevelsCopy[i] = achievementLevels[i];
                    idx += 4;
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Must mirror loadSaveData exactly: same blob numbers, same array order and four big-endian
     * bytes per int. Otherwise saved progress decodes wrongly.
     */
    public final void storeSaveData() {
        byte[] data = new byte[achievements.length * 4];

        for (int i = 0; i < achievements.length; i++) {
            data[(i * 4) + 0] = (byte) ((achievements[i] >> 24) & 0xFF);
            data[(i * 4) + 1] = (byte) ((achievements[i] >> 16) & 0xFF);
            data[(i * 4) + 2] = (byte) ((achievements[i] >> 8) & 0xFF);
            data[(i * 4) + 3] = (byte) ((achievements[i]) & 0xFF);
        }
        gameData.writeBlob(0, data, true);

        byte[] levelBytes = new byte[achievementLevels.length * 4];

        for (int i = 0; i < achievementLevels.length; i++) {
            levelBytes[(i * 4) + 0] = (byte) ((achievementLevels[i] >> 24) & 0xFF);
            levelBytes[(i * 4) + 1] = (byte) ((achievementLevels[i] >> 16) & 0xFF);
            levelBytes[(i * 4) + 2] = (byte) ((achievementLevels[i] >> 8) & 0xFF);
            levelBytes[(i * 4) + 3] = (byte) ((achievementLevels[i]) & 0xFF);
        }
        gameData.writeBlob(1, levelBytes, true);
    }


    public final void saveAndCommit() {
        // The blobs have to be written before the commit so the commit includes them.
        storeSaveData();
        commitStorage();
    }


    public final void loadCharacterSprites() throws IOException {
        // Fills actorList slots 0, 3 and 6 from resources 192, 195 and 198.
        actorIndex = 3;
        for (int j = 0; j < 3; j++) {
            actorList[j * 3] = AnimatedSprite.load(this, 192 + (j * 3));
            actorList[j * 3].startSequence(0);
        }

        if (hostImages[1] == null) {
            hostImages[1] = ResourceLoader.loadImage(119);
        }
    }


    /**
     * Reads 18 ints: 8 interleaved x,y cell offsets followed by markerX and markerY.
     */
    public final void loadStageLayout(int idx) {
        int[] data = ResourceLoader.loadIntArray(172 + idx);
        int offset = 0;

        for (int i = 0; i < 8; i++) {
            cellOffsetX[i] = data[offset++];
            cellOffsetY[i] = data[offset++];
        }

        blankX = data[offset++];
        blankY = data[offset];
    }


    /**
     * Reads 11 ints: four time limits (slot 0 is always 0), hitWindow, dotCount, then five
     * values stored in whole units and scaled by 1000, so a stored 3 becomes 3000. Indexed by the
     * save slot, while the layout and path tables are indexed by the stage from stageOrder.
     */
    public final void loadWaveData(int idx) {
        int[] data = ResourceLoader.loadIntArray(90 + idx);
        int offset = 0;

        timeLimits[0] = 0;
        for (int i = 1; i < timeLimits.length; i++) {
            timeLimits[i] = data[offset++];
        }

        hitWindow = data[offset++];
        dotCount = data[offset++];
        // Replaces the array, so its length always equals dotCount after this call.
        dotLayout = new int[dotCount];

        timingWindow = data[offset++] * 1000;
        swingRate = data[offset++] * 1000;
        reelSpeedMin = data[offset++] * 1000;
        reelSpeedMax = data[offset++] * 1000;
        finalReelSpeed = data[offset] * 1000;
    }


    /**
     * Reads one flat int table: 12 path X values then 12 path Y values, two bar margins, a
     * length-prefixed list of interleaved pairs for curveTable[0]/[1], a second one for
     * curveTable[2]/[3], 4 hitbox X values then 4 Y values, 12 (index, x, y) items, 2 strip positions
     * and 3 lane starts. The table needs 82 + 2 * (firstCurveLen + secondCurveLen) ints, e.g. 92 for
     * firstCurveLen = 3 and secondCurveLen = 2.
     */
    public final void loadPathsAndHitboxes(int idx) {
        int[] data = ResourceLoader.loadIntArray(74 + idx);
        int offset = 0;

        for (int i = 0; i < 12; i++) {
            pathX[i] = data[offset];
            pathY[i] = data[offset + 12];
            offset++;
        }

        // The path loop only advances offset by 12, so this skips past the 12 Y values it read
        // through offset + 12.
        offset += 12;

        barMarginLeft = data[offset++];
        barMarginRight = data[offset++];

        int firstCurveLen = data[offset++];

        curveTable[0] = new int[firstCurveLen];
        curveTable[1] = new int[firstCurveLen];
        for (int i = 0; i < firstCurveLen; i++) {
            curveTable[0][i] = data[offset++];
            curveTable[1][i] = data[offset++];
        }

        int secondCurveLen = data[offset++];

        curveTable[2] = new int[secondCurveLen];
        curveTable[3] = new int[secondCurveLen];
        for (int i = 0; i < secondCurveLen; i++) {
            curveTable[2][i] = data[offset++];
            curveTable[3][i] = data[offset++];
        }

        for (int i = 0; i < 4; i++) {
            hitboxX[i] = data[offset];
            hitboxY[i] = data[offset + 4];
            offset++;
        }

        // Same planar layout as the path: skip the 4 hitbox Y values read through offset + 4.
        offset += 4;
        for (int i = 0; i < 12; i++) {
            itemIndex[i] = data[offset++];
            itemX[i] = data[offset++];
            itemY[i] = data[offset++];
        }

        for (int i = 0; i < 2; i++) {
            stripPosX[i] = data[offset++];
            stripPosY[i] = data[offset++];
        }

        for (int i = 0; i < 3; i++) {
            badgeX[i] = data[offset++];
            badgeY[i] = data[offset++];
        }
    }


    /**
     * Synchronized so painting does not overlap other synchronized methods on this canvas.
     */
    public final synchronized void paintScreen(Graphics graphics, int pageWord) {
        drawFrame(graphics, pageWord);
    }


   public final void drawFrame(Graphics g, int pageWord) {
      // While an exit request is pending during a pause, only the message screen with the loading
      // percent is drawn.
      if(levelReady && pauseActive) {
         this.drawLoadingScreen(g, 1, this.loadProgress);
      } else if((pageWord & -4096) == 536883200) {
         this.paintGame(g, pageWord);
      } else if((pageWord & 0xf000f000) != 536879104 && pageWord != 536875009) {
         // The clip is reset to the full 240x320 screen so a clip left by an earlier draw cannot
         // cut off panels.
         g.setClip(0, 0, 240, 320);
         if((pageWord & 0xf0000000) == 268435456 && (pageWord & 61440) != 4096) {
            this.paintCurrent(g, pageWord);
         } else if((pageWord & 61440) == 4096) {
            // After 4000 ms the second image replaces the first, and splashImage is dropped so
            // it can be collected. Later frames never draw it again.
            if(pageWord == 536875012 && this.elapsedMillis > 4000L) {
               this.drawCenteredImage(g, pageWord, this.background, true, -1);
               this.splashImage = null;
               this.drawBlinkBar(g);
            } else {
               this.drawCenteredImage(g, pageWord, this.splashImage, true, -1);
               if(pageWord != 536875012) {
                  if(this.loadProgress <= 100) {
                     g.setColor(16724787);
                     // The bar width is (loadProgress - 1) * 160 / 100, so 51 gives 80 px. Above 100 the
                     // fill is skipped so it never leaves the 160 px outline.
                     g.fillRect(40, 200+100, (this.loadProgress - 1) * 160 / 100, 6);
                  }

                  g.setColor(0);
                  g.drawRect(40, 200+100, 159, 5);
               }
            }
         } else if((pageWord & 61440) == 16384) {
            this.paintCurrent(g, pageWord);
         }
      } else {
         this.renderScreen(g, pageWord);
      }

   }


    /**
     * This runs once per screenId change and never while paused. Screen 152 uses 20 instead of 90
     * for the panel sprite.
     */
    public final void initMenu() {
      if (menuInitScreen == screenId || pauseActive) {
         return;
      }

      menuInitScreen = screenId;

      int panelY;
      if (screenId == 152) {
         panelY = 20;
      } else {
         panelY = 90;
      }

      menuScroll = 0;
      scrollSpeed = 0;
      screens[1] = new Sprite(0, 320, 0, panelY, 300, 0, 20);
   }


   private void showSoundPrompt() {
      transition(4097);
   }


   private void showLanguageMenu() {
      transition(4104);
   }


   public final synchronized void tick(long timeStep, int pageWord, long keyDown, long keysPressed) {
      // Frame counter, restarted every second
      this.fpsFrameCount++;
      if (System.currentTimeMillis() > this.startTime + 1000L) {
         this.startTime = System.currentTimeMillis();
         this.fpsFrameCount = 0;
      }

      if (pauseActive) {
         pausedAccum += timeStep;

         // lastSaveTime acts as the pause deadline. pauseActive clears on the first tick after it.
         if (System.currentTimeMillis() > pauseEnd) {
            pauseActive = false;
         }
      }

      byte[] languageBlob;
      if (levelReady) {
         // The exit request ends when the pause is over, or when a key in mask 1048608 is held
         // without bit 1. Until then, only the colour animation advances each tick.
         if (!pauseActive || (keysPressed & 1048608L) > 0L && (keysPressed & 1L) <= 0L) {
            pauseActive = false;
            levelReady = false;
         } else {
            animateColors(timeStep);
            return;
         }
      }

      if (introPage == 1 && (pageWord & 61440) == 8192) {
         startExit();
      }

      // This is cheap to call every tick: it returns at once unless screenId changed since its
      // last run.
      initMenu();

      if (pageWord == 4097) {
         setScreen(48);
         activatePage();
      } else if (pageWord == 4104) {
         setScreen(0);
         activatePage();
      } else if (pageWord == 536875008 &&
              (languageBlob = gameData.readBlob(2)) != null) {
         gameData.languageCode = new String(languageBlob);
         gameData.setPosition(50, 25);
         gameData.loadStrings();
         separator = getString(316);
         pressKeyText = getString(317);
         showSoundPrompt();
      } else if (pageWord == 536875008) {
         showLanguageMenu();
      } else {

         switch(pageWord & 0xf000f000) {
         case 8192:
            // Once initialized, this group starts the thread instead of processing the frame.
            // Group 12288 below does the reverse order.
            if(initialized) {
               this.startThread(-3);
               return;
            }

            this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
            return;
         case 12288:
            this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
            if(!initialized) {
               this.startThread(1);
               return;
            }

            this.activatePage();
            return;
         case 536879104:
            this.updateSprites(timeStep);
            if(this.handleInput(timeStep, pageWord, keyDown, keysPressed)) {
               return;
            }
            break;
         case 536883200:
            // Music is checked on every 11th tick, once musicCheckTicks passes musicCheckInterval (10).
            // Playback restarts only when no sound is current.
            ++musicCheckTicks;
            if (musicCheckTicks > musicCheckInterval) {
               musicCheckTicks = 0;
               if (getCurrentSound() == -1) {
                  updateMusic();
               }
            }

            // The low 12 bits choose the mode, 1 to 6. Other values run no mode update, but
            // sprites and texts below still advance.
            switch(pageWord & 4095) {
            case 1:
               this.updatePathEvent(timeStep, pageWord, keyDown, keysPressed);
               break;
            case 2:
               this.updateSwingEvent(timeStep, pageWord, keyDown, keysPressed);
               break;
            case 3:
               this.updateChainEvent(timeStep, pageWord, keyDown, keysPressed);
               break;
            case 4:
               updateReelEvent(timeStep, pageWord, keyDown, keysPressed);
               break;
            case 5:
               if(playerCount > 1) {
                  this.updateFinalResults(timeStep, pageWord, keyDown, keysPressed);
               } else {
                  this.updateSoloResults(timeStep, pageWord, keyDown, keysPressed);
               }
               break;
            case 6:
               this.updateReplayViewer(timeStep, pageWord, keyDown, keysPressed);
            }

            this.updateSprites(timeStep);
            this.updateTexts(timeStep);
            if(screens[5] != null) {
               // actorIndex is always a tier times 3 (see finishLevel), so actorIndex / 3 recovers
               // the image tier.
               actorList[actorIndex].update(timeStep);
               actorList[actorIndex].setPosition(screens[5].x, screens[5].y - hostImages[actorIndex / 3].getHeight());
            }

            if(screens[4] != null && judgeActorIndex != 1) {
               actorList[judgeActorIndex].update(timeStep);
               actorList[judgeActorIndex].setPosition(screens[4].x, screens[4].y - animFrames[bandIndex][judgeActorIndex / 3].getHeight());
            }

            return;
         default:
            break;
         }

         // This is the same 4000 ms gate drawFrame uses before it swaps to the final background.
         // Input for this event is ignored until then.
         if (pageWord == 536875012) {
            if (this.elapsedMillis > 4000L) {
               this.handleInput(timeStep, pageWord, keyDown, keysPressed);
               this.updateSprites(timeStep);
               if (carouselMenus) {
                  this.handleCarouselInput(timeStep, pageWord, keyDown, keysPressed);
               } else {
                  this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
               }
            }

         } else {

            if (carouselMenus) {
               this.handleCarouselInput(timeStep, pageWord, keyDown, keysPressed);
            } else {
               this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
            }

         }
      }
   }


   public final void handleCarouselInput(long timeStep, int pageWord, long keyDown, long keysPressed) {
      if (pageWord == 4097) {
         this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
         return;
      }

      if (pageWord == 536875012) {
         if (this.elapsedMillis > 4000L) {
            this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
            return;
         }
      } else if ((pageWord & 61440) == 8192 || pageWord == 536875009) {
         switch(pageWord & 0xf0000000) {
         case 0:
            this.activatePage();
            return;
         case 268435456:
            return;
         case 536870912: {
            int panelW = 90;
            int panelX = 120;
            int speed = 300;
            if(screenId == 152) {
               panelW = 20;
               panelX = 240;
               speed = 500;
            }

            boolean confirmKey = (keysPressed & 1L) != 0L || (keysPressed & 33554432L) != 0L;
            if((keysPressed & 1048608L) != 0L && (keysPressed & 1L) <= 0L || confirmKey && screenId != 364) {
               if(confirmKey) {
                  if(screenId == 364) {
                     return;
                  }

                  handleEvent(524288);
               } else {
                  handleEvent(1048576);
               }

               // On screen 72 the panel is left as is once initMenu has already run for this
               // screenId.
               if(screenId == 72 && menuInitScreen == screenId) {
                  break;
               }

               byte y = 90;
               if(screenId == 152) {
                  y = 20;
               }

               this.menuScroll = 0;
               this.scrollSpeed = 0;
               screens[1] = new Sprite(0, 320, 0, y, 300, 0, 20);
               return;
            }

            // The selection wraps: stepping back from 0 lands on menuEntries[2] - 1, and stepping
            // forward from the last entry lands on 0. Screen 136 ignores both keys here.
            if((keysPressed & 65552L) != 0L) {
               if(screenId == 136) {
                  return;
               }

               screens[1] = new Sprite(-panelX, screens[1].y, 0, panelW, speed, 0, 20);
               if(this.menuSelection > 0) {
                  --this.menuSelection;
               } else {
                  this.menuSelection = this.menuEntries[2] - 1;
               }
               return;
            }

            if((keysPressed & 131136L) != 0L) {
               if(screenId == 136) {
                  return;
               }

               screens[1] = new Sprite(panelX, screens[1].y, 0, panelW, speed, 0, 20);
               if(this.menuSelection + 1 < this.menuEntries[2]) {
                  ++this.menuSelection;
               } else {
                  this.menuSelection = 0;
               }
               return;
            }

            int menuType;
            if((menuType = this.menuEntries[1] & 255) == 3 && screenId != 136) {
               // Keys push scrollSpeed by 1 up to ±12, and with no key
               // it decays by 2 toward 0, for example 7, 5, 3, 1, 0. menuScroll drops by that speed
               // each tick and stops at 0; no upper bound is applied here.
               if(this.menuTextHeight > this.menuBoxHeight - 16) {
                  if((keyDown & 262148L) != 0L) {
                     ++this.scrollSpeed;
                     if(this.scrollSpeed > 12) {
                        this.scrollSpeed = 12;
                     }
                  } else if((keyDown & 524544L) != 0L) {
                     --this.scrollSpeed;
                     if(this.scrollSpeed < -12) {
                        this.scrollSpeed = -12;
                     }
                  } else if(this.scrollSpeed > 0) {
                     this.scrollSpeed -= 2;
                     if(this.scrollSpeed < 0) {
                        this.scrollSpeed = 0;
                     }
                  } else if(this.scrollSpeed < 0) {
                     this.scrollSpeed += 2;
                     if(this.scrollSpeed > 0) {
                        this.scrollSpeed = 0;
                     }
                  }

                  this.menuScroll -= this.scrollSpeed;
                  if(this.menuScroll <= 0) {
                     this.menuScroll = 0;
                     return;
                  }
               }
               break;
            }

            if(menuType == 3 && screenId == 136) {
               if(!isGameInProgress()) {
                  if((keysPressed & 524544L) != 0L) {
                     if(this.menuSelection + 1 >= this.menuEntries[2]) {
                        this.menuSelection = 0;
                     } else {
                        ++this.menuSelection;
                     }
                  }

                  // On screen 136, mask 262148 steps backward and 524544 steps forward. That is
                  // the opposite sign to the scroll above, where 262148 raises scrollSpeed.
                  if((keysPressed & 262148L) != 0L) {
                     if(this.menuSelection > 0) {
                        --this.menuSelection;
                        return;
                     }
                     this.menuSelection = this.menuEntries[2] - 1;
                  }
                  break;
               }

               this.menuSelection = this.menuEntries[2] - 1;
               return;
            }
            break;
         }
         default:
            break;
         }
         return;
      }

      // Group 12288 queues command 43 before the frame is processed.
      if ((pageWord & 0xf000f000) == 12288) {
         enqueueCommand(43, 2, 0, 262508);
      }

      this.dispatchEvent(timeStep, pageWord, keyDown, keysPressed);
   }


   public final void updateReadyGo(long timeStep, boolean isLoss) {
      // Each time the total reaches the threshold, the threshold rises by 1000 and is never reset
      // here. A total under 1000 ms shows message 377, and a later one shows 370, clears the total
      // and sets state 3.
      this.readyElapsed = (int)((long)this.readyElapsed + timeStep);
      if(this.readyElapsed >= this.readyThreshold) {
         this.readyThreshold += 1000;
         String message;
         if(this.readyElapsed < 1000) {
            message = getString(377);
            playSound(41, false);
         } else {
            if(phase == 4) {
               playSound(39, false);
            } else {
               playSound(48, false);
            }

            message = getString(370);
            this.readyElapsed = 0;
            this.state = 3;
            if(isLoss) {
               this.pauseFor(1000L);
            }
         }
         this.addText(message, 1, this.labelFont, this.textFontId, 120, 160, 1000, 0, 16776960, 4, 17);
      }

   }


   public final void finishLevel(long timeStep, int pageWord, long keyDown, long keysPressed) {
      if (!skipScoreStore) {
         // Unless skipScoreStore, the score is roundScore plus the lane speed and is then clamped to
         // 0..100. The column is pageWord & 4095, which must be at least 1 because eventIcons is
         // indexed one lower.
         bestScores[currentPlayer][pageWord & 4095] = roundScore + bonusPercents[currentPlayer];
         bestTimes[currentPlayer][pageWord & 4095] = recordedTime;
      }

      if(bestScores[currentPlayer][pageWord & 4095] < 0) {
         bestScores[currentPlayer][pageWord & 4095] = 0;
      }

      if (bestScores[currentPlayer][pageWord&4095] > 100) {
         bestScores[currentPlayer][pageWord & 4095] = 100;
      }

      clearTextSlots();
      try {
         // If tierOf or the image load throws, actorIndex keeps its previous value.
         int gradeTier = ResourceLoader.tierOf(bestScores[currentPlayer][pageWord & 4095]);
         if(hostImages[gradeTier] == null) {
            hostImages[gradeTier] = ResourceLoader.loadImage(118 + gradeTier);
         }
         actorIndex = gradeTier * 3;
      } catch (Exception e) { }

      commentShown = false;
      if (!tournamentMode) {
         screens[2] = new Sprite(-38, 100, 55, 105, 500, 300, 20);

         if (roundScore == 0) {
            this.addText(getString(371) + " " + roundScore + "%",
                    1, labelFont, textFontId,
                    screens[2].targetX + 19,
                    screens[2].targetY + 82 + 3 + 8,
                    -1, 900, 16776960, 2, 17);
         }

         eventIcons[(pageWord & 4095) - 1] = new Sprite(
                 screens[2].targetX + 19,
                 320 + cardHeight,
                 screens[2].targetX + 19,
                 screens[2].targetY + 82 + getFontHeight() + 10,
                 600,
                 600,
                 36);
      }


      if (roundScore >= 50) {
         if (roundScore >= 80) {
            playSound(25, false);
         } else {
            playSound(32, false);
         }
      } else {
         playSound(24, false);
      }

      // eventGrades rates the score in column phase: 98 or more gives 3, 90 or more gives 2, 80
      // or more gives 1, otherwise 0. phase must be 1 or more.
      if (bestScores[currentPlayer][phase] >= 98) {
         eventGrades[currentPlayer][phase - 1] = 3;
      } else if (bestScores[currentPlayer][phase] >= 90) {
         eventGrades[currentPlayer][phase - 1] = 2;
      } else if (bestScores[currentPlayer][phase] >= 80) {
         eventGrades[currentPlayer][phase - 1] = 1;
      } else {
         eventGrades[currentPlayer][phase - 1] = 0;
      }

      if (tournamentMode) {
         if (eventGrades[currentPlayer][phase - 1] > 0) {
            // For example, phase 2 with effect 3 gives entry 5. itemIndex holds 12 entries, so
            // phase can be at most 4 here.
            int i = (phase - 1) * 3 + eventGrades[currentPlayer][phase - 1] - 1;
            int itemFrame = itemIndex[i];
            if(frameImages[itemFrame] == null) {
               try {
                  frameImages[itemFrame] = ResourceLoader.loadImage(145 + itemFrame);
               } catch (Exception loadError) {
               }
            }
            this.addText(getString(349), 1, this.labelFont, this.textFontId, 120, 26, -1, 0, 16776960, 1, 17);

            animTime = -250;
            state = 6;
            pauseFor(3000L);
         } else {
            // The image slides in from x 240 and stops three quarters of its width inside the
            // edge; an 80 px image ends at x 180.
            screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 0, 36);
            state = 7;
         }
         animating = true;
      } else {
         screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 0, 36);
         state = 7;
         animating = true;
      }
   }


   public final void handleConfirm(long timeStep, int pageWord, long keyDown, long keysPressed) {
      clearTextSlots();
      // The last of several players goes to results. Others either advance or, when retryRequested is
      // set, repeat state 0 once.
      if(playerCount <= 1 || currentPlayer != playerCount - 1) {
         if(tournamentMode) {
            if(!this.advanceRound(pageWord)) {
               leaveGame();
            }
         } else {
            if(retryRequested) {
               retryRequested = false;
               actorIndex = 3;
               state = 0;
               return;
            }

            leaveGame();
         }
      } else {
        beginResults(pageWord);
      }

   }


   public final void updateEventComparison(long timeStep, int pageWord, long keyDown, long keysPressed) {
      int slot = pageWord&4095;
      int doneCount = 0;
      switch(this.compareStep) {
        case 0:
            for (int i = 0; i < this.playerCount; ++i) {
               if ((this.playerCards[i]).state == 2) {
                  if (!this.doneFlags[i]
                        && this.progress[i] < this.bestScores[i][slot] * 1000) {
                     // progress climbs 25 per ms toward score * 1000, so a score of 80 takes 3.2 s
                     // to count up.
                     this.progress[i] = (int) ((long) this.progress[i]
                           + timeStep * 25L);
                  }

                  if (!this.doneFlags[i]
                        && this.progress[i] >= this.bestScores[i][slot] * 1000) {
                     this.doneFlags[i] = true;
                     this.progress[i] = this.bestScores[i][slot] * 1000;

                     doneCount = 0;
                     for (int k = 0; k < this.playerCount; ++k) {
                        if (this.doneFlags[k]) {
                           ++doneCount;
                        }
                     }
                  }
               }
            }

            // The skip key jumps every player straight to the final value, just as finishing the
            // count does.
            if (doneCount != this.playerCount
                  && (pauseActive || (keysPressed & 1048608L) <= 0L || (keysPressed & 1L) > 0L)) {
               break;
            }

            clearTextSlots();

            for(int ix = 0; ix < this.playerCount; ++ix) {
               (this.playerCards[ix]).finish();
            }

            for(int ix = 0; ix < this.playerCount; ++ix) {
               this.doneFlags[ix] = true;
               this.progress[ix] = this.bestScores[ix][slot] * 1000;
            }

            for(int ix = 0; ix < this.playerCount; ++ix) {
               this.addText(new StringBuffer().append("").append(this.bestScores[ix][slot]).append("%").append(separator).append("(").append(formatTime(this.bestTimes[ix][slot])).append(")").toString(), 1, this.labelFont, this.textFontId, (this.playerCards[ix]).targetX + 19, (this.playerCards[ix]).targetY + 82 + 13, -1, 0, 16776960, 1, 17);
            }

            if(countLeaders(phase) > 1) {
               this.addText(getString(406), 1, this.labelFont, this.textFontId, 120, (this.playerCards[0]).targetY + 82 + 2 * this.getFontHeight() + 20, -1, 500, 16776960, 2, 17);
            } else {
               separator = getString(316);
               // eventWinner is a player index from 0, so 1 is added for display.
               this.addText(new StringBuffer().append(getString(375)).append(" ").append(eventWinner + 1).append(separator).append(getString(416)).toString(), 1, this.labelFont, this.textFontId, 120, (this.playerCards[0]).targetY + 82 + 2 * this.getFontHeight() + 20, -1, 500, 16776960, 2, 17);
            }

            this.pauseFor(300L);
            this.compareStep = 1;
            return;

         case 1:
            if (!pauseActive && (keysPressed & 1048608L) > 0L) {
               for(int ix = 0; ix < this.playerCount; ++ix) {
                  (this.playerCards[ix]).moveOut(300, 100 + ix * 100);
               }

               (this.eventIcons[slot - 1]).moveOut(200, 0);
               this.compareStep = 2;
               this.pauseFor(500L);
               return;
            }
            break;
         case 2:
            // This breaks while paused with no key in the 1048608 mask, or when advanceRound moved
            // to another player or phase. goNext runs only once advanceRound returns false, which
            // the shown code does only in phase 5.
            if (pauseActive && (!pauseActive || (keysPressed & 1048608L) <= 0L) || this.advanceRound(pageWord)) {
               break;
            }

            leaveGame();
            break;
         default:
            break;
      }

   }


   public final void beginResults(int pageWord) {
         clearTextSlots();
         int k = screens[3].targetX;
         int x = screens[3].targetY;
         // screens[3] restarts from its current position.
         screens[3] = new Sprite(k, x, 0, 0, 1000, 0, 20);

         for (k = 1; k < playerCount + 1; ++k) {
            // Only reached with two or more players (handleConfirm calls this only for the last of
            // several players); with one player the divisor is zero. Integer division runs left to
            // right: for two players, k=1 gives 120 - 57 - 19 = 44 and k=2 gives 120 + 57 - 19 =
            // 158.
            x = 120 + (k - (playerCount + 1 - k)) * Math.min(playerCount, 3) * 38 * 3 / 4 / (playerCount - 1) - 19;
            int cardStartX = -38;
            // The first half of the players start off the left edge at -38 and the rest at 278.
            if (k > (playerCount + 1 >> 1)) {
               cardStartX = 278;
            }

            playerCards[k - 1] = new Sprite(cardStartX, 82, x, 82, 700, 500 + k * 250, 20);
         }

         eventIcons[(pageWord & 4095) - 1] = new Sprite(240, 5, 240 - cardWidth, 5, 300, 600, 20);
         k = pageWord & 4095;
         eventWinner = findBestPlayer(k);

         for (x = 0; x < doneFlags.length; ++x) {
            doneFlags[x] = false;
         }

         for (x = 0; x < progress.length; ++x) {
            progress[x] = 0;
         }
         compareStep = 0;
         state = 8;
  }


   // Player with the best score in the slot; ties go to the larger time value
   public static final int findBestPlayer(int eventColumn) {
         int tieCount = 0;
         // Scores are clamped to 0 or more, so any player beats the -1 start. With no players the
         // result stays -1.
         int maxScore = -1;
         int bestIndex = -1;
         int[] tiedScores = new int[playerCount];
         int[] tiedPlayers = new int[playerCount];

         for (int i = 0; i < tiedScores.length; ++i) {
            tiedScores[i] = -1;
            tiedPlayers[i] = -1;
         }

         int playerSlot;
         for (playerSlot = 0; playerSlot < playerCount; ++playerSlot) {
            if (bestScores[playerSlot][eventColumn] > maxScore) {
               maxScore = bestScores[playerSlot][eventColumn];
               bestIndex = playerSlot;
            }
         }

         tiedScores[0] = maxScore;
         tiedPlayers[0] = bestIndex;
         ++tieCount;

         for (playerSlot = 0; playerSlot < playerCount; ++playerSlot) {
            if (playerSlot != bestIndex && bestScores[playerSlot][eventColumn] == maxScore) {
               tiedScores[tieCount] = bestScores[playerSlot][eventColumn];
               tiedPlayers[tieCount] = playerSlot;
               ++tieCount;
            }
         }

         int result;
         if (tieCount > 1) {
            playerSlot = -1;
            result = -1;

            for (int i = 0; i < tieCount; ++i) {
               if (bestTimes[tiedPlayers[i]][eventColumn] > result) {
                  result = bestTimes[tiedPlayers[i]][eventColumn];
                  playerSlot = tiedPlayers[i];
               }
            }

            result = playerSlot;
         } else {
            result = bestIndex;
         }

         return result;
   }


   public final boolean advanceRound(int pageWord) {
      boolean advanced = false;
         // Phase 5 is the last one; no further round is started.
         if (phase == 5) {
            advanced = false;
         } else if (playerCount == 1 || currentPlayer == playerCount - 1) {
            currentPlayer = 0;
            ++phase;
            state = 0;
            resultsStep = 0;
            initialized = false;
            advanced = true;
            setLowBits(phase);
         } else {
            actorIndex = 3;
            ++currentPlayer;
            state = 0;
            advanced = true;
         }

      return advanced;
   }


   public final boolean tickCountdown(long timeStep) {
      roundTimer -= (int) timeStep;
      // recordedTime mirrors the remaining time; finishLevel stores it as the player's time.
      recordedTime = roundTimer;
      if (roundTimer <= 0) {
         recordedTime = 0;
         roundTimer = 0;
         if(phase != 4) {
            if(phase == 2) {
               // In phase 2, roundScore is scaled by shownProgress / 100000, so roundScore 80 with 50000
               // becomes 40.
               this.setRoundScore(roundScore * shownProgress / 100000);
            }

            this.addText(new StringBuffer().append(getString(372)).append(separator).toString(), 1, this.labelFont, this.textFontId, 120, 26, -1, 0, 16776960, 2, 17);
            state = 4;
            pauseFor(2500L);
            return false;
         }

         // The entryEnded and finalEnded flags make each of these branches fire only once after time
         // runs out.
         if(reelPhase == 0 && !entryEnded) {
            this.startReveal();
            return true;
         }

         if(reelPhase == 2 && !finalEnded) {
            this.setRoundScore(roundScore >> 1);
            this.addText(new StringBuffer().append(getString(372)).append(separator).append(pressKeyText).toString(), 1, this.labelFont, this.textFontId, 120, 26, -1, 0, 16776960, 2, 17);
            finalEnded = true;
            finished = false;
            this.pauseFor(1000L);
            return true;
         }
      }

      return true;
   }


   public final void startReveal() {
      this.addText(getString(401), 1, this.labelFont, this.textFontId, 120, 160, 2000, 0, 16776960, 4, 17);
      this.addText(getString(370), 1, this.labelFont, this.textFontId, 120, 160, 1000, 20, 16776960, 4, 17);
      entryEnded = true;
      finished = false;
      this.pauseFor(2000L);
   }


    /**
     * Advances the results sequence one step per call, with resultsStep as the step. Most steps
     * return right after setting the next one, so each call makes at most one transition.
     */
    public final void updateFinalResults(long delta, int pageWord, long keysHeld, long keysPressed) {
        // Compound assignment narrows the long delta to int without a cast. judgeToggle flips each
        // time more than 200 has accumulated.
        judgeToggleTimer += delta;
        if (judgeToggleTimer > 200) {
            judgeToggleTimer = 0;
            judgeToggle = !judgeToggle;
        }
        sparkTimer += delta;
        scrollTextList(keysHeld);
        switch (resultsStep) {
            // Display PASSED
            case 0: {
                finishGame(pageWord);

                // applyPalette also writes the colour of currentPlayer (player 1 here), whose
                // record keeps its own colour.
                int savedColor = colorChoice[currentPlayer];
                applyPalette(colorChoice[playerCount > 1 ? activePlayer : 0]);
                colorChoice[currentPlayer] = savedColor;
                screens[3] = new Sprite(0, 320, 0, 260, 600, 0, 20);

                clearTextSlots();
                // The text is centred on 120,160, the middle of the 240x320 area, raised by half a
                // font height.
                addText(getString(441) + separator + pressKeyText, 1, labelFont, textFontId, 120, 160 - (getFontHeight() >> 1) - 0, -1, 1000, 0x00FFFF00, 2, 0x11);

                hasHighScore = false;
                // bestScores values are divided by 4 before grading. 392 gives 98 and sets the
                // flag, 391 gives 97 and does not.
                if (bestScores[activePlayer][0] / 4 >= 98) {
                    hasHighScore = true;
                }

                resultsStep = 1;
                return;
            }

            case 1: {
                // Requires a 0x100020 bit while bit 1 is clear.
                if (!pauseActive && (keysPressed & 0x100020) > 0 && (keysPressed & 1) <= 0) {
                    clearTextSlots();

                    resultsStep = 5;
                    return;
                }
            }
            break;

            // Slide in one result panel per player
            case 5: {
                clearTextSlots();

                for (int cardIndex = 1; cardIndex < playerCount + 1; cardIndex++) {
                    // Spreads the panels around x 120, then shifts left by 19, half of the 38
                    // panel offset. With 2 players, panel 1 lands at 120-57-19 = 44 and panel 2 at
                    // 120+57-19 = 158.
                    int cardEndX = 120 + (cardIndex - (playerCount + 1 - cardIndex)) * Math.min(playerCount, 3) * 38 * 3 / 4 / (playerCount - 1) - 19;
                    int cardStartX = -38;
                    // Panels in the first half start left of the screen at -38, the rest right of
                    // it at 278. With 2 players, panel 2 enters from the right.
                    if (cardIndex > (playerCount + 1) >> 1) {
                        cardStartX = 240 + 38;
                    }
                    playerCards[cardIndex] = new Sprite(cardStartX, 21, cardEndX, 21, 700, 0 + cardIndex * 250, 20);
                }

                resultsStep = 6;
                return;
            }

            // Grow the result bars
            case 6: {
                int finishedCount = 0;
                for (int barIndex = 1; barIndex < playerCount + 1; barIndex++) {
                    if (playerCards[barIndex].state == 2) {
                        // The bar target is score*1000/4. Score 392 gives 98000, which at 25 per
                        // unit of delta takes 3920 to reach.
                        if (!doneFlags[barIndex] && progress[barIndex] < bestScores[barIndex - 1][0] * 1000 / 4) {
                            progress[barIndex] += (25 * delta);
                        }
                        if (!doneFlags[barIndex] && progress[barIndex] >= bestScores[barIndex - 1][0] * 1000 / 4) {
                            doneFlags[barIndex] = true;
                            progress[barIndex] = bestScores[barIndex - 1][0] * 1000 / 4;
                            // Counts flags for slots 1 to 4 rather than 1 to playerCount. Slots
                            // above playerCount must stay false, or the count can never equal
                            // playerCount.
                            finishedCount = 0;
                            for (int flagIndex = 1; flagIndex < 5; flagIndex++) {
                                if (doneFlags[flagIndex]) {
                                    finishedCount++;
                                }
                            }
                            if (finishedCount == playerCount) {
                                pauseFor(200);
                                resultsStep = 7;
                                return;
                            }
                        }
                    }
                }

                // A confirm press skips the growth: case 7 snaps every bar and panel to its end.
                if (!pauseActive && (keysPressed & 0x100020) > 0) {
                    pauseFor(0);
                    resultsStep = 7;
                    return;
                }
            }
            break;

            // Show each player's result percentage and time
            case 7: {
                // While pauseActive is set, only the 0x100020 bits let this step run early.
                if (pauseActive && (keysPressed & 0x100020) <= 0) {
                    break;
                }
                {
                    // Set bar progress to its destination
                    for (int snapIndex = 1; snapIndex < playerCount + 1; snapIndex++) {
                        progress[snapIndex] = bestScores[snapIndex - 1][0] * 1000 / 4;
                    }
                    // Set rank panels directly
                    for (int panelIndex = 1; panelIndex < playerCount + 1; panelIndex++) {
                        playerCards[panelIndex].finish();
                    }

                    clearTextSlots();
                    for (int percentIndex = 1; percentIndex < playerCount + 1; percentIndex++) {
                        addText("" + ResourceLoader.percentOf(bestScores[percentIndex - 1][0]) + "" + "%" + separator + "(" + formatTime(bestTimes[percentIndex - 1][0]) + ")", 1, labelFont, textFontId, playerCards[percentIndex].x + 19, playerCards[percentIndex].y + 82 + 8, -1, 0, 0x00FFFF00, 1, 0x11);
                    }
                    addText(getString(375) + " " + (activePlayer + 1) + separator + getString(418) + separator + getString(419), 1, labelFont, textFontId, 120, 150, -1, 0, 0x00FFFF00, 2, 0x11);

                    resultsStep = 8;
                    return;
                }
            }
            case 8: {
                if (!pauseActive && ((keysPressed & 0x100020) > 0)) {
                    clearTextSlots();

                    for (int exitIndex = 1; exitIndex < playerCount + 1; exitIndex++) {
                        if (playerCards[exitIndex] != null) {
                            playerCards[exitIndex].moveOut(250, 0);
                        }
                    }

                    // Ends with three quarters of the image visible at the right edge. A width of
                    // 100 stops at x 165.
                    screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 700, 36);
                    // Starts a full width left of x 0 and stops with a quarter of the width still
                    // off screen.
                    screens[4] = new Sprite(-animFrames[bandIndex][judgeActorIndex / 3].getWidth(), groundY + 40, -animFrames[bandIndex][judgeActorIndex / 3].getWidth() / 4, groundY, 700, 300, 36);
                    resultsStep = 9;
                    pauseFor(2000);
                    return;
                }
            }
            break;
            case 9: {
                if (pauseActive && (keysPressed & 0x100020) <= 0) {
                    break;
                }

                clearTextSlots();

                if (screens[4] != null) {
                    screens[4].finish();
                }
                if (screens[5] != null) {
                    screens[5].finish();
                }

                screens[6] = new Sprite(0, 250, 0, 35, 750, 1000, 36);

                pauseFor(1500);
                playSound(49, false);

                resultsStep = 10;
                return;
            }

            case 10: {
                if (!pauseActive && screens[6] != null) {
                    // Swap in the character and banner images matching the result grade
                    int gradeTier;
                    // Grade 1 keeps the images already in use. Any other grade loads its own
                    // images once and caches them.
                    if ((gradeTier = ResourceLoader.tierOf(bestScores[activePlayer][0] / 4)) != 1) {
                        try {
                            if (animFrames[bandIndex][gradeTier] == null) {
                                // The image id is 121 + band*3 + grade, so band 1 and grade 2 load
                                // id 126.
                                animFrames[bandIndex][gradeTier] = ResourceLoader.loadImage(121 + bandIndex * 3 + gradeTier);
                            }
                            // judgeActorIndex/3 yields the grade again for band 0 or 1. For example,
                            // grade 2 and band 1 give 8, and 8/3 = 2.
                            judgeActorIndex = gradeTier * 3 + bandIndex + 1;

                            if (hostImages[gradeTier] == null) {
                                hostImages[gradeTier] = ResourceLoader.loadImage(118 + gradeTier);
                            }
                            actorIndex = gradeTier * 3;
                        }
                        catch (Exception ex) {
                        }

                        int xDivisor = 1;
                        // Band 0 at grade 0 halves both x offsets of the left sprite.
                        if (bandIndex == 0 && judgeActorIndex == 1) {
                            xDivisor = 2;
                        }

                        {
                            screens[4] = new Sprite(-animFrames[bandIndex][judgeActorIndex / 3].getWidth() / xDivisor, groundY + 40, -animFrames[bandIndex][judgeActorIndex / 3].getWidth() / 4 / xDivisor, groundY, 0, 0, 36);
                            screens[4].finish();
                            screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 0, 0, 36);
                            screens[5].finish();
                        }
                    }

                    clearTextSlots();

                    bannerShown = false;
                    pauseFor(2000);

                    resultsStep = 11;
                    return;
                }
            }
            break;
            // Show final balloon
            case 11: {
                // The bannerShown guard shows the message once, after the right sprite has reached
                // state 2.
                if (!bannerShown && screens[5].state == 2) {
                    clearTextSlots();
                    int textId = 350;
                    textId += ResourceLoader.textOffsetForPercent(bestScores[activePlayer][0] / 4);
                    // The high-score text overrides the percent-based one.
                    if (hasHighScore) {
                        textId = 354;
                    }
                    showTextList(getString(textId), 16, getFontHeight() * 7, 1);
                    bannerShown = true;

                    pauseFor(3000);
                }

                if (pauseActive && (keysPressed & 0x100020) <= 0) {
                    break;
                }

                {
                    // The first confirm only completes a slide still in progress (state below 2).
                    // A further confirm is needed to advance.
                    if (screens[5].state < 2) {
                        screens[5].finish();
                        return;
                    }
                }

                // High scores take case 17, which replaces the second message with text 355. Both
                // paths continue at case 13.
                if (hasHighScore) {
                    resultsStep = 17;
                } else {
                    resultsStep = 12;
                }
                bannerShown = false;
                return;
            }

            case 12: {
                if (!bannerShown && screens[5].state == 2) {
                    clearTextSlots();

                    int textId = 360;
                    textId += ResourceLoader.textOffsetForPercent(bestScores[activePlayer][0] / 4);

                    showTextList(getString(textId), 16, getFontHeight() * 7, 2);
                    bannerShown = true;

                    pauseFor(3000);
                }

                if (pauseActive && (keysPressed & 0x100020) <= 0) {
                    break;
                }

                {
                    if (screens[4].state < 2) {
                        screens[4].finish();
                        return;
                    } else {
                        bannerShown = false;
                        clearTextSlots();

                        if (screens[5] != null) {
                            screens[5].moveOut(350, 0);
                        }
                        if (screens[4] != null) {
                            screens[4].moveOut(350, 200);
                        }

                        addText(pressKeyText + separator + getString(424), 1, labelFont, textFontId, 120, 165, -1, 1000, 0x00FFFF00, 1, 0x11);
                        pauseFor(500);

                        resultsStep = 13;
                    }

                    return;
                }
            }

            case 13: {
                actionLoopTimer += delta;

                cursorSprite.update(delta);
                // Repeating 600 cycle: an animation key is sent once in the first 350 (aiming
                // blocks repeats), aiming clears until 600, then the cycle restarts at frame 0.
                if (actionLoopTimer < 350) {
                    if (!aiming) {
                        if (hasHighScore) {
                            aimStep = 0;
                        } else {
                            aimStep = ResourceLoader.randomInt(4);
                        }

                        playSound(33 + aimStep, false);
                    }
                    aiming = true;
                } else if (actionLoopTimer < 600) {
                    aiming = false;
                } else if (actionLoopTimer >= 600) {
                    actionLoopTimer = 0;
                    cursorSprite.setFrame(0);
                }

                if (!pauseActive && (keysPressed & 0x100020) > 0) {
                    clearTextSlots();

                    highScoreSaved = false;

                    if (screens[6] != null) {
                        screens[6].moveOut(900, 0);
                    }

                    pauseFor(1200);
                    bannerShown = false;

                    resultsStep = 14;
                    return;
                }
            }
            break;

            case 14: {
                selectedIndex = 0;

                if (!pauseActive) {
                    // A rank of -1 means the score does not enter the table, so name entry is
                    // skipped.
                    if (gameData.findScoreRank(selectedBoard, serializeRecord(rankTable[selectedIndex][0])[0]) != -1) {
                        resultsStep = 15;
                        entryTitle = getString(375) + " " + (rankTable[selectedIndex][0] + 1) + separator + getString(421);
                        return;
                    }
                    resultsStep = 16;
                    return;
                }
            }
            break;

            // Name entry for the high score table
            case 15: {
                if (!pauseActive && (keysHeld & 0x40004) > 0) {
                    cursorPos--;
                    // The cursor wraps at both ends of alphabet.
                    if (cursorPos < 0) {
                        cursorPos = alphabet.length() - 1;
                    }

                    pauseFor(120);
                } else if (!pauseActive && (keysHeld & 0x80100) > 0) {
                    cursorPos++;
                    if (cursorPos > alphabet.length() - 1) {
                        cursorPos = 0;
                    }

                    pauseFor(120);
                } else if ((keysPressed & 0x100020) > 0 || (keysPressed & 0x20040) > 0) {
                    enteredText += alphabet.substring(cursorPos, cursorPos + 1);

                    // Entry confirms automatically on the third letter.
                    if (enteredText.length() >= 3) {
                        confirmed = true;
                    }
                } else if ((keysPressed & 0x10010) > 0) {
                    // Deleting from an empty entry does nothing.
                    if (enteredText.length() > 0) {
                        enteredText = enteredText.substring(0, enteredText.length() - 1);
                    }
                }
                // The letter under the cursor is shown after the entered text but is not part of
                // it.
                nameEntryText = entryTitle + separator + enteredText + alphabet.substring(cursorPos, cursorPos + 1);

                if (confirmed) {
                    gameData.insertHighScore(selectedBoard, enteredText, serializeRecord(rankTable[selectedIndex][0]));
                    recordTable = selectedBoard;

                    highScoreSaved = true;
                    // Go to next player's name
                    selectedIndex++;

                    // Only the next player is checked. A player without a table place ends name
                    // entry here.
                    if (selectedIndex < playerCount) {
                        if (rankTable[selectedIndex][1] != -1 && gameData.findScoreRank(selectedBoard, serializeRecord(rankTable[selectedIndex][0])[0]) != -1) {
                            entryTitle = getString(375) + " " + (rankTable[selectedIndex][0] + 1) + separator + getString(421);
                            cursorPos = 0;
                            enteredText = "";
                            confirmed = false;
                            return;
                        }
                    }

                    if (screens[3] != null) {
                        screens[3].moveOut(300, 0);
                    }

                    resultsStep = 16;
                    pauseFor(300);
                    return;
                }
            }
            break;

            case 16: {
                if (!pauseActive || ((keysPressed & 0x100020) > 0))
                {
                    // This runs every call while the condition holds, not once.
                    screens[3].state = 6;

                    handleConfirm(delta, pageWord, keysHeld, keysPressed);
                }
            }
            break;

            case 17: {
                if (pauseActive && (keysPressed & 0x100020) <= 0) {
                    break;
                }
                {
                    if (screens[4].state < 2) {
                        screens[4].finish();
                        return;
                    }
                }

                {
                    clearTextSlots();

                    if (screens[5] != null) {
                        screens[5].moveOut(350, 0);
                    }
                    if (screens[4] != null) {
                        screens[4].moveOut(350, 200);
                    }

                    {
                        showTextList(getString(355), 16, getFontHeight() * 7, 0);
                        bannerShown = true;
                        pauseFor(500);

                        addText(pressKeyText + separator + getString(424), 1, labelFont, textFontId, 120, 165, -1, 1000, 0x00FFFF00, 1, 0x11);

                        resultsStep = 13;
                    }
                }
                return;
            }
            default:
                break;
        }
    }


    public static final int[] serializeRecord(int playerNum) {
        int writeIndex = 0;

        int dotEntryCount = dotPositions[playerNum].size();
        // The length must match every write below: 3 score fields, a count plus 5 values per
        // event, a count plus each segment id, a count plus each segment size, 5 bar fields, 4
        // envelope and 4 effect values, 1 achievement and 3 hit counts. With 2 events, 3 ids and 1
        // size this gives 3+11+4+2+5+4+4+1+3 = 37.
        writeIndex = 3 + (1 + dotEntryCount * 5) + barSegmentIds[playerNum].size() + 1 + barSegmentSizes[playerNum].size() + 1 + 5 + chosenSymbols.length + eventGrades.length + 1 + 3;

        int[] savedData = new int[writeIndex];
        writeIndex = 0;
        int k = 0;

        // Score
        savedData[writeIndex++] = (bestScores[playerNum][0] * 100000) + bestTimes[playerNum][0];
        savedData[writeIndex++] = bestScores[playerNum][0];
        savedData[writeIndex++] = bestTimes[playerNum][0];

        int tempSize = dotPositions[playerNum].size();
        savedData[writeIndex++] = tempSize;
        // The five event vectors are parallel: dotX, dotY, dotValues and dotVariants must hold
        // at least as many entries as dotPositions, or elementAt throws.
        for (k = 0; k < tempSize; k++) {
            savedData[writeIndex++] = ((Integer) dotPositions[playerNum].elementAt(k)).intValue();
            savedData[writeIndex++] = ((Integer) dotX[playerNum].elementAt(k)).intValue();
            savedData[writeIndex++] = ((Integer) dotY[playerNum].elementAt(k)).intValue();
            savedData[writeIndex++] = ((Integer) dotValues[playerNum].elementAt(k)).intValue();
            savedData[writeIndex++] = ((Integer) dotVariants[playerNum].elementAt(k)).intValue();
        }

        tempSize = barSegmentIds[playerNum].size();
        savedData[writeIndex++] = tempSize;
        for (k = 0; k < tempSize; k++) {
            savedData[writeIndex++] = ((Integer) barSegmentIds[playerNum].elementAt(k)).intValue();
        }

        tempSize = barSegmentSizes[playerNum].size();
        savedData[writeIndex++] = tempSize;
        for (k = 0; k < tempSize; k++) {
            savedData[writeIndex++] = ((Integer) barSegmentSizes[playerNum].elementAt(k)).intValue();
        }

        savedData[writeIndex++] = colorChoice[playerNum];

        savedData[writeIndex++] = barColorIndex[playerNum];
        savedData[writeIndex++] = swingDirection[playerNum];
        savedData[writeIndex++] = swingPosition[playerNum];
        savedData[writeIndex++] = barLength[playerNum];

        // Both channel tables are 4x4, so the outer length also serves as the row length here and
        // in the next loop.
        tempSize = chosenSymbols.length;
        for (k = 0; k < tempSize; k++) {
            savedData[writeIndex++] = chosenSymbols[playerNum][k];
        }
        for (k = 0; k < eventGrades.length; k++) {
            savedData[writeIndex++] = eventGrades[playerNum][k];
        }

        savedData[writeIndex++] = achievements[13];

        for (k = 0; k < 3; k++) {
            savedData[writeIndex++] = missCounts[playerNum][k];
        }
        return savedData;
    }


    public final void updateTitleIntro(long delta, int pageWord, long keysHeld, long keysPressed) {
        if (pageWord == 536875012) {
            switch (introPage) {
                case 0: {
                    // Built once on page 0. Page 1 then animates actors until a confirm press
                    // starts the exit.
                    titleSprites[0] = new Sprite(15, -logoImage.getHeight(), 15, 212, 500, 100, 20);
                    titleSprites[1] = new Sprite(240, 5, 235 - bannerImage.getWidth(), 5, 400, 300, 20);
                    titleSprites[2] = new Sprite(0 - hostImages[1].getWidth(), 320 - hostImages[1].getHeight() - 74 + 20, 135, 320 - hostImages[1].getHeight() - 74, 700, 700, 20);
                    titleSprites[3] = new Sprite(0 - animFrames[0][2].getWidth(), 320 - animFrames[0][2].getHeight() - 74 + 20, 66, 320 - animFrames[0][2].getHeight() - 74, 500, 1700, 20);
                    titleSprites[4] = new Sprite(0 - animFrames[1][0].getWidth(), 320 - animFrames[1][0].getHeight() + 30, 10, 320 - animFrames[1][0].getHeight() + 10 - 74, 300, 2700, 20);
                    titleSprites[5] = new Sprite(0, 320, 0, 246, 500, 100, 20);
                    titleSprites[6] = new Sprite(-250, 570, -63, 212, 1000, 100, 20);
                    introPage = 1;
                }
                return;
                case 1: {
                    actorList[2].update(delta);
                    actorList[3].update(delta);
                    actorList[7].update(delta);
                    if ((keysPressed & 0x100020) > 0 && (keysPressed & 1) <= 0) {
                        startExit();
                    }
                }
                break;
                default:
                    break;
            }
        }
    }


    /**
     * Actors still at state 2 slide off to the right, and the rest leave with moveOut. duration
     * ends as the latest-finishing slide (200, 600 or 1000), and the closing sprite waits that
     * long.
     */
    public final void startExit() {
        introPage = 2;
        int duration = 200;
        if (titleSprites[2].state == 2) {
            titleSprites[2].moveTo(300, 0, 240 + hostImages[1].getWidth(), 320 - hostImages[1].getHeight() + 30);
        } else {
            titleSprites[2].moveOut(300, 0);
        }
        if (titleSprites[3].state == 2) {
            titleSprites[3].moveTo(500, 200, 240 + animFrames[0][2].getWidth(), 320 - animFrames[0][2].getHeight() + 30);
            duration = 600;
        } else {
            titleSprites[3].moveOut(300, 0);
        }
        if (titleSprites[4].state == 2) {
            titleSprites[4].moveTo(700, 400, 240 + animFrames[1][0].getWidth(), 320 - animFrames[1][0].getHeight() + 30);
            duration = 1000;
        } else {
            titleSprites[4].moveOut(300, 0);
        }

        pauseFor(duration);
        menuScroll = 0;
        int i = 0;

        // Final closing image sprite
        screens[1] = new Sprite(0, 320, 0, 90, 300, duration, 20);
    }


    /** Updates the menu background and applies the pending menu selection. */
    public final boolean handleInput(long frameDelta, int pageWord, long keysHeld, long keysPressed) {
        // Menu animations
        animateColors(frameDelta);

        if (firstLoad) {
            updateTitleIntro(frameDelta, pageWord, keysHeld, keysPressed);
        }
        // The returned flag depends only on pageWord and the low byte of menuEntries[1].
        resetTimer();

        switch (screenId) {
            case 136:
                recordEntry = menuSelection;
                resetTimer();
                break;

            case 204:
            case 228:
                chosenBoard = menuSelection;
                break;

            case 252:
                recordTable = menuSelection;
                break;

            case 276:
                chosenPlayerCount = 1;
                chosenEvent = menuSelection;
                break;

            case 304:
                chosenPlayerCount = menuSelection + 2;
                chosenEvent = 0;
                break;

            case 364:
                recordEntry = -1;
                recordTable = -1;
                break;

            default:

                break;
        }

        if (pageWord == 536879104 && (menuEntries[1] & 0xff) == 4) {
            // The slider of option sliderOption (the volume): LEFT/4 and RIGHT/6 step it by 10 within
            // 0..100 (-1, unset, counts as 100); FIRE/5 or 0 goes back.
            int value = gameData.getOption(sliderOption) < 0 ? 100 : gameData.getOption(sliderOption);
            if ((keysPressed & 65552L) != 0L && value > 0) {
                value = Math.max(value - 10, 0);
            } else if ((keysPressed & 131136L) != 0L && value < 100) {
                value = Math.min(value + 10, 100);
            } else {
                if ((keysPressed & 1048608L) != 0L || (keysPressed & 33554433L) != 0L) {
                    handleEvent(524288);
                }
                return true;
            }
            gameData.setOption(sliderOption, value);
            volumeSetting = value;
            setVolume(value);
            return true;
        }

        return false;
    }


    /**
     * Draws concentric rings coloured from colorCycle, starting at colorPhase.
     */
    public static final void drawRings(Graphics g) {
        g.setClip(0, 0, 240, 320);

        // Largest ring first, so each smaller ring paints over the middle of the one before.
        // Radius 15*r runs from 225 down to 15, and a ring's colour is entry (colorPhase + r) mod
        // length.
        for (int r = 15; r >= 1; r--) {
            g.setColor(colorCycle[(colorPhase + r) % colorCycle.length]);
            g.fillArc(120 - r * 15, 160 - r * 15, r * 15 * 2, r * 15 * 2, 0, 360);
        }
    }


    public static final void animateColors(long frameDelta) {
        colorTimer -= frameDelta;
        if (colorTimer < 0) {
            colorTimer = 200;
            // Decrementing the phase makes the ring colours move through the rings over time.
            colorPhase--;
            if (colorPhase < 0) {
                colorPhase = colorCycle.length - 1;
            }

            for (int i = 0; i < colorCycle.length; i++) {
                // Move color
                int cR = ((colorCycle[i] & 0xFF0000) >> 16) + redSteps[i];
                int cG = ((colorCycle[i] & 0x00FF00) >> 8) + greenSteps[i];
                int cB = (colorCycle[i] & 0x0000FF) + blueSteps[i];

                colorCycle[i] = (cR << 16) + (cG << 8) + cB;
            }

            colorStepCount++;

            // Recompute new color cycle steps
            if (colorStepCount >= colorCycleSteps) {
                recomputeColorSteps();
                colorStepCount = 0;
            }
        }
    }


    public static final void recomputeColorSteps() {
        int idx = 0;

        int destR = ResourceLoader.randomInt(231);
        int destG = ResourceLoader.randomInt(231);
        int destB = ResourceLoader.randomInt(231);

        for (int i = 0; i < colorCycle.length; i++) {
            int sR = (colorCycle[idx] & 0xFF0000) >> 16;
            int sG = (colorCycle[idx] & 0x00FF00) >> 8;
            int sB = colorCycle[idx] & 0x0000FF;

            // Offsets run 0,1,2,3,2,1 for six colours, so entries next to each other around the
            // cycle get targets within 8 of each other.
            int offset = i > colorCycle.length / 2 ? (colorCycle.length - i) : i;

            // A channel at 40 with target 100 steps by (100-40)/24 = 2 and reaches 88 after 24
            // steps. Targets stay below 255 while offset*8 adds at most 24 to destR.
            redSteps[idx] = (destR + offset * 8 - sR) / colorCycleSteps;
            greenSteps[idx] = (destG + offset * 8 - sG) / colorCycleSteps;
            blueSteps[idx] = (destB + offset * 8 - sB) / colorCycleSteps;

            idx++;
        }
    }


    /**
     * One frame of the intro sequence, driven by introPhase. Phases 0 and 2 return without
     * changing introPhase here, so they run again each frame until introPhase changes.
     */
    public final void updateReplayViewer(long dt, int pageWord, long keysHeld, long keysPressed) {
        if (replayExitPending) {
            leaveGame();
        }
        sparkTimer = (int) (sparkTimer + dt);
        switch (replayMode) {
            case 0:
                loadReplay(1, 0);
                screens[3] = new Sprite(0, 320, 0, 260, 600, 0, 20);
                return;
            case 1:
                // The key test passes when any bit of 0x100020 is set and bit 0x1 is clear. The
                // same test gates presses elsewhere in this class.
                if (!pauseActive && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L) {
                    replayMode = 2;
                    clearTextSlots();
                    addText(getString(307), 1, labelFont, textFontId, 120, 160, -1, 0, 16776960, 1, 17);
                    return;
                }
                break;
            case 2:
                loadReplay(3, 0);
                clearTextSlots();
                addText(getString(378), 1, labelFont, textFontId, 120, 120, -1, 0, 16776960, 2, 17);
                return;
            case 3:
                if (!pauseActive && (keysPressed & 0x100020L) > 0L) {
                    leaveGame();
                }
                break;
            default:
                break;
        }
    }


    public final void updateBonusRound(long dt, int pageWord, long keysHeld, long keysPressed) {
        switch (bonusStep) {
            case 0:
                bonusStep = 1;
                return;
            case 1:
                startBonusRound();
                updateMusic();
                return;
            case 2:
                if ((keysPressed & 0x20L) <= 0L) {
                    return;
                }
                clearTextSlots();
                addText(getString(370), 1, labelFont, textFontId, 120, 160 - (dialImage.getHeight() >> 1), 1000, 0, 16776960, 4, 17);
                bonusStep = 3;
                return;
            case 3: {
                // level is computed from the gauge before this frame's change, giving 0..5 and a
                // bonus of -2..+3. Example: gaugeValue 60000 gives level 3 and +1%. A zero bonus
                // adds no bonus text.
                int level = gaugeValue * 5 / 100000;
                bonusPercents[currentPlayer] = level - 2;
                bonusTimeLeft = (int) (bonusTimeLeft - dt);
                if (bonusTimeLeft <= 0) {
                    clearTextSlots();
                    String bonusText = "";
                    if (bonusPercents[currentPlayer] < 0) {
                        bonusText = "" + bonusPercents[currentPlayer] + "% " + getString(405);
                    } else if (bonusPercents[currentPlayer] > 0) {
                        bonusText = "+" + bonusPercents[currentPlayer] + "% " + getString(403);
                    }
                    addText(getString(372) + separator + getString(395 + level) + separator + bonusText, 1, labelFont, textFontId, 120, 12, -1, 0, 16776960, 2, 17);
                    bonusStep = 4;
                    pauseFor(1500L);
                    return;
                }
                if ((keysPressed & 0x20L) <= 0L) {
                    // the gauge drains while the key is released
                    gaugeValue = (int) (gaugeValue - 25000L * dt / 1000L);
                    if (gaugeValue <= 0) {
                        gaugeValue = 0;
                    }
                } else {
                    // Adds a fixed 7000 per frame while held, so the fill rate depends on frame
                    // rate.
                    gaugeValue += 7000;
                    if (gaugeValue >= 100000) {
                        gaugeValue = 100000;
                    }
                }
                // Above 90000 the gauge ends at once with a "+" sign. The text uses the level read
                // before this frame's increase.
                if (gaugeValue > 90000) {
                    addText(getString(395 + level) + separator + "+" + bonusPercents[currentPlayer] + "% " + getString(403), 1, labelFont, textFontId, 120, 12, -1, 0, 16776960, 2, 17);
                    bonusStep = 4;
                    pauseFor(1500L);
                    return;
                }
                angleValue = ResourceLoader.needleAngle(gaugeValue);
                return;
            }
            case 4:
                if (!pauseActive) {
                    screens[0].moveOut(700, 300);
                    pauseFor(1000L);
                    bonusStep = 5;
                    return;
                }
                break;
            case 5:
                // This is equivalent to "not levelReady, or a press of the 0x100020 mask".
                if (!pauseActive || (pauseActive && (keysPressed & 0x100020L) > 0L)) {
                    state = 5;
                }
                break;
            default:
                break;
        }
    }


    public final void updatePathEvent(long dt, int pageWord, long keysHeld, long keysPressed) {
        switch (state) {
            case 0:
                startLevel(pageWord);
                setupPath();
                return;
            case 1:
                if (updateDialog(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                // hostImages has 3 entries, so battleResult / 3 must be 0..2.
                screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 500, 36);
                state = 2;
                return;
            case 2:
                if (updateAlert(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                updateReadyGo(dt, false);
                return;
            case 3: {
                if (!tickCountdown(dt)) {
                    return;
                }
                if (pressCooldown > 0) {
                    pressCooldown = (int) (pressCooldown - dt);
                }
                if (cursorSequence == 1) {
                    cursor.update(dt);
                    if (cursor.isSequenceEnd()) {
                        cursorSequence = 0;
                        cursor.startSequence(cursorSequence);
                    }
                }
                if (!pauseActive) {
                    // Moves ourPosition by dt * speedPercent / trackDuration. At 100% the whole
                    // 0..100000 track takes trackDuration seconds. Example: 30000 ms at 100% with
                    // trackDuration 30 advances exactly 100000.
                    trackPosition = (int) (trackPosition + dt * 100L * trackSpeed / trackSeconds / 100L);
                }
                // This branch does not return, so the rest of the frame still runs after gamePhase
                // is set to 4.
                if (trackPosition >= 100000) {
                    addText(getString(381) + separator + getString(383), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                    pauseFor(2500L);
                    state = 4;
                }
                // find the path segment for the current position
                int covered = 0;
                int segmentIndex = segmentLengths.length - 1;
                for (int i = 0; i < segmentLengths.length; i++) {
                    covered += segmentLengths[i];
                    if (trackPosition < covered) {
                        segmentIndex = i;
                        break;
                    }
                }
                // covered is the summed length up to and including segment segmentIndex, so ourPosition -
                // covered + segmentLengths[segmentIndex] is the distance into that segment. Example: segmentLengths[0] =
                // 10000 and position 4000 gives 40% of the way from point 0 to point 1. Every
                // segmentLengths entry must be nonzero.
                cursorPosX = pathX[segmentIndex] + (trackPosition - covered + segmentLengths[segmentIndex]) * (pathX[segmentIndex + 1] - pathX[segmentIndex]) / segmentLengths[segmentIndex];
                cursorPosY = pathY[segmentIndex] + (trackPosition - covered + segmentLengths[segmentIndex]) * (pathY[segmentIndex + 1] - pathY[segmentIndex]) / segmentLengths[segmentIndex];
                cursorPosX += 0;
                cursorPosY += 0;
                int nearestDistance = 100000;
                int nearestOffset = 100000;
                int nearestIndex = 0;
                // Finds the event closest to ourPosition. nearestDistance ends up as that distance
                // and nearestOffset as its signed value, negative once the event is behind. With a
                // strict < comparison, the earlier index wins a tie.
                for (int i = 0; i < dotsLeft; i++) {
                    int distance = Math.abs(((Integer) dotPositions[currentPlayer].elementAt(i)).intValue() - trackPosition);
                    int offset = ((Integer) dotPositions[currentPlayer].elementAt(i)).intValue() - trackPosition;
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestOffset = offset;
                        nearestIndex = i;
                    }
                }

                int previousNear = nearLevel;
                nearLevel = 0;
                if (nearestDistance < hitWindow) {
                    // hitWindow must be at least 4 or the divisor is zero. Example: hitWindow 2000
                    // has quarters of 500, so a distance of 700 gives 4 - 1 = 3. A distance under
                    // 500 gives 4.
                    nearLevel = Math.abs(nearestDistance / (hitWindow / 4));
                    nearLevel = 4 - nearLevel;
                }
                // dotVariants must hold at least one element here. Round 3 ends when dotsLeft
                // reaches 0.
                int nearestValue = ((Integer) dotValues[currentPlayer].elementAt(nearestIndex)).intValue();
                // 4 is the value new events are given in this method and presses only lower it. So
                // this penalises leaving the near zone of an event that was passed and never
                // pressed.
                if (previousNear > 0 && nearLevel == 0 && nearestValue == 4 && nearestOffset < 0) {
                    trackSpeed -= 20;
                    if (trackSpeed < 80) {
                        trackSpeed = 80;
                    }
                    addText(pressKeyText + separator + getString(380), 1, labelFont, textFontId, 120, 8, 1000, 0, 16776960, 4, 17);
                    // noteCount must be at least 1 for noteTimes[noteCount - 1].
                    if (trackPosition > dotLayout[dotCount - 1] - hitWindow) {
                        addText(getString(381) + separator + getString(383), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                        pauseFor(2500L);
                        state = 4;
                    }
                }
                if (!pauseActive && cursorSequence == 0 && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L) {
                    cursorSequence = 1;
                    cursor.startSequence(cursorSequence);
                    pressCooldown = 300;
                    int soundType = 1;
                    pressCount++;
                    int pressGrade;
                    // Example: hitWindow 2000, distance 0 gives 1999 / 500 + 1 = 4, and distance
                    // 1999 gives 1. Java division truncates toward zero, so distances from
                    // hitWindow up to hitWindow + 499 still give 1. Only larger distances reach 0
                    // or below and are clamped.
                    if ((pressGrade = (hitWindow - 1 - nearestDistance) / (hitWindow / 4) + 1) < 0) {
                        pressGrade = 0;
                    }
                    switch (pressGrade) {
                        case 0:
                            trackSpeed -= 20;
                            break;
                        case 1:
                            trackSpeed -= 10;
                            break;
                        case 2:
                            trackSpeed += 0;
                            break;
                        case 3:
                            trackSpeed += 5;
                            break;
                        case 4:
                            trackSpeed += 10;
                            break;
                        default:
                            break;
                    }
                    // Speed is kept within 80..150 percent after every graded press.
                    if (trackSpeed < 80) {
                        trackSpeed = 80;
                    }
                    if (trackSpeed > 150) {
                        trackSpeed = 150;
                    }
                    if (nearestDistance < hitWindow) {
                        if (nearestValue > 0) {
                            // The press grade is subtracted from the event's remaining value. An
                            // event is dropped once that value reaches 0 or less.
                            int remainingValue = nearestValue - pressGrade;
                            dotValues[currentPlayer].setElementAt(new Integer(remainingValue), nearestIndex);
                            int dotScreenX = ((Integer) dotX[currentPlayer].elementAt(nearestIndex)).intValue() + areaX;
                            int gradeTextY = ((Integer) dotY[currentPlayer].elementAt(nearestIndex)).intValue() + areaY - 20;
                            if (remainingValue <= 0) {
                                // The five per-player vectors are parallel by index and must be
                                // shortened together, or later lookups by nearestIndex would pair
                                // the wrong entries.
                                dotsLeft--;
                                dotValues[currentPlayer].removeElementAt(nearestIndex);
                                dotX[currentPlayer].removeElementAt(nearestIndex);
                                dotY[currentPlayer].removeElementAt(nearestIndex);
                                dotPositions[currentPlayer].removeElementAt(nearestIndex);
                                dotVariants[currentPlayer].removeElementAt(nearestIndex);
                            }
                            if (dotsLeft == 0) {
                                addText(getString(381) + separator + getString(382), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                                pauseFor(2500L);
                                state = 4;
                            } else if (trackPosition > dotLayout[dotCount - 1] - hitWindow && trackPosition < dotLayout[dotCount - 1] + hitWindow) {
                                addText(getString(381) + separator + getString(383), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                                pauseFor(2500L);
                                state = 4;
                            }
                            String percentText = "" + pressGrade * 25 + "%";
                            int textWidth = measureText(textFontId, percentText);
                            // Keeps the grade text on the 240-pixel-wide screen. Negative x goes
                            // to 0, and text that would overflow the right edge is pulled left.
                            int textX = dotScreenX < 0 ? 0 : dotScreenX + textWidth > 240 ? 240 - textWidth - 1 : dotScreenX;
                            addText(percentText, 1, labelFont, textFontId, textX, gradeTextY, 1000, 0, 16776960, 4, 36);
                        }
                    } else {
                        extraNotes++;
                        int size;
                        // Pre-sizes all five parallel vectors together. addElement on a Vector
                        // grows it anyway, so this only affects capacity.
                        if ((size = dotValues[currentPlayer].size()) >= dotValues[currentPlayer].capacity()) {
                            size += 10;
                            dotValues[currentPlayer].ensureCapacity(size);
                            dotX[currentPlayer].ensureCapacity(size);
                            dotY[currentPlayer].ensureCapacity(size);
                            dotPositions[currentPlayer].ensureCapacity(size);
                            dotVariants[currentPlayer].ensureCapacity(size);
                        }
                        dotsLeft++;
                        // A press outside the window adds a new full-value event at the current
                        // path point, so a miss creates more to hit.
                        dotValues[currentPlayer].addElement(new Integer(4));
                        dotPositions[currentPlayer].addElement(new Integer(trackPosition));
                        dotX[currentPlayer].addElement(new Integer(cursorPosX));
                        dotY[currentPlayer].addElement(new Integer(cursorPosY));
                        dotVariants[currentPlayer].addElement(new Integer(ResourceLoader.randomInt(3)));
                        vibrateIfEnabled(500L);
                        addText(getString(385), 1, labelFont, textFontId, 120, cursorPosY + areaY - 20, 1000, 0, 16776960, 4, 17);
                        // Splits the track into thirds (zones 0..2). Each zone's miss count per
                        // player is capped at 3.
                        int zone = Math.min(Math.max(trackPosition * 3 / 100000, 0), 2);
                        missCounts[currentPlayer][zone]++;
                        if (missCounts[currentPlayer][zone] > 3) {
                            missCounts[currentPlayer][zone] = 3;
                        }
                        soundType = 2;
                    }
                    accumulatedScore += pressGrade * 25;
                    // noteCount + extraNotes must be nonzero. Example: ourHits 1500 with 20 notes
                    // and no extras gives 75. Each extra note also subtracts 1 point.
                    setRoundScore(accumulatedScore / (dotCount + extraNotes) - extraNotes);
                    if (soundType == 1) {
                        playSound(37, false);
                    } else if (soundType == 2) {
                        playSound(50, false);
                    }
                    return;
                }
                break;
            }
            case 4:
                if (cursorSequence == 1) {
                    cursor.update(dt);
                    if (cursor.isSequenceEnd()) {
                        cursorSequence = 0;
                        cursor.startSequence(cursorSequence);
                    }
                }
                // While levelReady is set, the frame returns unless a press arrives with
                // endingPhase other than 4. That press clears the flag.
                if (pauseActive && !(pauseActive && (keysPressed & 0x100020L) > 0L && bonusStep != 4)) {
                    if (pauseActive) {
                        return;
                    }
                } else {
                    pauseActive = false;
                }
                if (tournamentMode) {
                    updateBonusRound(dt, pageWord, keysHeld, keysPressed);
                    return;
                }
                state = 5;
                return;
            case 5:
                finishLevel(dt, pageWord, keysHeld, keysPressed);
                return;
            case 6:
                if (updateEarnedItem(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                state = 7;
                return;
            case 7:
                if (updateResults(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                handleConfirm(dt, pageWord, keysHeld, keysPressed);
                return;
            case 8:
                updateEventComparison(dt, pageWord, keysHeld, keysPressed);
                break;
            default:
                break;
        }
    }


    public final void updateSwingEvent(long dt, int pageWord, long keysHeld, long keysPressed) {
        switch (state) {
            case 0:
                startLevel(pageWord);
                setupSwing();
                return;
            case 1:
                if (updateDialog(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 500, 36);
                state = 2;
                return;
            case 2:
                if (updateAlert(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                if (updateSelection(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                updateReadyGo(dt, false);
                return;
            case 3: {
                if (!tickCountdown(dt)) {
                    return;
                }
                boolean strokeDone = false;
                int strokeGrade = 0;
                // The cast applies to dt only, and the result is swingSpeed units per second.
                // Example: dt 40 with swingSpeed 500 gives 20.
                int swingStep = (int) dt * swingRate / 1000;
                if (swingDirection[currentPlayer] == 1) {
                    swingPosition[currentPlayer] += swingStep;
                } else {
                    swingPosition[currentPlayer] -= swingStep;
                    if (swingPosition[currentPlayer] > 0) {
                        // As clipY falls from swingStart to 0, displayProgress moves linearly from
                        // startProgress to targetProgress. Example: clipY at a quarter of
                        // swingStart shows 75% of the way. swingStart must be nonzero.
                        shownProgress = (swingStart - swingPosition[currentPlayer]) * (endProgress - startProgress) / swingStart;
                        shownProgress += startProgress;
                    } else {
                        shownProgress = endProgress;
                    }
                }
                // This uses the same grading as a hit, with quarters of swingWindow. swingWindow
                // must be at least 4.
                liveGrade = (timingWindow - 1 - Math.abs(swingPosition[currentPlayer] - swingTarget)) / (timingWindow >> 2) + 1;
                if (liveGrade < 0) {
                    liveGrade = 0;
                }
                // Pose frames mirror around frame 4. Direction 0 leans toward 0 and direction 1
                // toward 8, with 2 pixels of offset per grade.
                switch (liveGrade) {
                    case 0:
                        frameIndex = 4;
                        frameOffset = 0;
                        break;
                    case 1:
                        if (swingDirection[currentPlayer] == 0) {
                            frameIndex = 3;
                            frameOffset = -2;
                        } else {
                            frameIndex = 5;
                            frameOffset = 2;
                        }
                        break;
                    case 2:
                        if (swingDirection[currentPlayer] == 0) {
                            frameIndex = 2;
                            frameOffset = -4;
                        } else {
                            frameIndex = 6;
                            frameOffset = 4;
                        }
                        break;
                    case 3:
                        if (swingDirection[currentPlayer] == 0) {
                            frameIndex = 1;
                            frameOffset = -6;
                        } else {
                            frameIndex = 7;
                            frameOffset = 6;
                        }
                        break;
                    case 4:
                        if (swingDirection[currentPlayer] == 0) {
                            frameIndex = 0;
                            frameOffset = -8;
                        } else {
                            frameIndex = 8;
                            frameOffset = 8;
                        }
                        break;
                    default:
                        break;
                }
                // The mask is read from keysHeld while the 0x1 check reads keysPressed.
                boolean pressed = (keysHeld & 0x100020L) > 0L && (keysPressed & 1L) <= 0L;
                // Direction 0 acts on press and direction 1 on release. It counts only once clipY
                // is past zero in the direction of travel.
                if (pressed && swingDirection[currentPlayer] == 0 || !pressed && swingDirection[currentPlayer] == 1) {
                    if (swingDirection[currentPlayer] == 1 && swingPosition[currentPlayer] > 0 || swingDirection[currentPlayer] == 0 && swingPosition[currentPlayer] < 0) {
                        swingCount++;
                        strokeDone = true;
                        strokeGrade = liveGrade;
                        int textX = areaX + barMarginLeft + barLength[currentPlayer] * (areaWidth - barMarginRight - barMarginLeft) / 100000;
                        String gradeText = "" + strokeGrade * 25 + "%";
                        int textWidth = measureText(textFontId, gradeText);
                        if (textX < 10) {
                            textX = 10;
                        }
                        if (textX > 240 - textWidth) {
                            textX = 240 - textWidth;
                        }
                        addText(gradeText, 1, labelFont, textFontId, textX, areaY + 5, 1000, 0, 16776960, 4, 36);
                    }
                } else if (swingDirection[currentPlayer] == 0 && swingPosition[currentPlayer] < swingTarget || swingDirection[currentPlayer] == 1 && swingPosition[currentPlayer] > swingTarget) {
                    swingCount++;
                    strokeDone = true;
                    strokeGrade = 0;
                    addText(getString(386), 1, labelFont, textFontId, 120, areaY + 5, 1000, 0, 16776960, 4, 33);
                }
                int gainIndex = strokeGrade;
                if (strokeDone) {
                    playSound(40, false);
                    if (strokeGrade == 0) {
                        vibrateIfEnabled(500L);
                    }
                    frameIndex = 4;
                    if (swingDirection[currentPlayer] == 1) {
                        if (swingPosition[currentPlayer] - swingTarget > 0) {
                            // Overshooting the target mirrors the grade into 8 - strokeGrade. Indexes
                            // 0..4 mean early and 8..4 mean late, which matches stepGains' 9
                            // entries.
                            gainIndex = 8 - strokeGrade;
                        }
                        swingStart = swingPosition[currentPlayer];
                        swingDirection[currentPlayer] = 0;
                        startProgress = barLength[currentPlayer];
                        shownProgress = barLength[currentPlayer];
                        barLength[currentPlayer] += strokeGains[gainIndex];
                        // Climb progress is capped at the 100000 track end.
                        if (barLength[currentPlayer] > 100000) {
                            barLength[currentPlayer] = 100000;
                        }
                        previousEndProgress = endProgress;
                        endProgress = barLength[currentPlayer];
                        swingTarget = interpolateCurve(endProgress, 0);
                        barSegmentSizes[currentPlayer].addElement(new Integer(barLength[currentPlayer]));
                        barColorIndex[currentPlayer] = strokeGrade;
                    } else {
                        if (swingPosition[currentPlayer] - swingTarget < 0) {
                            gainIndex = 8 - strokeGrade;
                        }
                        swingDirection[currentPlayer] = 1;
                        swingTarget = interpolateCurve(endProgress, 1);
                        barSegmentIds[currentPlayer].addElement(new Integer(gainIndex));
                    }
                    accumulatedScore += strokeGrade * 25;
                    setRoundScore(accumulatedScore / swingCount);
                }

                // Finishes after the target has reached 100000 and battleOmega holds one fewer
                // entry than battlePI.
                if (previousEndProgress >= 100000 && barSegmentSizes[currentPlayer].size() - 1 == barSegmentIds[currentPlayer].size()) {
                    addText(getString(392), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                    pauseFor(2500L);
                    state = 4;
                    return;
                }
                break;
            }
            case 4:
                // This is equivalent to "not levelReady, or a press", and clears the flag
                // before leaving the phase.
                if (!pauseActive || (pauseActive && (keysPressed & 0x100020L) > 0L)) {
                    pauseActive = false;
                } else if (pauseActive) {
                    return;
                }
                if (tournamentMode) {
                    updateBonusRound(dt, pageWord, keysHeld, keysPressed);
                    return;
                }
                state = 5;
                return;
            case 5:
                finishLevel(dt, pageWord, keysHeld, keysPressed);
                return;
            case 6:
                if (updateEarnedItem(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                state = 7;
                return;
            case 7:
                if (updateResults(dt, pageWord, keysHeld, keysPressed)) {
                    return;
                }
                handleConfirm(dt, pageWord, keysHeld, keysPressed);
                return;
            case 8:
                updateEventComparison(dt, pageWord, keysHeld, keysPressed);
                break;
            default:
                break;
        }
    }


    // Maps a progress value (0..100000) through a piecewise-linear curve to a swing target.
    public static final int interpolateCurve(int progressValue, int dir) {
        int xRow = 0;
        int yRow = 1;
        if (dir == 1) {
            xRow = 2;
            yRow = 3;
        }
        // Projects progressValue (0..100000) onto the drawable track between trackStart and trackWidth -
        // trackEnd. Example: trackStart 10, trackWidth 230, trackEnd 20 gives a span of 200, so
        // progressValue 50000 gives x = 110.
        int x = barMarginLeft + progressValue * (areaWidth - barMarginLeft - barMarginRight) / 100000;
        int i = 0;
        // Row xRow must hold ascending x values whose last entry is at least x. Only then is a
        // segment i >= 1 found and i - 1 stays in range.
        for (int j = 1; j < curveTable[xRow].length; j++) {
            if (x <= curveTable[xRow][j]) {
                i = j;
                break;
            }
        }
        int segmentDx = x - curveTable[xRow][i - 1];
        int segmentDy = curveTable[yRow][i] - curveTable[yRow][i - 1];
        int span = curveTable[xRow][i] - curveTable[xRow][i - 1];
        int curveY = curveTable[yRow][i - 1] + segmentDx * segmentDy / span;
        // Rescales y from 0..curveHeight to -100000..100000. Example: curveY = curveHeight / 2 gives 0
        // and curveY = curveHeight gives 100000.
        return curveY * 200000 / areaHeight - 100000;
    }



	public static final void drawBackground(Graphics gElemStage) {
		gElemStage.setClip(0, 0, 240, 320);
		gElemStage.setColor(7369853);
		gElemStage.fillRect(0, 0, 240, 320);
		gElemStage.setColor(7697781);
		gElemStage.fillRect(areaX, areaY, areaWidth, areaHeight);

		try {
			// Any runtime failure while painting the panel is ignored, so the rest of the frame
			// still draws.
			stageMap.paintAt(gElemStage, 0, 0);
		} catch(RuntimeException ignored) {}
	}


	// draws the two halves of the sheet image, each clipped to its own offset
	public final void drawScrollStrips(Graphics gForeground) {
		for(int i = 0; i < 2; i++) {
			gForeground.setClip(areaX + stripPosX[i], areaY + stripPosY[i], stripWidth, stripHeight);
			// Strip i is drawn stripWidth*i pixels to the left, so its clip shows the i-th stripWidth-wide
			// column. For example, with stripWidth 20, strip 1 shows sheet pixels 20..39.
			gForeground.drawImage(sheetImage, (areaX + stripPosX[i]) - i * stripWidth, areaY + stripPosY[i], Graphics.TOP | Graphics.LEFT);
		}
	}


	public final void paintSoloResults(Graphics g, int rectX) {
		// The whole display is cleared first, because it can be larger than the 240x320 area the
		// game draws in.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(657930);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 240, 320);

		drawBackground(g);

		int aimShake = 0;
		// While aiming at step 0 the scene is nudged 3 px, on x for sparks and on y for items.
		if(aiming && aimStep == 0)
			aimShake = -3;

		drawPaintLayer(g, currentPlayer, true);
		drawSparks(g, sparkLevel, colorChoice[currentPlayer], aimShake);
		drawScene(g, currentPlayer, aiming, aimStep);

		if(boardPassed[currentPlayer])
			drawScrollStrips(g);

		g.setClip(0, 0, 240, 320);

		for(int j = 0; j < 4; j++) {
			// Directions are drawn in the order 2, 1, 0, 3, so a later direction's item covers an
			// earlier one where they overlap.
			int itemDir = dirOrder[j];

			if(eventGrades[currentPlayer][itemDir] > 0) {
				// Each direction owns three consecutive item slots, so effect levels 1..3 map into
				// 0..11. For example, direction 2 at level 3 gives slot 8.
				int itemSlot = itemDir * 3 + eventGrades[currentPlayer][itemDir] - 1;
				int itemFrame = itemIndex[itemSlot];

				// A missing frame or a bad frame index throws here. The exception is swallowed, so
				// only that item is skipped and the frame still completes.
				try {
					g.drawImage(frameImages[itemFrame], areaX + itemX[itemSlot], (areaY + itemY[itemSlot]) + aimShake, Graphics.TOP | Graphics.LEFT);
				} catch(Exception ignored) {}
			}
		}

		// crosshair
		if(aiming && aimStep == 1) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(fieldImage, areaX + hitboxX[1], areaY + hitboxY[1], Graphics.VCENTER | Graphics.LEFT);
		}

		if(screens[6] != null)
			drawGroundLayers(g, screens[6].y);
		else
			drawGroundLayers(g, 250);

		if(screens[7] != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(trophyImages[trophyLevel], screens[7].x, screens[7].y, screens[7].anchor);

			try {
				// badgeImage is a 4x3 grid of cells chosen row-major by trophyIndex. For
				// example, trophyIndex 6 gives column 2, row 1.
				int badgeCellWidth = badgeImage.getWidth() / 4;
				int badgeCellHeight = badgeImage.getHeight() / 3;
				int badgeColumn = trophyIndex % 4;
				int badgeRow = trophyIndex / 4;
				g.setClip((screens[7].x - (trophyImages[trophyLevel].getWidth() >> 1)) + badgeOffsetX[trophyLevel],
				screens[7].y - (trophyImages[trophyLevel].getHeight() >> 1) + badgeOffsetY[trophyLevel],
				badgeCellWidth,
				badgeCellHeight);
				// The sheet is shifted left and up by the cell's column and row so that only that
				// cell falls inside the clip set above.
				g.drawImage(badgeImage,
				(screens[7].x - (trophyImages[trophyLevel].getWidth() >> 1)) - badgeColumn * badgeCellWidth + badgeOffsetX[trophyLevel],
				(screens[7].y - (trophyImages[trophyLevel].getHeight() >> 1)) - badgeRow * badgeCellHeight + badgeOffsetY[trophyLevel],
				20);
				g.setClip(0, 0, 240, 320);
			} catch(RuntimeException ignored) {}
		}

		if(resultsStep == 15)
			drawNameEntry(g);

		if(screens[5] != null && screens[5].visible) {
			g.drawImage(hostImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
			g.setClip(0, 0, 240, 320);
			actorList[actorIndex].draw(g);
		}

		if(!hasHighScore && screens[4] != null && screens[4].visible) {
			int judgeWidth = animFrames[bandIndex][judgeActorIndex / 3].getWidth();
			int judgeHeight = animFrames[bandIndex][judgeActorIndex / 3].getHeight();
			if(bandIndex == 0 && judgeActorIndex == 1)
				if(judgeToggle) {
					// only the left half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - judgeHeight, judgeWidth >> 1, judgeHeight);
					g.drawImage(animFrames[bandIndex][judgeActorIndex / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
				}
				else {
					// only the right half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - judgeHeight, judgeWidth >> 1, judgeHeight);
					g.drawImage(animFrames[bandIndex][judgeActorIndex / 3], (screens[4].x) - (judgeWidth >> 1), screens[4].y ,  screens[4].anchor);
				}
			else {
				g.setClip(0, 0, 240, 320);
				g.drawImage(animFrames[bandIndex][judgeActorIndex / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
			}
			if(judgeActorIndex != 1) {
				g.setClip(0, 0, 240, 320);
				actorList[judgeActorIndex].draw(g);
			}
		}

		for(int i = 1; i < 5; i++) {
			if(playerCards[i] != null && playerCards[i].visible) {
				g.setClip(0, 0, 240, 320);
				g.setColor(619652);
				g.fillRect(playerCards[i].x + 8, playerCards[i].y + 7, 22, 60);

				if(playerCards[i].state == 2 || playerCards[i].state == 4) {
					// Progress runs from 0 to 100000 and maps onto the 60 px bar. For example,
					// 50000 fills 30 px. The clip grows up from the bar's bottom, and the
					// BOTTOM | LEFT anchor pins the fill image there.
					int fillHeight = (progress[i] * 60) / 100000;
					g.setClip(playerCards[i].x + 8, (playerCards[i].y + 7 + 60) - fillHeight, 22, fillHeight);
					g.drawImage(cardFill, (playerCards[i].x + 8), (playerCards[i].y + 7) + 60, Graphics.BOTTOM | Graphics.LEFT);
				}

				g.setClip(0, 0, 240, 320);
				g.drawImage(cardBack, playerCards[i].x, playerCards[i].y, playerCards[i].anchor);
			}

			int iconIndex = i - 1;
			if(eventIcons[iconIndex] != null && eventIcons[iconIndex].visible) {
				// For i = 1..4 this gives iconColumn = 1..4 and iconRow = 5. The 5*cardHeight terms cancel, so
				// card i shows column i of iconSheet, shifted 6 px down.
				int iconColumn = (20 + i) % 5;
				int iconRow = (20 + i) / 5 + 1;
				g.setClip(eventIcons[iconIndex].x - (cardWidth >> 1), (eventIcons[iconIndex].y - cardHeight) + 6, cardWidth, cardHeight);
				g.drawImage(
				iconSheet,
				(eventIcons[iconIndex].x - iconColumn * cardWidth) - (cardWidth >> 1),
				(eventIcons[iconIndex].y + 5 * cardHeight) - iconRow * cardHeight + 6,
				eventIcons[iconIndex].anchor
				);
			}
		}
	}


	public static final void initSparks(int sparkDensity) {
		// The spark count scales with the area and with sparkDensity. For example, a 200x150 area with sparkDensity = 3
		// gives 500 sparks. When sparkDensity is 0 the arrays are empty and nothing is drawn until the next
		// refill.
		sparkCount = areaWidth * areaHeight * sparkDensity / 180;
		sparkX = new int[sparkCount];
		sparkY = new int[sparkCount];
		for(int sparkIndex = 0; sparkIndex < sparkCount; sparkIndex++) {
			sparkX[sparkIndex] = ResourceLoader.randomInt(areaWidth) + areaX;
			sparkY[sparkIndex] = ResourceLoader.randomInt(areaHeight) + areaY;
		}
	}


	public static final void drawSparks(Graphics g, int sparkDensity, int colorIndex, int shakeX) {
		// Positions are regenerated on first use and whenever sparkTimer passes 150. Otherwise the
		// same sparks are redrawn every frame.
		if(sparkTimer > 150 || sparkX == null) {
			initSparks(sparkDensity);
			sparkTimer = 0;
		}
		for(int k = 0; k < sparkCount; k++) {
			// a new grey shade every 32 sparks
			if(k % 32 == 0) {
				int color = 255 - ResourceLoader.randomInt(60);

				// Equal red, green and blue make a grey. Fewer than 60 steps below 255 keeps it
				// light.
				g.setColor((color << 16) + (color << 8) + color);
			}

			int sparkPosX = sparkX[k];
			int sparkPosY = sparkY[k];
			// Each spark is a 3-pixel plus sign. shakeX shifts it sideways, which is used for the -3
			// aim shake.
			g.drawLine((sparkPosX - 1) + shakeX, sparkPosY, sparkPosX + 1 + shakeX, sparkPosY);
			g.drawLine(sparkPosX + shakeX, sparkPosY - 1, sparkPosX + shakeX, sparkPosY + 1);
		}
	}


	public final void paintGroupResults(Graphics g, int pageWord) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(657930);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 240, 320);

		drawBackground(g);

		int offsetX = 0;
		if(aiming && aimStep == 0)
			offsetX = -3;

		drawPaintLayer(g, activePlayer, true);
		drawSparks(g, sparkLevel, colorChoice[activePlayer], offsetX);
		drawScene(g, activePlayer, aiming, aimStep);

		if(boardPassed[activePlayer])
			drawScrollStrips(g);

		g.setClip(0, 0, 240, 320);

		for(int j = 0; j < 4; j++) {
			int eventSlot = dirOrder[j];

			if(eventGrades[activePlayer][eventSlot] > 0) {
				int awardSlot = eventSlot * 3 + eventGrades[activePlayer][eventSlot] - 1;
				int awardImage = itemIndex[awardSlot];

				try {
					g.drawImage(frameImages[awardImage], areaX + itemX[awardSlot], (areaY + itemY[awardSlot]) + offsetX, Graphics.TOP | Graphics.LEFT);
				} catch(Exception ignored) {}
			}
		}

		// crosshair
		if(aiming && aimStep == 1) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(fieldImage, areaX + hitboxX[1], areaY + hitboxY[1], Graphics.VCENTER | Graphics.LEFT);
		}

		if(screens[6] != null)
			drawGroundLayers(g, screens[6].y);
		else
			drawGroundLayers(g, 250);

		if(resultsStep == 15)
			drawNameEntry(g);

		if(screens[5] != null && screens[5].visible) {
			g.drawImage(hostImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
			g.setClip(0, 0, 240, 320);
			actorList[actorIndex].draw(g);
		}

		if(!hasHighScore && screens[4] != null && screens[4].visible) {
			int judgeWidth = animFrames[bandIndex][judgeActorIndex / 3].getWidth();
			int judgeHeight = animFrames[bandIndex][judgeActorIndex / 3].getHeight();
			if(bandIndex == 0 && judgeActorIndex == 1)
				if(judgeToggle) {
					// only the left half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - judgeHeight, judgeWidth >> 1, judgeHeight);
					g.drawImage(animFrames[bandIndex][judgeActorIndex / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
				}
				else {
					// only the right half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - judgeHeight, judgeWidth >> 1, judgeHeight);
					g.drawImage(animFrames[bandIndex][judgeActorIndex / 3], (screens[4].x) - (judgeWidth >> 1), screens[4].y ,  screens[4].anchor);
				}
			else {
				g.setClip(screens[4].x, screens[4].y - judgeHeight, judgeWidth, judgeHeight);
				g.drawImage(animFrames[bandIndex][judgeActorIndex / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
			}
			if(judgeActorIndex != 1) {
				g.setClip(0, 0, 240, 320);
				actorList[judgeActorIndex].draw(g);
			}
		}

		// Only cards 1..playerCount are drawn here, so playerCards needs at least playerCount + 1
		// entries.
		for(int i = 1; i < playerCount + 1; i++)
			if(playerCards[i] != null && playerCards[i].visible) {
				g.setClip(0, 0, 240, 320);
				g.setColor(619652);
				g.fillRect(playerCards[i].x + 8, playerCards[i].y + 7, 22, 60);

				if(playerCards[i].state == 2 || playerCards[i].state == 4) {
					int fillHeight = (progress[i] * 60) / 100000;
					g.setClip(playerCards[i].x + 8, (playerCards[i].y + 7 + 60) - fillHeight, 22, fillHeight);
					g.drawImage(cardFill, (playerCards[i].x + 8), (playerCards[i].y + 7) + 60, Graphics.BOTTOM | Graphics.LEFT);
				}

				g.setClip(0, 0, 240, 320);
				g.drawImage(cardBack, playerCards[i].x, playerCards[i].y, playerCards[i].anchor);
				// Anchor 17 (TOP|HCENTER) centres the player number on x + 19, which is the middle
				// of the 22 px bar that starts at +8. Subtracting half the font height centres it
				// vertically on y + 82.
				drawText(g, smallFontId, largeFont, (new StringBuffer()).append(i).toString(), playerCards[i].x + 19, (playerCards[i].y + 82) - (getFontHeight() >> 1), 17);
			}
	}


	private static void drawGroundLayers(Graphics g, int rectY) {
		// --- Draw a row along the bottom ---
		int currentX = 0;
		int tileWidth = bottomStripImage.getWidth();
		// One extra tile covers any remainder of the 240 px width. For example, 50 px tiles give 5
		// tiles, or 250 px. A zero-width image would divide by zero.
		int maxI = (240 / tileWidth) + 1;

		g.setClip(0, 0, 240, 320);
		for(int i = 0; i < maxI; i++) {
			// This row sits just above rectY; the top row below hangs from y = 0.
			g.drawImage(bottomStripImage, currentX, rectY, Graphics.BOTTOM | Graphics.LEFT);
			currentX += tileWidth;
		}

		// --- Draw a row along the top ---
		currentX = 0;
		tileWidth = topStripImage.getWidth();
		maxI = (240 / tileWidth) + 1;
		for(int i = 0; i < maxI; i++) {
			g.drawImage(topStripImage, currentX, 0, Graphics.TOP | Graphics.LEFT);
			currentX += tileWidth;
		}
	}


	public final void paintReplay(Graphics g, int pageWord) {
		if(boardSnapshotOnly) {
			// While input is locked, only the cached frame is shown.
			g.drawImage(boardSnapshot, areaX, areaY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		if(replayMode == 3) {
			drawPaintLayer(g, 0, true);
			drawSparks(g, sparkLevel, colorChoice[0], 0);
			drawSlotIcons(g, 0, 0);
		}

		g.setClip(areaX, areaY, areaWidth, areaHeight);
		// This uses the same 16,96 as the default areaX and areaY, so the backdrop lines up with
		// the play area only while those are unchanged.
		g.drawImage(backdrops[selectedBoard], 16, 96, Graphics.TOP | Graphics.LEFT);
		drawTiles(g, 0, true, 0);
		if(replayMode == 3) {
			drawBadges(g, 0, 0);

			if(boardPassed[currentPlayer])
				drawScrollStrips(g);

			g.setClip(0, 0, 240, 320);
			for(int j = 0; j < 4; j++) {
				int eventSlot = dirOrder[j];

				if(eventGrades[currentPlayer][eventSlot] > 0) {
					int awardSlot = eventSlot * 3 + eventGrades[currentPlayer][eventSlot] - 1;
					int awardImage = itemIndex[awardSlot];

					try {
						g.drawImage(frameImages[awardImage], areaX + itemX[awardSlot], areaY + itemY[awardSlot], Graphics.TOP | Graphics.LEFT);
					} catch(Exception ignored) {}
				}
			}

		}
	}


	public static final void drawBonusDial(Graphics g, int pageWord) {
		int pivotX;
		int pivotY;
		int shiftX;
		int shiftY;

		if(screens[0] != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(dialImage, screens[0].x, screens[0].y, Graphics.TOP | Graphics.LEFT);
			g.setColor(16711680);
			pivotX = screens[0].x + 47;
			pivotY = screens[0].y + 63;
			shiftX = ResourceLoader.fixedSin(angleValue, 360, 25);
			// Subtracting the cosine term makes angle 0 point straight up, because screen y grows
			// downward.
			shiftY = ResourceLoader.fixedCos(angleValue, 360, 25);

			// 2x2 thick needle
			for(int thickX = 0; thickX < 2; thickX++)
				for(int thickY = 0; thickY < 2; thickY++)
					g.drawLine(pivotX + thickX, pivotY + thickY, (pivotX + thickX) + shiftX, pivotY + thickY - shiftY);

			// The bomb is drawn after the needle, so it covers the needle's base.
			g.drawImage(dialCapImage, screens[0].x + 14, screens[0].y + 23, Graphics.TOP | Graphics.LEFT);
		}
	}


	public final void pauseGame() {
		clearKeys();
	}


	// Clears pending keys and tells whether gameplay should be suspended.
	public final boolean shouldSuspend() {
		pauseGame();
		// When bits 12-15 of getPageIndex() equal 1, the game suspends at once and handleBack is
		// skipped.
		if((getPageIndex() & 0xf000) == 4096)
			return true;
		else
			return handleBack();
	}



	public final void hideNotify() {
		// Held keys are released and cleared before the screen is hidden, so no stale input
		// remains on return.
		releaseAll();
		pauseGame();
		hideScreen();
	}


	public static final void drawEarnedItem(Graphics gElemStage, int pageWord) {
		if(animTime < 0)
			return;

		// phase must be 1..4 because it is used as a direction index 0..3.
		int eventSlot = phase - 1;

		if(eventGrades[currentPlayer][eventSlot] > 0) {
			int awardSlot = eventSlot * 3 + eventGrades[currentPlayer][eventSlot] - 1;
			int awardImage = itemIndex[awardSlot];

			gElemStage.setClip(0, 0, 240, 320);

			try {
				gElemStage.drawImage(frameImages[awardImage], areaX + itemX[awardSlot], (areaY + itemY[awardSlot]), Graphics.TOP | Graphics.LEFT);
			} catch(Exception ignored) {}
		}
	}


	public static final void drawPathEvent(Graphics gElemStage, int pageWord) {
		gElemStage.setClip(areaX, areaY, areaWidth, areaHeight);
		gElemStage.drawImage(backdrops[selectedBoard], 16, 96, Graphics.TOP | Graphics.LEFT);

		drawTiles(gElemStage, currentPlayer, true, 0);
		drawBadges(gElemStage, currentPlayer, 0);

		if(state == 6 && tournamentMode)
			drawEarnedItem(gElemStage, pageWord);

		if(state == 4 && tournamentMode)
			return;

		if(animating)
			return;

		if(state < 5 && state >= 2) {
			// cursor highlight around the selected cell
			gElemStage.setClip(0, 0, 240, 320);

			// nearLevel runs 0..4 and picks one of the five highlight colours. A lower step pushes
			// the dashes further out: step 0 starts them 6 px from the cursor, step 4 starts them
			// 2 px away.
			int dashGap = 4 - nearLevel;
			gElemStage.setColor(highlightLight[nearLevel]);

			// dash mark pixels
			gElemStage.drawLine(cursorPosX + areaX + 2 + dashGap, cursorPosY + areaY - 1, cursorPosX + areaX + 8 + 1 + dashGap, cursorPosY + areaY - 1);
			gElemStage.drawLine((cursorPosX + areaX) - 3 - dashGap, cursorPosY + areaY - 1, (cursorPosX + areaX) - 10 - dashGap, cursorPosY + areaY - 1);
			gElemStage.drawLine(cursorPosX + areaX - 1, cursorPosY + areaY + 2 + dashGap, cursorPosX + areaX - 1, cursorPosY + areaY + 8 + 1 + dashGap);
			gElemStage.drawLine(cursorPosX + areaX - 1, (cursorPosY + areaY) - 3 - dashGap, cursorPosX + areaX - 1, (cursorPosY + areaY) - 10 - dashGap);

			// The dark pass sits on the cursor's own row and column, one pixel inside the light
			// pass, giving a two-tone edge.
			gElemStage.setColor(highlightDark[nearLevel]);

			// dash mark pixels
			gElemStage.drawLine(cursorPosX + areaX + 2 + dashGap, cursorPosY + areaY, cursorPosX + areaX + 8 + 1 + dashGap, cursorPosY + areaY);
			gElemStage.drawLine((cursorPosX + areaX) - 3 - dashGap, cursorPosY + areaY, (cursorPosX + areaX) - 10 - dashGap, cursorPosY + areaY);
			gElemStage.drawLine(cursorPosX + areaX, cursorPosY + areaY + 2 + dashGap, cursorPosX + areaX, cursorPosY + areaY + 8 + 1 + dashGap);
			gElemStage.drawLine(cursorPosX + areaX, (cursorPosY + areaY) - 3 - dashGap, cursorPosX + areaX, (cursorPosY + areaY) - 10 - dashGap);

			cursor.setPosition(cursorPosX + areaX, cursorPosY + areaY);
			cursor.draw(gElemStage);
		}
	}


	public final void drawSwingEvent(Graphics g, int pageWord) {
		drawPaintLayer(g, currentPlayer, true);

		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.drawImage(backdrops[selectedBoard], areaX, areaY, Graphics.TOP | Graphics.LEFT);

		drawTiles(g, currentPlayer, false, 0);
		drawBadges(g, currentPlayer, 0);

		if(state == 6 && tournamentMode)
			drawEarnedItem(g, pageWord);

		if(state == 4 && tournamentMode)
			return;

		if(animating)
			return;

		if(state >= 2 && state < 5) {
			drawPreview(g);

			if(colorLocked) {
				int progressDelta = endProgress - previousEndProgress;

				if(previousEndProgress < 100000 || barSegmentSizes[currentPlayer].size() - 1 != barSegmentIds[currentPlayer].size()) {
					int markWidth = targetMarkImage.getWidth();
					int markHalfHeight = targetMarkImage.getHeight() >> 1;
					int markFrame = 0;
					// Values are in units of 1/100000 of half the area height. For example,
					// swingTarget + timingWindow/4 = 50000 with areaHeight 160 gives 50000*80/100000 =
					// 40 px.
					int markOffsetY = (swingTarget + timingWindow / 4) * (areaHeight >> 1) / 1000 / 100;

					if(swingDirection[currentPlayer] == 1) {
						markFrame = 8;
						markOffsetY = ((swingTarget - timingWindow / 4) * (areaHeight >> 1)) / 1000 / 100;
					}

					// endProgress - progressDelta equals previousEndProgress, so the marker's x is previousEndProgress scaled from
					// 0..100000 across the width left between the barMarginLeft and barMarginRight margins.
					int markX = (areaX + barMarginLeft) + (Math.max(0, endProgress - progressDelta) * (areaWidth - barMarginRight - barMarginLeft)) / 100000 - poseAnchorX[markFrame] + 10;
					int markY = areaY + (targetMarkImage.getHeight() >> 1) + (areaHeight >> 1) + markOffsetY - poseAnchorY[markFrame] - markHalfHeight;

					markX -= 4;
					markY -= 7;

					g.setClip(markX, markY, markWidth, markHalfHeight);
					// targetMarkImage holds two halves stacked vertically. The clip shows one
					// half-height cell, and swingDirection 0 or 1 shifts the image up to pick the
					// top or bottom half.
					g.drawImage(targetMarkImage, markX, markY - swingDirection[currentPlayer] * markHalfHeight, Graphics.TOP | Graphics.LEFT);
				}

				// poseStripImage is a strip of 9 equal frames, and frameIndex selects which one
				// shows.
				int poseWidth = poseStripImage.getWidth() / 9;
				int poseHeight = poseStripImage.getHeight();
				int k2 = (areaX + barMarginLeft) + (Math.max(0, shownProgress - progressDelta) * (areaWidth - barMarginRight - barMarginLeft)) / 100000 - poseAnchorX[frameIndex] + 10;
				int poseY = areaY + (poseStripImage.getHeight() >> 1) + (areaHeight >> 1) + ((swingPosition[currentPlayer] * (areaHeight >> 1)) / 1000) / 100 - poseAnchorY[frameIndex] - (poseHeight >> 1);

				g.setClip(k2, poseY, poseWidth, poseHeight);
				g.drawImage(poseStripImage, k2 - frameIndex * poseWidth, poseY, Graphics.TOP | Graphics.LEFT);

				if(state == 3 && swingDirection[currentPlayer] == 1) {
					g.setClip(0, 0, 240, 320);
					if(swingDirection[currentPlayer] == 1)
						g.setColor(barColors[colorChoice[currentPlayer]]);
					else
						g.setColor(16777215);

					int centerX = k2 + poseAnchorX[frameIndex];
					int centerY = poseY + poseAnchorY[frameIndex];
					int l1 = 0;
					// Dots per column fall as liveGrade rises. liveGrade 0 or 1 gives 3, and
					// liveGrade 2 gives 2.
					int dotsPerColumn = 3 - (6 * liveGrade) / 4 / 2;

					// random dots in a cone opening to the left
					for(int coneColumn = 0; coneColumn < 10; coneColumn++) {
						// The spread widens with distance from the centre. Column 5 spans 6 px,
						// offset upward by 5*(6+frameOffset)/10.
						k2 = (6 * coneColumn * 2) / 10;
						int coneLift = (coneColumn * (6 + frameOffset)) / 10;

						for(int dotIndex = 0; dotIndex < dotsPerColumn; dotIndex++) {
							int dotOffsetY = ResourceLoader.randomInt(k2) - coneLift;
							g.drawLine(centerX - coneColumn, centerY + dotOffsetY, centerX - coneColumn, centerY + dotOffsetY);
						}
					}

				}
			}

		}
	}


    /**
     * Draws the color swatch of the current player between two arrows.
     */
    private static void drawPreview(Graphics g) {
        // While the preview is locked, it waits until its tween has arrived.
        if (screens[9] != null && (!colorLocked || screens[9].visible)) {
            int top = screens[9].y;
            g.setClip(0, 0, 240, 320);
            // -1 means no color chosen yet, so the swatch under the cursor is shown marked with
            // "?".
            if (colorChoice[currentPlayer] == -1) {
                g.setColor(barColors[blinkFrame]);
                // The 42-pixel swatch sits 4 pixels inside the frame; the arrows are centred on
                // top + 26.
                g.fillRect(100, top + 2 + 2, 42, 42);
                drawText(g, textFontId, labelFont, "?", 120, top + 26 - (getFontHeight() >> 1), 17);
            } else {
                g.setColor(barColors[colorChoice[currentPlayer]]);
                g.fillRect(100, top + 2 + 2, 42, 42);
            }
            g.drawImage(swatchFrameImage, 94, top, Graphics.TOP | Graphics.LEFT);
            int halfHeight = arrowSprite.getFrameHeight() >> 1;
            arrowSprite.setFrame(1);
            arrowSprite.drawAt(g, 147, top + 26 - halfHeight);
            arrowSprite.setFrame(3);
            arrowSprite.drawAt(g, 93 - arrowSprite.getFrameWidth(), top + 26 - halfHeight);
        }
    }


    public static final void drawBoard(Graphics g, int pageWord) {
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        drawPaintLayer(g, currentPlayer, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);
        boolean[] blankColumns = new boolean[4];
        for (int k = 0; k < 4; k++) {
            blankColumns[k] = false;
            int answer = lockedSymbols[k][boardRow];
            int target = targetSymbols[k][boardRow];
            if (boardRow < 4 && (k != activeReel && state == 3 || state > 3 || blinkOn || pauseActive || reelPhase != 0) && reelPhase != 2) {
                // The tile strip is a grid. The column k clip offset picks the strip column, and
                // the row picks the symbol: targets use the odd rows (2 * target + 1) and answers
                // the even rows (2 * answer). For example, target 2 with tileHeight 30 shifts the
                // strip up 150 pixels.
                int frameOffset = symbolHeight * (target * 2 + 1);
                int cellLeft = cellOffsetX[targetSymbols[0][boardRow]];
                int cellTop = cellOffsetY[targetSymbols[k][boardRow]];
                g.setClip(Math.max(areaX + cellLeft, areaX) + k * symbolWidth, areaY + cellTop, symbolWidth, symbolHeight);
                g.drawImage(symbolSheet, areaX + cellLeft, areaY + cellTop - frameOffset, Graphics.TOP | Graphics.LEFT);
            }
            boolean finished = state > 3;
            // answers blink while being revealed, and stay once the round is over
            if ((pauseActive || finished) && (pausedAccum % 500L / 250L == 0L || finished)) {
                if (lockedSymbols[k][boardRow] >= 0) {
                    int cellLeft;
                    int cellTop;
                    if (boardRow < 4) {
                        if (lockedSymbols[k][boardRow] >= 0) {
                            cellLeft = cellOffsetX[lockedSymbols[k][boardRow]];
                            cellTop = cellOffsetY[lockedSymbols[k][boardRow]];
                        } else {
                            cellLeft = cellOffsetX[targetSymbols[0][0]];
                            cellTop = cellOffsetY[targetSymbols[k][0]];
                        }
                    } else {
                        cellLeft = cellOffsetX[lockedSymbols[0][boardRow]];
                        cellTop = cellOffsetY[lockedSymbols[k][boardRow]];
                    }
                    int frameOffset = symbolHeight * (answer * 2);
                    g.setClip(Math.max(areaX + cellLeft, areaX) + k * symbolWidth, areaY + cellTop, symbolWidth, symbolHeight);
                    g.drawImage(symbolSheet, areaX + cellLeft, areaY + cellTop - frameOffset, Graphics.TOP | Graphics.LEFT);
                } else if (reelPhase == 0 || reelPhase == 2 && entryEnded || finished) {
                    blankColumns[k] = true;
                }
            }
        }
        // The board is drawn after the tiles, so it covers them except where the board image is
        // transparent.
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        g.drawImage(backdrops[selectedBoard], 16, 96, Graphics.TOP | Graphics.LEFT);
        for (int k = 0; k < 4; k++) {
            if (blankColumns[k]) {
                g.setClip(areaX + blankX + k * symbolWidth, areaY + blankY, symbolWidth, symbolHeight);
                g.drawImage(blankTile, areaX + blankX, areaY + blankY, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawTiles(g, currentPlayer, false, 0);
        drawBadges(g, currentPlayer, 0);
        if (state == 6 && tournamentMode) {
            drawEarnedItem(g, pageWord);
        }
        if (state == 4 && tournamentMode) {
            return;
        }
        if (animating) {
            return;
        }
        // The reel panel belongs to phases 2 to 4 only. The early returns above keep it hidden
        // while continuing in phase 4 or while an overlay is up.
        if (state < 5 && state >= 2) {
            int top = screens[10].y;
            g.setClip(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            g.drawImage(stageFourFrontImage, 120, top, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, top + 6, 240, 39);
            int frameX = screens[10].x - 82 + 9;
            for (int k = 0; k < 4; k++) {
                // Reel offsets are kept in thousandths of a pixel: 12500 draws at 12.
                int frameY = reelOffsets[k] / 1000 + top + 6;
                // The same frame is drawn once below and once above the scroll position.
                g.drawImage(reelFrame, frameX, frameY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(reelFrame, frameX, frameY, Graphics.BOTTOM | Graphics.LEFT);
                frameX += 37;
            }
            for (int k = 0; k < 4; k++) {
                int stripX = k * symbolWidth;
                int offset = reelOffsets[k] / 1000;
                if (boardRow < 4) {
                    // Subtraction binds tighter than the shift, so this is (39 - tileHeight) / 2,
                    // the margin that centres a tile in the 39-pixel reel window. With tileHeight
                    // 27 the margin is 6, so the upper symbol starts at offset - 33 and the lower
                    // one at offset + 6.
                    int upperY = offset - symbolHeight - (39 - symbolHeight >> 1);
                    int upperFrame = symbolHeight * (reelSymbols[k][reelTop[k]] * 2);
                    g.setClip(0, top + 6, 240, reelHighLimit);
                    // setClip then clipRect intersects the reel window with this one tile cell, so
                    // a scrolling symbol never spills outside either.
                    g.clipRect(reelX[k], upperY + top + 6, 36, symbolHeight);
                    g.drawImage(symbolSheet, reelX[k] - stripX, upperY + top + 6 - upperFrame, Graphics.TOP | Graphics.LEFT);
                    int lowerY = offset + (39 - symbolHeight >> 1);
                    int lowerFrame = symbolHeight * (reelSymbols[k][reelBottom[k]] * 2);
                    g.setClip(0, top + 6, 240, reelHighLimit);
                    g.clipRect(reelX[k], lowerY + top + 6, 36, symbolHeight);
                    g.drawImage(symbolSheet, reelX[k] - stripX, lowerY + top + 6 - lowerFrame, Graphics.TOP | Graphics.LEFT);
                } else {
                    // In the last round a symbol of -1 shows the blank tile rather than a strip
                    // frame.
                    if (reelSymbols[k][reelTop[k]] == -1) {
                        int upperY = offset - symbolHeight - (39 - symbolHeight >> 1);
                        g.setClip(0, top + 6, 240, reelHighLimit);
                        g.clipRect(reelX[k], upperY + top + 6, 36, symbolHeight);
                        g.drawImage(blankTile, reelX[k] - stripX, upperY + top + 6, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int upperY = offset - symbolHeight - (39 - symbolHeight >> 1);
                        int upperFrame = symbolHeight * (reelSymbols[k][reelTop[k]] * 2);
                        g.setClip(0, top + 6, 240, reelHighLimit);
                        g.clipRect(reelX[k], upperY + top + 6, 36, symbolHeight);
                        g.drawImage(symbolSheet, reelX[k] - stripX, upperY + top + 6 - upperFrame, Graphics.TOP | Graphics.LEFT);
                    }
                    if (reelSymbols[k][reelBottom[k]] == -1) {
                        int lowerY = offset + (39 - symbolHeight >> 1);
                        g.setClip(0, top + 6, 240, reelHighLimit);
                        g.clipRect(reelX[k], lowerY + top + 6, 36, symbolHeight);
                        g.drawImage(blankTile, reelX[k] - stripX, lowerY + top + 6, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int lowerY = offset + (39 - symbolHeight >> 1);
                        int lowerFrame = symbolHeight * (reelSymbols[k][reelBottom[k]] * 2);
                        g.setClip(0, top + 6, 240, reelHighLimit);
                        g.clipRect(reelX[k], lowerY + top + 6, 36, symbolHeight);
                        g.drawImage(symbolSheet, reelX[k] - stripX, lowerY + top + 6 - lowerFrame, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (reelSpinning || reelPhase > 0) {
                int arrowWidth = arrowSprite.getFrameWidth();
                arrowSprite.setFrame(0);
                g.setClip(0, 0, 240, 320);
                for (int k = 0; k < 4; k++) {
                    // The cursor arrow marks only the active column, except in round 4, where
                    // every column gets one. The 18 centres it on the 36-pixel reel.
                    if (k == activeReel || boardRow == 4) {
                        arrowSprite.drawAt(g, reelX[k] - (arrowWidth >> 1) + 18, top + 61 - 6 + 0 - 7);
                    }
                }
            }
            return;
        }
    }


    public static final void drawChainEvent(Graphics g, int pageWord) {
        // slotSource 0 replays the demo sequence; any other value uses the player's own.
        int slot = enteredMoves[chainStep];
        if (chainPhase == 0) {
            slot = answers[chainStep];
        }
        drawPaintLayer(g, currentPlayer, false);
        drawScene(g, currentPlayer, cueShown, slot);
        if (state == 6 && tournamentMode) {
            drawEarnedItem(g, pageWord);
        }
        if (state == 4 && tournamentMode) {
            return;
        }
        if (animating) {
            return;
        }
        if (state < 5 && state >= 2) {
            if (cueShown) {
                int halfFrameHeight = arrowSprite.getFrameHeight() >> 1;
                int halfFrameWidth = arrowSprite.getFrameWidth() >> 1;
                int arrowFrame = 0;
                int dx = 0;
                int dy = 0;
                // Slots 0 to 3 point the arrow up, right, down and left, nudged 10 pixels
                // vertically or 20 horizontally. Any other slot leaves frame 0 at the centre.
                switch (slot) {
                    case 0:
                        arrowFrame = 0;
                        dx = 0;
                        dy = -10;
                        break;
                    case 1:
                        arrowFrame = 1;
                        dx = 20;
                        dy = 0;
                        break;
                    case 2:
                        arrowFrame = 2;
                        dx = 0;
                        dy = 10;
                        break;
                    case 3:
                        arrowFrame = 3;
                        dx = -20;
                        dy = 0;
                        break;
                    default:
                        break;
                }
                arrowSprite.setFrame(arrowFrame);
                arrowSprite.drawAt(g, areaX + (areaWidth >> 1) - halfFrameWidth + dx, areaY + (areaHeight >> 1) - halfFrameHeight + dy);
            }
            return;
        }
    }


    public static final void drawScene(Graphics g, int player, boolean highlighted, int slot) {
        // Highlighted slot 0 lifts the icons, tiles and badges by 3 pixels and draws the board
        // raised by half its height.
        if (highlighted && slot == 0) {
            drawSlotIcons(g, player, -3);
            g.setClip(areaX, areaY, areaWidth, areaHeight);
            g.drawImage(backdrops[selectedBoard], areaX, areaY - (backdrops[selectedBoard].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            drawTiles(g, player, false, -3);
            drawBadges(g, player, -3);
            return;
        }
        if (highlighted) {
            drawSlotIcons(g, player, 0);
            g.setClip(areaX, areaY, areaWidth, areaHeight);
            g.drawImage(backdrops[selectedBoard], areaX, areaY, Graphics.TOP | Graphics.LEFT);
            // In slot mode 3 with player input, the slot comes from the player's sequence, not the
            // caller's value.
            if (chainPhase == 1 && phase == 3) {
                slot = enteredMoves[chainStep];
            }
            g.setClip(0, 0, 240, 320);
            switch (slot) {
                case 1:
                    if (phase == 3) {
                        g.drawImage(fieldImage, areaX + hitboxX[1], areaY + hitboxY[1], Graphics.VCENTER | Graphics.LEFT);
                    }
                    break;
                case 2:
                    cursorSprite.draw(g);
                    break;
                case 3:
                    g.drawImage(fieldOverlayImage, areaX + hitboxX[3], areaY + hitboxY[3], Graphics.VCENTER | Graphics.RIGHT);
                    break;
                default:
                    break;
            }
            drawTiles(g, player, false, 0);
            drawBadges(g, player, 0);
            return;
        }
        drawSlotIcons(g, player, 0);
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        g.drawImage(backdrops[selectedBoard], areaX, areaY, Graphics.TOP | Graphics.LEFT);
        drawTiles(g, player, false, 0);
        drawBadges(g, player, 0);
    }


    /**
     * Draws the badges a player has earned; a badge value picks its frame in the strip.
     */
    public static final void drawBadges(Graphics g, int player, int offsetY) {
        for (int slot = 0; slot < 3; slot++) {
            if (missCounts[player][slot] > 0) {
                g.setClip(areaX + badgeX[slot], areaY + badgeY[slot] + offsetY, badgeFrameWidth, badgeHeight);
                // A badge value v shows strip frame v - 1, so the strip is shifted left by (v - 1)
                // * badgeWidth inside the clip. For example, v = 3 with width 20 shifts it 40
                // pixels. A value of 0 means no badge.
                g.drawImage(badgeStrip, areaX + badgeX[slot] - (missCounts[player][slot] - 1) * badgeFrameWidth, areaY + badgeY[slot] + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
    }


    public final void startLevel(int level) {
        gaugeValue = 0;
        angleValue = ResourceLoader.needleAngle(gaugeValue);
        bonusTimeLeft = 5000;
        bonusStep = 0;
        skipScoreStore = false;
        clearTextList();
        commentShown = false;
        clearTextSlots();
        // After masking, level must be 0 to 4 to index the five-entry level arrays.
        progress[level & 0xfff] = 0;
        doneFlags[level & 0xfff] = false;
        screens[3] = new Sprite(0, 320, 0, 260, 600, 0, 20);
        // levelTimes is scaled by 1000, e.g. 45 becomes 45000.
        roundTimer = timeLimits[level & 0xfff] * 1000;
        readyElapsed = 0;
        readyThreshold = 0;
        finished = false;
        roundScore = 0;
        accumulatedScore = 0;
        recordedTime = 0;
        animating = true;
        // takePendingHint clears the pending flag, so a level's hint shows at most once, and only for
        // player 0. When hints are enabled, level must be 1 to 4, since it indexes hintPending at
        // level - 1.
        if (takePendingHint(level)) {
            hintsPending[(level & 0xfff) - 1] = false;
            showTextList(getString(310 + (level & 0xfff)), 16, 160, 0);
            bannerShown = true;
            state = 1;
        } else {
            bannerShown = false;
            textListMode = 0;
            // The host slides in from the right edge until three quarters of its image is on
            // screen. hostFrame / 3 indexes three images, so hostFrame must stay within 0 to 8.
            screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 500, 36);
            state = 2;
        }
        // A continued game keeps the badges already earned.
        if (!tournamentMode) {
            for (int slot = 0; slot < 3; slot++) {
                for (int player = 0; player < 4; player++) {
                    missCounts[player][slot] = 0;
                }
            }
        }
    }


    /**
     * Returns whether the hint of the level is still to be shown, and marks it as shown.
     */
    public static final boolean takePendingHint(int level) {
        if (hintsEnabled && hintsPending[(level & 0xfff) - 1] && currentPlayer == 0) {
            hintsPending[(level & 0xfff) - 1] = false;
            return true;
        }
        return false;
    }


    public final void finishSoloGame(int pageWord) {
        cursorPos = 0;
        enteredText = "";
        confirmed = false;
        alphabet = getString(420);
        entryTitle = getString(375) + " " + (currentPlayer + 1) + separator + getString(421);
        nameEntryText = entryTitle;
        aiming = false;
        aimStep = 0;
        cursorSprite.startSequence(0);
        cursorSprite.setPosition(areaX + hitboxX[2], areaY + hitboxX[2]);
        actorIndex = 3;
        clearTextList();
        commentShown = false;
        animating = true;
        for (int i = 0; i < 5; i++) {
            progress[i] = 0;
            doneFlags[i] = false;
        }
        clearTextSlots();
        // Integer division: 320 passes (80) and 319 fails (79).
        if (bestScores[currentPlayer][0] / 4 >= 80) {
            boardPassed[currentPlayer] = true;
        } else {
            boardPassed[currentPlayer] = false;
        }
        // Category 0 has no grade, so categories 1 to 4 fill grade slots 0 to 3. The thresholds
        // 98, 90 and 80 give grades 3, 2 and 1.
        for (int i = 1; i < 5; i++) {
            if (bestScores[currentPlayer][i] >= 98) {
                eventGrades[currentPlayer][i - 1] = 3;
            } else if (bestScores[currentPlayer][i] >= 90) {
                eventGrades[currentPlayer][i - 1] = 2;
            } else if (bestScores[currentPlayer][i] >= 80) {
                eventGrades[currentPlayer][i - 1] = 1;
            } else {
                eventGrades[currentPlayer][i - 1] = 0;
            }
        }
        // This achievement advances at most one step per call, and only on the board matching its
        // current step (board 0, then 1, then 2). At 3 it stays.
        switch (achievements[12]) {
            case 0:
                if (selectedBoard == 0 && bestScores[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 1;
                }
                break;
            case 1:
                if (selectedBoard == 1 && bestScores[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 2;
                }
                break;
            case 2:
                if (selectedBoard == 2 && bestScores[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 3;
                }
                break;
            default:
                break;
        }
        if (bestScores[currentPlayer][0] / 4 >= 80) {
            achievements[13]++;
        }
        // The snapshot is taken after this call's updates, so it already includes them.
        for (int i = 0; i < achievements.length; i++) {
            achievementsCopy[i] = achievements[i];
        }
        // Trophies only ever rise. Each case tests the higher thresholds in ascending order, so
        // the highest one met wins, and a trophy already at 3 falls to default unchanged.
        for (int i = 1; i <= 4; i++) {
            int slot = i;
            switch (achievementLevels[slot - 1]) {
                case 0:
                    if (bestScores[currentPlayer][i] >= 80) {
                        achievementLevels[slot - 1] = 1;
                    }
                    if (bestScores[currentPlayer][i] >= 90) {
                        achievementLevels[slot - 1] = 2;
                    }
                    if (bestScores[currentPlayer][i] >= 98) {
                        achievementLevels[slot - 1] = 3;
                    }
                    break;
                case 1:
                    if (bestScores[currentPlayer][i] >= 90) {
                        achievementLevels[slot - 1] = 2;
                    }
                    if (bestScores[currentPlayer][i] >= 98) {
                        achievementLevels[slot - 1] = 3;
                    }
                    break;
                case 2:
                    if (bestScores[currentPlayer][i] >= 98) {
                        achievementLevels[slot - 1] = 3;
                    }
                    break;
                default:
                    break;
            }
        }
        // Board trophies sit at indices 4 to 7, one per board index.
        for (int i = 0; i < 4; i++) {
            if (selectedBoard == i && bestScores[currentPlayer][0] / 4 >= 80) {
                achievementLevels[4 + i] = 3;
            }
        }
        // Win-count trophies at 10, 50 and 100 passes use indices 8, 9 and 10.
        if (achievements[13] >= 10) {
            achievementLevels[8] = 3;
        }
        if (achievements[13] >= 50) {
            achievementLevels[9] = 3;
        }
        if (achievements[13] >= 100) {
            achievementLevels[10] = 3;
        }
        ResourceLoader.setSparkleDensity(achievements[13]);
    }


    public final void finishGame(int pageWord) {
        cursorPos = 0;
        enteredText = "";
        confirmed = false;
        alphabet = getString(420);
        nameEntryText = entryTitle;
        aiming = false;
        aimStep = 0;
        cursorSprite.startSequence(0);
        cursorSprite.setPosition(areaX + hitboxX[2], areaY + hitboxX[2]);
        actorIndex = 3;
        clearTextList();
        commentShown = false;
        animating = true;
        for (int i = 0; i < 5; i++) {
            progress[i] = 0;
            doneFlags[i] = false;
        }
        clearTextSlots();
        activePlayer = findBestPlayer(0);
        rankScores();
        for (int player = 0; player < playerCount; player++) {
            if (bestScores[player][0] / 4 >= 80) {
                boardPassed[player] = true;
            } else {
                boardPassed[player] = false;
            }
        }
        for (int player = 0; player < playerCount; player++) {
            for (int i = 1; i < 5; i++) {
                if (bestScores[player][i] >= 98) {
                    eventGrades[player][i - 1] = 3;
                } else if (bestScores[player][i] >= 90) {
                    eventGrades[player][i - 1] = 2;
                } else if (bestScores[player][i] >= 80) {
                    eventGrades[player][i - 1] = 1;
                } else {
                    eventGrades[player][i - 1] = 0;
                }
            }
        }
        ResourceLoader.setSparkleDensity(achievements[13]);
    }


    /**
     * Counts the players sharing the best result (score first, then time) in a category.
     */
    public static final int countLeaders(int category) {
        int[] combined = new int[playerCount];
        for (int player = 0; player < playerCount; player++) {
            // Score weighs 100000 times more than time, so time only splits equal scores, and the
            // larger time counts as better. For example, result 95 with time 42000 gives 9542000.
            // This holds only while times stay below 100000.
            combined[player] = bestScores[player][category] * 100000 + bestTimes[player][category];
        }
        // Any non-negative combined value beats -1. With no players the method returns 0.
        int best = -1;
        for (int player = 0; player < playerCount; player++) {
            if (combined[player] > best) {
                best = combined[player];
            }
        }
        int count = 0;
        for (int player = 0; player < playerCount; player++) {
            if (combined[player] == best) {
                count++;
            }
        }
        return count;
    }


    /**
     * Ranks the seats by best score into rankTable, highest first; column 0 holds the seat and
     * column 1 the sort key.
     */
    public static final void rankScores() {
        int i = 0;
        for (i = 0; i < 4; i++) {
            if (i < playerCount) {
                rankTable[i][0] = i;
                // Packs score and time into one key so that score decides first and time breaks
                // ties, the higher time winning. Score 12 with time 3400 gives 1203400. Times must
                // stay below 100000 and scores below 21475 for the key to fit in an int.
                rankTable[i][1] = bestScores[i][0] * 100000 + bestTimes[i][0];
            } else {
                rankTable[i][0] = i;
                // Seats past playerCount get -1 so they rank last. The sort only covers the first
                // playerCount rows.
                rankTable[i][1] = -1;
            }

        }

        // bubble sort, highest value first
        boolean sorted = false;
        int[] swap = new int[2];
        while (!sorted) {
            for (int j = 0; j < playerCount - 1; j++)
                if (rankTable[j][1] < rankTable[j + 1][1]) {
                    swap[0] = rankTable[j][0];
                    swap[1] = rankTable[j][1];
                    rankTable[j][0] = rankTable[j + 1][0];
                    rankTable[j][1] = rankTable[j + 1][1];
                    rankTable[j + 1][0] = swap[0];
                    rankTable[j + 1][1] = swap[1];
                }

            // outOfOrder counts adjacent pairs still out of order, and the sort repeats until there are
            // none. With one player outOfOrder starts at 0, so the loop ends after one pass.
            int outOfOrder = playerCount - 1;
            for (i = 0; i < playerCount - 1; i++)
                if (rankTable[i][1] >= rankTable[i + 1][1])
                    outOfOrder--;

            if (outOfOrder == 0)
                sorted = true;
        }
    }


    /**
     * Resets per-round state and lays dotCount entries along the path.
     */
    public static final void setupPath() {
        pressCooldown = 0;
        trackPosition = 0;
        pressCount = 0;
        extraNotes = 0;
        trackSpeed = 100;
        if (phase == 1) {
            cursorSequence = 0;
            cursor.startSequence(cursorSequence);
            nearLevel = 0;
        }
        trackSeconds = timeLimits[1];
        dotsLeft = dotCount;
        for (int i = 0; i < 3; i++)
            missCounts[currentPlayer][i] = 0;

        int y = 0;
        cursorPosX = pathX[0] + y;
        cursorPosY = pathY[0] + y;
        int total = 0;
        for (int k = 0; k < segmentLengths.length; k++) {
            // Edge k joins path points k and k+1, so the 12 points in pathX and pathY give
            // the 11 lengths in segmentLengths.
            segmentLengths[k] = (int) integerSqrt((pathX[k + 1] - pathX[k])
                    * (pathX[k + 1] - pathX[k])
                    + (pathY[k + 1] - pathY[k])
                    * (pathY[k + 1] - pathY[k]));
            total += segmentLengths[k];
        }

        // Rescales the lengths so they sum to about 100000, the range in which the distances from
        // dotLayout are read. Integer division loses a little: a total of 300 gives scale 333
        // and a sum of 99900. At least two distinct path points are needed, or total is 0.
        int scale = 100000 / total;
        for (int k = 0; k < segmentLengths.length; k++)
            segmentLengths[k] *= scale;

        // These sizes follow dotCount, which cannot exceed 25 because dotLayout supplies
        // the distances.
        dotPositions[currentPlayer].setSize(dotCount);
        dotX[currentPlayer].setSize(dotCount);
        dotY[currentPlayer].setSize(dotCount);
        dotValues[currentPlayer].setSize(dotCount);
        dotVariants[currentPlayer].setSize(dotCount);
        for (int n = 0; n < dotCount; n++) {
            dotPositions[currentPlayer].setElementAt(new Integer(dotLayout[n]), n);
            dotValues[currentPlayer].setElementAt(new Integer(4), n);
            dotVariants[currentPlayer].setElementAt(new Integer(ResourceLoader.randomInt(3)), n);
        }

        // place each entry on the path segment its distance falls into
        for (int n = 0; n < dotCount; n++) {
            int distance = 0;
            int segment = segmentLengths.length - 1;
            // The first segment whose running end passes the entry's distance is taken, so
            // zero-length segments are never chosen. An entry at or past the end falls back to the
            // last segment and is extrapolated along it.
            for (int s = 0; s < segmentLengths.length; s++) {
                distance += segmentLengths[s];
                if (((Integer) dotPositions[currentPlayer].elementAt(n)).intValue() >= distance)
                    continue;
                segment = s;
                break;
            }

            // distance - segmentLengths[segment] is where the segment starts, so the offset into the
            // segment is scaled by its dx over its length. Start 2000, length 1000, distance 2500
            // and dx 40 give pathX[segment] + 20.
            dotX[currentPlayer].setElementAt(new Integer(
                    pathX[segment]
                            + (((Integer) dotPositions[currentPlayer].elementAt(n)).intValue()
                            - distance + segmentLengths[segment])
                            * (pathX[segment + 1] - pathX[segment])
                            / segmentLengths[segment]), n);
            dotY[currentPlayer].setElementAt(new Integer(
                    pathY[segment]
                            + (((Integer) dotPositions[currentPlayer].elementAt(n)).intValue()
                            - distance + segmentLengths[segment])
                            * (pathY[segment + 1] - pathY[segment])
                            / segmentLengths[segment]), n);
        }

    }


    /**
     * Newton's method for the floor square root of a non-negative value.
     */
    private static long integerSqrt(long radicand) {
        // Zero returns early so that radicand / estimate never divides by zero.
        if (radicand == 0L)
            return 0L;
        long estimate = radicand;
        long previousEstimate;
        do
            previousEstimate = estimate;
        while ((estimate = estimate + radicand / estimate >> 1) != previousEstimate && estimate > 0L && estimate < previousEstimate);
        // The last step may overshoot the floor by one; the smaller of the two is the floor.
        return Math.min(estimate, previousEstimate);
    }


    public static final void setupSwing() {
        colorLocked = false;
        colorChoice[currentPlayer] = -1;
        barSegmentIds[currentPlayer].removeAllElements();
        barSegmentSizes[currentPlayer].removeAllElements();
        frameIndex = 4;
        frameOffset = 0;
        liveGrade = 0;
        shownProgress = 0;
        endProgress = 0;
        previousEndProgress = 0;
        startProgress = 0;
        barLength[currentPlayer] = 0;
        swingCount = 0;
        swingDirection[currentPlayer] = 0;
        // budget starts equal to this bar offset of 100000.
        swingPosition[currentPlayer] = 100000;
        swingStart = swingPosition[currentPlayer];
        barSegmentSizes[currentPlayer].addElement(new Integer(barLength[currentPlayer]));
        swingTarget = interpolateCurve(endProgress, swingDirection[currentPlayer]);
        // The steps peak at index 4 and mirror around it.
        strokeGains[0] = 5000;
        strokeGains[1] = 6000;
        strokeGains[2] = 7000;
        strokeGains[3] = 8500;
        strokeGains[4] = 10000;
        strokeGains[5] = 8500;
        strokeGains[6] = 7000;
        strokeGains[7] = 6000;
        strokeGains[8] = 5000;
    }


    public static final void applyPalette(int index) {
        // -1 is stored as given but drawn with colour 0. index must lie in -1..9, the range of
        // barColors.
        colorChoice[currentPlayer] = index;
        if (index == -1)
            index = 0;
        int red = (barColors[index] & 0xff0000) >> 16;
        int green = (barColors[index] & 0xff00) >> 8;
        int blue = barColors[index] & 0xff;
        // Layout: 0-3 are grey-to-colour steps, 4 is the colour itself, and 5-8 darken by 22 per
        // step, with 5 equal to the colour.
        gradientColors[4] = barColors[index];
        int k = 0;
        for (int i = 1; i < 5; i++) {
            // Blends from grey 117 toward the base colour in fifths. Red 255 at i=1 gives 93 + 51
            // = 144.
            int r = (117 * (5 - i)) / 5 + (red * i) / 5;
            if (r > 255)
                r = 255;
            int g = (117 * (5 - i)) / 5 + (green * i) / 5;
            if (g > 255)
                g = 255;
            int b = (117 * (5 - i)) / 5 + (blue * i) / 5;
            if (b > 255)
                b = 255;
            gradientColors[i - 1] = (r << 16) + (g << 8) + b;
        }
        for (int i = 0; i < 4; i++) {
            int r = red - 22 * i;
            if (r < 0)
                r = 0;
            int g = green - 22 * i;
            if (g < 0)
                g = 0;
            int b = blue - 22 * i;
            if (b < 0)
                b = 0;
            gradientColors[5 + i] = (r << 16) + (g << 8) + b;
        }
        for (int i = 1; i < 6; i++) {
            // barFills run from grey 117 up to white; i=5 gives 255.
            int greyLevel = (117 * (5 - i)) / 5 + (255 * i) / 5;
            if (greyLevel > 255)
                greyLevel = 255;
            barFills[i - 1] = (greyLevel << 16) + (greyLevel << 8) + greyLevel;
        }

    }


    public final void setupBoard(int playerIndex) {
        int n = 0;
        int rowSymbol = 0;
        boardRow = -1;
        finalEnded = false;
        entryEnded = false;
        reelPhase = 0;
        for (n = 0; n < 4; n++)
            reelX[n] = 38 + n * symbolWidth + 9 + n;

        reelHighLimit = reelLowLimit + 39;
        for (n = 0; n < 5; n++)
            rowPoints[n] = 0;

        for (n = 0; n < 4; n++) {
            chosenSymbols[playerIndex][n] = -1;
            for (int i = 0; i < 5; i++)
                lockedSymbols[n][i] = -1;

        }

        for (int i = 0; i < 5; i++) {
            rowSymbol = ResourceLoader.randomInt(8);
            if (i > 0 && i < 4) {
                // Each row's value differs from the row above it; row 4 is only checked against
                // row 0.
                while (rowSymbol == targetSymbols[0][i - 1])
                    rowSymbol = ResourceLoader.randomInt(8);
            } else if (i == 4) {
                while (rowSymbol == targetSymbols[0][0])
                    rowSymbol = ResourceLoader.randomInt(8);
            }
            // All four lanes share the row's value, which generateRows puts in the last cell.
            for (int j = 0; j < 4; j++)
                targetSymbols[j][i] = rowSymbol;

        }

        for (int i = 0; i < 4; i++)
            reelSpeedSteps[i] = reelSpeedMin + (i * (reelSpeedMax - reelSpeedMin)) / 3;

        if (tournamentMode)
            applyPalette(colorChoice[playerIndex]);
        generateRows();
    }


    public final void generateRows() {
        // boardRow starts at -1, so the first call builds row 0. It stops at 4, from where rows
        // are copied from lockedSymbols.
        if (boardRow < 4)
            boardRow++;
        activeReel = 0;
        for (int i = 0; i < 4; i++) {
            if (boardRow < 4) {
                reelOffsets[i] = 0;
                boolean[] symbolUsed = new boolean[8];
                for (int j = 0; j < symbolUsed.length; j++)
                    symbolUsed[j] = false;

                // the last cell keeps the row's value, the others get distinct random ones
                int cellSymbol = 0;
                for (int j = 3; j >= 0; j--) {
                    if (j == 3) {
                        cellSymbol = targetSymbols[0][boardRow];
                        symbolUsed[cellSymbol] = true;
                    } else {
                        boolean foundFree = false;
                        while (!foundFree) {
                            // Only three of the eight values are still needed, so this retry
                            // always finds a free one.
                            cellSymbol = ResourceLoader.randomInt(8);
                            if (!symbolUsed[cellSymbol]) {
                                symbolUsed[cellSymbol] = true;
                                foundFree = true;
                            }
                        }
                    }
                    reelSymbols[i][j] = cellSymbol;
                }

            } else {
                for (int j = 3; j >= 0; j--)
                    reelSymbols[i][j] = lockedSymbols[i][j];

            }
        }

        for (int i = 0; i < 4; i++) {
            reelSpeeds[i] = 0;
            reelTop[i] = 0;
            reelSnapsUp[i] = true;
        }

        for (int i = 0; i < 4; i++) {
            boolean speedPlaced = false;
            while (!speedPlaced) {
                // A slot holding 0 counts as free, so this is a random permutation of reelSpeedSteps only
                // when every reelSpeedSteps value is nonzero.
                int slot = ResourceLoader.randomInt(4);
                if (reelSpeeds[slot] == 0) {
                    reelSpeeds[slot] = reelSpeedSteps[i];
                    speedPlaced = true;
                }
            }
        }

        // The first row is built without playSound(39, false).
        if (boardRow > 0)
            playSound(39, false);
        advancePending = false;
    }


    public final void startBonusRound() {
        bonusPercents[currentPlayer] = 0;
        // 120 and 160 are the centre of the 240x320 area clipped in drawMenuHeader.
        screens[0] = new Sprite(120 - (dialWidth >> 1), 320,
                120 - (dialWidth >> 1), 160 - (dialHeight >> 1), 500, 0, 20);
        clearTextSlots();
        addText(getString(387)
                + (new StringBuffer(" ")).append(phase).toString() + "!", 1,
                labelFont, textFontId, 120, 12, -1, 0, 0xffff00, 2, 17);
        bonusStep = 2;
    }


    public static final void beginTurn() {
        chainPhase = 2;
        cueShown = false;
        answered = false;
        chainLength = 2;
        for (int i = 0; i < answers.length; i++) {
            answers[i] = -1;
            enteredMoves[i] = -1;
        }

        // answers[0] stays -1; links start at index 1.
        for (int j = 0; j < chainLength; j++)
            answers[j + 1] = ResourceLoader.randomInt(4);

        cursorSprite.setPosition(areaX + hitboxX[2], areaY
                + hitboxX[2]);
        if (tournamentMode) {
            copyRowToSelection(-1, currentPlayer);
            applyPalette(colorChoice[currentPlayer]);
        } else {
            copyRowToSelection(-2, currentPlayer);
        }
    }


    public static final void addChainLink() {
        answered = false;
        chainPhase = 2;
        chainLength++;
        chainClock = 0;
        chainStep = 0;
        cueShown = false;
        for (int i = 0; i < answers.length; i++)
            enteredMoves[i] = -1;

        // answers has 12 entries, so chainLength must stay at or below 11.
        answers[chainLength] = ResourceLoader.randomInt(4);
        cursorSprite.startSequence(0);
    }


    public static final void clearSprites() {
        for (int i = 0; i < eventIcons.length; i++) {
            eventIcons[i] = null;
        }

        for (int j = 0; j < playerCards.length; j++) {
            playerCards[j] = null;
        }

        // screens[1] and screens[3] survive, and screens needs at least 11 entries.
        for (int k = 0; k < 11; k++) {
            if (k == 3 || k == 1) {
            } else {
                screens[k] = null;
            }
        }

    }


    public final void loadReplay(int mode, int playerIndex) {
        replayExitPending = false;
        // This must come before setupPath, which writes through currentPlayer rather than
        // playerIndex.
        currentPlayer = playerIndex;
        clearSprites();
        clearTextSlots();
        commentShown = false;
        replayMode = mode;
        int[] data = gameData.loadRecord(recordTable, recordEntry);
        loadImages();
        int index = 3;
        int extra = 0;
        // Record layout: data[3] holds the entry count, followed by 5 ints per entry from data[4].
        // The reads below must follow the order in which the record was written.
        int count = data[index++];

        int segCount;
        int barCount;

        // Clear all vectors
        dotPositions[playerIndex].removeAllElements();
        dotX[playerIndex].removeAllElements();
        dotY[playerIndex].removeAllElements();
        dotValues[playerIndex].removeAllElements();
        dotVariants[playerIndex].removeAllElements();

        if (replayMode == 3) {
            // Restore the saved entries
            dotPositions[playerIndex].setSize(count);
            dotX[playerIndex].setSize(count);
            dotY[playerIndex].setSize(count);
            dotValues[playerIndex].setSize(count);
            dotVariants[playerIndex].setSize(count);
            for (int i = 0; i < count; i++) {
                dotPositions[playerIndex].setElementAt(new Integer(data[index++]), i);
                dotX[playerIndex].setElementAt(new Integer(data[index++]), i);
                dotY[playerIndex].setElementAt(new Integer(data[index++]), i);
                dotValues[playerIndex].setElementAt(new Integer(data[index++]), i);
                dotVariants[playerIndex].setElementAt(new Integer(data[index++]), i);
            }
        } else {
            // Skips the saved entries and rebuilds them from the path instead.
            index = 4 + (count * 5);
            setupPath();
        }

        barCount = data[index++];
        barSegmentIds[playerIndex].removeAllElements();
        barSegmentIds[playerIndex].setSize(barCount);
        for (int i = 0; i < barCount; i++) {
            barSegmentIds[playerIndex].setElementAt(new Integer(data[index++]), i);
        }

        segCount = data[index++];
        barSegmentSizes[playerIndex].removeAllElements();
        barSegmentSizes[playerIndex].setSize(segCount);
        for (int i = 0; i < segCount; i++) {
            barSegmentSizes[playerIndex].setElementAt(new Integer(data[index++]), i);
        }

        colorChoice[playerIndex] = data[index++];
        barColorIndex[playerIndex] = data[index++];
        swingDirection[playerIndex] = data[index++];
        swingPosition[playerIndex] = data[index++];
        barLength[playerIndex] = data[index++];
        // Reads chosenSymbols.length values, which is 4, the same as the inner length.
        int length = chosenSymbols.length;
        for (int i = 0; i < length; i++) {
            chosenSymbols[playerIndex][i] = data[index++];
        }

        for (int i = 0; i < eventGrades.length; i++) {
            eventGrades[playerIndex][i] = data[index++];
        }

        ResourceLoader.setSparkleDensity(data[index++]);
        for (int i = 0; i < 3; i++) {
            missCounts[playerIndex][i] = data[index++];
        }

        // A data[1] of 320 or more turns the channel on.
        if (((data[1] / 4)) >= 80) {
            boardPassed[playerIndex] = true;
        } else {
            boardPassed[playerIndex] = false;
        }

        applyPalette(colorChoice[playerIndex]);
        clearTextSlots();
        addText(getString(379) + separator
                        + pressKeyText, 1, labelFont, textFontId,
                120, 120, -1, 0, 0xffff00, 2, 17);
    }


    public static final void pauseFor(long duration) {
        pauseActive = true;
        pausedAccum = 0L;
        // pauseEnd is an absolute time, and pausedAccum restarts at 0.
        pauseEnd = System.currentTimeMillis() + duration;
    }


    public final void leaveGame() {
        clearGameInProgress();
        storeSaveData();
        // A failed flush is ignored so that the screen change still goes ahead.
        try {
            gameData.saveData();
        } catch (Exception exception) {
        }
        if (phase == 5 && tournamentMode && highScoreSaved) {
            lastIndex = selectedBoard;
            stopAllSounds();
            setScreen(136);
            setStack(new int[]{364, 136}, new int[]{0, 0});
            return;
        }

        if (phase == 6) {
            int nextPhase = recordEntry + 1;
            lastIndex = selectedBoard;
            stopAllSounds();
            setScreen(136);
            setStack(new int[]{364, 252, 136}, new int[]{0, 0, lastIndex});
            menuSelection = nextPhase;
            // Wraps back to 0 once the count held in menuEntries[2] is reached.
            if (menuSelection >= menuEntries[2])
                menuSelection = 0;

            return;
        }

        quitToMenu();
    }


    public static final String formatTime(int timeInMillis) {
        int seconds = timeInMillis / 1000;
        // This is hundredths, 0 to 99. 83456 ms gives "83:45".
        int hundredthsOfSecond = (timeInMillis % 1000) / 10;
        return formatPart(seconds) + ":" + formatPart(hundredthsOfSecond);
    }


    /**
     * Clamps to two digits: zero and negatives show 00, and 100 and up show 99.
     */
    private static String formatPart(int amount) {
        String result = "00";
        if (amount <= 0)
            result = "00";
        else if (amount < 10)
            result = (new StringBuffer()).append("0").append(amount).toString();
        else if (amount < 100)
            result = (new StringBuffer()).append("").append(amount).toString();
        else
            result = "99";
        return result;
    }


    public final boolean drawMenuHeader(Graphics g, int flags, int headerIcon) {
        boolean headerDrawn = false;
        // && binds tighter than ||, so the screenId check applies only to the 8192 case. Both
        // cases need 0x2 in the top nibble.
        if ((flags & 0xf000) == 4096 && (flags & 0xf0000000) == 0x20000000
                || (flags & 0xf000) == 8192 && (flags & 0xf0000000) == 0x20000000
                && screenId != 48) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(logoImage, titleSprites[0].x,
                    titleSprites[0].y, titleSprites[0].anchor);
            headerDrawn = true;
            // Frame 113 and the 4096 case draw the banner; every other headerIcon draws the hint or a
            // tile.
            if (headerIcon != 113 && (flags & 0xf000) != 4096) {
                if (headerIcon == 242 && hintImage != null) {
                    headerDrawn = true;
                    g.drawImage(hintImage, 240 - cardWidth, 0,
                            titleSprites[1].anchor);
                } else {
                    // The clip confines drawing to one tile-sized box at the top right and stays
                    // set after return. The headerIcon picks a cell in a 5-column grid.
                    g.setClip(240 - cardWidth, 0, cardWidth, cardHeight);
                    int column = headerIcon % 5;
                    int row = headerIcon / 5;
                    g.drawImage(iconSheet, 240 - cardWidth + column * cardWidth,
                            0 + row * cardHeight, titleSprites[1].anchor);
                }
            } else {
                g.drawImage(bannerImage, titleSprites[1].x,
                        titleSprites[1].y, titleSprites[1].anchor);
            }

        }
        return headerDrawn;
    }

  
  /**
   * Draws only when bits 12-15 are 1 and bits 28-31 are 2, or when bits 12-15 are 2 and bits 28-31
   * are 2 and screenId is not 48.
   */
  public final void drawMenuScenery(Graphics g, int mode)
  {
    if (((mode & 0xF000) == 4096) && ((mode & 0xF0000000) == 536870912) || (((mode & 0xF000) == 8192) && ((mode & 0xF0000000) == 536870912) && (this.screenId != 48)))
    {
      g.setClip(0, 0, 240, 320);
      g.drawImage(animFrames[1][0], titleSprites[4].x, titleSprites[4].y, titleSprites[4].anchor);
      g.drawImage(animFrames[0][2], titleSprites[3].x, titleSprites[3].y, titleSprites[3].anchor);
      g.drawImage(hostImages[1], titleSprites[2].x, titleSprites[2].y, titleSprites[2].anchor);
      actorList[2].setPosition(titleSprites[4].x, titleSprites[4].y);
      actorList[3].setPosition(titleSprites[2].x, titleSprites[2].y);
      actorList[7].setPosition(titleSprites[3].x, titleSprites[3].y);
      // Actors are repositioned in both cases but drawn only in the first one, so in the second
      // case their positions are already set for a later draw.
      if (((mode & 0xF000) == 4096) && ((mode & 0xF0000000) == 536870912))
      {
        actorList[2].draw(g);
        actorList[3].draw(g);
        actorList[7].draw(g);
      }
      try
      {
        // gradient bands below the horizon
        int shade = 0;
        for (int y = titleSprites[5].y; y < 320; y += 8)
        {
          // A failure in one band skips only that band; the loop still advances y.
          try
          {
            // Each band adds 2 to every channel's shift, which is 4 per channel per band. Band 0
            // is 0xD89829 and band 1 is 0xDC9C2D.
            g.setColor(14194729 + (shade << 17 | shade << 9 | shade << 1));
            g.fillRect(0, y, 240, 8);
            shade += 2;
          }
          catch (Exception ee) {}
        }
        g.setColor(1942223);
        g.drawLine(0, titleSprites[5].y, 240, titleSprites[5].y);
        // concentric rings, each a little lighter
        int ringShade = 0;
        // Radii 125, 109, 93, 77, 61 and 45 give six discs. Each is centred on the 250-pixel box
        // at titleSprites[6].
        for (int radius = 125; radius > 30; radius -= 16)
        {
          try
          {
            g.setColor(14194729 + (ringShade << 17 | ringShade << 9 | ringShade << 1));
            g.fillArc(titleSprites[6].x + 125 - radius, titleSprites[6].y + 125 - radius, radius << 1, radius << 1, 0, 360);
            ringShade += 2;
          }
          catch (Exception e)
          {
            g.setColor(0);
            g.drawString("ERR:" + e.getMessage(), 0, 0, Graphics.TOP | Graphics.LEFT);
          }
        }

        // The outline is clipped to y < 246 and the full-screen clip is restored right after.
        g.setClip(0, 0, 240, 246);
        g.setColor(1942223);
        g.drawArc(titleSprites[6].x, titleSprites[6].y, 250, 250, 0, 360);
        g.setClip(0, 0, 240, 320);
      }
      catch (Exception ee){}
    }
  }

  
  public final void drawLanguageChoice(Graphics g, boolean withBackground)
  {
    if (withBackground)
    {
      g.setClip(0, 0, 240, 320);
      g.drawImage(logoImage, titleSprites[0].x, titleSprites[0].y, titleSprites[0].anchor);
      g.drawImage(blankImage, 240 - cardWidth, 0, titleSprites[1].anchor);
    }
    // Anchor 17 is HCENTER|TOP. With a background the text is centred vertically on y=50;
    // otherwise its top is at y=80.
    drawText(g, textFontId, labelFont, getString(505 + menuSelection), 120, withBackground ? 50 - (getFontHeight() >> 1) : 80, 17);
    
    this.flagSprite.setFrame(menuSelection);
    int x = 120 - (this.flagSprite.getFrameWidth() >> 1);
    // With a background the sprite sits one frame height below screens[1].y; otherwise it is
    // centred on y=160.
    int y = withBackground ? screens[1].y + this.flagSprite.getFrameHeight() : 160 - (this.flagSprite.getFrameHeight() >> 1);
    
    this.flagSprite.drawAt(g, x, y);
    // Arrow frames are 0 up, 1 right, 2 down and 3 left, as drawChoiceIcon's offsets show. The left
    // arrow sits two arrow widths left of the sprite, and the right arrow one width past its right
    // edge.
    arrowSprite.setFrame(3);
    arrowSprite.drawAt(g, x - arrowSprite.getFrameWidth() * 2, y);
    arrowSprite.setFrame(1);
    arrowSprite.drawAt(g, x + this.flagSprite.getFrameWidth() + arrowSprite.getFrameWidth(), y);
    
    // Item records start at index 4, with four ints per item. Word 0 of a record is the label
    // index.
    int labelIndex = this.menuEntries[(4 + menuSelection * 4 + 0)];
    drawText(g, textFontId, labelFont, getString(labelIndex), 120, 165, 17);
  }

  
  public final void prepareStrings()
  {
    // Word 1 of the selected record picks the string. Record 2 then holds its bytes in the
    // platform default encoding, written after reset().
    this.gameData.languageCode = getString(this.menuEntries[(menuSelection * 4 + 4 + 1)]);
    this.gameData.loadStrings();
    this.gameData.writeBlob(2, this.gameData.languageCode.getBytes(), true);
    
    separator = getString(316);
    pressKeyText = getString(317);
  }

  
  public final void renderScreen(Graphics g, int mode)
  {
    // initMenu runs before any early return, so it runs on every call.
    initMenu();
    // This return and the one below for bits 12-15 equal to 1 both leave before finishFrame.
    if (((mode & 0xF000) == 4096) && ((mode & 0xF0000000) == 268435456)) {
      return;
    }
    int textY = 2;
    int lineHeight = getFontHeight();
    
    drawRings(g);
    if ((this.screenId == 0) || (this.screenId == 24))
    {
      drawLanguageChoice(g, this.screenId == 24);
      return;
    }
    int titleIndex = 0;
    int bannerIndex = 113;
    
    int itemCount = 0;
    int layout = 0;
    // Only mode 0x20002000 reads the header words: 0 is the title, 1 (low byte) is the layout, 2
    // is the item count. Other modes keep titleIndex 0, itemCount 0 and layout 0.
    if (mode == 536879104)
    {
      titleIndex = this.menuEntries[(0 + 0)];
      itemCount = this.menuEntries[(0 + 2)];
      layout = this.menuEntries[(0 + 1)] & 0xFF;
      if (carouselMenus)
      {
        bannerIndex = itemIcons[this.menuEntries[(0 + 0)]];
        titleIndex = itemTextIds[titleIndex];
      }
      
      if (this.screenId == 48) {
        titleIndex = 516;
      }
    }
    if (firstLoad) {
      drawMenuScenery(g, mode);
    }
    if (drawMenuHeader(g, mode, bannerIndex)) {
      textY = 2 + logoImage.getHeight();
    }
    if ((mode & 0xF000) == 4096) {
      return;
    }
    if (layout == 3) {
      // The frame spans y 45 to 45+menuBoxHeight. The text clip below is inset 4 pixels at the sides
      // and 8 at the top and bottom.
      drawBoxFrame(g, 10, 45, 220, menuBoxHeight, 0);
    }
    if (layout == 2)
    {
      int labelIndex = this.menuEntries[(4 + menuSelection * 4 + 0)];
      switch (labelIndex)
      {
      case 10: 
      case 42: 
        labelIndex = itemTextIds[labelIndex];
        break;
      default:
        break;
      }
      
      int top = screens[1].y;
      int left = screens[1].x;
      int slot = 0;
      
      // Positions 0 to 4 show items menuSelection-2 to menuSelection+2, wrapped modulo itemCount. With
      // itemCount 5 and menuSelection 0 the slots are 3, 4, 0, 1, 2.
      for (int pos = 0; pos <= 4; pos++)
      {
        // item shown at each of the five carousel positions, wrapping around
        switch (pos)
        {
        case 0: 
          if (menuSelection < 2)
          {
            slot = itemCount - 2 + menuSelection;
          }
          else
            slot = menuSelection - 2;
          break;
        
        case 1: 
          if (menuSelection < 1)
          {
            slot = itemCount - 1 + menuSelection;
          }
          else
            slot = menuSelection - 1;
          break;
        
        case 2: 
          slot = menuSelection;
          break;
        
        case 3: 
          if (menuSelection == itemCount - 1)
          {
            slot = 0;
          }
          else
            slot = menuSelection + 1;
          break;
        
        case 4: 
          if (menuSelection >= itemCount - 2)
          {
            slot = menuSelection - (itemCount - 2);
          }
          else
            slot = menuSelection + 2;
          break;
        
        default:
          break;
        }
        
        // Positions are 120 apart, so position 2 lands at x=120 relative to screens[1].x.
        int cardOffsetX = (pos - 1) * 120;
        int icon = getSpriteIndex(4 + slot * 4);
        g.setClip(cardOffsetX - (cardWidth >> 1) + left, top, cardWidth, cardHeight);
        // icon % 5 and icon / 5 give the column and row in a sheet five cards wide. The clip keeps
        // a single card visible.
        g.drawImage(iconSheet, cardOffsetX - (cardWidth >> 1) + left + icon % 5 * cardWidth, top + icon / 5 * cardHeight, screens[1].anchor);
        
        // Bit 0x4000000 of record word 3 marks an entry checked against gameData. Bits 8-15 hold
        // the key, so 0x04000300 reads key 3. A stored 0 overlays buttonImage centred on the card.
        boolean lockable = (this.menuEntries[(4 + slot * 4 + 3)] & 0x4000000) > 0;
        
        if ((lockable) && 
          (this.gameData.getOption((this.menuEntries[(4 + slot * 4 + 3)] & 0xFF00) >> 8) == 0))
        {
          g.setClip(0, 0, 240, 320);
          g.drawImage(panelImage, cardOffsetX - (panelImage.getWidth() >> 1) + left, top + (cardHeight >> 1) - (panelImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
      }

      if (screens[1].state == 2)
      {
        String valueText = null;
        boolean lockable = (this.menuEntries[(4 + menuSelection * 4 + 3)] & 0x4000000) > 0;
        boolean numeric = (this.menuEntries[(4 + menuSelection * 4 + 3)] & 0x8000000) > 0;
        int value = 0;
        if ((lockable) || (numeric)) {
          value = this.gameData.getOption((this.menuEntries[(4 + menuSelection * 4 + 3)] & 0xFF00) >> 8);
        }
        if (lockable)
        {
          // A stored 0 shows string 8; any other value shows string 7.
          if (value == 0) {
            valueText = getString(8);
          } else
            valueText = getString(7);
        }
        else if (numeric) {
          valueText = String.valueOf(value);
        }
        String label = getString(labelIndex);
        if ((lockable) || (numeric))
        {
          label = label + ": " + valueText;
        }
        String[] lines = ResourceLoader.wrapText(label);
        g.setClip(0, 0, 240, 320);
        int lineY = 165;
        for (int line = 0; line < lines.length; line++)
        {
          drawText(g, textFontId, labelFont, lines[line], 120, lineY, 17);
          lineY += lineHeight;
        }
      }
    }
    else if (layout != 4)
    {
      if (layout == 3)
      {
        // Text is clipped to the box height menuBoxHeight-16 and scrolled by menuScroll.
        g.setClip(14, 53, 218, menuBoxHeight - 16 + 0);
        String text = "";
        switch (this.screenId)
        {
        case 60: case 112: case 352: 
          text = getString(41);
          break;
        case 84: 
          text = getString(42);
          break;
        case 144: 
          text = getString(471 + lastIndex);
          break;
        case 92: 
          text = getString(522);
          break;
        case 104: 
          text = getString(310 + lastIndex);
          break;
        default:
          break;
        }

        // Limits the scroll offset to content height minus box height. For menuTextHeight 300 and
        // menuBoxHeight 116 the box is 100 and menuScroll stops at 200.
        if ((menuScroll != 0) && (menuScroll > menuTextHeight - (menuBoxHeight - 16))) {
          menuScroll = menuTextHeight - (menuBoxHeight - 16);
        }
        textY = drawWrappedText(g, text, 53, menuBoxHeight - 16);
        switch (this.screenId)
        {
        case 60: case 92: case 112: case 352: 
          drawChoiceIcon(g, itemIcons[5], 90 + (cardHeight >> 1));
          break;
        default:
          break;
        }
      }
      if (this.screenId == 152)
      {
        int labelIndex = this.menuEntries[(4 + menuSelection * 4 + 0)];
        if (carouselMenus) {
          labelIndex = itemTextIds[labelIndex];
        }
        String label = getString(labelIndex);
        int[] centers = new int[itemCount];
        
        for (int item = 0; item < itemCount; item++) {
          // Only the selected item and its two neighbours are drawn, 240 apart, with wrap-around
          // at both ends. For itemCount 4 and menuSelection 0, item 3 sits at -120, item 0 at 120 and
          // item 1 at 360.
          if ((item == menuSelection) || (item == menuSelection - 1) || (item == menuSelection + 1) || ((item == itemCount - 1) && (menuSelection == 0)) || ((item == 0) && (menuSelection == itemCount - 1)))
          {
            centers[item] = ((item - menuSelection) * 240 + 120);
            if ((item == itemCount - 1) && (menuSelection == 0)) {
              centers[item] = -120;
            }
            if ((item == 0) && (menuSelection == itemCount - 1)) {
              centers[item] = 360;
            }
            int top = screens[1].y;
            int left = screens[1].x;
            if (this.menuEntries[(4 + item * 4 + 0)] == 10)
            {
              int icon;
              if ((icon = itemIcons[this.menuEntries[(4 + 0 + item * 4)]]) == 113) {
                icon = itemIcons[9];
              }
              // Cards on this screen are drawn 70 pixels lower (top-20+90). arrowY adds the same
              // 70 below.
              g.setClip(centers[item] - (cardWidth >> 1) + left, top - 20 + 90, cardWidth, cardHeight);
              
              g.drawImage(iconSheet, centers[item] - (cardWidth >> 1) + left + icon % 5 * cardWidth, top - 20 + 90 + icon / 5 * cardHeight, screens[1].anchor);
            }
            else
            {
              // The level indexes trophyOffsetY, trophyImages and the badge offsets, all sized 4.
              // Level 0 draws no badge.
              int level = achievementLevels[item];
              int cell = item;
              int iconY = top + trophyOffsetY[level];
              iconY += 35;
              g.setClip(0, 0, 240, 320);
              
              g.drawImage(trophyImages[level], centers[item] - (trophyImages[level].getWidth() >> 1) + left, iconY, Graphics.TOP | Graphics.LEFT);

              if (level != 0)
              {
                // corner badge sheet holds 4 columns by 3 rows
                int cellWidth = badgeImage.getWidth() / 4;
                int cellHeight = badgeImage.getHeight() / 3;
                // Badge cell is chosen by item in a 4-by-3 sheet, so item 5 uses column 1, row 1.
                // The image is shifted left and up by the cell so only that cell lands inside the
                // clip.
                int column = cell % 4;
                int row = cell / 4;
                g.setClip(centers[item] - (trophyImages[level].getWidth() >> 1) + badgeOffsetX[level] + left, iconY + badgeOffsetY[level], cellWidth, cellHeight);
                
                g.drawImage(badgeImage, centers[item] - (trophyImages[level].getWidth() >> 1) - column * cellWidth + badgeOffsetX[level] + left, iconY - row * cellHeight + badgeOffsetY[level], Graphics.TOP | Graphics.LEFT);
              }
            }
          }
        }
        if (screens[1].state == 2)
        {
          g.setClip(0, 0, 240, 320);
          int lineY = 165;
          String[] lines = ResourceLoader.wrapText(label);
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, textFontId, labelFont, lines[line], 120, lineY, 17);
            lineY += lineHeight;
          }
        }
      }
      else if (this.screenId == 48) {
        drawChoiceIcon(g, itemIcons[39], 160);
      } else if (this.screenId == 136)
      {
        g.setClip(0, 0, 240, 320);
        int table = lastIndex;
        // When the table is empty a single notice line precedes the rows.
        if (this.gameData.getEntryCount(table) == 0)
        {
          drawText(g, textFontId, labelFont, getString(422), 120, textY, 17);
          textY += lineHeight;
        }
        int entries = this.gameData.getEntryCount(table);
        // Rows past the stored entries fall back to the item names from the records.
        for (int item = 0; item < itemCount; item++) {
          String entryText;
          if (item < entries)
          {
            entryText = "" + (item + 1) + ". " + this.gameData.getEntryName(table, item) + " ";
            int[] stats = this.gameData.loadRecord(table, item);
            // stats[0] is skipped. stats[1] is shown as a percentage and stats[2] in seconds; any
            // later stats add nothing.
            for (int stat = 1; stat < stats.length; stat++)
            {
              if (stat == 1)
              {
                entryText = entryText + ResourceLoader.percentOf(stats[stat]) + "% ";
              }
              
              if (stat == 2)
              {
                entryText = entryText + "" + ResourceLoader.secondsOf(stats[stat]) + "s";
              }
            }
          }
          else {
            int nameIndex;
            if (carouselMenus) {
              nameIndex = itemTextIds[this.menuEntries[(4 + 0 + item * 4)]];
            } else
              nameIndex = this.menuEntries[(4 + 0 + item * 4)];
            entryText = getString(nameIndex);
          }
          
          if (menuSelection == item)
          {
            entryText = "[" + entryText + "]";
          }
          String[] lines = ResourceLoader.wrapText(entryText);
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, textFontId, labelFont, lines[line], 120, textY, 17);
            textY += lineHeight;
          }
        }
        if ((itemCount > 1) && (isGameInProgress())) {
          g.setClip(0, 0, 240, 320);
          String[] lines = ResourceLoader.wrapText(getString(315));
          // The message is placed so its last line ends at y=45, above the list.
          int lineY = 45 - lines.length * lineHeight;
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, textFontId, labelFont, lines[line], 120, lineY, 17);
            lineY += lineHeight;
          }
        }
      } else if (layout != 3)
      {
        // (menuSelection+1)*4 equals 4+menuSelection*4, so this is the selected record's label word.
        int labelIndex = itemTextIds[this.menuEntries[((menuSelection + 1) * 4 + 0)]];
        if ((this.menuEntries[((menuSelection + 1) * 4 + 2)] == -1) && 
          (this.menuEntries[((menuSelection + 1) * 4 + 0)] == (isGameInProgress() ? 0 : 13)))
            labelIndex = itemTextIds[9];
        int top = screens[1].y;
        int left = screens[1].x;
        int slot = 0;
        
        for (int pos = 0; pos <= 4; pos++)
        {
          // item shown at each of the five carousel positions, wrapping around
          switch (pos)
          {
          case 0: 
            if (menuSelection < 2)
            {
              slot = itemCount - 2 + menuSelection;
            }
            else
              slot = menuSelection - 2;
            break;
          
          case 1: 
            if (menuSelection < 1)
            {
              slot = itemCount - 1 + menuSelection;
            }
            else
              slot = menuSelection - 1;
            break;
          
          case 2: 
            slot = menuSelection;
            break;
          
          case 3: 
            if (menuSelection == itemCount - 1)
            {
              slot = 0;
            }
            else
              slot = menuSelection + 1;
            break;
          
          case 4: 
            if (menuSelection >= itemCount - 2)
            {
              slot = menuSelection - (itemCount - 2);
            }
            else
              slot = menuSelection + 2;
            break;
          
          default:
            break;
          }

          int icon;
          if ((icon = itemIcons[this.menuEntries[(4 + slot * 4 + 0)]]) == 113) {
            icon = itemIcons[9];
          }
          int cardOffsetX = (pos - 1) * 120;
          if (icon == 241)
          {
            g.setClip(cardOffsetX - (cardWidth >> 1) + left, top, cardWidth, cardHeight);
            
            g.drawImage(blankImage, cardOffsetX - (cardWidth >> 1) + left, top, screens[1].anchor);
          }
          else
          {
            g.setClip(cardOffsetX - (cardWidth >> 1) + left, top, cardWidth, cardHeight);
            
            g.drawImage(iconSheet, cardOffsetX - (cardWidth >> 1) + left + icon % 5 * cardWidth, top + icon / 5 * cardHeight, screens[1].anchor);
          }
        }
        
        if (screens[1].state == 2)
        {
          g.setClip(0, 0, 240, 320);
          int lineY = 165;
          String[] lines = ResourceLoader.wrapText(getString(labelIndex));
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, textFontId, labelFont, lines[line], 120, lineY, 17);
            lineY += lineHeight;
          }
        }
      }
    }
    int arrowWidth = arrowSprite.getFrameWidth();
    int arrowHeight = arrowSprite.getFrameHeight();
    int halfHeight = arrowHeight >> 1;
    int halfWidth = arrowWidth >> 1;
    
    g.setClip(0, 0, 240, 320);
    if (layout == 3)
    {
      // scroll arrows above and below the text box
      if (menuScroll > 0) {
        arrowSprite.setFrame(0);
        arrowSprite.drawAt(g, 120 - halfWidth, 45 - halfHeight);
      }

      if (menuScroll + (menuBoxHeight - 16) < menuTextHeight) {
        arrowSprite.setFrame(2);
        arrowSprite.drawAt(g, 120 - halfWidth, 45 + menuBoxHeight - halfHeight + 2);
      }
    }

    if (((layout == 1) || (layout == 2) || (layout == 4)) && (this.screenId != 48))
    {
      int arrowY = screens[1].y + (cardHeight >> 1) - halfHeight;
      if (this.screenId == 152) {
        arrowY += 70;
      }
      // For layout 4 the stored value at sliderOption is bounded by 0 and 100. The left arrow hides at
      // 0 and the right arrow at 100.
      if ((layout != 4) || (this.gameData.getOption(sliderOption) != 0)) {
        arrowSprite.setFrame(3);
        arrowSprite.drawAt(g, 60 - halfWidth, arrowY);
      }
      
      if ((layout != 4) || (this.gameData.getOption(sliderOption) != 100)) {
        arrowSprite.setFrame(1);
        arrowSprite.drawAt(g, 180 - halfWidth, arrowY);
      }
    }
    if ((titleIndex >= 0) && (layout != 3))
    {
      String[] lines = ResourceLoader.wrapText(getString(titleIndex));
      
      if (this.screenId != 48)
      {
        // The title is hidden while pauseActive is set; screen 48 ignores pauseActive.
        if (!pauseActive) {
          g.setClip(0, 0, 240, 320);
          for (int line = 0; line < lines.length; line++) {
            drawText(g, textFontId, labelFont, lines[line], 120, 50 - (getFontHeight() >> 1) + line * getFontHeight(), 17);
          }
        }
      } else {
        g.setClip(0, 0, 240, 320);
        for (int line = 0; line < lines.length; line++) {
          drawText(g, textFontId, labelFont, lines[line], 120, 80 + line * getFontHeight(), 17);
        }
      }
    }
    
    finishFrame();
  }


  public static final int getFontHeight()
  {
    return getFontHeight(textFontId);
  }

  
  /**
   * Kinds 3, 4, 5 and 51 map to fixed icons. Any other kind indexes itemIcons directly, so it must
   * be between 0 and 49.
   */
  public final int getSpriteIndex(int offset)
  {
    int kind = this.menuEntries[(offset + 0)];
    int index = 0;
    switch (kind)
    {
    case 3: 
      index = itemIcons[38];
      break;
    case 5: 
      index = itemIcons[41];
      break;
    case 51: 
      index = itemIcons[40];
      break;
    case 4: 
      index = itemIcons[39];
      break;
    default: 
      index = itemIcons[this.menuEntries[(offset + 0)]];
    }
    
    return index;
  }

  
  public final void drawChoiceIcon(Graphics g, int icon, int centerY)
  {
    // The card is drawn only for the itemIcons[39] icon or when menuSelection is 1; the arrows are
    // always drawn.
    if ((icon == itemIcons[39]) || (menuSelection == 1))
    {
      g.setClip(120 - (cardWidth >> 1), centerY - (cardHeight >> 1), cardWidth, cardHeight);
      g.drawImage(iconSheet, 120 + icon % 5 * cardWidth - (cardWidth >> 1), centerY + icon / 5 * cardHeight - (cardHeight >> 1), Graphics.TOP | Graphics.LEFT);
    }
    
    int halfHeight = arrowSprite.getFrameHeight() >> 1;
    int halfWidth = arrowSprite.getFrameWidth() >> 1;
    int[] directions = new int[2];
    // carouselMenus draws the left and right arrows; otherwise the up and down arrows. Each arrow
    // sits half a card from centre.
    if (carouselMenus)
    {
      directions[0] = 3;directions[1] = 1;
    }
    else {
      directions[0] = 0;directions[1] = 2;
    }
    int frame = 0; int dx = 0; int dy = 0;
    for (int arrow = 0; arrow < 2; arrow++) {
      switch (directions[arrow])
      {
      case 0: 
        frame = 0;
        dx = 0;
        dy = -(cardHeight >> 1);
        break;
      case 1: 
        frame = 1;
        dx = cardWidth >> 1;
        dy = 0;
        break;
      case 2: 
        frame = 2;
        dx = 0;
        dy = cardHeight >> 1;
        break;
      case 3: 
        frame = 3;
        dx = -(cardWidth >> 1);
        dy = 0;
        break;
      default:
        break;
      }
      
      g.setClip(0, 0, 240, 320);
      arrowSprite.setFrame(frame);
      arrowSprite.drawAt(g, 120 - halfWidth + dx, centerY - halfHeight + dy);
    }
    
    if (menuSelection == 0)
    {
      g.setClip(0, 0, 240, 320);
      // The button is centred on (120, centerY).
      g.drawImage(panelImage, 120, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }



	public final void drawCenteredImage(Graphics g, int index, Image image, boolean fillBg, int color) {
		if (image != null) {
			if (fillBg) {
				g.setColor(color);
				g.fillRect(0, 0, 240, 320);
			}
			// Centres on a fixed 240x320 area; a 100x50 image lands at (70,135), and odd
			// differences round down.
			int x = (240 - image.getWidth()) / 2;
			int y = (320 - image.getHeight()) / 2;
			g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
		} else {
			// With no image the whole screen is drawn by renderScreen for the given index instead.
			renderScreen(g, index);
		}
	}




	public final boolean isEntryVisible(int entryWord, int pageWord, int previousPage) {
		boolean allowed = true;
		// Only the low byte is compared here, but the screen 364 test below uses the full key code
		// (49, the MIDP code for the 1 key).
		int key = entryWord & 0xFF;
		// On screens 204, 228 and 252, keys 1 to 3 stay blocked until achievementLevels 4 to 6 are
		// non-zero, unless locksDisabled is set.
		if (!locksDisabled && (screenId == 204 || screenId == 228 || screenId == 252)) {
			if (key == 1 && achievementLevels[4] == 0) {
				allowed = false;
			} else if (key == 2 && achievementLevels[5] == 0) {
				allowed = false;
			} else if (key == 3 && achievementLevels[6] == 0) {
				allowed = false;
			}
		}
		if (screenId == 364 && entryWord == 49) {
			allowed = false;
		}
		resetTimer();
		return allowed;
	}


	public final void handleEvent(int arg) {
		// the upper 16 bits select the event, the lower 16 bits carry its argument
		switch (arg & 0xFFFF0000) {
			case 0x400000: {
				handleCommand(arg);
				resetTimer();
				break;
			}
			case 0x80000: {
				popState();
				resetTimer();
				break;
			}
			case 0x1000000: {
				if (!isIdle() && !isGameInProgress()) {
					// Re-dispatches as event 0x40000 with argument 0x160 (352) once keys are
					// released or a reset is pending.
					handleEvent(0x00200000);
					break;
				}
				handleEvent(0x00040160);
				break;
			}
			case 0x40000: {
				stopAllSounds();
				if (phase == 6 && isGameInProgress()) {
					replayExitPending = true;
				} else {
					if ((arg & 0xFFFF) == 364) {
						stopAllSounds();
					}
					setScreen(arg & 0xFFFF);
					replayExitPending = false;
				}
				resetTimer();
				break;
			}
			case 0x200000: {
				handleCommand(arg);
				// A recordTable of -1 starts a new game; any other value resumes that slot in phase 6.
				if (recordTable == -1) {
					if (chosenEvent == 0) {
						tournamentMode = true;
						resultsStep = 0;
						setLowBits(0x1);
						phase = 1;
						eventWinner = -1;
						activePlayer = -1;
					} else {
						tournamentMode = false;
						setLowBits(chosenEvent);
						phase = chosenEvent;
					}
					// Only phases 3 and 4 draw a random limit, and achievements[12] must be 0 to 3
					// to index paletteSizes.
					if (phase != 4 && phase != 3) {
						colorLocked = false;
						// Runs before currentPlayer is set back to 0, so it clears the previous
						// player's entry.
						colorChoice[currentPlayer] = -1;
					} else {
						applyPalette(ResourceLoader.randomInt(paletteSizes[achievements[12]]));
						colorLocked = true;
					}
					selectedBoard = chosenBoard;
					playerCount = chosenPlayerCount;
					currentPlayer = 0;
					bandIndex = ResourceLoader.randomInt(2);
					int index = 0;
					int i = index;
					while (i < 4) {
						index = 0;
						int j = index;
						while (j < 5) {
							bestScores[i][j] = 0;
							bestTimes[i][j] = 0;
							index++;
							j = index;
						}
						bonusPercents[i] = 0;
						i++;
					}
					state = 0;
					initialized = false;
				} else {
					replayExitPending = false;
					selectedBoard = recordTable;
					replayMode = 0;
					initialized = false;
					phase = 6;
					setLowBits(6);
				}
				resetTimer();
				break;
			}
			case 0x8000000: {
				// Bits 8 to 15 of the argument become sliderOption before re-dispatching with argument
				// 0x7C (124).
				sliderOption = (arg & 0xFF00) >> 8;
				handleEvent(0x0004007C);
				break;
			}
			case 0x40000000: {
				// A low word of 1 opens string 523 through the platform and exits; any exception
				// falls back to quitToMenu.
				if ((arg & 0xFFFF) == 1) {
					try {
						gameData.platformRequest(getString(523));
						shutdown();
					} catch (Exception ex) {
						quitToMenu();
					}
				} else {
					prepareStrings();
					if (screenId == 0) {
						showSoundPrompt();
					} else {
						pauseGame();
						quitToMenu();
					}
				}
				resetTimer();
				break;
			}
			case 0x2000000: {
				// Clears all achievements and their copies, then persists the cleared data.
				handleCommand(arg);
				int index = 0;
				int i = index;
				while (i < achievements.length) {
					achievements[i] = 0;
					achievementsCopy[i] = 0;
					index++;
					i = index;
				}
				index = 0;
				i = index;
				while (i < achievementLevels.length) {
					achievementLevels[i] = 0;
					achievementLevelsCopy[i] = 0;
					index++;
					i = index;
				}
				applyPassCount();
				storeSaveData();
				resetTimer();
				break;
			}
			default: {
				if (phase == 6 && isGameInProgress()) {
					replayExitPending = true;
				}
				handleCommand(arg);
				resetTimer();
				break;
			}
		}
	}


	public final void selectItem(int index) {
		lastIndex = index;
		chooseEntry(index);
		resetTimer();
	}



	public final void playSound(int soundId, boolean loopForever) {
		// Non-positive sound ids are ignored, and nothing plays while volumeSetting is 0.
		if (soundId <= 0 || volumeSetting == 0) {
			return;
		}
		int track = 1;
		// Sounds 42 to 47 (the music) use track 0.
		if (soundId >= 42 && soundId <= 47) {
			track = 0;
		}
		// loopForever passes -1 instead of 1 as the loop argument.
		playWithLoops(track, soundId, loopForever ? -1 : 1, false);
		resetTimer();
	}


	public final void quitToMenu() {
		stopAllSounds();
		if (phase == 6 && isGameInProgress()) {
			replayExitPending = true;
		} else {
			clearStack();
			setScreen(364);
		}
	}


	public final void stopAllSounds() {
		stopAll(0);
	}



	public final int[] buildEntries(int arg) {
		int inc = 4;
		int entryTable = lastIndex;
		// Layout is a 4-int header, then one 4-int entry per loader entry, then the copied rows.
		// With rows 2 and depth 3 that is 4+8+12 = 24 ints, or 32 when bit 0x200 is set, and the
		// extra 8 stay zero.
		if (arg == 136) {
			int rows = menuTable[arg + 2];
			int bits = menuTable[arg + 1];
			int base = rows * inc + inc;
			if ((menuTable[arg + 1] & 0x200) != 0) {
				base += 8;
			}
			int depth = gameData.getEntryCount(entryTable);
			int[] entries = new int[base + depth * inc];
			int spacer = 0x1000000;
			int spriteId = 0x1000006;
			// When the low byte of the flags is not 3, the array is returned at full size but all
			// zero.
			if ((bits & 0xFF) == 3) {
				entries[0] = menuTable[arg + 0];
				entries[1] = menuTable[arg + 1];
				entries[2] = depth + rows;
				entries[3] = menuTable[arg + 3];
				int count = 0;
				for (int entryIndex = 0; entryIndex < depth; entryIndex++) {
					entries[4 + entryIndex * 4 + 0] = entryIndex;
					entries[4 + entryIndex * 4 + 3] = spriteId;
					entries[4 + entryIndex * 4 + 1] = spacer;
					entries[4 + entryIndex * 4 + 2] = 0;
					count++;
				}
				if (rows > 0) {
					System.arraycopy(menuTable, arg + 4, entries, 4 + count * 4, rows * inc);
				}
			}
			resetTimer();
			return entries;
		}
		resetTimer();
		return copyEntries(arg);
	}


	private static int drawWrappedText(Graphics g, String text, int y, int height) {
		int lineHeight = getFontHeight();
		// Text scrolls up by menuScroll. Lines whose top lies between one line above the band and
		// its bottom edge are drawn, so partly visible lines still show.
		int currentY = y - menuScroll;
		String[] lines = ResourceLoader.wrapText(text);
		int cursorY = currentY;
		menuTextHeight = currentY;
		for (int i = 0; i < lines.length; i++) {
			// only lines inside the visible band are drawn
			if (cursorY >= y - lineHeight && cursorY <= y + height) {
				g.setClip(0, y, 240, height);
				drawText(g, textFontId, labelFont, lines[i], 120, cursorY, 17);
			}
			cursorY += lineHeight;
		}
		// Leaves the total text height in menuTextHeight, for example 3 lines at 16 px give 48.
		menuTextHeight = cursorY - menuTextHeight;
		return y;
	}




	public SpriteRenderer(ResourceLoader loader) throws IOException {
		// False keeps normal key events delivered to this canvas.
		super(false);
		keyCodes = new int[]{ 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2a, 0x23, 0x00, 0xfffffff4, 0xfffffff9, 0xfffffffa, 0xfffffffd, 0xfffffffc, 0xffffffff, 0xfffffffe, 0xfffffffb, 0xfffffffb, 0x2a, 0x30, 0x23, 0x00 };
		int[] eventMasks = new int[] {0x00800000, 0x00050000, 0x00040000, 0x00060000, 0x00010000, 0x00100000, 0x00020000, 0x00090000, 0x00080000, 0x000a0000, 0x00400000, 0x01000000};
		currentSoundId = -1;
		soundVolume = 100;
		int[] flags = new int[]{ 1, 1, 1, 1 };
		dataLoaded = false;
		loadResources(loader);
	}


    public final void updateReelEvent(long delta, int pageWord, long keysHeld, long keysPressed)
    {
        // Cleared every frame. It is set again only while some column is still moving freely.
        reelSpinning = false;
        switch(state)
        {
        case 0:
            startLevel(pageWord);
            setupBoard(currentPlayer);
            return;

        case 1:
            if(updateDialog(delta, pageWord, keysHeld, keysPressed))
                return;
            // actorIndex / 3 must be below 3, the size of hostImages, so actorIndex must stay
            // below 9.
            screens[5] = new Sprite(240, groundY + 40, 240 - (hostImages[actorIndex / 3].getWidth() * 3) / 4, groundY, 700, 500, 36);
            state = 2;
            return;

        case 2:
            if(updateAlert(delta, pageWord, keysHeld, keysPressed))
                return;
            updateReadyGo(delta, false);
            return;

        case 3:
            boolean counting = true;
            // The countdown stops ticking once finished is set, or once both entryEnded and
            // finalEnded are set.
            if(!finished && (!entryEnded || !finalEnded))
                counting = tickCountdown(delta);
            // An expired countdown in phase 0 reveals the grid. An expired countdown in phase 2
            // (line 132) forces the end.
            if(!counting && reelPhase == 0)
            {
                entryEnded = true;
                finished = false;
                pauseFor(1000L);
            }
            if(!counting && reelPhase == 2)
            {
                finalEnded = true;
                finished = false;
                pauseFor(1000L);
            }
            // Flips blinkOn every 100 ms.
            flipTimer -= delta;
            if(flipTimer <= 0)
            {
                flipTimer = 100;
                blinkOn = !blinkOn;
            }
            switch(reelPhase)
            {
            case 0:
                if(advancePending && !pauseActive && !finished)
                    generateRows();
                if(!pauseActive && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L)
                {
                    playSound(38, false);
                    int frame = reelTop[activeReel];
                    // The midpoint between the low and high limits, both in thousandths. For
                    // example, reelHighLimit 10 and reelLowLimit 2 give 6000. Below it, the previous
                    // frame counts as the one showing and the column is not set in reelSnapsUp.
                    if(reelOffsets[activeReel] < ((reelHighLimit + reelLowLimit) * 1000) >> 1)
                    {
                        frame = reelBottom[activeReel];
                        reelSnapsUp[activeReel] = false;
                    }
                    lockedSymbols[activeReel][boardRow] = reelSymbols[activeReel][frame];
                    activeReel++;
                    if(activeReel >= 4)
                    {
                        activeReel = 0;
                        int rowScore = 0;
                        for(int column = 0; column < 4; column++)
                            if(lockedSymbols[column][boardRow] == targetSymbols[column][boardRow])
                                rowScore += 25;

                        rowPoints[boardRow] = rowScore;
                        accumulatedScore += rowScore;
                        // Passes the running mean of the rows scored so far. For example, rows of
                        // 100 and 50 give 150 / 2 = 75.
                        setRoundScore(accumulatedScore / (boardRow + 1));
                        if(rowScore == 0)
                            vibrateIfEnabled(500L);
                        // The fourth row ends the entry phase. The shorter delay lets the columns
                        // settle first.
                        if(boardRow + 1 == 4)
                        {
                            finished = true;
                            pauseFor(500L);
                        } else
                        {
                            pauseFor(1500L);
                            finished = false;
                            advancePending = true;
                        }
                    }
                }
                // Columns from activeReel on are still free and keep cycling. Columns already
                // locked glide toward the high limit (reelSnapsUp) or the low limit, and clamp there.
                for(int reelColumn = 0; reelColumn < 4; reelColumn++)
                    if(reelColumn >= activeReel && !pauseActive)
                    {
                        if(pauseActive)
                            continue;
                        // Moves the column at delta * rate * 39 / 100000 per frame, in long
                        // arithmetic. For example, delta 50 and rate 1000 add 19; with rate 1000,
                        // a frame shorter than about 3 ms adds nothing.
                        reelOffsets[reelColumn] += (delta * reelSpeeds[reelColumn] * 39L) / 1000L / 100L;
                        reelSpinning = true;
                        if(reelOffsets[reelColumn] <= reelHighLimit * 1000)
                            continue;
                        // Wrapping subtracts the full span, so the position restarts just above
                        // the low limit and keeps its overshoot. reelBottom keeps the frame being
                        // left, and reelTop cycles through 0..3.
                        reelOffsets[reelColumn] -= (reelHighLimit - reelLowLimit) * 1000;
                        reelBottom[reelColumn] = reelTop[reelColumn];
                        reelTop[reelColumn]++;
                        if(reelTop[reelColumn] >= 4)
                            reelTop[reelColumn] = 0;
                        continue;
                    }
                    else
                    if(reelSnapsUp[reelColumn])
                    {
                        if(reelOffsets[reelColumn] < reelHighLimit * 1000)
                        {
                            reelOffsets[reelColumn] += (delta * reelSpeeds[reelColumn] * 39L) / 1000L / 100L;
                            if(reelOffsets[reelColumn] >= reelHighLimit * 1000)
                            {
                                reelOffsets[reelColumn] = reelHighLimit * 1000;
                                if(finished)
                                    startReveal();
                            }
                        }
                    } else
                    if(reelOffsets[reelColumn] > reelLowLimit * 1000)
                    {
                        reelOffsets[reelColumn] -= (delta * reelSpeeds[reelColumn] * 39L) / 1000L / 100L;
                        if(reelOffsets[reelColumn] <= reelLowLimit * 1000)
                        {
                            reelOffsets[reelColumn] = reelLowLimit * 1000;
                            if(finished)
                                startReveal();
                        }
                    }

                // When the grid is revealed, the game moves to the reveal phase and adds 5000 to
                // roundTimer.
                if(entryEnded && !pauseActive)
                {
                    reelPhase = 1;
                    roundTimer += 5000;
                    recordedTime = roundTimer;
                    entryEnded = false;
                }
                break;

            case 1:
                // Fills every unset cell. The cell in the active row takes the symbol that is
                // showing, and every other unset cell takes a random value that does not match.
                for(int index = 0; index < 4; index++)
                {
                    for(int column = 0; column < 4; column++)
                        if(lockedSymbols[column][index] != -1)
                        {
                            reelSymbols[column][index] = lockedSymbols[column][index];
                        } else
                        if(index == boardRow)
                        {
                            int selectedCell = reelTop[column];
                            if(reelOffsets[column] < ((reelHighLimit + reelLowLimit) * 1000) >> 1)
                                selectedCell = reelBottom[column];
                            reelSymbols[column][index] = reelSymbols[column][selectedCell];
                        } else
                        {
                            // pick a random value that differs from the expected one
                            int candidate;
                            // Redraws until the value differs from the expected one. This ends
                            // only if at least one of the column's four values differs from
                            // targetSymbols for this row.
                            for(candidate = reelSymbols[column][ResourceLoader.randomInt(4)]; candidate == targetSymbols[column][index]; candidate = reelSymbols[column][ResourceLoader.randomInt(4)]);
                            reelSymbols[column][index] = candidate;
                        }

                }

                int scoreRow;
                // Scores rows starting at boardRow, and stops at the first row whose four cells
                // are all set.
                for(scoreRow = boardRow; scoreRow < 4; scoreRow++)
                {
                    boolean rowIncomplete = false;
                    for(int column2 = 0; column2 < 4; column2++)
                        if(lockedSymbols[column2][scoreRow] == -1)
                        {
                            rowIncomplete = true;
                            break;
                        }

                    if(!rowIncomplete)
                        break;
                    int rowScore = 0;
                    for(int scoredColumn = 0; scoredColumn < 4; scoredColumn++)
                        if(lockedSymbols[scoredColumn][scoreRow] == targetSymbols[scoredColumn][scoreRow])
                            rowScore += 25;

                    rowPoints[scoreRow] = rowScore;
                    accumulatedScore += rowScore;
                    setRoundScore(accumulatedScore / (scoreRow + 1));
                }

                // Row 4 is the fifth slot of the [4][5] grids. It holds the final pick, so rows
                // 0..3 stay intact.
                boardRow = 4;
                for(int col = 0; col < 4; col++)
                {
                    // All columns restart at the high limit on frame 0, with reelSnapsUp set.
                    reelOffsets[col] = reelHighLimit * 1000;
                    reelTop[col] = 0;
                    reelSnapsUp[col] = true;
                }

                activeReel = 0;
                chosenRow = -1;
                reelPhase = 2;
                pauseFor(500L);
                generateRows();
                break;

            case 2:
                if(!pauseActive && !finalEnded && (keysPressed & 0x100020L) > 0L)
                {
                    playSound(38, false);
                    // Column 0 alone decides whether every column uses its current frame or its
                    // previous one.
                    reelSnapsUp[0] = true;
                    if(reelOffsets[0] < ((reelHighLimit + reelLowLimit) * 1000) >> 1)
                        reelSnapsUp[0] = false;
                    for(int column3 = 1; column3 < 4; column3++)
                        reelSnapsUp[column3] = reelSnapsUp[0];

                    for(int column4 = 0; column4 < 4; column4++)
                        if(reelSnapsUp[column4])
                            lockedSymbols[column4][boardRow] = reelSymbols[column4][reelTop[column4]];
                        else
                            lockedSymbols[column4][boardRow] = reelSymbols[column4][reelBottom[column4]];

                    chosenRow = reelBottom[0];
                    // activeReel is set to 0 when this phase starts and is not changed here, so
                    // this reads column 0's flag, like line 300.
                    if(reelSnapsUp[activeReel])
                        chosenRow = reelTop[0];
                    for(int copiedColumn = 0; copiedColumn < 4; copiedColumn++)
                        targetSymbols[copiedColumn][boardRow] = targetSymbols[copiedColumn][chosenRow];

                    if(rowPoints[chosenRow] == 0)
                        vibrateIfEnabled(500L);
                    // The shift binds after the addition, so this is (roundScore + score) / 2, the
                    // mean of the old and new values. For example, roundScore 60 and score 100 give
                    // 80.
                    setRoundScore(roundScore + rowPoints[chosenRow] >> 1);
                    screens[10].moveOut(500, 500);
                    pauseFor(1000L);
                    addText(getString(400), 1, labelFont, textFontId, 120, 26, -1, 1000, 16776960, 2, 17);
                    finished = true;
                    advancePending = false;
                }
                // Starts at 4 and drops each time a column reaches a limit after finished is set.
                // When it reaches 0, every column has settled and line 371 ends the phase. Because
                // it is a local, it is recounted every frame.
                int activeColumns = 4;
                for(int column5 = 0; column5 < 4; column5++)
                    if(pauseActive)
                    {
                        if(reelSnapsUp[column5])
                        {
                            if(reelOffsets[column5] < reelHighLimit * 1000)
                            {
                                // While pauseActive is set, all columns move at the shared finalReelSpeed
                                // rate, not at the per-column reelSpeeds.
                                reelOffsets[column5] += (delta * finalReelSpeed * 39L) / 1000L / 100L;
                                if(reelOffsets[column5] >= reelHighLimit * 1000)
                                {
                                    reelOffsets[column5] = reelHighLimit * 1000;
                                    if(finished)
                                        activeColumns--;
                                }
                            }
                        } else
                        if(reelOffsets[column5] > reelLowLimit * 1000)
                        {
                            reelOffsets[column5] -= (delta * finalReelSpeed * 39L) / 1000L / 100L;
                            if(reelOffsets[column5] <= reelLowLimit * 1000)
                            {
                                reelOffsets[column5] = reelLowLimit * 1000;
                                if(finished)
                                    activeColumns--;
                            }
                        }
                    } else
                    if(!pauseActive)
                    {
                        reelOffsets[column5] += (delta * finalReelSpeed * 39L) / 1000L / 100L;
                        reelSpinning = true;
                        if(reelOffsets[column5] > reelHighLimit * 1000)
                        {
                            reelOffsets[column5] -= (reelHighLimit - reelLowLimit) * 1000;
                            reelBottom[column5] = reelTop[column5];
                            reelTop[column5]++;
                            if(reelTop[column5] >= 4)
                                reelTop[column5] = 0;
                        }
                    }

                if(activeColumns == 0)
                {
                    finalEnded = true;
                    pauseFor(500L);
                }
                if(finalEnded && !pauseActive)
                {
                    copyRowToSelection(chosenRow, currentPlayer);
                    pauseFor(2500L);
                    state = 4;
                    finalEnded = false;
                }
                break;
            }

            return;

        case 4:
            if(!pauseActive || pauseActive && (keysPressed & 0x100020L) > 0L)
                pauseActive = false;
            else
            if(pauseActive)
                return;
            if(tournamentMode)
            {
                updateBonusRound(delta, pageWord, keysHeld, keysPressed);
                return;
            } else
            {
                state = 5;
                return;
            }

        case 5:
            finishLevel(delta, pageWord, keysHeld, keysPressed);
            return;

        case 6:
            if(updateEarnedItem(delta, pageWord, keysHeld, keysPressed))
                return;
            state = 7;
            return;

        case 7:
            if(updateResults(delta, pageWord, keysHeld, keysPressed))
            {
                return;
            } else
            {
                handleConfirm(delta, pageWord, keysHeld, keysPressed);
                return;
            }

        case 8:
            updateEventComparison(delta, pageWord, keysHeld, keysPressed);
            break;
        }
    }


    /**
     * Sets player's four channel values from a grid row. A row of 0 or more copies it, and
     * negative cells become -1. A row of -1 clears all four. A row of -2 puts one random value
     * from 0..7 in all four. Any other negative row changes nothing.
     */
    public static final void copyRowToSelection(int row, int player)
    {
        if(row >= 0)
        {
            for(int column = 0; column < 4; column++)
                if(lockedSymbols[column][row] >= 0)
                    chosenSymbols[player][column] = lockedSymbols[column][row];
                else
                    chosenSymbols[player][column] = -1;

            return;
        }
        if(row == -1)
        {
            for(int column = 0; column < 4; column++)
                chosenSymbols[player][column] = -1;

            return;
        }
        if(row == -2)
        {
            int randomValue = ResourceLoader.randomInt(8);
            for(int column = 0; column < 4; column++)
                chosenSymbols[player][column] = randomValue;

        }
    }


    public final void updateChainEvent(long delta, int pageWord, long keysHeld, long keysPressed)
    {
        switch(state)
        {
        case 0:
            startLevel(pageWord);
            beginTurn();
            return;

        case 1:
            if(updateDialog(delta, pageWord, keysHeld, keysPressed))
                return;
            screens[5] = new Sprite(240, groundY + 40, 240 - (hostImages[actorIndex / 3].getWidth() * 3) / 4, groundY, 700, 500, 36);
            state = 2;
            return;

        case 2:
            if(updateAlert(delta, pageWord, keysHeld, keysPressed))
                return;
            updateReadyGo(delta, false);
            return;

        case 3:
            if(pauseActive)
                return;
            if(chainPhase != 1 || tickCountdown(delta))
                switch(chainPhase)
                {
                default:
                    break;

                case 0:
                    chainClock += delta;
                    cursorSprite.update(delta);
                    // Each chain step spans 600 ms. The cue is shown for the first 350 ms of its
                    // span, then the cursor returns to sequence 0.
                    if(chainClock < (350 + (chainStep - 1) * 600))
                        cueShown = true;
                    else
                    {
                        cueShown = false;
                        cursorSprite.startSequence(0);
                    }
                    if(chainClock > chainStep * 600)
                    {
                        chainStep++;
                        if(answers[chainStep] >= 0)
                            playSound(33 + answers[chainStep], false);
                        // A -1 entry in answers marks the end of the chain. Playback then stops
                        // and the player's turn begins from step 1.
                        if(answers[chainStep] == -1)
                        {
                            clearTextSlots();
                            addText(getString(410) + separator + getString(412) + separator + "(" + chainLength + " " + getString(415) + ")", 1, labelFont, textFontId, 120, 120, 1250, 0, 16776960, 4, 17);
                            cueShown = false;
                            chainClock = 0;
                            chainStep = 1;
                            cursorSprite.startSequence(1);
                            chainPhase = 1;
                        }
                    }
                    break;

                case 1:
                    chainClock += delta;
                    cursorSprite.update(delta);
                    // The cursor resets 300 ms after an answer. The answer is judged 100 ms after
                    // that, so the press stays visible.
                    if(chainClock > answerTime + 300)
                    {
                        cueShown = false;
                        cursorSprite.startSequence(1);
                    }
                    if(answered && chainClock > answerTime + 300 + 100)
                    {
                        chainStep++;
                        answered = false;
                        cueShown = false;
                        answerTime = 0;
                        boolean allCorrect = true;
                        // Checks every step entered so far, not just the latest one.
                        for(int step = 1; step <= chainStep - 1; step++)
                            if(answers[step] != enteredMoves[step])
                                allCorrect = false;

                        if(!allCorrect)
                        {
                            clearTextSlots();
                            addText(getString(413), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                            vibrateIfEnabled(500L);
                            cueShown = false;
                            pauseFor(2500L);
                            state = 4;
                        } else
                        if(chainStep == chainLength + 1)
                        {
                            // The argument grows by 12.5 per step beyond 2. For example,
                            // chainLength 3 gives 12, and chainLength 10 gives 100.
                            setRoundScore(ResourceLoader.clamp((((chainLength - 2) * 125) / 10), 1));
                            cueShown = false;
                            // A chain of 10 ends the round as a full success.
                            if(chainLength >= 10)
                            {
                                addText(getString(414), 1, labelFont, textFontId, 120, 26, -1, 0, 16776960, 2, 17);
                                pauseFor(2500L);
                                state = 4;
                            } else
                            {
                                clearTextSlots();
                                // Shows (chainLength - 1) out of 8. For example, chainLength 3
                                // shows 2/8, and chainLength 9 shows 8/8.
                                addText(getString(411) + " " + getString(412) + separator + " (" + ((chainLength - 2) + 1) + "/" + 8 + ")", 1, labelFont, textFontId, 120, 120, 1500, 0, 16776960, 4, 17);
                                pauseFor(1200L);
                                cursorSprite.startSequence(0);
                                chainPhase = 2;
                                addChainLink();
                            }
                        }
                    }
                    if(!answered && chainPhase == 1)
                    {
                        boolean keyPressed = false;
                        // Each mask maps to answer 0..3. If several masks match in one frame, the
                        // later test wins, so the highest index is kept.
                        if((keysPressed & 0x40004L) > 0L)
                        {
                            enteredMoves[chainStep] = 0;
                            keyPressed = true;
                        }
                        if((keysPressed & 0x20040L) > 0L)
                        {
                            enteredMoves[chainStep] = 1;
                            keyPressed = true;
                        }
                        if((keysPressed & 0x80100L) > 0L)
                        {
                            enteredMoves[chainStep] = 2;
                            keyPressed = true;
                        }
                        if((keysPressed & 0x10010L) > 0L)
                        {
                            enteredMoves[chainStep] = 3;
                            keyPressed = true;
                        }
                        if(keyPressed)
                        {
                            playSound(33 + enteredMoves[chainStep], false);
                            answerTime = chainClock;
                            cueShown = true;
                            answered = true;
                        }
                    }
                    break;

                case 2:
                    // A chain still at length 2 gets one more step before playback starts.
                    if(chainLength == 2)
                    {
                        addChainLink();
                        pauseFor(2000L);
                    }
                    if(!pauseActive)
                        chainPhase = 0;
                    break;
                }
            return;

        case 4:
            if(!pauseActive || pauseActive && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L)
                pauseActive = false;
            else
            if(pauseActive)
                return;
            if(tournamentMode)
            {
                updateBonusRound(delta, pageWord, keysHeld, keysPressed);
                return;
            } else
            {
                state = 5;
                return;
            }

        case 5:
            finishLevel(delta, pageWord, keysHeld, keysPressed);
            return;

        case 6:
            if(updateEarnedItem(delta, pageWord, keysHeld, keysPressed))
                return;
            state = 7;
            return;

        case 7:
            if(updateResults(delta, pageWord, keysHeld, keysPressed))
            {
                return;
            } else
            {
                handleConfirm(delta, pageWord, keysHeld, keysPressed);
                return;
            }

        case 8:
            updateEventComparison(delta, pageWord, keysHeld, keysPressed);
            break;
        }
    }


    public static final boolean updateEarnedItem(long delta, int pageWord, long keysHeld, long keysPressed)
    {
        animTime += delta;
        // Gives a 500 ms cycle that runs through -250..249.
        if(animTime >= 250)
            animTime = -250;
        if(((keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L) || !pauseActive)
        {
            clearTextSlots();
            screens[5] = new Sprite(240, groundY + 40, 240 - (hostImages[actorIndex / 3].getWidth() * 3) / 4, groundY, 700, 0, 36);
            return false;
        } else
            return true;
    }


    public final boolean updateResults(long delta, int pageWord, long keysHeld, long keysPressed)
    {
        if(screens[5].state == 2 && !commentShown)
        {
            // The low 12 bits of pageWord are the level slot. The text id is 341 + 2 * lookup + 0 or 1,
            // which picks one of two variants at random.
            String s = getString(341 + ResourceLoader.textOffsetForPercent(bestScores[currentPlayer][pageWord & 0xfff]) * 2 + ResourceLoader.randomInt(2));
            if(!tournamentMode)
                s = s + separator + getString(409);
            showTextList(s, 16, getFontHeight() * 7, 1);
            commentShown = true;
        }
        if(!animating)
            return false;
        // Screen 3 is never moved for the last of several players (see line 717). In that case
        // only screen 5 has to finish.
        if(((playerCount == 1 || currentPlayer != playerCount - 1) && screens[5].state == 5 && screens[3].state == 5) || (playerCount > 1 && currentPlayer == playerCount - 1 && screens[5].state == 5))
        {
            animating = false;
            return false;
        }
        if(!tournamentMode)
            if(screens[2].state == 2)
            {
                // The bar fills at 25 per ms toward roundScore * 1000. For example, roundScore 80 takes
                // 3200 ms to fill.
                if(progress[pageWord & 0xfff] < roundScore * 1000)
                    progress[pageWord & 0xfff] += delta * 25L;
                if(!doneFlags[pageWord & 0xfff] && progress[pageWord & 0xfff] >= roundScore * 1000)
                {
                    progress[pageWord & 0xfff] = roundScore * 1000;
                    addText(getString(371) + " " + roundScore + "%", 1, labelFont, textFontId, screens[2].x + 19, screens[2].y + 82 + 3 + 8, -1, 0, 16776960, 2, 17);
                    doneFlags[pageWord & 0xfff] = true;
                }
            } else
            if(screens[2].state > 2)
                progress[pageWord & 0xfff] = roundScore * 1000;
        if(screens[5].state == 4)
            return true;
        scrollTextList(keysHeld);
        boolean lowBitSet = (keysPressed & 1L) > 0L;
        if(skipScoreStore || (!pauseActive && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L) || (!pauseActive && lowBitSet))
        {
            if(lowBitSet)
                retryRequested = true;
            skipScoreStore = false;
            // A press after the bar has finished, or in CPU play, slides the panels out. A press
            // before that (line 722) skips straight to the finished state.
            if((tournamentMode || doneFlags[pageWord & 0xfff]) && screens[5].state >= 2)
            {
                textListMode = 0;
                bannerShown = false;
                if(screens[5].state <= 2)
                {
                    screens[5].moveOut(350, 0);
                    if(!tournamentMode)
                    {
                        screens[2].moveOut(350, 150);
                        // The low bits of pageWord must be at least 1, because marker slots are indexed
                        // from 0.
                        eventIcons[(pageWord & 0xfff) - 1].moveOut(250, 250);
                    }
                    clearTextSlots();
                    if(playerCount <= 1 || currentPlayer != playerCount - 1)
                        screens[3].moveOut(350, 300);
                }
            } else
            {
                doneFlags[pageWord & 0xfff] = true;
                progress[pageWord & 0xfff] = roundScore * 1000;
                screens[5].finish();
                if(!tournamentMode)
                {
                    try
                    {
                        screens[2].finish();
                        eventIcons[(pageWord & 0xfff) - 1].finish();
                        addText(getString(371) + " " + roundScore + "%", 1, labelFont, textFontId, screens[2].x + 19, screens[2].y + 82 + 3 + 8, -1, 0, 16776960, 2, 17);
                    }
                    catch(Exception exception) { }
                }
                screens[3].finish();
            }
        }
        return true;
    }


    static 
    {
        skipScoreStore = false;
        retryRequested = false;
        animTime = 0;
        currentPlayer = 0;
        playerCount = 1;
        rankTable = new int[4][2];
        selectedIndex = 0;
        badgeFrameWidth = 0;
        menuScroll = 0;
        menuTextHeight = 0;
        textFontId = -1;
        tournamentMode = false;
        recordedTime = 0;
        accumulatedScore = 0;
        finished = false;
        state = 0;
        commentShown = false;
        pauseActive = false;
        textListMode = 0;
        bannerShown = false;
        animating = false;
        progress = new int[5];
        doneFlags = new boolean[5];
        hostImages = new Image[3];
        groundY = 295;
        actorIndex = 0;
        bestScores = new int[4][5];
        chosenSymbols = new int[4][4];
        chainPhase = 0;
        chainLength = 0;
        // Chain steps are indexed from 1, and answers holds the -1 end marker. A 10-step chain
        // therefore needs slots 1..11.
        answers = new int[12];
        enteredMoves = new int[12];
        cueShown = false;
        chainClock = 0;
        answered = false;
        answerTime = 0;
        boardRow = 0;
        advancePending = false;
        reelPhase = 0;
        activeReel = 0;
        reelLowLimit = 0;
        reelSpeeds = new int[4];
        finalReelSpeed = 0;
        reelOffsets = new int[4];
        reelSpinning = false;
        reelTop = new int[4];
        reelBottom = new int[4];
        // The second dimension of 5 leaves a spare row at index 4, which is used for the final
        // pick.
        lockedSymbols = new int[4][5];
        targetSymbols = new int[4][5];
        rowPoints = new int[5];
        reelSnapsUp = new boolean[4];
        reelSymbols = new int[4][4];
        flipTimer = 0;
        blinkOn = false;
        entryEnded = false;
        finalEnded = false;
    }


  /**
   * Returns true while the selection still owns input, and false once a choice has been confirmed
   * (colorLocked set) so later calls do nothing.
   */
  public static final boolean updateSelection(long elapsed, int screen, long keysHeld, long keysPressed)
  {
    if (colorLocked)
    {
      return false;
    }
    // The countdown resets to a flat 150, dropping any overshoot, so a long frame advances
    // blinkFrame by one step only.
    blinkTimer = (int) (blinkTimer - elapsed);
    if (blinkTimer < 0)
    {
      blinkTimer = 150;
      blinkFrame++;
      // achievements[12] must be 0..3 to index paletteSizes; e.g. 1 gives 6 choices, so blinkFrame
      // runs 0..5.
      if (blinkFrame >= paletteSizes[achievements[12]])
      {
        blinkFrame = 0;
      }
    }
    if (!pauseActive)
    {
      // Confirms only when some bit of this mask is pressed and bit 0 is not.
      if ((keysPressed & 1048608) > 0L && (keysPressed & 1) <= 0L)
      {
        // -1 means no fixed choice: take the blinking one
        if (colorChoice[currentPlayer] == -1)
        {
          applyPalette(blinkFrame);
        }
        else
        {
          applyPalette(colorChoice[currentPlayer]);
        }
        screens[9].moveOut(400, 0);
        clearTextSlots();
        colorLocked = true;
        return false;
      }
      if ((keysPressed & 131136) > 0L)
      {
        // colorChoice cycles through -1, 0 .. size-1: stepping up from size-1 wraps to -1, and
        // stepping down from -1 wraps to size-1.
        colorChoice[currentPlayer]++;
        if (colorChoice[currentPlayer] >= paletteSizes[achievements[12]])
        {
          colorChoice[currentPlayer] = -1;
        }
      }
      else if ((keysPressed & 65552) > 0L)
      {
        colorChoice[currentPlayer]--;
        if (colorChoice[currentPlayer] < -1)
        {
          colorChoice[currentPlayer] = paletteSizes[achievements[12]] - 1;
        }
      }
    }
    return true;
  }


  public static final void drawTextList(Graphics g)
  {
    if (textListMode == 0)
    {
      return;
    }
    int rowHeight = getFontHeight();
    // The frame reaches 10 px above and below the text window, hence the -10 and +20.
    drawBoxFrame(g, 6, textListTop - 10, 228, textListHeight + 20, textListTail);
    g.setClip(0, textListTop, 240, textListHeight);
    int y = textListTop - scrollY;
    for (int i = 0; i < labels.length; i++)
    {
      // Only lines at least partly inside the window are drawn, so long texts cost nothing for
      // hidden lines.
      if (y >= textListTop - rowHeight && y <= textListTop + textListHeight)
      {
        // The clip is set again before each line so every line stays inside the window, whatever
        // the previous drawText call left.
        g.setClip(0, textListTop, 240, textListHeight);
        drawText(g, textFontId, labelFont, labels[i], 120, y, 17);
      }
      y += rowHeight;
    }
    // scroll arrows above and below the text
    if (textListMode == 2)
    {
      int halfArrowHeight = arrowSprite.getFrameHeight() >> 1;
      int halfArrowWidth = arrowSprite.getFrameWidth() >> 1;
      g.setClip(0, 0, 240, 320);
      // Frame 0 shows only when the text is scrolled down, and frame 2 only when more text lies
      // below the window.
      if (scrollY > 0)
      {
        arrowSprite.setFrame(0);
        arrowSprite.drawAt(g, 120 - halfArrowWidth, textListTop - 10 + 5 - halfArrowHeight);
      }
      if (scrollY + textListHeight < textFullHeight)
      {
        arrowSprite.setFrame(2);
        arrowSprite.drawAt(g, 120 - halfArrowWidth, textListTop + textListHeight + 10 - halfArrowHeight);
      }
    }
    g.setClip(0, 0, 240, 320);
  }


  /**
   * Returns false when no list is open or hintsEnabled is false; true means this frame's input was
   * consumed.
   */
  public static final boolean updateDialog(long elapsed, int screen, long keysHeld, long keysPressed)
  {
    if (textListMode == 0 || !hintsEnabled)
    {
      return false;

    }
    if (textListMode == 1 || textListMode == 2)
    {
      if (!pauseActive && (keysPressed & 1048608) > 0L && (keysPressed & 1) <= 0L)
      {
        textListMode = 0;
        bannerShown = false;
        return false;

      }
    }
    scrollTextList(keysHeld);
    return true;
  }


  /**
   * textFullHeight is the full text height and textListHeight the visible height, both in pixels.
   */
  public static final void showTextList(String text, int top, int maxHeight, int style)
  {


    int rowHeight = getFontHeight();
    scrollSpeed = 0;
    labels = ResourceLoader.wrapText(text);
    textFullHeight = rowHeight * labels.length;
    // A negative maxHeight shows the whole text without scrolling.
    if (maxHeight < 0)
    {
      textListHeight = textFullHeight;
    }
    else if (maxHeight % rowHeight == 0)
    {
      textListHeight = maxHeight;
    }
    else
    {
      // round the visible height up to whole lines
      textListHeight = maxHeight + rowHeight - maxHeight % rowHeight;
      if (textListHeight > textFullHeight)
      {
        textListHeight = textFullHeight;
      }
    }
    // Short texts shrink the window to fit; e.g. 3 lines of 16 with maxHeight 64 give 48, undoing
    // the unrounded value set above.
    if (labels.length * rowHeight < maxHeight)
    {
      textListHeight = labels.length * rowHeight;
      textFullHeight = textListHeight;
    }
    textListTail = style;
    scrollY = 0;
    textListTop = top;
    // Mode 2 marks a scrollable list and makes drawTextList draw arrows.
    if (textFullHeight > textListHeight)
    {
      textListMode = 2;

    }
    else textListMode = 1;


  }


  public final boolean updateAlert(long elapsed, int screen, long keysHeld, long keysPressed)
  {
    // commentShown makes the player's text appear once, the first time screens[5] reaches state 2.
    if (screens[5].state == 2 && !commentShown)
    {
      showTextList("" + getString(375) + " " + (currentPlayer + 1) + " " + getString(376) + separator + pressKeyText, 16, getFontHeight() * 7, 1);
      commentShown = true;
    }
    if (!animating)
    {
      return false;
    }
    if (screens[5].state == 5)
    {
      animating = false;
      return false;
    }
    // While screens[5] is in state 4, input is swallowed without effect.
    if (screens[5].state == 4)
    {
      return true;
    }
    scrollTextList(keysHeld);
    if (!pauseActive && (keysPressed & 1048608) > 0L && (keysPressed & 1) <= 0L)
    {
      if (screens[5].state < 2)
      {
        screens[5].finish();
      }
      else
      {
        textListMode = 0;
        bannerShown = false;
        screens[5].moveOut(350, 0);
        clearTextSlots();
        // Only the low 12 bits of screen select the screen; the rest is ignored here.
        if ((screen & 0xfff) == 2)
        {
          String s = getString(393);
          int shift = 0;
          int width = measureText(textFontId, s);
          addText(s, 1, labelFont, textFontId, 120 - (width >> 1), 27 - getFontHeight() + shift, -1, 0, 16776960, 1, 20);
          // This replaces whatever actor screens[9] held.
          screens[9] = new Sprite(120, -56, 120, 29, 700, 200, 17);
        }
        if ((screen & 0xfff) == 4)
        {
          screens[10] = new Sprite(120, -61 - arrowSprite.getFrameHeight() - -6, 120, 17, 700, 200, 17);
        }
      }
    }
    return true;
  }


  public static final void drawTiles(Graphics g, int player, boolean force, int dy)
  {
    if (tournamentMode || force)
    {
      g.setClip(0, 0, 240, 320);
      // dotX, dotY, dotValues and dotVariants are parallel per player and must hold the same
      // number of entries.
      for (int n = 0; n < dotValues[player].size(); n++)
      {
        int x = ((Integer) dotX[player].elementAt(n)).intValue() - (glowCellSize >> 1) + areaX;
        int y = ((Integer) dotY[player].elementAt(n)).intValue() - (glowCellSize >> 1) + areaY + dy;
        int column = ((Integer) dotValues[player].elementAt(n)).intValue();
        int row = ((Integer) dotVariants[player].elementAt(n)).intValue();
        g.setClip(x, y, glowCellSize, glowCellSize);
        // Picks one glowCellSize square of glowImage, centred on the slot point; e.g. glowCellSize = 20 and
        // column 1 shift the image left by 60, and column 4 takes the leftmost tile.
        g.drawImage(glowImage, x - (4 - column) * glowCellSize, y - row * glowCellSize, Graphics.TOP | Graphics.LEFT);
      }
    }
  }


  public static final void drawPaintLayer(Graphics g, int player, boolean force)
  {
    g.setClip(areaX, areaY - 0, areaWidth, areaHeight);
    if (!tournamentMode && !force)
    {
      if (phase == 4 || phase == 3)
      {
        // colorChoice[player] must be 0..9 here, since barColors has 10 entries.
        g.setColor(barColors[colorChoice[player]]);
        g.fillRect(areaX, areaY, areaWidth, areaHeight);
      }
      return;
    }
    if (barSegmentSizes[player].size() > 0)
    {
      g.setColor(barFills[barColorIndex[player]]);
      int top = areaY;
      int height = areaHeight;
      if (swingDirection[player] == 0)
      {
        // swingPosition spans -100000..100000 and maps to 0..areaHeight; e.g. 0 with areaHeight 60
        // gives 30.
        top = areaY + (swingPosition[player] + 100000) * areaHeight / 1000 / 2 / 100;
      }
      // Bar lengths are in 1/100000 of the free width; e.g. 50000 over 200 px gives 100 px.
      g.fillRect(areaX + barMarginLeft, top, (barLength[player] * (areaWidth - barMarginRight - barMarginLeft)) / 100000, height);
      // Segments are painted last to first, so earlier segments end up on top.
      for (int seg = barSegmentIds[player].size() - 1; seg >= 0; seg--)
      {
        g.setColor(gradientColors[((Integer) barSegmentIds[player].elementAt(seg)).intValue()]);
        int segTop = areaY;
        int segHeight = areaHeight;
        if (seg == barSegmentIds[player].size() - 1)
        {
          if (swingDirection[player] == 1)
          {
            segHeight = (swingPosition[player] + 100000) * areaHeight / 1000 / 2 / 100;
          }
        }
        g.fillRect(areaX + barMarginLeft, segTop, (((Integer) barSegmentSizes[player].elementAt(seg)).intValue() * (areaWidth - barMarginRight - barMarginLeft)) / 100000, segHeight);
      }

    }
  }


  public static final void drawSlotIcons(Graphics g, int player, int dy)
  {
    if (tournamentMode && phase == 3)
    {
      return;
    }
    int first = -1;
    // find the first used slot
    for (int n = 0; n < 4 && (first = chosenSymbols[player][n]) <= -1; n++)
    {
    }
    for (int slot = 0; slot < 4; slot++)
    {
      int cell;
      if ((cell = chosenSymbols[player][slot]) == -1)
      {
        continue;
      }
      int iconLeft = cellOffsetX[first];
      int iconTop = cellOffsetY[cell];
      int srcY = symbolHeight * (cell * 2);
      // Every slot draws the image at the same x and only moves its clip by slot * symbolWidth, so
      // each slot shows its own horizontal part; the left edge never goes left of areaX.
      g.setClip(Math.max(areaX + iconLeft, areaX) + (slot * symbolWidth), areaY + iconTop + dy, symbolWidth, symbolHeight);
      g.drawImage(symbolSheet, areaX + iconLeft, (areaY + iconTop + dy) - srcY, Graphics.TOP | Graphics.LEFT);
    }

  }


  public final void drawLoadingScreen(Graphics g, int mode, int percent)
  {

    this.drawRings(g);
    if (percent > 0 && percent <= 100)
    {
      g.setColor(0);
      // Width is (percent - 1) * 160 / 100, so 1 gives 0 px and 100 gives 158 px inside the
      // 160-wide outline.
      g.fillRect(40, 300, (((percent - 1) * 160) / 100), 6);
      g.setColor(0);
      g.drawRect(40, 300, 159, 5);
    }
    String s = getString(307);
    int lineCount = 1;
    int textId;
    if (mode == 1)
    {
      if (phase != 5)
      {
        s = s + separator + separator + getString(306);
      }
      // Phase 6 has no text at 306; it uses string 423 instead.
      textId = 300 + phase;
      if (phase == 6)
      {
        textId = 423;
      }
      s = s + separator + getString(textId);
      lineCount++;
    }
    // Multiplication binds tighter than >>, so this is half of h * lineCount; centring uses
    // lineCount rather than the wrapped row count, so extra wrapped rows push text below centre.
    int halfHeight = getFontHeight() * lineCount >> 1;
    String rows[] = ResourceLoader.wrapText(s);
    int lineHeight = getFontHeight();
    for (int n = 0; n < rows.length; n++)
    {
      drawText(g, textFontId, labelFont, rows[n], 120, 160 - halfHeight + n * lineHeight - 0, 17);
    }

  }


  public final void paintGame(Graphics g, int screen)
  {
    // Drawing order sets the layering: screen body, then pointer, dialog or HUD, text list, arrow
    // panel, summary, and last the free texts on top.
    drawBackground(g);

    g.setClip(0, 0, 240, 320);
    switch (screen & 0xfff)
    {
      case 1:
        this.drawPathEvent(g, screen);
        break;
      case 2:
        this.drawSwingEvent(g, screen);
        break;
      case 3:
        this.drawChainEvent(g, screen);
        break;
      case 4:
        this.drawBoard(g, screen);
        break;
      case 5:
        if (playerCount > 1)
        {
          this.paintGroupResults(g, screen);
        }
        else
        {
          this.paintSoloResults(g, screen);
        }
        break;
      case 6:
        this.paintReplay(g, screen);
        break;
    }
    if (state == 4 && tournamentMode)
    {
      drawBonusDial(g, screen);
    }
    if ((screen & 0xfff) != 5)
    {
      g.setClip(0, 0, 240, 320);
      if (state == 2)
      {
        drawHost(g, screen);
      }
      else if (state == 7)
      {
        drawHostAndCard(g, screen);
      }
    }
    if (bannerShown && textListMode != 0)
    {
      drawTextList(g);
    }
    g.setClip(0, 0, 240, 320);
    if (screens[3] != null && screens[3].visible)
    {
      g.drawImage(shadowImage, screens[3].x, screens[3].y, screens[3].anchor);
      if ((screen & 0xfff) != 5 && (screen & 0xfff) != 6 && (state != 4 || bonusStep < 1) && state != 8)
      {
        int shift = 0;
        int iconY = screens[3].y + 60;
        g.drawImage(timerIcon, 176 + 0, iconY, Graphics.BOTTOM | Graphics.LEFT);
        drawText(g, textFontId, labelFont, formatTime(roundTimer), 176 + 0 + timerIcon.getWidth() + 3, iconY - (timerIcon.getHeight() >> 1) - (getFontHeight() >> 1) + 0, 20);
      }
      if (state == 4 && bonusStep >= 1 && tournamentMode)
      {
        g.drawImage(timerIcon, 176 + 0, screens[3].y + 60, Graphics.BOTTOM | Graphics.LEFT);
        drawText(g, textFontId, labelFont, formatTime(bonusTimeLeft), 176 + 0 + timerIcon.getWidth() + 3, screens[3].y + 60 - (timerIcon.getHeight() >> 1) - (getFontHeight() >> 1) + 0, 20);
      }
      if (screens[3].y + 60 < 320)
      {
        // Fills solid colour from 60 px below the arrow panel to the bottom of the screen.
        g.setColor(14260265);
        g.fillRect(0, screens[3].y + 60, 240, 320 - (screens[3].y + 60));

      }
    }
    if ((screen & 0xfff) != 5 && state == 8)
    {
      g.setClip(0, 0, 240, 320);
      this.drawSummary(g, screen);
    }

    drawTexts(g);
  }


  public static final void drawNameEntry(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    String rows[] = ResourceLoader.wrapText(nameEntryText);
    int y = 0;
    int lineHeight = getFontHeight();
    for (int n = 0; n < rows.length; n++)
    {
      // Centred as if the text had 4 lines, whatever the actual count.
      drawText(g, textFontId, labelFont, rows[n], 120, 160 - (4 * lineHeight >> 1) + n * lineHeight - 0, 17);
    }

  }


  public static final void drawHost(Graphics g, int screen)
  {
    if (!animating)
    {
      return;
    }
    if (screens[5] != null)
    {
      if (screens[5].visible)
      {
        // hostImages has 3 entries, so actorIndex must stay within 0..8.
        g.drawImage(hostImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
        g.setClip(0, 0, 240, 320);
        actorList[actorIndex].draw(g);
      }
      if (screens[5].state == 2)
      {
        // bannerShown drives whether paintScreen draws the text list; it is true only while
        // screens[5] is in state 2.
        bannerShown = true;
        return;
      }
      bannerShown = false;
    }
  }


  public final void drawHostAndCard(Graphics g, int screen)
  {
    if (!animating)
    {
      return;
    }
    if (screens[5] != null)
    {
      if (screens[5].visible)
      {
        g.drawImage(hostImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
        g.setClip(0, 0, 240, 320);
        actorList[actorIndex].draw(g);
      }
      if (screens[5].state == 2)
      {
        bannerShown = true;
      }
      else
      {
        bannerShown = false;
      }
    }
    if (!tournamentMode)
    {
      if (screens[2] != null && screens[2].visible)
      {
        g.setClip(0, 0, 240, 320);
        g.setColor(619652);
        g.fillRect(screens[2].x + 8, screens[2].y + 7, 22, 60);
        if (screens[2].state == 2 || screens[2].state == 4)
        {
          // progress runs 0..100000 over 60 px; e.g. 50000 fills 30 px. The clip grows upward from
          // the bottom-anchored image (36 is BOTTOM|LEFT).
          int fill = (progress[screen & 0xfff] * 60) / 100000;
          g.setClip(screens[2].x + 8, (screens[2].y + 7 + 60 - fill), 22, fill);
          g.drawImage(cardFill, screens[2].x + 8, screens[2].y + 7 + 60, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(cardBack, screens[2].x, screens[2].y, screens[2].anchor);
      }
      int eventIndex = (screen & 0xfff) - 1;
      if (eventIcons[eventIndex] != null && eventIcons[eventIndex].visible)
      {
        // The sheet has 5 columns; e.g. phase 2 gives index 22, column 2, row 5.
        int col = (20 + phase) % 5;
        int row = (20 + phase) / 5 + 1;
        g.setClip(eventIcons[eventIndex].x - (cardWidth >> 1), eventIcons[eventIndex].y - cardHeight + 6, cardWidth, cardHeight);
        g.drawImage(iconSheet, (eventIcons[eventIndex].x - (cardWidth >> 1)) - col * cardWidth, (eventIcons[eventIndex].y + 5 * cardHeight) - row * cardHeight + 6, eventIcons[eventIndex].anchor);
      }
    }
  }


  public final void drawSummary(Graphics g, int screen)
  {
    if (screens[3] != null && screens[3].state == 2)
    {
      String s = getString(371) + separator + getString(300 + phase);
      String rows[] = ResourceLoader.wrapText(s);
      int lineHeight = getFontHeight();
      for (int n = 0; n < rows.length; n++)
      {
        drawText(g, textFontId, labelFont, rows[n], 120, 47 + lineHeight * n, 17);
      }

      int eventIndex = phase - 1;
      if (eventIcons[eventIndex] != null && eventIcons[eventIndex].visible)
      {
        int col = (20 + phase) % 5;
        int row = (20 + phase) / 5;
        g.setClip(eventIcons[eventIndex].x, eventIcons[eventIndex].y, cardWidth, cardHeight);
        g.drawImage(iconSheet, eventIcons[eventIndex].x - col * cardWidth, eventIcons[eventIndex].y - row * cardHeight, Graphics.TOP | Graphics.LEFT);
      }
      for (int p = 0; p < playerCount; p++)
      {
        if (playerCards[p] == null || !playerCards[p].visible)
        {
          continue;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(619652);
        g.fillRect(playerCards[p].x + 8, playerCards[p].y + 7, 22, 60);
        if (playerCards[p].state == 2 || playerCards[p].state == 4)
        {
          int fill = (progress[p] * 60) / 100000;
          g.setClip(playerCards[p].x + 8, (playerCards[p].y + 7 + 60 - fill), 22, fill);
          g.drawImage(cardFill, playerCards[p].x + 8, playerCards[p].y + 7 + 60, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(cardBack, playerCards[p].x, playerCards[p].y, playerCards[p].anchor);
        drawText(g, smallFontId, largeFont, "" + (p + 1), playerCards[p].x + 19, playerCards[p].y + 82 - (getFontHeight() >> 1) + 0, 17);
      }

    }
  }


  /**
   * font is not passed on; drawLabel receives only the style.
   */
  public static final void drawText(Graphics g, int style, Font font, String s, int x, int y, int anchor)
  {
    drawStringAt(g, style, s, x + 0, y, anchor);
  }


  /**
   * A nine-slice frame of 16 px tiles read from one horizontal strip in frameTiles; an x offset
   * of 16*k selects tile k.
   */
  public static final void drawBoxFrame(Graphics g, int x, int y, int w, int h, int tail)
  {
    int shift = 0;
    g.setClip(x, y, w, h);
    g.setColor(5623275);
    g.fillRect(x + 16, y + 16, w - 32, h - 32);
    // corners
    g.setClip(x, y, 16, 16);
    g.drawImage(frameTiles, x - 0, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(x + w - 16, y, 16, 16);
    g.drawImage(frameTiles, (x + w - 16) - 32, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(x, y + h - 16, 16, 16);
    g.drawImage(frameTiles, x - 48, y + h - 16, Graphics.TOP | Graphics.LEFT);
    g.setClip(x + w - 16, y + h - 16, 16, 16);
    g.drawImage(frameTiles, (x + w - 16) - 80, y + h - 16, Graphics.TOP | Graphics.LEFT);
    // left and right edges
    int count = (h - 32) / 16 + 1;
    g.setClip(x, y + 16, 16, h - 32);
    for (int n = 0; n < count; n++)
    {
      g.drawImage(frameTiles, x - 96, (y + 16) + n * 16, Graphics.TOP | Graphics.LEFT);
    }

    g.setClip(x + w - 16, y + 16, 16, h - 32);
    for (int n = 0; n < count; n++)
    {
      g.drawImage(frameTiles, (x + w - 16) - 112, (y + 16) + n * 16, Graphics.TOP | Graphics.LEFT);
    }

    // top and bottom edges, the last tile clipped at the right corner
    count = (w - 32) / 16 + 1;
    int right = x + w - 16;
    for (int n = 1; n <= count; n++)
    {
      if (n == count)
      {
        // E.g. w = 228 gives count 13, so the last tile is clipped to 4 px wide; when w - 32 is a
        // multiple of 16, the width is 0 and nothing is drawn.
        g.setClip(x + n * 16, y, right - (x + n * 16), 16);
      }
      else
      {
        g.setClip(x + n * 16, y, 16, 16);
      }
      g.drawImage(frameTiles, (x + n * 16 - 16), y, Graphics.TOP | Graphics.LEFT);
    }

    for (int n = 1; n <= count; n++)
    {
      if (n == count)
      {
        g.setClip(x + n * 16, y + h - 16, right - (x + n * 16), 16);
      }
      else
      {
        g.setClip(x + n * 16, y + h - 16, 16, 16);
      }
      g.drawImage(frameTiles, (x + n * 16 - 64), y + h - 16, Graphics.TOP | Graphics.LEFT);
    }

    // tail below the frame
    if (tail != 0)
    {
      int edgeTile = 9;
      int tailTile = 10;
      int spare = 0;
      if (tail == 2)
      {
        edgeTile = 14;
        tailTile = 12;
      }
      g.setClip((x + (w >> 1) - 16 + 0), (y + h - 16), 16, 16);
      g.drawImage(frameTiles, ((x + (w >> 1) - 16) - 16 * edgeTile + 0), (y + h - 16), Graphics.TOP | Graphics.LEFT);
      g.setClip(((x + (w >> 1)) - 16 * tail) + shift, y + h, 32, 16);
      g.drawImage(frameTiles, ((x + (w >> 1)) - 16 * tail) - 16 * tailTile + shift, y + h, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, 240, 320);
  }


   /**
    * Advances every live tween: the screens, the title sprites, the event icons and the cards.
    * eventIcons and playerCards are allocated only by the first game load, so any array may be null.
    */
   public final void updateSprites(long dt) {
      Sprite[][] lists = {screens, titleSprites, eventIcons, playerCards};
      for (int i = 0; i < lists.length; i++) {
         if (lists[i] != null) {
            for (int j = 0; j < lists[i].length; j++) {
               if (lists[i][j] != null) {
                  lists[i][j].update(dt);
               }
            }
         }
      }
   }


   // Floating texts in the order they were added. Each entry is {text, font, {fontId, x, y,
   // lifeMs, delayMs, rgb, effect, anchor}}; rgb and effect are kept but not drawn.
   private static Vector textSlots = new Vector(8);


   /**
    * Queues a text. A lifeMs of -1 keeps it until clearTextSlots; it is not drawn before delayMs
    * has passed.
    */
   public static final void addText(String text, int one, Font font, int fontId, int x, int y, int lifeMs, int delayMs, int rgb, int effect, int anchor) {
      textSlots.addElement(new Object[] {text, font, new int[] {fontId, x, y, lifeMs, delayMs, rgb, effect, anchor}});
   }


   public static final void clearTextSlots() {
      textSlots.removeAllElements();
   }


   // Counts the delays down, then the finite lives, and drops a text whose life is over.
   public static final void updateTexts(long dt) {
      for (int i = textSlots.size() - 1; i >= 0; i--) {
         int[] textParams = (int[]) ((Object[]) textSlots.elementAt(i))[2];
         // time left over after the delay
         long afterDelay = dt - textParams[4];
         textParams[4] = afterDelay < 0L ? (int) -afterDelay : 0;
         if (afterDelay > 0L && textParams[3] != -1) {
            textParams[3] -= afterDelay;
            if (textParams[3] <= 0) {
               textSlots.removeElementAt(i);
            }
         }
      }
   }


   public static final void drawTexts(Graphics g) {
      for (int i = 0; i < textSlots.size(); i++) {
         Object[] textEntry = (Object[]) textSlots.elementAt(i);
         int[] textParams = (int[]) textEntry[2];
         if (textParams[4] == 0) {
            g.setClip(0, 0, 240, 320);
            drawText(g, textParams[0], (Font) textEntry[1], (String) textEntry[0], textParams[1], textParams[2], textParams[7]);
         }
      }
   }


   // Sets the round score in percent.
   public static final void setRoundScore(int scorePercent) {
      roundScore = scorePercent;
   }


   /**
    * Scrolls an open scrollable text list while UP/2 or DOWN/8 is held. scrollSpeed is the scroll
    * speed, as in the menu text: 1 px more each tick up to 12, back to 0 when no key is held.
    */
   public static final void scrollTextList(long heldKeys) {
      if (textListMode != 2) {
         return;
      }
      if ((heldKeys & 262148L) != 0L) {
         if (scrollSpeed > 0) {
            scrollSpeed = 0;
         }
         if (scrollSpeed > -12) {
            --scrollSpeed;
         }
      } else if ((heldKeys & 524544L) != 0L) {
         if (scrollSpeed < 0) {
            scrollSpeed = 0;
         }
         if (scrollSpeed < 12) {
            ++scrollSpeed;
         }
      } else {
         scrollSpeed = 0;
      }
      scrollY += scrollSpeed;
      // textFullHeight is the full text height and textListHeight the visible one.
      if (scrollY > textFullHeight - textListHeight) {
         scrollY = textFullHeight - textListHeight;
      }
      if (scrollY < 0) {
         scrollY = 0;
      }
   }


   // Closes the text list.
   public static final void clearTextList() {
      textListMode = 0;
      bannerShown = false;
   }


   // Whether the record the replay reads (table recordTable, entry recordEntry) exists.
   public final boolean hasPlayerData() {
      return gameData.getEntryCount(recordTable) > recordEntry;
   }


   // saveAndCommit has no throws clause, so a failed write is ignored as in leaveGame.
   public final void commitStorage() {
      try {
         gameData.saveData();
      } catch (Exception e) {
      }
   }


   /**
    * Reloads, for the replay, any image paintReplay needs that is still missing. Each load is tried
    * on its own, so one missing image does not stop the others.
    */
   public final void loadImages() {
      try {
         if (backdrops[selectedBoard] == null) {
            backdrops[selectedBoard] = ResourceLoader.loadImage(64 + stageOrder[selectedBoard]);
         }
      } catch (Exception e) {}
      try {
         if (glowImage == null) {
            glowImage = ResourceLoader.loadImage(54);
         }
      } catch (Exception e) {}
      try {
         if (symbolSheet == null) {
            symbolSheet = ResourceLoader.loadImage(84);
         }
      } catch (Exception e) {}
      try {
         if (badgeStrip == null) {
            badgeStrip = ResourceLoader.loadImage(143);
         }
      } catch (Exception e) {}
      try {
         loadSheet();
      } catch (Exception e) {}
      for (int k = 0; k < 15; k++) {
         try {
            if (frameImages[k] == null) {
               frameImages[k] = ResourceLoader.loadImage(145 + k);
            }
         } catch (Exception e) {}
      }
   }


   // Ends a menu frame: the back buffer is left with the full-screen clip for whatever draws next.
   public final void finishFrame() {
      backBuffer.setClip(0, 0, 240, 320);
   }


   // After a reset-all, re-applies the cleared pass count, so the sparkle density it drives drops too.
   public final void applyPassCount() {
      ResourceLoader.setSparkleDensity(achievements[13]);
   }


   /**
    * Final results with one player. Steps 0-8 are this player's own: set-up, the trophies this game
    * raised, then one card per event with its bar and icon. From step 9 on (host and judge,
    * balloons, action loop, name entry, end) it is the several-player sequence of updateFinalResults,
    * run for this player.
    */
   public final void updateSoloResults(long dt, int page, long held, long pressed) {
      if (resultsStep > 8) {
         updateFinalResults(dt, page, held, pressed);
         return;
      }
      sparkTimer += dt;
      switch (resultsStep) {
         case 0:
            finishSoloGame(page);
            // updateFinalResults reads the result of activePlayer and names rankTable[0][0].
            activePlayer = currentPlayer;
            rankScores();
            applyPalette(colorChoice[currentPlayer]);
            screens[3] = new Sprite(0, 320, 0, 260, 600, 0, 20);
            addText(getString(441) + separator + pressKeyText, 1, labelFont, textFontId, 120, 160 - (getFontHeight() >> 1), -1, 1000, 0x00FFFF00, 2, 0x11);
            hasHighScore = bestScores[currentPlayer][0] / 4 >= 98;
            resultsStep = 1;
            return;
         case 1:
            if (!pauseActive && (pressed & 0x100020) > 0 && (pressed & 1) <= 0) {
               clearTextSlots();
               trophyIndex = -1;
               resultsStep = 2;
            }
            return;
         // Show the next trophy raised in this game; trophyIndex is its index, trophyLevel its level.
         case 2:
            for (int i = trophyIndex + 1; i < achievementLevels.length; i++) {
               if (achievementLevels[i] > achievementLevelsCopy[i]) {
                  trophyIndex = i;
                  trophyLevel = achievementLevels[i];
                  // shown once: the copy now holds the level
                  achievementLevelsCopy[i] = trophyLevel;
                  screens[7] = new Sprite(120, 320 + trophyImages[trophyLevel].getHeight(), 120, 160, 600, 0, 3);
                  addText(getString(349), 1, labelFont, textFontId, 120, 26, -1, 0, 0x00FFFF00, 1, 0x11);
                  resultsStep = 3;
                  return;
               }
            }
            resultsStep = 5;
            return;
         case 3:
            if (!pauseActive && (pressed & 0x100020) > 0) {
               if (screens[7].state < 2) {
                  screens[7].finish();
                  return;
               }
               clearTextSlots();
               screens[7].moveOut(300, 0);
               resultsStep = 4;
            }
            return;
         case 4:
            if (screens[7].state == 5) {
               screens[7] = null;
               resultsStep = 2;
            }
            return;
         // One card per event, 57 px apart around x 120 (16, 73, 129, 186), with its icon below.
         case 5:
            for (int i = 1; i < 5; i++) {
               int x = 120 + (2 * i - 5) * 57 / 2 - 19;
               playerCards[i] = new Sprite(i > 2 ? 240 + 38 : -38, 21, x, 21, 700, i * 250, 20);
               eventIcons[i - 1] = new Sprite(x + 19, 320 + cardHeight, x + 19, 21 + 82 + getFontHeight() + 10, 600, i * 250 + 600, 36);
            }
            resultsStep = 6;
            return;
         // Grow each bar to the event score (0..100 -> 0..100000) once its card has arrived.
         case 6: {
            int done = 0;
            for (int i = 1; i < 5; i++) {
               if (playerCards[i].state == 2) {
                  progress[i] += 25 * dt;
                  if (progress[i] >= bestScores[currentPlayer][i] * 1000) {
                     progress[i] = bestScores[currentPlayer][i] * 1000;
                     done++;
                  }
               }
            }
            if (done == 4) {
               pauseFor(200);
               resultsStep = 7;
            } else if (!pauseActive && (pressed & 0x100020) > 0) {
               pauseFor(0);
               resultsStep = 7;
            }
            return;
         }
         // Snap everything and show each event's percent and the total with its time.
         case 7:
            if (pauseActive && (pressed & 0x100020) <= 0) {
               return;
            }
            clearTextSlots();
            for (int i = 1; i < 5; i++) {
               progress[i] = bestScores[currentPlayer][i] * 1000;
               playerCards[i].finish();
               eventIcons[i - 1].finish();
               addText("" + bestScores[currentPlayer][i] + "%", 1, labelFont, textFontId, playerCards[i].x + 19, playerCards[i].y + 82 + 3 + 8, -1, 0, 0x00FFFF00, 1, 0x11);
            }
            addText(getString(371) + " " + ResourceLoader.percentOf(bestScores[currentPlayer][0]) + "%" + separator + "(" + formatTime(bestTimes[currentPlayer][0]) + ")", 1, labelFont, textFontId, 120, 150, -1, 0, 0x00FFFF00, 2, 0x11);
            resultsStep = 8;
            return;
         // As updateFinalResults step 8: the cards leave, the host and the judge come in.
         case 8:
            if (!pauseActive && (pressed & 0x100020) > 0) {
               clearTextSlots();
               for (int i = 1; i < 5; i++) {
                  playerCards[i].moveOut(250, 0);
                  eventIcons[i - 1].moveOut(250, 0);
               }
               screens[5] = new Sprite(240, groundY + 40, 240 - hostImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 700, 36);
               screens[4] = new Sprite(-animFrames[bandIndex][judgeActorIndex / 3].getWidth(), groundY + 40, -animFrames[bandIndex][judgeActorIndex / 3].getWidth() / 4, groundY, 700, 300, 36);
               resultsStep = 9;
               pauseFor(2000);
            }
            return;
         default:
            break;
      }
   }
}
