/*
 * Checks the board, the game model and the MIDlet through their own classes, against one MIDlet
 * that boot starts for the whole class. Before each test, difficulty is set to 0 and the game
 * model is reset, so each test starts from a fresh model. Boards from newBoard are separate from
 * the game's own, but they score into the same game. Cells and pieces are int arrays read by
 * index: a cell holds its colour at 2, a pop mark at 3, a blink count at 9 and a burst mark at 7.
 * Kinds 8 to 11 are bonus pieces and colour 6 is a dead piece, as the tests below show.
 */
package com.nokia.mid.appl.tpop;

import static com.nokia.mid.appl.tpop.Phone.call;
import static com.nokia.mid.appl.tpop.Phone.cell;
import static com.nokia.mid.appl.tpop.Phone.cells;
import static com.nokia.mid.appl.tpop.Phone.get;
import static com.nokia.mid.appl.tpop.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The rules the jobs rest on, through the MIDlet's own classes: the board, the game model and the
 * MIDlet's store, strings and menus. The MIDlet waits on its main menu, where its timer leaves the
 * game model alone.
 */
public class RulesTest
{
  private static Phone phone;
  private Object game;

  @BeforeClass
  public static void boot() throws Exception
  {
    phone = Phone.boot(false);
  }

  @AfterClass
  public static void end() throws Exception
  {
    Phone.end();
  }

  @Before
  public void newModel()
  {
    set(phone.midlet, "difficulty", (byte) 0);
    this.game = phone.game();
    call(this.game, "resetGame");
  }

  /** A new board, reset as the game resets its own. */
  private Object newBoard() throws Exception
  {
    // The board takes the game in its constructor, so matches on it add to this.game's score and
    // combo bar.
    Object board = phone.create("GameBoard", this.game);
    call(board, "reset");
    return board;
  }

  /** A falling piece of the given kind at a pixel offset from the centre. */
  private static int[] piece(int kind, int x, int y)
  {
    // Positions are 16.16 fixed point, measured from the centre: piece(1, 0, -6) sits 6 pixels
    // above it.
    return new int[] {x << 16, y << 16, kind, 0, 1, 0, 0};
  }

  private static boolean bursting(Object board, int x, int y)
  {
    return cell(board, x, y)[7] != 0;
  }

  // GameBoard

  @Test
  public void pieceSticksNextToTheCellItTouches() throws Exception
  {
    Object board = newBoard();
    // At -12 the piece is still clear of the centre cell, so it does not stick. At -6 it touches,
    // sticks at 7,6 just above the centre 7,7 and starts blinking from 600.
    assertFalse((Boolean) call(board, "dropPiece", (Object) piece(1, 0, -12)));
    assertTrue((Boolean) call(board, "dropPiece", (Object) piece(1, 0, -6)));
    assertEquals("7,6:1 7,7:7 ", cells(board));
    assertEquals(600, cell(board, 7, 6)[9]);
    assertFalse((Boolean) call(board, "isStuck"));
  }

  @Test
  public void plainPieceOutsideTheRingsIsStuckButABonusIsNot() throws Exception
  {
    Object board = newBoard();
    // A cell at 7,1 leaves the dropped piece to land at 7,0, outside the rings. A plain piece
    // there ends the game, while a bonus piece bursts instead.
    call(board, "placeCell", 7, 1, 0);
    call(board, "dropPiece", (Object) piece(2, 0, -40));
    assertEquals(2, cell(board, 7, 0)[2]);
    assertTrue((Boolean) call(board, "isStuck"));

    board = newBoard();
    call(board, "placeCell", 7, 1, 0);
    call(board, "dropPiece", (Object) piece(8, 0, -40));
    assertTrue(bursting(board, 7, 0));
    assertFalse((Boolean) call(board, "isStuck"));
  }

  @Test
  public void threeOfAColourPopAndGreyJoinsAnyColour() throws Exception
  {
    Object board = newBoard();
    // Colour 0 fills 7,4 to 7,6 with grey 6,5 beside it, and colour 2 fills 4,7 to 6,7; the two
    // colour 1 cells at 8,7 and 9,7 are too few to pop.
    for (int y = 4; y < 7; y++) {
      call(board, "placeCell", 7, y, 0);
    }
    call(board, "placeCell", 6, 5, 4);
    for (int x = 4; x < 7; x++) {
      call(board, "placeCell", x, 7, 2);
    }
    call(board, "placeCell", 8, 7, 1);
    call(board, "placeCell", 9, 7, 1);
    call(board, "checkMatches");
    // Three of colour 2 pop, and so do three of colour 0 with the grey beside them: 7 pieces
    // score 35, and the group of 4 fills one combo step.
    assertEquals(35, get(this.game, "score"));
    assertEquals(1, get(this.game, "pendingCombo"));
    for (int[] at : new int[][] {{7, 4}, {7, 5}, {7, 6}, {6, 5}}) {
      assertEquals(1, cell(board, at[0], at[1])[3]);
    }
    // Twelve ticks let the popped cells clear, leaving only the centre and the two colour 1 cells.
    for (int tick = 0; tick < 12; tick++) {
      call(board, "tick");
    }
    assertEquals("7,7:7 8,7:1 9,7:1 ", cells(board));
  }

