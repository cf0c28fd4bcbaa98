import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6 (story prologue), 7 (stage select map), 13 (achievements screen), 14 (achievement
 * popup), and settings opened from the pause menu (job 5), on one emulator with a
 * fresh save. The tests run in name order, as a player goes: title, story, map, achievements,
 * stage, pause. Stages are counted from 0, as GameCanvas.stageIndex counts them (jobs.md's
 * "stage 2" is index 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(false);
	}

	private static int stageIndex() {
		return Emu.num("GameCanvas", "stageIndex");
	}

	private static boolean[] unlocked() {
		return (boolean[]) Emu.get("GameCanvas", "unlocked");
	}

	private static Vector<?> popups() {
		return (Vector<?>) Emu.get("GameCanvas", "achievementPopups");
	}

	/** Record 1 of the settings store, as the game last wrote it. */
	private static byte[] settingsRecord() throws Exception {
		RecordStore s = RecordStore.openRecordStore((String) Emu.get("SettingsStore", "storeName"), false);
		try {
			return s.getRecord(1);
		} finally {
			s.closeRecordStore();
		}
	}

	@Test
	public void a_storyOnFirstMapVisitRunsUntilAHeldKeySkipsToTheMap() throws Exception {
		assertFalse(unlocked()[1]);
		Emu.key(Emu.FIRE); // title "start"
		assertTrue(Emu.waitFor(() -> Emu.state() == 16, 10000));
		Object canvas = Emu.canvas();
		// the pages come one after another by themselves
		assertTrue(Emu.waitFor(() -> Emu.num(canvas, "storyIndex") >= 2, 5000));
		assertEquals(16, Emu.state());
		Emu.key(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> Emu.state() == 10, 3000));
		Thread.sleep(300);
		// the skipping key did not also enter the stage under the cursor (nor open its
		// activation prompt)
		assertEquals(10, Emu.state());
		assertNull(Emu.get(canvas, "loadScreen"));
		assertEquals(0, stageIndex());
		// the visit saved
		assertEquals(41, settingsRecord().length);
	}

	@Test
	public void b_mapMovesOverUnlockedStagesOnly() throws Exception {
		assertEquals(0, stageIndex());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.UP);
		assertEquals("stages 1 and 5 are locked", 0, stageIndex());
		// stage 0 cleared, as a save would have it
		unlocked()[1] = true;
		int[] moves = { Emu.DOWN, 1, Emu.DOWN, 1, Emu.UP, 0, Emu.UP, 0 };
		for (int i = 0; i < moves.length; i += 2) {
			Emu.key(moves[i]);
			assertEquals(moves[i + 1], stageIndex());
		}
		assertEquals(10, Emu.state());
	}

	@Test
	public void c_achievementsScreenScrollsSixteenEntriesAndGoesBackToMap() throws Exception {
		Object canvas = Emu.canvas();
		Emu.keyTo(Emu.SOFT_RIGHT, 12);
		for (int i = 0; i < 16; i++)
			Emu.key(Emu.DOWN);
		assertEquals(15, Emu.num("GameCanvas", "selectedItem"));
		assertEquals("the last four rows shown", 12, Emu.num("GameCanvas", "achievementScroll"));
		for (int i = 0; i < 16; i++)
			Emu.key(Emu.UP);
		assertEquals(0, Emu.num("GameCanvas", "selectedItem"));
		assertEquals(0, Emu.num("GameCanvas", "achievementScroll"));
		// the description marquee runs
		int tick = Emu.num(canvas, "scrollTick");
		assertTrue(Emu.waitFor(() -> Emu.num(canvas, "scrollTick") > tick, 2000));
		// as on a later start whose save has stage 1 open: no story on the way back
		assertTrue(unlocked()[1]);
		Emu.set(canvas, "interrupted", false);
		Emu.keyTo(Emu.SOFT_RIGHT, 10);
		Thread.sleep(300);
		assertEquals("no story once stage 1 is open", 10, Emu.state());
	}

	@Test
	public void d_popupScrollsOnceAndTheNextMapVisitSavesTheAchievement() throws Exception {
		// a second start: the loaded save says the game ran before
		Emu.set("Achievement", "soundOn", false);
		assertTrue(Emu.waitFor(() -> popups().size() == 1, 3000));
		Object popup = popups().get(0);
		String[][] table = (String[][]) Emu.get("Achievement", "achievementTable");
		assertEquals(table[13][0], Emu.get(popup, "placeName"));
		int x = Emu.num(popup, "scrollX");
		assertTrue(Emu.waitFor(() -> Emu.num(popup, "scrollX") < x - 10, 2000));
		assertEquals("granted once", 1, popups().size());
		assertTrue(((boolean[]) Emu.get("Achievement", "stageFlags"))[13]);
		assertEquals(0, settingsRecord()[13]);

		Emu.keyTo(Emu.SOFT_RIGHT, 12);
		assertTrue("leaving the scene drops the popup", Emu.waitFor(() -> popups().isEmpty(), 2000));
		Emu.keyTo(Emu.SOFT_RIGHT, 10);
		assertEquals(1, settingsRecord()[13]);
		Thread.sleep(500);
		assertTrue("no second popup", popups().isEmpty());
	}

	@Test
	public void f_enteringAnUnlockedStageStartsItsBattle() throws Exception {
		// an activated game, so the activation prompt stays away (the game reads the store, which
		// creates it, before it ever writes the activation)
		Emu.call("SaveFile", "readSaveData");
		Emu.call("SaveFile", "writeSaveData", (Object) new byte[] { 1 });
		unlocked()[2] = true;
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		assertEquals(2, stageIndex());
		Emu.keyTo(Emu.SOFT_LEFT, 1);
		assertEquals(2, stageIndex());
		assertEquals("stages 2 and 3 share level 1", 1, Emu.num("Level", "levelIndex"));
	}

	@Test
	public void g_settingsOpenedFromPauseGoBackToPause() throws Exception {
		// (help's way back to the pause menu is in PauseShopTest)
		Emu.keyTo(Emu.SOFT_LEFT, 11);
		for (int i = 0; i < 4; i++)
			Emu.key(Emu.DOWN);
		Emu.keyTo(Emu.FIRE, 2);
		Emu.keyTo(Emu.SOFT_RIGHT, 11);
	}
}
