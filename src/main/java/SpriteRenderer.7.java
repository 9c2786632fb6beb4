import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int pageIndex;
    public int currentScreen;
    public int nextScreen;
    protected boolean active = true;
    int offsetX;
    int offsetY;
    boolean armed;
    private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] interpBuffer;
    private int[] smoothBuffer;
    private boolean[] visibleFlags;
    public int[] slotValues;
    public int rowIndex;
    public int columnIndex;
    public int[] stageValues;
    private static boolean muted;
    private static boolean[] playerFlags = {false, false, false, false};
    private static boolean loaded;
    private static boolean gameOver;
    private static int frameCount;
    private static Sprite[] screens;
    private static int currentPlayer = 0;
    private static int stageCount;
    /**
     * Indexed [player][zone], with 4 players and 3 track zones.
     */
    private static int[][] missesByZone = new int[4][3];
    private static int[] bonusPercent = new int[4];
    private static int endingPhase = 1;
    private static Image coinImage;
    private static int angleValue;
    private static int gaugeValue;
    private static int gaugeTimeLeft;
    private static int bestScore;
    private static int lastScore;
    private static Font labelFont;
    private static Font smallFont;
    private static int actionCode = -1;
    private static boolean robot = false;
    private static int ourHits = 0;
    private static int gamePhase = 0;
    private static boolean exitRequested;
    private static int trackWidth;
    private static int curveHeight;
    private static int boardOffsetX = 16;
    private static int boardOffsetY = 96;
    private static Image[] arrowImages = new Image[3];
    private static int menuOffsetY = 295;
    private static int battleResult;
    private static String separator;
    private static String ourTeamName;
    /**
     * These per-player vectors are all indexed by currentPlayer. The event vectors are kept
     * parallel element by element.
     */
    private static Vector[] eventQueueA = new Vector[4];
    private static Vector[] slotX = new Vector[4];
    private static Vector[] slotY = new Vector[4];
    private static Vector[] eventQueueE = new Vector[4];
    private static Vector[] eventQueueD = new Vector[4];
    private static Vector[] battleOmega = new Vector[4];
    private static Vector[] battlePI = new Vector[4];
    private static int[] ourSpeed = new int[4];
    private static int[] clipX = new int[4];
    private static int[] clipY = new int[4];
    private static int[] climbProgress = new int[4];
    private static int pressCount;
    private static int noteCount;
    private static int[] noteTimes = new int[25];
    private static int hitWindow;
    private static Animation hitAnimation;
    private static int pressCooldown;
    private static int animState;
    private static int trackDuration = 30;
    private static int speedPercent;
    private static int ourPosition;
    /**
     * There are 11 segment lengths between the 12 path points in bossPathX and bossPathY.
     */
    private static int[] edgeX = new int[11];
    private static int[] bossPathX = new int[12];
    private static int[] bossPathY = new int[12];
    private static int totalEvents;
    private static int extraNotes = 0;
    private static int PathX;
    private static int PathY;
    private static int nearLevel = 0;
    private static int swingCount;
    private static int swingStart;
    private static int swingSpeed;
    private static int displayProgress;
    private static int targetProgress;
    private static int previousTarget;
    private static int startProgress;
    private static int targetSwing;
    private static int swingWindow;
    private static int trackStart;
    private static int trackEnd;
    /**
     * Indexed 0..8 by a grade (0..4) or by its mirror 8 - grade.
     */
    private static int[] stepGains = new int[9];
    private static int poseFrame = 4;
    private static int poseOffset;
    private static int timingGrade;
    /**
     * Rows 0 and 1 are the x and y columns for direction 0, and rows 2 and 3 are the same for
     * direction 1.
     */
    private static int[][] curveTable = new int[4][];
    private static int introPhase;
    private static int introTime;

    /**
     * One frame of the intro sequence, driven by introPhase. Phases 0 and 2 return without
     * changing introPhase here, so they run again each frame until introPhase changes.
     */
    public final void updateIntro3(long dt, int curY, long curX, long keysPressed) {
        if (gameOver) {
            restartGame();
        }
        introTime = (int) (introTime + dt);
        switch (introPhase) {
            case 0:
                enterScreen(1, 0);
                screens[3] = new Sprite(0, 320, 0, 260, 600, 0, 20);
                return;
            case 1:
                // The key test passes when any bit of 0x100020 is set and bit 0x1 is clear. The
                // same test gates presses elsewhere in this class.
                if (!exitRequested && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L) {
                    introPhase = 2;
                    clearTextSlots();
                    addText(getString(307), 1, labelFont, actionCode, 120, 160, -1, 0, 16776960, 1, 17);
                    return;
                }
                break;
            case 2:
                enterScreen(3, 0);
                clearTextSlots();
                addText(getString(378), 1, labelFont, actionCode, 120, 120, -1, 0, 16776960, 2, 17);
                return;
            case 3:
                if (!exitRequested && (keysPressed & 0x100020L) > 0L) {
                    restartGame();
                }
                break;
            default:
                break;
        }
    }

    public final void updateEnding(long dt, int curY, long curX, long keysPressed) {
        switch (endingPhase) {
            case 0:
                endingPhase = 1;
                return;
            case 1:
                resetBoard();
                handleInput();
                return;
            case 2:
                if ((keysPressed & 0x20L) <= 0L) {
                    return;
                }
                clearTextSlots();
                addText(getString(370), 1, labelFont, actionCode, 120, 160 - (coinImage.getHeight() >> 1), 1000, 0, 16776960, 4, 17);
                endingPhase = 3;
                return;
            case 3: {
                // level is computed from the gauge before this frame's change, giving 0..5 and a
                // bonus of -2..+3. Example: gaugeValue 60000 gives level 3 and +1%. A zero bonus
                // adds no bonus text.
                int level = gaugeValue * 5 / 100000;
                bonusPercent[currentPlayer] = level - 2;
                gaugeTimeLeft = (int) (gaugeTimeLeft - dt);
                if (gaugeTimeLeft <= 0) {
                    clearTextSlots();
                    String bonusText = "";
                    if (bonusPercent[currentPlayer] < 0) {
                        bonusText = "" + bonusPercent[currentPlayer] + "% " + getString(405);
                    } else if (bonusPercent[currentPlayer] > 0) {
                        bonusText = "+" + bonusPercent[currentPlayer] + "% " + getString(403);
                    }
                    addText(getString(372) + separator + getString(395 + level) + separator + bonusText, 1, labelFont, actionCode, 120, 12, -1, 0, 16776960, 2, 17);
                    endingPhase = 4;
                    startTimer(1500L);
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
                    addText(getString(395 + level) + separator + "+" + bonusPercent[currentPlayer] + "% " + getString(403), 1, labelFont, actionCode, 120, 12, -1, 0, 16776960, 2, 17);
                    endingPhase = 4;
                    startTimer(1500L);
                    return;
                }
                angleValue = ResourceLoader.levelOf(gaugeValue);
                return;
            }
            case 4:
                if (!exitRequested) {
                    screens[0].moveTo(700, 300);
                    startTimer(1000L);
                    endingPhase = 5;
                    return;
                }
                break;
            case 5:
                // This is equivalent to "not exitRequested, or a press of the 0x100020 mask".
                if (!exitRequested || (exitRequested && (keysPressed & 0x100020L) > 0L)) {
                    gamePhase = 5;
                }
                break;
            default:
                break;
        }
    }

    public final void updateGame2(long dt, int curY, long curX, long keysPressed) {
        switch (gamePhase) {
            case 0:
                startLevel(curY);
                clearRound();
                return;
            case 1:
                if (updateOpening(dt, curY, curX, keysPressed)) {
                    return;
                }
                // arrowImages has 3 entries, so battleResult / 3 must be 0..2.
                screens[5] = new Sprite(240, menuOffsetY + 40, 240 - arrowImages[battleResult / 3].getWidth() * 3 / 4, menuOffsetY, 700, 500, 36);
                gamePhase = 2;
                return;
            case 2:
                if (updatePrompt(dt, curY, curX, keysPressed)) {
                    return;
                }
                handleKey(dt, false);
                return;
            case 3: {
                if (!tickRound(dt)) {
                    return;
                }
                if (pressCooldown > 0) {
                    pressCooldown = (int) (pressCooldown - dt);
                }
                if (animState == 1) {
                    hitAnimation.update(dt);
                    if (hitAnimation.isFinished()) {
                        animState = 0;
                        hitAnimation.setState(animState);
                    }
                }
                if (!exitRequested) {
                    // Moves ourPosition by dt * speedPercent / trackDuration. At 100% the whole
                    // 0..100000 track takes trackDuration seconds. Example: 30000 ms at 100% with
                    // trackDuration 30 advances exactly 100000.
                    ourPosition = (int) (ourPosition + dt * 100L * speedPercent / trackDuration / 100L);
                }
                // This branch does not return, so the rest of the frame still runs after gamePhase
                // is set to 4.
                if (ourPosition >= 100000) {
                    addText(getString(381) + separator + getString(383), 1, labelFont, actionCode, 120, 26, -1, 0, 16776960, 2, 17);
                    startTimer(2500L);
                    gamePhase = 4;
                }
                // find the path segment for the current position
                int covered = 0;
                int spot = edgeX.length - 1;
                for (int i = 0; i < edgeX.length; i++) {
                    covered += edgeX[i];
                    if (ourPosition < covered) {
                        spot = i;
                        break;
                    }
                }
                // covered is the summed length up to and including segment spot, so ourPosition -
                // covered + edgeX[spot] is the distance into that segment. Example: edgeX[0] =
                // 10000 and position 4000 gives 40% of the way from point 0 to point 1. Every
                // edgeX entry must be nonzero.
                PathX = bossPathX[spot] + (ourPosition - covered + edgeX[spot]) * (bossPathX[spot + 1] - bossPathX[spot]) / edgeX[spot];
                PathY = bossPathY[spot] + (ourPosition - covered + edgeX[spot]) * (bossPathY[spot + 1] - bossPathY[spot]) / edgeX[spot];
                PathX += 0;
                PathY += 0;
                int directionChange = 100000;
                int nearestOffset = 100000;
                int nearestIndex = 0;
                // Finds the event closest to ourPosition. directionChange ends up as that distance
                // and nearestOffset as its signed value, negative once the event is behind. With a
                // strict < comparison, the earlier index wins a tie.
                for (int i = 0; i < totalEvents; i++) {
                    int distance = Math.abs(((Integer) eventQueueA[currentPlayer].elementAt(i)).intValue() - ourPosition);
                    int offset = ((Integer) eventQueueA[currentPlayer].elementAt(i)).intValue() - ourPosition;
                    if (distance < directionChange) {
                        directionChange = distance;
                        nearestOffset = offset;
                        nearestIndex = i;
                    }
                }

                int previousNear = nearLevel;
                nearLevel = 0;
                if (directionChange < hitWindow) {
                    // hitWindow must be at least 4 or the divisor is zero. Example: hitWindow 2000
                    // has quarters of 500, so a distance of 700 gives 4 - 1 = 3. A distance under
                    // 500 gives 4.
                    nearLevel = Math.abs(directionChange / (hitWindow / 4));
                    nearLevel = 4 - nearLevel;
                }
                // eventQueueE must hold at least one element here. Round 3 ends when totalEvents
                // reaches 0.
                int k = ((Integer) eventQueueE[currentPlayer].elementAt(nearestIndex)).intValue();
                // 4 is the value new events are given in this method and presses only lower it. So
                // this penalises leaving the near zone of an event that was passed and never
                // pressed.
                if (previousNear > 0 && nearLevel == 0 && k == 4 && nearestOffset < 0) {
                    speedPercent -= 20;
                    if (speedPercent < 80) {
                        speedPercent = 80;
                    }
                    addText(ourTeamName + separator + getString(380), 1, labelFont, actionCode, 120, 8, 1000, 0, 16776960, 4, 17);
                    // noteCount must be at least 1 for noteTimes[noteCount - 1].
                    if (ourPosition > noteTimes[noteCount - 1] - hitWindow) {
                        addText(getString(381) + separator + getString(383), 1, labelFont, actionCode, 120, 26, -1, 0, 16776960, 2, 17);
                        startTimer(2500L);
                        gamePhase = 4;
                    }
                }
                if (!exitRequested && animState == 0 && (keysPressed & 0x100020L) > 0L && (keysPressed & 1L) <= 0L) {
                    animState = 1;
                    hitAnimation.setState(animState);
                    pressCooldown = 300;
                    int soundType = 1;
                    pressCount++;
                    int j;
                    // Example: hitWindow 2000, distance 0 gives 1999 / 500 + 1 = 4, and distance
                    // 1999 gives 1. Java division truncates toward zero, so distances from
                    // hitWindow up to hitWindow + 499 still give 1. Only larger distances reach 0
                    // or below and are clamped.
                    if ((j = (hitWindow - 1 - directionChange) / (hitWindow / 4) + 1) < 0) {
                        j = 0;
                    }
                    switch (j) {
                        case 0:
                            speedPercent -= 20;
                            break;
                        case 1:
                            speedPercent -= 10;
                            break;
                        case 2:
                            speedPercent += 0;
                            break;
                        case 3:
                            speedPercent += 5;
                            break;
                        case 4:
                            speedPercent += 10;
                            break;
                        default:
                            break;
                    }
                    // Speed is kept within 80..150 percent after every graded press.
                    if (speedPercent < 80) {
                        speedPercent = 80;
                    }
                    if (speedPercent > 150) {
                        speedPercent = 150;
                    }
                    if (directionChange < hitWindow) {
                        if (k > 0) {
                            // The press grade is subtracted from the event's remaining value. An
                            // event is dropped once that value reaches 0 or less.
                            int hits = k - j;
                            eventQueueE[currentPlayer].setElementAt(new Integer(hits), nearestIndex);
                            int keyXX = ((Integer) slotX[currentPlayer].elementAt(nearestIndex)).intValue() + boardOffsetX;
                            int keyYY = ((Integer) slotY[currentPlayer].elementAt(nearestIndex)).intValue() + boardOffsetY - 20;
                            if (hits <= 0) {
                                // The five per-player vectors are parallel by index and must be
                                // shortened together, or later lookups by nearestIndex would pair
                                // the wrong entries.
                                totalEvents--;
                                eventQueueE[currentPlayer].removeElementAt(nearestIndex);
                                slotX[currentPlayer].removeElementAt(nearestIndex);
                                slotY[currentPlayer].removeElementAt(nearestIndex);
                                eventQueueA[currentPlayer].removeElementAt(nearestIndex);
                                eventQueueD[currentPlayer].removeElementAt(nearestIndex);
                            }
                            if (totalEvents == 0) {
                                addText(getString(381) + separator + getString(382), 1, labelFont, actionCode, 120, 26, -1, 0, 16776960, 2, 17);
                                startTimer(2500L);
                                gamePhase = 4;
                            } else if (ourPosition > noteTimes[noteCount - 1] - hitWindow && ourPosition < noteTimes[noteCount - 1] + hitWindow) {
                                addText(getString(381) + separator + getString(383), 1, labelFont, actionCode, 120, 26, -1, 0, 16776960, 2, 17);
                                startTimer(2500L);
                                gamePhase = 4;
                            }
                            String goodVibes = "" + j * 25 + "%";
                            int textWidth = measureText(actionCode, goodVibes);
                            // Keeps the grade text on the 240-pixel-wide screen. Negative x goes
                            // to 0, and text that would overflow the right edge is pulled left.
                            int textX = keyXX < 0 ? 0 : keyXX + textWidth > 240 ? 240 - textWidth - 1 : keyXX;
                            addText(goodVibes, 1, labelFont, actionCode, textX, keyYY, 1000, 0, 16776960, 4, 36);
                        }
                    } else {
                        extraNotes++;
                        int size;
                        // Pre-sizes all five parallel vectors together. addElement on a Vector
                        // grows it anyway, so this only affects capacity.
                        if ((size = eventQueueE[currentPlayer].size()) >= eventQueueE[currentPlayer].capacity()) {
                            size += 10;
                            eventQueueE[currentPlayer].ensureCapacity(size);
                            slotX[currentPlayer].ensureCapacity(size);
                            slotY[currentPlayer].ensureCapacity(size);
                            eventQueueA[currentPlayer].ensureCapacity(size);
                            eventQueueD[currentPlayer].ensureCapacity(size);
                        }
                        totalEvents++;
                        // A press outside the window adds a new full-value event at the current
                        // path point, so a miss creates more to hit.
                        eventQueueE[currentPlayer].addElement(new Integer(4));
                        eventQueueA[currentPlayer].addElement(new Integer(ourPosition));
                        slotX[currentPlayer].addElement(new Integer(PathX));
                        slotY[currentPlayer].addElement(new Integer(PathY));
                        eventQueueD[currentPlayer].addElement(new Integer(ResourceLoader.randomInt(3)));
                        vibrate(500L);
                        addText(getString(385), 1, labelFont, actionCode, 120, PathY + boardOffsetY - 20, 1000, 0, 16776960, 4, 17);
                        // Splits the track into thirds (zones 0..2). Each zone's miss count per
                        // player is capped at 3.
                        int zone = Math.min(Math.max(ourPosition * 3 / 100000, 0), 2);
                        missesByZone[currentPlayer][zone]++;
                        if (missesByZone[currentPlayer][zone] > 3) {
                            missesByZone[currentPlayer][zone] = 3;
                        }
                        soundType = 2;
                    }
                    ourHits += j * 25;
                    // noteCount + extraNotes must be nonzero. Example: ourHits 1500 with 20 notes
                    // and no extras gives 75. Each extra note also subtracts 1 point.
                    setVolume2(ourHits / (noteCount + extraNotes) - extraNotes);
                    if (soundType == 1) {
                        handleKey(37, false);
                    } else if (soundType == 2) {
                        handleKey(50, false);
                    }
                    return;
                }
                break;
            }
            case 4:
                if (animState == 1) {
                    hitAnimation.update(dt);
                    if (hitAnimation.isFinished()) {
                        animState = 0;
                        hitAnimation.setState(animState);
                    }
                }
                // While exitRequested is set, the frame returns unless a press arrives with
                // endingPhase other than 4. That press clears the flag.
                if (exitRequested && !(exitRequested && (keysPressed & 0x100020L) > 0L && endingPhase != 4)) {
                    if (exitRequested) {
                        return;
                    }
                } else {
                    exitRequested = false;
                }
                if (robot) {
                    updateEnding(dt, curY, curX, keysPressed);
                    return;
                }
                gamePhase = 5;
                return;
            case 5:
                finishLevel(dt, curY, curX, keysPressed);
                return;
            case 6:
                if (updateIntro(dt, curY, curX, keysPressed)) {
                    return;
                }
                gamePhase = 7;
                return;
            case 7:
                if (updateResults(dt, curY, curX, keysPressed)) {
                    return;
                }
                handleConfirm(dt, curY, curX, keysPressed);
                return;
            case 8:
                updateSelection2(dt, curY, curX, keysPressed);
                break;
            default:
                break;
        }
    }

    public final void updateBidding(long dt, int curY, long curX, long keysPressed) {
        switch (gamePhase) {
            case 0:
                startLevel(curY);
                clearRound2();
                return;
            case 1:
                if (updateOpening(dt, curY, curX, keysPressed)) {
                    return;
                }
                screens[5] = new Sprite(240, menuOffsetY + 40, 240 - arrowImages[battleResult / 3].getWidth() * 3 / 4, menuOffsetY, 700, 500, 36);
                gamePhase = 2;
                return;
            case 2:
                if (updatePrompt(dt, curY, curX, keysPressed)) {
                    return;
                }
                if (updateHint(dt, curY, curX, keysPressed)) {
                    return;
                }
                handleKey(dt, false);
                return;
            case 3: {
                if (!tickRound(dt)) {
                    return;
                }
                boolean skip = false;
                int density = 0;
                // The cast applies to dt only, and the result is swingSpeed units per second.
                // Example: dt 40 with swingSpeed 500 gives 20.
                int tiles = (int) dt * swingSpeed / 1000;
                if (clipX[currentPlayer] == 1) {
                    clipY[currentPlayer] += tiles;
                } else {
                    clipY[currentPlayer] -= tiles;
                    if (clipY[currentPlayer] > 0) {
                        // As clipY falls from swingStart to 0, displayProgress moves linearly from
                        // startProgress to targetProgress. Example: clipY at a quarter of
                        // swingStart shows 75% of the way. swingStart must be nonzero.
                        displayProgress = (swingStart - clipY[currentPlayer]) * (targetProgress - startProgress) / swingStart;
                        displayProgress += startProgress;
                    } else {
                        displayProgress = targetProgress;
                    }
                }
                // This uses the same grading as a hit, with quarters of swingWindow. swingWindow
                // must be at least 4.
                timingGrade = (swingWindow - 1 - Math.abs(clipY[currentPlayer] - targetSwing)) / (swingWindow >> 2) + 1;
                if (timingGrade < 0) {
                    timingGrade = 0;
                }
                // Pose frames mirror around frame 4. Direction 0 leans toward 0 and direction 1
                // toward 8, with 2 pixels of offset per grade.
                switch (timingGrade) {
                    case 0:
                        poseFrame = 4;
                        poseOffset = 0;
                        break;
                    case 1:
                        if (clipX[currentPlayer] == 0) {
                            poseFrame = 3;
                            poseOffset = -2;
                        } else {
                            poseFrame = 5;
                            poseOffset = 2;
                        }
                        break;
                    case 2:
                        if (clipX[currentPlayer] == 0) {
                            poseFrame = 2;
                            poseOffset = -4;
                        } else {
                            poseFrame = 6;
                            poseOffset = 4;
                        }
                        break;
                    case 3:
                        if (clipX[currentPlayer] == 0) {
                            poseFrame = 1;
                            poseOffset = -6;
                        } else {
                            poseFrame = 7;
                            poseOffset = 6;
                        }
                        break;
                    case 4:
                        if (clipX[currentPlayer] == 0) {
                            poseFrame = 0;
                            poseOffset = -8;
                        } else {
                            poseFrame = 8;
                            poseOffset = 8;
                        }
                        break;
                    default:
                        break;
                }
                // The mask is read from curX while the 0x1 check reads keysPressed.
                boolean pressed = (curX & 0x100020L) > 0L && (keysPressed & 1L) <= 0L;
                // Direction 0 acts on press and direction 1 on release. It counts only once clipY
                // is past zero in the direction of travel.
                if (pressed && clipX[currentPlayer] == 0 || !pressed && clipX[currentPlayer] == 1) {
                    if (clipX[currentPlayer] == 1 && clipY[currentPlayer] > 0 || clipX[currentPlayer] == 0 && clipY[currentPlayer] < 0) {
                        swingCount++;
                        skip = true;
                        density = timingGrade;
                        int textX = boardOffsetX + trackStart + climbProgress[currentPlayer] * (trackWidth - trackEnd - trackStart) / 100000;
                        String gradeText = "" + density * 25 + "%";
                        int textWidth = measureText(actionCode, gradeText);
                        if (textX < 10) {
                            textX = 10;
                        }
                        if (textX > 240 - textWidth) {
                            textX = 240 - textWidth;
                        }
                        addText(gradeText, 1, labelFont, actionCode, textX, boardOffsetY + 5, 1000, 0, 16776960, 4, 36);
                    }
                } else if (clipX[currentPlayer] == 0 && clipY[currentPlayer] < targetSwing || clipX[currentPlayer] == 1 && clipY[currentPlayer] > targetSwing) {
                    swingCount++;
                    skip = true;
                    density = 0;
                    addText(getString(386), 1, labelFont, actionCode, 120, boardOffsetY + 5, 1000, 0, 16776960, 4, 33);
                }
                int directionChange = density;
                if (skip) {
                    handleKey(40, false);
                    if (density == 0) {
                        vibrate(500L);
                    }
                    poseFrame = 4;
                    if (clipX[currentPlayer] == 1) {
                        if (clipY[currentPlayer] - targetSwing > 0) {
                            // Overshooting the target mirrors the grade into 8 - density. Indexes
                            // 0..4 mean early and 8..4 mean late, which matches stepGains' 9
                            // entries.
                            directionChange = 8 - density;
                        }
                        swingStart = clipY[currentPlayer];
                        clipX[currentPlayer] = 0;
                        startProgress = climbProgress[currentPlayer];
                        displayProgress = climbProgress[currentPlayer];
                        climbProgress[currentPlayer] += stepGains[directionChange];
                        // Climb progress is capped at the 100000 track end.
                        if (climbProgress[currentPlayer] > 100000) {
                            climbProgress[currentPlayer] = 100000;
                        }
                        previousTarget = targetProgress;
                        targetProgress = climbProgress[currentPlayer];
                        targetSwing = interpolateCurve(targetProgress, 0);
                        battlePI[currentPlayer].addElement(new Integer(climbProgress[currentPlayer]));
                        ourSpeed[currentPlayer] = density;
                    } else {
                        if (clipY[currentPlayer] - targetSwing < 0) {
                            directionChange = 8 - density;
                        }
                        clipX[currentPlayer] = 1;
                        targetSwing = interpolateCurve(targetProgress, 1);
                        battleOmega[currentPlayer].addElement(new Integer(directionChange));
                    }
                    ourHits += density * 25;
                    setVolume2(ourHits / swingCount);
                }

                // Finishes after the target has reached 100000 and battleOmega holds one fewer
                // entry than battlePI.
                if (previousTarget >= 100000 && battlePI[currentPlayer].size() - 1 == battleOmega[currentPlayer].size()) {
                    addText(getString(392), 1, labelFont, actionCode, 120, 26, -1, 0, 16776960, 2, 17);
                    startTimer(2500L);
                    gamePhase = 4;
                    return;
                }
                break;
            }
            case 4:
                // This is equivalent to "not exitRequested, or a press", and clears the flag
                // before leaving the phase.
                if (!exitRequested || (exitRequested && (keysPressed & 0x100020L) > 0L)) {
                    exitRequested = false;
                } else if (exitRequested) {
                    return;
                }
                if (robot) {
                    updateEnding(dt, curY, curX, keysPressed);
                    return;
                }
                gamePhase = 5;
                return;
            case 5:
                finishLevel(dt, curY, curX, keysPressed);
                return;
            case 6:
                if (updateIntro(dt, curY, curX, keysPressed)) {
                    return;
                }
                gamePhase = 7;
                return;
            case 7:
                if (updateResults(dt, curY, curX, keysPressed)) {
                    return;
                }
                handleConfirm(dt, curY, curX, keysPressed);
                return;
            case 8:
                updateSelection2(dt, curY, curX, keysPressed);
                break;
            default:
                break;
        }
    }

    // Maps a progress value (0..100000) through a piecewise-linear curve to a swing target.
    public static final int interpolateCurve(int alpha, int dir) {
        int curveA = 0;
        int curveB = 1;
        if (dir == 1) {
            curveA = 2;
            curveB = 3;
        }
        // Projects alpha (0..100000) onto the drawable track between trackStart and trackWidth -
        // trackEnd. Example: trackStart 10, trackWidth 230, trackEnd 20 gives a span of 200, so
        // alpha 50000 gives x = 110.
        int x = trackStart + alpha * (trackWidth - trackStart - trackEnd) / 100000;
        int i = 0;
        // Row curveA must hold ascending x values whose last entry is at least x. Only then is a
        // segment i >= 1 found and i - 1 stays in range.
        for (int j = 1; j < curveTable[curveA].length; j++) {
            if (x <= curveTable[curveA][j]) {
                i = j;
                break;
            }
        }
        int x1 = x - curveTable[curveA][i - 1];
        int y2 = curveTable[curveB][i] - curveTable[curveB][i - 1];
        int span = curveTable[curveA][i] - curveTable[curveA][i - 1];
        int y1 = curveTable[curveB][i - 1] + x1 * y2 / span;
        // Rescales y from 0..curveHeight to -100000..100000. Example: y1 = curveHeight / 2 gives 0
        // and y1 = curveHeight gives 100000.
        return y1 * 200000 / curveHeight - 100000;
    }
}
