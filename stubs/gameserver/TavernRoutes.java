package gameserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gameserver.GameServer.Clan;
import gameserver.GameServer.Hero;
import gameserver.GameServer.Mail;

/**
 * The stand-in server's tavern routes: mail, friends and bans, clans and rankings. A hero with no
 * clan becomes chief of a new clan when it opens My clan while no clan exists.
 */
final class TavernRoutes {
	private static final String[] RANKINGS = {"Respect", "Level", "Clan", "Contest", "Hotshot", "Friends"};

	private TavernRoutes() {
	}

	static String answer(GameServer server, String route, Hero hero, Hero other, Map<String, String> p, List<String> out) {
		String name = p.get("name");
		boolean known = other != null || GameServer.gladiator(name) != null;
		switch (route) {
			case "inbox.pl":
				if (hero.inbox.isEmpty()) return "0";
				out.add(Integer.toString(hero.inbox.size()));
				for (Mail mail : hero.inbox) {
					Fight.add(out, mail.from, mail.read ? "1" : "0", mail.id);
				}
				return "1";
			case "readmail.pl":
				Mail mail = mail(hero, p.get("mailid"));
				if (mail == null) return "0";
				mail.read = true;
				Fight.add(out, "Mail from " + mail.from, mail.body);
				return "1";
			case "mailflist.pl":
				List<String> names = new ArrayList<String>(hero.friends);
				for (String h : server.heroes.keySet()) {
					if (!names.contains(h) && !h.equals(hero.name)) names.add(h);
				}
				out.add(Integer.toString(names.size()));
				out.addAll(names);
				return "1";
			case "sendmail.pl":
				Hero to = server.heroes.get(p.get("receivername"));
				if (to == null) return "0";
				mail = new Mail();
				mail.id = "m" + server.newId();
				mail.from = hero.name;
				mail.body = p.get("mailbody");
				to.inbox.add(mail);
				return "1";
			case "deletemail.pl":
				return hero.inbox.remove(mail(hero, p.get("mailid"))) ? "1" : "0";
			case "friendadd.pl":
			case "banlistadd.pl":
				List<String> list = route.equals("friendadd.pl") ? hero.friends : hero.bans;
				if (!known || other == hero) {
					out.add(Integer.toString(other == hero ? 100 : Texts.NO_SUCH_HERO));
					return "0";
				}
				if (!list.contains(name)) list.add(name);
				return "1";
			case "friendlist.pl":
				return GameServer.nameMenu("Friends", "", hero.friends, out);
			case "banlist.pl":
				return GameServer.nameMenu("Banned", "", hero.bans, out);
			case "friendremoved.pl":
				return hero.friends.remove(name) ? "1" : "0";
			case "banlistremove.pl":
				return hero.bans.remove(name) ? "1" : "0";
			case "getranklist.pl":
				return ranking(server, hero, Integer.parseInt(p.get("ranklistid")), out);
			default:
				return clan(server, route, hero, p, out);
		}
	}

