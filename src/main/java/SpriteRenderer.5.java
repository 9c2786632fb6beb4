import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   int pageIndex;
   public ResourceLoader gameData;
   public int bufferWidth;
   public int cursorX;
   public int cursorY;
   protected boolean active = true;
   int offsetX;
   int offsetY;
   private Thread gameThread;
   protected long elapsedMillis;
   boolean pendingMark;
   boolean stopFlag;
   private int tickCount;
   private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
           131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   long heldKeys;
   public int cheatFlags;
   // Loading progress in percent, also passed to the message screen
   protected int state2;
   public Image backgroundImage;
   public Image background;
   boolean loadFlag;
   static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   static final String[] soundMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
   private int[] pendingCmds;
   public int[] animFrames2;
   public int screenId;
   public int comboCount;
   public int[] eventTimes;
   private static boolean sfxEnabled;
   private static boolean confirmed2;
   private static boolean gameOver;
   private static boolean exitRequested;
   private static int lastCommand;
   private static int maxAttempts = 10;
   private static int animTime;
   private static Sprite[] screens;
   private static int currentPlayer = 0;
   private static int playerCount = 1;
   private static int bossPhase;
   private static int activePlayer;
   private static int[][] comboTable = new int[4][2];
   private static int selectedIndex = 0;
   private static int bannerPhase;
   private static int digitHeight;
   private static int[] laneSpeeds = new int[4];
   private static boolean reverseOrder = true;
   private static int bulletCount;
   private static int hitCount = 0;
   private static int addChainStep = 0;
   private static int clearCaches;
   private static int lastResult;
   private static int sidePanelWidth;
   private static int cardHeight;
   private static Font labelFont;
   private static int highlightIndex = -1;
   private static int comboType;
   private static int comboValue;
   private static int phase;
   private static boolean cpuPlayer = false;
   private static int chainTimer;
   public static int volume;
   private static int hitCount2;
   private static int comboLength;
   private static int bonusMultiplier;
   private static boolean finished = false;
   private static int state = 0;
   private static int chargeLevel = 0;
   private static int highScoreC;
   private static long startTime;
   private static boolean cleared = false;
   private static boolean paused2;
   private static long bestTime;
   private static long lastSaveTime;
   private static int gearIndex;
   private static int helpPage = 0;
   private static boolean animating;
   private static Sprite[] bulletActors;
   private static Sprite[] cacheB2;
   private static int[] progress = new int[5];
   private static boolean[] doneFlags = new boolean[5];
   private static Image[][] animFrames = new Image[2][3];
   private static int bandIndex;
   private static Image[] arrowImages = new Image[3];
   private static int groundY = 295;
   private static AnimatedSprite[] actorList;
   private static int actorCount;
   private static int actorIndex;
   private static String separator;
   private static String playerName;
   public static int[][] bestScores = new int[4][5];
   public static int[][] bestTimes = new int[4][5];
   private static int[][] channelEffect = new int[4][4];
   private static Image[] frameImages = new Image[15];
   private static int[] itemIndex = new int[12];
   private static int ammoTimer;
   private static int boardCol = 0;
   private static boolean gridVisible;
   private static boolean defeat;
   private boolean initialized;

   public final void drawFrame(Graphics g, int frameId) {
      // While an exit request is pending during a pause, only the message screen with the loading
      // percent is drawn.
      if(exitRequested && paused2) {
         this.drawMessage(g, 1, this.state2);
      } else if((frameId & -4096) == 536883200) {
         this.paintScreen(g, frameId);
      } else if((frameId & 0xf000f000) != 536879104 && frameId != 536875009) {
         // The clip is reset to the full 240x320 screen so a clip left by an earlier draw cannot
         // cut off panels.
         g.setClip(0, 0, 240, 320);
         if((frameId & 0xf0000000) == 268435456 && (frameId & 61440) != 4096) {
            this.drawPanel(g, frameId);
         } else if((frameId & 61440) == 4096) {
            // After 4000 ms the second image replaces the first, and backgroundImage is dropped so
            // it can be collected. Later frames never draw it again.
            if(frameId == 536875012 && this.elapsedMillis > 4000L) {
               this.drawCenteredImage(g, frameId, this.background, true, -1);
               this.backgroundImage = null;
               this.drawBlinkBar(g);
            } else {
               this.drawCenteredImage(g, frameId, this.backgroundImage, true, -1);
               if(frameId != 536875012) {
                  if(this.state2 <= 100) {
                     g.setColor(16724787);
                     // The bar width is (state2 - 1) * 160 / 100, so 51 gives 80 px. Above 100 the
                     // fill is skipped so it never leaves the 160 px outline.
                     g.fillRect(40, 200+100, (this.state2 - 1) * 160 / 100, 6);
                  }

                  g.setColor(0);
                  g.drawRect(40, 200+100, 159, 5);
               }
            }
         } else if((frameId & 61440) == 16384) {
            this.drawPanel(g, frameId);
         }
      } else {
         this.renderScreen(g, frameId);
      }

   }

    /**
     * This runs once per screenId change and never while paused. Screen 152 uses 20 instead of 90
     * for the panel sprite.
     */
    public final void initMenu() {
      if (lastResult == screenId || paused2) {
         return;
      }

      lastResult = screenId;

      int i;
      if (screenId == 152) {
         i = 20;
      } else {
         i = 90;
      }

      hitCount = 0;
      clearCaches = 0;
      screens[1] = new Sprite(0, 320, 0, i, 300, 0, 20);
   }

   private void pressLeft() {
      transition(4097);
   }

   private void pressRight() {
      transition(4104);
   }

   public final synchronized void tick(long timeStep, int event, long keyDown, long keyHeld) {
      // Frame counter, restarted every second
      this.highScoreC++;
      if (System.currentTimeMillis() > this.startTime + 1000L) {
         this.startTime = System.currentTimeMillis();
         this.highScoreC = 0;
      }

      if (paused2) {
         bestTime += timeStep;

         // lastSaveTime acts as the pause deadline. paused2 clears on the first tick after it.
         if (System.currentTimeMillis() > lastSaveTime) {
            paused2 = false;
         }
      }

      byte[] popup;
      if (exitRequested) {
         // The exit request ends when the pause is over, or when a key in mask 1048608 is held
         // without bit 1. Until then, only the colour animation advances each tick.
         if (!paused2 || (keyHeld & 1048608L) > 0L && (keyHeld & 1L) <= 0L) {
            paused2 = false;
            exitRequested = false;
         } else {
            animateColors(timeStep);
            return;
         }
      }

      if (helpPage == 1 && (event & 61440) == 8192) {
         slideOutPanels();
      }

      // This is cheap to call every tick: it returns at once unless screenId changed since its
      // last run.
      initMenu();

      if (event == 4097) {
         loadResource(48);
         resetState2();
      } else if (event == 4104) {
         loadResource(0);
         resetState2();
      } else if (event == 536875008 &&
              (popup = gameData.readBytes(2)) != null) {
         gameData.text = new String(popup);
         gameData.setPosition(50, 25);
         gameData.refresh();
         separator = getString(316);
         playerName = getString(317);
         pressLeft();
      } else if (event == 536875008) {
         pressRight();
      } else {

         switch(event & 0xf000f000) {
         case 8192:
            // Once initialized, this group starts the thread instead of processing the frame.
            // Group 12288 below does the reverse order.
            if(initialized) {
               this.startThread(-3);
               return;
            }

            this.processFrame(timeStep, event, keyDown, keyHeld);
            return;
         case 12288:
            this.processFrame(timeStep, event, keyDown, keyHeld);
            if(!initialized) {
               this.startThread(1);
               return;
            }

            this.resetState2();
            return;
         case 536879104:
            this.updateSprites(timeStep);
            if(this.handleInput(timeStep, event, keyDown, keyHeld)) {
               return;
            }
            break;
         case 536883200:
            // Music is checked on every 11th tick, once lastCommand passes maxAttempts (10).
            // Playback restarts only when no sound is current.
            ++lastCommand;
            if (lastCommand > maxAttempts) {
               lastCommand = 0;
               if (getCurrentSound() == -1) {
                  restartMusic();
               }
            }

            // The low 12 bits choose the mode, 1 to 6. Other values run no mode update, but
            // sprites and texts below still advance.
            switch(event & 4095) {
            case 1:
               this.updateGame2(timeStep, event, keyDown, keyHeld);
               break;
            case 2:
               this.updateBidding(timeStep, event, keyDown, keyHeld);
               break;
            case 3:
               this.updateRound(timeStep, event, keyDown, keyHeld);
               break;
            case 4:
               updateState2(timeStep, event, keyDown, keyHeld);
               break;
            case 5:
               if(playerCount > 1) {
                  this.updateState(timeStep, event, keyDown, keyHeld);
               } else {
                  this.updateGame(timeStep, event, keyDown, keyHeld);
               }
               break;
            case 6:
               this.updateIntro3(timeStep, event, keyDown, keyHeld);
            }

            this.updateSprites(timeStep);
            this.updateTexts(timeStep);
            if(screens[5] != null) {
               // actorIndex is always a tier times 3 (see finishLevel), so actorIndex / 3 recovers
               // the image tier.
               actorList[actorIndex].update(timeStep);
               ((Layer)actorList[actorIndex]).setPosition(screens[5].targetX, screens[5].targetY - arrowImages[actorIndex / 3].getHeight());
            }

            if(screens[4] != null && actorCount != 1) {
               actorList[actorCount].update(timeStep);
               ((Layer)actorList[actorCount]).setPosition(screens[4].targetX, screens[4].targetY - animFrames[bandIndex][actorCount / 3].getHeight());
            }

            return;
         default:
            break;
         }

         // This is the same 4000 ms gate drawFrame uses before it swaps to the final background.
         // Input for this event is ignored until then.
         if (event == 536875012) {
            if (this.elapsedMillis > 4000L) {
               this.handleInput(timeStep, event, keyDown, keyHeld);
               this.updateSprites(timeStep);
               if (reverseOrder) {
                  this.handleInput2(timeStep, event, keyDown, keyHeld);
               } else {
                  this.processFrame(timeStep, event, keyDown, keyHeld);
               }
            }

         } else {

            if (reverseOrder) {
               this.handleInput2(timeStep, event, keyDown, keyHeld);
            } else {
               this.processFrame(timeStep, event, keyDown, keyHeld);
            }

         }
      }
   }

   public final void handleInput2(long timeStep, int event, long keyDown, long keyHeld) {
      if (event == 4097) {
         this.processFrame(timeStep, event, keyDown, keyHeld);
         return;
      }

      if (event == 536875012) {
         if (this.elapsedMillis > 4000L) {
            this.processFrame(timeStep, event, keyDown, keyHeld);
            return;
         }
      } else if ((event & 61440) == 8192 || event == 536875009) {
         switch(event & 0xf0000000) {
         case 0:
            this.resetState2();
            return;
         case 268435456:
            return;
         case 536870912: {
            int panelW = 90;
            int panelX = 120;
            int speed = 300;
            if(screenId == 152) {
               panelW = 20;
               panelX = 240;
               speed = 500;
            }

            boolean confirmKey = (keyHeld & 1L) != 0L || (keyHeld & 33554432L) != 0L;
            if((keyHeld & 1048608L) != 0L && (keyHeld & 1L) <= 0L || confirmKey && screenId != 364) {
               if(confirmKey) {
                  if(screenId == 364) {
                     return;
                  }

                  handleEvent(524288);
               } else {
                  handleEvent(1048576);
               }

               // On screen 72 the panel is left as is once initMenu has already run for this
               // screenId.
               if(screenId == 72 && lastResult == screenId) {
                  break;
               }

               byte y = 90;
               if(screenId == 152) {
                  y = 20;
               }

               this.hitCount = 0;
               this.clearCaches = 0;
               screens[1] = new Sprite(0, 320, 0, y, 300, 0, 20);
               return;
            }

            // The selection wraps: stepping back from 0 lands on animFrames2[2] - 1, and stepping
            // forward from the last entry lands on 0. Screen 136 ignores both keys here.
            if((keyHeld & 65552L) != 0L) {
               if(screenId == 136) {
                  return;
               }

               screens[1] = new Sprite(-panelX, screens[1].targetY, 0, panelW, speed, 0, 20);
               if(this.comboCount > 0) {
                  --this.comboCount;
               } else {
                  this.comboCount = this.animFrames2[2] - 1;
               }
               return;
            }

            if((keyHeld & 131136L) != 0L) {
               if(screenId == 136) {
                  return;
               }

               screens[1] = new Sprite(panelX, screens[1].targetY, 0, panelW, speed, 0, 20);
               if(this.comboCount + 1 < this.animFrames2[2]) {
                  ++this.comboCount;
               } else {
                  this.comboCount = 0;
               }
               return;
            }

            int orientation;
            if((orientation = this.animFrames2[1] & 255) == 3 && screenId != 136) {
               // clearCaches acts as a scroll speed. Keys push it by 1 up to ±12, and with no key
               // it decays by 2 toward 0, for example 7, 5, 3, 1, 0. hitCount drops by that speed
               // each tick and stops at 0; no upper bound is applied here.
               if(this.addChainStep > this.bulletCount - 16) {
                  if((keyDown & 262148L) != 0L) {
                     ++this.clearCaches;
                     if(this.clearCaches > 12) {
                        this.clearCaches = 12;
                     }
                  } else if((keyDown & 524544L) != 0L) {
                     --this.clearCaches;
                     if(this.clearCaches < -12) {
                        this.clearCaches = -12;
                     }
                  } else if(this.clearCaches > 0) {
                     this.clearCaches -= 2;
                     if(this.clearCaches < 0) {
                        this.clearCaches = 0;
                     }
                  } else if(this.clearCaches < 0) {
                     this.clearCaches += 2;
                     if(this.clearCaches > 0) {
                        this.clearCaches = 0;
                     }
                  }

                  this.hitCount -= this.clearCaches;
                  if(this.hitCount <= 0) {
                     this.hitCount = 0;
                     return;
                  }
               }
               break;
            }

            if(orientation == 3 && screenId == 136) {
               if(!isPendingReset()) {
                  if((keyHeld & 524544L) != 0L) {
                     if(this.comboCount + 1 >= this.animFrames2[2]) {
                        this.comboCount = 0;
                     } else {
                        ++this.comboCount;
                     }
                  }

                  // On screen 136, mask 262148 steps backward and 524544 steps forward. That is
                  // the opposite sign to the scroll above, where 262148 raises clearCaches.
                  if((keyHeld & 262148L) != 0L) {
                     if(this.comboCount > 0) {
                        --this.comboCount;
                        return;
                     }
                     this.comboCount = this.animFrames2[2] - 1;
                  }
                  break;
               }

               this.comboCount = this.animFrames2[2] - 1;
               return;
            }
            break;
         }
         default:
            break;
         }
         return;
      }

      // Group 12288 queues command 43 before the frame is processed.
      if ((event & 0xf000f000) == 12288) {
         enqueueCommand(43, 2, 0, 262508);
      }

      this.processFrame(timeStep, event, keyDown, keyHeld);
   }

   public final void updateTimer(long timeStep, boolean isLoss) {
      // Each time the total reaches the threshold, the threshold rises by 1000 and is never reset
      // here. A total under 1000 ms shows message 377, and a later one shows 370, clears the total
      // and sets state 3.
      this.comboLength = (int)((long)this.comboLength + timeStep);
      if(this.comboLength >= this.bonusMultiplier) {
         this.bonusMultiplier += 1000;
         String message;
         if(this.comboLength < 1000) {
            message = getString(377);
            handleKey(41, false);
         } else {
            if(phase == 4) {
               handleKey(39, false);
            } else {
               handleKey(48, false);
            }

            message = getString(370);
            this.comboLength = 0;
            this.state = 3;
            if(isLoss) {
               this.waitMillis(1000L);
            }
         }
         this.addText(message, 1, this.labelFont, this.highlightIndex, 120, 160, 1000, 0, 16776960, 4, 17);
      }

   }

   public final void finishLevel(long timeStep, int code, long keyDown, long keyHeld) {
      if (!sfxEnabled) {
         // Unless sfxEnabled, the score is volume plus the lane speed and is then clamped to
         // 0..100. The column is code & 4095, which must be at least 1 because bulletActors is
         // indexed one lower.
         bestScores[currentPlayer][code & 4095] = volume + laneSpeeds[currentPlayer];
         bestTimes[currentPlayer][code & 4095] = hitCount2;
      }

      if(bestScores[currentPlayer][code & 4095] < 0) {
         bestScores[currentPlayer][code & 4095] = 0;
      }

      if (bestScores[currentPlayer][code&4095] > 100) {
         bestScores[currentPlayer][code & 4095] = 100;
      }

      clearTextSlots();
      try {
         // If tierOf or the image load throws, actorIndex keeps its previous value.
         int k = ResourceLoader.tierOf(bestScores[currentPlayer][code & 4095]);
         if(arrowImages[k] == null) {
            arrowImages[k] = ResourceLoader.loadImage(118 + k);
         }
         actorIndex = k * 3;
      } catch (Exception e) { }

      cleared = false;
      if (!cpuPlayer) {
         screens[2] = new Sprite(-38, 100, 55, 105, 500, 300, 20);

         if (volume == 0) {
            this.addText(getString(371) + " " + volume + "%",
                    1, labelFont, highlightIndex,
                    screens[2].x + 19,
                    screens[2].y + 82 + 3 + 8,
                    -1, 900, 16776960, 2, 17);
         }

         bulletActors[(code & 4095) - 1] = new Sprite(
                 screens[2].x + 19,
                 320 + cardHeight,
                 screens[2].x + 19,
                 screens[2].y + 82 + getFontHeight() + 10,
                 600,
                 600,
                 36);
      }


      if (volume >= 50) {
         if (volume >= 80) {
            handleKey(25, false);
         } else {
            handleKey(32, false);
         }
      } else {
         handleKey(24, false);
      }

      // channelEffect rates the score in column phase: 98 or more gives 3, 90 or more gives 2, 80
      // or more gives 1, otherwise 0. phase must be 1 or more.
      if (bestScores[currentPlayer][phase] >= 98) {
         channelEffect[currentPlayer][phase - 1] = 3;
      } else if (bestScores[currentPlayer][phase] >= 90) {
         channelEffect[currentPlayer][phase - 1] = 2;
      } else if (bestScores[currentPlayer][phase] >= 80) {
         channelEffect[currentPlayer][phase - 1] = 1;
      } else {
         channelEffect[currentPlayer][phase - 1] = 0;
      }

      if (cpuPlayer) {
         if (channelEffect[currentPlayer][phase - 1] > 0) {
            // For example, phase 2 with effect 3 gives entry 5. itemIndex holds 12 entries, so
            // phase can be at most 4 here.
            int i = (phase - 1) * 3 + channelEffect[currentPlayer][phase - 1] - 1;
            int k = itemIndex[i];
            if(frameImages[k] == null) {
               try {
                  frameImages[k] = ResourceLoader.loadImage(145 + k);
               } catch (Exception localException1) {
               }
            }
            this.addText(getString(349), 1, this.labelFont, this.highlightIndex, 120, 26, -1, 0, 16776960, 1, 17);

            animTime = -250;
            state = 6;
            waitMillis(3000L);
         } else {
            // The image slides in from x 240 and stops three quarters of its width inside the
            // edge; an 80 px image ends at x 180.
            screens[5] = new Sprite(240, groundY + 40, 240 - arrowImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 0, 36);
            state = 7;
         }
         animating = true;
      } else {
         screens[5] = new Sprite(240, groundY + 40, 240 - arrowImages[actorIndex / 3].getWidth() * 3 / 4, groundY, 700, 0, 36);
         state = 7;
         animating = true;
      }
   }

   public final void handleConfirm(long timeStep, int code, long keyDown, long keyHeld) {
      clearTextSlots();
      // The last of several players goes to results. Others either advance or, when confirmed2 is
      // set, repeat state 0 once.
      if(playerCount <= 1 || currentPlayer != playerCount - 1) {
         if(cpuPlayer) {
            if(!this.advanceRound(code)) {
               goNext();
            }
         } else {
            if(confirmed2) {
               confirmed2 = false;
               actorIndex = 3;
               state = 0;
               return;
            }

            goNext();
         }
      } else {
        beginResults(code);
      }

   }

   public final void updateSelection2(long timeStep, int code, long keyDown, long keyHeld) {
      int slot = code&4095;
      int doneCount = 0;
      switch(this.gearIndex) {
        case 0:
            for (int i = 0; i < this.playerCount; ++i) {
               if ((this.cacheB2[i]).kind == 2) {
                  if (!this.doneFlags[i]
                        && this.progress[i] < this.bestScores[i][slot] * 1000) {
                     // progress climbs 25 per ms toward score * 1000, so a score of 80 takes 3.2 s
                     // to count up.
                     this.progress[i] = (int) ((long) this.progress[i]
                           + timeStep * 25L);
                  }

                  if (!this.doneFlags[i]
                        && this.progress[i] >= this.bestScores[i][slot] * 1000) {
                     this.doneFlags[i] = true;
                     this.progress[i] = this.bestScores[i][slot] * 1000;

                     for (int k = 0; k < this.playerCount; ++k) {
                        if (this.doneFlags[k]) {
                           ++doneCount;
                        }
                     }
                  }
               }
            }

            // The skip key jumps every player straight to the final value, just as finishing the
            // count does.
            if (doneCount != this.playerCount
                  && (paused2 || (keyHeld & 1048608L) <= 0L || (keyHeld & 1L) > 0L)) {
               break;
            }

            clearTextSlots();

            for(int ix = 0; ix < this.playerCount; ++ix) {
               (this.cacheB2[ix]).settle();
            }

            for(int ix = 0; ix < this.playerCount; ++ix) {
               this.doneFlags[ix] = true;
               this.progress[ix] = this.bestScores[ix][slot] * 1000;
            }

            for(int ix = 0; ix < this.playerCount; ++ix) {
               this.addText(new StringBuffer().append("").append(this.bestScores[ix][slot]).append("%").append(separator).append("(").append(ResourceLoader.formatTime(this.bestTimes[ix][slot])).append(")").toString(), 1, this.labelFont, this.highlightIndex, (this.cacheB2[ix]).x + 19, (this.cacheB2[ix]).y + 82 + 13, -1, 0, 16776960, 1, 17);
            }

            if(countTied(phase) > 1) {
               this.addText(getString(406), 1, this.labelFont, this.highlightIndex, 120, (this.cacheB2[0]).y + 82 + 2 * this.getFontHeight() + 20, -1, 500, 16776960, 2, 17);
            } else {
               separator = getString(316);
               // bossPhase is a player index from 0, so 1 is added for display.
               this.addText(new StringBuffer().append(getString(375)).append(" ").append(bossPhase + 1).append(separator).append(getString(416)).toString(), 1, this.labelFont, this.highlightIndex, 120, (this.cacheB2[0]).y + 82 + 2 * this.getFontHeight() + 20, -1, 500, 16776960, 2, 17);
            }

            this.waitMillis(300L);
            this.gearIndex = 1;
            return;

         case 1:
            if (!paused2 && (keyHeld & 1048608L) > 0L) {
               for(int ix = 0; ix < this.playerCount; ++ix) {
                  (this.cacheB2[ix]).slideTo(300, 100 + ix * 100);
               }

               (this.bulletActors[slot - 1]).slideTo(200, 0);
               this.gearIndex = 2;
               this.waitMillis(500L);
               return;
            }
            break;
         case 2:
            // This breaks while paused with no key in the 1048608 mask, or when advanceRound moved
            // to another player or phase. goNext runs only once advanceRound returns false, which
            // the shown code does only in phase 5.
            if (paused2 && (!paused2 || (keyHeld & 1048608L) <= 0L) || this.advanceRound(code)) {
               break;
            }

            goNext();
            break;
         default:
            break;
      }

   }

   public final void beginResults(int code) {
         clearTextSlots();
         int k = screens[3].x;
         int x = screens[3].y;
         // screens[3] restarts from its current position.
         screens[3] = new Sprite(k, x, 0, 0, 1000, 0, 20);

         for (k = 1; k < playerCount + 1; ++k) {
            // Only reached with two or more players (handleConfirm calls this only for the last of
            // several players); with one player the divisor is zero. Integer division runs left to
            // right: for two players, k=1 gives 120 - 57 - 19 = 44 and k=2 gives 120 + 57 - 19 =
            // 158.
            x = 120 + (k - (playerCount + 1 - k)) * Math.min(playerCount, 3) * 38 * 3 / 4 / (playerCount - 1) - 19;
            int y = -38;
            // The first half of the players start off the left edge at -38 and the rest at 278.
            if (k > (playerCount + 1 >> 1)) {
               y = 278;
            }

            cacheB2[k - 1] = new Sprite(y, 82, x, 82, 700, 500 + k * 250, 20);
         }

         bulletActors[(code & 4095) - 1] = new Sprite(240, 5, 240 - sidePanelWidth, 5, 300, 600, 20);
         k = code & 4095;
         bossPhase = findBestSlot(k);

         for (x = 0; x < doneFlags.length; ++x) {
            doneFlags[x] = false;
         }

         for (x = 0; x < progress.length; ++x) {
            progress[x] = 0;
         }
         gearIndex = 0;
         state = 8;
  }

   // Player with the best score in the slot; ties go to the larger time value
   public static final int findBestSlot(int k) {
         int tieCount = 0;
         // Scores are clamped to 0 or more, so any player beats the -1 start. With no players the
         // result stays -1.
         int maxScore = -1;
         int bestIndex = -1;
         int[] tiedScores = new int[playerCount];
         int[] tiedPlayers = new int[playerCount];

         for (int i = 0; i < tiedScores.length; ++i) {
            tiedScores[i] = -1;
            tiedPlayers[i] = -1;
         }

         int voteIndex;
         for (voteIndex = 0; voteIndex < playerCount; ++voteIndex) {
            if (bestScores[voteIndex][k] > maxScore) {
               maxScore = bestScores[voteIndex][k];
               bestIndex = voteIndex;
            }
         }

         tiedScores[0] = maxScore;
         tiedPlayers[0] = bestIndex;
         ++tieCount;

         for (voteIndex = 0; voteIndex < playerCount; ++voteIndex) {
            if (voteIndex != bestIndex && bestScores[voteIndex][k] == maxScore) {
               tiedScores[tieCount] = bestScores[voteIndex][k];
               tiedPlayers[tieCount] = voteIndex;
               ++tieCount;
            }
         }

         int result;
         if (tieCount > 1) {
            voteIndex = -1;
            result = -1;

            for (int i = 0; i < tieCount; ++i) {
               if (bestTimes[tiedPlayers[i]][k] > result) {
                  result = bestTimes[tiedPlayers[i]][k];
                  voteIndex = tiedPlayers[i];
               }
            }

            result = voteIndex;
         } else {
            result = bestIndex;
         }

         return result;
   }

   public final boolean advanceRound(int code) {
      boolean advanced = false;
         // Phase 5 is the last one; no further round is started.
         if (phase == 5) {
            advanced = false;
         } else if (playerCount == 1 || currentPlayer == playerCount - 1) {
            currentPlayer = 0;
            ++phase;
            state = 0;
            chargeLevel = 0;
            initialized = false;
            advanced = true;
            setLowBits(phase);
         } else {
            actorIndex = 3;
            ++currentPlayer;
            state = 0;
            advanced = true;
         }

      return advanced;
   }

   public final boolean tickCountdown(long timeStep) {
      chainTimer -= (int) timeStep;
      // hitCount2 mirrors the remaining time; finishLevel stores it as the player's time.
      hitCount2 = chainTimer;
      if (chainTimer <= 0) {
         hitCount2 = 0;
         chainTimer = 0;
         if(phase != 4) {
            if(phase == 2) {
               // In phase 2, volume is scaled by ammoTimer / 100000, so volume 80 with 50000
               // becomes 40.
               this.setVolume2(volume * ammoTimer / 100000);
            }

            this.addText(new StringBuffer().append(getString(372)).append(separator).toString(), 1, this.labelFont, this.highlightIndex, 120, 26, -1, 0, 16776960, 2, 17);
            state = 4;
            waitMillis(2500L);
            return false;
         }

         // The gridVisible and defeat flags make each of these branches fire only once after time
         // runs out.
         if(boardCol == 0 && !gridVisible) {
            this.showTimeUp();
            return true;
         }

         if(boardCol == 2 && !defeat) {
            this.setVolume2(volume >> 1);
            this.addText(new StringBuffer().append(getString(372)).append(separator).append(playerName).toString(), 1, this.labelFont, this.highlightIndex, 120, 26, -1, 0, 16776960, 2, 17);
            defeat = true;
            finished = false;
            this.waitMillis(1000L);
            return true;
         }
      }

      return true;
   }

   public final void showTimeUp() {
      this.addText(getString(401), 1, this.labelFont, this.highlightIndex, 120, 160, 2000, 0, 16776960, 4, 17);
      this.addText(getString(370), 1, this.labelFont, this.highlightIndex, 120, 160, 1000, 20, 16776960, 4, 17);
      gridVisible = true;
      finished = false;
      this.waitMillis(2000L);
   }
}
