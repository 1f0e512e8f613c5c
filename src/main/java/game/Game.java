/*
 * Runs a tile-map action game on a MIDP canvas. The thread started in the constructor loops every
 * frameDelay milliseconds: it handles at most one queued key press or release, runs one queued
 * script line, advances the counters and per-state logic, then forces a paint. The number in state
 * selects both what paint draws and how handleKey reacts. Script lines queued by loadScript drive
 * level setup through runScriptLine, which covers map loading, sprite spawning, dialogs and camera
 * placement. During play, paint also advances every sprite after drawing, and much of the shared
 * state is static so sprite code can reach it through helpers such as checkHits, stepSprite and
 * isWalkable.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.Box;
import unnamed.Frame;
import unnamed.GameScreen;
import unnamed.Sprite;
import unnamed.SpriteSet;
import unnamed.SoundPlayer;

public class Game extends GameScreen implements Runnable {

    /**
     * Current screen or mode, read by both paint and handleKey. By what the code does with each
     * value: 100 logo, 96 sound prompt, 101 main menu, 110 level select, 109 level intro, 13
     * loading, 11 play, 14 dialog, 18 pause, 104 settings, 105 and 106 paged text from help.sd and
     * about.sd, 107 exit prompt, 102 game over, 103 victory and 111 level tally. The value -1 ends
     * the run loop.
     */
    public static byte state;
    /**
     * Screen to return to from settings, the paged text screens and the exit prompt. It is 101
     * when they were opened from the main menu and 18 when they were opened from the pause menu.
     */
    public byte returnState;
    /**
     * Target frame length in milliseconds used by run. It starts at 70, and checkHits raises it to
     * 200 when the boss runs out of hit points.
     */
    public static int frameDelay;

    public static Random random = new Random();
    public static int playTicks;
    /**
     * When set, the next play frame in run does one of two things: it ends the game if lives are
     * below zero, or it restores the player at the saved start point and clears the flag.
     */
    public static boolean respawnPending = false;
    /**
     * Denominator of the loading bar. It holds the number of queued script lines before the first
     * line that starts with '2', or all of them if there is no such line. While it is 3 or less,
     * no bar is drawn.
     */
    public int loadLineCount;

    public static Image headImage;
    public static Image spaceImage;
    public static Image numberImage;
    public static Image yNumImage;
    public static Image rectImage;
    public static Image arrowImage;
    public static Image bossBgImage;
    public static Image aimImage;
    public static Image bossHeadImage;
    public static Image bossHpImage;
    public static Image pictureImage;
    public static Image[] iconImages;

    public static Image bgImage;
    public static Image buttonImage;
    public static Image loadingImage;
    public static Image menuImage;
    public static Image helpImage;
    public static Image logoImage;
    public static Image chImage;
    public static Image introArrowImage;
    public static Image shadowImage;
    public static Image mcImage;
    public static Image mc2Image;
    public static Image mcNumImage;
    public static Image soundImage;
    public static Image pointImage;
    public static Image overImage;
    public static Image[] uiImages;

    public static Image talkImage;
    public static Image bg0Image;
    public static Image introPointImage;

    public static Image rainImage;

    public Image mapImage;
    public static byte[] mapData;

    public static Sprite playerSprite;
    public static Sprite companionSprite;
    public static Sprite helperSprite;
    public static Sprite effectSprite;
    /**
     * Live sprites. After startLevel, slots 0 to 3 hold the player, companion, helper and effect
     * sprites, and level sprites are appended from index 4 up to spriteCount - 1.
     */
    public static Sprite[] sprites = new Sprite[172];

    public static int spriteCount;
    /**
     * Camera offset that is added to world coordinates to get screen coordinates. Whenever
     * moveAvatar scrolls, canScroll keeps it between the screen size minus the map size and 0, so
     * it is zero or negative.
     */
    public static int scrollX;
    public static int scrollY;

    public String[] mapLabels;
    public int[] mapLabelCodes;

    public static int mapWidth;
    public static int mapHeight;

    public int tileW;
    public int tileH;

    public static byte cachedImageCount;
    /**
     * Per-level image cache. Keys and images share an index, cachedImageCount is the number of
     * filled slots, and releaseLevel empties it.
     */
    public static byte imageCacheSize = 30;
    public static String[] cachedImageKeys = new String[Game.imageCacheSize];

    public static Image[] cachedImages = new Image[Game.imageCacheSize];

    /**
     * Read cursor into mapData, shared by readByte and the tile loop in startLevel.
     */
    public int mapReadPos;
    /**
     * Frame counter that run advances on every frame except in pause (state 18). Many screens
     * reset it to time their animations.
     */
    public static int frameTick;
    /**
     * Frame counter advanced on every frame without exception. It is reset to restart short
     * effects such as the menu-change image and the game-over fade.
     */
    public static int animTick;

    /**
     * Tile under the player at the previous walk step. A map label fires only when the player's
     * centre is on a different tile.
     */
    public int lastTileIndex;
    /**
     * Lower-layer tile values of the item cells listed in the map file. Any cell whose lower tile
     * equals one of these values counts as an item tile.
     */
    public static int[] mapItemTypes;

    public String[] menuItems;

    public int menuIndex;

    /**
     * Index of the next queued script line to run. It is also the numerator of the loading bar.
     */
    private static int scriptLineIndex;
    private static Vector scriptLines;

    /**
     * Script runner gate. At 3, processScript runs one line per frame. At 4 the script is held,
     * during loading work or while a dialog is open. At 5 the script has finished, and only then
     * does walk fire map labels.
     */
    public static int loadPhase;

    public static byte cachedFileCount;
    /**
     * Per-level cache of parsed sprite files holding up to 20 names, filled by getCachedFile.
     */
    public static String[] cachedFileNames = new String[20];
    public static SpriteSet[] cachedFiles = new SpriteSet[20];
    private static int scrollRows;
    /**
     * Absolute key code of the latest keyPressed. Only one press is handled per frame, so a newer
     * press before that frame replaces an older one.
     */
    public static int lastKeyCode;
    public static int lastReleasedKey;

    private static SoundPlayer music = null;
    /**
     * Time at which the attack key went down. handleKeyRelease uses it to tell a hold of more than
     * 500 ms from a tap.
     */
    public long firePressTime;

    /**
     * Extra lives. Starting from the main menu sets it to 2, and the game ends when a respawn
     * finds it below zero.
     */
    public static int lifeCount;
    public static int score;
    /**
     * Respawn point that startPlay records from the player, together with savedDir. run replays it
     * as a pixel offset through resetScrollTo.
     */
    public static int savedX;
    public static int savedY;
    public static byte savedDir;
    /**
     * Wrapped dialog text, shown two lines at a time. dialogLine is the index of the upper visible
     * line and moves by two.
     */
    public String[] dialogLines;
    public int dialogLine;

    public boolean spawnerActive;
    /**
     * Pair created by spawnSprite for type 7. Every 256 frames, run launches spawnerA across the
     * screen, sometimes followed by spawnerB.
     */
    public Sprite spawnerA;
    public Sprite spawnerB;

    public static int hitCount;
    public static long lastTrapTime;
    /**
     * Milliseconds a triggered type 9 trap waits before checkSpikeHit may set it back to state 1.
     */
    public static int trapDelay = 3000;
    public static boolean trapsAllowed;
    public static int levelId;

    public static boolean spareFlag;
    public static boolean screenShake;

    /**
     * Vertical offsets applied to the map and sprites. After bobIndex is set to 0, run advances it
     * one entry per frame until it rests on the last entry, 0, which gives a short jolt.
     */
    public static int[] bobOffsets = {5, 10, 5, 0, -5, 0};
    public static int bobIndex;
    /**
     * Per-frame draw offset for the map and sprites. While screenShake is on in play, each axis
     * gets a random 0 to -4 pixels, and the vertical one also gets the current bob offset.
     */
    public int shakeX;
    public int shakeY;

    public static boolean bossActive;
    public static int bossSpawnX;
    public static int bossSpawnY;

    public static int spareInt1;
    public static int spareInt2;
    /**
     * Boss hit points. Each hit in checkHits removes one; at 2 the aim marker appears, and at 0
     * the boss is deactivated.
     */
    public static int bossHp = 3;
    public static boolean bossHitThisFrame;
    /**
     * World position of the aim marker. It starts at the player's position on the hit that leaves
     * the boss at 2. While aimFollowing is set, run moves it toward the player.
     */
    public static int aimX;
    public static int aimY;
    public static boolean aimFollowing;

    /**
     * Wrapped text for the level intro (introLines) and for the help, about, prompt and credits
     * screens (pageLines). introPage and pageIndex hold the index of the first line shown.
     */
    public String[] introLines;
    public String[] pageLines;
    public int introPage;

    public int pageIndex;
    /**
     * Number of selectable levels, from 1 to 5. It is kept in byte 0 of the save record.
     */
    public int maxLevelUnlocked = 1;

    /**
     * Score shown by the level tally, counted up by one per frame until it reaches score. The main
     * menu also uses it to count presses of the star key.
     */
    public int displayedScore;
    public static boolean bossDefeated;
    /**
     * Y position of the first credits line. It moves up one pixel per victory frame.
     */
    public static int creditsY;
    public static boolean soundOn;
    public static boolean vibrationOn = true;
    /**
     * Sound and vibration settings as they were when the settings screen opened. Cancelling the
     * screen restores them.
     */
    public static boolean soundOnBackup;
    public static boolean vibrationBackup;

    public static boolean vibrationAvailable;
    public int optionIndex;
    /**
     * Main-menu intro animation. logoX slides the title in from the right edge, then logoY raises
     * the menu bar from the bottom. handleKey ignores menu keys until logoY is at least 50 pixels
     * above the bottom.
     */
    public int logoX;
    public int logoY;
    /**
     * Frame of the shine strip uiImages[4]. It advances every other frame until it reaches 8.
     */
    public int logoShine;
    /**
     * Subfolder under /sd/ from which loadScript reads scripts.
     */
    public static String scriptFolder;
    /**
     * True when the application property read in the constructor exists. Without it, main-menu
     * navigation skips item 1, the entry that calls gotoURL.
     */
    public static boolean hasUrl;

    /**
     * Save record layout: byte 0 holds maxLevelUnlocked and bytes 1 to 5 hold the best score of
     * each level.
     */
    public byte[] saveData;
    /**
     * Set when the main-menu selection changes. paint then shows uiImages[6] for about two frames
     * instead of the item text.
     */
    public boolean menuMoved;
    /**
     * Chooses which half of talkImage a boss dialog shows and on which side. It comes from the
     * third field of an 'H' script line.
     */
    public boolean talkLeft;

    /**
     * Best score per level, at index levelId - 1. The level select screen turns scores of 60, 85
     * and 100 into up to three marks.
     */
    public int[] levelScores;
    /**
     * Level 4 particles. Each particle has a position and an index into particleSizes, whose pixel
     * sizes are 2, 2 and 3.
     */
    public int[] particleX;
    public int[] particleY;
    public int[] particleSizeIndex;
    public int[] particleSizes;

    /**
     * Horizontal drift for level 4 particles. windSpeed moves one unit toward windTarget every
     * four frames, and windTarget is rolled as either 0 or a value from -9 to 9.
     */
    public int windTarget;
    /**
     * X position of the sliding sound switch on the settings screen. paint moves it 16 pixels per
     * frame toward the on or off position.
     */
    public int soundSwitchX;
    public int windSpeed;

    /**
     * Sets up the canvas and audio, reads or creates the save record, and shows the logo. The
     * frame thread starts only after state and frameDelay are set, so its first frame already sees
     * the logo state.
     */
    public Game() {
        saveData = new byte[6];
        levelScores = new int[5];
        particleX = new int[20];
        particleY = new int[20];
        particleSizeIndex = new int[20];
        particleSizes = new int[]{2, 2, 3};
        soundSwitchX = 0;
        setFullScreenMode(true);

        scriptFolder = "sp/";

        hasUrl = DOGMIDlet.instance.getAppProperty("URL_ECAP_GMG") != null;
        music = new SoundPlayer();
        screenW = getWidth();
        screenH = getHeight();

        // Forces the layout height on two screen sizes: a 176-wide screen under 208 high is
        // treated as 208 high, and a 220-high screen as 224. Every layout uses screenH from here
        // on.
        if (screenW == 176 && screenH < 208) {
            screenH = 208;
        } else if (screenH == 220) {
            screenH = 224;
        }

        // The title starts just past the right edge and the menu bar just below the bottom, so the
        // main menu can animate both in.
        logoX = screenW;
        logoY = screenH;

        try {
            // The save data lives in record 1. If the store has no records, one is added with
            // level 1 unlocked and zero scores, so saveProgress has record 1 to overwrite. Any
            // store error is ignored and the defaults stay.
            RecordStore store = RecordStore.openRecordStore("DOG", true);

            if (store.getNumRecords() > 0) {
                saveData = store.getRecord(1);
                // Bytes are signed, so stored scores come back in the range -128 to 127. Scores up
                // to 100 survive the round trip.
                maxLevelUnlocked = saveData[0];

                for (int i = 0; i < 5; ++i) {
                    levelScores[i] = saveData[i + 1];
                }
            } else {
                saveData[0] = (byte) maxLevelUnlocked;

                for (int i = 0; i < 5; ++i) {
                    levelScores[i] = 0;
                }

                store.addRecord(saveData, 0, saveData.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        logoImage = loadImage("/logo.png");
        state = 100;
        frameDelay = 70;
        // From here on, input handling and painting are driven by run.
        new Thread(this).start();
    }

    /**
     * Enters the main menu. It frees the logo, resets the script queue and queues 0.sd, whose
     * lines then run one per frame. It also prepares the menu music, loads /0.png to /9.png and
     * any shared UI images that are missing, and preloads the level select images. The music
     * starts looping only when sound is on.
     */
    public final void loadMenu() {
        logoImage = null;
        System.gc();
        menuIndex = 0;
        initScriptLines();
        loadScript("0.sd");
        music.play("/sound/m.mid", 0);
        uiImages = new Image[10];

        for (int i = 0; i < 10; ++i) {
            uiImages[i] = loadImage("/" + i + ".png");
        }

        if (buttonImage == null) {
            buttonImage = loadImage("/ui/ox.png");
        }

        if (loadingImage == null) {
            loadingImage = loadImage("/ui/load.png");
        }

        if (helpImage == null) {
            helpImage = loadImage("/ui/help.png");
        }

        if (soundImage == null) {
            soundImage = loadImage("/ui/sound.png");
        }

        if (pointImage == null) {
            pointImage = loadImage("/ui/point.png");
        }

        chImage = loadImage("/intro/ch.png");
        introPointImage = loadImage("/intro/point.png");
        introArrowImage = loadImage("/intro/arrow.png");
        state = 101;

        if (soundOn) {
            music.start(true);
        }
    }

    /**
     * Switches to the victory screen. It resets frameTick so paint replays the opening fade, and
     * queues vic.sd through DOGMIDlet.game because this method is static. Credits start at the
     * bottom edge.
     */
    public static void loadVictory() {
        frameTick = 0;
        pictureImage = loadImage("/intro/vic.png");
        DOGMIDlet.game.loadScript("vic.sd");
        creditsY = screenH;
        music.rewind();
        state = 103;
    }

    /**
     * Frame loop. Each frame handles at most one input event, runs one script line, advances the
     * counters, runs the logic for play or the logo, and then paints synchronously through
     * repaintNow.
     */
    public void run() {
        while (state != -1) {
            long startTime = System.currentTimeMillis();

            // A pending press takes priority. A pending release waits for a frame with no press.
            if (keyPending) {
                this.handleKey(lastKeyCode);
                keyPending = false;
            } else if (releasePending) {
                this.handleKeyRelease();
            }

            this.processScript();

            // Pausing in state 18 freezes frameTick, so play animations and the periodic events
            // resume where they stopped.
            if (state != 18) {
                ++frameTick;
            }

            ++animTick;
            switch (state) {
                case 11:
                    if (respawnPending) {
                        if (lifeCount < 0) {
                            if (soundOn) {
                                music.release();
                                music.play("/sound/o.mid", 0);
                                music.start(false);
                            }

                            // Game over still keeps the best score for the level and saves it.
                            if (levelScores[levelId - 1] < score) {
                                levelScores[levelId - 1] = score;
                            }

                            saveProgress();
                            animTick = 0;
                            // Level data and play images are dropped before the game-over image is
                            // loaded. State 102 then shows that image.
                            releaseLevel();
                            releaseImages();
                            overImage = loadImage("/ui/over.png");
                            state = 102;
                            break;
                        }

                        // After a respawn, level 4 scatters its particles across the whole screen
                        // again.
                        if (levelId == 4) {
                            for (int i = 0; i < 20; ++i) {
                                particleX[i] = randomRange(0, screenW);
                                particleY[i] = randomRange(0, screenH);
                                particleSizeIndex[i] = randomRange(0, 3);
                                windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                            }
                        }

                        // Zeroing the player and replaying savedX and savedY through resetScrollTo
                        // restores both camera and player. redrawMap makes the buffered map
                        // rebuild for the new camera.
                        playerSprite.x = 0;
                        playerSprite.y = 0;
                        resetScrollTo(savedX, savedY, false);
                        playerSprite.dir = savedDir;
                        playerSprite.active = true;
                        playerSprite.setState((byte) 0);
                        respawnPending = false;
                        redrawMap = true;
                    }

                    // After stepSprite resets bobIndex to 0, this walks it up to the last offset,
                    // one entry per frame.
                    if (bobIndex < bobOffsets.length - 1) {
                        ++bobIndex;
                    }

                    if (bossActive && bossHp == 2 && aimFollowing) {
                        // the aim marker drifts towards the player's centre
                        int playerCenterX = playerSprite.x + playerSprite.width / 2;
                        int playerCenterY = playerSprite.y + playerSprite.height / 2;
                        // The aim image is drawn as two copies side by side, the second at aimX +
                        // width - 1, so the pair's centre is about aimX + width. Each frame of the
                        // strip is a third of the image height, so its vertical centre is at
                        // height / 6.
                        int aimCenterX = aimX + aimImage.getWidth();
                        int aimCenterY = aimY + aimImage.getHeight() / 6;
                        // Each axis moves 4 pixels per frame until the gap is 3 or less. For
                        // example, a player centre at 100 and an aim centre at 90 move the aim to
                        // 94, then 98, and it stops with a gap of 2.
                        if (playerCenterX - aimCenterX > 3 || playerCenterX - aimCenterX < -3) {
                            aimX += playerCenterX > aimCenterX ? 4 : -4;
                        }

                        if (playerCenterY - aimCenterY > 3 || playerCenterY - aimCenterY < -3) {
                            aimY += playerCenterY > aimCenterY ? 4 : -4;
                        }
                    }

                    // Every 256 frames, if both spawners are idle, spawnerA starts with a random
                    // even direction of 0, 2, 4 or 6. Below 4 it starts 30 pixels past the right
                    // edge, otherwise 30 pixels before the left edge; subtracting scrollX turns
                    // either into world x.
                    if ((frameTick & 255) == 0 && spawnerActive && !spawnerA.active && !spawnerB.active) {
                        spawnerA.active = true;
                        byte dir = (byte) ((random.nextInt() & 3) << 1);
                        spawnerA.setState(dir);
                        spawnerA.x = (dir < 4 ? screenW + 30 : -30) - scrollX;
                        // Y is a random offset of 0 to 127 (0 to 63 on screens 140 high or less)
                        // plus 30, converted to world y. variant comes from nextInt() % 3, so it
                        // ranges from -2 to 2.
                        spawnerA.y = (random.nextInt() >>> 1 & (screenH > 140 ? 127 : 63)) + 30 - scrollY;
                        spawnerA.variant = random.nextInt() % 3;
                        // Directions 2 and 6 also launch spawnerB, in state 0 or 4 (dir & 4). It
                        // sits 20 pixels higher, with x 15 less than spawnerA's for directions
                        // below 4 and 15 more otherwise.
                        if ((dir & 3) > 1) {
                            spawnerB.active = true;
                            spawnerB.setState((byte) (dir & 4));
                            spawnerB.x = spawnerA.x - (dir < 4 ? 15 : -15);
                            spawnerB.y = spawnerA.y - 20;
                            spawnerB.variant = spawnerA.variant;
                        }
                    }

                    // On level 4 the particles drift every frame, and windTarget is rolled again
                    // every 64 frames.
                    if (levelId == 4) {
                        this.updateParticles();
                        if ((frameTick & 63) == 0) {
                            windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                        }
                    }

                    ++playTicks;
                    break;
                case 100:
                    // The logo stays for just over 30 frames, about two seconds at 70 ms per
                    // frame. Then the sound prompt script and the button image are loaded.
                    if (frameTick > 30) {
                        scriptLines = new Vector();
                        this.loadScript("sound.sd");
                        buttonImage = loadImage("/ui/ox.png");
                        state = 96;
                    }

                    this.repaint();
                    break;
                default:
                    break;
            }

            // Waits for paint to finish. During play, paint also advances the sprites, so this
            // call is what moves the game each frame.
            this.repaintNow();

            try {
                // Sleeps for the rest of the frame. When a frame overruns, the negative time makes
                // Thread.sleep throw; the exception is ignored and the next frame starts at once.
                Thread.sleep(frameDelay - (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
            }
        }

    }

    /**
     * Called when the canvas is hidden. Outside the logo, sound prompt and intro screens it
     * rewinds music that is playing, and during play it opens the pause menu.
     */
    public void hideNotify() {
        if (state != 96 && state != 100 && state != 109) {
            if (music != null && music.player.getState() == Player.STARTED) {
                music.rewind();
            }

            if (state == 11) {
                this.openPauseMenu();
            }
        }

        // If the canvas is hidden during the first 50 frames of the tally, the tally jumps to
        // frame 56. That skips the cloud and black phases and goes straight to the score count.
        if (state == 111 && frameTick < 50) {
            frameTick = 56;
        }

    }

    public void showNotify() {
        // When the canvas is shown again with sound on, music resumes only in states 101, 110 and
        // 14, and in help or about when they return to the main menu.
        if (soundOn && (state == 101 || state == 110 || state == 105 && returnState == 101 || state == 106 && returnState == 101 || state == 110 || state == 14) && music != null) {
            music.start(true);
        }

    }

    /**
     * Shows the loading screen and creates the four fixed sprites that startLevel puts in slots 0
     * to 3. It then loads each play HUD image that is still null, so after releaseImages a later
     * call reloads them.
     */
    public final void loadUiImages() {
        this.enterLoading();
        System.gc();
        playerSprite = new Sprite(0, 0, 0);
        companionSprite = new Sprite(9, 3, 1);
        helperSprite = new Sprite(11, 3, 2);
        effectSprite = new Sprite(16, 3, 3);
        if (headImage == null) {
            headImage = loadImage("/ui/head.png");
        }

        if (spaceImage == null) {
            spaceImage = loadImage("/ui/space.png");
        }

        if (numberImage == null) {
            numberImage = loadImage("/ui/rnum.png");
        }

        if (yNumImage == null) {
            yNumImage = loadImage("/ui/ynum.png");
        }

        if (rectImage == null) {
            rectImage = loadImage("/ui/rect.png");
        }

        if (arrowImage == null) {
            arrowImage = loadImage("/ui/arrow.png");
        }

        if (bgImage == null) {
            bgImage = loadImage("/ui/bg.png");
            bg0Image = loadImage("/ui/bg0.png");
        }

        if (iconImages == null) {
            iconImages = new Image[5];

            for (int i = 0; i < 5; ++i) {
                iconImages[i] = loadImage("/ui/i" + (i + 1) + ".png");
            }
        }

        if (menuImage == null) {
            menuImage = loadImage("/ui/ma.png");
        }

        if (shadowImage == null) {
            shadowImage = loadImage("/spr/shadow.png");
        }

    }

    /**
     * Returns the image for a path and keeps it until releaseLevel. Lookup compares the stored
     * keys one by one. On a miss the key is stored first and a null load is tried once more. If
     * both loads fail, the slot still counts, so later requests for that path return null without
     * loading again.
     */
    public static Image getCachedImage(String s) {
        int cacheIndex = -1;

        for (int i = 0; i < cachedImageCount; ++i) {
            if (s.compareTo(cachedImageKeys[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }

        if (cacheIndex == -1) {
            cachedImageKeys[cachedImageCount] = s;

            try {
                cachedImages[cachedImageCount] = loadImage(s);
                if (cachedImages[cachedImageCount] == null) {
                    cachedImages[cachedImageCount] = loadImage(s);
                }
            } catch (Exception e) {
            }

            ++cachedImageCount;
            return cachedImages[cachedImageCount - 1];
        } else {
            return cachedImages[cacheIndex];
        }
    }

    /**
     * Returns the parsed sprite set for a name, building a SpriteSet from loadCompressed bytes on
     * the first request. A failed load returns null and is not cached, so the next request tries
     * again.
     */
    public static SpriteSet getCachedFile(String s) {
        for (int i = 0; i < cachedFileCount; ++i) {
            if (s.compareTo(cachedFileNames[i]) == 0) {
                return cachedFiles[i];
            }
        }

        byte[] bytes;
        if ((bytes = loadCompressed(s)) != null) {
            cachedFileNames[cachedFileCount] = s;
            cachedFiles[cachedFileCount] = new SpriteSet(bytes);
            ++cachedFileCount;
            return cachedFiles[cachedFileCount - 1];
        } else {
            return null;
        }
    }

    /**
     * Returns the next signed byte of mapData and advances the shared cursor. Callers mask with
     * 255 where they need an unsigned value.
     */
    public final byte readByte() {
        byte value = mapData[mapReadPos];
        ++mapReadPos;
        return value;
    }

    /**
     * Drops everything tied to the current level: sprites past the four fixed slots, both caches
     * (new key and image arrays, zeroed counts), the boss and aim images, and the map data, buffer
     * and tileset. It then requests garbage collection.
     */
    public final void releaseLevel() {
        for (int i = 4; i < spriteCount; ++i) {
            sprites[i] = null;
        }

        cachedImageKeys = null;
        cachedImages = null;
        cachedImageKeys = new String[imageCacheSize];
        cachedImages = new Image[imageCacheSize];
        cachedImageCount = 0;
        cachedFileNames = null;
        cachedFileNames = new String[20];
        cachedFileCount = 0;
        bossBgImage = null;
        aimImage = null;
        mapData = null;
        mapBuffer = null;
        mapImage = null;
        System.gc();
    }

    /**
     * Builds a level from a compressed map file and a tileset image. The map is read strictly in
     * this order from the shared cursor: width and height bytes; a lower and an upper byte per
     * cell, row by row; lower transforms; upper transforms; labels; item cells; spawn cells.
     * loadPhase stays at 4 during the build and is set to 3 at the end so the script continues.
     */
    public final boolean startLevel(String map, String tileset) {
        // The second character of the map name selects /sound/<char>.mid, so the name needs at
        // least two characters.
        music.play("/sound/" + map.substring(1, 2) + ".mid", 0);
        loadPhase = 4;
        this.releaseLevel();
        spriteCount = 4;
        score = 0;
        spawnerActive = false;
        trapsAllowed = true;
        mapLabels = null;
        bossActive = false;
        bossDefeated = false;
        // With bobIndex on the last entry there is no bob offset until something resets it to 0.
        bobIndex = bobOffsets.length - 1;
        bossHp = 3;
        screenShake = false;
        sprites[0] = playerSprite;
        sprites[1] = companionSprite;
        sprites[2] = helperSprite;
        sprites[3] = effectSprite;

        playerSprite.reset();
        mapReadPos = 0;
        mapData = loadCompressed("/map" + map);
        mapWidth = readByte() & 255;
        mapHeight = readByte() & 255;
        tileW = 16;
        tileH = 16;
        lowerTiles = new byte[mapWidth][mapHeight];
        upperTiles = new byte[mapWidth][mapHeight];
        tileTransforms = new byte[mapWidth][mapHeight];

        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                // Cells are stored as a lower byte followed by an upper byte. The sign is dropped
                // here, but isWalkable reads the raw bytes, where a negative value blocks the
                // cell.
                lowerTiles[x][y] = (byte) Math.abs(mapData[mapReadPos]);
                ++mapReadPos;
                upperTiles[x][y] = (byte) Math.abs(mapData[mapReadPos]);
                ++mapReadPos;
            }
        }

        // transforms of the lower layer
        int count = readByte() & 255;
        // Each entry is a two-byte cell index (row × mapWidth + column) followed by a value added
        // to that cell's low bits. For example, index 43 on a 20-wide map is column 3, row 2.
        for (int i = 0; i < count; ++i) {
            int idx = readByte() << 8 | readByte() & 255;
            int px = idx % mapWidth;
            int py = idx / mapWidth;
            byte value = readByte();
            tileTransforms[px][py] += value;
        }

        // transforms of the upper layer, kept in the higher bits
        count = readByte() & 255;
        // Same layout as the lower list. The value is shifted left by 3, so drawing code reads it
        // back with >> 3, while the lower layer uses & 7.
        for (int i = 0; i < count; ++i) {
            int idx = readByte() << 8 | readByte() & 255;
            int px = idx % mapWidth;
            int py = idx / mapWidth;
            byte value = readByte();
            tileTransforms[px][py] += value << 3;
        }

        // Each label is a two-byte cell code, a length byte, and that many bytes of text, turned
        // into a String with the default encoding. walk queues the script named by the label when
        // the player enters that cell.
        byte labelCount = readByte();
        mapLabels = new String[labelCount];
        mapLabelCodes = new int[labelCount];

        for (int i = 0; i < labelCount; ++i) {
            int code = readByte() << 8 | readByte() & 255;
            byte len = readByte();
            mapLabelCodes[i] = code;
            String label = new String(mapData, mapReadPos, len);
            mapReadPos += len;
            mapLabels[i] = label;
        }

        byte itemCount;
        // The item list holds cell indices only. What is stored is the lower tile value at each
        // cell, so every cell with that tile value counts as an item.
        mapItemTypes = new int[itemCount = readByte()];

        for (int i = 0; i < itemCount; ++i) {
            int idx = readByte() << 8 | readByte() & 255;
            mapItemTypes[i] = lowerTiles[idx % mapWidth][idx / mapWidth];
        }

        // Each spawn cell adds a sprite of kind 6 and type 2 on that tile.
        byte spawnCount = readByte();
        for (int i = 0; i < spawnCount; ++i) {
            int idx = readByte() << 8 | readByte() & 255;
            spawnSprite(6, 2, idx % mapWidth, idx / mapWidth);
        }

        try {
            mapImage = Image.createImage("/map" + tileset);
        } catch (Exception e) {
        }

        // Cuts the tileset into 16-pixel tiles. xs and ys give the source corner of tile value v
        // at index v - 1; for example, with 8 columns, value 10 is index 9, column 1, row 1,
        // source (16, 16).
        int columns = mapImage.getWidth() >> 4;
        int rows = mapImage.getHeight() >> 4;
        tilesetCols = columns;
        int tileCount = columns * rows;
        xs = new int[tileCount];
        ys = new int[tileCount];

        for (int py = 0; py < rows; ++py) {
            for (int px = 0; px < columns; ++px) {
                xs[py * columns + px] = px << 4;
                ys[py * columns + px] = py << 4;
            }
        }

        // One tile more than fits on screen in each direction, so a view scrolled by part of a
        // tile is covered. For example, 176 by 208 gives 12 by 14.
        viewCols = (screenW >> 4) + 1;
        viewRows = (screenH >> 4) + 1;
        // With highMemory set, the map is drawn into an offscreen buffer one tile larger again in
        // each direction, and updateMapBuffer refreshes it incrementally. Without it, paint draws
        // every visible tile each frame.
        if (highMemory) {
            mapBuffer = Image.createImage((viewCols + 1) << 4, (viewRows - scrollRows + 1) << 4);
            mapGraphics = mapBuffer.getGraphics();
            mapGraphics.setColor(0);
            redrawMap = true;
            tilesetCols = mapImage.getWidth() >> 4;
        }

        loadPhase = 3;
        return true;
    }

    /**
     * Returns the first slot whose code matches and whose label is still present, or -1 if there
     * is none. walk nulls labels once they fire.
     */
    public final int findLabelIndex(int code) {
        for (int i = 0; i < mapLabelCodes.length; ++i) {
            if (code == mapLabelCodes[i] && mapLabels[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats codes 6, 5 and the 5 key as confirm, compared by absolute value.
     */
    public static boolean isConfirmKey(int key) {
        int abs = Math.abs(key);
        return abs == 6 || abs == KEY_NUM5 || abs == 5;
    }

    /**
     * Only queues the key; run handles it on its next frame. Presses during play are dropped while
     * input is locked.
     */
    public void keyPressed(int key) {
        if (!inputLocked || state != 11) {
            key = Math.abs(key);
            lastKeyCode = key;
            keyPending = true;
        }
    }

    /**
     * Applies one key press to the current screen. A case may change state, queue the script that
     * supplies the next screen's text or menu items, and set returnState for screens shared by the
     * main and pause menus. Afterwards it requests a repaint unless the game is quitting.
     */
    public final void handleKey(int key) {
        switch (state) {
            case 11:
                switch (key) {
                    // In play, direction keys only set held flags. steerPlayer turns them into
                    // movement, and handleKeyRelease clears them.
                    case 1:
                    case KEY_NUM2:
                        upHeld = true;
                        break;
                    case 2:
                    case KEY_NUM8:
                        downHeld = true;
                        break;
                    case 3:
                    case KEY_NUM4:
                        leftHeld = true;
                        break;
                    case 4:
                    case KEY_NUM6:
                        rightHeld = true;
                        break;
                    // The attack key starts state 3 only from mode 0. The release then decides
                    // between a long and a short attack.
                    case 5:
                    case KEY_NUM5:
                        if (playerSprite.mode == 0) {
                            playerSprite.setState((byte) 3);
                            firePressTime = System.currentTimeMillis();
                        }
                        break;
                    case 6:
                        this.openPauseMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // Each confirm moves to the next pair of wrapped lines. After the last pair the
                // dialog closes, and loadPhase 3 lets the held script continue.
                if (isConfirmKey(key) || key == 7) {
                    if (dialogLine < dialogLines.length - 2) {
                        dialogLine += 2;
                    } else {
                        dialogLines = null;
                        loadPhase = 3;
                        state = 11;
                        this.repaintNow();
                    }
                }
                break;
            case 18:
                // Pause-menu selection wraps around at both ends.
                if (key == 1 || key == KEY_NUM2) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                }

                if (key == 2 || key == KEY_NUM8) {
                    ++menuIndex;
                    if (menuIndex > menuItems.length - 1) {
                        menuIndex = 0;
                    }
                }

                if (key == 7) {
                    state = 11;
                    if (soundOn) {
                        music.start(true);
                    }
                }

                if (isConfirmKey(key)) {
                    switch (menuIndex) {
                        case 0:
                            state = 11;
                            if (soundOn) {
                                music.start(true);
                            }
                            break;
                        case 1:
                            optionIndex = 0;
                            loadScript("set.sd");
                            soundOnBackup = soundOn;
                            vibrationBackup = vibrationOn;
                            state = 104;
                            // Sets the sound switch at its resting position so it does not slide
                            // on entry. When sound is on it is centred; when off it is shifted
                            // left by half the screen plus half the switch width.
                            soundSwitchX = soundOn ? (screenW - soundImage.getWidth() / 2) / 2 : (screenW - soundImage.getWidth() / 2) / 2 - screenW / 2 - soundImage.getWidth() / 2;
                            returnState = 18;
                            break;
                        case 2:
                            this.loadScript("help.sd");
                            state = 105;
                            returnState = 18;
                            pageIndex = 0;
                            break;
                        case 3:
                            this.loadScript("about.sd");
                            state = 106;
                            returnState = 18;
                            pageIndex = 0;
                            break;
                        case 4:
                            music.rewind();
                            this.loadScript("exit.sd");
                            state = 107;
                            returnState = 18;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 96:
                // The sound prompt answer sets soundOn: code 7 turns it off and code 6 turns it
                // on. Either answer goes on to the main menu.
                if (key == 7) {
                    soundOn = false;
                    this.loadMenu();
                }

                if (key == 6) {
                    soundOn = true;
                    this.loadMenu();
                }
                break;
            case 101:
                // The main menu ignores keys until its bar has risen to 50 pixels above the
                // bottom.
                if (logoY <= screenH - 50) {
                    switch (key) {
                        case 1:
                        case 3:
                        case KEY_NUM2:
                        case KEY_NUM4:
                            menuMoved = true;
                            animTick = 0;
                            --menuIndex;
                            // When hasUrl is false, item 1 is skipped in both directions. For
                            // example, moving up from 2 lands on 0.
                            if (!hasUrl && menuIndex == 1) {
                                --menuIndex;
                            }

                            if (menuIndex < 0) {
                                menuIndex = menuItems.length - 1;
                            }
                            break;
                        case 2:
                        case 4:
                        case KEY_NUM6:
                        case KEY_NUM8:
                            menuMoved = true;
                            animTick = 0;
                            ++menuIndex;
                            if (!hasUrl && menuIndex == 1) {
                                ++menuIndex;
                            }

                            if (menuIndex > menuItems.length - 1) {
                                menuIndex = 0;
                            }
                            break;
                        // Each star press counts up displayedScore. From the fifth press on, all
                        // five levels become selectable.
                        case KEY_STAR:
                            ++displayedScore;
                            if (displayedScore >= 5) {
                                maxLevelUnlocked = 5;
                            }
                            break;
                        default:
                            break;
                    }

                    if (isConfirmKey(key)) {
                        switch (menuIndex) {
                            case 0:
                                // Starting a game frees the menu images and opens level select
                                // with two extra lives.
                                uiImages = null;
                                System.gc();
                                state = 110;
                                lifeCount = 2;
                                break;
                            case 1:
                                DOGMIDlet.instance.gotoURL(DOGMIDlet.instance.url);
                                break;
                            case 2:
                                optionIndex = 0;
                                this.loadScript("set.sd");
                                soundOnBackup = soundOn;
                                vibrationBackup = vibrationOn;
                                state = 104;
                                soundSwitchX = soundOn ? (screenW - soundImage.getWidth() / 2) / 2 : (screenW - soundImage.getWidth() / 2) / 2 - screenW / 2 - soundImage.getWidth() / 2;
                                returnState = 101;
                                break;
                            case 3:
                                this.loadScript("help.sd");
                                state = 105;
                                returnState = 101;
                                pageIndex = 0;
                                break;
                            case 4:
                                this.loadScript("about.sd");
                                state = 106;
                                returnState = 101;
                                pageIndex = 0;
                                break;
                            case 5:
                                music.rewind();
                                this.loadScript("exit.sd");
                                state = 107;
                                returnState = 101;
                                // Returns at once, so the repaint at the end of handleKey is
                                // skipped.
                                return;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 102:
                if (isConfirmKey(key)) {
                    // From game over, music is rewound only if it is playing, and then play exits
                    // to the main menu.
                    if (music != null && music.player.getState() == Player.STARTED) {
                        music.rewind();
                    }

                    this.exitToMenu();
                }
                break;
            case 103:
                if (isConfirmKey(key)) {
                    music.rewind();
                    pictureImage = null;
                    pageLines = null;
                    // Victory counts as finishing level 5, whose best score is kept in slot 4.
                    if (levelScores[4] < score) {
                        levelScores[4] = score;
                    }

                    this.saveProgress();
                    this.exitToMenu();
                }
                break;
            case 104:
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        optionIndex = 0;
                        break;
                    case 2:
                    case KEY_NUM8:
                        // The second option can be chosen only when vibrationAvailable is set.
                        if (vibrationAvailable) {
                            optionIndex = 1;
                        }
                        break;
                    case 3:
                    case 4:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        if (optionIndex == 0) {
                            soundOn = !soundOn;
                        } else if (optionIndex == 1) {
                            vibrationOn = !vibrationOn;
                        }
                        break;
                    // Code 6 keeps the new settings and queues the script of the screen being
                    // returned to: 0.sd for the main menu, 00.sd for pause. When returning to the
                    // main menu, music also follows the new sound setting at once.
                    case 6:
                        if (returnState == 101) {
                            this.loadScript("0.sd");
                            if (soundOn && music.player.getState() != Player.STARTED) {
                                music.start(true);
                            } else if (!soundOn) {
                                music.rewind();
                            }
                        } else {
                            this.loadScript("00.sd");
                        }
                        state = returnState;
                        break;
                    // Code 7 queues the same scripts but restores the values saved on entry.
                    case 7:
                        if (returnState == 101) {
                            this.loadScript("0.sd");
                        } else {
                            this.loadScript("00.sd");
                        }

                        soundOn = soundOnBackup;
                        vibrationOn = vibrationBackup;
                        state = returnState;
                        break;
                    default:
                        break;
                }
                break;
            case 105:
            case 106:
                // Page size is (screenH - 80) / 20 - 1, which is 5 for a 208-high screen. Paging
                // down reverts when it would pass the end, so with 12 lines the start goes 0, 5,
                // 10 and then stays at 10.
                int linesPerPage = (screenH - 80) / 20 - 1;
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        pageIndex -= linesPerPage;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        pageIndex += linesPerPage;
                        if (pageIndex >= pageLines.length) {
                            pageIndex -= linesPerPage;
                        }
                        break;
                    case 7:
                        pageLines = null;
                        state = returnState;
                        break;
                    default:
                        break;
                }
                break;
            case 107:
                // The exit prompt depends on where it came from. From the main menu, code 7 goes
                // back and code 6 quits by setting state -1. From pause, code 7 reopens pause and
                // code 6 exits to the main menu.
                if (returnState == 101) {
                    if (key == 7) {
                        this.loadMenu();
                    }

                    if (key == 6) {
                        state = -1;
                        DOGMIDlet.exit();
                    }
                } else {
                    if (key == 7) {
                        this.openPauseMenu();
                    }

                    if (key == 6) {
                        this.exitToMenu();
                    }
                }
                break;
            case 109:
                // The intro page size subtracts the picture height: (screenH - picture height -
                // 10) / 20 - 1.
                int linesPerIntroPage = (screenH - pictureImage.getHeight() - 10) / 20 - 1;
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        introPage -= linesPerIntroPage;
                        if (introPage < 0) {
                            introPage = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        introPage += linesPerIntroPage;
                        if (introPage >= introLines.length) {
                            introPage -= linesPerIntroPage;
                        }
                        break;
                    default:
                        break;
                }

                // Confirm leaves the intro. It frees the picture and text, shows loading, and
                // queues the level script, for example 2.sd when menuIndex is 1.
                if (isConfirmKey(key)) {
                    pictureImage = null;
                    introLines = null;
                    this.loadUiImages();
                    this.loadScript("" + (menuIndex + 1) + ".sd");
                }
                break;
            case 110:
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        if (menuIndex > 0) {
                            --menuIndex;
                            animTick = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        // Selection stops at the highest unlocked level and does not wrap.
                        if (menuIndex < maxLevelUnlocked - 1) {
                            ++menuIndex;
                            animTick = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Confirm frees the level select images, loads the intro picture for level n =
                // menuIndex + 1, and queues i<n>.sd.
                if (isConfirmKey(key)) {
                    music.release();
                    chImage = null;
                    introPointImage = null;
                    introArrowImage = null;
                    System.gc();
                    state = 109;
                    introPage = 0;
                    pictureImage = loadImage("/intro/" + (menuIndex + 1) + ".png");
                    this.loadScript("i" + (menuIndex + 1) + ".sd");
                } else if (key == 7) {
                    music.release();
                    this.loadMenu();
                    System.gc();
                }
                break;
            case 111:
                if (isConfirmKey(key)) {
                    // Confirm leaves only once the tally shows the real score. A press while it is
                    // still counting jumps it to the end instead.
                    if (displayedScore == score) {
                        music.release();
                        music.play("/sound/m.mid", 0);
                        if (soundOn) {
                            music.start(true);
                        }

                        // State 13 with loadLineCount at 0 shows the loading text without a bar
                        // while the select images reload.
                        loadLineCount = 0;
                        state = 13;
                        this.repaint();
                        mcImage = null;
                        mc2Image = null;
                        mcNumImage = null;
                        System.gc();
                        // Finishing level n unlocks level n + 1 and keeps the higher score.
                        // Setting menuIndex to levelId preselects the next level, because
                        // menuIndex is zero-based.
                        if (maxLevelUnlocked < levelId + 1) {
                            maxLevelUnlocked = levelId + 1;
                        }

                        if (levelScores[levelId - 1] < score) {
                            levelScores[levelId - 1] = score;
                        }

                        this.saveProgress();
                        chImage = loadImage("/intro/ch.png");
                        introPointImage = loadImage("/intro/point.png");
                        introArrowImage = loadImage("/intro/arrow.png");
                        state = 110;
                        menuIndex = levelId;
                    } else {
                        // skip the counting animation
                        displayedScore = score;
                    }
                }
                break;
            default:
                break;
        }

        if (state != -1) {
            this.repaint();
        }

    }

    /**
     * Queues a release for run to handle. Releases are ignored while input is locked.
     */
    public void keyReleased(int key) {
        if (!inputLocked) {
            key = Math.abs(key);
            lastReleasedKey = key;
            releasePending = true;
        }
    }

    /**
     * Ends the held action. In mode 1 with a timer at or below zero it returns early, leaving
     * releasePending and the held flags set, so run tries again on a later frame. A charge held
     * over 500 ms becomes state 4 and launches the companion from the player's position and
     * facing. A shorter one becomes state 2 and resets frameTick to 1.
     */
    public final void handleKeyRelease() {
        if (playerSprite != null) {
            if (playerSprite.mode == 1) {
                if (playerSprite.timer <= 0L) {
                    return;
                }

                playerSprite.setState((byte) 0);
                releasePending = false;
            }

            if (playerSprite.mode == 3) {
                if (System.currentTimeMillis() - firePressTime > 500L) {
                    playerSprite.setState((byte) 4);
                    companionSprite.active = true;
                    companionSprite.dir = playerSprite.dir;
                    companionSprite.x = playerSprite.x;
                    companionSprite.y = playerSprite.y;
                    companionSprite.setState((byte) 0);
                } else {
                    playerSprite.setState((byte) 2);
                    frameTick = 1;
                }
            }
        }

        // Every completed release clears all held direction flags, even when the action was not
        // mode 1 or 3.
        releasePending = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
    }

    /**
     * Writes maxLevelUnlocked and the five best scores, cast to bytes, into record 1. Any store
     * error is ignored.
     */
    public final void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("DOG", true);
            saveData[0] = (byte) maxLevelUnlocked;

            for (int i = 0; i < 5; ++i) {
                saveData[i + 1] = (byte) levelScores[i];
            }

            store.setRecord(1, saveData, 0, saveData.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Requests a repaint and waits for it through serviceRepaints, so paint (and during play the
     * sprite updates inside it) has run before this returns. Nothing is painted once state is -1.
     */
    public final void repaintNow() {
        if (state == -1) {
            return;
        }
        repaint();
        this.serviceRepaints();
    }

    /**
     * Moves the player up to dis steps in one direction and returns false if any step was refused.
     * Before moving, it checks the tile under the player's centre for a label. If loadPhase is 5
     * and the tile differs from the last one, the label's script is queued and every label with
     * the same text is removed, so a trigger spread over several cells fires once.
     */
    public final boolean walk(int dir, int dis) {
        playerSprite.beginMove(dir);
        int tileIndex = tileIndexAt(playerSprite.x + (playerSprite.width >> 1), playerSprite.y + (playerSprite.height >> 1));
        int labelIdx = this.findLabelIndex(tileIndex);
        if (labelIdx != -1 && lastTileIndex != tileIndex && loadPhase == 5) {
            this.loadScript("" + mapLabels[labelIdx] + ".sd");

            for (int i = 0; i < mapLabelCodes.length; ++i) {
                if (mapLabels[i] != null && i != labelIdx && mapLabels[i].equals(mapLabels[labelIdx])) {
                    mapLabels[i] = null;
                }
            }

            mapLabels[labelIdx] = null;
            loadPhase = 3;
        }

        // A refused step still counts toward dis, so the loop always runs dis times.
        boolean slide = true;
        for (int i = 0; i < dis; ++i) {
            lastTileIndex = tileIndex;
            if (this.canMove(playerSprite)) {
                this.moveAvatar(dir);
            } else {
                slide = false;
            }
        }

        return slide;
    }

    /**
     * Walks only while exactly one direction flag is held; walk's code and the stored facing
     * differ, for example left walks with 4 and faces 2. Any other combination, including none,
     * clears all flags and returns the player to state 0.
     */
    public final void steerPlayer(int dis) {
        if (leftHeld && !rightHeld && !upHeld && !downHeld) {
            this.walk(4, dis);
            playerSprite.dir = 2;
        } else if (rightHeld && !leftHeld && !upHeld && !downHeld) {
            this.walk(2, dis);
            playerSprite.dir = 4;
        } else if (upHeld && !leftHeld && !rightHeld && !downHeld) {
            this.walk(1, dis);
            playerSprite.dir = 3;
        } else if (downHeld && !leftHeld && !rightHeld && !upHeld) {
            this.walk(3, dis);
            playerSprite.dir = 1;
        } else {
            rightHeld = false;
            leftHeld = false;
            downHeld = false;
            upHeld = false;
            playerSprite.setState((byte) 0);
        }
    }

    // When one corner of the leading edge is blocked and the other is free,
    // the avatar is nudged sideways around the obstacle.
    private boolean canMove(Sprite sp) {
        // Probes the two corners of the leading edge one step ahead with isWalkable. Only when
        // both are free does the result come from canSpriteMove. For example, with code 1, y grows
        // by step and both bottom corners are tested; if only the right one is blocked, the avatar
        // is moved with code 4 and false is returned.
        int x = sp.x;
        int y = sp.y;
        switch (sp.moveDir) {
            case 1: //  Down
                y += sp.step;
                if (!isWalkable(tileIndexAt(x + sp.width, y + sp.height))) {
                    if (isWalkable(tileIndexAt(x, y + sp.height))) {
                        this.moveAvatar(4);
                    }

                    return false;
                } else if (!isWalkable(tileIndexAt(x, y + sp.height))) {
                    this.moveAvatar(2);
                    return false;
                }
                break;
            case 2: //  Left
                x -= sp.step;
                if (!isWalkable(tileIndexAt(x, y))) {
                    if (isWalkable(tileIndexAt(x, y + sp.height))) {
                        this.moveAvatar(3);
                    }

                    return false;
                } else if (!isWalkable(tileIndexAt(x, y + sp.height))) {
                    this.moveAvatar(1);
                    return false;
                }
                break;
            case 3: //  Up
                y -= sp.step;
                if (!isWalkable(tileIndexAt(x, y))) {
                    if (isWalkable(tileIndexAt(x + sp.width, y))) {
                        this.moveAvatar(2);
                    }

                    return false;
                } else if (!isWalkable(tileIndexAt(x + sp.width, y))) {
                    this.moveAvatar(4);
                    return false;
                }
                break;
            case 4: //  Right
                x += sp.step;
                if (!isWalkable(tileIndexAt(x + sp.width, y))) {
                    if (isWalkable(tileIndexAt(x + sp.width, y + sp.height))) {
                        this.moveAvatar(3);
                    }

                    return false;
                } else if (!isWalkable(tileIndexAt(x + sp.width, y + sp.height))) {
                    this.moveAvatar(1);
                    return false;
                }
                break;
            default:
                break;
        }

        return canSpriteMove(sp);
    }

    /**
     * Tests the sprite's box, moved one step along moveDir, against active level sprites from
     * index 4 up. Type 1 and kind 10 sprites block with their body. Type 12 sprites in mode 0
     * block with the attack box of their current frame.
     */
    private static boolean canSpriteMove(Sprite sp1) {
        int x = sp1.x;
        int y = sp1.y;
        switch (sp1.moveDir) {
            case 1:
                y += sp1.step;
                break;
            case 2:
                x -= sp1.step;
                break;
            case 3:
                y -= sp1.step;
                break;
            case 4:
                x += sp1.step;
                break;
            default:
                break;
        }

        for (int i = 4; i < spriteCount; ++i) {
            Sprite sp2;
            if ((sp2 = sprites[i]).active && sp1.active && (sp2.type == 1 || sp2.type == 12 || sp2.kind == 10)) {
                if ((sp2.type == 1 || sp2.kind == 10) && sp2.overlaps(x, y, sp1.width, sp1.height)) {
                    return false;
                }

                if (sp2.type == 12 && sp2.mode == 0) {
                    Frame frame = sp2.frames[sp2.frameIndex];
                    if (sp2.overlapsAttack(x, y, sp1.width, sp1.height, frame.attackBox.x, frame.attackBox.y, frame.attackBox.w, frame.attackBox.h)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Draws the current screen. During play it then advances the game: every active sprite, and
     * always the player, gets update(), and on-screen sprites get tick(). Any exception while
     * drawing or updating is caught, which ends that frame's work where it was thrown.
     */
    public void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            Frame frame;
            switch (state) {
                case 11:
                case 14:
                case 18: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenW, screenH);
                    // While screenShake is on in play, each axis shifts by 0 to -4 pixels.
                    // bobOffsets adds the vertical jolt.
                    shakeY = (screenShake && state == 11 ? -(random.nextInt() >>> 1) % 5 : 0) + bobOffsets[bobIndex];
                    shakeX = screenShake && state == 11 ? -(random.nextInt() >>> 1) % 5 : 0;
                    if (highMemory) {
                        this.updateMapBuffer();
                        drawMap(graphics);
                    } else {
                        // Without the buffer, only tiles in the view are drawn. firstCol and
                        // firstRow are the map tile at the top-left corner; for example, scrollX
                        // -37 gives column 2, drawn at 32 - 37 = -5.
                        firstCol = -scrollX >> 4;
                        firstRow = -scrollY >> 4;

                        for (int row = firstRow; row < firstRow + viewRows; ++row) {
                            for (int col = firstCol; col < firstCol + viewCols; ++col) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                                    tile = lowerTiles[col][row];
                                    if (tile != 0) {
                                        drawImageRegion(graphics, mapImage, (tile - 1) % tilesetCols << 4, (tile - 1) / tilesetCols << 4, tileW, tileH, tileTransforms[col][row], (col << 4) + scrollX + shakeX, (row << 4) + scrollY + shakeY, 20);
                                    }
                                }
                            }
                        }
                    }

                    // The upper layer is drawn here, under the sprites, on every level except 5.
                    // On level 2 a column is drawn only when frameTick + col is even, so each
                    // column shows on alternate frames.
                    if (levelId != 5) {
                        for (int row = firstRow; row < firstRow + viewRows; ++row) {
                            for (int col = firstCol; col < firstCol + viewCols; ++col) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0 && (levelId != 2 || (frameTick + col & 1) == 0)) {
                                    tile = upperTiles[col][row];
                                    if (tile != 0) {
                                        drawImageRegion(graphics, mapImage, (tile - 1) % tilesetCols << 4, (tile - 1) / tilesetCols << 4, tileW, tileH, tileTransforms[col][row] >> 3, (col << 4) + scrollX + shakeX, (row << 4) + scrollY + shakeY, 20);
                                    }
                                }
                            }
                        }
                    } else if ((frameTick & 15) < 12) {
                        // On level 5, for 12 of every 16 frames, each item cell gets an animated
                        // marker from bossBgImage. Source x is 0 for tile values above 30 and 16
                        // otherwise, and one of four 16-pixel frames is picked by (frameTick & 15)
                        // >> 2.
                        for (int row = firstRow; row < firstRow + viewRows; ++row) {
                            for (int col = firstCol; col < firstCol + viewCols; ++col) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                                    for (int i = 0; i < mapItemTypes.length; ++i) {
                                        if (mapItemTypes[i] == lowerTiles[col][row]) {
                                            if (mapItemTypes[i] > 30) {
                                                drawImageRegion(graphics, bossBgImage, 0, (frameTick & 15) >> 2 << 4, tileW, tileH, 0, (col << 4) + scrollX + shakeX, (row << 4) + scrollY + shakeY, 20);
                                            } else {
                                                drawImageRegion(graphics, bossBgImage, 16, (frameTick & 15) >> 2 << 4, tileW, tileH, 0, (col << 4) + scrollX + shakeX, (row << 4) + scrollY + shakeY, 20);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Types 4 and 9 are drawn first, under everything else. Type 8 only gets its
                    // shadow here.
                    for (int i = 4; i < spriteCount; ++i) {
                        if (isOnScreen(sprites[i])) {
                            if (sprites[i].type != 4 && sprites[i].type != 9) {
                                if (sprites[i].type == 8) {
                                    sprites[i].drawShadow(graphics, scrollX + shakeX, scrollY + shakeY);
                                }
                            } else {
                                sprites[i].draw(graphics, scrollX + shakeX, scrollY + shakeY);
                            }
                        }
                    }

                    // The aim marker shows one frame of a three-frame vertical strip, plus a
                    // second copy with transform 2 placed right after it.
                    if (bossActive && bossHp == 2) {
                        drawImageRegion(graphics, aimImage, 0, frameTick % 3 * aimImage.getHeight() / 3, aimImage.getWidth(), aimImage.getHeight() / 3, 0, aimX + scrollX, aimY + scrollY, 20);
                        drawImageRegion(graphics, aimImage, 0, frameTick % 3 * aimImage.getHeight() / 3, aimImage.getWidth(), aimImage.getHeight() / 3, 2, aimX + scrollX + aimImage.getWidth() - 1, aimY + scrollY, 20);
                    }

                    // draw sprites ordered by their vertical centre (selection sort)
                    int total = spriteCount;
                    // The keys for slots 1 and up are filled during the first pass; slot 0 uses
                    // the player's y. Each pass swaps the smallest remaining key into place. For
                    // example, keys 50, 80, 30 become 30, 80, 50 and then 30, 50, 80, so the slots
                    // draw in the order 2, 0, 1.
                    int[] sortKeys = new int[total];
                    int[] sortIds = new int[total];
                    boolean firstPass = true;
                    sortKeys[0] = sprites[0].y;
                    sortIds[0] = 0;
                    for (int index = 0; index <= total - 1; ++index) {
                        if (index < total - 1) {
                            int minKey = sortKeys[index];
                            int minId = sortIds[index];
                            int minPos = index;

                            for (int j = index + 1; j < total; ++j) {
                                if (firstPass) {
                                    Sprite s = sprites[j];
                                    sortKeys[j] = s.y + s.height / 2;
                                    sortIds[j] = j;
                                }

                                if (sortKeys[j] < minKey) {
                                    minKey = sortKeys[j];
                                    minId = sortIds[j];
                                    minPos = j;
                                }
                            }

                            firstPass = false;
                            sortKeys[minPos] = sortKeys[index];
                            sortKeys[index] = minKey;
                            sortIds[minPos] = sortIds[index];
                            sortIds[index] = minId;
                        }

                        Sprite sp;
                        // A sorted sprite is skipped when it is null, inactive, off screen, of
                        // type 4, 5, 7 or 9, or of type 2 outside mode 0.
                        if ((sp = sprites[sortIds[index]]) != null && sp.active && isOnScreen(sp) && sp.active && (sp.type != 2 || sp.mode == 0) && sp.type != 4 && sp.type != 5 && sp.type != 7 && sp.type != 9) {
                            sp.draw(graphics, scrollX + shakeX, scrollY + shakeY);
                        }
                    }

                    // Type 2 sprites outside mode 0 and active type 5 sprites are drawn last,
                    // above the sorted sprites.
                    for (int i = 4; i < spriteCount; ++i) {
                        if (sprites[i].type == 2 && isOnScreen(sprites[i]) && sprites[i].mode != 0 && sprites[i].active || sprites[i].type == 5 && sprites[i].active) {
                            sprites[i].draw(graphics, scrollX + shakeX, scrollY + shakeY);
                        }
                    }

                    // Level 5 draws its upper layer over the sprites instead of under them.
                    if (levelId == 5) {
                        for (int row = firstRow; row < firstRow + viewRows; ++row) {
                            for (int col = firstCol; col < firstCol + viewCols; ++col) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                                    tile = upperTiles[col][row];
                                    if (tile != 0) {
                                        drawImageRegion(graphics, mapImage, (tile - 1) % tilesetCols << 4, (tile - 1) / tilesetCols << 4, tileW, tileH, tileTransforms[col][row] >> 3, (col << 4) + scrollX + shakeX, (row << 4) + scrollY + shakeY, 20);
                                    }
                                }
                            }
                        }
                    }

                    if (levelId == 2) {
                        // Rain covers the screen with one of three frames from rainImage, chosen
                        // by frameTick % 3 and tiled one frame-width apart.
                        for (int col = 0; col < screenW / (rainImage.getWidth() / 3) + 1; ++col) {
                            for (int row = 0; row < screenH / (rainImage.getHeight() / 3) + 1; ++row) {
                                drawImageRegion(graphics, rainImage, frameTick % 3 * rainImage.getWidth() / 3, 0, rainImage.getWidth() / 3, rainImage.getHeight(), 0, col * rainImage.getWidth() / 3, row * rainImage.getHeight(), 20);
                            }
                        }

                        if ((animTick & 127) == 0 || (animTick & 127) == 2) { //  lightning flash
                            // The flash shows on animTick values 0 and 2 of every 128-frame cycle.
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, screenW, screenH);
                        }
                    } else if (levelId == 4) {
                        this.drawParticles(graphics);
                    }

                    // The HUD shows two panels, then the left half of headImage on the lives side
                    // and its right half on the score side. Digits are cut from ten-digit strips
                    // one tenth of the image wide.
                    graphics.drawImage(spaceImage, 10, 3, 20);
                    graphics.drawImage(spaceImage, screenW - spaceImage.getWidth() - 10, 3, 20);
                    drawImageRegion(graphics, headImage, 0, 0, headImage.getWidth() >> 1, headImage.getHeight(), 0, 0, 0, 20);
                    drawImageRegion(graphics, headImage, headImage.getWidth() >> 1, 0, headImage.getWidth() >> 1, headImage.getHeight(), 0, screenW - headImage.getWidth() / 2, 0, 20);
                    // Lives show one or two digits; for example, 12 draws 1 and then 2.
                    if (lifeCount >= 10) {
                        drawImageRegion(graphics, yNumImage, lifeCount / 10 * yNumImage.getWidth() / 10, 0, yNumImage.getWidth() / 10, yNumImage.getHeight(), 0, headImage.getWidth() / 2 + 5, 5, 20);
                        drawImageRegion(graphics, yNumImage, lifeCount % 10 * yNumImage.getWidth() / 10, 0, yNumImage.getWidth() / 10, yNumImage.getHeight(), 0, headImage.getWidth() / 2 + yNumImage.getWidth() / 10 + 5, 5, 20);
                    } else {
                        drawImageRegion(graphics, yNumImage, lifeCount % 10 * yNumImage.getWidth() / 10, 0, yNumImage.getWidth() / 10, yNumImage.getHeight(), 0, headImage.getWidth() / 2 + 5, 5, 20);
                    }

                    // The score uses up to three digits ending just left of the right head half.
                    // For example, 57 skips the hundreds and draws 5 and 7.
                    if (score >= 100) {
                        drawImageRegion(graphics, numberImage, score / 100 * numberImage.getWidth() / 10, 0, numberImage.getWidth() / 10, numberImage.getHeight(), 0, screenW - headImage.getWidth() / 2 - numberImage.getWidth() / 10 * 3, 5, 20);
                    }

                    if (score >= 10) {
                        drawImageRegion(graphics, numberImage, score / 10 % 10 * numberImage.getWidth() / 10, 0, numberImage.getWidth() / 10, numberImage.getHeight(), 0, screenW - headImage.getWidth() / 2 - numberImage.getWidth() / 5, 5, 20);
                    }

                    drawImageRegion(graphics, numberImage, score % 10 * numberImage.getWidth() / 10, 0, numberImage.getWidth() / 10, numberImage.getHeight(), 0, screenW - headImage.getWidth() / 2 - numberImage.getWidth() / 10, 5, 20);
                    // The boss HUD shows a portrait and one marker per remaining hit point, 15
                    // pixels apart.
                    if (levelId == 5 && bossActive) {
                        graphics.drawImage(bossHeadImage, 5, screenH - bossHeadImage.getHeight() - 10, 20);

                        for (int i = 0; i < bossHp; ++i) {
                            graphics.drawImage(bossHpImage, 35 + i * 15, screenH - bossHeadImage.getHeight() - 10 + 22, 20);
                        }
                    }

                    // The dialog shows a panel with the current two lines, the boss-fight portrait
                    // on the side given by talkLeft, and an animated pair of arrows.
                    if (state == 14) {
                        drawPanel(graphics, 0, screenH - 54, screenW, 50);
                        graphics.setColor(3158256);
                        if (dialogLine < dialogLines.length) {
                            graphics.drawString(dialogLines[dialogLine], 3, screenH - 49, 20);
                        }

                        if (dialogLine + 1 < dialogLines.length) {
                            graphics.drawString(dialogLines[dialogLine + 1], 3, screenH - 29, 20);
                        }

                        if (bossActive) {
                            drawImageRegion(graphics, talkImage, talkLeft ? 0 : talkImage.getWidth() / 2, 0, talkImage.getWidth() / 2, talkImage.getHeight(), 0, talkLeft ? 5 : screenW - 5 - talkImage.getWidth() / 2, screenH - 55 - talkImage.getHeight(), 20);
                        }

                        drawImageRegion(graphics, arrowImage, frameTick / 3 % 3 * (arrowImage.getWidth() / 3), 0, arrowImage.getWidth() / 3, arrowImage.getHeight(), 0, screenW - 15, screenH - 30, 20);
                        drawImageRegion(graphics, arrowImage, frameTick / 3 % 3 * (arrowImage.getWidth() / 3), 0, arrowImage.getWidth() / 3, arrowImage.getHeight(), 2, screenW - 15 + arrowImage.getWidth() / 3 - 1, screenH - 30, 20);
                    } else {
                        drawImageRegion(graphics, menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), 1, 3, screenH - menuImage.getHeight() - 6, 20);
                    }

                    // The pause menu covers the frame drawn above with black, the menu background
                    // and two menu images that bob by one pixel every other tick.
                    if (state == 18) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenW, screenH);
                        int left = screenW - bgImage.getWidth() >> 1;
                        int top = screenH - bgImage.getHeight() >> 1;
                        graphics.drawImage(bgImage, left, top, 20);
                        graphics.drawImage(menuImage, screenW - menuImage.getWidth() >> 1, top - menuImage.getHeight() - 10 + (animTick / 2 & 1), 20);
                        drawImageRegion(graphics, menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), 1, screenW - menuImage.getWidth() >> 1, top + bgImage.getHeight() + 10 + (animTick / 2 & 1), 20);
                        int[] menuIconX = new int[]{38, 51, 26, 64, 40};
                        int[] menuIconY = new int[]{-10, 16, 37, 51, 68};
                        int[] iconFrames = new int[]{4, 5, 4, 1, 3};
                        int[] highlightX = new int[]{6, 20, -1, 29, 10};
                        int[] highlightY = new int[]{-2, 17, 36, 52, 71};
                        // bg0Image marks the selected item using per-item offsets from the tables
                        // above.
                        graphics.drawImage(bg0Image, left + highlightX[menuIndex], top + highlightY[menuIndex], 20);

                        // Unselected icons show their first frame. The selected one cycles through
                        // iconFrames[i] frames, one step every two ticks.
                        for (int i = 0; i < menuItems.length; ++i) {
                            if (i != menuIndex) {
                                drawImageRegion(graphics, iconImages[i], 0, 0, iconImages[i].getWidth() / iconFrames[i], iconImages[i].getHeight(), 0, left + menuIconX[i], top + menuIconY[i], 20);
                            } else if (i == 3) {
                                // this icon bobs instead of animating
                                graphics.drawImage(iconImages[i], left + menuIconX[i], top + menuIconY[i] - (animTick >> 1) % 3 + 2, 20);
                            } else {
                                drawImageRegion(graphics, iconImages[i], (animTick >> 1) % iconFrames[i] * (iconImages[i].getWidth() / iconFrames[i]), 0, iconImages[i].getWidth() / iconFrames[i], iconImages[i].getHeight(), 0, left + menuIconX[i], top + menuIconY[i], 20);
                            }
                        }

                        graphics.setColor(86, 150, 180);
                        graphics.fillRoundRect(0, screenH - 26, screenW, 20, 5, 5);
                        graphics.setColor(16777215);
                        if (menuItems != null) {
                            graphics.drawString(menuItems[menuIndex], screenW - font.stringWidth(menuItems[menuIndex]) >> 1, screenH - 25, 20);
                        }

                        drawImageRegion(graphics, buttonImage, 0, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, 5, screenH - 25, 20);
                        drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, screenW - buttonImage.getWidth() / 3 - 5, screenH - 25, 20);
                    }
                    break;
                }
                // The loading screen shows its text. When more than three lines are being counted,
                // it also shows a strip of loading tiles uncovered from the left as
                // scriptLineIndex grows; for example, with 10 lines, 5 run and a 176-wide screen,
                // black covers from x 88. The player's animation set 16 runs at the front of the
                // strip.
                case 13:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenW, screenH);
                    graphics.setColor(16777215);
                    graphics.drawString("Cargando...", screenW >> 1, screenH / 2 - 20, 17);
                    if (loadLineCount > 3) {
                        graphics.setClip(0, 0, screenW, screenH);

                        for (int i = 0; i < screenW / 32 + 1; ++i) {
                            drawImageRegion(graphics, loadingImage, 0, 0, loadingImage.getWidth() >> 1, loadingImage.getHeight(), 0, i * 32, screenH - 25, 20);
                            drawImageRegion(graphics, loadingImage, loadingImage.getWidth() >> 1, 0, loadingImage.getWidth() >> 1, loadingImage.getHeight(), 0, i * 32 + 16, screenH - 30, 20);
                        }

                        graphics.setColor(0);
                        graphics.fillRect(scriptLineIndex * screenW / loadLineCount, screenH - 30, screenW, 30);
                        if (playerSprite != null) {
                            // Only parts in box group 0 are drawn. The loop stops at the first
                            // part whose box index is past that group's count.
                            int frameId = playerSprite.sets[16].ids[frameTick % playerSprite.sets[16].ids.length];
                            if ((frame = playerSprite.frames[frameId]) != null) {
                                for (int k = 0; k < frame.count; ++k) {
                                    int group = frame.groups[k];
                                    int boxIndex;
                                    if ((boxIndex = frame.boxIndexes[k]) >= playerSprite.boxCounts[group]) {
                                        break;
                                    }

                                    Box animBox = playerSprite.boxes[group][boxIndex];
                                    if (group == 0) {
                                        drawImageRegion(graphics, playerSprite.sheet, animBox.x, animBox.y, animBox.w, animBox.h, frame.transforms[k], scriptLineIndex * screenW / loadLineCount + frame.offsetX[k] - 20, screenH - 50 + frame.offsetY[k], 20);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Prompt screens show up to two lines of pageLines centred, with the two button
                // images in the bottom corners.
                case 96:
                case 107:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenW, screenH);
                    graphics.setColor(16777215);
                    if (pageLines != null) {
                        graphics.drawString(pageLines[0], screenW >> 1, (screenH >> 1) - 20, 17);
                        if (pageLines.length > 1) {
                            graphics.drawString(pageLines[1], screenW >> 1, screenH >> 1, 17);
                        }
                    }

                    drawImageRegion(graphics, buttonImage, 0, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, 5, screenH - 25, 20);
                    drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, screenW - buttonImage.getWidth() / 3 - 5, screenH - 25, 20);
                    break;
                case 100:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenW, screenH);
                    // Anchor 3 (horizontal and vertical centre) centres the logo on the screen.
                    graphics.drawImage(logoImage, screenW >> 1, screenH >> 1, 3);
                    break;
                case 101:
                    // The tiled background scrolls diagonally by one pixel per frame. Two extra
                    // tiles per axis cover the gap the offset leaves.
                    for (int col = 0; col < screenW / helpImage.getWidth() + 2; ++col) {
                        for (int row = 0; row < screenH / helpImage.getHeight() + 2; ++row) {
                            graphics.drawImage(helpImage, col * helpImage.getWidth() - frameTick % helpImage.getWidth(), row * helpImage.getHeight() - frameTick % helpImage.getHeight(), 20);
                        }
                    }

                    graphics.drawImage(uiImages[1], (screenW - uiImages[1].getWidth()) / 2, 0, 20);
                    graphics.drawImage(uiImages[0], screenW >> 1, screenH - uiImages[0].getHeight() - 10, 17);
                    // The title slides in 20 pixels per frame while the bar is still at the
                    // bottom. Once logoX reaches 0, the bar moves up 2 pixels, and the title is
                    // then centred.
                    graphics.drawImage(uiImages[2], logoX, 20, 20);
                    if (logoX > 0 && logoY == screenH) {
                        logoX -= 20;
                    }

                    if (logoX < 10 && logoY != screenH) {
                        logoX = (screenW - uiImages[2].getWidth()) / 2;
                    }

                    if (logoX <= 0) {
                        logoY -= 2;
                    }

                    // The bar is as wide as the widest menu item (at least one middle tile) minus
                    // 16. End caps go outside it, middle tiles fill it, and one more tile is
                    // aligned to its right end to close any remainder.
                    if (menuItems != null && menuItems[0] != null) {
                        int width2 = font.stringWidth(menuItems[0]);

                        for (int i = 0; i < menuItems.length; ++i) {
                            if (font.stringWidth(menuItems[i]) > width2) {
                                width2 = font.stringWidth(menuItems[i]);
                            }
                        }

                        if (width2 < uiImages[8].getWidth()) {
                            width2 = uiImages[8].getWidth();
                        }

                        width2 -= 16;
                        graphics.drawImage(uiImages[7], (screenW - width2) / 2 - uiImages[7].getWidth(), logoY, 20);
                        graphics.drawImage(uiImages[9], screenW + width2 >> 1, logoY, 20);

                        for (int i = 0; i < width2 / uiImages[8].getWidth(); ++i) {
                            graphics.drawImage(uiImages[8], (screenW - width2) / 2 + i * uiImages[8].getWidth(), logoY + 1, 20);
                        }

                        graphics.drawImage(uiImages[8], (screenW + width2) / 2 - uiImages[8].getWidth(), logoY + 1, 20);
                        // Until the bar is 60 pixels above the bottom it keeps rising 5 pixels per
                        // frame. After that come the sparkles, the shine (frames 0 to 8, then
                        // frame 9 flashing every 32 frames) and the item text.
                        if (logoY != screenH && logoY > screenH - 60) {
                            logoY -= 5;
                        } else if (logoY <= screenH - 60) {
                            drawImageRegion(graphics, uiImages[5], (frameTick >> 1 & 3) * uiImages[5].getWidth() / 4, 0, uiImages[5].getWidth() / 4, uiImages[5].getHeight(), 0, (screenW - width2) / 2 - 10 - uiImages[7].getWidth() - uiImages[5].getWidth() / 4, logoY - 3, 20);
                            drawImageRegion(graphics, uiImages[5], (frameTick >> 1 & 3) * uiImages[5].getWidth() / 4, 0, uiImages[5].getWidth() / 4, uiImages[5].getHeight(), 0, (screenW + width2) / 2 + 10 + uiImages[9].getWidth(), logoY - 2, 20);
                            drawImageRegion(graphics, uiImages[4], uiImages[4].getWidth() / 10 * logoShine, 0, uiImages[4].getWidth() / 10, uiImages[4].getHeight(), 0, screenW - uiImages[4].getWidth() / 10 >> 1, logoY - uiImages[4].getHeight() + 4, 20);
                            if (logoShine < 8 && (frameTick & 1) == 0) {
                                ++logoShine;
                            }

                            if ((frameTick & 31) == 4) {
                                drawImageRegion(graphics, uiImages[4], uiImages[4].getWidth() / 10 * 9, 0, uiImages[4].getWidth() / 10, uiImages[4].getHeight(), 0, screenW - uiImages[4].getWidth() / 10 >> 1, logoY - uiImages[4].getHeight() + 4, 20);
                            }

                            if ((frameTick & 15) < 2) {
                                graphics.drawImage(uiImages[3], logoX + 104, 20, 20);
                            }

                            // For about two frames after a selection change, uiImages[6] replaces
                            // the text. Otherwise the item is drawn twice, as a plain copy shifted
                            // 2 pixels right and as an outlined copy.
                            if (menuMoved) {
                                if (animTick > 1) {
                                    menuMoved = false;
                                }

                                graphics.drawImage(uiImages[6], screenW - uiImages[6].getWidth() >> 1, logoY + 6, 20);
                            } else {
                                graphics.setColor(5702403);
                                graphics.drawString(menuItems[menuIndex], (screenW - font.stringWidth(menuItems[menuIndex]) >> 1) + 2, logoY + (uiImages[7].getHeight() - font.getHeight()) / 2, 20);
                                drawOutlinedText(graphics, menuItems[menuIndex], screenW - font.stringWidth(menuItems[menuIndex]) >> 1, logoY + (uiImages[7].getHeight() - font.getHeight()) / 2 + 1, 5702403, 16765953);
                            }
                        }
                    }
                    break;
                // On game over the picture is revealed as the overlay value 255 - animTick × 8
                // falls, and the overlay is gone after 32 frames. The player's last animation set
                // plays at half speed and holds its last frame.
                case 102: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenW, screenH);
                    graphics.drawImage(overImage, (screenW - overImage.getWidth()) / 2, (screenH - overImage.getHeight()) / 2, 20);
                    int alpha;
                    if ((alpha = 255 - animTick * 8) > 0) {
                        fillRect(graphics, alpha << 24, (screenW - overImage.getWidth()) / 2, (screenH - overImage.getHeight()) / 2, overImage.getWidth(), overImage.getHeight());
                    }

                    if (playerSprite != null) {
                        int step = animTick >> 1;
                        int lastSet = playerSprite.sets.length - 1;
                        int frameId = playerSprite.sets[lastSet].ids[step >= playerSprite.sets[lastSet].ids.length ? playerSprite.sets[lastSet].ids.length - 1 : step];
                        if ((frame = playerSprite.frames[frameId]) != null) {
                            for (int k = 0; k < frame.count; ++k) {
                                int group = frame.groups[k];
                                int boxIndex;
                                if ((boxIndex = frame.boxIndexes[k]) >= playerSprite.boxCounts[group]) {
                                    break;
                                }

                                Box animBox = playerSprite.boxes[group][boxIndex];
                                if (group == 0) {
                                    drawImageRegion(graphics, playerSprite.sheet, animBox.x, animBox.y, animBox.w, animBox.h, frame.transforms[k], (screenW >> 1) - playerSprite.width + frame.offsetX[k], screenH - 50 + frame.offsetY[k], 20);
                                }
                            }
                        }
                    }
                    break;
                }
                // Victory draws only a constant-colour fill for the first 30 frames. It then shows
                // the picture and credits scrolling up inside a clip below it, with an overlay
                // whose value drops from 175 at frame 30 and stops being drawn from frame 52.
                case 103:
                    if (frameTick < 30) {
                        fillRect(graphics, 150994943, 0, 0, screenW, screenH);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenW, screenH);
                        graphics.drawImage(pictureImage, (screenW - pictureImage.getWidth()) / 2, 5, 20);
                        graphics.setClip(0, 10 + pictureImage.getHeight(), screenW, screenH - 20 - pictureImage.getHeight());
                        graphics.setColor(16777215);

                        for (int i = 0; i < pageLines.length; ++i) {
                            graphics.drawString(pageLines[i], 15, creditsY + i * 20, 20);
                        }

                        --creditsY;
                        // Credits restart at the bottom once the last line has moved above the
                        // picture height.
                        if (creditsY + pageLines.length * 20 < pictureImage.getHeight()) {
                            creditsY = screenH;
                        }

                        graphics.setClip(0, 0, screenW, screenH);
                        int alpha;
                        if ((alpha = 255 - (frameTick - 20) * 8) > 0) {
                            fillRect(graphics, alpha << 24 | 16777215, 0, 0, screenW, screenH);
                        }
                    }
                    break;
                case 104:
                    for (int col = 0; col < screenW / helpImage.getWidth() + 1; ++col) {
                        for (int row = 0; row < screenH / helpImage.getHeight() + 1; ++row) {
                            graphics.drawImage(helpImage, col * helpImage.getWidth(), row * helpImage.getHeight(), 20);
                        }
                    }
                    // The sound switch slides 16 pixels per frame and is clamped at the on or off
                    // position.
                    if (soundOn && soundSwitchX < (screenW - soundImage.getWidth() / 2) / 2) {
                        soundSwitchX += 16;
                        if (soundSwitchX > (screenW - soundImage.getWidth() / 2) / 2) {
                            soundSwitchX = (screenW - soundImage.getWidth() / 2) / 2;
                        }
                    }

                    if (!soundOn && soundSwitchX > (screenW - soundImage.getWidth() / 2) / 2 - screenW / 2 - soundImage.getWidth() / 2) {
                        soundSwitchX -= 16;
                        if (soundSwitchX < (screenW - soundImage.getWidth() / 2) / 2 - screenW / 2 - soundImage.getWidth() / 2) {
                            soundSwitchX = (screenW - soundImage.getWidth() / 2) / 2 - screenW / 2 - soundImage.getWidth() / 2;
                        }
                    }

                    drawImageRegion(graphics, soundImage, 0, 0, soundImage.getWidth() >> 1, soundImage.getHeight(), 0, soundSwitchX, 20, 20);
                    drawImageRegion(graphics, soundImage, soundImage.getWidth() / 2, 0, soundImage.getWidth() >> 1, soundImage.getHeight(), 0, soundSwitchX + screenW / 2 + soundImage.getWidth() / 2 + 8, 20, 20);
                    // The pointer pair marks the chosen option. Options are 60 pixels apart,
                    // starting at y 30.
                    drawImageRegion(graphics, pointImage, 0, 0, pointImage.getWidth(), pointImage.getHeight(), 0, 20, 30 + optionIndex * 60, 20);
                    drawImageRegion(graphics, pointImage, 0, 0, pointImage.getWidth(), pointImage.getHeight(), 2, screenW - pointImage.getWidth() - 20, 30 + optionIndex * 60, 20);
                    graphics.setColor(86, 150, 180);
                    graphics.fillRoundRect(0, screenH - 26, screenW, 20, 5, 5);
                    graphics.setColor(16777215);
                    if (menuItems != null) {
                        graphics.drawString(menuItems[optionIndex], screenW - font.stringWidth(menuItems[optionIndex]) >> 1, screenH - 25, 20);
                    }

                    drawImageRegion(graphics, buttonImage, 0, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, 5, screenH - 25, 20);
                    drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, screenW - buttonImage.getWidth() / 3 - 5, screenH - 25, 20);
                    break;
                case 105:
                case 106: {
                    for (int col = 0; col < screenW / helpImage.getWidth() + 1; ++col) {
                        for (int row = 0; row < screenH / helpImage.getHeight() + 1; ++row) {
                            graphics.drawImage(helpImage, col * helpImage.getWidth(), row * helpImage.getHeight(), 20);
                        }
                    }

                    graphics.setColor(2151745);
                    graphics.fillRoundRect(3, 20, screenW - 6, screenH - 80, 20, 20);
                    graphics.setColor(4823743);
                    graphics.fillRoundRect(0, screenH - 26, screenW, 20, 5, 5);
                    graphics.setColor(0);
                    // Uses the same page size as handleKey. The counter shows page pageIndex /
                    // count + 1 of ceil(lines / count); for example, 12 lines at 5 per page give
                    // 1/3, 2/3 and 3/3. An arrow appears when there is a previous or a next page.
                    int count = (screenH - 80) / 20 - 1;
                    if (pageLines != null) {
                        for (int i = 0; i < count && i + pageIndex < pageLines.length; ++i) {
                            graphics.drawString(pageLines[i + pageIndex], 5, 30 + i * 20, 0);
                        }

                        graphics.drawString("" + (pageIndex / count + 1) + "/" + (pageLines.length / count + (pageLines.length % count > 0 ? 1 : 0)), screenW >> 1, screenH - 25 + (20 - font.getHeight()) / 2, 17);
                        if (pageIndex > 0) {
                            drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3 * 2, 0, buttonImage.getWidth() / 3, buttonImage.getHeight() / 2, 0, 10, screenH - 25 + (animTick / 2 & 1), 20);
                        }

                        if (pageIndex / count + 1 != pageLines.length / count + (pageLines.length % count > 0 ? 1 : 0)) {
                            drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3 * 2, buttonImage.getHeight() / 2, buttonImage.getWidth() / 3, buttonImage.getHeight() / 2, 0, 10, screenH - 25 + buttonImage.getHeight() / 2 + (animTick / 2 & 1), 20);
                        }
                    }

                    drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, screenW - buttonImage.getWidth() / 3 - 5, screenH - 25, 20);
                    break;
                }
                case 109: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenW, screenH);
                    graphics.drawImage(pictureImage, (screenW - pictureImage.getWidth()) / 2, 5, 20);
                    graphics.setColor(86, 150, 180);
                    graphics.fillRoundRect(0, screenH - 26, screenW, 20, 5, 5);
                    graphics.setColor(16777215);
                    // The intro counter is drawn twice, black one pixel down and right, then
                    // white, to give it a shadow.
                    int count = (screenH - pictureImage.getHeight() - 15) / 20 - 1;
                    if (introLines != null) {
                        for (int i = 0; i < count && i + introPage < introLines.length; ++i) {
                            graphics.drawString(introLines[i + introPage], 3, pictureImage.getHeight() + 3 + i * 20, 0);
                        }

                        graphics.setColor(0);
                        graphics.drawString("" + (introPage / count + 1) + "/" + (introLines.length / count + (introLines.length % count > 0 ? 1 : 0)), screenW - 30 + 1, screenH - 25 + (20 - font.getHeight()) / 2 + 1, 20);
                        graphics.setColor(16777215);
                        graphics.drawString("" + (introPage / count + 1) + "/" + (introLines.length / count + (introLines.length % count > 0 ? 1 : 0)), screenW - 30, screenH - 25 + (20 - font.getHeight()) / 2, 20);
                        if (introPage > 0) {
                            drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3 * 2, 0, buttonImage.getWidth() / 3, buttonImage.getHeight() / 2, 0, screenW / 2 - buttonImage.getWidth() / 6, screenH - 25 + (animTick / 2 & 1), 20);
                        }

                        if (introPage / count + 1 != introLines.length / count + (introLines.length % count > 0 ? 1 : 0)) {
                            drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3 * 2, buttonImage.getHeight() / 2, buttonImage.getWidth() / 3, buttonImage.getHeight() / 2, 0, screenW / 2 - buttonImage.getWidth() / 6, screenH - 25 + buttonImage.getHeight() / 2 + (animTick / 2 & 1), 20);
                        }
                    }

                    drawImageRegion(graphics, buttonImage, 0, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, 5, screenH - 25, 20);
                    break;
                }
                // Level select splits chImage into four panels side by side. Panel 0 is the base,
                // and panel 1 is clipped to the unlocked rows up to introRowPos[maxLevelUnlocked].
                // The selected row shows panel 2 while animTick & 63 is from 21 to 41, panel 3
                // from 42 to 63, and neither below 21.
                case 110: {
                    for (int col = 0; col < screenW / helpImage.getWidth() + 2; ++col) {
                        for (int row = 0; row < screenH / helpImage.getHeight() + 2; ++row) {
                            graphics.drawImage(helpImage, col * helpImage.getWidth() - frameTick % helpImage.getWidth(), row * helpImage.getHeight() - frameTick % helpImage.getHeight(), 20);
                        }
                    }

                    graphics.setColor(86, 150, 180);
                    graphics.fillRoundRect(0, chImage.getHeight(), screenW, 20, 5, 5);
                    int[] introRowPos = new int[]{0, 44, 82, 115, 152, 186};
                    drawImageRegion(graphics, chImage, 0, 0, chImage.getWidth() >> 2, chImage.getHeight(), 0, screenW - chImage.getWidth() / 4, 0, 20);
                    graphics.setClip(0, 0, screenW, introRowPos[maxLevelUnlocked]);
                    drawImageRegion(graphics, chImage, chImage.getWidth() >> 2, 0, chImage.getWidth() >> 2, chImage.getHeight(), 0, screenW - chImage.getWidth() / 4, 0, 20);
                    graphics.setClip(0, introRowPos[menuIndex], screenW, introRowPos[menuIndex + 1] - introRowPos[menuIndex]);
                    if ((animTick & 63) > 20 && (animTick & 63) < 42) {
                        drawImageRegion(graphics, chImage, chImage.getWidth() >> 1, 0, chImage.getWidth() >> 2, chImage.getHeight(), 0, screenW - chImage.getWidth() / 4, 0, 20);
                    } else if ((animTick & 63) >= 42) {
                        drawImageRegion(graphics, chImage, chImage.getWidth() / 4 * 3, 0, chImage.getWidth() >> 2, chImage.getHeight(), 0, screenW - chImage.getWidth() / 4, 0, 20);
                    }

                    graphics.setClip(0, 0, screenW, screenH);
                    // A strip 25 pixels wide at x 30 is filled behind the row arrow.
                    fillRect(graphics, 1879048192, 30, 0, 25, screenH);
                    graphics.drawImage(introArrowImage, 20, introRowPos[menuIndex] + 10, 0);
                    int[][] introPointPos = new int[][]{{91, 7}, {94, 20}, {96, 34}, {92, 48}, {93, 58}, {94, 68}, {94, 82}, {91, 94}, {89, 105}, {95, 118}, {98, 129}, {101, 140}, {87, 145}, {89, 156}, {92, 167}};

                    // Each level has three marks, shown for a best score of at least 60, at least
                    // 85 and exactly 100, placed from rows 3i to 3i + 2 of introPointPos.
                    for (int i = 0; i < 5; ++i) {
                        if (levelScores[i] >= 60) {
                            drawImageRegion(graphics, introPointImage, 0, 0, introPointImage.getWidth() / 3, introPointImage.getHeight(), 0, 0 + introPointPos[i * 3][0], introPointPos[i * 3][1], 20);
                        }

                        if (levelScores[i] >= 85) {
                            drawImageRegion(graphics, introPointImage, introPointImage.getWidth() / 3, 0, introPointImage.getWidth() / 3, introPointImage.getHeight(), 0, 0 + introPointPos[i * 3 + 1][0], introPointPos[i * 3 + 1][1], 20);
                        }

                        if (levelScores[i] == 100) {
                            drawImageRegion(graphics, introPointImage, introPointImage.getWidth() / 3 * 2, 0, introPointImage.getWidth() / 3, introPointImage.getHeight(), 0, 0 + introPointPos[i * 3 + 2][0], introPointPos[i * 3 + 2][1], 20);
                        }
                    }

                    drawImageRegion(graphics, buttonImage, 0, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, 5, chImage.getHeight() + 1, 20);
                    drawImageRegion(graphics, buttonImage, buttonImage.getWidth() / 3, 0, buttonImage.getWidth() / 3, buttonImage.getHeight(), 0, screenW - buttonImage.getWidth() / 3 - 5, chImage.getHeight() + 1, 20);
                    break;
                }
                // During frames 0 to 49 the tally scatters two random cloud shapes made of filled
                // circles; in the first 20 frames this happens only every fourth frame. The screen
                // is not cleared, so the clouds pile up. Frames 50 to 54 clear to black, and from
                // frame 55 the results count displayedScore up.
                case 111:
                    if (frameTick < 50) {
                        if (frameTick <= 20 && (frameTick & 3) != 0) {
                            break;
                        }

                        int cloudX = (random.nextInt() >>> 1) % screenW;
                        int cloudY = (random.nextInt() >>> 1) % screenH;
                        graphics.fillArc(cloudX, cloudY, 31, 31, 0, 360);
                        graphics.fillArc(cloudX + 2, cloudY - 11, 15, 15, 0, 360);
                        graphics.fillArc(cloudX + 22, cloudY - 26, 15, 15, 0, 360);
                        graphics.fillArc(cloudX + 34, cloudY - 2, 15, 15, 0, 360);
                        cloudX = (random.nextInt() >>> 1) % screenW;
                        cloudY = (random.nextInt() >>> 1) % screenH;
                        graphics.fillArc(cloudX, cloudY, 41, 41, 0, 360);
                        graphics.fillArc(cloudX - 27, cloudY - 7, 19, 19, 0, 360);
                        graphics.fillArc(cloudX + 18, cloudY - 24, 19, 19, 0, 360);
                        graphics.fillArc(cloudX - 15, cloudY - 26, 19, 19, 0, 360);
                        break;
                    } else if (frameTick < 55) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenW, screenH);
                        break;
                    } else {
                        for (int col = 0; col < screenW / helpImage.getWidth() + 2; ++col) {
                            for (int row = 0; row < screenH / helpImage.getHeight() + 2; ++row) {
                                graphics.drawImage(helpImage, col * helpImage.getWidth() - frameTick % helpImage.getWidth(), row * helpImage.getHeight() - frameTick % helpImage.getHeight(), 20);
                            }
                        }

                        // Anchor 40 (bottom and right) places mcImage in the bottom-right corner.
                        graphics.drawImage(mcImage, screenW, screenH, 40);
                        fillRect(graphics, -2013265920, 0, 15, screenW, 40);
                        drawImageRegion(graphics, mc2Image, 0, 0, mc2Image.getWidth(), mc2Image.getHeight() >> 1, 0, 20, 20, 20);
                        drawImageRegion(graphics, mc2Image, 0, mc2Image.getHeight() >> 1, mc2Image.getWidth(), mc2Image.getHeight() >> 1, 0, 60, 20, 20);
                        if (displayedScore >= 100) {
                            drawImageRegion(graphics, mcNumImage, displayedScore / 100 * mcNumImage.getWidth() / 10, 0, mcNumImage.getWidth() / 10, mcNumImage.getHeight(), 0, 100, 23, 20);
                        }

                        if (displayedScore >= 10) {
                            drawImageRegion(graphics, mcNumImage, displayedScore / 10 % 10 * mcNumImage.getWidth() / 10, 0, mcNumImage.getWidth() / 10, mcNumImage.getHeight(), 0, 100 + mcNumImage.getWidth() / 10, 23, 20);
                        }

                        drawImageRegion(graphics, mcNumImage, displayedScore % 10 * mcNumImage.getWidth() / 10, 0, mcNumImage.getWidth() / 10, mcNumImage.getHeight(), 0, 100 + mcNumImage.getWidth() / 10 * 2, 23, 20);
                        if (displayedScore < score) {
                            ++displayedScore;
                        }
                        break;
                    }
                default:
                    break;
            }

            if (state == 11) {
                // Slot 0 is updated even when it is inactive. Drawing state does not limit
                // updates: every active slot is updated, and only ticking depends on being on
                // screen.
                for (int i = 0; i < spriteCount; ++i) {
                    if (sprites[i].active || i == 0) {
                        sprites[i].update();
                    }

                    if (isOnScreen(sprites[i])) {
                        sprites[i].tick();
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Tests the rectangle against the player's current attack box, offset by the player's
     * position. The comparisons are strict, so touching edges do not count. For example, a box
     * spanning x 10 to 30 and a 10-wide rectangle at x 25 overlap because 25 > 0 and 25 < 30.
     */
    public static boolean playerHitsRect(int x, int y, int w, int h) {
        Box box = playerSprite.frames[playerSprite.frameIndex].attackBox;
        int bx = box.x + playerSprite.x;
        int by = box.y + playerSprite.y;
        int bw = box.w;
        int bh = box.h;

        return x > bx - w && x < bx + bw && y > by - h && y < by + bh;
    }

    /**
     * Compares x + y / 2 for both points and accepts a difference of up to 8 either way. For
     * example, (10, 20) and (12, 14) give 20 and 19, a difference of 1.
     */
    public static boolean isNear(int x, int y, int px, int py) {
        int diff = x + (y >> 1) - px - (py >> 1);
        return diff >= -8 && diff <= 8;
    }

    /**
     * Applies an attack rectangle to sprites from the last one down to index 1. Targets are type 6
     * sprites that are neither kind 29 nor in mode 5, and type 13 while bossHitThisFrame is clear.
     * A boss hit removes a point; at 2 the aim starts on the player, and at 0 the boss is removed
     * and frames slow to 200 ms. Other targets enter state 5 facing the player's direction, and
     * each hit places the effect sprite centred on top of the target.
     */
    public static void checkHits(int x, int y, int w, int h) {
        for (int i = spriteCount - 1; i > 0; --i) {
            Sprite s = sprites[i];
            Box attackBox = s.frames[s.frameIndex].attackBox;
            if (s.type == 6 && s.kind != 29 && s.mode != 5 || s.type == 13 && !bossHitThisFrame) {
                int bx = attackBox.x + s.x;
                int by = attackBox.y + s.y;
                int bw = attackBox.w;
                int bh = attackBox.h;
                if (x > bx - w && x < bx + bw && y > by - h && y < by + bh) {
                    if (s.type == 13) {
                        --bossHp;
                        if (bossHp == 2) {
                            aimX = playerSprite.x;
                            aimY = playerSprite.y;
                        }

                        if (bossHp <= 0) {
                            frameDelay = 200;
                            s.active = false;
                            bossDefeated = true;
                        }

                        bossHitThisFrame = true;
                    } else {
                        s.setState((byte) 5);
                        s.dir = playerSprite.dir;
                    }

                    effectSprite.active = true;
                    effectSprite.dir = 1;
                    effectSprite.x = s.x + s.width / 2 - effectSprite.width / 2;
                    effectSprite.y = s.y + 1;
                    effectSprite.setState((byte) 0);
                }
            }
        }

    }

    /**
     * Moves a patrolling sprite count steps of step pixels and adds that distance to legProgress.
     * When the current leg is complete, type 12 stops the shake, restarts the bob and enters state
     * 2. Other types move to the next leg, wrapping to 0, and take its facing and animation
     * sets[dir - 1]. For example, with a 48-pixel leg and step 2, 24 single-step calls finish the
     * leg.
     */
    public static void stepSprite(Sprite sp, int dir, int count, int step) {
        sp.moveDir = (byte) dir;

        for (int i = 0; i < count; ++i) {
            switch (sp.moveDir) {
                case 1:
                    sp.y += step;
                    break;
                case 2:
                    sp.x -= step;
                    break;
                case 3:
                    sp.y -= step;
                    break;
                case 4:
                    sp.x += step;
                    break;
                default:
                    break;
            }

            sp.legProgress += step;
        }

        if (sp.legProgress >= sp.legs[sp.legIndex]) {
            if (sp.type == 12) {
                screenShake = false;
                bobIndex = 0;
                sp.setState((byte) 2);
                return;
            }

            ++sp.legIndex;
            if (sp.legIndex >= sp.legs.length) {
                sp.legIndex = 0;
            }

            sp.legProgress = 0;
            sp.dir = sp.dirs[sp.legIndex];
            sp.frameIds = sp.sets[sp.dir - 1].ids;
        }
    }

    /**
     * Reads the raw map bytes for a cell, skipping the two header bytes. A negative lower or upper
     * byte blocks the cell, and so does a cell where both bytes are 0. For example, cell 43 reads
     * mapData[88] and mapData[89].
     */
    public static boolean isWalkable(int idx) {
        if (idx > mapWidth * mapHeight) {
            return false;
        } else if (mapData[(idx << 1) + 2] < 0) {
            return false;
        } else if (mapData[(idx << 1) + 3] < 0) {
            return false;
        } else {
            return mapData[(idx << 1) + 2] != 0 || mapData[(idx << 1) + 3] != 0;
        }
    }

    /**
     * True when the cell's lower tile value matches any listed item type.
     */
    public static boolean isItemTile(int idx) {
        int mx = idx % mapWidth;
        int my = idx / mapWidth;

        for (int i = 0; i < mapItemTypes.length; ++i) {
            if (mapItemTypes[i] == lowerTiles[mx][my]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for a type 9 trap, not in mode 1, whose attack box holds the player horizontally and
     * whose span holds the player from below the trap's top. A trap in mode 0 switches to state 2
     * and records the time. An already triggered trap returns to state 1 after trapDelay ms, or at
     * once when the player is in mode 2 at frame cursor 0. Returns true while the player is on
     * such a trap.
     */
    public static boolean checkSpikeHit() {
        for (int i = 4; i < spriteCount; ++i) {
            if (sprites[i].type == 9 && sprites[i].mode != 1) {
                Frame e = sprites[i].frames[sprites[i].frameIndex];
                if (playerSprite.x >= e.attackBox.x + sprites[i].x && playerSprite.x + playerSprite.width <= e.attackBox.x + sprites[i].x + e.attackBox.w && playerSprite.y > sprites[i].y && playerSprite.y + playerSprite.height <= e.attackBox.y + sprites[i].y + e.attackBox.h) {
                    if (sprites[i].mode == 0) {
                        sprites[i].setState((byte) 2);
                        lastTrapTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastTrapTime > trapDelay || playerSprite.mode == 2 && playerSprite.frameCursor == 0) {
                        sprites[i].setState((byte) 1);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Row-major cell index of a world pixel. For example, (50, 40) on a 20-wide map is row 2,
     * column 3, giving index 43.
     */
    public static int tileIndexAt(int x, int y) {
        return (y >> 4) * mapWidth + (x >> 4);
    }

    /**
     * Adds the scroll offsets to get screen coordinates. A sprite counts as visible up to 40
     * pixels beyond the left, right and bottom edges, but only until its bottom reaches the top
     * edge.
     */
    public static boolean isOnScreen(Sprite sp) {
        return sp.x + sp.width + 40 > -scrollX && sp.x - 40 < -scrollX + screenW && sp.y + sp.height > -scrollY && sp.y - 40 < -scrollY + screenH;
    }

    // true when the player is far enough from the screen centre for the camera to follow
    public static boolean isInDirection(int dir) {
        // The reference point is the player's horizontal centre and top edge, compared against the
        // screen centre moved 16 pixels down. Code 2 needs it at or right of centre, 4 at or left,
        // 3 at or below, 1 at or above; any other code gives true.
        int x = playerSprite.x + scrollX + playerSprite.width / 2;
        int y = playerSprite.y + scrollY;
        int cx = screenW >> 1;
        int cy = (screenH >> 1) + 16;

        return dir == 2 ? x >= cx : (dir == 4 ? x <= cx : (dir == 3 ? y >= cy : (dir != 1 || y <= cy)));
    }

    /**
     * Keeps the camera over the map: scrollX stays between screenW minus the map width in pixels
     * and 0, and scrollY likewise. For example, a 40-tile map on a 176-wide screen allows scrollX
     * from -464 to 0.
     */
    private boolean canScroll(int dir, int dis) {
        switch (dir) {
            case 1:
                return scrollY + dis <= 0;
            case 2:
                return scrollX - dis >= screenW - mapWidth * tileW;
            case 3:
                return scrollY - dis >= screenH - mapHeight * tileH;
            case 4:
                return scrollX + dis <= 0;
            default:
                return true;
        }
    }

    public static void scrollCamera(int dir, int dis) {
        switch (dir) {
            case 1:
                scrollY += dis;
                break;
            case 2:
                scrollX -= dis;
                break;
            case 3:
                scrollY -= dis;
                break;
            case 4:
                scrollX += dis;
                break;
            default:
                break;
        }

    }

    /**
     * Moves one step either by scrolling or by moving the player. When the player is past the
     * centre in that direction and the camera can still scroll, the camera moves and slideHook is
     * told. Otherwise the player moves itself, kept within the screen by clampMove.
     */
    public final void moveAvatar(int dir) {
        if (isInDirection(dir)) {
            if (this.canScroll(dir, playerSprite.step)) {
                scrollCamera(dir, playerSprite.step);
                playerSprite.slideHook(dir);
                return;
            }
        }

        playerSprite.clampMove(dir, 0, 0, screenW, screenH);
    }

    /**
     * Places camera and player at an offset from the map origin by replaying moves. Starting from
     * zero scroll and a reset player, it calls moveAvatar with code 2 and then code 3 in 16-pixel
     * steps until the distance is covered. Pixel distances round up to whole steps; for example,
     * 40 takes three steps, 48 pixels. The player's own step is restored afterwards.
     */
    public final void resetScrollTo(int x, int y, boolean inTiles) {
        loadPhase = 4;
        scrollY = 0;
        scrollX = 0;
        playerSprite.reset();
        int savedStep = playerSprite.step;
        playerSprite.step = tileW;
        int moved = 0;
        for (; moved < x * (inTiles ? tileW : 1); moved += playerSprite.step) {
            this.moveAvatar(2);
        }

        playerSprite.step = tileH;
        moved = 0;
        for (; moved < y * (inTiles ? tileH : 1); moved += playerSprite.step) {
            this.moveAvatar(3);
        }
        playerSprite.step = savedStep;
        loadPhase = 3;
    }

    /**
     * Opens a dialog over play. It wraps the text to screenW - 30, starts at the first line, and
     * holds the script at loadPhase 4 until handleKey dismisses the last lines.
     */
    public final void showDialog(String text) {
        state = 14;
        dialogLines = wrapText(text, screenW - 30);
        dialogLine = 0;
        loadPhase = 4;
        this.repaint();
    }

    /**
     * Drops all play HUD and level images and then the level itself. loadUiImages reloads the HUD
     * images because it only loads those that are null.
     */
    public static void releaseImages() {
        headImage = null;
        spaceImage = null;
        numberImage = null;
        yNumImage = null;
        rectImage = null;
        arrowImage = null;
        bossBgImage = null;
        aimImage = null;
        bossHeadImage = null;
        bossHpImage = null;
        talkImage = null;
        rainImage = null;
        bgImage = null;
        bg0Image = null;
        iconImages = null;
        menuImage = null;
        shadowImage = null;
        DOGMIDlet.game.releaseLevel();
        System.gc();
    }

    /**
     * Returns to the main menu from play or its end screens. It paints the loading screen first,
     * stops the music, frees the images, the map and the four fixed sprites, and rebuilds the
     * menu. The fixed sprites stay null until loadUiImages runs again.
     */
    public final void exitToMenu() {
        state = 13;
        this.repaintNow();
        music.release();
        mapImage = null;
        mapLabels = null;
        releaseImages();
        mapData = null;
        playerSprite = null;
        companionSprite = null;
        helperSprite = null;
        effectSprite = null;
        overImage = null;
        System.gc();
        this.loadMenu();
    }

    /**
     * Appends a sprite at a tile position (tile × 16 pixels) and returns it, or returns null once
     * spriteCount reaches 256. Type 6 is centred on its tile. Type 13 moves 8 pixels in, is
     * recorded as the boss spawn and loads the aim image. Type 10 is centred on a 32-pixel cell
     * using its width for both axes. Type 7 adds a second, equal sprite; both become the inactive
     * spawner pair, and the second one is returned.
     */
    public final Sprite spawnSprite(int kind, int type, int x, int y) {
        if (spriteCount >= 256) {
            return null;
        } else {
            loadPhase = 4;
            ++spriteCount;
            sprites[spriteCount - 1] = new Sprite(kind, type, spriteCount);
            sprites[spriteCount - 1].x = x << 4;
            sprites[spriteCount - 1].y = y << 4;
            if (sprites[spriteCount - 1].type == 6) {
                sprites[spriteCount - 1].x -= sprites[spriteCount - 1].width / 2 - 8;
                sprites[spriteCount - 1].y -= sprites[spriteCount - 1].height / 2 - 8;
            } else if (sprites[spriteCount - 1].type == 13) {
                sprites[spriteCount - 1].x += 8;
                sprites[spriteCount - 1].y += 8;
                bossSpawnX = sprites[spriteCount - 1].x;
                bossSpawnY = sprites[spriteCount - 1].y;
                aimImage = loadImage("/ui/aim.png");
            } else if (sprites[spriteCount - 1].type == 10) {
                sprites[spriteCount - 1].x += 16 - sprites[spriteCount - 1].width / 2;
                sprites[spriteCount - 1].y += 16 - sprites[spriteCount - 1].width / 2;
            } else if (sprites[spriteCount - 1].type == 7) {
                spawnerActive = true;
                spawnerA = sprites[spriteCount - 1];
                spawnerA.active = false;
                ++spriteCount;
                sprites[spriteCount - 1] = new Sprite(kind, type, spriteCount);
                spawnerB = sprites[spriteCount - 1];
                spawnerB.active = false;
            }

            loadPhase = 3;
            return sprites[spriteCount - 1];
        }
    }

    /**
     * Shows the loading screen immediately and locks input. processScript unlocks input when the
     * script finishes.
     */
    public final void enterLoading() {
        state = 13;
        inputLocked = true;
        this.repaintNow();
    }

    /**
     * Begins play: resumes music if sound is on and records the player's position and facing as
     * the respawn point used by run.
     */
    public final void startPlay() {
        if (soundOn) {
            music.start(true);
        }

        savedX = playerSprite.x;
        savedY = playerSprite.y;
        savedDir = playerSprite.dir;
        state = 11;
    }

    public static void initScriptLines() {
        scriptLines = new Vector();
    }

    /**
     * Reads /sd/<scriptFolder><name> and queues its non-blank trimmed lines for processScript,
     * replacing the queue and restarting at the first line. A newline is appended so the last line
     * is split as well. loadLineCount becomes the count of lines before the first one starting
     * with '2', or the total; for example, the lines A, D, E, 2, C give 3. Running starts on the
     * next frame.
     */
    public final boolean loadScript(String name) {
        String path = "/sd/" + scriptFolder + name;
        loadLineCount = 0;
        if (path == null) {
            return false;
        }

        loadPhase = 4;
        String text = readText(path) + '\n';
        int start = 0;
        scriptLineIndex = 0;
        scriptLines.removeAllElements();

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                start = i;

                if (line.trim().length() > 0) {
                    if (line.charAt(0) == '2' && loadLineCount == 0) {
                        loadLineCount = scriptLines.size();
                    }

                    scriptLines.addElement(line);
                }
            }
        }

        if (loadLineCount == 0) {
            loadLineCount = scriptLines.size();
        }

        System.gc();
        loadPhase = 3;
        return true;
    }

    /**
     * Runs one queued line, chosen by its first character. getTagInt, getTagValue and getTagFlag
     * read its fields by position. Lines with any other first character, including the '2' marker,
     * do nothing, and every branch returns true.
     */
    public final boolean runScriptLine(String line) {
        int count;
        switch (line.charAt(0)) {
            case 'A':
                // Field 1 is the item count, and fields 2 onward are the items.
                count = this.getTagInt(line, 1);
                menuItems = new String[count];
                for (int index = 0; index < count; ++index) {
                    menuItems[index] = getTagValue(line, index + 2);
                }
                return true;
            case 'B':
                this.enterLoading();
                return true;
            case 'C':
                this.startPlay();
                return true;
            case 'D':
                // Fields 1 and 2 are the map and tileset names passed to startLevel.
                startLevel(getTagValue(line, 1), getTagValue(line, 2));
                return true;
            case 'E':
                // Fields 1 to 4 are kind, type and tile x and y. Field 5 is the number of patrol
                // legs, followed by a direction letter (L, R, U, D as 2, 4, 3, 1) and a length for
                // each leg. Lengths are given in tiles and stored in pixels, so 3 becomes 48. The
                // first leg sets the starting facing and animation.
                Sprite sprite = this.spawnSprite(this.getTagInt(line, 1), this.getTagInt(line, 2), this.getTagInt(line, 3), this.getTagInt(line, 4));
                if ((count = this.getTagInt(line, 5)) > 0) {
                    sprite.dirs = new byte[count];
                    sprite.legs = new int[count];
                    for (int i = 0; i < count; ++i) {
                        String dirStr = getTagValue(line, 6 + i * 2);
                        if (dirStr.equals("L")) {
                            sprite.dirs[i] = 2;
                        } else if (dirStr.equals("R")) {
                            sprite.dirs[i] = 4;
                        } else if (dirStr.equals("U")) {
                            sprite.dirs[i] = 3;
                        } else if (dirStr.equals("D")) {
                            sprite.dirs[i] = 1;
                        }

                        if (i == 0) {
                            sprite.dir = sprite.dirs[0];
                            sprite.frameIds = sprite.sets[sprite.dir - 1].ids;
                        }

                        sprite.legs[i] = this.getTagInt(line, 7 + i * 2) << 4;
                    }
                }
                return true;
            case 'F':
                // Puts camera and player at a tile offset from the map origin.
                resetScrollTo(this.getTagInt(line, 1), this.getTagInt(line, 2), true);
                return true;
            case 'G':
                String dirStr = getTagValue(line, 1);
                if (dirStr.equals("L")) {
                    playerSprite.turn(2);
                } else if (dirStr.equals("R")) {
                    playerSprite.turn(4);
                } else if (dirStr.equals("U")) {
                    playerSprite.turn(3);
                } else if (dirStr.equals("D")) {
                    playerSprite.turn(1);
                }
                return true;
            case 'H':
                // Opens a dialog with field 1, and field 2 picks the portrait side.
                this.showDialog(getTagValue(line, 1));
                this.talkLeft = this.getTagFlag(line, 2);
                return true;
            case 'I':
                // Sets the level number and loads what that level needs. Levels 3 and 5 clear
                // trapsAllowed, level 5 loads the boss images, level 2 loads rain, and level 4
                // scatters particles.
                levelId = this.getTagInt(line, 1);
                if (levelId == 3 || levelId == 5) {
                    trapsAllowed = false;
                }

                if (levelId == 5) {
                    bossBgImage = loadImage("/map/yj.png");
                    bossHeadImage = loadImage("/ui/bosshead.png");
                    bossHpImage = loadImage("/ui/bosshp.png");
                    talkImage = loadImage("/ui/talk.png");
                }

                if (levelId == 2) {
                    rainImage = loadImage("/map/rain.png");
                }

                if (levelId == 4) {
                    for (int index = 0; index < 20; ++index) {
                        particleX[index] = randomRange(0, screenW);
                        particleY[index] = randomRange(0, screenH);
                        particleSizeIndex[index] = randomRange(0, 3);
                        this.windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                    }
                }
                return true;
            case 'J':
                // The text commands differ only in target and wrap width: 'J' fills introLines at
                // screenW - 20, and 'K', 'N' and 'O' fill pageLines at widths of 30, 2 and 10 less
                // than the screen.
                introLines = wrapText(getTagValue(line, 1), screenW - 20);
                return true;
            case 'K':
                this.pageLines = wrapText(getTagValue(line, 1), screenW - 30);
                return true;
            case 'L':
                bossActive = true;
                return true;
            case 'M':
                // Starts the level tally at frame 0 with the count at zero and loads its three
                // images.
                loadLineCount = 0;
                mcImage = loadImage("/ui/mc.png");
                mc2Image = loadImage("/ui/mc2.png");
                mcNumImage = loadImage("/ui/mcnum.png");
                displayedScore = 0;
                state = 111;
                frameTick = 0;
                return true;
            case 'N':
                this.pageLines = wrapText(getTagValue(line, 1), screenW - 2);
                return true;
            case 'O':
                this.pageLines = wrapText(getTagValue(line, 1), screenW - 10);
                return true;
            default:
                return true;
        }
    }

    /**
     * Runs at most one queued line per frame while loadPhase is 3. At the end of the queue it
     * marks the script finished (5), unlocks input, and clears the queue and the bar count. Lines
     * that set loadPhase to 4, such as dialogs, hold the queue until something sets it back to 3.
     */
    public final void processScript() {
        if (loadPhase == 3) {
            if (scriptLineIndex < scriptLines.size()) {
                this.runScriptLine((String) scriptLines.elementAt(scriptLineIndex));
                ++scriptLineIndex;
            } else {
                loadPhase = 5;
                inputLocked = false;
                scriptLines.removeAllElements();
                loadLineCount = 0;
            }

        }
    }

    /**
     * Opens the pause menu on its first item. Queuing 00.sd supplies its menu items as the script
     * runs.
     */
    public final void openPauseMenu() {
        menuIndex = 0;
        this.loadScript("00.sd");
        music.rewind();
        state = 18;
    }

    /**
     * Draws a white rounded box with a black outline, used behind dialog text.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(16777215);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0);
        g.drawRoundRect(x, y, w, h, 8, 8);
    }

    /**
     * Returns a value from min up to max - 1, or -1 when the range is empty. For example, (0, 3)
     * yields 0, 1 or 2.
     */
    public static int randomRange(int min, int max) {
        return max <= min ? -1 : min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Advances the level 4 particles. Wind eases toward its target, each particle moves by
     * windSpeed - 1 to windSpeed + 1 sideways and 1 down, and a particle leaving more than 10
     * pixels past a side reappears just beyond the other side within the top three quarters.
     */
    public final void updateParticles() {
        if (this.windSpeed < this.windTarget && (frameTick & 3) == 0) {
            ++this.windSpeed;
        }

        if (this.windSpeed > this.windTarget && (frameTick & 3) == 0) {
            --this.windSpeed;
        }

        for (int i = 0; i < 20; ++i) {
            int n = randomRange(this.windSpeed - 1, this.windSpeed + 2);
            particleX[i] += n;
            ++this.particleY[i];
            if (particleX[i] < -10) {
                particleX[i] = randomRange(screenW, screenW + 10);
                this.particleY[i] = randomRange(0, screenH * 3 >> 2);
            } else if (particleX[i] > screenW + 10) {
                particleX[i] = randomRange(-10, 0);
                this.particleY[i] = randomRange(0, screenH * 3 >> 2);
            } else {
                // Particles re-enter from the top only in calm weather. When windTarget is 0 and a
                // particle falls more than 5 pixels below the screen, it reappears above the top;
                // otherwise it keeps falling until it leaves through a side.
                if (this.particleY[i] <= screenH + 5 || this.windTarget != 0) {
                    continue;
                }
                particleX[i] = randomRange(0, screenW);
                this.particleY[i] = randomRange(-10, 0);
            }

            // Every particle that was just placed again gets a new size.
            this.particleSizeIndex[i] = randomRange(0, 3);
        }

    }

    /**
     * Draws each particle as a white square whose side comes from particleSizes.
     */
    public final void drawParticles(Graphics g) {
        g.setColor(16777215);

        for (int i = 0; i < 20; ++i) {
            g.fillRect(particleX[i], this.particleY[i], this.particleSizes[this.particleSizeIndex[i]], this.particleSizes[this.particleSizeIndex[i]]);
        }

    }

    // Keeps the off-screen map buffer in step with the camera: newly exposed
    // columns and rows are redrawn into the ring buffer.
    public final void updateMapBuffer() {
        if (redrawMap) {
            // A full redraw resets both slot orders so slot i holds view column or row i. It then
            // renders everything and sets both wrap offsets to 0.
            columnOrder = new int[viewCols + 1];
            rowOrder = new int[viewRows + 1];

            ringLength = columnOrder.length;
            for (int i = 0; i < ringLength; ++i) {
                columnOrder[i] = i;
            }

            ringLength = rowOrder.length;
            for (int i = 0; i < ringLength; ++i) {
                rowOrder[i] = i;
            }

            firstCol = -scrollX >> 4;
            firstRow = -scrollY >> 4;
            this.renderMapBuffer();
            ringRow = 0;
            ringCol = 0;
            redrawMap = false;
            return;
        }

        // shiftCols and shiftRows count how many tiles the view's top-left cell moved since the
        // buffer was filled. For example, scrollX going from -30 to -34 moves it from column 1 to
        // 2, a shift of one.
        shiftCols = (-scrollX >> 4) - bufferCol;
        shiftRows = (-scrollY >> 4) - bufferRow;
        if (shiftCols != 0 || shiftRows != 0) {
            int count = 0;
            firstCol = -scrollX >> 4;
            // For a positive shift, the slots holding the view columns that left on the low side
            // are cleared and refilled with the new high columns. Then every slot's column id
            // drops by shiftCols, modulo the slot count, so those slots become the highest ids.
            if (shiftCols > 0) {
                ringLength = viewRows + 1;
                for (int n = 0; n < shiftCols; ++n) {
                    int px = this.columnIndex(shiftCols - 1 - n) << 4;
                    int col = firstCol + viewCols - count;
                    mapGraphics.fillRect(px, 0, tileW, mapBuffer.getHeight());
                    if (col >= 0 && col < mapWidth) {
                        // Rows are filled in slot order from scrollRows, and rowOrder gives each
                        // slot's map row. The lower layer uses transform bits & 7, and the upper
                        // layer is drawn into the buffer only on level 5.
                        for (int row = scrollRows; row < ringLength; ++row) {
                            if (firstRow + rowOrder[row] >= 0 && firstRow + rowOrder[row] < mapHeight) {
                                tile = lowerTiles[col][firstRow + rowOrder[row]];
                                if (tile != 0) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[col][firstRow + rowOrder[row]] & 7, px, (row << 4) - scrollRows * 16, 20);
                                }

                                tile = upperTiles[col][firstRow + rowOrder[row]];
                                if (tile != 0 && levelId == 5) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[col][firstRow + rowOrder[row]] >> 3, px, (row << 4) - scrollRows * 16, 20);
                                }
                            }
                        }
                    }

                    ++count;
                }

                ringLength = columnOrder.length;
                ringCol = (ringCol + 1) % ringLength;
                for (int n = 0; n < ringLength; ++n) {
                    columnOrder[n] = (columnOrder[n] + ringLength - shiftCols) % ringLength;
                }

                bufferCol = firstCol;
            } else if (shiftCols < 0) {
                ringLength = viewRows + 1;
                for (int n = viewCols; n > viewCols + shiftCols; --n) {
                    int px = this.columnIndex(viewCols + shiftCols + 1 + count) << 4;
                    int col = firstCol + count;
                    mapGraphics.fillRect(px, 0, tileW, mapBuffer.getHeight());
                    if (col >= 0 && col < mapWidth) {
                        for (int row = scrollRows; row < ringLength; ++row) {
                            if (firstRow + rowOrder[row] >= 0 && firstRow + rowOrder[row] < mapHeight) {
                                tile = lowerTiles[col][firstRow + rowOrder[row]];
                                if (tile != 0) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[col][firstRow + rowOrder[row]] & 7, px, (row << 4) - scrollRows * 16, 20);
                                }

                                tile = upperTiles[col][firstRow + rowOrder[row]];
                                if (tile != 0 && levelId == 5) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[col][firstRow + rowOrder[row]] >> 3, px, (row << 4) - scrollRows * 16, 20);
                                }
                            }
                        }
                    }

                    ++count;
                }

                ringLength = columnOrder.length;
                ringCol = (ringCol + ringLength - 1) % ringLength;
                for (int n = 0; n < ringLength; ++n) {
                    columnOrder[n] = (columnOrder[n] - shiftCols) % ringLength;
                }

                bufferCol = firstCol;
            }

            firstRow = -scrollY >> 4;
            int countQ = 0;
            // Rows follow the same scheme with rowOrder. The column pass has already updated
            // columnOrder, so column lookups here use the new order.
            if (shiftRows > 0) {
                ringLength = viewCols + 1;
                for (int n = 0; n < shiftRows; ++n) {
                    int py = this.rowIndex(shiftRows - 1 - n) << 4;
                    int row = firstRow + viewRows - countQ;
                    mapGraphics.fillRect(0, py, mapBuffer.getWidth(), tileH);
                    if (row >= 0 && row < mapHeight) {
                        for (int col = 0; col < ringLength; ++col) {
                            if (firstCol + columnOrder[col] >= 0 && firstCol + columnOrder[col] < mapWidth) {
                                tile = lowerTiles[firstCol + columnOrder[col]][row];
                                if (tile != 0) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[firstCol + columnOrder[col]][row] & 7, col << 4, py, 20);
                                }

                                tile = upperTiles[firstCol + columnOrder[col]][row];
                                if (tile != 0 && levelId == 5) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[firstCol + columnOrder[col]][row] >> 3, col << 4, py, 20);
                                }
                            }
                        }
                    }

                    ++countQ;
                }

                ringLength = rowOrder.length;
                ringRow = (ringRow + 1) % ringLength;
                for (int n = 0; n < ringLength; ++n) {
                    rowOrder[n] = (rowOrder[n] + ringLength - shiftRows) % ringLength;
                }
            } else {
                // With no row shift this returns early, which skips setting bufferRow; it already
                // equals firstRow in that case.
                if (shiftRows >= 0) {
                    return;
                }

                ringLength = viewCols + 1;
                for (int n = viewRows; n > viewRows + shiftRows; --n) {
                    int py = this.rowIndex(viewRows + shiftRows + 1 + countQ) << 4;
                    int row = firstRow + countQ;
                    mapGraphics.fillRect(0, py, mapBuffer.getWidth(), tileH);
                    if (row >= 0 && row < mapHeight) {
                        for (int col = 0; col < ringLength; ++col) {
                            if (firstCol + columnOrder[col] >= 0 && firstCol + columnOrder[col] < mapWidth) {
                                tile = lowerTiles[firstCol + columnOrder[col]][row];
                                if (tile != 0) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[firstCol + columnOrder[col]][row] & 7, col << 4, py, 20);
                                }

                                tile = upperTiles[firstCol + columnOrder[col]][row];
                                if (tile != 0 && levelId == 5) {
                                    drawImageRegion(mapGraphics, mapImage, xs[tile - 1], ys[tile - 1], tileW, tileH, tileTransforms[firstCol + columnOrder[col]][row] >> 3, col << 4, py, 20);
                                }
                            }
                        }
                    }

                    ++countQ;
                }

                ringLength = rowOrder.length;
                ringRow = (ringRow + ringLength - 1) % ringLength;
                for (int n = 0; n < ringLength; ++n) {
                    rowOrder[n] = (rowOrder[n] - shiftRows) % ringLength;
                }
            }

            bufferRow = firstRow;
        }
    }

    /**
     * Returns the buffer slot currently holding view column columnId, or -1.
     */
    public final int columnIndex(int columnId) {
        for (int i = 0; i < columnOrder.length; ++i) {
            if (columnOrder[i] == columnId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the buffer slot currently holding view row rowId, or -1.
     */
    public final int rowIndex(int rowId) {
        for (int i = 0; i < rowOrder.length; ++i) {
            if (rowOrder[i] == rowId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the whole buffer for the view whose top-left tile is firstCol, firstRow. View column i
     * and row j go to slot (i, j - scrollRows), and cells outside the map stay black. The origin
     * is recorded in bufferCol and bufferRow for updateMapBuffer.
     */
    public final void renderMapBuffer() {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, scrollRows * 16, mapBuffer.getWidth(), mapBuffer.getHeight());

        int endCol = viewCols + 1;
        int endRow = viewRows + 1;
        for (int index = 0; index < endCol; index++) {
            if (firstCol + index >= 0 && firstCol + index < mapWidth) {
                for (int j = scrollRows; j < endRow; ++j) {
                    if (firstRow + j >= 0 && firstRow + j < mapHeight) {
                        tile = lowerTiles[firstCol + index][firstRow + j];
                        tileDestX = index << 4;
                        tileDestY = (j << 4) - scrollRows * 16;
                        if (tile != 0) {
                            tileSrcX = (tile - 1) % tilesetCols << 4;
                            tileSrcY = (tile - 1) / tilesetCols << 4;
                            drawImageRegion(g, mapImage, tileSrcX, tileSrcY, tileW, tileH, tileTransforms[firstCol + index][firstRow + j] & 7, tileDestX, tileDestY, 20);
                        }
                        tile = upperTiles[firstCol + index][firstRow + j];
                        if (tile != 0 && levelId == 5) {
                            tileSrcX = (tile - 1) % tilesetCols << 4;
                            tileSrcY = (tile - 1) / tilesetCols << 4;
                            drawImageRegion(g, mapImage, tileSrcX, tileSrcY, tileW, tileH, tileTransforms[firstCol + index][firstRow + j] >> 3, tileDestX, tileDestY, 20);
                        }
                    }
                }
            }
        }

        bufferCol = firstCol;
        bufferRow = firstRow;

    }

    // Draws the ring-buffered map image, split into up to four parts at the wrap seams.
    public final void drawMap(Graphics g) {
        // mapX and mapY are the part of the scroll within one tile, from 0 down to -15; for
        // example, scrollX -37 gives -37 + 32 = -5. Without a wrap the buffer is drawn in one
        // piece. Otherwise it is drawn once shifted by the wrap offset and again starting at the
        // seam, each through its own clip.
        mapX = scrollX + (-scrollX >> 4 << 4);
        mapY = scrollY + (-scrollY >> 4 << 4) + scrollRows * 16;
        mapX += shakeX;
        mapY += shakeY;

        if (ringCol == 0 && ringRow == 0) {
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(mapBuffer, mapX, mapY, 20);
        } else if (ringRow == 0) {
            int n = (viewCols + 1 - ringCol << 4) + mapX;
            g.setClip(0, 0, n, screenH);
            g.drawImage(mapBuffer, mapX - (ringCol << 4), mapY, 20);
            g.setClip(n, 0, screenW - n, screenH);
            g.drawImage(mapBuffer, n, mapY, 20);
        } else if (ringCol == 0) {
            int n2 = (viewRows + 1 - ringRow << 4) + mapY;
            g.setClip(0, 0, screenW, n2);
            g.drawImage(mapBuffer, mapX, mapY - (ringRow << 4), 20);
            g.setClip(0, n2, screenW, screenH - n2);
            g.drawImage(mapBuffer, mapX, n2, 20);
        } else {
            seamX = (viewCols + 1 - ringCol << 4) + mapX;
            seamY = (viewRows + 1 - ringRow << 4) + mapY;
            wrapX = mapX - (ringCol << 4);
            wrapY = mapY - (ringRow << 4);
            g.setClip(0, 0, seamX, seamY);
            g.drawImage(mapBuffer, wrapX, wrapY, 20);
            g.setClip(seamX, 0, screenW - seamX, seamY);
            g.drawImage(mapBuffer, seamX, wrapY, 20);
            g.setClip(0, seamY, seamX, screenH - seamY);
            g.drawImage(mapBuffer, wrapX, seamY, 20);
            g.setClip(seamX, seamY, screenW - seamX, screenH - seamY);
            g.drawImage(mapBuffer, seamX, seamY, 20);
        }

        // Resets the clip so later drawing in paint is not limited to the last piece.
        g.setClip(0, 0, screenW, screenH);

    }
}
