/*
 * End-to-end tests that boot the MIDlet through Phone, drive it with menu choices, commands and
 * held keys, and check its state, record store and screens by reflection. Each test boots afresh;
 * Phone.boot ends the previous MIDlet first, and the class's end stops the last one. pausedSession
 * builds the shared situation of a game with a stuck piece, paused with the soft key. The states
 * seen are 10 for a menu list, 11 for the high score screen, 12 for the running game, 13 for the
 * paused game and 16 for the notice canvas. Record 1 of store TPOP holds a marker byte, then the
 * best score in bytes 1 to 4, difficulty, sound and colour in bytes 5 to 7, and the session flag
 * in bytes 8 to 11.
 */
package com.nokia.mid.appl.tpop;

import static com.nokia.mid.appl.tpop.Phone.call;
import static com.nokia.mid.appl.tpop.Phone.cells;
import static com.nokia.mid.appl.tpop.Phone.get;
import static com.nokia.mid.appl.tpop.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** One test for each job of shared/JOBS.md, driven from the MIDlet's start with keys and menus. */
public class JobsTest
{
  /**
   * The main menu's entries as shown when no session waits to be resumed, as on a first boot or
   * after game over.
   */
  private static final java.util.List<String> MENU =
      Arrays.asList("New game", "Options", "High score", "Help");

  @AfterClass
  public static void end() throws Exception
  {
    Phone.end();
  }

  private static int angle(Phone phone)
  {
    return (Integer) get(phone.board(), "angle");
  }

  private static int sessionFlag(byte[] record)
  {
    // Bytes 8 to 11 read as a big-endian int: 0,0,0,1 gives 1, the flag a paused session leaves,
    // and all zero gives 0 once the game is over.
    return record[8] << 24 | record[9] << 16 | record[10] << 8 | record[11];
  }

  /** Waits until the board holds a piece besides its centre. */
  private static void awaitStuckPiece(Phone phone)
  {
    // Phone.cells ends each active cell with a space, so splitting gives one entry per cell; a new
    // board holds only its centre, so a second entry means a piece has stuck.
    Phone.await("a piece to stick", () -> cells(phone.board()).split(" ").length > 1);
  }

  /** Starts a game, lets one piece stick, and pauses it with the soft key. */
  private static void pausedSession(Phone phone)
  {
    phone.newGame();
    awaitStuckPiece(phone);
    // The soft key maps to GameCanvas slot 12; it stays held until state 10, the pause menu, is on
    // screen with Resume first.
    phone.hold(Phone.SOFT_KEY, "the menu", () -> phone.state() == 10);
    assertEquals("Resume", phone.entries().get(0));
  }

  @Test
  public void startBootsToTheMainMenu() throws Exception
  {
    Phone phone = Phone.boot(false);
    assertEquals("tpop", phone.current().getTitle());
    assertEquals(MENU, phone.entries());
    // The boot decoded the background, the sprites, the notice icon and the sounds from /d.
    int[] pixel = new int[1];
    ((Image) phone.statics("ClockGame", "background")).getRGB(pixel, 0, 1, 127, 127, 1, 1);
    assertEquals(0xFF223355, pixel[0]);
    for (short[] sprite : (short[][]) phone.statics("ClockGame", "sprites")) {
      assertNotNull(sprite);
    }
    assertEquals(63 * 20, ((short[]) get(phone.midlet, "menuPixels")).length);
    assertEquals(7, ((Object[]) get(phone.midlet, "sounds")).length);
  }

  @Test
  public void newGameTurnsTheBoardAndPiecesStick() throws Exception
  {
    Phone phone = Phone.boot(false);
    phone.newGame();
    assertEquals(1, get(phone.game(), "level"));
    // Holding 1 moves the angle off 0 but keeps it below 90; holding 3 then turns it back until it
    // reads above 180, past where it started.
    phone.hold('1', "the board to turn", () -> angle(phone) != 0);
    assertTrue(angle(phone) < 90);
    phone.hold('3', "the board to turn back", () -> angle(phone) > 180);
    awaitStuckPiece(phone);
    Phone.await("the clock", () -> (Integer) get(phone.game(), "seconds") > 0);
  }

  @Test
  public void comboKeySendsABonusPieceFromACombo() throws Exception
  {
    Phone phone = Phone.boot(false);
    phone.newGame();
    Object game = phone.game();
    set(game, "pendingCombo", 1);
    int tick = (Integer) get(game, "tick");
    phone.hold('5', "two ticks", () -> (Integer) get(game, "tick") > tick + 1);
    assertEquals(1, get(game, "pendingCombo"));
    assertFalse(bonusInFlight(game));
    set(game, "pendingCombo", 2);
    phone.hold('5', "the combo", () -> (Integer) get(game, "pendingCombo") == 0);
    assertTrue(bonusInFlight(game));
  }

