/*
 * Decodes occupancy bytes from sensor packets and supplies the icon, tint and label each value
 * shows.
 */
package com.brasalia.fochica;

/**
 * Whether a sensor, or a seat as a whole, finds the seat occupied.
 */
public enum Occupancy implements Iconable {
	Empty(0, R.drawable.ic_seat_empty, R.color.good, R.string.empty),
    Occupied(1, R.drawable.ic_seat_occupied, R.color.warning, R.string.occupied),
    UNKNOWN(255, R.drawable.ic_help_outline_black_24dp, R.color.bad, R.string.unknown);

	private final byte value;
    private final int iconRes;
    private final int colorRes;
    private final int labelRes;

    private Occupancy(int value, int iconRes, int colorRes, int labelRes) {
        this.value = (byte)value;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.labelRes = labelRes;
	}

	public byte getValue() {
		return value;
	}

	public static Occupancy fromValue(byte value) {
		// Any byte matching no constant maps to UNKNOWN; UNKNOWN's own 255 is stored as the byte
		// -1, so a reported 0xFF matches it directly.
		for (Occupancy e : Occupancy.values()) {
			if (e.getValue() == value)
				return e;
		}
		return UNKNOWN;
	}

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int getColorRes() {
        return colorRes;
    }

    @Override
    public int getLabelRes() {
        return labelRes;
    }
}
