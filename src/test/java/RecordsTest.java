import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void recordsListPlayedPagesAndPlayTheOneChosen() throws Exception {
		Host.play();
		Host.finishPage();
		Host.tap(Host.DOWN);
		Host.saveName();
		Host.awaitPlay();
		byte[] stage = ((byte[][]) Host.get("cellData"))[0];
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, java.util.Arrays.copyOf(stage, 4));
		assertTrue(MainMidlet.readInt(stage, 4, 2) > 0);
		assertEquals(1, MainMidlet.readInt(stage, 7, 2));

		Host.tap(Host.LEFT_SOFT);
		Host.choose(1);
		Host.awaitTitle();
		Host.choose(1);
		Host.await("the records list", () -> GameCanvas.screenMode == 2 && Host.get("subState").equals((byte) 1)
				&& Host.get("phaseTimer").equals(0));
		assertEquals((byte) 2, Host.get("entryCount"));
		byte[] items = (byte[]) Host.get("menuItems");
		assertEquals(MainMidlet.readInt(stage, 4, 2), MainMidlet.readInt(items, 5, 2));
		Host.tap(Host.DOWN);
		Host.tap(Host.LEFT_SOFT);
		Host.awaitPlay();
		assertEquals(1, Host.get("pageIndex"));
		assertEquals(2, MainMidlet.readInt(stage, 17, 2));
	}
}
