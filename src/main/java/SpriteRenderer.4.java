import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public ResourceLoader gameData;
    public int bufferWidth;
    public int cursorX;
    protected boolean active = true;
    int offsetY;
    protected long elapsedMillis;
    boolean paused;
    long heldKeys;
    private int[] buffer;
    protected int state2;
    public Image background;
    private int[] colBuffer;
    private int bonusCount;
    private int ammoCount3;
    private int cachedIndex;
    public int screenId;
    public int comboCount;
    public int combo;
    private static boolean reloading = false;
    private static boolean gameOver;
    private static boolean[] modeFlags = {false, false, false, false};
    private static boolean levelLoaded;
    private static int frameCounter;
    private static int maxAttempts = 10;
    private static boolean firstLoad = true;
    private static final int[] stageOrder = {0, 1, 2, 3};
    private static int animTime;
    private static Sprite[] screens;
    private static int playerCount = 1;
    private static int bossPhase;
    private static int[][] playerPositions = new int[4][2];
    private static Image bgImage;
    private static int digitWidth;
    private static int digitHeight;
    private static int[] laneStartX = new int[3];
    private static int[] laneStartY = new int[3];
    private static Image buttonImage;
    private static int buttonWidth;
    private static int buttonHeight;
    private static Image buttonPressedImage;
    private static boolean loadStarField = true;
    private static final int[] starX = new int[50];
    private static final int[] starY = new int[50];
    private static int menuHeight;
    private static Image panelImage;
    private static int highlightIndex = -1;
    private static int secondaryIndex = -1;
    private static int phase;
    private static int selectedSlot = 0;
    private static int state = 0;
    private static final int[] enemySpeeds = new int[5];
    private static Image logoImage;
    private static Image menuBackImage;
    private Sprite[] anchorPoints;
    private static Image cursorImage;
    private static int maxHealth = 100;
    private static TileMap tileMap;
    private static Image tilesetImage;
    private static int mapWidth;
    private static int mapHeight;
    public static byte[] mapData;
    private static Image[] backdrops = new Image[4];
    private static int backdropWidth;
    private static int backdropHalfHeight;
    private static Sprite[] rankPanels;
    private static Image cardFill;
    private static Image coinIcon;
    private static Sprite[] bonusSprites;
    private static Image arrowImage;
    private static Image shadowImage;
    private static Image[][] teamImages = new Image[2][3];
    private static int teamIndex;
    private static Image[] arrowImages = new Image[3];
    private static AnimatedSprite[] actorList;
    private static int actorCount;
    private static int baseActorCount;
    private static Image markerImage;
    private static Image markerShadowImage;
    private static String separator;
    private static String playerName;
    private static Vector[] shotLists = new Vector[4];
    private static Vector[] effectLists = new Vector[4];
    private static Vector[] bonusLists = new Vector[4];
    private static Vector[] debrisLists = new Vector[4];
    private static Vector[] popupLists = new Vector[4];
    private static Vector[] trailLists = new Vector[4];
    private static Vector[] markerLists = new Vector[4];
    private static int[] bossX = new int[2];
    private static int[] bossY = new int[2];
    private static Image[] stageImages = new Image[15];
    private static int[] itemX = new int[12];
    private static int[] itemY = new int[12];
    private static int[] itemIndex = new int[12];
    private static int[] achievements = new int[14];
    private static int[] achievementsCopy = new int[14];
    private static int[] achievementLevels = new int[11];
    private static int[] saveDataBBackup = new int[11];
    private static Image iconImage;
    private static int[] slotX = new int[4];
    private static int[] slotY = new int[4];
    private static int roundCount2;
    private static int[] frameSequence = new int[25];
    private static int waveCount;
    private static Image statusImage;
    private static AnimatedSprite stageActor;
    private static int statusFrameHeight;
    private static int[] bossPathX = new int[12];
    private static int[] bossPathY = new int[12];
    private static int[] barColors = new int[5];
    private static int[] barShadeColors = new int[5];
    private static Image stageTwoBackImage;
    private static Image stageTwoMidImage;
    private static Image stageTwoFrontImage;
    private static int ammoCount2;
    private static int angleRange;
    private static int armorTimer;
    private static int armorMax;
    private static int[] paletteColors = new int[10];
    private static int[] gridX;
    private static int[] gridY;
    private static AnimatedSprite digitSprite;
    private static int[][] curveTable = new int[4][];
    private static Image fieldOverlayImage;
    private static Image fieldImage;
    private static AnimatedSprite fieldActor;
    private static int[] hitboxX = new int[4];
    private static int[] hitboxY = new int[4];
    private static Image playerSheet;
    private static int playerFrameWidth;
    private static int playerFrameHeight;
    private static Image playerShadowImage;
    private static Image stageFourBackImage;
    private static Image stageFourFrontImage;
    private static int[] cellOffsetX = new int[8];
    private static int[] cellOffsetY = new int[8];
    private static int markerX;
    private static int markerY;
    private static int bombCount;
    private static int bombTimer;
    private static int bombIndex;
    private AnimatedSprite activeCamera;
    private Image overlayImage;
    private boolean initialized;
    static byte[] soundBank;
    private boolean dataLoaded;

    public final void loadResources(int i) throws IOException {
        reloading = false;
        switch (i) {
            case -5:
                loadScreenResources(-5);
                // Reset after the screen resources are in place so the timer starts from this
                // screen.
                elapsedMillis = 0L;
                break;
            case -3:
                setLoadingProgress(30);
                loadInterfaceGraphics();
                // Images are static and loaded only when null, so re-entering a screen reuses what
                // an earlier load left.
                if (panelImage == null) {
                    panelImage = ResourceLoader.loadImage(166);
                }
                setLoadingProgress(50);
                if (logoImage == null) {
                    logoImage = ResourceLoader.loadImage(114);
                }
                setLoadingProgress(60);
                if (menuBackImage == null) {
                    menuBackImage = ResourceLoader.loadImage(113);
                }
                setLoadingProgress(70);
                loadPanelGraphics();
                setLoadingProgress(80);
                if (iconImage == null) {
                    iconImage = ResourceLoader.loadImage(163);
                }
                setLoadingProgress(90);
                refreshScreen();
                break;
            case -2:
                {
                    if (!dataLoaded) {
                        loadSaveData();
                    }
                    setLoadingProgress(10);
                    // -1 in this slot means no stored value, so the default of 100 is used.
                    if (gameData.readValue(4) == -1) {
                        maxHealth = 100;
                    } else {
                        maxHealth = gameData.readValue(4);
                    }
                    paletteColors[0] = 15330754;
                    paletteColors[1] = 3064216;
                    paletteColors[2] = 4758038;
                    paletteColors[3] = 8606526;
                    paletteColors[4] = 15164788;
                    paletteColors[5] = 13881641;
                    paletteColors[6] = 14323678;
                    paletteColors[7] = 7445247;
                    paletteColors[8] = 5987158;
                    paletteColors[9] = 16755505;
                    barColors[0] = 16711680;
                    barColors[1] = 16760832;
                    barColors[2] = 16776960;
                    barColors[3] = 12648192;
                    barColors[4] = 2424576;
                    barShadeColors[0] = 13369344;
                    barShadeColors[1] = 13410304;
                    barShadeColors[2] = 13421568;
                    barShadeColors[3] = 10537984;
                    barShadeColors[4] = 720640;
                    setLoadingProgress(30);
                    for (int i1 = 0; i1 < 4; i1++) {
                        shotLists[i1] = new Vector<>();
                        effectLists[i1] = new Vector<>();
                        bonusLists[i1] = new Vector<>();
                        debrisLists[i1] = new Vector<>();
                        popupLists[i1] = new Vector<>();
                        trailLists[i1] = new Vector<>();
                        markerLists[i1] = new Vector<>();
                    }
                    setLoadingProgress(40);
                    arrowImages[1] = ResourceLoader.loadImage(119);
                    teamImages[0][2] = ResourceLoader.loadImage(123);
                    teamImages[1][0] = ResourceLoader.loadImage(124);
                    setLoadingProgress(50);
                    actorList[3] = AnimatedSprite.load(this, 195);
                    actorList[3].startSequence(0);
                    setLoadingProgress(60);
                    actorList[7] = AnimatedSprite.load(this, 199);
                    actorList[7].startSequence(0);
                    setLoadingProgress(70);
                    actorList[2] = AnimatedSprite.load(this, 194);
                    actorList[2].startSequence(0);
                    setLoadingProgress(80);
                    loadPanelGraphics();
                    setLoadingProgress(85);
                    int[] is = ResourceLoader.loadIntArray(221);
                    int i1 = 0;
                    // The table holds interleaved x,y pairs, 8 ints for the 4 slots.
                    for (int i2 = 0; i2 < slotX.length; i2++) {
                        slotX[i2] = is[i1++];
                        slotY[i2] = is[i1++];
                    }
                    setLoadingProgress(90);
                    if (iconImage == null) {
                        iconImage = ResourceLoader.loadImage(163);
                    }
                    setLoadingProgress(95);
                    loadDifficulty();
                    refreshScreen();
                    loadScreenResources(i);
                    break;
                }
            case -1:
                {
                    setLoadingProgress(10);
                    loadScreenResources(i);
                    setLoadingProgress(20);
                    separator = getText(316);
                    playerName = getText(317);
                    // actorList and anchorPoints are allocated only here, so case -1 has to run
                    // before case -2 or case 1, which index into them.
                    anchorPoints = new Sprite[7];
                    screens = new Sprite[11];
                    screens[1] = new Sprite(0, 320, 0, 320, 0, 0, 20);
                    actorList = new AnimatedSprite[9];
                    setLoadingProgress(25);
                    if (loadStarField) {
                        // The table holds 100 ints as interleaved x,y pairs for the 50 stars.
                        int[] is = ResourceLoader.loadIntArray(223);
                        for (int i1 = 0; i1 < 50; i1++) {
                            starX[i1] = is[i1 * 2];
                            starY[i1] = is[i1 * 2 + 1];
                        }
                    }
                    setLoadingProgress(27);
                    // Frames are 36 x 24 pixels.
                    activeCamera = new AnimatedSprite(ResourceLoader.loadImage(128), 36, 24);
                    overlayImage = ResourceLoader.loadImage(241);
                    gameData.clear();
                    setLoadingProgress(28);
                    setLoadingProgress(30);
                    loadInterfaceGraphics();
                    if (panelImage == null) {
                        panelImage = ResourceLoader.loadImage(166);
                    }
                    setLoadingProgress(45);
                    if (logoImage == null) {
                        logoImage = ResourceLoader.loadImage(114);
                    }
                    setLoadingProgress(50);
                    if (menuBackImage == null) {
                        menuBackImage = ResourceLoader.loadImage(113);
                    }
                    setLoadingProgress(55);
                    if (digitSprite == null) {
                        Image image = ResourceLoader.loadImage(17);
                        // The digit strip holds 4 equal frames side by side, e.g. a 64-pixel-wide
                        // image gives 16-pixel frames.
                        digitSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                    }
                    setLoadingProgress(60);
                    if (cursorImage == null) {
                        cursorImage = ResourceLoader.loadImage(21);
                    }
                    // Unlike the star table, this one is planar: the first 9 ints are X values and
                    // the next 9 are Y values.
                    int[] is = ResourceLoader.loadIntArray(60);
                    gridX = new int[9];
                    gridY = new int[9];
                    for (int i1 = 0; i1 < 9; i1++) {
                        gridX[i1] = is[i1];
                        gridY[i1] = is[i1 + 9];
                    }
                    setLoadingProgress(65);
                    soundBank = ResourceLoader.loadBytes(5);
                    setLoadingProgress(70);
                    // Audio setup and sound loading may fail on some devices. Failures are
                    // swallowed so loading carries on, and highlightIndex and secondaryIndex then
                    // keep their earlier values, initially -1.
                    try {
                        ResourceLoader.initialize();
                    } catch (Exception e) {}
                    setLoadingProgress(80);
                    try {
                        highlightIndex = ResourceLoader.loadSound(131);
                    } catch (Exception e) {}
                    setLoadingProgress(90);
                    try {
                        secondaryIndex = ResourceLoader.loadSound(134);
                    } catch (Exception e) {}
                    // Room for 12 text lines plus 16 pixels, e.g. 12 * 16 + 16 = 208 for a
                    // 16-pixel font.
                    menuHeight = 12 * getFontHeight() + 16;
                    refreshScreen();
                    break;
                }
            case 1:
                {
                    setLoadingProgress(1);
                    // Extra sound effects are loaded only for phases 3 and 5. A failure skips the
                    // remaining ones but not the rest of the load.
                    if (phase == 3 || phase == 5) {
                        try {
                            loadSoundEffect(34);
                            setLoadingProgress(2);
                            loadSoundEffect(35);
                            setLoadingProgress(3);
                            loadSoundEffect(36);
                            setLoadingProgress(4);
                            loadSoundEffect(33);
                            setLoadingProgress(5);
                        } catch (Exception e) {}
                    }
                    // firstLoad is static, so this reset runs only on the first case 1 load after
                    // the class is loaded.
                    if (firstLoad) {
                        for (int i1 = 2; i1 < 7; i1++) {
                            anchorPoints[i1] = null;
                        }
                        rankPanels = new Sprite[4];
                        bonusSprites = new Sprite[5];
                        firstLoad = false;
                    }
                    stopMusic();
                    updateMusic();
                    setLoadingProgress(10);
                    if (reloading && playerCount < 2) {
                        restoreLevelState();
                    }
                    // Maps the save slot to the stage whose tables and backdrop are loaded.
                    int i1 = stageOrder[selectedSlot];
                    loadStageLayout(i1);
                    loadWaveData(selectedSlot);
                    if (!reloading) {
                        loadPathsAndHitboxes(i1);
                        // Backdrops are cached per slot but loaded by stage number, at 64 + stage.
                        if (backdrops[selectedSlot] == null) {
                            backdrops[selectedSlot] = ResourceLoader.loadImage(64 + i1);
                        }
                        backdropWidth = backdrops[selectedSlot].getWidth();
                        // Half the backdrop height, e.g. 240 gives 120.
                        backdropHalfHeight = backdrops[selectedSlot].getHeight() >> 1;
                        setLoadingProgress(25);
                    }
                    if (!reloading) {
                        if (statusImage == null) {
                            statusImage = ResourceLoader.loadImage(54);
                        }
                        statusFrameHeight = statusImage.getHeight() / 3;
                        setLoadingProgress(30);
                        if (phase > 2) {
                            if (playerSheet == null) {
                                playerSheet = ResourceLoader.loadImage(84);
                            }
                            playerFrameWidth = playerSheet.getWidth() / 4;
                            // The sheet is 4 frames wide and 16 frames tall, e.g. a 256-pixel-high
                            // sheet gives 16-pixel frames.
                            playerFrameHeight = playerSheet.getHeight() / 8 / 2;
                            if (playerShadowImage == null) {
                                playerShadowImage = ResourceLoader.loadImage(86);
                            }
                            setLoadingProgress(35);
                        }
                        if (bgImage == null) {
                            bgImage = ResourceLoader.loadImage(143);
                        }
                        // The image is split into 3 equal columns.
                        digitWidth = bgImage.getWidth() / 3;
                        digitHeight = bgImage.getHeight();
                        setLoadingProgress(40);
                    }
                    refreshScreen();
                    switch (phase) {
                        case 1:
                            stageActor = AnimatedSprite.load(this, 52);
                            refreshScreen();
                            break;
                        case 2:
                            if (stageTwoBackImage == null) {
                                stageTwoBackImage = ResourceLoader.loadImage(56);
                            }
                            setLoadingProgress(45);
                            if (stageTwoMidImage == null) {
                                stageTwoMidImage = ResourceLoader.loadImage(58);
                            }
                            setLoadingProgress(55);
                            if (stageTwoFrontImage == null) {
                                stageTwoFrontImage = ResourceLoader.loadImage(59);
                            }
                            refreshScreen();
                            break;
                        case 3:
                            if (fieldImage == null) {
                                fieldImage = ResourceLoader.loadImage(98);
                            }
                            setLoadingProgress(45);
                            if (fieldOverlayImage == null) {
                                fieldOverlayImage = ResourceLoader.loadImage(100);
                            }
                            setLoadingProgress(55);
                            if (fieldActor == null) {
                                fieldActor = AnimatedSprite.load(this, 101);
                            }
                            refreshScreen();
                            break;
                        case 4:
                            if (stageFourBackImage == null) {
                                stageFourBackImage = ResourceLoader.loadImage(83);
                            }
                            setLoadingProgress(55);
                            if (stageFourFrontImage == null) {
                                stageFourFrontImage = ResourceLoader.loadImage(85);
                            }
                            refreshScreen();
                            break;
                        case 5:
                            for (int i2 = 0; i2 < playerCount; i2++) {
                                ResourceLoader.loadPlayerData(i2);
                            }
                            setLoadingProgress(45);
                            if (!reloading) {
                                for (int i2 = 0; i2 < 15; i2++) {
                                    if (stageImages[i2] == null) {
                                        try {
                                            stageImages[i2] = ResourceLoader.loadImage(145 + i2);
                                        } catch (Exception e) {}
                                    }
                                    setLoadingProgress(40 + i2);
                                }
                            }
                            loadPanelGraphics();
                            setLoadingProgress(53);
                            if (!reloading) {
                                loadExtraGraphics();
                                setLoadingProgress(54);
                            }
                            if (fieldImage == null) {
                                fieldImage = ResourceLoader.loadImage(98);
                            }
                            setLoadingProgress(55);
                            if (fieldOverlayImage == null) {
                                fieldOverlayImage = ResourceLoader.loadImage(100);
                            }
                            setLoadingProgress(58);
                            if (fieldActor == null) {
                                fieldActor = AnimatedSprite.load(this, 101);
                            }
                            setLoadingProgress(60);
                            if (markerImage == null) {
                                markerImage = ResourceLoader.loadImage(117);
                            }
                            if (markerShadowImage == null) {
                                markerShadowImage = ResourceLoader.loadImage(116);
                            }
                            setLoadingProgress(63);
                            // Counts the three base actors plus the team's, e.g. 4 for teamIndex 0
                            // and 5 for teamIndex 1.
                            actorCount = 3 + teamIndex + 1;
                            for (int i2 = 0; i2 < 3; i2++) {
                                if (i2 * 3 + teamIndex + 1 != 1) {
                                    // actorList[k] is always loaded from resource 192 + k,
                                    // matching loadCharacterSprites and case -2. With teamIndex 1
                                    // this fills slots 2, 5 and 8 from resources 194, 197 and 200;
                                    // with teamIndex 0 slot 1 is skipped and only 4 and 7 are
                                    // loaded. Keep teamIndex at 0 or 1 so the largest index stays
                                    // within the 9-entry actorList.
                                    actorList[i2 * 3 + teamIndex + 1] = AnimatedSprite.load(this, 192 + i2 * 3 + teamIndex + 1);
                                    actorList[i2 * 3 + teamIndex + 1].startSequence(0);
                                }
                            }
                            setLoadingProgress(65);
                            if (teamImages[teamIndex][1] == null) {
                                // teamImages[row][col] comes from resource 121 + row * 3 + col, so
                                // [0][2] is 123 and [1][0] is 124.
                                teamImages[teamIndex][1] = ResourceLoader.loadImage(121 + teamIndex * 3 + 1);
                            }
                            refreshScreen();
                            break;
                        case 6:
                            // With no stored player data the player count drops to 0.
                            if (!hasPlayerData()) {
                                playerCount = 0;
                            }
                            // Each image is loaded on its own, so a missing one stays null without
                            // stopping the others.
                            for (int i2 = 0; i2 < 15; i2++) {
                                try {
                                    if (stageImages[i2] == null) {
                                        stageImages[i2] = ResourceLoader.loadImage(145 + i2);
                                    }
                                } catch (Exception e) {}
                            }
                            setLoadingProgress(45);
                            loadExtraGraphics();
                            break;
                        default:
                            break;
                    }
                    setLoadingProgress(70);
                    // Fixed seed so the round timings come out the same each time, then back to a time-based seed
                    ResourceLoader.setSeed(12345678L);
                    // Must run after loadWaveData, which sets roundCount2 and reallocates
                    // frameSequence to that length. Each entry spreads rounds evenly from 5000
                    // toward 99000 plus random jitter, e.g. roundCount2 = 4 and i2 = 1 gives 23500
                    // + 5000 = 28500 plus jitter. A roundCount2 of 0 leaves the array empty and
                    // skips the loop.
                    for (int i2 = 0; i2 < roundCount2; i2++) {
                        frameSequence[i2] = 94000 * i2 / roundCount2 + 5000 + ResourceLoader.nextRandom(1000);
                    }
                    ResourceLoader.setSeed(System.currentTimeMillis());
                    setLoadingProgress(72);
                    loadMapFile();
                    setLoadingProgress(75);
                    if (phase != 6) {
                        if (digitSprite == null) {
                            Image image = ResourceLoader.loadImage(17);
                            digitSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                        }
                        if (arrowImage == null) {
                            arrowImage = ResourceLoader.loadImage(53);
                        }
                        setLoadingProgress(77);
                    }
                    if (shadowImage == null) {
                        shadowImage = ResourceLoader.loadImage(20);
                    }
                    if (cardFill == null) {
                        cardFill = ResourceLoader.loadImage(22);
                    }
                    if (coinIcon == null) {
                        coinIcon = ResourceLoader.loadImage(23);
                    }
                    setLoadingProgress(80);
                    loadInterfaceGraphics();
                    setLoadingProgress(85);
                    if (phase != 6) {
                        if (buttonImage == null) {
                            buttonImage = ResourceLoader.loadImage(170);
                        }
                        buttonWidth = buttonImage.getWidth();
                        buttonHeight = buttonImage.getHeight();
                        setLoadingProgress(87);
                        if (buttonPressedImage == null) {
                            buttonPressedImage = ResourceLoader.loadImage(171);
                        }
                        setLoadingProgress(90);
                    }
                    loadCharacterSprites();
                    setLoadingProgress(95);
                    refreshScreen();
                    initialized = true;
                    setLoadingProgress(100);
                    // Progress is reset to 0 before the pause. Case 1 returns here, skipping the
                    // shared refresh and final progress update at the end of the method.
                    setLoadingProgress(0);
                    delay(2000L);
                    // levelLoaded is set only after every resource for the level is in place.
                    levelLoaded = true;
                    refreshScreen();
                    return;
                }
            default:
                loadScreenResources(i);
                break;
        }
        refreshScreen();
        setLoadingProgress(100);
    }

    /**
     * gameOver is cleared on every call. When flag 0 reads 0 all four mode flags are set, and this
     * method never clears them.
     */
    public final void loadDifficulty() {
        gameOver = false;
        if (gameData.readFlag(0) == 0) {
            gameOver = true;
            for (int i = 0; i < 4; i++) {
                modeFlags[i] = true;
            }
        }
    }

    /**
     * Setting 1 = 0 stops a playing track and setting 1 = 1 starts one. Any other value leaves the
     * music unchanged.
     */
    public final void updateMusic() {
        if (gameData.readValue(1) == 0 && getPlayingTrack() != -1) {
            stopMusic();
        }
        if (gameData.readValue(1) == 1) {
            // State 4 takes precedence over the phase and plays its track once without looping.
            if (state == 4) {
                playMusic(45, false);
                return;
            }
            // Phases 1 to 4 share one looping track and phase 5 has its own. Other phases leave
            // the current music unchanged.
            switch (phase) {
                case 1:
                    playMusic(42, true);
                    return;
                case 2:
                    playMusic(42, true);
                    return;
                case 3:
                    playMusic(42, true);
                    return;
                case 4:
                    playMusic(42, true);
                    return;
                case 5:
                    playMusic(44, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * File format: one unsigned byte width, one unsigned byte height (each 0..255), then width *
     * height tile bytes. For example a 20 x 15 map holds 300 bytes and is drawn with 16 x 16
     * tiles.
     */
    public final void loadMapFile() {
        try {
            DataInputStream stream;
            // Phase 6 reuses the phase 5 map file.
            if (phase == 6) {
                stream = new DataInputStream(gameData.getClass().getResourceAsStream("/bg5.lvl"));
            } else {
                stream = new DataInputStream(gameData.getClass()
                        .getResourceAsStream(new StringBuffer().append("/bg").append(phase).append(".lvl").toString()));
            }
            mapWidth = stream.readByte() & 0xff;
            mapHeight = stream.readByte() & 0xff;
            mapData = new byte[mapWidth * mapHeight];
            // read can return fewer bytes than asked for, so this keeps reading until the whole
            // tile array is filled.
            for (int i = 0; i < mapWidth * mapHeight; i += stream.read(mapData, i, mapWidth * mapHeight - i)) {}
            stream.close();
            if (tilesetImage == null) {
                tilesetImage = ResourceLoader.loadImage(57);
            }
            tileMap = new TileMap(mapWidth, mapHeight, tilesetImage, 16, 16, mapData);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * dataLoaded is set before reading so a failed read is not retried on the next case -2 load.
     * Blob 0 needs 56 bytes (14 ints) and blob 1 needs 44 bytes (11 ints). A shorter blob throws
     * inside the loop and is swallowed, which leaves the earlier entries decoded and the rest
     * unchanged.
     */
    public final void loadSaveData() {
        dataLoaded = true;
        try {
            byte[] data;
            if ((data = gameData.readBlob(0)) != null) {
                int idx = 0;

                // Stored as big-endian 4-byte ints
                for (int i = 0; i < achievements.length; i++) {
                    // For example, bytes 00 00 01 2C decode to 300. The copy kept beside each
                    // value lets later code compare against what was loaded.
                    achievements[i] = ((data[idx + 0] & 0xFF) << 24)
                            + ((data[idx + 1] & 0xFF) << 16)
                            + ((data[idx + 2] & 0xFF) << 8)
                            + (data[idx + 3] & 0xFF);
                    achievementsCopy[i] = achievements[i];
                    idx += 4;
                }
            }
        } catch (Exception ex) {
        }
        try {
            byte[] data;
            if ((data = gameData.readBlob(1)) != null) {
                int idx = 0;

                for (int i = 0; i < achievementLevels.length; i++) {
                    achievementLevels[i] = ((data[idx + 0] & 0xFF) << 24)
                            + ((data[idx + 1] & 0xFF) << 16)
                            + ((data[idx + 2] & 0xFF) << 8)
                            + (data[idx + 3] & 0xFF);
                    saveDataBBackup[i] = achievementLevels[i];
                    idx += 4;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Must mirror loadSaveData exactly: same blob numbers, same array order and four big-endian
     * bytes per int. Otherwise saved progress decodes wrongly.
     */
    public final void storeSaveData() {
        byte[] data = new byte[achievements.length * 4];

        for (int i = 0; i < achievements.length; i++) {
            data[(i * 4) + 0] = (byte) ((achievements[i] >> 24) & 0xFF);
            data[(i * 4) + 1] = (byte) ((achievements[i] >> 16) & 0xFF);
            data[(i * 4) + 2] = (byte) ((achievements[i] >> 8) & 0xFF);
            data[(i * 4) + 3] = (byte) ((achievements[i]) & 0xFF);
        }
        gameData.writeBlob(0, data, true);

        byte[] data2 = new byte[achievementLevels.length * 4];

        for (int i = 0; i < achievementLevels.length; i++) {
            data2[(i * 4) + 0] = (byte) ((achievementLevels[i] >> 24) & 0xFF);
            data2[(i * 4) + 1] = (byte) ((achievementLevels[i] >> 16) & 0xFF);
            data2[(i * 4) + 2] = (byte) ((achievementLevels[i] >> 8) & 0xFF);
            data2[(i * 4) + 3] = (byte) ((achievementLevels[i]) & 0xFF);
        }
        gameData.writeBlob(1, data2, true);
    }

    public final void saveAndCommit() {
        // The blobs have to be written before the commit so the commit includes them.
        storeSaveData();
        commitStorage();
    }

    public final void loadCharacterSprites() throws IOException {
        // Fills actorList slots 0, 3 and 6 from resources 192, 195 and 198.
        baseActorCount = 3;
        for (int j = 0; j < 3; j++) {
            actorList[j * 3] = AnimatedSprite.load(this, 192 + (j * 3));
            actorList[j * 3].startSequence(0);
        }

        if (arrowImages[1] == null) {
            arrowImages[1] = ResourceLoader.loadImage(119);
        }
    }

    /**
     * Reads 18 ints: 8 interleaved x,y cell offsets followed by markerX and markerY.
     */
    public final void loadStageLayout(int idx) {
        int[] data = ResourceLoader.loadIntArray(172 + idx);
        int offset = 0;

        for (int i = 0; i < 8; i++) {
            cellOffsetX[i] = data[offset++];
            cellOffsetY[i] = data[offset++];
        }

        markerX = data[offset++];
        markerY = data[offset];
    }

    /**
     * Reads 11 ints: four enemy speeds (slot 0 is always 0), waveCount, roundCount2, then five
     * values stored in whole units and scaled by 1000, so a stored 3 becomes 3000. Indexed by the
     * save slot, while the layout and path tables are indexed by the stage from stageOrder.
     */
    public final void loadWaveData(int idx) {
        int[] data = ResourceLoader.loadIntArray(90 + idx);
        int offset = 0;

        enemySpeeds[0] = 0;
        for (int i = 1; i < enemySpeeds.length; i++) {
            enemySpeeds[i] = data[offset++];
        }

        waveCount = data[offset++];
        roundCount2 = data[offset++];
        // Replaces the array, so its length always equals roundCount2 after this call.
        frameSequence = new int[roundCount2];

        angleRange = data[offset++] * 1000;
        ammoCount2 = data[offset++] * 1000;
        bombCount = data[offset++] * 1000;
        bombTimer = data[offset++] * 1000;
        bombIndex = data[offset] * 1000;
    }

    /**
     * Reads one flat int table: 12 path X values then 12 path Y values, two armor values, a
     * length-prefixed list of interleaved pairs for curveTable[0]/[1], a second one for
     * curveTable[2]/[3], 4 hitbox X values then 4 Y values, 12 (index, x, y) items, 2 boss points
     * and 3 lane starts. The table needs 82 + 2 * (len1 + len2) ints, e.g. 92 for len1 = 3 and
     * len2 = 2.
     */
    public final void loadPathsAndHitboxes(int idx) {
        int[] data = ResourceLoader.loadIntArray(74 + idx);
        int offset = 0;

        for (int i = 0; i < 12; i++) {
            bossPathX[i] = data[offset];
            bossPathY[i] = data[offset + 12];
            offset++;
        }

        // The path loop only advances offset by 12, so this skips past the 12 Y values it read
        // through offset + 12.
        offset += 12;

        armorTimer = data[offset++];
        armorMax = data[offset++];

        int len1 = data[offset++];

        curveTable[0] = new int[len1];
        curveTable[1] = new int[len1];
        for (int i = 0; i < len1; i++) {
            curveTable[0][i] = data[offset++];
            curveTable[1][i] = data[offset++];
        }

        int len2 = data[offset++];

        curveTable[2] = new int[len2];
        curveTable[3] = new int[len2];
        for (int i = 0; i < len2; i++) {
            curveTable[2][i] = data[offset++];
            curveTable[3][i] = data[offset++];
        }

        for (int i = 0; i < 4; i++) {
            hitboxX[i] = data[offset];
            hitboxY[i] = data[offset + 4];
            offset++;
        }

        // Same planar layout as the boss path: skip the 4 hitbox Y values read through offset + 4.
        offset += 4;
        for (int i = 0; i < 12; i++) {
            itemIndex[i] = data[offset++];
            itemX[i] = data[offset++];
            itemY[i] = data[offset++];
        }

        for (int i = 0; i < 2; i++) {
            bossX[i] = data[offset++];
            bossY[i] = data[offset++];
        }

        for (int i = 0; i < 3; i++) {
            laneStartX[i] = data[offset++];
            laneStartY[i] = data[offset++];
        }
    }

    /**
     * Synchronized so painting does not overlap other synchronized methods on this canvas.
     */
    public final synchronized void paintScreen(Graphics graphics, int i) {
        drawScreen(graphics, i);
    }
}
