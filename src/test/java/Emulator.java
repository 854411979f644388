import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet Auctop in the emulator's headless device and drives it with the raw key codes
 * that GameCanvas reads. Private state is read by reflection only where nothing the game shows or
 * stores tells it.
 */
class Emulator {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -6,
         SOFT_LEFT = -7, CLEAR = -8, STAR = 42, POUND = 35;
   static final int POPUP = 3, PAUSED = 4, SUBMENU = 5, MENU = 11, PLAYING = 12,
         TALK = 13, CLEAR_STAGE = 14, GAME_OVER = 15, BONUS_COUNT = 17, BONUS_PLAY = 18,
         LEVEL_UP = 19, HELP = 31, OPTIONS = 32, ABOUT = 33, RANKING = 34;

   GameCanvas canvas;
   /** Centre pixel of every frame the emulator paints, in order. */
   final List<Integer> frames = new CopyOnWriteArrayList<>();
   /** Run after every frame the emulator paints. */
   final List<Runnable> frameProbes = new CopyOnWriteArrayList<>();

   private static Emulator last;

   /** Ends the game the last test left running and starts the MIDlet on a fresh record store. */
   static Emulator start() {
      if (last != null) last.exit();
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Auctop"});
      return new Emulator().attach(null);
   }

   /** Starts the MIDlet on a record store that holds the given save, as a previous run left it. */
   static Emulator startWith(int[] save) {
      Emulator emulator = start();
      emulator.store(save);
      return emulator.restart();
   }

   /** The record that a first start writes. */
   static int[] defaults() {
      return new int[] {0, 5, 3, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 0};
   }

   /** Ends this MIDlet and starts it again on the same record store. */
   Emulator restart() {
      exit();
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return new Emulator().attach(canvas);
   }

   private Emulator attach(GameCanvas old) {
      waitFor("the game canvas", () -> {
         Object midlet = MIDletBridge.getCurrentMIDlet();
         Object current = midlet instanceof Auctop ? Display.getDisplay((Auctop) midlet).getCurrent() : null;
         if (current instanceof GameCanvas && current != old) canvas = (GameCanvas) current;
         return canvas != null;
      });
      last = this;
      try {
         Field context = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
         context.setAccessible(true);
         ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
               .addDisplayRepaintListener(image -> {
                  frames.add(pixel(88, 104));
                  frameProbes.forEach(Runnable::run);
               });
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
      return this;
   }

   void exit() {
      canvas.exitRequested = true;
      call("stopTimer");
      waitFor("the repaint loop to end", () -> !canvas.gameThread.isAlive());
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
         sleep(10);
      }
   }

   static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   void waitScreen(int screen) {
      waitFor("screen " + screen + " (now " + num("screen") + ")", () -> num("screen") == screen);
   }

   /** Presses and releases a key once the game takes keys, and waits until it is handled. */
   void key(int code) {
      press(code);
      display().keyReleased(code);
      settle();
   }

   void press(int code) {
      waitFor("keys to be taken", () -> !(Boolean) get("inputLocked"));
      display().keyPressed(code);
      settle();
   }

   void release(int code) {
      display().keyReleased(code);
      settle();
   }

   /** Waits until the event thread has handled everything posted so far. */
   private void settle() {
      boolean[] done = new boolean[1];
      display().getDisplay().callSerially(() -> done[0] = true);
      waitFor("the event thread", () -> done[0]);
   }

   private DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Splash to main menu. */
   Emulator toMenu() {
      waitFor("the key prompt", () -> canvas.introStep > 6);
      key(FIRE);
      waitScreen(MENU);
      return this;
   }

   /** Moves the menu pointer down to an item and opens it. */
   void menu(int item) {
      while (num("menuIndex") != item) key(DOWN);
      key(FIRE);
   }

   /** Opens a menu item and waits for the screen it leads to. */
   void open(int item, int screen) {
      menu(item);
      waitScreen(screen);
   }

   /** From the splash into play on a saved game, through the continue popup and stage banner. */
   Emulator play() {
      toMenu();
      open(0, POPUP);
      key('1');
      waitFor("play after the stage banner", () -> num("screen") == PLAYING && !(Boolean) get("gameStarting"));
      return this;
   }

   /** Holds ticks and repaints, as the pause does, so state can be set up between ticks. */
   void freeze() {
      canvas.paintBusy = true;
      sleep(300);
   }

   void thaw() {
      canvas.paintBusy = false;
   }

   /** Puts a moving enemy of a type into a lane (0-2) at y, with its ammo or item. */
   int placeEnemy(int type, int item, int lane, int y) {
      int slot = (Integer) call("findFreeEnemySlot");
      int[] enemy = ((int[][]) get("enemies"))[slot];
      java.util.Arrays.fill(enemy, 0);
      enemy[0] = 1;
      enemy[1] = type;
      enemy[2] = item;
      enemy[5] = 10 + lane * 46;
      enemy[6] = y;
      ((int[]) get("laneCounts"))[lane]++;
      set("enemyCount", num("enemyCount") + 1);
      return slot;
   }

   /** Puts an enemy bullet in flight in slot 0 at x, y, and gives its slot array. */
   int[] placeBullet(int x, int y) {
      int[] bullet = ((int[][]) get("bullets"))[0];
      bullet[0] = 1;
      bullet[1] = x;
      bullet[2] = y;
      set("bulletCount", 1);
      return bullet;
   }

   /** Y at which an enemy in lane 3 meets a normal shot thrown from the current row. */
   int shotRowY() {
      return 48 + num("cursorRow") * 10 - 4;
   }

   int[] saveData() {
      return (int[]) get("saveData");
   }

   /**
    * The record "Auctop" as the game stored it. The game may close the shared store while it is
    * read here, so a read that finds it closed is tried again.
    */
   int[] stored() {
      byte[][] record = new byte[1][];
      waitFor("a read of the record store", () -> {
         try {
            RecordStore store = RecordStore.openRecordStore("Auctop", false);
            record[0] = store.getRecord(1);
            store.closeRecordStore();
            return true;
         } catch (RecordStoreNotOpenException e) {
            return false;
         } catch (Exception e) {
            throw new AssertionError(e);
         }
      });
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record[0]));
         int[] values = new int[record[0].length / 4];
         for (int i = 0; i < values.length; i++) values[i] = in.readInt();
         return values;
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   void store(int[] values) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int value : values) out.writeInt(value);
         RecordStore store = RecordStore.openRecordStore("Auctop", true);
         store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
         store.closeRecordStore();
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   int pixel(int x, int y) {
      J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
   }

   Object get(String name) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(canvas);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   int num(String name) {
      return (Integer) get(name);
   }

   void set(String name, Object value) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(canvas, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Calls a method of the running game by name. */
   Object call(String name, Object... args) {
      for (Method method : GameCanvas.class.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            try {
               method.setAccessible(true);
               return method.invoke(canvas, args);
            } catch (ReflectiveOperationException e) {
               throw new AssertionError(e);
            }
         }
      }
      throw new AssertionError("no method " + name);
   }
}
