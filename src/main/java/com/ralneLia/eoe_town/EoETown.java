/*
 * Runs a MIDlet that pairs a game canvas with a mail screen built from standard LCDUI lists, forms
 * and text boxes. It also holds static helpers for record stores, line splitting, integer square
 * roots and fixed-size drawing. The canvas (game) holds the mail state. commandAction reads and
 * writes its fields (mailList, mailId, mailRecipient, mailBody) and calls it to read, send or
 * delete mail, while showInbox, showNames and showMessage switch screens. initCommands must run
 * before any screen method uses the commands or forms, and launch makes sure of that on its first
 * call.
 */
package com.ralneLia.eoe_town;

import core.DisplayManager;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;
import unnamed.RequestThread;

public class EoETown extends MIDlet implements CommandListener
{
    private GameCanvas game;
	private List inboxList, namesList;
	private TextBox composeBox;
	private Form messageForm;
	private Command backCommand, replyCommand, readCommand,
		cancelCommand, deleteCommand, sendCommand;
	/**
	 * Screen shown just before the compose box, names list or message form; Cancel in the compose
	 * box returns to it.
	 */
	private Displayable previousScreen;
	/**
	 * Label of the inbox entry last selected; showMessage prints it as the sender, and Reply from
	 * the message form uses it as recipient.
	 */
	private String sender;
	/**
	 * Inbox row chosen in commandAction; the message form's Delete reuses it, so it must still
	 * match the inbox row that was opened.
	 */
	private int selectedIndex;
	/**
	 * These load when the MIDlet is constructed. Each attempt in loadImage sleeps 200 ms, so
	 * construction takes at least 400 ms.
	 */
	private final Image readIcon = loadImage("read", true);
	private final Image unreadIcon = loadImage("unread", true);
	private Form waitForm;
    public Image logoImage;
    private boolean initialized;

	public void initCommands()
	{
		backCommand = new Command("Back", Command.BACK, 1);
		replyCommand = new Command("Reply", Command.ITEM, 2);
		readCommand = new Command("Read", Command.ITEM, 1);
		deleteCommand = new Command("Delete", Command.ITEM, 2);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		sendCommand = new Command("Send", Command.OK, 1);
		messageForm = new Form(null);
		waitForm = new Form("Please wait");
	}

	public void launch()
	{
		// The flag keeps the commands and forms from being rebuilt on later calls.
		if (!initialized) {
			initialized = true;
			initCommands();
			waitForm.append(new StringItem("Please wait", ""));
		}
		Displayable current;
		// Only a first start with nothing on screen creates the canvas; otherwise the current
		// screen is shown again.
		if ((current = DisplayManager.getCurrent()) == null) {
			game = new GameCanvas(this);
            DisplayManager.setCurrent(game);
			return;
		}
		DisplayManager.setCurrent(current);
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		if (game.pollTimer != null) game.pollTimer.stop();
		game.thread = null;
		if (unconditional) {
			DisplayManager.exit(4);
		}
		DisplayManager.exit(4);
	}

	/**
	 * Each '#' splits a line for splitLines; drawSplash draws the first line of each entry as a
	 * blue header.
	 */
	public static String[] installMessages = {
		"- Installing game -#Welcome to the World#of Eidolon. U are no#rookie anymore & U",
		"- Installed 20% -#have already proven#your worth as a great#Hero.",
		"- Installed 40% -#Queen Furyana#therefore gladly#welcomes U to#Dagonar, the",
		"- Installed 60% -#capital of her region.#Here U can improve#even more &",
		"- Installed 80% -#acquire more#advanced skills,#spells & items. Good#luck!"
	};

