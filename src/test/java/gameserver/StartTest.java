/*
 * Checks that the MIDlet's first request goes to the address in the Relay property and names its
 * real target in an X-relay-url header. A bare local HttpServer stands in for the relay, records
 * that header and answers 500 with no body.
 */
package gameserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import core.DisplayManager;

public class StartTest extends GameTest {
	@Test
	public void firstRequestLeavesThroughRelay() throws Exception {
		final List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", exchange -> {
			seen.add(exchange.getRequestHeaders().getFirst("X-relay-url"));
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		listener.start();
		launch(listener.getAddress().getPort());
		assertTrue(DisplayManager.getCurrent() == canvas);
		key(FIRE);
		// The request runs off the test thread, so this waits up to 10 s for it.
		for (long end = System.currentTimeMillis() + 10000; seen.isEmpty() && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertEquals("http://prod1.game.example/1/version.pl", seen.get(0));
		listener.stop(0);
	}
}
