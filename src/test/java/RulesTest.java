/*
 * Checks single rules by calling the game's own methods by name on a game frozen between ticks,
 * where going through keys would blur the result with timing. frozenGame gives a stage-2 game with
 * an empty field and ticks held, so nothing moves between a setup and the call under test. The
 * helpers rank, hit and levelUp each reset the fields they use before their one call and return
 * what is checked, so several cases can run in turn on one game. The option and first-start tests
 * start their own MIDlet instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules the jobs rest on, run on a game in play that is frozen between ticks.
 */
public class RulesTest {

   /** A game in play on stage 2, frozen between ticks with an empty field. */
   static Emulator frozenGame() {
      Emulator emulator = PlayTest.playStage2();
      emulator.freeze();
      emulator.call("resetRound");
      return emulator;
   }

   @Test
   public void rankingTieTakesFirstPlaceAndAMiddleScoreTakesSecond() {
      Emulator emulator = frozenGame();
      // First 500 at 7, second 200 at 4: a 300 takes second and 200 drops out; a tie at 500 takes
      // first and the old first moves to second; 100 changes nothing.
      assertArrayEquals("middle score", new int[] {500, 7, 300, 5}, rank(emulator, 300, 5));
      assertArrayEquals("tie with first", new int[] {500, 9, 500, 7}, rank(emulator, 500, 9));
      assertArrayEquals("below both", new int[] {500, 7, 200, 4}, rank(emulator, 100, 3));
      int[] save = emulator.saveData();
      // Index 10 is the best combo and index 18 the current combo: 12 replaces 5, then 3 leaves 12
      // in place.
      save[10] = 5;
      save[18] = 12;
      emulator.call("updateHighScores");
      save[18] = 3;
      emulator.call("updateHighScores");
      assertEquals("best combo", 12, save[10]);
   }

   /** Ranks a score against first 500 at level 7 and second 200 at level 4. */
   static int[] rank(Emulator emulator, int score, int level) {
      // Both ranking rows are rewritten on every call, so each case starts from the same table.
      int[] save = emulator.saveData();
      save[11] = 500;
      save[12] = 7;
      save[13] = 200;
      save[14] = 4;
      save[4] = score;
      save[15] = level;
      emulator.call("updateHighScores");
      return new int[] {save[11], save[12], save[13], save[14]};
   }

   @Test
   public void normalShotsHitInTheirWindowAndLowHitsKnockBack() {
      Emulator emulator = frozenGame();
      // hit gives the enemy's state: 1 means still moving, 4 killed, 2 knocked back. With the
      // enemy at y 100, the normal shot's window starts at 99, so 98 misses.
      assertEquals("above the window", 1, hit(emulator, 1, 0, 98));
      assertEquals("top of the window kills", 4, hit(emulator, 1, 0, 99));
      // A kill frees the normal shot that made it.
      assertEquals("the killing shot is freed", 0, ((int[][]) emulator.get("playerShots"))[0][0]);
      assertEquals("below the window", 1, hit(emulator, 1, 0, 129));
      assertEquals("a low hit knocks back", 2, hit(emulator, 1, 0, 117));
      assertEquals("the shot flies on", 1, ((int[][]) emulator.get("playerShots"))[0][0]);
      // Type 2 stays moving on the same low hit that knocks a walker back.
      assertEquals("type 2 ignores a low hit", 1, hit(emulator, 1, 2, 117));
      assertEquals("a carrier gives its item on a low hit", 4, hit(emulator, 1, 3, 117));
      // hit emptied index 6 first, so the 1 found there is the carrier's item.
      assertEquals(1, emulator.saveData()[6]);
   }

   @Test
   public void specialShotsHaveAWiderWindowAndPassThrough() {
      Emulator emulator = frozenGame();
      assertEquals("above the window", 1, hit(emulator, 2, 0, 84));
      // A special shot's window starts higher, at 85, against 99 for a normal shot.
      assertEquals("top of the window kills", 4, hit(emulator, 2, 0, 85));
      assertEquals("the shot is not used up", 2, ((int[][]) emulator.get("playerShots"))[0][0]);
      assertEquals("a money bag ignores a low hit", 1, hit(emulator, 2, 4, 117));
   }

   /** Resolves a shot of a kind at y against an enemy of a type at y 100, and gives its state. */
   static int hit(Emulator emulator, int kind, int type, int shotY) {
      // Each call starts with an empty field and queue, so the enemy takes a known slot with item
      // 1, at y 100 in lane 2.
      emulator.call("resetRound");
      emulator.saveData()[6] = 0;
      int slot = emulator.placeEnemy(type, 1, 2, 100);
      int[] shot = ((int[][]) emulator.get("playerShots"))[0];
      shot[0] = kind;
      shot[1] = 104;
      shot[2] = shotY;
      emulator.set("playerShotCount", 1);
      // Resolves the shot in slot 0 at its y against that one enemy slot.
      emulator.call("resolveHit", shotY, slot, 0);
      return ((int[][]) emulator.get("enemies"))[slot][0];
   }

