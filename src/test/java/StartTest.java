/*
 * Choosing title item 0 starts stage 0 page 0 with the player, actor 0, as type 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startPlaysStageZeroPageZero() throws Exception {
		Host.title();
		Host.choose(0);
		Host.awaitPlay();
		assertEquals((byte) 0, Host.get("stageNumber"));
		assertEquals(0, Host.get("pageIndex"));
		assertEquals(5, Host.actor(0).type);
	}
}
