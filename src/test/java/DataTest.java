import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data the jobs rest on (stage files, sprite sheets) and the GameUtil rules they use, read
 * by the game's own loaders in the emulator's MIDlet class loader.
 */
public class DataTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(false);
	}

	/**
	 * Every level's four sub-levels load with a size the camera and the screen need, tile indices
	 * inside the ground tiles, and a spawn point inside the lanes for every cue the stage scripts
	 * (cueTable, stageSequence) name; code 29 ends a stage and names none.
	 */
	@Test
	public void levelsLoadSizesTilesAndTheSpawnPointsTheScriptsUse() throws Exception {
		byte[][][][] cues = (byte[][][][]) Emu.get("GameCanvas", "cueTable");
		byte[][] sequence = (byte[][]) Emu.get("GameCanvas", "stageSequence");
		int[] laneTop = (int[]) Emu.get("GameCanvas", "buttonWidths");
		int[] laneBottom = (int[]) Emu.get("GameCanvas", "buttonHeights");
		for (int level = 0; level < 3; level++) {
			// spawn points of an earlier load are not cleared by loadLevel: start from none
			Emu.set("Level", "spawnPoints", new int[4][6][3]);
			Object map = Emu.type("Level").getConstructor(int.class).newInstance(level);
			int[] widths = (int[]) Emu.get("Level", "pixelWidths");
			int[] heights = (int[]) Emu.get("Level", "pixelHeights");
			short[][][] tiles = (short[][][]) Emu.get(map, "tileMap");
			int tileCount = ((Object[]) Emu.get("Level", "tiles")).length;
			int[][][] spawns = (int[][][]) Emu.get("Level", "spawnPoints");
			for (int sub = 0; sub < 4; sub++) {
				String where = "level " + level + " sub-level " + sub;
				assertTrue(where + " width", widths[sub] >= 240);
				assertTrue(where + " height", heights[sub] >= 320);
				assertEquals(where, heights[sub] / 16, tiles[sub].length);
				for (short[] row : tiles[sub])
					for (short t : row)
						assertTrue(where + " tile " + t, t >= 0 && t < tileCount);
			}
			for (int stage = level * 2; stage < level * 2 + 2; stage++)
				for (int pos = 0; pos < cues[stage].length; pos++)
					for (byte[] cue : cues[stage][pos]) {
						if (cue[0] == 29)
							continue;
						int sub = sequence[stage][pos];
						String where = "stage " + stage + " position " + pos + " cue " + cue[0] + " (sub-level " + sub + ")";
						int[] found = null;
						for (int[] p : spawns[sub])
							if (p[2] == cue[0])
								found = p;
						assertNotNull(where + ": no spawn point", found);
						assertTrue(where + " x", found[0] >= 0 && found[0] + 16 <= widths[sub]);
						assertTrue(where + " y in the lanes", found[1] >= laneTop[level] && found[1] <= laneBottom[level]);
					}
		}
	}

	/**
	 * A sheet plays the cells a move needs, drawn with its image: the hero's sequence 16 reaches
	 * cell 46 (Player2 fires there) and is done at its end. The other moves' cell counts the code
	 * tests (resources.md). A missing sheet is null.
	 */
	@Test
	public void spriteSheetsHoldTheCellsTheMovesNeed() throws Throwable {
		// method handles: Emu.call (reflection) fails past 15 calls of one method in this loader
		Class<?> sprite = Emu.type("AnimatedSprite");
		MethodHandles.Lookup lookup = MethodHandles.publicLookup();
		MethodHandle draw = lookup.findVirtual(sprite, "draw",
				MethodType.methodType(void.class, Image.class, Graphics.class, int.class, int.class, int.class));
		MethodHandle advance = lookup.findVirtual(sprite, "advanceFrame", MethodType.methodType(void.class));
		MethodHandle done = lookup.findVirtual(sprite, "isDone", MethodType.methodType(boolean.class));
		Object hero = sprite.getConstructor(String.class).newInstance("hero");
		Image heroImage = (Image) Emu.call("GameUtil", "loadImage", "hero");
		Graphics g = Image.createImage(240, 320).getGraphics();
		Emu.call(hero, "setAnimation", 16);
		boolean reached46 = false;
		for (int tick = 0; tick < 500 && !(boolean) done.invoke(hero); tick++) {
			draw.invoke(hero, heroImage, g, 120, 250, 0);
			draw.invoke(hero, heroImage, g, 120, 250, 1);
			advance.invoke(hero);
			reached46 |= sprite.getField("frame").getInt(hero) == 46;
		}
		assertTrue("cell 46 reached", reached46);
		assertTrue("done at the end", (boolean) done.invoke(hero));

		Object[][] need = { { "hero", 16, 47, 23, 32, 22, 11, 18, 10, 21, 6, 17, 4, 19, 4, 20, 4, 24, 4, 28, 4 },
				{ "foeman2", 14, 3, 15, 2 }, { "boss1", 14, 12, 16, 10 }, { "boss2", 16, 8 },
				{ "boss3", 14, 4, 16, 6, 18, 5 } };
		MethodHandle cells = lookup.findVirtual(Emu.type("SpriteData"), "getCellCount", MethodType.methodType(int.class, int.class));
		for (Object[] sheet : need) {
			Object data = Emu.call("SpriteLoader", "load", sheet[0]);
			assertNotNull((String) sheet[0], data);
			for (int i = 1; i < sheet.length; i += 2)
				assertTrue(sheet[0] + " sequence " + sheet[i],
						(int) cells.invoke(data, (int) (Integer) sheet[i]) >= (Integer) sheet[i + 1]);
		}
		assertNull(Emu.call("SpriteLoader", "load", "no-such-sheet"));
	}

	/** buildPattern (combo digits) and overlaps (hits, pick-ups, markers). */
	@Test
	public void gameUtilRules() {
		assertArrayEquals(new int[] { 5, 0, 3 }, (int[]) Emu.call("GameUtil", "buildPattern", 305, 1));
		assertArrayEquals(new int[] { 7, 0, 0 }, (int[]) Emu.call("GameUtil", "buildPattern", 7, 3));
		assertArrayEquals(new int[] { 0 }, (int[]) Emu.call("GameUtil", "buildPattern", 0, 0));

		assertFalse((Boolean) Emu.call("GameUtil", "overlaps", 0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse((Boolean) Emu.call("GameUtil", "overlaps", 0, 0, 10, 10, 0, 10, 10, 10));
		assertTrue((Boolean) Emu.call("GameUtil", "overlaps", 0, 0, 10, 10, 9, 9, 10, 10));
		assertTrue((Boolean) Emu.call("GameUtil", "overlaps", 0, 0, 40, 40, 10, 10, 5, 5));
		assertTrue((Boolean) Emu.call("GameUtil", "overlaps", 10, 10, 5, 5, 0, 0, 40, 40));
	}
}
