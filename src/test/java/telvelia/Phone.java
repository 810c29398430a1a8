package telvelia;

import static org.junit.jupiter.api.Assertions.fail;

import com.docomostar.StarApplication;
import com.docomostar.StarPhone;
import com.docomostar.io.PhoneConnector;
import com.docomostar.ui.Display;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Test helper: the game started through the start class, with settings in a folder of its own. */
class Phone {

	// the placeholder images' colours
	static final int LOGO = 0xF0C800, SELECTED = 0xFF7800, DIGITS = 0xF0F0F0, CHAIN = 0xFFA0C8, ALL_CLEAR = 0xFF00FF,
			GAME_OVER = 0x800000, RANK = 0xC8A000, WEB = 0x000050, OPTIONS = 0x3C3C64, BG9 = 0x5A5A5A;
	static final int[] FIELD = {0x96C8F0, 0xE69650, 0x14143C};
	static final int SELECT = 1 << 20, UP = 1 << 17, DOWN = 1 << 19, LEFT = 1 << 16, RIGHT = 1 << 18;

	static StarApplication start(Path dir, String sourceURL, int face) throws Exception {
		Path settings = dir.resolve("phone.properties");
		Files.writeString(settings, "application=telvelia.telvelia_2\nsourceURL=" + sourceURL
				+ "\nargs=telvelia http://127.0.0.1/site\nscratchpad=" + dir.resolve("scratchpad.bin")
				+ "\nface=" + face + "\n");
		return StarPhone.start(settings.toString());
	}

	/** The download's chunks, back to back: the scratchpad as the first start leaves it. */
	static byte[] chunks() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int n = 0; n < 20; n++) {
			o.write(Files.readAllBytes(Path.of("server/telvelia/telvelia_sp" + n + ".bin")));
		}
		return o.toByteArray();
	}

	/** A scratchpad that holds the download and, where given, the save record's six ints. */
	static void scratchpad(Path dir, int... record) throws Exception {
		Files.write(dir.resolve("scratchpad.bin"), chunks());
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int n : record) {
			new DataOutputStream(o).writeInt(n);
		}
		try (RandomAccessFile f = new RandomAccessFile(dir.resolve("scratchpad.bin").toFile(), "rw")) {
			f.seek(204700);
			f.write(o.toByteArray());
		}
	}

	static int readInt(Path dir, int pos) {
		try (RandomAccessFile f = new RandomAccessFile(dir.resolve("scratchpad.bin").toFile(), "r")) {
			f.seek(pos);
			return f.readInt();
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static int[] saveRecord(Path dir) throws Exception {
		int[] n = new int[6];
		for (int i = 0; i < 6; i++) {
			n[i] = readInt(dir, 204700 + i * 4);
		}
		return n;
	}

	/** The game started on a scratchpad that holds the download, its title reached. */
	static telvelia_2.PuyoCanvas title(Path dir, int... record) throws Exception {
		scratchpad(dir, record);
		StarApplication app = start(dir, "http://127.0.0.1:9/", 4);
		titleWithin(10000);
		return ((telvelia_2) app).can;
	}

	/** A canvas that no thread runs, on a scratchpad that holds the download, with its images. */
	static telvelia_2.PuyoCanvas canvas(Path dir) throws Exception {
		scratchpad(dir);
		PhoneConnector.register(dir.resolve("scratchpad.bin").toFile());
		telvelia_2 app = new telvelia_2();
		telvelia_2.PuyoCanvas can = new telvelia_2.PuyoCanvas(app, app);
		set(can, "nFontSize", new int[] {10, 12, 16});
		call(can, "dataload");
		call(can, "appliinit");
		call(can, "gameinit");
		return can;
	}

	/** Waits until the title shows: its logo. */
	static void titleWithin(long ms) throws InterruptedException {
		waitFor("the title", () -> count(LOGO) > 1000, ms);
	}

	static void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static void ticks(Object can, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			long t = (Long) get(can, "gTimeB");
			waitFor("a tick", () -> (Long) get(can, "gTimeB") != t, 20000);
		}
	}

	/** A key pressed for two ticks of the game, then released. */
	static void key(Object can, int bit) throws InterruptedException {
		Display.press(bit, true);
		ticks(can, 2);
		Display.press(bit, false);
		ticks(can, 1);
	}

	/** Changes the running game while it waits, suspended. */
	static void edit(Runnable r) throws Exception {
		Display.suspendResume();
		Thread t = (Thread) field(Display.class, null, "thread");
		waitFor("the game to wait", () -> t.getState() == Thread.State.WAITING, 5000);
		r.run();
		Display.suspendResume();
	}

	/** Pixels of colour rgb on the screen, or in a rectangle of it. */
	static int count(int rgb, int... rect) {
		BufferedImage img = Display.screen();
		int[] r = rect.length > 0 ? rect : new int[] {0, 0, 240, 320};
		int n = 0;
		synchronized (img) {
			for (int j = r[1]; j < r[1] + r[3]; j++) {
				for (int i = r[0]; i < r[0] + r[2]; i++) {
					n += (img.getRGB(i, j) & 0xFFFFFF) == rgb ? 1 : 0;
				}
			}
		}
		return n;
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), o, name);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object v) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, v);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object field(Class<?> c, Object o, String name) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
