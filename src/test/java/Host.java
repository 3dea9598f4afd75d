import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game the way the host does, in this JVM, and drives it through its canvas: keys
 * pressed and released, and bounded waits for the game's own state.
 */
class Host {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameCanvas canvas;

	interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the MIDlet with a record store in memory and waits for the sound question. */
	static void launch() throws Exception {
		launch("memory");
	}

	/** rms is memory, or file for a store kept under user.home between runs. */
	static void launch(String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "MainMidlet" });
		await("the game's canvas", () -> MainMidlet.instance != null
				&& Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
		await("the sound question", () -> GameCanvas.screenMode == 4 && get("animStep").equals(0));
	}

	/** Launches, answers the sound question and waits for the title menu. */
	static void title() throws Exception {
		title("memory");
	}

	static void title(String rms) throws Exception {
		launch(rms);
		tap(LEFT_SOFT);
		awaitTitle();
	}

	static void awaitTitle() throws Exception {
		await("the title menu", () -> GameCanvas.screenMode == 2 && get("subState").equals((byte) 0)
				&& get("phaseTimer").equals(0));
	}

	/** Moves a menu down to an option and chooses it. */
	static void choose(int option) throws Exception {
		while (!get("menuSelection").equals((byte) option)) {
			tap(DOWN);
			awaitScroll();
		}
		awaitScroll();
		tap(LEFT_SOFT);
	}

	/** The title menu scrolls its label for a few frames after a move, and ignores keys then. */
	static void awaitScroll() throws Exception {
		await("the menu's scroll", () -> GameCanvas.screenMode != 2 || (Byte) get("scrollStep") < 6
				|| (Byte) get("scrollStep") > 10);
	}

	/** From the title, opens the records list. */
	static void records() throws Exception {
		choose(1);
		await("the records list", () -> GameCanvas.screenMode == 2 && get("subState").equals((byte) 1)
				&& get("phaseTimer").equals(0));
	}

	/** From launch, starts stage 0 page 0 and waits until it plays. */
	static void play() throws Exception {
		title();
		tap(LEFT_SOFT);
		awaitPlay();
	}

	static void awaitPlay() throws Exception {
		await("play", () -> GameCanvas.screenMode == 1 && !(Boolean) get("scripted") && GameCanvas.stageState == 0
				&& actor(0).type == 5 && actor(0).floorTile == 3);
	}

	/** Puts the player beside the goal and waits for the name entry of the tally. */
	static void finishPage() throws Exception {
		actor(0).xPos = actor(9).xPos - (10 << 8);
		await("the name entry", () -> GameCanvas.screenMode == 3 && (Boolean) get("editingName"));
	}

	/** Saves the name once it stops flashing, then goes on to the next page. */
	static void saveName() throws Exception {
		await("the name to stop flashing", () -> (Integer) get("phaseTimer") >= 15);
		tap(RIGHT_SOFT);
		await("the name saved", () -> !(Boolean) get("editingName"));
		tap(RIGHT_SOFT);
	}

	/**
	 * Waits two frames, so that the screen just reached listens for keys, then presses the key
	 * until a paint sees it down and releases it.
	 */
	static void tap(int key) throws Exception {
		Thread.sleep(200);
		int mask = MainMidlet.keyMask(key);
		canvas.keyPressed(key);
		await("the key to be seen", () -> (GameCanvas.keysPrevious & mask) != 0);
		canvas.keyReleased(key);
	}

	/** Holds a key until the check passes. */
	static void hold(int key, Check until) throws Exception {
		canvas.keyPressed(key);
		try {
			await("a held key's result", until);
		} finally {
			canvas.keyReleased(key);
		}
	}

	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screenMode " + GameCanvas.screenMode
						+ ", stageState " + GameCanvas.stageState + ")");
			}
			Thread.sleep(5);
		}
	}

	static Actor actor(int i) {
		return AnimationController.nodes[i];
	}

	/** A field of the canvas, static or not. */
	static Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	/** Calls a method of the canvas that takes no arguments. */
	static Object call(String name) throws Exception {
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(canvas);
	}

	/** After a first run in another JVM, starts this run on the same record store, at the title. */
	static void secondRun() throws Exception {
		firstRun(java.nio.file.Files.createTempDirectory("home").toFile());
		title("file");
	}

	/**
	 * A first run in another JVM, with its record store under home: finishes stage 0 page 0 under
	 * the name "BAAA", pauses page 1, quits to the title and exits.
	 */
	static void firstRun(File home) throws Exception {
		Process p = new ProcessBuilder("java", "--patch-module", "java.base=" + System.getProperty("data"), "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + home, "Host").redirectErrorStream(true)
				.redirectOutput(new File(home, "run.log")).start();
		if (!p.waitFor(3, java.util.concurrent.TimeUnit.MINUTES) || p.exitValue() != 0) {
			p.destroyForcibly();
			throw new AssertionError("the first run failed; see " + home + "/run.log");
		}
		System.setProperty("user.home", home.getPath());
	}

	public static void main(String[] args) throws Exception {
		try {
			playFirstRun();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	static void playFirstRun() throws Exception {
		title("file");
		tap(LEFT_SOFT);
		awaitPlay();
		finishPage();
		tap(DOWN);
		saveName();
		awaitPlay();
		tap(LEFT_SOFT);
		await("the pause menu", () -> GameCanvas.screenMode == 3);
		choose(1);
		awaitTitle();
		choose(5);
		await("the exit question", () -> get("subState").equals((byte) 4));
		tap(LEFT_SOFT);
		await("the exit", () -> GameCanvas.screenMode == 5);
	}
}
