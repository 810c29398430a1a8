// Stand-in for the Star phone: the phone would open the browser; here the address is printed.
package com.docomostar.system;

public class Launcher {

	public static void launch(int type, String[] args) {
		System.out.println("launch " + args[0]);
	}
}
