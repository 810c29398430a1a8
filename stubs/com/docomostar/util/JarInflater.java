// Stand-in for the Star phone: a zip (jar) archive held in memory.
package com.docomostar.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInflater {

	private final Map<String, byte[]> entries = new HashMap<>();

	public JarInflater(byte[] b) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.put(e.getName(), zip.readAllBytes());
			}
		}
	}

	// -1 where there is no such entry
	public long getSize(String name) {
		byte[] b = entries.get(name);
		return b == null ? -1 : b.length;
	}

	public InputStream getInputStream(String name) {
		return new ByteArrayInputStream(entries.get(name));
	}

	public void close() {
		entries.clear();
	}
}
