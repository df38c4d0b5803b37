package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup of a few text lines in a framed box, centred on the 176x208 game area. kind tells
 * GameCanvas how keys and timeouts treat it, nextScreen is the screen shown when it closes (-1
 * stays), and a timeout above 0 closes it after that many milliseconds.
 */
public final class MessagePopup {
	public final String[] lines;
	public final int kind;
	public int nextScreen;
	public final long timeout;
	public boolean confirmed;

	public MessagePopup(String[] lines, int kind, int nextScreen, long timeout) {
		this.lines = lines;
		this.kind = kind;
		this.nextScreen = nextScreen;
		this.timeout = timeout;
	}

	public final void draw(Graphics g) {
		Font font = g.getFont();
		int height, lineHeight = (height = font.getHeight()) + (height >> 2);
		int width = 110;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, font.stringWidth(lines[i]) + 5);
		}
		final int boxHeight = (lines.length * lineHeight) + 5;
		final int x = 176 - width >> 1, y = 208 - boxHeight >> 1;
		g.setColor(0xFFFFAA);
		g.fillRect(x, y, width, boxHeight);
		g.setColor(0);
		g.drawRect(x, y, width, boxHeight);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 88, y + (i * lineHeight) + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