  @Test
  public void cellsAwayFromTheCentreFallTowardIt() throws Exception
  {
    Object board = newBoard();
    // Each tick moves a cell with room toward the centre one step along its line. 7,2 and 8,2
    // reach row 3 after one tick and row 5 after four, where 7,5 stops against 7,6.
    call(board, "placeCell", 7, 6, 0);
    call(board, "placeCell", 7, 2, 1);
    call(board, "placeCell", 8, 2, 2);
    call(board, "tick");
    assertEquals("7,3:1 7,6:0 7,7:7 8,3:2 ", cells(board));
    call(board, "tick");
    call(board, "tick");
    call(board, "tick");
    assertEquals("7,5:1 7,6:0 7,7:7 8,5:2 ", cells(board));
  }

  @Test
  public void bonusPiecesBurstTheirNeighboursRingChainOrOuterRings() throws Exception
  {
    Object[] boards = new Object[4];
    for (int kind = 8; kind < 12; kind++) {
      Object board = newBoard();
      // A line of dead cells from 7,1 to 7,6 with a gap at 7,3, plus dead cells at 6,4 and 7,8; a
      // piece dropped from -22 lands in the gap.
      for (int y = 1; y < 7; y++) {
        if (y != 3) {
          call(board, "placeCell", 7, y, 6);
        }
      }
      call(board, "placeCell", 6, 4, 6);
      call(board, "placeCell", 7, 8, 6);
      call(board, "dropPiece", (Object) piece(kind, 0, -22));
      boards[kind - 8] = board;
    }
    // Kind 8 landed at 7,3 bursts it and its four neighbours.
    assertTrue(bursting(boards[0], 7, 2) && bursting(boards[0], 7, 4) && bursting(boards[0], 6, 3));
    assertFalse(bursting(boards[0], 7, 5) || bursting(boards[0], 6, 4));
    // Kind 9 bursts its ring (3), on the far side too, and nothing else.
    assertTrue(bursting(boards[1], 7, 11) && bursting(boards[1], 11, 7));
    assertFalse(bursting(boards[1], 7, 4) || bursting(boards[1], 7, 2));
    // Kind 10 bursts a line from where it lands to the centre.
    assertTrue(bursting(boards[2], 7, 4) && bursting(boards[2], 7, 6));
    assertFalse(bursting(boards[2], 7, 2) || bursting(boards[2], 6, 4) || bursting(boards[2], 7, 8));
    // Kind 11 bursts the rings outside its own.
    assertTrue(bursting(boards[3], 7, 1) && bursting(boards[3], 1, 7) && bursting(boards[3], 2, 7));
    assertFalse(bursting(boards[3], 7, 4) || bursting(boards[3], 4, 7));
  }

  @Test
  public void landedPieceBlinksThenTurnsDead() throws Exception
  {
    Object board = newBoard();
    call(board, "dropPiece", (Object) piece(0, 0, -6));
    // After 600 ticks the blink count has gone below zero while the colour is still 0; 299 more
    // turn the cell dead, colour 6.
    for (int tick = 0; tick < 600; tick++) {
      call(board, "tick");
    }
    assertTrue(cell(board, 7, 6)[9] < 0);
    assertEquals(0, cell(board, 7, 6)[2]);
    for (int tick = 0; tick < 299; tick++) {
      call(board, "tick");
    }
    assertEquals(6, cell(board, 7, 6)[2]);
  }

  // ClockGame

