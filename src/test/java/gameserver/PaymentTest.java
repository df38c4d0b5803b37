package gameserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After the free logins a login asks for payment; the stand-in never grants it and the game closes. */
public class PaymentTest extends GameTest {
	@Test
	public void unpaidLoginClosesTheGame() throws Exception {
		startServer(0, "t1");
		otherPlayer("Ajm", "Zed");
		launch(server.port());
		waitScreen(11);
		keys(FIRE);
		type("ajm");
		keys(SOFT_LEFT, FIRE);
		type("pw");
		keys(SOFT_LEFT, FIRE);
		assertEquals("Your free logins", waitPopup());
		keys(SOFT_LEFT);
		waitIdle();
		sleep(1000);
		assertEquals("Payment of 5", waitPopup());
		assertEquals(12, popup().kind);
		keys(SOFT_LEFT);
		sleep(1000);
		assertTrue(canvas.thread == null);
	}
}
