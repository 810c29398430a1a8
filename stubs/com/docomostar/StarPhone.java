// Stand-in for the Star phone: the start. Reads the settings, registers the connection schemes,
// starts the application and exits when it terminates.
package com.docomostar;

import com.docomostar.io.PhoneConnector;
import com.docomostar.ui.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class StarPhone {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "phone.properties");
		Display.await();
		System.exit(0);
	}

	// settings: application, sourceURL, args (split on spaces), scratchpad, face
	public static StarApplication start(String sFile) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(sFile)) {
			p.load(in);
		}
		StarApplicationManager.sSourceURL = p.getProperty("sourceURL");
		StarApplicationManager.sArgs = p.getProperty("args").trim().split(" +");
		PhoneConnector.register(new File(p.getProperty("scratchpad")));
		Display.reset(Integer.parseInt(p.getProperty("face", "4")));

		StarApplication app = (StarApplication) Class.forName(p.getProperty("application")).getDeclaredConstructor().newInstance();
		Display.app = app;
		app.started(0);
		app.activated(0);
		return app;
	}
}
