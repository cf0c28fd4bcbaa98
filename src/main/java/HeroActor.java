/**
 * The hero of the shop demo (state 7). GameCanvas.updateShopDemo picks its states and reads
 * state and posX through the class. Input.draw draws it at (posX, posY) with heroImage and
 * advances its animation; nothing else does.
 */
public class HeroActor {
	public static byte state = 0;
	public static int posX;
	public int posY;
	// 0 faces +x and 1 faces -x, as in Player2; it is the flip argument of animator.draw.
	public int facing;
	public AnimatedSprite animator;

	public HeroActor(int x, int y, int dir) {
		posX = x;
		posY = y;
		facing = dir;
		animator = new AnimatedSprite("hero");
		// The state is static, so a new shop visit must not start in the last demo's state.
		state = 0;
		animator.setAnimation(state);
	}

	/**
	 * Setting the current state again keeps its animation running: updateShopDemo calls
	 * setState(17) on every frame while the rival is in state 15.
	 */
	public void setState(byte s) {
		state = s;
		animator.setAnimation(s);
	}
}
