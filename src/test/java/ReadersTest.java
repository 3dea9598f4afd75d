/*
 * Checks MainMidlet's static readers against the game's resources: readInt's byte order and sign,
 * byte and short matrices, the layout array of loadShorts, bar-split strings, and loadBlock's
 * reuse, closing and reading. All tests share MainMidlet's open resource, and a negative loadBlock
 * index closes it, so the stream test closes before and after its own reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** MainMidlet's readers on the game's own data files. */
public class ReadersTest {

	@Test
	public void readIntIsLittleEndianWithItsTopByteSigned() {
		// Little-endian: 1 + 2 * 256 = 513, and for 0, -1 the top byte counts as -1, giving -256.
		assertEquals(513, MainMidlet.readInt(new byte[] { 1, 2 }, 0, 2));
		assertEquals(-256, MainMidlet.readInt(new byte[] { 0, -1 }, 0, 2));
		// From offset 1, the bytes -1, 0 give 0xff: lower bytes are unsigned and only the top byte
		// carries the sign, so three -1 bytes make -1.
		assertEquals(0xff, MainMidlet.readInt(new byte[] { 9, -1, 0 }, 1, 2));
		assertEquals(-1, MainMidlet.readInt(new byte[] { -1, -1, -1 }, 0, 3));
	}

	@Test
	public void matricesKeepRaggedRowsEmptyRowsAndEscapedValues() {
		// Row 0 has 10 entries, row 4 has none, and keys[0][1] holds the escaped 0xff.
		byte[][] keys = MainMidlet.loadByteMatrix("/m", 0);
		assertEquals(21, keys.length);
		assertEquals(10, keys[0].length);
		assertEquals(0, keys[4].length);
		assertEquals((byte) 0xff, keys[0][1]);
		byte[][] maps = MainMidlet.loadByteMatrix("/g0", 0);
		assertEquals(2, maps.length);
		assertEquals(40 * 13, maps[1].length);
		short[] slide = MainMidlet.loadShortMatrix("/m", 7)[0];
		assertArrayEquals(new short[] { 0, 1, 2, 0, 93, 116, 0, 0, 40 }, slide);
		byte[] throwing = MainMidlet.loadByteMatrix("/m", 9)[0];
		assertEquals(32, throwing.length);
		assertEquals(-63, throwing[0]);
		assertEquals(-11, throwing[16]);
		short[] moves = MainMidlet.loadShortMatrix("/p", 5 * 5 + 4)[0];
		assertEquals(192, moves[1]);
		assertEquals(-2304, moves[4 * 5 + 3]);
	}

	@Test
	public void loadShortsReportsItsLayout() {
		// head[0] picks the block and is left as passed; the call fills head[1] to head[4].
		int[] head = { 2, 0, 0, 0, 0 };
		short[] actors = MainMidlet.loadShorts("/g1", head);
		assertArrayEquals(new int[] { 2, 1, 66, 66, 0 }, head);
		assertEquals(5, actors[0]);
		head[0] = 0;
		short[] keys = MainMidlet.loadShorts("/m", head);
		// For /m, head[1] is 21, the same row count that loadByteMatrix gives for block 0.
		assertArrayEquals(new int[] { 0, 21, 40, 61, 1 }, head);
		assertEquals(10, keys[0]);
		assertEquals(2, keys[21]);
	}

	@Test
	public void stringArraysSplitOnBarsAfterTheirCount() {
		// Block 0 of /s holds a count followed by seven bar-separated names, while loadString
		// returns block 6 unsplit.
		String[] names = MainMidlet.loadStringArray("/s", 0);
		assertEquals(7, names.length);
		assertEquals("save", names[0]);
		assertEquals("audio/midi", names[6]);
		assertEquals("176", MainMidlet.loadString("/s", 6));
	}

	@Test
	public void aBlockIsWholeFromAStreamThatSkipsAndReadsOneByteACall() throws Exception {
		// A negative index closes /m, so block 3 is read from a newly opened file.
		MainMidlet.loadBlock("/m", -1);
		// Cloned because loadBlock returns the same array on a repeat read.
		byte[] image = MainMidlet.loadBlock("/m", 3).clone();
		MainMidlet.loadBlock("/m", -1);
		// Reading block 0 leaves resourceStream open for the wrapper below.
		MainMidlet.loadBlock("/m", 0);
		Field stream = MainMidlet.class.getDeclaredField("resourceStream");
		stream.setAccessible(true);
		// The wrapper reads and skips at most one byte per call, so block 3 matches only if
		// loadBlock repeats each skip and read until it is complete.
		stream.set(null, new FilterInputStream((InputStream) stream.get(null)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}

			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 1));
			}
		});
		assertArrayEquals(image, MainMidlet.loadBlock("/m", 3));
		// Closed again so that later reads do not go through the wrapper.
		MainMidlet.loadBlock("/m", -1);
	}

	@Test
	public void aBlockReadTwiceIsTheSameArrayAndNegativeIndexesCloseTheFile() {
		byte[] block = MainMidlet.loadBlock("/s", 3);
		assertSame(block, MainMidlet.loadBlock("/s", 3));
		assertNull(MainMidlet.loadBlock("/s", -1));
		// After the close, loadString still reads block 2 of /s.
		assertEquals(MainMidlet.loadString("/s", 2), "1|Tip");
	}
}
