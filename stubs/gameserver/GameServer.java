package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the game's server, which can't be had: not the game rebuilt, but one small
 * HTTP server that keeps in memory what the client sends (accounts, heroes, items, mail, friends,
 * clans, challenges, fights) and answers each *.pl route in the format that GameCanvas reads. The
 * MIDlet reaches it through its Relay property: the route is the last part of the X-relay-url
 * header, the bare server URL being the poll.
 *
 * Start: java gameserver.GameServer [--port N] [--free-logins N] [--texts-version V]
 * [--scripts-version V]
 */
public final class GameServer implements HttpHandler {
	static final char SEP = '\u00A6';
	/** Items for sale: id, class (1-3 melee, 4 bow, 5 bombs, 6 trap, 7 armour, 9-12 skills, 13-16 spells), name, price, text. */
	static final String[][] CATALOGUE = {
		{"101", "1", "Short sword", "100", "A short sword.#Quick and light."},
		{"102", "1", "Long sword", "300", "A long sword.#Hits hard."},
		{"201", "2", "War hammer", "250", "A heavy hammer.#Breaks shields."},
		{"301", "3", "Battle axe", "280", "A wide axe.#Cleaves armour."},
		{"302", "3", "*Dragon axe", "9999", "The dragon axe.#Only champions#may carry it."},
		{"401", "4", "Short bow", "200", "A short bow.#Shoots across#the arena."},
		{"501", "5", "Fire bomb", "150", "A fire bomb.#Thrown at a foe."},
		{"601", "6", "Bear trap", "120", "A bear trap.#Slows a foe."},
		{"701", "7", "Leather armour", "180", "Leather armour.#Light and tough."},
		{"901", "9", "Power blow", "220", "Close combat:#a mighty blow."},
		{"1001", "10", "Aimed shot", "220", "Ranged attack:#a careful shot."},
		{"1101", "11", "Parry", "220", "Defence:#turn a blade."},
		{"1201", "12", "Sprint", "220", "Move:#run faster."},
		{"1301", "13", "Ghost bolt", "260", "Spectral:#a bolt of spirit."},
		{"1401", "14", "Ward", "300", "Guardian:#a shield of light."},
		{"1501", "15", "Curse", "260", "Bane:#weakens a foe."},
		{"1601", "16", "Heal", "260", "Spirit:#heals wounds."},
	};
	private static final String[][] GLADIATORS = {{"Brutus", "150"}, {"Spartak", "151"}, {"Krixos", "152"}};
	private static final String[][] SPECIALS = {{"Varro", "156"}};
	/** Equip kinds 0-5 (Melee, Trap, Bow, Bombs, Armour, Magic) as catalogue classes. */
	private static final int[][] EQUIP = {{1, 3}, {6, 6}, {4, 4}, {5, 5}, {7, 7}, {13, 16}};

	private final HttpServer http;
	private final int freeLogins;
	final String textsVersion, scriptsVersion;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Hero> heroes = new LinkedHashMap<String, Hero>();
	final List<Clan> clans = new ArrayList<Clan>();
	final List<String> errorReports = new ArrayList<String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Random random = new Random();
	private int nextId = 1;

	static final class Account {
		String nickname, password, key;
		final String[] heroes = {"", ""};
		int logins;
	}

	static final class Hero {
		String name;
		char gender;
		final int[] stats = {30, 30, 30, 30, 30, 30};
		int gold = 1000, level = 12, respect, fights, wins;
		final List<Item> items = new ArrayList<Item>();
		/** greeting, victory and loser greeting ids, head id, three taunts */
		final String[] custom = {"149", "159", "169", "1", "", "", ""};
		final List<String> friends = new ArrayList<String>(), bans = new ArrayList<String>();
		final List<Mail> inbox = new ArrayList<Mail>();
		/** names of the heroes that challenge this one, oldest first */
		final List<String> challengers = new ArrayList<String>();
		final LinkedList<String[]> messages = new LinkedList<String[]>();
		Clan clan, invitedTo;
		String pendingFoe;
		Fight fight, lastFight;

		/** The item of this id, or the first one of this catalogue type. */
		Item item(Object idOrType) {
			for (Item item : items) {
				if (item.id.equals(idOrType) || item.type == idOrType) return item;
			}
			return null;
		}

