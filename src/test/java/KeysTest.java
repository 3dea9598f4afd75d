/*
 * Checks MainMidlet.keyMask, which turns each key code into one bit, and how the static
 * GameCanvas.altKeyMap flag moves some of those bits.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class KeysTest {

	@After
	public void plainMap() {
		// altKeyMap is static, so it is cleared after each test or the alternative map would carry
		// into later tests.
		GameCanvas.altKeyMap = false;
	}

	@Test
	public void softAndGameKeysMapToTheirMasks() {
		assertEquals(65536, MainMidlet.keyMask(-7));
		assertEquals(32768, MainMidlet.keyMask(-6));
		assertEquals(32768, MainMidlet.keyMask(21));
		assertEquals(16384, MainMidlet.keyMask(-5));
		assertEquals(2048, MainMidlet.keyMask(-2));
		assertEquals(4096, MainMidlet.keyMask(-3));
		assertEquals(1024, MainMidlet.keyMask(-1));
		assertEquals(524288, MainMidlet.keyMask('#'));
		// A digit gives 1 shifted by the digit: '0' is 1 and '9' is 1 << 9 = 512; a code with no
		// key, such as -99, gives 0.
		assertEquals(1, MainMidlet.keyMask('0'));
		assertEquals(512, MainMidlet.keyMask('9'));
		assertEquals(0, MainMidlet.keyMask(-99));
	}

	@Test
	public void theAlternativeMapMovesFireAndTheLeftSoftKey() {
		GameCanvas.altKeyMap = true;
		// With the alternative map, fire (-5) gives 8192 instead of 16384, and -6 and -2 take the
		// bits that -2 and -3 give in the plain map.
		assertEquals(8192, MainMidlet.keyMask(-5));
		assertEquals(2048, MainMidlet.keyMask(-6));
		assertEquals(4096, MainMidlet.keyMask(-2));
	}
}
