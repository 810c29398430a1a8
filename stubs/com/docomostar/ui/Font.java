// Stand-in for the Star phone: fonts, drawn with the desktop's own.
package com.docomostar.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {

	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;

	private static final java.awt.Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	final java.awt.Font awt;
	private final FontMetrics fm;

	private Font(int size) {
		awt = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, size);
		fm = measure.getFontMetrics(awt);
	}

	/**
	 * Type is ignored here, unlike the phone, where it picks face and style.
	 */
	public static Font getFont(int type, int size) {
		return new Font(size);
	}

	public static int[] getSupportedFontSizes() {
		return new int[] {10, 12, 16};
	}

	public int stringWidth(String s) {
		return fm.stringWidth(s);
	}

	public int getHeight() {
		return fm.getHeight();
	}
}
