/*
 * Lists the two calibration requests with byte codes; fromValue maps a byte back to one of them.
 */
package com.brasalia.fochica;

enum CalibrationCommand {
	StartCalibrationOccupied(0), StartCalibrationEmpty(1), UNKNOWN(-1);
	private final byte value;
	private CalibrationCommand(byte value) {
		this.value = value;
	}
    private CalibrationCommand(int value) {
        this.value = (byte)value;
    }
	public byte getValue() {
		return value;
	}
	/**
	 * A byte that matches neither command gives UNKNOWN, as does -1 itself, since that is
	 * UNKNOWN's own code.
	 */
	public static CalibrationCommand fromValue(byte value) {
		for (CalibrationCommand e : CalibrationCommand.values()) {
			if (e.getValue() == value)
				return e;
		}
		return UNKNOWN;
	}
}
