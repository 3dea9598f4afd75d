/*
 * Walks the pause menu from play: the right soft key resumes, items 2 and 3 toggle hint and sound,
 * item 4 opens help inside the pause, item 0 restarts the page and item 1 quits to the title. Each
 * pause goes through pause(), which waits for screenMode 3 and stageState 0 before any choice is
 * made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseMenuOptionsAndResume() throws Exception {
		Host.play();
		int home = Host.actor(0).xPos;
		pause();
		Host.tap(Host.RIGHT_SOFT);
		Host.await("resume", () -> GameCanvas.screenMode == 1);

		pause();
		Host.choose(2);
		Host.await("hint on", () -> GameCanvas.hintEnabled);
		// Item 2 toggles, so choosing it a second time turns hint off again.
		Host.choose(2);
		Host.await("hint off", () -> !GameCanvas.hintEnabled);
		Host.choose(3);
		Host.await("sound off", () -> !(Boolean) Host.get("soundEnabled"));
		Host.choose(4);
		// Help opened inside the pause shows as stageState -2, and the right soft key brings back
		// stageState 0.
		Host.await("help", () -> GameCanvas.stageState == -2);
		assertTrue(Host.get("textSource") == Host.get("label1"));
		Host.tap(Host.RIGHT_SOFT);
		Host.await("the pause menu", () -> GameCanvas.stageState == 0);

		// The player is moved 40 pixels so that the restart's return to the start x can be seen.
		Host.actor(0).xPos += 40 << 8;
		Host.choose(0);
		Host.awaitPlay();
		assertEquals(home, Host.actor(0).xPos);
		pause();
		Host.choose(1);
		Host.awaitTitle();
		// Quitting leaves scripted false.
		assertFalse((Boolean) Host.get("scripted"));
	}

	static void pause() throws Exception {
		Host.tap(Host.LEFT_SOFT);
		Host.await("the pause menu", () -> GameCanvas.screenMode == 3 && GameCanvas.stageState == 0);
	}
}
