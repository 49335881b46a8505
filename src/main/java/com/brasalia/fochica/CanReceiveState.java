/*
 * Maps the third byte of a logical packet to a constant with display resources;
 * LogicalPacket.canReceivePackets is true only for BiDirectional.
 */
package com.brasalia.fochica;

/**
 * Whether the adapter accepts packets from this client (commands) or only sends.
 */
public enum CanReceiveState implements Iconable {
	UniDirectional(0, R.drawable.ic_unidirectional, R.color.iconDefault, R.string.unidirectional),
    BiDirectional(1, R.drawable.ic_bidirectional, R.color.good, R.string.bidirectional),
    UNKNOWN(255, R.drawable.ic_help_outline_black_24dp, R.color.bad, R.string.unknown);

	private final byte value;
    private final int iconRes;
    private final int colorRes;
    private final int labelRes;

    private CanReceiveState(int value, int iconRes, int colorRes, int labelRes) {
        this.value = (byte)value;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.labelRes = labelRes;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Bytes other than 0, 1 and 0xFF fall through to UNKNOWN, and since that is not BiDirectional
	 * such an adapter counts as not accepting commands.
	 */
	public static CanReceiveState fromValue(byte value) {
		for (CanReceiveState e : CanReceiveState.values()) {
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
