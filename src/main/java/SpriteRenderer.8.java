import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.PlayerListener;

// Main game canvas: draws the board, gauges, player cards and overlays.

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	int pageIndex;
	public ResourceLoader gameData;
	private Graphics backBuffer;

	public int cursorX;

	public int cursorY;

	public int anchorY;
	int posX;
	int posY;
	private int speedX;

	/**
	 * The leading entries are the MIDP codes for keys 0-9, '*' and '#'.
	 */
	private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
			35, 0};

	public int cheatFlags;

	protected int state2;

	private int bonusCount;

	public int screenId;
	public int comboCount;
	public int combo;

	private Image backBuffer2;

	private static boolean inputLocked = false;
	private static boolean gameOver;
	private static boolean exitRequested;
	private static int animTime;
	private static Sprite[] screens;

	private static int currentPlayer = 0;
	private static int playerCount = 1; // number of players
	private static int activePlayer;
	private static int[][] comboTable = new int[4][2];

	private static Image bgImage;
	private static Image coinImage; // gauge background
	private static int bulletCooldown;
	private static Image bombImage;
	private static int angleValue;
	private static Image bgImage2;
	private static int cardWidth;
	private static int cardHeight;

	private static Font largeFont;
	private static int labelColor = -1;

	private static int phase;
	private static boolean cpuPlayer = false; // computer player
	private static int selectedSlot = 0;
	private static int state = 0;
	private static int amperem = 0;
	private static boolean hasHighScore;
	private static boolean aiming;
	private static int aimStep;
	private static boolean animating;
	private static TileMap infoPanel;
	private static Image[] backdrops = new Image[4];
	private static int areaWidth;
	private static int areaHeight;
	private static int areaX = 16;
	private static int areaY = 96;

	private static Sprite[] bulletActors;

	private static Image cardBack;
	private static Image cardFill;
	private static Sprite[] cacheB2;

	private static int[] progress = new int[5];

	private static Image[][] animFrames = new Image[2][3];

	private static int bandIndex;

	private static Image[] arrowImages = new Image[3];
	private static boolean blinkOn2;

	private static AnimatedSprite[] actorList;
	private static int actorCount;
	private static int actorIndex;

	private static Image effectImage;
	private static Image effectImageAlt;

	private static Vector[] barSegmentIds = new Vector[4];
	private static Vector[] barSegmentSizes = new Vector[4];

	private static int[] ammoCount = new int[4];

	private static int[] barAlignment = new int[4];
	private static int[] barOffset = new int[4];

	private static int[][] channelEffect = new int[4][4];
	private static boolean[] channelActive = new boolean[4];

	private static Image sheetImage;
	private static int sheetX;
	private static int sheetY;
	private static int[] bossX = new int[2];
	private static int[] bossY = new int[2];

	private static Image[] frameImages = new Image[15];
	/**
	 * Item slots are four directions times three levels.
	 */
	private static int[] itemX = new int[12];
	private static int[] itemY = new int[12];
	private static int[] itemIndex = new int[12];
	private static int[] dirOrder = {2, 1, 0, 3};
	private static Image[] cannonImages = new Image[4];
	private static Image cornerImage;
	private static int[] cannonOffsetX = new int[4];
	private static int[] cannonOffsetY = new int[4];
	private static int pendingIndex;
	private static int cannonFrame;

	private static AnimatedSprite cursor;
	private static int cursorPosX;
	private static int cursorPosY;

	private static int[] highlightLight = new int[5];
	private static int[] highlightDark = new int[5];
	private static int blinkStep = 0;

	private static Image gaugeBarImage;
	private static Image dangerImage;
	private static int ammoTimer;
	private static int ammoMax;
	private static int barDelta;
	private static int angleBase;
	private static int angleRange;
	private static int armorTimer;
	private static int armorMax;
	private static int[] barColors = new int[10];

	private static int frameIndex = 4;
	private static int frameOffset;
	private static int[] iconOffsetX;
	private static int[] iconOffsetY;
	private static int menuPage;
	private static boolean debugMode = false;

	private static Image arrowImage2;
	private static int[] hitboxX = new int[4];
	private static int[] hitboxY = new int[4];
	private static int menuOffsetY;

	public static int frameCounterTotal;
	private static int actionCode;
	private static int actionArg;
	private static int[] sortOrder;
	private static int[] sortKey;


	public static final void drawBackground(Graphics gElemStage) {
		gElemStage.setClip(0, 0, 240, 320);
		gElemStage.setColor(7369853);
		gElemStage.fillRect(0, 0, 240, 320);
		gElemStage.setColor(7697781);
		gElemStage.fillRect(areaX, areaY, areaWidth, areaHeight);

		try {
			// Any runtime failure while painting the panel is ignored, so the rest of the frame
			// still draws.
			infoPanel.paintAt(gElemStage, 0, 0);
		} catch(RuntimeException ignored) {}
	}

	// draws the two halves of the sheet image, each clipped to its own offset
	public final void drawScrollStrips(Graphics gForeground) {
		for(int i = 0; i < 2; i++) {
			gForeground.setClip(areaX + bossX[i], areaY + bossY[i], sheetX, sheetY);
			// Strip i is drawn sheetX*i pixels to the left, so its clip shows the i-th sheetX-wide
			// column. For example, with sheetX 20, strip 1 shows sheet pixels 20..39.
			gForeground.drawImage(sheetImage, (areaX + bossX[i]) - i * sheetX, areaY + bossY[i], 20);
		}
	}

	public final void paintBoard(Graphics g, int rectX) {
		// The whole display is cleared first, because it can be larger than the 240x320 area the
		// game draws in.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(657930);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 240, 320);

		drawBackground(g);

		int slideX = 0;
		// While aiming at step 0 the scene is nudged 3 px, on x for sparks and on y for items.
		if(aiming && aimStep == 0)
			slideX = -3;

		drawGauge(g, currentPlayer, true);
		drawSparks(g, frameCounterTotal, ammoCount[currentPlayer], slideX);
		drawScene(g, currentPlayer, aiming, aimStep);

		if(channelActive[currentPlayer])
			drawScrollStrips(g);

		g.setClip(0, 0, 240, 320);

		for(int j = 0; j < 4; j++) {
			// Directions are drawn in the order 2, 1, 0, 3, so a later direction's item covers an
			// earlier one where they overlap.
			int k1 = dirOrder[j];

			if(channelEffect[currentPlayer][k1] > 0) {
				// Each direction owns three consecutive item slots, so effect levels 1..3 map into
				// 0..11. For example, direction 2 at level 3 gives slot 8.
				int l2 = k1 * 3 + channelEffect[currentPlayer][k1] - 1;
				int k4 = itemIndex[l2];

				// A missing frame or a bad frame index throws here. The exception is swallowed, so
				// only that item is skipped and the frame still completes.
				try {
					g.drawImage(frameImages[k4], areaX + itemX[l2], (areaY + itemY[l2]) + slideX, 20);
				} catch(Exception ignored) {}
			}
		}

		// crosshair
		if(aiming && aimStep == 1) {
			g.setClip(0, 0, 240, 320);
			// Anchor 6 is LEFT|VCENTER.
			g.drawImage(arrowImage2, areaX + hitboxX[1], areaY + hitboxY[1], 0x00000006);
		}

		if(screens[6] != null)
			drawGroundLayers(g, screens[6].y);
		else
			drawGroundLayers(g, 250);

		if(screens[7] != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(cannonImages[cannonFrame], screens[7].x, screens[7].y, screens[7].anchor);

			try {
				// cornerImage is a 4x3 grid of cells chosen row-major by pendingIndex. For
				// example, pendingIndex 6 gives column 2, row 1.
				int l18 = cornerImage.getWidth() / 4;
				int l20 = cornerImage.getHeight() / 3;
				int l22 = pendingIndex % 4;
				int k25 = pendingIndex / 4;
				g.setClip((screens[7].x - (cannonImages[cannonFrame].getWidth() >> 1)) + cannonOffsetX[cannonFrame],
				screens[7].y - (cannonImages[cannonFrame].getHeight() >> 1) + cannonOffsetY[cannonFrame],
				l18,
				l20);
				// The sheet is shifted left and up by the cell's column and row so that only that
				// cell falls inside the clip set above.
				g.drawImage(cornerImage,
				(screens[7].x - (cannonImages[cannonFrame].getWidth() >> 1)) - l22 * l18 + cannonOffsetX[cannonFrame],
				(screens[7].y - (cannonImages[cannonFrame].getHeight() >> 1)) - k25 * l20 + cannonOffsetY[cannonFrame],
				20);
				g.setClip(0, 0, 240, 320);
			} catch(RuntimeException ignored) {}
		}

		if(amperem == 15)
			drawCredits(g);

		if(screens[5] != null && screens[5].visible) {
			g.drawImage(arrowImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
			g.setClip(0, 0, 240, 320);
			actorList[actorIndex].draw(g);
		}

		if(!hasHighScore && screens[4] != null && screens[4].visible) {
			int j6 = animFrames[bandIndex][actorCount / 3].getWidth();
			int k8 = animFrames[bandIndex][actorCount / 3].getHeight();
			if(bandIndex == 0 && actorCount == 1)
				if(blinkOn2) {
					// only the left half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - k8, j6 >> 1, k8);
					g.drawImage(animFrames[bandIndex][actorCount / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
				}
				else {
					// only the right half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - k8, j6 >> 1, k8);
					g.drawImage(animFrames[bandIndex][actorCount / 3], (screens[4].x) - (j6 >> 1), screens[4].y ,  screens[4].anchor);
				}
			else {
				g.setClip(0, 0, 240, 320);
				g.drawImage(animFrames[bandIndex][actorCount / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
			}
			if(actorCount != 1) {
				g.setClip(0, 0, 240, 320);
				actorList[actorCount].draw(g);
			}
		}

		for(int i = 1; i < 5; i++) {
			if(cacheB2[i] != null && cacheB2[i].visible) {
				g.setClip(0, 0, 240, 320);
				g.setColor(619652);
				g.fillRect(cacheB2[i].x + 8, cacheB2[i].y + 7, 22, 60);

				if(cacheB2[i].kind == 2 || cacheB2[i].kind == 4) {
					// Progress runs from 0 to 100000 and maps onto the 60 px bar. For example,
					// 50000 fills 30 px. The clip grows up from the bar's bottom, and anchor 36
					// (BOTTOM|LEFT) pins the fill image there.
					int k5 = (progress[i] * 60) / 100000;
					g.setClip(cacheB2[i].x + 8, (cacheB2[i].y + 7 + 60) - k5, 22, k5);
					g.drawImage(cardFill, (cacheB2[i].x + 8), (cacheB2[i].y + 7) + 60, 36);
				}

				g.setClip(0, 0, 240, 320);
				g.drawImage(cardBack, cacheB2[i].x, cacheB2[i].y, cacheB2[i].anchor);
			}

			int l9 = i - 1;
			if(bulletActors[l9] != null && bulletActors[l9].visible) {
				// For i = 1..4 this gives k5 = 1..4 and i11 = 5. The 5*cardHeight terms cancel, so
				// card i shows column i of bgImage2, shifted 6 px down.
				int k5 = (20 + i) % 5;
				int i11 = (20 + i) / 5 + 1;
				g.setClip(bulletActors[l9].x - (cardWidth >> 1), (bulletActors[l9].y - cardHeight) + 6, cardWidth, cardHeight);
				g.drawImage(
				bgImage2,
				(bulletActors[l9].x - k5 * cardWidth) - (cardWidth >> 1),
				(bulletActors[l9].y + 5 * cardHeight) - i11 * cardHeight + 6,
				bulletActors[l9].anchor
				);
			}
		}
	}

	public static final void initSparks(int g) {
		// The spark count scales with the area and with g. For example, a 200x150 area with g = 3
		// gives 500 sparks. When g is 0 the arrays are empty and nothing is drawn until the next
		// refill.
		actionArg = areaWidth * areaHeight * g / 180;
		sortOrder = new int[actionArg];
		sortKey = new int[actionArg];
		for(int rectX = 0; rectX < actionArg; rectX++) {
			sortOrder[rectX] = ResourceLoader.randomInt(areaWidth) + areaX;
			sortKey[rectX] = ResourceLoader.randomInt(areaHeight) + areaY;
		}
	}

	public static final void drawSparks(Graphics g, int i, int rectX, int j) {
		// Positions are regenerated on first use and whenever actionCode passes 150. Otherwise the
		// same sparks are redrawn every frame.
		if(actionCode > 150 || sortOrder == null) {
			initSparks(i);
			actionCode = 0;
		}
		for(int k = 0; k < actionArg; k++) {
			// a new grey shade every 32 sparks
			if(k % 32 == 0) {
				int color = 255 - ResourceLoader.randomInt(60);

				// Equal red, green and blue make a grey. Fewer than 60 steps below 255 keeps it
				// light.
				g.setColor((color << 16) + (color << 8) + color);
			}

			int l1 = sortOrder[k];
			int i2 = sortKey[k];
			// Each spark is a 3-pixel plus sign. j shifts it sideways, which is used for the -3
			// aim shake.
			g.drawLine((l1 - 1) + j, i2, l1 + 1 + j, i2);
			g.drawLine(l1 + j, i2 - 1, l1 + j, i2 + 1);
		}
	}

	public final void paintPausedBoard(Graphics g, int rectX) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(657930);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 240, 320);

		drawBackground(g);

		int offsetX = 0;
		if(aiming && aimStep == 0)
			offsetX = -3;

		drawGauge(g, activePlayer, true);
		drawSparks(g, frameCounterTotal, ammoCount[activePlayer], offsetX);
		drawScene(g, activePlayer, aiming, aimStep);

		if(channelActive[activePlayer])
			drawScrollStrips(g);

		g.setClip(0, 0, 240, 320);

		for(int j = 0; j < 4; j++) {
			int k1 = dirOrder[j];

			if(channelEffect[activePlayer][k1] > 0) {
				int l2 = k1 * 3 + channelEffect[activePlayer][k1] - 1;
				int k4 = itemIndex[l2];

				try {
					g.drawImage(frameImages[k4], areaX + itemX[l2], (areaY + itemY[l2]) + offsetX, 20);
				} catch(Exception ignored) {}
			}
		}

		// crosshair
		if(aiming && aimStep == 1) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(arrowImage2, areaX + hitboxX[1], areaY + hitboxY[1], 0x00000006);
		}

		if(screens[6] != null)
			drawGroundLayers(g, screens[6].y);
		else
			drawGroundLayers(g, 250);

		if(amperem == 15)
			drawCredits(g);

		if(screens[5] != null && screens[5].visible) {
			g.drawImage(arrowImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
			g.setClip(0, 0, 240, 320);
			actorList[actorIndex].draw(g);
		}

		if(!hasHighScore && screens[4] != null && screens[4].visible) {
			int j6 = animFrames[bandIndex][actorCount / 3].getWidth();
			int k8 = animFrames[bandIndex][actorCount / 3].getHeight();
			if(bandIndex == 0 && actorCount == 1)
				if(blinkOn2) {
					// only the left half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - k8, j6 >> 1, k8);
					g.drawImage(animFrames[bandIndex][actorCount / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
				}
				else {
					// only the right half of the frame is shown
					g.setClip(screens[4].x, screens[4].y - k8, j6 >> 1, k8);
					g.drawImage(animFrames[bandIndex][actorCount / 3], (screens[4].x) - (j6 >> 1), screens[4].y ,  screens[4].anchor);
				}
			else {
				g.setClip(screens[4].x, screens[4].y - k8, j6, k8);
				g.drawImage(animFrames[bandIndex][actorCount / 3], screens[4].x, screens[4].y ,  screens[4].anchor);
			}
			if(actorCount != 1) {
				g.setClip(0, 0, 240, 320);
				actorList[actorCount].draw(g);
			}
		}

		// Only cards 1..playerCount are drawn here, so cacheB2 needs at least playerCount + 1
		// entries.
		for(int i = 1; i < playerCount + 1; i++)
			if(cacheB2[i] != null && cacheB2[i].visible) {
				g.setClip(0, 0, 240, 320);
				g.setColor(619652);
				g.fillRect(cacheB2[i].x + 8, cacheB2[i].y + 7, 22, 60);

				if(cacheB2[i].kind == 2 || cacheB2[i].kind == 4) {
					int k5 = (progress[i] * 60) / 100000;
					g.setClip(cacheB2[i].x + 8, (cacheB2[i].y + 7 + 60) - k5, 22, k5);
					g.drawImage(cardFill, (cacheB2[i].x + 8), (cacheB2[i].y + 7) + 60, 36);
				}

				g.setClip(0, 0, 240, 320);
				g.drawImage(cardBack, cacheB2[i].x, cacheB2[i].y, cacheB2[i].anchor);
				// Anchor 17 (TOP|HCENTER) centres the player number on x + 19, which is the middle
				// of the 22 px bar that starts at +8. Subtracting half the font height centres it
				// vertically on y + 82.
				drawText(g, labelColor, largeFont, (new StringBuffer()).append(i).toString(), cacheB2[i].x + 19, (cacheB2[i].y + 82) - (getFontHeight() >> 1), 17);
			}
	}

	private static void drawGroundLayers(Graphics g, int rectY) {
		// --- Draw a row along the bottom ---
		int currentX = 0;
		int tileWidth = effectImage.getWidth();
		// One extra tile covers any remainder of the 240 px width. For example, 50 px tiles give 5
		// tiles, or 250 px. A zero-width image would divide by zero.
		int maxI = (240 / tileWidth) + 1;

		g.setClip(0, 0, 240, 320);
		for(int i = 0; i < maxI; i++) {
			// Anchor 36 (BOTTOM|LEFT) makes this row sit just above rectY. The top row below uses
			// TOP|LEFT at y = 0.
			g.drawImage(effectImage, currentX, rectY, 36);
			currentX += tileWidth;
		}

		// --- Draw a row along the top ---
		currentX = 0;
		tileWidth = effectImageAlt.getWidth();
		maxI = (240 / tileWidth) + 1;
		for(int i = 0; i < maxI; i++) {
			g.drawImage(effectImageAlt, currentX, 0, 20);
			currentX += tileWidth;
		}
	}

	public final void paintFrame(Graphics g, int h) {
		if(inputLocked) {
			// While input is locked, only the cached frame is shown.
			g.drawImage(backBuffer2, areaX, areaY, 20);
			return;
		}

		if(menuOffsetY == 3) {
			drawGauge(g, 0, true);
			drawSparks(g, frameCounterTotal, ammoCount[0], 0);
			drawSlotIcons(g, 0, 0);
		}

		g.setClip(areaX, areaY, areaWidth, areaHeight);
		// This uses the same 16,96 as the default areaX and areaY, so the backdrop lines up with
		// the play area only while those are unchanged.
		g.drawImage(backdrops[selectedSlot], 16, 96, 20);
		drawTiles(g, 0, true, 0);
		if(menuOffsetY == 3) {
			drawTileCounts(g, 0, 0);

			if(channelActive[currentPlayer])
				drawScrollStrips(g);

			g.setClip(0, 0, 240, 320);
			for(int j = 0; j < 4; j++) {
				int k1 = dirOrder[j];

				if(channelEffect[currentPlayer][k1] > 0) {
					int l2 = k1 * 3 + channelEffect[currentPlayer][k1] - 1;
					int k4 = itemIndex[l2];

					try {
						g.drawImage(frameImages[k4], areaX + itemX[l2], areaY + itemY[l2], 20);
					} catch(Exception ignored) {}
				}
			}

		}
	}

	public static final void drawPointer(Graphics g, int x) {
		int rectX;
		int rectY;
		int shiftX;
		int shiftY;

		if(screens[0] != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(coinImage, screens[0].x, screens[0].y, 20);
			g.setColor(16711680);
			rectX = screens[0].x + 47;
			rectY = screens[0].y + 63;
			shiftX = ResourceLoader.fixedSin(angleValue, 360, 25);
			// Subtracting the cosine term makes angle 0 point straight up, because screen y grows
			// downward.
			shiftY = ResourceLoader.fixedCos(angleValue, 360, 25);

			// 2x2 thick needle
			for(int i1 = 0; i1 < 2; i1++)
				for(int k1 = 0; k1 < 2; k1++)
					g.drawLine(rectX + i1, rectY + k1, (rectX + i1) + shiftX, rectY + k1 - shiftY);

			// The bomb is drawn after the needle, so it covers the needle's base.
			g.drawImage(bombImage, screens[0].x + 14, screens[0].y + 23, 20);
		}
	}

	public final void pauseGame() {
		clearKeys();
	}

	// Clears pending keys and tells whether gameplay should be suspended.
	public final boolean shouldSuspend() {
		pauseGame();
		// When bits 12-15 of getState2() equal 1, the game suspends at once and handleBack is
		// skipped.
		if((getState2() & 0xf000) == 4096)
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

	public static final void drawMarker(Graphics gElemStage, int h) {
		if(animTime < 0)
			return;

		// phase must be 1..4 because it is used as a direction index 0..3.
		int k = phase - 1;

		if(channelEffect[currentPlayer][k] > 0) {
			int l = k * 3 + channelEffect[currentPlayer][k] - 1;
			int k4 = itemIndex[l];

			gElemStage.setClip(0, 0, 240, 320);

			try {
				gElemStage.drawImage(frameImages[k4], areaX + itemX[l], (areaY + itemY[l]), 20);
			} catch(Exception ignored) {}
		}
	}

	public static final void drawEffects(Graphics gElemStage, int j) {
		gElemStage.setClip(areaX, areaY, areaWidth, areaHeight);
		gElemStage.drawImage(backdrops[selectedSlot], 16, 96, 20);

		drawTiles(gElemStage, currentPlayer, true, 0);
		drawTileCounts(gElemStage, currentPlayer, 0);

		if(state == 6 && cpuPlayer)
			drawMarker(gElemStage, j);

		if(state == 4 && cpuPlayer)
			return;

		if(animating)
			return;

		if(state < 5 && state >= 2) {
			// cursor highlight around the selected cell
			gElemStage.setClip(0, 0, 240, 320);

			// blinkStep runs 0..4 and picks one of the five highlight colours. A lower step pushes
			// the dashes further out: step 0 starts them 6 px from the cursor, step 4 starts them
			// 2 px away.
			int k = 4 - blinkStep;
			gElemStage.setColor(highlightLight[blinkStep]);

			// dash mark pixels
			gElemStage.drawLine(cursorPosX + areaX + 2 + k, cursorPosY + areaY - 1, cursorPosX + areaX + 8 + 1 + k, cursorPosY + areaY - 1);
			gElemStage.drawLine((cursorPosX + areaX) - 3 - k, cursorPosY + areaY - 1, (cursorPosX + areaX) - 10 - k, cursorPosY + areaY - 1);
			gElemStage.drawLine(cursorPosX + areaX - 1, cursorPosY + areaY + 2 + k, cursorPosX + areaX - 1, cursorPosY + areaY + 8 + 1 + k);
			gElemStage.drawLine(cursorPosX + areaX - 1, (cursorPosY + areaY) - 3 - k, cursorPosX + areaX - 1, (cursorPosY + areaY) - 10 - k);

			// The dark pass sits on the cursor's own row and column, one pixel inside the light
			// pass, giving a two-tone edge.
			gElemStage.setColor(highlightDark[blinkStep]);

			// dash mark pixels
			gElemStage.drawLine(cursorPosX + areaX + 2 + k, cursorPosY + areaY, cursorPosX + areaX + 8 + 1 + k, cursorPosY + areaY);
			gElemStage.drawLine((cursorPosX + areaX) - 3 - k, cursorPosY + areaY, (cursorPosX + areaX) - 10 - k, cursorPosY + areaY);
			gElemStage.drawLine(cursorPosX + areaX, cursorPosY + areaY + 2 + k, cursorPosX + areaX, cursorPosY + areaY + 8 + 1 + k);
			gElemStage.drawLine(cursorPosX + areaX, (cursorPosY + areaY) - 3 - k, cursorPosX + areaX, (cursorPosY + areaY) - 10 - k);

			((Layer) cursor).setPosition(cursorPosX + areaX, cursorPosY + areaY);
			cursor.draw(gElemStage);
		}
	}

	public final void paintOverlay(Graphics g, int h) {
		drawGauge(g, currentPlayer, true);

		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.drawImage(backdrops[selectedSlot], areaX, areaY, 20);

		drawTiles(g, currentPlayer, false, 0);
		drawTileCounts(g, currentPlayer, 0);

		if(state == 6 && cpuPlayer)
			drawMarker(g, h);

		if(state == 4 && cpuPlayer)
			return;

		if(animating)
			return;

		if(state >= 2 && state < 5) {
			drawPreview(g);

			if(debugMode) {
				int k = ammoMax - barDelta;

				if(barDelta < 100000 || barSegmentSizes[currentPlayer].size() - 1 != barSegmentIds[currentPlayer].size()) {
					int rectX = dangerImage.getWidth();
					int l2 = dangerImage.getHeight() >> 1;
					int j = 0;
					// Values are in units of 1/100000 of half the area height. For example,
					// angleBase + angleRange/4 = 50000 with areaHeight 160 gives 50000*80/100000 =
					// 40 px.
					int i2 = (angleBase + angleRange / 4) * (areaHeight >> 1) / 1000 / 100;

					if(barAlignment[currentPlayer] == 1) {
						j = 8;
						i2 = ((angleBase - angleRange / 4) * (areaHeight >> 1)) / 1000 / 100;
					}

					// ammoMax - k equals barDelta, so the marker's x is barDelta scaled from
					// 0..100000 across the width left between the armorTimer and armorMax margins.
					int k5 = (areaX + armorTimer) + (Math.max(0, ammoMax - k) * (areaWidth - armorMax - armorTimer)) / 100000 - iconOffsetX[j] + 10;
					int k6 = areaY + (dangerImage.getHeight() >> 1) + (areaHeight >> 1) + i2 - iconOffsetY[j] - l2;

					k5 -= 4;
					k6 -= 7;

					g.setClip(k5, k6, rectX, l2);
					// dangerImage holds two halves stacked vertically. The clip shows one
					// half-height cell, and barAlignment 0 or 1 shifts the image up to pick the
					// top or bottom half.
					g.drawImage(dangerImage, k5, k6 - barAlignment[currentPlayer] * l2, 20);
				}

				// gaugeBarImage is a strip of 9 equal frames, and frameIndex selects which one
				// shows.
				int j5 = gaugeBarImage.getWidth() / 9;
				int l6 = gaugeBarImage.getHeight();
				int k2 = (areaX + armorTimer) + (Math.max(0, ammoTimer - k) * (areaWidth - armorMax - armorTimer)) / 100000 - iconOffsetX[frameIndex] + 10;
				int l5 = areaY + (gaugeBarImage.getHeight() >> 1) + (areaHeight >> 1) + ((barOffset[currentPlayer] * (areaHeight >> 1)) / 1000) / 100 - iconOffsetY[frameIndex] - (l6 >> 1);

				g.setClip(k2, l5, j5, l6);
				g.drawImage(gaugeBarImage, k2 - frameIndex * j5, l5, 20);

				if(state == 3 && barAlignment[currentPlayer] == 1) {
					g.setClip(0, 0, 240, 320);
					if(barAlignment[currentPlayer] == 1)
						g.setColor(barColors[ammoCount[currentPlayer]]);
					else
						g.setColor(16777215);

					int centerX = k2 + iconOffsetX[frameIndex];
					int centerY = l5 + iconOffsetY[frameIndex];
					int l1 = 0;
					// Dots per column fall as menuPage rises. menuPage 0 or 1 gives 3, and
					// menuPage 2 gives 2.
					int l15 = 3 - (6 * menuPage) / 4 / 2;

					// random dots in a cone opening to the left
					for(int l16 = 0; l16 < 10; l16++) {
						// The spread widens with distance from the centre. Column 5 spans 6 px,
						// offset upward by 5*(6+frameOffset)/10.
						k2 = (6 * l16 * 2) / 10;
						int l20 = (l16 * (6 + frameOffset)) / 10;

						for(int i25 = 0; i25 < l15; i25++) {
							int l22 = ResourceLoader.randomInt(k2) - l20;
							g.drawLine(centerX - l16, centerY + l22, centerX - l16, centerY + l22);
						}
					}

				}
			}

		}
	}
}
