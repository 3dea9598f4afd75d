/*
 * An enemy touch costs a life; from one life it ends the game, and a retry restores 5 lives. A
 * fall into the pit also ends the game, and the retry after it must play on normally before a
 * third game over quits to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitTest {

	@Test
	public void hitsCostLivesAndGameOverRetriesOrQuits() throws Exception {
		Host.play();
		Actor player = Host.actor(0), enemy = Host.actor(5);
		player.xPos = enemy.xPos;
		Host.await("a hit", () -> player.action == 14);
		Host.await("a life lost", () -> GameCanvas.lives == 4 && player.cooldown > 0);
		// The low bit of cooldown flips while the player blinks.
		int blink = player.cooldown & 1;
		Host.await("the lives meter to blink", () -> (player.cooldown & 1) != blink);

		Host.await("the blinking to end", () -> player.cooldown == 0 && player.action == 0);
		GameCanvas.lives = 1;
		player.xPos = enemy.xPos;
		awaitGameOver();
		assertEquals(0, GameCanvas.lives);
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitPlay();
		assertEquals(5, GameCanvas.lives);

		// Positions carry 8 fractional bits: x 400 px lies over the pit in columns 24 and 25 of 16
		// px tiles, 384 to 415 px, and the liftable actor falls in too.
		Host.actor(4).xPos = Host.actor(0).xPos = 400 << 8;
		awaitGameOver();
		assertTrue(Host.actor(0).yPos > GameCanvas.mapPixelHeight - (16 << 8));
		assertEquals(1, Host.actor(4).floorTile);
		Host.tap(Host.RIGHT_SOFT);
		Host.awaitPlay();
		// For three seconds after the retry, the player must not take action 17 and the stage must
		// stay in play.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			assertTrue(Host.actor(0).action != 17 && GameCanvas.stageState == 0);
		}
		assertEquals(22, Host.actor(4).type);
		Host.actor(0).xPos = 400 << 8;
		awaitGameOver();
		Host.tap(Host.LEFT_SOFT);
		Host.awaitTitle();
	}

	static void awaitGameOver() throws Exception {
		Host.await("game over", () -> GameCanvas.stageState == -1 && GameCanvas.screenMode == 3);
	}
}