  private static boolean bonusInFlight(Object game)
  {
    // Every one of the 15 slots is checked; a taken slot (slotFree false) whose kind at index 2 is
    // 8 is a bonus piece on its way in.
    int[][] slots = (int[][]) get(game, "slots");
    boolean[] free = (boolean[]) get(game, "slotFree");
    for (int n = 0; n < 15; n++) {
      if (!free[n] && slots[n][2] == 8) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void gameOverSavesANewBestScore() throws Exception
  {
    Phone phone = Phone.boot(false);
    pausedSession(phone);
    // A line of dead pieces from the centre to the outer ring, and a plain piece falling onto it.
    Object game = phone.game();
    for (int y = 1; y < 7; y++) {
      call(phone.board(), "placeCell", 7, y, 6);
    }
    call(game, "addSlot", 0, 0, 0, call(game, "getFallSpeed"), 1, 0, 60 << 16 | 270, false);
    set(game, "score", 100);
    phone.choose("Resume");
    // Any key ends the pause (state 13). The piece then lands on the dead line, the game ends, and
    // the high score screen follows.
    phone.anyKey("the game to go on", () -> phone.state() != 13);
    Phone.await("the high score screen", () -> phone.state() == 11);
    // The score is shown as five digits: 100 reads "00100".
    assertEquals("00100", get(phone.midlet, "message"));
    byte[] record = phone.record();
    assertEquals(100, record[4] & 0xFF);
    // Game over leaves no session to resume, so the flag is back to 0.
    assertEquals(0, sessionFlag(record));
    phone.anyKey("the menu", () -> phone.state() == 10);
    assertEquals(MENU, phone.entries());
  }

  @Test
  public void pauseSavesTheSessionForResume() throws Exception
  {
    // The same store goes to each boot, so a later boot reads what the previous MIDlet saved.
    MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    Phone phone = Phone.boot(store, false);
    pausedSession(phone);
    // Byte 0 is the marker a saved record always starts with.
    assertEquals(0x10, phone.record()[0]);
    assertEquals(1, sessionFlag(phone.record()));
    String board = cells(phone.board());
    int tick = (Integer) get(phone.game(), "tick");

    phone = Phone.boot(store, false);
    assertEquals("Resume", phone.entries().get(0));
    phone.choose("Resume");
    assertEquals(13, phone.state());
    // The resumed board matches the one saved cell for cell, and the game waits paused until a key
    // is pressed.
    assertEquals(board, cells(phone.board()));
    assertTrue((Boolean) get(phone.game(), "paused"));
    Phone current = phone;
    current.anyKey("the game to go on", () -> current.state() == 12);
    Phone.await("a tick", () -> (Integer) get(current.game(), "tick") > tick + 1);

    // A pause from the host while playing returns to the menu and saves the session, flag 1.
    phone.pauseApp();
    assertEquals(10, phone.state());
    assertEquals("Resume", phone.entries().get(0));
    assertEquals(1, sessionFlag(phone.record()));

    // After a fresh boot, with a session waiting, pausing from the high score screen must not
    // overwrite it: the record stays the same byte for byte.
    byte[] session = phone.record();
    phone = Phone.boot(store, false);
    phone.choose("High score");
    phone.pauseApp();
    assertEquals("Resume", phone.entries().get(0));
    assertArrayEquals(session, phone.record());
  }

  /** Boots, then chooses an option from the options menu: the notice screen shows it. */
  private static Phone option(String menu, String choice) throws Exception
  {
    Phone phone = Phone.boot(false);
    phone.choose("Options");
    phone.choose(menu);
    phone.choose(choice);
    // State 16 is the notice canvas, which shows the chosen entry as its message before returning
    // to the options list.
    assertEquals(16, phone.state());
    assertTrue(phone.current() instanceof Canvas);
    assertEquals(choice, get(phone.midlet, "message"));
    return phone;
  }

  @Test
  public void difficultyIsSavedAndSetsTheFirstLevel() throws Exception
  {
    Phone phone = option("Difficulty", "Normal");
    // Normal is stored as difficulty 1 in byte 5; a new game at that difficulty starts at level 10
    // instead of 1.
    assertEquals(1, phone.record()[5]);
    phone.awaitState(10);
    assertEquals(Arrays.asList("Difficulty", "Sound", "Colours"), phone.entries());
    phone.command("backCommand");
    phone.newGame();
    assertEquals(10, get(phone.game(), "level"));
  }

  @Test
  public void soundLevelSetsEveryGainAndOffPlaysNothing() throws Exception
  {
    Phone phone = option("Sound", "Low");
    // Low is stored as 1 in byte 6 and sets a gain of 20 on all seven sounds; Off stores 0 and
    // sets every gain to 0.
    assertEquals(1, phone.record()[6]);
    for (Object sound : (Object[]) get(phone.midlet, "sounds")) {
      assertEquals(20, get(sound, "gain"));
    }
    call(phone.midlet, "playSound", 5);
    assertEquals(0, call(((Object[]) get(phone.midlet, "sounds"))[5], "getState"));
    phone.awaitState(10);
    phone.choose("Sound");
    phone.choose("Off");
    assertEquals(0, phone.record()[6]);
    call(phone.midlet, "playSound", 5);
    for (Object sound : (Object[]) get(phone.midlet, "sounds")) {
      assertEquals(0, get(sound, "gain"));
      assertEquals(1, call(sound, "getState"));
    }
  }

  @Test
  public void coloursAreSavedAndSwapTheIcons() throws Exception
  {
    Phone phone = option("Colours", "No green");
    // No green is colour index 1, stored in byte 7; it picks the matching preview image and swaps
    // the sprite colours when the next game starts.
    assertSame(((Image[]) get(phone.midlet, "colorPreviews"))[1], get(phone.midlet, "preview"));
    assertEquals(1, phone.record()[7]);
    phone.awaitState(10);
    phone.command("backCommand");
    phone.newGame();
    short[] icons = ((short[][]) phone.statics("ClockGame", "sprites"))[0];
    assertEquals((short) 0xFF0F, icons[0]);
    assertEquals((short) 0xF3F0, icons[12 * 6]);
  }

  @Test
  public void highScoreShowsTheBestScoreOverTheTurningBoard() throws Exception
  {
    MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    // Bytes 1 to 4 hold the best score big-endian: 4 and 0xD2 give 4 × 256 + 210 = 1234, shown as
    // "01234"; byte 6 stores sound level 1.
    byte[] record = {0x10, 0, 0, 4, (byte) 0xD2, 0, 1, 0, 0, 0, 0, 0};
    RecordStore recordStore = store.openRecordStore("TPOP", true);
    recordStore.addRecord(record, 0, record.length);
    recordStore.closeRecordStore();
    Phone phone = Phone.boot(store, false);
    phone.choose("High score");
    assertEquals(11, phone.state());
    assertEquals("01234", get(phone.midlet, "message"));
    // The high score screen turns the board too, so the angle moves without any key.
    Phone.await("the board to turn", () -> angle(phone) != 0);
    phone.anyKey("the menu", () -> phone.state() == 10);
    assertEquals(MENU, phone.entries());
  }

  @Test
  public void helpShowsOneFormAndBackKeepsTheSession() throws Exception
  {
    Phone phone = Phone.boot(false);
    pausedSession(phone);
    phone.choose("Help");
    Form form = (Form) phone.current();
    assertEquals("Help", form.getTitle());
    StringBuilder text = new StringBuilder();
    // The expected text is each help string in helpTextIndices order, each followed by a blank
    // line.
    for (int index : (int[]) phone.statics("TriplePop", "helpTextIndices")) {
      text.append(phone.string(index)).append("\n\n");
    }
    assertEquals(text.toString(), ((StringItem) form.get(0)).getText());
    phone.command("backCommand");
    assertEquals("Resume", phone.entries().get(0));
    // Leaving help with back keeps resumeState at 1, so the paused session survives.
    assertEquals(1, get(phone.midlet, "resumeState"));
  }

  @Test
  public void pagedHelpPlaysItsDemosAndKeepsTheSession() throws Exception
  {
    // Booting with paged help makes Help a sequence of short forms and demo canvases instead of
    // one form.
    Phone phone = Phone.boot(true);
    pausedSession(phone);
    phone.choose("Help");
    phone.command("backCommand");
    assertEquals("Resume", phone.entries().get(0));

    phone.choose("Help");
    Set<Object> demos = new TreeSet<>();
    // Forms of at most five items move on with the next command, and canvases are demos recorded
    // by helpPage and left with any key. The loop ends when a list, the menu, returns, and stops
    // after 100 screens.
    for (int screens = 0; !(phone.current() instanceof List); screens++) {
      assertTrue(screens < 100);
      if (phone.current() instanceof Form) {
        assertTrue(((Form) phone.current()).size() <= 5);
        phone.command("nextCommand");
      } else {
        demos.add(get(phone.midlet, "helpPage"));
        phone.anyKey("the help to go on", () -> !(phone.current() instanceof Canvas));
      }
    }
    assertEquals("[1, 2, 4, 6, 7, 11, 12, 13, 14]", demos.toString());
    assertEquals("Resume", phone.entries().get(0));
  }

  @Test
  public void backOnTheMainMenuSavesTheSessionAndExits() throws Exception
  {
    Phone phone = Phone.boot(false);
    pausedSession(phone);
    // Deleting the store first makes the record read at the end the one that back itself wrote.
    phone.store.deleteRecordStore("TPOP");
    phone.command("backCommand");
    assertTrue((Boolean) get(phone.midlet, "destroyed"));
    assertEquals(1, sessionFlag(phone.record()));
  }
}
