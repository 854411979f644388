/*
 * Plays games through keys and screens, and sets up state between ticks by freezing the canvas and
 * writing its fields by reflection. Most tests begin in playStage2, a saved game on stage 2 with
 * score 40, so play first passes through the continue popup and the stage banner. Enemies are put
 * into lane 0, 1 or 2 at x 10, 56 or 102 after resetRound has emptied the field, and FIRE then
 * throws a shot at them. Outcomes are read from saveData, which is the game's live array, from
 * stored(), which is what reached the record store, or from the screen field and pixel colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs of a game: new game and continue, play, items, level up, stage clear, bonus round, game
 * over, pause, submenu and the background.
 */
public class PlayTest {

   /**
    * PAUSE and CLOCK share one value, but each is sampled in its own test, so they never need
    * telling apart.
    */
   static final int CAR = 0xA0003C, BAR_HIGHLIGHT = 0xFF0080, SPECIAL_ITEM = 0xFF00FF, PAUSE = 0xFFFFFF,
         OVERLAY = 0x91D6F1, CLOCK = 0xFFFFFF;

   /** A saved game on stage 2 with these items queued, so play goes through the continue popup. */
   static Emulator playStage2(int... items) {
      // Index 4 is the score, 5 the stage and 6 to 9 the four-slot item queue; more than four
      // items would spill into index 10.
      int[] save = Emulator.defaults();
      save[4] = 40;
      save[5] = 2;
      System.arraycopy(items, 0, save, 6, items.length);
      return Emulator.startWith(save).play();
   }

   /** Opens the continue popup on a saved game. */
   static Emulator openPopup(int[] save) {
      // Stops at the popup so the caller can choose continue or new game.
      Emulator emulator = Emulator.startWith(save).toMenu();
      emulator.open(0, Emulator.POPUP);
      return emulator;
   }

   /**
    * Clears the field while frozen and throws a normal shot at an enemy of a type with its item,
    * put dy below the shot's row in lane 3.
    */
   static void shootPlacedEnemy(Emulator emulator, int type, int item, int dy) {
      // Freezing first keeps the tick from moving anything between placing and firing, and
      // resetRound empties the field so the shot count stays under the cap.
      emulator.freeze();
      emulator.call("resetRound");
      // Lane 2 sits at x 102 (10 + 2 * 46), and dy moves the enemy below the y where the shot
      // meets it; for example, -10 puts it 10 px above that y.
      emulator.placeEnemy(type, item, 2, emulator.shotRowY() + dy);
      emulator.key(Emulator.FIRE);
      // The shot and the enemy are only resolved on the ticks that run after thaw.
      emulator.thaw();
   }

   /** Throws a normal shot at a walker put level with it. */
   static void killPlacedEnemy(Emulator emulator) {
      shootPlacedEnemy(emulator, 0, 0, 0);
   }

   @Test
   public void newGameRunsTheTalkSceneThenTheBannerThenPlay() {
      Emulator emulator = Emulator.start().toMenu();
      List<Integer> carEdges = new CopyOnWriteArrayList<>();
      // Runs on every painted frame: it finds the rightmost car-coloured pixel on row 197 and
      // records it only when it differs from the last entry, so carEdges lists each distinct
      // position in order.
      emulator.frameProbes.add(() -> {
         int edge = -1;
         for (int x = 0; x < 176; x++) if (emulator.pixel(x, 197) == CAR) edge = x;
         if (edge >= 0 && (carEdges.isEmpty() || carEdges.get(carEdges.size() - 1) != edge)) carEdges.add(edge);
      });
      emulator.open(0, Emulator.TALK);
      assertNotNull("stage images loaded", ((Object[][]) emulator.get("characterImages"))[0][0]);
      emulator.waitScreen(Emulator.LEVEL_UP);
      emulator.waitFor("play", () -> emulator.num("screen") == Emulator.PLAYING);
      // The first four positions step by 8 px each.
      assertEquals("car drives in from x -25 by 8 px", Arrays.asList(14, 22, 30, 38), carEdges.subList(0, 4));
      assertTrue("car parks at 82: " + carEdges, carEdges.contains(121));
      // cursor ends on 5 once the dialog is done.
      assertEquals("dialog pages", 5, emulator.num("cursor"));
      assertEquals("stage", 1, emulator.saveData()[5]);
   }

