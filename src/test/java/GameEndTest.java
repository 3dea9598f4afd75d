/*
 * Stage 0 has two pages and stage 1 has one, so finishing three pages reaches the game end and its
 * particles.
 */
import org.junit.Test;

public class GameEndTest {

	@Test
	public void lastPageOfLastStageShowsTheGameEndThenTheTitle() throws Exception {
		Host.play();
		for (int page = 0; page < 2; page++) {
			Host.finishPage();
			Host.saveName();
			Host.awaitPlay();
		}
		Host.finishPage();
		Host.saveName();
		Host.await("the game end", () -> GameCanvas.stageState == -3 && Host.get("particles") != null);
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitTitle();
	}
}
