/*
 * Plays a started game by keys: holding left fills slot 1 with item 1 and slot 0 with item 2, '#'
 * selects slot 0, '0' turns the player to type 2, and holding right runs until type 5 returns with
 * the timer at zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest {

	@Test
	public void itemFliesToTheSlotBarAndTransformsUntilTheEnergyRunsOut() throws Exception {
		Host.play();
		Actor player = Host.actor(0);
		Host.hold(Host.LEFT, () -> GameCanvas.itemSlots[1] == 1);
		// Slots are read only once no projectile is in flight and the player stands still.
		Host.await("both items in their slots", () -> GameCanvas.projectileTicks <= 0 && player.action == 0);
		assertEquals(2, GameCanvas.itemSlots[0]);
		assertEquals(1, GameCanvas.selectedSlot);
		Host.tap('#');
		Host.await("the other slot", () -> GameCanvas.selectedSlot == 0);
		Host.tap('0');
		Host.await("the item's form", () -> player.type == 2);
		Host.hold(Host.RIGHT, () -> player.type == 5);
		assertEquals(0, GameCanvas.timer);
	}
}