   @Test
   public void continuePopupTogglesGoesBackAndContinuesTheSavedGame() {
      int[] save = Emulator.defaults();
      save[4] = 120;
      save[5] = 3;
      Emulator emulator = openPopup(save);
      // The bar is sampled at x 55, on y 105 for new game and y 91 for continue.
      emulator.key(Emulator.DOWN);
      emulator.waitFor("the bar on new game", () -> emulator.pixel(55, 105) == BAR_HIGHLIGHT);
      emulator.key(Emulator.UP);
      emulator.waitFor("the bar on continue", () -> emulator.pixel(55, 91) == BAR_HIGHLIGHT);
      // CLEAR backs out of the popup to the menu without choosing anything.
      emulator.key(Emulator.CLEAR);
      emulator.waitScreen(Emulator.MENU);
      emulator.open(0, Emulator.POPUP);
      emulator.key('1');
      emulator.waitScreen(Emulator.PLAYING);
      assertEquals("score kept", 120, emulator.saveData()[4]);
      assertEquals("stage kept", 3, emulator.saveData()[5]);
   }

   @Test
   public void newGameFromThePopupRanksTheOldScoreAndResets() {
      // Old game: score 120 at level 5 (index 15). Current first place: 100 at level 2.
      int[] save = Emulator.defaults();
      save[4] = 120;
      save[5] = 3;
      save[15] = 5;
      save[11] = 100;
      save[12] = 2;
      Emulator emulator = openPopup(save);
      // With '2', 120 beats 100, so it takes first place with its level and pushes 100 into second
      // place at index 13; after that, score, stage and level start over.
      emulator.key('2');
      emulator.waitScreen(Emulator.TALK);
      int[] stored = emulator.stored();
      assertEquals("old score first", 120, stored[11]);
      assertEquals("with its level", 5, stored[12]);
      assertEquals("old first second", 100, stored[13]);
      assertEquals("score", 0, stored[4]);
      assertEquals("stage", 1, stored[5]);
      assertEquals("level", 1, stored[15]);
   }

   @Test
   public void playerMovesHeldKeysRepeatShotsAreCappedAndAKillScores() {
      Emulator emulator = playStage2();
      emulator.freeze();
      // Frozen, so the row change comes from handling the key alone, not from a tick.
      emulator.key(Emulator.UP);
      assertEquals(3, emulator.num("cursorRow"));
      emulator.thaw();
      // The key is held while ticks run, and it keeps moving the cursor until row 11.
      emulator.press(Emulator.DOWN);
      emulator.waitFor("the held key to reach the last row", () -> emulator.num("cursorRow") == 11);
      emulator.release(Emulator.DOWN);
      // Waits until spawning has put a live enemy at one of the three lane x values.
      emulator.waitFor("enemies climbing in a lane", () -> {
         for (int[] enemy : (int[][]) emulator.get("enemies")) {
            if (enemy[0] == 1 && enemy[6] < 188 && (enemy[5] == 10 || enemy[5] == 56 || enemy[5] == 102)) return true;
         }
         return false;
      });
      emulator.freeze();
      emulator.call("resetRound");
      // Five presses leave three shots, because the default shot capacity at index 16 is 3.
      for (int i = 0; i < 5; i++) emulator.key(Emulator.FIRE);
      assertEquals("shots in flight", 3, emulator.num("playerShotCount"));
      emulator.call("resetRound");
      emulator.set("gaugeLevel", 50);
      emulator.thaw();
      killPlacedEnemy(emulator);
      // At this state one kill adds 3 to the score (40 to 43), 2 to power (50 to 52) and starts a
      // combo of 1.
      emulator.waitFor("the kill to score", () -> emulator.saveData()[4] == 43);
      assertEquals("power", 52, emulator.num("gaugeLevel"));
      assertEquals("combo", 1, emulator.num("comboCount"));
   }

   @Test
   public void rightFreezesUnderTheClockAndAHitItemCarrierQueuesItsItem() {
      // One item of id 1 is queued at index 6.
      Emulator emulator = playStage2(1);
      emulator.waitFor("a walker", () -> emulator.num("enemyCount") > 0);
      // Cleared so that the clock colour can only come from frames painted after RIGHT.
      emulator.frames.clear();
      emulator.key(Emulator.RIGHT);
      emulator.waitFor("the clock over the frozen field", () -> emulator.frames.contains(CLOCK));
      assertEquals("freeze used", 0, emulator.saveData()[6]);
      // A type-3 carrier holding item 2 is shot, so item 2 enters the queue and appears in the
      // item slot.
      shootPlacedEnemy(emulator, 3, 2, 0);
      emulator.waitFor("the special shot in the item slot", () -> emulator.pixel(43, 198) == SPECIAL_ITEM);
      emulator.key(Emulator.RIGHT);
      int[][] shots = (int[][]) emulator.get("playerShots");
      // Kind 2 marks a special shot in either of the first two shot slots.
      assertTrue("special shot thrown", shots[0][0] == 2 || shots[1][0] == 2);
      assertEquals("queue empty", 0, emulator.saveData()[6]);
   }

