/*
 * Checks that a second run, sharing a record store with a first run that finished page 0 and
 * paused on page 1, opens page 1 with dialog block 27 when started from the records list. Fire
 * steps through the dialog's entries to the last one, text 64, and the left soft key then starts
 * play with hints on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {

	@Test
	public void firstPagePlayedThatIsNotTheFirstOpensWithTheDialog() throws Exception {
		Host.secondRun();
		Host.records();
		Host.tap(Host.DOWN);
		Host.tap(Host.LEFT_SOFT);
		Host.await("the dialog", () -> GameCanvas.screenMode == 7);
		assertEquals(1, Host.get("pageIndex"));
		byte[][] dialogs = (byte[][]) Host.get("levelScripts");
		assertTrue(Host.get("levelScript") == dialogs[27]);
		// Fire is pressed only once the speaker has settled and stopped scrolling, and each round
		// waits for scriptPos to move, so no tap is lost or counted twice.
		while (!(Boolean) Host.get("finalEntry")) {
			int at = (Integer) Host.get("scriptPos");
			Host.await("the speaker", () -> (Boolean) Host.get("settled") && !(Boolean) Host.get("scrolling"));
			Host.tap(Host.FIRE);
			Host.await("the next entry", () -> (Integer) Host.get("scriptPos") != at);
		}
		assertEquals(64, dialogs[27][(Integer) Host.get("scriptPos") + 1]);
		Host.await("the speaker", () -> (Boolean) Host.get("settled"));
		Host.tap(Host.LEFT_SOFT);
		Host.await("play", () -> GameCanvas.screenMode == 1);
		assertTrue(GameCanvas.hintEnabled);
	}
}
