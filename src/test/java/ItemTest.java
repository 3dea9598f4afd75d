import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest {

	@Test
	public void itemFliesToTheSlotBarAndTransformsUntilTheEnergyRunsOut() throws Exception {
		Host.play();
		Actor player = Host.actor(0);
		Host.hold(Host.LEFT, () -> GameCanvas.projectileTicks > 0);
		Host.await("the item in its slot", () -> GameCanvas.highScores[0] == 2 && player.action == 0);
		Host.tap('#');
		assertEquals(0, GameCanvas.highlightIndex);
		Host.tap('0');
		Host.await("the item's form", () -> player.type == 2);
		Host.hold(Host.RIGHT, () -> player.type == 5);
		assertEquals(0, GameCanvas.timer);
	}
}
