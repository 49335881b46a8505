/*
 * Skips the packet's first byte and reads the seat id and first index as unsigned bytes. It then
 * reads one SeatInfo for each full six bytes left and ignores a trailing partial entry, so a
 * 9-byte packet holds one sensor.
 */
package com.brasalia.fochica;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One seat's sensors. Sensors are numbered across the adapter, from firstIndex on.
 */
public class SensorPacket implements Serializable {
    int seatId;
    int firstIndex;
    SeatInfo[] sensors;

    SensorPacket(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data, 1, data.length - 1);
        seatId = b.get() & 0xFF;
        firstIndex = b.get() & 0xFF;
        sensors = new SeatInfo[b.remaining() / 6];
        for (int i = 0; i < sensors.length; i++)
            sensors[i] = new SeatInfo(b);
    }
}
