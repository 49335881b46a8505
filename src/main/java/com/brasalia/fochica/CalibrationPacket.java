/*
 * Parses a 'C' notification: after the type and seat id bytes, every full 7 bytes become one
 * SeatReading, read in turn from the shared buffer.
 */
package com.brasalia.fochica;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One seat's calibration readings, in the order of its SensorPacket's sensors.
 */
public class CalibrationPacket implements Serializable {
    int seatId;
    SeatReading[] readings;

    CalibrationPacket(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data, 1, data.length - 1);
        seatId = b.get() & 0xFF;
        // Integer division drops a trailing partial group: 16 bytes leave 14 after type and seat
        // id, giving 2 readings.
        readings = new SeatReading[b.remaining() / 7];
        for (int i = 0; i < readings.length; i++)
            readings[i] = new SeatReading(b);
    }
}
