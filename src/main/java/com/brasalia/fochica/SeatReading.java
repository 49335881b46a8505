/*
 * Consumes seven bytes: two signed big-endian shorts, alpha masked to 0..255, a flag that is true
 * for any nonzero byte, and the state code through CalibrationState.fromValue. For example, 0x00
 * 0x64 gives triggerLow 100.
 */
package com.brasalia.fochica;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One sensor's calibration entry of a CalibrationPacket, read from its 7 bytes (see BleService).
 */
public class SeatReading implements Serializable {
    int triggerLow;
    int triggerHigh;
    int alpha;
    boolean highIsOccupied;
    CalibrationState calibrationState;

    SeatReading(ByteBuffer b) {
        triggerLow = b.getShort();
        triggerHigh = b.getShort();
        alpha = b.get() & 0xFF;
        highIsOccupied = b.get() != 0;
        calibrationState = CalibrationState.fromValue(b.get());
    }
}
