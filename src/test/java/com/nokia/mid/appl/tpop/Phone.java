/*
 * A test harness that runs the MIDlet headless inside the emulator and lets tests act as a user
 * and look inside. A Phone is made only through boot, which ends the running one, starts the
 * MIDlet on an in-memory record store and waits for state 10. The one running Phone is kept in a
 * static, so end can stop it. The MIDlet's classes come from another class loader, so its fields
 * and methods are reached by name through get, set, call and statics, which search superclasses
 * too. Waits poll a condition every 10 ms for up to 20 s, and current first flushes the display's
 * event queue.
 */
package com.nokia.mid.appl.tpop;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots the MIDlet in-process and headless, as org.microemu.app.Headless does, loaded from
 * target/classes by the emulator's MIDlet class loader. Its classes belong to that loader, so it
 * is reached through the lcdui types and by field and method names.
 */
final class Phone
{
  /**
   * One of the two key codes GameCanvas maps to its soft-key slot.
   */
  static final int SOFT_KEY = -6;
  private static final String MIDLET = "com.nokia.mid.appl.tpop.TriplePop";
  /**
   * The Phone whose MIDlet runs now, or null after destroy; boot and end rely on it to stop one
   * MIDlet before starting another.
   */
  private static Phone running;

  final MemoryRecordStoreManager store;
  final MIDlet midlet;
  private final MIDletAccess access;

