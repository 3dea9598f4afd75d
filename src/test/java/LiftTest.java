/*
 * Walks the player up to the box, lifts it with fire, waits for the lifted target to turn and
 * throws it, checking each stage through actor fields and the private
 * AnimationController.targetNode.
 */
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

public class LiftTest {

	@Test
	public void liftTurnTheTargetAndThrow() throws Exception {
		Host.play();
		Actor player = Host.actor(0), box = Host.actor(4);
		// Positions are in 1/256 pixel, so the walk stops once the box is less than 30 pixels
		// ahead.
		Host.hold(Host.RIGHT, () -> box.xPos - player.xPos < (30 << 8));
		Host.await("a stop", () -> player.action == 0);
		Host.tap(Host.FIRE);
		Host.await("the lift", () -> player.action == 15);
		assertSame(box, AnimationController.focus);
		Field f = AnimationController.class.getDeclaredField("targetNode");
		f.setAccessible(true);
		Actor target = (Actor) f.get(null);
		int direction = target.frameIndex;
		// The throw is tried only after the target is held and its frameIndex differs from the one
		// seen at the lift.
		Host.await("the target to turn", () -> target.flagHold && target.frameIndex != direction);
		Host.tap(Host.FIRE);
		Host.await("the throw", () -> box.action == 8 && box.frame >= 0);
		int x = box.xPos;
		// A changed xPos after the throw shows that the box is in flight.
		Host.await("the flight", () -> box.xPos != x);
	}
}
