package com.nokia.mid.appl.tpop;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
* Main class
*/
public class TriplePop extends MIDlet implements GlobalDefs, CommandListener
{
	/* Whether help is shown as one continuous text */
	private boolean singleLayout;

	// Application
	private Display display;
	private GameCanvas gameCanvas;
	public ClockGame game;
	Timer timer;
	/* Current application state */
	public byte state = -1;
	/* Ticks spent in current state */
	public int stateTicks; 

	// State-related data
	short[] pixels;
	int[] pixelSize;
	private int pixelOffset;
	short[] menuPixels;
	Image preview;
	String message;
	Font font;

	public int resumeState;
	public int savedState;
	public boolean[] keyPressed;
	public int score;
	public int bestScore;
	public boolean paused;
	
	/* MIDlet strings */
	public static final int[] helpTextIndices = { 0, 7, 8, 9, 10, 11, 12, 13, 14, 1, 2, 3, 4, 5, 6 };
	public String[] strings;
	public static final int[] difficultyTextIds = { 19, 25, 20 };
	public static final int[] volumeTextIds = { 28, 31, 39, 24 };
	public static final int[] colorTextIds = { 32, 34, 33 };

	// Data streams
	ByteArrayInputStream primaryData;
	ByteArrayInputStream secondaryData;

	// Configuration
	private byte menuId;
	public byte difficulty;
	public byte volumeLevel = 1;
	public byte colorIndex;

	// Game session
	private byte helpPage;
	private StringBuffer[] helpLines;
	private int helpLineIndex;
	boolean gameRunning = false;

	// Menu system
	Form helpForm;
	private Command backCommand;
	private Command nextCommand;
	private List currentList;
	private List mainMenu;
	private List optionsMenu;
	private List difficultyMenu;
	private List volumeMenu;
	private List colorMenu;
	private Image[] colorPreviews;
	private byte backMenu;
	public static final int[][] palette = {
		{ -65279, -13566207, -15723266, -65791 },
		{ -65279, -65026, -15723266, -65791 },
		{ -13566207, -65026, -15723266, -65791 } };

	// Sounds
	private Sound[] sounds = null;

	// Constructor
	public TriplePop()
	{	
		String tpopLayout = this.getAppProperty("Instruction-Layout");
		// Only "many", in any case, turns on paged help. A missing property gives the single form.
		if( tpopLayout == null || !tpopLayout.toLowerCase().equals("many") )
		{
			/* One continuous list */
			this.singleLayout = true;
		}
		else
		{
			this.singleLayout = false;
		}

		this.display = Display.getDisplay(this);
		this.gameCanvas = new GameCanvas(this);
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.timer = new Timer();
		// There is one flag per key. consumeKeyPresses scans the same 13 entries.
		this.keyPressed = new boolean[13];
	}

	// Language strings management methods

	/* Loads strings */
	public void loadStrings()
	{
		/* Initialise strings array */
		this.strings = new String[41];

		/* Current language code */
		String language = System.getProperty("microedition.locale");

		// Obtain data stream
		InputStream dataStream = null;
		try
		{
			// Tries the resource named after the platform locale first, then falls back to
			// "/lang.xx".
			dataStream = this.getClass().getResourceAsStream("/lang." + language);
			if( dataStream == null )
			{
				/* No language file for current language, loading default */
				dataStream = this.getClass().getResourceAsStream("/lang.xx");
			}
			if(dataStream == null)
			{
				return;
			}
			
			DataInputStream inputStream = new DataInputStream(dataStream);

			// Skip data header
			inputStream.readFully(new byte[19 * 4 + 6]);

			// Read strings
			for (int i = 0; i < this.strings.length; i++)
			{
				// An exception leaves this string and every later one null. If neither language
				// file exists, all 41 stay null.
				this.strings[i] = inputStream.readUTF();
			}

			// Close data stream
			inputStream.close();
		}
		catch (Exception e)
		{
			// defaults
		}
	}

	// I/O methods	
	
	/* Requests a garbage collection */
	public void collectGarbage()
	{
		System.gc();
	}

	public boolean consumeKeyPresses()
	{
		boolean result = false;

		// Test all keys and reset them
		for (int i = 0; i < 13; i++)
		{
			// OR collects any press, and every flag is cleared so old presses do not carry into
			// the next state.
			result |= this.keyPressed[i];
			this.keyPressed[i] = false;
		}

		// Result is true if ANY of the keys was pressed
		return result;
	}

	// Data stream methods
	/* Obtain next data stream according to primary/secondary flag */
	public InputStream getDataStream(boolean primary)
	{
		// Data stream
		byte[] dataBytes = null;

		if (primary)
		{
			if (this.primaryData == null)
			{
				// Load current data stream
				try
				{
					DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/d"));
					// The resource holds 13562 primary bytes followed by 7533 secondary bytes.
					// Both sizes must match the lengths read in the secondary branch.
					dataBytes = new byte[13562];
					inputStream.readFully(dataBytes);
					inputStream.close();
				}
				catch (Exception e)
				{
					// defaults
				}
				this.primaryData = new ByteArrayInputStream(dataBytes);
			}

			return this.primaryData;
		}
		else
		{
			if (this.secondaryData == null)
			{
				try
				{
					// Open input stream
					DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/d"));

					// Skip primary data
					inputStream.readFully(new byte[13562]);

					// Load current data stream
					dataBytes = new byte[7533];
					inputStream.readFully(dataBytes);
					inputStream.close();
				}
				catch (Exception e)
				{
					// defaults
				}
				this.secondaryData = new ByteArrayInputStream(dataBytes);
			}

			return this.secondaryData;

		}
	}

