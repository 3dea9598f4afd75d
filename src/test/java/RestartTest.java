import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {

	@Test
	public void recordsAndTheLastNameOutliveAQuit() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Host.firstRun(home);
		Host.launch("file");
		Host.tap(Host.LEFT_SOFT);
		Host.awaitTitle();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, (byte[]) Host.get("nameChars"));
		Host.choose(1);
		Host.await("the records list", () -> Host.get("subState").equals((byte) 1) && Host.get("phaseTimer").equals(0));
		assertEquals((byte) 2, Host.get("entryCount"));
		assertEquals(1, ((byte[]) Host.get("menuItems"))[1]);
	}
}
