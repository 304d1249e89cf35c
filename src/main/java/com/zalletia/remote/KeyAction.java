/*
 * Two key actions, UP and DOWN; fromCode maps 0 to UP, 1 to DOWN and any other code to null.
 */
package com.zalletia.remote;

public enum KeyAction {
	UP(0,0),

	DOWN(1,1);


	private final int code;
	private final int value;

	private KeyAction(int code, int value){
		this.code = code;
		this.value = value;
	}

	public static KeyAction fromCode(final int code) {
		switch (code) {
		case 0:
			return UP;
		case 1:
			return DOWN;
		default:
			return null;
		}
	}

	public final int getValue() {
		return value;
	}
}
