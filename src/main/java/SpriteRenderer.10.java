import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public ResourceLoader gameData;
    private InputStream[] streams;
    private Player[] players;
    int pageIndex;
    private int cachedIndex;
    public int screenId;
    public int cursorX;
    public int cursorY;
    public int[] animFrames2;
    public int[] extraValues;
    public int combo;
    public int comboCount;
    private int ammoCount3;
    int offsetY;
    protected int state2;
    protected boolean active = true;
    private Image backBuffer2;
    private static boolean hasSave;
    private static int[][] cellValues = new int[4][4];
    private static boolean loadDone;
    private static Sprite[] screens;
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int[][] comboTable = new int[4][2];
    private static int bannerPhase;
    private static int[][] hitCounts = new int[4][3];
    private static int[] laneSpeeds = new int[4];
    private static int difficulty = 1;
    private static int coinWidth;
    private static int coinHeight;
    private static int angleValue;
    private static int gaugeValue;
    private static int hintCost;
    private static int bulletCount;
    private static int hitCount = 0;
    private static int addChainStep = 0;
    private static int stageIndex;
    private static int lastResult;
    private static Image bgImage2;
    private static int tileWidth;
    private static int cardHeight;
    private static Font labelFont;
    private static int highlightIndex = -1;
    private static int lastIndex = -1;
    private static int phase;
    private static boolean cpuPlayer = false;
    private static int selectedSlot = 0;
    private static boolean cleared = false;
    private static final int[] enemySpeeds = new int[5];
    private static boolean paused2;
    private static long pausedAccum;
    private static long pauseEnd;
    private static Image backgroundImage2;
    private static Image bannerImage;
    private Sprite[] anchorPoints;
    private static int areaX = 16;
    private static int areaY = 96;
    private static Sprite[] bulletActors;
    private static Sprite[] rankPanels;
    private static String separator;
    private static String playerName;
    public static int[][] bestScores = new int[4][5];
    public static int[][] bestTimes = new int[4][5];
    private static Vector[] eventQueueA = new Vector[4];
    private static Vector[] slotX = new Vector[4];
    private static Vector[] slotY = new Vector[4];
    private static Vector[] eventQueueD = new Vector[4];
    private static Vector[] eventQueueE = new Vector[4];
    private static Vector[] barSegmentIds = new Vector[4];
    private static Vector[] barSegmentSizes = new Vector[4];
    private static int[] ammoCount = new int[4];
    private static int[] barColorIndex = new int[4];
    private static int[] barAlignment = new int[4];
    private static int[] barOffset = new int[4];
    private static int[] barLength = new int[4];
    private static int[][] channelEnvelope = new int[4][4];
    private static int[][] channelEffect = new int[4][4];
    private static boolean[] channelActive = new boolean[4];
    private static int roundCount;
    private static int roundCount2;
    private static int[] frameSequence = new int[25];
    private static AnimatedSprite cursor;
    private static int focusX;
    private static int focusY;
    private static int fallSpeed = 30;
    private static int jumpTimer;
    private static int landingTimer;
    private static int[] edgeX = new int[11];
    private static int[] bossPathX = new int[12];
    private static int[] bossPathY = new int[12];
    private static int activeHits;
    private static int lastCollision = 0;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int blinkStep = 0;
    private static int actionCount;
    private static int budget;
    private static int ammoTimer;
    private static int ammoMax;
    private static int barDelta;
    private static int flagD;
    private static int angleBase;
    private static int[] barColors = new int[10];
    private static int[] gradientColors = new int[9];
    private static int[] scoreSteps = new int[9];
    private static int[] barFills = new int[5];
    private static int frameIndex = 4;
    private static int frameOffset;
    private static int menuPage;
    private static boolean debugMode = false;
    private static int choiceCount;
    private static AnimatedSprite cursorSprite;
    private static int chainLength;
    private static int[] answers = new int[12];
    private static int[] chainY = new int[12];
    private static boolean chainDone;
    private static int chainPos;
    private static int chainStep;
    private static boolean answered;
    private static int[] hitboxX = new int[4];
    private static int boardRow;
    private static boolean advancePending;
    private static int boardCol = 0;
    private static int boardFill;
    private static int boardWidth;
    private static int boardHeight = 0;
    private static int boardBottom;
    private static int[] columnX = new int[4];
    private static int[] bombX = new int[4];
    private static int bombCount;
    private static int bombTimer;
    private static int[] bombRadius = new int[4];
    private static int[] bombDamage = new int[4];
    private static int[] currentFrame = new int[4];
    private static int[][] cellTypes = new int[4][5];
    private static int[][] cellStates = new int[4][5];
    private static int[] columnScores = new int[5];
    private static boolean[] comboActive = new boolean[4];
    private static boolean timeUpShown;
    private static boolean finalShown;
    private static int cellX;
    private static int cellY;
    private static int menuOffsetY;
    private Image hintImage;

    /**
     * Ranks the seats by best score into comboTable, highest first; column 0 holds the seat and
     * column 1 the sort key.
     */
    public static final void rankScores() {
        int i = 0;
        for (i = 0; i < 4; i++) {
            if (i < playerCount) {
                comboTable[i][0] = i;
                // Packs score and time into one key so that score decides first and time breaks
                // ties, the higher time winning. Score 12 with time 3400 gives 1203400. Times must
                // stay below 100000 and scores below 21475 for the key to fit in an int.
                comboTable[i][1] = bestScores[i][0] * 100000 + bestTimes[i][0];
            } else {
                comboTable[i][0] = i;
                // Seats past playerCount get -1 so they rank last. The sort only covers the first
                // playerCount rows.
                comboTable[i][1] = -1;
            }

        }

        // bubble sort, highest value first
        boolean flag = false;
        int[] swap = new int[2];
        while (!flag) {
            for (int j = 0; j < playerCount - 1; j++)
                if (comboTable[j][1] < comboTable[j + 1][1]) {
                    swap[0] = comboTable[j][0];
                    swap[1] = comboTable[j][1];
                    comboTable[j][0] = comboTable[j + 1][0];
                    comboTable[j][1] = comboTable[j + 1][1];
                    comboTable[j + 1][0] = swap[0];
                    comboTable[j + 1][1] = swap[1];
                }

            // k counts adjacent pairs still out of order, and the sort repeats until there are
            // none. With one player k starts at 0, so the loop ends after one pass.
            int k = playerCount - 1;
            for (i = 0; i < playerCount - 1; i++)
                if (comboTable[i][1] >= comboTable[i + 1][1])
                    k--;

            if (k == 0)
                flag = true;
        }
    }

    /**
     * Resets per-round state and lays roundCount2 entries along the boss path.
     */
    public static final void setupRound() {
        focusX = 0;
        landingTimer = 0;
        roundCount = 0;
        lastCollision = 0;
        jumpTimer = 100;
        if (phase == 1) {
            focusY = 0;
            cursor.startSequence(focusY);
            blinkStep = 0;
        }
        fallSpeed = enemySpeeds[1];
        activeHits = roundCount2;
        for (int i = 0; i < 3; i++)
            hitCounts[currentPlayer][i] = 0;

        int y = 0;
        cursorPosX = bossPathX[0] + y;
        cursorPosY = bossPathY[0] + y;
        int total = 0;
        for (int k = 0; k < edgeX.length; k++) {
            // Edge k joins path points k and k+1, so the 12 points in bossPathX and bossPathY give
            // the 11 lengths in edgeX.
            edgeX[k] = (int) integerSqrt((bossPathX[k + 1] - bossPathX[k])
                    * (bossPathX[k + 1] - bossPathX[k])
                    + (bossPathY[k + 1] - bossPathY[k])
                    * (bossPathY[k + 1] - bossPathY[k]));
            total += edgeX[k];
        }

        // Rescales the lengths so they sum to about 100000, the range in which the distances from
        // frameSequence are read. Integer division loses a little: a total of 300 gives scale 333
        // and a sum of 99900. At least two distinct path points are needed, or total is 0.
        int scale = 100000 / total;
        for (int k = 0; k < edgeX.length; k++)
            edgeX[k] *= scale;

        // These sizes follow roundCount2, which cannot exceed 25 because frameSequence supplies
        // the distances.
        eventQueueA[currentPlayer].setSize(roundCount2);
        slotX[currentPlayer].setSize(roundCount2);
        slotY[currentPlayer].setSize(roundCount2);
        eventQueueD[currentPlayer].setSize(roundCount2);
        eventQueueE[currentPlayer].setSize(roundCount2);
        for (int n = 0; n < roundCount2; n++) {
            eventQueueA[currentPlayer].setElementAt(new Integer(frameSequence[n]), n);
            eventQueueD[currentPlayer].setElementAt(new Integer(4), n);
            eventQueueE[currentPlayer].setElementAt(new Integer(ResourceLoader.randomInt(3)), n);
        }

        // place each entry on the path segment its distance falls into
        for (int n = 0; n < roundCount2; n++) {
            int distance = 0;
            int segment = edgeX.length - 1;
            // The first segment whose running end passes the entry's distance is taken, so
            // zero-length segments are never chosen. An entry at or past the end falls back to the
            // last segment and is extrapolated along it.
            for (int s = 0; s < edgeX.length; s++) {
                distance += edgeX[s];
                if (((Integer) eventQueueA[currentPlayer].elementAt(n)).intValue() >= distance)
                    continue;
                segment = s;
                break;
            }

            // distance - edgeX[segment] is where the segment starts, so the offset into the
            // segment is scaled by its dx over its length. Start 2000, length 1000, distance 2500
            // and dx 40 give bossPathX[segment] + 20.
            slotX[currentPlayer].setElementAt(new Integer(
                    bossPathX[segment]
                            + (((Integer) eventQueueA[currentPlayer].elementAt(n)).intValue()
                            - distance + edgeX[segment])
                            * (bossPathX[segment + 1] - bossPathX[segment])
                            / edgeX[segment]), n);
            slotY[currentPlayer].setElementAt(new Integer(
                    bossPathY[segment]
                            + (((Integer) eventQueueA[currentPlayer].elementAt(n)).intValue()
                            - distance + edgeX[segment])
                            * (bossPathY[segment + 1] - bossPathY[segment])
                            / edgeX[segment]), n);
        }

    }

    /**
     * Newton's method for the floor square root of a non-negative value.
     */
    private static long integerSqrt(long l) {
        // Zero returns early so that l / l1 never divides by zero.
        if (l == 0L)
            return 0L;
        long l1 = l;
        long l2;
        do
            l2 = l1;
        while ((l1 = l1 + l / l1 >> 1) != l2 && l1 > 0L && l1 < l2);
        return l1;
    }

    public static final void resetScores() {
        debugMode = false;
        ammoCount[currentPlayer] = -1;
        barSegmentIds[currentPlayer].removeAllElements();
        barSegmentSizes[currentPlayer].removeAllElements();
        frameIndex = 4;
        frameOffset = 0;
        menuPage = 0;
        ammoTimer = 0;
        ammoMax = 0;
        barDelta = 0;
        flagD = 0;
        barLength[currentPlayer] = 0;
        actionCount = 1;
        barAlignment[currentPlayer] = 0;
        // budget starts equal to this bar offset of 100000.
        barOffset[currentPlayer] = 100000;
        budget = barOffset[currentPlayer];
        barSegmentSizes[currentPlayer].addElement(new Integer(barLength[currentPlayer]));
        angleBase = integerSqrtScore(ammoMax, barAlignment[currentPlayer]);
        // The steps peak at index 4 and mirror around it.
        scoreSteps[0] = 5000;
        scoreSteps[1] = 6000;
        scoreSteps[2] = 7000;
        scoreSteps[3] = 8500;
        scoreSteps[4] = 10000;
        scoreSteps[5] = 8500;
        scoreSteps[6] = 7000;
        scoreSteps[7] = 6000;
        scoreSteps[8] = 5000;
    }

    public static final void applyPalette(int index) {
        // -1 is stored as given but drawn with colour 0. index must lie in -1..9, the range of
        // barColors.
        ammoCount[currentPlayer] = index;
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
            int j = (117 * (5 - i)) / 5 + (255 * i) / 5;
            if (j > 255)
                j = 255;
            barFills[i - 1] = (j << 16) + (j << 8) + j;
        }

    }

    public final void setupBoard(int playerIndex) {
        int n = 0;
        int state = 0;
        boardRow = -1;
        finalShown = false;
        timeUpShown = false;
        boardCol = 0;
        for (n = 0; n < 4; n++)
            columnX[n] = 38 + n * boardWidth + 9 + n;

        boardBottom = boardHeight + 39;
        for (n = 0; n < 5; n++)
            columnScores[n] = 0;

        for (n = 0; n < 4; n++) {
            channelEnvelope[playerIndex][n] = -1;
            for (int i = 0; i < 5; i++)
                cellTypes[n][i] = -1;

        }

        for (int i = 0; i < 5; i++) {
            state = ResourceLoader.randomInt(8);
            if (i > 0 && i < 4) {
                // Each row's value differs from the row above it; row 4 is only checked against
                // row 0.
                while (state == cellStates[0][i - 1])
                    state = ResourceLoader.randomInt(8);
            } else if (i == 4) {
                while (state == cellStates[0][0])
                    state = ResourceLoader.randomInt(8);
            }
            // All four lanes share the row's value, which generateRows puts in the last cell.
            for (int j = 0; j < 4; j++)
                cellStates[j][i] = state;

        }

        for (int i = 0; i < 4; i++)
            bombX[i] = bombCount + (i * (bombTimer - bombCount)) / 3;

        if (cpuPlayer)
            applyPalette(ammoCount[playerIndex]);
        generateRows();
    }

    public final void generateRows() {
        // boardRow starts at -1, so the first call builds row 0. It stops at 4, from where rows
        // are copied from cellTypes.
        if (boardRow < 4)
            boardRow++;
        boardFill = 0;
        for (int i = 0; i < 4; i++) {
            if (boardRow < 4) {
                bombDamage[i] = 0;
                boolean[] flag = new boolean[8];
                for (int j = 0; j < flag.length; j++)
                    flag[j] = false;

                // the last cell keeps the row's value, the others get distinct random ones
                int state = 0;
                for (int j = 3; j >= 0; j--) {
                    if (j == 3) {
                        state = cellStates[0][boardRow];
                        flag[state] = true;
                    } else {
                        boolean flag1 = false;
                        while (!flag1) {
                            // Only three of the eight values are still needed, so this retry
                            // always finds a free one.
                            state = ResourceLoader.randomInt(8);
                            if (!flag[state]) {
                                flag[state] = true;
                                flag1 = true;
                            }
                        }
                    }
                    cellValues[i][j] = state;
                }

            } else {
                for (int j = 3; j >= 0; j--)
                    cellValues[i][j] = cellTypes[i][j];

            }
        }

        for (int i = 0; i < 4; i++) {
            bombRadius[i] = 0;
            currentFrame[i] = 0;
            comboActive[i] = true;
        }

        for (int i = 0; i < 4; i++) {
            boolean flag2 = false;
            while (!flag2) {
                // A slot holding 0 counts as free, so this is a random permutation of bombX only
                // when every bombX value is nonzero.
                int slot = ResourceLoader.randomInt(4);
                if (bombRadius[slot] == 0) {
                    bombRadius[slot] = bombX[i];
                    flag2 = true;
                }
            }
        }

        // The first row is built without handleKey(39, false).
        if (boardRow > 0)
            handleKey(39, false);
        advancePending = false;
    }

    public final void showLevelBanner() {
        laneSpeeds[currentPlayer] = 0;
        // 120 and 160 are the centre of the 240x320 area clipped in drawOverlay.
        screens[0] = new Sprite(120 - (coinWidth >> 1), 320,
                120 - (coinWidth >> 1), 160 - (coinHeight >> 1), 500, 0, 20);
        clearTextSlots();
        addText(getString(387)
                + (new StringBuffer(" ")).append(phase).toString() + "!", 1,
                labelFont, highlightIndex, 120, 12, -1, 0, 0xffff00, 2, 17);
        difficulty = 2;
    }

    public static final void beginTurn() {
        choiceCount = 2;
        chainDone = false;
        answered = false;
        chainLength = 2;
        for (int i = 0; i < answers.length; i++) {
            answers[i] = -1;
            chainY[i] = -1;
        }

        // answers[0] stays -1; links start at index 1.
        for (int j = 0; j < chainLength; j++)
            answers[j + 1] = ResourceLoader.randomInt(4);

        ((Layer) cursorSprite).setPosition(areaX + hitboxX[2], areaY
                + hitboxX[2]);
        if (cpuPlayer) {
            assignTurn(-1, currentPlayer);
            applyPalette(ammoCount[currentPlayer]);
        } else {
            assignTurn(-2, currentPlayer);
        }
    }

    public static final void addChainLink() {
        answered = false;
        choiceCount = 2;
        chainLength++;
        chainPos = 0;
        chainStep = 0;
        chainDone = false;
        for (int i = 0; i < answers.length; i++)
            chainY[i] = -1;

        // answers has 12 entries, so chainLength must stay at or below 11.
        answers[chainLength] = ResourceLoader.randomInt(4);
        cursorSprite.startSequence(0);
    }

    public static final void clearCaches() {
        for (int i = 0; i < bulletActors.length; i++) {
            bulletActors[i] = null;
        }

        for (int j = 0; j < rankPanels.length; j++) {
            rankPanels[j] = null;
        }

        // screens[1] and screens[3] survive, and screens needs at least 11 entries.
        for (int k = 0; k < 11; k++) {
            if (k == 3 || k == 1) {
            } else {
                screens[k] = null;
            }
        }

    }

    public final void loadLevel(int mode, int playerIndex) {
        loadDone = false;
        // This must come before setupRound, which writes through currentPlayer rather than
        // playerIndex.
        currentPlayer = playerIndex;
        clearCaches();
        clearTextSlots();
        cleared = false;
        menuOffsetY = mode;
        int[] data = gameData.loadRecord(cellX, cellY);
        loadImages();
        int index = 3;
        int extra = 0;
        // Record layout: data[3] holds the entry count, followed by 5 ints per entry from data[4].
        // The reads below must follow the order in which the record was written.
        int dataIndex = index++;
        int count = data[dataIndex];

        int segCount;
        int barCount;

        // Clear all vectors
        eventQueueA[playerIndex].removeAllElements();
        slotX[playerIndex].removeAllElements();
        slotY[playerIndex].removeAllElements();
        eventQueueD[playerIndex].removeAllElements();
        eventQueueE[playerIndex].removeAllElements();

        if (menuOffsetY == 3) {
            // Restore the saved entries
            eventQueueA[playerIndex].setSize(count);
            slotX[playerIndex].setSize(count);
            slotY[playerIndex].setSize(count);
            eventQueueD[playerIndex].setSize(count);
            eventQueueE[playerIndex].setSize(count);
            for (int i = 0; i < count; i++) {
                eventQueueA[playerIndex].setElementAt(new Integer(data[index++]), i);
                slotX[playerIndex].setElementAt(new Integer(data[index++]), i);
                slotY[playerIndex].setElementAt(new Integer(data[index++]), i);
                eventQueueD[playerIndex].setElementAt(new Integer(data[index++]), i);
                eventQueueE[playerIndex].setElementAt(new Integer(data[index++]), i);
            }
        } else {
            // Skips the saved entries and rebuilds them from the path instead.
            index = 4 + (count * 5);
            setupRound();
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

        ammoCount[playerIndex] = data[index++];
        barColorIndex[playerIndex] = data[index++];
        barAlignment[playerIndex] = data[index++];
        barOffset[playerIndex] = data[index++];
        barLength[playerIndex] = data[index++];
        // Reads channelEnvelope.length values, which is 4, the same as the inner length.
        int length = channelEnvelope.length;
        for (int i = 0; i < length; i++) {
            channelEnvelope[playerIndex][i] = data[index++];
        }

        for (int i = 0; i < channelEffect.length; i++) {
            channelEffect[playerIndex][i] = data[index++];
        }

        ResourceLoader.restoreSetting(data[index++]);
        for (int i = 0; i < 3; i++) {
            hitCounts[playerIndex][i] = data[index++];
        }

        // A data[1] of 320 or more turns the channel on.
        if (((data[1] / 4)) >= 80) {
            channelActive[playerIndex] = true;
        } else {
            channelActive[playerIndex] = false;
        }

        applyPalette(ammoCount[playerIndex]);
        clearTextSlots();
        addText(getString(379) + separator
                        + playerName, 1, labelFont, highlightIndex,
                120, 120, -1, 0, 0xffff00, 2, 17);
    }

    public static final void pauseFor(long duration) {
        paused2 = true;
        pausedAccum = 0L;
        // pauseEnd is an absolute time, and pausedAccum restarts at 0.
        pauseEnd = System.currentTimeMillis() + duration;
    }

    public final void advanceScreen() {
        clearPendingReset();
        storeSaveData();
        // A failed flush is ignored so that the screen change still goes ahead.
        try {
            gameData.flush();
        } catch (Exception exception) {
        }
        if (phase == 5 && cpuPlayer && hasSave) {
            lastIndex = selectedSlot;
            resetState();
            selectScreen(136);
            openMenu(new int[]{364, 136}, new int[]{0, 0});
            return;
        }

        if (phase == 6) {
            int nextPhase = cellY + 1;
            lastIndex = selectedSlot;
            resetState();
            selectScreen(136);
            openMenu(new int[]{364, 252, 136}, new int[]{0, 0, lastIndex});
            comboCount = nextPhase;
            // Wraps back to 0 once the count held in animFrames2[2] is reached.
            if (comboCount >= animFrames2[2])
                comboCount = 0;

            return;
        }

        handleFailure();
    }

    public static final String formatTime(int timeInMillis) {
        int seconds = timeInMillis / 1000;
        // This is hundredths, 0 to 99. 83456 ms gives "83:45".
        int tenthsOfSecond = (timeInMillis % 1000) / 10;
        return formatPart(seconds) + ":" + formatPart(tenthsOfSecond);
    }

    /**
     * Clamps to two digits: zero and negatives show 00, and 100 and up show 99.
     */
    private static String formatPart(int i) {
        String result = "00";
        if (i <= 0)
            result = "00";
        else if (i < 10)
            result = (new StringBuffer()).append("0").append(i).toString();
        else if (i < 100)
            result = (new StringBuffer()).append("").append(i).toString();
        else
            result = "99";
        return result;
    }

    public final boolean drawOverlay(Graphics g, int flags, int frame) {
        boolean flag = false;
        // && binds tighter than ||, so the screenId check applies only to the 8192 case. Both
        // cases need 0x2 in the top nibble.
        if ((flags & 0xf000) == 4096 && (flags & 0xf0000000) == 0x20000000
                || (flags & 0xf000) == 8192 && (flags & 0xf0000000) == 0x20000000
                && screenId != 48) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(backgroundImage2, anchorPoints[0].x,
                    anchorPoints[0].y, anchorPoints[0].anchor);
            flag = true;
            // Frame 113 and the 4096 case draw the banner; every other frame draws the hint or a
            // tile.
            if (frame != 113 && (flags & 0xf000) != 4096) {
                if (frame == 242 && hintImage != null) {
                    flag = true;
                    g.drawImage(hintImage, 240 - tileWidth, 0,
                            anchorPoints[1].anchor);
                } else {
                    // The clip confines drawing to one tile-sized box at the top right and stays
                    // set after return. The frame picks a cell in a 5-column grid.
                    g.setClip(240 - tileWidth, 0, tileWidth, cardHeight);
                    int column = frame % 5;
                    int row = frame / 5;
                    g.drawImage(bgImage2, 240 - tileWidth + column * tileWidth,
                            0 + row * cardHeight, anchorPoints[1].anchor);
                }
            } else {
                g.drawImage(bannerImage, anchorPoints[1].x,
                        anchorPoints[1].y, anchorPoints[1].anchor);
            }

        }
        return flag;
    }

}
