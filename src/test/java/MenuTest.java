/*
 * Drives a freshly started headless MIDlet from the splash through the main menu and the screens
 * it opens, and checks where it lands by the canvas's screen field and by exact pixel colours.
 * Every test begins with Emulator.start, which first ends the game the last test left running, so
 * the tests can run in any order. The menu pointer is found by sampling x 120 at y 55 plus 20 per
 * item, and saved settings are checked in the record store as stored() reads it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs of the splash, the main menu and the screens it opens, saving and music.
 */
public class MenuTest {

   /**
    * Colours are plain RGB, because pixel masks off alpha, and they are matched exactly, so any
    * change in a painted colour breaks the test that samples it.
    */
   static final int LOGO = 0x005AC8, TITLE = 0xC85A00, INTRO = 0x009664, KEY_PROMPT = 0x780078,
         POINTER = 0xFF0000, POINTER_DIM = 0xC80000, ABOUT = 0xFFF0C8, RANK_ROW = 14646146;

   @Test
   public void splashStepsThroughLogoTitleAndIntroThenAnyKeyOpensTheMenu() {
      Emulator emulator = Emulator.start();
      List<Integer> frames = emulator.frames;
      // frames gets one centre-pixel sample per painted frame, so once the intro colour appears,
      // the first index of each colour gives the order the stages were painted; a stage never
      // painted gives -1 and fails the order check.
      Emulator.waitFor("the intro", () -> frames.contains(INTRO));
      int logo = frames.indexOf(LOGO), title = frames.indexOf(TITLE), intro = frames.indexOf(INTRO);
      assertTrue("logo, title, intro in order: " + frames, logo >= 0 && logo < title && title < intro);
      assertEquals("key prompt under the intro", KEY_PROMPT, emulator.pixel(88, 178));
      assertEquals("intro tune", Player.STARTED, ((Player) emulator.get("player")).getState());
      // A plain digit opens the menu, so leaving the splash is not limited to FIRE.
      emulator.key('7');
      emulator.waitScreen(Emulator.MENU);
      waitPointer(emulator, 0);
   }

   @Test
   public void menuMovesOverSixItemsAndWrapsAndSoftKeyOpensTheItem() {
      Emulator emulator = Emulator.start().toMenu();
      // UP on item 0 wraps round to item 5, the last of six.
      emulator.key(Emulator.UP);
      waitPointer(emulator, 5);
      // y 55 is the pointer spot of item 0, so it must lose the pointer colour once the pointer
      // moves.
      assertTrue("old pointer erased", !isPointer(emulator.pixel(120, 55)));
      emulator.key(Emulator.DOWN);
      waitPointer(emulator, 0);
      emulator.key(Emulator.DOWN);
      waitPointer(emulator, 1);
      emulator.key(Emulator.DOWN);
      // From item 1, two more DOWNs reach item 3, and SOFT_RIGHT opens it just as FIRE would.
      emulator.key(Emulator.DOWN);
      emulator.key(Emulator.SOFT_RIGHT);
      emulator.waitScreen(Emulator.RANKING);
   }

   @Test
   public void helpPagesOverFourPagesAndBackReturnsToTheMenu() {
      Emulator emulator = Emulator.start().toMenu();
      emulator.open(1, Emulator.HELP);
      // Four RIGHTs from page 0 still end on page 3 (0, 1, 2, 3, 3), so paging stops at the last
      // page rather than wrapping.
      for (int i = 0; i < 4; i++) emulator.key(Emulator.RIGHT);
      assertEquals(3, emulator.num("helpPage"));
      emulator.waitFor("the about page", () -> emulator.pixel(88, 110) == ABOUT);
      emulator.key(Emulator.LEFT);
      assertEquals(2, emulator.num("helpPage"));
      emulator.key(Emulator.SOFT_LEFT);
      emulator.waitScreen(Emulator.MENU);
   }

