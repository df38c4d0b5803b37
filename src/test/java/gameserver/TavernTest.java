package gameserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralneLia.eoe_town.EoETown;

import core.DisplayManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tavern between this phone's hero and another account's hero. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TavernTest extends GameTest {
	/**
	 * Row indices of the tavern's menu on screen 48, as tavern passes them to pick.
	 */
	static final int INBOX = 0, WRITE = 1, FRIENDS = 2, MY_CLAN = 3, RANKING = 4;
	static String other;
	static GameServer.Hero hero, taken;

	@BeforeClass
	public static void start() throws Exception {
		other = startInTown();
		hero = server.heroes.get("Kira");
		taken = server.heroes.get("Taken");
	}

	/** Enters the tavern from the town and picks an item of its menu. */
	static void tavern(int item) {
		// Row 1 of the town's menu, screen 40, enters the tavern.
		pick(40, 1);
		pick(48, item);
	}

	static <T extends Displayable> T waitCurrent(Class<T> type) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(100)) {
			Displayable current = DisplayManager.getCurrent();
			// A screen titled "Please wait" is passed over, so the helper returns the screen that
			// follows it.
			if (type.isInstance(current) && !"Please wait".equals(current.getTitle())) return type.cast(current);
		}
		throw new AssertionError("no " + type.getSimpleName() + " on screen");
	}

	static Object midletField(String name) throws Exception {
		Field field = EoETown.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(DisplayManager.midlet);
	}

	/** Runs one of EoETown's commands on the current screen, as its soft key does. */
	static void command(String name) throws Exception {
		waitIdle();
		// The field is named after the soft key, so "back" reads backCommand; waitIdle first lets
		// a running request finish.
		DisplayManager.midlet.commandAction((Command) midletField(name + "Command"), DisplayManager.getCurrent());
	}

	@Test
	public void a_mailReadReplyDelete() throws Exception {
		post(other + "\u00A6receivername=Kira\u00A6mailbody=Hello Kira", "sendmail.pl");
		// The mail reaches the phone through its own requests, so this polls mailFlag for up to 10
		// s until it is 1.
		for (long end = System.currentTimeMillis() + 10000; (Integer) get("mailFlag") != 1 && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertEquals(1, get("mailFlag"));
		tavern(INBOX);
		assertEquals("Taken", waitCurrent(List.class).getString(0));
		DisplayManager.midlet.commandAction(List.SELECT_COMMAND, DisplayManager.getCurrent());
		Form form = waitCurrent(Form.class);
		assertEquals("Mail from Taken", form.getTitle());
		assertEquals("Hello Kira", ((StringItem) form.get(1)).getText());
		assertTrue(hero.inbox.get(0).read);
		command("back");
		// Reading the mail must set the entry's icon to the very Image held in readIcon, hence
		// assertSame.
		assertSame(midletField("readIcon"), waitCurrent(List.class).getImage(0));
		command("reply");
		TextBox box = waitCurrent(TextBox.class);
		assertEquals("To: Taken", box.getTitle());
		box.setString("Hi Taken");
		command("send");
		waitScreen(48);
		// The reply is Taken's first mail, so it sits at index 0.
		assertEquals("Hi Taken", taken.inbox.get(0).body);
		keys(FIRE);
		waitCurrent(List.class);
		command("delete");
		for (long end = System.currentTimeMillis() + 10000; !hero.inbox.isEmpty() && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertTrue(hero.inbox.isEmpty());
		sleep(1500);
		// The pause lets the list on screen catch up with the server's empty inbox.
		assertEquals(0, waitCurrent(List.class).size());
		command("back");
		waitScreen(48);
		keys(SOFT_RIGHT);
	}

	@Test
	public void b_writeToAName() throws Exception {
		tavern(WRITE);
		List names = waitCurrent(List.class);
		assertEquals("Names", names.getTitle());
		assertEquals("Taken", names.getString(0));
		DisplayManager.midlet.commandAction(List.SELECT_COMMAND, names);
		waitCurrent(TextBox.class).setString("Second");
		command("send");
		waitScreen(48);
		// Index 1, since a_ left "Hi Taken" at index 0 of Taken's inbox.
		assertEquals("Second", taken.inbox.get(1).body);
		keys(SOFT_RIGHT);
	}

	@Test
	public void c_friendsAndBans() {
		tavern(FRIENDS);
		waitScreen(70);
		keys(FIRE);
		type("nobody");
		keys(SOFT_LEFT);
		// A name the server does not know brings this popup, and the screen returns to 70.
		assertEquals("There is no hero", waitPopup());
		waitScreen(70);
		keys(FIRE);
		type("taken");
		keys(SOFT_LEFT);
		waitScreen(70);
		assertEquals(Arrays.asList("Taken"), hero.friends);
		keys(DOWN, FIRE);
		type("taken");
		keys(SOFT_LEFT);
		waitScreen(70);
		assertEquals(Arrays.asList("Taken"), hero.bans);
		keys(DOWN, FIRE);
		waitScreen(72);
		assertEquals("Taken", canvas.listItems[0][2]);
		keys(FIRE);
		waitScreen(70);
		assertTrue(hero.friends.isEmpty());
		keys(DOWN, FIRE);
		waitScreen(74);
		keys(FIRE);
		waitScreen(70);
		assertTrue(hero.bans.isEmpty());
		keys(SOFT_RIGHT);
		waitScreen(48);
		keys(SOFT_RIGHT);
	}

	@Test
	public void d_invitedHeroJoinsAndLeavesClan() {
		// Taken's phone opens its clan page and then invites Kira, so MY_CLAN meets the invitation
		// as a popup.
		post(other, "myclan.pl");
		post(other + "\u00A6heroname=Kira", "claninvite.pl");
		tavern(MY_CLAN);
		assertEquals("Clan Taken's clan", waitPopup());
		keys(SOFT_LEFT);
		waitScreen(75);
		// Accepting puts Kira in the very clan object Taken's hero holds.
		assertSame(taken.clan, hero.clan);
		keys(DOWN, FIRE);
		waitScreen(76);
		assertEquals("Kira", canvas.listItems[1][2]);
		keys(SOFT_RIGHT);
		waitScreen(75);
		keys(DOWN, DOWN, FIRE);
		assertEquals("Leave Taken's clan?", waitPopup());
		keys(SOFT_LEFT);
		waitScreen(75);
		assertNull(hero.clan);
		keys(SOFT_RIGHT);
		waitScreen(48);
		keys(SOFT_RIGHT);
	}

	@Test
	public void e_chiefInvitesEditsKicks() {
		post(other, "clanleave.pl");
		tavern(MY_CLAN);
		waitScreen(75);
		// With Taken gone, Kira must be first among its clan's members before screen 79 is used.
		assertSame(hero, hero.clan.members.get(0));
		keys(DOWN, DOWN, FIRE);
		waitScreen(79);
		keys(FIRE);
		type("taken");
		keys(SOFT_LEFT);
		assertEquals("Invitation sent!", waitPopup());
		waitScreen(79);
		post(other, "clanjoin.pl");
		keys(DOWN, FIRE);
		waitScreen(81);
		assertEquals("Taken", canvas.listItems[0][2]);
		keys(FIRE);
		waitPopup();
		keys(SOFT_LEFT);
		waitScreen(79);
		// Kicking Taken leaves its hero with no clan.
		assertNull(taken.clan);
		keys(DOWN, DOWN, FIRE);
		waitScreen(82);
		keys(DOWN, FIRE, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
		type("dgm");
		keys(SOFT_LEFT, FIRE);
		assertEquals("Clan saved:", waitPopup());
		waitScreen(48);
		// The typed "dgm" is stored as Dgm.
		assertEquals("Dgm", hero.clan.shortName);
		back(48);
		back(79);
		back(75);
		back(48);
	}

	@Test
	public void f_rankingListsBoth() {
		// Respect is set on the server's hero directly, so the ranking must list Kira's 20 above
		// Taken's 0.
		hero.respect = 20;
		tavern(RANKING);
		waitScreen(77);
		keys(FIRE);
		waitScreen(78);
		assertEquals("1. Kira 20", canvas.listItems[0][2]);
		assertEquals("2. Taken 0", canvas.listItems[1][2]);
	}
}