		Item worn(int fromClass, int toClass) {
			for (Item item : items) {
				if (item.worn && item.classId() >= fromClass && item.classId() <= toClass) return item;
			}
			return null;
		}
	}

	static final class Item {
		final String id;
		final String[] type;
		boolean worn;

		Item(String id, String[] type) {
			this.id = id;
			this.type = type;
		}

		int classId() {
			return Integer.parseInt(type[1]);
		}

		String name() {
			return type[2];
		}
	}

	static final class Mail {
		String id, from, body;
		boolean read;
	}

	static final class Clan {
		String name, shortName;
		final List<Hero> members = new ArrayList<Hero>();
	}

	private static final class Session {
		String id;
		Account account;
		Hero hero;
	}

	public GameServer(int port, int freeLogins, String textsVersion, String scriptsVersion) throws IOException {
		this.freeLogins = freeLogins;
		this.textsVersion = textsVersion;
		this.scriptsVersion = scriptsVersion;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		GameServer server = new GameServer(Integer.parseInt(option(options, "--port", "18080")),
			Integer.parseInt(option(options, "--free-logins", "-1")), option(options, "--texts-version", "t1"),
			option(options, "--scripts-version", "s1"));
		server.start();
		System.out.println("Stand-in game server on port " + server.port());
	}

