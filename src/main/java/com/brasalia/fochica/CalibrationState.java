/*
 * Maps the calibration-state byte of a calibration packet to a constant carrying the icon, tint
 * and label it shows.
 */
package com.brasalia.fochica;

/**
 * A sensor's calibration as the adapter reports it.
 */
public enum CalibrationState implements Iconable {
	Uncalibrated(0, R.drawable.ic_calibration_none, R.color.bad, R.string.uncalibrated),
    Calibrating(1, R.drawable.ic_calibrating, R.color.warning, R.string.calibrating),
    Calibrated(2, R.drawable.ic_calibrated, R.color.good, R.string.calibrated),
    UNKNOWN(255, R.drawable.ic_help_outline_black_24dp, R.color.bad, R.string.unknown);

	private final byte value;
    private final int iconRes;
    private final int colorRes;
    private final int labelRes;

    /**
     * The int is narrowed to a byte, so 255 is kept as -1 and still equals a raw 0xFF byte from a
     * packet.
     */
    private CalibrationState(int value, int iconRes, int colorRes, int labelRes) {
        this.value = (byte)value;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.labelRes = labelRes;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * A linear search over the constants; a byte with no match, such as 7, gives UNKNOWN instead
	 * of an exception.
	 */
	public static CalibrationState fromValue(byte value) {
		for (CalibrationState e : CalibrationState.values()) {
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
