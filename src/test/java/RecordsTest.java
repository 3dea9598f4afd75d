import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void recordsListPlayedPagesAndReplayingOneKeepsItsBestName() throws Exception {
		Host.play();
		Host.finishPage();
		Host.tap(Host.DOWN);
		Host.saveName();
		Host.awaitPlay();
		byte[] stage = ((byte[][]) Host.get("cellData"))[0];
		int best = MainMidlet.readInt(stage, 4, 2);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, (byte) best, (byte) (best >> 8), 1, 1, 0, 1 }, Arrays.copyOf(stage, 10));
		Host.finishPage();
		Host.tap(Host.DOWN);
		Host.saveName();
		Host.awaitPlay();
		assertArrayEquals(new byte[] { 2, 0, 0, 0 }, Arrays.copyOfRange(stage, 10, 14));

		Host.tap(Host.LEFT_SOFT);
		Host.choose(1);
		Host.awaitTitle();
		Host.records();
		assertEquals((byte) 3, Host.get("entryCount"));
		assertEquals(best, MainMidlet.readInt((byte[]) Host.get("menuItems"), 5, 2));
		Host.tap(Host.LEFT_SOFT);
		Host.awaitPlay();
		assertEquals(0, Host.get("pageIndex"));
		assertArrayEquals(new byte[] { 1, 0, 0, 0, (byte) best, (byte) (best >> 8), 1, 2, 0, 1 }, Arrays.copyOf(stage, 10));
	}
}
