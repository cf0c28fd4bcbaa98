/**
 * The rival of the shop demo (state 7): the "foeman1" sheet of enemy type 0, drawn with
 * enemyImages[0], the only enemy image the shop loads. updateShopDemo reads its state through
 * the instance. Input.draw draws it at (posX, posY) and advances its animation; nothing else
 * does.
 */
public class RivalActor {
	public byte state = 0;
	public int posX;
	public int posY;
	// 0 faces +x and 1 faces -x; the shop builds it facing the hero.
	public int facing;
	public AnimatedSprite animator;

	public RivalActor(int x, int y, int dir) {
		posX = x;
		posY = y;
		facing = dir;
		animator = new AnimatedSprite("foeman1");
		state = 0;
		animator.setAnimation(state);
	}

	/**
	 * Setting the current state again keeps its animation running.
	 */
	public void setState(byte s) {
		state = s;
		animator.setAnimation(s);
	}
}