   @Test
   public void shotsFindLanesByTheirWidthAndSpawnsTakeTheLaneWithRoom() {
      Emulator emulator = frozenGame();
      // laneAt takes an x and a shot kind: for a normal shot the boundary lies between x 52 and
      // 53, for a special shot between 40 and 41.
      assertEquals(2, emulator.call("laneAt", 53, 1));
      assertEquals(0, emulator.call("laneAt", 52, 1));
      assertEquals(1, emulator.call("laneAt", 31, 1));
      assertEquals(2, emulator.call("laneAt", 41, 2));
      assertEquals(0, emulator.call("laneAt", 40, 2));
      int[] lanes = (int[]) emulator.get("laneCounts");
      lanes[0] = 2;
      lanes[1] = 2;
      // Both spawn timers are zeroed so the next update spawns at once; with lanes 0 and 1 at 2
      // each, the spawn goes to lane 2 at x 102.
      emulator.set("spawnPause", 0);
      emulator.set("spawnCooldown", 0);
      emulator.call("updateEnemiesAndBullets");
      int[] enemy = ((int[][]) emulator.get("enemies"))[0];
      assertEquals("spawned in the right lane", 102, enemy[5]);
      assertEquals(1, lanes[2]);
      emulator.call("killEnemy", 0);
      assertEquals("kill frees the lane", 0, lanes[2]);
      enemy[5] = 10;
      lanes[0] = 0;
      // enemyCount is set to 1 so the removal has an enemy to count down, while lane 0 is already
      // at 0.
      emulator.set("enemyCount", 1);
      emulator.call("removeEnemy", 0);
      assertEquals("lane counts stay at 0", 0, lanes[0]);
   }

   @Test
   public void itemQueueHoldsFourAndItemsWaitForEnemies() {
      Emulator emulator = frozenGame();
      int[] save = emulator.saveData();
      // Items 1, 2, 3, 4 fill the four slots; the later 2 and 0 find no room.
      for (int item : new int[] {1, 2, 3, 4, 2, 0}) emulator.call("addItem", item);
      assertArrayEquals("full queue drops the rest", new int[] {1, 2, 3, 4}, java.util.Arrays.copyOfRange(save, 6, 10));
      emulator.call("useItem");
      assertEquals("freeze waits for enemies", 1, save[6]);
      int first = emulator.placeEnemy(0, 0, 0, 100);
      int slot = emulator.placeEnemy(0, 0, 1, 100);
      // Killing the first enemy leaves a free slot ahead of the live one, so the freeze has to
      // search past it.
      emulator.call("killEnemy", first);
      emulator.call("useItem");
      assertEquals("frozen past a free slot", 6, ((int[][]) emulator.get("enemies"))[slot][0]);
      assertArrayEquals("queue shifts", new int[] {2, 3, 4, 0}, java.util.Arrays.copyOfRange(save, 6, 10));
      // Puts a lure (3) in front while the freeze's effect is still set.
      save[6] = 3;
      emulator.call("useItem");
      assertEquals("lure waits while freeze runs", 3, save[6]);
      emulator.set("itemEffect", 0);
      emulator.call("useItem");
      assertEquals("lured", 7, ((int[][]) emulator.get("enemies"))[slot][0]);
      // After the lure, the queue is 3, 4, 0, 0, and ids 0 and 5 do not join it.
      emulator.call("addItem", 0);
      emulator.call("addItem", 5);
      assertArrayEquals("ids 0 and 5 are lost", new int[] {3, 4, 0, 0}, java.util.Arrays.copyOfRange(save, 6, 10));
      save[6] = 4;
      emulator.call("useItem");
      assertEquals("refill", 6, emulator.num("flashFrames"));
      save[6] = 2;
      // Three FIREs fill the default capacity of 3, so RIGHT finds no free shot slot.
      for (int i = 0; i < 3; i++) emulator.key(Emulator.FIRE);
      emulator.key(Emulator.RIGHT);
      assertEquals("special shot waits for a free shot slot", 2, save[6]);
   }

   @Test
   public void levelThresholdJumpsAboveLevel95AndLevelsStopAt99() {
      Emulator emulator = frozenGame();
      int[] save = emulator.saveData();
      save[15] = 95;
      // Level 95 gives 565 and level 96 gives 2480.
      assertEquals(565, emulator.call("computeLevelThreshold"));
      save[15] = 96;
      assertEquals(2480, emulator.call("computeLevelThreshold"));
      assertEquals("level 99 stays", 99, levelUp(emulator, 99));
      // Level 20 raises shot capacity to 5, and level 30 to 6.
      assertEquals(20, levelUp(emulator, 19));
      assertEquals("capacity at level 20", 5, save[16]);
      levelUp(emulator, 29);
      assertEquals("capacity at level 30", 6, save[16]);
   }

