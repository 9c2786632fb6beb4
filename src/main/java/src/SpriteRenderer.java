import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that drives two mini-game rounds through a shared static state number. Nearly all game
 * state is static, so it is shared by every instance and survives from one round to the next.
 */
public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    int value;
    public int cursorX;
    public int cursorY;
    protected boolean active = true;
    int offsetX;
    int offsetY;
    boolean dirty;
    private int keyState;
    /**
     * Holds 2^0 through 2^25, 26 entries in all.
     */
    private static final int[] POWERS_OF_TWO = {
        1, 2, 4, 8, 16, 32, 64, 128,
        256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
        65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608,
        16777216, 33554432
    };
    private int[] buffer;
    private int[] colBuffer;
    private boolean[] flags;
    private int cachedIndex;
    public int[] commandQueue;

    private static boolean sfxEnabled;
    private static boolean confirmed2;
    private static int animTime;
    private static Sprite[] screens;
    private static int currentPlayer;
    private static int playerCount;
    private static int[][] marginTable;
    private static int selectedIndex;
    private static int bannerPhase;
    private static int hintCost;
    private static int hitCount;
    private static int addChainStep;
    private static Font labelFont;
    private static Font largeFont;
    private static int highlightIndex;
    private static boolean cpuPlayer;
    private static int chainTimer;
    public static int volume;
    private static int hitCount2;
    private static int accumulatedScore;
    private static boolean finished;
    private static int state;
    private static boolean cleared;
    private static boolean paused2;
    private static int inputMode;
    private static boolean bannerShown;
    private static boolean animating;
    private static Sprite[] markers;
    private static int[] progress;
    private static boolean[] doneFlags;
    private static Image[] arrowImages;
    private static int groundY;
    private static int actorIndex;
    private static String separator;
    public static int[][] bestScores;
    private static int[][] channelEnvelope;
    private static int choiceCount;
    private static AnimatedSprite cursorSprite;
    private static int chainLength;
    private static int[] answers;
    private static int[] chainY;
    private static boolean chainDone;
    private static int chainPos;
    private static int chainStep;
    private static boolean answered;
    private static int answerTime;
    private static int boardRow;
    private static boolean advancePending;
    private static int boardCol;
    private static int boardFill;
    private static int boardHeight;
    private static int boardBottom;
    private static int[] bombRadius;
    private static int bombIndex;
    private static int[] bombDamage;
    private static boolean bombArmed;
    private static int[] currentFrame;
    private static int[] bottomRow;
    private static int[][] cellTypes;
    private static int[][] cellStates;
    private static int[] columnScores;
    private static boolean[] comboActive;
    private static int[][] cellValues;
    private static int flipTimer;
    private static boolean blinkOn;
    private static boolean gridVisible;
    private static boolean defeat;
    private static int chosenColumn;

    public final void updateState2(long delta, int i, long inputState, long keys)
    {
        // Cleared every frame. It is set again only while some column is still moving freely.
        bombArmed = false;
        switch(state)
        {
        case 0:
            startLevel(i);
            setRound(currentPlayer);
            return;

        case 1:
            if(updateDialog(delta, i, inputState, keys))
                return;
            // actorIndex / 3 must be below 3, the size of arrowImages, so actorIndex must stay
            // below 9.
            screens[5] = new Sprite(240, groundY + 40, 240 - (arrowImages[actorIndex / 3].getWidth() * 3) / 4, groundY, 700, 500, 36);
            state = 2;
            return;

        case 2:
            if(updateAlert(delta, i, inputState, keys))
                return;
            updateTimer(delta, false);
            return;

        case 3:
            boolean counting = true;
            // The countdown stops ticking once finished is set, or once both gridVisible and
            // defeat are set.
            if(!finished && (!gridVisible || !defeat))
                counting = tickCountdown(delta);
            // An expired countdown in phase 0 reveals the grid. An expired countdown in phase 2
            // (line 132) forces the end.
            if(!counting && boardCol == 0)
            {
                gridVisible = true;
                finished = false;
                setDelay(1000L);
            }
            if(!counting && boardCol == 2)
            {
                defeat = true;
                finished = false;
                setDelay(1000L);
            }
            // Flips blinkOn every 100 ms.
            flipTimer -= delta;
            if(flipTimer <= 0)
            {
                flipTimer = 100;
                blinkOn = !blinkOn;
            }
            switch(boardCol)
            {
            case 0:
                if(advancePending && !paused2 && !finished)
                    advanceRow();
                if(!paused2 && (keys & 0x100020L) > 0L && (keys & 1L) <= 0L)
                {
                    handleKey(38, false);
                    int frame = currentFrame[boardFill];
                    // The midpoint between the low and high limits, both in thousandths. For
                    // example, boardBottom 10 and boardHeight 2 give 6000. Below it, the previous
                    // frame counts as the one showing and the column leaves combo.
                    if(bombDamage[boardFill] < ((boardBottom + boardHeight) * 1000) >> 1)
                    {
                        frame = bottomRow[boardFill];
                        comboActive[boardFill] = false;
                    }
                    cellTypes[boardFill][boardRow] = cellValues[boardFill][frame];
                    boardFill++;
                    if(boardFill >= 4)
                    {
                        boardFill = 0;
                        int rowScore = 0;
                        for(int column = 0; column < 4; column++)
                            if(cellTypes[column][boardRow] == cellStates[column][boardRow])
                                rowScore += 25;

                        columnScores[boardRow] = rowScore;
                        accumulatedScore += rowScore;
                        // Passes the running mean of the rows scored so far. For example, rows of
                        // 100 and 50 give 150 / 2 = 75.
                        setVolume(accumulatedScore / (boardRow + 1));
                        if(rowScore == 0)
                            signalFailure(500L);
                        // The fourth row ends the entry phase. The shorter delay lets the columns
                        // settle first.
                        if(boardRow + 1 == 4)
                        {
                            finished = true;
                            setDelay(500L);
                        } else
                        {
                            setDelay(1500L);
                            finished = false;
                            advancePending = true;
                        }
                    }
                }
                // Columns from boardFill on are still free and keep cycling. Columns already
                // locked glide toward the high limit (combo) or the low limit, and clamp there.
                for(int count = 0; count < 4; count++)
                    if(count >= boardFill && !paused2)
                    {
                        if(paused2)
                            continue;
                        // Moves the column at delta * rate * 39 / 100000 per frame, in long
                        // arithmetic. For example, delta 50 and rate 1000 add 19; with rate 1000,
                        // a frame shorter than about 3 ms adds nothing.
                        bombDamage[count] += (delta * bombRadius[count] * 39L) / 1000L / 100L;
                        bombArmed = true;
                        if(bombDamage[count] <= boardBottom * 1000)
                            continue;
                        // Wrapping subtracts the full span, so the position restarts just above
                        // the low limit and keeps its overshoot. bottomRow keeps the frame being
                        // left, and currentFrame cycles through 0..3.
                        bombDamage[count] -= (boardBottom - boardHeight) * 1000;
                        bottomRow[count] = currentFrame[count];
                        currentFrame[count]++;
                        if(currentFrame[count] >= 4)
                            currentFrame[count] = 0;
                        continue;
                    }
                    else
                    if(comboActive[count])
                    {
                        if(bombDamage[count] < boardBottom * 1000)
                        {
                            bombDamage[count] += (delta * bombRadius[count] * 39L) / 1000L / 100L;
                            if(bombDamage[count] >= boardBottom * 1000)
                            {
                                bombDamage[count] = boardBottom * 1000;
                                if(finished)
                                    showTimeUp();
                            }
                        }
                    } else
                    if(bombDamage[count] > boardHeight * 1000)
                    {
                        bombDamage[count] -= (delta * bombRadius[count] * 39L) / 1000L / 100L;
                        if(bombDamage[count] <= boardHeight * 1000)
                        {
                            bombDamage[count] = boardHeight * 1000;
                            if(finished)
                                showTimeUp();
                        }
                    }

                // When the grid is revealed, the game moves to the reveal phase and adds 5000 to
                // chainTimer.
                if(gridVisible && !paused2)
                {
                    boardCol = 1;
                    chainTimer += 5000;
                    hitCount2 = chainTimer;
                    gridVisible = false;
                }
                break;

            case 1:
                // Fills every unset cell. The cell in the active row takes the frame that is
                // showing, and every other unset cell takes a random value that does not match.
                for(int index = 0; index < 4; index++)
                {
                    for(int column = 0; column < 4; column++)
                        if(cellTypes[column][index] != -1)
                        {
                            cellValues[column][index] = cellTypes[column][index];
                        } else
                        if(index == boardRow)
                        {
                            int selectedCell = currentFrame[column];
                            if(bombDamage[column] < ((boardBottom + boardHeight) * 1000) >> 1)
                                selectedCell = bottomRow[column];
                            cellValues[column][index] = selectedCell;
                        } else
                        {
                            // pick a random value that differs from the expected one
                            int candidate;
                            // Redraws until the value differs from the expected one. This ends
                            // only if at least one of the column's four values differs from
                            // cellStates for this row.
                            for(candidate = cellValues[column][ResourceLoader.randomBelow(4)]; candidate == cellStates[column][index]; candidate = cellValues[column][ResourceLoader.randomBelow(4)]);
                            cellValues[column][index] = candidate;
                        }

                }

                int scoreRow;
                // Scores rows starting at boardRow, and stops at the first row whose four cells
                // are all set.
                for(scoreRow = boardRow; scoreRow < 4; scoreRow++)
                {
                    boolean rowIncomplete = false;
                    for(int column2 = 0; column2 < 4; column2++)
                        if(cellTypes[column2][scoreRow] == -1)
                        {
                            rowIncomplete = true;
                            break;
                        }

                    if(!rowIncomplete)
                        break;
                    int rowScore = 0;
                    for(int row = 0; row < 4; row++)
                        if(cellTypes[row][scoreRow] == cellStates[row][scoreRow])
                            rowScore += 25;

                    columnScores[scoreRow] = rowScore;
                    accumulatedScore += rowScore;
                    setVolume(accumulatedScore / (scoreRow + 1));
                }

                // Row 4 is the fifth slot of the [4][5] grids. It holds the final pick, so rows
                // 0..3 stay intact.
                boardRow = 4;
                for(int col = 0; col < 4; col++)
                {
                    // All columns restart at the high limit on frame 0, in combo.
                    bombDamage[col] = boardBottom * 1000;
                    currentFrame[col] = 0;
                    comboActive[col] = true;
                }

                boardFill = 0;
                boardCol = 2;
                setDelay(500L);
                advanceRow();
                break;

            case 2:
                if(!paused2 && (keys & 0x100020L) > 0L)
                {
                    handleKey(38, false);
                    // Column 0 alone decides whether every column uses its current frame or its
                    // previous one.
                    comboActive[0] = true;
                    if(bombDamage[0] < ((boardBottom + boardHeight) * 1000) >> 1)
                        comboActive[0] = false;
                    for(int column3 = 1; column3 < 4; column3++)
                        comboActive[column3] = comboActive[0];

                    for(int column4 = 0; column4 < 4; column4++)
                        if(comboActive[column4])
                            cellTypes[column4][boardRow] = cellValues[column4][currentFrame[column4]];
                        else
                            cellTypes[column4][boardRow] = cellValues[column4][bottomRow[column4]];

                    chosenColumn = bottomRow[0];
                    // boardFill is set to 0 when this phase starts and is not changed here, so
                    // this reads column 0's flag, like line 300.
                    if(comboActive[boardFill])
                        chosenColumn = currentFrame[0];
                    for(int row2 = 0; row2 < 4; row2++)
                        cellStates[row2][boardRow] = cellStates[row2][chosenColumn];

                    if(columnScores[chosenColumn] == 0)
                        signalFailure(500L);
                    // The shift binds after the addition, so this is (volume + score) / 2, the
                    // mean of the old and new values. For example, volume 60 and score 100 give
                    // 80.
                    setVolume(volume + columnScores[chosenColumn] >> 1);
                    screens[10].moveTo(500, 500);
                    setDelay(1000L);
                    showText(getString(400), 1, labelFont, highlightIndex, 120, 26, -1, 1000, 16776960, 2, 17);
                    finished = true;
                    advancePending = false;
                }
                // Starts at 4 and drops each time a column reaches a limit after finished is set.
                // When it reaches 0, every column has settled and line 371 ends the phase. Because
                // it is a local, it is recounted every frame.
                int activeColumns = 4;
                for(int column5 = 0; column5 < 4; column5++)
                    if(paused2)
                    {
                        if(comboActive[column5])
                        {
                            if(bombDamage[column5] < boardBottom * 1000)
                            {
                                // While paused2 is set, all columns move at the shared bombIndex
                                // rate, not at the per-column bombRadius.
                                bombDamage[column5] += (delta * bombIndex * 39L) / 1000L / 100L;
                                if(bombDamage[column5] >= boardBottom * 1000)
                                {
                                    bombDamage[column5] = boardBottom * 1000;
                                    if(finished)
                                        activeColumns--;
                                }
                            }
                        } else
                        if(bombDamage[column5] > boardHeight * 1000)
                        {
                            bombDamage[column5] -= (delta * bombIndex * 39L) / 1000L / 100L;
                            if(bombDamage[column5] <= boardHeight * 1000)
                            {
                                bombDamage[column5] = boardHeight * 1000;
                                if(finished)
                                    activeColumns--;
                            }
                        }
                    } else
                    if(!paused2)
                    {
                        bombDamage[column5] += (delta * bombIndex * 39L) / 1000L / 100L;
                        bombArmed = true;
                        if(bombDamage[column5] > boardBottom * 1000)
                        {
                            bombDamage[column5] -= (boardBottom - boardHeight) * 1000;
                            bottomRow[column5] = currentFrame[column5];
                            currentFrame[column5]++;
                            if(currentFrame[column5] >= 4)
                                currentFrame[column5] = 0;
                        }
                    }

                if(activeColumns == 0)
                {
                    defeat = true;
                    setDelay(500L);
                }
                if(defeat && !paused2)
                {
                    copyRowToSelection(chosenColumn, currentPlayer);
                    setDelay(2500L);
                    state = 4;
                    defeat = false;
                }
                break;
            }

            return;

        case 4:
            if(!paused2 || paused2 && (keys & 0x100020L) > 0L)
                paused2 = false;
            else
            if(paused2)
                return;
            if(cpuPlayer)
            {
                updateEnding(delta, i, inputState, keys);
                return;
            } else
            {
                state = 5;
                return;
            }

        case 5:
            finishLevel(delta, i, inputState, keys);
            return;

        case 6:
            if(updateIntro(delta, i, inputState, keys))
                return;
            state = 7;
            return;

        case 7:
            if(updateResults(delta, i, inputState, keys))
            {
                return;
            } else
            {
                handleConfirm(delta, i, inputState, keys);
                return;
            }

        case 8:
            updateSelection2(delta, i, inputState, keys);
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
                if(cellTypes[column][row] >= 0)
                    channelEnvelope[player][column] = cellTypes[column][row];
                else
                    channelEnvelope[player][column] = -1;

            return;
        }
        if(row == -1)
        {
            for(int column = 0; column < 4; column++)
                channelEnvelope[player][column] = -1;

            return;
        }
        if(row == -2)
        {
            int randomValue = ResourceLoader.randomBelow(8);
            for(int column = 0; column < 4; column++)
                channelEnvelope[player][column] = randomValue;

        }
    }

    public final void updateRound(long delta, int i, long inputState, long keys)
    {
        switch(state)
        {
        case 0:
            startLevel(i);
            resetHits();
            return;

        case 1:
            if(updateDialog(delta, i, inputState, keys))
                return;
            screens[5] = new Sprite(240, groundY + 40, 240 - (arrowImages[actorIndex / 3].getWidth() * 3) / 4, groundY, 700, 500, 36);
            state = 2;
            return;

        case 2:
            if(updateAlert(delta, i, inputState, keys))
                return;
            updateTimer(delta, false);
            return;

        case 3:
            if(paused2)
                return;
            if(choiceCount != 1 || tickCountdown(delta))
                switch(choiceCount)
                {
                default:
                    break;

                case 0:
                    chainPos += delta;
                    cursorSprite.update(delta);
                    // Each chain step spans 600 ms. The cue is shown for the first 350 ms of its
                    // span, then the cursor returns to sequence 0.
                    if(chainPos < (350 + (chainStep - 1) * 600))
                        chainDone = true;
                    else
                    {
                        chainDone = false;
                        cursorSprite.startSequence(0);
                    }
                    if(chainPos > chainStep * 600)
                    {
                        chainStep++;
                        if(answers[chainStep] >= 0)
                            handleKey(33 + answers[chainStep], false);
                        // A -1 entry in answers marks the end of the chain. Playback then stops
                        // and the player's turn begins from step 1.
                        if(answers[chainStep] == -1)
                        {
                            clearTextSlots();
                            showText(getString(410) + separator + getString(412) + separator + "(" + chainLength + " " + getString(415) + ")", 1, labelFont, highlightIndex, 120, 120, 1250, 0, 16776960, 4, 17);
                            chainDone = false;
                            chainPos = 0;
                            chainStep = 1;
                            cursorSprite.startSequence(1);
                            choiceCount = 1;
                        }
                    }
                    break;

                case 1:
                    chainPos += delta;
                    cursorSprite.update(delta);
                    // The cursor resets 300 ms after an answer. The answer is judged 100 ms after
                    // that, so the press stays visible.
                    if(chainPos > answerTime + 300)
                    {
                        chainDone = false;
                        cursorSprite.startSequence(1);
                    }
                    if(answered && chainPos > answerTime + 300 + 100)
                    {
                        chainStep++;
                        answered = false;
                        chainDone = false;
                        answerTime = 0;
                        boolean allCorrect = true;
                        // Checks every step entered so far, not just the latest one.
                        for(int step = 1; step <= chainStep - 1; step++)
                            if(answers[step] != chainY[step])
                                allCorrect = false;

                        if(!allCorrect)
                        {
                            clearTextSlots();
                            showText(getString(413), 1, labelFont, highlightIndex, 120, 26, -1, 0, 16776960, 2, 17);
                            signalFailure(500L);
                            chainDone = false;
                            setDelay(2500L);
                            state = 4;
                        } else
                        if(chainStep == chainLength + 1)
                        {
                            // The argument grows by 12.5 per step beyond 2. For example,
                            // chainLength 3 gives 12, and chainLength 10 gives 100.
                            setVolume(ResourceLoader.clamp((((chainLength - 2) * 125) / 10), 1));
                            chainDone = false;
                            // A chain of 10 ends the round as a full success.
                            if(chainLength >= 10)
                            {
                                showText(getString(414), 1, labelFont, highlightIndex, 120, 26, -1, 0, 16776960, 2, 17);
                                setDelay(2500L);
                                state = 4;
                            } else
                            {
                                clearTextSlots();
                                // Shows (chainLength - 1) out of 8. For example, chainLength 3
                                // shows 2/8, and chainLength 9 shows 8/8.
                                showText(getString(411) + " " + getString(412) + separator + " (" + ((chainLength - 2) + 1) + "/" + 8 + ")", 1, labelFont, highlightIndex, 120, 120, 1500, 0, 16776960, 4, 17);
                                setDelay(1200L);
                                cursorSprite.startSequence(0);
                                choiceCount = 2;
                                addChainStep();
                            }
                        }
                    }
                    if(!answered)
                    {
                        boolean keyPressed = false;
                        // Each mask maps to answer 0..3. If several masks match in one frame, the
                        // later test wins, so the highest index is kept.
                        if((keys & 0x40004L) > 0L)
                        {
                            chainY[chainStep] = 0;
                            keyPressed = true;
                        }
                        if((keys & 0x20040L) > 0L)
                        {
                            chainY[chainStep] = 1;
                            keyPressed = true;
                        }
                        if((keys & 0x80100L) > 0L)
                        {
                            chainY[chainStep] = 2;
                            keyPressed = true;
                        }
                        if((keys & 0x10010L) > 0L)
                        {
                            chainY[chainStep] = 3;
                            keyPressed = true;
                        }
                        if(keyPressed)
                        {
                            handleKey(33 + chainY[chainStep], false);
                            answerTime = chainPos;
                            chainDone = true;
                            answered = true;
                        }
                    }
                    break;

                case 2:
                    // A chain still at length 2 gets one more step before playback starts.
                    if(chainLength == 2)
                    {
                        addChainStep();
                        setDelay(2000L);
                    }
                    if(!paused2)
                        choiceCount = 0;
                    break;
                }
            return;

        case 4:
            if(!paused2 || paused2 && (keys & 0x100020L) > 0L && (keys & 1L) <= 0L)
                paused2 = false;
            else
            if(paused2)
                return;
            if(cpuPlayer)
            {
                updateEnding(delta, i, inputState, keys);
                return;
            } else
            {
                state = 5;
                return;
            }

        case 5:
            finishLevel(delta, i, inputState, keys);
            return;

        case 6:
            if(updateIntro(delta, i, inputState, keys))
                return;
            state = 7;
            return;

        case 7:
            if(updateResults(delta, i, inputState, keys))
            {
                return;
            } else
            {
                handleConfirm(delta, i, inputState, keys);
                return;
            }

        case 8:
            updateSelection2(delta, i, inputState, keys);
            break;
        }
    }

    public static final boolean updateIntro(long delta, int i, long inputState, long keys)
    {
        animTime += delta;
        // Gives a 500 ms cycle that runs through -250..249.
        if(animTime >= 250)
            animTime = -250;
        if(((keys & 0x100020L) > 0L && (keys & 1L) <= 0L) || !paused2)
        {
            clearTextSlots();
            screens[5] = new Sprite(240, groundY + 40, 240 - (arrowImages[actorIndex / 3].getWidth() * 3) / 4, groundY, 700, 0, 36);
            return false;
        } else
            return true;
    }

    public final boolean updateResults(long delta, int i, long inputState, long keys)
    {
        if(screens[5].state == 2 && !cleared)
        {
            // The low 12 bits of i are the level slot. The text id is 341 + 2 * lookup + 0 or 1,
            // which picks one of two variants at random.
            String s = getString(341 + ResourceLoader.lookup(bestScores[currentPlayer][i & 0xfff]) * 2 + ResourceLoader.randomBelow(2));
            if(!cpuPlayer)
                s = s + separator + getString(409);
            showTextList(s, 16, getFontHeight() * 7, 1);
            cleared = true;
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
        if(!cpuPlayer)
            if(screens[2].state == 2)
            {
                // The bar fills at 25 per ms toward volume * 1000. For example, volume 80 takes
                // 3200 ms to fill.
                if(progress[i & 0xfff] <= volume * 1000)
                    progress[i & 0xfff] += delta * 25L;
                if(!doneFlags[i & 0xfff] && progress[i & 0xfff] >= volume * 1000)
                {
                    progress[i & 0xfff] = volume * 1000;
                    showText(getString(371) + " " + volume + "%", 1, labelFont, highlightIndex, screens[2].x + 19, screens[2].y + 82 + 3 + 8, -1, 0, 16776960, 2, 17);
                    doneFlags[i & 0xfff] = true;
                }
            } else
            if(screens[2].state > 2)
                progress[i & 0xfff] = volume * 1000;
        if(screens[5].state == 4)
            return true;
        adjustTrack(inputState);
        boolean lowBitSet = (keys & 1L) > 0L;
        if(sfxEnabled || (!paused2 && (keys & 0x100020L) > 0L && (keys & 1L) <= 0L) || (!paused2 && lowBitSet))
        {
            if(lowBitSet)
                confirmed2 = true;
            sfxEnabled = false;
            // A press after the bar has finished, or in CPU play, slides the panels out. A press
            // before that (line 722) skips straight to the finished state.
            if((cpuPlayer || doneFlags[i & 0xfff]) && screens[5].state >= 2)
            {
                inputMode = 0;
                bannerShown = false;
                if(screens[5].state <= 2)
                {
                    screens[5].moveTo(350, 0);
                    if(!cpuPlayer)
                    {
                        screens[2].moveTo(350, 150);
                        // The low bits of i must be at least 1, because marker slots are indexed
                        // from 0.
                        markers[(i & 0xfff) - 1].moveTo(250, 250);
                    }
                    clearTextSlots();
                    if(playerCount <= 1 || currentPlayer != playerCount - 1)
                        screens[3].moveTo(350, 300);
                }
            } else
            {
                doneFlags[i & 0xfff] = true;
                progress[i & 0xfff] = volume * 1000;
                screens[5].activate();
                if(!cpuPlayer)
                {
                    try
                    {
                        screens[2].activate();
                        markers[(i & 0xfff) - 1].activate();
                        showText(getString(371) + " " + volume + "%", 1, labelFont, highlightIndex, screens[2].x + 19, screens[2].y + 82 + 3 + 8, -1, 0, 16776960, 2, 17);
                    }
                    catch(Exception exception) { }
                }
                screens[3].activate();
            }
        }
        return true;
    }

    static 
    {
        sfxEnabled = false;
        confirmed2 = false;
        animTime = 0;
        currentPlayer = 0;
        playerCount = 1;
        marginTable = new int[4][2];
        selectedIndex = 0;
        bannerPhase = 0;
        hitCount = 0;
        addChainStep = 0;
        highlightIndex = -1;
        cpuPlayer = false;
        hitCount2 = 0;
        accumulatedScore = 0;
        finished = false;
        state = 0;
        cleared = false;
        paused2 = false;
        inputMode = 0;
        bannerShown = false;
        animating = false;
        progress = new int[5];
        doneFlags = new boolean[5];
        arrowImages = new Image[3];
        groundY = 295;
        actorIndex = 0;
        bestScores = new int[4][5];
        channelEnvelope = new int[4][4];
        choiceCount = 0;
        chainLength = 0;
        // Chain steps are indexed from 1, and answers holds the -1 end marker. A 10-step chain
        // therefore needs slots 1..11.
        answers = new int[12];
        chainY = new int[12];
        chainDone = false;
        chainPos = 0;
        answered = false;
        answerTime = 0;
        boardRow = 0;
        advancePending = false;
        boardCol = 0;
        boardFill = 0;
        boardHeight = 0;
        bombRadius = new int[4];
        bombIndex = 0;
        bombDamage = new int[4];
        bombArmed = false;
        currentFrame = new int[4];
        bottomRow = new int[4];
        // The second dimension of 5 leaves a spare row at index 4, which is used for the final
        // pick.
        cellTypes = new int[4][5];
        cellStates = new int[4][5];
        columnScores = new int[5];
        comboActive = new boolean[4];
        cellValues = new int[4][4];
        flipTimer = 0;
        blinkOn = false;
        gridVisible = false;
        defeat = false;
    }
}
