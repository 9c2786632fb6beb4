import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws the menu screens. The mode word is tested by nibbles: bits 12-15 (mode &
 * 0xF000) and bits 28-31 (mode & 0xF0000000).
 */
public final class SpriteRenderer extends GameCanvas
  implements PlayerListener, Runnable, CommandListener
{

  protected boolean active = true;
  
  private int[] buffer;
  
  private int[] colBuffer;
  
  public int[] animFrames2;
  private InputStream[] streams;
  int pageIndex;
  
  public ResourceLoader gameData;
  public int bufferWidth;
  public int cursorX;
  public int cursorY;
  int offsetY;
  boolean paused;
  public int screenId;
  public int comboCount;
  private boolean[] flags;
  protected int state2;
  private long lastTickTime;
  
  private static boolean keysLocked = false;
  
  private static boolean showBackdrop = true;
  
  private static Sprite[] screens;
  
  private static int activePlayer;
  private static int[][] marginTable = new int[4][2];
  
  private static boolean reverseOrder = true;
  
  /**
   * Lookup tables of 50 entries. bulletX values are passed to getString as text indices; bulletY
   * values are used as icon cells in bgImage2.
   */
  private static final int[] bulletX = new int[50];
  private static final int[] bulletY = new int[50];

  
  private static int bulletCount;
  
  private static int hitCount = 0;
  
  private static int addChainStep = 0;
  
  private static Image bgImage2;
  
  private static int cardWidth;
  
  private static int cardHeight;
  
  private static Image buttonImage;
  
  private static Font labelFont;
  
  private static int highlightIndex = -1;
  
  private static int lastIndex = -1;
  
  private static int lastKey;
  
  private static boolean paused2;
  
  private static Image backgroundImage2;
  
  private Sprite[] anchorPoints;
  
  private static TileMap infoPanel;
  
  private Image blankImage;
  
  private static Image[][] animFrames = new Image[2][3];

  
  private static Image[] arrowImages = new Image[3];
  
  private static AnimatedSprite[] actorList;
  
  private static String separator;
  
  private static String playerName;
  
  private static int[] achievementLevels = new int[11];
  
  private static Image[] cannonImages = new Image[4];
  
  private static Image cornerImage;
  
  /**
   * Vertical offset of the cannon image for each level, used with achievementLevels values 0 to 3.
   */
  private static final int[] defaultSlots = {5, 6, 0, 0};
  private static int[] cannonOffsetX = new int[4];
  private static int[] cannonOffsetY = new int[4];
  
  private AnimatedSprite activeCamera;
  
  private static AnimatedSprite arrowSprite;
  
  /**
   * Draws only when bits 12-15 are 1 and bits 28-31 are 2, or when bits 12-15 are 2 and bits 28-31
   * are 2 and screenId is not 48.
   */
  public final void drawTransitionEffect(Graphics g, int mode)
  {
    if (((mode & 0xF000) == 4096) && ((mode & 0xF0000000) == 536870912) || (((mode & 0xF000) == 8192) && ((mode & 0xF0000000) == 536870912) && (this.screenId != 48)))
    {
      g.setClip(0, 0, 240, 320);
      g.drawImage(animFrames[1][0], anchorPoints[4].x, anchorPoints[4].y, anchorPoints[4].anchor);
      g.drawImage(animFrames[0][2], anchorPoints[3].x, anchorPoints[3].y, anchorPoints[3].anchor);
      g.drawImage(arrowImages[1], anchorPoints[2].x, anchorPoints[2].y, anchorPoints[2].anchor);
      ((Layer)actorList[2]).setPosition(anchorPoints[4].x, anchorPoints[4].y);
      ((Layer)actorList[3]).setPosition(anchorPoints[2].x, anchorPoints[2].y);
      ((Layer)actorList[7]).setPosition(anchorPoints[3].x, anchorPoints[3].y);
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
        for (int y = anchorPoints[5].y; y < 320; y += 8)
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
        g.drawLine(0, anchorPoints[5].y, 240, anchorPoints[5].y);
        // concentric rings, each a little lighter
        int ringShade = 0;
        // Radii 125, 109, 93, 77, 61 and 45 give six discs. Each is centred on the 250-pixel box
        // at anchorPoints[6].
        for (int radius = 125; radius > 30; radius -= 16)
        {
          try
          {
            g.setColor(14194729 + (ringShade << 17 | ringShade << 9 | ringShade << 1));
            g.fillArc(anchorPoints[6].x + 125 - radius, anchorPoints[6].y + 125 - radius, radius << 1, radius << 1, 0, 360);
            ringShade += 2;
          }
          catch (Exception e)
          {
            g.setColor(0);
            g.drawString("ERR:" + e.getMessage(), 0, 0, 20);
          }
        }

        // The outline is clipped to y < 246 and the full-screen clip is restored right after.
        g.setClip(0, 0, 240, 246);
        g.setColor(1942223);
        g.drawArc(anchorPoints[6].x, anchorPoints[6].y, 250, 250, 0, 360);
        g.setClip(0, 0, 240, 320);
      }
      catch (Exception ee){}
    }
  }
  
  public final void drawTitleScreen(Graphics g, boolean withBackground)
  {
    if (withBackground)
    {
      g.setClip(0, 0, 240, 320);
      g.drawImage(backgroundImage2, anchorPoints[0].x, anchorPoints[0].y, anchorPoints[0].anchor);
      g.drawImage(blankImage, 240 - cardWidth, 0, anchorPoints[1].anchor);
    }
    // Anchor 17 is HCENTER|TOP. With a background the text is centred vertically on y=50;
    // otherwise its top is at y=80.
    drawText(g, highlightIndex, labelFont, getString(505 + comboCount), 120, withBackground ? 50 - (getFontHeight() >> 1) : 80, 17);
    
    this.activeCamera.setFrame(comboCount);
    int x = 120 - (this.activeCamera.getFrameWidth() >> 1);
    // With a background the sprite sits one frame height below screens[1].y; otherwise it is
    // centred on y=160.
    int y = withBackground ? screens[1].y + this.activeCamera.getFrameHeight() : 160 - (this.activeCamera.getFrameHeight() >> 1);
    
    this.activeCamera.drawAt(g, x, y);
    // Arrow frames are 0 up, 1 right, 2 down and 3 left, as drawUnitIcon's offsets show. The left
    // arrow sits two arrow widths left of the sprite, and the right arrow one width past its right
    // edge.
    arrowSprite.setFrame(3);
    arrowSprite.drawAt(g, x - arrowSprite.getFrameWidth() * 2, y);
    arrowSprite.setFrame(1);
    arrowSprite.drawAt(g, x + this.activeCamera.getFrameWidth() + arrowSprite.getFrameWidth(), y);
    
    // Item records start at index 4, with four ints per item. Word 0 of a record is the label
    // index.
    int labelIndex = this.animFrames2[(4 + comboCount * 4 + 0)];
    drawText(g, highlightIndex, labelFont, getString(labelIndex), 120, 165, 17);
  }
  
  public final void prepareStrings()
  {
    // Word 1 of the selected record picks the string. Record 2 then holds its bytes in the
    // platform default encoding, written after reset().
    this.gameData.inputEnabled = getString(this.animFrames2[(comboCount * 4 + 4 + 1)]);
    this.gameData.reset();
    this.gameData.writeRecord(2, this.gameData.inputEnabled.getBytes(), true);
    
    separator = getString(316);
    playerName = getString(317);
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
      drawTitleScreen(g, this.screenId == 24);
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
      titleIndex = this.animFrames2[(0 + 0)];
      itemCount = this.animFrames2[(0 + 2)];
      layout = this.animFrames2[(0 + 1)] & 0xFF;
      if (reverseOrder)
      {
        bannerIndex = bulletY[this.animFrames2[(0 + 0)]];
        titleIndex = bulletX[titleIndex];
      }
      
      if (this.screenId == 48) {
        titleIndex = 516;
      }
    }
    if (showBackdrop) {
      drawTransitionEffect(g, mode);
    }
    if (drawBanner(g, mode, bannerIndex)) {
      textY = 2 + backgroundImage2.getHeight();
    }
    if ((mode & 0xF000) == 4096) {
      return;
    }
    if (layout == 3) {
      // The frame spans y 45 to 45+bulletCount. The text clip below is inset 4 pixels at the sides
      // and 8 at the top and bottom.
      drawFrame(g, 10, 45, 220, bulletCount, 0);
    }
    if (layout == 2)
    {
      int labelIndex = this.animFrames2[(4 + comboCount * 4 + 0)];
      switch (labelIndex)
      {
      case 10: 
      case 42: 
        labelIndex = bulletX[labelIndex];
        break;
      default:
        break;
      }
      
      int top = screens[1].y;
      int left = screens[1].x;
      int slot = 0;
      
      // Positions 0 to 4 show items comboCount-2 to comboCount+2, wrapped modulo itemCount. With
      // itemCount 5 and comboCount 0 the slots are 3, 4, 0, 1, 2.
      for (int pos = 0; pos <= 4; pos++)
      {
        // item shown at each of the five carousel positions, wrapping around
        switch (pos)
        {
        case 0: 
          if (comboCount < 2)
          {
            slot = itemCount - 2 + comboCount;
          }
          else
            slot = comboCount - 2;
          break;
        
        case 1: 
          if (comboCount < 1)
          {
            slot = itemCount - 1 + comboCount;
          }
          else
            slot = comboCount - 1;
          break;
        
        case 2: 
          slot = comboCount;
          break;
        
        case 3: 
          if (comboCount == itemCount - 1)
          {
            slot = 0;
          }
          else
            slot = comboCount + 1;
          break;
        
        case 4: 
          if (comboCount >= itemCount - 2)
          {
            slot = comboCount - (itemCount - 2);
          }
          else
            slot = comboCount + 2;
          break;
        
        default:
          break;
        }
        
        // Positions are 120 apart, so position 2 lands at x=120 relative to screens[1].x.
        int offsetX = (pos - 1) * 120;
        int icon = getSpriteIndex(4 + slot * 4);
        g.setClip(offsetX - (cardWidth >> 1) + left, top, cardWidth, cardHeight);
        // icon % 5 and icon / 5 give the column and row in a sheet five cards wide. The clip keeps
        // a single card visible.
        g.drawImage(bgImage2, offsetX - (cardWidth >> 1) + left + icon % 5 * cardWidth, top + icon / 5 * cardHeight, screens[1].anchor);
        
        // Bit 0x4000000 of record word 3 marks an entry checked against gameData. Bits 8-15 hold
        // the key, so 0x04000300 reads key 3. A stored 0 overlays buttonImage centred on the card.
        boolean lockable = (this.animFrames2[(4 + slot * 4 + 3)] & 0x4000000) > 0;
        
        if ((lockable) && 
          (this.gameData.getValue((this.animFrames2[(4 + slot * 4 + 3)] & 0xFF00) >> 8) == 0))
        {
          g.setClip(0, 0, 240, 320);
          g.drawImage(buttonImage, offsetX - (buttonImage.getWidth() >> 1) + left, top + (cardHeight >> 1) - (buttonImage.getHeight() >> 1), 20);
        }
      }

      if (screens[1].state == 2)
      {
        String valueText = null;
        boolean lockable = (this.animFrames2[(4 + comboCount * 4 + 3)] & 0x4000000) > 0;
        boolean numeric = (this.animFrames2[(4 + comboCount * 4 + 3)] & 0x8000000) > 0;
        int value = 0;
        if ((lockable) || (numeric)) {
          value = this.gameData.getValue((this.animFrames2[(4 + comboCount * 4 + 3)] & 0xFF00) >> 8);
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
        if (numeric)
        {
          label = label + ": " + valueText;
        }
        String[] lines = ResourceLoader.wrapText(label);
        g.setClip(0, 0, 240, 320);
        int lineY = 165;
        for (int line = 0; line < lines.length; line++)
        {
          drawText(g, highlightIndex, labelFont, lines[line], 120, lineY, 17);
          lineY += lineHeight;
        }
      }
    }
    else if (layout != 4)
    {
      if (layout == 3)
      {
        // Text is clipped to the box height bulletCount-16 and scrolled by hitCount.
        g.setClip(14, 53, 218, bulletCount - 16 + 0);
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

        // Limits the scroll offset to content height minus box height. For addChainStep 300 and
        // bulletCount 116 the box is 100 and hitCount stops at 200.
        if ((hitCount != 0) && (hitCount > addChainStep - (bulletCount - 16))) {
          hitCount = addChainStep - (bulletCount - 16);
        }
        textY = drawWrappedText(g, text, 53, bulletCount - 16);
        switch (this.screenId)
        {
        case 60: case 92: case 112: case 352: 
          drawUnitIcon(g, bulletY[5], 90 + (cardHeight >> 1));
          break;
        default:
          break;
        }
      }
      if (this.screenId == 152)
      {
        int labelIndex = this.animFrames2[(4 + comboCount * 4 + 0)];
        if (reverseOrder) {
          labelIndex = bulletX[labelIndex];
        }
        String label = getString(labelIndex);
        int[] centers = new int[itemCount];
        
        for (int item = 0; item < itemCount; item++) {
          // Only the selected item and its two neighbours are drawn, 240 apart, with wrap-around
          // at both ends. For itemCount 4 and comboCount 0, item 3 sits at -120, item 0 at 120 and
          // item 1 at 360.
          if ((item == comboCount) || (item == comboCount - 1) || (item == comboCount + 1) || ((item == itemCount - 1) && (comboCount == 0)) || ((item == 0) && (comboCount == itemCount - 1)))
          {
            centers[item] = ((item - comboCount) * 240 + 120);
            if ((item == itemCount - 1) && (comboCount == 0)) {
              centers[item] = -120;
            }
            if ((item == 0) && (comboCount == itemCount - 1)) {
              centers[item] = 360;
            }
            int top = screens[1].y;
            int left = screens[1].x;
            if (this.animFrames2[(4 + item * 4 + 0)] == 10)
            {
              int icon;
              if ((icon = bulletY[this.animFrames2[(4 + 0 + item * 4)]]) == 113) {
                icon = bulletY[9];
              }
              // Cards on this screen are drawn 70 pixels lower (top-20+90). arrowY adds the same
              // 70 below.
              g.setClip(centers[item] - (cardWidth >> 1) + left, top - 20 + 90, cardWidth, cardHeight);
              
              g.drawImage(bgImage2, centers[item] - (cardWidth >> 1) + left + icon % 5 * cardWidth, top - 20 + 90 + icon / 5 * cardHeight, screens[1].anchor);
            }
            else
            {
              // The level indexes defaultSlots, cannonImages and the cannon offsets, all sized 4.
              // Level 0 draws no badge.
              int level = achievementLevels[item];
              int cell = item;
              int iconY = top + defaultSlots[level];
              iconY += 35;
              g.setClip(0, 0, 240, 320);
              
              g.drawImage(cannonImages[level], centers[item] - (cannonImages[level].getWidth() >> 1) + left, iconY, 20);

              if (level != 0)
              {
                // corner badge sheet holds 4 columns by 3 rows
                int cellWidth = cornerImage.getWidth() / 4;
                int cellHeight = cornerImage.getHeight() / 3;
                // Badge cell is chosen by item in a 4-by-3 sheet, so item 5 uses column 1, row 1.
                // The image is shifted left and up by the cell so only that cell lands inside the
                // clip.
                int column = cell % 4;
                int row = cell / 4;
                g.setClip(centers[item] - (cannonImages[level].getWidth() >> 1) + cannonOffsetX[level] + left, iconY + cannonOffsetY[level], cellWidth, cellHeight);
                
                g.drawImage(cornerImage, centers[item] - (cannonImages[level].getWidth() >> 1) - column * cellWidth + cannonOffsetX[level] + left, iconY - row * cellHeight + cannonOffsetY[level], 20);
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
            drawText(g, highlightIndex, labelFont, lines[line], 120, lineY, 17);
            lineY += lineHeight;
          }
        }
      }
      else if (this.screenId == 48) {
        drawUnitIcon(g, bulletY[39], 160);
      } else if (this.screenId == 136)
      {
        g.setClip(0, 0, 240, 320);
        int table = lastIndex;
        // When the table is empty a single notice line precedes the rows.
        if (this.gameData.getEntryCount(table) == 0)
        {
          drawText(g, highlightIndex, labelFont, getString(422), 120, textY, 17);
          textY += lineHeight;
        }
        int entries = this.gameData.getEntryCount(table);
        // Rows past the stored entries fall back to the item names from the records.
        for (int item = 0; item < itemCount; item++) {
          String entryText;
          if (item < entries)
          {
            entryText = "" + (item + 1) + ". " + this.gameData.getEntryName(table, item) + " ";
            int[] stats = this.gameData.getEntryStats(table, item);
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
            if (reverseOrder) {
              nameIndex = bulletX[this.animFrames2[(4 + 0 + item * 4)]];
            } else
              nameIndex = this.animFrames2[(4 + 0 + item * 4)];
            entryText = getString(nameIndex);
          }
          
          if (comboCount == item)
          {
            entryText = "[" + entryText + "]";
          }
          String[] lines = ResourceLoader.wrapText(entryText);
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, highlightIndex, labelFont, lines[line], 120, textY, 17);
            textY += lineHeight;
          }
        }
        if ((itemCount > 1) && (isPendingReset())) {
          g.setClip(0, 0, 240, 320);
          String[] lines = ResourceLoader.wrapText(getString(315));
          // The message is placed so its last line ends at y=45, above the list.
          int lineY = 45 - lines.length * lineHeight;
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, highlightIndex, labelFont, lines[line], 120, lineY, 17);
            lineY += lineHeight;
          }
        }
      } else if (layout != 3)
      {
        // (comboCount+1)*4 equals 4+comboCount*4, so this is the selected record's label word.
        int labelIndex = bulletX[this.animFrames2[((comboCount + 1) * 4 + 0)]];
        if ((this.animFrames2[((comboCount + 1) * 4 + 2)] == -1) && 
          (this.animFrames2[((comboCount + 1) * 4 + 0)] == (isPendingReset() ? 0 : 13)))
            labelIndex = bulletX[9];
        int top = screens[1].y;
        int left = screens[1].x;
        int slot = 0;
        
        for (int pos = 0; pos <= 4; pos++)
        {
          // item shown at each of the five carousel positions, wrapping around
          switch (pos)
          {
          case 0: 
            if (comboCount < 2)
            {
              slot = itemCount - 2 + comboCount;
            }
            else
              slot = comboCount - 2;
            break;
          
          case 1: 
            if (comboCount < 1)
            {
              slot = itemCount - 1 + comboCount;
            }
            else
              slot = comboCount - 1;
            break;
          
          case 2: 
            slot = comboCount;
            break;
          
          case 3: 
            if (comboCount == itemCount - 1)
            {
              slot = 0;
            }
            else
              slot = comboCount + 1;
            break;
          
          case 4: 
            if (comboCount >= itemCount - 2)
            {
              slot = comboCount - (itemCount - 2);
            }
            else
              slot = comboCount + 2;
            break;
          
          default:
            break;
          }

          int icon;
          if ((icon = bulletY[this.animFrames2[(4 + slot * 4 + 0)]]) == 113) {
            icon = bulletY[9];
          }
          int offsetX = (pos - 1) * 120;
          if (icon == 241)
          {
            g.setClip(offsetX - (cardWidth >> 1) + left, top, cardWidth, cardHeight);
            
            g.drawImage(blankImage, offsetX - (cardWidth >> 1) + left, top, screens[1].anchor);
          }
          else
          {
            g.setClip(offsetX - (cardWidth >> 1) + left, top, cardWidth, cardHeight);
            
            g.drawImage(bgImage2, offsetX - (cardWidth >> 1) + left + icon % 5 * cardWidth, top + icon / 5 * cardHeight, screens[1].anchor);
          }
        }
        
        if (screens[1].state == 2)
        {
          g.setClip(0, 0, 240, 320);
          int lineY = 165;
          String[] lines = ResourceLoader.wrapText(getString(labelIndex));
          for (int line = 0; line < lines.length; line++)
          {
            drawText(g, highlightIndex, labelFont, lines[line], 120, lineY, 17);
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
      if (hitCount > 0) {
        arrowSprite.setFrame(0);
        arrowSprite.drawAt(g, 120 - halfWidth, 45 - halfHeight);
      }

      if (hitCount + (bulletCount - 16) < addChainStep) {
        arrowSprite.setFrame(2);
        arrowSprite.drawAt(g, 120 - halfWidth, 45 + bulletCount - halfHeight + 2);
      }
    }

    if (((layout == 1) || (layout == 2) || (layout == 4)) && (this.screenId != 48))
    {
      int arrowY = screens[1].y + (cardHeight >> 1) - halfHeight;
      if (this.screenId == 152) {
        arrowY += 70;
      }
      // For layout 4 the stored value at lastKey is bounded by 0 and 100. The left arrow hides at
      // 0 and the right arrow at 100.
      if ((layout != 4) || (this.gameData.getValue(lastKey) != 0)) {
        arrowSprite.setFrame(3);
        arrowSprite.drawAt(g, 60 - halfWidth, arrowY);
      }
      
      if ((layout != 4) || (this.gameData.getValue(lastKey) != 100)) {
        arrowSprite.setFrame(1);
        arrowSprite.drawAt(g, 180 - halfWidth, arrowY);
      }
    }
    if ((titleIndex >= 0) && (layout != 3))
    {
      String[] lines = ResourceLoader.wrapText(getString(titleIndex));
      
      if (this.screenId != 48)
      {
        // The title is hidden while paused2 is set; screen 48 ignores paused2.
        if (!paused2) {
          g.setClip(0, 0, 240, 320);
          for (int line = 0; line < lines.length; line++) {
            drawText(g, highlightIndex, labelFont, lines[line], 120, 50 - (getFontHeight() >> 1) + line * getFontHeight(), 17);
          }
        }
      } else {
        g.setClip(0, 0, 240, 320);
        for (int line = 0; line < lines.length; line++) {
          drawText(g, highlightIndex, labelFont, lines[line], 120, 80, 17);
        }
      }
    }
    
    finishFrame();
  }

  public static final int getFontHeight()
  {
    return fontHeight(highlightIndex);
  }
  
  /**
   * Kinds 3, 4, 5 and 51 map to fixed icons. Any other kind indexes bulletY directly, so it must
   * be between 0 and 49.
   */
  public final int getSpriteIndex(int offset)
  {
    int kind = this.animFrames2[(offset + 0)];
    int index = 0;
    switch (kind)
    {
    case 3: 
      index = bulletY[38];
      break;
    case 5: 
      index = bulletY[41];
      break;
    case 51: 
      index = bulletY[40];
      break;
    case 4: 
      index = bulletY[39];
      break;
    default: 
      index = bulletY[this.animFrames2[(offset + 0)]];
    }
    
    return index;
  }
  
  public final void drawUnitIcon(Graphics g, int icon, int centerY)
  {
    // The card is drawn only for the bulletY[39] icon or when comboCount is 1; the arrows are
    // always drawn.
    if ((icon == bulletY[39]) || (comboCount == 1))
    {
      g.setClip(120 - (cardWidth >> 1), centerY - (cardHeight >> 1), cardWidth, cardHeight);
      g.drawImage(bgImage2, 120 + icon % 5 * cardWidth - (cardWidth >> 1), centerY + icon / 5 * cardHeight - (cardHeight >> 1), 20);
    }
    
    int halfHeight = arrowSprite.getFrameHeight() >> 1;
    int halfWidth = arrowSprite.getFrameWidth() >> 1;
    int[] directions = new int[2];
    // reverseOrder draws the left and right arrows; otherwise the up and down arrows. Each arrow
    // sits half a card from centre.
    if (reverseOrder)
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
    
    if (comboCount == 0)
    {
      g.setClip(0, 0, 240, 320);
      // Anchor 3 is HCENTER|VCENTER, so the button is centred on (120, centerY).
      g.drawImage(buttonImage, 120, centerY, 3);
    }
  }
}
