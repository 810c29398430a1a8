// Stand-in for the Star phone: drawing on the canvas's screen; what is drawn after lock shows at unlock(true).
package com.docomostar.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Drawing goes to a hidden buffer; unlock(true) copies it onto the screen image while holding the
 * screen's lock, so lock and unlock(false) show nothing.
 */
public class Graphics {

	final BufferedImage screen;				// what the phone shows
	private final BufferedImage buf;
	private final Graphics2D g2;

	Graphics(int w, int h) {
		screen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		g2 = buf.createGraphics();
	}

	public void lock() {
		Display.pass();
	}

	public void unlock(boolean bShow) {
		Display.pass();
		if (bShow) {
			synchronized (screen) {
				screen.setData(buf.getRaster());
			}
			Display.show();
		}
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return getColorOfRGB(r, g, b, 255);
	}

	public static int getColorOfRGB(int r, int g, int b, int alpha) {
		return alpha << 24 | r << 16 | g << 8 | b;
	}

	public void setColor(int c) {
		g2.setColor(new Color(c, true));
	}

	public void fillRect(int x, int y, int w, int h) {
		g2.fillRect(x, y, w, h);
	}

	public void setFont(Font f) {
		g2.setFont(f.awt);
	}

	// y is the baseline
	public void drawString(String s, int x, int y) {
		g2.drawString(s, x, y);
	}

	public void drawImage(Image img, int x, int y) {
		g2.drawImage(img.img, x, y, null);
	}

	public void drawImage(Image img, int dx, int dy, int sx, int sy, int w, int h) {
		drawScaledImage(img, dx, dy, w, h, sx, sy, w, h);
	}

	public void drawScaledImage(Image img, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
		g2.drawImage(img.img, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, null);
	}
}
