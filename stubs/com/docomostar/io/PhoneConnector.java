// Stand-in for the Star phone: the schemes that javax.microedition.io.Connector hands here.
// scratchpad:///0;pos=P,length=L is that window of a file of 204800 bytes, resource:///NAME the
// jar's resource NAME, http:// a GET through java.net, its body read as it comes off the network.
package com.docomostar.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * register grows the scratchpad file to at least 204800 bytes and hands all three schemes to one
 * shared connector. open reads a scratchpad window or a resource whole, at once. A window's writes
 * reach the file only when its output stream closes, starting at the window's position, and are
 * refused if longer than the window. http goes straight to HttpURLConnection, whose connect throws
 * on any status but 200.
 */
public class PhoneConnector extends ConnectorAdapter {

	static final int SIZE = 204800;
	static final Pattern SCRATCHPAD = Pattern.compile("scratchpad:///0;pos=(\\d+),length=(\\d+)");
	static File spFile;

	public static void register(File f) throws IOException {
		spFile = f;
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			if (r.length() < SIZE) {
				r.setLength(SIZE);
			}
		}
		PhoneConnector c = new PhoneConnector();
		ImplFactory.registerGCF("scratchpad", c);
		ImplFactory.registerGCF("resource", c);
		ImplFactory.registerGCF("http", c);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (name.startsWith("http:")) {
			return new Http(name);
		}
		if (name.startsWith("resource:///")) {
			InputStream in = PhoneConnector.class.getResourceAsStream("/" + name.substring(12));
			if (in == null) {
				throw new ConnectionNotFoundException(name);
			}
			try (in) {
				return new Block(in.readAllBytes(), -1);
			}
		}
		Matcher m = SCRATCHPAD.matcher(name);
		if (!m.matches()) {
			throw new ConnectionNotFoundException(name);
		}
		int pos = Integer.parseInt(m.group(1));
		byte[] b = new byte[Integer.parseInt(m.group(2))];
		if (pos + b.length > SIZE) {
			throw new IOException("past the scratchpad: " + name);
		}
		try (RandomAccessFile r = new RandomAccessFile(spFile, "r")) {
			r.seek(pos);
			r.readFully(b);
		}
		return new Block(b, pos);
	}

	// a block read whole; a scratchpad window (pos >= 0) also takes writes, of the bytes written only
	static class Block implements InputConnection, OutputConnection {
		final byte[] b;
		final int pos;

		Block(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		public InputStream openInputStream() {
			return new ByteArrayInputStream(b);
		}

		public DataInputStream openDataInputStream() {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			if (pos < 0) {
				throw new IOException("read only");
			}
			return new ByteArrayOutputStream() {
				public void close() throws IOException {
					if (count > b.length) {
						throw new IOException("past the window");
					}
					try (RandomAccessFile r = new RandomAccessFile(spFile, "rw")) {
						r.seek(pos);
						r.write(buf, 0, count);
					}
				}
			};
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
		}
	}

	static class Http implements HttpConnection {
		private final HttpURLConnection c;

		Http(String url) throws IOException {
			c = (HttpURLConnection) URI.create(url).toURL().openConnection();
		}

		public void setRequestMethod(String method) throws IOException {
			c.setRequestMethod(method);
		}

		public void connect() throws IOException {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
		}

		public long getLength() {
			return c.getContentLengthLong();
		}

		public String getType() {
			return c.getContentType();
		}

		public String getEncoding() {
			return c.getContentEncoding();
		}

		public InputStream openInputStream() throws IOException {
			return c.getInputStream();
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			return c.getOutputStream();
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
			c.disconnect();
		}
	}
}
