/*
 * Gives each connection stage number from BleService a constant with its icon, tint and label; 0,
 * 1 and 2 are the numbers DeviceModel stores.
 */
package com.brasalia.fochica;

/**
 * An adapter's connection stage as BleService reports it.
 */
public enum ConnectionState implements Iconable {
	Disconnected(0, R.drawable.ic_bluetooth_disabled, R.color.bad, R.string.disconnected),
    Connecting(1, R.drawable.ic_bluetooth_searching, R.color.warning, R.string.connecting),
    Connected(2, R.drawable.ic_bluetooth_connected, R.color.good, R.string.connected),
    UNKNOWN(255, R.drawable.ic_help_outline_black_24dp, R.color.iconDefault, R.string.unknown);

	private final byte value;
    private final int iconRes;
    private final int colorRes;
    private final int labelRes;

    /**
     * The value is narrowed to a byte so it compares directly with a byte from a packet or a cast
     * stage number.
     */
    private ConnectionState(int value, int iconRes, int colorRes, int labelRes) {
        this.value = (byte)value;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.labelRes = labelRes;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Stages outside 0 to 2 give UNKNOWN, drawn in the default icon colour instead of the bad one.
	 */
	public static ConnectionState fromValue(byte value) {
		for (ConnectionState e : ConnectionState.values()) {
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
