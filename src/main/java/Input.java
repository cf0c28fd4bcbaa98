import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shop: the seven owned items, what they change, and the shop screen (GameCanvas state 7).
 *
 * Slots: 0 the key-3 chain (state 20), 1 the transformation (state 11), 2 the counter (state 17
 * on a dodge), 3 five rage segments, 4 more energy per hit, 5 more damage, 6 a second counter
 * level, which the shop sells only after slot 2.
 */
public class Input {
	/**
	 * SettingsStore saves and loads this very array, and its record holds exactly 7 entries.
	 */
	public static boolean[] flags = new boolean[7];

	/**
	 * Every hit on an enemy or a boss gives the hero 2 * strength energy.
	 */
	public static int strength = 1;

	/**
	 * Top of the first item row, under the demo fighters (their feet are at y 170).
	 */
	private static final int listY = 190;

	// Cell of the 5-row selection frame, moved on once per drawn frame like drawAchievementList's.
	private static byte frameCell = 0;

	/**
	 * Recomputes what the owned items change, after a load and after every purchase. With no
	 * item owned every value is its declared default: energy stock cap 1, dodge chance 0 (of 10),
	 * strength 1, damage multiplier 1.
	 */
	public static void refresh() {
		// Achievement 11: "rage becomes 5 segments".
		if (flags[3])
			Player2.maxEnergyCells = 5;
		else
			Player2.maxEnergyCells = 1;

		// Actor, Enemy and Monster roll 1 to 10; a roll up to blending is a counter (state 17)
		// instead of a hit. Each counter level adds 3.
		Player2.blending = 0;
		if (flags[2]) {
			Player2.blending = 3;
			if (flags[6])
				Player2.blending = 6;
		}

		if (flags[4])
			strength = 2;
		else
			strength = 1;

		if (flags[5])
			Player2.damageMultiplier = 2;
		else
			Player2.damageMultiplier = 1;
	}

	/**
	 * Draws the whole shop: background, the two demo fighters, then four item rows from
	 * skillScroll, laid out as drawAchievementList lays out the achievement list. Each row is a slice
	 * of the 7-row name strip, followed by the bought (upper) or not bought (lower) half of
	 * goumai; the selected slot gets the animated frame. The fighters are advanced here, after
	 * drawing, because nothing else moves their animations on.
	 */
	public static void draw(Graphics g) {
		Image[] images = GameCanvas.uiImages;

		g.drawImage(images[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);

		if (GameCanvas.heroActor != null && GameCanvas.rivalActor != null) {
			GameCanvas.heroActor.animator.draw(GameCanvas.heroImage, g, HeroActor.posX, GameCanvas.heroActor.posY, GameCanvas.heroActor.facing);
			GameCanvas.rivalActor.animator.draw(GameCanvas.enemyImages[0], g, GameCanvas.rivalActor.posX, GameCanvas.rivalActor.posY, GameCanvas.rivalActor.facing);
			GameCanvas.heroActor.animator.advanceFrame();
			GameCanvas.rivalActor.animator.advanceFrame();
		}

		int nameHeight = images[1].getHeight() / 7;
		int markHeight = images[3].getHeight() >> 1;
		int frameHeight = images[2].getHeight() / 5;
		int nameX = (GameUtil.screenWidth - images[1].getWidth() - images[3].getWidth()) >> 1;
		int markX = nameX + images[1].getWidth();
		int row = 0;

		for (int slotIdx = GameCanvas.skillScroll; slotIdx < GameCanvas.skillScroll + 4 && slotIdx < flags.length; slotIdx++) {
			int y = listY + (nameHeight + 2) * row;
			GameUtil.drawTile(nameX, y, images[1].getWidth(), nameHeight, 0, nameHeight * slotIdx, images[1], g);

			if (flags[slotIdx])
				GameUtil.drawTile(markX, y, images[3].getWidth(), markHeight, 0, 0, images[3], g);
			else
				GameUtil.drawTile(markX, y, images[3].getWidth(), markHeight, 0, markHeight, images[3], g);

			if (GameCanvas.skillSlot == slotIdx) {
				GameUtil.drawTile(nameX, y, images[2].getWidth(), frameHeight, 0, frameHeight * frameCell, images[2], g);
				frameCell++;
				if (frameCell >= 5)
					frameCell = 0;

			}

			row++;
		}
	}
}
