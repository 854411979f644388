/*
 * Runs a lane-based arcade game on a fixed 176x208 full-screen canvas, where the field screen
 * picks the active state. paint and keyPressed each switch on screen, calling one draw method and
 * one key handler per state. Draw methods also advance counters and change screen, so painting is
 * part of the game flow, not only output. A thread started in the constructor repaints about every
 * 55 ms, and a java.util.Timer runs a TickTask built on this canvas every tickPeriod ms;
 * updateGame advances movement, collisions and spawning one tick at a time. Both paths share the
 * enemies, playerShots and bullets arrays and the 19-int saveData array, which is stored in a
 * RecordStore. startLevel must run before play begins, because it allocates those arrays and
 * starts the timer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas to draw over the whole display, and implements Runnable so the constructor
 * can start its own repaint loop on this object.
 */
public class GameCanvas extends FullCanvas implements Runnable {

   /**
    * Started in the constructor; it runs run(), which repaints until exitRequested becomes true.
    */
   public Thread gameThread;

  // =================== 控制鍵碼定義 ===================
  public static final byte KEY_UP = -1;
  /**
   * Raw key codes as delivered to keyPressed; the negative values are the device's navigation and
   * soft keys.
   */
  public static final byte KEY_DOWN = -2;
  public static final byte KEY_LEFT = -3;
  public static final byte KEY_RIGHT = -4;
  public static final byte KEY_FIRE = -5;
  public static final byte KEY_SOFT_LEFT = -6;
  public static final byte KEY_SOFT_RIGHT = -7;
  public static final byte KEY_CLEAR = -8;
  /**
   * Digit keys use their character codes, so k - KEY_1 turns '1'..'5' into 0..4, which the submenu
   * uses as a direct cursor index.
   */
  public static final byte KEY_0 = 48;
  public static final byte KEY_1 = 49;
  public static final byte KEY_2 = 50;
  public static final byte KEY_3 = 51;
  public static final byte KEY_4 = 52;
  public static final byte KEY_5 = 53;
  public static final byte KEY_6 = 54;
  public static final byte KEY_7 = 55;
  public static final byte KEY_8 = 56;
  public static final byte KEY_9 = 57;
  public static final byte KEY_STAR = 42;
  public static final byte KEY_POUND = 35;

  /**
   * Song number passed to playSong; it selects the resource /sound/s1.mid.
   */
  public static final int MUSIC_MAIN = 1;

  // =================== 遊戲狀態 ===================
   public static final int STATE_SPLASH = 2;
   public static final int STATE_MENU_INTRO = 3;
   public static final int STATE_PAUSED = 4;
   public static final int STATE_SUBMENU = 5;

  public static final int STATE_MENU = 11;
   public static final int STATE_PLAYING = 12;
   public static final int STATE_TALK = 13;
   public static final int STATE_CLEAR = 14;
   public static final int STATE_GAME_OVER = 15;
   public static final int STATE_EXTRA_16 = 16;
   public static final int STATE_BONUS_COUNT = 17;
   public static final int STATE_BONUS_PLAY = 18;
   public static final int STATE_LEVEL_UP = 19;
   public static final int STATE_EXTRA_21 = 21;
   public static final int STATE_EXTRA_22 = 22;
   public static final int STATE_EXTRA_23 = 23;
   public static final int STATE_HELP = 31;
   public static final int STATE_OPTIONS = 32;
   public static final int STATE_ABOUT = 33;
   public static final int STATE_RANKING = 34;
   public static final int STATE_LOADING = 44;
   public static final int STATE_CREDITS = 99;
// =================== 遊戲常數 ===================
  public static final int MAX_PLAYER_SHOTS = 8;
  /**
   * Rows in the enemies array; findFreeEnemySlot searches all six.
   */
  public static final int ENEMY_SLOT_COUNT = 6;
// =================== Engine objects ===================
  private Auctop midlet;
  /**
   * Created anew by every startGameTimer call and scheduled on timer; stopTimer drops it.
   */
  private TickTask tickTask;
  private Player player;
  private VolumeControl volumeControl;
  /**
   * Opened and closed again by each load and save; it is not held open between calls.
   */
  private RecordStore recordStore;
  private Random random;
  private Timer timer;
  private StringBuffer buffer;
  /**
   * Default font; drawRanking measures score strings with it to place the coin icon left of a
   * right-aligned number.
   */
  private Font font;

  // =================== Images ===================
  private Image[] bgImages = new Image[3];
  /**
   * Player sprites: 0 idle, 1-2 throw, 3-4 lure, 5-7 bonus-round poses, 8-9 a two-frame overlay,
   * 10 the hit pose.
   */
  private Image[] spriteImages = new Image[11];
  private Image[] counterImages = new Image[10];
  private Image[] shotImages = new Image[4];
  /**
   * Indexed by enemy kind and then frame. Kinds 0-2 load seven frames and kind 3 loads six, so
   * characterImages[3][6] stays null.
   */
  private Image[][] characterImages = new Image[4][7];
  private Image[] itemImages = new Image[5];
  /**
   * Digit strips: 0 small score digits (5 px), 1 medium (7 px), 2 large (14 px), 3 combo digits
   * (10 px), 4 a label image, 5 the 8-px digits for the level and volume.
   */
  private Image[] numberImages = new Image[6];
  private Image[] barImages = new Image[3];
  private Image[] moneyImages = new Image[5];
  /**
   * Set to null when the bonus scroll-out ends; no image is stored in it here.
   */
  private Image[] tempImages;
  private Image comboImage;

  // =================== Movement / combat state ===================
  private int playerPose;
  /**
   * Number of draw frames the current pose lasts, set by setPlayerPose.
   */
  private int poseLength;
  private int skipCount;
  /**
   * Player row from 0 to 11. The player is drawn at y = originY + 35 + cursorRow * 10, so rows are
   * 10 px apart.
   */
  private int cursorRow;
  /**
   * Frames spent in the current pose; drawPlayer resets the pose to idle once it reaches
   * poseLength.
   */
  private int poseTick;
  private boolean animating;
  /**
   * Number of occupied playerShots slots. spawnPlayerShot, resolveHit, the move loops and
   * resetRound keep it in step with the slots.
   */
  private int playerShotCount;
  /**
   * One row per shot: [0] kind (0 free, 1 normal, 2 special), [1] x, [2] y. Shots start near x 132
   * and move left.
   */
  private int[][] playerShots;
  private int bulletCount;
  /**
   * Up to two enemy bullets: [0] active flag, [1] x, [2] y. They travel right toward the player
   * column.
   */
  private int[][] bullets;
  private int[] flagValues = new int[2];
  private int stepTimer;
  /**
   * One row per enemy: [0] state, [1] kind, [2] speed, ammo or carried item, [3] length of the
   * current state in ticks, [4] ticks spent in it, [5] lane x, [6] y, [7] combo number shown on
   * death, [8] 1 when killed by a special shot, [9] blink counter.
   */
  private int[][] enemies;
  /**
   * Enemies per lane. Spawn placement only adds to a lane while its count plus one is below 3, so
   * the random choice allows at most two per lane.
   */
  private int[] laneCounts = new int[3];
  /**
   * Kills still needed to clear the stage; addScore counts it down.
   */
  private int killsLeft;
  private int hitCount;
  private int maxKills;
  private int enemyCount;
  /**
   * Cap on enemies on the field at once during normal play, chosen per stage by setupLevel.
   */
  private int maxEnemies;
  private int bonusHits;
  /**
   * Added to a random roll from 0 to 10 that picks the kind of each new enemy. A higher base
   * shifts rolls toward the upper kinds.
   */
  private int enemyTypeBase;
  /**
   * Ticks left before the next spawn attempt; pickSpawnDelay refills it with 4 to 9.
   */
  private int spawnCooldown;
  private int levelEnemyBudget;
  private int enemyBudget;
  private int displayedBonus;
  private int comboCount;
  /**
   * Every spawn whose spawnTick is a multiple of this is forced to be an item carrier, once
   * spawnTick is past 5.
   */
  private int carrierInterval;
  /**
   * Counts spawns in normal play; it drives the wave pauses and the carrier schedule.
   */
  private int spawnTick;
  /**
   * While true, a normal or special shot that meets an enemy more than 16 px below its top knocks
   * kinds 0 and 1 back instead of killing them. useItem clears it during a freeze; an empty field
   * or the end of an effect sets it again.
   */
  private boolean spawnReady;
  /**
   * Active item effect: 0 none, 1 freeze, 2 lure. No new enemies spawn while it is non-zero.
   */
  private int itemEffect;
  /**
   * Frames the effect overlay is still shown; drawEnemies counts it down every frame.
   */
  private int effectTimer;
  /**
   * Counts money bags hit in the bonus round. At stage clear or game over it is multiplied by 10
   * and added to the score.
   */
  private int levelScore;
  /**
   * Bonus-round spawns left; removeEnemy and killEnemy end the round when an enemy leaves while it
   * is already 0.
   */
  private int spawnsLeft;
  private int pauseFrames;
  /**
   * Frames left for a transition banner or box before the next phase starts.
   */
  private int transitionTimer;
  /**
   * Money bags that may still appear this stage, from 1 to 3.
   */
  private int moneyBagsLeft;
  /**
   * True while the bonus round is running, from the money-bag kill in addScore until its last
   * enemy leaves.
   */
  private boolean bonusActive;
  /**
   * Set when a normal shot hits a money bag; handlePlayKey blocks firing and items until the bonus
   * starts.
   */
  private boolean bonusPending;
   /**
    * Set to 3 when an item is picked up and to 2 when freeze or lure is used; updateGame counts it
    * down once per tick.
    */
   private int flashTimer = 0;
  private int fadeTimer;
  private int initFlag;
   /**
    * Held direction: 1 up, 2 down. updateGame keeps moving cursorRow once per tick until
    * keyReleased clears it or an edge row is reached.
    */
   private int keyRepeatDir = 0;		// direction being repeated
   /**
    * While true, keyPressed drops every key. Draw methods clear it once the new screen is fully
    * drawn.
    */
   private boolean inputLocked = false;
   /**
    * Asks the current draw method for a full redraw instead of a partial one. Most draw methods
    * clear it after use.
    */
   public boolean needsRedraw = true;
   /**
    * Set on top of needsRedraw when the layer under a menu or overlay must be rebuilt as well.
    */
   private boolean fullRedraw = true;  // Toggled when redraw of full game play area needed
  public boolean musicOn = true;
   /**
    * Set by the main-menu fire key; drawMainMenu acts on it on its next frame, after the highlight
    * has been drawn.
    */
   public boolean menuCommitted = false;
  // Partial redraw flags
  private boolean hudDirty = false;         // Item slots
  private boolean scoreDirty = false;       // Score area
  private boolean barDirty = false;         // Power bar
  private boolean levelDirty = false;       // Level counter
  /**
   * Once true, loadStageImagesStep skips loading and switches screens at once; clearImages does
   * not reset it.
   */
  private boolean menuInitDone = false;      // Resource loading completed
  /**
   * Set by startLevel; the next drawPlayfield frame sends the game to the stage intro.
   */
  private boolean gameStarting = false;

  // =================== More state ===================
  private int hudRedraw;
  private int[] unusedSlots = new int[4];
  /**
   * Score before the stage-clear bonus; drawClear counts it up on screen.
   */
  private int previousScore;
  /**
   * Phase within the current screen; each draw method gives its own meaning to the values.
   */
  private int subState;
  /**
   * Power gauge from 0 to 109 px. It reaches 0 only through consumePower, which then ends the
   * game.
   */
  private int gaugeLevel;
  /**
   * Progress needed for the next level, from computeLevelThreshold.
   */
  private int levelThreshold;
  /**
   * Frames left of the refill blink; drawPowerBar holds the gauge at 109 while it runs.
   */
  private int flashFrames;
  /**
   * Chooses the lure background: drawPlayfield shakes the layers while it is below 1 and draws
   * them still otherwise.
   */
  private int itemTimer = 0;
  private int spareCounter;
   /**
    * Current state, one of the STATE_ values; paint and keyPressed dispatch on it.
    */
   private int screen;
   /**
    * Screen to return to from pause or the submenu, and the screen loading switches to when it
    * finishes.
    */
   private int previousScreen;
  /**
   * Screen the help page returns to; only STATE_SUBMENU is treated specially.
   */
  private int returnScreen;
   /**
    * Fixed layout size; all positions in this class assume 176x208 instead of reading getWidth and
    * getHeight.
    */
   private int screenWidth;
   private int screenHeight;
   /**
    * Top-left corner of the play area; it is 0 and every drawing offset is added to it.
    */
   private int originX;
   private int originY;
  /**
   * Scratch coordinates shared by many draw methods; drawTalkScene also uses drawX as the car
   * position across frames.
   */
  private int drawX;
  private int drawY;
  /**
   * Scratch values, also used across frames by drawClear as a bar width and a step count.
   */
  private int tempX;
  private int tempY;
  /**
   * Holds a lane index or, while spawning, the kind roll; drawClear also keeps the progress-bar
   * width in it.
   */
  private int laneIndex;
  /**
   * Frame counter used for sprite parity and short delays. Many screens reset it on entry and use
   * its value as a sub-phase.
   */
  private int animTick = 0;
   /**
    * Second frame counter for dialog pages, the stage intro and the level-up animation.
    */
   private int subFrame = 0;
   /**
    * Index of the next image group for loadStageImagesStep; it must be set to 0 before entering
    * STATE_LOADING.
    */
   private int loadStep = 0;
   /**
    * Highlighted main-menu row, 0 to 5, wrapping at both ends.
    */
   private int menuIndex = 0;
  private int menuPrevIndex = 0;
   /**
    * Row highlighted on the current menu screen; also the dialog page index in the talk scene.
    */
   private int cursor = 0;
  /**
   * Shared loop counter that some draw methods also keep across frames as a scroll offset or step
   * size, so calling a loader in between would change those values.
   */
  private int loopIndex = 0;
  /**
   * Help page from 0 to 3.
   */
  private int helpPage = 0;
  /**
   * Every spawn whose counter is a multiple of this starts a short pause; setupLevel computes it
   * from killsLeft.
   */
  private int waveInterval = 0;
   /**
    * Ticks during which spawning is held off. addScore sets a huge value to stop spawning before
    * the bonus round.
    */
   private int spawnPause = 0;
  /**
   * Timer period in ms, derived from the speed setting.
   */
  private int tickPeriod = 0;
   /**
    * Extra ms added to the run loop's fixed 50 ms sleep.
    */
   private int frameSleep = 5;
  private int unusedTimerA;
   /**
    * Counts logic ticks in play and bonus; it feeds the random rolls and gates money bags until it
    * passes 10.
    */
   private int frameTick;
   // Save slots: 1 speed, 2 volume, 4 score, 5 stage, 6-9 item queue, 10 best combo,
   // 11/12 and 13/14 the two top scores with their levels, 15 level, 16 shot capacity,
   // 17 level progress, 18 best combo of the current game.
   private int[] saveData = new int[19];
   public String resourcePrefix = "/res/";
   /**
    * While true, run skips its repaint. hideNotify and the pause key set it; showNotify and
    * resuming from pause clear it.
    */
   public boolean paintBusy = false;

   /**
    * Ends the run loop, which then calls destroyApp on the midlet.
    */
   boolean exitRequested = false;
   int miscCountA = 0;
   int miscCountB = 0;
  Image[] talkManImages = new Image[2];
  Image[] talkGirlImages = new Image[2];
  Image carImage;
  Image[] talkImages = new Image[2];
  Image messageImage;
  Image barHighlightImage;
  Image submenuImage;
  Image pauseImage;
  /**
   * Shows the pause overlay in paint until the left soft key is pressed; set by hideNotify for any
   * screen but the splash.
   */
  boolean pausedDisplay = false;
  Image bonusImage;
  Image bonusBoxImage;
  Image bonusBarImage;
  Image[] levelUpImages = new Image[4];
  Image stageImage;
  Image startImage;
  Image playBarImage;
  Image manBoxImage;
  Image[] blinkImages = new Image[3];
  Image[][] luredImages = new Image[3][2];
  Image[] frozenImages = new Image[2];
  Image[] briLeftImages = new Image[2];
  Image[] clockImage = new Image[1];
  Image[] sexyImages = new Image[2];
  Image logoImage = null;
  Image titleImage = null;
  Image introImage = null;
  Image keyImage = null;
  int introStep = 0;
  Image[] menuImages = new Image[4];
  Image[] gameOverImages = new Image[4];
   Image clearImage;
   Image clearTextImage;
   Image clearBarImage;
   Image keyInfoImage;
   Image moneyImage;

   /**
    * Builds the canvas, starts the repaint thread, loads settings and core images, and leaves the
    * game on the splash screen.
    */
   public GameCanvas(Auctop midlet) {
      this.midlet = midlet;
      screenWidth = 176;
      screenHeight = 208;
      // Ensure all image arrays start empty
      clearImages();
      // Origin of the play area; every layout offset is added to it.
      originX = 0;
      originY = 0;

      // The loop's first repaint comes after a 55 ms sleep; until screen is set below, it is 0,
      // which paint's default case ignores.
      gameThread = new Thread(this);
      gameThread.start();

      // Must run before updateTickPeriod, which reads the speed from saveData[1].
      loadOrCreateSave();
      updateTickPeriod();
      font = Font.getDefaultFont();
      random = new Random();
      loadCoreImages();

      // The splash starts with input locked; drawSplash unlocks it at its sixth step.
      screen = STATE_SPLASH;
      subState = 0;
      animTick = 0;
      inputLocked = true;
      needsRedraw = true;
      initFlag = 1;
   }

   /**
    * Repaints and waits for each paint to finish, then sleeps, until exitRequested is set.
    */
   public void run() {
	    while (!exitRequested) {
	        pauseFrame(frameSleep);
	    	// Skipped while hidden or paused, so the last drawn frame stays on screen.
	    	if (!this.isPainting())
      {
	      this.repaint();
	      this.serviceRepaints();
	      }
	    }
	    midlet.destroyApp(false);
	}

