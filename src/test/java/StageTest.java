import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: clearing a stage, on a fresh game (its own JVM, nothing saved). */
public class StageTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(false);
	}

	/** Clearing stage 0's last area shows the clear, opens stage 1, grants the rewards and returns to the map. */
	@Test
	public void clearingStageZeroUnlocksNextStageAndGrantsRewards() throws Exception {
		Emu.titleToBattle();
		assertEquals(0, Emu.num("GameCanvas", "stageIndex"));
		assertFalse(((boolean[]) Emu.get("GameCanvas", "unlocked"))[1]);
		assertEquals(100, Emu.num("Player2", "maxEnergy"));
		assertEquals(1, Emu.num("Player2", "currentControlMode"));
		assertFalse((Boolean) Emu.get("Player2", "needsRefresh"));

		// as if the hero reached cue 1 of group 3, which leads to position 4: substage 0, the last area
		Emu.set("GameCanvas", "cueGroup", 3);
		Emu.set("GameCanvas", "stageVariant", 1);
		Emu.set("GameCanvas", "curtainOn", true);
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "cueGroup") == 4, 6000));
		assertEquals(0, Emu.num("GameCanvas", "substage"));

		// its one wave comes; the area is not clear while any of it stands
		Vector<?> enemies = (Vector<?>) Emu.get("GameCanvas", "enemySprites");
		int wave = ((int[][][][][]) Emu.get("GameCanvas", "scriptTable"))[0][0][0].length;
		assertTrue(Emu.waitFor(() -> enemies.size() == wave, 8000));
		Thread.sleep(300);
		assertEquals(1, Emu.state());
		// defeated all at once, the way Level retires enemies
		for (Object e : enemies.toArray())
			Emu.set(e, "active", false);

		assertTrue("no clear", Emu.waitFor(() -> Emu.state() == 14, 3000));
		assertTrue("not back on the map", Emu.waitFor(() -> Emu.state() == 10, 10000));
		assertTrue(((boolean[]) Emu.get("GameCanvas", "unlocked"))[1]);
		assertEquals(150, Emu.num("Player2", "maxEnergy"));
		assertEquals(2, Emu.num("Player2", "currentControlMode"));
		assertTrue((Boolean) Emu.get("Player2", "needsRefresh"));
	}
}