	private static String option(Map<String, String> options, String name, String fallback) {
		return options.containsKey(name) ? options.get(name) : fallback;
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String relay = exchange.getRequestHeaders().getFirst("X-relay-url");
		String route = relay == null ? "" : relay.substring(relay.lastIndexOf('/') + 1);
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split(String.valueOf(SEP))) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String answer;
		synchronized (this) {
			answer = answer(route, params);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer.length() == 0 ? 404 : 200, answer.length() == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	/** The whole answer: the header, then the route's fields; "" for an unknown route. */
	String answer(String route, Map<String, String> p) {
		Session session = sessions.get(p.get("id"));
		if (session == null) {
			session = new Session();
			session.id = "s" + nextId++;
			sessions.put(session.id, session);
		}
		if (route.equals("errorreport.pl")) {
			errorReports.add(p.get("msg"));
			System.out.println("error report: " + p);
			return SEP + "1";
		}
		List<String> out = new ArrayList<String>();
		String code = route(route, session, p, out);
		if (code == null) {
			return route.equals("login.pl") ? SEP + "0" : "";
		}
		Hero hero = session.hero;
		boolean plain = hero == null || hero.fight != null;
		List<String> fields = new ArrayList<String>();
		Fight.add(fields, code, session.id, plain || hero.challengers.isEmpty() ? 0 : 1);
		String[] message = !plain && route.length() == 0 ? hero.messages.poll() : null;
		Fight.add(fields, message == null ? "0" : message[0], hero != null && unread(hero) ? 1 : 0);
		if (!plain && !hero.challengers.isEmpty()) {
			Hero challenger = heroes.get(hero.challengers.get(0));
			Fight.add(fields, "Level " + challenger.level + " hero", challenger.custom[0], challenger.name);
		}
		if (message != null) fields.add(message[1]);
		fields.addAll(out);
		StringBuilder answer = new StringBuilder();
		for (String field : fields) {
			answer.append(SEP).append(field);
		}
		return answer.toString();
	}

	/** Answers one route into out and returns its code; null answers a key login with "0" alone. */
	private String route(String route, Session s, Map<String, String> p, List<String> out) {
		Account account = s.account;
		Hero hero = s.hero;
		String name = p.get("name");
		switch (route) {
			case "version.pl":
				Fight.add(out, textsVersion, scriptsVersion, "Welcome to the#stand-in server!");
				return "1";
			case "login.pl":
				account = p.containsKey("key") ? byKey(p.get("key")) : accounts.get(p.get("login"));
				if (account == null && p.containsKey("key")) return null;
				if (account == null || !account.password.equals(p.get("pass")) && !p.containsKey("key")) {
					out.add("Wrong nickname#or password.");
					return "0";
				}
				s.account = account;
				if (freeLogins >= 0 && ++account.logins > freeLogins) {
					Fight.add(out, "Your free logins#are used up.#Pay to play on?", "5");
					return "2";
				}
				Fight.add(out, account.heroes[0], account.heroes[1], p.containsKey("key") ? account.nickname : account.key);
				return "1";
			case "register.pl":
				if (p.get("nickname").length() == 0 || accounts.containsKey(p.get("nickname"))) {
					out.add("That nickname#is taken.#Pick another one.");
					return "0";
				}
				account = new Account();
				account.nickname = p.get("nickname");
				account.password = p.get("reqpass");
				account.key = "k" + nextId++ + Integer.toHexString(random.nextInt());
				accounts.put(account.nickname, account);
				s.account = account;
				Fight.add(out, "", "", account.key);
				return "1";
			case "pay.pl":
				out.add("Payment of " + p.get("amount") + "#is not available.#The game closes.");
				return "3";
			case "pmessages.pl":
				out.addAll(Texts.part(textsVersion, Integer.parseInt(p.get("idx"))));
				return "1";
			case "panimscripts.pl":
				out.addAll(Texts.scripts(scriptsVersion));
				return "1";
			case "charselectchoose.pl":
				s.hero = own(account, p.get("charname"));
				return s.hero == null ? "0" : "1";
			case "charselectcreate.pl":
				return createHero(s, p.get("charname"), p.get("gender"), out);
			case "charselectdelete.pl":
				hero = own(account, p.get("charname"));
				if (hero == null) return "0";
				account.heroes[account.heroes[0].equals(hero.name) ? 0 : 1] = "";
				heroes.remove(hero.name);
				forget(hero);
				return "1";
			default:
				return hero == null ? null : heroRoute(route, hero, p, name, out);
		}
	}

	private String heroRoute(String route, Hero hero, Map<String, String> p, String name, List<String> out) {
		Hero other = name == null ? null : heroes.get(name);
		switch (route) {
			case "":
				if (hero.fight == null || hero.fight.rounds == null) return "1";
				out.add(Integer.toString(hero.fight.roundCount));
				out.addAll(hero.fight.rounds);
				hero.fight.rounds = null;
				return "2";
			case "arenachran.pl":
				List<String[]> foes = new ArrayList<String[]>();
				for (Hero h : heroes.values()) {
					if (h != hero) foes.add(foeRow(hero, h.name));
				}
				for (String[] gladiator : GLADIATORS) {
					foes.add(foeRow(hero, gladiator[0]));
				}
				Collections.shuffle(foes, random);
				for (String[] row : foes.subList(0, Math.min(3, foes.size()))) {
					Fight.add(out, (Object[]) row);
				}
				return "1";
			case "arenachflist.pl":
				return foeMenu(hero, "Friends", hero.friends, out);
			case "arenachtlist.pl":
				return foeMenu(hero, "Gladiators", names(GLADIATORS), out);
			case "arenachslist.pl":
				return foeMenu(hero, "Specials", names(SPECIALS), out);
			case "chalissue.pl":
				String[] glad = gladiator(name);
				int result = other == null && glad == null ? 1 : other == hero ? 3 : other != null && other.fight != null ? 2
					: other != null && other.challengers.contains(hero.name) ? 4 : 0;
				if (result == 0 && glad != null) {
					startFight(hero, name);
				} else if (result == 0) {
					other.challengers.add(hero.name);
				}
				return Integer.toString(result);
			case "chalreceive.pl":
				if (!hero.challengers.remove(name) || other == null) return "0";
				if ("y".equals(p.get("accept"))) {
					hero.pendingFoe = name;
					startFight(other, hero.name);
				}
				return "1";
			case "boarddl.pl":
				if (hero.fight == null) {
					Hero foe = heroes.get(hero.pendingFoe);
					hero.fight = new Fight(hero.pendingFoe, foe == null ? "0" : foe.custom[3]);
				}
				hero.fight.board(hero, out);
				return "1";
			case "pgethead.pl":
				String image = blankHead();
				int pieces = image.split(String.valueOf(SEP), -1).length;
				for (int i = "3".equals(p.get("headflag")) ? 2 : 1; i > 0; i--) {
					Fight.add(out, pieces - 1, image);
				}
				return "1";
			case "submit.pl":
				hero.fight.submit(hero, p);
				return "1";
			case "flee.pl":
				endFight(hero, false);
				return "1";
			case "fightresult.pl":
				Fight fight = hero.fight;
				boolean won = fight.result.equals("1");
				endFight(hero, won);
				Fight.add(out, won ? "1" : "", hero.stats[0], hero.stats[1], hero.stats[2], hero.stats[3], hero.stats[4],
					hero.stats[5], (won ? "U won against#" : "U lost against#") + fight.foeName + ".#Respect: " + hero.respect,
					hero.respect);
				return "1";
			case "incabil.pl":
				String[] keys = {"str", "int", "dex", "tou", "wil", "spd"};
				for (int i = 0; i < 6; i++) {
					hero.stats[i] = Integer.parseInt(p.get(keys[i]));
				}
				return "1";
			case "battlereport.pl":
				return battleReport(hero, Integer.parseInt(p.get("type")), out);
			case "invite.pl":
				out.add("Invitation sent#to " + (p.get("phoneno").length() > 0 ? p.get("phoneno") : p.get("email")));
				return "1";
			case "herostats.pl":
				List<String> stats = new ArrayList<String>();
				String[] labels = {"St: ", "In: ", "Dx: ", "To: ", "Wi: ", "Sp: "};
				stats.add("Level: " + hero.level);
				for (int i = 0; i < 6; i++) {
					stats.add(labels[i] + hero.stats[i]);
				}
				Fight.add(stats, "Gold: " + hero.gold, "Respect: " + hero.respect, "Fights: " + hero.fights + ", won " + hero.wins);
				return nameMenu(hero.name, "", stats, out);
			case "herosksp.pl":
				int classId = Integer.parseInt(p.get("classID"));
				return itemMenu(classId == 1 ? "Weapons" : "Learned", hero, classId == 1 ? 1 : classId, classId == 1 ? 6 : classId, false, out);
			case "heroskspdelete.pl":
			case "equipdo.pl":
				Item item = hero.item(p.containsKey("genericID") ? p.get("genericID") : p.get("genericid"));
				if (item == null) return "0";
				if (route.equals("equipdo.pl")) {
					for (int[] kind : EQUIP) {
						if (item.classId() >= kind[0] && item.classId() <= kind[1] && hero.worn(kind[0], kind[1]) != null) {
							hero.worn(kind[0], kind[1]).worn = false;
						}
					}
					item.worn = true;
				} else {
					hero.items.remove(item);
				}
				return "1";
			case "customget.pl":
				Fight.add(out, hero.custom[0], hero.custom[1], hero.custom[2], "Head " + hero.custom[3], hero.custom[4],
					hero.custom[5], hero.custom[6]);
				return "1";
			case "headlist.pl":
				Fight.add(out, 4, "Pick a head:", "");
				for (int i = 1; i <= 4; i++) {
					Fight.add(out, i, hero.custom[3].equals(Integer.toString(i)) ? "1" : "", "Head " + i, "");
				}
				return "1";
			case "customupload.pl":
				String[] uploaded = {p.get("greeting"), p.get("victory"), p.get("loose"),
					"0".equals(p.get("headid")) ? hero.custom[3] : p.get("headid"), p.get("taunt1"), p.get("taunt2"), p.get("taunt3")};
				System.arraycopy(uploaded, 0, hero.custom, 0, 7);
				return "1";
			case "equiplist.pl":
				int[] kind = EQUIP[Integer.parseInt(p.get("equipid"))];
				if (hero.worn(kind[0], kind[1]) == null && count(hero, kind[0], kind[1]) == 0) {
					out.add(Integer.toString(Texts.NOTHING_OF_KIND));
					return "0";
				}
				return itemMenu("Equip", hero, kind[0], kind[1], false, out);
			case "ilistbuy.pl":
				classId = Integer.parseInt(p.get("classID"));
				Fight.add(out, 0, className(classId), "Gold:" + hero.gold);
				int rows = 0;
				for (int i = 0; i < CATALOGUE.length; i++) {
					if (CATALOGUE[i][1].equals(Integer.toString(classId))) {
						Fight.add(out, CATALOGUE[i][0], "Buy " + CATALOGUE[i][2] + "#for " + CATALOGUE[i][3] + " gold?",
							CATALOGUE[i][2], Texts.ITEM_TEXTS + i);
						rows++;
					}
				}
				out.set(0, Integer.toString(rows));
				return "1";
			case "buyitem.pl":
				String[] type = type(p.get("genericID"));
				int price = Integer.parseInt(type[3]);
				if (Integer.parseInt(type[1]) >= 9 && hero.item(type) != null) {
					out.add("U know this#already.");
					return "0";
				}
				if (type[2].startsWith("*") || hero.gold < price) {
					out.add("Not enough gold!#U have " + hero.gold + ".");
					return "0";
				}
				hero.gold -= price;
				hero.items.add(new Item("i" + nextId++, type));
				out.add("Gold:" + hero.gold);
				return "1";
			case "selllist.pl":
				return itemMenu("Sell", hero, 1, 7, true, out);
			case "sellitem.pl":
				item = hero.item(p.get("genericID"));
				if (item != null) {
					hero.items.remove(item);
					hero.gold += Integer.parseInt(item.type[3]) / 2;
				}
				return itemMenu("Sell", hero, 1, 7, true, out);
			case "wiseman.pl":
				int category = Integer.parseInt(p.get("category"));
				Fight.add(out, 2, Texts.HELP[category], "");
				for (String[] topic : Texts.TOPICS[category]) {
					Fight.add(out, "", topic[1], topic[0], "");
				}
				return "1";
			default:
				return TavernRoutes.answer(this, route, hero, other, p, out);
		}
	}

	private String createHero(Session s, String name, String gender, List<String> out) {
		Account account = s.account;
		int slot = account.heroes[0].length() == 0 ? 0 : account.heroes[1].length() == 0 ? 1 : -1;
		if (slot < 0) {
			out.add(name);
			return "0";
		}
		if (name.length() == 0 || heroes.containsKey(name) || gladiator(name) != null) {
			String free = name.length() == 0 ? "Hero" : name;
			for (int n = 2; heroes.containsKey(free) || gladiator(free) != null; n++) {
				free = (name.length() == 0 ? "Hero" : name) + n;
			}
			out.add(free);
			return "0";
		}
		Hero hero = new Hero();
		hero.name = name;
		hero.gender = gender.length() > 0 ? gender.charAt(0) : 'm';
		Item sword = new Item("i" + nextId++, CATALOGUE[0]);
		sword.worn = true;
		hero.items.add(sword);
		heroes.put(name, hero);
		account.heroes[slot] = name;
		s.hero = hero;
		return "1";
	}

	/** Takes a deleted hero out of the others' challengers, friends, bans, clan and fight start not yet polled. */
	private void forget(Hero deleted) {
		if (deleted.clan != null) leaveClan(deleted);
		for (Hero h : heroes.values()) {
			h.challengers.remove(deleted.name);
			h.friends.remove(deleted.name);
			h.bans.remove(deleted.name);
			if (h.fight == null && h.messages.removeIf(message -> message[1].equals(deleted.name))) h.pendingFoe = null;
		}
	}

	/** The hero leaves its clan; a clan left empty is gone. */
	void leaveClan(Hero hero) {
		Clan clan = hero.clan;
		clan.members.remove(hero);
		hero.clan = null;
		if (clan.members.isEmpty()) clans.remove(clan);
	}

	/** The fight with foe starts for hero: at its next poll (message flag 1) and at boarddl.pl. */
	private void startFight(Hero hero, String foe) {
		hero.pendingFoe = foe;
		hero.messages.add(new String[] {"1", foe});
	}

	private void endFight(Hero hero, boolean won) {
		hero.fights++;
		if (won) {
			hero.wins++;
			hero.respect += 10;
		}
		hero.lastFight = hero.fight;
		hero.fight = null;
	}

	private String battleReport(Hero hero, int type, List<String> out) {
		Fight fight = hero.lastFight;
		List<String> rows = new ArrayList<String>();
		if (fight != null && type == 0) {
			Fight.add(rows, "Foe: " + fight.foeName, "Turns: " + fight.turns, "Dealt: " + fight.dealt, "Taken: " + fight.taken);
		} else if (fight != null) {
			for (Map.Entry<String, Integer> use : fight.used.entrySet()) {
				String[] used = type(use.getKey());
				int classId = used == null ? (use.getKey().equals("Melee") ? 1 : 0) : Integer.parseInt(used[1]);
				if (type == 1 && classId >= 1 && classId <= 6 || type == 2 && classId >= 9 && classId <= 12 || type == 3 && classId >= 13) {
					rows.add(use.getKey() + " x" + use.getValue());
				}
			}
		}
		return nameMenu(new String[] {"Fight", "Weapons", "Skills", "Spells"}[type], "", rows, out);
	}

	/** A menu answer: count, title, subtitle, then rows of 4 fields. */
	static String nameMenu(String title, String subtitle, List<String> labels, List<String> out) {
		Fight.add(out, labels.size(), title, subtitle);
		for (String label : labels) {
			Fight.add(out, "", "", label, "");
		}
		return "1";
	}

	private String itemMenu(String title, Hero hero, int fromClass, int toClass, boolean selling, List<String> out) {
		Fight.add(out, count(hero, fromClass, toClass), title, selling ? "Gold:" + hero.gold : "");
		for (Item item : hero.items) {
			if (item.classId() >= fromClass && item.classId() <= toClass) {
				Fight.add(out, item.id, selling ? "Sell " + item.name() + "#for " + Integer.parseInt(item.type[3]) / 2 + " gold?"
					: item.worn ? "1" : "", item.name(), selling ? Integer.toString(Texts.ITEM_TEXTS + index(item.type)) : item.type[4]);
			}
		}
		return "1";
	}

	private static int count(Hero hero, int fromClass, int toClass) {
		int n = 0;
		for (Item item : hero.items) {
			if (item.classId() >= fromClass && item.classId() <= toClass) n++;
		}
		return n;
	}

	private String foeMenu(Hero hero, String title, List<String> names, List<String> out) {
		Fight.add(out, names.size(), title, "");
		for (String name : names) {
			Fight.add(out, (Object[]) foeRow(hero, name));
		}
		return "1";
	}

	/** A foe row: text, greeting id, name, type (2 in a fight, 3 challenged already, 4 hero, 5 gladiator). */
	private String[] foeRow(Hero hero, String name) {
		Hero other = heroes.get(name);
		String[] glad = gladiator(name);
		if (other == null) {
			return new String[] {glad == null ? "Unknown" : "Gladiator", glad == null ? "149" : glad[1], name, glad == null ? "1" : "5"};
		}
		String type = other.fight != null ? "2" : other.challengers.contains(hero.name) ? "3" : "4";
		return new String[] {"Level " + other.level + ", respect " + other.respect, other.custom[0], name, type};
	}

	static String[] gladiator(String name) {
		for (String[][] list : new String[][][] {GLADIATORS, SPECIALS}) {
			for (String[] gladiator : list) {
				if (gladiator[0].equals(name)) return gladiator;
			}
		}
		return null;
	}

	private static List<String> names(String[][] list) {
		List<String> names = new ArrayList<String>();
		for (String[] row : list) {
			names.add(row[0]);
		}
		return names;
	}

	private static String[] type(String id) {
		int i = index(id);
		return i < 0 ? null : CATALOGUE[i];
	}

	private static int index(Object idOrType) {
		for (int i = 0; i < CATALOGUE.length; i++) {
			if (CATALOGUE[i] == idOrType || CATALOGUE[i][0].equals(idOrType)) return i;
		}
		return -1;
	}

	private static String className(int classId) {
		String[] names = {"", "Swords", "Hammers", "Axes", "Bows", "Bombs", "Traps", "Armour", "", "Close combat",
			"Ranged attack", "Defence", "Move", "Spectral", "Guardian", "Bane", "Spirit"};
		return names[classId];
	}

	private Account byKey(String key) {
		for (Account account : accounts.values()) {
			if (account.key.equals(key)) return account;
		}
		return null;
	}

	private Hero own(Account account, String name) {
		return account != null && (account.heroes[0].equals(name) || account.heroes[1].equals(name)) ? heroes.get(name) : null;
	}

	static boolean unread(Hero hero) {
		for (Mail mail : hero.inbox) {
			if (!mail.read) return true;
		}
		return false;
	}

	int newId() {
		return nextId++;
	}

	/** A blank 13x13 head as the PNG's bytes, one char each. */
	private static String blankHead() {
		try {
			BufferedImage image = new BufferedImage(13, 13, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 13; x++) {
				for (int y = 0; y < 13; y++) {
					image.setRGB(x, y, 0xE0B080);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new String(png.toByteArray(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
