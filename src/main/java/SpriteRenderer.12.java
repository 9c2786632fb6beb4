import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	int counter;
	public ResourceLoader gameData;
	public int cursorX;
	protected boolean active = true;

	int offsetX;
	int offsetY;

	boolean paused;
	private static final int powersOfTwo[] = new int[]{0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000};
	private int keyCodes[];
	long releasedKeys;
	public Image backgroundImage;
	private int[] colBuffer;
	private int bonusCount;
	private int ammoCount3;
	private int extraValue;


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



	public final boolean isKeyAllowed(int keyCode, int direction, int index) {
		boolean allowed = true;
		// Only the low byte is compared here, but the screen 364 test below uses the full key code
		// (49, the MIDP code for the 1 key).
		int key = keyCode & 0xFF;
		// On screens 204, 228 and 252, keys 1 to 3 stay blocked until achievementLevels 4 to 6 are
		// non-zero, unless keysLocked is set.
		if (!keysLocked && (screenId == 204 || screenId == 228 || screenId == 252)) {
			if (key == 1 && achievementLevels[4] == 0) {
				allowed = false;
			} else if (key == 2 && achievementLevels[5] == 0) {
				allowed = false;
			} else if (key == 3 && achievementLevels[6] == 0) {
				allowed = false;
			}
		}
		if (screenId == 364 && keyCode == 49) {
			allowed = false;
		}
		resetTimer();
		return allowed;
	}

	public final void handleEvent(int arg) {
		// the upper 16 bits select the event, the lower 16 bits carry its argument
		switch (arg & 0xFFFF0000) {
			case 0x400000: {
				releaseInput(arg);
				resetTimer();
				break;
			}
			case 0x80000: {
				resetBoard();
				resetTimer();
				break;
			}
			case 0x1000000: {
				if (!allKeysReleased() && !isPendingReset()) {
					// Re-dispatches as event 0x40000 with argument 0x160 (352) once keys are
					// released or a reset is pending.
					handleEvent(0x00200000);
					break;
				}
				handleEvent(0x00040160);
				break;
			}
			case 0x40000: {
				resetState();
				if (phase == 6 && isPendingReset()) {
					loadDone = true;
				} else {
					if ((arg & 0xFFFF) == 364) {
						resetState();
					}
					runAction(arg & 0xFFFF);
					loadDone = false;
				}
				resetTimer();
				break;
			}
			case 0x200000: {
				releaseInput(arg);
				// A cellX of -1 starts a new game; any other value resumes that slot in phase 6.
				if (cellX == -1) {
					if (comboValue == 0) {
						cpuPlayer = true;
						chargeLevel = 0;
						setLowBits(0x1);
						phase = 1;
						bossPhase = -1;
						activePlayer = -1;
					} else {
						cpuPlayer = false;
						setLowBits(comboValue);
						phase = comboValue;
					}
					// Only phases 3 and 4 draw a random limit, and achievements[12] must be 0 to 3
					// to index menuSizes.
					if (phase != 4 && phase != 3) {
						debugMode = false;
						// Runs before currentPlayer is set back to 0, so it clears the previous
						// player's entry.
						ammoCount[currentPlayer] = -1;
					} else {
						setLimit(ResourceLoader.random(menuSizes[achievements[12]]));
						debugMode = true;
					}
					selectedSlot = holdTime;
					playerCount = comboType;
					currentPlayer = 0;
					bandIndex = ResourceLoader.random(2);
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
						i++;
					}
					state = 0;
					initialized = false;
				} else {
					loadDone = false;
					selectedSlot = cellX;
					menuOffsetY = 0;
					initialized = false;
					phase = 6;
					setLowBits(6);
				}
				resetTimer();
				break;
			}
			case 0x8000000: {
				// Bits 8 to 15 of the argument become lastKey before re-dispatching with argument
				// 0x7C (124).
				lastKey = (arg & 0xFF00) >> 8;
				handleEvent(0x0004007C);
				break;
			}
			case 0x40000000: {
				// A low word of 1 opens string 523 through the platform and exits; any exception
				// falls back to handleFailure.
				if ((arg & 0xFFFF) == 1) {
					try {
						((MIDlet)gameData).platformRequest(getString(523));
						exitGame();
					} catch (Exception ex) {
						handleFailure();
					}
				} else {
					resetInput();
					if (screenId == 0) {
						showMenu();
					} else {
						pauseGame();
						handleFailure();
					}
				}
				resetTimer();
				break;
			}
			case 0x2000000: {
				// Clears all achievements and their copies, then persists the cleared data.
				releaseInput(arg);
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
					saveDataBBackup[i] = 0;
					index++;
					i = index;
				}
				clearProgress();
				storeSaveData();
				resetTimer();
				break;
			}
			default: {
				if (phase == 6 && isPendingReset()) {
					loadDone = true;
				}
				releaseInput(arg);
				resetTimer();
				break;
			}
		}
	}

	public final void selectItem(int index) {
		lastIndex = index;
		setScreen(index);
		resetTimer();
	}


	public final void handleKey(int keyCode, boolean isLong) {
		// Non-positive key codes are ignored, and nothing plays while maxHealth is 0.
		if (keyCode <= 0 || maxHealth == 0) {
			return;
		}
		int track = 1;
		// Codes 42 to 47 use track 0; 42 is the MIDP star key.
		if (keyCode >= 42 && keyCode <= 47) {
			track = 0;
		}
		if (gameData.getOption(4) != 0) {
			gameData.setOption(4, 0);
		}
		// A long press passes -1 instead of 1 as the loop argument.
		playWithLoops(track, keyCode, isLong ? -1 : 1, false);
		resetTimer();
	}

	public final void handleFailure() {
		resetState();
		if (phase == 6 && isPendingReset()) {
			loadDone = true;
		} else {
			runAction(364);
		}
	}

	public final void resetState() {
		stopAll(0);
	}

	private static boolean keysLocked = false;
	private boolean initialized;
	private boolean dataLoaded;
	private static boolean inputLocked = false;
	private static boolean loadDone;
	private static int lastCommand;
	private static int maxAttempts = 10;
	private static int currentPlayer = 0;
	private static int playerCount = 1;
	private static int bossPhase;
	private static int activePlayer;
	private static int[][] comboTable = new int[4][2];
	private static int hitCount = 0;
	private static int addChainStep = 0;
	private static int fadeCounter;
	private static int cardHeight;
	private static Font labelFont;
	private static int highlightIndex = -1;
	private static int comboType;
	private static int comboValue;
	private static int holdTime;
	private static int lastIndex = -1;
	private static int phase;
	private static int lastKey;
	private static boolean cpuPlayer = false;
	private static int selectedSlot = 0;
	private static int state = 0;
	private static int chargeLevel = 0;
	private static String[] labels;
	private static int maxHealth = 100;
	private static int bandIndex;
	public static int[][] bestScores = new int[4][5];
	public static int[][] bestTimes = new int[4][5];
	private static int[] ammoCount = new int[4];
	private static int[] achievements = new int[14];
	private static int[] achievementsCopy = new int[14];
	private static int[] achievementLevels = new int[11];
	private static int[] saveDataBBackup = new int[11];
	private static int[] menuSizes = new int[]{4, 6, 8, 10};
	private static boolean debugMode = false;
	private static int cellX;
	private static int menuOffsetY;


	public int screenId;
	public int[] viewOffsetX;
	public int[] collisionMap;


	public final int[] buildEntries(int arg) {
		int inc = 4;
		int col = lastIndex;
		// Layout is a 4-int header, then one 4-int entry per loader entry, then the copied rows.
		// With rows 2 and depth 3 that is 4+8+12 = 24 ints, or 32 when bit 0x200 is set, and the
		// extra 8 stay zero.
		if (arg == 136) {
			int rows = collisionMap[arg + 2];
			int bits = collisionMap[arg + 1];
			int base = rows * inc + inc;
			if ((collisionMap[arg + 1] & 0x200) != 0) {
				base += 8;
			}
			int depth = gameData.getEntryCount(col);
			int[] entries = new int[base + depth * inc];
			int spacer = 0x1000000;
			int spriteId = 0x1000006;
			// When the low byte of the flags is not 3, the array is returned at full size but all
			// zero.
			if ((bits & 0xFF) == 3) {
				entries[0] = collisionMap[arg + 0];
				entries[1] = collisionMap[arg + 1];
				entries[2] = depth + rows;
				entries[3] = collisionMap[arg + 3];
				int count = 0;
				for (int x = 0; x < depth; x++) {
					entries[4 + x * 4 + 0] = x;
					entries[4 + x * 4 + 3] = spriteId;
					entries[4 + x * 4 + 1] = spacer;
					entries[4 + x * 4 + 2] = 0;
					count++;
				}
				if (rows > 0) {
					System.arraycopy(collisionMap, arg + 4, entries, 4 + count * 4, rows * inc);
				}
			}
			resetTimer();
			return entries;
		}
		resetTimer();
		return buildRecord(arg);
	}

	private static int drawWrappedText(Graphics g, String text, int y, int height) {
		int lineHeight = getFontHeight();
		// Text scrolls up by hitCount. Lines whose top lies between one line above the band and
		// its bottom edge are drawn, so partly visible lines still show.
		int currentY = y - hitCount;
		String[] lines = ResourceLoader.splitLines(text);
		int cursorY = currentY;
		addChainStep = currentY;
		for (int i = 0; i < lines.length; i++) {
			// only lines inside the visible band are drawn
			if (cursorY >= y - lineHeight && cursorY <= y + height) {
				g.setClip(0, y, 240, height);
				drawText(g, highlightIndex, labelFont, lines[i], 120, cursorY, 17);
			}
			cursorY += lineHeight;
		}
		// Leaves the total text height in addChainStep, for example 3 lines at 16 px give 48.
		addChainStep = cursorY - addChainStep;
		return y;
	}



	public SpriteRenderer(ResourceLoader loader) throws IOException {
		// False keeps normal key events delivered to this canvas.
		super(false);
		keyCodes = new int[]{ 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2a, 0x23, 0x00, 0xfffffff4, 0xfffffff9, 0xfffffffa, 0xfffffffd, 0xfffffffc, 0xffffffff, 0xfffffffe, 0xfffffffb, 0xfffffffb, 0x2a, 0x30, 0x23, 0x00 };
		int[] eventMasks = new int[] {0x00800000, 0x00050000, 0x00040000, 0x00060000, 0x00010000, 0x00100000, 0x00020000, 0x00090000, 0x00080000, 0x000a0000, 0x00400000, 0x01000000};
		bonusCount = -1;
		ammoCount3 = 100;
		int[] flags = new int[]{ 1, 1, 1, 1 };
		dataLoaded = false;
		setup(loader);
	}
}