  private Phone(MemoryRecordStoreManager store, boolean pagedHelp) throws Exception
  {
    this.store = store;
    // Headless keeps its emulator in a private field, read here so the store can be set before
    // initMIDlet; the MIDlet's start then loads from this store.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    Common emulator = (Common) field.get(new Headless());
    emulator.setRecordStoreManager(store);
    // A resizable 128 × 128 device, with the MIDlet's classes loaded from target/classes.
    List<String> params = new ArrayList<>(Arrays.asList("--resizableDevice", "128", "128",
        "--appclasspath", "target/classes", MIDLET));
    if (pagedHelp) {
      // Adds the application properties of paged-help.jad, which the paged help tests rely on.
      params.addAll(Arrays.asList("--propertiesjad", "paged-help.jad"));
    }
    emulator.initParams(params, new DeviceEntry("Default device", null,
        DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    emulator.initMIDlet(true);
    this.midlet = MIDletBridge.getCurrentMIDlet();
    this.access = MIDletBridge.getMIDletAccess(this.midlet);
    assertTrue("the MIDlet started", this.midlet.getClass().getName().equals(MIDLET));
  }

  /** Starts the MIDlet with an empty record store, after ending the one that runs. */
  static Phone boot(boolean pagedHelp) throws Exception
  {
    return boot(new MemoryRecordStoreManager(), pagedHelp);
  }

  /** Starts the MIDlet on the given record store, after ending the one that runs. */
  static Phone boot(MemoryRecordStoreManager store, boolean pagedHelp) throws Exception
  {
    end();
    running = new Phone(store, pagedHelp);
    // The boot counts as done only once the MIDlet reaches state 10, its main menu.
    running.awaitState(10);
    return running;
  }

  /** Ends the MIDlet that runs, if one does. */
  static void end() throws Exception
  {
    if (running != null) {
      running.destroy();
    }
  }

  /** Ends the MIDlet as the host does. */
  void destroy() throws Exception
  {
    // A MIDlet that already ended itself, as after back on the main menu, is not destroyed a
    // second time.
    if (!(Boolean) get(this.midlet, "destroyed")) {
      this.access.destroyApp(true);
    }
    running = null;
  }

  void pauseApp()
  {
    this.access.pauseApp();
  }

  // Reading and calling the MIDlet's own members

  static Object get(Object target, String name)
  {
    return field(target, target.getClass(), name);
  }

  private static Object field(Object target, Class<?> type, String name)
  {
    try {
      return find(type, name).get(target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object target, String name, Object value)
  {
    try {
      find(target.getClass(), name).set(target, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field find(Class<?> type, String name)
  {
    // Walks from the class up through its superclasses and returns the first field of that name,
    // so a field in a subclass hides one of the same name above it.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new AssertionError("no field " + name);
  }

  static Object call(Object target, String name, Object... args)
  {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // The first method with this name and argument count is taken, with no check of argument
        // types; invoke unboxes the arguments, and any failure, including one thrown inside the
        // method, becomes an AssertionError.
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          try {
            m.setAccessible(true);
            return m.invoke(target, args);
          } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  /** One of the MIDlet's classes, as the MIDlet's class loader holds it. */
  private Class<?> midletClass(String className) throws ClassNotFoundException
  {
    return this.midlet.getClass().getClassLoader().loadClass("com.nokia.mid.appl.tpop." + className);
  }

  /** Creates an instance of one of the MIDlet's classes. */
  Object create(String className, Object... args) throws Exception
  {
    // Takes the first declared constructor, so the class is expected to declare just one.
    Constructor<?> constructor = midletClass(className).getDeclaredConstructors()[0];
    constructor.setAccessible(true);
    return constructor.newInstance(args);
  }

  /** A static field of one of the MIDlet's classes. */
  Object statics(String className, String name) throws Exception
  {
    // A null target reads the field as a static.
    return field(null, midletClass(className), name);
  }

  Object game()
  {
    return get(this.midlet, "game");
  }

  Object board()
  {
    return get(game(), "board");
  }

  static int[] cell(Object board, int x, int y)
  {
    // The board is 15 × 15, and each cell is an int array read by index.
    return ((int[][][]) get(board, "cells"))[x][y];
  }

  /** The board's active cells as x,y:colour, in order. */
  static String cells(Object board)
  {
    StringBuilder result = new StringBuilder();
    for (int x = 0; x < 15; x++) {
      for (int y = 0; y < 15; y++) {
        int[] cell = cell(board, x, y);
        // Bit 0 of cell[4] marks an active cell; a new board with one stuck piece reads "7,6:1
        // 7,7:7 ", colour taken from cell[2].
        if ((cell[4] & 1) == 1) {
          result.append(x).append(',').append(y).append(':').append(cell[2]).append(' ');
        }
      }
    }
    return result.toString();
  }

  int state()
  {
    // The MIDlet keeps its state in a byte field.
    return (Byte) get(this.midlet, "state");
  }

  String string(int index)
  {
    return ((String[]) get(this.midlet, "strings"))[index];
  }

  // Waiting, never for a fixed time

  static void await(String what, BooleanSupplier condition)
  {
    // The condition is checked before each sleep, so one that already holds returns at once; after
    // 20 s the test fails, naming what it waited for.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void awaitState(int state)
  {
    await("state " + state, () -> state() == state);
  }

  // What the user sees and does

  /**
   * The screen shown once every screen change asked for so far has been made: the display makes
   * them in its event queue, in order.
   */
  Displayable current()
  {
    // callSerially runs after the events already queued, so once the latch reaches zero every
    // screen change asked for earlier has been made.
    CountDownLatch done = new CountDownLatch(1);
    this.access.getDisplayAccess().getDisplay().callSerially(done::countDown);
    await("the display's event queue", () -> done.getCount() == 0);
    return this.access.getDisplayAccess().getCurrent();
  }

  /** The entries of the list on screen. */
  List<String> entries()
  {
    return entries((javax.microedition.lcdui.List) current());
  }

  private static List<String> entries(javax.microedition.lcdui.List list)
  {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      result.add(list.getString(i));
    }
    return result;
  }

  /** Selects the entry of the list on screen that shows the given text. */
  void choose(String entry)
  {
    javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
    List<String> shown = entries(list);
    int index = shown.indexOf(entry);
    assertTrue(entry + " in " + shown, index >= 0);
    // The entry is selected first, then SELECT_COMMAND goes through the display, as a user's pick
    // would.
    list.setSelectedIndex(index, true);
    this.access.getDisplayAccess().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
  }

  /** Gives the screen's command of the MIDlet's field name: backCommand or nextCommand. */
  void command(String name)
  {
    // The command object is read from the MIDlet's field of that name and sent with the screen now
    // shown.
    this.access.getDisplayAccess().commandAction((Command) get(this.midlet, name), current());
  }

  /**
   * Holds a key on the game canvas until the condition holds, then lets it go. A held key is
   * never cleared by the MIDlet's tick, so no press is lost between two ticks.
   */
  void hold(int keyCode, String what, BooleanSupplier until)
  {
    Canvas canvas = (Canvas) get(this.midlet, "gameCanvas");
    // The key events are called directly on the test thread, not through the display's queue.
    call(canvas, "keyPressed", keyCode);
    try {
      await(what, until);
    } finally {
      // The release is in finally, so a timed-out wait never leaves the key held for later steps.
      call(canvas, "keyReleased", keyCode);
    }
  }

  /** Holds a key that the game itself does not use, as "any key". */
  void anyKey(String what, BooleanSupplier until)
  {
    // Key 0 is slot 0, which the game's own handling leaves unused.
    hold('0', what, until);
  }

  /** Starts a new game from the main menu and waits for its first tick. */
  void newGame()
  {
    choose(string(27));
    awaitState(12);
    // A tick above 1 shows the new game has run at least one update.
    await("the game's first tick", () -> (Integer) get(game(), "tick") > 1);
  }

  /** Record 1 of the record store "TPOP". */
  byte[] record() throws Exception
  {
    // Opening with create set to false fails if the MIDlet never saved, rather than making an
    // empty store.
    RecordStore recordStore = this.store.openRecordStore("TPOP", false);
    try {
      return recordStore.getRecord(1);
    } finally {
      // An open store could not be deleted by the MIDlet's saveGame.
      recordStore.closeRecordStore();
    }
  }
}
