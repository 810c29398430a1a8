// Stand-in for the Star phone: the display. It runs the current canvas's init on a thread of its
// own and shows the screen in a window where a display exists; the keypad, the two faces and
// suspend are kept here, for the window and for tests.
package com.docomostar.ui;

import com.docomostar.StarApplication;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Display {

	public static StarApplication app;			// activated again on resume
	public static int face = 4;				// 4: application face, 1: widget face
	static int nKeys;					// keys held, bit 1 << k
	static int nTapped;					// keys pressed since the last read, so that a short tap is seen
	static Canvas current;
	static Thread thread;					// the application's thread
	static boolean boSuspended, boEnded;
	static JPanel panel;

	// thrown into the application's thread once it has terminated
	static class Ended extends Error {
	}

	public static void setCurrent(Canvas c) {
		current = c;
		thread = new Thread(() -> {
			try {
				c.init(c.getGraphics());
			}
			catch (Ended e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		if (!GraphicsEnvironment.isHeadless()) {
			EventQueue.invokeLater(Display::window);
		}
	}

	public static BufferedImage screen() {
		return current.getGraphics().screen;
	}

	// ends the previous application, if any, and starts afresh in face f
	public static void reset(int f) throws InterruptedException {
		if (thread != null) {
			end();
			thread.join();
		}
		boEnded = false;
		boSuspended = false;
		nKeys = 0;
		nTapped = 0;
		face = f;
	}

	public static synchronized void press(int nBits, boolean bDown) {
		nKeys = bDown ? nKeys | nBits : nKeys & ~nBits;
		nTapped |= bDown ? nBits : 0;
	}

	static synchronized int keys() {
		int n = nKeys | nTapped;
		nTapped = 0;
		return n;
	}

	public static void switchFace() {
		face = face == 4 ? 1 : 4;
	}

	public static void suspendResume() {
		if (boSuspended) {
			app.activated(0);
		}
		synchronized (Display.class) {
			boSuspended = !boSuspended;
			Display.class.notifyAll();
		}
	}

	// every call of the application's thread into the phone: waits while suspended, stops once ended
	public static synchronized void pass() {
		if (Thread.currentThread() != thread) {
			return;
		}
		while (boSuspended && !boEnded) {
			try {
				Display.class.wait();
			}
			catch (InterruptedException e) {
			}
		}
		if (boEnded) {
			throw new Ended();
		}
	}

	public static synchronized void end() {
		boEnded = true;
		Display.class.notifyAll();
	}

	// waits until the application has terminated and its thread has stopped
	public static void await() throws InterruptedException {
		synchronized (Display.class) {
			while (!boEnded) {
				Display.class.wait();
			}
		}
		thread.join();
	}

	static void show() {
		if (panel != null) {
			panel.repaint();
		}
	}

	// F1 switches the face, F2 suspends and resumes
	static void window() {
		JFrame f = new JFrame("telvelia  F1: face  F2: suspend/resume");
		panel = new JPanel() {
			protected void paintComponent(java.awt.Graphics g) {
				BufferedImage img = screen();
				synchronized (img) {
					g.drawImage(img, 0, 0, null);
				}
			}
		};
		panel.setPreferredSize(new Dimension(240, 320));
		f.add(panel);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() != KeyEvent.KEY_TYPED) {
				key(e, e.getID() == KeyEvent.KEY_PRESSED);
			}
			return false;
		});
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setResizable(false);
		f.pack();
		f.setVisible(true);
	}

	static void key(KeyEvent e, boolean bDown) {
		int k = "0123456789*#".indexOf(e.getKeyChar());
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT: k = 16; break;
		case KeyEvent.VK_UP: k = 17; break;
		case KeyEvent.VK_RIGHT: k = 18; break;
		case KeyEvent.VK_DOWN: k = 19; break;
		case KeyEvent.VK_ENTER: k = 20; break;
		case KeyEvent.VK_F1: if (bDown) switchFace(); return;
		case KeyEvent.VK_F2: if (bDown) suspendResume(); return;
		}
		if (k >= 0) {
			press(1 << k, bDown);
		}
	}
}
