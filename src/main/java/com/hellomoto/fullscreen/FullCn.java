package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * The handset's full-screen canvas: hands every raw key code, pressed and released, to
 * KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn extends Canvas {

	public FullCn() {
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
