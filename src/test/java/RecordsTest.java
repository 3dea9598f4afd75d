/*
 * Plays two pages and saves a name after each, checks the stage record in cellData, replays page 0
 * from the records list, and then clears the records through the list's reset row. The test keeps
 * cellData[0] from the first read and checks it after later steps, so the game updates that array
 * in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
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
		// The best value comes from the run, so it is read as two little-endian bytes at offset 4
		// and not fixed in the test.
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
		// After two played pages the list holds three entries, and menuItems carries the same best
		// value at offset 5.
		assertEquals((byte) 3, Host.get("entryCount"));
		assertEquals(best, MainMidlet.readInt((byte[]) Host.get("menuItems"), 5, 2));
		// The left soft key replays the selected entry, here page 0.
		Host.tap(Host.LEFT_SOFT);
		Host.awaitPlay();
		assertEquals(0, Host.get("pageIndex"));
		// The replay changes only byte 7, from 1 to 2, and the best value stays.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, (byte) best, (byte) (best >> 8), 1, 2, 0, 1 }, Arrays.copyOf(stage, 10));

		// The list's reset row comes after 18 played pages, more than these stages hold: it is
		// selected directly. Choosing it clears each stage's own record.
		Host.tap(Host.LEFT_SOFT);
		Host.choose(1);
		Host.awaitTitle();
		Host.records();
		Field row = GameCanvas.class.getDeclaredField("selectedRow");
		row.setAccessible(true);
		row.set(Host.canvas, (byte) 18);
		Host.tap(Host.LEFT_SOFT);
		Host.await("the records cleared", () -> Host.get("entryCount").equals((byte) 0));
		// Records 1 and 2 of the save store still read, but as ten zero bytes.
		for (int record = 1; record <= 2; record++) {
			byte[] back = new byte[10];
			assertTrue(MainMidlet.accessRecord("save", record, back, true));
			assertArrayEquals(new byte[10], back);
		}
	}
}