	public static final String[] splitLines(String str)
	{
		Vector lines = new Vector();
		// Each pass takes the text from start up to the next '#'. Trace "a#b#": "a", then "b",
		// then the empty tail "", giving three lines. A string with no '#' gives one line, and ""
		// gives [""].
		for (int start = 0, pos;; start = pos + 1) {
			if ((pos = str.indexOf('#', start)) == -1) {
				lines.addElement(str.substring(start));
				break;
			} else {
				lines.addElement(str.substring(start, pos));
			}
		}
		String[] ret = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			ret[i] = (String)lines.elementAt(i);
		}
		return ret;
	}

	public static final String readRecord(String storeName, int index)
	{
		try {
			RecordStore r = RecordStore.openRecordStore(storeName, false);
			try {
				// With -1, the id read is the record count, so a store holding records 1..3
				// returns record 3.
				if (index == -1) index = r.getNumRecords();
				byte b[] = r.getRecord(index);
				if (b == null) return "";
				return RequestThread.decodeUtf8(b);
			} finally {
				try { r.closeRecordStore(); }
				catch (RecordStoreException t) { /* ignore */ }
			}
		} catch (RecordStoreException t) {
			// A missing store or a missing record both come back as the empty string.
			return "";
		}
	}

	public static final void writeRecords(String storeName, Vector records)
			throws RecordStoreException
	{
		RecordStore r = RecordStore.openRecordStore(storeName, true);
		try {
			for (int i = 0; i < records.size(); i++) {
				String str = (String)records.elementAt(i);
				byte[] b = RequestThread.encodeUtf8(str);
				r.addRecord(b, 0, b.length);
				// Yields after records 0, 4, 8 and so on, so other threads can run during long
				// writes.
				if (i % 4 == 0) {
					Thread.yield();
				}
			}
		} finally {
			try { r.closeRecordStore(); }
			catch (RecordStoreException t) { /* ignore */ }
		}
	}

	public static final void writeRecord(String storeName, String str)
			throws RecordStoreException
	{
		RecordStore r = RecordStore.openRecordStore(storeName, true);
		try {
			byte[] b = RequestThread.encodeUtf8(str);
			r.addRecord(b, 0, b.length);
		} finally {
			try { r.closeRecordStore(); }
			catch (RecordStoreException t) { /* ignore */ }
		}
	}

	public static final void deleteStore(String storeName)
			throws RecordStoreException
	{
		// Opening with create set to false throws for a missing store before the delete is tried.
		RecordStore.openRecordStore(storeName, false).closeRecordStore();
		RecordStore.deleteRecordStore(storeName);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		// Every command is ignored while the canvas reports mail as unavailable; showMessage sets
		// the flag back to true.
		if (!game.mailAvailable) return;
		if (d == inboxList) {
			if ((selectedIndex = inboxList.getSelectedIndex()) >= 0) {
				// mailList rows keep the label in column 0 and the mail id in column 2.
				game.mailId = game.mailList[selectedIndex][2];
				sender = inboxList.getString(inboxList.getSelectedIndex());
			}
			if (cmd == readCommand || cmd == List.SELECT_COMMAND) {
				DisplayManager.setCurrent(waitForm);
				// The form is cleared here because showMessage only appends to it.
				while (messageForm.size() > 0) {
					messageForm.delete(0);
				}
				game.readMail();
			} else if (cmd == replyCommand) {
				game.mailRecipient = inboxList.getString(inboxList.getSelectedIndex());
				showRecipientBox();
			} else if (cmd == deleteCommand) {
				DisplayManager.setCurrent(waitForm);
                game.removeMail(selectedIndex);
				inboxList.delete(selectedIndex);
				// After the last entry is deleted, the inbox is rebuilt empty so only Back
				// remains.
				if (inboxList.size() == 0) {
					showInbox(new String[0][0]);
				}
			} else if (cmd == backCommand) {
				game.openTavern();
			}
		} else if (d == composeBox) {
			if (cmd == cancelCommand) {
				DisplayManager.setCurrent(previousScreen);
			} else if (cmd == sendCommand) {
				game.mailBody = composeBox.getString();
				game.sendMail();
			}
		} else if (d == messageForm) {
			if (cmd == backCommand) {
				markSelectedRead();
			} else if (cmd == replyCommand) {
				game.mailRecipient = sender;
				showRecipientBox();
			} else if (cmd == deleteCommand) {
	            game.removeMail(selectedIndex);
				inboxList.delete(selectedIndex);
				DisplayManager.setCurrent(waitForm);
			}
		} else if (d == namesList) {
			if (cmd == backCommand) {
				game.openTavern();
			} else {
				game.mailRecipient = namesList.getString(namesList.getSelectedIndex());
				showRecipientBox();
			}
		}
	}

	public final void showInbox(String[][] entries)
	{
		DisplayManager.setCurrent(waitForm);
		// Waits up to 10 × 100 ms for the wait form to appear before building the list.
		for (int i = 10; !waitForm.isShown() && i-- > 0;) {
			try { Thread.sleep(100); }
			catch (InterruptedException ix) { /* ignore */ }
		}
		inboxList = new List("Inbox", List.IMPLICIT);
		if (entries.length > 0) {
			for (int i = 0; i < entries.length; i++) {
				// Column 1 equal to "1" marks a read mail; any other value shows the unread icon.
				inboxList.append(entries[i][0],
					entries[i][1].equals("1") ? readIcon : unreadIcon);
			}
			// Read, Delete and Reply are added only when there is at least one entry.
			inboxList.addCommand(readCommand);
			inboxList.addCommand(deleteCommand);
			inboxList.addCommand(replyCommand);
		}
		inboxList.addCommand(backCommand);
		inboxList.setCommandListener(this);
		DisplayManager.setCurrent(inboxList);
	}

	public final void showNames(String[] names)
	{
		namesList = new List("Names", List.IMPLICIT, names, null);
		namesList.addCommand(backCommand);
		namesList.setCommandListener(this);
		previousScreen = DisplayManager.getCurrent();
		DisplayManager.setCurrent(namesList);
	}

	public final void markSelectedRead()
	{
		// Redraws the selected row with the read icon, using the label from column 0 of mailList.
		inboxList.set(inboxList.getSelectedIndex(),
			game.mailList[inboxList.getSelectedIndex()][0], readIcon);
		previousScreen = DisplayManager.getCurrent();
		DisplayManager.setCurrent(inboxList);
	}

	public final void showRecipientBox()
	{
		// The title names the recipient; the body holds at most 120 characters.
		composeBox = new TextBox("To: ".concat(game.mailRecipient), null, 120, TextField.ANY);
		composeBox.addCommand(sendCommand);
		composeBox.addCommand(cancelCommand);
		composeBox.setCommandListener(this);
		previousScreen = DisplayManager.getCurrent();
		DisplayManager.setCurrent(composeBox);
	}

	public final void showMessage()
	{
		game.mailAvailable = true;
		messageForm.setTitle(game.mailTitle);
		messageForm.append("From: " + sender + "\n");
		messageForm.append(game.mailBody);
		messageForm.addCommand(deleteCommand);
		messageForm.addCommand(replyCommand);
		messageForm.addCommand(backCommand);
		messageForm.setCommandListener(this);
		previousScreen = DisplayManager.getCurrent();
		DisplayManager.setCurrent(messageForm);
	}

	public static final Image loadImage(String name, boolean allowFail)
	{
		// Up to five attempts, each preceded by a garbage collection and a 200 ms pause. A failed
		// "unread" load falls back at once to the "mail" image.
		for (int i = 5; i > 0; i--) {
			try {
				System.gc();
				Thread.sleep(200);
				return Image.createImage("/" + name + ".png");
			} catch (Throwable t) {
				if (name.equals("unread")) {
					return loadImage("mail", true);
				}
			}
		}
		// When allowed to fail, returns a blank 100×1 image so callers never get null.
		if (allowFail) {
			return Image.createImage(100, 1);
		}
		return null;
	}

	public void startApp()
	{
		DisplayManager.loop.start();
	}

	public EoETown()
	{
		
		DisplayManager.midlet = this;
	}

	// Integer square root, computed bit by bit
	public static final int isqrt(int n)
	{
	   // Trace n = 10: one steps down from 16384 and first fits at 4, giving op 6 and res 8, then
	   // 4. At one = 1, op becomes 1 and res 6, then 3, so the result is 3.
	   int op  = n;
	   int res = 0;
	   // Starting power of four: 4^15 for large arguments, 4^7 below 65536
	   int one = op >= 65536 ? 1 << 30 : 1 << 14;

	   while (one != 0) {
	      if (op >= res + one) {
	         op -= res + one;
	         res += one << 1;
	      }
	      res >>= 1;
	      one >>= 2;
	   }
	   return res;
	}
	public static final void drawCopyright(Graphics g)
	{
		g.setColor(0x6EB4FA);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0);
		g.setFont(GameCanvas.boldTitleFont);
		final int titleHeight = GameCanvas.boldTitleFont.getHeight() + 8;
		final int bodyHeight = GameCanvas.boldBodyFont.getHeight() + 8;
		// Shift binds looser than minus, so the block is centred vertically. With titleHeight 20
		// and bodyHeight 18: (208 − (40 + 72)) >> 1 = 48.
		int y = 208 - ((titleHeight << 1) + (bodyHeight << 2)) >> 1;
		g.drawString("\u00a9Examplesoft 2004", 88, y, Graphics.TOP | Graphics.HCENTER);
		// This extra step, plus the pre-increment in the next call, puts two body heights between
		// the title and the first body line.
		y += bodyHeight;
		g.setFont(GameCanvas.boldBodyFont);
		g.drawString("All rights reserved.", 88, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Era of Eidolon\u2122", 88, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("is a trademark", 88, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("of Examplesoft Ltd.", 88, y += bodyHeight, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawSplash(Graphics g, int progress)
	{
		if (logoImage == null) logoImage = loadImage("logo", true);
		g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// A negative progress draws only the logo.
		if (progress < 0) return;
		Font font = GameCanvas.boldBodyFont;
		g.setFont(font);
		int height, lineHeight = (height = font.getHeight()) + (height >> 2);
		// progress % 5 cycles through the five install messages.
		String lines[] = splitLines(installMessages[progress % 5]);
		int width = 110;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, font.stringWidth(lines[i]) + 5);
		}
		// The box always fits five lines. With font height 12, lineHeight is 15 and boxHeight 80,
		// so its top is (208 − 80) >> 1 = 64 on the 208-pixel-high screen.
		final int boxHeight = (5 * lineHeight) + 5;
		g.setColor(0xFFFFAA);
		// (176 − width) >> 1 centres the box horizontally, because the shift applies after the
		// subtraction.
		g.fillRect(176 - width >> 1, 208 - boxHeight >> 1, width, boxHeight);
		g.setColor(0);
		g.drawRect(176 - width >> 1, 208 - boxHeight >> 1, width, boxHeight);
		for (int i = 0; i < lines.length; i++) {
			g.setColor(i == 0 ? 0xFF : 0);
			g.drawString(lines[i], 88, (208 - boxHeight >> 1) + (i * lineHeight) + 3,
				Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static final void drawScrollBar(Graphics g, int x, int y, int height, int start, int end, int total)
	{
		// The thumb offset and length scale the start and end values over height − 7 pixels; total
		// must be nonzero. With height 107, total 50, start 10 and end 5: offset 20, length 10.
		final int start2 = (start * (height - 7) / total), scrollHeight = (end
			* (height - 7) / total);
		g.setColor(0x808080);
		g.fillRect(x, y + 4 + start2, 5, scrollHeight);
		g.setColor(0);
		// Three rows of lines draw a small up arrow at the top; the matching rows below draw a
		// down arrow at the bottom.
		g.drawLine(x + 2, y, x + 2, y);
		g.drawLine(x + 1, y + 1, x + 3, y + 1);
		g.drawLine(x, y + 2, x + 4, y + 2);
		y += height;
		g.drawLine(x, y - 3, x + 4, y - 3);
		g.drawLine(x + 1, y - 2, x + 3, y - 2);
		g.drawLine(x + 2, y - 1, x + 2, y - 1);
	}
}
