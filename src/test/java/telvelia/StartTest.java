/*
 * Starts the game with a server URL on a port where nothing listens, checks that the download
 * error screen shows, and checks that a key press ends the program.
 */
package telvelia;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.docomostar.ui.Display;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

	@TempDir
	Path dir;

	@Test
	void withNoServerTheFirstStartShowsTheDownloadErrorAndAKeyEndsIt() throws Exception {
		int port;
		// The port the system hands out is closed again before the start, which leaves nothing
		// listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Phone.start(dir, "http://127.0.0.1:" + port + "/", 4);
		// white text on black where the error's three lines stand, and no progress bar
		Phone.waitFor("the download error screen", () -> Phone.count(0) > 60000
				&& Phone.count(0xFFFFFF, 0, 130, 240, 65) > 100 && Phone.count(0xFFFFFF, 0, 0, 240, 130) == 0, 10000);
		// Display.await returns once the application has ended, and this test ends it with bit 5.
		Display.press(1 << 5, true);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Display.await());
		Display.press(1 << 5, false);
		assertTrue(Phone.count(0xFFFFFF, 0, 130, 240, 65) > 100);
	}
}
