import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public GameResources resources;
    public int offsetX, offsetY;
    int pageIndex;
    int previousMode;
    private long lastTickTime;
    protected long elapsedMillis;
    boolean paused;
    boolean dirty, bossFlag;
    private int cheatFlags;
    /**
     * Powers 2^0 to 2^25, the same 26 entries as keyCodes.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * 48–57, 42 and 35 are the MIDP codes for keys 0–9, * and #.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};
    long pressedKeys;
    long releasedKeys;
    long heldKeys;
    private int[] keyStates;
    public int frameCount;
    protected int state2;
    public Image bufferImage;
    private int[] pixelBuffer;
    private int bufferWidth;
    private int cursorX;
    public int[] animFrames2;
    public int screenId, comboCount;
    public int[] chainCounts;
    public int[] eventTimes;
    public int combo;
    public int[] collisionMap;
    private Image backBuffer2;

    private static boolean inputLocked = false;
    private static boolean exitRequested;
    private static int lastCommand;
    private static int maxAttempts = 10;
    private static final int[] stepOffsets = {0, 1, 2, 3};
    private static int playerCount = 1;
    private static int activePlayer;
    private static Image bgImage;
    private static int bannerPhase;
    private static int digitHeight;
    private static int bannerFrame;
    private static Image bgImage2;
    private static int cardWidth;
    private static int cardHeight;
    private static int selectedSlot = 0;
    private static String[] menuTexts;
    private static Image[] backdrops = new Image[4];
    private static int areaWidth, areaHeight;
    private static int areaX = 16;
    private static int areaY = 96;
    private static int[][] rankTiers = new int[4][4];
    private static boolean[] channelActive = new boolean[4];
    private static Image sheetImage;
    private static int sheetX, sheetY;
    private static Image[] frameImages = new Image[15];
    private static int[] itemX = new int[12];
    private static int[] itemY = new int[12];
    private static int[] itemIndex = new int[12];
    private static int[] dirOrder = {2, 1, 0, 3};
    private static Image[] cannonImages = new Image[4];
    private static Image glowImage;
    private static int focusZ;
    private static Image backgroundA;
    private static int boardWidth, cameraShakeTime;

    // method: setScreen
    public final int setScreen(int screenIndex) {
        // Clears key state so a key still held from the previous screen does not act on the new
        // one.
        heldKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;

        // Entering the 0x2000 group from elsewhere starts a fresh history. Moving between screens
        // in the group only clears commands.
        if ((mode & 0xF000) != 8192) {
            clearStack();
            setMode(8192);
        } else {
            clearCommands();
        }

        screenId = screenIndex;
        this.animFrames2 = buildEntries(screenIndex);
        comboCount = this.animFrames2[3];

		// Flag 0x1000 keeps a screen off the history stack, so popState never returns to it.
		if ((this.animFrames2[1] & 0x1000) == 0 ) {
			this.chainCounts[combo++] = screenIndex;
		}

        // Sound is switched on only when the top four bits of mode equal 2.
        if ((mode & 0xf0000000) == 536870912) {
            setSoundEnabled(true);
        }

        return screenIndex;
    }

    // method: popState
    public final void popState() {
        // combo counts stack entries and the top one, at combo - 1, is the current screen, so two
        // decrements point at the screen below it. With one or no entries nothing changes.
        if (combo > 1) {
            combo--;
            combo--;
            setLevelParam(chainCounts[combo], eventTimes[combo]);
        }
    }

    // method: clearStack
    public final void clearStack() {
        combo = 0;
    }

    // method: setStack
    public final void setStack(int[] stackEntries, int[] paramEntries) {
        clearStack();
        // A null paramEntries zeroes only the first 8 slots. Otherwise the copy needs eventTimes
        // to be at least as long as paramEntries.
        if (paramEntries == null) {
			for (int i=0;i<8;i++) {
            	eventTimes[i] = 0;
			}
        } else {
            System.arraycopy(paramEntries, 0, eventTimes, 0, paramEntries.length);
        }

		System.arraycopy(stackEntries, 0, chainCounts, 0, stackEntries.length);
        // The stack depth becomes the number of screens passed in, replacing the clearStack reset
        // above.
        combo = stackEntries.length;
    }

    // method: handleCommand
    public final void handleCommand(int command) {
        // Bits 16 and up select the action and the low 16 bits carry its argument.
        switch (command & 0xffff0000) {
		case 0x10000:
            // Only a low byte of exactly 1 enables the setting.
            resources.settingEnabled = (command & 0xff) == 1;
            setMode(4098);
            break;
        case 0x20000:
            setMode(command & 0xffff);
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
                comboCount = command & 0xffff;
            }
            selectItem(comboCount);
            break;
        case 0x200000:
            dirty = true;
            pageIndex = 0;
            setMode(12288);
            return;
        case 0x400000:
            if (!paused) {
                if (isIdle()) {
                    bossFlag = true;
                } else {
                    dirty = true;
                }
            }
            setMode(12288);
            break;
        case 0x800000:
            saveAll();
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
                resumeGame();
            }
            resources.reset();
            clearStack();
            handleFailure();
            return;
        case 0x4000000:
                // high byte selects the option, low byte the value
                int slot = (command & 0xff00) >> 8;
                resources.setOption(slot, resources.optionValue(slot, command & 0xff));
            break;
        default:
            return;
        }
    }

    // method: chooseEntry
    public final void chooseEntry(int index) {
		// Records the choice for the current stack level. This needs combo >= 1 whenever the
		// screen is kept on the stack.
		if ((this.animFrames2[1] & 0x1000) == 0) {
	        eventTimes[combo - 1] = index;
		}
        // Entries start at index 4 and take four ints each. The fourth int is the event for that
        // entry, so index 1 reads element 11.
        handleEvent(this.animFrames2[4 + index * 4 + 3]);
    }

    // method: copyEntries
    public final int[] copyEntries(int pos) {
        boolean idle = false;
        int entryCount = collisionMap[pos + 2];
        int type = collisionMap[pos + 1];
        int length = 4 + entryCount * 4;
        // Flag 0x200 reserves 8 extra ints after the entries. They are left zero.
        if ((collisionMap[pos + 1] & 0x200) != 0) {
            length += 8;
        }
        int length2 = 0;
        if ((type & 0xff) == 2) {
            // count the option slots selected by the mask 6
            int bits = 0;
            for (int bit = 4; bit >= 0; bit--) {
                if ((6 & (1 << bit)) > 0) {
                    bits++;
                }
            }
            length2 = bits + 0;
            length += 4 * length2;
        }
        int[] entries = new int[length];
        if ((type & 0xff) == 1) {
            // idle stays false when the previous mode is 4097 or the mode is in the 0x1000 group.
            if (previousMode != 4097 && (mode & 0xf000) != 4096) {
                idle = isIdle();
            }
            System.arraycopy(collisionMap, pos, entries, 0, 4);
            int src = pos + 4;
            int dst = 4;
            for (int n = 0; n < entryCount; n++, src += 4) {
                int kind = collisionMap[src + 2];
                // hidden entries are dropped and the entry count lowered
                switch (kind) {
                    case -3:
                        entries[2]--;
                        continue;
                    case -2:
                        if (!isKeyAllowed(collisionMap[src + 1], mode, previousMode)) {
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
                System.arraycopy(collisionMap, src, entries, dst, 4);
                if (kind == -1) {
                    entries[dst + 0] = paused ? 0 : 13;
                }
                dst += 4;
            }
        } else if ((type & 0xff) == 2) {
            entries[0] = collisionMap[pos + 0];
            entries[1] = collisionMap[pos + 1];
            entries[2] = entryCount + length2;
            entries[3] = collisionMap[pos + 3];

            int slot = 0;
            for (int option = 0; option < resources.options.length; option++) {
                if (option >= 5 || (6 & (1 << option)) != 0) {
                    entries[4 + slot * 4 + 0] = resources.optionLabel(option);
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
                System.arraycopy(collisionMap, pos + 4, entries, 4 + slot * 4, entryCount * 4);
            }
        } else {
            // Copies at most up to the end of collisionMap, so a header near the end yields a
            // zero-padded tail.
            System.arraycopy(collisionMap, pos, entries, 0, Math.min(length, collisionMap.length - pos));
        }
        return entries;
    }

    public final void dispatchEvent(long time, int event, long param, long keys){
        if (event == 4097) {
            setScreen(48);
            resetState2();
            return;
        } else if (event == 536875012) {
            // Any key ends this screen only after more than 4000 ms. Earlier presses fall through
            // to dispatchCommand.
            if (this.elapsedMillis > 4000 && keys > 0) {
                handleFailure();
                return;
            }
        } else if ((event & 0xf000) == 8192 || event == 536875009) {
            switch (event & 0xf0000000) {
                case 0:
                    resetState2();
                    break;
                case 268435456:
                    break;
                case 536870912:
                    // The up key is tested before the down key, so up wins when both are held.
                    // Both keys wrap: up from 0 goes to the last entry and down past the last goes
                    // to 0.
                    if ((keys & 0x40000L) != 0) {
                        if (this.comboCount > 0) {
                            this.comboCount--;
                        } else {
                            this.comboCount = this.animFrames2[2] - 1;
                        }
                    } else if ((keys & 0x80000L) != 0) {
                        if (this.comboCount + 1 >= this.animFrames2[2]) {
                            this.comboCount = 0;
                        } else {
                            this.comboCount = this.comboCount + 1;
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
        if ((event & 0xf000f000) == 12288) {
            enqueueCommand(43, 2, 0, 262508);
        }
        this.dispatchCommand(time, event, param, keys);
	}

	// method: paintCurrent
    public final void paintCurrent(Graphics g, int action) {
        // 536879104 is 0x20002000, a menu screen in category 2. These screens and 536875009 go to
        // renderScreen.
        if ((action & 0xf000f000) == 536879104 || action == 536875009) {
            renderScreen(g, action);
        } else {
            paintState(g, action);
        }
    }

    // method: getFontHeight
    public static final int getFontHeight(int fontId) {
        // A negative font id means no font and has height 0.
        if (fontId < 0) {
            return 0;
        }
        return GameResources.fontHeights[fontId];
    }

    // method: measureText
    public static final int measureText(int fontId, String text) {
        return measureLine(fontId, text, 0);
    }

    // method: measureLine
    public static final int measureLine(int fontId, String text, int offset) {
        if (fontId < 0) {
            return 0;
        }
        String glyphMap = GameResources.fontGlyphs[fontId];
        int textLen = text.length();
        int[] charWidths = GameResources.fontWidths[fontId];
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

	// method: drawStringAt
    public static final void drawStringAt(Graphics g, int fontId, String text, int x, int y, int align) {
        drawStringLines(g, fontId, text, 0, x, y, align);
    }

	// method: drawStringLines
    public static final void drawStringLines(Graphics g, int fontId, String text, int offsetX, int x, int y, int anchor) {
        if (fontId < 0) {
            return;
        }

        int fontSlot = GameResources.fontSprites[fontId];
        int imageIndex = GameResources.spriteData[fontSlot + 7];
        int[] glyphOffsets = GameResources.glyphOffsets[imageIndex];
        Image[] imageArr = GameResources.glyphImages[imageIndex];
        String glyphMap = GameResources.fontGlyphs[fontId];
        int startX = x;
        int txtLen = text.length();
        int[] charWidths = GameResources.fontWidths[fontId];
        int charHeight = GameResources.fontHeights[fontId];
        boolean alignCenter = (anchor & 1) != 0;
        // Anchor bit 8 alone aligns right and bit 1 centres; both need the line width, so either
        // bit turns on measuring. Vertical: bit 2 centres and 0x20 aligns the bottom.
        boolean alignRight = (anchor & 9) != 0;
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
        // skip the first offsetX lines
        int j = offsetX;
        // Skips offsetX lines by jumping past each newline. If the text has fewer lines, indexOf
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
                if (alignRight) {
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
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. glyphOffsets holds pairs, and the
                    // odd element is the glyph's vertical offset. A null g lets the loop run
                    // without drawing.
                    g.drawImage(imageArr[glyphIndex], x, textY + glyphOffsets[(glyphIndex << 1) + 1], 20);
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

    // method: attachResources
    public final void attachResources(GameResources resources) {
        setupGame(resources);
    }

    // method: loadResources
    public final void loadResources(GameResources resources) throws IOException {
        attachResources(resources);
    }

    public final boolean isIdle() {
        return false;
    }

	public final void renderBackdrop() {
        this.backBuffer2 = Image.createImage(areaWidth, areaHeight);
        Graphics graphics = this.backBuffer2.getGraphics();
        // Drawing uses areaX and areaY, so they are set to 0 to draw into the back buffer. The
        // last lines restore them to 16 and 96.
        areaX = 0;
        areaY = 0;
        // In single-player games player 0's data is always used.
        int playerId = playerCount > 1 ? activePlayer : 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(7697781);
        graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
        drawGauge(graphics, playerId, true);
        int stage = stepOffsets[selectedSlot];
        loadStageLayout(stage);
        try {
            if (backgroundA == null) {
                backgroundA = GameResources.loadImage(84);
            }
            boardWidth = backgroundA.getWidth() / 4;
            cameraShakeTime = (backgroundA.getHeight() / 8) / 2;
            drawSlotIcons(graphics, playerId, 0);
        } catch (IOException e) {
        }
        // Each image is loaded, measured, drawn and then released before the next one loads. A
        // failed load skips only that layer.
        backgroundA = null;
        setProgress(15);
        try {
            loadPathsAndHitboxes(stage);
        } catch (RuntimeException e) {
        }
        try {
            if (backdrops[selectedSlot] == null) {
                backdrops[selectedSlot] = GameResources.loadImage(64 + stage);
            }
            areaWidth = backdrops[selectedSlot].getWidth();
            // The clip limits drawing to the upper half of the backdrop image.
            areaHeight = backdrops[selectedSlot].getHeight() >> 1;
            graphics.setClip(areaX, areaY, areaWidth, areaHeight);
            graphics.drawImage(backdrops[selectedSlot], areaX, areaY, 20);
        } catch (IOException e) {
        }
        backdrops[selectedSlot] = null;
        setProgress(20);
        try {
            if (glowImage == null) {
                glowImage = GameResources.loadImage(54);
            }
            focusZ = glowImage.getHeight() / 3;
            drawTiles(graphics, playerId, false, 0);
        } catch (IOException e) {
        }
        glowImage = null;
        setProgress(25);
        try {
            if (bgImage == null) {
                bgImage = GameResources.loadImage(143);
            }
            bannerPhase = bgImage.getWidth() / 3;
            digitHeight = bgImage.getHeight();
            drawTileCounts(graphics, playerId, 0);
        } catch (IOException e) {
        }
        bgImage = null;
        setProgress(30);
        try {
            if (sheetImage == null) {
                sheetImage = GameResources.loadImage(144);
            }
            sheetX = sheetImage.getWidth() >> 1;
            int sheetHeight = sheetImage.getHeight();
            sheetY = sheetHeight;
            if (channelActive[playerId]) {
                drawScrollStrips(graphics);
            }
        } catch (IOException e) {
        }
        sheetImage = null;
        setProgress(35);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            int dir = dirOrder[i];
            if (rankTiers[playerId][dir] > 0) {
                // Each direction has three tiers. For example, direction 2 at tier 1 gives index 6
                // into the item tables. Tier 0 draws nothing.
                int tierIndex = (dir * 3) + (rankTiers[playerId][dir] - 1);
                int frame = itemIndex[tierIndex];
                try {
                    if (frameImages[frame] == null) {
                        frameImages[frame] = GameResources.loadImage(145 + frame);
                    }
                    graphics.drawImage(frameImages[frame], areaX + itemX[tierIndex], areaY + itemY[tierIndex], 20);
                    frameImages[frame] = null;
                } catch (IOException e) {
                }
            }
        }
        setProgress(40);
        areaX = 16;
        areaY = 96;
    }


    public final void loadBanner() throws IOException {
        if (bgImage2 == null) {
            bgImage2 = GameResources.loadImage(164);
        }
        // The banner image is cut into a 5 by 5 grid.
        cardWidth = bgImage2.getWidth() / 5;
        cardHeight = bgImage2.getHeight() / 5;
        setProgress(40);
    }

    public final void loadCannons() throws IOException {
        try {
            for (int i = 0; i < cannonImages.length; i++) {
                if (cannonImages[i] == null) {
                    // Slot 0 uses image 167 and slots 1 to 3 use images 160 to 162. A failed load
                    // stops the loop and leaves the later slots null.
                    if (i == 0) {
                        cannonImages[i] = GameResources.loadImage(167);
                    } else {
                        cannonImages[i] = GameResources.loadImage(160 + i - 1);
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    public final void loadSheet() throws IOException {
        if (sheetImage == null) {
            sheetImage = GameResources.loadImage(144);
        }
        sheetX = sheetImage.getWidth() >> 1;
        sheetY = sheetImage.getHeight();
    }

}
