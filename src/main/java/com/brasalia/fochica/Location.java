/*
 * Decodes the sensor-location byte of a sensor packet into a named value.
 */
package com.brasalia.fochica;

/**
 * Where on the seat a sensor sits.
 */
public enum Location {
	Whole(0), Bottom(1), Back(2), Belt(3), UNKNOWN(255);
	private final byte value;
    private Location(int value) {
        this.value = (byte)value;
    }
	public byte getValue() {
		return value;
	}
	public static Location fromValue(byte value) {
		// A byte matching no constant gives UNKNOWN; getLabel returns the constant's name, such as
		// Belt.
		for (Location e : Location.values()) {
			if (e.getValue() == value)
				return e;
		}
		return UNKNOWN;
	}
    /**
     * The label shown in a sensor row.
     */
    public String getLabel() {
        return name();
    }
}
