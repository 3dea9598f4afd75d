import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data files, in the formats MainMidlet reads, from the tables below. The build
 * runs it as: java src/data/Data.java <output directory>. Art is flat-colour placeholder, sounds
 * are one-note MIDI files and texts are short placeholders.
 */
public class Data {

	static File dir;

	// ---- "/s": file names, menu texts, panel texts and screen size

	static final String[] ASSET_NAMES = { "save", "/t", "/g", "/m", "/p", "-", "audio/midi" };

	static final String[] MENU = {
		"Start", "Records", "Help", "Sound", "About", "Exit", // 0-5 title
		"Yes", "No", "-", "Pause", "Select", "More", "Game over", "Retry", "Loading", // 6-14
		" on", "-", "Skip", "Go on", " off", "Look", "Exit?", "-", // 15-22
		"Help", "Sound", "Hint", "Title", "Restart", "Loading", "-", "-", "Save", // 23-31
		"-", "-", "-", "The end" // 32-35
	};

	static final String HELP = "Left and right walk.^Up jumps.^Walk into a low wall^to climb it.^5 hits, or lifts^"
			+ "what stands close.^Hold 5 to throw far.^# picks an item.^0 turns into it^while energy lasts.^"
			+ "Left soft key pauses.^Right soft key looks^at your friend.^Reach the flag.";
	static final String ABOUT = "A placeholder game.^Art and texts are blanks.";
	static final String END = "You made it.^Thanks for playing.";

	// ---- main file "/m"

	/** Tiles 0-3 have one palette colour, KEY; variants 1 and 2 replace it with these. */
	static final int KEY = 0xff00ff;
	static final int[][] RECOLOUR = {
		{ 0x40c040, 0x2060ff }, { 0xe0a030, 0x9040c0 }, { 0xd04040, 0x40a0a0 }, { 0xc0c0c0, 0x806040 }
	};

	/** Menu scripts: one action per option, then the select and the back action. */
	static final int[][] SCRIPT_TABLE = {
		{ 0, 3, 3, 1, 3, 4, 0, -1 }, // title: start, records, help, sound, about, exit
		{ 12, 9, 7, 1, 2, 11, 11 }, // pause: restart, title, hint, sound, help; back resumes
		{ 8, 9, 8, 9 }, // exit: yes, no
		{ 6, 5, 6, 5 } // sound: on, off
	};

	static final int[] SLIDE = { 0, 1, 2, 0, 93, 116, 0, 0, 40 };
	static final int[] SKY = { 0x102060, 0x183070, 0x204080, 0x285090, 0x3060a0, 0x3870b0 };

	// ---- stage files "/g0", "/g1"

	static final int COLS = 40, ROWS = 13;

	/** One page's actors: type, action, flags, effect, x, y (8-px units). */
	static final int[][] ACTORS = {
		{ 5, 0, 12, 0, 9, 22 }, // player
		{ 4, 1, 12, 0, 1, 22 }, // companion
		{ 6, 1, 12, 0, 26, 22 }, // post
		{ 16, 2, 12, 0, 3, 22 }, // item: form 2
		{ 22, 4, 12, 0, 14, 22 }, // liftable
		{ 26, 0, 12, 0, 36, 22 }, // enemy
		{ 11, 1, 12, 0, 42, 22 }, // collectible
		{ 17, 1, 12, 1, 56, 22 }, // runs actor script 1
		{ 12, 1, 0, 0, 64, 22 }, // shown by actor script 1
		{ 15, 1, 12, 0, 74, 22 }, // goal
		{ 16, 1, 12, 0, 6, 22 } // item: form 1
	};

	/** Actor scripts: 1 pans the camera to actor 8 and wakes it. */
	static final int[][] SCRIPTS = { { 5, 6, 8 } };

	/** Colour bands, bottom one first: height in band units, then the colour. */
	static final int[][] BANDS = { { 4, 0x4060a0, 5, 0x6080c0, 4, 0x80a0e0 }, { 4, 0x604040, 5, 0x806060, 4, 0xa08080 } };

	static final int[] TILES = { 0x806030, 0x707070, 0x508030, 0x604080, 0x303050 };

	// ---- sprites

