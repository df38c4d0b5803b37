package gameserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.DisplayManager;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town's places on one registered hero, each job seeing what the one before changed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest extends GameTest {
	/**
	 * Row indices of the town's menu on screen 40; row 1, the tavern, is not used here.
	 */
	static final int ARENA = 0, HOME = 2, GATE = 3, MARKET = 4, WISE_MAN = 5, ACADEMY = 6, TOWER = 7;
	static GameServer.Hero hero;

	@BeforeClass
	public static void start() throws Exception {
		startInTown();
		hero = server.heroes.get("Kira");
	}

	/** Buys the row-th item of the list on screen 86; returns the first line of the answer's popup. */
	static String buy(int row) {
		waitScreen(86);
		for (int i = 0; i < row; i++) {
			keys(DOWN);
		}
		keys(FIRE);
		waitPopup();
		keys(FIRE);
		waitPopup();
		keys(SOFT_LEFT);
		// Two popups come before the confirming SOFT_LEFT; waitIdle lets the request finish so the
		// popup read next is the server's answer, which FIRE then closes.
		waitIdle();
		String answer = waitPopup();
		keys(FIRE);
		return answer;
	}

	@Test
	public void a_townGateAsksAndRightStays() {
		keys(DOWN);
		assertEquals(1, canvas.selectedIndex);
		keys(DOWN, DOWN);
		// Each DOWN moves one row, so three presses from 0 land on GATE, 3.
		assertEquals(GATE, canvas.selectedIndex);
		keys(FIRE);
		assertEquals("Do U really want", waitPopup());
		keys(SOFT_RIGHT);
		assertNull(popup());
		assertEquals(40, canvas.screen);
	}

	@Test
	public void b_arenaListsFoesAndIssuesChallenge() {
		pick(40, ARENA);
		int row = -1;
		while (row < 0) {
			keys(FIRE);
			waitScreen(54);
			String[][] foes = (String[][]) get("foeList");
			for (int i = 0; i < foes.length; i++) {
				// If no row's name column holds Taken, the loop leaves screen 54 and opens it
				// again.
				if (foes[i][2].equals("Taken")) row = i;
			}
			if (row < 0) back(54);
		}
		for (int i = 0; i < row; i++) {
			keys(DOWN);
		}
		keys(FIRE);
		assertEquals("Taken", waitPopup());
		keys(SOFT_LEFT);
		waitIdle();
		assertEquals("Challenge issued!", waitPopup());
		assertEquals("Kira", server.heroes.get("Taken").challengers.get(0));
		back(54);
		keys(DOWN, DOWN, FIRE);
		waitScreen(58);
		assertEquals("Brutus", canvas.listItems[0][2]);
		keys(SOFT_RIGHT);
	}

	@Test
	public void c_inviteByPhone() {
		// b_ ended by going back from screen 58, which lands here.
		waitScreen(41);
		keys(DOWN, DOWN, FIRE);
		waitScreen(57);
		keys(FIRE);
		// type sends each digit by multi-tap: 0 is two presses of key 48, 1 one of 49, 2 four of
		// 50 and 3 four of 51.
		type("0123");
		keys(SOFT_LEFT, DOWN);
		// the answer's popup comes while the phone's event thread handles keys
		final String[] shown = new String[1];
		Display.getDisplay(DisplayManager.midlet).callSerially(new Runnable() {
			public void run() {
				key(FIRE);
				shown[0] = waitPopup();
				// Waits the same 600 ms age waitScreen lets a popup reach before it presses
				// SOFT_RIGHT.
				sleep(600);
				key(SOFT_RIGHT);
				shown[0] += popup() == null ? " and closed" : "";
			}
		});
		// shown[0] ends with "closed" only if the popup was gone after SOFT_RIGHT; this waits up
		// to 10 s.
		for (long end = System.currentTimeMillis() + 10000; (shown[0] == null || !shown[0].endsWith("closed")) && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertEquals("Invitation sent and closed", shown[0]);
		back(41);
		back(41);
	}

	@Test
	public void d_marketBuysAndSells() {
		pick(40, MARKET);
		keys(FIRE, FIRE);
		assertEquals("Bought!", buy(1));
		assertEquals("Gold:700", canvas.listItems.length > 0 ? (String) get("listSubtitle") : "");
		back(86);
		back(85);
		waitScreen(45);
		keys(UP, FIRE);
		waitScreen(87);
		assertEquals("Short sword", canvas.listItems[0][2]);
		keys(FIRE);
		waitPopup();
		keys(FIRE);
		assertTrue(waitPopup().startsWith("Sell Short sword"));
		keys(SOFT_LEFT);
		waitScreen(87);
		assertEquals("Long sword", canvas.listItems[0][2]);
		// Selling the Short sword raises gold from the 700 seen after buying to 750.
		assertEquals(750, hero.gold);
		back(87);
		back(45);
	}

	@Test
	public void e_academyAndTowerTeach() {
		pick(40, ACADEMY);
		keys(FIRE);
		assertEquals("Bought!", buy(0));
		back(86);
		back(43);
		pick(40, TOWER);
		keys(FIRE);
		assertEquals("Bought!", buy(0));
		// Buying the same row again is refused with "U know this".
		assertEquals("U know this", buy(0));
		back(86);
		back(44);
	}

	@Test
	public void f_homeShowsStatsWeaponsAndLearned() {
		pick(40, HOME);
		keys(FIRE);
		waitScreen(116);
		// 270 is 480 below the 750 d_ left, the cost of e_'s purchases.
		assertEquals("Gold: 270", canvas.listItems[7][2]);
		back(116);
		waitScreen(42);
		keys(DOWN, FIRE);
		waitScreen(117);
		assertEquals("Long sword", canvas.listItems[0][2]);
		back(117);
		waitScreen(42);
		keys(DOWN, DOWN, FIRE, FIRE);
		waitScreen(119);
		assertEquals("Power blow", canvas.listItems[0][2]);
		keys(FIRE, DOWN, FIRE);
		waitScreen(118);
		assertEquals(2, hero.items.size());
		back(118);
		waitScreen(42);
		keys(DOWN, FIRE);
		waitScreen(121);
		keys(FIRE);
		waitScreen(119);
		assertEquals("Ghost bolt", canvas.listItems[0][2]);
		back(119);
		back(121);
	}

	@Test
	public void g_equipMarksWorn() {
		waitScreen(42);
		keys(DOWN, DOWN, FIRE);
		waitScreen(122);
		keys(DOWN, FIRE);
		waitScreen(122);
		keys(UP, FIRE);
		waitScreen(123);
		assertEquals("", canvas.listItems[0][1]);
		keys(FIRE);
		waitScreen(122);
		assertTrue(hero.items.get(0).worn);
		keys(FIRE);
		waitScreen(123);
		// Column 1 of the item's row goes from empty to "1" once it is worn.
		assertEquals("1", canvas.listItems[0][1]);
		back(123);
		back(122);
		back(122);
	}

	@Test
	public void h_customTauntsMottosHead() {
		waitScreen(42);
		keys(UP, FIRE);
		waitScreen(110);
		keys(FIRE, FIRE);
		type("hi");
		keys(SOFT_LEFT, SOFT_RIGHT);
		waitScreen(110);
		keys(DOWN, FIRE, FIRE);
		waitScreen(114);
		keys(DOWN, FIRE);
		waitScreen(113);
		keys(SOFT_RIGHT);
		waitScreen(110);
		keys(DOWN, FIRE);
		waitScreen(115);
		keys(DOWN, DOWN, FIRE);
		waitScreen(110);
		keys(SOFT_RIGHT);
		waitScreen(42);
		// The typed "hi" is stored as Hi in the fifth custom field.
		assertArrayEquals(new String[] {"150", "159", "169", "3", "Hi", "", ""}, hero.custom);
		keys(FIRE);
		waitScreen(110);
		assertEquals("Head 3", canvas.customTexts[3]);
		keys(SOFT_RIGHT);
		back(42);
	}

	@Test
	public void i_wiseManTellsTopic() {
		pick(40, WISE_MAN);
		waitScreen(46);
		keys(DOWN, FIRE);
		waitScreen(47);
		keys(FIRE);
		assertEquals("Plan moves for", waitPopup());
		back(47);
		back(46);
	}

	@Test
	public void z_townGateLeftQuits() {
		pick(40, GATE);
		waitPopup();
		keys(SOFT_LEFT);
		sleep(500);
		// SOFT_LEFT at the gate quits, and canvas.thread is null once the game has closed.
		assertNull(canvas.thread);
	}
}
