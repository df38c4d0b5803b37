package gameserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import core.DisplayManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.MessagePopup;

/**
 * Runs the MIDlet in MicroEmulator's headless phone against the stand-in server: one MIDlet per
 * JVM (Surefire forks for each test class), keys by the device descriptor's key codes.
 */
public abstract class GameTest {
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
	private static final String[] KEYPAD = {" 0", "1.,:;-_'?!\"", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	static GameServer server;
	static GameCanvas canvas;

	static void startServer(int freeLogins, String textsVersion) throws IOException {
		server = new GameServer(0, freeLogins, textsVersion, "s1");
		server.start();
	}

	/** Starts the MIDlet with Relay pointing at port, and waits for its GameCanvas. */
	static void launch(int port) throws Exception {
		File jad = File.createTempFile("eoetown", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Name: EoETown\nMIDlet-Vendor: Examplesoft\nMIDlet-Version: 5.4.3\n"
			+ "MIDlet-1: EoETown, , com.ralneLia.eoe_town.EoETown\nRelay: http://localhost:" + port + "/\n");
		writer.close();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
			"org/microemu/device/default/eoetown.xml", "--propertiesjad", jad.getPath(), "com.ralneLia.eoe_town.EoETown"});
		for (long end = System.currentTimeMillis() + 20000; canvas == null; Thread.sleep(100)) {
			if (DisplayManager.midlet != null && DisplayManager.getCurrent() instanceof GameCanvas) {
				canvas = (GameCanvas) DisplayManager.getCurrent();
			} else if (System.currentTimeMillis() > end) {
				fail("no GameCanvas");
			}
		}
	}

	static void key(int code) {
		canvas.keyPressed(code);
		paint();
	}

	static void keys(int... codes) {
		for (int code : codes) {
			waitIdle();
			key(code);
		}
	}

	/** Draws the canvas once, as the phone does on a repaint. */
	static void paint() {
		canvas.paint(Image.createImage(176, 208).getGraphics());
	}

	static MessagePopup popup() {
		return (MessagePopup) get("popup");
	}

	static Object get(String field) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a popup and returns its first line. */
	static String waitPopup() {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; sleep(100)) {
			MessagePopup popup = popup();
			if (popup != null) {
				return popup.lines[0];
			}
		}
		throw new AssertionError("no popup on screen " + canvas.screen);
	}

	/** Waits for screen with no popup and no request running, closing plain popups on the way. */
	static void waitScreen(int screen) {
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; sleep(100)) {
			paint();
			MessagePopup popup = popup();
			if (popup != null && (popup.kind == 0 || popup.kind == 11) && !canvas.busy
				&& System.currentTimeMillis() - (Long) get("popupStart") > 600) {
				key(SOFT_RIGHT);
			} else if (canvas.screen == screen && popup == null && !canvas.busy) {
				return;
			}
		}
		assertEquals("screen", screen, canvas.screen);
		fail("popup " + String.join("|", popup().lines) + " stays on screen " + screen);
	}

	/** Waits for a menu screen, moves its cursor down to item and picks it. */
	static void pick(int screen, int item) {
		waitScreen(screen);
		while (canvas.selectedIndex != item) {
			keys(DOWN);
		}
		keys(FIRE);
	}

	/** Waits for screen, then goes back with the right soft key. */
	static void back(int screen) {
		waitScreen(screen);
		keys(SOFT_RIGHT);
	}

	static void waitIdle() {
		for (long end = System.currentTimeMillis() + 30000; canvas.busy && System.currentTimeMillis() < end;) {
			sleep(50);
		}
		sleep(150);
	}

	/** Types text by multi-tap on the number keys. */
	static void type(String text) {
		int last = -1;
		for (char c : text.toLowerCase().toCharArray()) {
			for (int k = 0; k < KEYPAD.length; k++) {
				int index = KEYPAD[k].indexOf(c);
				if (index >= 0) {
					if (k == last) sleep(1300);
					for (int i = 0; i <= index; i++) {
						key(48 + k);
					}
					last = k;
				}
			}
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Posts one request to the stand-in as another phone would; returns the answer's fields. */
	static String[] post(String sessionAndFields, String route) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : sessionAndFields.split("\u00A6")) {
			if (pair.indexOf('=') > 0) params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		synchronized (server) {
			return server.answer(route, params).substring(1).split("\u00A6", -1);
		}
	}

	/** Registers an account with one hero from another phone; returns its session id. */
	static String otherPlayer(String nickname, String heroName) {
		String session = post("\u00A6nickname=" + nickname + "\u00A6reqpass=pw", "register.pl")[1];
		post("\u00A6id=" + session + "\u00A6charname=" + heroName + "\u00A6gender=m", "charselectcreate.pl");
		return session;
	}

	/**
	 * Starts the stand-in with another account's hero Taken, then this phone's hero Kira in the
	 * town; returns the session field of Taken's phone.
	 */
	static String startInTown() throws Exception {
		startServer(-1, "t1");
		String other = "\u00A6id=" + otherPlayer("Other", "Taken");
		launch(server.port());
		registerAndEnterTown("ajm", "dgp", "Kira");
		return other;
	}

	/** From the first start to the town: registers, downloads the intro and creates a hero. */
	static void registerAndEnterTown(String nickname, String password, String heroName) {
		waitScreen(11);
		keys(FIRE);
		type(nickname);
		keys(SOFT_LEFT, FIRE);
		type(password);
		keys(SOFT_LEFT, DOWN, FIRE);
		waitScreen(30);
		keys(FIRE);
		type(heroName);
		keys(SOFT_LEFT, FIRE, FIRE, FIRE);
		waitScreen(40);
	}
}
