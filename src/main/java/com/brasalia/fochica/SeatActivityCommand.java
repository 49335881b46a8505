/*
 * Gives each ActivityMode command its byte: 0 Active, 1 Deactivated, 2 Disabled. fromValue scans
 * values() and returns UNKNOWN for any byte it does not match.
 */
package com.brasalia.fochica;

/**
 * The command that sets one sensor's ActivityMode on the adapter.
 */
public enum SeatActivityCommand {
	SetActivityModeActive(0), SetActivityModeDeactivated(1), SetActivityModeDisabled(2), UNKNOWN(255);
	private final byte value;
    private SeatActivityCommand(int value) {
        // The cast wraps 255 to -1, so UNKNOWN's getValue returns -1.
        this.value = (byte)value;
    }
	public byte getValue() {
		return value;
	}
	public static SeatActivityCommand fromValue(byte value) {
		for (SeatActivityCommand e : SeatActivityCommand.values()) {
			if (e.getValue() == value)
				return e;
		}
		return UNKNOWN;
	}
}
