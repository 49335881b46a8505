/*
 * Skips the type byte and reads three big-endian shorts. The voltages are masked to 0..65535, so
 * 0x9C 0x40 gives 40000 rather than -25536, while freeRam keeps its sign.
 */
package com.brasalia.fochica;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The adapter's supply voltages and free RAM. freeRam is negative when over 32k.
 */
public class TechnicalPacket implements Serializable {
    int batteryMillivolts;
    int vccMillivolts;
    int freeRam;

    TechnicalPacket(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data, 1, data.length - 1);
        batteryMillivolts = b.getShort() & 0xFFFF;
        vccMillivolts = b.getShort() & 0xFFFF;
        freeRam = b.getShort();
    }
}