	static final int G = 192; // gravity, 0.75 px per tick per tick

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();
		writeStrings();
		writeMain();
		writeTiles();
		writeSprites();
		writeStage(0, 2);
		writeStage(1, 1);
	}

	static void writeStrings() throws IOException {
		List<byte[]> b = new ArrayList<>();
		b.add(string(array(ASSET_NAMES)));
		b.add(string(array(MENU)));
		b.add(string(array(new String[] { "Tip" })));
		b.add(string(HELP));
		b.add(string(ABOUT));
		b.add(string(END));
		b.add(string("176"));
		b.add(string("208"));
		write("s", b);
	}

	static void writeMain() throws IOException {
		List<byte[]> b = new ArrayList<>();
		int[][] keys = new int[21][0];
		for (int i = 0; i < 4; i++) {
			keys[i] = new int[] { 2, KEY >> 16, KEY >> 8 & 255, KEY & 255, RECOLOUR[i][0] >> 16, RECOLOUR[i][0] >> 8 & 255,
					RECOLOUR[i][0] & 255, RECOLOUR[i][1] >> 16, RECOLOUR[i][1] >> 8 & 255, RECOLOUR[i][1] & 255 };
		}
		b.add(matrix(keys));
		b.add(matrix(new int[][] { { 137, 80, 78, 71, 13, 10, 26, 10 }, ascii("IHDR"), ascii("PLTE"), ascii("IDAT"),
				ascii("tRNS"), { 0, 0, 0, 0, 'I', 'E', 'N', 'D', 0xae, 0x42, 0x60, 0x82 } }));
		b.add(image(120, 120, 0xf0c020));
		b.add(image(120, 120, 0x20c0f0));
		b.add(image(120, 120, 0xf02080));
		b.add(image(160, 48, 0x305828));
		b.add(matrix(new int[][] { { 1, 0 } }));
		b.add(matrix(new int[][] { SLIDE }));
		b.add(matrix(SCRIPT_TABLE));
		int[] directions = new int[32];
		for (int d = 0; d < 16; d++) {
			double a = direction(d);
			directions[d] = (int) -Math.round(64 * Math.cos(a));
			directions[d + 16] = (int) -Math.round(64 * Math.sin(a));
		}
		b.add(matrix(new int[][] { directions }));
		int[] sky = new int[SKY.length * 3];
		for (int i = 0; i < SKY.length; i++) {
			bgr(SKY[i], sky, 3 * i);
		}
		b.add(matrix(new int[][] { sky }));
		b.addAll(titleSprite());
		int[][] dialogs = new int[28][0];
		dialogs[27] = new int[] { 0, 60, 2, 61, 0, 64 };
		b.add(matrix(dialogs));
		String[] texts = new String[65];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "Text " + i;
		}
		texts[60] = "Welcome back.^This page is new to you.";
		texts[61] = "Find the flag at the far end.";
		texts[64] = "Off you go!";
		b.add(string(array(texts)));
		for (int slot = 2; slot <= 13; slot++) {
			b.add(midi(60 + slot));
		}
		write("m", b);
	}

	/** Sprite i draws from tile i; tiles 0-3 hold the key colour. */
	static void writeTiles() throws IOException {
		List<byte[]> b = new ArrayList<>();
		for (int i = 0; i <= 20; i++) {
			b.add(image(96, 48, i < 4 ? KEY : 0x202020 + 0x0b1d37 * i & 0xffffff));
		}
		write("t", b);
	}

	static void writeSprites() throws IOException {
		List<byte[]> b = new ArrayList<>();
		int[][] walk = { { 0 }, { 0, 1 } };
		// 0: walker form and the liftable actor (types 22, 23)
		b.addAll(body(16, 14, false, rows(9, 0, 1, 0, 1, 0), new int[][] { { 0, G, 256, 0 }, { 0, G, 256, 0 }, { 0, G, 0, 0 },
			{ 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, 0, 0, 0 } }));
		// 1: hopper form, types 24 and 25
		b.addAll(body(14, 16, false, rows(5, 0, 1, 1, 0), new int[][] { { 0, G, 384, -1024 }, { 0, G, 384, 0 }, { 0, G, 0, 0 },
			{ 0, 0, 0, 0 }, { 0, G, 0, 0 } }));
		// 2: flyer form (the item's), and the enemy (types 26, 27)
		b.addAll(body(16, 16, true, rows(6, 0, 1, 1, 1, 0), new int[][] { { 0, G, 320, 0 }, { 0, 0, 0, -512 },
			{ 0, 64, 448, -512 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 } }));
		// 3: turner form, types 28 and 29
		b.addAll(body(16, 12, false, rows(8, 0, 1, 0, 1), new int[][] { { 0, G, 256, 0 }, { 0, G, 384, 0 }, { 0, G, 0, -1024 },
			{ 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 } }));
		// 4: companion
		b.addAll(body(12, 20, false, rows(10, 0, 1, 0, 1, 0, 0), new int[][] { { 0, G, 0, 0 }, { 0, G, 320, 0 },
			{ 0, 128, 320, -1792 }, { 0, G, 320, 0 }, { 0, G, 320, 0 }, { 0, G, 0, 0 }, { 0, G, 0, 0 }, { 0, 0, 0, -512 },
			{ 0, 0, 0, 0 }, { 0, G, 0, 0 } }));
		b.addAll(player());
		b.addAll(target());
		b.addAll(particles());
		for (int i = 8; i <= 10; i++) {
			b.addAll(body(8, 8, false, walk, new int[2][4]));
		}
		for (int i = 11; i <= 13; i++) {
			b.addAll(body(10, 10, true, rows(6, 0, 1), new int[6][4]));
		}
		b.addAll(dialog());
		b.addAll(body(16, 32, true, rows(2, 0), new int[2][4])); // 15: goal
		b.addAll(items());
		b.addAll(body(12, 16, true, rows(2, 0), new int[2][4])); // 17: runs a script when touched
		b.addAll(body(12, 12, false, new int[][] { { 0, 1, 0, 1 } }, new int[1][4])); // 18: vanishing
		b.addAll(sprite(new int[][] { { 0, 0, 88, 12 } }, new int[][] { { 0, 0, 0, 0 } }, null, new int[][] { { 0 } },
				new int[1][4])); // 19: energy bar
		b.addAll(lives());
		b.addAll(body(10, 10, false, new int[][] { { 0, 1, 0, 1, 0 } }, new int[1][4])); // 21: vanishing
		b.addAll(body(8, 8, false, walk, new int[2][4])); // 30
		b.addAll(digits());
		write("p", b);
	}

	static void writeStage(int stage, int pages) throws IOException {
		List<byte[]> b = new ArrayList<>();
		int[][] maps = new int[pages][];
		int[][] actors = new int[pages][];
		int[] info = new int[3 + 2 * pages];
		int[][] bands = new int[1 + BANDS.length][];
		bands[0] = new int[pages];
		info[1] = info[2] = 4;
		for (int page = 0; page < pages; page++) {
			maps[page] = map();
			actors[page] = new int[ACTORS.length * 6];
			for (int i = 0; i < ACTORS.length; i++) {
				System.arraycopy(ACTORS[i], 0, actors[page], 6 * i, 6);
			}
			info[3 + 2 * page] = COLS;
			info[4 + 2 * page] = ROWS;
			bands[0][page] = 1 + (stage + page) % BANDS.length;
		}
		for (int i = 0; i < BANDS.length; i++) {
			bands[1 + i] = new int[BANDS[i].length * 2];
			for (int j = 0; j < BANDS[i].length; j += 2) {
				bands[1 + i][2 * j] = BANDS[i][j];
				bgr(BANDS[i][j + 1], bands[1 + i], 2 * j + 1);
			}
		}
		int[] remap = new int[TILES.length];
		Arrays.fill(remap, -1);
		b.add(matrix(maps));
		b.add(matrix(new int[][] { remap }));
		b.add(matrix(actors));
		b.add(matrix(new int[][] { info }));
		b.add(matrix(SCRIPTS));
		b.add(matrix(bands));
		byte[][][] tiles = new byte[TILES.length][][];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = png(16, 16, TILES[i]);
		}
		b.add(images(tiles));
		b.add(midi(48 + stage));
		b.add(midi(52 + stage));
		write("g" + stage, b);
	}

	/**
	 * Solid tiles 0-3 (below tileInfo's thresholds of 4), tile 4 only drawn. Ground two rows deep
	 * with a two-column pit, walls at both ends and a low wall at column 14. Cells are stored + 1.
	 */
	static int[] map() {
		int[] cells = new int[COLS * ROWS];
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				int tile = -1;
				if (col == 0 || col == COLS - 1 || col == 14 && row >= 9) {
					tile = 1;
				} else if (row >= 11 && col != 24 && col != 25) {
					tile = row == 11 ? 2 : 0;
				} else if (row == 7 && col >= 28 && col < 32) {
					tile = 3;
				} else if (row == 3 && col % 9 == 5) {
					tile = 4;
				}
				cells[row * COLS + col] = tile + 1;
			}
		}
		return cells;
	}

	// ---- sprites: rects (x, y, w, h) in the sprite's image; frames (parts: rect, transform, x, y);
	// boxes (per frame the hit box, then the box others touch; null for none); actions (frame
	// numbers); offsets (per action accelX, accelY, moveStep, speedY; 256 = 1 px)

	static List<byte[]> sprite(int[][] rects, int[][] frames, int[][] boxes, int[][] actions, int[][] offsets) {
		List<byte[]> b = new ArrayList<>();
		b.add(matrix(new int[][] { flat(rects) }));
		b.add(matrix(new int[][] { boxes == null ? new int[0] : flat(boxes) }));
		b.add(matrix(frames));
		b.add(matrix(actions));
		b.add(matrix(new int[][] { flat(offsets) }));
		return b;
	}

	/**
	 * An actor w x h standing on its origin: frame 0, and frame 1 two pixels shorter. Others touch
	 * it only when touch is set.
	 */
	static List<byte[]> body(int w, int h, boolean touch, int[][] actions, int[][] offsets) {
		int x = -w / 2, r = x + w;
		return sprite(new int[][] { { 0, 0, w, h }, { 0, 0, w, h - 2 } }, new int[][] { { 0, 0, x, -h }, { 1, 0, x, 2 - h } },
				new int[][] { { x, -h, r, 0, touch ? x : 0, touch ? -h : 0, touch ? r : 0, 0 },
					{ x, 2 - h, r, 0, touch ? x : 0, touch ? 2 - h : 0, touch ? r : 0, 0 } },
				actions, offsets);
	}

	/** n actions, each running the given frames. */
	static int[][] rows(int n, int... frames) {
		int[][] r = new int[n][];
		Arrays.fill(r, frames);
		return r;
	}

	/** 5: the player. Frame 2 reaches forward with its second box; frame 3 carries an actor. */
	static List<byte[]> player() {
		int[][] actions = {
			{ 0 }, { 0, 1 }, { 0 }, { 1, 0 }, { 0, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1 }, { 1 }, // 0-7
			{ 2, 2 }, { 1, 1 }, { 1, 1, 3, 3, 3, 3 }, { 3 }, { 3, 3, 0, 0 }, { 0 }, { 1, 1, 1, 1, 1, 1 }, // 8-14
			{ 3 }, { 0, 0 }, { 1 } // 15-17
		};
		int[][] offsets = new int[18][];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = new int[] { 0, G, i == 4 ? 512 : i == 11 ? 384 : 0, i == 5 ? -2304 : i == 14 ? -768 : 0 };
		}
		return sprite(new int[][] { { 0, 0, 14, 28 }, { 0, 0, 14, 24 }, { 0, 0, 10, 6 }, { 0, 0, 16, 14 } },
				new int[][] { { 0, 0, -7, -28 }, { 1, 0, -7, -24 }, { 0, 0, -7, -28, 2, 0, 7, -18 }, { 0, 0, -7, -28, 3, 0, -8, -42 } },
				new int[][] { { -7, -28, 7, 0, 0, 0, 0, 0 }, { -7, -24, 7, 0, 0, 0, 0, 0 }, { -7, -28, 7, 0, 0, -28, 18, 0 },
					{ -7, -28, 7, 0, 0, 0, 0, 0 } },
				actions, offsets);
	}

	/** Throw direction d of 16, from 10 degrees above forward to 160: offsetTable and sprite 6 agree. */
	static double direction(int d) {
		return Math.toRadians(10 + 10 * d);
	}

	/** A colour as the code reads sky and band colours: blue, green, red. */
	static void bgr(int colour, int[] to, int at) {
		to[at] = colour & 255;
		to[at + 1] = colour >> 8 & 255;
		to[at + 2] = colour >> 16;
	}

	/** 6: row 0 the throw target, a dot for each of the 16 directions; row 1 a post. */
	static List<byte[]> target() {
		int[][] frames = new int[17][];
		int[][] boxes = new int[17][];
		int[] turn = new int[16];
		for (int d = 0; d < 16; d++) {
			double a = direction(d);
			frames[d] = new int[] { 0, 0, (int) Math.round(32 * Math.cos(a)) - 3, (int) -Math.round(32 * Math.sin(a)) - 43 };
			boxes[d] = new int[] { -8, -40, 8, 0, 0, 0, 0, 0 };
			turn[d] = d;
		}
		frames[16] = new int[] { 1, 0, -5, -24 };
		boxes[16] = new int[] { -5, -24, 5, 0, 0, 0, 0, 0 };
		return sprite(new int[][] { { 0, 0, 6, 6 }, { 0, 0, 10, 24 } }, frames, boxes, new int[][] { turn, { 16 } },
				new int[2][4]);
	}

	/** 7: game-end particles: heads 0-7 in two rows of one length, trail points 8-10. */
	static List<byte[]> particles() {
		int[][] frames = new int[11][];
		for (int i = 0; i < 11; i++) {
			frames[i] = new int[] { i < 8 ? 0 : i < 10 ? 1 : 2, 0, 0, 0 };
		}
		return sprite(new int[][] { { 0, 0, 4, 4 }, { 0, 0, 3, 3 }, { 0, 0, 2, 2 } }, frames, null,
				new int[][] { { 0, 1, 2, 3 }, { 4, 5, 6, 7 } }, new int[2][4]);
	}

	/** 14: dialog poses 0-5, backdrop frame 16. */
	static List<byte[]> dialog() {
		int[][] frames = new int[17][0];
		frames[0] = new int[] { 0, 0, 0, 0 };
		frames[1] = new int[] { 0, 0, 0, 1 };
		frames[16] = new int[] { 1, 0, -2, -2 };
		return sprite(new int[][] { { 0, 0, 24, 32 }, { 0, 0, 28, 36 } }, frames, null, rows(6, 0, 0, 1, 1), new int[6][4]);
	}

	/** 16: items 0-3 in the slot bar, 4-7 highlighted, 8-11 lying in the map (actions 0-3). */
	static List<byte[]> items() {
		int[][] frames = new int[12][];
		int[][] boxes = new int[12][];
		for (int i = 0; i < 12; i++) {
			frames[i] = i < 4 ? new int[] { 0, 0, 3, 3 } : i < 8 ? new int[] { 1, 0, 1, 1 } : new int[] { 0, 0, -6, -12 };
			boxes[i] = i < 8 ? new int[8] : new int[] { -6, -12, 6, 0, -6, -12, 6, 0 };
		}
		return sprite(new int[][] { { 0, 0, 12, 12 }, { 0, 0, 16, 16 } }, frames, boxes,
				new int[][] { { 8 }, { 9 }, { 10 }, { 11 } }, new int[4][4]);
	}

	/** 20: lives meter 0-5, icons 6 (lives) and 7 (time), an animation of 8-11. */
	static List<byte[]> lives() {
		int[][] frames = new int[12][];
		for (int k = 0; k <= 5; k++) {
			frames[k] = new int[4 * k];
			for (int i = 0; i < k; i++) {
				System.arraycopy(new int[] { 0, 0, 2 + 9 * i, 4 }, 0, frames[k], 4 * i, 4);
			}
		}
		frames[6] = new int[] { 1, 0, 0, 0 };
		frames[7] = new int[] { 1, 0, 0, 2 };
		for (int i = 0; i < 4; i++) {
			frames[8 + i] = new int[] { 2, 0, 2, i == 3 ? 1 : i };
		}
		return sprite(new int[][] { { 0, 0, 8, 10 }, { 0, 0, 16, 16 }, { 0, 0, 12, 12 } }, frames, null,
				new int[][] { { 8, 9, 10, 11 } }, new int[1][4]);
	}

	/** 31: digits 0-9 and signs 10-12. */
	static List<byte[]> digits() {
		int[][] frames = new int[13][];
		for (int d = 0; d < 10; d++) {
			frames[d] = segments(d, 0, 8);
		}
		for (int i = 10; i < 13; i++) {
			frames[i] = new int[] { 2, 0, 1, 2 };
		}
		return sprite(new int[][] { { 0, 0, 6, 2 }, { 0, 0, 2, 4 }, { 0, 0, 6, 6 } }, frames, null, new int[][] { { 0 } },
				new int[1][4]);
	}

	/** Segments a-g of each digit. */
	static final String[] SEGMENTS = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg" };

	/** A digit w wide drawn from segments: rect h (w - 2 x 2) across, rect h + 1 (2 x 4) down. */
	static int[] segments(int digit, int h, int w) {
		String on = SEGMENTS[digit];
		int[] parts = new int[4 * on.length()];
		for (int i = 0; i < on.length(); i++) {
			int[] at = { h, 0, 1, 0 };
			switch (on.charAt(i)) {
			case 'b': at = new int[] { h + 1, 0, w - 2, 1 }; break;
			case 'c': at = new int[] { h + 1, 0, w - 2, 5 }; break;
			case 'd': at = new int[] { h, 0, 1, 8 }; break;
			case 'e': at = new int[] { h + 1, 0, 0, 5 }; break;
			case 'f': at = new int[] { h + 1, 0, 0, 1 }; break;
			case 'g': at = new int[] { h, 0, 1, 4 }; break;
			}
			System.arraycopy(at, 0, parts, 4 * i, 4);
		}
		return parts;
	}

	/**
	 * Main file blocks 11-15, the title sheet: 1 title box, 2-5 landscape, 6-8 animation, 9 flyer,
	 * 10 and 12 panel edges, 20-29 digits, 30-55 letters, 56-58 stage labels, 59 reset entry, 60-69 small
	 * digits, 70 empty list, 71 score header, 72 name line, 73 total.
	 */
	static List<byte[]> titleSprite() {
		int[][] frames = new int[74][0];
		frames[1] = new int[] { 5, 0, -50, 8 };
		frames[2] = new int[] { 3, 0, 0, 0 };
		frames[3] = new int[] { 3, 0, 0, 0 };
		frames[4] = new int[] { 4, 0, 0, 0 };
		frames[5] = new int[] { 2, 0, -80, 0 };
		for (int i = 6; i <= 8; i++) {
			frames[i] = new int[] { 6, 0, -8, -8 - 2 * (i - 6) };
		}
		frames[9] = new int[] { 6, 0, 0, 0 };
		frames[10] = new int[] { 1, 0, -75, 0 };
		frames[12] = new int[] { 1, 0, -75, 13 };
		for (int d = 0; d < 10; d++) {
			frames[20 + d] = frames[60 + d] = segments(d, 7, 6);
		}
		for (int i = 30; i <= 55; i++) {
			frames[i] = new int[] { 0, 0, 0, 0 };
		}
		for (int i = 56; i <= 59; i++) {
			frames[i] = new int[] { 6, 0, -40, 2 };
		}
		frames[70] = new int[] { 3, 0, -32, 0 };
		frames[71] = new int[] { 5, 0, 38, 2 };
		frames[72] = new int[] { 7, 0, 4, 10, 7, 0, 164, 10 };
		frames[73] = new int[] { 6, 0, 0, 0 };
		return sprite(new int[][] { { 0, 0, 8, 10 }, { 0, 0, 150, 3 }, { 0, 0, 160, 24 }, { 0, 0, 64, 12 }, { 0, 0, 40, 10 },
			{ 0, 0, 100, 20 }, { 0, 0, 16, 16 }, { 0, 0, 4, 2 }, { 0, 0, 2, 4 } }, frames, null,
				new int[][] { { 6, 7, 8, 7 }, { 6, 8 }, { 10, 11, 12 } }, new int[1][4]);
	}

	// ---- writers

	/** Container: 3-byte count N, N 3-byte offsets from the end of the header, the blocks. */
	static void write(String name, List<byte[]> blocks) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int n = blocks.size() + 1;
		int offset = 0;
		little(o, n, 3);
		little(o, 0, 3);
		for (byte[] block : blocks) {
			little(o, offset += block.length, 3);
		}
		for (byte[] block : blocks) {
			o.write(block);
		}
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			o.writeTo(f);
		}
	}

	static void little(ByteArrayOutputStream o, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			o.write(value >> 8 * i & 255);
		}
	}

	/**
	 * Block of rows: 4-byte header (rows, ragged flag, value count), the row lengths, the values.
	 * Rows of one length are a grid instead: the header holds rows and the row length, and no
	 * row lengths follow. A value outside -127..127 is escaped as one 16-bit value.
	 */
	static byte[] matrix(int[][] rows) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int size = 0;
		boolean grid = true;
		for (int[] row : rows) {
			size += row.length;
			grid &= row.length == rows[0].length;
		}
		int head = rows.length << 16 | (grid ? rows[0].length : 0x8000 | size);
		o.write(head >>> 24);
		o.write(head >> 16 & 255);
		o.write(head >> 8 & 255);
		o.write(head & 255);
		for (int[] row : rows) {
			if (!grid) {
				value(o, row.length);
			}
		}
		for (int[] row : rows) {
			for (int v : row) {
				value(o, v);
			}
		}
		return o.toByteArray();
	}

	static void value(ByteArrayOutputStream o, int v) {
		if (v < -127 || v > 127) {
			o.write(0x80);
			o.write(0x10);
			o.write(1);
			o.write(v >> 8 & 255);
			o.write(v & 255);
		} else {
			o.write(v & 255);
		}
	}

	static int[] flat(int[][] rows) {
		int size = 0;
		for (int[] row : rows) {
			size += row.length;
		}
		int[] r = new int[size];
		size = 0;
		for (int[] row : rows) {
			System.arraycopy(row, 0, r, size, row.length);
			size += row.length;
		}
		return r;
	}

	static int[] ascii(String s) {
		int[] r = new int[s.length()];
		for (int i = 0; i < r.length; i++) {
			r[i] = s.charAt(i);
		}
		return r;
	}

	static String array(String[] items) {
		StringBuilder s = new StringBuilder().append(items.length);
		for (String item : items) {
			s.append('|').append(item);
		}
		return s.toString();
	}

	/** String block: 2 spare bytes, then each char little-endian XOR 0xAAAA. */
	static byte[] string(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0);
		for (int i = 0; i < s.length(); i++) {
			little(o, s.charAt(i) ^ 0xAAAA, 2);
		}
		return o.toByteArray();
	}

	static byte[] image(int w, int h, int rgb) {
		return images(new byte[][][] { png(w, h, rgb) });
	}

	/**
	 * Images block: frame count; per frame its chunk count; per chunk the data length (2 bytes
	 * big-endian), the chunkHeaders index of its type, the data and the CRC.
	 */
	static byte[] images(byte[][][] frames) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(frames.length);
		for (byte[][] chunks : frames) {
			o.write(chunks.length);
			for (int i = 0; i < chunks.length; i++) {
				String type = i == 0 ? "IHDR" : i == 1 ? "PLTE" : "IDAT";
				CRC32 crc = new CRC32();
				crc.update(type.getBytes());
				crc.update(chunks[i]);
				o.write(chunks[i].length >> 8);
				o.write(chunks[i].length & 255);
				o.write(i + 1);
				o.write(chunks[i], 0, chunks[i].length);
				o.write((int) (crc.getValue() >> 24));
				o.write((int) (crc.getValue() >> 16 & 255));
				o.write((int) (crc.getValue() >> 8 & 255));
				o.write((int) (crc.getValue() & 255));
			}
		}
		return o.toByteArray();
	}

	/** The IHDR, PLTE and IDAT data of a w x h image of one palette colour. */
	static byte[][] png(int w, int h, int rgb) {
		byte[] header = { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0 };
		byte[] palette = { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb };
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			z.write(new byte[(w + 1) * h]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return new byte[][] { header, palette, pixels.toByteArray() };
	}

	/** A format 0 MIDI file of one quarter note. */
	static byte[] midi(int note) {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xff, 0x2f, 0 };
	}
}