	private static String clan(GameServer server, String route, Hero hero, Map<String, String> p, List<String> out) {
		Clan clan = hero.clan;
		switch (route) {
			case "myclan.pl":
				if (clan == null && hero.invitedTo == null && server.clans.isEmpty()) {
					clan = new Clan();
					clan.name = hero.name + "'s clan";
					clan.shortName = hero.name.substring(0, Math.min(3, hero.name.length())).toUpperCase();
					clan.members.add(hero);
					server.clans.add(clan);
					hero.clan = clan;
				}
				if (clan == null && hero.invitedTo != null) {
					Fight.add(out, 2, hero.invitedTo.name, "", "Clan " + hero.invitedTo.name + "#invites U.#Left: join#Right: refuse");
				} else {
					state(hero, out);
				}
				return "1";
			case "clanjoin.pl":
				if (hero.invitedTo != null && clan == null && server.clans.contains(hero.invitedTo)) {
					hero.clan = hero.invitedTo;
					hero.clan.members.add(hero);
				}
				hero.invitedTo = null;
				state(hero, out);
				return "1";
			case "clanreject.pl":
				hero.invitedTo = null;
				return "1";
			case "clanleave.pl":
				if (clan == null) return "0";
				server.leaveClan(hero);
				return "1";
			case "clanstats.pl":
			case "clanhierarchy.pl":
				if (clan == null) return "0";
				List<String> rows = new ArrayList<String>();
				if (route.equals("clanstats.pl")) {
					int respect = 0;
					for (Hero member : clan.members) {
						respect += member.respect;
					}
					Fight.add(rows, "Short name: " + clan.shortName, "Members: " + clan.members.size(), "Respect: " + respect);
				} else {
					for (Hero member : clan.members) {
						rows.add((member == clan.members.get(0) ? "Chief: " : "") + member.name);
					}
				}
				return GameServer.nameMenu(clan.name, "", rows, out);
			case "claninvite.pl":
				Hero invited = server.heroes.get(p.get("heroname"));
				if (clan != null && invited != null && invited.clan == null) invited.invitedTo = clan;
				out.add(Integer.toString(invited == null ? Texts.NO_SUCH_HERO : invited.clan != null ? Texts.IN_A_CLAN : Texts.INVITED));
				return "1";
			case "clanlist.pl":
				rows = new ArrayList<String>();
				for (Hero member : clan.members.subList(1, clan.members.size())) {
					rows.add(member.name);
				}
				return GameServer.nameMenu("Kick hero:", "", rows, out);
			case "clankick.pl":
				int index = Integer.parseInt(p.get("heroidx")) + 1;
				if (clan == null || clan.members.get(0) != hero || index >= clan.members.size()) return "0";
				clan.members.remove(index).clan = null;
				return "1";
			case "clanedit.pl":
				Fight.add(out, "Edit clan:", clan.name, clan.shortName);
				return "1";
			case "clancreate.pl":
				String clanName = p.get("clanname");
				for (Clan taken : server.clans) {
					if (taken != clan && taken.name.equals(clanName)) {
						out.add("That clan name#is taken.");
						return "2";
					}
				}
				clan.name = clanName;
				clan.shortName = p.get("clanshortname");
				out.add("Clan saved:#" + clan.name + " (" + clan.shortName + ")");
				return "1";
			default:
				return null;
		}
	}

	/** state, clan name, third item's label, help text: 1 no clan, 3 member, 4 chief. */
	private static void state(Hero hero, List<String> out) {
		Clan clan = hero.clan;
		if (clan == null) {
			Fight.add(out, 1, "", "", "U are in no clan.#A chief can#invite U.");
		} else if (clan.members.get(0) == hero) {
			Fight.add(out, 4, clan.name, "Chief's area", "");
		} else {
			Fight.add(out, 3, clan.name, "Leave clan", "Leave " + clan.name + "?#Left: yes#Right: no");
		}
	}

	private static Mail mail(Hero hero, String id) {
		for (Mail mail : hero.inbox) {
			if (mail.id.equals(id)) return mail;
		}
		return null;
	}

	/** Respect, Level, Clan (members of the hero's clan), Contest (wins), Hotshot (fights), Friends (by respect). */
	private static String ranking(GameServer server, Hero hero, int id, List<String> out) {
		List<Hero> list = new ArrayList<Hero>(server.heroes.values());
		if (id == 5 || id == 2) {
			list.clear();
			list.add(hero);
			for (Hero h : server.heroes.values()) {
				if (h != hero && (id == 5 ? hero.friends.contains(h.name) : hero.clan != null && h.clan == hero.clan)) list.add(h);
			}
		}
		final Map<Hero, Integer> values = new HashMap<Hero, Integer>();
		for (Hero h : list) {
			values.put(h, id == 1 ? h.level : id == 3 ? h.wins : id == 4 ? h.fights : h.respect);
		}
		Collections.sort(list, new Comparator<Hero>() {
			public int compare(Hero a, Hero b) {
				return values.get(b) - values.get(a);
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			rows.add((i + 1) + ". " + list.get(i).name + " " + values.get(list.get(i)));
		}
		return GameServer.nameMenu(RANKINGS[id], "", rows, out);
	}
}
