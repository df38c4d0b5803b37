package gameserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenges by polling, a fight's turns, replay and result, and what comes after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameTest {
	static String other;
	static GameServer.Hero hero;

	@BeforeClass
	public static void start() throws Exception {
		other = startInTown();
		hero = server.heroes.get("Kira");
	}

	static void challengedByTaken() {
		post(other + "\u00A6name=Kira", "chalissue.pl");
		// The phone learns of the challenge through its own requests, so this polls challengeState
		// for up to 10 s until it is 1.
		for (long end = System.currentTimeMillis() + 10000; (Integer) get("challengeState") != 1 && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertEquals("Taken", canvas.challengeInfo[2]);
	}

	/** On the fight's board: opens an action slot and picks its first entry. */
	static void choose(int slot) {
		waitScreen(89);
		while (canvas.selectedIndex != slot) {
			keys(RIGHT);
		}
		keys(FIRE);
		// Slots below 7 open screen 91 to pick an action; for slot 7, which endTurn uses, no
		// screen is awaited before the second FIRE.
		if (slot < 7) waitScreen(91);
		keys(FIRE);
	}

	/** Ends the turn and starts its replay. */
	static void endTurn() {
		choose(7);
		assertEquals("End your turn?", waitPopup());
		keys(SOFT_LEFT);
		// Each waitPopup call may itself wait up to 30 s, so the 20 s bound is checked only
		// between popups.
		for (long end = System.currentTimeMillis() + 20000; !waitPopup().equals("The fight") && System.currentTimeMillis() < end;) {
			sleep(100);
		}
		assertEquals("The fight", waitPopup());
		keys(FIRE);
	}

	@Test
	public void a_declinedChallengeIsGone() {
		challengedByTaken();
		waitScreen(40);
		// No constant names this code; 55 below is the code type sends for digit 7, 48 + 7.
		keys(42);
		assertEquals("Taken", waitPopup());
		keys(SOFT_RIGHT);
		waitIdle();
		assertTrue(hero.challengers.isEmpty());
		assertTrue(server.heroes.get("Taken").messages.isEmpty());
	}

	@Test
	public void b_acceptedChallengeFightsNextTurnAndFlees() {
		challengedByTaken();
		waitScreen(40);
		keys(55);
		waitPopup();
		keys(SOFT_LEFT);
		waitScreen(89);
		assertEquals("Taken", hero.fight.foeName);
		String[] header = post(other, "");
		// post drops the answer's first character and splits the rest on ¦, keeping empty fields,
		// so indices 3 and 5 count from there.
		assertArrayEquals(new String[] {"1", "Kira"}, new String[] {header[3], header[5]});
		choose(0);
		keys(RIGHT, RIGHT, SOFT_RIGHT);
		choose(0);
		keys(RIGHT, FIRE);
		endTurn();
		waitScreen(89);
		assertEquals(1, hero.fight.turns);
		waitScreen(89);
		assertEquals(13, get("heroCell"));
		keys(LEFT, FIRE, DOWN, FIRE);
		assertEquals("Do U really want", waitPopup());
		keys(SOFT_LEFT);
		waitScreen(40);
		assertNull(hero.fight);
		assertEquals(1, hero.fights);
	}

	/** From the town, challenges the first gladiator of the arena's list. */
	static void challengeGladiator() {
		pick(40, 0);
		keys(DOWN, DOWN, FIRE);
		waitScreen(58);
		keys(FIRE);
		assertEquals("Brutus", waitPopup());
		keys(SOFT_LEFT);
	}

	@Test
	public void c_gladiatorFightWalkStrikeWin() {
		challengeGladiator();
		choose(0);
		keys(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		choose(1);
		keys(RIGHT, FIRE);
		choose(1);
		keys(RIGHT, FIRE);
		endTurn();
		waitScreen(103);
		assertEquals(1, hero.wins);
		keys(FIRE, SOFT_LEFT);
		waitScreen(104);
		assertEquals(33, hero.stats[0]);
	}

	@Test
	public void d_reportFriendTown() {
		keys(FIRE);
		waitScreen(106);
		assertEquals("Foe: Brutus", canvas.listItems[0][2]);
		assertEquals("Dealt: 40", canvas.listItems[2][2]);
		keys(SOFT_RIGHT);
		waitScreen(104);
		keys(DOWN, DOWN, DOWN, DOWN, FIRE);
		waitScreen(104);
		assertTrue(hero.friends.contains("Brutus"));
		keys(DOWN, FIRE);
		waitScreen(40);
	}

	@Test
	public void e_walkConfirmedInTheTurnsLastSecondIsDropped() {
		challengeGladiator();
		choose(0);
		// Polls every 50 ms, for up to 80 s, until timeUsed reaches 71.
		for (long end = System.currentTimeMillis() + 80000; (Integer) get("timeUsed") < 71 && System.currentTimeMillis() < end;) {
			sleep(50);
		}
		// key is used rather than keys so the press comes straight away, without waitIdle's 150 ms
		// pause, while timeUsed is still 71 or more.
		key(FIRE);
		assertNull(popup());
		assertEquals(89, canvas.screen);
		// A moveCount of 0 shows the walk picked after choose(0) was not recorded.
		assertEquals(0, get("moveCount"));
	}
}
