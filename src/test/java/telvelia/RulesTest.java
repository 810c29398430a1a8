/*
 * Calls the canvas's private methods directly, on a canvas that no thread runs, which Phone.canvas
 * builds on a scratchpad holding the download. The results are checked in its fields, in what it
 * draws or in the scratchpad. The field is indexed [column][row], six columns by 14 rows, and
 * pieces settle towards row 13.
 */
package telvelia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvelia.Phone.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on, on a canvas of the game that no thread runs. */
class RulesTest {

	@TempDir
	Path dir;

	telvelia_2.PuyoCanvas can;

	@BeforeEach
	void canvas() throws Exception {
		// nReadyGo 17 is the value that the running game reaches before the player controls the
		// pair, the same one the job tests wait for.
		can = Phone.canvas(dir);
		set(can, "nReadyGo", 17);
	}

	int[][] field() {
		return (int[][]) get(can, "nPuyo");
	}

	@Test
	void aPieceThatJoinsTwoGroupsMakesThemOne() throws Exception {
		int[][] f = new int[6][14];
		// colour 1: two groups that (2,12) joins, the lower label on the left
		f[0][13] = f[2][13] = f[0][12] = f[1][12] = f[2][12] = 1;
		f[1][13] = 2;
		// colour 3: two groups that (4,12) joins, the lower label below
		f[4][13] = f[3][12] = f[4][12] = f[5][12] = 3;
		f[3][13] = 4;
		// Only groups of four or more come back marked, here the five of colour 1 and the four of
		// colour 3, and the lone 2 and 4 do not.
		boolean[][] marked = (boolean[][]) call(can, "graph", (Object) f);
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 14; y++) {
				assertEquals(f[x][y] == 1 || f[x][y] == 3, marked[x][y], x + "," + y);
			}
		}
	}

	@Test
	void turnsShiftAwayFromAWallAndFlipWhereBothSidesAreBlocked() throws Exception {
		int[][] now = (int[][]) get(can, "nNowPuyo");
		set(can, "nPuyoY", 100);
		// right wall: turned right, the pair shifts left
		set(can, "nPuyoX", 88);
		// puyoturn 0 turns right and 1 turns left. nNowPuyo's centre is [1][1], with the child at
		// [1][0] above, [2][1] right, [0][1] left or [1][2] below.
		call(can, "puyoturn", 0);
		assertEquals(66, get(can, "nPuyoX"));
		assertTrue(now[2][1] > 0 && now[1][0] == 0);
		// left wall: the child back on top, turned left, the pair shifts right
		now[1][0] = now[2][1];
		now[2][1] = 0;
		set(can, "nPuyoX", -22);
		call(can, "puyoturn", 1);
		assertEquals(0, get(can, "nPuyoX"));
		assertTrue(now[0][1] > 0 && now[1][0] == 0);
		// pieces on both sides: the child flips below, then back on top
		now[1][0] = now[0][1];
		now[0][1] = 0;
		set(can, "nPuyoX", 22);
		// X 22 is column 2, so pieces in columns 1 and 3 leave no room on either side.
		field()[1][8] = field()[3][8] = 3;
		call(can, "puyoturn", 0);
		assertTrue(now[1][2] > 0 && now[1][0] == 0);
		call(can, "puyoturn", 1);
		assertTrue(now[1][0] > 0 && now[1][2] == 0);
		assertEquals(22, get(can, "nPuyoX"));
	}

	@Test
	void piecesOverAClearedGroupFallAndMerge() throws Exception {
		int[][] f = field();
		f[0][13] = f[0][12] = f[1][13] = f[1][12] = 1;
		f[0][11] = 2;
		f[0][10] = 3;
		// The two-by-two of colour 1 clears and adds 4 to nDelCount.
		assertTrue((Boolean) call(can, "delpuyo"));
		assertEquals(4, get(can, "nDelCount"));
		set(can, "boDropPuyo", true);
		// Each call stands in for a tick until boDropPuyo ends the fall. The 2 and the 3 land in
		// rows 13 and 12, and nothing else is left.
		for (int n = 0; n < 50 && (Boolean) get(can, "boDropPuyo"); n++) {
			call(can, "puyocontrol");
		}
		f = field();
		assertEquals(2, f[0][13]);
		assertEquals(3, f[0][12]);
		f[0][13] = f[0][12] = 0;
		for (int[] column : f) {
			assertArrayEquals(new int[14], column);
		}
	}

	/** The game ends at a settle with the top of the third column taken; the score is ranked. */
	int[] gameOverWith(int nScore) throws Exception {
		// Row 2 of column 2 is the cell that ends the game at a settle.
		field()[2][2] = 1;
		set(can, "nDelCount", nScore);
		set(can, "boGameOver", false);
		set(can, "boDropPuyo", true);
		call(can, "puyocontrol");
		assertTrue((Boolean) get(can, "boGameOver"));
		return (int[]) get(can, "nHiScore");
	}

	@Test
	void scoresRankedAtGameOver() throws Exception {
		set(can, "nHiScore", new int[] {500, 300, 100});
		// Each score goes in above the first stored score it equals or passes and pushes the rest
		// down. 500 over {500,300,100} gives {500,500,300}, 400 then gives {500,500,400}, and 50
		// passes none.
		assertArrayEquals(new int[] {500, 500, 300}, gameOverWith(500));
		assertArrayEquals(new int[] {500, 500, 400}, gameOverWith(400));
		assertArrayEquals(new int[] {500, 500, 400}, gameOverWith(50));
		// The ranking is also written to the save record, with the scores from offset 204712.
		assertArrayEquals(new int[] {0x12345678, 0, 1, 500, 500, 400}, saveRecord(dir));
	}

	@Test
	void aSnapshotIsWrittenAndReadBackWhole() throws Exception {
		String[] arrays = {"nPuyo", "nNowPuyo", "nNextPuyo", "nDropPuyo", "nDropPuyoB", "nDropPuyoY", "nDropAnime", "nDelPuyo"};
		for (int i = 0; i < arrays.length; i++) {
			int[][] a = (int[][]) get(can, arrays[i]);
			// Each array gets a distinct value, 10 plus its index, at a cell chosen by that index.
			a[i % a.length][i % a[0].length] = 10 + i;
		}
		((int[]) get(can, "nDPuyoLine"))[4] = 7;
		((boolean[]) get(can, "boDropAnime"))[5] = true;
		set(can, "nDelCount", 1234);
		set(can, "nPuyoX", 44);
		set(can, "nPuyoY", 62);
		set(can, "nChainCount", 3);
		set(can, "nGameMode", 1);
		set(can, "boDropA", true);
		set(can, "boGAMESTART", true);
		Object[] saved = new Object[arrays.length];
		for (int i = 0; i < arrays.length; i++) {
			saved[i] = get(can, arrays[i]);
		}
		assertTrue((Boolean) call(can, "statesave"));
		// statesave writes 0x12345678 at offset 201728 to mark that a snapshot is stored.
		assertEquals(0x12345678, readInt(dir, 201728));

		call(can, "gameinit");
		set(can, "nGameMode", 0);
		set(can, "boGAMESTART", false);
		assertTrue((Boolean) call(can, "stateload"));
		for (int i = 0; i < arrays.length; i++) {
			assertArrayEquals((int[][]) saved[i], (int[][]) get(can, arrays[i]), arrays[i]);
		}
		assertEquals(7, ((int[]) get(can, "nDPuyoLine"))[4]);
		assertTrue(((boolean[]) get(can, "boDropAnime"))[5]);
		assertEquals(1234, get(can, "nDelCount"));
		assertEquals(44, get(can, "nPuyoX"));
		assertEquals(62, get(can, "nPuyoY"));
		assertEquals(3, get(can, "nChainCount"));
		assertEquals(1, get(can, "nGameMode"));
		assertTrue((Boolean) get(can, "boDropA") && (Boolean) get(can, "boGAMESTART"));
		// read once: the marker is cleared
		assertEquals(0, readInt(dir, 201728));
	}

	@Test
	void theFallSpeedsUpWithTheScore() throws Exception {
		// Pairs of score and expected nPuyoSpeed. 500 gives 2, as 0 does.
		int[][] levels = {{0, 2}, {300, 4}, {500, 2}, {750, 7}, {1400, 16}};
		for (int[] l : levels) {
			set(can, "nDelCount", l[0]);
			call(can, "dropspeed");
			assertEquals(l[1], get(can, "nPuyoSpeed"), "score " + l[0]);
		}
	}

	/** The field drawn with a piece landing in the first column, at the level of that score. */
	int[] landing(int nScore) throws Exception {
		field()[0][13] = 1;
		((boolean[]) get(can, "boDropAnime"))[0] = true;
		((boolean[]) get(can, "boJoin"))[0] = true;
		((int[][]) get(can, "nDropAnime"))[0] = new int[] {13, 0};
		set(can, "nDelCount", nScore);
		// The frame is drawn between lock and unlock, and the screen image is read afterwards.
		can.g.lock();
		can.g.fillRect(0, 0, 240, 320);
		call(can, "drawpuyo", 54, 60);
		can.g.unlock(true);
		BufferedImage img = (BufferedImage) Phone.field(can.g.getClass(), can.g, "screen");
		// The 132 by 240 block at (54, 60), where drawpuyo drew the field.
		return img.getRGB(54, 60, 132, 240, null, 0, 132);
	}

	@Test
	void theLandingSquashAtLevel15IsThatOfLevel16() throws Exception {
		int[] level15 = landing(750);
		// A score of 750 must draw the same squash as 800, and 500 a different one.
		assertArrayEquals(landing(800), level15);
		assertFalse(java.util.Arrays.equals(landing(500), level15));
	}
}
