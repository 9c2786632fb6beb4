import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int counter;
    public int nameX;
    public int nameY;
    protected boolean active = true;
    boolean extraMode;
    /**
     * These are 2 to the powers 0 through 25.
     */
    private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * The first twelve are the standard keypad codes for 0 to 9, * and #.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};
    private int[] pixelBuffer;
    public int menuIndex;
    protected int subState;
    boolean dirty;
    private int[] colorBuffer;
    private int timer;
    public int screenId;
    public int[] columnHeights;
    private static boolean countdownActive;
    private static boolean hintsEnabled;
    private static boolean[] hintPending = {false, false, false, false};
    private static Tween[] tweens;
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int topPlayer;
    private static int[][] playerStats = new int[4][2];
    private static Image badgeImage;
    private static int badgeWidth;
    private static int badgeHeight;
    private static int[] badgeX = new int[3];
    private static int[] badgeY = new int[3];
    private static int[][] playerBadges = new int[4][3];
    private static int difficulty = 1;
    private static int bonusValue;
    private static int stageValue;
    private static int stage;
    private static int stageTimer;
    private static int bonusTarget;
    private static Font font;
    /**
     * -1 sets all 24 color bits, which setColor draws as white.
     */
    private static int textColor = -1;
    private static int slotMode;
    private static boolean continuing = false;
    private static int boardIndex = 0;
    private static int timeLimit;
    public static int roundScore;
    private static int elapsed;
    private static int penalty = 0;
    private static int hits;
    private static int misses;
    private static boolean roundOver = false;
    private static int phase = 0;
    private static boolean inputDone;
    private static int inputIndex;
    private static boolean paused = false;
    private static final int[] levelTimes = new int[5];
    private static boolean revealing;
    private static long clock;
    private static int introTimer = 0;
    private static boolean hintShown = false;
    private static boolean overlayActive;
    private static Image[] boardImages = new Image[4];
    private static int boardWidth;
    private static int boardHeight;
    private static int boardX = 16;
    private static int boardY = 96;
    private static int[] levelScores = new int[5];
    private static boolean[] levelDone = new boolean[5];
    private static Image[] hostImages = new Image[3];
    private static int hostY = 295;
    private static int hostFrame;
    private static String playerSuffix;
    public static int[][] results = new int[4][5];
    public static int[][] resultTimes = new int[4][5];
    private static int[] selectedColors = new int[4];
    private static int[][] grades = new int[4][4];
    private static boolean[] passed = new boolean[4];
    private static int[] achievements = new int[14];
    private static int[] previousAchievements = new int[14];
    private static int[] trophies = new int[11];
    private static Image previewFrame;
    private static int[] colors = new int[10];
    private static AnimatedSprite arrows;
    private static boolean previewLocked = false;
    private static int colorIndex = 0;
    private static int slotSource;
    private static Image slotThreeImage;
    private static Image slotOneImage;
    private static AnimatedSprite cursor;
    private static int[] demoSlots = new int[12];
    private static int[] playerSlots = new int[12];
    private static boolean slotActive;
    private static int slotStep;
    private static int[] slotX = new int[4];
    private static int[] slotY = new int[4];
    private static int round;
    private static int revealState = 0;
    private static int activeColumn;
    private static Image tileStrip;
    private static int tileWidth;
    private static int tileHeight;
    private static Image blankTile;
    private static Image reelFrame;
    private static Image reelPanel;
    private static int reelHeight;
    private static int[] reelX = new int[4];
    private static int[] cellX = new int[8];
    private static int[] cellY = new int[8];
    private static int blankX;
    private static int blankY;
    private static int[] reelOffsets = new int[4];
    private static boolean showReelCursor;
    private static int[] reelTop = new int[4];
    private static int[] reelBottom = new int[4];
    private static int[][] answers = new int[4][5];
    private static int[][] targets = new int[4][5];
    private static int[][] reelSymbols = new int[4][4];
    private static boolean showAll;
    private static boolean markMissing;
    private static int entryIndex;
    private static String entryPrompt;
    private static String entryTitle;
    private static String entryText = "";
    private static String entryCaption;
    private static boolean entryDone;

    /**
     * Draws the color swatch of the current player between two arrows.
     */
    private static void drawPreview(Graphics g) {
        // While the preview is locked, it waits until its tween has arrived.
        if (tweens[9] != null && (!previewLocked || tweens[9].arrived)) {
            int top = tweens[9].y;
            g.setClip(0, 0, 240, 320);
            // -1 means no color chosen yet, so the swatch under the cursor is shown marked with
            // "?".
            if (selectedColors[currentPlayer] == -1) {
                g.setColor(colors[colorIndex]);
                // The 42-pixel swatch sits 4 pixels inside the frame; the arrows are centred on
                // top + 26.
                g.fillRect(100, top + 2 + 2, 42, 42);
                drawText(g, textColor, font, "?", 120, top + 26 - (getFontHeight() >> 1), 17);
            } else {
                g.setColor(colors[selectedColors[currentPlayer]]);
                g.fillRect(100, top + 2 + 2, 42, 42);
            }
            g.drawImage(previewFrame, 94, top, 20);
            int halfHeight = arrows.getFrameHeight() >> 1;
            arrows.setFrame(1);
            arrows.drawAt(g, 147, top + 26 - halfHeight);
            arrows.setFrame(3);
            arrows.drawAt(g, 93 - arrows.getFrameWidth(), top + 26 - halfHeight);
        }
    }

    public static final void drawBoard(Graphics g, int frame) {
        g.setClip(boardX, boardY, boardWidth, boardHeight);
        drawGauge(g, currentPlayer, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);
        boolean[] disableshadow = new boolean[4];
        for (int k = 0; k < 4; k++) {
            disableshadow[k] = false;
            int answer = answers[k][round];
            int target = targets[k][round];
            if (round < 4 && (k != activeColumn && phase == 3 || phase > 3 || showAll || revealing || revealState != 0) && revealState != 2) {
                // The tile strip is a grid. The column k clip offset picks the strip column, and
                // the row picks the symbol: targets use the odd rows (2 * target + 1) and answers
                // the even rows (2 * answer). For example, target 2 with tileHeight 30 shifts the
                // strip up 150 pixels.
                int frameOffset = tileHeight * (target * 2 + 1);
                int cellLeft = cellX[targets[0][round]];
                int cellTop = cellY[targets[k][round]];
                g.setClip(Math.max(boardX + cellLeft, boardX) + k * tileWidth, boardY + cellTop, tileWidth, tileHeight);
                g.drawImage(tileStrip, boardX + cellLeft, boardY + cellTop - frameOffset, 20);
            }
            boolean finished = phase > 3;
            // answers blink while being revealed, and stay once the round is over
            if ((revealing || finished) && (clock % 500L / 250L == 0L || finished)) {
                if (answers[k][round] >= 0) {
                    int cellLeft;
                    int cellTop;
                    if (round < 4) {
                        if (answers[k][round] >= 0) {
                            cellLeft = cellX[answers[k][round]];
                            cellTop = cellY[answers[k][round]];
                        } else {
                            cellLeft = cellX[targets[0][0]];
                            cellTop = cellY[targets[k][0]];
                        }
                    } else {
                        cellLeft = cellX[answers[0][round]];
                        cellTop = cellY[answers[k][round]];
                    }
                    int frameOffset = tileHeight * (answer * 2);
                    g.setClip(Math.max(boardX + cellLeft, boardX) + k * tileWidth, boardY + cellTop, tileWidth, tileHeight);
                    g.drawImage(tileStrip, boardX + cellLeft, boardY + cellTop - frameOffset, 20);
                } else if (revealState == 0 || revealState == 2 && markMissing || finished) {
                    disableshadow[k] = true;
                }
            }
        }
        // The board is drawn after the tiles, so it covers them except where the board image is
        // transparent.
        g.setClip(boardX, boardY, boardWidth, boardHeight);
        g.drawImage(boardImages[boardIndex], 16, 96, 20);
        for (int k = 0; k < 4; k++) {
            if (disableshadow[k]) {
                g.setClip(boardX + blankX + k * tileWidth, boardY + blankY, tileWidth, tileHeight);
                g.drawImage(blankTile, boardX + blankX, boardY + blankY, 20);
            }
        }
        drawTiles(g, currentPlayer, false, 0);
        drawModule(g, currentPlayer, 0);
        if (phase == 6 && continuing) {
            drawMarker(g, frame);
        }
        if (phase == 4 && continuing) {
            return;
        }
        if (overlayActive) {
            return;
        }
        // The reel panel belongs to phases 2 to 4 only. The early returns above keep it hidden
        // while continuing in phase 4 or while an overlay is up.
        if (phase < 5 && phase >= 2) {
            int top = tweens[10].y;
            g.setClip(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            g.drawImage(reelPanel, 120, top, 17);
            g.setClip(0, top + 6, 240, 39);
            int frameX = tweens[10].x - 82 + 9;
            for (int k = 0; k < 4; k++) {
                // Reel offsets are kept in thousandths of a pixel: 12500 draws at 12.
                int frameY = reelOffsets[k] / 1000 + top + 6;
                g.drawImage(reelFrame, frameX, frameY, 20);
                // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT, so the same frame is drawn once
                // below and once above the scroll position.
                g.drawImage(reelFrame, frameX, frameY, 36);
                frameX += 37;
            }
            for (int k = 0; k < 4; k++) {
                int stripX = k * tileWidth;
                int offset = reelOffsets[k] / 1000;
                if (round < 4) {
                    // Subtraction binds tighter than the shift, so this is (39 - tileHeight) / 2,
                    // the margin that centres a tile in the 39-pixel reel window. With tileHeight
                    // 27 the margin is 6, so the upper symbol starts at offset - 33 and the lower
                    // one at offset + 6.
                    int upperY = offset - tileHeight - (39 - tileHeight >> 1);
                    int upperFrame = tileHeight * (reelSymbols[k][reelTop[k]] * 2);
                    g.setClip(0, top + 6, 240, reelHeight);
                    // setClip then clipRect intersects the reel window with this one tile cell, so
                    // a scrolling symbol never spills outside either.
                    g.clipRect(reelX[k], upperY + top + 6, 36, tileHeight);
                    g.drawImage(tileStrip, reelX[k] - stripX, upperY + top + 6 - upperFrame, 20);
                    int lowerY = offset + (39 - tileHeight >> 1);
                    int lowerFrame = tileHeight * (reelSymbols[k][reelBottom[k]] * 2);
                    g.setClip(0, top + 6, 240, reelHeight);
                    g.clipRect(reelX[k], lowerY + top + 6, 36, tileHeight);
                    g.drawImage(tileStrip, reelX[k] - stripX, lowerY + top + 6 - lowerFrame, 20);
                } else {
                    // In the last round a symbol of -1 shows the blank tile rather than a strip
                    // frame.
                    if (reelSymbols[k][reelTop[k]] == -1) {
                        int upperY = offset - tileHeight - (39 - tileHeight >> 1);
                        g.setClip(0, top + 6, 240, reelHeight);
                        g.clipRect(reelX[k], upperY + top + 6, 36, tileHeight);
                        g.drawImage(blankTile, reelX[k] - stripX, upperY + top + 6, 20);
                    } else {
                        int upperY = offset - tileHeight - (39 - tileHeight >> 1);
                        int upperFrame = tileHeight * (reelSymbols[k][reelTop[k]] * 2);
                        g.setClip(0, top + 6, 240, reelHeight);
                        g.clipRect(reelX[k], upperY + top + 6, 36, tileHeight);
                        g.drawImage(tileStrip, reelX[k] - stripX, upperY + top + 6 - upperFrame, 20);
                    }
                    if (reelSymbols[k][reelBottom[k]] == -1) {
                        int lowerY = offset + (39 - tileHeight >> 1);
                        g.setClip(0, top + 6, 240, reelHeight);
                        g.clipRect(reelX[k], lowerY + top + 6, 36, tileHeight);
                        g.drawImage(blankTile, reelX[k] - stripX, lowerY + top + 6, 20);
                    } else {
                        int lowerY = offset + (39 - tileHeight >> 1);
                        int lowerFrame = tileHeight * (reelSymbols[k][reelBottom[k]] * 2);
                        g.setClip(0, top + 6, 240, reelHeight);
                        g.clipRect(reelX[k], lowerY + top + 6, 36, tileHeight);
                        g.drawImage(tileStrip, reelX[k] - stripX, lowerY + top + 6 - lowerFrame, 20);
                    }
                }
            }
            if (showReelCursor || revealState > 0) {
                int arrowWidth = arrows.getFrameWidth();
                arrows.setFrame(0);
                g.setClip(0, 0, 240, 320);
                for (int k = 0; k < 4; k++) {
                    // The cursor arrow marks only the active column, except in round 4, where
                    // every column gets one. The 18 centres it on the 36-pixel reel.
                    if (k == activeColumn || round == 4) {
                        arrows.drawAt(g, reelX[k] - (arrowWidth >> 1) + 18, top + 61 - 6 + 0 - 7);
                    }
                }
            }
            return;
        }
    }

    public static final void drawSlot(Graphics g, int frame) {
        // slotSource 0 replays the demo sequence; any other value uses the player's own.
        int slot = playerSlots[slotStep];
        if (slotSource == 0) {
            slot = demoSlots[slotStep];
        }
        drawGauge(g, currentPlayer, false);
        drawScene(g, currentPlayer, slotActive, slot);
        if (phase == 6 && continuing) {
            drawMarker(g, frame);
        }
        if (phase == 4 && continuing) {
            return;
        }
        if (overlayActive) {
            return;
        }
        if (phase < 5 && phase >= 2) {
            if (slotActive) {
                int halfFrameHeight = arrows.getFrameHeight() >> 1;
                int halfFrameWidth = arrows.getFrameWidth() >> 1;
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
                arrows.setFrame(arrowFrame);
                arrows.drawAt(g, boardX + (boardWidth >> 1) - halfFrameWidth + dx, boardY + (boardHeight >> 1) - halfFrameHeight + dy);
            }
            return;
        }
    }

    public static final void drawScene(Graphics g, int player, boolean highlighted, int slot) {
        // Highlighted slot 0 lifts the icons, tiles and badges by 3 pixels and draws the board
        // raised by half its height.
        if (highlighted && slot == 0) {
            drawSlotIcons(g, player, -3);
            g.setClip(boardX, boardY, boardWidth, boardHeight);
            g.drawImage(boardImages[boardIndex], boardX, boardY - (boardImages[boardIndex].getHeight() >> 1), 20);
            drawTiles(g, player, false, -3);
            drawModule(g, player, -3);
            return;
        }
        if (highlighted) {
            drawSlotIcons(g, player, 0);
            g.setClip(boardX, boardY, boardWidth, boardHeight);
            g.drawImage(boardImages[boardIndex], boardX, boardY, 20);
            // In slot mode 3 with player input, the slot comes from the player's sequence, not the
            // caller's value.
            if (slotSource == 1 && slotMode == 3) {
                slot = playerSlots[slotStep];
            }
            g.setClip(0, 0, 240, 320);
            switch (slot) {
                case 1:
                    if (slotMode == 3) {
                        // Anchor 6 is VCENTER|LEFT, and 10 below is VCENTER|RIGHT.
                        g.drawImage(slotOneImage, boardX + slotX[1], boardY + slotY[1], 6);
                    }
                    break;
                case 2:
                    cursor.draw(g);
                    break;
                case 3:
                    g.drawImage(slotThreeImage, boardX + slotX[3], boardY + slotY[3], 10);
                    break;
                default:
                    break;
            }
            drawTiles(g, player, false, 0);
            drawModule(g, player, 0);
            return;
        }
        drawSlotIcons(g, player, 0);
        g.setClip(boardX, boardY, boardWidth, boardHeight);
        g.drawImage(boardImages[boardIndex], boardX, boardY, 20);
        drawTiles(g, player, false, 0);
        drawModule(g, player, 0);
    }

    /**
     * Draws the badges a player has earned; a badge value picks its frame in the strip.
     */
    public static final void drawModule(Graphics g, int player, int offsetY) {
        for (int slot = 0; slot < 3; slot++) {
            if (playerBadges[player][slot] > 0) {
                g.setClip(boardX + badgeX[slot], boardY + badgeY[slot] + offsetY, badgeWidth, badgeHeight);
                // A badge value v shows strip frame v - 1, so the strip is shifted left by (v - 1)
                // * badgeWidth inside the clip. For example, v = 3 with width 20 shifts it 40
                // pixels. A value of 0 means no badge.
                g.drawImage(badgeImage, boardX + badgeX[slot] - (playerBadges[player][slot] - 1) * badgeWidth, boardY + badgeY[slot] + offsetY, 20);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void startLevel(int level) {
        stage = 0;
        stageValue = GameRecord.valueAt(stage);
        stageTimer = 5000;
        difficulty = 0;
        countdownActive = false;
        clearTextList();
        paused = false;
        clearTextSlots();
        // After masking, level must be 0 to 4 to index the five-entry level arrays.
        levelScores[level & 0xfff] = 0;
        levelDone[level & 0xfff] = false;
        tweens[3] = new Tween(0, 320, 0, 260, 600, 0, 20);
        // levelTimes is scaled by 1000, e.g. 45 becomes 45000.
        timeLimit = levelTimes[level & 0xfff] * 1000;
        hits = 0;
        misses = 0;
        roundOver = false;
        roundScore = 0;
        penalty = 0;
        elapsed = 0;
        overlayActive = true;
        // readResponse clears the pending flag, so a level's hint shows at most once, and only for
        // player 0. When hints are enabled, level must be 1 to 4, since it indexes hintPending at
        // level - 1.
        if (readResponse(level)) {
            hintPending[(level & 0xfff) - 1] = false;
            showTextList(getString(310 + (level & 0xfff)), 16, 160, 0);
            hintShown = true;
            phase = 1;
        } else {
            hintShown = false;
            introTimer = 0;
            // The host slides in from the right edge until three quarters of its image is on
            // screen. hostFrame / 3 indexes three images, so hostFrame must stay within 0 to 8.
            tweens[5] = new Tween(240, hostY + 40, 240 - hostImages[hostFrame / 3].getWidth() * 3 / 4, hostY, 700, 500, 36);
            phase = 2;
        }
        // A continued game keeps the badges already earned.
        if (!continuing) {
            for (int slot = 0; slot < 3; slot++) {
                for (int player = 0; player < 4; player++) {
                    playerBadges[player][slot] = 0;
                }
            }
        }
    }

    /**
     * Returns whether the hint of the level is still to be shown, and marks it as shown.
     */
    public static final boolean readResponse(int level) {
        if (hintsEnabled && hintPending[(level & 0xfff) - 1] && currentPlayer == 0) {
            hintPending[(level & 0xfff) - 1] = false;
            return true;
        }
        return false;
    }

    public final void finishLevel(int level) {
        entryIndex = 0;
        entryText = "";
        entryDone = false;
        entryPrompt = getString(420);
        entryTitle = getString(375) + " " + (currentPlayer + 1) + playerSuffix + getString(421);
        entryCaption = entryTitle;
        inputDone = false;
        inputIndex = 0;
        cursor.startSequence(0);
        cursor.setPosition(boardX + slotX[2], boardY + slotX[2]);
        hostFrame = 3;
        clearTextList();
        paused = false;
        overlayActive = true;
        for (int i = 0; i < 5; i++) {
            levelScores[i] = 0;
            levelDone[i] = false;
        }
        clearTextSlots();
        // Integer division: 320 passes (80) and 319 fails (79).
        if (results[currentPlayer][0] / 4 >= 80) {
            passed[currentPlayer] = true;
        } else {
            passed[currentPlayer] = false;
        }
        // Category 0 has no grade, so categories 1 to 4 fill grade slots 0 to 3. The thresholds
        // 98, 90 and 80 give grades 3, 2 and 1.
        for (int i = 1; i < 5; i++) {
            if (results[currentPlayer][i] >= 98) {
                grades[currentPlayer][i - 1] = 3;
            } else if (results[currentPlayer][i] >= 90) {
                grades[currentPlayer][i - 1] = 2;
            } else if (results[currentPlayer][i] >= 80) {
                grades[currentPlayer][i - 1] = 1;
            } else {
                grades[currentPlayer][i - 1] = 0;
            }
        }
        // This achievement advances at most one step per call, and only on the board matching its
        // current step (board 0, then 1, then 2). At 3 it stays.
        switch (achievements[12]) {
            case 0:
                if (boardIndex == 0 && results[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 1;
                }
                break;
            case 1:
                if (boardIndex == 1 && results[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 2;
                }
                break;
            case 2:
                if (boardIndex == 2 && results[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 3;
                }
                break;
            default:
                break;
        }
        if (results[currentPlayer][0] / 4 >= 80) {
            achievements[13]++;
        }
        // The snapshot is taken after this call's updates, so it already includes them.
        for (int i = 0; i < achievements.length; i++) {
            previousAchievements[i] = achievements[i];
        }
        // Trophies only ever rise. Each case tests the higher thresholds in ascending order, so
        // the highest one met wins, and a trophy already at 3 falls to default unchanged.
        for (int i = 1; i <= 4; i++) {
            int slot = i;
            switch (trophies[slot - 1]) {
                case 0:
                    if (results[currentPlayer][i] >= 80) {
                        trophies[slot - 1] = 1;
                    }
                    if (results[currentPlayer][i] >= 90) {
                        trophies[slot - 1] = 2;
                    }
                    if (results[currentPlayer][i] >= 98) {
                        trophies[slot - 1] = 3;
                    }
                    break;
                case 1:
                    if (results[currentPlayer][i] >= 90) {
                        trophies[slot - 1] = 2;
                    }
                    if (results[currentPlayer][i] >= 98) {
                        trophies[slot - 1] = 3;
                    }
                    break;
                case 2:
                    if (results[currentPlayer][i] >= 98) {
                        trophies[slot - 1] = 3;
                    }
                    break;
                default:
                    break;
            }
        }
        // Board trophies sit at indices 4 to 7, one per board index.
        for (int i = 0; i < 4; i++) {
            if (boardIndex == i && results[currentPlayer][0] / 4 >= 80) {
                trophies[4 + i] = 3;
            }
        }
        // Win-count trophies at 10, 50 and 100 passes use indices 8, 9 and 10.
        if (achievements[13] >= 10) {
            trophies[8] = 3;
        }
        if (achievements[13] >= 50) {
            trophies[9] = 3;
        }
        if (achievements[13] >= 100) {
            trophies[10] = 3;
        }
        GameRecord.setWinCount(achievements[13]);
    }

    public final void finishGame(int level) {
        entryIndex = 0;
        entryText = "";
        entryDone = false;
        entryPrompt = getString(420);
        entryCaption = entryTitle;
        inputDone = false;
        inputIndex = 0;
        cursor.startSequence(0);
        cursor.setPosition(boardX + slotX[2], boardY + slotX[2]);
        hostFrame = 3;
        clearTextList();
        paused = false;
        overlayActive = true;
        for (int i = 0; i < 5; i++) {
            levelScores[i] = 0;
            levelDone[i] = false;
        }
        clearTextSlots();
        topPlayer = getTopPlayer(0);
        updateRanking();
        for (int player = 0; player < playerCount; player++) {
            if (results[player][0] / 4 >= 80) {
                passed[player] = true;
            } else {
                passed[player] = false;
            }
        }
        for (int player = 0; player < playerCount; player++) {
            for (int i = 1; i < 5; i++) {
                if (results[player][i] >= 98) {
                    grades[player][i - 1] = 3;
                } else if (results[player][i] >= 90) {
                    grades[player][i - 1] = 2;
                } else if (results[player][i] >= 80) {
                    grades[player][i - 1] = 1;
                } else {
                    grades[player][i - 1] = 0;
                }
            }
        }
        GameRecord.setWinCount(achievements[13]);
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
            combined[player] = results[player][category] * 100000 + resultTimes[player][category];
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
}
