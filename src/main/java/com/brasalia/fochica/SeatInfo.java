/*
 * Consumes six big-endian bytes from the buffer's position and advances past them. Four enum codes
 * each go through their fromValue, and value is read as a signed short, so 0xFF 0xFE gives -2.
 */
package com.brasalia.fochica;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One sensor's entry of a SensorPacket, read from its 6 bytes (see BleService).
 */
public class SeatInfo implements Serializable {
    SeatType type;
    Location location;
    Occupancy occupancy;
    ActivityMode activityMode;
    int value;

    SeatInfo(ByteBuffer b) {
        type = SeatType.fromValue(b.get());
        location = Location.fromValue(b.get());
        occupancy = Occupancy.fromValue(b.get());
        activityMode = ActivityMode.fromValue(b.get());
        value = b.getShort();
    }
}
