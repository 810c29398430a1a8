/*
 * Starts the game against a local HTTP server that serves files from the server folder, then
 * checks that the scratchpad holds the downloaded chunks and a save record. A second start with no
 * server must still reach the title, without downloading again.
 */
package telvelia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.docomostar.ui.Display;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {

	@TempDir
	Path dir;

	@AfterEach
	void stop() throws Exception {
		Display.reset(4);
	}

	@Test
	void theFirstStartDownloadsAndTheNextOneDoesNot() throws Exception {
		AtomicInteger gets = new AtomicInteger();
		// Port 0 lets the system pick a free port, and the game is given the URL of the port
		// actually bound.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			byte[] b = Files.readAllBytes(Path.of("server", x.getRequestURI().getPath()));
			gets.incrementAndGet();
			x.sendResponseHeaders(200, b.length);
			// the body in two packets, as a network may hand it on
			x.getResponseBody().write(b, 0, 4000);
			// The flush and pause make the first 4000 bytes arrive on their own, so the download
			// has to keep reading until the whole body has come.
			x.getResponseBody().flush();
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
			}
			x.getResponseBody().write(b, 4000, b.length - 4000);
			x.close();
		});
		srv.start();
		try {
			Phone.start(dir, "http://127.0.0.1:" + srv.getAddress().getPort() + "/", 4);
			Phone.titleWithin(15000);
		}
		finally {
			srv.stop(0);
		}
		// Twenty requests, one for each of the chunks that Phone.chunks reads back to back.
		assertEquals(20, gets.get());
		byte[] sp = Files.readAllBytes(dir.resolve("scratchpad.bin"));
		assertEquals('Z', sp[204799]);
		assertArrayEquals(Arrays.copyOf(Phone.chunks(), 204700), Arrays.copyOf(sp, 204700));
		assertArrayEquals(new int[] {0x12345678, 0, 1, 0, 0, 0}, Phone.saveRecord(dir));

		// again, with nothing listening
		Display.reset(4);
		Phone.start(dir, "http://127.0.0.1:9/", 4);
		Phone.titleWithin(10000);
		assertArrayEquals(new int[] {0x12345678, 0, 1, 0, 0, 0}, Phone.saveRecord(dir));
	}
}
