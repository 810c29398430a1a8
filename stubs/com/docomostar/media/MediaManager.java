// Stand-in for the Star phone: images from a resource:/// address or from GIF bytes.
package com.docomostar.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class MediaManager {

	public static MediaImage getImage(String url) throws IOException {
		try (InputStream in = Connector.openInputStream(url)) {
			return getImage(in.readAllBytes());
		}
	}

	public static MediaImage getImage(byte[] b) {
		return new MediaImage(b);
	}
}
