// Stand-in for the Star phone: an image that use() decodes.
package com.docomostar.media;

import com.docomostar.ui.Image;
import com.docomostar.ui.PalettedImage;

import java.io.IOException;

public class MediaImage {

	private final byte[] b;
	private Image img;

	MediaImage(byte[] b) {
		this.b = b;
	}

	public void use() throws IOException {
		img = PalettedImage.createPalettedImage(b);
	}

	public Image getImage() {
		return img;
	}
}
