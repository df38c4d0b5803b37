package gameserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One hero's fight on the stand-in server: a 6x4 board, a foe that stands or strikes back when the
 * hero is next to it, and the rounds that a submitted turn gives, in the fields that GameCanvas
 * replays.
 */
final class Fight {
	static final int HEALTH = 100, FOE_HEALTH = 40;
	final String foeName;
	final String foeLook;
	final int[][] obstacles = {{8, 1}, {21, 2}};
	int heroCell = 12, foeCell = 17;
	int heroHp = HEALTH, foeHp = FOE_HEALTH;
	int dealt, taken, turns;
	String result = "";
	/** The rounds of the last submitted turn, until a poll hands them out. */
	List<String> rounds;
	int roundCount;
	final Map<String, Integer> used = new LinkedHashMap<String, Integer>();

	Fight(String foeName, String foeLook) {
		this.foeName = foeName;
		this.foeLook = foeLook;
	}

	/** boarddl.pl: health, foe, cells and layouts, obstacles, then the seven action slots. */
	void board(GameServer.Hero hero, List<String> out) {
		add(out, HEALTH, foeName, heroCell, Texts.STAND, foeLook, foeCell, -Texts.STAND, obstacles.length);
		for (int[] obstacle : obstacles) {
			add(out, obstacle[0], obstacle[1]);
		}
		List<List<String[]>> slots = new ArrayList<List<String[]>>();
		for (int i = 0; i < 7; i++) {
			slots.add(new ArrayList<String[]>());
		}
		slots.get(0).add(new String[] {"walk", "Walk", "10", "1"});
		GameServer.Item melee = hero.worn(1, 3);
		slots.get(1).add(new String[] {"melee", melee == null ? "Fists" : melee.name(), "15", "2"});
		slots.get(4).add(new String[] {"defend", "Defend", "10", "0"});
		for (GameServer.Item item : hero.items) {
			int classId = item.classId();
			int slot = classId == 4 ? 2 : classId == 5 ? 3 : classId == 6 ? 4 : classId >= 13 ? 6 : classId >= 9 ? 5 : -1;
			if (slot > 0) {
				slots.get(slot).add(new String[] {item.id, item.name(), slot == 5 ? "10" : "20", slot == 4 || slot == 5 ? "0" : "2"});
			}
		}
		for (List<String[]> choices : slots) {
			out.add(Integer.toString(choices.size()));
			for (String[] choice : choices) {
				add(out, (Object[]) choice);
			}
		}
	}

	/** submit.pl: plays the hero's moves (t1, a1, e1, ...) and then the foe's answer. */
	void submit(GameServer.Hero hero, Map<String, String> moves) {
		rounds = new ArrayList<String>();
		roundCount = 0;
		turns++;
		boolean defending = false;
		for (int i = 1; moves.containsKey("a" + i) && result.length() == 0; i++) {
			String action = moves.get("a" + i);
			String extra = moves.containsKey("e" + i) ? moves.get("e" + i) : "";
			GameServer.Item item = hero.item(action);
			if (action.equals("walk")) {
				String[] cells = extra.split("_");
				for (int k = 1; k < cells.length; k++) {
					int cell = Integer.parseInt(cells[k]);
					if (!nextTo(heroCell, cell, false) || cell == foeCell || blocked(cell)) break;
					heroCell = cell;
				}
				round("1", 0, "", "Walk", "0", Texts.WALK, "", "", "");
			} else if (action.equals("defend") || item != null && item.classId() >= 6 && item.classId() <= 12) {
				defending |= action.equals("defend");
				count(item == null ? "Defend" : item.name());
				round("1", 0, "", item == null ? "Defend" : item.name(), "0", Texts.STAND, "", "", "");
			} else {
				boolean melee = action.equals("melee");
				int target = extra.length() > 0 ? Integer.parseInt(extra) : -1;
				boolean hit = target == foeCell && (!melee || nextTo(heroCell, foeCell, true));
				int damage = hit ? (melee ? 10 + hero.stats[0] / 3 : 12 + hero.stats[2] / 10) : 0;
				String name = melee ? "Strike" : item.name();
				count(melee ? "Melee" : name);
				foeHp -= damage;
				dealt += damage;
				if (foeHp <= 0) result = "1";
				String frame = melee ? "" : item.classId() == 4 ? "0" : "1";
				round("1", damage, Integer.toString(hit ? (melee || item.classId() == 4 ? Texts.HIT : Texts.BOMB_HIT) : Texts.MISSED),
					name, "0", Texts.STRIKE, hit ? Integer.toString(Texts.HIT_BACK) : "", frame, melee ? "" : Integer.toString(target));
			}
		}
		if (result.length() > 0) {
			return;
		}
		if (nextTo(heroCell, foeCell, true)) {
			int damage = defending ? 4 : 8;
			heroHp -= damage;
			taken += damage;
			if (heroHp <= 0) result = "0";
			round("0", damage, Integer.toString(Texts.HERO_HIT), foeName + " strikes", "1", -Texts.STRIKE,
				Integer.toString(Texts.HIT_BACK), "", "");
		} else {
			round("1", 0, "", foeName + " waits", "1", -Texts.STAND, "", "", "");
		}
	}

	private void round(String damageKind, int points, String status, String text, String actor, int action,
			String reaction, String frame, String target) {
		add(rounds, heroCell, Texts.STAND, foeCell, -Texts.STAND, result, damageKind, points, status, text, actor, action,
			reaction, frame, target);
		roundCount++;
	}

	private void count(String name) {
		used.put(name, used.containsKey(name) ? used.get(name) + 1 : 1);
	}

	private boolean blocked(int cell) {
		for (int[] obstacle : obstacles) {
			if (obstacle[0] == cell) return true;
		}
		return false;
	}

	/** Whether two cells of the 6x4 board touch: side by side, or also corner to corner. */
	static boolean nextTo(int a, int b, boolean diagonal) {
		int rows = Math.abs(a / 6 - b / 6), cols = Math.abs(a % 6 - b % 6);
		return b >= 0 && b < 24 && (diagonal ? Math.max(rows, cols) == 1 : rows + cols == 1);
	}

	static void add(List<String> out, Object... values) {
		for (Object value : values) {
			out.add(String.valueOf(value));
		}
	}
}
