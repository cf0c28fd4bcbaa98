import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, font, key state and small drawing and math helpers shared by the game classes.
 */
public class GameUtil {
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;

	/**
	 * The font of GameCanvas.backGraphics; layout code measures text with it, and ActivationScreen
	 * measures what it draws there with this same small proportional font.
	 */
	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Written by KEYPRESSED and KEYRELEASED on the event thread, copied to the snapshots by
	 * GameCanvas.pollKeys on the game thread.
	 */
	public static volatile int keysHeld, keysPressed, keysReleased;
	public static int heldSnapshot, pressedSnapshot, releasedSnapshot, prevHeldSnapshot;

	private static final Random rand = new Random();

	/**
	 * Loads "/" + name + ".png"; a missing image becomes a blank one, so the result is never null.
	 * Nothing is cached.
	 */
	public static Image loadImage(String name) {
		return ActivationScreen.loadImage("/" + name + ".png");
	}

	/**
	 * Copies the w x h region at (srcX, srcY) of img to (x, y). The clip keeps regions that leave
	 * the image (or have no height) from throwing, as drawRegion would; the caller's clip is
	 * restored afterwards.
	 */
	public static void drawTile(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Resets the clip to the whole screen and fills it with color. */
	public static void fillBackground(Graphics g, int color) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** A random value in [min, max], both ends included; the bounds may come in either order. */
	public static int randomInt(int min, int max) {
		return Math.min(min, max) + rand.nextInt(Math.abs(max - min) + 1);
	}

	public static int random(int min, int max) {
		return randomInt(min, max);
	}

	/** Whether the rectangles (x, y, width, height) share any pixel; touching edges do not. */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return overlaps(x1, y1, w1, h1, x2, y2, w2, h2);
	}

	/**
	 * The decimal digits of value, least significant first, padded with zeros to minDigits:
	 * 305 gives {5, 0, 3}, and 0 gives {0}.
	 */
	public static int[] buildPattern(int value, int minDigits) {
		int count = 1;
		for (int rest = value / 10; rest > 0; rest /= 10)
			count++;
		int[] digits = new int[Math.max(count, minDigits)];
		for (int idx = 0; idx < digits.length; idx++) {
			digits[idx] = value % 10;
			value /= 10;
		}
		return digits;
	}

	/** Wraps text to lines no wider than width, with the contract of ActivationScreen.wrapText. */
	public static String[] wrapLines(String text, Font font, int width) {
		return ActivationScreen.wrapText(text, font, width);
	}
}
