/*
 * Single-method callback interface, screenShot(), for receiving screenshot notifications.
 */
package com.ixnora.ttsnote.screenshot;

public interface OnScreenShotListener {
	void screenShot();
}
