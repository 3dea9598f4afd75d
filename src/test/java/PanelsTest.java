/*
 * Opens help and about from the title menu, checks which label each one shows, scrolls help, and
 * closes both with the right soft key.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PanelsTest {

	@Test
	public void helpAndAboutOpenScrollAndClose() throws Exception {
		Host.title();
		Host.choose(2);
		awaitPanel();
		assertSame(Host.get("label1"), Host.get("textSource"));
		// Down is held until the first shown line is past 0.
		Host.hold(Host.DOWN, () -> (Integer) Host.get("textLine") > 0);
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitTitle();

		Host.choose(4);
		awaitPanel();
		assertSame(Host.get("label2"), Host.get("textSource"));
		assertTrue(((short[]) Host.get("textLayout")).length >= 4);
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitTitle();
	}

	/**
	 * A panel counts as open once subState is 1 and phaseTimer has run down to 0; Host.get returns
	 * boxed values, so they are compared with equals.
	 */
	static void awaitPanel() throws Exception {
		Host.await("a text panel", () -> Host.get("subState").equals((byte) 1) && Host.get("phaseTimer").equals(0));
	}
}
