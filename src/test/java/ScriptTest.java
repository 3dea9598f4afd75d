/*
 * Moves the player onto actor 7 and waits for a script to start and end, after which actor 8 is
 * held and pageDone[0] is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {

	@Test
	public void touchingAnActorWithAnEffectRunsItsScript() throws Exception {
		Host.play();
		Actor hidden = Host.actor(8);
		assertTrue(!hidden.flagHold);
		Host.actor(0).xPos = Host.actor(7).xPos;
		Host.await("the script", () -> AnimationController.scriptPos >= 0);
		Host.await("the script's end", () -> AnimationController.scriptPos < 0);
		assertTrue(hidden.flagHold);
		assertEquals(1, AnimationController.pageDone[0]);
	}
}
