/*
 * On a second run, the last name's characters and the two record entries saved earlier are still
 * there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest {

	@Test
	public void recordsAndTheLastNameOutliveAQuit() throws Exception {
		Host.secondRun();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, (byte[]) Host.get("nameChars"));
		Host.records();
		assertEquals((byte) 2, Host.get("entryCount"));
		assertEquals(1, ((byte[]) Host.get("menuItems"))[1]);
	}
}
