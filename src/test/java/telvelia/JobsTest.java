/*
 * Plays the running game through key presses and face switches, and checks what it draws by
 * counting pixels of the colours Phone names and what it holds by reading its fields through
 * reflection. Most tests start from the title on a scratchpad that already holds the download,
 * with a save record where one is given. Several change the field only while the game thread
 * waits, suspended. A restart starts the program again on the same scratchpad with a server URL
 * where nothing listens, so only saved data carries over.
 */
package telvelia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvelia.Phone.*;

import com.docomostar.ui.Display;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the game, used through the running program as a player would. */
class JobsTest {

	@TempDir
	Path dir;

	@AfterEach
	void stop() throws Exception {
		Display.reset(4);
	}

	static int[][] field(Object can) {
		return (int[][]) get(can, "nPuyo");
	}

	static int mode(Object can) {
		return (Integer) get(can, "nGameMode");
	}

	/** From the title to play, with the pair under control. */
	static telvelia_2.PuyoCanvas play(Path dir, int... record) throws Exception {
		telvelia_2.PuyoCanvas can = title(dir, record);
		key(can, SELECT);
		// The pair is under control once nReadyGo reaches 17, and one more tick lets the game act
		// on it.
		waitFor("the pair", () -> mode(can) == 1 && (Integer) get(can, "nReadyGo") >= 17, 5000);
		ticks(can, 1);
		return can;
	}

	static void toOptions(Object can) throws Exception {
		key(can, DOWN);
		key(can, SELECT);
		waitFor("the options", () -> count(OPTIONS) > 1000, 5000);
	}

	/** The program ended and started again, on the same scratchpad. */
	static telvelia_2.PuyoCanvas restart(Path dir) throws Exception {
		Display.reset(4);
		return ((telvelia_2) start(dir, "http://127.0.0.1:9/", 4)).can;
	}

	@Test
	void titleMenu() throws Exception {
		telvelia_2.PuyoCanvas can = title(dir, 0x12345678, 0, 1, 1234, 0, 0);
		// The hour at UTC plus nine: 07:30 UTC gives 7 + 9 = 16, which picks the second field
		// colour.
		long hour = (System.currentTimeMillis() / 3600000 + 9) % 24;
		int nBG2 = hour >= 6 && hour < 16 ? 0 : hour >= 16 && hour < 18 ? 1 : 2;
		assertEquals(FIELD[nBG2], Display.screen().getRGB(56, 180) & 0xFFFFFF);
		// Four digits of 16 by 22 pixels, as many digits as the stored score 1234 has.
		assertEquals(4 * 16 * 22, count(DIGITS, 0, 0, 240, 60));
		// The highlight starts in the band from y 200 to 236, DOWN moves it to the band from 240,
		// and UP brings it back.
		assertTrue(count(SELECTED, 0, 200, 240, 36) > 0);
		key(can, DOWN);
		assertTrue(count(SELECTED, 0, 200, 240, 36) == 0 && count(SELECTED, 0, 240, 240, 36) > 0);
		key(can, UP);
		assertTrue(count(SELECTED, 0, 200, 240, 36) > 0);
		key(can, SELECT);
		assertEquals(1, mode(can));
		assertTrue((Boolean) get(can, "boGAMESTART"));
	}

