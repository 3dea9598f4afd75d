/*
 * Reaching the goal on page 0 gives 500 bonus points and leaves lives at 0, and saving the name
 * loads page 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GoalTest {

	@Test
	public void goalTalliesAsksForANameAndLoadsTheNextPage() throws Exception {
		Host.play();
		Host.finishPage();
		assertEquals(500, Host.get("bonusPointsLocal"));
		assertEquals(0, GameCanvas.lives);
		Host.saveName();
		Host.awaitPlay();
		assertEquals(1, Host.get("pageIndex"));
	}
}
