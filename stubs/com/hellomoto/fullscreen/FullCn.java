/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: an abstract
 * Canvas that switches itself to full-screen mode. The game calls only Canvas members on it.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	protected FullCn() {
		setFullScreenMode(true);
	}
}