   /**
    * Sleeps 50 + delay ms; with frameSleep at 5 that gives one repaint about every 55 ms, or about
    * 18 per second.
    */
   public void pauseFrame(int delay)
   {
      try
      {
         Thread.sleep(50 + delay);
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Loads the background layers, item icons and combo image. Each group is skipped when its first
    * slot is already filled, so repeated calls are cheap.
    */
   public void loadCoreImages() {
       try {
           // 核心背景
           if (bgImages[0] == null) {
               for (int i = 0; i < 3; i++) {
                   bgImages[i] = Image.createImage(resourcePrefix + "bg" + i + ".png");
               }
           }
           // 道具圖標
           if (itemImages[0] == null) {
               // Uses the shared loopIndex field as its counter and leaves it at 5.
               for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                   itemImages[loopIndex] = Image.createImage(resourcePrefix + "item" + loopIndex + ".png");
               }
           }
           // combo 圖
           comboImage = Image.createImage(resourcePrefix + "combo.png");
           // An exception in any load skips the rest of the method, leaving later images null.
           System.gc();
       } catch (Exception e) {
       }
   }

   /**
    * Loads the player sprites and power-bar images, each group only if its first slot is empty.
    */
   public void loadSpriteImages() {
      try {
         if (spriteImages[0] == null) {
            for (int i = 0; i < 11; i++) {
                spriteImages[i] = Image.createImage(resourcePrefix + "g" + i + ".png");
            }
        }
         if (barImages[0] == null) {
             for (int i = 0; i < 3; i++) {
                 barImages[i] = Image.createImage(resourcePrefix + "bar" + i + ".png");
             }
         }
            System.gc();
        } catch (Exception e) {
        }
    }

   // Loads one group of stage images per call; when done, switches to previousScreen.
   public void loadStageImagesStep() {
      try {
    	  // Once menuInitDone is set, the groups are skipped and the switch happens on the first
    	  // call.
    	  if (!menuInitDone) {
      switch (loadStep) {
         case 0:
            if (characterImages[0][0] == null) {
               for (loopIndex = 0; loopIndex < 7; loopIndex++) {
                  characterImages[0][loopIndex] = Image.createImage(this.resourcePrefix + "c0_" + loopIndex + ".png");
               }
            }
            break;
         case 1:
            if (characterImages[1][0] == null) {
               for (loopIndex = 0; loopIndex < 7; loopIndex++) {
                  characterImages[1][loopIndex] = Image.createImage(this.resourcePrefix + "c1_" + loopIndex + ".png");
               }
            }
            break;
         case 2:
            if (characterImages[2][0] == null) {
               for (loopIndex = 0; loopIndex < 7; loopIndex++) {
                  characterImages[2][loopIndex] = Image.createImage(this.resourcePrefix + "c2_" + loopIndex + ".png");
               }
            }
            break;
         case 3:
            if (characterImages[3][0] == null) {
               // Kind 3 has only six frames.
               for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                  characterImages[3][loopIndex] = Image.createImage(this.resourcePrefix + "c3_" + loopIndex + ".png");
               }
            }
            break;
         case 4:
            if (shotImages[0] == null) {
               for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                  shotImages[loopIndex] = Image.createImage(this.resourcePrefix + "shot" + loopIndex + ".png");
               }
            }
            // Loads digit strips 0 and 1 here; strips 2 to 5 follow in the next step, with slot 2
            // as their guard.
            if (numberImages[0] == null) {
               for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                  numberImages[loopIndex] = Image.createImage(this.resourcePrefix + "num" + loopIndex + ".png");
               }
            }
            break;
         case 5:
            if (itemImages[0] == null) {
               for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                  itemImages[loopIndex] = Image.createImage(this.resourcePrefix + "item" + loopIndex + ".png");
               }
            }
            if (numberImages[2] == null) {
               for (loopIndex = 2; loopIndex < 6; loopIndex++) {
                  numberImages[loopIndex] = Image.createImage(this.resourcePrefix + "num" + loopIndex + ".png");
               }
            }
            break;
         case 6:
            if (moneyImages[0] == null) {
               for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                  moneyImages[loopIndex] = Image.createImage(this.resourcePrefix + "money" + loopIndex + ".png");
               }
            }
            break;
         // Step 7 and later finish loading: return to the stored screen and start the dialog music
         // when that screen is the talk scene.
         default:
            System.gc();
            screen = previousScreen;
            menuInitDone = true;
            if (screen == STATE_TALK)
            	  playSong(12);
            break;
      }
      }
      else
      {
    	    System.gc();
            screen = previousScreen;
            if (screen == STATE_TALK)
                playSong(12);
            menuInitDone = true;
      }
         System.gc();
      } catch (Exception e) {}
      // Incremented after every call, including the one that switches screens.
      loadStep++;
   }

   /**
    * Drops the stage images so the next load rebuilds them. Background, combo and dialog images
    * are kept.
    */
   private void clearImages() {
      for (int i = 0; i < 11; i++) {
         spriteImages[i] = null;
      }
      for (int i = 0; i < 4; i++) {
         shotImages[i] = null;
         for (int j = 0; j < 7; j++) {
            characterImages[i][j] = null;
         }
      }
      for (int i = 0; i < 6; i++) {
         numberImages[i] = null;
      }
      for (int i = 0; i < 5; i++) {
         itemImages[i] = null;
         moneyImages[i] = null;
      }
      for (int i = 0; i < 3; i++) {
         barImages[i] = null;
      }
   }

   /**
    * Cancels any running timer before creating a new one, so only one TickTask runs. The first
    * tick fires after 200 ms and then every tickPeriod ms.
    */
   public void startGameTimer() {
      frameTick = 0;
      if (timer != null) {
         timer.cancel(); // 清除舊的 Timer，避免重覆排程
         timer = null;
      }

      // Recomputed so a speed change in the options takes effect on the next level start.
      updateTickPeriod();
      tickTask = new TickTask(this);
      timer = new Timer();
      timer.schedule(tickTask, 200L, tickPeriod);
   }

   /**
    * Cancels the timer and drops both references; startGameTimer builds new ones.
    */
   public void stopTimer() {
      try {
          if (timer != null) {
              timer.cancel();
          }
          if (tickTask != null) {
        	  tickTask = null;
          }
          if (timer != null) {
              timer = null;
          }
      } catch (Exception e) {
          // 忽略例外，避免遊戲中斷
      }
  }

   /**
    * Advances one logic tick. Play and bonus screens move the player, shots and enemies; every
    * other screen only counts flashTimer down.
    */
   public void updateGame() {
       if (screen == STATE_PLAYING) {
           // --- 游標 D-pad 移動 ---
           if (keyRepeatDir != 0) {
               if (keyRepeatDir == 1) {
                   if (cursorRow > 0) cursorRow--;
                   else keyRepeatDir = 0;
               } else if (keyRepeatDir == 2) {
                   if (cursorRow < 11) cursorRow++;
                   else keyRepeatDir = 0;
               }
           }
           // --- 玩家子彈移動 ---
           for (int i = 0; i < MAX_PLAYER_SHOTS; i++) {
               if (playerShots[i][0] != 0) {
                   if (playerShots[i][1] > 0) {
                       if (playerShots[i][0] == 1) playerShots[i][1] -= 6;
                       else playerShots[i][1] -= 8;
                   } else {
                       playerShots[i][0] = 0;
                       playerShots[i][1] = 0;
                       playerShots[i][2] = 0;
                       if (playerShotCount > 0) playerShotCount--;
                   }
               }
           }
           // Movement runs before the hit test, so collisions use this tick's new positions.
           updateEnemiesAndBullets();
           checkEnemyCollisions();
           frameTick++;
       } else if (screen == STATE_BONUS_PLAY) {
           // BONUS game: enemy movement + special shot collision
           if (keyRepeatDir != 0) {
               if (keyRepeatDir == 1) {
                   if (cursorRow > 0) cursorRow--;
                   else keyRepeatDir = 0;
               } else if (keyRepeatDir == 2) {
                   if (cursorRow < 11) cursorRow++;
                   else keyRepeatDir = 0;
               }
           }
           // The bonus round has its own spawn and fall logic, and only special shots in the first
           // two slots move, 7 px per tick.
           spawnAndMoveEnemies();
           checkSpecialHits();
           for (int i = 0; i < 2; i++) {
               if (playerShots[i][0] != 0) {
                   if (playerShots[i][1] > 0) {
                       playerShots[i][1] -= 7;
                   } else {
                       playerShots[i][0] = 0;
                       playerShots[i][1] = 0;
                       playerShots[i][2] = 0;
                       if (playerShotCount > 0) playerShotCount--;
                   }
               }
           }
          frameTick++;
       }
       // 閃爍計時
       if (flashTimer > 0) flashTimer--;
   }

   /**
    * Bonus-round hits: each special shot is checked against the first four money bags still
    * falling. The test compares the shot point (x + 12, y + 8) with a box from x - 12 to x + 28
    * and y - 8 to y + 24 around the bag. A hit bag dies for 3 ticks and adds one to levelScore;
    * the shot is not removed, so it can collect several bags.
    */
   private void checkSpecialHits() {
       if (playerShotCount > 0 && enemyCount > 0) {
           for (int i = 0; i < 2; i++) {
               if (playerShots[i][0] == 2) {
                   for (int e = 0; e < 4; e++) {
                       if (enemies[e][0] == 1 && playerShots[i][1] + 12 >= enemies[e][5] - 12
                               && playerShots[i][1] + 12 <= enemies[e][5] + 28 && playerShots[i][2] + 8 >= enemies[e][6] - 8
                               && playerShots[i][2] + 8 <= enemies[e][6] + 24) {
                           enemies[e][0] = 4;
                           enemies[e][3] = 3;
                           enemies[e][4] = 0;
                           enemies[e][8] = 1;
                           subFrame = 2;
                           levelScore++;
                       }
                   }
               }
           }
       }
   }

   /**
    * Player shots vs enemies in the same lane.
    * Shot slot: [0] 0=free, 1=normal, 2=special; [1]=x; [2]=y
    */
   private void checkEnemyCollisions() {
       // Only the first saveData[16] slots are checked, matching the capacity used when firing.
       if (playerShotCount > 0 && enemyCount > 0) {
           for (int i = 0; i < saveData[16]; i++) {
               if (playerShots[i][0] > 0) {
                   // laneAt maps the shot's x to lane 1 to 3, or 0 in the gaps between lanes.
                   int laneIdx = laneAt(playerShots[i][1], playerShots[i][0]);
                   if (laneIdx != 0 && laneCounts[laneIdx - 1] > 0) {
                       // Enemies are matched by exact lane x (originX + 10, 56 or 102), and only
                       // walking (1) or frozen (6) ones can be hit.
                       for (int slot = 0; slot < maxEnemies; slot++) {
                           // The shot kind is checked again because resolveHit may free a normal
                           // shot during this loop, so one normal shot hits at most one enemy.
                           if (playerShots[i][0] > 0 && (enemies[slot][0] == 1 || enemies[slot][0] == 6)
                                   && enemies[slot][5] == originX + 10 + (laneIdx - 1) * 46) {
                               resolveHit(playerShots[i][2], slot, i);
                           }
                       }
                   }
               }
           }
       }
   }

   /**
    * Resolves a hit of a player shot on an enemy.
    * Enemy type [1]: 0,1,2 = normal kinds, 3 = item carrier, 4 = money bag
    */
   private void resolveHit(int shotY, int slot, int shotSlot) {
       // Normal shot: it must fall within the enemy's 28 px height, counting one pixel above its
       // top.
       if (playerShots[shotSlot][0] == 1) {
           if (shotY + 1 >= enemies[slot][6] && shotY <= enemies[slot][6] + 28) {
               if (enemies[slot][1] != 3) {
                   // While spawnReady, a shot more than 16 px below the enemy's top knocks kinds 0
                   // and 1 back for 2 ticks, and the shot flies on. Kinds 2 and 4 are not affected
                   // by this hit.
                   if (spawnReady && shotY > enemies[slot][6] + 16) {
                       if (enemies[slot][1] != 4 && enemies[slot][1] != 2) {
                           enemies[slot][0] = 2;
                           enemies[slot][3] = 2;
                           enemies[slot][4] = 0;
                       }
                   } else {
                       // A kill raises the combo and stores it for the popup. People die over 6
                       // ticks and money bags over 3; a bag also sets bonusPending and plays song
                       // 5.
                       comboCount++;
                       enemies[slot][7] = comboCount;
                       enemies[slot][0] = 4;
                       if (enemies[slot][1] != 4) {
                           enemies[slot][3] = 6;
                       } else {
                           enemies[slot][3] = 3;
                           bonusPending = true;
                           playSong(5);
                       }
                       enemies[slot][4] = 0;
                       // A normal shot is used up by a kill.
                       playerShotCount--;
                       int[] shot = playerShots[shotSlot];
                       shot[2] = 0;
                       shot[1] = 0;
                       shot[0] = 0;
                       // addScore may switch to STATE_CLEAR if this was the last kill needed.
                       addScore(enemies[slot][1]);
                       // 0 marks a normal kill, so drawEnemies shows the plain death frames
                       // instead of blinking.
                       enemies[slot][8] = 0;
                   }
               } else {
                   // 道具敵人: 取得道具
                   enemies[slot][8] = 0;
                   enemies[slot][0] = 4;
                   enemies[slot][3] = 5;
                   enemies[slot][4] = 0;
                   addItem(enemies[slot][2]);
                   playerShotCount--;
                   int[] shot = playerShots[shotSlot];
                   shot[2] = 0;
                   shot[1] = 0;
                   shot[0] = 0;
                   flashTimer = 3;
               }
           }
       } else if (shotY >= enemies[slot][6] - 15 && shotY <= enemies[slot][6] + 28) {
           // 特殊子彈 (不消失)
           if (enemies[slot][1] != 3) {
               if (enemies[slot][1] != 4) {
                   if (spawnReady && shotY > enemies[slot][6] + 16) {
                       if (enemies[slot][1] != 4 && enemies[slot][1] != 2) {
                           enemies[slot][0] = 2;
                           enemies[slot][3] = 2;
                           enemies[slot][4] = 0;
                           if (enemies[slot][1] == 3) {
                               enemies[slot][2] = 0;
                           }
                       }
                   } else {
                       comboCount++;
                       enemies[slot][7] = comboCount;
                       enemies[slot][0] = 4;
                       if (enemies[slot][1] != 4)
                           enemies[slot][3] = 6;
                       else
                           enemies[slot][3] = 3;
                       enemies[slot][4] = 0;
                       addScore(enemies[slot][1]);
                       // 1 marks a special kill, which drawEnemies shows as blinking.
                       enemies[slot][8] = 1;
                   }
               } else if (!spawnReady || shotY <= enemies[slot][6] + 16) {
                   comboCount++;
                   enemies[slot][7] = comboCount;
                   enemies[slot][0] = 4;
                   if (enemies[slot][1] != 4)
                       enemies[slot][3] = 6;
                   else
                       enemies[slot][3] = 3;
                   enemies[slot][4] = 0;
                   addScore(enemies[slot][1]);
                   enemies[slot][8] = 1;
               }
           } else {
               // A carrier hit by a special shot gives its item; the shot keeps flying.
               enemies[slot][0] = 4;
               enemies[slot][3] = 5;
               enemies[slot][4] = 0;
               addItem(enemies[slot][2]);
               enemies[slot][8] = 0;
               flashTimer = 3;
           }
       }
   }

   /**
    * Appends item 1 to 4 to the first empty slot of the queue in saveData[6..9]. Out-of-range
    * values, such as an empty carrier's 0, and a full queue drop the item. Example: queue 2,3,0,0
    * plus item 4 gives 2,3,4,0.
    */
   private void addItem(int item) {
       if (item > 0 && item < 5) {
           for (int i = 0; i < 4; i++) {
               if (saveData[6 + i] == 0) {
                   saveData[6 + i] = item;
                   hudDirty = true;
                   return;
               }
           }
       }
   }

   /**
    * Lane (1-3) for a shot's x position, 0 if none.
    */
   private int laneAt(int x, int typeCode) {
       // Lanes start at originX + 10, 56 and 102 and are 22 px wide. A normal shot counts as 4 px
       // wide and a special shot as 15 px. Example: a normal shot at x 60 gives 64 > 56 and 60 <
       // 78, so lane 2.
       if (typeCode == 1) {
           if (x + 4 > originX + 10 && x < originX + 10 + 22) return 1;
           if (x + 4 > originX + 10 + 46 && x < originX + 10 + 46 + 22) return 2;
           if (x + 4 > originX + 10 + 92 && x < originX + 10 + 92 + 22) return 3;
       } else {
           if (x + 15 >= originX + 10 && x < originX + 10 + 22) return 1;
           if (x + 15 >= originX + 10 + 46 && x < originX + 10 + 46 + 22) return 2;
           if (x + 15 >= originX + 10 + 92 && x < originX + 10 + 92 + 22) return 3;
       }
       return 0;
   }

   /**
    * Thread-safe painting helpers.
    */
   public synchronized void setPainting() {
      // Synchronized with isPainting so the repaint thread reads a current value.
      this.paintBusy = true;
   }
   public synchronized boolean isPainting() {
	   return paintBusy;
   }

   /**
    * Called when the canvas loses the display. Music stops. The splash jumps to its final step;
    * any other screen shows the pause overlay and blocks repaints until showNotify.
    */
   public void hideNotify() {
      this.stopMusic();
      if (screen == STATE_SPLASH) {
         pausedDisplay = false;
         introStep = 6;
      } else {
         pausedDisplay = true;
         setPainting();

         // Play and bonus screens are sent to the submenu with previousScreen saved, and the HUD
         // is marked for a full redraw on return.
         if (screen == STATE_PLAYING) {
            fullRedraw = true;
            needsRedraw = true;
            scoreDirty = true;
            barDirty = true;
            levelDirty = true;
            hudDirty = true;
            inputLocked = false;
            hudRedraw = 1;
            previousScreen = screen;
            screen = STATE_SUBMENU;
         } else if (screen == STATE_BONUS_PLAY) {
            needsRedraw = true;
            fullRedraw = true;
            previousScreen = screen;
            screen = STATE_SUBMENU;
         } else if (screen == STATE_MENU_INTRO) {
            needsRedraw = true;
         } else if (screen == STATE_SUBMENU) {
            needsRedraw = true;
            fullRedraw = true;
         } else if (screen == STATE_PAUSED) {
            screen = previousScreen;
            if (screen == STATE_PLAYING) {
               fullRedraw = true;
               needsRedraw = true;
               scoreDirty = true;
               barDirty = true;
               levelDirty = true;
               hudDirty = true;
               inputLocked = false;
               hudRedraw = 1;
            } else if (screen == STATE_BONUS_PLAY) {
               needsRedraw = true;
               fullRedraw = true;
            }
         } else {
            animTick = 0;
            needsRedraw = true;
            fullRedraw = true;
            inputLocked = false;
            scoreDirty = true;
            barDirty = true;
            levelDirty = true;
            hudDirty = true;
            hudRedraw = 1;
         }
      }
   }

  /**
   * Lets repaints resume; pausedDisplay stays set until the left soft key clears it.
   */
  public void showNotify() {
         paintBusy = false;
  }

   /*
    * Talk scene before the first stage: the car drives in, then the dialog pages.
    */
  private void drawTalkScene(Graphics g) {
	  try {
	      if (talkManImages[0] == null) {
	          loopIndex = 0;
	          while (loopIndex < 2) {
	              talkManImages[loopIndex] = Image.createImage(resourcePrefix + "talk_man" + loopIndex + ".png");
	              talkGirlImages[loopIndex] = Image.createImage(resourcePrefix + "talk_girl" + loopIndex + ".png");
	              talkImages[loopIndex] = Image.createImage(resourcePrefix + "talk" + loopIndex + ".png");
	              loopIndex++;
	          }
	          carImage = Image.createImage(resourcePrefix + "car.png");
	      }
	  } catch (IOException e) {}

   // A full redraw also resets the car and phase, so re-entering the screen restarts the scene.
   if (needsRedraw) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawBackgroundLayers(g, 0);
      needsRedraw = false;
      drawX = -25;
      subState = 0;
   }

   // Only the lower band is repainted each frame. The car moves 8 px per frame from -25 through 79
   // to 87, where it snaps to 82, so the drive-in takes 14 frames.
   if (subState == 0) {
      g.setClip(0, screenHeight - 70, screenWidth, 70);
      drawBackgroundLayers(g, 5);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(carImage, drawX, screenHeight - 21, 0);
      g.drawImage(talkGirlImages[0], 70, originY + 11, 0);
      if (drawX < 85) drawX += 8;
      else {
         drawX = 82;
         subState = 1;
         animTick = 0;
      }
   } else if (subState == 1) {
      g.setClip(0, screenHeight - 50, screenWidth, 50);
      drawBackgroundLayers(g, 5);
      g.setClip(0, 0, screenWidth, screenHeight);
      if (drawX < screenWidth) g.drawImage(carImage, drawX, screenHeight - 21, 0);
      g.drawImage(talkManImages[animTick % 2], 70, screenHeight - 28, 0);

      // The man animates for four frames, then the car leaves at 8 px per frame until x reaches
      // 160.
      animTick++;
      if (animTick > 3)
      {
         if (drawX < 160) drawX += 8;
         else {
            subState = 2;
            animTick = 0;
            subFrame = 0;
            cursor = 0;
         }
      }
   } else if (subState == 2) {
      // drawTalkBubble advances cursor every 21 frames, so the five pages run in order: bottom,
      // top, bottom, top, bottom.
      drawBackgroundLayers(g, 0);
      if (cursor == 0) drawTalkBubble(g, 0, 0);
      else if (cursor == 1) drawTalkBubble(g, 1, 0);
      else if (cursor == 2) drawTalkBubble(g, 0, 1);
      else if (cursor == 3) drawTalkBubble(g, 1, 1);
      else if (cursor == 4) drawTalkBubble(g, 0, 2);
      else if (cursor == 5) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         screen = STATE_PLAYING;
         animTick = 0;
         subFrame = 0;
         for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            talkGirlImages[loopIndex] = talkManImages[loopIndex] = null;
         }
         carImage = null;
         System.gc();
         needsRedraw = true;
      }
   }
}

