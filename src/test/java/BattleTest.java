import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9 (battle, exit markers, HUD), 10 (dialogue), 16 (game over / continue) and the story routes
 * of 15, played in the real MIDlet. Each test enters its stage from the map (unlocking it there)
 * and leaves the game wherever it ends. Shortcuts by reflection stand in for minutes of play:
 * health set low, the hero put beside an enemy or a marker, a cue reached, lines hurried.
 */
public class BattleTest {
	private static final int ORANGE = 0xFF9900;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(false);
	}

	/** Job 9: a wave from scriptTable enters, the hero's combo drains it and charges energy, it hits back. */
	@Test
	public void waveFromScriptFightsTheHero() throws Exception {
		battle(0);
		Object enemy = firstEnemy();
		// stage 0 opens on substage 3, whose single wave is {slot 5, type 0, 100 HP, variant 0}
		int[] entry = ((int[][][][][]) Emu.get("GameCanvas", "scriptTable"))[0][3][0][0];
		assertEquals(1, enemies().size());
		assertEquals(entry[1], Emu.num(enemy, "enemyType"));
		assertEquals(entry[2], Emu.num(enemy, "maxHealth"));
		assertEquals(entry[2], Emu.num(enemy, "health"));

		int energy = Emu.num("Player2", "energyByte");
		int combo = comboWhileAttacking(enemy, 8);
		int lost = entry[2] - Emu.num(enemy, "health");
		int hits = lost / Emu.num("Player2", "dashSpeed");
		assertTrue("the combo did no damage", hits > 0);
		assertEquals(0, lost % Emu.num("Player2", "dashSpeed"));
		assertEquals(energy + hits * 2 * Emu.num("Input", "strength"), Emu.num("Player2", "energyByte"));
		assertTrue("no combo counted, max " + combo, combo >= 2);

		// the enemy strikes back once it recovers
		int health = Emu.num("Player2", "health");
		assertTrue("no blow", keepInReach(enemy, () -> Emu.num("Player2", "health") < health));
		assertEquals(health - Emu.num("Enemy", "DAMAGE_MEDIUM"), Emu.num("Player2", "health"));
	}

	/** Job 9: a marker appears on the spawn point only when the area is clear and leads to the next sub-level. */
	@Test
	public void exitMarkerAppearsOnClearedAreaAndLeadsOn() throws Exception {
		battle(0);
		Object enemy = firstEnemy();
		Emu.set(enemy, "health", 10);
		comboWhileAttacking(enemy, 3);
		assertTrue("enemy not removed", Emu.waitFor(() -> enemies().isEmpty(), 5000));

		// group 0 of stage 0 has one cue, spawn code 25 -> script position 1
		assertTrue("no marker", Emu.waitFor(() -> effects().size() == 1, 3000));
		Object marker = effects().get(0);
		assertEquals(3, Emu.num(marker, "state"));
		assertEquals(25, Emu.num(marker, "typeId"));
		int[] point = null;
		for (int[] p : ((int[][][]) Emu.get("Level", "spawnPoints"))[3])
			if (p[2] == 25)
				point = p;
		assertNotNull(point);
		assertArrayEquals(new int[] { point[0], point[1] }, new int[] { Emu.num(marker, "posX"), Emu.num(marker, "posY") });

		Object hero = hero();
		Emu.set(hero, "posX", point[0] + 8);
		Emu.set(hero, "posY", point[1] + 10);
		assertTrue("curtain never closed", Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "curtainOn"), 3000));
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "cueGroup") == 1, 5000));
		assertEquals(1, Emu.num("GameCanvas", "substage"));
		assertEquals(1, Emu.num("Level", "stateIndex"));
		assertEquals(50, Emu.num(hero, "posX"));
		assertTrue(effects().isEmpty());
	}

	/** Job 9: outside substage 0 the next wave waits for a clear field; a fallen variant-2 foe leaves energy. */
	@Test
	public void laterWaveWaitsForClearFieldAndFallenFoeLeavesItsDrop() throws Exception {
		battle(0);
		// as if the marker of group 0 was reached: position 1, substage 1, four waves
		reachCue(0, 0, 1);
		Object first = firstEnemy();
		Thread.sleep(2500); // more than the 32 frames between waves
		assertEquals(1, enemies().size());
		assertEquals(1, Emu.num("GameCanvas", "scriptStep"));
		Emu.set(first, "active", false);

		// wave 1: {4,0,100,0} and {5,1,100,2}; the second drops an energy item (Effect state 5)
		assertTrue("next wave missing", Emu.waitFor(() -> enemies().size() == 2, 5000));
		Object carrier = null;
		for (Object e : enemies())
			if (Emu.num(e, "variant") == 2)
				carrier = e;
		assertNotNull(carrier);
		Object foe = carrier;
		assertTrue(Emu.waitFor(() -> Emu.num(foe, "posX") < Emu.num("Level", "cameraX") + 180, 6000));
		Emu.set(foe, "health", 10);
		for (int i = 0; i < 5 && Emu.num(foe, "health") > 0; i++)
			comboWhileAttacking(foe, 2);
		assertTrue(Emu.num(foe, "health") <= 0);
		// step back while it falls, so the drop stays on the ground
		int x = Emu.num(foe, "posX");
		Emu.set(hero(), "posX", x >= 130 ? x - 120 : x + 120);
		assertTrue("foe did not fall", Emu.waitFor(() -> !(Boolean) Emu.get(foe, "active"), 5000));
		assertTrue(Emu.waitFor(() -> effects().size() == 1, 2000));
		Object drop = effects().get(0);
		assertEquals(5, Emu.num(drop, "state"));

		int energy = Emu.num("Player2", "energyByte");
		Emu.set(hero(), "posX", Emu.num(drop, "posX"));
		Emu.set(hero(), "posY", Emu.num(drop, "posY"));
		assertTrue("drop not taken", Emu.waitFor(() -> !(Boolean) Emu.get(drop, "active"), 3000));
		assertEquals(energy + 20, Emu.num("Player2", "energyByte"));
	}

	/** Job 9: every cue of the area gets a marker whose arrow follows its code; the one reached picks the way, here in from the right. */
	@Test
	public void eachCueGetsItsMarkerAndTheOneReachedPicksTheWay() throws Exception {
		battle(2);
		// position 3 of stage 2 (substage 1) has cues {24 -> 4}, {25 -> 5} and {21 -> 1, entered from the right}
		reachCue(1, 0, 3);
		assertEquals(1, Emu.num("GameCanvas", "substage"));
		// its waves fought off
		Emu.set("GameCanvas", "scriptStep", ((int[][][][][]) Emu.get("GameCanvas", "scriptTable"))[2][1].length);
		assertTrue(Emu.waitFor(() -> effects().size() == 3, 3000));
		Object gate21 = null;
		for (Object m : effects()) {
			int type = Emu.num(m, "typeId");
			assertEquals("arrow of code " + type, type == 21 ? 1 : type == 24 ? 2 : 3, Emu.num(m, "state"));
			if (type == 21)
				gate21 = m;
		}
		assertNotNull(gate21);

		Emu.set(hero(), "posX", Emu.num(gate21, "posX") + 8);
		Emu.set(hero(), "posY", Emu.num(gate21, "posY") + 10);
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "cueGroup") == 1, 6000));
		int width = ((short[]) Emu.get("Level", "tileWidths"))[1] * 16;
		assertEquals(width - 50, Emu.num(hero(), "posX"));
		assertEquals(1, Emu.num(hero(), "facing"));
		assertEquals(width - 240, Emu.num("Level", "cameraX"));
		assertFalse((Boolean) Emu.get("GameCanvas", "useMainTable"));
	}

	/** Job 9: with the counter chance at its top, an enemy's blow becomes the hero's counter (state 17). */
	@Test
	public void counterChanceTurnsAnEnemyBlowIntoACounter() throws Exception {
		battle(0);
		Object enemy = firstEnemy();
		int health = Emu.num("Player2", "health");
		Emu.set("Player2", "blending", 10); // rolls are 1..10; the shop gives 3 or 6
		try {
			assertTrue("no counter", keepInReach(enemy, () -> Emu.num("Player2", "state") == 17));
			assertEquals(health, Emu.num("Player2", "health"));
			assertTrue("counter did not land", Emu.waitFor(() -> Emu.num(enemy, "health") == Emu.num(enemy, "maxHealth") - Emu.num("Player2", "baseSpeed"), 3000));
		} finally {
			Emu.set("Player2", "blending", 0);
		}
	}

	/** Job 9 HUD: each bar is its value over its own maximum; the boss bar uses the boss's maxHealth. */
	@Test
	public void hudBarsScaleByTheirOwnMaximum() throws Exception {
		battle(1);
		// as if the hero reached the cue of group 3 that leads to position 6, the boss area (substage 0)
		reachCue(3, 2, 6);
		// its opening dialogue freezes the fight, so the values set here stay
		assertEquals(2, Emu.num("GameCanvas", "uiMode"));
		Object boss = Emu.get("GameCanvas", "boss");
		assertEquals(600, Emu.num(boss, "maxHealth"));
		Emu.set(boss, "health", 300);
		Emu.set(boss, "attacking", true);
		Emu.set("Player2", "health", 75);
		Emu.set("Player2", "energyByte", 27);
		Thread.sleep(400);

		BufferedImage s = Emu.screen();
		int[][] hud = (int[][]) Emu.get("GameCanvas", "hudPos");
		int[][] bars = (int[][]) Emu.get("GameCanvas", "barSizes");
		int face = (Integer) Emu.call(((Object[]) Emu.get("GameCanvas", "hpBarImages"))[0], "getWidth");
		assertEquals(bars[0][0] * 10000 / Emu.num("Player2", "maxEnergy") * 75 / 10000, run(s, hud[1][0], hud[1][1] + 2));
		assertEquals(bars[1][0] * 10000 / Emu.num("Player2", "energyLimitByte") * 27 / 10000, run(s, hud[2][0], hud[2][1] + 2));
		// the enemy bar's white frame covers its first column
		assertEquals(bars[2][0] * 10000 / 600 * 300 / 10000, 1 + run(s, hud[4][0] + face + 1, hud[4][1] + 2));
	}

	/** Job 10: a story stage opens with its boss talking; lines follow in the text box, then the fight resumes. */
	@Test
	public void storyStageOpensWithDialogueThenPlayResumes() throws Exception {
		battle(1);
		assertEquals(2, Emu.num("GameCanvas", "uiMode"));
		assertEquals(0, Emu.num("DialogueData", "primaryFlag"));
		Object boss = Emu.get("GameCanvas", "boss");
		assertEquals(1, Emu.num(boss, "introMode"));

		Thread.sleep(300);
		BufferedImage first = textBox();
		long speaker = portrait();
		assertTrue("no text in the box", whiteCount(first) > 20);
		// keys do nothing while the text runs (left soft would pause), and no wave comes
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(1, Emu.state());
		assertTrue(Emu.waitFor(() -> Emu.num("DialogueData", "secondaryFlag") == 2, 4000));
		Thread.sleep(200);
		assertNotEquals("the next line is not shown", white(first), white(textBox()));
		assertNotEquals("the speaker's portrait did not change", speaker, portrait());
		assertTrue(enemies().isEmpty());
		// on to the last line, where the boss walks off
		hurryDialogue(() -> Emu.num("DialogueData", "secondaryFlag") == 6);

		// "new" ends the talk: the boss walks off and the waves start
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "uiMode") == 1, 10000));
		assertEquals(1, Emu.num("DialogueData", "primaryFlag"));
		assertFalse((Boolean) Emu.get(boss, "active"));
		assertTrue(Emu.waitFor(() -> !enemies().isEmpty(), 5000));
	}

	/** Job 10 and 15: a story boss below 20 HP talks, takes the finishing move, dies, and the stage is cleared. */
	@Test
	public void storyBossBelow20HpTalksThenFinishingMoveClearsStage() throws Exception {
		battle(1);
		reachCue(3, 2, 6);
		hurryDialogue(() -> Emu.num("GameCanvas", "uiMode") == 1);
		assertEquals(2, Emu.num("DialogueData", "primaryFlag"));
		Object boss = Emu.get("GameCanvas", "boss");
		Emu.set(boss, "health", 19);
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "uiMode") == 2, 2000));
		assertEquals(2, Emu.num("DialogueData", "primaryFlag"));

		// "over": the hero dashes in and grabs the boss for the finish
		hurryDialogue(() -> Emu.num("DialogueData", "primaryFlag") == 3);
		assertEquals(1, Emu.num("GameCanvas", "uiMode"));
		assertTrue("no grab", Emu.waitFor(() -> Emu.num("Player2", "state") == 16, 5000));
		assertTrue("boss not killed", Emu.waitFor(() -> Emu.state() == 14, 10000));
		assertTrue(Emu.waitFor(() -> Emu.state() == 10, 10000));
		assertTrue(((boolean[]) Emu.get("GameCanvas", "unlocked"))[2]);
		assertEquals(3, Emu.num("Player2", "currentControlMode"));
	}

	/** Job 10 and 15: the last stage's boss falls after its talk; the closing dialogue then ends in the clear. */
	@Test
	public void lastStageClosingDialogueEndsInClear() throws Exception {
		battle(5);
		// as if the hero reached cue 1 of group 9: position 10, the boss area
		reachCue(9, 1, 10);
		assertEquals(2, Emu.num("GameCanvas", "uiMode"));
		assertEquals(1, Emu.num("DialogueData", "primaryFlag"));
		Object boss = Emu.get("GameCanvas", "boss");
		assertEquals(2, Emu.num(boss, "aiMode"));
		hurryDialogue(() -> Emu.num("GameCanvas", "uiMode") == 1);
		Emu.set(boss, "health", 19);
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "uiMode") == 2, 2000));
		hurryDialogue(() -> Emu.num("DialogueData", "primaryFlag") == 3);

		// the finishing move kills the boss; its death opens the closing talk, not the clear
		assertTrue("boss not killed", Emu.waitFor(() -> !(Boolean) Emu.get(boss, "active"), 10000));
		assertEquals(2, Emu.num("GameCanvas", "uiMode"));
		assertEquals(1, Emu.state());
		assertTrue("no clear", Emu.waitFor(() -> Emu.state() == 14, 5000));
		assertTrue(Emu.waitFor(() -> Emu.state() == 10, 10000));
	}

	/** Job 9: a throw's combo hit counts once, however many ticks its frame lasts; a boosted grab of the boss shakes the screen on its blow, not while it holds. */
	@Test
	public void grabsCountOneComboHitPerFrameAndShakeOnTheBlow() throws Exception {
		battle(0);
		Object enemy = firstEnemy();
		Emu.keyTo(Emu.SOFT_LEFT, 11); // paused: only the calls below move the hero
		Object hero = hero();
		Emu.set("Player2", "owner", 2);
		Emu.set("Player2", "targetIndex", 0);
		Emu.set(enemy, "isAlerted", true);
		Emu.set("Player2", "currentCombo", 2);
		Emu.set("Player2", "lastFrame", 0);
		// the placeholder frame ends at once, so each tick starts it anew
		for (int tick = 0; tick < 2; tick++) {
			Emu.call(hero, "setState", 18);
			Emu.set(Emu.get(hero, "animator"), "frame", 9);
			Emu.call(hero, "updateState");
		}
		assertEquals(3, Emu.num("Player2", "currentCombo"));

		battle(1);
		reachCue(3, 2, 6);
		hurryDialogue(() -> Emu.num("GameCanvas", "uiMode") == 1);
		Emu.keyTo(Emu.SOFT_LEFT, 11);
		Emu.set(Emu.get("GameCanvas", "boss"), "isFalling", true);
		Emu.set("Player2", "owner", 1);
		Emu.call(hero, "setState", 23);
		Object animator = Emu.get(hero, "animator");
		Emu.set("GameCanvas", "shaking", false);
		Emu.set(animator, "frame", 10);
		Emu.call(hero, "updateState");
		assertFalse("shaken while held", (Boolean) Emu.get("GameCanvas", "shaking"));
		Emu.set(animator, "frame", 31);
		Emu.call(hero, "updateState");
		assertTrue((Boolean) Emu.get("GameCanvas", "shaking"));
		Emu.set("Player2", "state", 0);
	}

	/** Job 16: a knocked-out hero gets the continue screen; left soft revives with full health, right soft goes to the map. */
	@Test
	public void knockedOutHeroRevivesOrReturnsToMap() throws Exception {
		battle(0);
		Object enemy = firstEnemy();
		knockOut(enemy);
		Emu.key(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> Emu.state() == 1, 2000));
		assertEquals(Emu.num("Player2", "maxEnergy"), Emu.num("Player2", "health"));

		knockOut(enemy);
		Emu.key(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitFor(() -> Emu.state() == 10, 10000));
	}

	// ---- helpers ----

	/** Leaves the hero 1 HP within the enemy's reach and waits for the blow that ends the fight. */
	private static void knockOut(Object enemy) throws Exception {
		Emu.set("Player2", "health", 1);
		assertTrue("hero not knocked out", keepInReach(enemy, () -> Emu.state() == 15));
	}

	/** Keeps the idle hero 50 px from the enemy, on its row, until `done` (at most 15 s). */
	private static boolean keepInReach(Object enemy, java.util.concurrent.Callable<Boolean> done) throws Exception {
		Object hero = hero();
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			if (Emu.num("Player2", "state") == 0) {
				int x = Emu.num(enemy, "posX");
				Emu.set(hero, "posY", Emu.num(enemy, "posY"));
				Emu.set(hero, "posX", x - 50 >= 16 ? x - 50 : x + 50);
			}
			Thread.sleep(100);
		}
		return done.call();
	}

	/** Lines change every 33 frames; this lets each one run out at once until `done`. */
	private static void hurryDialogue(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Emu.set(Emu.canvas(), "scriptTimer", 32);
			Thread.sleep(100);
		}
		assertTrue("dialogue did not end", done.call());
	}

	/** Puts the hero 45 px left of the enemy, facing it, taps fire, and returns the highest combo count seen. */
	private static int comboWhileAttacking(Object enemy, int taps) throws Exception {
		Object hero = hero();
		Emu.set(hero, "posY", Emu.num(enemy, "posY"));
		Emu.set(hero, "posX", Emu.num(enemy, "posX") - 45);
		Emu.set(hero, "facing", 0);
		int best = 0;
		for (int i = 0; i < taps; i++) {
			Emu.down(Emu.FIRE);
			Thread.sleep(60);
			Emu.up(Emu.FIRE);
			for (int j = 0; j < 6; j++) {
				best = Math.max(best, Emu.num("Player2", "currentCombo"));
				Thread.sleep(20);
			}
		}
		return best;
	}

	/** Waits for the first enemy of the wave to walk on screen. */
	private static Object firstEnemy() throws Exception {
		assertTrue("no wave", Emu.waitFor(() -> !enemies().isEmpty(), 6000));
		Object enemy = enemies().get(0);
		assertTrue(Emu.waitFor(() -> Emu.num(enemy, "posX") < Emu.num("Level", "cameraX") + 180, 6000));
		return enemy;
	}

	/** Sets the marker fields as Effect.update does when the hero reaches cue `cue` of `group`; waits for the curtain to close on the new script position and open again. */
	private static void reachCue(int group, int cue, int position) throws Exception {
		Emu.set("GameCanvas", "cueGroup", group);
		Emu.set("GameCanvas", "stageVariant", cue);
		Emu.set("GameCanvas", "curtainOn", true);
		assertTrue(Emu.waitFor(() -> Emu.num("GameCanvas", "cueGroup") == position, 6000));
		assertTrue(Emu.waitFor(() -> !(Boolean) Emu.get("GameCanvas", "curtainOn"), 6000));
	}

	/** From wherever the game is, to the map, then into `stage` (unlocked for the test). */
	private static void battle(int stage) throws Exception {
		Emu.toMap();
		((boolean[]) Emu.get("GameCanvas", "unlocked"))[stage] = true;
		Emu.set("GameCanvas", "stageIndex", stage);
		Emu.mapToBattle();
		assertEquals(1, Emu.state());
		assertEquals(stage, Emu.num("GameCanvas", "stageIndex"));
	}

	private static Object hero() {
		return Emu.get("GameCanvas", "player");
	}

	private static Vector<?> enemies() {
		return (Vector<?>) Emu.get("GameCanvas", "enemySprites");
	}

	private static Vector<?> effects() {
		return (Vector<?>) Emu.get("GameCanvas", "effectSprites");
	}

	/** Length of the orange bar starting at (x, y). */
	private static int run(BufferedImage s, int x, int y) {
		int n = 0;
		while (x + n < s.getWidth() && (s.getRGB(x + n, y) & 0xFFFFFF) == ORANGE)
			n++;
		return n;
	}

	/** The text area of the dialogue box (lines start at x 10, y 240). */
	private static BufferedImage textBox() {
		BufferedImage s = Emu.screen();
		BufferedImage copy = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(s.getSubimage(10, 240, 150, 50), 0, 0, null);
		return copy;
	}

	/** Sum of the colours where the speaker's portrait is drawn, right of the text box. */
	private static long portrait() {
		BufferedImage s = Emu.screen();
		long sum = 0;
		for (int y = 250; y < 320; y++)
			for (int x = 190; x < 240; x++)
				sum += s.getRGB(x, y) & 0xFFFFFF;
		return sum;
	}

	private static int whiteCount(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (light(img.getRGB(x, y)))
					n++;
		return n;
	}

	/** A fingerprint of where the white text pixels are. */
	private static int white(BufferedImage img) {
		int h = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (light(img.getRGB(x, y)))
					h = h * 31 + x * 7 + y;
		return h;
	}

	/** Text is drawn white; the emulator smooths it to near white. */
	private static boolean light(int rgb) {
		return (rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) > 200;
	}
}
