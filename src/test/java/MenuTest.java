import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 (title menu), 4 (help), 5 (settings), 19 (music) and 3 (exit), on one emulator that
 * started with sound on and never visits the map. The tests run in name order; each starts and
 * ends on the title, and the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static final int PLAYER_STARTED = 400;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(true);
	}

	private static int menuPhase() {
		return Emu.num(Emu.canvas(), "menuPhase");
	}

	/** Moves the title's choice to the given option, down at most a full turn. */
	private static void choose(int option) throws Exception {
		for (int i = 0; i < 4 && menuPhase() != option; i++)
			Emu.key(Emu.DOWN);
		assertEquals(option, menuPhase());
	}

	private static int musicState() {
		return ((Player) Emu.get(Emu.get("GameCanvas", "music"), "player")).getState();
	}

	@Test
	public void a_titleMenuCyclesFourOptionsAndOpensHelpAndSettings() throws Exception {
		assertEquals(0, menuPhase());
		int[] down = { 1, 2, 3, 0 };
		for (int expected : down) {
			Emu.key(Emu.DOWN);
			assertEquals(expected, menuPhase());
		}
		Emu.key(Emu.UP);
		assertEquals(3, menuPhase());
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		assertEquals(1, menuPhase());
		Emu.keyTo(Emu.FIRE, 3); // help
		Emu.keyTo(Emu.SOFT_RIGHT, 0);
		Emu.key(Emu.DOWN);
		Emu.digit(5); // '5' chooses too: settings
		Emu.awaitState(2, 5000);
		Emu.keyTo(Emu.SOFT_RIGHT, 0);
		assertEquals("the title keeps the choice", 2, menuPhase());
	}

	@Test
	public void b_helpScrollsWhileTextReachesStripAndStopsAtBothEndsThenBackToTitle() throws Exception {
		choose(1);
		Emu.keyTo(Emu.FIRE, 3);
		// The 14 help lines, a glyph width plus 1 px apart, may fit above the placeholder button
		// strip, leaving nothing to scroll. Taller art for the strip puts its top 50 px above the
		// text's bottom, so the text reaches it and scrolls.
		int text = 14 * (((Font) Emu.get("GameUtil", "defaultFont")).stringWidth("\u54c8") + 1);
		int stripTop = 5 + text - 50;
		((Object[]) Emu.get("GameCanvas", "uiImages"))[1] = Image.createImage(60, 320 - stripTop);
		Emu.down(Emu.DOWN);
		Thread.sleep(1500);
		Emu.up(Emu.DOWN);
		Thread.sleep(200);
		int helpY = Emu.num("GameCanvas", "helpY");
		// it scrolled in 5 px steps until the text's bottom was above the strip, and no further
		assertTrue("text bottom " + (helpY + text) + " above strip " + stripTop, helpY + text < stripTop);
		assertTrue(helpY + 5 + text >= stripTop);
		Emu.down(Emu.UP);
		Thread.sleep(1500);
		Emu.up(Emu.UP);
		Thread.sleep(200);
		assertEquals(5, Emu.num("GameCanvas", "helpY"));
		Emu.keyTo(Emu.SOFT_RIGHT, 0);
	}

	@Test
	public void c_settingsToggleSoundAndApplyStopsAndStartsMusic() throws Exception {
		choose(2);
		Emu.keyTo(Emu.FIRE, 2);
		assertEquals(PLAYER_STARTED, musicState());

		Emu.key(Emu.RIGHT);
		assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "soundOn"));
		assertEquals("the toggle alone does not stop the music", PLAYER_STARTED, musicState());
		Emu.key(Emu.FIRE);
		assertNull(Emu.get("GameCanvas", "music"));
		assertFalse((Boolean) Emu.get("MidiPlayer", "musicEnabled"));

		Emu.key(Emu.LEFT);
		assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "soundOn"));
		assertNull(Emu.get("GameCanvas", "music"));
		Emu.key(Emu.SOFT_LEFT);
		assertNotNull(Emu.get("GameCanvas", "music"));
		assertTrue((Boolean) Emu.get("MidiPlayer", "musicEnabled"));
		assertEquals(PLAYER_STARTED, musicState());

		Emu.keyTo(Emu.SOFT_RIGHT, 0);
		assertEquals(PLAYER_STARTED, musicState());
	}

	@Test
	public void d_musicStopsWhileCanvasHiddenAndResumesWhenShown() throws Exception {
		Display display = Display.getDisplay((MIDlet) Emu.get("MainMIDlet", "instance"));
		assertEquals(PLAYER_STARTED, musicState());
		display.setCurrent(new Form("other"));
		try {
			assertTrue(Emu.waitFor(() -> musicState() != PLAYER_STARTED, 3000));
		} finally {
			display.setCurrent((Displayable) Emu.canvas());
		}
		assertTrue(Emu.waitFor(() -> musicState() == PLAYER_STARTED, 3000));
		assertEquals(0, Emu.state());
	}

	@Test
	public void z_exitSavesSettingsAndDestroysMidlet() throws Exception {
		Object midlet = Emu.get("MainMIDlet", "instance");
		String store = (String) Emu.get("SettingsStore", "storeName");
		// an install that has been to the map before has the store; on a fresh one writeRecord
		// finds none and saves nothing, as its comment says (first-commit behaviour, kept)
		RecordStore.openRecordStore(store, true).closeRecordStore();
		choose(3);
		Emu.key(Emu.FIRE);
		assertTrue("MIDlet destroyed", Emu.waitFor(() -> Boolean.TRUE.equals(Emu.get(midlet, "destroyed")), 5000));
		RecordStore s = RecordStore.openRecordStore(store, false);
		byte[] record = s.getRecord(1);
		s.closeRecordStore();
		assertEquals(41, record.length);
		// after the 16 achievement flags: Achievement.soundOn, which exit clears ("played before")
		assertEquals(0, record[16]);
	}
}