  @Test
  public void scoreRaisesTheLevelAndFillsTheComboBar()
  {
    // Each piece scores 5, so three give 15, and three pieces add nothing to the combo bar.
    assertEquals(15, call(this.game, "addScore", 3));
    assertEquals(1, get(this.game, "level"));
    assertEquals(0, get(this.game, "pendingCombo"));
    set(this.game, "score", 70);
    call(this.game, "addScore", 5);
    assertEquals(2, get(this.game, "level"));
    assertEquals(2, get(this.game, "pendingCombo"));
    // One level a call at most, and never past 50.
    set(this.game, "score", 10000);
    call(this.game, "addScore", 3);
    assertEquals(3, get(this.game, "level"));
    set(this.game, "level", 50);
    call(this.game, "addScore", 3);
    assertEquals(50, get(this.game, "level"));
    // The combo bar holds 8 at most.
    set(this.game, "pendingCombo", 7);
    // Six pieces would add 3 to a bar holding 7, but it stops at 8.
    call(this.game, "addScore", 6);
    assertEquals(8, get(this.game, "pendingCombo"));
  }

  @Test
  public void comboPicksTheBonusKindAndEmptiesTheBar()
  {
    int[][] slots = (int[][]) get(this.game, "slots");
    // Bar values 3, 5, 7 and 8 send bonus kinds 8, 9, 10 and 11 into slots 0 to 3. With 1 nothing
    // is sent, and 11 of the 15 slots stay free.
    int[] combos = {3, 5, 7, 8};
    for (int n = 0; n < 4; n++) {
      set(this.game, "pendingCombo", combos[n]);
      call(this.game, "resolveCombo");
      assertEquals(8 + n, slots[n][2]);
      assertEquals(0, get(this.game, "pendingCombo"));
    }
    set(this.game, "pendingCombo", 1);
    call(this.game, "resolveCombo");
    assertEquals(11, get(this.game, "freeSlots"));
    assertEquals(1, get(this.game, "pendingCombo"));
  }

  @Test
  public void pieceFliesStraightInFromWhereItStarts()
  {
    call(this.game, "spawnItem");
    int[] slot = ((int[][]) get(this.game, "slots"))[0];
    // Coordinates are shifted right 8 first, so the long products below stay in range.
    long x = slot[0] >> 8;
    long y = slot[1] >> 8;
    call(this.game, "moveSlots");
    // The step keeps the piece on its line through the centre, within rounding.
    long cross = (x * (slot[1] >> 8) - y * (slot[0] >> 8)) >> 16;
    assertTrue("off its line by " + cross, Math.abs(cross) < 256);
    assertTrue(Math.hypot(slot[0], slot[1]) < Math.hypot(x << 8, y << 8));
  }

  @Test
  public void clockCountsTenTicksASecond()
  {
    // Setting tick to 10, then 600, then 36000 makes advanceTick add a second, then a second and a
    // minute, then a second, a minute and an hour. Nothing is reset between rows, so the totals
    // reach 1 h 2 min 3 s.
    int[][] ticks = {{10, 0, 0, 1}, {600, 0, 1, 2}, {36000, 1, 2, 3}};
    for (int[] at : ticks) {
      set(this.game, "tick", at[0]);
      call(this.game, "advanceTick");
      assertEquals(at[1], get(this.game, "hours"));
      assertEquals(at[2], get(this.game, "minutes"));
      assertEquals(at[3], get(this.game, "seconds"));
    }
    set(this.game, "seconds", 59);
    set(this.game, "tick", 20);
    // Adding a second to 59 wraps seconds to 0.
    call(this.game, "advanceTick");
    assertEquals(0, get(this.game, "seconds"));
  }

  @Test
  public void savedGameLoadsBackAsItWas()
  {
    call(this.game, "spawnItem");
    call(phone.board(), "placeCell", 7, 6, 2);
    set(this.game, "score", 345);
    set(this.game, "level", 4);
    set(this.game, "pendingCombo", 3);
    set(this.game, "minutes", 12);
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // save writes the model, with its slots and the board, to the stream; load reads it back and
    // leaves the game paused.
    call(this.game, "save", saved);
    int[] slot = ((int[][]) get(this.game, "slots"))[0].clone();
    String board = cells(get(this.game, "board"));

    call(this.game, "load", new ByteArrayInputStream(saved.toByteArray()));
    assertEquals(345, get(this.game, "score"));
    assertEquals(4, get(this.game, "level"));
    assertEquals(3, get(this.game, "pendingCombo"));
    assertEquals(12, get(this.game, "minutes"));
    assertArrayEquals(slot, ((int[][]) get(this.game, "slots"))[0]);
    assertEquals(board, cells(get(this.game, "board")));
    assertTrue((Boolean) get(this.game, "paused"));
  }

  // TriplePop

