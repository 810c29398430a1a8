// Stand-in for the Star phone: an image from a GIF, drawn through its colour table; its
// transparent colour stays transparent when the table is replaced.
package com.docomostar.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PalettedImage extends Image {

	private PalettedImage(BufferedImage img) {
		super(img);
	}

	public static PalettedImage createPalettedImage(byte[] b) throws IOException {
		return new PalettedImage(ImageIO.read(new ByteArrayInputStream(b)));
	}

	public Palette getPalette() {
		IndexColorModel cm = (IndexColorModel) img.getColorModel();
		int[] nC = new int[cm.getMapSize()];
		cm.getRGBs(nC);
		return new Palette(nC);
	}

	public void setPalette(Palette pal) {
		IndexColorModel cm = (IndexColorModel) img.getColorModel();
		cm = new IndexColorModel(cm.getPixelSize(), pal.nC.length, pal.nC, 0, true, cm.getTransparentPixel(), DataBuffer.TYPE_BYTE);
		img = new BufferedImage(cm, img.getRaster(), false, null);
	}
}