/**
 * Draws one dialog page; speaker 0 = bottom character, 1 = top character.
 */
private void drawTalkBubble(Graphics g, int speaker, int page) {
   g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
   g.setColor(0);

   if (speaker == 0) {
      g.drawImage(talkManImages[0], 70, screenHeight - 28, 0);
      g.drawImage(talkGirlImages[subFrame % 2], 70, originY + 11, 0);
      g.drawImage(talkImages[0], 47, screenHeight - 75, 0);
      // Bottom-speaker pages 0 to 2 have their own text, and any other page number uses the last
      // text.
      if (page == 0) {
         g.drawString("\u5582!\u5feb\u70b9\u642c\u8d70!", 55, screenHeight - 69, 0);
         g.drawString("-.-;", 75, screenHeight - 55, 0);
      } else if (page == 1) {
         g.drawString("\u54fc,\u7b49\u7740\u77a7!!", 51, screenHeight - 69, 0);
         g.drawString("-.-?", 75, screenHeight - 55, 0);
      } else if (page == 2) {
         g.drawString("\u770b\u6211\u600e\u4e48\u6536\u62fe\u4f60!", 51, screenHeight - 69, 0);
         g.drawString("-.-^", 75, screenHeight - 55, 0);
      } else {
          g.drawString("\u7b49\u7740\u54ed\u5427!", 51, screenHeight - 69, 0);
          g.drawString("!$@#$", 75, screenHeight - 55, 0);
      }
   } else {
      g.drawImage(talkManImages[subFrame % 2], 70, screenHeight - 28, 0);
      g.drawImage(talkGirlImages[0], 70, originY + 11, 0);
      g.drawImage(talkImages[1], 47, 42, 0);
      if (page == 0) {
         g.drawString("\u6ca1\u95e8,\u6211\u5c31\u4e0d\u642c!", 53, 52, 0);
         g.drawString("-.-;", 75, 66, 0);
      } else {
         g.drawString("\u6709\u672c\u4e8b\u4e0a\u6765\u8bd5\u8bd5!!", 51, 52, 0);
         g.drawString("(-.-!)", 62, 66, 0);
      }
   }
   // subFrame counts 0 to 20 on each page, then cursor moves to the next page; at about 55 ms per
   // frame a page lasts a little over a second.
   if (subFrame < 20) subFrame++;
   else {
      subFrame = 0;
      cursor++;
   }
}

   /**
    * Popup box shown over the menu in STATE_MENU_INTRO.
    */
  private void drawPopup(Graphics g) {
   if (messageImage == null) {
      try {
         messageImage = Image.createImage(resourcePrefix + "ms.png");
         barHighlightImage = Image.createImage(resourcePrefix + "bar2.png");
      } catch (IOException e) {}
   }
   // paint sets needsRedraw before every call, so the popup is redrawn every frame while
   // STATE_MENU_INTRO lasts.
   if (needsRedraw) {
      drawY = (screenHeight - 40) / 2;
      g.drawImage(messageImage, originX + 46, originY + 73, 0);
      g.drawImage(barHighlightImage, originX + 46 + 6, originY + 73 + 14 + cursor * 14, 0);
      needsRedraw = false;
   }
   barHighlightImage = null;
   messageImage = null;
   System.gc();
}

   /**
    * In-game submenu (screen=5).
    * cursor: 0=resume, 1=help, 2=volume, 3=main menu, 4=exit
    */
   private void drawSubmenu(Graphics g) {
      try {
         if (submenuImage == null) submenuImage = Image.createImage(resourcePrefix + "submenu.png");
         if (barHighlightImage == null) barHighlightImage = Image.createImage(resourcePrefix + "bar2.png");
      } catch (IOException e) {}
      if (needsRedraw) {
         if (fullRedraw) {
            // Any screen other than play is treated as the bonus round.
            if (previousScreen == STATE_PLAYING) drawPlayfield(g);
            else drawBonusRound(g);
            fullRedraw = false;
            animTick = 1;
         }
         drawX = originX;
         drawY = screenHeight - 108;
         drawButton(g, drawX, drawY, 103, 86, 0);

         g.drawImage(submenuImage, drawX + 19, drawY + 4, 0);
         needsRedraw = false;
         inputLocked = false;
      }
      if (animTick < 2) {
    	  // Clears the cursor column before drawing the highlight, 16 px per row.
    	  g.setColor(16751001);
    	  g.fillRect(drawX + 6, drawY + 5, 11, 74);
    	  g.drawImage(barHighlightImage, drawX + 6, drawY + 6 + cursor * 16, 0);
    	  g.setClip(drawX + 85, drawY + 38, 8, 9);
    	  g.fillRect(drawX + 85, drawY + 38, 8, 9);
    	  // The digit strip is shifted left by 8 px per value inside an 8x9 clip, so only the
    	  // volume digit shows. Strip 5 must already be loaded.
    	  g.drawImage(numberImages[5], drawX + 85 - saveData[2] * 8, drawY + 38, 0);
    	  g.setClip(0, 0, screenWidth, screenHeight);
         animTick++;
      }
   }

  /**
   * The pause overlay takes priority over every screen. Otherwise one draw method per screen runs,
   * and some of them change screen for the next frame.
   */
  public void paint(Graphics g) {
      if (pausedDisplay) {
          if (pauseImage == null) {
              try {
                  pauseImage = Image.createImage(resourcePrefix + "pause.png");
              } catch (IOException e) {}
          }
          g.setColor(145, 214, 241);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The pause image is loaded and dropped again on each paint.
          g.drawImage(pauseImage, screenWidth / 2, (screenHeight - 22) / 2, Graphics.VCENTER | Graphics.HCENTER);
          g.setColor(0);
          g.drawString("\u7ee7\u7eed", 30, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
          pauseImage = null;
          return;
      }
      switch (screen) {
         case STATE_SPLASH:
        	  drawSplash(g);
            break;
         case STATE_MENU_INTRO:
         case STATE_MENU:
        	  drawMainMenu(g);
            // The popup is drawn over a fresh menu frame each time.
            if (screen == STATE_MENU_INTRO)
            {
            	needsRedraw = true;
            	drawPopup(g);
            }
            break;
         // The pause image is drawn only once per needsRedraw, so later frames leave it on screen.
         case STATE_PAUSED:
            if (pauseImage == null) {
                try {
                    pauseImage = Image.createImage(resourcePrefix + "pause.png");
                } catch (IOException e) {}
            }
        	drawX = originX + 15;
     	    drawY = originY + 43;
        	 if (needsRedraw) {
        		 needsRedraw = false;
        	     g.drawImage(pauseImage, screenWidth / 2, (screenHeight - 22) / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        	 pauseImage = null;
        	break;
         case STATE_SUBMENU:
        	  drawSubmenu(g);
            break;
         case STATE_PLAYING:
        	 drawPlayfield(g);
            break;
         case STATE_TALK:
        	 drawTalkScene(g);
            break;
         case STATE_CLEAR:
        	 drawClear(g);
            break;
         case STATE_GAME_OVER:
        	 drawGameOver(g);
            break;
         case STATE_BONUS_COUNT:
        	 drawBonusCount(g);
            break;
         case STATE_BONUS_PLAY:
        	 drawBonusRound(g);
            break;
         // subState 0 is the level-up rise and 2 the stage intro; 1 draws nothing.
         case STATE_LEVEL_UP:
            if (subState == 0) {
               drawLevelUp(g);
               break;
        	 }
            if (subState == 2) {
        		 needsRedraw = true;
        		 drawStageIntro(g);
            }
            break;
         case STATE_HELP:
        	 drawHelp(g);
            break;
         case STATE_OPTIONS:
        	 drawOptions(g);
            break;
         case STATE_ABOUT:
        	 drawAbout(g);
            break;
         case STATE_RANKING:
        	 drawRanking(g);
            break;
         // Loading happens during paint, one image group per frame.
         case STATE_LOADING:
            loadStageImagesStep();
            break;
         case STATE_CREDITS:
            drawCreditsScreen(g);
            break;
         default:
            break;
      }
   }

   /**
    * Raw key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 KEY_SOFT_LEFT, -7
    * KEY_SOFT_RIGHT, -8 clear, 48-57 the digits '0'-'9', 42 '*', 35 '#'. Draw code clears
    * inputLocked after a full draw, so keys pressed during a transition are dropped.
    */
   public void keyPressed(int k) {
	  if (inputLocked) return;
	  // While the overlay is shown, only the left soft key acts; it dismisses the overlay.
	  if (pausedDisplay) {
	        if (k == KEY_SOFT_LEFT) pausedDisplay = false;
	        return;
	    }
      switch (screen) {
         case STATE_SPLASH:
            handleAnyKey(k);
            break;
         case STATE_MENU_INTRO:
            // Up and down toggle between continue (0) and new game (1). Keys 1 and 2 pick a row
            // directly and confirm it; fire and the left soft key confirm the current row. Clear
            // returns to the menu, and other keys are ignored.
            if (k != KEY_UP && k != KEY_DOWN) {
               if (k != KEY_FIRE && k != KEY_1 && k != KEY_2 && k != KEY_SOFT_LEFT) {
                  if (k == KEY_CLEAR) {
                     screen = STATE_MENU;
                     animTick = 0;
                     fullRedraw = true;
                     needsRedraw = true;
                  }
                  break;
               }
               if (k == KEY_1 || k == KEY_2) {
                  if (k == KEY_1) cursor = 0;
                  else cursor = 1;
                  needsRedraw = true;
               }
               // Continue keeps the saved stage, level and items. Loading goes to play, and
               // startLevel's gameStarting flag then shows the stage intro first.
               if (cursor == 0) {
                  // continue the saved game
                  playSong(MUSIC_MAIN);
                  previousScreen = STATE_PLAYING;
                  startLevel();
                  loadStep = 0;
                  screen = STATE_LOADING;
                  subState = 1;
                  break;
               }
               // new game
               previousScreen = STATE_TALK;
               resetGameState();
               startLevel();
               loadStep = 0;
               screen = STATE_LOADING;
               subState = 0;
               break;
            }
            if (cursor == 0) cursor = 1;
            else cursor = 0;
            needsRedraw = true;
            break;
         case STATE_PAUSED:
            // Fire, '#' and the right soft key resume; other keys do nothing.
            if (k != KEY_FIRE && k != KEY_POUND && k != KEY_SOFT_RIGHT) {
               break;
            }
            paintBusy = false;
            returnToGame();
            break;
         case STATE_SUBMENU:
        	  handleSubmenuKey(k);
            break;
         case STATE_MENU:
            handleMainMenuKey(k);
            break;
         case STATE_PLAYING:
        	 handlePlayKey(k);
            break;
         // The stage number was already raised by addScore. startLevel sets up the next stage, and
         // input stays locked until the playfield has been drawn.
         case STATE_CLEAR:
            if (k != KEY_FIRE && k != KEY_SOFT_LEFT) {
               break;
            }
            startLevel();
            playSong(MUSIC_MAIN);
            frameTick = 0;
            screen = STATE_PLAYING;
            inputLocked = true;
            break;
         case STATE_GAME_OVER:
            handleGameOverKey(k);
            break;
         case STATE_BONUS_PLAY:
        	 handleBonusKey(k);
            break;
         case STATE_HELP:
        	 handleHelpKey(k);
            break;
         case STATE_OPTIONS:
            handleOptionsKey(k);
            break;
         case STATE_ABOUT:
         case STATE_RANKING:
            // Both screens return to the main menu on fire or the right soft key.
            if (k != KEY_FIRE && k != KEY_SOFT_RIGHT) {
               break;
            }
            returnToMainMenu();
            break;
         default:
            break;
      }
   }

  /**
   * Goes back to previousScreen with every HUD part marked for redraw, restarting the main music.
   * The timer is not touched.
   */
  private void returnToGame() {
     playSong(MUSIC_MAIN);
      fullRedraw = true;
      needsRedraw = true;
      hudDirty = true;
      scoreDirty = true;
      barDirty = true;
      hudRedraw = 1;
      screen = previousScreen;
  }

   /**
    * Up and down wrap the cursor over 0..4. Left and right change the volume only on row 2,
    * cycling 0..5. Volume changes stay in saveData until a later saveGame writes the array.
    */
   private void handleSubmenuKey(int k)
   {
     switch (k)
      {
      case KEY_SOFT_RIGHT:
      case KEY_STAR:
         returnToGame();
         break;
      case KEY_RIGHT:
      case KEY_6:
         if (cursor == 2) {
            if (saveData[2] < 5) { saveData[2]++; } else { saveData[2] = 0; }
            animTick = 1;
         }
         break;
      case KEY_LEFT:
      case KEY_4:
         if (cursor == 2) {
            if (saveData[2] > 0) { saveData[2]--; } else { saveData[2] = 5; }
            animTick = 1;
         }
         break;
      case KEY_DOWN:
      case KEY_8:
         if (cursor < 4) { cursor++; } else { cursor = 0; }
         animTick = 1;
         break;
      case KEY_UP:
      case KEY_2:
         if (cursor > 0) { cursor--; } else { cursor = 4; }
         animTick = 1;
         break;
      // Keys 1 to 5 set the cursor to k - KEY_1 before acting; fire and the left soft key act on
      // the current row.
      default:
         // number keys 1-5 select directly; fire / soft key confirm the cursor
         if ((k >= KEY_1 && k <= KEY_5) || k == KEY_FIRE || k == KEY_SOFT_LEFT)
         {
            animTick = 1;
            if (k != KEY_FIRE && k != KEY_SOFT_LEFT) cursor = k - KEY_1;
            playSong(MUSIC_MAIN);
            if (cursor == 0) {
               returnToGame();
            } else if (cursor == 1) {
               handleMainAction(0);
            } else if (cursor == 2) {
              // Confirming the volume row raises the volume by one, wrapping from 5 to 0.
              if (saveData[2] < 5) { saveData[2]++; } else { saveData[2] = 0; }
            } else if (cursor == 3) {
               // Main menu: drops the stage images and stops the timer, so no ticks run on the
               // menu.
               barHighlightImage = null;
               submenuImage = null;
               clearImages();
               System.gc();
               quitToMainMenu();
            } else if (cursor == 4) {
              handleMainAction(99);
            }
         }
         break;
      }

      // The submenu images are dropped after every key; drawSubmenu reloads them on its next call.
      barHighlightImage = null;
      submenuImage = null;
      System.gc();
   }

   /**
    * Ranks the finished score first, then resets to stage 1, level 1, three shots and an empty
    * item queue. Settings, high scores and best combo are kept, and the result is saved.
    */
   private void resetGameState()
   {
      updateHighScores();
      saveData[4] = 0;
      saveData[5] = 1;
      saveData[6] = 0;
      saveData[7] = 0;
      saveData[8] = 0;
      saveData[9] = 0;
      saveData[15] = 1;
      saveData[16] = 3;
      saveData[17] = 0;
      saveData[18] = 0;
      saveGame();
   }

   /**
    * Keeps two entries: score and level in 11/12 and in 13/14. A tie goes above the old entry.
    * Example: table 500, 300 with score 400 becomes 500, 400.
    */
   private void updateHighScores()
   {
      if (saveData[4] >= saveData[11]) {
         saveData[13] = saveData[11];
         saveData[14] = saveData[12];
         saveData[11] = saveData[4];
         saveData[12] = saveData[15];
      }
      else if (saveData[4] >= saveData[13]) {
         saveData[13] = saveData[4];
         saveData[14] = saveData[15];
      }
      // The all-time best combo takes this game's best when it is higher.
      if (saveData[18] > saveData[10]) {
         saveData[10] = saveData[18];
      }
   }

   private void handleGameOverKey(int k) {
      switch (k) {
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
         case KEY_1:
         case KEY_2:
            playSong(MUSIC_MAIN);
            // Keys 1 and 2 choose a row and confirm it in one press.
            if (k == KEY_1) cursor = 0;
            else if (k == KEY_2) cursor = 1;
            // Retry ranks the score, keeps stage, level and shot capacity, clears score, items and
            // progress, and saves before restarting.
            if (cursor == 0) {
            	inputLocked = true;
            	updateHighScores();
            	saveData[4] = 0;
            	saveData[6] = 0;
            	saveData[7] = 0;
            	saveData[8] = 0;
            	saveData[9] = 0;
            	saveData[17] = 0;
                saveGame();
               frameTick = 0;
               screen = STATE_PLAYING;
               startLevel();
               break;
            }
            // Any row other than retry drops the stage images and returns to the menu.
            clearImages();
            System.gc();
            quitToMainMenu();
            break;
         case KEY_DOWN:
         case KEY_UP:
            if (cursor == 0) {
               cursor = 1;
               break;
            }
            cursor = 0;
            break;
         default:
            break;
      }
   }

   /**
    * Stops the timer so no logic ticks run on the menu.
    */
   private void quitToMainMenu()
   {
      screen = STATE_MENU;
      animTick = 0;
      fullRedraw = true;
      needsRedraw = true;
      stopTimer();
   }

   /**
    * Keys during the bonus round (screen=18).
    */
   private void handleBonusKey(int k) {
      switch (k) {
         case KEY_SOFT_RIGHT:
         case KEY_POUND:
            openPauseOrSettings(0);
            break;
         case KEY_SOFT_LEFT:
         case KEY_STAR:
            openPauseOrSettings(1);
            break;
         case KEY_FIRE:
         case KEY_LEFT:
         case KEY_5:
            hudDirty = true;
            if (playerShotCount < 2) {
               for (int j = 0; j < 2; j++) {
                  if (playerShots[j][0] == 0) {
                     playerShots[j][0] = 2;
                     playerShots[j][1] = originX + 132;
                     playerShots[j][2] = originY + 43 + cursorRow * 10;
                     playerShotCount++;
                     hudDirty = true;
                     setPlayerPose(1);
                     break;
                  }
               }
            }
            break;
         case KEY_DOWN:
         case KEY_8:
            // The first press moves at once unless a direction is already held; updateGame keeps
            // the movement going.
            if (keyRepeatDir == 0 && cursorRow < 11) {
               cursorRow++;
            }
            keyRepeatDir = 2;
            break;
         case KEY_UP:
         case KEY_2:
            if (keyRepeatDir == 0 && cursorRow > 0) {
               cursorRow--;
            }
            keyRepeatDir = 1;
            break;
         default:
            break;
      }
   }

  /**
   * Fills the play area with the sky colour, then draws the layers from y. The bonus round shows
   * only the top layer.
   */
  private void drawBackground(Graphics g, int y, int scrollLimit)
  {
	    g.setColor(48383);
		g.fillRect(originX, originY, screenWidth, screenHeight - 22);
		g.drawImage(bgImages[0], originX, y, 0);
		if (screen != STATE_BONUS_PLAY)
		{
			g.drawImage(bgImages[1], originX, y + 38, 0);
			g.drawImage(bgImages[2], originX, y + 184, 0);
		}
  }

  /**
    * Rounded frame with a border; type 0 = pink, otherwise green.
    */
  private void drawButton(Graphics g, int buttonX, int buttonY, int width, int height, int type) {
   if (type == 0)
      g.setColor(13369446);
   else
      g.setColor(26112);
    g.fillRect(buttonX + 2, buttonY, width - 4, height);
    g.fillRect(buttonX, buttonY + 2, width, height - 4);
    g.fillRect(buttonX + 1, buttonY + 1, width - 2, height - 2);
   if (type == 0)
      g.setColor(16777215);
   else
      g.setColor(16777215);
    g.fillRect(buttonX + 2, buttonY + 1, width - 4, height - 2);
    g.fillRect(buttonX + 1, buttonY + 2, width - 2, height - 4);
    g.fillRect(buttonX + 2, buttonY + 2, width - 4, height - 4);
   if (type == 0)
      g.setColor(16737945);
   else
      g.setColor(3381504);
    g.fillRect(buttonX + 2, buttonY + 3, width - 4, height - 6);
    g.fillRect(buttonX + 3, buttonY + 2, width - 6, height - 4);
   if (type == 0)
      g.setColor(16751001);
   else
      g.setColor(10079232);
    g.fillRect(buttonX + 3, buttonY + 3, width - 6, height - 6);
  }

   /**
    * subState 0 scrolls the scene in for the bonus round and subState 1 scrolls it out again.
    * loopIndex is the scroll offset and must be 0 when a phase starts.
    */
   private void drawBonusCount(Graphics g) {
      if (bonusImage == null) {
           try { bonusImage = Image.createImage(resourcePrefix + "bonus.png"); } catch (IOException e) {}
      }
       if (needsRedraw) {
           needsRedraw = false;
           playerPose = 5;
       }
       g.setClip(originX, originY, screenWidth, screenHeight - 22);
        if (subState == 0) {
            drawX = originX;
            drawY = originY + loopIndex;
            drawBackground(g, drawY, 140);
            g.drawImage(spriteImages[5], originX + 130, originY + 35 + cursorRow * 10, 0);
            g.drawImage(spriteImages[8 + animTick % 2], originX + 130 + 16, originY + 35 + 12 + cursorRow * 10, 0);
            g.drawImage(bonusImage, screenWidth / 2, originY + 60, Graphics.TOP | Graphics.HCENTER);
            // Steps of 15 px: the offset is drawn at 0, 15 ... 135, and reaching 150 starts the
            // bonus round after ten frames.
            loopIndex += 15;
            if (loopIndex > 140) {
                loopIndex = 140;
                screen = STATE_BONUS_PLAY;
                animTick = 0;
                subFrame = 0;
                needsRedraw = true;
                hudDirty = true;
                bonusImage = null;
                System.gc();
            }
       } else {
            drawX = originX;
            // The exit scroll runs in 10 px steps, from y 140 down to 0, over fifteen frames.
            drawY = originY + 140 - loopIndex;
            drawBackground(g, drawY, 140);
            g.drawImage(spriteImages[5], originX + 130, originY + 35 + cursorRow * 10, 0);
            g.drawImage(spriteImages[8 + animTick % 2], originX + 130 + 16, originY + 35 + 12 + cursorRow * 10, 0);
            loopIndex += 10;
            if (loopIndex > 140) {
                loopIndex = 140;
                tempImages = null;
                // Clears the field and shots, resets the round and returns to play with the bonus
                // flags cleared.
                resetRound();
                bonusActive = false;
                screen = STATE_PLAYING;
                animTick = 0;
                subFrame = 0;
                needsRedraw = true;
                hudDirty = true;
                bonusPending = false;
                playSong(5);
                System.gc();
            }
       }
        animTick++;
    }

   /**
    * Draws 0 to 99 from the 14-px strip, one digit at x or tens at x - 8 and units at x + 6.
    * Larger values draw nothing. The last step restores the play clip.
    */
   private void drawSmallNumber(Graphics g, int x, int y, int value) {
      if (value < 10) {
          g.setClip(x, y, 14, 14);
          g.drawImage(numberImages[2], x - value * 14, y, 0);
      } else if (value < 100) {
          g.setClip(x - 8, y, 14, 14);
          g.drawImage(numberImages[2], x - 8 - value / 10 * 14, y, 0);
          g.setClip(x + 6, y, 14, 14);
          g.drawImage(numberImages[2], x + 6 - value % 10 * 14, y, 0);
      }
      g.setClip(originX, originY, screenWidth, screenHeight - 22);
   }

   /**
    * Bonus round (screen=18).
    */
   private void drawBonusRound(Graphics g) {
       if (bonusImage == null) {
           try {
        	   bonusBoxImage = Image.createImage(resourcePrefix + "bonus_box.png");
        	   bonusImage = Image.createImage(resourcePrefix + "bonus.png");
        	   bonusBarImage = Image.createImage(resourcePrefix + "bonus_bar.png");
           } catch (IOException e) {}
       }
       if (bonusActive) {
           if (needsRedraw) {
        	   g.setClip(0, 0, screenWidth, screenHeight);
        	   // The score bar is drawn only on a full redraw; later frames clip it out.
        	   g.drawImage(bonusBarImage, originX, screenHeight - 22, 0);
               drawScoreDigits(g, saveData[4], originX + 165, screenHeight - 14);
               needsRedraw = false;
           }
           drawX = originX;
           drawY = originY + 148;
           g.setClip(originX, originY, screenWidth, screenHeight - 22);
           drawBackground(g, drawY, 140);
           drawBonusPlayer(g);
           g.setClip(originX, originY, screenWidth, screenHeight - 22);
           drawBonusEnemies(g);
           g.setClip(originX, originY, screenWidth, screenHeight - 22);
           if (playerShotCount > 0) drawPlayerShots(g);
       } else if (transitionTimer > 0) {
           drawX = originX;
           drawY = originY + 148;
           g.setClip(originX, originY, screenWidth, screenHeight - 22);
           drawBackground(g, drawY, 140);
           tempX = originX + 95;
           tempY = originY + 35 + cursorRow * 10;
           g.drawImage(spriteImages[5], originX + 130, originY + 35 + cursorRow * 10, 0);
           g.drawImage(spriteImages[8 + animTick % 2], originX + 130 + 16, originY + 35 + 12 + cursorRow * 10, 0);
           drawBonusEnemies(g);
           drawX = originX + 42;
           drawY = originY + 61;
           transitionTimer--;
           g.drawImage(bonusBoxImage, drawX, drawY, 0);
           drawSmallNumber(g, drawX + 58, drawY + 34, levelScore);
           g.setClip(0, 0, screenWidth, screenHeight);
       } else {
           // Result shown: the field is cleared and the game enters the exit scroll (BONUS_COUNT
           // subState 1) with its own music.
           moneyBagsLeft = 0;
           resetRound();
           playerShotCount = 0;
           subState = 1;
           screen = STATE_BONUS_COUNT;
           transitionTimer = 0;
           playerPose = 0;
           cursorRow = 4;
           loopIndex = 0;
           bonusBoxImage = null;
           bonusBarImage = null;
           bonusImage = null;
           System.gc();
           playSong(11);
       }
        animTick++;
    }

    /**
     * In the bonus round, draws the idle or throw pose and ends a pose after poseLength frames, as
     * drawPlayer does. Outside it, subState 0 shows the banner until transitionTimer runs out,
     * then starts the scroll.
     */
    private void drawBonusPlayer(Graphics g) {
       if (bonusActive) {
           tempX = originX + 130;
           tempY = originY + 35 + cursorRow * 10;
           switch (playerPose) {
           case 0:
              g.drawImage(spriteImages[5], tempX, tempY, 0);
              g.drawImage(spriteImages[8 + animTick % 2], tempX + 16, tempY + 12, 0);
              break;
           case 1:
              if (poseTick < 1) g.drawImage(spriteImages[6], tempX, tempY, 0);
              else g.drawImage(spriteImages[7], tempX, tempY, 0);
              g.drawImage(spriteImages[8 + animTick % 2], tempX + 16, tempY + 12, 0);
              break;
           default:
              break;
           }
           if (screen != STATE_BONUS_COUNT) {
               if (poseTick < poseLength) {
                   animating = true;
                   poseTick++;
               } else {
                   playerPose = 0;
                   animating = false;
                   poseTick = 0;
                   poseLength = 0;
               }
           }
       } else if (subState == 0) {
           g.drawImage(bonusImage, originX + 18, originY + 52, 0);
           if (transitionTimer > 0) {
               transitionTimer--;
           } else {
               resetRound();
               playerShotCount = 0;
               screen = STATE_BONUS_COUNT;
               transitionTimer = 0;
               playerPose = 0;
               loopIndex = 0;
           }
       }
   }

   /**
    * Repaints only the strip right of x 118 with the level counter, bar and kill box, while the
    * enemies and shots keep moving. The level-up sprite rises 2 px per frame for seven frames,
    * then play resumes.
    */
   private void drawLevelUp(Graphics g) {
        if (levelUpImages[0] == null) {
           try {
               loopIndex = 0;
               while (loopIndex < 4) {
                   levelUpImages[loopIndex] = Image.createImage(resourcePrefix + "level_up" + loopIndex + ".png");
                   loopIndex++;
               }
           } catch (IOException e) {}
       }
       g.setClip(originX + 118, originY, screenWidth - 118, screenHeight - 22);
       drawBackgroundLayers(g, 0);
       g.setClip(originX, originY, screenWidth, screenHeight - 22);
       drawEnemies(g);
       if (playerShotCount > 0) drawPlayerShots(g);
       g.setClip(originX + 118, originY, screenWidth - 118, screenHeight - 22);
       drawLevelCounter(g);
       g.setClip(originX + 118, originY, screenWidth - 118, screenHeight - 22);
       drawPowerBar(g);
       drawManBox(g);
       hudRedraw = 1;
       g.setClip(originX + 118, originY, screenWidth - 118, screenHeight - 22);
       tempX = originX + 128;
       tempY = originY + 18 + cursorRow * 10;
       g.drawImage(levelUpImages[subFrame % 2], tempX, tempY, 0);
       g.drawImage(levelUpImages[3], tempX - 7, tempY - 5 - subFrame * 2, 0);
       if (subFrame < 6) {
           subFrame++;
       } else {
           needsRedraw = true;
           barDirty = true;
           scoreDirty = true;
           hudDirty = true;
           subFrame = 0;
           screen = STATE_PLAYING;
           hudRedraw = 1;
       }
       // The images are dropped every frame, so they load again on each of the seven frames.
       levelUpImages[3] = levelUpImages[2] = levelUpImages[1] = levelUpImages[0] = null;
    }

   /** Enemy bullets */
   private void drawBullets(Graphics g) {
       for (int k = 0; k < 2; k++) {
           if (bullets[k][0] > 0) g.drawImage(shotImages[1], bullets[k][1], bullets[k][2], 0);
       }
   }

 /**
  * Draws the level from the 8-px strip: one digit at x 163, or two at 158 and 167. Levels stop at
  * 99, so two digits are enough.
  */
 private void drawLevelCounter(Graphics g) {
	 g.setClip(originX, originY, screenWidth, screenHeight - 22);
	 g.drawImage(numberImages[4], originX + 132, originY + 2, 0);
     if (saveData[15] < 10) {
    	 g.setClip(originX + 163, originY + 2, 8, 9);
		 g.drawImage(numberImages[5], originX + 163 - saveData[15] * 8, originY + 2, 0);
	 } else if (saveData[15] < 100) {
		 g.setClip(originX + 158, originY + 2, 8, 9);
		 g.drawImage(numberImages[5], originX + 158 - saveData[15] / 10 * 8, originY + 2, 0);
		 g.setClip(originX + 167, originY + 2, 8, 9);
		 g.drawImage(numberImages[5], originX + 167 - saveData[15] % 10 * 8, originY + 2, 0);
	 }
	 // Leaves the clip on the 155-px play area so later draws skip the HUD column.
	 g.setClip(originX, originY, 155, screenHeight - 22);
   }

    /**
     * Shows the stage number. paint sets needsRedraw before each call here, and play starts after
     * nine frames, when subFrame passes 7.
     */
    private void drawStageIntro(Graphics g) {
        if (stageImage == null) {
           try {
               stageImage = Image.createImage(resourcePrefix + "stage.png");
               startImage = Image.createImage(resourcePrefix + "start.png");
           } catch (IOException e) {}
        }
       drawX = originX + 26;
       drawY = originY + 30;
       if (needsRedraw) {
          g.drawImage(stageImage, 69, 69, 0);
          g.drawImage(startImage, 69, 133, 0);

          // drawLargeNumber puts the last digit at the given x and earlier ones 15 px to its left,
          // so the start x depends on the digit count.
          if (saveData[5] < 10) drawLargeNumber(g, saveData[5], 82, 104);
          else if (saveData[5] < 100) drawLargeNumber(g, saveData[5], 74, 104);
          else if (saveData[5] < 1000) drawLargeNumber(g, saveData[5], 91, 104);
          needsRedraw = false;
       }
        if (subFrame > 7) {
            playSong(5);
            gameStarting = false;
            screen = STATE_PLAYING;
            startImage = null;
            stageImage = null;
            subState = 0;
            needsRedraw = true;
        }
        subFrame++;
    }

   /**
    * A full redraw draws the bottom bar and all layers and marks every HUD part dirty. Otherwise
    * only the 155-px play column is redrawn, except during lure, so the HUD column keeps its
    * pixels until a flag asks for it.
    */
   private void drawPlayfield(Graphics g) {
        if (playBarImage == null) {
           try {
               playBarImage = Image.createImage(resourcePrefix + "play_bar.png");
               bonusImage = Image.createImage(resourcePrefix + "bonus.png");
           } catch (IOException e) {}
        }
        if (needsRedraw) {
        	g.setClip(originX, originY, screenWidth, screenHeight);
        	g.drawImage(playBarImage, originX, screenHeight - 22, 0);
        	g.setClip(originX, originY, screenWidth, screenHeight - 22);
        	drawBackgroundLayers(g, 0);
            levelDirty = true;
            needsRedraw = false;
            scoreDirty = true;
            hudDirty = true;
            hudRedraw = 1;
            barDirty = true;
        } else {
        	if (itemEffect != 2) {
        		g.setClip(originX, originY, 155, screenHeight - 22);
        		drawBackgroundLayers(g, 0);
        	} else if (itemTimer < 1) {
               drawBackgroundLayers(g, 6);
        	} else {
        		g.setClip(originX, originY, screenWidth, screenHeight - 22);
        		drawBackgroundLayers(g, 4);
        		itemTimer = 0;
        	}
        	g.setClip(0, 0, screenWidth, screenHeight);
        }

       // Order matters: enemies, then bar and player, then shots and bullets over them; the HUD
       // parts come last, only when flagged.
       drawEnemies(g);
       if (barDirty) drawPowerBar(g);
       drawPlayer(g);
       if (levelDirty) drawLevelCounter(g);
       if (playerShotCount > 0) drawPlayerShots(g);
       if (bulletCount > 0) drawBullets(g);

        if (scoreDirty) {
        	g.setClip(originX, originY, screenWidth, screenHeight);
        	g.setColor(0);
        	g.fillRect(originX + 125, originY + 190, 46, 13);
        	drawScoreDigits(g, saveData[4], originX + 165, screenHeight - 14);
            scoreDirty = false;
            g.setClip(originX, originY, 155, screenHeight - 22);
        }
        if (hudRedraw > 0) {
            drawManBox(g);
            hudRedraw = 0;
        }
        if (hudDirty) {
            drawItemSlots(g);
            hudDirty = false;
        }
        // The first frame after startLevel hands over to the stage intro; input unlocks there.
        if (gameStarting) {
            subFrame = 0;
            screen = STATE_LEVEL_UP;
            subState = 2;
            inputLocked = false;
        }
       // After a money-bag kill the banner stays for transitionTimer frames (2 from addScore). The
       // game then clears the field and starts the entry scroll (BONUS_COUNT subState 0) with
       // levelScore reset to count bags.
       if (bonusActive) {
    	   g.setClip(originX, originY, screenWidth, screenHeight);
    	   g.drawImage(bonusImage, screenWidth / 2, originY + 60, Graphics.TOP | Graphics.HCENTER);
            if (transitionTimer > 0) {
                transitionTimer--;
            } else {
                bonusPending = false;
                resetRound();
                stepTimer = 30;
                flagValues[1] = 1;
                flagValues[0] = 1;
                playerShotCount = 0;
                subState = 0;
                screen = STATE_BONUS_COUNT;
                transitionTimer = 0;
                levelScore = 0;
                playerPose = 0;
                cursorRow = 4;
                loopIndex = 0;
                playSong(11);
                playBarImage = null;
                bonusImage = null;
                System.gc();
            }
        }
       g.setClip(originX, originY, screenWidth, screenHeight);
       // On reaching 1000, animTick drops back to 100; both are even, so parity-based frames do
       // not jump.
       if (animTick < 1000)
       {
           animTick++;
       }
       else
       {
    	   animTick = 100;
       }
    }

    /**
     * Adds power, capped at 109.
     */
    private void addPower(int amount) {
        gaugeLevel += amount;
        if (gaugeLevel > 109) gaugeLevel = 109;
        barDirty = true;
    }

    /**
     * Removes power; at zero the game is over.
     */
    private void consumePower(int amount) {
        gaugeLevel -= amount;
        if (gaugeLevel < 1) {
            levelScore *= 10;
            saveData[4] += levelScore;
            needsRedraw = true;
            inputLocked = true;
            saveGame();
            gaugeLevel = 0;
            screen = STATE_GAME_OVER;
            subState = 0;
            animTick = 0;
        }
        barDirty = true;
    }

   /**
    * The gauge is 109 px tall. White covers the empty top part, 109 - gaugeLevel px. Example:
    * gauge 60 leaves 49 px white, and the marker icon sits 49 px down.
    */
   private void drawPowerBar(Graphics g) {
      drawX = originX + 160;
      drawY = originY + 64;
	  g.setColor(16751001);
	  g.fillRect(originX + 158, originY + 62, 19, 116);
	  g.drawImage(barImages[0], drawX, drawY, 0);
      // During a refill the bar blinks on even frames, and the gauge is held at full until
      // flashFrames reaches 0.
      if (flashFrames > 0) {
         flashFrames--;
         if (flashFrames % 2 == 0)
            g.drawImage(barImages[1], drawX + 2, drawY + 2, 0);
         gaugeLevel = 109;
         barDirty = true;
      } else {
         g.setColor(16777215);
         if (gaugeLevel > 0) {
            g.setClip(drawX + 2, drawY + 2, 8, 109);
            g.fillRect(drawX + 2, drawY + 2, 8, 109 - gaugeLevel);
            g.setClip(originX, originY, screenWidth, screenHeight);
         }
         barDirty = false;
      }
      // Below 13 the marker is pinned at the bottom instead of following the level.
      if (gaugeLevel > 12) {
         g.drawImage(itemImages[3], drawX - 2, drawY - 1 + 109 - gaugeLevel, 0);
      } else {
         g.drawImage(itemImages[3], drawX - 1, drawY + 98, 0);
      }
      g.setClip(originX, originY, 155, screenHeight - 22);
   }

   /**
    * Box with the remaining enemy count for the stage.
    */
   private void drawManBox(Graphics g) {
        // The number is killsLeft, the kills still needed: it starts at 20 + 2*stage (at most 99)
        // and falls by one per kill.
        if (manBoxImage == null) {
           try {
                manBoxImage = Image.createImage(resourcePrefix + "man_box.png");
            } catch (IOException e) {}
       }
	   g.setClip(originX, originY, screenWidth, screenHeight);
	   g.drawImage(manBoxImage, originX + 157, originY + 37, 0);
       g.setColor(16777215);
       g.fillRect(originX + 158, originY + 52, 16, 9);
       // drawMediumNumber right-aligns to x 166 with 7-px digits, so 26 draws a 2 at 159 and a 6
       // at 166.
       drawMediumNumber(g, killsLeft, originX + 166, originY + 52);
       g.setClip(originX, originY, 155, screenHeight - 22);
    }

   /**
    * Redraws the bar strip under the slots, then each queued item from the left at 18-px spacing.
    * It stops at the first empty or invalid entry; shiftItemQueue keeps the queue packed to the
    * front.
    */
   private void drawItemSlots(Graphics g) {
	   g.setClip(originX + 35, originY + 188, 70, 16);
	   g.drawImage(playBarImage, originX, screenHeight - 22, 0);
       int offset = 0;
       for (int k = 0; k < 4 && (saveData[6 + k] > 0 && saveData[6 + k] < 5); k++) {
           g.drawImage(itemImages[saveData[6 + k] - 1], originX + 43 + offset, screenHeight - 10, Graphics.VCENTER | Graphics.HCENTER);
           offset += 18;
       }
       g.setClip(originX, originY, 155, screenHeight - 22);
   }

    /**
     * Player shots: [0]=1 normal, 2 special, 0 free.
     */
   private void drawPlayerShots(Graphics g) {
        loopIndex = 0;
        while (loopIndex < MAX_PLAYER_SHOTS) {
            if (playerShots[loopIndex][0] > 0) {
                if (playerShots[loopIndex][0] == 1) {
                    g.drawImage(shotImages[0], playerShots[loopIndex][1], playerShots[loopIndex][2], 0);
                } else {
                    g.drawImage(shotImages[2 + animTick % 2], playerShots[loopIndex][1], playerShots[loopIndex][2], 0);
                }
            }
            loopIndex++;
        }
    }

   /**
    * Player character, pose chosen by playerPose.
    */
   private void drawPlayer(Graphics g) {
      // Poses: 0 idle, 1 throw (2 frames), 2 lure (2 frames), 3 hit (a bigger image, shifted up
      // and left). A pose runs poseLength ticks, then falls back to idle.
      tempX = originX + 130;
      tempY = originY + 35 + cursorRow * 10;

      switch (playerPose) {
         case 0:
            g.drawImage(spriteImages[0], tempX, tempY, 0);
            break;
         case 1:
            g.drawImage(spriteImages[1 + poseTick % 2], tempX, tempY, 0);
            break;
         case 2:
            g.drawImage(spriteImages[3 + poseTick % 2], tempX, tempY, 0);
            break;
         case 3:
            g.drawImage(spriteImages[10], tempX - 11, tempY - 16, 0);
            break;
         default:
            break;
      }

      // Poses advance per draw frame, and the bonus scroll freezes them.
      if (screen != STATE_BONUS_COUNT) {
         if (poseTick < poseLength) {
            animating = true;
            poseTick++;
         } else {
            playerPose = 0;
            animating = false;
            poseTick = 0;
            poseLength = 0;
         }
      }
   }

   /**
    * Next spawn in 4 to 9 ticks, mixing the random value with the frame counters.
    */
   private void pickSpawnDelay() {
        spawnCooldown = 4 + Math.abs(random.nextInt() + frameTick + animTick) % 6;
    }

    /**
     * Each kill adds 3 progress. At the threshold the level rises (up to 99), progress resets,
     * power refills and the level-up screen plays. Example: level 1 needs 95, so the 32nd kill
     * (96) levels up.
     */
    private void updateLevelProgress() {
        if (screen == STATE_PLAYING) {
            saveData[17] += 3;
            if (saveData[17] >= levelThreshold) {
                if (saveData[15] < 99) {
                    saveData[15]++;
                    checkLevelMilestone();
                }
                saveData[17] = 0;
                levelThreshold = computeLevelThreshold();
                screen = STATE_LEVEL_UP;
                subState = 0;
                subFrame = 0;
                gaugeLevel = 109;
                playSong(15);
            }
        }
    }

   /**
    * Raises the shot capacity at levels 10, 20 and 30.
    */
   private void checkLevelMilestone() {
      if (saveData[15] == 10) { saveData[16] = 4; saveGame(); }
      else if (saveData[15] == 20) { saveData[16] = 5; saveGame(); }
      else if (saveData[15] == 30) { saveData[16] = 6; saveGame(); }
   }

   /**
    * In play, takes one point of level progress per call, never going below 0.
    */
   private void decayProgress() {
      if (screen == STATE_PLAYING && saveData[17] > 0) {
         saveData[17]--;
      }
   }

   /**
    * Threshold is 90 + 5 per level up to 95; from level 96 it jumps to 2000 + 5 per level.
    * Examples: level 10 needs 140 and level 96 needs 2480.
    */
   private int computeLevelThreshold() {
      int threshold;
      if (saveData[15] > 95) {
         threshold = 2000 + saveData[15] * 5;
      } else {
         threshold = 90 + saveData[15] * 5;
      }
      return threshold;
    }

   /**
    * Per-stage setup: enemy count, spawn intervals and enemy mix.
    */
   private void setupLevel() {
      // Per-stage values depend on saveData[5]. Example for stage 3: killsLeft 26, waveInterval 8,
      // levelEnemyBudget 43.
      enemyCount = 0;
      hitCount = 0;
      bonusHits = 0;
      killsLeft = 20 + saveData[5] * 2;
      if (killsLeft > 99) killsLeft = 99;
      levelThreshold = computeLevelThreshold();
      // One to three money bags: 1, plus 1 on odd stages, plus a random 0 or 1. Example: stage 3
      // gives 2 or 3.
      moneyBagsLeft = 1 + (saveData[5] % 2 + Math.abs(random.nextInt()) % 2);
      // Every waveInterval-th spawn adds a pause. killsLeft is at least 22 from stage 1 on, so this
      // is at least 7 and the modulo in spawning never divides by 0.
      waveInterval = killsLeft / 3;
      maxKills = killsLeft;
      levelEnemyBudget = 40 + saveData[5];
      enemyBudget = levelEnemyBudget;
      spawnCooldown = 5;
      // Carrier interval from 10 to 19 spawns.
      carrierInterval = 10 + Math.abs(random.nextInt() + animTick) % 10;
      // Stage bands set the field cap and the kind offset. Example: stage 12 gives 12 % 4 = 0, so
      // 4 enemies with base 1; stage 14 gives 3 enemies with base 2.
      if (saveData[5] < 10) {
         if (saveData[5] < 6) {
            maxEnemies = 2;
            enemyTypeBase = 0;
         } else {
            if (saveData[5] % 4 == 0) maxEnemies = 3;
            else maxEnemies = 2;
            enemyTypeBase = 1;
         }
      } else if (saveData[5] < 20) {
         enemyTypeBase = 1;
         if (saveData[5] % 4 == 0) maxEnemies = 4;
         else if (saveData[5] % 4 == 1) maxEnemies = 5;
         else { maxEnemies = 3; enemyTypeBase = 2; }
      } else if (saveData[5] < 30) {
         enemyTypeBase = 2;
         if (saveData[5] % 3 == 0) maxEnemies = 5;
         else if (saveData[5] % 3 == 1) { maxEnemies = 3; enemyTypeBase = 3; }
         else maxEnemies = 4;
      } else if (saveData[5] < 40) {
         enemyTypeBase = 3;
         if (saveData[5] % 3 == 0) { maxEnemies = 4; enemyTypeBase = 4; }
         else maxEnemies = 5;
      } else if (saveData[5] < 50) {
         enemyTypeBase = 4;
         if (saveData[5] % 2 == 0) { maxEnemies = 4; enemyTypeBase = 5; }
         else maxEnemies = 5;
      } else {
         enemyTypeBase = 5;
         if (saveData[5] % 4 == 0) { maxEnemies = 4; enemyTypeBase = 6; }
         else maxEnemies = 5;
      }
   }

    /**
    * Bonus round: money bags fall, new ones spawn.
    * Enemy [0] state: 1=moving, 2=knocked, 4=hit, 5=escaped, 6=frozen, 7=lured
    */
 private void spawnAndMoveEnemies() {
     for (int i = 0; i < 5; i++) {
         if (enemies[i][0] > 0) {
             switch (enemies[i][0]) {
               case 1:
                   enemies[i][6] += enemies[i][2];
                   if (enemies[i][6] >= screenHeight - 22) {
                       enemies[i][0] = 5;
                       enemies[i][3] = 1;
                       enemies[i][4] = 0;
                   }
                   break;
               case 4:
                   if (enemies[i][4] < enemies[i][3]) {
                       enemies[i][4]++;
                       break;
                   }
                   removeEnemy(i);
                   break;
               case 5:
                   if (enemies[i][4] < enemies[i][3]) {
                       enemies[i][4]++;
                       break;
                   }
                   removeEnemy(i);
                   break;
               default:
                   break;
             }
         }
     }
     // At most four bags at once, placed in slots 0 to 3. A pause starts whenever spawnsLeft is a
     // multiple of waveInterval.
     if (spawnPause < 1) {
         if (spawnCooldown > 0) {
             spawnCooldown--;
         } else if (spawnsLeft > 0 && this.enemyCount < 4) {
             if (spawnsLeft % waveInterval == 0) spawnPause = 4 + Math.abs(random.nextInt() + frameTick + animTick) % 5;
             int freeSlot = findFreeEnemySlot();
             if (freeSlot != -1 && freeSlot < 4) {
                 enemies[freeSlot][0] = 1;
                 enemies[freeSlot][1] = 4;
                 enemies[freeSlot][2] = 4 + Math.abs(random.nextInt() + saveData[5]) % 5;
                 enemies[freeSlot][3] = 0;
                 enemies[freeSlot][4] = 0;
                 enemies[freeSlot][6] = originY - 5;
                 // Prefers a random lane with room; otherwise it searches from the left on even
                 // frames and from the right on odd ones. A full field lands in the last lane
                 // checked.
                 laneIndex = Math.abs(random.nextInt() + frameTick + animTick) % 3;
                 if (laneCounts[laneIndex] + 1 < 3) {
                     laneCounts[laneIndex]++;
                     enemies[freeSlot][5] = originX + 10 + laneIndex * 46;
                 } else if (animTick % 2 == 0) {
                     if (laneCounts[0] + 1 < 3) { enemies[freeSlot][5] = originX + 10 + 0; laneCounts[0]++; }
                     else if (laneCounts[1] + 1 < 3) { enemies[freeSlot][5] = originX + 10 + 46; laneCounts[1]++; }
                     else { enemies[freeSlot][5] = originX + 10 + 92; laneCounts[2]++; }
                 } else if (laneCounts[2] + 1 < 3) {
                     enemies[freeSlot][5] = originX + 10 + 92; laneCounts[2]++;
                 } else if (laneCounts[1] + 1 < 3) {
                     enemies[freeSlot][5] = originX + 10 + 46; laneCounts[1]++;
                 } else {
                     enemies[freeSlot][5] = originX + 10 + 0; laneCounts[0]++;
                 }
                 this.enemyCount++;
             }
             pickSpawnDelay();
         }
     } else {
         spawnPause--;
     }
   }

   /**
    * Frees a bullet slot and lowers the count.
    */
   private void removeBullet(int k) {
      int[] bullet = bullets[k];
      bullet[2] = 0;
      bullet[1] = 0;
      bullet[0] = 0;
      bulletCount--;
    }

   /**
    * Launches from the enemy's position (x + 16, y + 2) and uses one of its ammo in [2].
    */
   private void fireBullet(int slot, int enemyIdx) {
      bullets[slot][0] = 1;
      bullets[slot][1] = enemies[enemyIdx][5] + 16;
      bullets[slot][2] = enemies[enemyIdx][6] + 2;
      enemies[enemyIdx][2]--;
      bulletCount++;
      System.out.println("\u70bc\u6c14 \u919a\u8205\u60ef\u8364 ea:" + bulletCount);
    }

   /**
    * Synchronized on this canvas, like keyReleased. Moves bullets, advances each enemy state, then
    * spawns.
    */
   private synchronized void updateEnemiesAndBullets() {
      // --- enemy bullets ---
      if (bulletCount > 0) {
         for (int i = 0; i < 2; i++) {
            if (bullets[i][0] > 0) {
               // A bullet at x 140 or more is gone. Between 134 and 139 it hits when its middle is
               // inside the player's 26-px band below the row top.
               if (bullets[i][1] >= originX + 140) {
                  removeBullet(i);
               } else if (bullets[i][1] > originX + 133) {
                  int laneY = originY + 35 + cursorRow * 10;
                  if (bullets[i][2] + 2 > laneY && bullets[i][2] + 2 < laneY + 26) {
                     // player hit
                     setPlayerPose(3);
                     consumePower(20);
                     removeBullet(i);
                  }
               }
               // Runs after a removal too, but a removed slot is inactive and ignored.
               bullets[i][1] += 4;
            }
         }
      }
      // --- enemies ---
      for (int i = 0; i < 5; i++) {
        if (enemies[i][0] > 0) {
           switch (enemies[i][0]) {
              // Walking people climb 2, 3 or 4 px per tick by kind (kinds 3 and above climb 4);
              // money bags fall 4 px per tick instead.
              case 1:
                 if (enemies[i][1] != 4) {
                     if (enemies[i][1] == 0) enemies[i][6] -= 2;
                     else if (enemies[i][1] == 1) enemies[i][6] -= 3;
                     else enemies[i][6] -= 4;

                     // type 1 with ammo shoots when level with the player
                     if (enemies[i][1] == 1 && enemies[i][2] > 0 && bulletCount < 2) {
                        int laneY = originY + 35 + cursorRow * 10;
                        if (enemies[i][6] >= laneY && enemies[i][6] <= laneY + 16 && enemies[i][5] <= originX + 70) {
                           if (bullets[0][0] == 0) fireBullet(0, i);
                           else if (bullets[1][0] == 0) fireBullet(1, i);
                        }
                     }

                     // reached the top
                     if (enemies[i][6] <= originY + 25) {
                        if (enemies[i][1] != 3) comboCount = 0;
                        enemies[i][6] = originY + 25;
                        enemies[i][0] = 5;
                        enemies[i][3] = 3;
                        enemies[i][4] = 0;
                     }
                     break;
                 }
                 enemies[i][6] += 4;
                 if (enemies[i][6] > screenHeight - 22) {
                     enemies[i][0] = 5;
                     enemies[i][3] = 1;
                     enemies[i][4] = 0;
                 }
                 break;
              // After a knockback the enemy walks on from where it stopped.
              case 2:
                 if (enemies[i][4] < enemies[i][3]) {
                     enemies[i][4]++;
                     break;
                 }
                 enemies[i][0] = 1;
                 enemies[i][3] = 0;
                 enemies[i][4] = 0;
                 break;
              // A dying enemy is removed once its state time is up, then counts toward level
              // progress.
              case 4:
                 if (enemies[i][4] < enemies[i][3]) {
                     enemies[i][4]++;
                     break;
                 }
                 killEnemy(i);
                 updateLevelProgress();
                 break;
              case 5:
                 if (enemies[i][4] < enemies[i][3]) {
                     enemies[i][4]++;
                     break;
                 }
                 // Only escaped people (kinds 0-2) cost 15 power; carriers and bags cost nothing.
                 if (enemies[i][1] < 3) consumePower(15);
                 killEnemy(i);
                 break;
              // A freeze lasts 30 ticks per enemy. The first to thaw ends the effect and allows
              // spawning again.
              case 6:
                 if (enemies[i][4] < enemies[i][3]) {
                     enemies[i][4]++;
                     break;
                 }
                 itemEffect = 0;
                 spawnReady = true;
                 enemies[i][0] = 1;
                 enemies[i][3] = 0;
                 enemies[i][4] = 0;
                 break;
              // A lured enemy waits 10 ticks, then slides down 15 px per tick; once within 10 px
              // of the bottom it counts as a kill with combo and score. The state is given 100
              // ticks.
              case 7:
                 if (enemies[i][4] < enemies[i][3]) {
                     enemies[i][4]++;
                     if (enemies[i][4] > 10) {
                         if (enemies[i][6] < screenHeight - 10) {
                             enemies[i][6] += 15;
                         } else {
                             comboCount++;
                             addScore(enemies[i][1]);
                             killEnemy(i);
                             updateLevelProgress();
                         }
                     }
                 }
                 // Resetting itemTimer keeps drawPlayfield on the shaking layers, which draw over
                 // the HUD column, so the HUD is marked for redraw.
                 itemTimer = 0;
                 hudRedraw = 1;
                 barDirty = true;
                 levelDirty = true;
                 break;
              default:
                 break;
           }
        }
      }

      // --- spawning ---
      if (spawnPause < 1) {
         if (spawnCooldown > 0) {
            spawnCooldown--;
         } else {
            enemyBudget--;
            // No spawns while an item effect (itemEffect) is active or the field is full.
            if (enemyCount < maxEnemies && itemEffect == 0) {
               if (enemyCount == 0) spawnReady = true;
               spawnTick++;
               // Every waveInterval-th spawn starts a pause of 5 to 9 ticks.
               if (spawnTick % waveInterval == 0) spawnPause = 5 + Math.abs(random.nextInt() + frameTick + animTick) % 5;
               int freeSlot = findFreeEnemySlot();
               if (freeSlot != -1) {
                  enemies[freeSlot][0] = 1;
                  // Kind roll from base to base + 10: below 4 gives kind 0, 4-6 kind 2, 7 a money
                  // bag if one is left, 8 a carrier after the fifth spawn, and 9 or more kind 1
                  // with one bullet. Example: base 6 gives 6 kind 2, 7 bag, 8 carrier, 9-16 kind
                  // 1.
                  laneIndex = enemyTypeBase + Math.abs(random.nextInt() + frameTick + animTick + saveData[15]) % 11;
                  // Every carrierInterval-th spawn after the 5th is forced to be an item carrier.
                  if (spawnTick % carrierInterval != 0) {
                     if (laneIndex < 4) {
                        enemies[freeSlot][1] = 0; enemies[freeSlot][2] = 0;
                     } else if (laneIndex < 7) {
                        enemies[freeSlot][1] = 2; enemies[freeSlot][2] = 0;
                     } else if (laneIndex == 7) {
                        // Bags wait until the bonus is over and frameTick passes 10; otherwise the
                        // roll becomes kind 0.
                        if (moneyBagsLeft > 0 && !bonusActive && frameTick > 10) {
                           enemies[freeSlot][1] = 4; enemies[freeSlot][2] = 0;
                           moneyBagsLeft--;
                        } else {
                           enemies[freeSlot][1] = 0; enemies[freeSlot][2] = 0;
                        }
                     } else if (laneIndex == 8) {
                        if (spawnTick > 5) {
                           makeItemCarrier(freeSlot);
                        } else {
                           enemies[freeSlot][1] = 0; enemies[freeSlot][2] = 0;
                        }
                     } else {
                        enemies[freeSlot][1] = 1; enemies[freeSlot][2] = 1;
                     }
                  } else if (spawnTick > 5) {
                     makeItemCarrier(freeSlot);
                  } else {
                     enemies[freeSlot][1] = 0; enemies[freeSlot][2] = 0;
                  }
                  enemies[freeSlot][3] = 0;
                  enemies[freeSlot][4] = 0;
                  laneIndex = Math.abs(random.nextInt() + frameTick + animTick) % 3;
                  if (laneCounts[laneIndex] + 1 < 3) {
                     laneCounts[laneIndex]++;
                     enemies[freeSlot][5] = originX + 10 + laneIndex * 46;
                  } else if (animTick % 2 == 0) {
                     if (laneCounts[0] + 1 < 3) { enemies[freeSlot][5] = originX + 10 + 0; laneCounts[0]++; }
                     else if (laneCounts[1] + 1 < 3) { enemies[freeSlot][5] = originX + 10 + 46; laneCounts[1]++; }
                     else { enemies[freeSlot][5] = originX + 10 + 92; laneCounts[2]++; }
                  } else if (laneCounts[2] + 1 < 3) {
                     enemies[freeSlot][5] = originX + 10 + 92; laneCounts[2]++;
                  } else if (laneCounts[1] + 1 < 3) {
                     enemies[freeSlot][5] = originX + 10 + 46; laneCounts[1]++;
                  } else {
                     enemies[freeSlot][5] = originX + 10 + 0; laneCounts[0]++;
                  }
                  // People enter at the bottom and walk up; bags enter above the top at y -30 and
                  // fall.
                  if (enemies[freeSlot][1] != 4) enemies[freeSlot][6] = screenHeight - 20;
                  else enemies[freeSlot][6] = originY - 30;
                  enemyCount++;
               }
               pickSpawnDelay();
            }
         }
      } else {
         spawnPause--;
      }
    }

    /**
     * Roll 0-19: 0-4 item 2, 5-6 item 1, 7-10 item 3, 11-14 item 4, and 15-19 an empty carrier
     * (item 0), so a quarter of carriers give nothing.
     */
    private void makeItemCarrier(int slot) {
       int chance = Math.abs(random.nextInt() + frameTick) % 20;
       enemies[slot][1] = 3;
       if (chance < 15) {
          if (chance < 5) {
             enemies[slot][2] = 2;
          } else if (chance < 7) {
             enemies[slot][2] = 1;
          } else if (chance < 11) {
             enemies[slot][2] = 3;
          } else {
             enemies[slot][2] = 4;
          }
       } else {
          enemies[slot][2] = 0;
       }
    }

   /**
    * Bonus-round removal. The lane is found by x thresholds at +15 and +61, the slot is cleared,
    * and the round ends when an enemy leaves with spawnsLeft already 0.
    */
   private void removeEnemy(int i) {
      if (enemies[i][5] <= originX + 15 + 0) {
         if (laneCounts[0] > 0) laneCounts[0]--;
      } else if (enemies[i][5] < originX + 15 + 46) {
         if (laneCounts[1] > 0) laneCounts[1]--;
      } else if (laneCounts[2] > 0) {
         laneCounts[2]--;
      }
      for (int k = 0; k < 10; k++) enemies[i][k] = 0;
      this.enemyCount--;
      // An empty field waits 5 ticks before the next spawn.
      if (this.enemyCount == 0) spawnPause = 5;
      if (spawnsLeft > 0) {
         spawnsLeft--;
      } else {
         subState = 1;
         animTick = 0;
         bonusActive = false;
         this.transitionTimer = 5;
      }
    }

   /**
    * Normal-play removal. When the last enemy goes, the effect ends and spawning waits 3 ticks
    * after a freeze or 6 to 8 after a lure.
    */
   private void killEnemy(int i) {
      enemyCount--;
      if (enemyCount == 0) {
         spawnReady = true;
         if (itemEffect == 1) spawnPause = 3;
         else if (itemEffect == 2) spawnPause = 6 + Math.abs(random.nextInt() + frameTick) % 3;
         itemEffect = 0;
      }
      // Uses thresholds at +10 and +56, matching the exact lane x values.
      if (enemies[i][5] <= originX + 10 + 0) laneCounts[0]--;
      else if (enemies[i][5] <= originX + 10 + 46) laneCounts[1]--;
      else laneCounts[2]--;
      for (int k = 0; k < 10; k++) enemies[i][k] = 0;
      if (screen == STATE_BONUS_PLAY) {
         if (spawnsLeft > 0) {
            spawnsLeft--;
         } else {
            subState = 1;
            animTick = 0;
            bonusActive = false;
            this.transitionTimer = 5;
         }
      }
    }

    /**
     * First free slot of the six, or -1 when all are in use.
     */
    private int findFreeEnemySlot() {
      if (enemies[0][0] == 0) return 0;
      if (enemies[1][0] == 0) return 1;
      if (enemies[2][0] == 0) return 2;
      if (enemies[3][0] == 0) return 3;
      if (enemies[4][0] == 0) return 4;
      if (enemies[5][0] == 0) return 5;
      return -1;
    }

   /**
    * Draws walking people, falling bags that cycle three frames with x shifts 0, 3 and 7, and bag
    * hits, all clipped to the play area.
    */
   private void drawBonusEnemies(Graphics g) {
	   g.setClip(originX, originY, screenWidth, screenHeight - 22);
       for (int i = 0; i < 5; i++) {
         if (enemies[i][0] > 0) {
           switch (enemies[i][0]) {
              case 1:
                 if (enemies[i][1] != 4) {
                    g.drawImage(this.characterImages[enemies[i][1]][animTick % 2], enemies[i][5], enemies[i][6], 0);
                    break;
                 }
                 if (animTick % 3 == 0) g.drawImage(moneyImages[0], enemies[i][5], enemies[i][6], 0);
                 else if (animTick % 3 == 1) g.drawImage(moneyImages[1], enemies[i][5] + 3, enemies[i][6], 0);
                 else g.drawImage(moneyImages[2], enemies[i][5] + 7, enemies[i][6], 0);
                 break;
              case 4:
                 if (enemies[i][4] < 2) g.drawImage(moneyImages[3], enemies[i][5] + 7, enemies[i][6] - 12, Graphics.TOP | Graphics.HCENTER);
                 else g.drawImage(moneyImages[4], enemies[i][5] + 7, enemies[i][6] - 12, Graphics.TOP | Graphics.HCENTER);
                 break;
              default:
                 break;
           }
         }
       }
   }

   /**
    * Draws each enemy by state and loads the blink, frozen and lured images the first time they
    * are needed. Each branch clips to the 155-px play column.
    */
   private void drawEnemies(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (enemies[i][0] > 0) {
                switch (enemies[i][0]) {
                    case 1:
                    	g.setClip(originX, originY, 155, screenHeight - 22);
                        if (enemies[i][1] != 4) {
                            g.drawImage(this.characterImages[enemies[i][1]][animTick % 2], enemies[i][5], enemies[i][6], 0);
                            break;
                        }
                        if (animTick % 3 == 0) g.drawImage(moneyImages[0], enemies[i][5], enemies[i][6], 0);
                        else if (animTick % 3 == 1) g.drawImage(moneyImages[1], enemies[i][5] + 3, enemies[i][6], 0);
                        else g.drawImage(moneyImages[2], enemies[i][5] + 7, enemies[i][6], 0);
                        break;
                    case 2:
                	    g.setClip(originX, originY, 155, screenHeight - 22);
                	    g.drawImage(this.characterImages[enemies[i][1]][2], enemies[i][5] - 5, enemies[i][6], 0);
                        break;
                    case 4:
                        if (blinkImages[0] == null) {
                            for (int ii = 0; ii < 3; ii++) {
                                try {
                                    blinkImages[ii] = Image.createImage(resourcePrefix + "c" + ii + "_9.png");
                                } catch (IOException e) {}
                            }
                        }
                    	g.setClip(originX, originY, 155, screenHeight - 22);
                    	// For 4 ticks a normal kill alternates frames 4 and 5, while a special
                    	// kill blinks between frame 4 and the blink image on [9] parity; after
                    	// that frame 6 holds. Combo popups from 2 up rise 1 px per tick.
                    	if (enemies[i][1] < 3) {
                            if (enemies[i][4] < 4) {
                               if (enemies[i][8] == 0) {
                                   g.drawImage(this.characterImages[enemies[i][1]][4 + animTick % 2], enemies[i][5] - 5, enemies[i][6], 0);
                               } else {
                                   if (enemies[i][9] % 2 != 0) g.drawImage(this.characterImages[enemies[i][1]][4], enemies[i][5] - 5, enemies[i][6], 0);
                                   else g.drawImage(blinkImages[enemies[i][1]], enemies[i][5] - 5, enemies[i][6], 0);
                                   enemies[i][9]++;
                               }
                            } else {
                               g.drawImage(this.characterImages[enemies[i][1]][6], enemies[i][5] - 5, enemies[i][6], 0);
                            }
                            if (enemies[i][7] > 1) drawComboCount(g, enemies[i][5] + 8, enemies[i][6] - 6 - enemies[i][4], enemies[i][7]);
                        } else if (enemies[i][1] == 3) {
                            if (enemies[i][4] < 2) g.drawImage(this.characterImages[enemies[i][1]][2], enemies[i][5] - 7, enemies[i][6] + enemies[i][4], 0);
                            else if (enemies[i][4] < 3) g.drawImage(this.characterImages[enemies[i][1]][3], enemies[i][5] - 13, enemies[i][6] - 5 + enemies[i][4], 0);
                            else if (enemies[i][4] < 4) g.drawImage(this.characterImages[enemies[i][1]][4], enemies[i][5] - 13, enemies[i][6] - 5 + enemies[i][4], 0);
                            if (enemies[i][4] < 4) {
                               if (enemies[i][2] > 0) g.drawImage(itemImages[enemies[i][2] - 1], enemies[i][5] + 5, enemies[i][6] + 6 + enemies[i][4], 0);
                               else g.drawImage(itemImages[4], enemies[i][5] + 3, enemies[i][6] + 8 + enemies[i][4], 0);
                            }
                        } else if (enemies[i][1] == 4) {
                            if (enemies[i][4] < 2) g.drawImage(moneyImages[3], enemies[i][5] + 7, enemies[i][6] - 12, Graphics.TOP | Graphics.HCENTER);
                            else g.drawImage(moneyImages[4], enemies[i][5] + 7, enemies[i][6] - 12, Graphics.TOP | Graphics.HCENTER);
                        }
                        g.setClip(originX, originY, 155, screenHeight - 22);
                        break;
                    case 5:
                    	g.setClip(originX, originY, 155, screenHeight - 22);
                    	if (enemies[i][1] != 4) {
                            if (enemies[i][1] < 3) {
                                g.drawImage(this.characterImages[enemies[i][1]][3], enemies[i][5], enemies[i][6] - 10, 0);
                                break;
                            }
                            if (enemies[i][1] == 3) g.drawImage(this.characterImages[enemies[i][1]][5], enemies[i][5], enemies[i][6] - 10, 0);
                        }
                        break;
                    case 6:
                        if (frozenImages[0] == null) {
                            tempX = 0;
                            while (tempX < 2) {
                                try {
                                    frozenImages[tempX] = Image.createImage(resourcePrefix + "zz" + tempX + ".png");
                                } catch (IOException e) {}
                                tempX++;
                            }
                        }
               	        g.setClip(originX, originY, 155, screenHeight - 22);
                        g.drawImage(this.characterImages[enemies[i][1]][0], enemies[i][5], enemies[i][6], 0);
                        g.drawImage(frozenImages[animTick % 2], enemies[i][5] + 16, enemies[i][6] - 10, 0);
                        break;
                    case 7:
                        if (luredImages[0][0] == null) {
                            tempX = 0;
                            while (tempX < 3) {
                                for (int j = 0; j < 2; j++) {
                                    try {
                                        luredImages[tempX][j] = Image.createImage(resourcePrefix + "c" + tempX + "_" + (7 + j) + ".png");
                                    } catch (IOException e) {}
                                }
                                tempX++;
                            }
                        }
                        g.setClip(originX, originY, 155, screenHeight - 22);
                        // Lure frames play for the first 10 ticks; the slide that follows uses the
                        // plain frame. Carriers always use the plain frame.
                        if (enemies[i][4] <= 10 && enemies[i][1] != 3) {
                            g.drawImage(luredImages[enemies[i][1]][animTick % 2], enemies[i][5], enemies[i][6], 0);
                            break;
                        }
                        g.drawImage(this.characterImages[enemies[i][1]][0], enemies[i][5], enemies[i][6], 0);
                        break;
                    default:
                        break;
                }
            }
        }
        // item effect overlay (1 = freeze, 2 = lure)
        if (itemEffect > 0) {
            if (briLeftImages[0] == null) {
                for (int j = 0; j < 2; j++) {
                    try {
                        briLeftImages[j] = Image.createImage(resourcePrefix + "bri_left" + j + ".png");
                    } catch (IOException e) {}
                }
            }
            if (clockImage[0] == null) {
                try {
                    clockImage[0] = Image.createImage(resourcePrefix + "clock.png");
                } catch (IOException e) {}
            }
            if (sexyImages[0] == null) {
                for (int j = 0; j < 2; j++) {
                    try {
                        sexyImages[j] = Image.createImage(resourcePrefix + "sexy" + j + ".png");
                    } catch (IOException e) {
                        System.out.print("sexy read prolblem");
                    }
                }
            }
            // effectTimer falls by one each frame; once it is 0 the effect ends as soon as the
            // field is empty.
            if (effectTimer > 0) {
                if (itemEffect == 1) {
               	    g.setClip(originX, originY, 155, screenHeight - 22);
                    g.drawImage(briLeftImages[effectTimer % 2], originX + 24, screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(briLeftImages[(effectTimer + 1) % 2], screenWidth - 30, screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(clockImage[0], screenWidth / 2, screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
                    hudRedraw = 1;
                    barDirty = true;
                    levelDirty = true;
                } else if (itemEffect == 2) {
                    if (effectTimer > 0) {
                   	    g.setClip(originX, originY, 155, screenHeight - 22);
                   	    g.drawImage(sexyImages[0], originX + 19 + 28, originY + 43, 0);
                        if (effectTimer % 2 == 0)
                       	    g.drawImage(sexyImages[1], originX + 64 + 28, originY + 68, 0);
                    }
                    hudRedraw = 1;
                    barDirty = true;
                    levelDirty = true;
                }
            } else {
                if (this.enemyCount < 1) {
                    itemEffect = 0;
                    spawnReady = true;
                }
                hudRedraw = 1;
                barDirty = true;
                levelDirty = true;
            }
            effectTimer--;
        }
        g.setClip(originX, originY, screenWidth, screenHeight);
    }

   /**
    * Draws the combo icon and one digit below 10, or two digits (value / 10 and value % 10) from
    * the 10-px strip. Any drawing error is ignored.
    */
   public void drawComboCount(Graphics g, int comboX, int comboY, int comboValue) {
        try {
       	  if (comboValue < 10) {
            	 g.drawImage(comboImage, comboX - 15, comboY - 12, 0);
            	 g.setClip(comboX, comboY, 10, 11);
            	 g.drawImage(numberImages[3], comboX - comboValue * 10, comboY, 0);
          } else {
           	 g.drawImage(comboImage, comboX - 15, comboY - 12, 0);
           	 g.setClip(comboX - 3, comboY, 10, 11);
           	 g.drawImage(numberImages[3], comboX - 3 - comboValue / 10 * 10, comboY, 0);
           	 g.setClip(comboX + 4, comboY, 10, 11);
           	 g.drawImage(numberImages[3], comboX + 4 - comboValue % 10 * 10, comboY, 0);
          }
       	  g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Pose lengths in ticks: idle 1, throw 2, lure 5, hit 3. drawPlayer counts poseTick up
     * to poseLength.
     */
    private void setPlayerPose(int pose) {
      animating = true;
      poseTick = 0;
      this.playerPose = pose;
      switch (pose) {
        case 0: poseLength = 1; break;
        case 1: poseLength = 2; break;
        case 2: poseLength = 5; break;
        case 3: poseLength = 3; break;
        default: break;
      }
    }

   /**
    * Digit keys '1' to '7' are ignored. Up and down wrap menuIndex over 0..5, and fire commits;
    * each key locks input until the menu is redrawn.
    */
   private void handleMainMenuKey(int k) {
      if (k <= KEY_0 || k > KEY_7) {
         switch (k) {
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            menuPrevIndex = menuIndex;
            menuCommitted = true;
            needsRedraw = true;
            inputLocked = true;
            break;
         case KEY_DOWN:
            needsRedraw = true;
            inputLocked = true;
            menuPrevIndex = menuIndex;
            if (menuIndex < 5) { menuIndex++; break; }
            menuIndex = 0;
            break;
         case KEY_UP:
            needsRedraw = true;
            inputLocked = true;
            menuPrevIndex = menuIndex;
            if (menuIndex > 0) { menuIndex--; break; }
            menuIndex = 5;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Acts on the committed menu row. Row 0 with a fresh save (score 0, stage 1) skips the continue
    * popup and loads straight into the talk scene; otherwise the popup asks first. Rows 1 to 5
    * open help, options, ranking, about, or exit.
    */
   private void selectMainMenuItem()
   {
	   fullRedraw = true;
	   loadSpriteImages();
      switch (menuIndex) {
      case 0:
    	 loadSpriteImages();
         playSong(MUSIC_MAIN);
         if (saveData[4] == 0 && saveData[5] == 1) {
             startLevel();
             loadStep = 0;
             screen = STATE_LOADING;
             menuInitDone = false;
             previousScreen = STATE_TALK;
             break;
         }
         cursor = 0;
         screen = STATE_MENU_INTRO;
         menuInitDone = false;
         needsRedraw = true;
         break;
      case 1:
         playSong(MUSIC_MAIN);
         handleMainAction(0);
         break;
      case 2:
         playSong(MUSIC_MAIN);
         animTick = 0;
         cursor = 0;
         needsRedraw = true;
         inputLocked = true;
         screen = STATE_OPTIONS;
         break;
      case 3:
         playSong(MUSIC_MAIN);
         animTick = 0;
         needsRedraw = true;
         inputLocked = true;
         screen = STATE_RANKING;
         break;
      case 4:
         playSong(MUSIC_MAIN);
         animTick = 0;
         cursor = 0;
         needsRedraw = true;
         inputLocked = true;
         screen = STATE_ABOUT;
         break;
      case 5:
         playSong(MUSIC_MAIN);
         handleMainAction(99);
         break;
      default:
         break;
      }
   }

   /**
    * Releasing up or down stops the auto-repeat in updateGame.
    */
   public synchronized void keyReleased(int k) {
      if ((screen == STATE_PLAYING || screen == STATE_BONUS_PLAY) && (KEY_DOWN == k || k == KEY_UP)) {
         keyRepeatDir = 0;
      }
   }

   /**
    * 0 opens help and remembers the current screen for its return; 99 asks the run loop to end.
    */
   private void handleMainAction(int action)
   {
      switch (action)
      {
      case 0:
         helpPage = 0;
         animTick = 0;
         needsRedraw = true;
         inputLocked = true;
         returnScreen = screen;
         screen = STATE_HELP;
         break;
      case 99:
         this.exitRequested = true;
         break;
      default:
         break;
      }
   }

   /**
    * A speed value of 10 shows the credits screen with the timer running; any other value goes to
    * the menu.
    */
   public void routeAfterSplash()
   {
      animTick = 0;
      if (saveData[1] == 10) {
         screen = STATE_CREDITS;
         frameTick = 0;
         drawY = 0;
         drawX = 0;
         startGameTimer();
      } else {
         screen = STATE_MENU;
      }
   }

   /**
    * Row 0 is volume and row 2 is speed; up and down jump between them. Fire or the right soft key
    * saves and returns. tickPeriod is recomputed here, but a running timer keeps its period until
    * startGameTimer reschedules.
    */
   private void handleOptionsKey(int k)
   {
      switch (k)
      {
         case KEY_SOFT_RIGHT:
         case KEY_FIRE:
            saveGame();
            returnToMainMenu();
            break;
         case KEY_RIGHT:
            animTick = 1;
            fullRedraw = true;
            inputLocked = true;
            if (cursor == 0) {
               if (saveData[2] < 5) { saveData[2]++; break; }
               saveData[2] = 0;
               break;
            }
            if (cursor == 2) {
               if (saveData[1] < 5) saveData[1]++;
               else saveData[1] = 0;
               tickPeriod = 200 - saveData[1] * 10;
            }
            break;
         case KEY_LEFT:
            animTick = 1;
            fullRedraw = true;
            inputLocked = true;
            if (cursor == 0) {
               if (saveData[2] > 0) { saveData[2]--; break; }
               saveData[2] = 5;
               break;
            }
            if (cursor == 2) {
               if (saveData[1] > 0) saveData[1]--;
               else saveData[1] = 5;
               tickPeriod = 100 - saveData[1] * 10;
            }
            break;
         case KEY_DOWN:
            animTick = 1;
            fullRedraw = true;
            inputLocked = true;
            if (cursor < 2) { cursor = 2; break; }
            cursor = 0;
            break;
         case KEY_UP:
            fullRedraw = true;
            inputLocked = true;
            animTick = 1;
            if (cursor > 0) { cursor = 0; break; }
            cursor = 2;
            break;
         default:
            break;
      }
   }

    /**
     * Speed 0 to 5 gives 100 to 50 ms per tick. Example: speed 3 gives 70 ms.
     */
    private void updateTickPeriod() { tickPeriod = 100 - saveData[1] * 10; }

   /**
    * Always reads from /res/, ignoring resourcePrefix, and returns null on any failure.
    */
   public Image loadImage(String s) {
        try {
            return Image.createImage("/res/" + s);
        } catch (Exception e) {
            return null;
        }
    }

   /**
    * Draws the about page once per needsRedraw and unlocks input; animTick cycles between 5 and 10
    * afterwards.
    */
   public void drawAbout(Graphics g) {
     Image image = null;
     if (needsRedraw) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawButton(g, originX, originY, screenWidth, screenHeight, 0);
        drawX = originX + 7;
        drawY = originY + 8;
        drawOutlinedText(g, drawX + 45, drawY + 5, 0, "\u5173\u3000\u3000\u4e8e");
        drawX = originX + 15;
        drawY = originY + 30;
        if (image == null) {
            image = loadImage("about.png");
        }
        g.drawImage(image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        inputLocked = false;
        needsRedraw = false;
      }

      if (animTick < 10) {
         ++animTick;
      } else {
         animTick = 5;
      }
      System.gc();
   }

   /**
    * The frame and arrows are drawn only when needsRedraw is set with animTick 0, which the paging
    * keys set. Page text is drawn once, and the flags cleared at the end keep later frames from
    * redrawing it.
    */
   public void drawHelp(Graphics g) {
      if (needsRedraw && animTick == 0) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         drawButton(g, originX, originY, screenWidth, screenHeight, 0);
         try
         {
        	 g.setColor(10027008);
             if (helpPage > 0) { g.drawString("<-", 2, screenHeight - 16, Graphics.LEFT | Graphics.TOP); }
             if (helpPage < 3) { g.drawString("->", screenWidth - 13, screenHeight - 16, Graphics.LEFT | Graphics.TOP); }
         }
         catch (Exception ex) {}
      }

      drawX = originX + 11;
      drawY = originY + 38;
      if (helpPage == 0) {
         if (needsRedraw) {
            drawY -= 25;
            g.setColor(0);
            drawOutlinedText(g, drawX + 40, drawY, 0, "\u6e38 \u620f \u4ecb \u7ecd");
            drawY += 25;
            g.setColor(10027008);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("\u4e00\u4e2a\u662f\u62d6\u6b20\u623f\u4e1c\u623f\u79df\u53c8\u800d", drawX, drawY, Graphics.LEFT | Graphics.TOP);
         }
         drawY += 24;
         if (needsRedraw) {
        	 g.setColor(10027008);
             g.drawString("\u8d56\u76ae\u7684\u4e3b\u4eba\u516c", drawX, drawY, Graphics.LEFT | Graphics.TOP);
         }
         drawY += 24;
         if (needsRedraw) {
        	 g.setColor(10027008);
             g.drawString("\u53e6\u4e00\u4e2a\u662f\u4e00\u5b9a\u8981\u8d76\u5979\u8d70\u7684", drawX, drawY, Graphics.LEFT | Graphics.TOP);
         }
         drawY += 24;
         if (needsRedraw) {
        	 g.setColor(10027008);
             g.drawString("\u623f\u4e1c...     ", drawX, drawY, Graphics.LEFT | Graphics.TOP);
         }
         if (needsRedraw) {
             g.setColor(10027008);
             drawY += 24;
             g.drawString("\u6211\u4eec\u7684\u4e3b\u4eba\u516c\u662f\u7ee7\u7eed\u5728\u697c\u9601", drawX, drawY, Graphics.LEFT | Graphics.TOP);
             drawY += 24;
             g.drawString("\u91cc\u751f\u6d3b?\u8fd8\u662f\u6210\u4e3a\u9732\u5bbf\u8005?", drawX, drawY, Graphics.LEFT | Graphics.TOP);
             drawY += 24;
             g.drawString("\u5979\u5c06\u600e\u4e48\u529e?", drawX, drawY, Graphics.LEFT | Graphics.TOP);
         }
         font = Font.getDefaultFont();
      } else if (helpPage == 1) {
          if (keyInfoImage == null)
          {
              try {
                  keyInfoImage = Image.createImage(resourcePrefix + "keyInfo.png");
              } catch (IOException e) {}
          }
        if (needsRedraw) {
        	 drawY -= 25;
             g.setColor(0);
             drawOutlinedText(g, drawX + 37, drawY, 0, "\u6309\u952e\u4f7f\u7528\u65b9\u6cd5");
             drawY += 30;
             g.drawImage(keyInfoImage, screenWidth / 2, drawY + 8, Graphics.TOP | Graphics.HCENTER);
        }
      } else if (helpPage == 2) {
        if (needsRedraw) {
        	try {
        		if (itemImages[0] == null)
        		{
                    loopIndex = 0;
                    while (loopIndex < 5) {
                        itemImages[loopIndex] = Image.createImage(this.resourcePrefix + "item" + loopIndex + ".png");
                        loopIndex++;
                    }
        		}
            } catch (IOException e) {}

        	drawY -= 25;
            g.setColor(0);
            drawOutlinedText(g, drawX + 50, drawY, 0, "\u9053    \u5177");
        	drawY += 55;
            drawX += 24;
            g.setColor(10027008);
            g.drawImage(itemImages[0], drawX, drawY - 1, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("\u6682\u65f6\u505c\u6b62", drawX + 30, drawY, Graphics.LEFT | Graphics.TOP);
            drawY += 25;
            g.drawImage(itemImages[1], drawX, drawY - 1, 0);
            g.drawString("\u7279\u6b8a\u5b50\u5f39", drawX + 30, drawY, Graphics.LEFT | Graphics.TOP);
            drawY += 25;
            g.drawImage(itemImages[2], drawX, drawY - 1, 0);
            g.drawString("\u8bf1   \u60d1", drawX + 30, drawY, Graphics.LEFT | Graphics.TOP);
            drawY += 25;
            g.drawImage(itemImages[3], drawX, drawY - 1, 0);
            g.drawString("\u8865\u5145\u80fd\u91cf", drawX + 30, drawY, Graphics.LEFT | Graphics.TOP);
         }
        font = Font.getDefaultFont();
      } else if (helpPage == 3 && needsRedraw) {
            drawX = originX + 7;
            drawY = originY + 8;
            drawOutlinedText(g, drawX + 50, drawY + 5, 0, "  \u5173    \u4e8e");
            g.drawImage(loadImage("about.png"), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            inputLocked = false;
            needsRedraw = false;
      }
      inputLocked = false;
      needsRedraw = false;
      if (animTick < 100) {
          ++animTick;
      } else {
          animTick = 5;
      }
      // The key-info image is dropped after every frame and loads again when page 1 is next drawn.
      keyInfoImage = null;
      System.gc();
    }

   /**
    * Lists the two saved high scores with their levels, then the current score and level. The coin
    * icon sits left of each right-aligned score, spaced by the default font's string width.
    */
   public void drawRanking(Graphics g) {
       if (moneyImage == null)
       {
           try {
               moneyImage = Image.createImage(resourcePrefix + "money0.png");
           } catch (IOException e) {}
       }

   	if (needsRedraw) {
        drawX = originX;
        drawY = originY;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawButton(g, originX, originY, screenWidth, screenHeight, 0);
        drawOutlinedText(g, drawX + 50, drawY + 13, 0, "\u6392  \u884c  \u699c");
        drawX = originX + 10;

        for (int i = 0; i < 2; i++) {
           drawY = originY + 40;
           drawY += 3;
           g.setColor(14646146);
           g.fillRect(drawX + 2, drawY - 5 + i * 30, 152, 25);
           g.setColor(0);
           g.drawString("" + (i + 1) + ".", drawX + 7, drawY + 1 + i * 30, Graphics.LEFT | Graphics.TOP);
           g.setColor(10027008);
           // The level label uses a 31-px row step while the rest of the row uses 30.
           g.drawString("\u7b49\u7ea7." + saveData[12 + i * 2], drawX + 20, drawY + i * 31, Graphics.LEFT | Graphics.TOP);
           g.setColor(16776960);
           g.drawImage(moneyImage, drawX + 124 - font.stringWidth(saveData[11 + i * 2] + ""), drawY + i * 30, 0);
           g.drawString(saveData[11 + i * 2] + "", drawX + 143, drawY + 1 + i * 30, Graphics.TOP | Graphics.RIGHT);
        }

        drawY = originY + 120;
        g.setColor(13395558);
        g.drawRect(drawX + 2, drawY - 10, 152, 47);
        g.setColor(0);
        g.drawString("\u76ee\u524d\u73a9\u5bb6\u5f97\u5206\uff1a", drawX + 5, drawY - 3, Graphics.LEFT | Graphics.TOP);
        drawY += 15;
        g.setColor(10027008);
        g.drawString("\u7b49\u7ea7." + saveData[15], drawX + 20, drawY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(moneyImage, drawX + 124 - font.stringWidth(saveData[4] + ""), drawY, 0);
        g.drawString(saveData[4] + "", drawX + 143, drawY + 1, Graphics.TOP | Graphics.RIGHT);

        inputLocked = false;
        needsRedraw = false;
     }
     if (animTick < 10) {
        ++animTick;
     } else {
        animTick = 5;
     }
     System.gc();
  }

   /**
    * Returns to the menu with music and a full redraw, locking input until it is drawn.
    */
   private void returnToMainMenu()
   {
      playSong(MUSIC_MAIN);
      animTick = 0;
      inputLocked = true;
      needsRedraw = true;
      fullRedraw = true;
      screen = STATE_MENU;
    }

   /**
    * Draws a label, a bar whose lit cell moves 10 px each frame across ten cells, and the current
    * frameTick value.
    */
   public void drawCreditsScreen(Graphics g)
   {
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(10, screenHeight / 2, 100, 15);
      g.drawString("\u52a0\u6863\u7709\u519c\u541d", screenWidth / 2, screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
      g.setColor(65535);
      g.fillRect(10 + animTick % 10 * 10, screenHeight / 2, 10, 15);
      g.setColor(16776960);
      g.drawString("" + frameTick, screenWidth / 2, screenHeight / 2 + 2, Graphics.TOP | Graphics.HCENTER);
      if (animTick < 50) {
         ++animTick;
      }
   }

   /**
    * introStep advances once per paint. Steps 0, 3 and 6 draw new images and the steps between
    * keep the last picture; step 6 starts music and unlocks input, and step 10 loads the sprites.
    */
   public void drawSplash(Graphics g)
   {
	   if (introStep == 0)
	   {
		   if (logoImage == null)
		   {
			   logoImage = loadImage("i0.png");
		   }
	       g.setColor(16777215);
	       g.fillRect(0, 0, screenWidth, screenHeight);
		   g.setColor(0);
		   // Shift binds more loosely than subtraction, so this is (width - imageWidth) / 2, which
		   // centres the logo.
		   g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
		   if (titleImage == null)
		   {
		       titleImage = loadImage("i1.png");
		   }
	   }
	   else if (introStep == 3)
	   {
	       g.setColor(16777215);
	       g.fillRect(0, 0, screenWidth, screenHeight);
	       g.setColor(0);
	       g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	  	   if (logoImage != null) {
				 logoImage = null;
				 System.gc();
		   }
	  	   if (introImage == null)
   	           introImage = loadImage("intro.png");
	   }
	   else if (introStep == 6)
	   {
	       g.setColor(16777215);
	       g.fillRect(0, 0, screenWidth, getHeight());
	       g.setColor(0);
	       if (keyImage == null)
	           keyImage = loadImage("key.png");
	       g.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	       g.drawImage(keyImage, screenWidth >> 1, screenHeight - 30, Graphics.VCENTER | Graphics.HCENTER);
	       if (titleImage != null) {
	           titleImage = null;
			   System.gc();
	       }
		   playSong(14);
		   inputLocked = false;
	   }
	   else if (introStep == 10)
	   {
		   if (logoImage != null)
			   stopMusic();
	       loadSpriteImages();
	   }
	   introStep++;
	   // These sleeps run inside paint, on top of the loop's 55 ms, so the first steps last about
	   // 125 ms and later ones about 205 ms.
	   if (introStep <= 3)
	   {
		   sleepMillis(70);
	   }
	   else if (introStep > 3 && introStep <= 9)
	   {
		   sleepMillis(150);
	   }
   }

   /**
    * Any key leaves the splash for the menu.
    */
   public void handleAnyKey(int keyCode) {
       if (logoImage != null) {
           logoImage = null;
       }
       animTick = 0;
       fullRedraw = true;
       needsRedraw = true;
       screen = STATE_MENU;
   }

   /**
    * A full redraw draws the whole menu, while a partial one repaints only the cursor column. The
    * highlight uses image 2 on every third frame and image 3 otherwise.
    */
   public void drawMainMenu(Graphics g) {
       try {
           if (menuImages[0] == null)
               for (int i = 0; i < 4; i++)
                   menuImages[i] = Image.createImage(resourcePrefix + "menu" + i + ".png");
       }
       catch (IOException ioexception) { }
       drawX = originX;
       drawY = originY;
       if (needsRedraw) {
          if (fullRedraw) {
        	  g.setColor(0);
        	  g.fillRect(0, 0, screenWidth, screenHeight);
        	  drawBackgroundLayers(g, 0);
              g.drawImage(menuImages[0], screenWidth / 2, drawY + 22, Graphics.TOP | Graphics.HCENTER);
              g.drawImage(menuImages[1], drawX + 46, drawY + 62, 0);
              fullRedraw = false;
          } else {
        	  g.setClip(drawX + 117, drawY + 52, 35, 130);
        	  drawBackgroundLayers(g, 0);
              g.setClip(0, 0, screenWidth, screenHeight);
          }
          inputLocked = false;
          needsRedraw = false;
      }
      drawX = originX;
      drawY = originY;
      if (animTick % 3 == 0) {
          g.drawImage(menuImages[2], drawX + 117, drawY + 52 + menuIndex * 20, 0);
      } else {
          g.drawImage(menuImages[3], drawX + 117, drawY + 52 + menuIndex * 20, 0);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      ++animTick;
      // The commit is handled after the highlight frame, then the menu images are dropped before
      // the selected screen starts.
      if (menuCommitted) {
         animTick = 0;
         needsRedraw = true;
         menuCommitted = false;
    	 menuImages[3] = menuImages[2] = menuImages[1] = menuImages[0] = null;
    	 System.gc();
         selectMainMenuItem();
      }
   }

   /**
    * subState 0 shows the banner for five frames, then stops the timer and shows the stats. The
    * stats panel lists level, shot capacity, best combo of this game and score, with a two-row
    * choice below.
    */
   private void drawGameOver(Graphics g) {
       try {
           if (gameOverImages[0] == null) {
               for (int i = 0; i < 4; i++)
                   gameOverImages[i] = Image.createImage(resourcePrefix + "gameover" + i + ".png");
               clearImage = Image.createImage(resourcePrefix + "clear.png");
           }
           if (barHighlightImage == null)
               barHighlightImage = Image.createImage(resourcePrefix + "bar2.png");
       }
       catch (IOException ioexception) { }
      if (subState != 0) {
         if (needsRedraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(5604790);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(originX, originY, screenWidth, 135);
            g.drawImage(clearImage, originX + 6, originY + 11, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(gameOverImages[1], originX + 6, originY + 11, 0);
            g.fillRect(originX, originY + 98, 51, 36);
            g.drawImage(gameOverImages[3], originX + 8, originY + 98, 0);
            g.fillRect(originX + 73, originY + 12, 100, 43);
            g.drawImage(gameOverImages[2], originX + 80, originY + 15, 0);
            drawScoreDigits(g, saveData[15], originX + 158, originY + 65);
            drawScoreDigits(g, saveData[16], originX + 158, originY + 84);
            drawScoreDigits(g, saveData[18], originX + 158, originY + 103);
            drawScoreDigits(g, saveData[4], originX + 158, originY + 122);
            needsRedraw = false;
         }
         // The choice area is repainted every frame; all images are then dropped and reloaded on
         // the next call.
         g.setColor(5604790);
         g.fillRect(originX, originY + 135, screenWidth, screenHeight - 135);
         g.setColor(13158);
         g.fillRect(originX + 36, originY + 148 + cursor * 18, 115, 15);
         g.fillRect(originX + 35, originY + 149 + cursor * 18, 117, 13);
         g.setColor(5604790);
         g.drawImage(barHighlightImage, originX + 42, originY + 152 + cursor * 18, 0);
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         if (cursor == 0)
    	     g.setColor(16777215);
         else
    	     g.setColor(0);
         g.drawString("1.\u7ee7\u7eed\u6e38\u620f", originX + 60, originY + 150, 0);
         if (cursor == 1)
    	     g.setColor(16777215);
         else
    	     g.setColor(0);
         g.drawString("2.\u8fd4\u56de\u4e3b\u83dc\u5355", originX + 60, originY + 168, 0);
         ++animTick;
         inputLocked = false;
         loopIndex = 0;
         while (loopIndex < 4) {
             gameOverImages[loopIndex] = null;
             loopIndex++;
         }
         clearImage = null;
         barHighlightImage = null;
         System.gc();
         return;
     }
      if (animTick < 1) {
          g.drawImage(gameOverImages[0], screenWidth / 2 - 10, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
      ++animTick;
      if (animTick > 4) {
         subState = 1;
         animTick = 0;
         cursor = 0;
         needsRedraw = true;
         playSong(13);
         stopTimer();
     }
  }

   /**
    * subState 0 shows the clear text until the fifth frame, then stops the timer and switches to
    * the results. The results fill a progress bar and count the stage bonus into the score.
    */
   private void drawClear(Graphics g) {
        try
        {
            if (clearTextImage == null)
                clearTextImage = Image.createImage(resourcePrefix + "clearTxt.png");
            if (clearImage == null)
                clearImage = Image.createImage(resourcePrefix + "clear.png");
            if (clearBarImage == null)
                clearBarImage = Image.createImage(resourcePrefix + "clear_bar.png");
        }
        catch (IOException ioexception) { }
       if (subState == 0) {
           g.drawImage(clearTextImage, screenWidth / 2, (screenHeight - 22) / 2, Graphics.VCENTER | Graphics.HCENTER);
           if (animTick > 3) {
              subState = 1;
              animTick = 0;
              playSong(12);
              stopTimer();
           }
       } else {
          if (needsRedraw) {
              g.setClip(0, 0, screenWidth, screenHeight);
              g.setColor(9614933);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.drawImage(clearImage, originX + 6, originY + 11, 0);
              drawScoreDigits(g, saveData[15], originX + 158, originY + 66);
              drawScoreDigits(g, saveData[16], originX + 158, originY + 85);
              drawScoreDigits(g, saveData[18], originX + 158, originY + 123);
              drawScoreDigits(g, levelScore, originX + 158, originY + 142);
              drawScoreDigits(g, previousScore, originX + 158, originY + 161);
              laneIndex = computeProgressBar();
              needsRedraw = false;
              tempX = 0;
              cursor = 0;
              // Counting uses at most 10 steps: below 10, steps of 1; otherwise 10 steps of
              // levelScore / 10. Example: 47 counts 4 per step to 40, then the final frame shows
              // the true 47 and the real score.
              if (levelScore < 10) {
                 tempY = levelScore;
                 loopIndex = 1;
              } else {
                 tempY = 10;
                 loopIndex = levelScore / 10;
              }
              displayedBonus = 0;
          }
          // The progress bar is revealed right to left, 3 px per frame, up to the width from
          // computeProgressBar.
          if (tempX <= laneIndex) {
              tempX += 3;
              g.setClip(originX + 57 + 108 - tempX, originY + 102, tempX, 11);
              g.drawImage(clearBarImage, originX + 57, originY + 102, 0);
              g.setClip(0, 0, screenWidth, screenHeight);
          }
          // Counting starts after a short delay. The last branch shows exact values and sets
          // animTick to 200 so it runs only once.
          if (animTick > 4) {
              if (cursor < tempY) {
                  g.setColor(0);
                  g.fillRect(originX + 73, originY + 139, 93, 12);
                  g.fillRect(originX + 73, originY + 159, 93, 12);
                  cursor++;
                  displayedBonus += loopIndex;
                  previousScore += loopIndex;
                  drawScoreDigits(g, displayedBonus, originX + 158, originY + 142);
                  drawScoreDigits(g, previousScore, originX + 158, originY + 161);
              } else if (animTick < 100) {
                  g.setColor(0);
                  g.fillRect(originX + 73, originY + 139, 93, 12);
                  g.fillRect(originX + 73, originY + 159, 93, 12);
                  drawScoreDigits(g, levelScore, originX + 158, originY + 142);
                  drawScoreDigits(g, saveData[4], originX + 158, originY + 161);
                  animTick = 200;
              }
          }
          inputLocked = false;
       }
       animTick++;
   }

   private int computeProgressBar()
   {
      // Progress as a percent of levelThreshold, built as tens then units so it stays in integers,
      // then scaled to 108 px. Example: 48 of 95 gives 50 + 0 = 50 %, which is 54 px.
      // levelThreshold must already be set by setupLevel, or this divides by zero.
      loopIndex = saveData[17] * 10 / levelThreshold * 10;
      // The units part uses the remainder: for 48 of 95, 480 % 95 = 5, and 5 * 10 / 95 = 0.
      tempY = saveData[17] * 10 % levelThreshold * 10 / levelThreshold;
      tempX = loopIndex + tempY;
      loopIndex = 108 * tempX / 100;
      if (loopIndex > 108) { loopIndex = 108; }
      return loopIndex;
   }

   private void addScore(int killedType) {
       if (screen == STATE_PLAYING) {
           // Records this game's best combo; combos of 100 or more are not recorded.
           if (saveData[18] < comboCount && comboCount < 100) saveData[18] = comboCount;
           // Each kill takes one from killsLeft, and the kill that finds killsLeft at 1 clears the
           // stage. Example: stage 3 starts at 26, so the 26th kill clears it.
           if (killsLeft > 1) {
               killsLeft--;
               hudRedraw = 2;
           } else {
               if (screen == STATE_PLAYING) {
                   saveData[5]++;
                   if (saveData[5] > 99) saveData[5] = 99;
               }
               screen = STATE_CLEAR;
               previousScore = saveData[4];
               levelScore *= 10;
               saveData[4] += levelScore;
               needsRedraw = true;
               inputLocked = true;
               subState = 0;
               animTick = 0;
               saveGame();
           }
           scoreDirty = true;
           // Points and power by kind: kind 0 gives 3 and 2, kind 1 gives 5 and 3, kind 2 gives 7
           // and 4.
           if (killedType == 0) { saveData[4] += 3; addPower(2); }
           else if (killedType == 1) { saveData[4] += 5; addPower(3); }
           else if (killedType == 2) { saveData[4] += 7; addPower(4); }
           else if (killedType == 4) {
               spawnPause = 999999;
               this.transitionTimer = 2;
               bonusActive = true;
               for (int j = 0; j < 5; j++) {
                   if (enemies[j][0] > 0 && enemies[j][0] != 4) {
                       enemies[j][0] = 4;
                       enemies[j][4] = 0;
                       if (killedType != 4) enemies[j][3] = 6;
                       else enemies[j][3] = 3;
                   }
               }
           }
           // Each kill beyond the first in a combo adds the combo count. Example: a third kind-1
           // kill in a row gives 5 + 3 = 8. The total is capped at 9,999,999.
           if (comboCount > 1) saveData[4] += comboCount;
           if (saveData[4] > 9999999) saveData[4] = 9999999;
       }
    }

   /**
    * Right-aligns the number with its last digit at baseX and 6-px steps, clipping a 5-px window
    * of the digit strip. Example: 305 puts digits at baseX - 12, - 6 and 0.
    */
   public void drawScoreDigits(Graphics g, int val, int baseX, int baseY) {
        String numStr = Integer.toString(val);
        char[] digits = numStr.toCharArray();
        int numDigits = numStr.length();
        try {
            for (int i = 0; i < numDigits; i++) {
                int digitX = baseX - 6 * (numDigits - 1 - i);
                int digit = digits[i] - '0';
                g.setClip(digitX, baseY, 5, 7);
                g.drawImage(numberImages[0], digitX - digit * 5, baseY, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

   /**
    * Same layout as drawScoreDigits with 7-px digits at a 7-px step.
    */
   public void drawMediumNumber(Graphics g, int val, int baseX, int baseY) {
        String numStr = Integer.toString(val);
        char[] digits = numStr.toCharArray();
        int numDigits = numStr.length();
        try {
            for (int i = 0; i < numDigits; i++) {
                int digitX = baseX - 7 * (numDigits - 1 - i);
                int digit = digits[i] - '0';
                g.setClip(digitX, baseY, 7, 9);
                g.drawImage(numberImages[1], digitX - digit * 7, baseY, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

   /**
    * Same layout with 14-px digits at a 15-px step.
    */
   public void drawLargeNumber(Graphics g, int val, int baseX, int baseY) {
        String numStr = Integer.toString(val);
        char[] digits = numStr.toCharArray();
        int numDigits = numStr.length();
        try {
            for (int i = 0; i < numDigits; i++) {
                int digitX = baseX - 15 * (numDigits - 1 - i);
                int digit = digits[i] - '0';
                g.setClip(digitX, baseY, 14, 14);
                g.drawImage(numberImages[2], digitX - digit * 14, baseY, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Background layers; layerSet selects which layers (6 = shaking).
     */
    private void drawBackgroundLayers(Graphics g, int layerSet)
   {
       tempX = originX;
       tempY = originY;
       switch (layerSet) {
          case 0:
             g.drawImage(bgImages[0], tempX, tempY, 0);
             g.drawImage(bgImages[1], tempX, tempY + 38, 0);
             g.drawImage(bgImages[2], tempX, tempY + 184, 0);
             break;
          case 1:
             g.drawImage(bgImages[0], tempX, tempY, 0);
             break;
          case 2:
             g.drawImage(bgImages[1], tempX, tempY + 38, 0);
             break;
          case 3:
             g.drawImage(bgImages[2], tempX, tempY + 184, 0);
             break;
          case 4:
             g.drawImage(bgImages[0], tempX, tempY, 0);
             g.drawImage(bgImages[1], tempX, tempY + 38, 0);
             break;
          case 5:
             g.drawImage(bgImages[1], tempX, tempY + 38, 0);
             g.drawImage(bgImages[2], tempX, tempY + 184, 0);
             break;
          case 6:
             // Set 6 shakes with animTick parity and counts itemTimer down.
             g.setClip(originX, originY, screenWidth, screenHeight - 22);
             g.drawImage(bgImages[0], tempX, tempY + animTick % 2, 0);
             g.drawImage(bgImages[1], tempX, tempY + 38 + animTick % 2, 0);
             g.drawImage(bgImages[2], tempX, tempY + 184 + animTick % 2, 0);
             itemTimer--;
             break;
          default:
             break;
       }
    }

    /**
     * Draws the volume row and the speed row 80 px lower; label index 1 is blank and is skipped by
     * the step of 2. Each bar lights as many of its five cells as the setting value.
     */
    public void drawOptions(Graphics g) {
      if (fullRedraw) {
         String[] menuLabels = {"\u97f3  \u91cf", " ", "\u901f  \u5ea6"};
         drawX = 37;
         drawY = 34;
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         drawButton(g, originX, originY, screenWidth, screenHeight, 0);
         drawOutlinedText(g, originX + 50, originY + 13, 0, "\u6e38 \u620f \u8bbe \u7f6e");
         drawY += 20;
         g.setColor(14646146);
         g.fillRect(drawX - 30, drawY - 6 + 40 * cursor, 162, 25);
         for (int i = 0; i < menuLabels.length; i += 2) {
            g.setColor(0);
            g.drawString(menuLabels[i], drawX - 3, drawY + 1 + 40 * i, 0);
            g.setColor(0);
            g.fillRect(drawX + 48, drawY - 1 + 40 * i, 43, 15);
            g.setColor(10027008);
            g.drawRect(drawX + 48, drawY - 1 + 40 * i, 43, 15);
         }
         for (int i = 0; i < 5; i++) {
            if (i < saveData[2])
               g.setColor(16711680);
            else
               g.setColor(7569296);
            g.fillRect(drawX + 51 + i * 8, drawY + 2, 6, 10);
         }
         for (int i = 0; i < 5; i++) {
            if (i < saveData[1])
               g.setColor(16711680);
            else
               g.setColor(7569296);
            g.fillRect(drawX + 51 + i * 8, drawY + 2 + 80, 6, 10);
         }
         fullRedraw = false;
         inputLocked = false;
      }
      System.gc();
    }

    /**
     * Draws five bars that grow by 3 px each, lit red up to levelNum and white above it.
     */
    public void drawLevelBars(Graphics g, int barX, int barY, int levelNum) {
        for (int i = 1; i < 6; i++) {
            if (levelNum >= i) {
            	g.setColor(16711680);
            } else {
            	g.setColor(16777215);
            }
            g.fillRect(barX + i * 5, barY - i * 3, 3, 3 + i * 3);
        }
    }

    /** Help screen key handling: paging and return */
private void handleHelpKey(int k) {
   switch (k) {
      case KEY_SOFT_RIGHT:
      case KEY_FIRE:
         if (returnScreen == STATE_SUBMENU) {
            playSong(MUSIC_MAIN);
            screen = returnScreen;
            animTick = 0;
            needsRedraw = true;
            barDirty = true;
            levelDirty = true;
            hudDirty = true;
            scoreDirty = true;
            fullRedraw = true;
            inputLocked = true;
            hudRedraw = 1;
            break;
         }
         returnToMainMenu();
         break;
      case KEY_RIGHT:
         if (helpPage < 3) { helpPage++; }
         needsRedraw = true;
         animTick = 0;
         inputLocked = true;
         break;
      case KEY_LEFT:
         if (helpPage > 0) { helpPage--; }
         needsRedraw = true;
         animTick = 0;
         inputLocked = true;
         break;
      default:
         break;
   }
}

/**
 * Keys during normal play.
 */
private void handlePlayKey(int k) {
   switch (k) {
      case KEY_SOFT_RIGHT:
      case KEY_POUND:
         openPauseOrSettings(0);
         break;
      case KEY_SOFT_LEFT:
      case KEY_STAR:
         openPauseOrSettings(1);
         break;
      case KEY_FIRE:
      case KEY_LEFT:
      case KEY_5:
         if (!bonusPending) { spawnPlayerShot(1); }
         break;
      case KEY_RIGHT:
      case KEY_6:
         if (!bonusPending) { useItem(); }
         break;
      case KEY_DOWN:
      case KEY_8:
         if (keyRepeatDir == 0 && cursorRow < 11) {
            cursorRow++;
         }
         keyRepeatDir = 2;
         break;
      case KEY_UP:
      case KEY_2:
         if (keyRepeatDir == 0 && cursorRow > 0) {
            cursorRow--;
         }
         keyRepeatDir = 1;
         break;
      default:
         break;
   }
}

    /** mode 0 = pause screen, mode 1 = submenu */
private void openPauseOrSettings(int mode) {
   playSong(MUSIC_MAIN);
   if (mode == 0) {
      previousScreen = screen;
      screen = STATE_PAUSED;
      needsRedraw = true;
      paintBusy = true;
      this.repaint();
   } else {
      fullRedraw = false;
      previousScreen = screen;
      screen = STATE_SUBMENU;
      animTick = 0;
      cursor = 0;
      needsRedraw = true;
   }
}

    /**
     * Uses the first item in the queue:
     * 1 = freeze, 2 = special shot, 3 = lure, 4 = refill power.
     */
    private void useItem() {
    // Uses the item at the head of the queue. Freeze and lure need enemies on the field and no
    // effect running, a special shot a free shot slot; otherwise the item stays queued.
    if (saveData[6] != 0) {
       flashTimer = 0;
       switch (saveData[6]) {
          case 1:
             if (enemyCount > 0 && itemEffect == 0) {
                itemEffect = 1;
                effectTimer = 4;
                spawnReady = false;
                for (int j = 0; j < ENEMY_SLOT_COUNT; j++) {
                   if ((enemies[j][0] == 1 || enemies[j][0] == 2) && enemies[j][1] != 4) {
                      enemies[j][0] = 6;
                      enemies[j][3] = 30;
                      enemies[j][4] = 0;
                   }
                }
                shiftItemQueue();
                flashTimer = 2;
             }
             break;
          case 2:
             if (playerShotCount < saveData[16]) {
                spawnPlayerShot(2);
                shiftItemQueue();
             }
             break;
          case 3:
             if (itemEffect == 0 && enemyCount > 0) {
                for (int j = 0; j < ENEMY_SLOT_COUNT; j++) {
                   if (enemies[j][0] != 4 && enemies[j][0] != 0 && enemies[j][1] != 3 && enemies[j][1] != 4) {
                      enemies[j][0] = 7;
                      enemies[j][3] = 100;
                      enemies[j][4] = 0;
                   }
                }
                itemEffect = 2;
                effectTimer = 4;
                setPlayerPose(2);
                shiftItemQueue();
                flashTimer = 2;
             }
             break;
          case 4:
             barDirty = true;
             flashFrames = 6;
             shiftItemQueue();
             break;
          default:
             break;
       }
    }
    }

/**
 * Removes the head of the item queue and shifts the rest forward, keeping it packed.
 */
private void shiftItemQueue() {
   saveData[6] = saveData[7];
   saveData[7] = saveData[8];
   saveData[8] = saveData[9];
   saveData[9] = 0;
   hudDirty = true;
}

/**
 * Uses the first free slot within the current capacity. Special shots start 5 px higher than
 * normal ones, and each shot plays the throw pose.
 */
private void spawnPlayerShot(int kind) {
   if (playerShotCount < saveData[16]) {
      for (int j = 0; j < saveData[16]; j++) {
         if (playerShots[j][0] == 0) {
            if (kind == 2) {
               playerShots[j][0] = 2;
               playerShots[j][1] = originX + 132;
               playerShots[j][2] = originY + 43 + cursorRow * 10;
            } else {
               playerShots[j][0] = 1;
               playerShots[j][1] = originX + 132;
               playerShots[j][2] = originY + 48 + cursorRow * 10;
            }
            playerShotCount++;
            setPlayerPose(1);
            return;
         }
      }
      return;
   }
   // A capacity of 0 is set to 3 so later presses can fire.
   if (saveData[16] == 0) {
      saveData[16] = 3;
   }
}

/**
 * Clears shots, enemies and lanes, puts the player on row 4 and marks everything for redraw. Enemy
 * bullets are not touched. spawnsLeft is 40 + stage / 2 + 0..9; for example, stage 4 gives 42 to
 * 51.
 */
private void resetRound() {
   loopIndex = 0;
   while (loopIndex < MAX_PLAYER_SHOTS) {
      playerShots[loopIndex][2] = playerShots[loopIndex][1] = playerShots[loopIndex][0] = 0;
      loopIndex++;
   }
   loopIndex = 0;
   while (loopIndex < ENEMY_SLOT_COUNT) {
      enemies[loopIndex][9] = enemies[loopIndex][8] = enemies[loopIndex][7] = enemies[loopIndex][6] = enemies[loopIndex][5] = enemies[loopIndex][4] = enemies[loopIndex][3] = enemies[loopIndex][2] = enemies[loopIndex][1] = enemies[loopIndex][0] = 0;
      loopIndex++;
   }
   laneCounts[2] = laneCounts[1] = laneCounts[0] = 0;
   keyRepeatDir = 0;
   cursorRow = 4;
   playerShotCount = 0;
   enemyCount = 0;
   spawnPause = 3;
   spawnsLeft = 40 + saveData[5] / 2 + Math.abs(random.nextInt() + frameTick) % 10;
   animTick = 0;
   spawnReady = true;
   fullRedraw = true;
   needsRedraw = true;
   hudDirty = true;
   scoreDirty = true;
   barDirty = true;
   hudRedraw = 1;
}

/**
 * Allocates the arrays on first use, resets the round and per-stage counters, reads the stage
 * setup, and starts the timer last, so no tick sees half-set state.
 */
private void startLevel() {
   if (playerShots == null)
      playerShots = new int[MAX_PLAYER_SHOTS][3];
   if (enemies == null)
      enemies = new int[ENEMY_SLOT_COUNT][10];
   if (bullets == null)
      bullets = new int[2][3];
   bulletCount = 0;
   // Leftover bullets from the previous level are cleared.
   if (bullets[0][0] == 1 || bullets[1][0] == 1) {
      bullets[0][0] = 0;
      bullets[1][0] = 0;
   }
   resetRound();
   bonusPending = false;
   flashTimer = 0;
   levelScore = 0;
   gameStarting = true;
   levelDirty = true;
   bonusActive = false;
   gaugeLevel = 109;
   flashFrames = 0;
   comboCount = 0;
   itemTimer = 0;
   spawnTick = 0;
   setPlayerPose(0);
   setupLevel();
   startGameTimer();
}

   /**
    * Draws the text four times offset by 1 px in the outline colour, then once in the middle in
    * the fill colour.
    */
   private void drawOutlinedText(Graphics g, int x, int y, int style, String text) {
       if (style == 0)
          g.setColor(16777215);
       else if (style == 1)
          g.setColor(16777215);
       else
          g.setColor(3381504);
       g.drawString(text, x + 1, y, 0);
       g.drawString(text, x - 1, y, 0);
       g.drawString(text, x, y - 1, 0);
       g.drawString(text, x, y + 1, 0);
       if (style == 0)
          g.setColor(10027008);
       else if (style == 1)
          g.setColor(26112);
       else
          g.setColor(0);
       g.drawString(text, x, y, 0);
    }

    /**
     * Plays /sound/s<song>.mid once at volume * 20 (5 gives 100). A volume of 0 plays nothing, and
     * any failure leaves no player running.
     */
    public synchronized void playSong(int song) {
      if (this.saveData[2] > 0) {
        stopMusic();
        try {
            InputStream is = getClass().getResourceAsStream("/sound/s" + song + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.setLoopCount(1);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(this.saveData[2] * 20);
            player.prefetch();
            player.start();
            is.close();
        } catch (Exception e) {}
      }
    }

   /**
    * Stops and closes the current player; errors are ignored.
    */
   void stopMusic()
   {
      if (player == null)
      {
         return;
      }
      try
      {
         player.stop();
         player.close();
      }
      catch (Exception e)
      {
      }
      player = null;
   }

   /**
    * A new store gets a default record of 19 ints: speed 5, volume 3, stage 1, level 1, three
    * shots. The settings are then read from record 1.
    */
   private void loadOrCreateSave() {
	   try {
		   recordStore = RecordStore.openRecordStore("Auctop", true);
		   if (recordStore.getNumRecords() == 0) {
			   ByteArrayOutputStream bout = new ByteArrayOutputStream();
			   DataOutputStream dout = new DataOutputStream(bout);
			   int[] defaults = new int[] { 0, 5, 3, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 0 };
			   try {
				   for (int i = 0; i < defaults.length; i++) {
					   dout.writeInt(defaults[i]);
				   }
			   } catch (Exception e) {}
			   byte[] data = bout.toByteArray();
			   recordStore.addRecord(data, 0, data.length);
		   }
		   readSave();
           recordStore.closeRecordStore();
	   } catch (Exception e) {}
   }

   	/**
   	 * Rewrites record 1 with all 19 values. On failure the previous record stays as it was.
   	 */
   	private void saveGame() {
   	try {
   		recordStore = RecordStore.openRecordStore("Auctop", true);
           ByteArrayOutputStream bout = new ByteArrayOutputStream();
           DataOutputStream dout = new DataOutputStream(bout);
           try {
               loopIndex = 0;
               while (loopIndex < saveData.length) {
                   dout.writeInt(saveData[loopIndex]);
                   loopIndex++;
               }
           } catch (IOException ioe) {
           }
           byte[] data = bout.toByteArray();
           recordStore.setRecord(1, data, 0, data.length);
           recordStore.closeRecordStore();
       }
       catch (Exception e) {}
   }

   	/**
   	 * Reads the ints in index order. A short record stops at the first failed read, and the
   	 * remaining entries keep their current values.
   	 */
   	private void readSave() {
   	try {
           byte[] storage = recordStore.getRecord(1);
           ByteArrayInputStream bin = new ByteArrayInputStream(storage);
           DataInputStream din = new DataInputStream(bin);
           loopIndex = 0;
           while (loopIndex < saveData.length) {
               saveData[loopIndex] = din.readInt();
               loopIndex++;
           }
       }
       catch (Exception e) {}
   }

   /**
    * Blocks the calling thread; here that is the repaint thread, since only drawSplash calls it.
    */
   protected void sleepMillis(int time) {
       try {
           Thread.sleep(time);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
}
