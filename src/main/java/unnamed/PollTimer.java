package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the server every few seconds with an empty payload to the bare server URL. Mode 1 (town
 * menus) polls as request type 0, mode 2 (after a turn is submitted) as type 1.
 */
public final class PollTimer extends TimerTask {
	private static final long PERIOD = 4000L;
	private final GameCanvas canvas;
	private final int requestType;
	private final Timer timer = new Timer();

	public PollTimer(GameCanvas canvas, int mode) {
		this.canvas = canvas;
		requestType = mode - 1;
		timer.schedule(this, PERIOD, PERIOD);
	}

	public final void run() {
		new RequestThread(canvas, requestType, canvas.serverUrl, "");
	}

	public final boolean cancel() {
		timer.cancel();
		return super.cancel();
	}

	public final void stop() {
		cancel();
	}
}
