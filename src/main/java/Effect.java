import javax.microedition.lcdui.Graphics;

/**
 * An exit marker (states 0 to 3) or an item dropped by a dying enemy (states 4 and 5), drawn
 * from uioImage, a strip of six equal rows: row n is state n.
 *
 * A marker sits on a spawn point once the area's waves are cleared (updateStageLogic); typeId
 * keeps the spawn code, 20 to 25, and the state is the arrow that code gives. When the hero
 * reaches it, stageVariant becomes the row of cueTable[stageIndex][cueGroup] with that code and
 * the curtain starts; drawCurtain then plays that cue. Markers stay until startLevel clears them.
 *
 * A drop (state 4 health, state 5 energy) is taken when the hero touches it and then turns
 * inactive, so removeDeadSprites drops it from effectSprites and drawables.
 */
public class Effect extends Entity {
	public byte state;

	/**
	 * Energy of a state 5 drop: a fifth of the 100-point bar, the same amount as the health of a
	 * state 4 drop (Enemy.HEAL_AMOUNT).
	 */
	private static final int ENERGY_AMOUNT = 20;

	public Effect(int x, int y, byte state, byte type) {
		setPosition(x, y);
		this.state = state;
		typeId = type;
		active = true;
	}

	public void update() {
		if (!active)
			return;

		switch (state) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
				// A marker covers its spawn tile: x and y are the tile's top-left corner.
				if (!GameCanvas.curtainOn && heroTouches(posX, posY)) {
					byte[][] cues = GameCanvas.cueTable[GameCanvas.stageIndex][GameCanvas.cueGroup];

					for (int idx = 0; idx < cues.length; idx++) {
						if (cues[idx][0] == typeId) {
							GameCanvas.stageVariant = idx;
							GameCanvas.curtainOn = true;
							break;
						}
					}
				}
				break;

			case 4 :
				// A drop lies where the enemy stood: x, y is the middle of its tile.
				if (Player2.health > 0 && heroTouches(posX - (Level.tileSize >> 1), posY - (Level.tileSize >> 1))) {
					GameCanvas.player.addHealth(Enemy.HEAL_AMOUNT);
					if (Player2.health > Player2.maxEnergy)
						Player2.health = Player2.maxEnergy;

					active = false;
				}
				break;

			case 5 :
				// Energy above the bar's limit is banked as a stock by Player2.tick.
				if (Player2.health > 0 && heroTouches(posX - (Level.tileSize >> 1), posY - (Level.tileSize >> 1))) {
					Player2.energyByte += ENERGY_AMOUNT;
					active = false;
				}
				break;

			default :
				break;
		}
	}

	/**
	 * The hero's body box (hitBox row 0, the strip at its feet) overlaps the tile-sized square
	 * whose top-left corner is (x, y), in world coordinates.
	 */
	private boolean heroTouches(int x, int y) {
		int[] body = GameCanvas.player.hitBox[0];
		return GameUtil.overlaps(body[0], body[1], body[2], body[3], x, y, Level.tileSize, Level.tileSize);
	}

	/**
	 * Draws this state's row of uioImage centred on the square that update tests, at posX minus
	 * Level.cameraX.
	 */
	public void render(Graphics g) {
		int width = GameCanvas.uioImage.getWidth();
		int height = GameCanvas.uioImage.getHeight() / 6;
		int centreX = posX - Level.cameraX;
		int centreY = posY;

		if (state < 4) {
			centreX += Level.tileSize >> 1;
			centreY += Level.tileSize >> 1;
		}

		GameUtil.drawTile(centreX - (width >> 1), centreY - (height >> 1), width, height, 0, height * state, GameCanvas.uioImage, g);
	}
}
