package gameserver;

import static org.junit.Assert.assertEquals;

import com.ralneLia.eoe_town.EoETown;

import org.junit.Test;

/** A later start logs in by the key kept in RMS and downloads the texts again when their version changed. */
public class NextStartTest extends GameTest {
	@Test
	public void storedKeyLogsInAndChangedTextsReload() throws Exception {
		startServer(-1, "t2");
		otherPlayer("Ajm", "Zed");
		launch(server.port());
		EoETown.writeRecord("watkey", server.accounts.get("Ajm").key);
		EoETown.writeRecord("watgreet", "t1");
		EoETown.writeRecord("watscript", "s1");
		waitScreen(14);
		assertEquals("Zed", canvas.loginNames[0]);
		assertEquals("Ajm", canvas.nickname);
		assertEquals("t2", EoETown.readRecord("watgreet", 1));
		assertEquals("Victory!#U won the fight.", EoETown.readRecord("watgreet", 43));
		EoETown.deleteStore("watkey");
		assertEquals("", EoETown.readRecord("watkey", -1));
	}
}
