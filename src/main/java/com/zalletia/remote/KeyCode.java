package com.zalletia.remote;

import android.view.KeyEvent;

/**
 * The keys that a KeyCodeButton sends, named in layouts by the key_code attribute (the constant's
 * name, looked up with valueOf). getCode() is the Android key code that goes to the box.
 */
public enum KeyCode {
	POWER(KeyEvent.KEYCODE_POWER),

	MUTE(KeyEvent.KEYCODE_VOLUME_MUTE),

	HOME(KeyEvent.KEYCODE_HOME),

	BACK(KeyEvent.KEYCODE_BACK);


	private final int code;

	private KeyCode(int code){
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
