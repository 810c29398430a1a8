// Stand-in for the Star phone: the application base class that the phone starts.
package com.docomostar;

import com.docomostar.ui.Display;

public abstract class StarApplication {

	public void started(int launchType) {
	}

	public void activated(int activatedInfo) {
	}

	public void stateChanged(boolean b) {
	}

	// 4 while the application face shows, 1 while the widget face does
	public int getAppFaceState() {
		Display.pass();
		return Display.face;
	}

	public void terminate() {
		Display.end();
	}
}
