// Stand-in for the Star phone: the canvas, a 240x320 screen with the phone's keypad.
package com.docomostar.ui;

public abstract class Canvas {

	private final Graphics g = new Graphics(240, 320);

	public Graphics getGraphics() {
		return g;
	}

	// bit 1 << k for each key held: digits 0-9, '*' 10, '#' 11, left 16, up 17, right 18, down 19, select 20
	public int getKeypadState() {
		Display.pass();
		return Display.keys();
	}

	public void setSoftLabel(int n, String s) {
	}

	public abstract void paint(Graphics g);

	// the phone calls it once, on a thread of its own, when the canvas becomes current
	public void init(Graphics g) {
	}
}
