import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas
  extends GameCanvas
  implements PlayerListener, Runnable, CommandListener
{

  int pageIndex;
  public int bufferWidth;
  public int cursorX;
  public int cursorY;
  protected boolean active = true;
  int offsetX;
  int offsetY;
  boolean dirty;
  private int keyState;
  private static final int[] powersOfTwo =
  {
    1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 
    65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432
  };

  private int[] keyCodes =
  {
    48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, 
    -1, -2, -5, -5, 42, 48, 35, 0
  };

  public int cheatFlags;
  private int[] colBuffer;
  private int ammoCount3;
  public int screenId;
  public int comboCount;
  public int combo;
  public int[] commandQueue;
  private static boolean gameOver;
  private static boolean[] keyPressed =
  {
    false, false, false, false
  };

  private static boolean exitRequested;
  private static Actor[] screens;
  private static int currentPlayer = 0;
  private static int playerCount = 1;
  private static int[][] comboTable = new int[4][2];
  private static int bannerPhase;
  private static int difficulty = 1;
  private static int hintCost;
  private static int penalty;
  private static Image bgImage2;
  private static int cardWidth;
  private static int cardHeight;
  private static Font labelFont;
  private static Font largeFont;
  private static int highlightIndex = -1;
  private static int labelColor = -1;
  private static int phase;
  private static boolean cpuPlayer = false;
  private static int chainTimer;
  private static int state = 0;
  private static boolean cleared = false;
  private static boolean paused2;
  private Actor[] anchorPoints;
  private static String[] labels;
  private static int textIndex;
  private static int textScroll;
  private static int textLines2;
  private static int scrollY;
  private static int inputMode = 0;
  private static boolean bannerShown = false;
  private static int cursorFrame;
  private static boolean animating;
  private static Image cursorImage;
  private static TileMap infoPanel;
  private static int areaWidth;
  private static int areaHeight;
  private static int areaX = 16;
  private static int areaY = 96;
  private static Actor[] bulletActors;
  private static Image cardBack;
  private static Image cardFill;
  private static Actor[] cacheB2;
  private static int[] progress = new int[5];
  private static Image coinIcon;
  private static Image arrowImage;
  private static Image[] arrowImages = new Image[3];
  private static AnimatedSprite[] actorList;
  private static int actorIndex;
  private static String separator;
  private static String playerName;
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
  private static int[] achievements = new int[14];

  private static int[] menuSizes =
  {
    4, 6, 8, 10
  };

  private static Image glowImage;
  private static int focusZ;
  private static int armorTimer;
  private static int armorMax;
  private static int[] barColors = new int[10];
  private static int[] gradientColors = new int[9];
  private static int[] barFills = new int[5];
  private static AnimatedSprite bannerSprite;
  private static boolean debugMode = false;
  private static int blinkTimer = 150;
  private static int blinkFrame = 0;
  private static Image backgroundA;
  private static int boardWidth;
  private static int cameraShakeTime;
  private static int[] cellOffsetX = new int[8];
  private static int[] cellOffsetY = new int[8];
  private static String creditsText;

  /**
   * Returns true while the selection still owns input, and false once a choice has been confirmed
   * (debugMode set) so later calls do nothing.
   */
  public static final boolean updateSelection(long elapsed, int screen, long keysHeld, long keysPressed)
  {
    if (debugMode)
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
      // achievements[12] must be 0..3 to index menuSizes; e.g. 1 gives 6 choices, so blinkFrame
      // runs 0..5.
      if (blinkFrame >= menuSizes[achievements[12]])
      {
        blinkFrame = 0;
      }
    }
    if (!paused2)
    {
      // Confirms only when some bit of this mask is pressed and bit 0 is not.
      if ((keysPressed & 1048608) > 0L && (keysPressed & 1) <= 0L)
      {
        // -1 means no fixed choice: take the blinking one
        if (ammoCount[currentPlayer] == -1)
        {
          setAmmo(blinkFrame);
        }
        else
        {
          setAmmo(ammoCount[currentPlayer]);
        }
        screens[9].play(400, 0);
        clearTextSlots();
        debugMode = true;
        return false;
      }
      if ((keysPressed & 131136) > 0L)
      {
        // ammoCount cycles through -1, 0 .. size-1: stepping up from size-1 wraps to -1, and
        // stepping down from -1 wraps to size-1.
        ammoCount[currentPlayer]++;
        if (ammoCount[currentPlayer] >= menuSizes[achievements[12]])
        {
          ammoCount[currentPlayer] = -1;
        }
      }
      else if ((keysPressed & 65552) > 0L)
      {
        ammoCount[currentPlayer]--;
        if (ammoCount[currentPlayer] < -1)
        {
          ammoCount[currentPlayer] = menuSizes[achievements[12]] - 1;
        }
      }
    }
    return true;
  }

  public static final void drawTextList(Graphics g)
  {
    if (inputMode == 0)
    {
      return;
    }
    int h = getFontHeight();
    // The frame reaches 10 px above and below the text window, hence the -10 and +20.
    drawFrame(g, 6, textLines2 - 10, 228, textIndex + 20, cursorFrame);
    g.setClip(0, textLines2, 240, textIndex);
    int y = textLines2 - scrollY;
    for (int i = 0; i < labels.length; i++)
    {
      // Only lines at least partly inside the window are drawn, so long texts cost nothing for
      // hidden lines.
      if (y >= textLines2 - h && y <= textLines2 + textIndex)
      {
        // The clip is set again before each line so every line stays inside the window, whatever
        // the previous drawText call left.
        g.setClip(0, textLines2, 240, textIndex);
        drawText(g, highlightIndex, labelFont, labels[i], 120, y, 17);
      }
      y += h;
    }
    // scroll arrows above and below the text
    if (inputMode == 2)
    {
      int h2 = bannerSprite.getFrameHeight() >> 1;
      int w2 = bannerSprite.getFrameWidth() >> 1;
      g.setClip(0, 0, 240, 320);
      // Frame 0 shows only when the text is scrolled down, and frame 2 only when more text lies
      // below the window.
      if (scrollY > 0)
      {
        bannerSprite.setFrame(0);
        bannerSprite.drawAt(g, 120 - w2, textLines2 - 10 + 5 - h2);
      }
      if (scrollY + textIndex < textScroll)
      {
        bannerSprite.setFrame(2);
        bannerSprite.drawAt(g, 120 - w2, textLines2 + textIndex + 10 - h2);
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Returns false when no list is open or gameOver is false; true means this frame's input was
   * consumed.
   */
  public static final boolean updateDialog(long elapsed, int screen, long keysHeld, long keysPressed)
  {
    if (inputMode == 0 || !gameOver)
    {
      return false;

    }
    if (inputMode == 1 || inputMode == 2)
    {
      if (!paused2 && (keysPressed & 1048608) > 0L && (keysPressed & 1) <= 0L)
      {
        inputMode = 0;
        bannerShown = false;
        return false;

      }
    }
    adjustTrack(keysHeld);
    return true;
  }

  /**
   * textScroll is the full text height and textIndex the visible height, both in pixels.
   */
  public static final void showTextList(String text, int top, int maxHeight, int style)
  {


    int h = getFontHeight();
    penalty = 0;
    labels = ResourceLoader.wrapText(text);
    textScroll = h * labels.length;
    // A negative maxHeight shows the whole text without scrolling.
    if (maxHeight < 0)
    {
      textIndex = textScroll;
    }
    else if (maxHeight % h == 0)
    {
      textIndex = maxHeight;
    }
    else
    {
      // round the visible height up to whole lines
      textIndex = maxHeight + h - maxHeight % h;
      if (textIndex > textScroll)
      {
        textIndex = textScroll;
      }
    }
    // Short texts shrink the window to fit; e.g. 3 lines of 16 with maxHeight 64 give 48, undoing
    // the unrounded value set above.
    if (labels.length * h < maxHeight)
    {
      textIndex = labels.length * h;
      textScroll = textIndex;
    }
    cursorFrame = style;
    scrollY = 0;
    textLines2 = top;
    // Mode 2 marks a scrollable list and makes drawTextList draw arrows.
    if (textScroll > textIndex)
    {
      inputMode = 2;

    }
    else inputMode = 1;


  }

  public final boolean updateAlert(long elapsed, int screen, long keysHeld, long keysPressed)
  {
    // cleared makes the player's text appear once, the first time screens[5] reaches state 2.
    if (screens[5].state == 2 && !cleared)
    {
      showTextList("" + getString(375) + " " + (currentPlayer + 1) + " " + getString(376) + separator + playerName, 16, getFontHeight() * 7, 1);
      cleared = true;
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
    adjustTrack(keysHeld);
    if (!paused2 && (keysPressed & 1048608) > 0L && (keysPressed & 1) <= 0L)
    {
      if (screens[5].state < 2)
      {
        screens[5].advance();
      }
      else
      {
        inputMode = 0;
        bannerShown = false;
        screens[5].play(350, 0);
        clearTextSlots();
        // Only the low 12 bits of screen select the screen; the rest is ignored here.
        if ((screen & 0xfff) == 2)
        {
          String s = getString(393);
          int shift = 0;
          int width = measureText(highlightIndex, s);
          addText(s, 1, labelFont, highlightIndex, 120 - (width >> 1), 27 - getFontHeight() + shift, -1, 0, 16776960, 1, 20);
          // This replaces whatever actor screens[9] held.
          screens[9] = new Actor(120, -56, 120, 29, 700, 200, 17);
        }
        if ((screen & 0xfff) == 4)
        {
          screens[10] = new Actor(120, -61 - bannerSprite.getFrameHeight() - -6, 120, 17, 700, 200, 17);
        }
      }
    }
    return true;
  }

  public static final void drawTiles(Graphics g, int player, boolean force, int dy)
  {
    if (cpuPlayer || force)
    {
      g.setClip(0, 0, 240, 320);
      // slotX, slotY, eventQueueD and eventQueueE are parallel per player and must hold the same
      // number of entries.
      for (int n = 0; n < eventQueueD[player].size(); n++)
      {
        int x = ((Integer) slotX[player].elementAt(n)).intValue() - (focusZ >> 1) + areaX;
        int y = ((Integer) slotY[player].elementAt(n)).intValue() - (focusZ >> 1) + areaY + dy;
        int column = ((Integer) eventQueueD[player].elementAt(n)).intValue();
        int row = ((Integer) eventQueueE[player].elementAt(n)).intValue();
        g.setClip(x, y, focusZ, focusZ);
        // Picks one focusZ square of glowImage, centred on the slot point; e.g. focusZ = 20 and
        // column 1 shift the image left by 60, and column 4 takes the leftmost tile.
        g.drawImage(glowImage, x - (4 - column) * focusZ, y - row * focusZ, 20);
      }
    }
  }

  public static final void drawGauge(Graphics g, int player, boolean force)
  {
    g.setClip(areaX, areaY - 0, areaWidth, areaHeight);
    if (!cpuPlayer && !force)
    {
      if (phase == 4 || phase == 3)
      {
        // ammoCount[player] must be 0..9 here, since barColors has 10 entries.
        g.setColor(barColors[ammoCount[player]]);
        g.fillRect(areaX, areaY, areaWidth, areaHeight);
      }
      return;
    }
    if (barSegmentSizes[player].size() > 0)
    {
      g.setColor(barFills[barColorIndex[player]]);
      int top = areaY;
      int height = areaHeight;
      if (barAlignment[player] == 0)
      {
        // barOffset spans -100000..100000 and maps to 0..areaHeight; e.g. 0 with areaHeight 60
        // gives 30.
        top = areaY + (barOffset[player] + 100000) * areaHeight / 1000 / 2 / 100;
      }
      // Bar lengths are in 1/100000 of the free width; e.g. 50000 over 200 px gives 100 px.
      g.fillRect(areaX + armorTimer, top, (barLength[player] * (areaWidth - armorMax - armorTimer)) / 100000, height);
      // Segments are painted last to first, so earlier segments end up on top.
      for (int seg = barSegmentIds[player].size() - 1; seg >= 0; seg--)
      {
        g.setColor(gradientColors[((Integer) barSegmentIds[player].elementAt(seg)).intValue()]);
        int segTop = areaY;
        int segHeight = areaHeight;
        if (seg == barSegmentIds[player].size() - 1)
        {
          if (barAlignment[player] == 1)
          {
            segHeight = (barOffset[player] + 100000) * areaHeight / 1000 / 2 / 100;
          }
        }
        g.fillRect(areaX + armorTimer, segTop, (((Integer) barSegmentSizes[player].elementAt(seg)).intValue() * (areaWidth - armorMax - armorTimer)) / 100000, segHeight);
      }

    }
  }

  public static final void drawSlotIcons(Graphics g, int player, int dy)
  {
    if (cpuPlayer && phase == 3)
    {
      return;
    }
    int first = -1;
    // find the first used slot
    for (int n = 0; n < 4 && (first = channelEnvelope[player][n]) <= -1; n++)
    {
    }
    for (int slot = 0; slot < 4; slot++)
    {
      int cell;
      if ((cell = channelEnvelope[player][slot]) == -1)
      {
        continue;
      }
      int cellX = cellOffsetX[first];
      int cellY = cellOffsetY[cell];
      int srcY = cameraShakeTime * (cell * 2);
      // Every slot draws the image at the same x and only moves its clip by slot * boardWidth, so
      // each slot shows its own horizontal part; the left edge never goes left of areaX.
      g.setClip(Math.max(areaX + cellX, areaX) + (slot * boardWidth), areaY + cellY + dy, boardWidth, cameraShakeTime);
      g.drawImage(backgroundA, areaX + cellX, (areaY + cellY + dy) - srcY, 20);
    }

  }

  public final void drawMessage(Graphics g, int mode, int percent)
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
      drawText(g, highlightIndex, labelFont, rows[n], 120, 160 - halfHeight + n * lineHeight - 0, 17);
    }

  }

  public final void paintScreen(Graphics g, int screen)
  {
    // Drawing order sets the layering: screen body, then pointer, dialog or HUD, text list, arrow
    // panel, summary, and last the free texts on top.
    drawBackground(g);

    g.setClip(0, 0, 240, 320);
    switch (screen & 0xfff)
    {
      case 1:
        this.drawEffects(g, screen);
        break;
      case 2:
        this.paintOverlay(g, screen);
        break;
      case 3:
        this.drawSlot(g, screen);
        break;
      case 4:
        this.drawBoard(g, screen);
        break;
      case 5:
        if (playerCount > 1)
        {
          this.paintPausedBoard(g, screen);
        }
        else
        {
          this.paintBoard(g, screen);
        }
        break;
      case 6:
        this.paintFrame(g, screen);
        break;
    }
    if (state == 4 && cpuPlayer)
    {
      drawPointer(g, screen);
    }
    if ((screen & 0xfff) != 5)
    {
      g.setClip(0, 0, 240, 320);
      if (state == 2)
      {
        drawDialogFrame(g, screen);
      }
      else if (state == 7)
      {
        drawHud(g, screen);
      }
    }
    if (bannerShown && inputMode != 0)
    {
      drawTextList(g);
    }
    g.setClip(0, 0, 240, 320);
    if (screens[3] != null && screens[3].visible)
    {
      g.drawImage(arrowImage, screens[3].x, screens[3].y, screens[3].anchor);
      if ((screen & 0xfff) != 5 && (screen & 0xfff) != 6 && (state != 4 || difficulty < 1) && state != 8)
      {
        int shift = 0;
        int iconY = screens[3].y + 60;
        g.drawImage(coinIcon, 176 + 0, iconY, 36);
        drawText(g, highlightIndex, labelFont, formatNumber(chainTimer), 176 + 0 + coinIcon.getWidth() + 3, iconY - (coinIcon.getHeight() >> 1) - (getFontHeight() >> 1) + 0, 20);
      }
      if (state == 4 && difficulty >= 1 && cpuPlayer)
      {
        g.drawImage(coinIcon, 176 + 0, screens[3].y + 60, 36);
        drawText(g, highlightIndex, labelFont, formatNumber(hintCost), screens[3].x + 176 + 0 + coinIcon.getWidth() + 3, screens[3].y + 60 - (coinIcon.getHeight() >> 1) - (getFontHeight() >> 1) + 0, 20);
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

  public static final void drawCredits(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    String rows[] = ResourceLoader.wrapText(creditsText);
    int y = 0;
    int lineHeight = getFontHeight();
    for (int n = 0; n < rows.length; n++)
    {
      // Centred as if the text had 4 lines, whatever the actual count.
      drawText(g, highlightIndex, labelFont, rows[n], 120, 160 - (4 * lineHeight >> 1) + n * lineHeight - 0, 17);
    }

  }

  public static final void drawDialogFrame(Graphics g, int screen)
  {
    if (!animating)
    {
      return;
    }
    if (screens[5] != null)
    {
      if (screens[5].visible)
      {
        // arrowImages has 3 entries, so actorIndex must stay within 0..8.
        g.drawImage(arrowImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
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

  public final void drawHud(Graphics g, int screen)
  {
    if (!animating)
    {
      return;
    }
    if (screens[5] != null)
    {
      if (screens[5].visible)
      {
        g.drawImage(arrowImages[actorIndex / 3], screens[5].x, screens[5].y, screens[5].anchor);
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
    if (!cpuPlayer)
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
          g.drawImage(cardFill, screens[2].x + 8, screens[2].y + 7 + 60, 36);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(cardBack, screens[2].x, screens[2].y, screens[2].anchor);
      }
      int bullet = (screen & 0xfff) - 1;
      if (bulletActors[bullet] != null && bulletActors[bullet].visible)
      {
        // The sheet has 5 columns; e.g. phase 2 gives index 22, column 2, row 5.
        int col = (20 + phase) % 5;
        int row = (20 + phase) / 5 + 1;
        g.setClip(bulletActors[bullet].x - (cardWidth >> 1), bulletActors[bullet].y - cardHeight + 6, cardWidth, cardHeight);
        g.drawImage(bgImage2, (bulletActors[bullet].x - (cardWidth >> 1)) - col * cardWidth, (bulletActors[bullet].y + 5 * cardHeight) - row * cardHeight + 6, bulletActors[bullet].anchor);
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
        drawText(g, highlightIndex, labelFont, rows[n], 120, 47 + lineHeight * n, 17);
      }

      int bullet = phase - 1;
      if (bulletActors[bullet] != null && bulletActors[bullet].visible)
      {
        int col = (20 + phase) % 5;
        int row = (20 + phase) / 5;
        g.setClip(bulletActors[bullet].x, bulletActors[bullet].y, cardWidth, cardHeight);
        g.drawImage(bgImage2, bulletActors[bullet].x - col * cardWidth, bulletActors[bullet].y - row * cardHeight, 20);
      }
      for (int p = 0; p < playerCount; p++)
      {
        if (cacheB2[p] == null || !cacheB2[p].visible)
        {
          continue;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(619652);
        g.fillRect(cacheB2[p].x + 8, cacheB2[p].y + 7, 22, 60);
        if (cacheB2[p].state == 2 || cacheB2[p].state == 4)
        {
          int fill = (progress[p] * 60) / 100000;
          g.setClip(cacheB2[p].x + 8, (cacheB2[p].y + 7 + 60 - fill), 22, fill);
          g.drawImage(cardFill, cacheB2[p].x + 8, cacheB2[p].y + 7 + 60, 36);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(cardBack, cacheB2[p].x, cacheB2[p].y, cacheB2[p].anchor);
        drawText(g, labelColor, largeFont, "" + (p + 1), cacheB2[p].x + 19, cacheB2[p].y + 82 - (getFontHeight() >> 1) + 0, 17);
      }

    }
  }

  /**
   * font is not passed on; drawLabel receives only the style.
   */
  public static final void drawText(Graphics g, int style, Font font, String s, int x, int y, int anchor)
  {
    drawLabel(g, style, s, x + 0, y, anchor);
  }

  /**
   * A nine-slice frame of 16 px tiles read from one horizontal strip in cursorImage; an x offset
   * of 16*k selects tile k.
   */
  public static final void drawFrame(Graphics g, int x, int y, int w, int h, int tail)
  {
    int shift = 0;
    g.setClip(x, y, w, h);
    g.setColor(5623275);
    g.fillRect(x + 16, y + 16, w - 32, h - 32);
    // corners
    g.setClip(x, y, 16, 16);
    g.drawImage(cursorImage, x - 0, y, 20);
    g.setClip(x + w - 16, y, 16, 16);
    g.drawImage(cursorImage, (x + w - 16) - 32, y, 20);
    g.setClip(x, y + h - 16, 16, 16);
    g.drawImage(cursorImage, x - 48, y + h - 16, 20);
    g.setClip(x + w - 16, y + h - 16, 16, 16);
    g.drawImage(cursorImage, (x + w - 16) - 80, y + h - 16, 20);
    // left and right edges
    int count = (h - 32) / 16 + 1;
    g.setClip(x, y + 16, 16, h - 32);
    for (int n = 0; n < count; n++)
    {
      g.drawImage(cursorImage, x - 96, (y + 16) + n * 16, 20);
    }

    g.setClip(x + w - 16, y + 16, 16, h - 32);
    for (int n = 0; n < count; n++)
    {
      g.drawImage(cursorImage, (x + w - 16) - 112, (y + 16) + n * 16, 20);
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
      g.drawImage(cursorImage, (x + n * 16 - 16), y, 20);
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
      g.drawImage(cursorImage, (x + n * 16 - 64), y + h - 16, 20);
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
      g.drawImage(cursorImage, ((x + (w >> 1) - 16) - 16 * edgeTile + 0), (y + h - 16), 20);
      g.setClip(((x + (w >> 1)) - 16 * tail) + shift, y + h, 32, 16);
      g.drawImage(cursorImage, ((x + (w >> 1)) - 16 * tail) - 16 * tailTile + shift, y + h, 20);
    }
    g.setClip(0, 0, 240, 320);
  }

}
