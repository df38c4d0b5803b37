package gameserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Login by nickname and password, then the hero list: create, choose, delete; the error report. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends GameTest {
	@BeforeClass
	public static void start() throws Exception {
		startServer(-1, "t1");
		otherPlayer("Ajm", "Zed");
		otherPlayer("Other", "Taken");
		launch(server.port());
		waitScreen(11);
	}

	@Test
	public void a_wrongPasswordIsTold() {
		keys(FIRE);
		type("ajm");
		keys(SOFT_LEFT, FIRE);
		// "dg" is not Ajm's password pw; type sends key 51 once for d and key 52 once for g.
		type("dg");
		keys(SOFT_LEFT, FIRE);
		assertEquals("Wrong nickname", waitPopup());
		waitScreen(11);
	}

	@Test
	public void b_loginDownloadsIntroAndListsHeroes() {
		// These presses act on the form a_ left behind, so this test cannot run alone.
		keys(UP, FIRE, SOFT_RIGHT, SOFT_RIGHT);
		type("pw");
		keys(SOFT_LEFT, FIRE);
		waitScreen(14);
		assertEquals("Zed", canvas.loginNames[0]);
		assertEquals(server.accounts.get("Ajm").key, canvas.loginKey);
	}

	@Test
	public void c_createWithTakenNameGetsSuggestedName() {
		keys(DOWN, FIRE);
		waitScreen(30);
		keys(FIRE);
		type("taken");
		keys(SOFT_LEFT, FIRE, FIRE, FIRE);
		assertEquals("That name is taken.", waitPopup());
		waitScreen(30);
		// After the refusal the canvas holds Taken2, and creating it fills Ajm's second slot,
		// after Zed.
		assertEquals("Taken2", canvas.heroName);
		keys(DOWN, DOWN, FIRE);
		waitScreen(40);
		assertEquals("Taken2", server.accounts.get("Ajm").heroes[1]);
	}

	@Test
	public void d_chooseHero() {
		keys(SOFT_RIGHT);
		waitScreen(14);
		keys(FIRE);
		waitScreen(40);
	}

	@Test
	public void e_deleteHero() {
		keys(SOFT_RIGHT);
		waitScreen(14);
		keys(UP, FIRE);
		waitScreen(15);
		keys(FIRE, SOFT_LEFT);
		waitScreen(14);
		assertEquals("", server.accounts.get("Ajm").heroes[0]);
		assertFalse(server.heroes.containsKey("Zed"));
		keys(UP, FIRE);
		waitScreen(15);
		keys(FIRE, SOFT_LEFT);
		waitScreen(14);
		assertFalse(server.heroes.containsKey("Taken2"));
		// Both slots must be empty strings; null ones would join to "nullnull".
		assertEquals("", canvas.loginNames[0] + canvas.loginNames[1]);
	}

	@Test
	public void f_errorIsReported() {
		canvas.reportError("test", new IllegalStateException("broken"));
		// reportError sends in the background, so this polls the server's list for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; server.errorReports.isEmpty() && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertTrue(server.errorReports.get(0).startsWith("test, java.lang.IllegalStateException: broken"));
	}
}