   @Test
   public void levelUpRaisesLevelAndShotCapacityAndRefillsPower() {
      Emulator emulator = playStage2();
      emulator.freeze();
      // Progress 132 against threshold 135 at level 9: one kill adds 3, which reaches 135 exactly.
      emulator.saveData()[15] = 9;
      emulator.set("levelThreshold", 135);
      emulator.saveData()[17] = 132;
      emulator.set("gaugeLevel", 50);
      emulator.thaw();
      killPlacedEnemy(emulator);
      emulator.waitScreen(Emulator.LEVEL_UP);
      emulator.waitScreen(Emulator.PLAYING);
      assertEquals("level", 10, emulator.stored()[15]);
      // The next level also raises shot capacity at index 16 from 3 to 4.
      assertEquals("shot capacity", 4, emulator.stored()[16]);
      assertEquals("progress", 0, emulator.saveData()[17]);
      assertEquals("power", 109, emulator.num("gaugeLevel"));
   }

   @Test
   public void killAtEnergyOneClearsTheStageAndFireStartsTheNext() {
      Emulator emulator = playStage2();
      emulator.freeze();
      // With one kill left, the next kill clears the stage.
      emulator.set("killsLeft", 1);
      emulator.thaw();
      killPlacedEnemy(emulator);
      emulator.waitScreen(Emulator.CLEAR_STAGE);
      emulator.waitFor("the next stage to be saved", () -> emulator.stored()[5] == 3);
      // Waits for the count-up to run past tick 200 before FIRE.
      emulator.waitFor("the count-up to finish", () -> emulator.num("animTick") > 200);
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.LEVEL_UP);
      // subState 2 is the stage banner inside the LEVEL_UP screen.
      assertEquals("stage banner", 2, emulator.num("subState"));
      emulator.waitScreen(Emulator.PLAYING);
      assertEquals("killsLeft of stage 3", 26, emulator.num("killsLeft"));
   }

   @Test
   public void moneyBagOpensTheBonusRoundWhoseCatchesCountTenAtClear() {
      Emulator emulator = playStage2();
      // A type-4 enemy, a money bag, 10 px above the shot's meeting y.
      shootPlacedEnemy(emulator, 4, 0, -10);
      emulator.waitScreen(Emulator.BONUS_COUNT);
      emulator.waitScreen(Emulator.BONUS_PLAY);
      emulator.freeze();
      emulator.call("resetRound");
      // No spawns are left, so the bonus round ends once the placed bag is dealt with.
      emulator.set("spawnsLeft", 0);
      // In the bonus round the bag goes to 35 + row * 10, 9 px above where shotRowY would put it.
      emulator.placeEnemy(4, 4, 2, 35 + emulator.num("cursorRow") * 10);
      emulator.key(Emulator.FIRE);
      emulator.thaw();
      emulator.waitFor("the bag to be caught", () -> emulator.num("levelScore") == 1);
      emulator.waitScreen(Emulator.BONUS_COUNT);
      emulator.waitScreen(Emulator.PLAYING);
      // Read before the clearing kill; the stored score must end exactly 10 above it, one bag's
      // worth.
      int score = emulator.saveData()[4];
      emulator.freeze();
      emulator.set("killsLeft", 1);
      emulator.thaw();
      killPlacedEnemy(emulator);
      emulator.waitScreen(Emulator.CLEAR_STAGE);
      emulator.waitFor("one bag to add 10 at clear", () -> emulator.stored()[4] == score + 10);
   }

   @Test
   public void powerAtZeroEndsTheGameAndRetryKeepsStageAndLevel() {
      int[] save = Emulator.defaults();
      save[4] = 40;
      save[5] = 2;
      save[15] = 7;
      save[6] = 3;
      Emulator emulator = Emulator.startWith(save).play();
      emulator.freeze();
      emulator.call("resetRound");
      emulator.set("gaugeLevel", 10);
      // A walker at y 27 in lane 0, and a bullet at x 10 (lane 0's x) heading down; with power 10,
      // either cost, 15 or 20, empties the gauge.
      emulator.placeEnemy(0, 0, 0, 27);
      // The bullet's own slot array is kept, so the retry can be checked to have emptied it.
      int[] bullet = emulator.placeBullet(10, 0);
      emulator.thaw();
      emulator.waitScreen(Emulator.GAME_OVER);
      assertEquals("score saved at game over", 40, emulator.stored()[4]);
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.PLAYING);
      assertEquals("no bullet left in flight", 0, bullet[0]);
      int[] stored = emulator.stored();
      // Index 11 was 0 by default, so 40 takes first place before the score is cleared.
      assertEquals("score ranked first", 40, stored[11]);
      assertEquals("score cleared", 0, stored[4]);
      assertEquals("items cleared", 0, stored[6]);
      assertEquals("stage kept", 2, stored[5]);
      assertEquals("level kept", 7, stored[15]);
      emulator.waitFor("play after the banner", () -> !(Boolean) emulator.get("gameStarting"));
      emulator.freeze();
      // 200 drains any power left, so the game ends a second time without placing anything.
      emulator.call("consumePower", 200);
      emulator.thaw();
      emulator.waitScreen(Emulator.GAME_OVER);
      // '2' from game over leads to the main menu instead of a retry.
      emulator.key('2');
      emulator.waitScreen(Emulator.MENU);
   }

   @Test
   public void poundPausesAndFireResumesWhereItWas() {
      Emulator emulator = playStage2();
      emulator.key(Emulator.POUND);
      emulator.waitScreen(Emulator.PAUSED);
      emulator.waitFor("the pause image", () -> emulator.pixel(88, 93) == PAUSE);
      // Taken after the pause image shows, so no tick is still in flight while it sleeps.
      int tick = emulator.num("frameTick");
      Emulator.sleep(300);
      assertEquals("no ticks while paused", tick, emulator.num("frameTick"));
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.PLAYING);
      emulator.waitFor("ticks again", () -> emulator.num("frameTick") > tick);
   }

   @Test
   public void submenuPicksRowsChangesVolumeAndOpensHelpAndTheMainMenu() {
      Emulator emulator = playStage2();
      emulator.key(Emulator.STAR);
      emulator.waitScreen(Emulator.SUBMENU);
      emulator.key('3');
      // Volume starts at 3 by default.
      assertEquals("'3' raises the volume", 4, emulator.saveData()[2]);
      emulator.key(Emulator.RIGHT);
      // Two RIGHTs go 4, 5, 0, and LEFT from 0 wraps down to 5.
      emulator.key(Emulator.RIGHT);
      assertEquals("volume wraps to 0", 0, emulator.saveData()[2]);
      emulator.key(Emulator.LEFT);
      assertEquals("and back to 5", 5, emulator.saveData()[2]);
      emulator.key('1');
      emulator.waitScreen(Emulator.PLAYING);
      // SOFT_RIGHT opens the submenu just as STAR does.
      emulator.key(Emulator.SOFT_RIGHT);
      emulator.waitScreen(Emulator.SUBMENU);
      emulator.key(Emulator.DOWN);
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.HELP);
      // Help opened from the submenu returns to the submenu, not to the main menu.
      emulator.key(Emulator.SOFT_LEFT);
      emulator.waitScreen(Emulator.SUBMENU);
      // The cursor is where help left it; two more DOWNs reach the row that leads to the main
      // menu.
      emulator.key(Emulator.DOWN);
      emulator.key(Emulator.DOWN);
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.MENU);
      assertEquals("timer stopped", null, emulator.get("timer"));
   }

   @Test
   public void hiddenGameStopsMusicAndShowsThePauseOverSubmenuUntilSoftKey() throws Exception {
      Emulator emulator = playStage2();
      // Lets play run for a while before the canvas is hidden.
      Emulator.sleep(200);
      // Showing another displayable hides the canvas, and the game then goes to the submenu and
      // releases its player.
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("call"));
      emulator.waitScreen(Emulator.SUBMENU);
      assertEquals("music stopped", null, emulator.get("player"));
      // Calls startApp as if returning to the MIDlet, which paints the pause overlay sampled at
      // (5, 5).
      MIDletBridge.getMIDletAccess().startApp();
      emulator.waitFor("the pause overlay", () -> emulator.pixel(5, 5) == OVERLAY);
      emulator.key(Emulator.SOFT_RIGHT);
      emulator.waitFor("the submenu over the game", () -> emulator.pixel(5, 5) != OVERLAY);
   }
}
