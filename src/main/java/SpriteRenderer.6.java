import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas running the end-of-round results sequence, the intro screen and the cycling ring
 * background.
 */
public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    static final String[] EXTENDED_TYPE = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    int pageIndex;
    public ResourceLoader gameData;
    public int cursorX, cursorY;
    protected boolean active = true;
    int offsetX, offsetY;
    protected int state2;
    private short[] levelBuffer;
    private int savedTime;
    private int ammoCount3;
    public int[] animFrames2;
    public int screenId;
    public int comboCount;

    private static boolean hasSave;
    private static boolean firstLoad = true;
    private static Sprite[] screens;
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int activePlayer;
    private static int[][] comboTable = new int[4][2];
    private static int selectedIndex = 0;
    private static int bannerPhase;
    private static int digitHeight;
    private static int[][] hitCounts = new int[4][3];
    private static int difficulty = 1;
    private static int hitCount = 0;
    private static Font labelFont;
    private static int highlightIndex = -1;
    private static int comboType;
    private static int comboValue;
    private static int holdTime;
    private static int selectedSlot = 0;
    /** Step of the end-of-round results sequence */
    private static int chargeLevel = 0;
    private static boolean hasHighScore;
    private static boolean aiming;
    private static int aimStep;
    private static int highScoreB;
    private static boolean paused2;
    private static Image backgroundImage2;
    private static Image bannerImage;
    private static int helpPage = 0;
    private Sprite[] anchorPoints;
    private static int colorTimer;
    private static int[] colorCycle = {2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
    private static int colorPhase = 0;
    private static final int colorCycleSteps = colorCycle.length * 4;
    private static int cacheSize;
    private static int[] cacheA = new int[colorCycle.length];
    private static int[] cacheB = new int[colorCycle.length];
    private static int[] cacheC = new int[colorCycle.length];
    private static boolean bannerShown = false;
    private static Sprite[] rankPanels;
    /**
     * Indexed by player number 1 to 4. Slot 0 is never used.
     */
    private static int[] progress = new int[5];
    private static boolean[] doneFlags = new boolean[5];
    private static Image[][] animFrames = new Image[2][3];
    private static int bandIndex;
    private static Image[] arrowImages = new Image[3];
    private static int arrowFrame;
    private static boolean blinkOn2;
    private static int groundY = 295;
    private static AnimatedSprite[] actorList;
    private static int actorCount;
    private static int actorIndex;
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
    private static int[] achievements = new int[14];
    private static AnimatedSprite cursorSprite;
    private static int cellX;
    private static int cellY;
    private static int cursorPos;
    private static String alphabet;
    private static String descText;
    private static String enteredText = "";
    private static String creditsText;
    private static boolean confirmed;
    private static int actionCode;

    /**
     * Advances the results sequence one step per call, with chargeLevel as the step. Most steps
     * return right after setting the next one, so each call makes at most one transition.
     */
    public final void updateState(long delta, int key, long pressed, long held) {
        // Compound assignment narrows the long delta to int without a cast. blinkOn2 flips each
        // time more than 200 has accumulated.
        arrowFrame += delta;
        if (arrowFrame > 200) {
            arrowFrame = 0;
            blinkOn2 = !blinkOn2;
        }
        actionCode += delta;
        adjustTrack(pressed);
        switch (chargeLevel) {
            // Display PASSED
            case 0: {
                finishRound(key);

                initRoundSlot(ammoCount[playerCount > 1 ? activePlayer : 0]);
                screens[3] = new Sprite(0, 320, 0, 260, 600, 0, 20);

                clearTextSlots();
                // The text is centred on 120,160, the middle of the 240x320 area, raised by half a
                // font height.
                addText(getString(441) + separator + playerName, 1, labelFont, highlightIndex, 120, 160 - (getFontHeight() >> 1) - 0, -1, 1000, 0x00FFFF00, 2, 0x11);

                hasHighScore = false;
                // bestScores values are divided by 4 before grading. 392 gives 98 and sets the
                // flag, 391 gives 97 and does not.
                if (bestScores[currentPlayer][0] / 4 >= 98) {
                    hasHighScore = true;
                }

                chargeLevel = 1;
                return;
            }

            case 1: {
                // Requires a 0x100020 bit while bit 1 is clear.
                if (!paused2 && (held & 0x100020) > 0 && (held & 1) <= 0) {
                    clearTextSlots();

                    chargeLevel = 5;
                    return;
                }
            }
            break;

            // Slide in one result panel per player
            case 5: {
                clearTextSlots();

                for (int i2 = 1; i2 < playerCount + 1; i2++) {
                    // Spreads the panels around x 120, then shifts left by 19, half of the 38
                    // panel offset. With 2 players, panel 1 lands at 120-57-19 = 44 and panel 2 at
                    // 120+57-19 = 158.
                    int r_x = 120 + (i2 - (playerCount + 1 - i2)) * Math.min(playerCount, 3) * 38 * 3 / 4 / (playerCount - 1) - 19;
                    int r_dx = -38;
                    // Panels in the first half start left of the screen at -38, the rest right of
                    // it at 278. With 2 players, panel 2 enters from the right.
                    if (i2 > (playerCount + 1) >> 1) {
                        r_dx = 240 + 38;
                    }
                    rankPanels[i2] = new Sprite(r_dx, 21, r_x, 21, 700, 0 + i2 * 250, 20);
                }

                chargeLevel = 6;
                return;
            }

            // Grow the result bars
            case 6: {
                int progressCount = 0;
                for (int i3 = 1; i3 < playerCount + 1; i3++) {
                    if (rankPanels[i3].state == 2) {
                        // The bar target is score*1000/4. Score 392 gives 98000, which at 25 per
                        // unit of delta takes 3920 to reach.
                        if (!doneFlags[i3] && progress[i3] < bestScores[i3 - 1][0] * 1000 / 4) {
                            progress[i3] += (25 * delta);
                        }
                        if (!doneFlags[i3] && progress[i3] >= bestScores[i3 - 1][0] * 1000 / 4) {
                            doneFlags[i3] = true;
                            progress[i3] = bestScores[i3 - 1][0] * 1000 / 4;
                            // Counts flags for slots 1 to 4 rather than 1 to playerCount. Slots
                            // above playerCount must stay false, or the count can never equal
                            // playerCount.
                            for (int i4 = 1; i4 < 5; i4++) {
                                if (doneFlags[i4]) {
                                    progressCount++;
                                }
                            }
                            if (progressCount == playerCount) {
                                setDelay(200);
                                chargeLevel = 7;
                                return;
                            }
                        }
                    }
                }

                // A confirm press skips the growth: case 7 snaps every bar and panel to its end.
                if (!paused2 && (held & 0x100020) > 0) {
                    setDelay(0);
                    chargeLevel = 7;
                    return;
                }
            }
            break;

            // Show each player's result percentage and time
            case 7: {
                // While paused2 is set, only the 0x100020 bits let this step run early.
                if (paused2 && (held & 0x100020) <= 0) {
                    break;
                }
                {
                    // Set bar progress to its destination
                    for (int i5 = 1; i5 < playerCount + 1; i5++) {
                        progress[i5] = bestScores[i5 - 1][0] * 1000 / 4;
                    }
                    // Set rank panels directly
                    for (int i6 = 1; i6 < playerCount + 1; i6++) {
                        rankPanels[i6].finish();
                    }

                    clearTextSlots();
                    for (int i7 = 1; i7 < playerCount + 1; i7++) {
                        addText("" + ResourceLoader.formatPercent(bestScores[i7 - 1][0]) + "" + "%" + separator + "(" + ResourceLoader.formatTime(bestTimes[i7 - 1][0]) + ")", 1, labelFont, highlightIndex, rankPanels[i7].x + 19, rankPanels[i7].y + 82 + 8, -1, 0, 0x00FFFF00, 1, 0x11);
                    }
                    addText(getString(375) + " " + (activePlayer + 1) + separator + getString(418) + separator + getString(419), 1, labelFont, highlightIndex, 120, 150, -1, 0, 0x00FFFF00, 2, 0x11);

                    chargeLevel = 8;
                    return;
                }
            }
            case 8: {
                if (!paused2 && ((held & 0x100020) > 0)) {
                    clearTextSlots();

                    for (int i8 = 1; i8 < playerCount + 1; i8++) {
                        if (rankPanels[i8] != null) {
                            rankPanels[i8].moveOut(250, 0);
                        }
                    }

                    // Ends with three quarters of the image visible at the right edge. A width of
                    // 100 stops at x 165.
                    screens[5] = new Sprite(240, groundY + 40, 240 - arrowImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 700, 36);
                    // Starts a full width left of x 0 and stops with a quarter of the width still
                    // off screen.
                    screens[4] = new Sprite(-animFrames[bandIndex][actorCount / 3].getWidth(), groundY + 40, -animFrames[bandIndex][actorCount / 3].getWidth() / 4, groundY, 700, 300, 36);
                    chargeLevel = 9;
                    setDelay(2000);
                    return;
                }
            }
            break;
            case 9: {
                if (paused2 && (held & 0x100020) <= 0) {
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

                setDelay(1500);
                handleKey(49, false);

                chargeLevel = 10;
                return;
            }

            case 10: {
                if (!paused2 && screens[6] != null) {
                    // Swap in the character and banner images matching the result grade
                    int index;
                    // Grade 1 keeps the images already in use. Any other grade loads its own
                    // images once and caches them.
                    if ((index = ResourceLoader.gradeForPercent(bestScores[activePlayer][0] / 4)) != 1) {
                        try {
                            if (animFrames[bandIndex][index] == null) {
                                // The image id is 121 + band*3 + grade, so band 1 and grade 2 load
                                // id 126.
                                animFrames[bandIndex][index] = ResourceLoader.loadImage(121 + bandIndex * 3 + index);
                            }
                            // actorCount/3 yields the grade again for band 0 or 1. For example,
                            // grade 2 and band 1 give 8, and 8/3 = 2.
                            actorCount = index * 3 + bandIndex + 1;

                            if (arrowImages[index] == null) {
                                arrowImages[index] = ResourceLoader.loadImage(118 + index);
                            }
                            actorIndex = index * 3;
                        }
                        catch (Exception ex) {
                        }

                        int i12 = 1;
                        // Band 0 at grade 0 halves both x offsets of the left sprite.
                        if (bandIndex == 0 && actorCount == 1) {
                            i12 = 2;
                        }

                        {
                            screens[4] = new Sprite(-animFrames[bandIndex][actorCount / 3].getWidth() / i12, groundY + 40, -animFrames[bandIndex][actorCount / 3].getWidth() / 4 / i12, groundY, 0, 0, 36);
                            screens[4].finish();
                            screens[5] = new Sprite(240, groundY + 40, 240 - arrowImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 0, 0, 36);
                            screens[5].finish();
                        }
                    }

                    clearTextSlots();

                    bannerShown = false;
                    setDelay(2000);

                    chargeLevel = 11;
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

                    setDelay(3000);
                }

                if (paused2 && (held & 0x100020) <= 0) {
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
                    chargeLevel = 17;
                } else {
                    chargeLevel = 12;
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

                    setDelay(3000);
                }

                if (paused2 && (held & 0x100020) <= 0) {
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

                        addText(playerName + separator + getString(424), 1, labelFont, highlightIndex, 120, 165, -1, 1000, 0x00FFFF00, 1, 0x11);
                        setDelay(500);

                        chargeLevel = 13;
                    }

                    return;
                }
            }

            case 13: {
                highScoreB += delta;

                cursorSprite.update(delta);
                // Repeating 600 cycle: an animation key is sent once in the first 350 (aiming
                // blocks repeats), aiming clears until 600, then the cycle restarts at frame 0.
                if (highScoreB < 350) {
                    if (!aiming) {
                        if (hasHighScore) {
                            aimStep = 0;
                        } else {
                            aimStep = ResourceLoader.randomInt(4);
                        }

                        handleKey(33 + aimStep, false);
                    }
                    aiming = true;
                } else if (highScoreB < 600) {
                    aiming = false;
                } else if (highScoreB >= 600) {
                    highScoreB = 0;
                    cursorSprite.setFrame(0);
                }

                if (!paused2 && (held & 0x100020) > 0) {
                    clearTextSlots();

                    hasSave = false;

                    if (screens[6] != null) {
                        screens[6].moveOut(900, 0);
                    }

                    setDelay(1200);
                    bannerShown = false;

                    chargeLevel = 14;
                    return;
                }
            }
            break;

            case 14: {
                selectedIndex = 0;

                if (!paused2) {
                    // A rank of -1 means the score does not enter the table, so name entry is
                    // skipped.
                    if (gameData.findScoreRank(selectedSlot, serializeLevel(comboTable[selectedIndex][0])[0]) != -1) {
                        chargeLevel = 15;
                        descText = getString(375) + " " + (comboTable[selectedIndex][0] + 1) + separator + getString(421);
                        return;
                    }
                    chargeLevel = 16;
                    return;
                }
            }
            break;

            // Name entry for the high score table
            case 15: {
                if (!paused2 && (pressed & 0x40004) > 0) {
                    cursorPos--;
                    // The cursor wraps at both ends of alphabet.
                    if (cursorPos < 0) {
                        cursorPos = alphabet.length() - 1;
                    }

                    setDelay(120);
                } else if (!paused2 && (pressed & 0x80100) > 0) {
                    cursorPos++;
                    if (cursorPos > alphabet.length() - 1) {
                        cursorPos = 0;
                    }

                    setDelay(120);
                } else if ((held & 0x100020) > 0 || (held & 0x20040) > 0) {
                    enteredText += alphabet.substring(cursorPos, cursorPos + 1);

                    // Entry confirms automatically on the third letter.
                    if (enteredText.length() >= 3) {
                        confirmed = true;
                    }
                } else if ((held & 0x10010) > 0) {
                    // Deleting from an empty entry does nothing.
                    if (enteredText.length() > 0) {
                        enteredText = enteredText.substring(0, enteredText.length() - 1);
                    }
                }
                // The letter under the cursor is shown after the entered text but is not part of
                // it.
                creditsText = descText + separator + enteredText + alphabet.substring(cursorPos, cursorPos + 1);

                if (confirmed) {
                    gameData.insertHighScore(selectedSlot, enteredText, serializeLevel(comboTable[selectedIndex][0]));
                    cellX = selectedSlot;

                    hasSave = true;
                    // Go to next player's name
                    selectedIndex++;

                    // Only the next player is checked. A player without a table place ends name
                    // entry here.
                    if (selectedIndex < playerCount) {
                        if (comboTable[selectedIndex][1] != -1 && gameData.findScoreRank(selectedSlot, serializeLevel(comboTable[selectedIndex][0])[0]) != -1) {
                            descText = getString(375) + " " + (comboTable[selectedIndex][0] + 1) + separator + getString(421);
                            cursorPos = 0;
                            enteredText = "";
                            confirmed = false;
                            return;
                        }
                    }

                    if (screens[3] != null) {
                        screens[3].moveOut(300, 0);
                    }

                    chargeLevel = 16;
                    setDelay(300);
                    return;
                }
            }
            break;

            case 16: {
                if (!paused2 || ((held & 0x100020) > 0))
                {
                    // This runs every call while the condition holds, not once.
                    screens[3].state = 6;

                    handleConfirm(delta, key, pressed, held);
                }
            }
            break;

            case 17: {
                if (paused2 && (held & 0x100020) <= 0) {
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
                        setDelay(500);

                        addText(playerName + separator + getString(424), 1, labelFont, highlightIndex, 120, 165, -1, 1000, 0x00FFFF00, 1, 0x11);

                        chargeLevel = 13;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    public static final int[] serializeLevel(int uid) {
        int oldI = 0;

        int size_1 = eventQueueA[uid].size();
        // The length must match every write below: 3 score fields, a count plus 5 values per
        // event, a count plus each segment id, a count plus each segment size, 5 bar fields, 4
        // envelope and 4 effect values, 1 achievement and 3 hit counts. With 2 events, 3 ids and 1
        // size this gives 3+11+4+2+5+4+4+1+3 = 37.
        oldI = 3 + (1 + size_1 * 5) + barSegmentIds[uid].size() + 1 + barSegmentSizes[uid].size() + 1 + 5 + channelEnvelope.length + channelEffect.length + 1 + 3;

        int[] savedData = new int[oldI];
        oldI = 0;
        int k = 0;

        // Score
        savedData[oldI++] = (bestScores[uid][0] * 100000) + bestTimes[uid][0];
        savedData[oldI++] = bestScores[uid][0];
        savedData[oldI++] = bestTimes[uid][0];

        int tempSize = eventQueueA[uid].size();
        savedData[oldI++] = tempSize;
        // The five event vectors are parallel: slotX, slotY, eventQueueD and eventQueueE must hold
        // at least as many entries as eventQueueA, or elementAt throws.
        for (k = 0; k < tempSize; k++) {
            savedData[oldI++] = ((Integer) eventQueueA[uid].elementAt(k)).intValue();
            savedData[oldI++] = ((Integer) slotX[uid].elementAt(k)).intValue();
            savedData[oldI++] = ((Integer) slotY[uid].elementAt(k)).intValue();
            savedData[oldI++] = ((Integer) eventQueueD[uid].elementAt(k)).intValue();
            savedData[oldI++] = ((Integer) eventQueueE[uid].elementAt(k)).intValue();
        }

        tempSize = barSegmentIds[uid].size();
        savedData[oldI++] = tempSize;
        for (k = 0; k < tempSize; k++) {
            savedData[oldI++] = ((Integer) barSegmentIds[uid].elementAt(k)).intValue();
        }

        tempSize = barSegmentSizes[uid].size();
        savedData[oldI++] = tempSize;
        for (k = 0; k < tempSize; k++) {
            savedData[oldI++] = ((Integer) barSegmentSizes[uid].elementAt(k)).intValue();
        }

        savedData[oldI++] = ammoCount[uid];

        savedData[oldI++] = barColorIndex[uid];
        savedData[oldI++] = barAlignment[uid];
        savedData[oldI++] = barOffset[uid];
        savedData[oldI++] = barLength[uid];

        // Both channel tables are 4x4, so the outer length also serves as the row length here and
        // in the next loop.
        tempSize = channelEnvelope.length;
        for (k = 0; k < tempSize; k++) {
            savedData[oldI++] = channelEnvelope[uid][k];
        }
        for (k = 0; k < channelEffect.length; k++) {
            savedData[oldI++] = channelEffect[uid][k];
        }

        savedData[oldI++] = achievements[13];

        for (k = 0; k < 3; k++) {
            savedData[oldI++] = hitCounts[uid][k];
        }
        return savedData;
    }

    public final void updateIntro2(long delta, int key, long pressed, long held) {
        if (key == 536875012) {
            switch (helpPage) {
                case 0: {
                    // Built once on page 0. Page 1 then animates actors until a confirm press
                    // starts the exit.
                    anchorPoints[0] = new Sprite(15, -backgroundImage2.getHeight(), 15, 212, 500, 100, 20);
                    anchorPoints[1] = new Sprite(240, 5, 235 - bannerImage.getWidth(), 5, 400, 300, 20);
                    anchorPoints[2] = new Sprite(0 - arrowImages[1].getWidth(), 320 - arrowImages[1].getHeight() - 74 + 20, 135, 320 - arrowImages[1].getHeight() - 74, 700, 700, 20);
                    anchorPoints[3] = new Sprite(0 - animFrames[0][2].getWidth(), 320 - animFrames[0][2].getHeight() - 74 + 20, 66, 320 - animFrames[0][2].getHeight() - 74, 500, 1700, 20);
                    anchorPoints[4] = new Sprite(0 - animFrames[1][0].getWidth(), 320 - animFrames[1][0].getHeight() + 30, 10, 320 - animFrames[1][0].getHeight() + 10 - 74, 300, 2700, 20);
                    anchorPoints[5] = new Sprite(0, 320, 0, 246, 500, 100, 20);
                    anchorPoints[6] = new Sprite(-250, 570, -63, 212, 1000, 100, 20);
                    helpPage = 1;
                }
                return;
                case 1: {
                    actorList[2].update(delta);
                    actorList[3].update(delta);
                    actorList[7].update(delta);
                    if ((held & 0x100020) > 0 && (held & 1) <= 0) {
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
        helpPage = 2;
        int duration = 200;
        if (anchorPoints[2].state == 2) {
            anchorPoints[2].moveTo(300, 0, 240 + arrowImages[1].getWidth(), 320 - arrowImages[1].getHeight() + 30);
        } else {
            anchorPoints[2].moveOut(300, 0);
        }
        if (anchorPoints[3].state == 2) {
            anchorPoints[3].moveTo(500, 200, 240 + animFrames[0][2].getWidth(), 320 - animFrames[0][2].getHeight() + 30);
            duration = 600;
        } else {
            anchorPoints[3].moveOut(300, 0);
        }
        if (anchorPoints[4].state == 2) {
            anchorPoints[4].moveTo(700, 400, 240 + animFrames[1][0].getWidth(), 320 - animFrames[1][0].getHeight() + 30);
            duration = 1000;
        } else {
            anchorPoints[4].moveOut(300, 0);
        }

        setDelay(duration);
        hitCount = 0;
        int i = 0;

        // Final closing image sprite
        screens[1] = new Sprite(0, 320, 0, 90, 300, duration, 20);
    }

    /** Updates the menu background and applies the pending menu selection. */
    public final boolean handleInput(long gameTime, int keyCode, long pressedKeys, long heldKeys) {
        // Menu animations
        animateColors(gameTime);

        if (firstLoad) {
            updateIntro2(gameTime, keyCode, pressedKeys, heldKeys);
        }
        // The returned flag depends only on keyCode and the low byte of animFrames2[1].
        resetTimer();

        switch (screenId) {
            case 136:
                cellY = comboCount;
                resetTimer();
                break;

            case 204:
            case 228:
                holdTime = comboCount;
                break;

            case 252:
                cellX = comboCount;
                break;

            case 276:
                comboType = 1;
                comboValue = comboCount;
                break;

            case 304:
                comboType = comboCount + 2;
                comboValue = 0;
                break;

            case 364:
                cellY = -1;
                cellX = -1;
                break;

            default:

                break;
        }

        if (keyCode == 536879104 && (animFrames2[1] & 0xff) == 4) {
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

    public static final void animateColors(long gameTime) {
        colorTimer -= gameTime;
        if (colorTimer < 0) {
            colorTimer = 200;
            // Decrementing the phase makes the ring colours move through the rings over time.
            colorPhase--;
            if (colorPhase < 0) {
                colorPhase = colorCycle.length - 1;
            }

            for (int i = 0; i < colorCycle.length; i++) {
                // Move color
                int cR = ((colorCycle[i] & 0xFF0000) >> 16) + cacheA[i];
                int cG = ((colorCycle[i] & 0x00FF00) >> 8) + cacheB[i];
                int cB = (colorCycle[i] & 0x0000FF) + cacheC[i];

                colorCycle[i] = (cR << 16) + (cG << 8) + cB;
            }

            cacheSize++;

            // Recompute new color cycle steps
            if (cacheSize >= colorCycleSteps) {
                recomputeColorSteps();
                cacheSize = 0;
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
            cacheA[idx] = (destR + offset * 8 - sR) / colorCycleSteps;
            cacheB[idx] = (destG + offset * 8 - sG) / colorCycleSteps;
            cacheC[idx] = (destB + offset * 8 - sB) / colorCycleSteps;

            idx++;
        }
    }
}
