/*
 * Runs a falling-pair, match-four puzzle on the com.docomostar APIs, with a playable application
 * mode and a self-playing widget demo chosen from the application face state. telvelia_2 only
 * creates PuyoCanvas and forwards resume events; PuyoCanvas.init() enters run(), an endless loop
 * that ticks about every 100 ms, reads keys, switches modes, advances game logic and repaints
 * through a locked Graphics buffer. Assets are downloaded once into the scratchpad, then unpacked
 * from JarInflater archives found through an offset table at the scratchpad start. Settings and
 * high scores sit in a 100-byte area, and a running game is snapshotted to a 2048-byte area when
 * the program leaves application mode. The field is six columns by fourteen rows with the top two
 * rows hidden, and the falling pair, the gravity phase and the clear phase hand over to each other
 * through shared boolean phase flags.
 */
package telvelia;

import com.docomostar.StarApplication;
import com.docomostar.StarApplicationManager;
import com.docomostar.io.HttpConnection;
import com.docomostar.media.MediaImage;
import com.docomostar.media.MediaManager;
import com.docomostar.system.Launcher;
import com.docomostar.ui.Canvas;
import com.docomostar.ui.Display;
import com.docomostar.ui.Font;
import com.docomostar.ui.Graphics;
import com.docomostar.ui.Image;
import com.docomostar.ui.Palette;
import com.docomostar.ui.PalettedImage;
import com.docomostar.util.JarInflater;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;

/**
 * Application entry point: started() builds one PuyoCanvas and makes it current, and activated()
 * tells that canvas to ignore keys still held after a resume. It also holds boAppinit, which the
 * canvas reads so that its one-time load runs once per instance.
 */
public class telvelia_2 extends StarApplication {

	int launchType = 0;
	int activatedInfo = 0;

	PuyoCanvas can = null;
	
	/**
	 * False until the first activated() call, so the first activation is not treated as a resume;
	 * every later activation calls can.restart().
	 */
	private boolean boResume = false;

	/**
	 * Set by PuyoCanvas.run() the first time it loads, so scratchpad download, asset loading and
	 * game setup happen once even if the face-state block in run() runs again.
	 */
	private boolean boAppinit = false;

	
	/**
	 * Stores the launch type and shows a new PuyoCanvas; this object is passed twice, giving the
	 * canvas both the owner fields and the StarApplication calls it uses for getAppFaceState() and
	 * terminate().
	 */
	public void started(int launchType) {

		this.launchType = launchType;

		can = new PuyoCanvas(this, this);

		Display.setCurrent(can);

	}

	/**
	 * The first activation only arms boResume; e.g. a launch followed by one resume gives two
	 * calls, and only the second reaches can.restart().
	 */
	public void activated(int activatedInfo) {

		if (boResume) {
			can.restart();
		}
		boResume = true;

		this.activatedInfo = activatedInfo;
	}

	public void stateChanged(boolean i) {
	}
	// Canvas
	static class PuyoCanvas extends Canvas {

		/**
		 * Read by the heap lines that the key 0x800 reload loop in mainapplimode() builds after
		 * each bgload().
		 */
		Runtime runt = Runtime.getRuntime();
		
		private final telvelia_2 owner;					// アプリ本体
		
		//--------------------------------------------------------------------------------------
		// ■  初期宣言
		//--------------------------------------------------------------------------------------

		private final String[] sSoftKey = {"設定", "ﾀｲﾄﾙ", null};
		
		/**
		 * The same object as owner, typed as StarApplication; run() polls its getAppFaceState()
		 * every tick and errend() calls terminate() on it.
		 */
		StarApplication app = null;						// メインオブジェクト
		/**
		 * One Graphics for the whole canvas; every draw path brackets its work in g.lock() and
		 * g.unlock(true), so a frame appears only when unlock flushes it.
		 */
		Graphics g = getGraphics();						// グラフィックオブジェクト
		/**
		 * Shared random source; each colour pick adds the current time to nextInt() and takes the
		 * absolute remainder, so with the +1 that follows, "% n" gives a value from 1 to n.
		 */
		Random rnd = new Random();						// 乱数発生オブジェクト

		/**
		 * Filled from Font.getSupportedFontSizes() in run(); index 1 is the size every text draw
		 * uses, so the device list needs at least two sizes.
		 */
		private int[] nFontSize =  null;				// フォントサイズ
		/**
		 * getkey() updates the three masks each tick: KeyI is the live keypad state, KeyO the
		 * state of the previous tick, and KeyE = ~KeyO & KeyI keeps only bits that went down this
		 * tick; e.g. KeyO 0x20 and KeyI 0x24 give KeyE 0x04.
		 */
		int KeyI;												//ホールドキーを現す
		int KeyE;												//前のホールドキーとは異なるキーを現す
		int KeyO;												//一つ前の状態のホールドキーを現す
		/**
		 * Cursor index whose range depends on nGameMode: 0 or 1 on the title screen (start or
		 * options), 0 to 3 on the options screen.
		 */
		private int nKey;								// キー選択 広域
		/**
		 * Set true at the start of each asset loader and cleared when it finishes; run() skips
		 * paint2() while it is true.
		 */
		private boolean boLoadend;					// ロード中は描画しない
		/**
		 * gTimeA is the time sampled on each poll and gTimeB the time of the last tick; a tick
		 * runs only once they differ by 100 ms or more.
		 */
		private long gTimeA = 0;						// Sleepなし
		private long gTimeB = 0;						// Sleepなし
		/**
		 * Stays false until the one-time load in run() completes; until then run() skips game
		 * logic and drawing.
		 */
		private boolean boFirstLoad = false;			// 初期読み込み完了時
		
		/**
		 * Holds the first int of the settings record; datasave() and dataload() treat the record
		 * as valid only when it equals 0x12345678.
		 */
		private int nSAVEFLAG;							// セーブデータが存在
		/**
		 * run() sets this from the face state: state 4 gives 0, any other state gives 1.
		 */
		private int nAppliMode;						// アプリモードとウィジェットモード 0:アプリ 1:ウィジェット(仮想ウィジェット)

		/**
		 * Absolute scratchpad offsets built by loadspad(); archive i spans nSpAd[i] to nSpAd[i+1],
		 * with entries 0 to 5 used for backgrounds, 6 for game images, 7 for option images and 8
		 * for demo data.
		 */
		private int[] nSpAd = null;					// スクラッチパッドインデックス読み込み
		
		/**
		 * Five paletted background parts loaded by bgload(); the draw code puts index 0 at the
		 * bottom, 1 on the left, 2 and 3 on the right and 4 at the top.
		 */
		private PalettedImage[] imgBG = null;		// 背景画像
		/**
		 * Holds one of two image sets: imgload() fills it with the game images and opimgload()
		 * replaces them with the option screen images, so every exit from the options screen must
		 * call imgload() again.
		 */
		private Image[] imgGAME = null;				// ゲーム画像
		/**
		 * Loaded by run() from copy.gif on the first tick it succeeds, then drawn on the title
		 * screen just above the bottom background part.
		 */
		private Image imgCopy = null;				// コピーライト

		/**
		 * Saved background choice 0 to 9; below 5 it selects the shared "win" archive plus a
		 * palette row from list.dat, 5 and up selects its own archive.
		 */
		private int nBGNO;							// 背景番号
		/**
		 * Saved colour setting 0 to 2; random pairs draw from 3 + nPuyoVol colours, so 1 gives
		 * four colours.
		 */
		private int nPuyoVol;							// ぷよの種類

		/**
		 * nBGNO2 and nPuyoVol2 are working copies edited on the options screen; they are copied
		 * back into nBGNO and nPuyoVol only when the confirm row is chosen.
		 */
		private int nBGNO2;							// 背景番号
		private int nPuyoVol2;							// ぷよの種類


		/**
		 * Time-of-day variant 0 to 2 set by selectbg2(); it indexes imgGAME directly to pick the
		 * backdrop behind the field.
		 */
		private int nBG2NO;							// 背景番号

		/**
		 * Top three cleared-cell counts, highest first; updated at game over and stored by
		 * datasave().
		 */
		private int[] nHiScore = new int[3];						// ハイスコア
		/**
		 * Last face state seen; 0 means none read yet, which makes the face-state block in run()
		 * run on every tick until a state is stored.
		 */
		private int flag = 0;							// アプリの表示状態
		
		/**
		 * Cells removed in the current clear, indexed by column and visible row 0 to 11 (field row
		 * minus 2); drawdelpuyo() animates them.
		 */
		private int[][] nDelPuyo = new int[6][12];	// 消えるぷよ

		private int[][] nDropGuide = new int[2][3];			// ドロップガイド
		/**
		 * The settled field, indexed [column 0..5][row 0..13]; rows 0 and 1 lie above the visible
		 * area, 0 means empty and 1 and up a colour.
		 */
		private int[][] nPuyo = null;				// 下のぷよ
		/**
		 * Queue of two upcoming pairs: [0] is the next pair and [1] the one after it; drawnext()
		 * shows both.
		 */
		private int[][] nNextPuyo = null;				// NEXTぷよ 0:1個目  1:2個目
		/**
		 * 3x3 box around the controlled pair: the pivot stays at [1][1] and the partner sits at
		 * [1][0] top, [2][1] right, [1][2] bottom or [0][1] left; cell [i][j] maps to column
		 * nPuyoX/22 + i and field row nPuyoY/20 + 2 + j.
		 */
		private int[][] nNowPuyo = null;				// 落下中のぷよ [X][Y]
		/**
		 * Per-column landing squash: boDropAnime marks an active column, nDropAnime[c][0] holds
		 * its anchor row and nDropAnime[c][1] the frame 0 to 3.
		 */
		private boolean[] boDropAnime = new boolean[6];	// 着地アニメ中
		private int[][] nDropAnime = new int[6][2];			// 着地アニメ編集

	
		/**
		 * Pixel offset of the box's left edge; columns are 22 px wide, so 22 puts the pivot in
		 * column 2.
		 */
		private int nPuyoX;							// 落下中のぷよの位置
		/**
		 * Pixel offset of the box's top; rows are 20 px tall, and the spawn value -40 places the
		 * partner in hidden row 0 and the pivot in hidden row 1.
		 */
		private int nPuyoY;							// 落下中のぷよの位置

		private boolean boGameOver;					// ゲームオーバーか

		/**
		 * True while the gravity phase runs: cells in nDropPuyo fall one row per tick until they
		 * land in nDropPuyoB.
		 */
		private boolean boDropPuyo;					// ぷよが落ちているか
		/**
		 * True during the clear animation; puyocontrol() waits until drawdelpuyo() has pushed
		 * nDelAnime past 3.
		 */
		private boolean boDelPuyoAnime;				// 消えるぷよアニメ中か
		/**
		 * Pixels added to nPuyoY per control tick; dropspeed() sets it to 2 plus a level bonus
		 * before each control step.
		 */
		private int nPuyoSpeed = 2;						// 落ちてくる速度
		/**
		 * Counts ticks a side key has been held; a held key moves only once the counter is above
		 * 0.
		 */
		private int nKeyRepeat = 0;						// キーリピート
		/**
		 * True while any column's landing squash is still playing; the clear check waits until it
		 * ends.
		 */
		private boolean boDropA = false;					// 着地アニメ中か

		/**
		 * Cells in free fall during the gravity phase, indexed like nPuyo; each stays in its
		 * starting slot while its pixel Y in nDropPuyoY grows.
		 */
		private int[][] nDropPuyo = null;						// 上から落ちてくるぷよ
		/**
		 * Cells that landed during the gravity phase but are not yet merged into nPuyo;
		 * puyocontrol() copies them back once nothing is falling.
		 */
		private int[][] nDropPuyoB = null;						// 上から落ちてくるぷよ編集
		/**
		 * Pixel Y of each falling cell, kept at the slot of its starting row; the row it is in is
		 * value / 20.
		 */
		private int[][] nDropPuyoY = new int[6][14];					// ドロッピングぷよのくり抜き Y座標
		/**
		 * Lowest landing row per column in the current gravity phase; reset to 0 when the phase
		 * ends.
		 */
		private int[] nDPuyoLine = new int[6];						// ドロッピングぷよの編集

		/**
		 * Marks columns where the pair touched support in the last control step; drawpuyo() adds
		 * extra sink to the squash there. nextpuyo() resets it.
		 */
		private boolean[] boJoin = new boolean[6];					// ジョイント用
		private int nBPuyoSpeed = 2;						// 落ちてくる速度
		private int nBKeyRepeat = 0;						// キーリピート
		private int[][] nBDelPuyo = new int[6][12];	// 消えるぷよ
		private int[][] nBDropGuide = new int[2][3];			// ドロップガイド
		private int[][] nBPuyo = null;				// 下のぷよ
		private int[][] nBNextPuyo = null;				// NEXTぷよ 0:1個目  1:2個目
		private int[][] nBNowPuyo = null;				// 落下中のぷよ [X][Y]
		private boolean[] boBDropAnime = new boolean[6];	// 着地アニメ中
		private int[][] nBDropAnime = new int[6][2];			// 着地アニメ編集
		private int[][] nBDropPuyo = null;						// 上から落ちてくるぷよ
		private int[][] nBDropPuyoB = null;						// 上から落ちてくるぷよ編集
		private int[][] nBDropPuyoY = new int[6][14];					// ドロッピングぷよのくり抜き Y座標
		private int[] nBDPuyoLine = new int[6];						// ドロッピングぷよの編集

		
		/**
		 * Key codes of the demo, one row per placed pair, read by demogetkey(); each row ends at
		 * its 0xF code.
		 */
		private int[][] nDemoKey = null;				// デモプレイ用キー
		/**
		 * Colour pairs of the demo: one row per recorded pair plus two random rows at the end, so
		 * nextpuyo() can read two rows ahead of the last recorded pair.
		 */
		private int[][] nDemoNextPuyo = null;			// デモプレイ用NEXTぷよ
		

		/**
		 * Set by restart() after a resume; while it is set and the title screen is up in
		 * application mode, run() blanks all key masks until no key is down.
		 */
		private boolean boRestart = false;		// 再起動がかかった


		//--------------------------------------------------------------------------------------
		// ■  コンストラクタ
		//--------------------------------------------------------------------------------------
		// コンストラクタ
		PuyoCanvas(telvelia_2 owner, StarApplication a) {
			this.owner = owner;
			app = a;
		}
		// 初期化
		public void init(Graphics g) {

			// Sets a size-12 plain system font, then enters run(), which loops forever, so this
			// method never returns.
			this.g.setFont(Font.getFont(Font.FACE_SYSTEM | Font.STYLE_PLAIN, 12));
			
			run();
		}

		// 表示
		public void paint(Graphics a) {
		}

		/**
		 * Called on resume: resetting both timestamps to now makes the next tick wait a full 100
		 * ms, and boRestart makes run() ignore the keys still held from the resume.
		 */
		public void restart() {
			boRestart = true;
			
			gTimeA = System.currentTimeMillis();		// 現在の時間
			gTimeB = gTimeA;							// 現在の時間
		}

		//--------------------------------------------------------------------------------------
		// ■  メイン処理
		//--------------------------------------------------------------------------------------
		private void run() {

			// Seeds the last-tick time so the first tick comes 100 ms after entry.
			gTimeB = System.currentTimeMillis();		// 現在の時間

			nFontSize = Font.getSupportedFontSizes();

			g.setFont(Font.getFont(Font.FACE_SYSTEM, nFontSize[1]));
			while (true) {
			
				// 時間計算
				gTimeA = System.currentTimeMillis();							// 現在の時間
				// Less than 100 ms since the last tick: poll again without doing any work.
				if ((gTimeA - gTimeB) < 100) {
					continue;
				}
				gTimeB = gTimeA;	
				
				getkey();
				
				// bo is true only in application mode on the title screen after a resume while a
				// key is still down; then all three masks are cleared and boRestart stays set, so
				// e.g. a key held through the resume cannot start a game until it is released.
				boolean bo = false;
				if(nAppliMode == 0 && nGameMode == 0 && boRestart){
					if(KeyE != 0 || KeyI != 0){
						bo = true;
					}
				}
				
				if(!bo){
					boRestart = false;
				}
				else{
					KeyI = 0;
					KeyE = 0;
					KeyO = 0;
				}
				
				//** コピーライト
				if (imgCopy == null) {
					// Retried every tick until it loads; a failure is ignored and the image stays
					// null.
					try {
						MediaImage imgCopyT = MediaManager.getImage("resource:///copy.gif");
						imgCopyT.use();
						imgCopy = imgCopyT.getImage();
						imgCopyT = null;
						
					} catch (Exception e) {
					}				
				}
				// Runs when the face state differs from the one stored last tick or none has been
				// stored yet; flag is updated inside, so a steady state skips the block.
				if (flag != app.getAppFaceState() || flag == 0) {
					// ****************************************** ひとつ前のアプリ状態を残しておく
					int oldflag = flag;

					// ****************************************** 初期化は起動時に一回きり
					if (oldflag == 0 && !owner.boAppinit) {
						
						
						// One-time start-up guarded by the owner's boAppinit: download assets if
						// needed, read settings, read the offset table, load background and game
						// images, reset the game; a download or load failure ends in errend(0).
						owner.boAppinit = true;
						
						boFirstLoad = false;
						
						nAppliMode = 0;
						nGameMode = 0;
						
						//** スクラッチパッドの準備とセーブデータ読み込み
						if (!spdownload()) {
							errend(0);
						}
						dataload();
						
						//** 背景画像とゲーム画像を読み出す
						if (!appliinit()) {
							errend(0);
						}
	
						
						gameinit();
	
						
						boFirstLoad = true;
						
						
						// White "Please Wait.." screen: the text is right-aligned 10 px from the
						// edge, with a darker copy drawn 1 px down and right as a shadow.
						g.lock();
						g.setColor(Graphics.getColorOfRGB(255, 255, 255));
						g.fillRect(0, 0, 240, 320);
						String sText = "Please Wait..";
						g.setColor(Graphics.getColorOfRGB(55,55,55));
						g.drawString(sText, 240-10-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sText) +1 , 290+1);
						g.setColor(Graphics.getColorOfRGB(155,155,155));
						g.drawString(sText, 240-10-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sText) , 290);
						g.unlock(true);
						
						selectbg2();

						// Holds the wait screen for one second by busy-waiting.
						weight(1000);
						if (flag == 4) {
							ftos();
						}
						
		
					}
					flag = app.getAppFaceState();
					
					SPAINT("flag="+flag+"  oldflag="+oldflag);
					
					// Face state 4 runs application mode; every other state runs widget mode.
					if (flag == 4) {
						//** ウィジェット無効時の処理	
						if (oldflag > 0) {
							// Coming back from widget mode: a white screen for 300 ms, then ftos()
							// restores any snapshot saved by stof().
							g.lock();
							g.setColor(Graphics.getColorOfRGB(255, 255, 255));
							g.fillRect(0, 0, 240, 320);
							g.unlock(true);

							weight(300);
							nAppliMode = 0;
							ftos();
						}
						else{
							
							// First state read is 4: clears both soft labels (sSoftKey[2] is null)
							// and restores any snapshot left in the scratchpad.
							setSoftLabel(0, sSoftKey[2]);
							setSoftLabel(1, sSoftKey[2]);
							ftos();
							
						}
					}
					else {
						//** ウィジェットモードへ
						if (nGameMode == 10) {
							// The options screen was open, so imgGAME holds option images; reload
							// the background and game images and return to the title before
							// switching.
							gameinit();
							if (!bgload()) {
								errend(1);
							}
							nKey = 0;
							selectbg2();
							if (!imgload()) {
								errend(1);
							}
							nGameMode = 0;
						}

						nAppliMode = 1;
						// Leaving application mode: make the demo start from its load stage and
						// snapshot the running game with stof().
						if(oldflag == 4){
							nDemoMode = 0;
							stof();
						}
					}	
				}
				if (!boFirstLoad) {
					continue;
				}
				
