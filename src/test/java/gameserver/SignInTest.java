package gameserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralneLia.eoe_town.EoETown;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, register, the intro's downloads and the first hero, in one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest extends GameTest {
	@BeforeClass
	public static void start() throws Exception {
		startServer(-1, "t1");
		launch(server.port());
	}

	@Test
	public void a_unknownKeyShowsTutorialAndLoginScreen() {
		assertTrue(waitPopup().startsWith("Welcome"));
		waitScreen(11);
		// With no key stored yet, reading watkey gives an empty string.
		assertEquals("", EoETown.readRecord("watkey", -1));
	}

	@Test
	public void b_registerDownloadsIntroAndAsksForFirstHero() {
		registerAndEnterTown("ajm", "dgp", "Kira");
		GameServer.Account account = server.accounts.get("Ajm");
		assertEquals("dgp", account.password);
		assertEquals(account.key, EoETown.readRecord("watkey", -1));
		// Record 1 of watgreet keeps the texts version the server started with, t1.
		assertEquals("t1", EoETown.readRecord("watgreet", 1));
		assertEquals("Hail, warrior!#Ready to fight?", EoETown.readRecord("watgreet", 149));
		assertEquals("s1", EoETown.readRecord("watscript", 1));
		assertEquals("Kira", account.heroes[0]);
	}
}
