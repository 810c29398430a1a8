// Stand-in for the Star phone: the application's source URL and launch arguments, from the settings.
package com.docomostar;

public class StarApplicationManager {

	static String sSourceURL;
	static String[] sArgs;

	public static String getSourceURL() {
		return sSourceURL;
	}

	public static String[] getArgs() {
		return sArgs;
	}
}