  @Test
  public void recordStoreKeepsScoreOptionsAndSessionAndSkipsAWrongMarker() throws Exception
  {
    Object midlet = phone.midlet;
    set(midlet, "bestScore", 300);
    set(midlet, "volumeLevel", (byte) 3);
    set(midlet, "colorIndex", (byte) 2);
    set(midlet, "resumeState", 1);
    set(this.game, "score", 55);
    call(midlet, "saveGame");
    byte[] record = phone.record();
    // Marker 0x10, best score 300 as 0,0,1,44 (256 + 44), difficulty 0, sound 3, colour 2 and
    // session flag 1 in bytes 8 to 11. The game's score follows, which loadGame restores as 55.
    assertArrayEquals(new byte[] {0x10, 0, 0, 1, 44, 0, 3, 2, 0, 0, 0, 1},
        java.util.Arrays.copyOf(record, 12));

    set(midlet, "bestScore", 0);
    set(midlet, "volumeLevel", (byte) 1);
    call(this.game, "resetGame");
    call(midlet, "loadGame");
    assertEquals(300, get(midlet, "bestScore"));
    assertEquals((byte) 3, get(midlet, "volumeLevel"));
    assertEquals(55, get(this.game, "score"));

    // A record with marker 0x11 is skipped, so loadGame keeps volume 3 instead of taking the
    // record's 0.
    record[0] = 0x11;
    record[6] = 0;
    phone.store.deleteRecordStore("TPOP");
    RecordStore store = phone.store.openRecordStore("TPOP", true);
    store.addRecord(record, 0, record.length);
    store.closeRecordStore();
    call(midlet, "loadGame");
    assertEquals((byte) 3, get(midlet, "volumeLevel"));

    set(midlet, "volumeLevel", (byte) 1);
    set(midlet, "colorIndex", (byte) 0);
    set(midlet, "resumeState", 0);
  }

  @Test
  public void wrapTextKeepsEveryWordWithinTheWidth()
  {
    String text = "Pieces fly in toward the board from every side, and "
        + "Supercalifragilisticexpialidociousness is split.";
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    StringBuilder joined = new StringBuilder();
    // wrapText leaves null in the line slots it does not use. Each used line, trimmed, must fit
    // 122 pixels, and the lines joined without spaces must give back the whole text, so the long
    // word is split across lines.
    for (Object line : (Object[]) call(phone.midlet, "wrapText", text, 122)) {
      if (line != null) {
        assertTrue(line + " fits", font.stringWidth(line.toString().trim()) <= 122);
        joined.append(line);
      }
    }
    assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
    // The opening words fit on the first line and stay whole, with their spaces.
    assertTrue(joined.toString().startsWith("Pieces fly in "));
  }

  @Test
  public void stringsComeFromTheLocaleFileElseFromLangXx() throws Exception
  {
    File folder = File.createTempFile("lang", "");
    // The temporary file is swapped for a folder of the same name to hold lang.tt.
    folder.delete();
    folder.mkdir();
    DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "lang.tt")));
    // lang.tt holds 82 zero bytes, then 41 strings written with writeUTF, T0 to T40.
    out.write(new byte[82]);
    for (int i = 0; i < 41; i++) {
      out.writeUTF("T" + i);
    }
    out.close();
    ((MIDletClassLoader) phone.midlet.getClass().getClassLoader()).addURL(folder.toURI().toURL());
    try {
      MIDletSystemProperties.setProperty("microedition.locale", "tt");
      call(phone.midlet, "loadStrings");
      assertEquals("T40", phone.string(40));
      // With no file for locale zz, loadStrings falls back and string 40 is the title "tpop".
      MIDletSystemProperties.setProperty("microedition.locale", "zz");
      call(phone.midlet, "loadStrings");
      assertEquals("tpop", phone.string(40));
    } finally {
      MIDletSystemProperties.clearProperty("microedition.locale");
    }
  }

  @Test
  public void backFromASubMenuSelectsWhereItCameFrom()
  {
    phone.choose("Options");
    phone.choose("Colours");
    // Back from Colours returns to Options with Colours, index 2, selected. Back again returns to
    // the main menu with Options, index 1, selected.
    phone.command("backCommand");
    javax.microedition.lcdui.List options = (javax.microedition.lcdui.List) phone.current();
    assertEquals("Options", options.getTitle());
    assertEquals(2, options.getSelectedIndex());
    phone.command("backCommand");
    javax.microedition.lcdui.List main = (javax.microedition.lcdui.List) phone.current();
    assertEquals("tpop", main.getTitle());
    assertEquals(1, main.getSelectedIndex());
  }
}
