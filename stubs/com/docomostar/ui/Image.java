// Stand-in for the Star phone: an image.
package com.docomostar.ui;

import java.awt.image.BufferedImage;

public class Image {

	BufferedImage img;

	Image(BufferedImage img) {
		this.img = img;
	}

	public int getWidth() {
		return img.getWidth();
	}

	public int getHeight() {
		return img.getHeight();
	}

	public void dispose() {
		img.flush();
	}
}