				if (nAppliMode == 0) {
					//** アプリモード
					mainapplimode();
				}
				else if (nAppliMode == 1) {
					//** ウィジェットモード
					mainwidgetmode();
				}
				// Skipped while a loader has boLoadend set.
				if (!boLoadend) {
					paint2();
				}
			}
		}		

		//--------------------------------------------------------------------------------------
		// ■  初期化
		//--------------------------------------------------------------------------------------
		private boolean appliinit() {
		
			// Order matters: loadspad() fills nSpAd, which bgload() and imgload() need to find
			// their archives; the first failure returns false.
			if (!loadspad()) return false;

			if (!bgload()) {
				return false;
			}
			if (!imgload()) {
				return false;
			}
			
			return true;
			
		}
		//--------------------------------------------------------------------------------------
		// ■  ゲーム初期化
		//--------------------------------------------------------------------------------------

		private boolean gameinit() {

			// Resets every phase flag and counter, reallocates the field arrays at their standard
			// sizes and draws a fresh pair and queue.
			SPAINT("gameinit()");
			boDropPuyo = false;
			boDelPuyoAnime = false;
			boDropA = false;
			boAllClean = false;
			boGameOver = false;
			nPuyoSpeed = 0;
			nKeyRepeat = 0;
			nDelAnime = 0;
			nDelCount = 0;
			nCleanCount = 0;
			nReadyGo = 0;
			nChainCount = 0;
			nPuyoX = 0;
			nPuyoY = 0;
			nGameOverCount = 0;
			nGameOverMode = 0;
			nBkFlag = 0;
			nBkY = 0;

			nDelPuyo = null;
			nDropGuide = null;
			nPuyo = null;
			nNextPuyo = null;
			nNowPuyo = null;
			boDropAnime = null;
			nDropAnime = null;
			nDropPuyo = null;
			nDropPuyoB = null;
			nDropPuyoY = null;
			nDPuyoLine = null;
			boJoin = null;	
			System.gc();
			nDelPuyo = new int[6][12];
			nDropGuide = new int[2][3];
			boDropAnime = new boolean[6];
			nDropAnime = new int[6][2];
			nDropPuyoY = new int[6][14];
			nDPuyoLine = new int[6];
			boJoin = new boolean[6];
			nPuyo = new int[6][14];
			nNextPuyo = new int[2][2];
			nNowPuyo = new int[3][3];
			nDropPuyo = new int[6][14];
			nDropPuyoB = new int[6][14];
		
			// The new arrays leave nNextPuyo[1][0] at 0, so in application mode nextpuyo() takes
			// its first-use branch and fills the pair and queue with random colours.
			nextpuyo();
			
			
			// The queue is then overwritten with colour 1 twice and colour 2 twice, so after
			// gameinit() the two queued pairs are fixed until the next nextpuyo() call.
			nNextPuyo[0][0] = 1;
			nNextPuyo[0][1] = 1;
			nNextPuyo[1][0] = 2;
			nNextPuyo[1][1] = 2;
			
			// Spawn position: pivot in column 2, pair in the two hidden rows.
			nPuyoX = 22;
			nPuyoY = -40;
		      
			boGameOver = false;  
			nGameOverCount = 0;
			nGameOverMode = 0;

			nBkFlag = 0;
			nBkY = 0;

			nDelCount = 0;
			
			nReadyGo = 0;
			return true;

		}
		
		//--------------------------------------------------------------------------------------
		// ■  スクラッチパッドからアドレス読み込み
		//--------------------------------------------------------------------------------------
		private boolean loadspad() {



			// Reads the ten-entry offset table from the start of the scratchpad into nSpAd; any
			// read failure returns false.
			nSpAd = null;
			System.gc();
			nSpAd = new int[10];
			
			DataInputStream os = null;
			
			// Ten four-byte ints, so the table is 40 bytes long.
			int nAdNum = nSpAd.length * 4;
			
			try {
				
				os = Connector.openDataInputStream("scratchpad:///0;pos=0,length="+nAdNum);
				
				
				// readInt() reads big-endian; each stored offset is counted from the end of the
				// table, so adding 40 makes it absolute, e.g. a stored 0 becomes 40, the first
				// byte after the table.
				for (int x =0; x < nSpAd.length; x++) {
					nSpAd[x] = os.readInt();
					nSpAd[x] += nAdNum;
				}
				
				os.close();
				os = null;
				
			}catch (Exception e) {
				
				try {
					if (os != null) {os.close();os = null;}

				}
				catch (Exception ee) {}

		        return false;			

			}
			
			
			return true;
		}
	
		//--------------------------------------------------------------------------------------
		// ■  スクラッチパッドにデータをダウンロード
		//--------------------------------------------------------------------------------------
		private boolean spdownload() {
			
			// nSave stays 1 unless a chunk fetch returns null; the method returns nSave == 1, or
			// false on any exception.
			int nSave = 1;
			
			
			InputStream os = null;
			DataOutputStream os2 = null;
			int offset = 0;
			byte[] b = null;
			
			//** 既にダウンロード済みか
			int x;
			
			try{
				
				// Byte 204799 is checked first; if it already reads 'Z' nothing is downloaded. A
				// read failure here returns false, which run() turns into errend(0).
				os = Connector.openDataInputStream("scratchpad:///0;pos=204799,length=1");
				
				x = os.read();
				
				os.close();
			}
			catch (Exception e) {
				try {
					if (os != null) {os.close();}
				}
				catch (Exception ee) {}
				return false;
			}
				
			if (x == 'Z') {
				return true;
			}
			
			// **** ホームURLを取得
			String sUrl = StarApplicationManager.getSourceURL();
			//** プログラムパスを取得
			sUrl += StarApplicationManager.getArgs()[0];
			
			// Draws the download screen at step 0 before the first fetch.
			progressbar(0, 0, 1);
			
			try {
				
				offset  = 0;
				
				// Fetches up to 20 chunks, telvelia_sp0.bin to telvelia_sp19.bin, from the source
				// URL plus launch argument 0 and writes them back to back from position 0. A chunk
				// that cannot be fetched stops the loop and the method returns false, even though
				// earlier chunks are already written.
				for (int nCount = 0; nCount < 20; nCount++) {

					progressbar(0, nCount, 20);
					
					b = httpacce(sUrl+"/"+"telvelia_sp"+nCount+".bin");

					if (b == null) {
						nSave = 0;
						break;
					}
					
					// Each chunk is written at the running offset, so chunk n starts at the sum of
					// the sizes of chunks 0 to n-1; e.g. chunks of 10240 and 8000 bytes land at 0
					// and 10240.
					os2 = Connector.openDataOutputStream("scratchpad:///0;pos="+offset+",length="+b.length);
					os2.write(b);
					
					os2.close();

					offset += b.length;
					
					os2 = null;
					b = null;
					System.gc();
				}
				// Draws the full bar; because nCount equals nStep, progressbar() then waits 300 ms
				// and frees the bar image.
				progressbar(0, 20, 20);
			}
			catch (Exception e) {
				SPAINT("spdownload err "+e);
				try {
					if (os2 != null) {os2.close();os2 = null;}
				}
				catch (Exception ee) {}  
				return false;
			}
			
			
			b = null;
			System.gc();

			try {
				Thread.currentThread().sleep(1000/10);
			}
			catch (Exception e) {
			}
			
			return nSave == 1;
		}
		
		
		/**
		 * Fetches a URL with a blocking GET and returns the whole body, or null on any exception;
		 * synchronized on the canvas.
		 */
		synchronized byte[] httpacce(String sStr) {

			byte[] data = null;
			HttpConnection c = null;
			InputStream in = null;
			
			try {
		    	c = (HttpConnection) Connector.open(sStr,Connector.READ,true);

		    	c.setRequestMethod(HttpConnection.GET);	

				//** 接続
				c.connect();
				
				// The buffer is sized from the reported content length. A length of -1 throws here,
				// and a body that ends short of it throws in readFully; each ends as a null return.
				data = new byte[(int)c.getLength()];
				
				in = c.openInputStream();
				new DataInputStream(in).readFully(data);
				
				in.close();


		    	c.close();
		    	
			}
			catch (Exception e) {
				try {
					if (in != null) {
						in.close();
					}
					if (c != null) {
						c.close();
					}
				}
				catch (Exception ee) {}
				in = null;
				c = null;
				data = null;
				System.gc();
			}
					
			
			return data;
		}			

		

		
		//--------------------------------------------------------------------------------------
		// ■  オプション画面の画像読み込み
		//--------------------------------------------------------------------------------------
		private boolean opimgload() {
			// Replaces imgGAME with the option screen images from archive 7; returns false if the
			// archive or its anchor file cannot be read.
			boLoadend = true;
			boolean rtn = true;
			
			JarInflater zip = null;
			
			
			DataInputStream os = null;
			
			InputStream ins = null;
			
			ByteArrayInputStream ba = null;
			String sPassN = "";
			byte[] b = null;
			
			progressbar(1, 0, 1);
			
			//**** 後片付け


			if (imgGAME != null) {
				// The current image set is disposed and released before the new archive is read
				// into memory.
				for (int x = 0; x < imgGAME.length; x++) {
					if (imgGAME[x] != null) {
						try {
							imgGAME[x].dispose();
							imgGAME[x] = null;
						}
						catch(Exception e) {
						}
					}
				}
			}

			

			System.gc();
			
			
			try {
				Thread.currentThread().sleep(1000/10);
			}
			catch (Exception e) {
			}
			
			
			try {
				
					
				// Archive 7 ends where archive 8 starts, so its size is the difference of the two
				// offsets.
				int nS = (nSpAd[8] - nSpAd[7]);
				os = Connector.openDataInputStream("scratchpad:///0;pos="+nSpAd[7]+",length="+nS);
				
				b = new byte[nS];
				os.read(b);
				os.close();
				os = null;
				

				zip = new JarInflater(b);					
					
				//** アンカーポイントファイルを開く
				sPassN = "option/"+"option_ad.bin";
				// option/option_ad.bin is a list of big-endian four-byte offsets into
				// option/option.bin.
				int nAncSize = (int)zip.getSize(sPassN);
				int[] nAnc = new int[nAncSize/4];
				
				progressbar(1, 1, nAnc.length+1);
				
				ins = zip.getInputStream(sPassN);
				for (int x = 0; x < nAncSize/4; x++) {
					// Builds each anchor from four bytes, high byte first; e.g. bytes 00 00 04 B0
					// give 1200.
					nAnc[x] = ((ins.read() & 0xFF) << 24)+
						((ins.read() & 0xFF) << 16)+
						((ins.read() & 0xFF) << 8)+
						(ins.read() & 0xFF);
				}
				ins.close();
				ins = null;
			
				// k anchors give k-1 images: image i is the byte range nAnc[i] to nAnc[i+1] of the
				// data file.
				imgGAME = new Image[(nAncSize/4) -1];
				sPassN = "option/"+"option.bin";
				//** データ読み込み
				b = new byte[(int)zip.getSize(sPassN)];
				ins = zip.getInputStream(sPassN);
				ins.read(b);
				ins.close();
										
				// A failure on one image is logged and leaves that slot null; the loop goes on
				// with the next image.
				for (int x = 0; x < imgGAME.length; x++) {						
					try {
						progressbar(1, 1+x, nAnc.length+1);
						Image tmp;
						int nImgSize = nAnc[x+1] - nAnc[x];															
						byte[] b2 = new byte[nImgSize];
						// Example: anchors 0, 1200 and 3000 give two images of 1200 and 1800
						// bytes, each copied out of the data file before decoding.
						System.arraycopy(b, nAnc[x], b2, 0, b2.length);
						MediaImage imgT = MediaManager.getImage(b2);
						imgT.use();
						tmp = imgT.getImage();
							
						//** 登録
						imgGAME[x] = tmp;
						tmp = null;
						b2 = null;
						imgT = null;
						System.gc();
					}
					catch(Exception e) {
						SPAINT("op load"+x+" err "+e);
					}
				}

				nAnc = null;
				
				b = null;
				
				if (zip != null) {zip.close();}
				zip = null;
								
			
				
				System.gc();
				
				
				progressbar(1, 1, 1);
				
			}
			catch(Exception e) {
				SPAINT("appliinit(2) errr"+e);
				rtn = false;
				try {
					if (zip != null) {zip.close();}
					zip =null;
				}
				catch (Exception ee) {}
				try {
					if (os != null) {os.close();}			
					os =null;
				}
				catch (Exception ee) {}
				try {
					if (ins != null) {ins.close();}			
					ins =null;
				}
				catch (Exception ee) {}
				try {
					if (ba != null) {ba.close();}			
					ba =null;
				}
				catch (Exception ee) {}
			}
			
			
			b = null;
			sPassN = null;
					
			System.gc();
			try {
				Thread.currentThread().sleep(1000/10);
			}
			catch (Exception e) {
			}
			boLoadend = false;
			return rtn;
		}		
		
		//--------------------------------------------------------------------------------------
		// ■  背景&ゲーム共通の画像読み込み
		//--------------------------------------------------------------------------------------
		private boolean imgload() {
			// Same process as opimgload() for archive 6 (game/game_ad.bin and game/game.bin); the
			// draw code uses entries 0 to 2 as time-of-day backdrops, 7 to 9 as colour sheets and
			// 10 as the digit sheet.
			boLoadend = true;
			boolean rtn = true;
			
			JarInflater zip = null;

			DataInputStream os = null;
			
			InputStream ins = null;
			ByteArrayInputStream ba = null;
			String sPassN = "";
			byte[] b = null;		
			
			progressbar(1, 0, 1);
			
			//**** 後片付け


			if (imgGAME != null) {
				for (int x = 0; x < imgGAME.length; x++) {
					if (imgGAME[x] != null) {
						try {
							imgGAME[x].dispose();
							imgGAME[x] = null;
						}
						catch(Exception e) {
						}
					}
				}
			}

			

			System.gc();
			
			try {
				Thread.currentThread().sleep(1000/10);
			}
			catch (Exception e) {
			}
			
			
			try {
					
				// Archive 6 spans nSpAd[6] to nSpAd[7].
				int nS = (nSpAd[7] - nSpAd[6]);
				os = Connector.openDataInputStream("scratchpad:///0;pos="+nSpAd[6]+",length="+nS);
				
				b = new byte[nS];
				os.read(b);
				os.close();
				os = null;
				zip = new JarInflater(b);						
				
			
				//** アンカーポイントファイルを開く
				sPassN = "game/"+"game_ad.bin";
				int nAncSize = (int)zip.getSize(sPassN);
				int[] nAnc = new int[nAncSize/4];
				progressbar(1, 1, nAnc.length+1);
				ins = zip.getInputStream(sPassN);
				for (int x = 0; x < nAncSize/4; x++) {
					nAnc[x] = ((ins.read() & 0xFF) << 24)+
						((ins.read() & 0xFF) << 16)+
						((ins.read() & 0xFF) << 8)+
						(ins.read() & 0xFF);
				}
				ins.close();
				ins = null;
				
			
				imgGAME = new Image[(nAncSize/4) -1];
				sPassN = "game/"+"game.bin";
				//** データ読み込み
				b = new byte[(int)zip.getSize(sPassN)];
				ins = zip.getInputStream(sPassN);
				ins.read(b);
				ins.close();
										
				for (int x = 0; x < imgGAME.length; x++) {						
					try {
						progressbar(1, 1+x, nAnc.length+1);
						Image tmp;
						int nImgSize = nAnc[x+1] - nAnc[x];															
						byte[] b2 = new byte[nImgSize];
						System.arraycopy(b, nAnc[x], b2, 0, b2.length);
						MediaImage imgT = MediaManager.getImage(b2);
						imgT.use();
						tmp = imgT.getImage();
							
						//** 登録
						imgGAME[x] = tmp;
						tmp = null;
						b2 = null;
						imgT = null;
						System.gc();
					}
					catch(Exception e) {
						SPAINT("load"+x+" err "+e);
					}
				}
				nAnc = null;
				
				b = null;
				
				if (zip != null) {zip.close();}
				zip = null;
				System.gc();			
				
				progressbar(1, 1, 1);
				
			}
			catch(Exception e) {
				SPAINT("appliinit(2) errr"+e);
				rtn = false;
				try {
					if (zip != null) {zip.close();}
					zip =null;
				}
				catch (Exception ee) {}
				try {
					if (os != null) {os.close();}			
					os =null;
				}
				catch (Exception ee) {}
				try {
					if (ins != null) {ins.close();}			
					ins =null;
				}
				catch (Exception ee) {}
				try {
					if (ba != null) {ba.close();}			
					ba =null;
				}
				catch (Exception ee) {}
			}
			b = null;
			sPassN = null;		
			System.gc();
			try {
				Thread.currentThread().sleep(1000/10);
			}
			catch (Exception e) {
			}
			boLoadend = false;
			return rtn;
		}		
		
		
		
		//--------------------------------------------------------------------------------------
		// ■  スナップショット記録
		//--------------------------------------------------------------------------------------
		private boolean statesave() {
			// Writes the running game to the 2048-byte area at 201728. With no game started only a
			// 0 marker is written, which stateload() treats as no snapshot.
			boolean rtn = true;
			DataOutputStream os = null;
			try {
				
				
				os = Connector.openDataOutputStream("scratchpad:///0;pos=201728,length=2048");
				
				if (!boGAMESTART) {
					os.writeInt(0);
				}
				else {
					SPAINT("ステータスのセーブ");
					// The 0x12345678 marker tells stateload() a snapshot follows; the order of
					// every write below must match the reads in stateload() exactly.
					os.writeInt(0x12345678);

					os.writeBoolean(boDropPuyo);
					os.writeBoolean(boDelPuyoAnime);
					os.writeBoolean(boDropA);
					os.writeBoolean(boAllClean);
					os.writeBoolean(boGameOver);
					os.writeInt(nPuyoSpeed);
					os.writeInt(nKeyRepeat);
					os.writeInt(nGameMode);
					os.writeInt(nDelAnime);
					os.writeInt(nDelCount);
					os.writeInt(nCleanCount);
					os.writeInt(nReadyGo);
					os.writeInt(nChainCount);
					os.writeInt(nPuyoX);
					os.writeInt(nPuyoY);
					os.writeInt(nGameOverCount);
					os.writeInt(nGameOverMode);

					os.writeInt(nBkFlag);
					os.writeInt(nBkY);

					// Each array is written as its dimensions followed by its values row by row,
					// so stateload() can rebuild it at the saved size.
					os.writeInt(nDelPuyo.length);
					os.writeInt(nDelPuyo[0].length);
					for (int y = 0; y < nDelPuyo.length; y++) {
						for (int x = 0; x < nDelPuyo[y].length; x++) {
							os.writeInt(nDelPuyo[y][x]);
						}
					}
					os.writeInt(nDropGuide.length);
					os.writeInt(nDropGuide[0].length);
					for (int y = 0; y < nDropGuide.length; y++) {
						for (int x = 0; x < nDropGuide[y].length; x++) {
							os.writeInt(nDropGuide[y][x]);
						}
					}
					
					os.writeInt(nPuyo.length);
					os.writeInt(nPuyo[0].length);
					for (int y = 0; y < nPuyo.length; y++) {
						for (int x = 0; x < nPuyo[y].length; x++) {
							os.writeInt(nPuyo[y][x]);
						}
					}
					
					os.writeInt(nNextPuyo.length);
					os.writeInt(nNextPuyo[0].length);
					for (int y = 0; y < nNextPuyo.length; y++) {
						for (int x = 0; x < nNextPuyo[y].length; x++) {
							os.writeInt(nNextPuyo[y][x]);
						}
					}
					os.writeInt(nNowPuyo.length);
					os.writeInt(nNowPuyo[0].length);
					for (int y = 0; y < nNowPuyo.length; y++) {
						for (int x = 0; x < nNowPuyo[y].length; x++) {
							os.writeInt(nNowPuyo[y][x]);
						}
					}

					os.writeInt(nDropAnime.length);
					os.writeInt(nDropAnime[0].length);
					for (int y = 0; y < nDropAnime.length; y++) {
						for (int x = 0; x < nDropAnime[y].length; x++) {
							os.writeInt(nDropAnime[y][x]);
						}
					}
					
					os.writeInt(nDropPuyo.length);
					os.writeInt(nDropPuyo[0].length);
					for (int y = 0; y < nDropPuyo.length; y++) {
						for (int x = 0; x < nDropPuyo[y].length; x++) {
							os.writeInt(nDropPuyo[y][x]);
						}
					}
					
					os.writeInt(nDropPuyoB.length);
					os.writeInt(nDropPuyoB[0].length);
					for (int y = 0; y < nDropPuyoB.length; y++) {
						for (int x = 0; x < nDropPuyoB[y].length; x++) {
							os.writeInt(nDropPuyoB[y][x]);
						}
					}
					
					os.writeInt(nDropPuyoY.length);
					os.writeInt(nDropPuyoY[0].length);
					for (int y = 0; y < nDropPuyoY.length; y++) {
						for (int x = 0; x < nDropPuyoY[y].length; x++) {
							os.writeInt(nDropPuyoY[y][x]);
						}
					}
					
					os.writeInt(nDPuyoLine.length);
					for (int x = 0; x < nDPuyoLine.length; x++) {
						os.writeInt(nDPuyoLine[x]);
					}
					
					// At the standard sizes the record is 1931 bytes: 4 marker, 5 booleans, 14
					// ints (56), 20 dimension ints (80), 445 array ints (1780) and these 6
					// booleans, within the 2048-byte area.
					os.writeInt(boDropAnime.length);
					for (int x = 0; x < boDropAnime.length; x++) {
						os.writeBoolean(boDropAnime[x]);
					}										
					
				}

				os.close();
				
			}
			catch (Exception e) {
				
				try {
					if (os != null) {os.close();os = null;}
				}
				catch (Exception ee) {}  
				rtn = false;
			}
			
			return rtn;
		}		
		
		//--------------------------------------------------------------------------------------
		// ■  スナップショットロード
		//--------------------------------------------------------------------------------------
		private boolean stateload() {
			// Clears every array and counter, then restores a snapshot written by statesave() if
			// its marker is present, otherwise calls gameinit(). The marker is then overwritten
			// with 0, so a snapshot is restored only once.
			boolean rtn = true;
			DataInputStream os = null;
			
			nDelPuyo = null;
			nDropGuide = null;
			nPuyo = null;
			nNextPuyo = null;
			nNowPuyo = null;
			nDropAnime = null;
			nDropPuyo = null;
			nDropPuyoB = null;
			nDropPuyoY = null;
			nDPuyoLine = null;
			boDropAnime = null;
			
			boDropPuyo = false;
			boDelPuyoAnime = false;
			boDropA = false;
			boAllClean = false;
			boGameOver = false;
			nPuyoSpeed = 0;
			nKeyRepeat = 0;
			nDelAnime = 0;
			nDelCount = 0;
			nCleanCount = 0;
			nReadyGo = 0;
			nChainCount = 0;
			nPuyoX = 0;
			nPuyoY = 0;
			nGameOverCount = 0;
			nGameOverMode = 0;
			 
			nBkFlag = 0;
			nBkY = 0;
			
			System.gc();
			
			try {
				SPAINT("ステータスのロード");
				os = Connector.openDataInputStream("scratchpad:///0;pos=201728,length=2048");
				
				int n;
				
				n = os.readInt();
				
				SPAINT("gamestate load  "+n);
				if (n == 0x12345678) {
					SPAINT("gamestate load NOW");
					// A restored snapshot means a game is in progress, so the next stof() will
					// save it again.
					boGAMESTART = true;
					boDropPuyo = os.readBoolean();
					boDelPuyoAnime = os.readBoolean();
					boDropA = os.readBoolean();
					boAllClean = os.readBoolean();
					boGameOver = os.readBoolean();
					nPuyoSpeed = os.readInt();
					nKeyRepeat = os.readInt();
					nGameMode = os.readInt();
					nDelAnime = os.readInt();
					nDelCount = os.readInt();
					nCleanCount = os.readInt();
					nReadyGo = os.readInt();
					nChainCount = os.readInt();
					nPuyoX = os.readInt();
					nPuyoY = os.readInt();
					nGameOverCount = os.readInt();
					nGameOverMode = os.readInt();
					
					nBkFlag = os.readInt();
					nBkY = os.readInt();
					
					int nY = 0;
					int nX = 0;
					
					
					nY = os.readInt();
					nX = os.readInt();
					
					// Arrays are rebuilt from the saved dimensions, so their shape follows the
					// snapshot rather than the standard sizes.
					nDelPuyo = new int[nY][nX];
					
					for (int y = 0; y < nDelPuyo.length; y++) {
						for (int x = 0; x < nDelPuyo[y].length; x++) {
							nDelPuyo[y][x] = os.readInt();
						}
					}
					
					nY = os.readInt();
					nX = os.readInt();
					
					nDropGuide = new int[nY][nX];
					
					for (int y = 0; y < nDropGuide.length; y++) {
						for (int x = 0; x < nDropGuide[y].length; x++) {
							nDropGuide[y][x] = os.readInt();
						}
					}
					
					nY = os.readInt();
					nX = os.readInt();
					
					nPuyo = new int[nY][nX];
					
					for (int y = 0; y < nPuyo.length; y++) {
						for (int x = 0; x < nPuyo[y].length; x++) {
							nPuyo[y][x] = os.readInt();
						}
					}
					
					nY = os.readInt();
					nX = os.readInt();
					
					nNextPuyo = new int[nY][nX];
					
					for (int y = 0; y < nNextPuyo.length; y++) {
						for (int x = 0; x < nNextPuyo[y].length; x++) {
							nNextPuyo[y][x] = os.readInt();
						}
					}
					
					nY = os.readInt();
					nX = os.readInt();
					
					nNowPuyo = new int[nY][nX];
					
					for (int y = 0; y < nNowPuyo.length; y++) {
						for (int x = 0; x < nNowPuyo[y].length; x++) {
							nNowPuyo[y][x] = os.readInt();
						}
					}

					nY = os.readInt();
					nX = os.readInt();
					
					nDropAnime = new int[nY][nX];
					
					for (int y = 0; y < nDropAnime.length; y++) {
						for (int x = 0; x < nDropAnime[y].length; x++) {
							nDropAnime[y][x] = os.readInt();
						}
					}

					nY = os.readInt();
					nX = os.readInt();
					
					nDropPuyo = new int[nY][nX];
					
					for (int y = 0; y < nDropPuyo.length; y++) {
						for (int x = 0; x < nDropPuyo[y].length; x++) {
							nDropPuyo[y][x] = os.readInt();
						}
					}

					nY = os.readInt();
					nX = os.readInt();
					
					nDropPuyoB = new int[nY][nX];
					
					for (int y = 0; y < nDropPuyoB.length; y++) {
						for (int x = 0; x < nDropPuyoB[y].length; x++) {
							nDropPuyoB[y][x] = os.readInt();
						}
					}

					nY = os.readInt();
					nX = os.readInt();
					
					nDropPuyoY = new int[nY][nX];
					
					for (int y = 0; y < nDropPuyoY.length; y++) {
						for (int x = 0; x < nDropPuyoY[y].length; x++) {
							nDropPuyoY[y][x] = os.readInt();
						}
					}
					
					nX = os.readInt();
					
					nDPuyoLine = new int[nX];
					
					for (int x = 0; x < nDPuyoLine.length; x++) {
						nDPuyoLine[x] = os.readInt();
					}
					
					nX = os.readInt();
					
					boDropAnime = new boolean[nX];
					
					for (int x = 0; x < boDropAnime.length; x++) {
						boDropAnime[x] = os.readBoolean();
					}
					
				}
				else {
					// No snapshot: start from a fresh game state.
					gameinit();
				}
				
				
				os.close();
				os = null;
			}
			catch (Exception e) {
				SPAINT("LOAD ERR "+e);  
				try {
					if (os != null) {os.close();os = null;}
				}
				catch (Exception ee) {}  
				rtn = false;
			}
			
			DataOutputStream os2 = null;
		
			try {
				
				// Resets the marker to 0; a second stateload() then finds no snapshot and calls
				// gameinit() instead.
				os2 = Connector.openDataOutputStream("scratchpad:///0;pos=201728,length=2048");
				os2.writeInt(0);
				
				os2.close();
				os2 = null;
				
			}
			catch (Exception e) {
				
				try {
					if (os2 != null) {os2.close();os2 = null;}
				}
				catch (Exception ee) {}  
				rtn = false;
			}
			return rtn;
		}		
		
		
		//--------------------------------------------------------------------------------------
		// ■  アプリからウィジェットへ切り替えるときの処理
		//--------------------------------------------------------------------------------------
		private void stof() {
			// Snapshots the game, then resets all game arrays and counters so the widget demo
			// starts on an empty field; with no game started nothing is saved or reset.
			if (boGAMESTART) {
				statesave();
				
				nDelPuyo = null;
				nDropGuide = null;
				nPuyo = null;
				nNextPuyo = null;
				nNowPuyo = null;
				boDropAnime = null;
				nDropAnime = null;
				nDropPuyo = null;
				nDropPuyoB = null;
				System.gc();
				nDelPuyo = new int[6][12];
				nDropGuide = new int[2][3];
				boDropAnime = new boolean[6];
				nDropAnime = new int[6][2];
				nDropPuyoY = new int[6][14];
				nDPuyoLine = new int[6];
				boJoin = new boolean[6];
				nPuyo = new int[6][14];
				nNextPuyo = new int[2][2];
				nNowPuyo = new int[3][3];
				nDropPuyo = new int[6][14];
				nDropPuyoB = new int[6][14];
				
				boDropPuyo = false;
				boDelPuyoAnime = false;
				boDropA = false;
				boAllClean = false;
				boGameOver = false;
				nPuyoSpeed = 0;
				nKeyRepeat = 0;
				nGameMode = 0;
				nDelAnime = 0;
				nDelCount = 0;
				nCleanCount = 0;
				nReadyGo = 0;
				nChainCount = 0;
				nPuyoX = 0;
				nPuyoY = 0;
				nGameOverCount = 0;
				nGameOverMode = 0;
				 
				nBkFlag = 0;
				nBkY = 0;
			}
			nPuyoSpeed = 4;
		}

		/**
		 * Restores the snapshot on the way back into application mode.
		 */
		private void ftos() {
			stateload();
		}		
		
		
		//--------------------------------------------------------------------------------------
		// ■  背景読み込み
		//--------------------------------------------------------------------------------------
		private boolean bgload() {
			// Loads the five background parts for nBGNO, recolouring them for backgrounds 0 to 4;
			// returns false on any failure.
			boLoadend = true;
			boolean rtn = true;
			
			JarInflater zip = null;
			
			DataInputStream os = null;
			
			InputStream ins = null;
			
			ByteArrayInputStream ba = null;
			String sPassN = "";
			int nDecolatedCount;
			String sFolderName;
			byte[] b = null;
			
			progressbar(2, 0, 1);
			
			// Old parts are disposed first; a failure while disposing returns false at once.
			if (imgBG != null) {
				for (int x = 0; x < imgBG.length; x++) {
					if (imgBG[x] != null) {
						try {
							imgBG[x].dispose();
							imgBG[x] = null;
						}
						catch(Exception e) {
							return false;
						}
					}
				}
			}
			System.gc();			
			
			
			try {
				//** スクラッチパッド上の位置
				nDecolatedCount = 0;
				//** 通常背景チェック
				sFolderName = "win";
				
				// Backgrounds 0 to 4 share archive 0 in folder "win"; background n from 5 to 9
				// uses archive n-4 in folder "win_" + (n-5). E.g. nBGNO 7 reads archive 3 from
				// folder win_2.
				if (nBGNO >= 5) {
					//** デコレートチェック
					nDecolatedCount = 1;
					nDecolatedCount += nBGNO - 5;
					
					//*** ファイル名作成
					sFolderName += "_" + (nBGNO -5);
				}
				
				
				// The archive size is the gap to the next offset in nSpAd.
				int nS = (nSpAd[nDecolatedCount + 1] - nSpAd[nDecolatedCount]);
				os = Connector.openDataInputStream("scratchpad:///0;pos="+nSpAd[nDecolatedCount]+",length="+nS);
				
				b = new byte[nS];
				os.read(b);
				os.close();
				os = null;
				
				
				//** スクラッチパッドから読み込む
				imgBG = new PalettedImage[5];
				// Exactly five parts are decoded whatever the anchor count, so the anchor file
				// needs at least six entries.
				zip = new JarInflater(b);						
				
			
				//** アンカーポイントファイルを開く
				sPassN = sFolderName+"/"+sFolderName+"_ad.bin";
				
				int nAncSize = (int)zip.getSize(sPassN);
				int[] nAnc = new int[nAncSize/4];
				ins = zip.getInputStream(sPassN);
						
				for (int x = 0; x < nAncSize/4; x++) {
					nAnc[x] = ((ins.read() & 0xFF) << 24)+
						((ins.read() & 0xFF) << 16)+
						((ins.read() & 0xFF) << 8)+
						(ins.read() & 0xFF);
				}
				ins.close();
				progressbar(2, 1, nAnc.length+1);
				
				sPassN = sFolderName+"/"+sFolderName+".bin";
				//** データ読み込み
				
				b = new byte[(int)zip.getSize(sPassN)];
				ins = zip.getInputStream(sPassN);
				ins.read(b);
				ins.close();
						
				for (int x = 0; x < imgBG.length; x++) {						
					progressbar(2, 1+x, nAnc.length+1);
					
					PalettedImage tmp;
					int nImgSize = nAnc[x+1] - nAnc[x];															
					byte[] b2 = new byte[nImgSize];
					System.arraycopy(b, nAnc[x], b2, 0, b2.length);
					tmp = PalettedImage.createPalettedImage(b2);
							
					//** 登録
					imgBG[x] = tmp;
					tmp = null;
					b2 = null;
					
				}
		
				
				//*** 通常背景はパレットを差し替える
				if (nBGNO < 5) {

					// Backgrounds 0 to 4 take palette row nBGNO from list.dat; the palette taken
					// from part 0 is recoloured once and set on all five parts.
					int[][][] nPalList = paletteload("resource:///list.dat");
					

					Palette pal = paletteset(imgBG[0], nPalList);
					
					
					for (int x = 0; x < imgBG.length; x++) {
						imgBG[x].setPalette(pal);
					}
					
					
					pal = null;	
					
					
					//*** 後始末
					nPalList = null;
				}
				
				nAnc = null;
				zip.close();
				zip = null;
				
				System.gc();
				
				progressbar(2, 1, 1);
						
				boLoadend = false;
			}
			catch(Exception e) {
				rtn = false;
				try {
					if (zip != null) {zip.close();}
					zip =null;
				}
				catch (Exception ee) {}
				try {
					if (os != null) {os.close();}			
					os =null;
				}
				catch (Exception ee) {}
				try {
					if (ins != null) {ins.close();}			
					ins =null;
				}
				catch (Exception ee) {}
				try {
					if (ba != null) {ba.close();}			
					ba =null;
				}
				catch (Exception ee) {}
			}
			b = null;
			ins = null;
			ba = null;
			sPassN = "";
					
			System.gc();
			try {
				Thread.currentThread().sleep(1000/10);
			}
			catch (Exception e) {
			}
			
			return rtn;
		}		
		
		/**
		 * Reads a colour table: two count bytes (rows, then entries per row), where 255 is read as
		 * 256, then one RGB byte triple per entry; returns null on any failure.
		 */
		synchronized int[][][] paletteload(String sFileName) {
			
			DataInputStream os = null;
			try {				
				
				os = Connector.openDataInputStream(sFileName);
				
				
				int nY = os.read();
				if (nY == 255) {
					nY = 256;
				}
				int nX = os.read();
				if (nX == 255) {
					nX = 256;
				}
				
				// Example: counts 5 and 255 give a 5 x 256 table read from 3840 colour bytes.
				int[][][] nList = new int[nY][nX][3];
								
				
				for (int y =0 ; y < nY; y++) {					
					for (int x = 0; x < nX; x++) {
						nList[y][x][0] = os.read();
						nList[y][x][1] = os.read();
						nList[y][x][2] = os.read();
					}					
				}
				os.close();
				os  = null;
				return nList;
			}
			catch (Exception e) {
				
				try {
					if (os != null) {
						os.close();
					}
				}
				catch (Exception ee) {}
				os = null;
				return null;
			}

			
		}  		
		
    	/**
    	 * 
    	 * パレットセット。 <br>
    	 *
    	 * @param image     パレットを持つ画像<br>
    	 * @param nPalList  背景番号ごとのパレット色リスト<br>
    	 */
		Palette paletteset(PalettedImage image, int[][][] nPalList) {

			
			// Writes row nBGNO of nPalList into each entry of the image's palette and returns the
			// palette obtained from the image; an exception stops the loop silently, keeping the
			// entries already set.
			Palette pal = image.getPalette();
			int nPalNum = pal.getEntryCount();

			try {

				for (int x = 0; x < nPalNum; x++) {
					
					pal.setEntry(x, Graphics.getColorOfRGB(nPalList[nBGNO][x][0], nPalList[nBGNO][x][1], nPalList[nBGNO][x][2]));
				}
			}
			catch (Exception e) {
			}
			

			
			return pal;
		
		}
		
		//--------------------------------------------------------------------------------------
		// ■  セーブ
		//--------------------------------------------------------------------------------------
		private boolean datasave() {
			// Writes the 24-byte settings record at 204700: marker, nBGNO, nPuyoVol and the three
			// high scores. It ends at 204724, well before byte 204799, which spdownload() checks.
			boolean rtn = true;
			DataOutputStream os = null;
			try {
				
				
				os = Connector.openDataOutputStream("scratchpad:///0;pos=204700,length=100");
				
				// With no valid record yet the defaults are set first: background 0, colour
				// setting 1 and zero high scores.
				if (nSAVEFLAG != 0x12345678) {
					//** 初回動作用に背景を決める
					
					
					nBGNO = 0;
					nPuyoVol = 1;
					nHiScore = new int[3];
				}
				
				nSAVEFLAG = 0x12345678;
				
				os.writeInt(0x12345678);
				os.writeInt(nBGNO);
				os.writeInt(nPuyoVol);
				os.writeInt(nHiScore[0]);
				os.writeInt(nHiScore[1]);
				os.writeInt(nHiScore[2]);
				
				os.close();
				
				
			}
			catch (Exception e) {
				
				SPAINT("セーブエラー　"+e); 				
				try {
					if (os != null) {os.close();os = null;}
				}
				catch (Exception ee) {}
				rtn = false;
			}
			return rtn;
		}		
		
		//--------------------------------------------------------------------------------------
		// ■  ロード
		//--------------------------------------------------------------------------------------
		private boolean dataload() {
			// Reads the same 24-byte record; a read failure makes the method return false.
			boolean rtn = true;
			DataInputStream os = null;
			try {
				
					
				os = Connector.openDataInputStream("scratchpad:///0;pos=204700,length=100");
				
				nSAVEFLAG = os.readInt();
				
				nBGNO = os.readInt();
				nPuyoVol = os.readInt();
				nHiScore[0] = os.readInt();
				nHiScore[1] = os.readInt();
				nHiScore[2] = os.readInt();
				

				os.close();
				os = null;
			}
			catch (Exception e) {
				
				SPAINT("err "+e); 
				try {
					if (os != null) {os.close();os = null;}
				}
				catch (Exception ee) {}
				rtn = false;
			}
			
			// A missing marker, from a fresh scratchpad or a failed read, makes datasave() replace
			// the values just read with defaults and store them.
			if (nSAVEFLAG != 0x12345678) {
				SPAINT("初期化セーブ");
				datasave();
			}
			
			return rtn;
		}		
		
		//--------------------------------------------------------------------------------------
		// ■  デモデータ読み込み
		//--------------------------------------------------------------------------------------
		private byte[] demoload(int nNo) {

			// Returns demo record nNo from archive 8, found like the images through
			// demo/demo_ad.bin anchors into demo/demo.bin; null on failure.
			byte[] b = null;
			
			JarInflater zip = null;
			
			DataInputStream os = null;
			
			InputStream ins = null;
			
			ByteArrayInputStream ba = null;
			String sPassN = "";
			// Mode 2 makes progressbar() paint the screen white.
			progressbar(2, 0, 1);
			
			try {
				
				String sFolderName = "demo";
				


				int nS = (nSpAd[9] - nSpAd[8]);
				os = Connector.openDataInputStream("scratchpad:///0;pos="+nSpAd[8]+",length="+nS);
				
				b = new byte[nS];
				os.read(b);
				os.close();
				os = null;
				
				//** スクラッチパッドから読み込む
				zip = new JarInflater(b);
				
			
				//** アンカーポイントファイルを開く
				sPassN = sFolderName+"/"+sFolderName+"_ad.bin";
				int nAncSize = (int)zip.getSize(sPassN);
				int[] nAnc = new int[nAncSize/4];			
				ins = zip.getInputStream(sPassN);
				for (int x = 0; x < nAncSize/4; x++) {
					nAnc[x] = ((ins.read() & 0xFF) << 24)+
						((ins.read() & 0xFF) << 16)+
						((ins.read() & 0xFF) << 8)+
						(ins.read() & 0xFF);
				}
				ins.close();
				progressbar(2, 1, nAnc.length+1);
				
				
				sPassN = sFolderName+"/"+sFolderName+".bin";
				//** データ読み込み
				byte[] bData = new byte[(int)zip.getSize(sPassN)];
				ins = zip.getInputStream(sPassN);
				ins.read(bData);
				ins.close();
						
				// Record nNo is the byte range between anchors nNo and nNo+1, so the anchor file
				// needs at least nNo + 2 entries; mainwidgetmode() asks for 0 to 19.
				int nImgSize = nAnc[nNo+1] - nAnc[nNo];															
				b = new byte[nImgSize];
				System.arraycopy(bData, nAnc[nNo], b, 0, b.length);
				
											
				zip.close();
				zip = null;
				nAnc = null;
				System.gc();
				progressbar(2, 1, 1);
						
				boLoadend = false;
			}
			catch(Exception e) {
				b = null;
				try {
					if (zip != null) {zip.close();}
					zip =null;
				}
				catch (Exception ee) {}
				try {
					if (os != null) {os.close();}			
					os =null;
				}
				catch (Exception ee) {}
				try {
					if (ins != null) {ins.close();}			
					ins =null;
				}
				catch (Exception ee) {}
				try {
					if (ba != null) {ba.close();}			
					ba =null;
				}
				catch (Exception ee) {}
			}

			ins = null;
			ba = null;
			sPassN = "";			
			System.gc();
			return b;
		}		
		
		//** アプリケーション終了
		private void errend(int nMode) {
			// Shows a failure message without end: mode 0 reports the scratchpad download, any
			// other mode a game data load. The first new key press calls terminate().
			String sTitle = "";
			String sTitle2 = "";			
						
			while (true) {
				getkey();
				weight(100);
				
				g.lock();
				g.setFont(Font.getFont(Font.FACE_SYSTEM, nFontSize[1]));

				g.setColor(Graphics.getColorOfRGB(0, 0, 0));
				g.fillRect(0, 0, 240, 320);
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				
				if (nMode == 0) {
					sTitle = "                          ";
					// The lines are placed by the width of the blank string sTitle rather than by
					// their own text, so all three share one left edge.
					g.drawString("スクラッチパッドの", 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sTitle)/2, 150);
					g.drawString("ダウンロードに失敗しました", 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sTitle)/2, 170);
					g.drawString("アプリを終了します", 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sTitle)/2, 190);
				}
				else {
					sTitle = "                      ";
					g.drawString("ゲームデータのロードに", 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sTitle)/2, 150);
					g.drawString("失敗しました", 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sTitle)/2, 170);
					g.drawString("アプリを終了します", 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sTitle)/2, 190);
				}
				
				g.unlock(true);
				
				if (KeyE != 0) {
						app.terminate();
				}	
				
			}
			
		}
		//--------------------------------------------------------------------------------------
		// ■  メインアプリモード
		//--------------------------------------------------------------------------------------
		private void mainapplimode() {
			
			// Title screen.
			if (nGameMode == 0) {
				// Key bit 0x800 runs bgload() 100 times in a row, logging free and total heap
				// after each.
				if((KeyE & 0x800) != 0) {
					SPAINT("１００回ロードと開放を繰り返す");
					SPAINT("開始前 空きヒープ/総ヒープ"+runt.freeMemory()+"/"+runt.totalMemory());
					for (int x = 0 ;x < 100; x++) {
						bgload();
						SPAINT(""+x+"回目終了 空きヒープ/総ヒープ"+runt.freeMemory()+"/"+runt.totalMemory());
					}
					
				}
				// Select (0x100020) with nKey 0 starts a game; with nKey 1 it copies the settings
				// into the working copies, swaps imgGAME to the option images and opens the
				// options screen.
				if ((KeyE & 0x100020) != 0) {
					
					if (nKey == 0) {
						//** ランダムモードでぷよ開始
						SPAINT("ゲーム開始へ");
						nGameMode = 1;
						gameinit();
						selectbg2();
						boGAMESTART = true;
					}
					else {
						//** オプション
						nKey = 0;
						nBGNO2 = nBGNO;
						nPuyoVol2 = nPuyoVol;
						if (!opimgload()) {
							errend(1);
						}
						
						setSoftLabel(0, sSoftKey[2]);
						setSoftLabel(1, sSoftKey[2]);
						nGameMode = 10;
					}
				}
				else if ((KeyE & 0xa0104) != 0) {
					// Any bit of 0xa0104 toggles between the two title entries.
					nKey = (nKey + 1) % 2;
				}
			}
			else if (nGameMode == 1) {
				//** ゲーム中

				try {
					// Game over runs in three stages through nGameOverMode: 0 slides the field
					// down, 1 shows the ranking, 2 shows the link prompt.
					if (boGameOver) {
						if (nGameOverMode == 0) {
							// drawgame() offsets the field by nGameOverCount, so it slides 20 px
							// per tick; after 13 ticks the count reaches 260, passes 240 and the
							// ranking stage starts.
							nGameOverCount += 20;
							if (nGameOverCount > 240) {
								nGameOverCount = 0;
								nGameOverMode = 1;
								
								nBkFlag = 0;
								nBkY = -19;
								
							}
						}
						else if (nGameOverMode == 1) {
							
							// *** 跳ねる計算
							if (nBkFlag == 0) {
								// nGameOverCount steps between 0 and 14, one per tick, reversing
								// at each end, and the table below maps it to nBkY from -19 up to
								// 19.
								nGameOverCount++;
								if (nGameOverCount >= 14) {
									nBkFlag = 1;
									nGameOverCount = 14;
								}
							}
							else if (nBkFlag == 1) {
								nGameOverCount--;
								if (nGameOverCount <= 0) {
									nBkFlag = 0;
									nGameOverCount = 0;
								}
							}
															
							if (nGameOverCount == 0) {
								nBkY = -19;
							}
							else if (nGameOverCount == 1) {
								nBkY = -18;
							}
							else if (nGameOverCount == 2) {
								nBkY = -17;
							}
							else if (nGameOverCount == 3) {
								nBkY = -15;
							}
							else if (nGameOverCount == 4) {
								nBkY = -12;
							}
							else if (nGameOverCount == 5) {
								nBkY = -8;
							}
							else if (nGameOverCount == 6) {
								nBkY = -4;
							}
							else if (nGameOverCount == 7) {
								nBkY = 0;
							}
							else if (nGameOverCount == 8) {
								nBkY = 4;
							}
							else if (nGameOverCount == 9) {
								nBkY = 8;
							}
							else if (nGameOverCount == 10) {
								nBkY = 12;
							}
							else if (nGameOverCount == 11) {
								nBkY = 15;
							}
							else if (nGameOverCount == 12) {
								nBkY = 17;
							}
							else if (nGameOverCount == 13) {
								nBkY = 18;
							}
							else if (nGameOverCount == 14) {
								nBkY = 19;
							}
							
							
							
							// Select moves on to the link prompt.
							if ((KeyE & 0x100020) != 0) {
								nGameOverMode = 2;
								nGameOverCount = 0;
								nBkFlag = 0;
								setSoftLabel(0, sSoftKey[2]);
								setSoftLabel(1, sSoftKey[2]);	
							}
							
						}
						else if (nGameOverMode == 2) {
							//** キー操作
							if ((KeyE & 0xa0104) !=0) {
								// nWebKey 0 is the link entry and 1 returns to the title; any bit
								// of 0xa0104 toggles it.
								nWebKey = (nWebKey + 1) % 2;
							}
							else if ((KeyE & 0x100020) !=0) {
								if (nWebKey == 0) {
									// Launch argument 1 is passed to Launcher.launch() with type
									// 1, after both soft labels are cleared.
									String sURL = ""+StarApplicationManager.getArgs()[1];
									setSoftLabel(0, sSoftKey[2]);
									setSoftLabel(1, sSoftKey[2]);
									//** 起動引数のURLを開く
									Launcher.launch(1, new String[] {sURL});
								}
								else {
									// Back to the title: fresh game state, cleared soft labels and
									// boGAMESTART off, so stof() will not snapshot this finished
									// game.
									gameinit();
									nGameMode = 0;
									nKey = 0;
									setSoftLabel(0, sSoftKey[2]);
									setSoftLabel(1, sSoftKey[2]);
									boGAMESTART = false;
									nWebKey = 0;
									nWebCount = 0;
									boWebFlag = false;
									selectbg2();
									
								}
							}
						}
					}
					else {
						// Normal play.
						puyocontrol();
					}
					
				}
				catch (Exception e) {
				}
				
				
			}
			else if (nGameMode == 10) {
				//** オプション
				
				nLR = 0;
				
				// Options screen rows: 0 colour setting, 1 background, 2 confirm, 3 cancel. Select
				// only acts on rows 2 and 3.
				if ((KeyE & 0x100020) != 0) {
					
					
					boolean bLeave = false;
					
					
					// Confirm: commit the working copies, save them and reload the background for
					// the new nBGNO.
					if (nKey == 2) {
						bLeave = true;
						
						nPuyoVol = nPuyoVol2;
						nBGNO = nBGNO2;
						datasave();
						
						if (!bgload()) {
							errend(1);
						}
						
						
						
						
						nKey = 0;
						selectbg2();
					}
					else if (nKey == 3) {
						bLeave = true;
						nKey = 0;
					}
					
					// Both exits reload the game images that opimgload() replaced, then return to
					// the title.
					if (bLeave) {
						if (!imgload()) {
							errend(1);
						}
						nGameMode = 0;
					}
					
				}
				else if((KeyE & 0x20004) != 0) {
					// The up and down masks move the row with wrap: (nKey + 3) % 4 steps back,
					// e.g. 0 goes to 3.
					nKey = (nKey + 3) %4;
				}
				else if ((KeyE & 0x80100) != 0) {
					nKey = (nKey + 1) %4;

				}
				else if ((KeyE & 0x10010) != 0) {
					// Left steps the value down with wrap, e.g. nBGNO2 0 becomes 9 and nPuyoVol2 0
					// becomes 2; nLR 1 lights the left arrow.
					nLR = 1;
					
					if (nKey == 0) {						
						nPuyoVol2 = (nPuyoVol2 + 2) % 3;
					}
					else if (nKey == 1) {
						nBGNO2 = (nBGNO2 + 9) % 10;
					}
				}
				else if ((KeyE & 0x40040) != 0) {
					// Right steps the value up with wrap, e.g. nBGNO2 9 becomes 0; nLR 2 lights
					// the right arrow.
					nLR = 2;
					if (nKey == 0) {
						nPuyoVol2 = (nPuyoVol2 + 1) % 3;

					}
					else if (nKey == 1) {
						nBGNO2 = (nBGNO2 + 1) % 10;
						
					}

		
				}
			}						
		}
		//--------------------------------------------------------------------------------------
		// ■  メインウィジェットモード
		//--------------------------------------------------------------------------------------
		private void mainwidgetmode() {
			
			// Demo stage 0 loads and decodes a new recording, 1 fades in, 2 plays it, 3 fades out
			// and returns to 0; a failure in stage 0 is logged and leaves the stage at 0, so it
			// retries next tick.
			if (nDemoMode == 0) {
				try {
					
					int nDemoNoBuf = nDemoNo;
					
					// *** デモ番号を変えてデータ読み出す
					nDemoNo = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % 20);
					// Picks 0 to 19; a repeat of the last demo moves one on, e.g. 19 twice becomes
					// 0.
					if (nDemoNoBuf == nDemoNo) {
						nDemoNo = (nDemoNo + 1) % 20;
					}
					
					byte[] b = demoload(nDemoNo);
					//** 4ビットずつに分ける
					int n = 0;
					// Splits each byte into two nibbles, high first: 0x3F gives 3 then 15.
					int[] nD = new int[b.length*2];
					for (int x = 0; x < b.length; x++) {
						n = b[x] & 0xFF;
						nD[x*2] = n/16;
						nD[x*2+1] = n%16;
					}
					b = null;
					// *************** 今回使うぷよの色をランダムで決める
					
					int[] nT = new int[] {-1, -1, -1, -1,-1};
					// Builds a random colour permutation: colour x goes to the n-th still free
					// slot of nT, so the five slots get distinct values 0 to 4.
					for (int x = 0; x < 5; x++) {
						// E.g. x = 0 with n = 3 lands in slot 2; then x = 1 with n = 3 skips the
						// taken slot 2 and lands in slot 3.
						n = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (5-x))+1;

						for(int y =0; y < 5; y++) {
							if (nT[y] < 0) {
								n--;
							}
							if (n <= 0) {
								nT[y] = x;
								break;
							}
						}
					}
					
					// ** 区切り(0xF)の数を数える
					int nC = 0;
					// Counts 0xF nibbles; nDemoKey gets nC - 12 rows of up to 15 key codes, and
					// nDemoNextPuyo two rows more for the random tail.
					for (int x = 0; x < nD.length; x++) {
						if (nD[x] == 0xF ){
							nC++;
						}
					}
					// ** キーとNEXTぷよ
					nDemoKey = null;
					nDemoNextPuyo = null;
					int nAllKey[] = new int[6*12];
					nDemoKey = new int[nC-12][0xF];
					nDemoNextPuyo = new int[nC-12 +2][2];
										
					//***** 初期配置を読む
					n = 0;
					
					// Reads 72 layout values (12 rows of 6), skipping a 0xF found where a value is
					// expected.
					for (int x = 0; x < nAllKey.length; x++) {
						if (nD[n] == 0xF) {
							nD[n] = -1;
							n++;
						}
						nAllKey[x] = nD[n];
						nD[n] = -1;
						n++;
					}
					// Steps over one more nibble after the layout before the moves begin.
					n++;
					
					//  **NEXTぷよとキーを読む
					for (int x = 0; x < nDemoNextPuyo.length -2; x++) {
						// Each move starts with two colour codes 1 to 5 mapped through nT, then
						// key codes up to and including the 0xF that ends the move.
						nDemoNextPuyo[x][0] = nT[nD[n]-1] + 1;
						n++;
						nDemoNextPuyo[x][1] = nT[nD[n]-1] + 1; //** テーブルに入れるときは1加算;
						n++;
						for (int y = 0; y < nDemoKey[x].length; y++) {
							nDemoKey[x][y] = nD[n];
							nD[n] = -1;
							n++;
							
							if (nDemoKey[x][y] == 0xF) {
								break;
							}
						}
					}					

					//*****
					nDemoNextPuyo[nDemoNextPuyo.length - 2][0] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3))+1;
					// The two extra queue rows get random colours 1 to 3, so nextpuyo() can read
					// two rows past the last recorded pair.
					nDemoNextPuyo[nDemoNextPuyo.length - 2][1] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3))+1;
					nDemoNextPuyo[nDemoNextPuyo.length - 1][0] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3))+1;
					nDemoNextPuyo[nDemoNextPuyo.length - 1][1] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3))+1;

					//*****
					n = 0;
					// The layout is stored row by row, top visible row first, six columns each; it
					// fills field rows 2 to 13, and code 0 stays empty.
					for (int x = 0; x < 12; x++) {
						for (int y = 0; y < 6; y++) {
							
							if (nAllKey[n] == 0) {
								nPuyo[y][x+2] = 0;
							}
							else {
								nPuyo[y][x+2] = nT[nAllKey[n]-1] + 1;
							}
							n++;
						}
					}
					
					nPuyoX = 22;
					nPuyoY = -40;
					  
					boGameOver = false;  
					nGameOverCount = 0;
					nGameOverMode = 0;
	
					nBkFlag = 0;
					nBkY = 0;
	
					nDelCount = 0;
					
					nReadyGo = 0;
					
					nDemoCount = 0;
					nDemoKeyCount = 0;
					nDemoNextCount = 0;

					// Starts with a fully white overlay, and nReadyGo 18 skips the countdown that
					// puyocontrol() and drawgame() run while nReadyGo is below 17.
					nInOut = 275;

					nextpuyo();
					
					nReadyGo = 18;
	
					nDemoMode = 1;
				}
				catch (Exception e) {
					SPAINT("デモロードえらー　"+e);
				}
				

			}
			

			if (nDemoMode == 1) {
				//*** イン　透過率下げ
				nInOut -= 20;
				// Fades in by 20 alpha per tick: from 275 it reaches 0 after 14 ticks.
				if (nInOut <= 0) {
					nInOut = 0;
					nDemoMode = 2;
				}

			}
			else if (nDemoMode == 2) {
				//** デモ実行
				demogetkey();
				// demogetkey() fakes the key masks, so puyocontrol() plays the recording under the
				// same rules as a player.
				puyocontrol();
			}
			else if (nDemoMode == 3) {
				// Fades to white in 13 ticks, then resets the field so stage 0 loads a new demo.
				nInOut += 20;
				if (nInOut >= 0xFF) {
					nDemoMode = 0;
					
					gameinit();
					selectbg2();
				}
			}
			
		}		
		
		
		//--------------------------------------------------------------------------------------
		// ■  ネクストぷよを作る
		//--------------------------------------------------------------------------------------
		private void nextpuyo() {
			
			// Puts the next pair into the box, partner at [1][0] over pivot [1][1], and refills
			// the queue; each call first clears the box and boJoin.
			boJoin = null;
			boJoin = new boolean[6];
			//*** いまぷよを一掃
			for (int y = 0; y < nNowPuyo.length; y++) {
				
					nNowPuyo[y][0] = 0;
					nNowPuyo[y][1] = 0;
					nNowPuyo[y][2] = 0;
			}								
			
			//*** ウィジェットモードの時はデモデータから
			if (nAppliMode == 1) {
				//*** デモプレイを再現				
				nNowPuyo[1][0] = nDemoNextPuyo[nDemoNextCount][1];
				// In widget mode the pair and queue come from recording rows nDemoNextCount to
				// nDemoNextCount + 2, with each pair's order swapped.
				nNowPuyo[1][1] = nDemoNextPuyo[nDemoNextCount][0];
				nNextPuyo[0][0] = nDemoNextPuyo[nDemoNextCount+ 1][1];
				nNextPuyo[0][1] = nDemoNextPuyo[nDemoNextCount+ 1][0];
				nNextPuyo[1][0] = nDemoNextPuyo[nDemoNextCount+ 2][1];
				nNextPuyo[1][1] = nDemoNextPuyo[nDemoNextCount+ 2][0];
			}
			else {
				// An empty queue (fresh arrays) means first use: all six colours are random, 1 to
				// 3 + nPuyoVol.
				if (nNextPuyo[1][0] == 0) {
					
					
					//**** 初回セット				
					
					//** メイン
					nNowPuyo[1][0] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;
					nNowPuyo[1][1] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;				
					//** Next
					nNextPuyo[0][0] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;
					nNextPuyo[1][0] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;
					nNextPuyo[0][1] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;
					nNextPuyo[1][1] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;			
				}				
				else if (nNowPuyo[1][0] == 0) {
					
					// The clear at the top always leaves nNowPuyo[1][0] at 0, so this branch runs
					// on every later call: the next pair moves into the box, the second queue pair
					// moves up and a random pair joins the end.
					for (int y = 0; y < nNowPuyo.length; y++) {
						
							nNowPuyo[y][0] = 0;
							nNowPuyo[y][1] = 0;
							nNowPuyo[y][2] = 0;
				
					}
					
					nNowPuyo[1][0] = nNextPuyo[0][1];
					nNowPuyo[1][1] = nNextPuyo[0][0];
					
					nNextPuyo[0][0] = nNextPuyo[1][0];
					nNextPuyo[0][1] = nNextPuyo[1][1];
					
					nNextPuyo[1][0] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;
					nNextPuyo[1][1] = Math.abs((rnd.nextInt() + (int)System.currentTimeMillis()) % (3+nPuyoVol))+1;
				}
			}
		}
		
		/**
		 * Rotates the partner around the pivot: nRtn 0 turns clockwise and 1 anticlockwise, with
		 * positions numbered clockwise 0 top, 1 right, 2 bottom, 3 left.
		 */
		private void puyoturn(int nRtn) {
			//** nRtn 0:右回り 1:左回り
		
			try {
				int nNewPos = 0;	//** 回転後の位置
				
				int[] nOld = new int[] {nNowPuyo[1][0], nNowPuyo[2][1], nNowPuyo[1][2], nNowPuyo[0][1]};//時計回り 0:上 1:右 2:下 3:左
				int[] nNew = new int[] {nNowPuyo[1][0], nNowPuyo[2][1], nNowPuyo[1][2], nNowPuyo[0][1]};//時計回り
				
				
				int nOldPos = 0;				
				int nUp = 0;		//** 1なら上に持ち上げる
				int nShift = 0;		//** 横にずらす量
				// Pivot column and field row; while the pair is between rows the row below is
				// used, capped at 13, so the side checks look at the lower row.
				int nX = nPuyoX /22 + 1;
				int nY = (nPuyoY / 20) +1 +2;	
				if (nPuyoY %20 != 0) {
					nY++;
					if (nY >= 14) {
						nY = 13;
					}
				}
				
				// *** 回転させるぷよの位置を検索
				if (nOldPos == 0) {
					if (nOld[0] > 0) {
						nOldPos = 0; //上
					}
					else if (nOld[1] > 0) {
						nOldPos = 1; //右
					}
					else if (nOld[2] > 0) {
						nOldPos = 2; //下
					}
					else if (nOld[3] > 0) {
						nOldPos = 3; //左
					}				
				}				
				
				if (nOldPos == 0 || nOldPos == 2) {
					// From top or bottom the partner goes right when turning clockwise from top or
					// anticlockwise from bottom, and left otherwise.
					if ((nRtn == 0 && nOldPos == 0) ||(nRtn == 1 && nOldPos == 2)) {
						nNewPos = 1;					
						//*** 両端に置き場があるか!
						boolean bBlocked = false;
						
						// If the target side is a wall or a filled cell, the pair tries to shift
						// one column the other way; if that side is blocked too, the partner flips
						// straight to the opposite end, top to bottom or back.
						if ((nX+1) >= 6) {
							bBlocked = true; //*** 端にぶつかってるだけ
						}
						else if (nPuyo[nX+1][nY] > 0) {
							bBlocked = true; //*** 「ぷよ」にぶつかってるだけ						
						}
							
						if (bBlocked) {
							bBlocked = false;
							
							if ((nX-1) < 0) {
								bBlocked = true; //*** 端にぶつかってるだけ
							}
						
							else if (nPuyo[nX-1][nY] > 0) {
								bBlocked = true; //*** 「ぷよ」にぶつかってるだけ						
							}
							
							if (bBlocked) {
								//*** 両側がふさがっているので裏に回す
								if (nOldPos == 0) {//* 上の状態
									nNewPos = 2;
								}
								else {//* 下の状態
									nNewPos = 0;
								}

							}
							else {
								//** 左にずらす
								nShift = -1;
							}
						}
						
						
					}
					else {
						nNewPos = 3;
						//*** 両端に置き場があるか!
						boolean bBlocked = false;
						
						if ((nX-1) < 0) {
							bBlocked = true; //*** 端にぶつかってるだけ
						}
						
						else if (nPuyo[nX-1][nY] > 0) {
							bBlocked = true; //*** 「ぷよ」にぶつかってるだけ						
						}
						
						if (bBlocked) {
							bBlocked = false;
							
							if ((nX+1) >= 6) {
								bBlocked = true; //*** 端にぶつかってるだけ
							}
							else if (nPuyo[nX+1][nY] > 0) {
								bBlocked = true; //*** 「ぷよ」にぶつかってるだけ						
							}
								
							if (bBlocked) {
								//*** 両側がふさがっているので裏に回す
								if (nOldPos == 0) {//* 上の状態
									nNewPos = 2;
								}
								else {//* 下の状態
									nNewPos = 0;
								}

							}
							else {
								//** 右にずらす
								nShift = 1;
							}
						}			
						
						
						
					}
				}
				else if (nOldPos == 1) {
					// From the sides the partner goes to top or bottom: clockwise from right and
					// anticlockwise from left end at the bottom, the other turns at the top.
					nNewPos = 0;
					if (nRtn == 0) {
						nNewPos = 2;
					}
				}
				else if (nOldPos == 3) {
					nNewPos = 0;
					if (nRtn == 1) {
						nNewPos = 2;
					}
				}				
				
				//*** 回転後の位置にぷよをセット
				int[] nSet = new int[4];
				if (nNew[0] > 0) {
					nSet[nNewPos] = nNew[0];
				}
				else if (nNew[1] > 0) {
					nSet[nNewPos] = nNew[1];
				}
				else if (nNew[2] > 0) {
					nSet[nNewPos] = nNew[2];
				}
				else if (nNew[3] > 0) {
					nSet[nNewPos] = nNew[3];
				}
				
				//*** 下に回すとき下がふさがっていれば持ち上げる
				if (nNewPos == 2) {
					// A partner turned to the bottom with the floor or a filled cell under the
					// pivot lifts the pair one row.
					int nRun = 0;
					
					if (nY+1 >= 14) {
						nRun = 1;
					}					
					else if (nPuyo[nX][nY+1] > 0) {
						nRun = 1;
					}
					
					if (nRun != 0) {
						nUp = 1; 
					}
				}		
				
				nPuyoX += 22 * nShift;
				
				// The lift snaps to a row boundary: an aligned 100 becomes 80, while 110 becomes
				// 100.
				if (nUp != 0) {
					int nCut = 0;
					if (nPuyoY % 20 == 0) {
						nCut = 1;
					}
					nPuyoY = (nPuyoY / 20 - nCut) * 20;
				}
				
				//*** 下のぷよが重なるときは位置を戻す
				if (nSet[2] > 0) {
					// After the partner moves below, a filled cell under it pulls the pair up so
					// the partner rests on that cell.
					int nX3 = nPuyoX / 22 + 1;
					int nY3 = nPuyoY / 20 + 2;
					if (nPuyoY % 20 > 0) {
						nY3++;
					}
					if (nPuyo[nX3].length <= nY3 + 2) {
						nY3--;
					}
					if (nPuyo[nX3][nY3 + 2] > 0) {
						nPuyoY = (nY3 - 2 - 1) * 20;
					}
				}
				
				//*** 本ぷよに書き出し
				nNowPuyo[1][0] = nSet[0];
				nNowPuyo[2][1] = nSet[1];
				nNowPuyo[1][2] = nSet[2];
				nNowPuyo[0][1] = nSet[3];
				
				nOld = null;
				nNew = null;
			}
			catch (Exception e) {
				SPAINT("puyoturn err "+e);
			}
			
		}		
		
		/**
		 * Turns recorded codes into the masks puyocontrol() reads: 0 clockwise turn, 1
		 * anticlockwise turn, 2 right, 3 left, 4 down held. Other codes press nothing, except that
		 * a code right after a 4 keeps down held.
		 */
		private void demogetkey() {
			KeyE = 0;
			KeyI = 0;
						
			if (nDemoKey[nDemoNextCount][nDemoKeyCount] == 0) {
				KeyE = 0x100000;
			}
			else if( nDemoKey[nDemoNextCount][nDemoKeyCount] == 1) {
				KeyE = 0x20000;
			}
			else if( nDemoKey[nDemoNextCount][nDemoKeyCount] == 2) {
				KeyE = 0x40000;
			}
			else if( nDemoKey[nDemoNextCount][nDemoKeyCount] == 3) {
				KeyE = 0x10000;
			}
			else if( nDemoKey[nDemoNextCount][nDemoKeyCount] == 4) {
				KeyE = 0x80000;
				KeyI = 0x80000;
			}
			else {
				//*** 直前が4なら押し続ける
				if (nDemoKeyCount > 0) {
					if( nDemoKey[nDemoNextCount][nDemoKeyCount-1] == 4) {
						KeyE = 0x80000;
						KeyI = 0x80000;
					}
				}
			}
			
			
			//*** 5以上のときは次のキーへ進めない
			if (nDemoKey[nDemoNextCount][nDemoKeyCount] < 5) {
				// Codes 5 and up, the 0xF move end among them, hold the index, so the pair falls
				// under gravity until it lands; the index resets when the next pair starts.
				nDemoKeyCount++;
			}
		}				
		
		
		/**
		 * Sets the fall speed from level nDelCount / 50: levels 0 to 5 give 2 px per tick, 6 to 9
		 * add 2 per level, level 10 gives 2 again, and from 11 the bonus climbs to 14 (16 px) at
		 * level 28; e.g. 320 cleared cells is level 6, 4 px.
		 */
		private void dropspeed() {
			
			int nAdd = 0;
			
			int nDelCountTmp = nDelCount /50;
			
			if (nDelCountTmp <= 5) {
				nAdd = 0;
			}
			else if (nDelCountTmp == 6) {
				nAdd = 2;
			}
			else if (nDelCountTmp == 7) {
				nAdd = 4;
			}
			else if (nDelCountTmp == 8) {
				nAdd = 6;
			}
			else if (nDelCountTmp == 9) {
				nAdd = 8;
			}
			else if (nDelCountTmp == 10) {
				nAdd = 0;
			}
			else if (nDelCountTmp == 11) {
				nAdd = 1;
			}
			else if (nDelCountTmp == 12) {
				nAdd = 2;
			}
			else if (nDelCountTmp == 13) {
				nAdd = 3;
			}
			else if (nDelCountTmp == 14) {
				nAdd = 4;
			}
			else if (nDelCountTmp == 15) {
				nAdd = 5;
			}
			else if (nDelCountTmp == 16) {
				nAdd = 6;
			}
			else if (nDelCountTmp == 17) {
				nAdd = 7;
			}
			else if (nDelCountTmp == 18) {
				nAdd = 8;
			}
			else if (nDelCountTmp == 19) {
				nAdd = 9;
			}
			else if (nDelCountTmp == 20 || nDelCountTmp == 21) {
				nAdd = 10;
			}
			else if (nDelCountTmp == 22 || nDelCountTmp == 23) {
				nAdd = 11;
			}
			else if (nDelCountTmp == 24 || nDelCountTmp == 25) {
				nAdd = 12;
			}
			else if (nDelCountTmp == 26 || nDelCountTmp == 27) {
				nAdd = 13;
			}
			else if (nDelCountTmp >= 28) {				
				nAdd = 14;
			}
		
			nPuyoSpeed =  2 + nAdd;
			
		}			
		
		/**
		 * One logic tick of play, with phases in priority order: start countdown, all-clear pause,
		 * clear animation, pair control, and otherwise the gravity phase, which ends in a clear
		 * check or the next pair.
		 */
		private void puyocontrol() {
			
			// Counts 17 ticks before play; drawgame() shows one countdown image while nReadyGo is
			// below 10 and another while it is below 17.
			if (nReadyGo < 17) {
				nReadyGo++;
			}
			else {
				
				if (boAllClean) {
					nCleanCount++;
					// The all-clear image stays 11 ticks; in widget mode its end also starts the
					// demo fade-out.
					if (nCleanCount > 10) {
						boAllClean =false;
						nCleanCount = 0;
						if (nAppliMode == 1) {
							nDemoMode = 3;
							nInOut = 0;
						}
					}
				}
				else if (boDelPuyoAnime) {
					// nDelAnime is advanced by drawdelpuyo() during painting, so the clear lasts
					// until four frames have been drawn.
					if (nDelAnime > 3) {
						boDelPuyoAnime = false;
						nDelAnime = 0;
						nDelPuyo = null;
						System.gc();
						nDelPuyo = new int[6][12];
					}
				}
				else if (!boDropPuyo && !boDropA) {
					//** 落下スピード
					dropspeed();
					boolean bDown = false;
					//*** ぷよを下に落とす				
					//*** ぷよを早く落とす
					if (((KeyI & 0x80100) != 0) || ((KeyE & 0x80100) != 0)) {
						// Down key: one row per tick, or, during the stop delay, nStopCount 100
						// makes the pair lock in this same tick.
						if (boStop) {
							nStopCount = 100;
						}
						else {
							nPuyoY += 20;						
							bDown = true;
						}
					}
					else if (!boStop) {
						// Gravity is paused during the stop delay.
						nPuyoY += nPuyoSpeed;
					}
					
					//*** ぷよを左右に動かす
					//** nBack はぶつかったときに戻す方向
					boolean bWall = false;
					int nBack = 0;
					// A fresh left press moves one column at once; a partner at the left counts as
					// an extra column in the wall test, e.g. from nPuyoX 0 with the partner left,
					// the press gives -22, column -1, and the move is undone.
					if ((KeyE & 0x10010) != 0) {
						nBack = 1;
						nKeyRepeat = 0;
						nPuyoX -= 22;
						
						int nPluse = 0;
						if (nNowPuyo[0][1] > 0) {
							nPluse--;
						}
						
						
						if (nPuyoX / 22 + 1 + nPluse < 0) {
							//** 左が壁なので動かさない
							nPuyoX += 22;
							bWall = true;
						}
					}
					else if ((KeyE & 0x40040) != 0) {
						// A fresh right press mirrors this: a partner at the right adds a column,
						// and column 6 or beyond undoes the move.
						nBack = -1;

						nKeyRepeat = 0;
						nPuyoX += 22;
						
						int nPluse = 0;
						if (nNowPuyo[2][1] > 0) {
							nPluse++;
						}
						
						
						if (nPuyoX / 22 + 1 + nPluse >= 6) {
							//** みぎが壁なので動かさない
							nPuyoX -= 22;
							bWall = true;
						}
					}
					else if ((KeyI & 0x10010) != 0) {
						//*** 高速移動
						if (nKeyRepeat > 0) {	
							// Held keys repeat through nKeyRepeat: the first held tick after the
							// press only raises it, then the pair moves on every tick while the
							// key stays down.
							nBack = 1;
							nKeyRepeat = 0;
							nPuyoX -= 22;
							
							int nPluse = 0;
							if (nNowPuyo[0][1] > 0) {
								nPluse--;
							}
							
							if (nPuyoX / 22 + 1 + nPluse < 0) {
								//** 左が壁なので動かさない
								nPuyoX += 22;
								bWall = true;
							}		
						}
						nKeyRepeat++;						
					}
					else if ((KeyI & 0x40040) != 0) {
						if (nKeyRepeat > 0) {
							nBack = -1;
							nKeyRepeat = 0;
							nPuyoX += 22;
							
							int nPluse = 0;
							if (nNowPuyo[2][1] > 0) {
								nPluse++;
							}
							if (nPuyoX / 22 + 1 +nPluse >= 6) {
								//** みぎが壁なので動かさない
								nPuyoX -= 22;
								bWall = true;
								
							}
						}
						nKeyRepeat++;
					}

					
					//*** 移動先にぷよがあれば元に戻す
					
					try {
						if (!bWall) {

							// After a side move, both puyos of the pair are checked against the
							// field and the move is undone by nBack on overlap. nCellList has two
							// slots, so the box must hold exactly two puyos.
							int[][] nCellList = new int[2][2];
							int nNum = 0;
							
							for (int y = 0; y < nNowPuyo.length; y++) {					
								for (int x = 0; x < nNowPuyo[y].length; x++) {						
									if (nNowPuyo[y][x] > 0) {
										// Each occupied box cell maps to field column nPuyoX/22 +
										// i; its row starts from nPuyoY/20 and is adjusted below
										// before the lookup.
										nCellList[nNum][0] = y + nPuyoX / 22;
										nCellList[nNum][1] = x + nPuyoY / 20;
										nNum++;
									}
								}
							}
		
							boolean bHit = false;
							for (int x =0; x < nCellList.length; x++) {
								int nX4 = nCellList[x][0];
								int nY4 = nCellList[x][1]+2;
								if ((nPuyoY / 20) +1 +1 >= 12) {
									nY4--;
								}
								
								if (nY4 > 3) {
									nY4++;
								}
								
								if (nY4 < nPuyo[nX4].length) {
									if (nPuyo[nX4][nY4] > 0) {
										
										bHit = true;
										break;
									}
								}
							}

							if (bHit) {
								// An overlap undoes the side move by nBack columns, the opposite
								// direction of the move.
								nPuyoX += 22 * nBack;
							}
						
						}
					}
					catch (Exception e) {
						SPAINT("err "+e);
					}				
					
					
					
					
					//*** 決定キーで右回りに回転
					if ((KeyE & 0x100020) != 0) {
						// Turns are handled after the side move, so both can happen in the same
						// tick.
						puyoturn(0);
					}
					else if ((KeyE & 0x20004) != 0) {
						//*** 左回りにぷよを変更
						puyoturn(1);
					}

					//*** 着地するときに滑らないようにする
					int nMainOption = 0;
					// Picks which cell gives the second landing probe from where the partner sits.
					if (nNowPuyo[1][0] > 0) {//** 上をメインに
						nMainOption = 0;
					}
					else if (nNowPuyo[1][2] > 0) {//** 下をメインに
						nMainOption = 1;
					}	
					else if (nNowPuyo[0][1] > 0) { //** 左をメインに
						nMainOption = 2;
					}
					else if (nNowPuyo[2][1] > 0) { //** 右をメインに
						nMainOption = 3;
					}
					
					
					// Two landing probes, the pivot and the partner, each set so that adding 3 to
					// its row gives the field row just below that cell; e.g. nPuyoY 200 puts the
					// pivot in row 13 and its probe in row 14, the floor.
					int[][] nCellList = new int[2][2];
					
					nCellList[0][0] = nPuyoX / 22 +1;
					nCellList[0][1] = nPuyoY / 20 +1;
					
					if (nMainOption <= 1) {
						nCellList[1][0] = nPuyoX / 22 +1;
						nCellList[1][1] = nPuyoY / 20 + (nMainOption*2);
						
					}
					else {
						nCellList[1][0] = nPuyoX / 22 + (2* (nMainOption-2));
						nCellList[1][1] = nPuyoY / 20 +1;
					}
					
					boolean bDropCrash = false;
					for (int x =0; x < nCellList.length; x++) {
						
						// Probes above the field are skipped; reaching the floor or a filled cell
						// marks the column in boJoin for the squash drawing.
						if (nCellList[x][1] > -3) {
							int nX2 = nCellList[x][0];
							int nY2 = nCellList[x][1]+1+2;
							if (nY2 >= 14) {								
								bDropCrash = true;
								boJoin[nX2] = true;
								break;
							}
							else if (nPuyo[nX2][nY2] > 0) {
								//*** ぷよの上にいるのでその場にいる
								bDropCrash = true;
								boJoin[nX2] = true;
								break;
							}
						}
					}
					
					// ***真下にぷよが無ければストップを解除
					if (boStop && !bDropCrash) {
						// Sliding off the support ends the stop delay and halves its count, e.g. 4
						// becomes 2, so a later stop resumes partway.
						boStop = false;
						nStopCount = nStopCount / 2;
					}
					// Touching support without the down key starts the stop delay instead of
					// locking at once.
					if (bDropCrash && !bDown) {
						bDropCrash = false;
						boStop = true;
					}					
					
				
					
					
					
					// During the delay the pair snaps to a row boundary; it locks on the tick the
					// count passes 6, the seventh tick from 0.
					if (boStop) {
						nStopCount++;
						nPuyoY = (nPuyoY / 20) * 20;
						
						
						if (nStopCount > 6) {
							nStopCount = 0;
							bDropCrash = true;
							boStop = false;
						}
					}
					
					
					//*** 落ちたらもう動かさない
					
					if (bDropCrash) {
						// Locking hands each pair cell to the gravity phase at its pixel row, so
						// the two halves can fall on separately; only cells inside the field over
						// an empty slot are handed over.
						for (int y = 0; y < nNowPuyo.length; y++) {
							
							for (int x = 0; x < nNowPuyo[y].length; x++) {
							
								if (nNowPuyo[y][x] > 0) {
									int nX2 = nPuyoX / 22 + y;
									int nY2 = nPuyoY / 20 +2 + x;
									
									if (nX2 >= 0 && nX2 < nPuyo.length && nY2 >= 0 && nY2 < nPuyo[nX2].length) {
										if (nPuyo[nX2][nY2] == 0) {
											nDropPuyo[nX2][nY2] = nNowPuyo[y][x];						
											nNowPuyo[y][x] = 0;						
											nDropPuyoY[nX2][nY2] = nY2 * 20;	
										}
									}
								}
								
							}
						}
						boDropPuyo = true;
						
					}
					
					//*** 下端を越えないようにする
					if (nNowPuyo[1][2] > 0) {
						// Keeps the box above the floor: with the partner below, Y is clamped to
						// 180 (partner in row 13), otherwise to 200 (pivot in row 13).
						if ((nPuyoY / 20) + 2 >= 12) {
							nPuyoY = 180;
							
						}
					}
					else {
						if ((nPuyoY / 20) + 1 >= 12) {
							nPuyoY = 200;
							
						}
					}
				}
				else {
					
					//*** ドロップぷよが動いているか?
					if (!puyodrop()) { //** 落ちているぷよがなくなった
						// Gravity phase over: landed cells move from nDropPuyoB back into the
						// field and the per-column landing rows reset.
						boDropPuyo = false;
						
						//**  ドロッピングぷよのくりぬいたところをPUYOに戻す
						for (int x = 0; x < 6; x++) {
							for (int y = 0; y < 14; y++) {
								if (nPuyo[x][y] == 0) {
									if (nDropPuyoB[x][y] > 0) {
										nPuyo[x][y] = nDropPuyoB[x][y];
										nDropPuyoB[x][y] = 0;
									}								
								}
							}
							nDPuyoLine[x] = 0;
						}
					}
					
					if (boDropA) {
						
						//** 着地アニメを進める
						int nDropAPlus = 0;
						
						// Advances each landing squash one frame; a column finishes after frame 3,
						// and boDropA clears when none remain.
						for (int x = 0; x < 6; x++) {
							if (boDropAnime[x]) {
								
								if (nDropAnime[x][1] > 2) {
									nDropAnime[x][0] = 0;
									nDropAnime[x][1] = 0;
									boDropAnime[x] = false;
								}
								else {
									nDropAnime[x][1]++;
									nDropAPlus = 1;
								}
							}
							
						}
						
						if (nDropAPlus == 0) {
							boDropA = false;
						}
						
					}
					
					//*** ドロップぷよ中は消すこともしない
					if (!boDropPuyo && !boDropA) {
						//** 消しチェック
						
						
						if (delpuyo()) {
							// The clear check runs only once falling and squash have both
							// finished; a clear counts one more chain step, then the clear
							// animation and another gravity phase run and this check comes round
							// again.
							nChainCount++;
							//*** アニメ開始
							boDelPuyoAnime = true;
							//** ドロップ状態へ
							boDropPuyo = true;
						}
						else {
							
							if (!boDropA) {
							
							
								//*** 連鎖カウントを戻す
								nChainCount = 0;
							
								
								//** ゲームオーバーかチェック
								if (nPuyo[2][2] > 0) {
									
									// The pair settled without a clear: a cell in column 2, row 2,
									// the spawn column's top visible row, ends the game.
									boGameOver = true;
									//*** ハイスコアチェック
									
									
									if (nHiScore[0] <= nDelCount) {
										// The count is inserted into the top three, shifting lower
										// entries down, and a tie ranks above the older score;
										// e.g. scores 500, 300, 100 with a new 300 become 500,
										// 300, 300.
										nHiScore[2] = nHiScore[1];
										nHiScore[1] = nHiScore[0];
										nHiScore[0] = nDelCount;

									}
									else if (nHiScore[1] <= nDelCount) {
										nHiScore[2] = nHiScore[1];
										nHiScore[1] = nDelCount;										

									}
									else if (nHiScore[2] <= nDelCount) {
										nHiScore[2] = nDelCount;										
									}
									datasave();
									
									
									
									nWebKey = 0;
									boWebFlag = false;
									nWebCount = 0;
									
								}
								else {
									//**** オールクリーンのチェック
									boolean bAllClean = true;
									// An empty field triggers the all-clear pause; otherwise
									// widget mode moves on to the next recorded pair.
									for (int x = 0; x < nPuyo.length; x++) {
										for (int y =0 ;y < nPuyo[x].length; y++) {
											if (nPuyo[x][y] > 0) {
												bAllClean = false;
												break;
											}
										}
										if (!bAllClean) {
											break;
										}

									}
									
									if (bAllClean) {
										boAllClean = true;
										nCleanCount = 0;
									}
									else {
										if (nAppliMode == 1) {
											nDemoNextCount++;
											nDemoKeyCount = 0;
										}
									}
									//*** 新しく置く
									nextpuyo();
									// The next pair starts at the spawn position.
									nPuyoY = -40;
									nPuyoX = 22;
								}
								
							} 
						}
						
						
					}
				}
			}
		}
		
		/**
		 * One tick of the gravity phase: returns false when nothing falls; otherwise lands each
		 * cell that has support and moves the rest down one row.
		 */
		private boolean puyodrop() {
			boolean bRtn = false;
			
			boolean[] bDropOrNot = new boolean[6];
			
			for (int y = 0; y < nDropPuyo.length; y++) { //*** 列
				
				for (int x = 0; x < nDropPuyo[y].length; x++) { //*** 段
					if (nDropPuyo[y][x] > 0) {
						bDropOrNot[y] = true;
						bRtn = true;
						break;
					}
				}

			}
			
			
			if (!bRtn) {
				return false;
			}

			
			for (int y = 0; y < nDropPuyo.length; y++) {
				
				if (!bDropOrNot[y]) {
					continue;
				}
				
				// Scanning from the bottom lets a cell land on one that landed earlier in the same
				// pass, since landed cells are checked in nDropPuyoB.
				for (int x = nDropPuyo[y].length-1; x >= 0; x--) {
					if (nDropPuyo[y][x] > 0) {
						

						// nY is the row under the cell's current pixel position; the floor (row
						// 14) or a settled or landed cell there stops the cell at row nY - 1.
						int nY = nDropPuyoY[y][x] /20 +1;//** 一つ下の段
						
						boolean bDrop = false;
						
						if (nY >= 14) {
							bDrop = true; //*** 下が壁
						}
						else {
							if (nPuyo[y][nY] > 0 || nDropPuyoB[y][nY] > 0) {
								bDrop = true; //*** 下にぷよがある							
							}
						}
						
						//*** 着地したか
						if (bDrop) {
							//**** 一番下にセット
							nDropPuyoB[y][nY-1] =  nDropPuyo[y][x];
							nDropPuyo[y][x] = 0;						
							nDropPuyoY[y][x] = 0;	
							
							

							//** ライン最下部を編集
							if (nDPuyoLine[y] < (nY - 1)) {
								nDPuyoLine[y] = nY-1;
							}
							
							if (nDropAnime[y][0] < nDropPuyoB[y][nY-1]) {
								nDropAnime[y][1] = 0;
									nDropAnime[y][0] = nY -1;
									boDropAnime[y] = true;
									
									boDropA = true;
							}
						}
						
					}
				}
			}
			
			
			//*** その後ぷよを落とす
			for (int y = 0; y < nDropPuyo.length; y++) {
				if (!bDropOrNot[y]) {
					continue;
				}
				
				for (int x = 0; x < nDropPuyo[y].length; x++) { //*** 段
					
					if (nDropPuyo[y][x] > 0) {
						// Cells still falling move one full row per tick while staying in their
						// original array slot.
						nDropPuyoY[y][x] += 20;
					}
				}
				
			}
			
			
			return true;
		}
		
		/**
		 * Removes every group graph() marks, then splits the field for the gravity phase; returns
		 * false when nothing is removed.
		 */
		private boolean delpuyo() {
			
			
			
			boolean[][] bDelList = graph(nPuyo);
			
			
			if (bDelList == null) {
				return false;
			}
			
			//*** リストを見て消す
			boolean bRtn = false;
			
			for (int y = 0; y < 6; y++) { //*** 列
				for (int x = 0; x < 14; x++) { //** 段
					//*** 消す
					if (bDelList[y][x]) {
						
						// nDelCount rises by one per removed cell and serves as score, high-score
						// entry and speed level; it is capped at 99999999.
						nDelCount++;
						if (nDelCount > 99999999) {
							nDelCount = 99999999;
						}
						
						
						bRtn = true;
						// nDelPuyo rows are field rows minus 2, since graph() marks only rows 2 to
						// 13.
						nDelPuyo[y][x-2] = nPuyo[y][x];
						nPuyo[y][x] = 0;
					}
				}
			}			
			
			if (!bRtn) {
				//*** 消えるぷよはなし
				return false;
			}		
			
			
			
			//*** 消したらドロッピング状態へ
			nDropPuyo = null;
			nDropPuyoB = null;
			nDropPuyo = new int[6][14];
			nDropPuyoB = new int[6][14];
			
			for (int y = 0; y < 6; y++) { //*** 列
				for (int x = 0; x < 14; x++) { //** 段				
					nDropPuyo[y][x] = nPuyo[y][x];
					nDropPuyoB[y][x] = nPuyo[y][x];
				}
			}
			
			// Per column from the bottom: the solid run up to the first gap stays in nPuyo, and
			// every cell above that gap becomes a falling cell; e.g. rows 13 and 12 filled, 11
			// empty and 10 filled keep 13 and 12 and drop 10 from pixel Y 200.
			for (int y = 0; y < 6; y++) { //*** 列
							
				boolean bHajimari = false;
				for(int x = 13; x >= 0; x--) { //*** 段
					
					// nDropPuyoB starts the new phase empty, since each slot is zeroed as its
					// column is scanned.
					nDropPuyoB[y][x] = 0;
					
					if (!bHajimari) {
						if (nDropPuyo[y][x] == 0) {
							bHajimari = true;
						}
					}				
					
					if (!bHajimari) {
						nDropPuyo[y][x] = 0;
					}
					else {
						if (nDropPuyo[y][x] > 0) {						
							nDropPuyoY[y][x] = x *20;
							
							//*** 0にする
							nPuyo[y][x] = 0;
						}					
					}
				}
			}		
			
			return true;

			
		}
		
		// 同じ色でつながったぷよをまとめ、4個以上つながった所を消すリストを返す
		private boolean[][] graph(int[][] nPuyo) {
			
			
			//*** チェックがなければ終わり
			if (nPuyo == null) {
				return null;
			}
			
			// Labels connected same-colour cells in one pass from the bottom row up and left to
			// right, joining each cell to its left and lower neighbours, which are already
			// labelled; hidden rows 0 and 1 are not scanned.
			boolean[][] bDelList = new boolean[nPuyo.length][nPuyo[0].length]; //*** 消えるか消さないか

			//*** グループ番号
			int[][] nGroup = new int[nPuyo.length][nPuyo[0].length];
			
			//*** グループ番号カウンタ
			int nGroupCount = 0;
			
			
			//*** グループごとのぷよの数
			int[] nGroupSize = new int[nPuyo.length * nPuyo[0].length];
						
			try {
			for (int y = nPuyo[0].length -1; y >= 2; y--) {
				for (int x = 0; x < nPuyo.length; x++) { //** 横				
					if (nPuyo[x][y] > 0) {
						//*** 左と下を見る
						boolean bLeft = false;
						boolean bDown = false;
						
						if ((x-1) >= 0) {
							if (nPuyo[x][y] == nPuyo[x-1][y]) {
								bLeft = true;
							}
						}					
						if ((y+1) < nPuyo[x].length) {
							if (nPuyo[x][y] == nPuyo[x][y+1]) {
								bDown = true;
							}
						}					
						
						//*** 適用
						if (!bLeft && !bDown) {
							//*** 新しいグループ
							nGroupCount++;
							if (nGroupCount> 99999999) {
								nGroupCount= 99999999;
							}
							nGroup[x][y] = nGroupCount;
						}
						else if (bLeft && bDown) {
							//*** 合体する
							int nHigh = nGroup[x-1][y];
							// When the left and lower neighbours carry different labels, the
							// higher label is renamed to the lower across the grid and its count
							// moved; e.g. groups 3 (2 cells) and 5 (1 cell) meeting at a new cell
							// become group 3 with 4 cells.
							int nLow = nGroup[x][y+1];
							
							//*** nHigh が大きい番号、nLow が小さい番号
							if (nGroup[x-1][y] < nGroup[x][y+1]) {
								nHigh = nGroup[x][y+1];								
								nLow = nGroup[x-1][y];
							}
							
							//*** 大きい番号のグループを小さい番号にまとめる
							if (nLow != nHigh) {
								nGroupSize[nHigh] = 0;
								for (int x2 = 0; x2 < nGroup.length; x2++) {
									for (int y2 = 0; y2 < nGroup[x2].length; y2++) {
										if (nGroup[x2][y2] > 0 && nGroup[x2][y2] == nHigh) {
											nGroup[x2][y2] = nLow;
											nGroupSize[nLow]++;
										}
									}
								}
							}
														
							nGroup[x][y] = nLow;
						}
						else if (bLeft) {
							//*** 左のグループに合わせる
							nGroup[x][y] = nGroup[x-1][y];
						}
						else if (bDown) {
							//*** 下のグループに合わせる
							nGroup[x][y] = nGroup[x][y+1];
						}
						
						nGroupSize[nGroup[x][y]]++;
					}
				}
			}
			}
			catch (Exception e) {				
			}
						
			//*** 4個以上のグループを消す
			for (int y = 0; y < nPuyo.length; y++) { //*** 列
				for (int x = nPuyo[y].length-1; x >= 2; x--) { //** 段			
					
					// Empty cells keep label 0, whose count never rises, so only filled cells in
					// groups of 4 or more are marked.
					if (nGroupSize[nGroup[y][x]] >= 4) {
						bDelList[y][x] = true;
					}
				}
			}
			
			
			nGroup = null;
			
			
			return bDelList;		
		}
		
		/**
		 * Takes the hour from the clock with a fixed +9 offset: hours 6 to 15 give backdrop 0, 16
		 * and 17 give 1, all others 2; e.g. 07:00 UTC is hour 16.
		 */
		private void selectbg2() {
			
			//** 現在の時刻(日本時間)をとる
			long time = System.currentTimeMillis() / 1000 / 60 / 60;
			
			time = (time +9) % 24;
			
			if (time >= 6 && time < 16) {
				nBG2NO = 0;
			}
			else if (time >= 16 && time < 18) {
				nBG2NO = 1;
			}
			else {
				nBG2NO = 2;
			}							

			
		}		
		
		private void progressbar(int nStart, int nCount, int nStep) {
			
			// Mode 0 draws the download bar; any other mode just paints the screen white.
			if (nStart == 0) {

				// The bar image is loaded on first use and freed when the bar completes.
				if (imgProg == null) {
					try {
						MediaImage imgT = MediaManager.getImage("resource:///load_bar.gif");
						imgT.use();
						imgProg = imgT.getImage();
					}
					catch (Exception e) {
					}					
				}
				
				
				String s = "";
				if (nStart == 0) {
					s = "データダウンロード中";
				}
				
				
				g.lock();
				//** 背景
				g.setColor(Graphics.getColorOfRGB(0, 0, 0));
				g.fillRect(0, 0, 240, 320);
				//** プログレスバー
				int nX = 120 - (imgProg.getWidth() / 2);
				g.drawImage(imgProg, nX, 150);
				//*** 残りを塗りつぶす
				int nStep2 = imgProg.getWidth() / nStep;
				g.fillRect(nX + nStep2 * nCount, 150, imgProg.getWidth(), imgProg.getHeight());
				
				//** テキスト
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				g.drawString(s, 120-Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(s) / 2, 100);
				
				g.unlock(true);
				
				
				// On completion the full bar stays 300 ms and the image is freed.
				if (nCount == nStep) {
					
					weight(300);
					
					try {
						if (imgProg != null) {
							imgProg.dispose();
							imgProg = null;
							System.gc();
						}
					}
					catch (Exception e) {
						
					}
					
				}
			}
			else {
				g.lock();
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				g.fillRect(0, 0, 240, 320);
				g.unlock(true);
			}
			

		}
		private Image imgProg = null;
		private Image imgRank = null;
		
		/**
		 * Draws the application-mode screen for nGameMode: title, play through drawgame(), or
		 * options.
		 */
		private void drawmain() {
			
			if (nGameMode == 0) {
				//** 黒で背景を塗ってから背景を描く
				g.setColor(Graphics.getColorOfRGB(0, 0, 0));
				g.fillRect(0, 0, 240, 320);

				
				// The background parts frame the screen: part 0 at the bottom, part 1 on the left
				// under part 4, parts 3 and 2 on the right, part 4 at the top; the time-of-day
				// backdrop fills the space right of part 1.
				g.drawImage(imgBG[0], 0, 320 - imgBG[0].getHeight());
				
				g.drawImage(imgBG[1], 0, imgBG[4].getHeight());
				
				g.drawImage(imgBG[3], 240 - imgBG[3].getWidth(), imgBG[4].getHeight());

				g.drawImage(imgBG[2], 240 - imgBG[3].getWidth(), imgBG[4].getHeight());
				
				g.drawImage(imgBG[4], 0, 0);
				
				g.drawImage(imgGAME[nBG2NO], imgBG[1].getWidth(), imgBG[4].getHeight());
				
				
				g.drawImage(imgGAME[3], 120 - (imgGAME[3].getWidth() / 2), 100);
				
				// imgGAME[6] follows the selected entry (Y 200 for start, 240 for options) and
				// imgGAME[5] takes the other place.
				g.drawImage(imgGAME[6], 120 - (imgGAME[6].getWidth() / 2), 200 + (40*nKey));
				g.drawImage(imgGAME[5], 120 - (imgGAME[5].getWidth() / 2), 240 - (40*nKey));
				
				// The label strips stay fixed: strip 0 of imgGAME[4] on the Y 200 entry, strip 1
				// on the Y 240 entry.
				g.drawScaledImage(imgGAME[4], 120 - (imgGAME[4].getWidth() / 2), 200 + (imgGAME[6].getHeight() /2) -12,
						imgGAME[4].getWidth(), 24,
						0, 0, imgGAME[4].getWidth(), 24);
				g.drawScaledImage(imgGAME[4], 120 - (imgGAME[4].getWidth() / 2), 240 + (imgGAME[6].getHeight() /2) -12,
						imgGAME[4].getWidth(), 24,
						0, 24, imgGAME[4].getWidth(), 24);
				
				
				// The high score's right edge is X 168, or 209 for backgrounds 5 and up.
				int nXB = 168;
				int nYB = 31;
				if (nBGNO >= 5) {
					nXB = 209;
				}
				drawscore(nXB,nYB, nHiScore[0]);
				g.drawImage(imgCopy, 120 - (imgCopy.getWidth() / 2), 320 -imgBG[0].getHeight() -imgCopy.getHeight() -2);
								
			}
			else if (nGameMode == 1) {
				drawgame();
			}
			else if (nGameMode == 10) {
				g.setColor(Graphics.getColorOfRGB(0, 0, 0));
				g.fillRect(0, 0, 240, 320);

				
				g.drawImage(imgBG[0], 0, 320 - imgBG[0].getHeight());
				
				g.drawImage(imgBG[1], 0, imgBG[4].getHeight());
				
				g.drawImage(imgBG[3], 240 - imgBG[3].getWidth(), imgBG[4].getHeight());

				g.drawImage(imgBG[2], 240 - imgBG[3].getWidth(), imgBG[4].getHeight());
				
				g.drawImage(imgBG[4], 0, 0);
				
				//*** ひだりに描画
				int nX = imgBG[1].getWidth();
				int nY = imgBG[4].getHeight();
				int nSec = 0;
				
				
				// Options panel with a highlight bar at the row of nKey; each setting has a label
				// row and a value row below it, at offsets 36/68 and 100/132, with confirm at 164
				// and cancel at 195.
				g.drawImage(imgGAME[0], nX, nY);				
				if (nKey == 0) {
					nSec = nY + 36;
				}
				else if (nKey == 1) {
					nSec = nY + 100;					
				}
				else if (nKey == 2) {
					nSec = nY + 164;					
				}
				else if (nKey == 3) {
					nSec = nY + 195;					
				}
				
				
				g.drawImage(imgGAME[2], nX, nSec);
								

				
				//*** 各項目の文字を描画
				g.drawScaledImage(imgGAME[1], 120 -(imgGAME[1].getWidth() / 2), nY + 36 + (imgGAME[2].getHeight()/2) -12, imgGAME[1].getWidth(), 24, 0, 0, imgGAME[1].getWidth(), 24);
				// Value strips of imgGAME[1]: colour setting v uses strip 4 + v, and the
				// background uses strip nBGNO2C from the table below.
				g.drawScaledImage(imgGAME[1], 120 -(imgGAME[1].getWidth() / 2), nY + 68 + (imgGAME[2].getHeight()/2) -12, imgGAME[1].getWidth(), 24, 0, (4+nPuyoVol2)*24, imgGAME[1].getWidth(), 24);
				g.drawScaledImage(imgGAME[1], 120 -(imgGAME[1].getWidth() / 2), nY + 100 + (imgGAME[2].getHeight()/2) -12, imgGAME[1].getWidth(), 24, 0, 24, imgGAME[1].getWidth(), 24);
				
				int nBGNO2C = 7;
				if (nBGNO2 == 0) { nBGNO2C+=4; }
				else if (nBGNO2 == 1) { nBGNO2C+=2; }
				else if (nBGNO2 == 2) { nBGNO2C+=3; }
				else if (nBGNO2 == 3) { nBGNO2C+=1; }
				else if (nBGNO2 == 4) { nBGNO2C+=0; }
				else if (nBGNO2 == 5) { nBGNO2C+=5; }
				else if (nBGNO2 == 6) { nBGNO2C+=8; }
				else if (nBGNO2 == 7) { nBGNO2C+=7; }
				else if (nBGNO2 == 8) { nBGNO2C+=6; }
				else if (nBGNO2 == 9) { nBGNO2C+=9; }


				g.drawScaledImage(imgGAME[1], 120 -(imgGAME[1].getWidth() / 2), nY + 132 + (imgGAME[2].getHeight()/2) -12, imgGAME[1].getWidth(), 24, 0, nBGNO2C*24, imgGAME[1].getWidth(), 24);
				
				g.drawScaledImage(imgGAME[1], 120 -(imgGAME[1].getWidth() / 2), nY + 164 + (imgGAME[2].getHeight()/2) -12, imgGAME[1].getWidth(), 24, 0, 48, imgGAME[1].getWidth(), 24);
				g.drawScaledImage(imgGAME[1], 120 -(imgGAME[1].getWidth() / 2), nY + 195 + (imgGAME[2].getHeight()/2) -12, imgGAME[1].getWidth(), 24, 0, 72, imgGAME[1].getWidth(), 24);
				
				
				if (nKey < 2) {
					//*** 左右の矢印を描画
					
					//** y座標を設定
					nSec = (nY + (imgGAME[2].getHeight()/2)) - (imgGAME[3].getHeight()/2);
					if (nKey == 0) {
						nSec += 68;
					}
					else if (nKey == 1) {
						nSec += 132;
					}
					
					//** 押された方向の矢印を切り替える
					int nArrow = 3;
					// Arrows: imgGAME[3] on the left, or imgGAME[4] after a left press; imgGAME[6]
					// on the right, or imgGAME[5] after a right press.
					if (nLR == 1) {
						nArrow = 4;
					}
					
					g.drawImage(imgGAME[nArrow], nX + 26, nSec);
					
					
					nArrow = 6;
					if (nLR == 2) {
						nArrow = 5;
					}
					
					g.drawImage(imgGAME[nArrow], (nX + imgGAME[0].getWidth()) - imgGAME[nArrow].getWidth(), nSec);
				}
			}
			

		}		
		
		/**
		 * Draws nS right to left from X nX, 16 px per digit, taking digit d from column d % 5 and
		 * row d / 5 of the sheet in imgGAME[10]; e.g. 37 draws 7 at nX from (32, 22) and 3 at nX -
		 * 16 from (48, 0).
		 */
		private void drawscore(int nX, int nY, int nS) {
			
			
			//*** 得点を右端から描画

			
			String s = nS + "";
			
			
			for (int x = 0; x < s.length(); x++) {
				//** 画像剥がし
				g.drawScaledImage(imgGAME[10], (nX - (16 * x)), nY, 16, 22,
						16 * ((nS % 10) % 5) , 22 * ((nS % 10) / 5), 16, 22);
				nS = nS / 10;
			}
		}		
	
		private Image[] imgWeb = null;
		
		/**
		 * Draws the play screen back to front: frame parts, queue, backdrop, field, top frame and
		 * score, bottom part, then the countdown and game-over layers.
		 */
		private void drawgame() {
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			g.fillRect(0, 0, 240, 320);
			
			g.drawImage(imgBG[1], 0, imgBG[4].getHeight());
			
			g.drawImage(imgBG[3], 240 - imgBG[3].getWidth(), imgBG[4].getHeight());
			
			// The queue is drawn before part 2 so that part 2 is drawn over it.
			drawnext(195,  69,  208,  91);
			
			g.drawImage(imgBG[2], 240 - imgBG[3].getWidth(), imgBG[4].getHeight());

			int nXB = 168;
			int nYB = 31;
			if (nBGNO >= 5) {
				nXB = 209;
			}
			
			g.drawImage(imgGAME[nBG2NO], imgBG[1].getWidth(), imgBG[4].getHeight());
			
			
			
			//*** パズルを描画
			if (!boGameOver || nGameOverMode == 0) {
				// The field is hidden after the slide-down stage; during it, nGameOverCount pushes
				// it down by that many pixels.
				drawpuyo(imgBG[1].getWidth(), imgBG[4].getHeight() + nGameOverCount);
			}
			g.drawImage(imgBG[4], 0, 0);
			
			// Application mode shows the live count, widget mode the best score.
			if (nAppliMode == 0) {
				drawscore(nXB, nYB, nDelCount);
			}
			else {
				drawscore(nXB, nYB, nHiScore[0]);
			}
			
			g.drawImage(imgBG[0], 0, 320 - imgBG[0].getHeight());
			
			

			if (nReadyGo < 10) {
				g.drawImage(imgGAME[12], 120 - (imgGAME[12].getWidth() / 2), 160 - (imgGAME[12].getHeight() / 2));
			}
			else if (nReadyGo < 17) {
				g.drawImage(imgGAME[13], 120 - (imgGAME[13].getWidth() / 2), 160 - (imgGAME[13].getHeight() / 2));
			}
			


			
			if (boGameOver) {
				if (nGameOverMode == 1) {
					//*** Rankingを書き込む
					if (imgRank == null) {
						try {
							MediaImage imgT = MediaManager.getImage("resource:///num_rank.gif");
							imgT.use();
							imgRank = imgT.getImage();
						}
						catch (Exception e) {
						}					
					}
					

					
					
					g.drawImage(imgGAME[15], 120 - (imgGAME[15].getWidth() / 2), 160 - (imgGAME[15].getHeight() / 2) -40);
					
					//*** ランキングを描画
					int nX = 120 - 64;
					// Ranking: three entries 48 px apart, each a rank plate with digit 1 to 3 and,
					// on the line below, the score right-aligned 112 px in.
					int nY = (imgBG[4].getHeight() + imgGAME[nBG2NO].getHeight()) - 144;
					
					g.drawImage(imgRank, nX, nY);
					g.drawScaledImage(imgGAME[10], nX, nY, 16, 22,
							16 * 1 , 0, 16, 22);			
					nY += 24;
					
					drawscore(nX+112,nY, nHiScore[0]);
					nY += 24;
					
					g.drawImage(imgRank, nX, nY);
					g.drawScaledImage(imgGAME[10], nX, nY, 16, 22,
							16 * 2 , 0, 16, 22);			
					nY += 24;
					
					drawscore(nX+112,nY, nHiScore[1]);
					nY += 24;

					g.drawImage(imgRank, nX, nY);
					g.drawScaledImage(imgGAME[10], nX, nY, 16, 22,
							16 * 3 , 0, 16, 22);			
					nY += 24;
					
					drawscore(nX+112,nY, nHiScore[2]);
					

					
				}
				else if (nGameOverMode == 2) {
					
					if (imgWeb == null) {
						imgWeb = new Image[2];
						for (int x = 0; x < 2; x++) {
							try {
								MediaImage imgT = MediaManager.getImage("resource:///web"+x+".gif");
								imgT.use();
								imgWeb[x] = imgT.getImage();
							}
							catch (Exception e) {
								SPAINT("webto load err "+x);
							}					
						}

					}
					
					
					// Dims the screen with translucent black, then draws the prompt box and its
					// two option bars.
					g.setColor(Graphics.getColorOfRGB(0, 0, 0, 50));
					g.fillRect(0, 0, 240, 320);

					
					//*** WEBサイトへの案内
					int nX = 120 - (imgWeb[0].getWidth() / 2);
					int nY = 160 - (imgWeb[0].getHeight() / 2);
					
					g.drawImage(imgWeb[0], nX, nY);
					g.drawImage(imgWeb[1], nX +7, nY +5);
					
					int nH = Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).getHeight();
					
					g.setColor(Graphics.getColorOfRGB(0, 0, 255));
					g.fillRect(8, (185 + 4) - (nH/2) + 5, 224, nH +2);
					g.fillRect(8, (214 + 4) - (nH/2) + 5, 224, nH +2);
					
					
					
					
					//***色遷移
					if (!boWebFlag) {
						// Pulses the selected bar: nWebCount rises and falls by 15 between 0 and
						// 153, 11 ticks each way, moving its green from 204 down to 51 and back.
						nWebCount += 15;
						if (nWebCount >= 153) {
							nWebCount = 153;
							boWebFlag = true;
						}
						
					}
					else {
						nWebCount -= 15;
						if (nWebCount <= 0) {
							nWebCount = 0;
							boWebFlag = false;
						}
					}				
					//** ポインタ
					g.setColor(Graphics.getColorOfRGB(0, 204-nWebCount, 255));
					if (nWebKey == 0) {
						g.fillRect(8, (185 + 4) - (nH/2) + 5, 224, nH +2);
					}
					else {
						g.fillRect(8, (214 + 4) - (nH/2) + 5, 224, nH +2);
					}
					
					
					
					g.setFont(Font.getFont(Font.FACE_SYSTEM, nFontSize[1]));
					g.setColor(Graphics.getColorOfRGB(255,255,255));
					g.drawString("楽しいゲームが" ,(nX + imgWeb[1].getWidth()) + 18, nY + 25);
					g.drawString("もりだくさん！" ,(nX + imgWeb[1].getWidth()) + 18, nY + 25+19);
					g.drawString("『★ぷよぷよ！" ,(nX + imgWeb[1].getWidth()) + 18, nY + 25+19+19);
					g.drawString("セガ』へ" ,(nX + imgWeb[1].getWidth()) + 18, nY + 25+19+19+19);
					
					String sStr = "「★ぷよぷよ！セガへ」";
					g.drawString(sStr, 120 - (Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sStr) / 2), (185+4) + (nH/2) + 5);
					
					sStr = "「タイトルに戻る」";
					g.drawString(sStr, 120 - (Font.getFont(Font.FACE_SYSTEM, nFontSize[1]).stringWidth(sStr) / 2), (214+4) + (nH/2) + 5);
					
					
				}
			}

			
		
		}
		
		//------------------------------------------------------------------------------------------------------
		// ■  画面描画
		//------------------------------------------------------------------------------------------------------
		private void paint2() {
			
			// バッファの取得開始
			g.lock();
			if (nAppliMode == 0) {
				drawmain();
			}
			else {
				subpaint();
			}
			// バッファのはき出し
			g.unlock(true);
		}		
		
		/**
		 * Widget drawing: plain white while a demo loads, the play screen otherwise, and a white
		 * overlay with alpha nInOut during the fades.
		 */
		private void subpaint() {
			
			if (nDemoMode == 0) {
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				g.fillRect(0, 0, 240, 320);
			}
			else {
				drawgame();
			}
			
			if (nDemoMode == 1 || nDemoMode == 3) {
				g.setColor(Graphics.getColorOfRGB(255, 255, 255, nInOut));
				g.fillRect(0, 0, 240, 320);
			}
		}
		
		
		
		/**
		 * Draws the queue as two upright pairs, the second at (nX2, nY2) and the first at (nX,
		 * nY), element 0 of each in the lower slot; colour c comes from sheet (c-1)/2 + 7 at Y
		 * offset 88 * ((c-1) % 2), e.g. colour 4 from sheet 8 at Y 88.
		 */
		private void drawnext(int nX, int nY, int nX2, int nY2) {
			
			int n = nNextPuyo[1][0] -1;
			int n2 = (n /2) + 7;
			
			g.drawImage(imgGAME[n2], nX2, nY2 + 22, 0, (n%2) * 88, 22, 22);
			
			n = nNextPuyo[1][1] -1;
			n2 = (n /2) + 7;
			
			g.drawImage(imgGAME[n2], nX2, nY2, 0, (n%2) * 88, 22, 22);
			
			n = nNextPuyo[0][0] -1;
			n2 = (n /2) + 7;
			g.drawImage(imgGAME[n2], nX, nY + 22, 0, (n%2) * 88, 22, 22);
			
			n = nNextPuyo[0][1] -1;
			n2 = (n /2) + 7;
			g.drawImage(imgGAME[n2], nX, nY, 0, (n%2) * 88, 22, 22);
								
		}
		
		/**
		 * Draws the field, falling cells, clear animation, controlled pair, chain count and
		 * all-clear image, all relative to (nX, nY).
		 */
		private void drawpuyo(int nX, int nY) {
	
			//*** ゲームオーバーの時は描かない
			if (!boGameOver) {
				// A tile from sheet 9 at column 2 (nX + 44) on the top visible row, skipped after
				// game over.
				g.drawScaledImage(imgGAME[9], nX+44, 0+nY, 22, 20,
						22, 22*4 , 22, 22);
			}
			
			//*** 各段の描画Y座標を計算
			int[][] nRowY = new int[6][12];
			// Computes a draw Y for each visible row of each column by stacking from 240 upward:
			// 20 px per row, or less while that column's landing squash is active.
			for (int x = 0; x < 6; x++) {
				
				//*** 下から積み上げる描画位置
				int nStackY = 240;
				
				for(int y = 11; y >= 0; y--) {
					//** 着地アニメ
					if (boDropAnime[x]) {
						
							// Squash height in tenths: nA = y minus the anchor row, kept within 0
							// to 5, plus 5, so rows with index up to the anchor get 5 (10 px) and
							// each higher index one more up to full; frames 1 and 3 add half
							// again, capped at 10.
							int nA = y-nDropAnime[x][0];
							if (nA < 0) {
								nA = 0;
							}

							if (nA > 5) {
								nA = 5;
							}
							nA = 10 -(5-nA);
							
							if (nDropAnime[x][1] == 1 || nDropAnime[x][1] == 3) {
								nA += nA / 2;
							}
							
							if (nA > 10) { nA = 10; }
							
							//*** 落下速度の段階
							int nLv = nDelCount / 50;
							// The speed step repeats dropspeed()'s bonus; in a column where the
							// pair touched down it sets an extra sink ((10 - nA) * (3 - step/5)) /
							// 3 when down is not held, e.g. nA 5 at step 0 adds 5, and nA is then
							// capped at 9.
							int nSpeedStep = 0;
							if (nLv >= 28) {
								nSpeedStep = 14;
							}
							else if (nLv >= 26) {
								nSpeedStep = 13;
							}
							else if (nLv >= 24) {
								nSpeedStep = 12;
							}
							else if (nLv >= 22) {
								nSpeedStep = 11;
							}
							else if (nLv >= 20) {
								nSpeedStep = 10;
							}							
							else if (nLv == 19) {
								nSpeedStep = 9;
							}
							else if (nLv == 9 || nLv == 18) {
								nSpeedStep = 8;
							}
							else if (nLv == 17) {
								nSpeedStep = 7;
							}
							else if (nLv == 8 || nLv == 16) {
								nSpeedStep = 6;
							}
							else if (nLv == 15) {
								nSpeedStep = 5;
							}
							else if (nLv == 7 || nLv == 14) {
								nSpeedStep = 4;
							}
						
							else if (nLv == 13) {
								nSpeedStep = 3;
							}
							else if (nLv == 6 || nLv == 12) {
								nSpeedStep = 2;
							}
							else if (nLv == 11) {
								nSpeedStep = 1;
							}
							else if (nLv <= 10) {
								nSpeedStep = 0;
							}							
							
							
							
							if (boJoin[x]) {
								
								nSpeedStep = nSpeedStep / 5;
								
								int nAddA = 0;
								//*** 下キーを押していないときだけ沈み込みを足す
								if ((KeyI & 0x80100) == 0) {
									nAddA = ((10-nA) * (3 - nSpeedStep)) / 3;
								}
								nA += nAddA;
								
								
								if (nA >= 10) {
									nA = 9;
								}
							}
						
						nStackY -= (20 * nA) / 10;
					}
					else {
						nStackY -= 20;
					}
					
					nRowY[x][y] = nStackY;
				}

				
				
			}
			
			
			//*** 積まれたぷよを描画
			for (int x = 0; x < nPuyo.length; x++) { //** 左に
				
				// Only rows 2 to 13 are drawn; nRowY starts at 0, hence the y-2 index.
				for (int y = nPuyo[x].length-1; y >= 2; y--) { //*** 上に
					
					int nMaskB = 0; //*** 隣接マスク
					// nMaskB bits: 1 same colour left, 2 right, 4 above, 8 below; nCut maps the
					// mask to a tile taken from column tile % 8 and row tile / 8 of the colour's
					// sheet, e.g. mask 3 gives tile 12, column 4, row 1.
					int[] nCut = new int[] {0,8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
					
					if (nPuyo[x][y] > 0) {
						
						int nNo = nPuyo[x][y] -1;
						
						if (x-1 >= 0 && nPuyo[x-1][y] == nPuyo[x][y]) {
							nMaskB++;
						}
						if (x+1 < nPuyo.length && nPuyo[x+1][y] == nPuyo[x][y]) {
							nMaskB += 2;
						}
						
						if (y-1 >= 0 && nPuyo[x][y-1] == nPuyo[x][y]) {
							nMaskB += 4;
						}
						if (y+1 < nPuyo[x].length && nPuyo[x][y+1] == nPuyo[x][y]) {
							nMaskB += 8;
						}
						
						int n2 = (nNo / 2) + 7;
						
						g.drawScaledImage(imgGAME[n2], (22 * (x)) + nX, nY + nRowY[x][y-2], 22, 20,
								22 * (nCut[nMaskB]%8), ((nCut[nMaskB]/8)*22) + (88*(nNo%2)), 22, 22);
					}
					else if (nDropPuyoB[x][y] > 0) {
						
							
							// Landed cells not yet merged draw with mask 0, which gives tile 0.
							int nNo = nDropPuyoB[x][y] -1;
							
							int n2 = (nNo / 2) + 7;
							
							g.drawScaledImage(imgGAME[n2], (22 * (x)) + nX, nY + nRowY[x][y-2], 22, 20,
									22 * (nCut[nMaskB]%8), ((nCut[nMaskB]/8)*22) + (88*(nNo%2)), 22, 22);


					}
				}
			}		
			
			
			
			
			
			//*** その後落下中のぷよを表示
			for (int y = 0; y < nDropPuyo.length; y++) { //*** 列
				
				for (int x = 0; x < nDropPuyo[y].length; x++) { //*** 段
					if (nDropPuyo[y][x] > 0) {
						int nNo = nDropPuyo[y][x] -1;
						
						int n2 = (nNo / 2) + 7;
										
						// Falling cells are drawn at their pixel row less the two hidden rows.
						g.drawImage(imgGAME[n2], (22 * (y)) + nX, (nY + ((nDropPuyoY[y][x] / 20)-2)*20), 0, (88*(nNo%2)), 22, 22);					
						
					}
				}

			}			
			
			//*** 消えるぷよのアニメ
			if (boDelPuyoAnime) {
				drawdelpuyo(nX, nY);
			}
			
			//*** 操作中のぷよを表示
			if ((nAppliMode != 1 || nDemoMode == 2) && !boGameOver && !boAllClean) {
				
				// The pair is shown in application mode and during demo play, but not after game
				// over or during the all-clear pause.
				for (int y = 0; y < nNowPuyo.length; y++) {
					
					for (int x = 0; x < nNowPuyo[y].length; x++) {
						
						if (nNowPuyo[y][x] > 0) {
							int nNo = nNowPuyo[y][x] -1;
							
							int n2 = (nNo / 2) + 7;
										
							g.drawImage(imgGAME[n2], (nPuyoX + (22 * (y))) + nX, (nPuyoY + ((20 * (x))))+nY, 0, (88*(nNo%2)), 22, 22);							
								
						}
						
					}
				}
			}
			
		
			
			//*** 連鎖数の表示
			if (nChainCount > 0) {
	
				// Chain count: one or two digits and the label imgGAME[11], centred as a block on
				// X 120; a count of 100 or more shows only its last two digits, e.g. 123 shows 23.
				int nChainW = imgGAME[11].getWidth() + 16;
				int n1 = nChainCount % 10;
				int n10 = (nChainCount / 10) % 10;
				
				if (n10 > 0) {
					nChainW += 16;
				}
				
				int nSec = 120 - (nChainW / 2);
				
				if (n10 > 0) {
					//*** 10の位を描画
					g.drawScaledImage(imgGAME[10], nSec, (imgGAME[0].getHeight()/2) -11 + nY, 16, 22,
							(16 * (n10 % 5)), (22 * (n10 / 5)), 16, 22);
					nSec += 16;
				}
				
				//*** 1の位を描画
				g.drawScaledImage(imgGAME[10], nSec, (imgGAME[0].getHeight()/2) -11 + nY, 16, 22,
						(16 * (n1 % 5)), (22 * (n1 / 5)), 16, 22);
				nSec += 16;
				
				
				//*** x連鎖と描画する
				g.drawImage(imgGAME[11],
						nSec, 
						(imgGAME[0].getHeight()/2) +11 - imgGAME[11].getHeight() + nY
						);
				
				
			}
			
			
			
			if (boAllClean) {
				g.drawImage(imgGAME[14], (120) - (imgGAME[14].getWidth() /2), 
						(imgGAME[0].getHeight()/2) - (imgGAME[14].getHeight() /2) + nY);
			}
			
			
		}		
		
		/**
		 * Draws cleared cells for frames 0 to 2 and advances nDelAnime on every call, so the frame
		 * count moves with painting: frame 0 takes a tile from the colour's sheet, frames 1 and 2
		 * tiles from sheet 9 picked by colour.
		 */
		private void drawdelpuyo(int nX, int nY) {
			
			
			if (nDelAnime <= 2) {
				for (int x = 0; x < 6; x++) { //*** 列
					for (int y = 0; y < 12; y++) { //*** 段
						int nSec = 0;
						int nNo = nDelPuyo[x][y] -1;
						int nW = 0;
						int nH = 0;
						if (nNo >= 0) {
							int n2 = 0;
							
							
							if (nDelAnime == 0) {
								n2 = (nNo / 2) + 7;
								nW = 7 * 22;
								nH = 44 + (nNo%2) * 88;
							}
							else {
								n2 = 9;
								nW = (3+nNo) * 22;
								nH = 110;
								if (nDelAnime == 2) { nH += 22; }
							}
											
							g.drawScaledImage(imgGAME[n2], (22 * (x)) + nX, (20 * (y)+nY), 22, 22, nW, nH, 22, 22);
						}
						
					}
				}
			}
			
			
			nDelAnime++;			
			
		}		
		
	    /**
	     * 
	     * 処理停滞 <br>
	     *
	     * @param timeout     停滞時間<br>
	     */
		void weight(long timeout){
	        // Busy-waits for timeout ms by spinning on the clock; no input is read and nothing is
	        // drawn meanwhile.
	        long now = System.currentTimeMillis();
	        while(now+timeout >= System.currentTimeMillis()){
		    	
			}
	    }						
		
		//*** キー取得用
		void getkey(){
			//現在のキーの状態
			KeyI = getKeypadState();
			//新しく押されたキー
			KeyE = ~KeyO & KeyI;
			//次回用に今の状態を残す
			KeyO = KeyI;
			
			
		}
		
		 private void SPAINT(String s) {
		 }
		 
		 // ゲーム
			private boolean boStop = false;	// 着地前の停止中
			/**
			 * Ticks spent in the stop delay; the pair locks once it passes 6, and 100 forces an
			 * immediate lock.
			 */
			private int nStopCount = 0; // 停止カウント
			/**
			 * Alpha of the white overlay in subpaint(); stage 1 lowers it from 275 to 0 and stage
			 * 3 raises it until it reaches 255.
			 */
			private int nInOut = 0;	// フェードの透過率
			private int nWebKey = 0;	// WEBカーソル
			
			/**
			 * Bounce state of the ranking stage: nBkFlag is the counting direction and nBkY the
			 * offset from the table in mainapplimode(); both are stored in the snapshot.
			 */
			private int nBkFlag = 0;
			private int nBkY = 0;
			/**
			 * Cells removed this game: the score, the high-score entry and, divided by 50, the
			 * speed level.
			 */
			private int nDelCount;
			
			/**
			 * In the slide-down stage the slide distance in pixels, in the ranking stage the
			 * bounce step 0 to 14.
			 */
			private int nGameOverCount;
			private int nGameOverMode;
			
			/**
			 * Set when a game starts or a snapshot is restored; stof() saves a snapshot only while
			 * it is true.
			 */
			private boolean boGAMESTART = false;	// ゲーム開始しているか
			private int nGameMode;	//ゲームモード 0:タイトル 1:ゲーム中 10:オプション
			
			private int nDelAnime = 0;		// 消えるアニメ
			
			private boolean boAllClean = false;	//オールクリーン
			/**
			 * Counts up to 17 before play starts; 18 skips the countdown.
			 */
			private int nReadyGo = 0;
			/**
			 * Ticks of the all-clear pause.
			 */
			private int nCleanCount = 0;
			/**
			 * Chain steps of the current settle, shown while above 0; reset when a settle ends
			 * without a clear.
			 */
			private int nChainCount = 0;
			
			/**
			 * Last side pressed on the options screen, 0 none, 1 left, 2 right; reset at the start
			 * of every options tick.
			 */
			private int nLR = 0;
			
			/**
			 * Demo stage: 0 load, 1 fade in, 2 play, 3 fade out.
			 */
			private int nDemoMode = 0;
			/**
			 * Last demo number, kept so the next pick can avoid it.
			 */
			private int nDemoNo = 0;
			private int nDemoCount;
			/**
			 * nDemoNextCount indexes the recorded pair and nDemoKeyCount the key code within that
			 * pair.
			 */
			private int nDemoKeyCount;
			private int nDemoNextCount;
			

			/**
			 * boWebFlag and nWebCount drive the pulsing bar on the link prompt; boWebFlag true
			 * means the count is falling.
			 */
			private boolean boWebFlag = false;
			private int nWebCount;
			
	}
}
