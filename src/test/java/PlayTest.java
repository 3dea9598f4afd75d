/*
 * Jumps, walks and looks in a started game: a jump rises more than 24 pixels, falls through action
 * 6 or 7 and lands back at the start height on floor tile 3 with five lives. Then walking right
 * scrolls the camera, and the right soft key turns the view to the companion.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

	@Test
	public void walkJumpFallAndLookAtTheCompanion() throws Exception {
		Host.play();
		Actor player = Host.actor(0);
		int x = player.xPos, y = player.yPos;
		Host.tap(Host.UP);
		Host.await("a jump", () -> player.yPos < y - (24 << 8));
		Host.await("a fall", () -> player.action == 6 || player.action == 7);
		Host.await("a landing", () -> player.action == 0 && player.floorTile == 3);
		assertEquals(y, player.yPos);
		assertEquals(5, GameCanvas.lives);

		// Right is held until walking (action 4) has moved the player 24 pixels and the camera has
		// scrolled past 0.
		Host.hold(Host.RIGHT, () -> player.action == 4 && player.xPos > x + (24 << 8) && AnimationController.posX > 0);
		Host.await("a stop", () -> player.action == 0);

		int view = AnimationController.posX;
		Host.tap(Host.RIGHT_SOFT);
		Host.await("the look", () -> !AnimationController.facingRight);
		// The look first clears facingRight, and then the camera moves left of where it stood.
		Host.await("the camera on the companion", () -> AnimationController.posX < view);
	}
}