   /** Adds the kill that reaches the threshold at a level, and gives the new level. */
   static int levelUp(Emulator emulator, int level) {
      int[] save = emulator.saveData();
      // updateLevelProgress only moves to LEVEL_UP from play, so the screen is set to PLAYING
      // first.
      emulator.set("screen", Emulator.PLAYING);
      save[15] = level;
      emulator.set("levelThreshold", emulator.call("computeLevelThreshold"));
      // Progress is set 3 short of the threshold, one kill's worth, so the single update reaches
      // it.
      save[17] = emulator.num("levelThreshold") - 3;
      emulator.call("updateLevelProgress");
      assertEquals(Emulator.LEVEL_UP, emulator.num("screen"));
      assertEquals("progress restarts", 0, save[17]);
      return save[15];
   }

   @Test
   public void stageClearsOnTheKillThatFindsEnergyAtOne() {
      Emulator emulator = frozenGame();
      int[] save = emulator.saveData();
      save[5] = 3;
      // setupLevel sets killsLeft for stage 3, which takes 26 kills.
      emulator.call("setupLevel");
      for (int i = 0; i < 25; i++) emulator.call("addScore", 0);
      assertEquals(Emulator.PLAYING, emulator.num("screen"));
      emulator.call("addScore", 0);
      assertEquals("26th kill clears stage 3", Emulator.CLEAR_STAGE, emulator.num("screen"));
      assertEquals(4, emulator.stored()[5]);
      // Stage 40 would need more than 99 kills, so killsLeft is capped at 99.
      save[5] = 40;
      emulator.call("setupLevel");
      assertEquals("killsLeft caps at 99", 99, emulator.num("killsLeft"));
      save[5] = 99;
      emulator.set("killsLeft", 1);
      emulator.set("screen", Emulator.PLAYING);
      // A clear on stage 99 leaves the stage at 99.
      emulator.call("addScore", 0);
      assertEquals("stage stops at 99", 99, save[5]);
   }

   @Test
   public void escapesAndBulletsDrainPowerAndGameOverAddsTheCatches() {
      Emulator emulator = frozenGame();
      // A walker at y 27 in lane 0 and a carrier at y 29 in lane 1; six updates let both escape,
      // and power drops from 109 to 94 on the walker alone.
      emulator.placeEnemy(0, 0, 0, 27);
      emulator.placeEnemy(3, 1, 1, 29);
      for (int i = 0; i < 6; i++) emulator.call("updateEnemiesAndBullets");
      assertEquals("a walker's escape costs 15, a carrier's nothing", 94, emulator.num("gaugeLevel"));
      // The bullet is placed on the player's row, 35 + row * 10, plus 5.
      emulator.placeBullet(134, 35 + emulator.num("cursorRow") * 10 + 5);
      emulator.call("updateEnemiesAndBullets");
      assertEquals("a bullet costs 20", 74, emulator.num("gaugeLevel"));
      emulator.saveData()[4] = 50;
      emulator.set("levelScore", 3);
      // Draining exactly the 74 left, down to 0, ends the game; the 3 catches add 30 to the score
      // of 50.
      emulator.call("consumePower", 74);
      assertEquals(Emulator.GAME_OVER, emulator.num("screen"));
      assertEquals("3 bags add 30", 80, emulator.stored()[4]);
   }

   @Test
   public void optionsWrapDownwardAndUpSwitchesRows() {
      Emulator emulator = Emulator.start().toMenu();
      emulator.open(2, Emulator.OPTIONS);
      // Four LEFTs take volume 3, 2, 1, 0, 5.
      for (int i = 0; i < 4; i++) emulator.key(Emulator.LEFT);
      assertEquals("volume 3 - 4 wraps to 5", 5, emulator.saveData()[2]);
      // UP from the volume row reaches the speed row, and six LEFTs take speed 5 round to 5.
      emulator.key(Emulator.UP);
      for (int i = 0; i < 6; i++) emulator.key(Emulator.LEFT);
      assertEquals("speed 5 - 6 wraps to 5", 5, emulator.saveData()[1]);
      // Another UP goes back to the volume row.
      emulator.key(Emulator.UP);
      emulator.key(Emulator.LEFT);
      assertEquals(4, emulator.saveData()[2]);
   }

   @Test
   public void firstStartWritesDefaultsAndAShortRecordLeavesCapacityToBeReset() {
      Emulator emulator = Emulator.start();
      // The first start writes the whole default record.
      assertArrayEquals(Emulator.defaults(), emulator.stored());
      // A six-value record: restart fills indexes 0 to 5 and leaves the rest, shot capacity
      // included, at 0.
      emulator.store(new int[] {0, 5, 3, 1, 60, 2});
      Emulator next = emulator.restart();
      assertEquals("score read", 60, next.saveData()[4]);
      assertEquals("slots past the record stay 0", 0, next.saveData()[16]);
      next.play();
      next.freeze();
      next.call("resetRound");
      // At capacity 0 the first FIRE throws nothing but sets capacity back to 3, so the second
      // FIRE throws.
      next.key(Emulator.FIRE);
      assertEquals("no shot at capacity 0", 0, next.num("playerShotCount"));
      assertEquals("capacity set back", 3, next.saveData()[16]);
      next.key(Emulator.FIRE);
      assertEquals(1, next.num("playerShotCount"));
   }
}
