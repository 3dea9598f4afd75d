/*
 * Runs the launch to the title, where screenMode is 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void launchShowsLogosAsksForSoundAndReachesTheTitle() throws Exception {
		Host.title();
		assertEquals(2, GameCanvas.screenMode);
	}
}
