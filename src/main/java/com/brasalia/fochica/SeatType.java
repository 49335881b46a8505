/*
 * Maps each sensor kind to a byte from 0 to 3, with UNKNOWN as 255, which the cast stores as -1.
 * fromValue returns UNKNOWN for any unmatched byte.
 */
package com.brasalia.fochica;

/**
 * A sensor's kind. The Aggregate entry of a seat carries the seat's state as a whole.
 */
public enum SeatType {
	Aggregate(0), Pressure(1), Capacitive(2), Buckle(3), UNKNOWN(255);
	private final byte value;
    private SeatType(int value) {
        this.value = (byte)value;
    }
	public byte getValue() {
		return value;
	}
	public static SeatType fromValue(byte value) {
		for (SeatType e : SeatType.values()) {
			if (e.getValue() == value)
				return e;
		}
		return UNKNOWN;
	}
    /**
     * The label shown in a sensor row.
     */
    public String getLabel() {
        // The label is the constant's own name, so a Pressure sensor shows Pressure.
        return name();
    }
}