	// File methods
	public void loadGame()
	{
		try
		{
			// Open record store
			RecordStore store = RecordStore.openRecordStore("TPOP", false);

			// Read data
			ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));

			// Close store
			store.closeRecordStore();

			// Check format marker
			if (buffer.read() == 0x10)
			{
				// Read game data
				this.bestScore = TriplePop.readInt(buffer);
				this.difficulty = (byte) buffer.read();
				this.volumeLevel = (byte) buffer.read();
				this.colorIndex = (byte) buffer.read();
				this.resumeState = TriplePop.readInt(buffer);
				// A session is stored only when the flag is 1. The game model already exists here
				// because boot state 1 creates it before state 2 loads.
				if (this.resumeState == 1)
				{
					// Read game session
					this.game.load(buffer);
				}
			}

			// Close buffer
			buffer.close();
		}
		catch (Exception e)
		{
			// defaults
		}
	}

	public void saveGame()
	{
		// The store is deleted and recreated so the data is always record 1, which is the id
		// loadGame reads.
		try
		{
			// Delete from store
			RecordStore.deleteRecordStore("TPOP");
		}
		catch (Exception e)
		{
			// defaults
		}

		try
		{
			// Open record store
			RecordStore store = RecordStore.openRecordStore("TPOP", true);

			// Write data
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// Write format marker
			buffer.write(0x10);

			// Write game data
			TriplePop.writeInt(this.bestScore, buffer);
			buffer.write(this.difficulty);
			buffer.write(this.volumeLevel);
			buffer.write(this.colorIndex);
			TriplePop.writeInt(this.resumeState, buffer);
			if (this.resumeState == 1)
			{
				this.game.save(buffer);
			}

			// Close buffer
			buffer.close();
			byte[] data = buffer.toByteArray();

			store.addRecord(data, 0, data.length);

			// Close data stream
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// defaults
		}
	}

	public static final void writeInt(final int value, ByteArrayOutputStream buffer)
	{
		// Writes big-endian. For example, 0x01020304 becomes the bytes 01 02 03 04, which readInt
		// reassembles.
		buffer.write((value & 0xFF000000) >>> 24);
		buffer.write((value & 0x00FF0000) >>> 16);
		buffer.write((value & 0x0000FF00) >>> 8);
		buffer.write((value & 0x000000FF));
	}

	public static final int readInt(ByteArrayInputStream buffer)
	{
		// The & 0xFF masks sign-extended bytes, and -1 from the end of the stream becomes 0xFF.
		return ((buffer.read() & 0xFF) << 24) | ((buffer.read() & 0xFF) << 16) | ((buffer.read() & 0xFF) << 8) | (buffer.read() & 0xFF);
	}

	/* Starts the application */
	public void startApp() throws MIDletStateChangeException 
	{
		// -1 holds only before the first start. Later calls only clear the pause flag and do not
		// schedule a second timer task.
		if (this.state == -1)
		{
			/* Turn backlight on */
			DeviceControl.setLights(0, 100);

			/* Enter boot state */
			setState((byte) 0);

			/* Schedule an update task */
			this.timer.schedule(new UpdateTask(this), 0L, 100L);

			/* Set application canvas as current screen */
			this.display.setCurrent(this.gameCanvas);
		}
		this.paused = false;
	}

	/* Pauses the application */
	public void pauseApp()
	{
		// The guard keeps the pause-and-save step from running twice. During the boot (states 0-8)
		// there is no session or menu yet, so the pause only stops the updates.
		if (!this.paused)
		{
			this.paused = true;
			if (this.state > 8) pauseGame();
		}
	}

	/* Pauses game */
	public void pauseGame()
	{
		this.game.pause();
		// A demo borrows the game model with resumeState 2: the real flag and session come back
		// before state 15 saves them.
		if (this.resumeState == 2)
		{
			this.resumeState = this.savedState;
			if (this.resumeState == 1) this.loadGame();
		}
		// State 15 saves the session and shows the main menu.
		this.setState((byte) 15);
	}

	/* Destroy application */
	public void destroyApp(boolean unconditional)
	{
		// A live session is saved through the pause path before the timer stops.
		if (this.resumeState == 1)
		{
			pauseApp();
		}
		this.timer.cancel();
		notifyDestroyed();
	}

	/* Sets a new application state */
	public void setState(byte newState)
	{
		// Release state assets
		switch (this.state)
		{
			// States 9, 11 and 16 hold temporary screen data, which is dropped when they are left.
			case 9:
			case 11:
			case 16:
				this.pixels = null;
				this.pixelSize = null;
				this.message = null;
				this.preview = null;
				break;

			default:
				break;
		}

		// Reset state tick counter
		this.stateTicks = 0;

		// Initialize state assets
		switch (newState)
		{
			case 0:
				// Boot: background and logo
				pixelOffset = 24;
				// The background spans the whole canvas and is filled by four 64x64 mirrored
				// quarters.
				ClockGame.background = Image.createImage(this.gameCanvas.width, this.gameCanvas.height);
				this.pixelSize = new int[2];
				// The primary stream is read in order, so the 8768-byte logo block must come
				// before the 4278-byte background block. Together they use 13046 of the 13562
				// primary bytes.
				this.pixels = this.decodePixels(8768, this.pixelSize, null, true);
				this.decodeMirroredImage(4278, ClockGame.background);
				ClockGame.loadSprites(this);

				// Release primary data stream
				try
				{
					// Nulling the field makes a later getDataStream(true) reload the resource from
					// its start rather than continue the consumed stream.
					this.primaryData.close();
					this.primaryData = null;
				}
				catch (Exception e)
				{
					// defaults
				}
				break;

			case 1:
			{
				// Load strings
				loadStrings();

				// Initialize board model
				this.game = new ClockGame(this);
			}
			break;

			case 2:

				// Load game
				this.loadGame();
				break;

			case 3:

				// Create menus
				buildMenus();
				break;

			case 4:

				// Load sounds
				loadSounds();
				break;

			case 5:

				// Load sprite pack 1
				this.game.loadSpriteSet(0);
				break;

			case 6:

				// Load sprite pack 2
				this.game.loadSpriteSet(1);
				break;

			case 7:

				// Load sprite pack 3
				this.game.loadSpriteSet(2);
				break;

			case 8:

				// Load sprite pack 4
				this.game.loadSpriteSet(3);
				// This reads 1282 bytes from the secondary stream after the sounds and four sprite
				// sets. Boot states 4 to 8 must keep the order in which these blocks are stored.
				this.menuPixels = this.decodePixels(1282, null, null, false);

				// Release secondary data stream
				try
				{
					this.secondaryData.close();
					this.secondaryData = null;
				}
				catch (Exception e)
				{
					// defaults
				}
				break;

			case 9:
				// Set main menu
				setMenu((byte) 0);
				// State 9 is only a step: the main menu is shown and the state is recorded as 10
				// at once.
				newState = 10;
				break;

			case 10:
			// Main menu
				setMenu((byte) 0);
				break;

			case 11:
				// Initialize game state
				this.game.resetGame();

				// Set game mode for the high score screen
				this.game.setMode(99);
				// savedState keeps the real session flag while the high score screen borrows the
				// game model. resumeState 2 keeps saveGame from writing the borrowed board as a
				// session.
				this.savedState = this.resumeState;
				this.resumeState = 2;
				this.message = formatNumber(this.bestScore);

				// Set game screen
				this.display.setCurrent(this.gameCanvas);
				this.gameRunning = true;
				break;

			case 12:
			// New game
			{
				// Start game state
				this.game.resetGame();
				this.game.restoreTiles();
				this.game.resume();

				// A game session is running
				this.resumeState = 1;

				// Set game screen
				this.display.setCurrent(this.gameCanvas);
			}
			break;

			case 13:

				// Restore tiles
				this.game.restoreTiles();

				// Set game screen
				this.display.setCurrent(this.gameCanvas);
				break;

			case 14:

				// Release current menu
				currentList = null;

				// Set MIDlet menu
				menuId = 6;
				backMenu = 0;

				// Initialize help state. savedState keeps the real session flag while the demo
				// pages set resumeState to 2; returnToMenu restores it.
				helpPage = -1;
				savedState = resumeState;
				showHelp();
				break;

			case 15:

				// Save game
				newState = 10;
				saveGame();

				// Show menu
				setMenu((byte) 0);
				break;

			case 16:
				// Set notification screen
				this.display.setCurrent(this.gameCanvas);
				break;

			default:
				break;
		}

		// Update state
		this.state = newState;

		// Dump user presses
		consumeKeyPresses();

		collectGarbage();
	}

	// Update methods
	
	/* Update sequence -- called by the timer task */
	public void update()
	{
		// Pause?
		if (this.paused) return;

		// Event	
		switch (this.state)
		{
			// Boot
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Each boot state loads one asset per 100 ms tick and then moves on, so state 8 is
				// followed by 9.
				setState((byte) (this.state + 1));
				break;

			case 11:

				// Update game model
				if (this.game != null && this.gameRunning)
				{
					this.gameRunning = this.game.advanceTick();
				}

				// Background game finished?
				if (!this.gameRunning)
				{
					this.game.mode = 0;
					this.resumeState = this.savedState;

					// Reload former game
					if (this.resumeState == 1)
					{
						// The demo game reset the board, so a live session has to be read back
						// from the record store before the menu offers Resume.
						this.loadGame();
					}

					// Set main menu
					setState((byte) 10);
				}
				break;

			case 12:
			{
				// Update game
				if (this.game != null)
				{
					// Update process
					this.game.update();
				}

				// Game over?
				if (this.game.isFinished())
				{
					// Get game score
					this.score = this.game.score;

					// Clear session (no "Continue" option)
					this.resumeState = 0;
					// The session is cleared before saving so that the finished game cannot be
					// resumed.
					this.savedState = 0;

					// New highscore?
					if (this.score > this.bestScore)
					{
						// Update highscore
						this.bestScore = this.score;
						this.saveGame();

						// Show high score screen
						this.setState((byte) 11);
					}
					else
					{
						// Save without game session
						this.saveGame();

						// Set main menu
						this.setState((byte) 10);
					}
				}
			}
			break;

			case 13:
			// Any key pressed?
			{
				// Wait a few ticks for a key press
				if (this.stateTicks++ > 5 && consumeKeyPresses())
				{
					// Set new state
					this.state = 12;

					// Resume game timers
					this.game.resume();
				}
			}
			break;

			// Update help screen
			case 14:

				// Update game model
				if (this.game != null && this.gameRunning)
				{
					// Continue help text when the game part ends
					if (!this.game.advanceTick()) showHelp();
				}
				break;

			case 16:
			// Wait for a key press or a number of frames
			{
				// Any key pressed?
				if (consumeKeyPresses() || (++this.stateTicks) >= 10)
				{
					// Set main menu
					setMenu(backMenu);
					// Because setState is bypassed, the temporary notice data is released by hand
					// below.
					this.state = 10;

					// Dispose of temporary data
					this.pixels = null;
					this.pixelSize = null;
					this.message = null;
					this.preview = null;
				}
			}
			break;

			default:
				break;
		}

		// Update canvas
		this.gameCanvas.resetKeys();
	}

	// Menu methods
	public void paint(Graphics graphics)
	{
		// Event
		switch (this.state)
		{
			// Boot
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			{
				// Paint background
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
				if (ClockGame.background != null)
					graphics.drawImage(ClockGame.background, 0, 0, Graphics.LEFT | Graphics.TOP);
				if (this.pixels != null && this.pixelSize != null)
					directGraphics.drawPixels(this.pixels, true, 0, this.pixelSize[0], 0, this.pixelOffset, 124, 68, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				if (ClockGame.sprites[4] != null)
					ClockGame.drawBar(directGraphics, graphics, 36, 121, this.state > 0 ? this.state - 1 : 0);
			}
			break;

			case 11:

				// Paint the game
				if (this.gameRunning) this.game.paint(graphics);

				// Paint high score
				graphics.setColor(0xFFFF);
				graphics.setFont(this.font);
				graphics.drawString(this.message, 64, 80, Graphics.TOP | Graphics.HCENTER);
				break;

			case 12:
			case 13:
			{
				// Paint the game
				this.game.paint(graphics);
			}
			break;

			case 14:

				// Paint the game
				if (this.gameRunning) this.game.paint(graphics);
				break;

			case 16:
			{
				// Animation frame of the icon
				int frame = (this.stateTicks / 3) % 3;

				// Fill background with white
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, this.gameCanvas.width, this.gameCanvas.height);

				// Paint notification
				graphics.setColor(0);
				graphics.setFont(this.font);

				// Paint top message
				if (this.message != null) graphics.drawString(this.message, 2, 20, Graphics.TOP | Graphics.LEFT);

				// Paint preview (if any)
				if (this.preview != null) graphics.drawImage(this.preview, 2, 22 + this.font.getHeight(), Graphics.TOP | Graphics.LEFT);

				// Paint animated icon
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
				// The icon strip is 63 pixels wide and holds three 21x20 frames.
				directGraphics.drawPixels(this.menuPixels, false, 21 * frame, 63, this.gameCanvas.width - 21, 20, 21, 20, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			break;

			default:
				break;
		}
	}

	private void buildMenus()
	{
		// Cleanup
		collectGarbage();
		this.backCommand = new Command(this.strings[15], Command.BACK, 1);
		this.nextCommand = new Command(this.strings[26], Command.OK, 1);

		// Create color menu
		this.colorMenu = new List(this.strings[17], List.IMPLICIT);
		this.colorPreviews = new Image[3];
		this.colorPreviews[0] = createColorIcon(0);
		this.colorPreviews[1] = createColorIcon(1);
		this.colorPreviews[2] = createColorIcon(2);
		this.colorMenu.append(this.strings[32], this.colorPreviews[0]);
		this.colorMenu.append(this.strings[34], this.colorPreviews[1]);
		this.colorMenu.append(this.strings[33], this.colorPreviews[2]);
		this.colorMenu.addCommand(this.backCommand);
		// The menus are built in state 3, after loadGame in state 2, so the saved selections
		// apply.
		this.colorMenu.setSelectedIndex(this.colorIndex, true);
		this.colorMenu.setCommandListener(this);

		// Create main menu
		this.mainMenu = new List(this.strings[40], List.IMPLICIT);
		this.mainMenu.addCommand(this.backCommand);
		this.mainMenu.setCommandListener(this);

		// Create options menu
		this.optionsMenu = new List(this.strings[30], List.IMPLICIT);
		this.optionsMenu.append(this.strings[35], null);
		this.optionsMenu.append(this.strings[37], null);
		this.optionsMenu.append(this.strings[16], null);
		this.optionsMenu.addCommand(this.backCommand);
		this.optionsMenu.setCommandListener(this);

		// Create difficulty menu
		this.difficultyMenu = new List(this.strings[36], List.IMPLICIT);
		this.difficultyMenu.append(this.strings[difficultyTextIds[0]], null);
		this.difficultyMenu.append(this.strings[difficultyTextIds[1]], null);
		this.difficultyMenu.append(this.strings[difficultyTextIds[2]], null);
		this.difficultyMenu.addCommand(this.backCommand);
		this.difficultyMenu.setSelectedIndex(this.difficulty, true);
		this.difficultyMenu.setCommandListener(this);

		// Create volume menu
		this.volumeMenu = new List(this.strings[38], List.IMPLICIT);
		this.volumeMenu.append(this.strings[volumeTextIds[0]], null);
		this.volumeMenu.append(this.strings[volumeTextIds[1]], null);
		this.volumeMenu.append(this.strings[volumeTextIds[2]], null);
		this.volumeMenu.append(this.strings[volumeTextIds[3]], null);
		this.volumeMenu.addCommand(this.backCommand);
		// volumeLevel must be 0 to 3, matching the four entries, or the selection throws.
		this.volumeMenu.setSelectedIndex(this.volumeLevel, true);
		this.volumeMenu.setCommandListener(this);
	}

	/* Set current menu */
	public void setMenu(byte entry)
	{
		if (entry == 0)
		{
			this.currentList = this.mainMenu;

			// Clear menu
			int size = this.currentList.size();
			// Deleting row 0 size times empties the list whatever its contents.
			for (int i = 0; i < size; i++)
			{
				try
				{
					this.currentList.delete(0);
				}
				catch (IndexOutOfBoundsException e)
				{
				}
			}

			// Add resume option
			if (this.resumeState == 1)
			{
				this.currentList.append(this.strings[18], null);
			}

			// Add main options
			this.mainMenu.append(this.strings[27], null);
			this.mainMenu.append(this.strings[29], null);
			this.mainMenu.append(this.strings[21], null);
			this.mainMenu.append(this.strings[22], null);

			// Check current state
			switch (this.state)
			{
				case 11:
					// Selected high score
					this.mainMenu.setSelectedIndex(2 + (this.resumeState == 1 ? 1 : 0), true);
					break;

				case 12:
					this.mainMenu.setSelectedIndex(0, true);
					break;

				case 14:
					// Selected help
					this.mainMenu.setSelectedIndex(3 + (this.resumeState == 1 ? 1 : 0), true);
					break;

				default:

					// Back from options menu?
					if (this.menuId == 1)
					{
						// Selected options
						this.mainMenu.setSelectedIndex(1 + (this.resumeState == 1 ? 1 : 0), true);
					}
					else
					{
						// Selected first entry
						this.mainMenu.setSelectedIndex(0, true);
					}
					break;
			}

			this.backMenu = 0;
		}
		else if (entry == 1)
		{
			this.currentList = this.optionsMenu;

			// Check last selection
			switch (this.menuId)
			{
				case 4:
					this.currentList.setSelectedIndex(1, true);
					break;
				case 5:
					this.currentList.setSelectedIndex(2, true);
					break;
				default:
					this.currentList.setSelectedIndex(0, true);
					break;
			}

			this.backMenu = 0;
		}
		else if (entry == 2)
		{
			this.currentList = this.difficultyMenu;
			this.currentList.setSelectedIndex(this.difficulty, true);
			this.backMenu = 1;
		}
		else if (entry == 4)
		{
			this.currentList = this.volumeMenu;
			this.currentList.setSelectedIndex(this.volumeLevel, true);
			this.backMenu = 1;
		}
		else if (entry == 5)
		{
			this.currentList = this.colorMenu;
			this.currentList.setSelectedIndex(this.colorIndex, true);
			this.backMenu = 1;
		}

		// Set menu mode
		this.menuId = entry;
		this.display.setCurrent(this.currentList);
	}

	/* MIDlet menu callback */
	public void commandAction(Command command, Displayable displayable)
	{
		// Back command?
		if (command == this.backCommand)
		{
			// Back from main menu?
			if (this.menuId == 0)
			{
				// Terminate application
				destroyApp(true);
				// destroyApp already calls notifyDestroyed.
				notifyDestroyed();
			}

			// Help state?
			else if (this.state == 14)
			{
				// Get back from help session
				this.returnToMenu();
			}
			else
			{
				/* Default */
				setMenu(this.backMenu);
			}
		}
		// Help entry?
		if (command == this.nextCommand)
		{
			// Display next help screen
			showHelp();
		}

		// Selection?
		if (command == List.SELECT_COMMAND)
		{
			// Check current index
			int index = ((List) displayable).getSelectedIndex();
			if (this.menuId == 0)
			{
				// Offset index
				if (this.resumeState != 1) index++;

				// Selected "Resume"?
				if (index == 0)
				{
					// Reset menu
					this.currentList = null;

					// Set resume state
					this.setState((byte) 13);
				}
				else
				{
					// Selected "New Game"?
					if (index == 1)
					{
						// Reset menu
						this.currentList = null;

						// Start new game
						this.setState((byte) 12);
					}
					else
					{
						// Selected options?
						if (index == 2)
						{
							// Set options menu
							setMenu((byte) 1);
						}
						else
						{
							// Selected high score?
							if (index == 3)
							{
								// Reset menu
								this.currentList = null;

								// Show high score screen
								this.setState((byte) 11);
							}
							// Selected "Help"?
							else if (index == 4)
							{
								// Set help state
								this.setState((byte) 14);
							}
						}
					}
				}
			}
			else if (this.menuId == 1)
			{
				// Selected first option?
				if (index == 0)
				{
					// Set difficulty menu
					setMenu((byte) 2);
				}
				else
				{
					// Selected second option?
					if (index == 1)
					{
						// Set volume menu
						setMenu((byte) 4);
					}
					// Selected third option?
					else if (index == 2)
					{
						// Set color menu
						setMenu((byte) 5);
					}
				}
			}
			// Difficulty menu?
			else if (this.menuId == 2)
			{
				// Update mode
				this.difficulty = (byte) index;

				// Show selection message
				this.message = strings[difficultyTextIds[this.difficulty]];

				// Save game
				this.saveGame();

				// Set notification screen
				this.setState((byte) 16);
			}
			// Volume menu?
			else if (this.menuId == 4)
			{
				// Update mode
				this.volumeLevel = (byte) index;
				this.message = strings[volumeTextIds[this.volumeLevel]];
				this.applyVolume();

				// Save game
				this.saveGame();

				// Set notification screen
				this.setState((byte) 16);
			}
			// Color menu?
			else if (this.menuId == 5)
			{
				// Update color mode
				this.colorIndex = (byte) index;
				this.message = strings[colorTextIds[this.colorIndex]];
				this.preview = this.colorPreviews[this.colorIndex];

				// Save game
				this.saveGame();

				// Set notification screen
				this.setState((byte) 16);
			}
		}
	}

	/* Creates an icon showing the colors of a palette */
	public Image createColorIcon(int paletteIndex)
	{
		// Create small mutable image
		Image image = Image.createImage(16, 18);
		Graphics graphics = image.getGraphics();

		// Paint palette colors
		for (int color = 0; color < 4; color++)
		{
			// The four colors are drawn as 4-pixel strips, 16 pixels in total, on rows 6 to 11.
			graphics.setColor(TriplePop.palette[paletteIndex][color]);
			graphics.fillRect(color * 4, 6, 4, 6);
		}

		// Create permanent image
		return Image.createImage(image);
	}

	// Utility methods
	private String formatNumber(int number)
	{
		// Convert number to string
		StringBuffer string = new StringBuffer();
		string.append(number);

		// Align string
		while (string.length() < 5)
		{
			// Insert zero
			string.insert(0, '0');
		}

		return string.toString();
	}

	/* Shows and processes help */
	public void showHelp()
	{
		// Check layout setting: >> Display all help sections as one continuous list <<
		if (this.singleLayout)
		{
			/* Create continuous help string */
			StringBuffer text = new StringBuffer();

			/* Get all strings in Help index */
			for (int i = 0; i < helpTextIndices.length; i++)
			{
				text.append(strings[helpTextIndices[i]]);
				text.append("\n\n");
			}

			/* Build Form with all help strings */
			this.helpForm = new Form(strings[23]);
			// Add back command
			this.helpForm.addCommand(this.backCommand);

			this.helpForm.setCommandListener(this);

			// Set form text
			this.helpForm.append(text.toString());

			/* Display continuous help Form */
			this.display.setCurrent(this.helpForm);
		}
		else
		{
			/* >> Paged help section begins here << */

			// Is no game part running?
			if (!this.gameRunning)
			{
				// Start game part if this page has one and its text is done
				if ((this.helpPage == 1 ||
						this.helpPage == 2 ||
						this.helpPage == 4 ||
						this.helpPage == 6 ||
						this.helpPage == 7 ||
						this.helpPage == 11 ||
						this.helpPage == 12 ||
						this.helpPage == 13 ||
						this.helpPage == 14) &&
						this.helpLineIndex >= countLines(this.helpLines))
				{
					// Initialize game state
					this.game.resetGame();

					// Set game mode for this help page
					this.game.setMode(helpPage);
					// savedState, taken when help started, keeps the real session flag that
					// returnToMenu restores.
					this.resumeState = 2;

					// Set game screen
					this.display.setCurrent(this.gameCanvas);
					this.gameRunning = true;

					// Dump keypresses
					consumeKeyPresses();
				}

				// Show game?
				if (this.gameRunning) return;
			}
			else
			{
				// Stop game part
				this.gameRunning = false;
			}

			// Refresh text?
			if (this.helpPage == -1)
			{
				// Set help text
				this.helpLineIndex = 0;
				this.helpPage = 0;
				this.helpLines = this.wrapText(this.strings[helpTextIndices[this.helpPage]], 122);
			}
			else if (this.helpLineIndex >= countLines(this.helpLines))
			{
				// Next help section
				this.helpPage++;
				// There are 15 sections (pages 0 to 14), one for each entry of helpTextIndices.
				if (this.helpPage > 14)
				{
					// Get back from help session
					this.returnToMenu();

					return;
				}
				this.helpLineIndex = 0;
				this.helpLines = this.wrapText(this.strings[helpTextIndices[this.helpPage]], 122);
			}

			// Reset screen
			this.helpForm = new Form(this.strings[23]);

			// Add next command
			this.helpForm.addCommand(this.nextCommand);

			// Add back command
			this.helpForm.addCommand(this.backCommand);

			this.helpForm.setCommandListener(this);

			// Set form text
			for (int line = this.helpLineIndex; line < this.helpLineIndex + 5; line++)
			{
				// Text over?
				if (line < countLines(this.helpLines))
				{
					String buffer = this.helpLines[line].toString() + '\n';
					this.helpForm.append(buffer);
				}
			}
			// This advances by 5 even past the end of the text. That makes the next call move on
			// to the next section.
			this.helpLineIndex += 5;

			// Show form
			this.display.setCurrent(this.helpForm);
		}
	}

	// Help methods
	
	/* Help system back / exit method */
	public void returnToMenu()
	{
		// Disable help mode
		this.helpPage = 0;
		this.game.mode = 0;

		// Reload former game
		this.resumeState = this.savedState;
		if (this.resumeState == 1)
		{
			this.loadGame();
		}
		setMenu(backMenu);
	}

	/**
	 * Counts the non-null slots. wrapText fills slots from 0 without gaps, so this is also the
	 * index just past the last line.
	 */
	public int countLines(StringBuffer[] lines)
	{
		// Count items in list
		int result = 0;
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i] != null) result++;
		}

		return result;
	}

	public StringBuffer[] wrapText(String text, int width)
	{
		// Get string length
		int length = text.length();

		// Get plain font
		Font font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

		// Build temporary buffer
		StringBuffer buffer = new StringBuffer(32);

		// Create work array
		StringBuffer[] array = new StringBuffer[length * 20 / width + 5];
		int index = 0;

		// Text needs wrapping?
		if (font.stringWidth(text) > width)
		{
			// Get characters
			char[] characters = text.toCharArray();
			int lineWidth = 0;
			int wordWidth = 0;
			int spaceWidth = font.charWidth(' ');

			// Wrap the characters into lines
			for (int i = 0; i < length; i++)
			{
				// Append new character
				if (characters[i] != ' ')
				{
					wordWidth += font.charWidth(characters[i]);
					buffer.append(characters[i]);
				}

				// Last character of word?
				if (i == (length - 1) || characters[i] == ' ')
				{
					// A line buffer is created only when the first word is placed on an empty
					// line.
					if (lineWidth == 0) array[index] = new StringBuffer();

					// Does the word still fit in the line?
					if (lineWidth + spaceWidth + wordWidth <= width)
					{
						// Append word
						array[index].append(buffer);
						array[index].append(' ');
						lineWidth += wordWidth + spaceWidth;
					}
					else
					{
						// Word wider than a line?
						if (wordWidth > width)
						{
							// Word is smaller than 2 x width?
							if (wordWidth < (width << 1) && lineWidth != 0)
							{
								// Dump current line (if any)
								index++;
								array[index] = new StringBuffer();
								lineWidth = 0;
							}

							// Wrap word
							for (int c = 0; c < buffer.length(); c++)
							{
								// Character fits in line?
								if ((lineWidth + font.charWidth(buffer.charAt(c))) <= width)
								{
									// Get a bit wider
									array[index].append(buffer.charAt(c));
									lineWidth += font.charWidth(buffer.charAt(c));
								}
								else
								{
									// Continue on a new line
									index++;
									array[index] = new StringBuffer();
									array[index].append(buffer.charAt(c));
									lineWidth = font.charWidth(buffer.charAt(c));
								}
							}

							// Fits in line with trailing space?
							if ((lineWidth + spaceWidth) <= width)
							{
								// Get a bit wider
								array[index].append(' ');
								lineWidth += spaceWidth;
							}
							else
							{
								// Start next word on a new line
								lineWidth = 0;
							}
						}
						else
						{
							// Line has nothing
							if (lineWidth == 0)
							{
								// Assign current string buffer
								array[index] = new StringBuffer(buffer.toString());
							}
							else
							{
								// Start new line
								index++;
								array[index] = new StringBuffer(buffer.toString());
							}

							// Currently used width
							lineWidth = wordWidth;

							// Fits in line with word and trailing space?
							if ((wordWidth + spaceWidth) < width)
							{
								// Append space
								array[index].append(' ');
								lineWidth += spaceWidth;
							}
						}
					}

					// Reset word buffer
					buffer.delete(0, buffer.length());
					wordWidth = 0;
				}
			}
		}
		else array[0] = new StringBuffer(text);

		return array;
	}

	// Pixel methods

	/* Decode a array of pixels */
	public short[] decodePixels(int blockSize, int[] bounds, short[] target, boolean asPrimary)
	{
		try
		{
			// Retrieve data stream
			InputStream stream = this.getDataStream(asPrimary);

			// Read image data
			byte[] buffer = new byte[blockSize];
			// blockSize is the number of stream bytes consumed, so it must cover the whole
			// block. The next decode starts where this one ends.
			stream.read(buffer);

			// Read width / height
			int decodePos = 6;
			// The block layout is: 6 skipped bytes, width and height as 4-byte big-endian values,
			// an unsigned palette count, 1 skipped byte, 2-byte 4444 palette entries, then one
			// palette index per pixel.
			int width = ((buffer[decodePos++] & 0xFF) << 24) +
					((buffer[decodePos++] & 0xFF) << 16) +
					((buffer[decodePos++] & 0xFF) << 8) +
					(buffer[decodePos++] & 0xFF);
			int height = ((buffer[decodePos++] & 0xFF) << 24) +
					((buffer[decodePos++] & 0xFF) << 16) +
					((buffer[decodePos++] & 0xFF) << 8) +
					(buffer[decodePos++] & 0xFF);

			// Read paletteSize
			int paletteSize = buffer[decodePos++] << 24 >>> 24;

			decodePos++;

			// Read palette
			short[] palette = new short[paletteSize];
			for (int i = 0; i < paletteSize; i++)
			{
				palette[i] = (short) (((buffer[decodePos++] & 0xFF) << 8) +
						(buffer[decodePos++] & 0xFF));
			}

			// Allocate target image
			short[] array = null;

			// No usable target array?
			if (target == null || target.length != (width * height))
			{
				// The caller's array is reused only when its length already equals width * height.
				array = new short[width * height];
			}
			else
			{
				array = target;
			}

			// Write all pixels
			for (int p = 0; p < array.length; p++)
			{
				// Write decoded pixel
				array[p] = palette[(buffer[decodePos++] << 24 >>> 24)];
			}

			// Bounds required?
			if (bounds != null)
			{
				bounds[0] = width;
				bounds[1] = height;
			}

			return array;
		}
		catch (Exception e)
		{
		}

		// Unable to unpack
		return null;
	}

	/* Decode a quarter image and paint it mirrored into all four quarters of the target */
	public Image decodeMirroredImage(int blockSize, Image target)
	{
		// Decode top left quarter of image
		int width = 64;
		int height = 64;
		// The quarter is assumed to be 64x64, so the target needs at least 128x128.
		short[] pixels = this.decodePixels(blockSize, new int[2], null, true);
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(target.getGraphics());

		// Paint top left (original)
		directGraphics.drawPixels(pixels, false, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

		// Mirror horizontally
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width / 2; x++)
			{
				short temp = pixels[x + y * width];
				pixels[x + y * width] = pixels[width - 1 - x + y * width];
				pixels[width - 1 - x + y * width] = temp;
			}
		}

		// Paint top right
		directGraphics.drawPixels(pixels, false, 0, width, width, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

		// Mirror vertically
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height / 2; y++)
			{
				short temp = pixels[x + y * width];
				pixels[x + y * width] = pixels[x + (height - 1 - y) * width];
				pixels[x + (height - 1 - y) * width] = temp;
			}
		}

		// Paint bottom right
		directGraphics.drawPixels(pixels, false, 0, width, width, height, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

		// Mirror horizontally
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width / 2; x++)
			{
				short temp = pixels[x + y * width];
				pixels[x + y * width] = pixels[width - 1 - x + y * width];
				pixels[width - 1 - x + y * width] = temp;
			}
		}

		// Paint bottom left
		directGraphics.drawPixels(pixels, false, 0, width, 0, height, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

		return target;
	}

	// Color methods
	/* Packs four color components into a 4444 ARGB value */
	public static final int packColor(int alpha, int red, int green, int blue)
	{
		// Each component keeps its low 4 bits for non-negative input. For example, (15, 15, 0, 0)
		// gives 0xFF00.
		return ((alpha % 0x10) << 12) + ((red % 0x10) << 8) + ((green % 0x10) << 4) + (blue % 0x10);
	}

	// Sound methods
	
	/* Loads the game sounds from the secondary data stream */
	public void loadSounds()
	{
		// Read data from data stream
		try
		{
			// Retrieve secondary data stream
			InputStream stream = this.getDataStream(false);

			// Read audio data
			this.sounds = new Sound[7];
			for (int i = 0; i < this.sounds.length; i++)
			{
				// Read data size
				int dataSize = (short) (stream.read() | ((stream.read() & 0xFF) << 8));

				// Read data
				byte[] buffer = new byte[dataSize];
				stream.read(buffer);

				// Initialize sound
				this.sounds[i] = new Sound(buffer, Sound.FORMAT_TONE);
				this.sounds[i].init(buffer, Sound.FORMAT_TONE);
			}
		}
		catch (IOException e)
		{
			// defaults
		}

		/* Set sound level */
		this.applyVolume();
	}

	/* Stops all sounds and applies the current volume level */
	public void applyVolume()
	{
		// Compute volume
		int volume;
		// Levels 0 to 3 map to gains 0, 20, 85 and 255.
		switch (this.volumeLevel)
		{

			// Turn off all sounds
			case 0:

				// Set volume
				volume = 0;
				break;

			// Low volume
			case 1:

				// Set volume
				volume = 20;
				break;

			// High volume
			case 2:

				// Set volume
				volume = 85;
				break;

			// Max volume
			case 3:

				// Set volume
				volume = 255;
				break;

			default:

				// Set default volume
				volume = 255;
				break;
		}

		// Stop all sounds
		stopSounds();

		// Apply level to all sounds
		for (int i = 0; i < this.sounds.length; i++)
		{
			this.sounds[i].setGain(volume);
		}
	}

	/* Plays a sound if sound is enabled */
	public void playSound(int index)
	{
		// Skip if not needed
		if (this.volumeLevel == 0) return;

		// Stop all sounds
		this.stopSounds();

		// Play current sound
		if (this.sounds[index].getState() == Sound.SOUND_STOPPED)
		{
			this.sounds[index].play(1);
		}
	}

	/* Stops any sound that is playing */
	public void stopSounds()
	{
		// Check all sounds
		for (int i = 0; i < this.sounds.length; i++)
		{
			if (this.sounds[i].getState() == Sound.SOUND_PLAYING)
			{
				this.sounds[i].stop();
			}
		}
	}
}
