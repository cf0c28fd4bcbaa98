/*
 * Drives the game's pause menu (state 11) and shop (state 7) through the Emu helper, starting from
 * a running battle (state 1). One emulator serves the whole class: the class setup reaches the
 * battle once, the per-test setup brings it back to the battle, and the tests run in name order.
 * State carries over between tests, so later tests build on earlier ones; e_ only sees no repeat
 * of achievement 14 because d_ already made the first purchase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 11 (pause menu, state 11) and 12 (shop, state 7), entered from a running battle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseShopTest {
	@BeforeClass
	public static void startBattle() throws Exception {
		Emu.startToTitle(false);
		Emu.titleToBattle();
	}

	/** Every test starts in the running battle. */
	@Before
	public void backToBattle() throws Exception {
		// The shop is checked first because leaving it lands on the pause menu, which the third
		// check then resumes; a test that ended on the title starts a new battle instead.
		if (Emu.state() == 7) {
			Emu.key(Emu.SOFT_RIGHT);
			awaitState(11);
		}
		if (Emu.state() == 0)
			Emu.titleToBattle();
		if (Emu.state() == 11)
			choose(1);
		awaitState(1);
	}

	/** Moves the pause menu's cursor to an item with up/down and chooses it with fire. */
	private static void choose(int item) throws Exception {
		// At most six presses, each toward the target, so a cursor stuck short of it fails the
		// assertion instead of looping; from item 0 to item 1 this is one DOWN.
		for (int i = 0; i < 6 && selection() != item; i++)
			Emu.key(selection() > item ? Emu.UP : Emu.DOWN);
		assertEquals(item, selection());
		Emu.key(Emu.FIRE);
	}

	private static void awaitState(int s) throws Exception {
		// The 15 s limit leaves room for loading a battle or the title.
		Emu.awaitState(s, 15000);
	}

	/** The battle runs on after a return: the game thread survived drawing it. */
	private static void assertBattleRuns() throws Exception {
		awaitState(1);
		// The pause gives the game thread several frames, so a crash while drawing the resumed
		// battle would have ended it before the check.
		Thread.sleep(400);
		assertTrue(((Thread) Emu.get(Emu.canvas(), "gameThread")).isAlive());
		assertNotNull(Emu.get("GameCanvas", "heroImage"));
	}

	private static boolean[] flags() {
		return (boolean[]) Emu.get("Input", "flags");
	}

	private static boolean[] earned() {
		return (boolean[]) Emu.get("Achievement", "stageFlags");
	}

	private static int selection() {
		return Emu.num("GameCanvas", "menuSelection");
	}

	private static int slot() {
		return Emu.num("GameCanvas", "skillSlot");
	}

	private static int scroll() {
		return Emu.num("GameCanvas", "skillScroll");
	}

	private static int heroDemo() {
		return Emu.num("HeroActor", "state");
	}

	private static int rivalDemo() {
		return Emu.num(Emu.get("GameCanvas", "rivalActor"), "state");
	}

	@Test
	public void a_leftSoftPausesAndContinueResumes() throws Exception {
		Emu.key(Emu.SOFT_LEFT);
		awaitState(11);
		assertEquals(0, selection());
		Emu.key(Emu.DOWN);
		assertEquals(1, selection());
		Emu.key(Emu.FIRE);
		assertBattleRuns();
	}

	@Test
	public void b_hidingTheCanvasInBattlePausesAndShowingKeepsThePause() throws Exception {
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable canvas = (Displayable) Emu.canvas();
		display.setCurrent(new Form("call"));
		try {
			// Hiding the canvas alone must bring the pause, with no key pressed.
			awaitState(11);
		} finally {
			display.setCurrent(canvas);
			// The next test's setup resumes through choose(1), so the canvas must be shown again
			// even if the wait fails.
			Emu.waitFor(() -> canvas.isShown(), 5000);
		}
		Thread.sleep(300);
		assertEquals(11, Emu.state());
	}

	/** Digits move and choose too; the cursor stops at both ends; help keeps the battle, the title drops it. */
	@Test
	public void c_pauseItemsKeepOrAbandonTheBattle() throws Exception {
		Emu.key(Emu.SOFT_LEFT);
		awaitState(11);
		// Digit 2 moves up, and at item 0 the cursor stays put.
		Emu.digit(2);
		assertEquals(0, selection());
		// Marker values show whether the battle was kept or reset by each pause item.
		Emu.set("Level", "cameraX", 100);
		Emu.set("Achievement", "unlockedCount", 2);

		// Three presses of 8 go from item 0 to item 3, which digit 5 opens as help (state 3).
		Emu.digit(8);
		Emu.digit(8);
		Emu.digit(8);
		Emu.digit(5);
		awaitState(3);
		Emu.key(Emu.SOFT_RIGHT); // back to where help came from: the pause menu
		awaitState(11);
		assertEquals(100, Emu.num("Level", "cameraX"));
		assertEquals(2, Emu.num("Achievement", "unlockedCount"));

		// Starting at item 3 this presses 8 three times, for i = 3, 4, 5, so the third press
		// checks that item 5 is the bottom stop.
		for (int i = selection(); i <= 5; i++)
			Emu.digit(8);
		assertEquals(5, selection());
		Emu.digit(5);
		awaitState(0);
		assertEquals(0, Emu.num("Level", "cameraX"));
		assertEquals(0, Emu.num("Achievement", "unlockedCount"));
	}

	@Test
	public void d_shopFromBattleBuysAndGoesBackThroughThePause() throws Exception {
		assertFalse(earned()[14]);
		Emu.key(Emu.SOFT_RIGHT);
		awaitState(7);
		assertEquals(0, slot());
		Emu.key(Emu.FIRE);
		assertTrue(flags()[0]);
		assertTrue(earned()[14]);
		Emu.key(Emu.SOFT_RIGHT);
		awaitState(11);
		choose(1);
		assertBattleRuns();
	}

	/** Entered as pause item 0: scrolling, slot 6 after slot 2, achievements 14 (first only) and 11, the effects. */
	@Test
	public void e_shopRulesAndItemEffects() throws Exception {
		Emu.key(Emu.SOFT_LEFT);
		awaitState(11);
		choose(0);
		awaitState(7);
		earned()[14] = false; // only a first purchase may grant it again
		assertFalse(earned()[11]);

		for (int i = 0; i < 4; i++)
			Emu.key(Emu.DOWN);
		// The shop list scrolls once the cursor passes the fourth row, keeping scroll at slot
		// minus 3 (slot 4 gives 1, slot 6 gives 3).
		assertEquals(4, slot());
		assertEquals(1, scroll());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		assertEquals(6, slot());
		assertEquals(3, scroll());
		// Slot 6 is refused while slot 2 is not owned: no flag, no blending.
		Emu.key(Emu.FIRE);
		assertFalse(flags()[6]);
		assertEquals(0, Emu.num("Player2", "blending"));

		for (int i = 0; i < 4; i++)
			Emu.key(Emu.UP);
		// Slot 2 is still inside the window from 1 to 4, so scroll stays 1.
		assertEquals(2, slot());
		assertEquals(1, scroll());
		// The left soft key buys as fire does.
		Emu.key(Emu.SOFT_LEFT);
		assertTrue(flags()[2]);
		assertEquals(3, Emu.num("Player2", "blending"));
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		assertEquals(0, slot());
		assertEquals(0, scroll());

		// Three DOWNs from slot 0 reach slot 3; each later DOWN and FIRE buys the next slot and
		// checks its effect.
		for (int i = 0; i < 3; i++)
			Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertTrue(flags()[3]);
		assertTrue(earned()[11]);
		assertEquals(5, Emu.num("Player2", "maxEnergyCells"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(2, Emu.num("Input", "strength"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(2, Emu.num("Player2", "damageMultiplier"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertTrue(flags()[6]);
		assertEquals(6, Emu.num("Player2", "blending"));
		assertFalse(earned()[14]);
	}

	/** Slot 0 and 1 demos play the hero's move; the slot 2 demo ends in the rival's knock-down. */
	@Test
	public void f_shopDemosPlayTheSlotsMoves() throws Exception {
		Emu.key(Emu.SOFT_RIGHT);
		awaitState(7);
		assertTrue(Emu.waitFor(() -> heroDemo() == 20, 5000));
		Emu.key(Emu.DOWN);
		assertTrue(Emu.waitFor(() -> heroDemo() == 11, 5000));
		// The hero's position is read before the slot 2 demo starts, which the next key resets to
		// 70 at once.
		assertEquals(120, Emu.num("HeroActor", "posX"));
		Emu.key(Emu.DOWN);
		assertEquals(70, Emu.num("HeroActor", "posX"));
		assertTrue(Emu.waitFor(() -> rivalDemo() == 15, 5000));
		assertTrue(Emu.waitFor(() -> heroDemo() == 17, 2000));
		assertTrue(Emu.waitFor(() -> rivalDemo() == 2, 5000));
		assertTrue(Emu.waitFor(() -> rivalDemo() == 0 && heroDemo() == 0, 5000));
	}
}
