// Stand-in for the Star phone: an HTTP connection.
package com.docomostar.io;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection {

	String GET = "GET";

	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;
}
