/*
 * Runs a whole J2ME game on one canvas: a background thread paces repaints by frameDelay, and
 * paint turns key state into per-frame press masks, then calls one routine chosen by screenMode
 * (start-up images, resource loading, title menu, level loading and play, pause and result screen,
 * scripted dialog). Each routine both draws and advances its own state, so one frame is one step
 * of a small state machine. The counters phaseTimer, step, subState and animStep are shared by
 * several screens and set by the methods that enter a screen. Progress lives in cellData, ten
 * bytes per page, and is written through MainMidlet.accessRecord.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * As its own Runnable the canvas drives itself: the constructor starts a thread on run, which only
 * schedules repaints, so all game logic runs inside paint.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	// local parameters
	public static boolean			nokia;
	public static boolean			fullScreen;
	/**
	 * Index of the running dialog script as passed to startScript, set to -1 when the dialog ends;
	 * it is added to stageNumber and pageIndex in the test that refuses a skip on the first dialog
	 * pair.
	 */
	private static int				dialogIndex;

	// resources
	private Font					smallFont;
	private byte					smallFontHeight;
	private Font					largeFont;
	private byte					largeFontHeight;
	/**
	 * Page within the current stage; it picks the map in mapTable, the node row in cellPalettes,
	 * the band set through tableData[0], and the ten-byte slot at pageIndex * 10 in the stage's
	 * cellData record.
	 */
	private static int				pageIndex;
	/**
	 * Used only in load step 9 as the byte offset of the play counter, after which it holds
	 * pageIndex.
	 */
	public static int				cellOffset;
	/**
	 * One byte per stage; its length is the stage count N that fixes record ids, and entry s is
	 * the last page number of stage s, so that stage has frameCounts[s] + 1 pages and a record of
	 * frameCounts[s] * 10 + 10 bytes.
	 */
	private byte[]					frameCounts;
	/**
	 * Per-stage save records, ten bytes per page: 0 to 3 the best score's name letters, 4 and 5
	 * the best score low byte first, 6 a played flag, 7 and 8 a play counter low byte first, and 9
	 * a copy of byte 7 taken when a new best is stored.
	 */
	private static byte[][]			cellData;
	/**
	 * Dialog panel geometry and motion: [0] slide position, [1] speed, [2] acceleration, [3] panel
	 * top, [4] panel height, [5] arc diameter, [6] arc x, [7] arc y and [8] arc start angle,
	 * several rescaled to the screen when drawIntro loads them.
	 */
	private static short[]			slideState;
	/**
	 * Script shown by drawRunning, as byte pairs: a speaker pose row in spriteSheet.sequences,
	 * then an index into levelNames for the text.
	 */
	private static byte[]			levelScript;
	private static byte[][]			levelScripts;
	private static String[]			levelNames;
	/**
	 * Text colour during a speaker's entrance; it gains 0x111111 on the entry frame and on each of
	 * the 14 sliding frames, fifteen times in all, so it runs from 0 to 0xFFFFFF.
	 */
	private int						colorAccum;
	/**
	 * Byte offset of the current pair in levelScript; startScript sets -2 so the first advance
	 * lands on 0, and a skip sets it to the script length.
	 */
	private static int				scriptPos;
	private int						frameIndex;
	private int						posX;
	/**
	 * Set once the speaker reaches its resting x; until then the text fades in and the key that
	 * advances the script has no effect.
	 */
	private boolean					settled;
	/**
	 * Speaker y, 32 pixels above the panel top slideState[3].
	 */
	private int						posY;
	/**
	 * Pose row of the current speaker; a negative value is the bitwise complement of the row and
	 * means the scene behind the panel must be redrawn once, which drawRunning does before
	 * restoring the row.
	 */
	private int						poseIndex;
	private SpriteFrames			spriteSheet;
	private byte[]					poseFrames;
	/**
	 * Top y of the first dialog text line: the panel top plus 4 plus half of the slack left when
	 * the text area is cut into whole font lines.
	 */
	private static int				lineY;
	public static int				screenMode;
	private Graphics				graphics;
	/**
	 * Load step counter: drawLoading loads one resource per value from 0 and runScriptStep one
	 * level step per value from 0 to 11; at -1 drawLoading waits until a menu action raises it
	 * (ACTION_5 and ACTION_6 do).
	 */
	private int						step;
	/**
	 * True while runScriptStep is loading a level; updateGame runs one load step per frame until
	 * step 11 clears it.
	 */
	private boolean					scripted = false;
	/**
	 * Outcome shown by drawMenu: 1 level complete, 0 playing or paused, -1 game over, -2 text
	 * page, -3 end of the last stage; only 0 lets the left soft key pause play.
	 */
	public static int				stageState;
	private int						frameCursor;
	private int						tick;
	/**
	 * Game-end particles, 11 ints each: four trail x values, four trail y values, x speed, y speed
	 * and frame set, so the 99-int array made in drawMenu holds 9. A fresh array is all zeros, so
	 * each particle fails the y bounds test and respawns on its first frame.
	 */
	private int[]					particles;
	private Random					random = new Random();
	/**
	 * Target milliseconds between repaints used by run; drawProgressBar sets it to 0 so loading
	 * frames follow each other without waiting, and the end of loading restores 80.
	 */
	static long						frameDelay = 80;
	/**
	 * Mask of the key currently down; keyPressed replaces it rather than adding to it, so only the
	 * latest key counts.
	 */
	private int						keysDown = 0;
	/**
	 * Keys that went down since the previous frame, computed at the start of paint.
	 */
	public static int				keysPressed = 0;
	/**
	 * keysDown as seen by the current frame; isKeyHeld tests it and the next frame's edge test
	 * compares against it.
	 */
	public static int				keysPrevious = 0;
	/**
	 * Keys released before any frame saw them pressed; paint clears keysDown after such a frame,
	 * so a quick tap still counts for exactly one frame.
	 */
	private int						keysUp = 0;
	/**
	 * True from enterResult on; drawStatusBar then runs the result countdown in place of the clock
	 * icon animation.
	 */
	private static boolean			showingResult;
	/**
	 * True while the level-complete screen takes a name for a new best score.
	 */
	private static boolean			editingName;
	/**
	 * Tells drawRunning to load the next script pair on its next pass.
	 */
	private static boolean			scrolling;
	/**
	 * Set for the length of paint so run does not queue another repaint meanwhile.
	 */
	private volatile boolean		painting = false;
	private boolean					running = true;
	/**
	 * Set while the canvas is hidden; run stops scheduling frames and playSound stays silent.
	 */
	private static volatile boolean	hidden = false;
	private static boolean			soundEnabled;
	public static boolean			hintEnabled;
	static boolean					altKeyMap;
	public static boolean			quitRequested = false;
	/**
	 * True when the current dialog text index is 64; confirming then takes the left soft key and
	 * turns hints on.
	 */
	private boolean					finalEntry = false;
	/**
	 * Makes updateGame start the stage intro script on the first play frame; nothing sets it back
	 * to true.
	 */
	private boolean					introPending = true;
	/**
	 * Resource index counter in drawIntro, then the reveal strip width and entry countdown in
	 * drawLoading.
	 */
	private int						animStep = 2;
	private String[]				menuStrings;
	/**
	 * Y of the title label and progress bar, three quarters down the screen.
	 */
	private int						textY;
	/**
	 * Frame counter whose meaning depends on screenMode: reveal strip width in the intro,
	 * transition countdown on the title, -1 as a full-redraw request in drawMenu, slider and
	 * result stage in the dialog and status bar.
	 */
	private static int				phaseTimer;
	/**
	 * Progress bar width, e.g. a 70-pixel string 14 gives 80, which is raised to the minimum of
	 * 100.
	 */
	private int						buttonWidth;
	private static final int 		skyColor1 = 2137331;
	private static final int 		skyColor2 = 2139891;
	private static final int 		skyColor3 = 2141171;
	private static final int 		skyColor4 = 2143475;
	private static final int 		flashColor = 14000750;
	private static final int 		shadowColor = 2630173;
	private static final int 		borderColor = 3878952;
	/**
	 * Total for the start-up progress bar, 21 * 2 + 14 = 56.
	 */
	private int						loadSteps;
	/**
	 * Title screen state for drawGame: 0 menu, 1 info panel, 2 leaving, 4 confirmation.
	 */
	private byte					subState;
	/**
	 * Frame cursor into characterSprite.sequences[2], counted up while the panel opens and down
	 * while it closes.
	 */
	private byte					animIndex;
	private SpriteFrames			characterSprite;
	/**
	 * Menu label slide position; values 6 to 10 animate and move by scrollDir each frame, so a
	 * forward move runs 6 to 11 and a backward one 10 to 5.
	 */
	private byte					scrollStep;
	/**
	 * Old and new menu labels joined in the order they slide across, each padded to at least three
	 * characters.
	 */
	private String					scrollText;
	private byte					scrollDir;
	private static byte				menuSelection;
	private byte					prevSelection;
	/**
	 * Menu definitions; openMenu picks one row, whose first menuCount bytes are the actions of the
	 * options, followed by the select action used when there is at most one option, then the
	 * soft-right action, negative for none.
	 */
	private static byte[][]			scriptTable;
	private static byte[]			currentScript;
	private static byte				menuCount;
	private static byte				pendingAction;
	/**
	 * Frames before pendingAction runs; set to 3, the action runs on the third frame after the
	 * key, so the screen can show the choice first.
	 */
	private static byte				actionDelay;
	/**
	 * Script index of the stage intro started by updateGame.
	 */
	private static final int		TITLE_INDEX = 27;
	private static final int		LIST_WIDTH = 146;
	/**
	 * Vertical offset of the characterSprite frame drawn by drawSky and of the info panel, moved 8
	 * pixels a frame in the title transitions.
	 */
	private int						panelOffset;
	/**
	 * Y of the hill line in drawSky; the sky bands are sized to reach it.
	 */
	private int						horizonY;
	private int						skylineY;
	private int						cloudX;
	private int						groundY1;
	private int						groundX1;
	private int						groundY2;
	private int						groundX2;
	private int						flyerY;
	private int						flyerX;
	/**
	 * Pixels horizonY moves per title transition frame; startGame makes it negative.
	 */
	private int						slideStep;
	private int						frameA;
	private int						frameB;
	/**
	 * Height of the info panel in 16-pixel rows.
	 */
	private int						barHeight;
	/**
	 * Sky colours in groups of three read from the end, so the last three bytes are red, green and
	 * blue of the top band.
	 */
	private byte[]					gradientColors;
	/**
	 * Rows in the stage list, including the reset row when present.
	 */
	private byte					entryCount;
	private byte					selectedRow;
	private String[]				tipStrings;
	private String					label1;
	private String					label2;
	private String					label3;
	/**
	 * (start, length) pairs from wrapText, made once in drawLoading for label1 and label2.
	 */
	private short[]					label1Layout;
	private short[]					label2Layout;
	private short[]					textLayout;
	/**
	 * Clip height of the text area drawn by drawTextList.
	 */
	private int						textHeight;
	private String					textSource;
	/**
	 * Y of the first drawn text line; smooth scrolling keeps it between top minus the font height
	 * and top.
	 */
	private int						textX;
	private int						textLine;
	private int						linesPerPage;
	private int						itemY;
	private int						itemSpacing;
	/**
	 * Stage list built by openPanel, 8 bytes per entry: stage, the first six bytes of the page
	 * slot (name and best score), then the page number.
	 */
	private byte[]					menuItems;
	private static final int		ACTION_0 = 0;
	private static final int		ACTION_1 = 1;
	private static final int		ACTION_2 = 2;
	private static final int		ACTION_3 = 3;
	private static final int		ACTION_4 = 4;
	private static final int		ACTION_5 = 5;
	private static final int		ACTION_6 = 6;
	private static final int		ACTION_7 = 7;
	private static final int		ACTION_8 = 8;
	private static final int		ACTION_9 = 9;
	private static final int		ACTION_10 = 10;
	private static final int		ACTION_11 = 11;
	private static final int		ACTION_12 = 12;
	private static final int		ACTION_13 = 13;
	private static final int		MAX_ITEMS = 3;
	/**
	 * Sound players by slot: slots 0 and 1 are reloaded with each stage load by runScriptStep,
	 * slots 2 to 13 once by drawLoading.
	 */
	private static Player[]			players = new Player[14];
	private static byte[][]			soundData = new byte[14][];
	/**
	 * Each player reads its own stream over its soundData array; both are kept until loadSounds
	 * reloads the slot.
	 */
	private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[14];
	AnimationController				stage = null;
	private Image					logoImage = null;
	/**
	 * Images loaded at start-up, one array per index: 0 to 3 hold three variants each, 4 to 20
	 * whatever loadImages returns.
	 */
	private Image[][]				tileImages;
	/**
	 * Resource names from /s: [0] record store name, [1] tile images, [2] stage resource prefix,
	 * [3] main resource, [4] sprite definitions, [6] sound content type.
	 */
	private static String[]			assetNames;
	/**
	 * Map tile images of the loaded stage, indexed by the unsigned map byte.
	 */
	private Image[]					blockImages;
	/**
	 * One map per page, a byte per cell in rows of mapCols; load step 1 lowers each value by one,
	 * so a stored 0 becomes -1, which drawBackground skips and blockAtCell reports as 1.
	 */
	private static byte[][]			mapTable;
	private byte[][]				cellPalettes;
	/**
	 * Map of the current page; drawBackground rewrites drawn cells through tileRemap.
	 */
	private static byte[]			mapData;
	/**
	 * Row 0 maps a page to the row holding its colour bands; other rows are band lists for
	 * drawBackground.
	 */
	private byte[][]				tableData;
	private byte[]					colorBands;
	/**
	 * Unit of background band height: the area below the top bar split into BAR_ROWS + 2 parts.
	 */
	private int						bandHeight;
	/**
	 * Per block id, the id written back into the map after that block is drawn, or -1 to keep it;
	 * a cell thus steps through a chain of tiles, one per frame.
	 */
	private byte[]					tileRemap;
	/**
	 * Stage info: [1] and [2] are block-id thresholds for tileAtCell and blockAtCell, and bytes 3
	 * + 2p and 4 + 2p give the columns and rows of page p.
	 */
	private static byte[]			tileInfo;
	private static byte				stageNumber;
	/**
	 * Bit s set means stage s's data is in memory; load step 6 sets it to the single bit of the
	 * stage just loaded, so only that stage can skip steps 1 to 8.
	 */
	private int						loadedStages = 0;
	private String					resourcePrefix;
	private byte[]					buffer1;
	private byte[]					buffer2;
	/**
	 * Map size in pixels, used by blockAtPixel.
	 */
	static int						mapPixelWidth;
	static int						mapPixelHeight;
	private static byte				mapRows;
	private static byte				mapCols;
	public static final byte		BLOCK_SIZE = 16;
	private static final int		BAR_ROWS = 11;
	/**
	 * Energy, clamped to 0..80 and drawn as a bar by drawStatusBar.
	 */
	public static byte				timer;
	/**
	 * Speed of the energy bar marker in 1/256 pixels per frame, its sign choosing the colour;
	 * drawStatusBar clears it each frame, so it has to be set every frame to keep the marker
	 * moving.
	 */
	public static int				bonusPoints;
	private int						scrollX;
	public static int				lives;
	/**
	 * Height of the status bar; background and tiles are clipped below it.
	 */
	static int						topBarHeight = 37;
	/**
	 * Height of each black bar on the pause and result screens, at least 35.
	 */
	private int						bottomBarHeight = 45;
	/**
	 * Collected items, -1 for empty; index 0 is the newest and is drawn rightmost.
	 */
	static byte[]					itemSlots;
	static int						selectedSlot;
	/**
	 * Highest filled slot index, -1 when empty, capped at itemSlots.length - 1 by addItem.
	 */
	private static int				lastSlot;
	private byte					blinkCounter;
	/**
	 * Flying item x in screen pixels with 8 fractional bits; motionY likewise.
	 */
	private static int				motionX;
	private SpriteFrames			digitSprites;
	private static int				motionY;
	private static int				projectileSprite;
	public static int				projectileTicks;
	/**
	 * Per-tick fall acceleration of the flying item, chosen by addItem so it lands on the slot
	 * row.
	 */
	private static int				gravity;
	private static int				velocityX;
	private static int				velocityY;
	/**
	 * Right soft-key label index for the status bar, -1 for none; 20 also keeps sound 1 looping in
	 * play and stops resume from playing sound 0.
	 */
	public static int				lastAction = -1;
	private static int				badgeIndex;
	private static int				badgeFrame;
	private static int				flashTimer;
	/**
	 * Badges collected on this page; awardBadge adds one and the result pays 50 each.
	 */
	private static int				score;
	/**
	 * Frames of play while the clock runs; the result turns it into a time bonus.
	 */
	private static int				streak;
	public static boolean			timerRunning;
	/**
	 * Pause between result rows and also the height of the black cover over the current row: 20
	 * hides the row, zero or less shows it.
	 */
	private static int				countdownPause;
	/**
	 * Result totals: lives times 100, badges times 50 in bonusTime, and the time bonus in
	 * streakScore, summed by drawScoreBar.
	 */
	private static int				bonusPointsLocal;
	private static int				bonusTime;
	private static int				streakScore;
	private static int				animFrame;
	/**
	 * Name being entered, four letters from 0 to 26 where 26 shows as a space; saved in record N +
	 * 1 after the stage records.
	 */
	private static byte[]			nameChars = new byte[4];
	private static int				cursorCol;
	private static boolean			won;
	/**
	 * X shift of the score and badge; -28 keeps them shifted 28 pixels left, 0 shows them in
	 * place, see awardBadge.
	 */
	private static int				shakeX;
	private static final int		SPRITE_22 = 22;
	private static final int		SPRITE_4 = 4;
	private static final int		SPRITE_7 = 7;
	private static final int		SPRITE_18 = 18;
	private static final int		SPRITE_10 = 10;
	private static final int		SPRITE_11 = 11;
	private static final int		SPRITE_12 = 12;
	private static final int		SPRITE_59 = 59;
	private static final int		SPRITE_30 = 30;
	private static final int		SPRITE_20 = 20;
	private static final int		SPRITE_60 = 60;
	private static final int		SPRITE_56 = 56;
	private static final int		SPRITE_70 = 70;
	private static final int		SPRITE_71 = 71;
	private static final int		SPRITE_72 = 72;
	private static final int		SPRITE_73 = 73;



	/**
	 * Sets up fonts, strings and screen metrics, makes the canvas current and starts the frame
	 * thread last, since the first repaint reads everything set here.
	 */
	public GameCanvas()
	{
		nokia = (System.getProperty("microedition.platform")).startsWith("Nokia");
		fullScreen = false;
		// Other platforms get full screen through the MIDP call; fullScreen stays false either
		// way.
		if (!nokia) setFullScreenMode (true);

		smallFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		smallFontHeight = (byte) smallFont.getHeight();
		largeFontHeight = (byte) largeFont.getHeight();
		menuSelection = 1;
		pageIndex = 0;
		screenMode = 0;
		step = -1;
		phaseTimer = 1;
		// Strings from resource /s by index; entries 6 and 7 give the screen size used for all
		// layout in place of the canvas size.
		assetNames = MainMidlet.loadStringArray("/s", 0);
		menuStrings = MainMidlet.loadStringArray("/s", 1);
		tipStrings = MainMidlet.loadStringArray("/s", 2);
		label1 = MainMidlet.loadString("/s", 3);
		label2 = MainMidlet.loadString("/s", 4);
		label3 = MainMidlet.loadString("/s", 5);
		MainMidlet.screenWidth = Integer.parseInt (MainMidlet.loadString("/s", 6));
		MainMidlet.screenHeight = Integer.parseInt (MainMidlet.loadString("/s", 7));
		if ((buttonWidth = largeFont.stringWidth(menuStrings[14]) + 10) < 100) buttonWidth = 100;
		if ((bottomBarHeight = largeFont.getHeight() + 20) < 35) bottomBarHeight = 35;
		MainMidlet.initTables (assetNames[3]);
		Display.getDisplay (MainMidlet.instance).setCurrent (this);
		AnimationController.clipHeight = MainMidlet.screenHeight;
		// For a 208-pixel screen, 208 - 52 = 156.
		textY = MainMidlet.screenHeight - (MainMidlet.screenHeight >> 2);
		// For a 208-pixel screen, (208 - 37) / 13 = 13 pixels per band unit.
		bandHeight = (MainMidlet.screenHeight - topBarHeight) / (BAR_ROWS + 2);
		new Thread (this).start();
	}



	/**
	 * Computes this frame's key edges, runs the routine for screenMode with graphics set, then
	 * settles parked releases; mode 6 or any other unlisted mode draws nothing, and mode 5 ends
	 * the frame loop.
	 */
	protected void paint (Graphics g)
	{
		painting = true;
		// E.g. keysPrevious 0b01 and keysDown 0b11 give keysPressed 0b10, so a held key does not
		// repeat.
		keysPressed = ~keysPrevious & keysDown;
		keysPrevious = keysDown;
		// graphics is valid only inside paint and is cleared again at the end.
		graphics = MainMidlet.graphics = g;
		switch (screenMode)
		{
			case 0:		// intro
			{
				drawIntro();
				break;
			}
			case 1:		// game
			{
				updateGame();
				break;
			}
			case 2:		// title menu
			{
				drawGame();
				break;
			}
			case 3:		// stage state screen
			{
				drawMenu();
				break;
			}
			case 4:		// loading
			{
				drawLoading();
				break;
			}
			case 5:		// exit
			{
				running = false;
				break;
			}
			case 7:		// script dialog
			{
				drawRunning();
				break;
			}
		}
		// A release that came before any frame saw the press was parked in keysUp; now that this
		// frame has used the press, every held key is dropped.
		if (keysUp != 0) keysDown = 0;
		keysUp = 0;
		graphics = MainMidlet.graphics = null;
		painting = false;
	}



	/**
	 * Stops sound, marks the canvas hidden and prepares the current screen to be redrawn on
	 * return.
	 */
	protected void hideNotify()
	{
		stopAllSounds();
		hidden = true;
		switch (screenMode)
		{
			case 1:		// game
			{
				// While a level loads, phaseTimer 0 makes drawProgressBar repaint its whole frame;
				// in play the game pauses.
				if (scripted) phaseTimer = 0;
				else if (stageState == 0) enterGameState();
				break;
			}
			case 4:		//loading
			{
				// Sends drawLoading back through its slide branch, which then sets phaseTimer 0
				// for a full progress bar redraw.
				phaseTimer = -1;
				break;
			}
			case 7:		// script dialog
			{
				// Marks the dialog so drawRunning redraws the scene behind it; the sign check
				// keeps a second hide from undoing the mark.
				if (poseIndex >= 0) poseIndex = ~poseIndex;
				break;
			}
		}
	}



	/**
	 * Only the latest key is held, as keysDown is replaced rather than combined.
	 */
	protected void keyPressed (int keyCode)
	{
		keysDown = MainMidlet.keyMask (keyCode);
	}



	/**
	 * If a frame has already seen the key it is released now; otherwise the release waits in
	 * keysUp so the press still lasts one frame.
	 */
	protected void keyReleased (int keyCode)
	{
		int mask = MainMidlet.keyMask (keyCode);
		if ((keysPrevious & mask) != 0) keysDown &= ~mask;
		else keysUp |= mask;
	}



	/**
	 * Handled like a press; with the key already in keysPrevious a repeat makes no new press edge.
	 */
	protected void keyRepeated (int keyCode)
	{
		keysDown = MainMidlet.keyMask (keyCode);
	}



	/**
	 * Coming back during unpaused play opens the pause screen.
	 */
	protected void showNotify()
	{
		hidden = false;
		if (screenMode == 1 && !scripted && stageState == 0) enterGameState();
	}



     /**
      * Frame pacing: waits out most of the remaining frameDelay, requests a repaint and restarts
      * the clock; when the loop ends, by screenMode 5 or any exception, every player is freed and
      * the MIDlet is destroyed.
      */
     public void run()
	{
		try
		{
			long timestamp = System.currentTimeMillis();
			long elapsed;
			while (running)
			{
				// No sleep here: while painting or hidden the loop polls again at once.
				if (painting || hidden) continue;
				if ((elapsed = System.currentTimeMillis() - timestamp) < frameDelay)
				{
					// Sleeps four fifths of the remaining time, e.g. an 80 ms delay with 30 ms
					// elapsed sleeps 40 ms.
					Thread.sleep ((frameDelay - elapsed) * 4 / 5);
				}
				repaint();
				timestamp = System.currentTimeMillis();
			}
		}
		catch (Exception e) { }
		releasePlayer (-1);
		MainMidlet.instance.destroyApp (true);
	}



	/**
	 * Closes and drops one player slot, or all slots when index is negative; index is then zeroed
	 * and the loop covers 0 to players.length - 1.
	 */
	private void releasePlayer (int index)
	{
		int lastIndex = index < 0 ? players.length : 1 + index;
		if (index < 0) index &= 0;
		for (; index < lastIndex; index++)
		{
			if (players[index] != null)
			{
				players[index].close();
				players[index] = null;
			}
		}
	}



	/**
	 * Starts slot index unless sound is off, the canvas is hidden or any player is started, so a
	 * new sound never cuts into a playing one and is dropped instead. On non-vendor platforms
	 * count is the loop count, -1 looping without end; on the vendor's platform the player is
	 * rewound and count is unused. Media errors are ignored.
	 */
	public static void playSound (int index, int count)
	{
		if (!soundEnabled || hidden) return;
		for (int pos = players.length; --pos >= 0; )
		{
			if (players[pos] != null && players[pos].getState() == Player.STARTED) return;
		}
		stopAllSounds();
		try
		{
			if (players[index] != null)
			{
				if (nokia) players[index].setMediaTime (0L);
				else players[index].setLoopCount (count);
				players[index].start();
			}
		}
		catch (Exception e) { }
	}



	/**
	 * Stops only started players, leaving them prefetched for the next playSound.
	 */
	public static void stopAllSounds()
	{
		try
		{
			for (int pos = players.length; --pos >= 0; )
			{
				if (players[pos] != null && players[pos].getState() == Player.STARTED)
				{
					players[pos].stop();
				}
			}
		}
		catch (Exception e) { }
	}



	/**
	 * Loads slots lower to upper from consecutive blocks of path starting at offset, releasing
	 * each slot's old player and stream first; a missing block leaves the slot empty. Realize and
	 * prefetch happen here so a later start is quick, and the first IO or media error ends the
	 * loop, leaving later slots as they were.
	 */
	private void loadSounds (String path, int offset, int lower, int upper)
	{
		try
		{
			for (int pos = lower; pos <= upper; pos++)
			{
				if (players[pos] != null) releasePlayer (pos);
				soundData[pos] = null;
				if (soundStreams[pos] != null)
				{
					soundStreams[pos].close();
					soundStreams[pos] = null;
				}
				soundData[pos] = MainMidlet.loadBlock (path, offset++);
				if (soundData[pos] != null)
				{
					soundStreams[pos] = new ByteArrayInputStream (soundData[pos]);
					players[pos] = Manager.createPlayer (soundStreams[pos], assetNames[6]);
					players[pos].realize();
					players[pos].prefetch();
				}
			}
		}
		catch (IOException e) { }
		catch (MediaException e) { }
	}



	/**
	 * Reads menu keys for currentScript: back and forward move the selection with wrap-around and
	 * start the label slide, select or soft right choose an action, and actionDelay runs it three
	 * frames later; while an action waits no keys are read.
	 */
	private void handleMenuInput()
	{
		if (actionDelay > 0)
		{
			if (actionDelay-- == 1) runMenuAction (pendingAction);
			return;
		}
		if (menuCount > 1)
		{
			if (isKeyPressed (MainMidlet.KEYS_BACK))
			{
				prevSelection = menuSelection;
				// Wraps from the first option to the last, e.g. 0 becomes 3 with four options.
				if (--menuSelection < 0) menuSelection = (byte) (menuCount - 1);
				scrollStep = 10;
				scrollDir = -1;
				// For a backward move the new label comes first, since the slide runs from step 10
				// down.
				scrollText = menuStrings[menuSelection] + (menuStrings[menuSelection].length() < 3 ? " " : "") + menuStrings[prevSelection] + (menuStrings[prevSelection].length() < 3 ? " " : "");
				playSound (11, 1);
			}
			else if (isKeyPressed (MainMidlet.KEYS_FORWARD))
			{
				prevSelection = menuSelection;
				if (++menuSelection >= menuCount) menuSelection &= 0;
				scrollStep = 6;
				scrollDir = 1;
				scrollText = menuStrings[prevSelection] + (menuStrings[prevSelection].length() < 3 ? " " : "") + menuStrings[menuSelection] + (menuStrings[menuSelection].length() < 3 ? " " : "");
				playSound (11, 1);
			}
			else if (isKeyPressed (MainMidlet.KEYS_SELECT))
			{
				pendingAction = currentScript[menuSelection];
			}
		}
		else if (isKeyPressed (MainMidlet.KEYS_SELECT))
		{
			// With one option or none, select uses the byte after the options.
			pendingAction = currentScript[menuCount];
		}
		// Soft right counts only when the menu's last byte is not negative.
		if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT) && currentScript[menuCount + 1] >= 0)
		{
			pendingAction = currentScript[menuCount + 1];
		}
		if (pendingAction >= 0) actionDelay = 3;
	}



	/**
	 * Applies a menu action. Actions 0 and 4 break out of the switch and start the title leave
	 * transition; all the others return after their own change. On a 208-pixel screen the
	 * transition timer starts at 7 - 13 = -6, six frames.
	 */
	private void runMenuAction (int action)
	{
		pendingAction = -1;
		switch (action)		// button action
		{
			case ACTION_0:			// restart from the first stage
			{
				pageIndex = stageNumber = 0;
				break;
			}
			case ACTION_1:			// toggle sound
			{
				soundEnabled = !soundEnabled;
				return;
			}
			case ACTION_2:
			{
				// Only the stage-state screen opens the text page; elsewhere this falls into the
				// panel action below.
				if (screenMode == 3)
				{
					enterNameEntry();
					return;
				}
			}
			case ACTION_3:
			case ACTION_13:
			{
				openPanel();
				return;
			}
			case ACTION_4:			// close menu
			{
				break;
			}
			case ACTION_5:			// sound off
			case ACTION_6:			// sound on
			{
				// step moves from -1 to 0 here, which lets drawLoading begin loading.
				soundEnabled = action == ACTION_6;
				phaseTimer++;
				step++;
				return;
			}
			case ACTION_7:			// toggle hint
			{
				hintEnabled = !hintEnabled;
				return;
			}
			case ACTION_8:			// exit game
			{
				screenMode = 5;
				return;
			}
			case ACTION_9:
			{
				startGame();
				return;
			}
			case ACTION_10:
			{
				startGame();
				return;
			}
			case ACTION_11:		// resume game
			{
				screenMode = 1;
				// Resuming does not restart sound 0 while lastAction 20 keeps sound 1 looping.
				if (lastAction != 20) playSound (0, 1);
				return;
			}
			case ACTION_12:
			{
				resetGame();
				return;
			}
			default:
			{
				return;
			}
		}
		subState = 2;
		phaseTimer = 7 - (MainMidlet.screenHeight >> 4);
	}



	/**
	 * Runs one level-loading step per call, reading resources named assetNames[2] plus the stage
	 * number at an index equal to the step, and draws the progress bar out of 11. A stage already
	 * in memory jumps from step 0 to step 9; steps 9 to 11 set up the page, clear the items and
	 * save, and step 11 clears scripted.
	 */
	private void runScriptStep()
	{
		drawProgressBar (step, 11);
		switch (step)		// load level
		{
			case 0:			// init
			{
				stage.stopScript();
				if ((loadedStages >> stageNumber & 1) > 0)
				{
					// The return skips the step++ below, so the next call runs step 9.
					step += 9;		// stage data already loaded => skip ahead
					return;
				}
				resourcePrefix = new StringBuffer().append(assetNames[2]).append(stageNumber) .toString();
				mapTable = null;
				mapTable = MainMidlet.loadByteMatrix (resourcePrefix, step);
				break;
			}
			case 1:			// configure tiles
			{
				// Every cell is lowered by one only on a real load, since the skip path jumps over
				// this step.
				for (int row = mapTable.length; --row >= 0; )
				{
					for (int col = mapTable[row].length; --col >= 0; mapTable[row][col]--);
				}
				tileRemap = null;
				tileRemap = MainMidlet.loadByteMatrix (resourcePrefix, step)[0];
				break;
			}
			case 2:
			{
				cellPalettes = null;
				cellPalettes = MainMidlet.loadByteMatrix (resourcePrefix, step);
				break;
			}
			case 3:			// level info
			{
				tileInfo = null;
				tileInfo = MainMidlet.loadByteMatrix(resourcePrefix, step)[0];
				break;
			}
			case 4:			// load objects
			{
				// The record id is frameCounts.length + 2 + stageNumber, the same record
				// saveProgress writes AnimationController.pageDone to.
				stage.setData (MainMidlet.loadByteMatrix (resourcePrefix, step), stageNumber + frameCounts.length + 2, assetNames[0]);
				break;
			}
			case 5:
			{
				tableData = null;
				tableData = MainMidlet.loadByteMatrix (resourcePrefix, step);
				break;
			}
			case 6:			// load sprites
			{
				if (blockImages != null)
				{
					for (int pos = blockImages.length; --pos >= 0; )
					{
						blockImages[pos] = null;
					}
					blockImages = null;
				}
				blockImages = MainMidlet.loadImages (resourcePrefix, step, 0);
				loadedStages = 1 << stageNumber;
				break;
			}
			case 7:			// load sound
			{
				loadSounds (resourcePrefix, step, 0, 0);
				break;
			}
			case 8:			// load second sound
			{
				loadSounds (resourcePrefix, step, 1, 1);
				MainMidlet.loadImages ("", -1, 0);
				break;
			}
			case 9:			// select map page
			{
				// E.g. pageIndex 1 takes map 1, node row 1 and band row tableData[0][1].
				loadMap (pageIndex);
				stage.loadNodes (cellPalettes[pageIndex]);
				colorBands = tableData[tableData[0][pageIndex]];
				cellOffset = 10 * pageIndex + 7;
				// Bytes 7 and 8 of the page slot count plays low byte first: when byte 7 wraps
				// from -1 to 0, byte 8 is raised.
				byte[] row = cellData[stageNumber];
				// two byte play counter
				if (++row[cellOffset] == 0) row[++cellOffset]++;
				cellOffset = pageIndex;
				break;
			}
			case 10:		// clear collected items
			{
				itemSlots = new byte[] {-1, -1, -1};
				lastSlot = selectedSlot = -1;
				break;
			}
			case 11:		// finish loading
			{
				scripted = false;
				frameDelay = 80;
				// Writes the stage record with the new play count, plus the name record.
				saveProgress (stageNumber + 1);
				break;
			}
			default:
			{
				break;
			}
		}
		step++;
	}



	/**
	 * Shows the start-up images, then loads shared data. Each image is revealed through strips 11
	 * pixels apart whose width phaseTimer grows by 2 a frame up to 11; phaseTimer then jumps to
	 * -11 and counts up through frames that draw nothing. Images come from indexes 2, 3 and 4 of
	 * assetNames[3]; at phaseTimer -1 with animStep past 4, indexes 5 to 11 load in order, the
	 * save records are read and the loading screen starts.
	 */
	private void drawIntro()
	{
		for (int x = 5; x < MainMidlet.screenWidth + 11; x += 11)
		{
			if (phaseTimer <= 0) break;
			if (logoImage == null) logoImage = MainMidlet.loadImages (assetNames[3],  animStep++,  0)[0];
			// A strip of width phaseTimer centred on x; e.g. phaseTimer 5 at x 16 shows columns 14
			// to 18.
			graphics.setClip (x - (phaseTimer / 2), 0, phaseTimer, MainMidlet.screenHeight);
			graphics.drawImage (logoImage, MainMidlet.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if ((phaseTimer += 2) > 11)
		{
			phaseTimer = -11;
			logoImage = null;
		}
		else if (phaseTimer == -1 && animStep > 4)
		{
			String assetPath = assetNames[3];
			logoImage = MainMidlet.loadImages (assetPath, animStep++, 0)[0];
			frameCounts = MainMidlet.loadByteMatrix (assetPath, animStep++)[0];
			slideState = MainMidlet.loadShortMatrix (assetPath, animStep++)[0];
			// The slide starts at half width; height [4] and diameter [5] are stored per 256
			// pixels of width, e.g. 100 becomes 68 on a 176-pixel screen.
			slideState[0] += MainMidlet.screenWidth >> 1;
			slideState[4] = (short) (slideState[4] * MainMidlet.screenWidth >> 8);
			slideState[5] = (short) (slideState[5] * MainMidlet.screenWidth >> 8);
			// Centres the arcs and puts the panel at the bottom, above one small font line and 3
			// pixels.
			slideState[6] += (MainMidlet.screenWidth - slideState[5]) >> 1;
			lineY = slideState[3] = (short) (MainMidlet.screenHeight - slideState[4] - smallFontHeight - 3);
			// E.g. [4] 68 with a 14-pixel font leaves (60 % 14) / 2 = 2 spare pixels, so lineY is
			// the panel top plus 6.
			lineY += 4 + (((slideState[4] - 8) % smallFontHeight) >> 1);
			slideState[7] += slideState[3] - ((slideState[5] - slideState[4]) >> 1);
			posY = slideState[3] - 32;
			scriptTable = MainMidlet.loadByteMatrix (assetPath, animStep++);
			AnimationController.offsetTable = MainMidlet.loadByteMatrix (assetPath, animStep++)[0];
			gradientColors = MainMidlet.loadByteMatrix (assetPath, animStep++)[0];
			characterSprite = new SpriteFrames (assetPath, animStep);
			characterSprite.setImage (logoImage);
			// Stage s gets frameCounts[s] + 1 ten-byte page slots, filled from record s + 1.
			cellData = new byte[frameCounts.length][];
			String dataPath = assetNames[0];
			animStep = 0;
			for (; animStep < frameCounts.length; animStep++)
			{
				cellData[animStep] = new byte[frameCounts[animStep] * 10 + 10];
				MainMidlet.accessRecord (dataPath, animStep + 1, cellData[animStep], true);
			}
			// Record ids: 1 to N hold the stage records, N + 1 holds the last entered name, and N
			// + 2 + stage holds AnimationController.pageDone.
			MainMidlet.accessRecord (dataPath, animStep + 1, nameChars, true);
			// Opens menu 3 and starts the loading screen reveal; loading itself waits until step
			// is raised from -1.
			screenMode = 4;		// loading
			openMenu (3);
			animStep = 1;
			horizonY = MainMidlet.screenHeight;
		}
	}



	/**
	 * Start-up loading screen: while phaseTimer is negative it plays a strip reveal, moves the sky
	 * sprite in and waits at menu 3; once step is 0 or more it loads one resource per frame with a
	 * progress bar out of loadSteps. Steps 0 and 1 load scripts and dialog texts, 2 to 13 sound
	 * slots 2 to 13, 14 to 34 tile images, 35 to 56 sprites, and step 57 builds derived sprites
	 * and text layouts and opens the title.
	 */
	private void drawLoading()
	{
		int total = 21;
		if (phaseTimer < 0)		// slide loading screen
		{
			graphics.setColor (skyColor1);
			for (int x = 5; x < MainMidlet.screenWidth + 11 && animStep > 0; x += 11)
			{
				graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
				graphics.clipRect (x - (animStep / 2), 0, animStep, MainMidlet.screenHeight);
				graphics.fillRect (x - (animStep / 2), 0, animStep, MainMidlet.screenHeight);
			}
			if (animStep == 1)
			{
				loadSteps = (total << 1) + 14;
				// sprites has room for 32: 22 from definitions, 8 derived and 2 added at the last
				// step.
				tileImages = new Image[total][];
				stage = new AnimationController();
				AnimationController.sprites = new SpriteFrames[total + 11];
			}
			if (animStep == 0)
			{
				handleMenuInput();
			}
			else if (animStep < 0)
			{
				drawSky();
				// animStep counts up from -(screenHeight / 16) - 1, e.g. -14 on a 208-pixel
				// screen, moving panelOffset 8 pixels a frame; on reaching 0 the prompt is drawn
				// once.
				if (++animStep == 0)
				{
					drawLabels (15, 19);
					graphics.setFont (largeFont);
					drawStringShadowed (new StringBuffer(menuStrings[3]).append("?").toString(), -1, textY, 0xc7f7fb, 0x0b9ff6, 0);
				}
				else panelOffset += 8;
			}
			else if ((animStep += 2) > 11)
			{
				animStep = -(MainMidlet.screenHeight >> 4) - 1;
				panelOffset = 0;
			}
			// phaseTimer 0 makes the progress bar draw its whole frame on the first loading frame.
			if (step < 0) return;
			phaseTimer = 0;
		}
		drawProgressBar (step, loadSteps);
		int index = step - 14;
		if (index < -13)
		{
			levelScripts = MainMidlet.loadByteMatrix (assetNames[3], 16 + step);
		}
		else if (index < -12)
		{
			levelNames = MainMidlet.loadStringArray (assetNames[3], 16 + step);
		}
		else if (index < 0)
		{
			loadSounds (assetNames[3], 16 + step, step, step);
		}
		else if (index <= 3)
		{
			tileImages[index] = new Image[3];
			for (int inx = 0; inx < 3; inx++)
			{
				tileImages[index][inx] = MainMidlet.loadImages (assetNames[1], index, inx)[0];
			}
		}
		else if (index < total)
		{
			tileImages[index] = MainMidlet.loadImages (assetNames[1], index, 0);
		}
		else if (index < (total << 1) + 1)
		{
			int sprite = index - tileImages.length;
			AnimationController.sprites[sprite] = new SpriteFrames (assetNames[4], sprite * 5);
			// Sprites 0 to 20 take the first image of the tile set with the same index; sprite 21
			// has no set of its own and takes set 5.
			AnimationController.sprites[sprite].setImage (tileImages[index < total + total ? sprite : 5][0]);
		}
		else if (index == (total << 1) + 1)
		{
			int pos;
			// Sprites 22 to 29 copy sprites 0 to 3, two each, with the second and third image
			// variants, falling back to the first variant when one is missing.
			for (pos = total + 1; pos < total + 9; pos++)
			{
				int source = pos - total - 1;
				AnimationController.sprites[pos] = new SpriteFrames (AnimationController.sprites[source / 2]);
				AnimationController.sprites[pos].setImage (tileImages[source / 2][(tileImages[source / 2][1 + (source % 2)] == null ? 0 : 1 + (source % 2))]);
			}
			// Definitions at 22 * 5 and 23 * 5 become sprites 30 and 31, both on tile set 16.
			AnimationController.sprites[pos] = new SpriteFrames (assetNames[4], (index - total) * 5);
			AnimationController.sprites[pos++].setImage (tileImages[16][0]);

			AnimationController.sprites[pos] = new SpriteFrames (assetNames[4], (index - total + 1) * 5);
			AnimationController.sprites[pos].setImage (tileImages[16][0]);
			digitSprites = AnimationController.sprites[31];
			spriteSheet = AnimationController.sprites[14];
			label1Layout = wrapText (label1, 146, smallFont);
			label2Layout = wrapText (label2, 146, smallFont);

			startGame();
			frameDelay = 80;
		}
		step++;
	}



	/**
	 * Draws the title screen over drawSky and runs its sub-state: scrolling landscape with the
	 * main menu, the info panel, the leave transition and the confirmation prompt.
	 */
	private void drawGame()
	{
		int halfWidth = MainMidlet.screenWidth >> 1;
		drawSky();
		switch (subState)
		{
			case 0:			// title menu over scrolling landscape
			{
				if (skylineY < 0) skylineY += 2;
				cloudX -= 13;
				groundX1 -= 9;
				groundX2 -= 6;
				// Each layer is drawn twice, one wrap period apart, so the wrap jump is hidden.
				if (cloudX < -150) cloudX += MainMidlet.screenWidth;
				if (groundX1 < -64) groundX1 += halfWidth + 64;
				if (groundX2 < -43) groundX2 += halfWidth + 43;
				characterSprite.drawFrame (groundX2, groundY2, 2, false);
				characterSprite.drawFrame (groundX2 + halfWidth + 43, groundY2, 2, false);
				characterSprite.drawFrame (halfWidth, horizonY - 16, 5, false);
				characterSprite.drawFrame (groundX1, groundY1, 3, false);
				characterSprite.drawFrame (groundX1 + halfWidth + 64, groundY1, 3, false);
				characterSprite.drawFrame (cloudX, skylineY, 4, false);
				characterSprite.drawFrame (cloudX + MainMidlet.screenWidth, skylineY, 4, false);
				// Entry transition: phaseTimer counts up to 0 while the hills move by slideStep,
				// e.g. six frames of -17 take horizonY from 208 to 106 on a 208-pixel screen.
				if (phaseTimer < 0)
				{
					panelOffset -= 8;
					horizonY += slideStep;
					phaseTimer++;
					return;
				}
				flyerX -= 9;
				flyerY += 6;
				if (flyerX < 0)
				{
					// With halfWidth 88 the remainder runs from -77 to 77, so x falls between 11
					// and 165.
					flyerX = (random.nextInt() % (halfWidth - 10)) + halfWidth;
					flyerY = 0;
				}
				characterSprite.drawFrame (halfWidth, horizonY - 16, characterSprite.sequences[0][frameA++], false);
				characterSprite.drawFrame (halfWidth, textY + (largeFontHeight >> 1), characterSprite.sequences[1][frameB++], false);
				characterSprite.drawFrame (flyerX, flyerY, 9, false);
				if (frameA >= characterSprite.sequences[0].length) frameA = 0;
				if (frameB >= characterSprite.sequences[1].length) frameB = 0;
				String label = menuStrings[menuSelection];
				graphics.setFont (largeFont);
				graphics.setClip (halfWidth - 40, textY, 80, largeFontHeight);
				// During a label slide no keys are read and two slices of scrollText move one
				// character a frame, each anchored at the clip's left edge, its centre or its
				// right edge depending on the step.
				if (scrollStep > 5 && scrollStep < 11)
				{
					int pos = scrollStep - 6;
					drawStringShadowed (scrollText.substring (pos++ - (scrollStep == 10 ? 1 : 0), pos), scrollStep > 8 ? -1 : halfWidth - 40, textY, 0xc7f7fb, 0x0b9ff6, 0);
					drawStringShadowed (scrollText.substring (pos++, pos + (scrollStep == 6 ? 1 : 0)), scrollStep < 8 ? -1 : halfWidth + 40, textY, 0xc7f7fb, 0x0b9ff6, 24);
					scrollStep += scrollDir;
					break;
				}
				if (menuSelection == 3) label += soundLabel();
				drawStringShadowed (label, -1, textY, 0xc7f7fb, 0x0b9ff6, 0);
				handleMenuInput();
				break;
			}
			case 1:			// info panel
			{
				cloudX -= 13;
				if (cloudX < -133) cloudX += MainMidlet.screenWidth;
				characterSprite.drawFrame (cloudX, skylineY, 4, false);
				if (cloudX < 0) characterSprite.drawFrame (cloudX + MainMidlet.screenWidth, skylineY, 4, false);
				characterSprite.drawFrame (halfWidth, horizonY - 16, 5, false);
				int yPos = panelOffset;
				if (phaseTimer < 0 && animIndex < characterSprite.sequences[2].length)
				{
					characterSprite.drawFrame (halfWidth, yPos, characterSprite.sequences[2][animIndex++], false);
					return;
				}
				if (phaseTimer == 1)
				{
					characterSprite.drawFrame (halfWidth, yPos, characterSprite.sequences[2][--animIndex], false);
					if (animIndex == 0)
					{
						phaseTimer &= 0;
						subState &= 0;
					}
					return;
				}
				if (barHeight > 0)
				{
					graphics.setColor (flashColor);
					graphics.setClip (halfWidth - 75, yPos + 7, 150, barHeight << 4);
					graphics.fillRect (halfWidth - 75, yPos, 150, barHeight << 4);
					characterSprite.drawFrame (halfWidth, yPos, 10, false);
					yPos += 16;
					for (int pos = 0; ++pos < barHeight - 1; )
					{
						characterSprite.drawFrame (halfWidth, yPos, 11, false);
						yPos += 16;
					}
					characterSprite.drawFrame (halfWidth, yPos, 12, false);
				}
				if (phaseTimer < 0)
				{
					phaseTimer++;
					barHeight++;
					return;
				}
				if (phaseTimer > 0)
				{
					phaseTimer--;
					barHeight--;
					return;
				}
				// Left label 11 for text pages and 10 when the list has entries; right label is
				// 19.
				drawLabels (menuSelection > 1 ? 11 : entryCount > 0 ? 10 : -1, 19);
				int xPos = (MainMidlet.screenWidth - 146) >> 1;
				switch (menuSelection)
				{
					case 1:			// stage selection
					{
						if (entryCount == 0)
						{
							characterSprite.drawFrame (halfWidth, itemY + 20, 70, false);
							break;
						}
						int pos = itemY;
						int inx = 0;
						// Keeps the selection in the three visible rows: with five entries, row 2
						// selected shows rows 1 to 3, and row 4, the last, shows rows 2 to 4.
						if (selectedRow > 1)
						{
							inx = selectedRow - (entryCount - 1 > selectedRow ? 1 : 2);
						}
						for (int idx = 0; idx++ < MAX_ITEMS && inx < entryCount; inx++)
						{
							drawMenuItem (inx, xPos, pos);
							pos += itemSpacing;
						}
						drawBar ((MainMidlet.screenWidth - xPos), itemY - 3, itemSpacing * Math.min(entryCount, MAX_ITEMS), selectedRow, entryCount, 1);
						if (isKeyPressed (MainMidlet.KEYS_BACK))
						{
							if (--selectedRow < 0) selectedRow = (byte) (entryCount - 1);
							playSound (11, 1);
						}
						else if (isKeyPressed (MainMidlet.KEYS_FORWARD))
						{
							if (++selectedRow >= entryCount) selectedRow &= 0;
							playSound (11, 1);
						}
						else if (isKeyPressed (MainMidlet.KEYS_SELECT))
						{
							// last row clears all saved progress
							if (selectedRow == 18)
							{
								// Every stage record is zeroed and saved, dropping all names,
								// scores and played flags; the list then shows as empty.
								entryCount &= 0;
								menuItems = null;
								for (int stageIdx = cellData.length; --stageIdx >= 0; )
								{
									for (int cell = cellData[stageIdx].length; --cell >= 0; cellData[stageIdx][cell] &= 0);
									saveProgress (1 + stageIdx);
								}
								break;
							}
							// Entry r's stage is at byte 8r and its page at 8r + 7; menuSelection
							// 0 makes the leave transition call resetGame, which loads that page.
							int stgOffset = selectedRow << 3;
							stageNumber = menuItems[stgOffset];
							pageIndex = menuItems[7 + stgOffset];
							menuItems = null;
							subState = 2;
							phaseTimer = 7 - (MainMidlet.screenHeight >> 4);
							menuSelection &= 0;
						}
						break;
					}
					case 2:			// text pages
					case 4:
					{
						drawTextList (panelOffset + 9, 0x5100ff, -1);
						drawBar (1 + ((MainMidlet.screenWidth + 146) >> 1), panelOffset + 9, textHeight - 6, textLine, (textLayout.length >> 1), linesPerPage);
						break;
					}
				}
				graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
				graphics.setFont (largeFont);
				if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT))
				{
					// Closing: the bar shrinks a row per frame until phaseTimer is 1, then the
					// opening animation plays backwards and the menu returns.
					phaseTimer = (MainMidlet.screenHeight - panelOffset - largeFontHeight - 48) >> 4;
					menuItems = null;
				}
				break;
			}
			case 2:			// leaving the title screen
			{
				cloudX -= 13;
				if (cloudX < -150) cloudX += MainMidlet.screenWidth;
				characterSprite.drawFrame (cloudX, skylineY, 4, false);
				characterSprite.drawFrame (halfWidth, horizonY - 16, 5, false);
				if (phaseTimer < 0)
				{
					// slideStep is negative, so the hills move back down while panelOffset grows 8
					// and the clouds rise 5 a frame.
					panelOffset += 8;
					horizonY -= slideStep;
					phaseTimer++;
					skylineY -= 5;
					break;
				}
				// Once the transition ends, selection 0 loads the chosen stage and page and
				// selection 5 opens the confirmation menu.
				switch (menuSelection)
				{
					case 0:
					{
						resetGame();
						return;
					}
					case 5:
					{
						openMenu (2);
						subState = 4;
						return;
					}
					default:
					{
						return;
					}
				}
			}
			case 4:			// confirmation screen
			{
				drawLabels (6, 7);
				graphics.setFont (largeFont);
				drawStringShadowed (menuStrings[21], -1, textY, 0, 0xffffff, 0);
				handleMenuInput();
				break;
			}
		}
	}



	/**
	 * Pause and result screen for stageState. When phaseTimer was -1 the whole screen is rebuilt
	 * once (frozen scene, hatching or particles, black bars, labels) and phaseTimer ends at 1;
	 * later frames only draw the changing parts while it counts up, so setting it to -1 asks for a
	 * rebuild.
	 */
	private void drawMenu()
	{
		if (++phaseTimer == 0)
		{
			drawBackground (AnimationController.posX, AnimationController.posY);
			if (stageState > -1) stage.render();
			graphics.setColor (0);
			graphics.setClip (0, bottomBarHeight, MainMidlet.screenWidth, MainMidlet.screenHeight - (bottomBarHeight << 1));
			if (stageState > -3)
			{
				saveProgress (-stageNumber);
				for (int pos = 4 - MainMidlet.screenHeight; pos < MainMidlet.screenWidth; pos += 3)
				{
					graphics.drawLine (pos, 0, pos + MainMidlet.screenHeight, MainMidlet.screenHeight);
				}
			}
			else
			{
				// Game end loops sound 4 and draws node 2 with screenMode reading 1 for that call,
				// then moves the particles.
				playSound (4, -1);
				screenMode = 1;
				AnimationController.nodes[2].draw (AnimationController.posX, AnimationController.posY);
				screenMode = 3;
				updateParticles();
			}
			graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
			graphics.fillRect (0, 0, MainMidlet.screenWidth, bottomBarHeight);
			graphics.fillRect (0, MainMidlet.screenHeight - bottomBarHeight, MainMidlet.screenWidth, bottomBarHeight);
			drawDivider (0, MainMidlet.screenWidth, bottomBarHeight, MainMidlet.screenHeight - bottomBarHeight);
			graphics.setFont (largeFont);
			switch (stageState)
			{
				case -3:		// game end
				{
					drawLabels (11, 26);
					break;
				}
				case -2:
				{
					drawLabels (11, 19);
					break;
				}
				case -1:		// game over
				{
					drawStringShadowed (menuStrings[12], -1, (MainMidlet.screenHeight + largeFontHeight) >> 1, 0xc7f7fb, 0x0b9ff6, 0);
					drawLabels (26, 13);
					break;
				}
				case 0:		// paused
				{
					drawLabels (10, 18);
					break;
				}
				case 1:		// level complete
				{
					drawScoreBar();
					if (!editingName) drawLabels (27, 18);
					break;
				}
			}
			// phaseTimer is 1 in the switch below only on rebuild frames.
			phaseTimer++;
		}
		switch (stageState)
		{
			case -3:			// game end
			{
				graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
				graphics.setFont (largeFont);
				drawStringShadowed (menuStrings[35], -1, bottomBarHeight - largeFontHeight - 3, 0xc7f7fb, 0x0b9ff6, 0);
				drawTextList (MainMidlet.screenHeight - bottomBarHeight + 3, borderColor, 0xc7f7fb);
				if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT))
				{
					startGame();
					particles = null;
					textLayout = null;
					stopAllSounds();
				}
				else
				{
					// Holding phaseTimer at -1 rebuilds the screen every frame, which is what
					// moves the particles.
					phaseTimer = -1;
				}
				break;
			}
			case -2:
			{
				int pos = (MainMidlet.screenWidth - 125) >> 1;
				int yLimit = MainMidlet.screenHeight - bottomBarHeight;
				int clipY = bottomBarHeight + 1;
				int clipHeight = yLimit - clipY;
				// Centres the page of text between the black bars.
				int yPos = bottomBarHeight + 1 + ((clipHeight - (linesPerPage * smallFontHeight)) >> 1);
				graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
				graphics.setFont (largeFont);
				drawStringShadowed (menuStrings[23], -1, bottomBarHeight - largeFontHeight - 3, 0xc7f7fb, 0x0b9ff6, 0);
				graphics.setFont (smallFont);
				graphics.setColor (0);
				graphics.fillRect (0, clipY + 1, MainMidlet.screenWidth, clipHeight - 2);
				drawTextList (yPos, borderColor, 0xc7f7fb);
				drawBar ((MainMidlet.screenWidth + 146) >> 1, yPos, textHeight, textLine, (textLayout.length >> 1), linesPerPage);
				if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT))
				{
					stageState = 0;
					phaseTimer = -1;
				}
				break;
			}
			case -1:			// game over
			{
				if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT))
				{
					resetGame();
					quitRequested = true;
				}
				else if (isKeyPressed (MainMidlet.MASK_SOFT_LEFT))
				{
					startGame();
				}
				break;
			}
			case 0:			// paused
			{
				if (phaseTimer == 1) drawOptions (-1, bottomBarHeight + 2);
				// A move key, or a chosen action about to run this frame, triggers a rebuild so
				// the highlight follows.
				if (isKeyPressed (MainMidlet.KEYS_MOVE) || actionDelay == 1)
				{
					phaseTimer = -1;
				}
				handleMenuInput();
				break;
			}
			case 1:			// level complete
			{
				if (editingName)
				{
					if (phaseTimer == 1)
					{
						stopAllSounds();
						playSound (5, 1);
					}
					if ((MainMidlet.KEYS_LEFT & keysPressed) > 0)
					{
						// The cursor stops at columns 0 and 3 rather than wrapping.
						if (--cursorCol < 0) cursorCol++;
					}
					else if ((MainMidlet.KEYS_RIGHT & keysPressed) > 0)
					{
						if (++cursorCol >= nameChars.length) cursorCol--;
					}
					else if ((MainMidlet.KEYS_UP & keysPressed) > 0)
					{
						// Letters cycle through 0 to 26 in both directions, 26 being the blank.
						if (--nameChars[cursorCol] < 0) nameChars[cursorCol] = 26;
					}
					else if ((MainMidlet.KEYS_DOWN & keysPressed) > 0 && ++nameChars[cursorCol] > 26)
					{
						nameChars[cursorCol] = 0;
					}
					int lineY = MainMidlet.screenHeight - bottomBarHeight + largeFontHeight;
					// The row flashes on odd frames before frame 15, and confirming is refused on
					// a flash frame.
					boolean outline = phaseTimer < 15 && (phaseTimer & 1) > 0;
					graphics.setClip (0, lineY, MainMidlet.screenWidth, 13);
					graphics.setColor (outline ? 0xffffff : 0);
					graphics.fillRect (0, lineY, MainMidlet.screenWidth, 13);
					characterSprite.drawFrame (0, lineY, 72, false);
					drawText ((MainMidlet.screenWidth / 2) - 8, lineY, readLetters (nameChars, 0), characterSprite, 35, 12, 0);
					if ((phaseTimer >> 1 & 1) > 0)
					{
						graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
						graphics.setColor (0xffff00);
						int posX = MainMidlet.screenWidth / 2 - 8 + (cursorCol * 12);
						graphics.drawLine (posX, lineY + 12, posX + 9, lineY + 12);
					}
					drawLabels(-1, 31);
					if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT) && !outline)
					{
						// The four letters go into bytes 0 to 3 of the page slot, beside the best
						// score stored by drawScoreBar.
						System.arraycopy (nameChars, 0, cellData[stageNumber], pageIndex * 10, 4);
						saveProgress(stageNumber + 1);
						editingName = false;
						phaseTimer = -1;
					}
				}
				else if (isKeyPressed (MainMidlet.MASK_SOFT_LEFT | MainMidlet.MASK_SOFT_RIGHT))
				{
					// advanceCell moves to the next page first and returns true only after the
					// last page of the last stage, which opens the game-end screen; otherwise
					// resetGame loads the new page for soft right or reloads the same page for
					// soft left.
					if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT) && advanceCell())
					{
						textX = MainMidlet.screenHeight - bottomBarHeight + 4;
						textLine &= 0;
						textHeight = smallFontHeight << 1;
						linesPerPage = 2;
						textSource = label3;
						textLayout = wrapText (label3, 146, smallFont);
						stageState = -3;
						phaseTimer = -1;
						particles = new int[33 * 3];
						break;
					}
					resetGame();
				}
				break;
			}
		}
	}



	/**
	 * Play frame: while scripted it runs one load step; afterwards it handles the soft and pound
	 * keys, updates and draws the stage and status bar, and starts the stage intro script on the
	 * first frame.
	 */
	private void updateGame()
	{
		if (scripted)		// level still loading
		{
			runScriptStep();
			// Sound 0 starts on the frame loading completes.
			if (!scripted) playSound (0, 1);
			return;
		}
		// Called every frame; playSound returns while anything plays, so the loop restarts only
		// once it has stopped.
		if (lastAction == 20) playSound (1, -1);
		// Soft right turns the actor; pound moves the slot highlight down, wrapping to the highest
		// filled slot.
		if (isKeyPressed (MainMidlet.MASK_SOFT_RIGHT))
		{
			stage.toggleFacing();
		}
		else if ((keysPressed & MainMidlet.MASK_POUND) > 0 && --selectedSlot < 0) selectedSlot = lastSlot;
		// Pausing replaces this frame's update and drawing.
		if (stageState == 0 && isKeyPressed (MainMidlet.MASK_SOFT_LEFT)) enterGameState();
		else
		{
			stage.update();
			drawBackground (AnimationController.posX, AnimationController.posY);
			stage.render();
			drawStatusBar();
			if (introPending)		// show the stage script once
			{
				introPending = false;
				// Stage 0 page 0 gets no intro.
				if (stageNumber > 0 || pageIndex > 0) startScript (TITLE_INDEX);
			}
		}
	}



	/**
	 * Dialog over the frozen scene. The panel first slides in through updateSlider while
	 * phaseTimer is -1 or more; once it settles at -20 each levelScript pair loads in turn, the
	 * speaker slides in while the text fades in, and the confirm key advances once the last text
	 * page is shown. After the last pair phaseTimer -1 slides the panel back, and the next frame
	 * with phaseTimer below 0 returns to play.
	 */
	private void drawRunning()
	{
		if (phaseTimer >= -1 || poseIndex < 0)
		{
			drawBackground (AnimationController.posX, AnimationController.posY);
			stage.render();
			drawStatusBar();
			updateSlider();
			if (poseIndex < 0) poseIndex = ~poseIndex;
			if (phaseTimer >= -1) return;
		}
		if (scriptPos >= levelScript.length && phaseTimer < 0)
		{
			screenMode = 1;		// game mode
			dialogIndex = -1;
			finalEntry = false;
			return;
		}
		int width = MainMidlet.screenWidth;
		if (scrolling)		// next script entry
		{
			if ((scriptPos += 2) >= levelScript.length)
			{
				phaseTimer = -1;
				return;
			}
			textX = lineY;
			textLine &= 0;
			// E.g. [4] 68 and a 14-pixel font give 60 pixels, textHeight 56 and 4 lines; a
			// two-line text is then moved down 14 pixels to centre it.
			linesPerPage = slideState[4] - 8;
			textHeight = linesPerPage - (linesPerPage % smallFontHeight);
			linesPerPage /= smallFontHeight;
			byte inx = levelScript[scriptPos + 1];
			textSource = levelNames[inx];
			finalEntry = inx == 64;
			textLayout = null;
			textLayout = wrapText (textSource, width - 40, smallFont);
			int yOffset = textLayout.length >> 1;
			if (linesPerPage > yOffset) textX += (linesPerPage - yOffset) * smallFontHeight >> 1;
			// Previous pose, lowered by one below 6 to undo the step from an even pose to the next
			// odd one; a matching pose keeps the speaker in place.
			int inPos = scriptPos > 0 ? poseIndex - (poseIndex < 6 ? 1 : 0) : -1;
			poseIndex = levelScript[scriptPos];
			poseFrames = spriteSheet.sequences[poseIndex];
			if (inPos == poseIndex)
			{
				posX = poseIndex < 2 ? 3 : width - 30;
			}
			else
			{
				settled = false;
				colorAccum &= 0;
				// Poses 0 and 1 enter from the left at -25 and rest at 3, others from the right at
				// width - 2 and rest at width - 30, 14 frames of 2 pixels either way.
				posX = poseIndex < 2 ? -25 : width - 2;
			}
			// Complemented so the next frame first redraws the scene behind the panel.
			poseIndex = ~poseIndex;
			frameIndex = 0;
			scrolling = false;
		}
		if (settled && textLine >= (textLayout.length >> 1) - linesPerPage && isKeyPressed (finalEntry ? MainMidlet.MASK_SOFT_LEFT : MainMidlet.KEYS_SELECT))
		{
			if (finalEntry) hintEnabled = true;
			scrolling = true;
		}
		else
		{
			if (poseIndex >= 0)
			{
				// Frame 16 is drawn under every pose frame.
				spriteSheet.drawFrame (posX, posY, 16, false);
				spriteSheet.drawFrame (posX, posY, poseFrames[frameIndex], false);
				if (poseIndex < 2)
				{
					if (posX < 3) posX += 2;
					else if (!settled) settled = true;
				}
				else if (posX > width - 30) posX -= 2;
				else if (!settled) settled = true;
				if (settled && ++frameIndex >= poseFrames.length)
				{
					// Poses 0, 2 and 4 switch to the following odd pose after one full cycle.
					if (poseIndex < 6 && (poseIndex & 1) == 0)
					{
						poseIndex++;
						poseFrames = spriteSheet.sequences[poseIndex];
					}
					frameIndex &= 0;
				}
			}
			if (!settled)		// fade the text in while the speaker moves
			{
				colorAccum += 0x111111;
				playSound (6, 1);
			}
			graphics.setColor (0);
			graphics.setClip (0, lineY - 1, width, textHeight);
			graphics.fillRect (0, lineY - 1, width, textHeight);
			drawTextList (lineY, settled ? borderColor : -1, colorAccum);
		}
		if (finalEntry)
		{
			if (settled && isKeyPressed (MainMidlet.MASK_SOFT_RIGHT)) scrolling = true;
		}
		else if (lastAction > -1 && isKeyPressed (MainMidlet.MASK_SOFT_RIGHT))
		{
			// Skipping is refused on the first pair under this test, the same one drawStatusBar
			// uses to hide the right label.
			if (stageNumber + pageIndex + dialogIndex == 0 && scriptPos <= 0) return;
			phaseTimer = -1;
			lastAction = -1;
			// Jumping to the end with phaseTimer -1 closes the panel and returns to play.
			scriptPos = levelScript.length;
		}
	}



	/**
	 * Paints the colour bands below the top bar, then the tiles of mapData visible from the camera
	 * position in pixels, stepping each drawn cell through tileRemap.
	 */
	private void drawBackground (int cameraX, int cameraY)
	{
		graphics.setClip (0, topBarHeight, MainMidlet.screenWidth, MainMidlet.screenHeight - topBarHeight);
		int yPos = topBarHeight;
		// each band: red, green, blue and height in band units
		for (int inx = colorBands.length; --inx >  -1; )
		{
			// Groups of four are read from the end with the height byte lowest; e.g. height 3 with
			// bandHeight 13 fills 39 pixels, and any space left at the bottom takes the last
			// colour.
			int red = colorBands[inx] & 0xff;
			int green = colorBands[inx - 1] & 0xff;
			int blue = colorBands[inx - 2] & 0xff;
			graphics.setColor (red, green, blue);
			int height = bandHeight * colorBands[inx -= 3];
			graphics.fillRect (0, yPos, MainMidlet.screenWidth, height);
			yPos += height;
		}
		if (yPos < MainMidlet.screenHeight)
		{
			graphics.fillRect (0, yPos, MainMidlet.screenWidth, MainMidlet.screenHeight - yPos);
		}
		// E.g. camera (40, 20) with 30 columns starts at y -4 and cell 32 at x -8, and each row
		// stops at cell 60, the end of that map row, so columns never wrap; drawing ends once the
		// next row would pass the end of mapData.
		for(int ypos = -cameraY % BLOCK_SIZE, index = cameraY / BLOCK_SIZE * mapCols + (cameraX / BLOCK_SIZE), maxIndex = (1 + cameraY / BLOCK_SIZE) * mapCols, indexLimit = mapData.length; ypos < MainMidlet.screenHeight; ypos += BLOCK_SIZE)
		{
			// Rows wholly under the top bar are not drawn.
			if (ypos > topBarHeight - 16)
			{
				for (int xpos= -cameraX % BLOCK_SIZE, inx = index; xpos < MainMidlet.screenWidth && inx < maxIndex; xpos += BLOCK_SIZE, inx++)
				{
					int block = mapData[inx] & 0xff;
					if (block < 255)
					{
						graphics.drawImage (blockImages[block], xpos, ypos, 0);
						// The replacement shows from the next frame on, so map cells can animate.
						if (tileRemap[block] != -1) mapData[inx] = tileRemap[block];
					}
				}
			}
			index += mapCols;
			if ((maxIndex += mapCols) > indexLimit) return;
		}
	}



	/**
	 * Draws the status bar and bottom labels over the game and advances their animations: clock
	 * icon, badge slide, energy bar, item slots and any item in flight. During the result it also
	 * drives the slider and the three countdown rows through phaseTimer.
	 */
	private void drawStatusBar()
	{
		if (finalEntry) drawLabels (6, 7);
		else if (lastAction == 17) drawLabels (dialogIndex >= 0 ? 11 : -1, stageNumber + pageIndex + dialogIndex == 0 && scriptPos <= 0 ? -1 : lastAction);
		else drawLabels (stageState == 0 && screenMode != 7 ? 9 : -1, lastAction);
		graphics.setColor (0);
		graphics.setClip (0, 0, MainMidlet.screenWidth, topBarHeight);
		graphics.fillRect (0, 0, MainMidlet.screenWidth, topBarHeight);
		drawDivider (0, MainMidlet.screenWidth, topBarHeight - 2, MainMidlet.screenHeight + 64);
		SpriteFrames icons = AnimationController.sprites[20];
		Actor actor = AnimationController.firstNode();
		// Frame = lives plus the low bit of actor 0's cooldown, so a lost life blinks; negative
		// lives show frame 0.
		icons.drawFrame (0, 0, lives < 0 ? 0 : lives + (actor.cooldown & 1), false);
		if (!showingResult)
		{
			// Counts play frames into streak and steps the clock icon backwards through its
			// frames.
			if (stageState == 0 && timerRunning)
			{
				streak++;
				if (--animFrame < 0) animFrame = icons.sequences[0].length - 1;
			}
			icons.drawFrame (53, 17, icons.sequences[0][animFrame], false);
		}
		drawText (shakeX + 30, 22, Integer.toString (score), digitSprites, 48, 11, 0);
		// See awardBadge: while flashTimer counts from 67 to 61 the score slides right 4 pixels a
		// frame, and from 7 to 1 it slides back, 28 pixels each way.
		if (flashTimer > 0)
		{
			digitSprites.drawFrame (shakeX + 18, 22, 10, false);
			AnimationController.sprites[badgeIndex].drawFrame (shakeX, 19, badgeFrame, false);
			if (flashTimer-- > 60) shakeX += 4;
			else if (flashTimer < 7) shakeX -= 4;
		}
		AnimationController.sprites[19].drawFrame (MainMidlet.screenWidth - 96, 21, 0, false);
		graphics.setColor (13487565);
		if (timer < 0) timer = 0;
		else if (timer > 80) timer = 80;
		// blink the energy bar when it runs low
		byte shown = timer < 10 && actor.type != 5 && (++blinkCounter & 1) > 0 ? (byte) 0 : timer;
		// The clip covers the bar beyond the energy level, e.g. timer 30 covers 50 pixels and
		// timer 80 none; below 10 the whole bar is covered on alternate frames unless the actor
		// from firstNode has type 5.
		int barStart = MainMidlet.screenWidth - 91 + shown;
		int barEnd = MainMidlet.screenWidth - 12;
		graphics.setClip (barStart, 26, 80 - shown, 3);
		graphics.drawLine (barStart, 26, barEnd, 26);
		graphics.drawLine (barStart++, 28, barEnd, 28);
		graphics.drawLine (barStart, 27, barEnd, 27);
		if (bonusPoints != 0)
		{
			int markStart = barStart - (shown + 10);
			graphics.setClip (markStart + 7, 22, 85, 11);
			graphics.setColor (bonusPoints > 0 ? 65280 : 16711680);
			// The marker moves bonusPoints / 256 pixels a frame and wraps between markStart and
			// barEnd.
			scrollX += bonusPoints >> 8;
			if (scrollX > barEnd) scrollX = markStart;
			else if (scrollX < markStart) scrollX = barEnd;
			graphics.drawLine (scrollX, 22, scrollX + 10, 22);
			graphics.drawLine (scrollX, 32, scrollX + 10, 32);
			bonusPoints &= 0;
		}
		SpriteFrames items = AnimationController.sprites[16];
		int slot = itemSlots.length;
		// Slots are drawn from index 2 on the left to index 0 on the right, shifted 9 pixels left
		// on the frame an item lands.
		int slotX = MainMidlet.screenWidth - slot * 18 - (projectileTicks == 1 ? 9 : 0);
		while (--slot >= 0)
		{
			if (itemSlots[slot] > -1) items.drawFrame (slotX, 1, itemSlots[slot] + (selectedSlot == slot && !showingResult ? 4 : 0), false);
			slotX += 18;
		}
		// item flying into the slot bar
		if (projectileTicks-- > 0)
		{
			// After 7 ticks the item reaches x screenWidth - 18 and y 1 as set up by addItem; it
			// then takes slot 0, older items move up a slot and the oldest drops off.
			motionX += velocityX;
			velocityY += gravity;
			motionY += velocityY;
			items.drawFrame (motionX >> 8, motionY >> 8, projectileSprite, false);
			if (projectileTicks == 0)
			{
				for (int inx = itemSlots.length; --inx > 0; )
				{
					itemSlots[inx] = itemSlots[inx - 1];
				}
				itemSlots[0] = (byte) projectileSprite;
				if (++selectedSlot > lastSlot) selectedSlot--;
			}
		}
		if (showingResult)
		{
			// The badge is brought in again if any were collected, and held while more than 10
			// remain to count.
			if (flashTimer == 0)
			{
				if (score > 0) flashTimer = 60 - shakeX / 4;
			}
			else if (flashTimer < 60 && score > 10) flashTimer++;
			updateSlider();
			// Result stages: the slider opening sets -20, where lives count at 100 each, -19
			// badges at 50 and -18 the time bonus in steps of 24 frames, each row moving on when
			// drawCountdown finishes. -17 scales the totals and closes the slider, and -16,
			// reached once it has closed with won set, opens the stage-state screen; other values
			// count up.
			switch (phaseTimer)
			{
				case -20:
				{
					if (drawCountdown (20, 6, lives, bonusPointsLocal, 100, 1))
					{
						lives--;
						bonusPointsLocal++;
					}
					break;
				}
				case -19:
				{
					if (drawCountdown (badgeIndex, badgeFrame, score, bonusTime, 50, 1))
					{
						score--;
						bonusTime++;
					}
					break;
				}
				case -18:
				{
					int unit = 8;
					// Starts at 1000 and falls by a quarter of the frames counted so far, e.g. 800
					// frames end at 1000 - 200 = 800; a bonus that would go below 0 is held at 0.
					int bonus = streak != 0 && streakScore != 0 ? 1000 - (streakScore - streak >> 2) : streakScore;
					if (bonus < 0) streakScore = 0;
					if (drawCountdown (20, -1, streak, bonus < 0 ? 0 : bonus, unit, 24))
					{
						if (streak > 0 && bonus > 0) streak -= 24;
						if (streak <= 0)
						{
							streak = 0;
							if ((streakScore = 1000 - (streakScore >> 2)) < 0) streakScore = 0;
						}
					}
					break;
				}
				case -17:
				{
					bonusPointsLocal *= 100;
					bonusTime *= 50;
					phaseTimer = -1;
					won = true;
					break;
				}
				case -16:
				{
					enterGameState();
					break;
				}
				default:
				{
					phaseTimer++;
					break;
				}
			}
		}
	}



	/**
	 * Progress bar at textY filled to value / total of buttonWidth, e.g. 6 of 11 on 100 pixels
	 * fills 54. At phaseTimer 0 or below it first redraws the sky and frame and sets frameDelay 0
	 * so loading runs without waiting; the label is redrawn each call with a black outline.
	 */
	private void drawProgressBar (int value, int total)
	{
		int barX = (MainMidlet.screenWidth - buttonWidth) >> 1;
		String text = menuStrings[screenMode == 4 ? 14 : 28];
		graphics.setFont (largeFont);
		if (phaseTimer <= 0)
		{
			frameDelay = 0;
			drawSky();
			graphics.setClip (0, textY, MainMidlet.screenWidth, 40);
			graphics.setColor (4337419);
			graphics.drawRoundRect (barX - 2, textY, buttonWidth + 4, largeFontHeight + 4, 8, 8);
			graphics.drawRoundRect (barX, textY + 2, buttonWidth, largeFontHeight, 4, 4);
			drawStringShadowed (text, -1, textY + 4, 0, 0xffffff, 0);
			phaseTimer = 1;
		}
		int filled = buttonWidth * value / total;
		graphics.setClip (barX, textY + 3, filled, largeFontHeight);
		graphics.setColor (9204786);
		graphics.fillRoundRect (barX, textY + 3, buttonWidth, largeFontHeight - 1, 4, 4);
		int centerX = MainMidlet.screenWidth >> 1;
		graphics.setColor (0);
		graphics.drawString (text, centerX - 1, textY + 4, 17);
		graphics.drawString (text, centerX + 1, textY + 4, 17);
		graphics.drawString (text, centerX, textY + 3, 17);
		graphics.drawString (text, centerX, textY + 5, 17);
		graphics.setColor (-1);
		graphics.drawString (text, centerX, textY + 4, 17);
	}



	/**
	 * Draws text with sprite frames, frame = character code minus base (base 48 puts '0' at frame
	 * 0). Characters are drawn last to first moving left by spacing: align 0 puts the first
	 * character at x, align 1 roughly centres the text on x, align 2 draws the last character at x
	 * - spacing, and other values draw it at x.
	 */
	private void drawText (int x, int y, String text, SpriteFrames font, int base, int spacing, int align)
	{
		char[] chars = text.toCharArray();
		int length = chars.length;
		switch (align)
		{
			case 0:
			{
				x += length * spacing - spacing;
				break;
			}
			case 1:
			{
				x += length * spacing / 2 - spacing;
				break;
			}
			case 2:
			{
				x -= spacing;
				break;
			}
			default:
			{
				break;
			}
		}
		// drawn right to left, one sprite frame per character
		while (--length >= 0)
		{
			font.drawFrame (x, y, chars[length] - base, false);
			x -= spacing;
		}
	}



	/**
	 * Soft-key labels from menuStrings at the bottom corners, anchored BOTTOM | LEFT and BOTTOM |
	 * RIGHT; a negative index leaves that side empty.
	 */
	private void drawLabels (int left, int right)
	{
		graphics.setFont (smallFont);
		graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		if (left >= 0)
		{
			drawStringShadowed (menuStrings[left], 3, MainMidlet.screenHeight, 0xc7f7fb, 0x0b9ff6, 36);
		}
		if (right >= 0)
		{
			drawStringShadowed (menuStrings[right], MainMidlet.screenWidth - 2, MainMidlet.screenHeight, 0xc7f7fb, 0x0b9ff6, 40);
		}
	}



	/**
	 * Draws text over four one-pixel offset copies in the outline colour; x -1 centres it with TOP
	 * | HCENTER, and a negative outline draws no copies.
	 */
	private void drawStringShadowed (String text, int x, int y, int color, int outline, int anchor)
	{
		if (x == -1)
		{
			x = MainMidlet.screenWidth >> 1;
			anchor = 17;
		}
		if (outline >= 0)
		{
			graphics.setColor (outline);
			graphics.drawString (text, x + 1, y, anchor);
			graphics.drawString (text, x - 1, y, anchor);
			graphics.drawString (text, x, y + 1, anchor);
			graphics.drawString (text, x, y - 1, anchor);
		}
		graphics.setColor (color);
		graphics.drawString (text, x, y, anchor);
	}



	/**
	 * Draws textLayout lines of textSource from textLine at y textX, clipped to textHeight, once
	 * as a shade one pixel right and once as text; a negative colour skips that pass. It also
	 * handles paging and smooth scrolling, so it must run every frame text is shown.
	 */
	private void drawTextList (int top, int shadeColor, int textColor)
	{
		int length = textLayout.length;
		int width = MainMidlet.screenWidth;
		graphics.setFont (smallFont);
		graphics.setClip (0, top - 1, width, textHeight);
		int centerX = width >> 1;
		centerX++;
		if (shadeColor >= 0)
		{
			int inx = textLine << 1;
			int yPos = textX;
			graphics.setColor (shadeColor);
			int count = 0;
			// One line more than a page is drawn so a part-scrolled line fills the bottom.
			while (count++ <= linesPerPage && inx < length)
			{
				graphics.drawSubstring (textSource, textLayout[inx++], textLayout[inx++], centerX, yPos, 17);
				yPos += smallFontHeight;
			}
		}
		centerX--;
		if (textColor >= 0)
		{
			int inx = textLine << 1;
			int yPos = textX - 1;
			graphics.setColor (textColor);
			int count = 0;
			while (count++ <= linesPerPage && inx < length)
			{
				graphics.drawSubstring (textSource, textLayout[inx++], textLayout[inx++], centerX, yPos, 17);
				yPos += smallFontHeight;
			}
		}
		// Confirm jumps a page, wrapping to the start after the last; text that fits one page
		// ignores it.
		if (isKeyPressed (finalEntry ? MainMidlet.MASK_SOFT_LEFT : MainMidlet.KEYS_SELECT))		// next page
		{
			if (length >> 1 < linesPerPage) return;
			if (textLine + linesPerPage < length >> 1) textLine += linesPerPage;
			else textLine = 0;
			textX = top;
			playSound (11, 1);
		}
		else if (isKeyHeld (MainMidlet.KEYS_BACK))		// smooth scroll up
		{
			// Holding back scrolls up 4 pixels a frame and forward down 2; crossing top or top
			// minus the font height shifts textLine by one, e.g. with font 14 and top 100, textX
			// 84 becomes 98 with the next line first.
			if (textLine > 0 || textLine == 0 && textX < top)
			{
				textX += 4;
				if (textX > top)
				{
					if (textLine == 0) textX = top;
					else
					{
						textX -= smallFontHeight;
						textLine--;
					}
				}
			}
		}
		else if (isKeyHeld (MainMidlet.KEYS_FORWARD) && textLine < (length >> 1) - linesPerPage)		// smooth scroll down
		{
			textX -= 2;
			if (textX < top - smallFontHeight)
			{
				textX += smallFontHeight;
				textLine++;
			}
		}
	}



	/**
	 * Level-complete table: the page's best name and score at the top, the lives, badge and time
	 * rows above the bottom bar, and their total below it. A total above the stored best is
	 * written into the page slot and starts name entry; since the best changes at once, later
	 * rebuilds do not repeat it.
	 */
	private void drawScoreBar()
	{
		int iconX = 20;
		int margin = 2;
		int rowStep = 25;
		int valueX = MainMidlet.screenWidth - iconX - 44;
		byte[] record = cellData[stageNumber];
		int valueOffset = 3;
		int cell = pageIndex * 10;
		characterSprite.drawFrame (0, 0, 71, false);
		int bestY = 25;
		int best = MainMidlet.readInt (record, cell + 4, 2);
		if (best > 0)
		{
			drawText (iconX, bestY, readLetters (record, cell), characterSprite, 35, 11, 0);
			digitSprites.drawFrame (valueX - 15, bestY + valueOffset, 12, false);
			drawText (valueX, bestY + valueOffset, Integer.toString (best), digitSprites, 48, 12, 0);
		}
		cell += 4;
		int rowY = MainMidlet.screenHeight - bottomBarHeight - rowStep;
		drawScoreBox (20, 7, iconX, rowY, valueX, rowY + valueOffset, streakScore);
		rowY -= rowStep;
		drawScoreBox (badgeIndex, badgeFrame, iconX, rowY, valueX, rowY + valueOffset, bonusTime);
		rowY -= rowStep;
		drawScoreBox (20, 6, iconX, rowY, valueX, rowY + valueOffset, bonusPointsLocal);
		int dividerY = MainMidlet.screenHeight - bottomBarHeight - 1;
		graphics.setColor (borderColor);
		graphics.setClip (0, dividerY, MainMidlet.screenWidth, 3);
		graphics.drawLine (0, dividerY, MainMidlet.screenWidth, dividerY++);
		dividerY++;
		graphics.drawLine (0, dividerY, MainMidlet.screenWidth, dividerY);
		graphics.setColor (-1);
		dividerY--;
		graphics.drawLine (1, dividerY, MainMidlet.screenWidth - 2, dividerY);
		characterSprite.drawFrame (iconX, ++dividerY, 73, false);
		digitSprites.drawFrame (valueX - 15, dividerY + valueOffset, 11, false);
		int total = streakScore + bonusTime + bonusPointsLocal;
		drawText (valueX, dividerY + valueOffset, Integer.toString (total), digitSprites, 48, 11, 0);
		if (total > best)		// new best score: store it and ask for a name
		{
			// Stores the total low byte first in bytes 4 and 5, then copies the play counter's low
			// byte, byte 7, into byte 9.
			record[cell++] = (byte) (0xff & total);
			record[cell++] = (byte) (0xff & total >> 8);
			record[cell + 3] = record[cell + 1];
			editingName = true;
			cursorCol &= 0;
		}
	}



	/**
	 * Draws one result row and counts it down by decrement per call, returning true when it
	 * counted so the caller moves one unit into its total. Frame -1 shows an animated icon with
	 * remaining / unit and count; otherwise count, unit and count * unit. The black cover first
	 * shrinks 2 pixels a frame from 20, counting then runs every frame, and when nothing remains
	 * the cover grows back to 20 and phaseTimer moves to the next row.
	 */
	private boolean drawCountdown (int spriteIndex, int frame, int remaining, int count, int unit, int decrement)
	{
		int iconX = 25;
		int iconY = slideState[3] + (slideState[4] >> 1) - 8;
		int textPos = iconX + 22;
		int textTop = iconY + 3;
		boolean counted = false;
		SpriteFrames icons = AnimationController.sprites[spriteIndex];
		if (frame < 0)
		{
			if (remaining > 0 && countdownPause <= 0 && ++animFrame >= icons.sequences[0].length) animFrame = 0;
			icons.drawFrame (iconX, iconY, icons.sequences[0][animFrame], false);
			drawText (textPos, textTop, Integer.toString (remaining / unit), digitSprites, 48, 11, 0);
			textPos += 46;
			digitSprites.drawFrame (textPos, textTop, 12, false);
			textPos += 13;
			drawText (textPos, textTop, Integer.toString (count), digitSprites, 48, 11, 0);
			// A zero count ends the row at once.
			if (count == 0) remaining = 0;
		}
		else
		{
			icons.drawFrame (iconX, iconY, frame, false);
			drawText (textPos, textTop, Integer.toString (count), digitSprites, 48, 11, 0);
			textPos += 24;
			digitSprites.drawFrame (textPos, textTop, 10, false);
			textPos += 13;
			drawText (textPos, textTop, Integer.toString (unit), digitSprites, 48, 11, 0);
			textPos += 36;
			digitSprites.drawFrame (textPos, textTop, 11, false);
			textPos += 13;
			drawText (textPos, textTop, Integer.toString (count * unit), digitSprites, 48, 11, 0);
		}
		if (remaining > 0)
		{
			if (countdownPause > 0) countdownPause -= 2;
			else
			{
				countdownPause = -13;
				remaining -= decrement;
				counted = true;
				playSound (11, 1);
			}
		}
		if (remaining <= 0)
		{
			if (countdownPause < 20) countdownPause += 2;
			else phaseTimer++;
		}
		graphics.setColor (0);
		graphics.setClip (iconX, iconY, MainMidlet.screenWidth - iconX, countdownPause);
		graphics.fillRect (iconX, iconY, MainMidlet.screenWidth - iconX, 20);
		return counted;
	}



	/**
	 * Icon box plus a value box sized to the digits, 17 pixels plus 11 per digit, e.g. 28 for one
	 * digit.
	 */
	private void drawScoreBox (int spriteIndex, int frame, int iconX, int iconY, int valueX, int valueY, int value)
	{
		String text = Integer.toString (value);
		int boxWidth = 17 + text.length() * 11;
		graphics.setColor (0);
		graphics.setClip (0, iconY - 2, MainMidlet.screenWidth, 22);
		graphics.fillRect (iconX - 1, iconY - 1, 20, 20);
		graphics.fillRect (valueX - 16, valueY - 1, boxWidth++, 12);
		graphics.setColor (borderColor);
		graphics.drawRect (iconX - 2, iconY - 2, 21, 21);
		graphics.drawRect (valueX - 17, valueY - 2, boxWidth, 13);
		AnimationController.sprites[spriteIndex].drawFrame (iconX, iconY, frame, false);
		digitSprites.drawFrame (valueX - 15, valueY, 12, false);
		drawText (valueX, valueY, text, digitSprites, 48, 11, 0);
	}



	/**
	 * Draws stage list row item at y: a frame when it is selected and no key is held, the stage
	 * icon, row number and the page's play count, plus the best name, byte 9 and best score when a
	 * best exists. Row 18 is the reset entry and shows only its icon.
	 */
	private void drawMenuItem (int item, int x, int y)
	{
		graphics.setClip (0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		boolean highlighted = item == selectedRow && keysPrevious == 0;
		int offset = item << 3;
		int half = MainMidlet.screenWidth >> 1;
		if (highlighted)
		{
			int boxX = half - 73;
			int boxWidth = 143;
			int boxHeight = 35;
			y -= 2;
			graphics.setColor (9718324);
			graphics.drawRect (boxX - 1, y - 1, boxWidth, boxHeight);
			graphics.setColor (13761534);
			graphics.drawRect (boxX, y, boxWidth, boxHeight);
			graphics.setColor (5517868);
			graphics.drawLine (boxX, y, boxX, y + boxHeight);
			graphics.drawLine (boxX, y, boxX + boxWidth, y);
			y++;
		}
		if (item == 18)		// reset entry
		{
			characterSprite.drawFrame (half, y, 59, false);
			return;
		}
		byte stageIdx = menuItems[offset++];
		// offset now points at the copied name; the page number sits six bytes further on.
		int cellBase = menuItems[offset + 6] * 10;
		characterSprite.drawFrame (half, y, stageIdx + 56, false);
		drawText (half - 65, y + 4, Integer.toString (item + 1), characterSprite, 28, 8, 1);
		drawText (half + 2, y + 5, Integer.toString (MainMidlet.readInt (cellData[stageIdx], cellBase + 7, 2)), characterSprite, -12, 7, 1);
		int best = MainMidlet.readInt (menuItems, offset + 4, 2);
		if (best > 0)
		{
			drawText (half - 30, y + 20, readLetters (menuItems, offset), characterSprite, 35, 10, 2);
			drawText (half - 18, y + 21, Integer.toString (cellData[stageIdx][cellBase + 9] & 0xff), characterSprite, -12, 7, 1);
			drawText (half + 40, y + 21, Integer.toString (best), characterSprite, -12, 7, 0);
		}
		else
		{
			drawText (half - 18, y + 21, Integer.toString (0), characterSprite, -12, 7, 1);
		}
	}



	/**
	 * Scroll bar 2 pixels wide with a knob for position among count items, visible of them shown,
	 * in 8-bit fixed point; e.g. height 100, count 10, visible 3, position 4 gives a knob at y +
	 * 40 that is 30 pixels high. Fewer than two items draw nothing.
	 */
	private void drawBar (int x, int y, int height, int position, int count, int visible)
	{
		if (count < 2) return;
		graphics.setColor (351292);
		graphics.setClip (x, y - 1, 2, height + 2);
		graphics.fillRect (x, y - 1, 2, height + 2);
		graphics.setClip (x, y, 2, height);
		graphics.setColor (4319401);
		// fixed point, 8 fractional bits
		int scaledHeight = height << 8;
		int step = scaledHeight / count;
		int knobY = y + ((position << 8) * (scaledHeight - step) / (count - 1 << 8) >> 8);
		int knobHeight = step * visible >> 8;
		if (knobHeight < 2) knobHeight = 2;
		graphics.fillRect (x, knobY, 2, knobHeight);
	}



	/**
	 * Two horizontal rules at top and bottom, each a 3-pixel shadow and a line; the lines end at x
	 * = width, not x + width.
	 */
	private void drawDivider (int x, int width, int top, int bottom)
	{
		graphics.setColor (shadowColor);
		graphics.fillRect (x, top - 1, width, 3);
		graphics.fillRect (x, bottom - 1, width, 3);
		graphics.setColor (borderColor);
		graphics.drawLine (x, top, width, top);
		graphics.drawLine (x, bottom, width, bottom);
	}



	/**
	 * Lists menuCount options down the screen with equal gaps, highlighting menuSelection; labels
	 * come from menuStrings counting down from 27, and options 2 and 3 append the hint and sound
	 * states.
	 */
	private void drawOptions (int x, int margin)
	{
		if (menuCount <= 0) return;
		// E.g. height 208, margin 47, font 20 and 3 options: (208 - 94 - 60) / 4 = 13.
		int gap = (MainMidlet.screenHeight - margin - margin - largeFontHeight * menuCount) / (menuCount + 1);
		int yPos = margin + gap;
		int lineStep = gap + largeFontHeight;
		graphics.setFont (largeFont);
		int inx = 0;
		while (inx < menuCount)
		{
			String text = menuStrings[27 - inx];
			if (inx == 3) text = new StringBuffer().append(text).append(soundLabel()).toString();
			else if (inx == 2) text = new StringBuffer().append(text).append(menuStrings[hintEnabled ? 15 : 19]).toString();
			drawStringShadowed (text, x, yPos, inx == menuSelection ? 0xffe45f : 0xc7f7fb, 0, 0);
			inx++;
			yPos += lineStep;
		}
	}



	/**
	 * Animates the panel's side covers from slideState: arcs at the moving edges, black side fills
	 * once slideState[0] is negative, and edge rules when fully closed. At phaseTimer 0 or more,
	 * slideState[0] moves with speed growing by slideState[2] until it passes either half width,
	 * then phaseTimer becomes -20, or -16 once won; at -1 the speed is reversed for the return
	 * run.
	 */
	private void updateSlider()
	{
		int halfWidth = MainMidlet.screenWidth >> 1;
		graphics.setClip (slideState[0] > 0 ? (int) slideState[0] : 0, slideState[3], MainMidlet.screenWidth - (slideState[0] > 0 ? slideState[0] << 1 : 0), slideState[4]);
		if (slideState[0] > -halfWidth && phaseTimer >= 0)
		{
			short shift = slideState[0] < 0 ? slideState[0] : (short) 0;
			int leftX = slideState[6] + shift;
			int rightX = slideState[6] - shift;
			int angle = slideState[8] << 1;
			graphics.setColor (borderColor);
			drawSliderArc (leftX - 1, -angle);
			drawSliderArc (rightX + 1, angle);
			graphics.setColor (0);
			drawSliderArc (leftX, -angle);
			drawSliderArc (rightX, angle);
		}
		if (slideState[0] < 0)
		{
			graphics.setColor (0);
			graphics.fillRect (0, slideState[3], -slideState[0], slideState[4]);
			graphics.fillRect (MainMidlet.screenWidth + slideState[0], slideState[3], -slideState[0], slideState[4]);
			if (halfWidth + slideState[0] <= 0)
			{
				drawDivider (0, -slideState[0] + 4, slideState[3] + 1, slideState[3] + slideState[4] - 2);
				drawDivider (MainMidlet.screenWidth + slideState[0] - 4, MainMidlet.screenWidth, slideState[3] + 1, slideState[3] + slideState[4] - 2);
			}
		}
		if (phaseTimer < 0)
		{
			if (phaseTimer == -1)
			{
				slideState[1] += slideState[2];
				slideState[1] = (short) -slideState[1];
				phaseTimer++;
			}
		}
		else
		{
			slideState[1] += slideState[2];
			slideState[0] = (short) (slideState[0] - slideState[1]);
			if (halfWidth + slideState[0] < 0 || slideState[0] > halfWidth)
			{
				phaseTimer = won ? -16 : -20;
			}
		}
	}



	/**
	 * Fills an arc of diameter slideState[5] at y slideState[7]; a negative angle starts at
	 * slideState[8] for the left edge, a positive one at 180 minus it for the right.
	 */
	private void drawSliderArc (int x, int angle)
	{
		int start = angle < 0 ? (int) slideState[8] : 180 - slideState[8];
		graphics.fillArc (x, slideState[7], slideState[5], slideState[5], start, angle);
	}



	/**
	 * Paints the sky gradient down to horizonY, layered hill arcs below it and characterSprite
	 * frame 1 at panelOffset; bands are horizonY divided by their count plus 1, e.g. 8 bands over
	 * 208 pixels are 27 each.
	 */
	private void drawSky()
	{
		int length = gradientColors.length;
		int bandSize = horizonY / (length / 3) + 1;
		int width = MainMidlet.screenWidth;
		int height = MainMidlet.screenHeight;
		graphics.setClip (0, 0, width, height);
		int yPos = 0;
		while (--length >= 0)
		{
			int red = gradientColors[length] & 0xff;
			int green = gradientColors[--length] & 0xff;
			int blue = gradientColors[--length] & 0xff;
			graphics.setColor (red, green, blue);
			graphics.fillRect (0, yPos, width, bandSize);
			yPos += bandSize;
		}
		int arcY = horizonY - 16;
		int arcWidth = (width << 1) - 40;
		graphics.setColor (skyColor1);
		graphics.fillArc (-10, arcY, arcWidth, 50, 0, 180);
		graphics.fillRect (0, arcY + 25, width, 17);
		graphics.setColor (skyColor2);
		arcY += 2;
		graphics.fillArc (-10, arcY, arcWidth, 80, 0, 180);
		graphics.fillRect (0, arcY + 40, width, 14);
		graphics.setColor (skyColor3);
		arcY += 14;
		graphics.fillArc (-10, arcY, arcWidth, 100, 0, 180);
		graphics.fillRect (0, arcY + 50, width, height - arcY);
		graphics.setColor (skyColor4);
		arcY += 20;
		graphics.fillArc (-10, arcY, arcWidth + width, height - arcY << 1, 0, 180);
		characterSprite.drawFrame (width >> 1, panelOffset, 1, false);
	}



	/**
	 * Moves and draws game-end particles: each head moves left by its x speed and by its y speed
	 * vertically, three trail points follow with frames cycling on tick, and a head leaving the
	 * area respawns off the right edge.
	 */
	private void updateParticles()
	{
		SpriteFrames sprites = AnimationController.sprites[7];
		int length = particles.length;
		// each particle: 4 x, 4 y, x speed, y speed, frame set
		for (int pos = 0; pos < length; pos += 3)
		{
			byte[] frames = sprites.sequences[particles[pos + 10]];
			sprites.drawFrame (particles[pos + 0], particles[pos + 4], frames[frameCursor], false);
			int phase = tick % 3;
			phase++;
			int frame1 = phase % 3 + 8;
			sprites.drawFrame (particles[pos + 1], particles[pos + 5], frame1, false);
			phase++;
			int frame2 = phase % 3 + 8;
			sprites.drawFrame (particles[pos + 2] + 8, particles[pos + 6], frame2, false);
			phase++;
			int frame3 = phase % 2 + 9;
			sprites.drawFrame (particles[pos + 3] + 16, particles[pos + 7], frame3, false);
			particles[pos] -= particles[pos + 8];
			particles[pos + 4] -= particles[pos + 9];
			if (particles[pos] < -20 || particles[pos + 4] <= bottomBarHeight || particles[pos + 4] >= MainMidlet.screenHeight - bottomBarHeight + 15)
			{
				// New head 10 to 41 pixels past the right edge near mid-height, x speed 4 to 7, y
				// speed -3 to 3, frame set 0 for a negative y speed.
				particles[pos] = MainMidlet.screenWidth + 10 + (random.nextInt() & 0x1f);
				particles[pos + 4] = (MainMidlet.screenHeight >> 1) + random.nextInt() % ((MainMidlet.screenHeight >> 2) - (bottomBarHeight >> 1));
				particles[pos + 8] = 4 + (random.nextInt() & 3);
				particles[pos + 9] = random.nextInt() % 4;
				particles[pos + 10] = particles[pos + 9] < 0 ? 0 : 1;
			}
			// Each trail point takes the previous point's old place, then stays within 1, 2 and 3
			// pixels of the point before in x and 3, 4 and 5 in y; these eight increments plus the
			// loop's 3 reach the next particle.
			shiftParticle (particles, pos++);
			clampStep (particles, pos++, 1);
			clampStep (particles, pos++, 2);
			clampStep (particles, pos++, 3);
			shiftParticle (particles, pos++);
			clampStep (particles, pos++, 3);
			clampStep (particles, pos++, 4);
			clampStep (particles, pos++, 5);
			tick++;
			if (++frameCursor >= frames.length) frameCursor = 0;
		}
		tick++;
	}



	/**
	 * True if any key in mask went down this frame.
	 */
	static final boolean isKeyPressed (int mask)
	{
		return (keysPressed & mask) != 0;
	}



	/**
	 * True if any key in mask is down in this frame.
	 */
	static final boolean isKeyHeld (int mask)
	{
		return (keysPrevious & mask) != 0;
	}



	/**
	 * Opens the info panel for menuSelection; the bar grows for up to 7 frames, fewer for short
	 * lists. Option 1 builds the stage list from played pages, and options 2 and 4 set up label1
	 * or label2 as scrolling text sized to the panel.
	 */
	private void openPanel()
	{
		subState = 1;
		animIndex = 0;
		phaseTimer = -7;
		barHeight = 1;
		switch (menuSelection)
		{
			case 1:			// list of played stages
			{
				itemY = panelOffset + 13;
				itemSpacing = 38;
				byte stageIdx = 0;
				int cell = 6;
				entryCount = 0;
				menuItems = null;
				// Counting stops at the first page whose played byte is 0, so only a run of played
				// pages from stage 0 page 0 is listed.
				while (cellData[stageIdx][cell] > 0)
				{
					entryCount++;
					cell += 10;
					if (cell < cellData[stageIdx].length) continue;
					cell = 6;
					stageIdx++;
					if (stageIdx >= cellData.length) break;
				}
				if (entryCount < 2) phaseTimer = -3;
				else if (entryCount == 2) phaseTimer = -5;
				if (entryCount == 0) return;
				// 8 bytes per entry: stage, 6 record bytes, page
				menuItems = new byte[entryCount << 3];
				byte source = 0;
				int offset = 0;
				int pos = 0;
				int remaining = entryCount;
				while (remaining-- > 0)
				{
					menuItems[pos++] = source;
					System.arraycopy (cellData[source], offset, menuItems, pos, 6);
					pos += 6;
					menuItems[pos++] = (byte) (offset / 10);
					offset += 10;
					if (offset < cellData[source].length) continue;
					offset = 0;
					source++;
					if (source >= cellData.length) break;
				}
				// With exactly 18 entries a 19th row, index 18, is added as the reset entry.
				if (entryCount == 18) entryCount++;
				break;
			}
			case 2:
			case 4:
			{
				textX = panelOffset + 9;
				textLine = 0;
				// phaseTimer -7 gives a 128-pixel panel, so with a 14-pixel font (128 - 8) / 14 =
				// 8 lines.
				linesPerPage = (-(phaseTimer - 1 << 4) - 8) / smallFontHeight;
				textHeight = linesPerPage * smallFontHeight;
				textSource = menuSelection == 2 ? label1 : label2;
				textLayout = menuSelection == 2 ? label1Layout : label2Layout;
				break;
			}
			default:
			{
				break;
			}
		}
	}



	/**
	 * Makes scriptTable row index the active menu and clears the selection and any waiting action.
	 */
	static void openMenu (int index)
	{
		currentScript = scriptTable[index];
		menuCount = (byte) (currentScript.length - 2);
		menuSelection = 0;
		actionDelay = 0;
		pendingAction = -1;
	}



	/**
	 * Opens the title with its entry transition of 7 - screenHeight / 16 frames, e.g. -6 on a
	 * 208-pixel screen with slideStep 104 / -6 = -17.
	 */
	private void startGame()
	{
		playSound (7, 1);
		screenMode = 2;
		subState = 0;
		phaseTimer = 7 - (MainMidlet.screenHeight >> 4);
		horizonY = MainMidlet.screenHeight;
		slideStep = (MainMidlet.screenHeight >> 1) / phaseTimer;
		skylineY = -36;
		groundY1 = 56;
		groundY2 = (MainMidlet.screenHeight >> 2) + 28;
		openMenu (0);
	}



	/**
	 * Opens the stage-state screen with menu 1 and a full rebuild; sound stops only when
	 * stageState is 0.
	 */
	static void enterGameState()
	{
		screenMode = 3;
		openMenu (1);
		phaseTimer = -1;
		if (stageState == 0) stopAllSounds();
	}



	/**
	 * Starts loading and playing stageNumber and pageIndex with fresh lives, energy, score and
	 * clock; updateGame then runs the load steps.
	 */
	private void resetGame()
	{
		stopAllSounds();
		step = 0;
		scripted = true;
		screenMode = 1;
		stageState = 0;
		lives = 5;
		timer = 80;
		lastAction = -1;
		score = 0;
		streak = 0;
		timerRunning = false;
		shakeX = -28;
		showingResult = false;
		phaseTimer = -1;
	}



	/**
	 * Sends an item from a map position in 1/256 pixels to the slot bar over 7 ticks. The x speed
	 * covers the distance in 7 equal steps; y starts at rest and the falls add up to 1 + ... + 7 =
	 * 28 gravity units, so gravity is set to bring y to 256, pixel row 1.
	 */
	static void addItem (int x, int y, int sprite)
	{
		motionX = x - (AnimationController.posX << 8);
		motionY = y - (AnimationController.posY << 8);
		projectileSprite = sprite;
		projectileTicks = 7;
		velocityX = ((MainMidlet.screenWidth - 18 << 8) - motionX) / 7;
		velocityY = 0;
		gravity = (256 - motionY) / 28;
		// The count of filled slots is capped at itemSlots.length - 1. A fourth item still flies
		// in and pushes the oldest out at the end of the flight.
		if (++lastSlot == itemSlots.length) lastSlot--;
	}



	/**
	 * Makes page the current map, reading its size from tileInfo bytes 3 + 2 * page and 4 + 2 *
	 * page, e.g. 5 and 6 for page 1; a page past the end keeps the current map.
	 */
	static void loadMap (int page)
	{
		if (page >= mapTable.length) return;
		mapData = mapTable[page];
		int index = page << 1;
		index += 3;
		mapCols = tileInfo[index++];
		mapRows = tileInfo[index];
		mapPixelWidth = mapCols * 16;
		mapPixelHeight = mapRows * 16;
	}



	/**
	 * Counts a badge and shows it: from shakeX -28, flashTimer 67 slides it in over 7 frames,
	 * holds it, then slides it out over the last 7. Already in place at shakeX 0, it gets -4 and
	 * flashTimer 61, one step back to 0 and a fresh hold.
	 */
	static void awardBadge (int badge, int frame)
	{
		badgeIndex = badge;
		badgeFrame = frame;
		if (shakeX == 0) shakeX -= 4;
		flashTimer = 60 - shakeX / 4;
		score++;
	}



	/**
	 * Starts the result sequence run by drawStatusBar: clears the totals, keeps streak as the time
	 * base and restarts the slider from half the screen width at speed 1.
	 */
	static void enterResult()
	{
		phaseTimer &= 0;
		countdownPause = 20;
		bonusPointsLocal &= 0;
		bonusTime &= 0;
		won = false;
		streakScore = streak;
		slideState[0] &= 0;
		slideState[0] += MainMidlet.screenWidth >> 1;
		slideState[1] = 1;
		editingName = false;
		showingResult = true;
	}



	/**
	 * Starts a dialog on screen 7 with the panel sliding in and the clock stopped; scriptPos -2
	 * makes the first advance land on pair 0.
	 */
	static void startScript (int script)
	{
		phaseTimer &= 0;
		scriptPos = -2;
		slideState[1] = 1;
		slideState[0] = (short) (MainMidlet.screenWidth >> 1);
		levelScript = levelScripts[script];
		dialogIndex = script;
		screenMode = 7;
		scrolling = true;
		timerRunning = false;
	}



	/**
	 * Writes save data picked by record, with N = frameCounts.length. Zero or below means stage
	 * -record after play: pageDone goes to record N + 2 + stage, and the first time the page is
	 * marked played the stage record 1 + stage is written too. 1 to N writes stage record - 1 and
	 * the name record N + 1; larger values write nothing.
	 */
	private void saveProgress (int record)
	{
		String path = assetNames[0];
		if (record <= 0)
		{
			MainMidlet.accessRecord (path, frameCounts.length + 2 - record, AnimationController.pageDone, false);
			byte[] data = cellData[-record];
			if (data[pageIndex * 10 + 6] == 0)
			{
				data[pageIndex * 10 + 6]++;
				MainMidlet.accessRecord (path, 1 - record, data, false);
			}
		}
		else if (record <= frameCounts.length)
		{
			byte[] data = cellData[record - 1];
			MainMidlet.accessRecord (path, record, data, false);
			MainMidlet.accessRecord (path, frameCounts.length + 1, nameChars, false);
		}
	}



	/**
	 * Switches the stage-state screen to the label1 text page, stageState -2, sized to the space
	 * between the black bars.
	 */
	private void enterNameEntry()
	{
		textX = bottomBarHeight + 20;
		textLine = 0;
		linesPerPage = (MainMidlet.screenHeight - bottomBarHeight - bottomBarHeight - 8) / smallFontHeight;
		textHeight = linesPerPage * smallFontHeight;
		textSource = label1;
		textLayout = label1Layout;
		stageState = -2;
		phaseTimer = -1;
	}



	/**
	 * Moves to the next page, and to the next stage after page frameCounts[stage]; true only when
	 * it wraps past the last stage back to stage 0.
	 */
	private boolean advanceCell()
	{
		if (++pageIndex > frameCounts[stageNumber])
		{
			pageIndex &= 0;
			if (++stageNumber >= frameCounts.length)
			{
				stageNumber &= 0;
				return true;
			}
		}
		return false;
	}



	/**
	 * Keeps values[index] within limit of values[index - 1], e.g. 10 after 4 with limit 3 becomes
	 * 7.
	 */
	private void clampStep (int[] values, int index, int limit)
	{
		int previous = index - 1;
		if (values[index] - values[previous] > limit)
		{
			values[index] = values[previous] + limit;
		}
		else if (values[index] - values[previous] < -limit)
		{
			values[index] = values[previous] - limit;
		}
	}



	/**
	 * Moves values index..index+2 up one place working from the top; the left index is taken
	 * before the decrement reaches the right side, so nothing is overwritten before it is copied.
	 */
	private void shiftParticle (int[] values, int index)
	{
		index += 3;
		values[index--] = values[index];
		values[index--] = values[index];
		values[index--] = values[index];
	}



	/**
	 * Sound state label, 15 when on and 19 when off.
	 */
	private String soundLabel()
	{
		return menuStrings[soundEnabled ? 15 : 19];
	}



	/**
	 * Cell lookup for movement: masking with 0x7fff turns small negative indexes into large ones,
	 * so -1 counts as outside. Rows outside give 1, columns outside -1, blocks whose low 7 bits
	 * are below tileInfo[1] give 3, others the block.
	 */
	static byte tileAtCell (int col, int row)
	{
		if ((row & 0x7fff) >= mapRows) return 1;
		if ((col & 0x7fff) >= mapCols) return -1;
		byte block = mapData[row * mapCols + col];
		if ((block & 0x7f) < tileInfo[1]) return 3;
		return block;
	}



	/**
	 * Outside the map gives 3, an empty cell (-1) gives 1, blocks below tileInfo[2] give 3, others
	 * the block itself.
	 */
	static byte blockAtCell (int col, int row)
	{
		if ((col & 0x7fff) < mapCols && (row & 0x7fff) < mapRows)
		{
			byte block = mapData[row * mapCols + col];
			if (block == -1) return 1;
			if (block < tileInfo[2]) return 3;
			return block;
		}
		return 3;
	}



	/**
	 * As blockAtCell, for a pixel position at 16 pixels per cell.
	 */
	static byte blockAtPixel (int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapPixelWidth && y < mapPixelHeight)
		{
			byte block = mapData[y / 16 * mapCols + x / 16];
			if (block == -1) return 1;
			if (block < tileInfo[2]) return 3;
			return block;
		}
		return 3;
	}



	/**
	 * Four characters from offset, e.g. bytes 0, 1, 26, 2 give "AB C".
	 */
	private String readLetters (byte[] data, int offset)
	{
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		// 0..25 are letters, anything else is a space
		while (count++ < 4)
		{
			buffer.append ((char) (data[offset] > 25 ? 32 : data[offset] + 65));
			offset++;
		}
		return buffer.toString();
	}



	/**
	 * Splits string into lines by width and returns (start, length) pairs. A line grows one
	 * character at a time and is cut before the character that passes width, without looking for
	 * spaces; '^' ends a line and is skipped. E.g. "AB^C" gives {0, 2, 3, 1}.
	 */
	private short[] wrapText (String string, int width, Font font)
	{
		int strLength = string.length();
		int pos = string.indexOf ('^');
		int index = 0;
		int startPos = 0;
		int charPos = 0;
		short[] lines = new short[strLength];
		// pairs of (start, length); '^' forces a line break
		while (charPos < strLength)
		{
			if (charPos + startPos == pos)
			{
				lines[index++] = (short) charPos;
				lines[index++] = (short) startPos;
				charPos += 1 + startPos;
				startPos = 0;
				pos = string.indexOf ('^', charPos);
			}
			else if (charPos + startPos == strLength)
			{
				lines[index++] = (short) charPos;
				lines[index++] = (short) startPos;
				break;
			}
			else if (font.substringWidth (string, charPos, startPos) > width)
			{
				lines[index++] = (short) charPos;
				lines[index++] = (short) --startPos;
				charPos += startPos;
				startPos &= 0;
			}
			else startPos++;
		}
		short[] data = new short[index];
		System.arraycopy (lines, 0, data, 0, index);
		lines = null;
		return data;
	}

}
