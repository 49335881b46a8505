/*
 * Pairs each direction that counts as occupied with a drawable, a color and a label resource for
 * icon views. SeatFragment picks HighIsOccupied or LowIsOccupied from a reading's boolean.
 */
package com.brasalia.fochica;

public enum OccupancyIconType implements Iconable {
	LowIsOccupied(0, R.drawable.ic_vertical_align_bottom_black_24dp, R.color.iconDefault, R.string.low_is_occupied),
    HighIsOccupied(1, R.drawable.ic_vertical_align_top_black_24dp, R.color.iconDefault, R.string.high_is_occupied),
    UNKNOWN(255, R.drawable.ic_help_outline_black_24dp, R.color.bad, R.string.unknown);

	private final byte value;
    private final int iconRes;
    private final int colorRes;
    private final int labelRes;

	private OccupancyIconType(byte value, int iconRes, int colorRes, int labelRes) {
		this.value = value;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.labelRes = labelRes;
	}

    /**
     * Lets 255 be written as an int; casting stores it as byte -1.
     */
    private OccupancyIconType(int value, int iconRes, int colorRes, int labelRes) {
        this((byte)value, iconRes, colorRes, labelRes);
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
