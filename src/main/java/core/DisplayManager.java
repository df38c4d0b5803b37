package core;

import com.ralneLia.eoe_town.EoETown;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Holds the running MIDlet and shows its screens on the MIDlet's Display. The loop launches the
 * game on a thread of its own each time the MIDlet is started.
 */
public final class DisplayManager implements Runnable {
	public static EoETown midlet;
	public static final DisplayManager loop = new DisplayManager();

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		midlet.launch();
	}

	public static final Displayable getCurrent() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public static final void setCurrent(Displayable d) {
		Display.getDisplay(midlet).setCurrent(d);
	}

	public static final void exit(int code) {
		midlet.notifyDestroyed();
	}
}
