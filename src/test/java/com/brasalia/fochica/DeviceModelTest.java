/*
 * Unit tests, run without Android, of how packets are read from bytes and how DeviceModel stores
 * them and notifies. Packets are built from byte arrays whose first byte is the packet letter,
 * which the parsers skip. A Proxy recorder turns each listener call into a string in events. A
 * test then checks the exact order and arguments of the notifications with one list comparison,
 * clearing events first to leave out the calls made during setup.
 */
package com.brasalia.fochica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading the adapter's packets, and the rules by which DeviceModel stores them and tells its
 * listeners.
 */
public class DeviceModelTest {
    private final List<String> events = new ArrayList<>();

    /**
     * A listener of the given type that records each call as "name arguments".
     */
    private <T> T recorder(Class<T> type) {
        // One handler serves every method. args is null for a call with no parameters, such as
        // onMultipleAdaptersForSameDevice, hence the empty array. Returning null suits the void
        // listener methods.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            StringBuilder event = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args)
                event.append(' ').append(arg);
            events.add(event.toString());
            return null;
        }));
    }

    /**
     * Builds a seat's 'S' packet with first index 7 and one six-byte entry per occupancy. The
     * first entry has type byte 0 (Aggregate) and the rest 1 (Pressure); occupancy sits at offset
     * 2 and every other byte is 0. So sensors(4, 1, 0) is 15 bytes: an occupied Aggregate and an
     * empty Pressure sensor.
     */
    private static SensorPacket sensors(int seatId, int... occupancies) {
        byte[] data = new byte[3 + 6 * occupancies.length];
        data[0] = 'S';
        data[1] = (byte) seatId;
        data[2] = 7;
        for (int i = 0; i < occupancies.length; i++) {
            data[3 + 6 * i] = (byte) (i == 0 ? 0 : 1);
            data[5 + 6 * i] = (byte) occupancies[i];
        }
        return new SensorPacket(data);
    }

    /**
     * The fifth byte is the seat state and the sixth the level, here 0. The other bytes make a
     * packet that can receive, as the first test asserts.
     */
    private static LogicalPacket logical(int seatState) {
        return new LogicalPacket(new byte[] {'L', 1, 2, 1, (byte) seatState, 0});
    }

    @Test
    public void packetsAreReadFromTheAdaptersBytes() {
        // The voltages are masked unsigned, so 0x9C40 is 40000 and 0x0CE4 is 3300. Free RAM 0x9000
        // stays signed, giving -28672.
        TechnicalPacket technical = new TechnicalPacket(new byte[] {'T', (byte) 0x9C, 0x40, 0x0C, (byte) 0xE4, (byte) 0x90, 0x00});
        assertEquals(40000, technical.batteryMillivolts);
        assertEquals(3300, technical.vccMillivolts);
        assertEquals(-28672, technical.freeRam);

        LogicalPacket logical = new LogicalPacket(new byte[] {'L', 3, 4, 0, 2, 1});
        assertEquals(3, logical.connectedClients);
        assertEquals(4, logical.totalClients);
        assertFalse(logical.canReceivePackets());
        assertEquals(2, logical.seatState.state);
        assertEquals(1, logical.seatState.level);
        assertTrue(logical(0).canReceivePackets());

        // Entry bytes 2, 3, 1, 1 give Capacitive, Belt, Occupied and Deactivated. 0xFFFE read as a
        // signed short is -2.
        SensorPacket sensors = new SensorPacket(new byte[] {'S', 5, 9, 2, 3, 1, 1, (byte) 0xFF, (byte) 0xFE});
        assertEquals(5, sensors.seatId);
        assertEquals(9, sensors.firstIndex);
        assertEquals(SeatType.Capacitive, sensors.sensors[0].type);
        assertEquals(Location.Belt, sensors.sensors[0].location);
        assertEquals(Occupancy.Occupied, sensors.sensors[0].occupancy);
        assertEquals(ActivityMode.Deactivated, sensors.sensors[0].activityMode);
        assertEquals(-2, sensors.sensors[0].value);

        // The reading starts at the third byte: 0,100 is 100 and 1,0 is 256. 200 survives the 0xFF
        // mask, 1 sets highIsOccupied, and 9 falls through to UNKNOWN.
        CalibrationPacket calibration = new CalibrationPacket(new byte[] {'C', 5, 0, 100, 1, 0, (byte) 200, 1, 9});
        assertEquals(100, calibration.readings[0].triggerLow);
        assertEquals(256, calibration.readings[0].triggerHigh);
        assertEquals(200, calibration.readings[0].alpha);
        assertTrue(calibration.readings[0].highIsOccupied);
        assertEquals(CalibrationState.UNKNOWN, calibration.readings[0].calibrationState);
    }

    @Test
    public void adaptersAndConnectionStagesAreReportedOnce() {
        DeviceModel model = new DeviceModel();
        model.setListener(recorder(DeviceModel.SeatEventListener.class));
        // A repeated state is not reported. An address's first state brings onNewRemoteAdapter
        // before its change from 0. B reaching 2 while A is at 2 adds
        // onMultipleAdaptersForSameDevice. An unknown address reads as 0.
        model.setConnectionState("A", 1);
        model.setConnectionState("A", 1);
        model.setConnectionState("A", 2);
        model.setConnectionState("B", 2);
        assertEquals(List.of("onNewRemoteAdapter A", "onConnectionStateChanged A 0 1", "onConnectionStateChanged A 1 2",
                "onNewRemoteAdapter B", "onConnectionStateChanged B 0 2", "onMultipleAdaptersForSameDevice"), events);
        assertEquals(List.of("A", "B"), model.getAdapterAddresses());
        assertEquals(0, model.getConnectionState("C"));
    }

    @Test
    public void seatsAreKeptByIdInTheOrderFirstSeen() {
        DeviceModel model = new DeviceModel();
        model.setListener(recorder(DeviceModel.SeatEventListener.class));
        model.setConnectionState("A", 2);
        events.clear();
        // Seat 4 takes position 0, and seat 2, first seen in the calibration packet, takes
        // position 1. The same sensor count again gives onSeatData, while a third sensor gives
        // onSeatReset.
        model.setSensorPacket("A", sensors(4, 1, 0));
        model.setCalibrationPacket("A", new CalibrationPacket(new byte[] {'C', 2, 0, 1, 0, 2, 3, 0, 2}));
        model.setSensorPacket("A", sensors(4, 0, 0));
        model.setSensorPacket("A", sensors(4, 0, 0, 1));
        assertEquals(List.of("onNewSeat A 4", "onSeatData A 4 4", "onNewSeat A 2", "onSeatChanged A 2 2",
                "onSeatData A 4 4", "onSeatReset A 4 4"), events);

        assertEquals(2, model.getSeatCount("A"));
        assertEquals(2, model.getSeatId("A", 1));
        assertEquals(1, model.getSeatPosition("A", 2));
        assertEquals(-1, model.getSeatPosition("A", 3));
        assertNull(model.getSeatData("A", 3));
        // Items follow the latest packet. Item 2's index is firstIndex 7 plus 2; it is occupied
        // and has no reading, because calibration came only for seat 2. The snapshot's Aggregate
        // entry is now empty.
        List<SeatItem> items = model.getSeatData("A", 4);
        assertEquals(3, items.size());
        assertEquals(9, items.get(2).index);
        assertEquals(Occupancy.Occupied, items.get(2).info.occupancy);
        assertNull(items.get(2).reading);
        assertEquals(Occupancy.Empty, model.getSeatSnapshot("A", 4).getSeatInfo().occupancy);
        // Seat 2 has readings only, so it has no items and no SeatInfo.
        assertTrue(model.getSeatData("A", 2).isEmpty());
        assertNull(model.getSeatSnapshot("A", 2).getSeatInfo());
    }

    @Test
    public void seatStateChangesReachTheSeatEventListener() {
        DeviceModel model = new DeviceModel();
        model.registerSeatEventListener(recorder(SeatManager.SeatEventListener.class));
        // The first state reports -1 as the previous one, and the repeated 2 reports nothing.
        model.setLogicalPacket("A", logical(0));
        model.setLogicalPacket("A", logical(2));
        model.setLogicalPacket("A", logical(2));
        model.setLogicalPacket("A", logical(1));
        assertEquals(List.of("onSeatStateChanged A 0 -1", "onSeatStateChanged A 2 0", "onSeatStateChanged A 1 2"), events);
        assertEquals(1, model.getSeatState("A").state);
    }

    @Test
    public void deepCloneCopiesTheDataWithoutTheListeners() {
        DeviceModel model = new DeviceModel();
        model.setListener(recorder(DeviceModel.SeatEventListener.class));
        model.setConnectionState("A", 2);
        model.setSensorPacket("A", sensors(1, 1));
        // events, cleared after cloning, stays empty, so the copy has no listener. The original
        // keeps its occupied seat and its single adapter, so the copy shares neither.
        DeviceModel copy = model.deepClone();
        events.clear();
        copy.setConnectionState("B", 2);
        copy.setSensorPacket("A", sensors(1, 0));
        assertTrue(events.isEmpty());
        assertTrue(copy.isConnected("A"));
        assertEquals(Occupancy.Empty, copy.getSeatSnapshot("A", 1).getSeatInfo().occupancy);
        assertEquals(Occupancy.Occupied, model.getSeatSnapshot("A", 1).getSeatInfo().occupancy);
        assertEquals(1, model.getAdapterCount());
        assertArrayEquals(new Object[] {"A", "B"}, copy.getAdapterAddresses().toArray());
    }
}