   @Test
   public void optionsChangeVolumeAndSpeedWithWrapAndSaveOnLeaving() {
      Emulator emulator = Emulator.start().toMenu();
      emulator.open(2, Emulator.OPTIONS);
      // Defaults hold speed 5 at index 1 and volume 3 at index 2; three RIGHTs take volume 3, 4,
      // 5, 0, then DOWN switches to the speed row.
      emulator.key(Emulator.RIGHT);
      emulator.key(Emulator.RIGHT);
      emulator.key(Emulator.RIGHT);
      emulator.key(Emulator.DOWN);
      emulator.key(Emulator.RIGHT);
      // The record still holds 3, so changes stay in memory until the screen is left.
      assertEquals("not saved before leaving", 3, emulator.stored()[2]);
      emulator.key(Emulator.SOFT_LEFT);
      emulator.waitScreen(Emulator.MENU);
      assertEquals("volume 3 + 3 wraps to 0", 0, emulator.stored()[2]);
      assertEquals("speed 5 + 1 wraps to 0", 0, emulator.stored()[1]);
   }

   @Test
   public void rankingShowsAndFireReturns() {
      // Indexes 11 and 12 hold the first ranking score and its level, which gives the ranking a
      // row to draw.
      int[] save = Emulator.defaults();
      save[11] = 500;
      save[12] = 7;
      Emulator emulator = Emulator.startWith(save).toMenu();
      emulator.open(3, Emulator.RANKING);
      emulator.waitFor("the first ranking row", () -> emulator.pixel(15, 40) == RANK_ROW);
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.MENU);
   }

   @Test
   public void aboutShowsAndSoftKeyReturns() {
      Emulator emulator = Emulator.start().toMenu();
      emulator.open(4, Emulator.ABOUT);
      emulator.waitFor("the about image", () -> emulator.pixel(88, 104) == ABOUT);
      emulator.key(Emulator.SOFT_LEFT);
      emulator.waitScreen(Emulator.MENU);
   }

   @Test
   public void exitEndsTheRepaintLoopAndDestroysTheMidlet() {
      Emulator emulator = Emulator.start().toMenu();
      Object midlet = MIDletBridge.getCurrentMIDlet();
      // menu only presses FIRE; no screen is awaited because the MIDlet is going away.
      emulator.menu(5);
      Emulator.waitFor("the repaint loop to end", () -> !emulator.canvas.gameThread.isAlive());
      Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
   }

   @Test
   public void settingsAreReadBackOnTheNextStart() {
      Emulator emulator = Emulator.start().toMenu();
      emulator.open(2, Emulator.OPTIONS);
      // LEFT takes volume 3 to 2, DOWN moves to speed, LEFT takes 5 to 4, and FIRE leaves the
      // screen, which writes the record.
      emulator.key(Emulator.LEFT);
      emulator.key(Emulator.DOWN);
      emulator.key(Emulator.LEFT);
      emulator.key(Emulator.FIRE);
      emulator.waitScreen(Emulator.MENU);
      // restart keeps the in-memory record store, so the new canvas reads back what the old one
      // wrote.
      Emulator next = emulator.restart();
      assertEquals("volume", 2, next.saveData()[2]);
      assertEquals("speed", 4, next.saveData()[1]);
      assertEquals("tick period of speed 4", 60, next.num("tickPeriod"));
   }

   @Test
   public void eachScreenStartsItsTuneAndVolumeZeroPlaysNothing() {
      Emulator emulator = Emulator.start().toMenu();
      Player intro = (Player) emulator.get("player");
      emulator.open(2, Emulator.OPTIONS);
      Player options = (Player) emulator.get("player");
      assertNotSame("menu tune replaces the intro tune", intro, options);
      assertEquals(Player.CLOSED, intro.getState());
      assertEquals(Player.STARTED, options.getState());
      // Three LEFTs take volume from 3 down to 0.
      for (int i = 0; i < 3; i++) emulator.key(Emulator.LEFT);
      emulator.key(Emulator.SOFT_LEFT);
      emulator.waitScreen(Emulator.MENU);
      emulator.open(3, Emulator.RANKING);
      // At volume 0 the player field still holds the options player, so no new tune was made for
      // the ranking.
      assertSame("no new tune at volume 0", options, emulator.get("player"));
   }

   static void waitPointer(Emulator emulator, int item) {
      // Item i is sampled at y 55 + 20 i, so item 5 is sampled at y 155.
      emulator.waitFor("the menu pointer on item " + item, () -> isPointer(emulator.pixel(120, 55 + item * 20)));
   }

   static boolean isPointer(int pixel) {
      // The pointer counts in either of its two shades, so a sample passes whichever shade is
      // drawn at that moment.
      return pixel == POINTER || pixel == POINTER_DIM;
   }
}
