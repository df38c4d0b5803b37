package gameserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in game texts and animation scripts, written for this stand-in server. pmessages.pl hands
 * out the texts (store watgreet: record N is greeting N, record 1 the version) in three parts;
 * panimscripts.pl hands out the scripts (store watscript: record N is layout code N, record 1 the
 * version). '#' splits a text into lines.
 */
final class Texts {
	static final int MISSED = 131, HIT = 141, HERO_HIT = 142, BOMB_HIT = 144;
	static final int NOTHING_OF_KIND = 112, INVITED = 113, IN_A_CLAN = 114, NO_SUCH_HERO = 103;
	static final int ITEM_TEXTS = 200;
	static final int STAND = 2, WALK = 3, STRIKE = 4, HIT_BACK = 5;

	private Texts() {
	}

	/** Greeting ids and their texts; every other id up to the last one is an empty record. */
	private static final Object[][] GREETINGS = {
		{6, "That name is taken.#Try the name#suggested."},
		{30, "Your inbox is full.#Please delete#some mail."},
		{38, "End your turn?#Left: yes#Right: no"},
		{39, "Do U really want#to leave?#Left: yes#Right: no"},
		{40, "Turn sent.#Waiting for#the fight..."},
		{41, "The fight#is on!"},
		{42, "Next turn.#Plan your moves."},
		{43, "Victory!#U won the fight."},
		{44, "Defeat!#U lost the fight."},
		{53, "Raise Strength?#Left: yes"},
		{54, "Raise Intelligence?#Left: yes"},
		{55, "Raise Dexterity?#Left: yes"},
		{56, "Raise Toughness?#Left: yes"},
		{57, "Raise Willpower?#Left: yes"},
		{58, "Raise Speed?#Left: yes"},
		{59, "U have points#to spend on#your abilities."},
		{77, "Are U sure?#Left: yes#Right: no"},
		{100, "That is U!#U can't fight#yourself."},
		{101, "This hero is#in a fight#right now."},
		{102, "Challenge issued!#Wait for the foe#to accept."},
		{103, "There is no hero#of that name."},
		{104, "accepts! The#fight begins."},
		{105, "(from the game)"},
		{106, "(from your clan)"},
		{107, "(from a friend)"},
		{108, "U have already#challenged this#hero."},
		{111, "That challenge#is gone."},
		{NOTHING_OF_KIND, "U have nothing#of this kind."},
		{INVITED, "Invitation sent!"},
		{IN_A_CLAN, "That hero is#already in a clan."},
		{MISSED, "Missed!"},
		{132, "Blocked!"},
		{HIT, "Hit!"},
		{HERO_HIT, "U are hit!"},
		{143, "Foe blocks!"},
		{BOMB_HIT, "Boom!"},
		{149, "Hail, warrior!#Ready to fight?"},
		{150, "Greetings!#Let steel speak."},
		{151, "Well met!#Draw your blade."},
		{152, "Ave!#The crowd waits."},
		{153, "Hello there!#Care for a duel?"},
		{154, "Stand and#fight me!"},
		{155, "My blade is#sharp today."},
		{156, "Glory to#the bold!"},
		{157, "Face me#if U dare."},
		{158, "Honour and#steel!"},
		{159, "Victory is#mine!"},
		{160, "Too easy!#Next one!"},
		{161, "The crowd#cheers for me!"},
		{162, "Another win#for my clan!"},
		{163, "U fought well,#but not well#enough."},
		{164, "Bow to#the champion!"},
		{165, "Ha! Back to#training!"},
		{166, "Steel wins#again!"},
		{167, "Remember#my name!"},
		{168, "That was#a good fight."},
		{169, "I'll be back!"},
		{170, "Luck was#on your side."},
		{171, "Next time,#U fall!"},
		{172, "Ouch!#Well struck."},
		{173, "I slipped!"},
		{174, "Just a#warm-up."},
		{175, "My sword#was blunt."},
		{176, "U win#this time."},
		{177, "A rematch,#soon!"},
		{178, "Not my day."},
		{197, "Bought!#Find it in#your home."},
	};

	/** The wise man's categories, as GameCanvas lists them, and two topics each: title, text. */
	static final String[] HELP = {"Game controls", "Fight", "Hero", "Weapons", "Armour", "Skills", "Spells", "Community",
		"Clans", "Events"};
	static final String[][][] TOPICS = {
		{{"Keys", "Arrows move.#Left key accepts,#right key goes#back."}, {"Typing", "Press a number#key again for#the next letter."}},
		{{"Turns", "Plan moves for#72 seconds, then#watch the replay."}, {"Fleeing", "Flee from the#turn menu. It#counts as lost."}},
		{{"Points", "Won fights give#points to raise#your abilities."}, {"Custom", "Pick taunts,#mottos and a#head at home."}},
		{{"Melee", "Strike a foe#next to U."}, {"Ranged", "Bows and bombs#hit from afar."}},
		{{"Wearing", "Equip armour#at home."}, {"Buying", "The market#sells armour."}},
		{{"Learning", "The academy#teaches skills."}, {"Using", "Skills act#at once."}},
		{{"Learning", "The tower#teaches spells."}, {"Aiming", "Spells pick#a target cell."}},
		{{"Mail", "Write to heroes#from the tavern."}, {"Friends", "Add friends to#find them fast."}},
		{{"Chief", "The first hero#to open My clan#leads a clan."}, {"Joining", "A chief invites#U to the clan."}},
		{{"Challenges", "Swords show#a challenge.#Press * to see."}, {"Arena", "Gladiators#accept at once."}},
	};

	/** All text records in order: index 0 is record 1, the version. */
	static List<String> records(String version) {
		int last = ITEM_TEXTS + GameServer.CATALOGUE.length;
		List<String> records = new ArrayList<String>();
		records.add(version);
		for (int id = 2; id < last; id++) {
			records.add("");
		}
		for (Object[] greeting : GREETINGS) {
			records.set((Integer) greeting[0] - 1, (String) greeting[1]);
		}
		for (int i = 0; i < GameServer.CATALOGUE.length; i++) {
			records.set(ITEM_TEXTS + i - 1, GameServer.CATALOGUE[i][4]);
		}
		return records;
	}

	/** Part idx (1 to 3) of the text records. */
	static List<String> part(String version, int idx) {
		List<String> all = records(version);
		int size = (all.size() + 2) / 3;
		return all.subList(Math.min(all.size(), (idx - 1) * size), Math.min(all.size(), idx * size));
	}

	/**
	 * Layouts as loadScene reads them: NAME#N# then N scenes of 12 values, frame, dx and dy of
	 * head, torso, legs and weapon.
	 */
	static List<String> scripts(String version) {
		List<String> scripts = new ArrayList<String>();
		scripts.add(version);
		scripts.add("stand#1#0#8#-52#0#0#-40#0#0#0#0#18#-36");
		scripts.add("walk#2#0#8#-52#0#0#-40#0#0#0#0#18#-36#0#8#-55#0#0#-43#0#0#0#0#18#-39");
		scripts.add("strike#3#0#8#-52#0#0#-40#0#0#0#0#18#-36#0#8#-52#0#0#-40#0#0#0#1#22#-40"
			+ "#0#8#-52#0#0#-40#0#0#0#2#24#-34");
		scripts.add("hit#2#0#5#-52#0#-3#-40#0#0#0#0#15#-36#0#8#-52#0#0#-40#0#0#0#0#18#-36");
		return scripts;
	}
}
