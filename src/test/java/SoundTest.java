/*
 * Declines sound at launch, turns it on from the title menu and off from the pause menu, checking
 * soundEnabled, the label from soundLabel, and whether the players in given slots are started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void soundItemsToggleTheLabelAndThePlayers() throws Exception {
		Host.launch();
		// The right soft key answers the launch's sound question with no, so slot 7's player is
		// not started.
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitTitle();
		assertFalse((Boolean) Host.get("soundEnabled"));
		assertFalse(started(7));

		Host.choose(3);
		Host.await("sound on", () -> (Boolean) Host.get("soundEnabled"));
		assertEquals(" on", Host.call("soundLabel"));
		// Moving the cursor starts slot 11 once sound is on.
		Host.tap(Host.DOWN);
		Host.await("the menu's sound", () -> started(11));

		Host.tap(Host.UP);
		Host.choose(0);
		Host.awaitPlay();
		Host.tap(Host.LEFT_SOFT);
		Host.choose(3);
		Host.await("sound off", () -> !(Boolean) Host.get("soundEnabled"));
		assertEquals(" off", Host.call("soundLabel"));
		Host.tap(Host.RIGHT_SOFT);
		Host.await("play", () -> GameCanvas.screenMode == 1);
		// With sound off, slot 0's player is not started on resume.
		assertFalse(started(0));
	}

	/**
	 * A slot with no player counts as not started.
	 */
	static boolean started(int slot) throws Exception {
		Player p = ((Player[]) Host.get("players"))[slot];
		return p != null && p.getState() == Player.STARTED;
	}
}
