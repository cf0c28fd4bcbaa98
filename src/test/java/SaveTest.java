import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 17: progress kept by SettingsStore in the record store. The methods run in name order: the
 * fresh install (no record yet) comes first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(false);
	}

	/** No record yet: title -> start loads the defaults and stores them as the 41-byte record 1. */
	@Test
	public void a_freshInstall_loadsDefaults() throws Exception {
		String store = (String) Emu.get("SettingsStore", "storeName");
		assertTrue(records(store) == null || records(store).getNumRecords() == 0);
		titleToMap();
		assertEquals(100, Emu.num("Player2", "maxEnergy"));
		assertEquals(1, Emu.num("Player2", "currentControlMode"));
		assertEquals(Boolean.FALSE, Emu.get("Player2", "needsRefresh"));
		assertArrayEquals(new boolean[] { true, false, false, false, false, false }, (boolean[]) Emu.get("GameCanvas", "unlocked"));
		assertArrayEquals(new boolean[7], (boolean[]) Emu.get("Input", "flags"));
		assertArrayEquals(new boolean[16], (boolean[]) Emu.get("Achievement", "stageFlags"));
		RecordStore rs = records(store);
		assertEquals(1, rs.getNumRecords());
		assertEquals(41, rs.getRecord(1).length);
		rs.closeRecordStore();
	}

	/** Saved by a map visit, restored by title -> start after the MIDlet is started anew. */
	@Test
	public void b_progressSurvivesARestart() throws Exception {
		Emu.toMap();

		// progress as two stage clears and two purchases leave it
		boolean[] achievements = (boolean[]) Emu.get("Achievement", "stageFlags");
		achievements[4] = achievements[7] = achievements[11] = true;
		boolean[] shop = (boolean[]) Emu.get("Input", "flags");
		shop[2] = shop[3] = true;
		boolean[] stages = (boolean[]) Emu.get("GameCanvas", "unlocked");
		stages[1] = stages[2] = true;
		Emu.set("Player2", "needsRefresh", true);
		Emu.set("Player2", "maxEnergy", 150);
		Emu.set("Player2", "currentControlMode", 3);

		// a map visit saves: achievements (right soft) and back (right soft)
		Emu.keyTo(Emu.SOFT_RIGHT, 12);
		Emu.keyTo(Emu.SOFT_RIGHT, 10);

		restart();
		assertEquals("a new run starts from the defaults", 100, Emu.num("Player2", "maxEnergy"));
		titleToMap();

		boolean[] expected = new boolean[16];
		expected[4] = expected[7] = expected[11] = true;
		assertArrayEquals(expected, (boolean[]) Emu.get("Achievement", "stageFlags"));
		assertArrayEquals(new boolean[] { false, false, true, true, false, false, false }, (boolean[]) Emu.get("Input", "flags"));
		assertArrayEquals(new boolean[] { true, true, true, false, false, false }, (boolean[]) Emu.get("GameCanvas", "unlocked"));
		assertEquals(Boolean.TRUE, Emu.get("Player2", "needsRefresh"));
		assertEquals(150, Emu.num("Player2", "maxEnergy"));
		assertEquals(3, Emu.num("Player2", "currentControlMode"));
		// the owned items take effect again (Input.refresh after the load)
		assertEquals(5, Emu.num("Player2", "maxEnergyCells"));
		assertEquals(3, Emu.num("Player2", "blending"));
	}

	private static void titleToMap() throws Exception {
		assertEquals(0, Emu.state());
		Emu.key(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> Emu.state() == 10 || Emu.state() == 16, 10000));
	}

	/**
	 * Ends the running MIDlet (its frame loop stops and it calls notifyDestroyed, as on exit) and
	 * starts MainMIDlet again in the same emulator: a new class loader, so all static state is
	 * fresh; the record stores stay. Then answers the sound prompt (no).
	 */
	private static void restart() throws Exception {
		Object old = MIDletBridge.getCurrentMIDlet();
		Emu.set("GameCanvas", "exitRequested", true);
		assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000));
		Emu.relaunch();
		assertNotSame(old.getClass().getClassLoader(), Emu.loader());
	}

	private static RecordStore records(String name) {
		try {
			return RecordStore.openRecordStore(name, false);
		} catch (Exception e) {
			return null;
		}
	}
}
