/*
 * Lists a seat's activity modes with byte codes; fromValue maps a byte back and returns UNKNOWN
 * when no mode matches.
 */
package com.brasalia.fochica;

public enum ActivityMode {
	Active(0), Deactivated(1), Disabled(2), UNKNOWN(255);
	private final byte value;
	private ActivityMode(byte value) {
		this.value = value;
	}
    /**
     * Casting lets UNKNOWN be written as 255, which is stored as byte -1.
     */
    private ActivityMode(int value) {
        this.value = (byte)value;
    }
	public byte getValue() {
		return value;
	}
	public static ActivityMode fromValue(byte value) {
		for (ActivityMode e : ActivityMode.values()) {
			if (e.getValue() == value)
				return e;
		}
		return UNKNOWN;
	}
}
