import javax.microedition.lcdui.Graphics;

/**
 * Scenery for the level's physics codes 1 to 15, drawn from the level's sprite sheet with
 * GameCanvas.mapImage and depth-sorted with the fighters. Nothing collides with it.
 */
public class GameObject extends Entity {
	public AnimatedSprite animation;

	/** Code n plays sequence n - 1 of the sheet. */
	public GameObject(String sheet, int x, int y, byte code) {
		active = true;
		setPosition(x, y);
		animation = new AnimatedSprite(sheet);
		animation.setAnimation(code - 1);
	}

	/** Nothing else updates scenery, so drawing also advances its animation. */
	public void render(Graphics g) {
		animation.draw(GameCanvas.mapImage, g, getOffsetX(), posY, facing);
		animation.advanceFrame();
	}
}
