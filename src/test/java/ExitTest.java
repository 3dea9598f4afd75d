/*
 * Picks the title's sixth option twice: the right soft key answers no and returns to the title,
 * and the left soft key answers yes and ends the MIDlet.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksNoReturnsToTitleYesEndsTheMidlet() throws Exception {
		Host.title();
		Host.choose(5);
		awaitQuestion();
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitTitle();
		Host.choose(5);
		awaitQuestion();
		Host.tap(Host.LEFT_SOFT);
		Host.await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(MainMidlet.instance) == null);
		assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
	}

	static void awaitQuestion() throws Exception {
		// On screenMode 2, subState 4 is the exit question.
		Host.await("the exit question", () -> GameCanvas.screenMode == 2 && Host.get("subState").equals((byte) 4));
	}
}
