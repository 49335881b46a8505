/*
 * Parses an 'L' notification, skipping its type byte.
 */
package com.brasalia.fochica;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The adapter's clients, whether it accepts packets from this one, and its seat state.
 */
public class LogicalPacket implements Serializable {
    int connectedClients;
    int totalClients;
    CanReceiveState canReceive;
    SeatState seatState;

    LogicalPacket(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data, 1, data.length - 1);
        // & 0xFF reads the byte unsigned, so -1 counts as 255.
        connectedClients = b.get() & 0xFF;
        totalClients = b.get() & 0xFF;
        canReceive = CanReceiveState.fromValue(b.get());
        // Java evaluates arguments left to right, so the seat state byte is read before the alarm
        // level.
        seatState = new SeatState(b.get() & 0xFF, b.get() & 0xFF);
    }

    boolean canReceivePackets() {
        return canReceive == CanReceiveState.BiDirectional;
    }
}
