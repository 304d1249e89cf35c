/*
 * Receives press and release of a KeyCode from a KeyCodeButton touch.
 */
package com.zalletia.remote;

public interface KeyListener {
	 void onKeyDown2(KeyCode keyCode);
     void onKeyUp(KeyCode keyCode);
}