	@Test
	void playing() throws Exception {
		telvelia_2.PuyoCanvas can = play(dir);
		assertEquals(2, get(can, "nPuyoSpeed"));
		int y = (Integer) get(can, "nPuyoY");
		ticks(can, 3);
		assertTrue((Integer) get(can, "nPuyoY") > y);
		key(can, LEFT);
		// Positions step by 22 pixels, from -22 at the left wall to 88 at the right, which makes
		// six columns.
		assertEquals(0, get(can, "nPuyoX"));
		// held, it repeats and stops at the wall
		Display.press(LEFT, true);
		waitFor("the left wall", () -> (Integer) get(can, "nPuyoX") == -22, 3000);
		ticks(can, 3);
		Display.press(LEFT, false);
		assertEquals(-22, get(can, "nPuyoX"));
		// a piece stops it
		edit(() -> {
			for (int r = 2; r < 14; r++) {
				// X -22 is column 0, so filling column 1 from row 2 to 13 leaves no room to move
				// right.
				field(can)[1][r] = 3;
			}
		});
		key(can, RIGHT);
		assertEquals(-22, get(can, "nPuyoX"));
		edit(() -> {
			for (int r = 2; r < 14; r++) {
				field(can)[1][r] = 0;
			}
			set(can, "nPuyoX", 88);
		});
		// turning at the right wall shifts the pair left
		key(can, SELECT);
		assertEquals(66, get(can, "nPuyoX"));
		// The child has moved from above the centre of nNowPuyo to its right.
		assertTrue(((int[][]) get(can, "nNowPuyo"))[2][1] > 0);
		// it rests on the floor before it locks
		edit(() -> set(can, "nPuyoY", 196));
		waitFor("the pair to rest", () -> (Boolean) get(can, "boStop"), 2000);
		// X 66 puts the pair in columns 4 and 5, and the bottom row stays empty while the pair
		// rests and until it locks.
		assertTrue(field(can)[4][13] == 0 && field(can)[5][13] == 0);
		waitFor("the pair to lock", () -> field(can)[4][13] > 0 && field(can)[5][13] > 0, 3000);

		// down drops fast; four of colour 1 clear, then the child's colour 2 beside three more: a chain of two
		waitFor("the next pair", () -> ((int[][]) get(can, "nNowPuyo"))[1][1] > 0, 3000);
		edit(() -> {
			// Column 0 gets three of colour 2 and column 1 three of colour 1, rows 11 to 13. The
			// pair at X 0 drops into column 1 with its 1 below and its 2 on top. The 1s make four
			// and clear, and the 2 falls to row 13 beside the other 2s. Those four then clear as
			// the second link and empty the field, eight pieces in all.
			int[][] f = field(can);
			f[4][13] = f[5][13] = 0;
			f[0][11] = f[0][12] = f[0][13] = 2;
			f[1][11] = f[1][12] = f[1][13] = 1;
			int[][] now = (int[][]) get(can, "nNowPuyo");
			now[1][1] = 1;
			now[1][0] = 2;
			set(can, "nPuyoX", 0);
			set(can, "nPuyoY", -40);
		});
		Display.press(DOWN, true);
		ticks(can, 3);
		assertTrue((Integer) get(can, "nPuyoY") >= 20);
		waitFor("a chain of two, shown", () -> (Integer) get(can, "nChainCount") == 2 && count(CHAIN) > 0, 5000);
		Display.press(DOWN, false);
		waitFor("the all-clear banner", () -> count(ALL_CLEAR) > 0, 5000);
		assertEquals(8, get(can, "nDelCount"));
	}

	@Test
	void gameOver() throws Exception {
		telvelia_2.PuyoCanvas can = play(dir, 0x12345678, 0, 1, 500, 300, 100);
		edit(() -> {
			for (int y = 2; y < 14; y++) {
				// Alternating colours make no group of four, so the column only fills up to the
				// top, and the next settle ends the game.
				field(can)[2][y] = 1 + y % 2;
			}
			set(can, "nDelCount", 300);
			set(can, "boDropPuyo", true);
		});
		waitFor("the ranking", () -> count(GAME_OVER) > 0 && count(RANK) > 0, 5000);
		// a tie ranks above the stored score
		assertArrayEquals(new int[] {0x12345678, 0, 1, 500, 300, 300}, saveRecord(dir));
		key(can, SELECT);
		waitFor("the web prompt", () -> count(WEB) > 0, 2000);
		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// System.out is captured around the second SELECT, where the launch of the address given
		// in the start arguments is printed.
		System.setOut(new PrintStream(o, true));
		try {
			key(can, SELECT);
		}
		finally {
			System.setOut(out);
		}
		assertEquals("launch http://127.0.0.1/site", o.toString().trim());
		key(can, DOWN);
		key(can, SELECT);
		titleWithin(3000);
		assertEquals(0, get(can, "nDelCount"));
		assertFalse((Boolean) get(can, "boGameOver"));
	}

	@Test
	void options() throws Exception {
		telvelia_2.PuyoCanvas can = title(dir);
		toOptions(can);
		key(can, RIGHT);
		key(can, RIGHT);
		key(can, DOWN);
		key(can, LEFT);
		key(can, DOWN);
		key(can, SELECT);
		// applied: colour setting 0 (three colours), background 9, and the title comes back
		titleWithin(10000);
		assertArrayEquals(new int[] {0x12345678, 9, 0, 0, 0, 0}, saveRecord(dir));
		assertEquals(BG9, Display.screen().getRGB(5, 5) & 0xFFFFFF);
		toOptions(can);
		// This second visit changes a setting but cancels, so the record and the volume stay as
		// they were and the 16 images stay loaded.
		key(can, LEFT);
		key(can, UP);
		key(can, SELECT);
		// cancelled
		titleWithin(10000);
		assertArrayEquals(new int[] {0x12345678, 9, 0, 0, 0, 0}, saveRecord(dir));
		assertEquals(0, get(can, "nPuyoVol"));
		assertEquals(16, ((Object[]) get(can, "imgGAME")).length);
	}

