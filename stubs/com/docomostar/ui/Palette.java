// Stand-in for the Star phone: a colour table.
package com.docomostar.ui;

public class Palette {

	final int[] nC;

	Palette(int[] nC) {
		this.nC = nC;
	}

	public int getEntryCount() {
		return nC.length;
	}

	public void setEntry(int index, int colour) {
		nC[index] = colour;
	}
}
