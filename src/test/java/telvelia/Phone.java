package telvelia;

import static org.junit.jupiter.api.Assertions.fail;

import com.docomostar.StarApplication;
import com.docomostar.StarPhone;
import com.docomostar.ui.Display;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Test helper: the game started through the start class, with settings in a folder of its own. */
class Phone {

	static final int LOGO = 0xF0C800, SELECTED = 0xFF7800;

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

	/** The game started on a scratchpad that holds the download already, and its title reached. */
	static StarApplication title(Path dir, int face) throws Exception {
		Files.write(dir.resolve("scratchpad.bin"), chunks());
		StarApplication app = start(dir, "http://127.0.0.1:9/", face);
		waitFor("the title", () -> count(LOGO, 0, 0, 240, 320) > 1000, 10000);
		return app;
	}

	static void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Pixels of colour rgb in the screen's rectangle. */
	static int count(int rgb, int x, int y, int w, int h) {
		BufferedImage img = Display.screen();
		int n = 0;
		synchronized (img) {
			for (int j = y; j < y + h; j++) {
				for (int i = x; i < x + w; i++) {
					n += (img.getRGB(i, j) & 0xFFFFFF) == rgb ? 1 : 0;
				}
			}
		}
		return n;
	}

	/** A field of the game's canvas (or of the application for "app."), read by reflection. */
	static Object get(StarApplication app, String name) {
		try {
			Object o = name.startsWith("app.") ? app : field(app, "can");
			return field(o, name.replace("app.", ""));
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