	@Test
	void widgetFace() throws Exception {
		telvelia_2.PuyoCanvas can = title(dir, 0x12345678, 0, 1, 77, 0, 0);
		toOptions(can);
		Display.switchFace();
		// On the widget face a recording takes the title's place: nDemoMode is 1 while it fades
		// in, 3 while it fades out and 2 for the next one.
		waitFor("a recording to fade in", () -> (Integer) get(can, "nDemoMode") == 1, 5000);
		assertEquals(16, ((Object[]) get(can, "imgGAME")).length);
		assertEquals(0, mode(can));
		waitFor("its all clear", () -> count(ALL_CLEAR) > 0, 15000);
		// Two digits, as the stored score 77 has.
		assertEquals(2 * 16 * 22, count(DIGITS, 0, 0, 240, 60));
		waitFor("the fade out", () -> (Integer) get(can, "nDemoMode") == 3, 5000);
		waitFor("the next recording", () -> (Integer) get(can, "nDemoMode") == 2, 10000);
		Display.switchFace();
		titleWithin(5000);
	}

	@Test
	void snapshotWhileTheWidgetFaceShows() throws Exception {
		telvelia_2.PuyoCanvas can = play(dir);
		edit(() -> {
			field(can)[0][13] = 3;
			set(can, "nDelCount", 42);
		});
		Display.switchFace();
		// Leaving the application face writes a snapshot, marked by 0x12345678 at offset 201728.
		// Coming back reads it in and clears the marker.
		waitFor("a recording", () -> (Integer) get(can, "nDemoMode") == 2, 10000);
		assertEquals(0x12345678, readInt(dir, 201728));
		Display.switchFace();
		waitFor("the game, its snapshot cleared", () -> mode(can) == 1 && readInt(dir, 201728) == 0, 5000);
		assertEquals(3, field(can)[0][13]);
		assertEquals(42, get(can, "nDelCount"));

		// kept as the program ends on the widget face, it comes back at the next start
		Display.switchFace();
		// Switching away again writes the snapshot. The restarted program finds it and resumes
		// with the score 42 and the edited piece.
		waitFor("the snapshot", () -> readInt(dir, 201728) == 0x12345678, 5000);
		telvelia_2.PuyoCanvas again = restart(dir);
		waitFor("the game", () -> mode(again) == 1 && (Integer) get(again, "nDelCount") == 42, 10000);
		assertEquals(3, field(again)[0][13]);
	}

	@Test
	void saveDataOutlivesARestart() throws Exception {
		telvelia_2.PuyoCanvas can = title(dir, 0x12345678, 0, 1, 900, 500, 100);
		toOptions(can);
		key(can, RIGHT);
		key(can, DOWN);
		key(can, RIGHT);
		key(can, DOWN);
		key(can, SELECT);
		titleWithin(10000);
		telvelia_2.PuyoCanvas again = restart(dir);
		titleWithin(10000);
		assertEquals(1, get(again, "nBGNO"));
		assertEquals(2, get(again, "nPuyoVol"));
		assertArrayEquals(new int[] {900, 500, 100}, (int[]) get(again, "nHiScore"));
	}

	@Test
	void suspendAndResume() throws Exception {
		telvelia_2.PuyoCanvas can = play(dir);
		Display.suspendResume();
		// The first sleep lets any tick already under way finish, so nPuyoY is read only after the
		// game has stopped.
		Thread.sleep(300);
		int y = (Integer) get(can, "nPuyoY");
		Thread.sleep(500);
		assertEquals(y, get(can, "nPuyoY"));
		Display.suspendResume();
		waitFor("the game to go on", () -> (Integer) get(can, "nPuyoY") > y, 3000);
	}

	@Test
	void hashReloadsTheBackgroundAHundredTimes() throws Exception {
		telvelia_2.PuyoCanvas can = title(dir);
		// Bit 11 is the key the test's name calls hash. While the background reloads, the whole
		// 240 by 320 screen is white.
		Display.press(1 << 11, true);
		waitFor("the loading", () -> count(0xFFFFFF) == 240 * 320, 5000);
		Display.press(1 << 11, false);
		titleWithin(60000);
		assertEquals(0, mode(can));
	}
}
