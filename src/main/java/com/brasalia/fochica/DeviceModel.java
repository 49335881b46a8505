/*
 * BleService feeds it through the synchronized set* methods, and readers query it by adapter
 * address or take a detached copy through deepClone. Lookups for an address that never reported
 * fall back to a shared empty adapter instead of failing, and only the set* methods add adapters
 * and seats. Two listeners receive events: a DeviceModel.SeatEventListener for data and structure
 * changes, and a SeatManager listener for seat state changes only. Each is a single reference that
 * a new registration replaces.
 */
package com.brasalia.fochica;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * What the remote adapters reported, per adapter address: the connection state, the last
 * technical and logical packets, each seat's sensor and calibration packets, and when data last
 * came. Seats are kept in the order first seen and found by the id the adapter sends. The set*
 * methods store what came and tell the listeners; the listeners are not serialized.
 */
public class DeviceModel implements SeatManager, Serializable {

    /**
     * Called from inside the synchronized set* methods, on the thread that called them.
     */
    public interface SeatEventListener {
        void onNewRemoteAdapter(String adapterAddress);
        void onConnectionStateChanged(String adapterAddress, int previousState, int newState);
        /**
         * A second adapter is connected at the same time as another one.
         */
        void onMultipleAdaptersForSameDevice();
        void onAutoModeChanged(String adapterAddress, boolean auto);
        void onTechnicalData(String adapterAddress);
        void onLogicalData(String adapterAddress);
        void onNewSeat(String adapterAddress, int seatIndex);
        /**
         * The seat's number of sensors changed.
         */
        void onSeatReset(String deviceAddress, int seatIndex, int seatId);
        void onSeatData(String deviceAddress, int seatIndex, int seatId);
        /**
         * The seat's calibration data changed.
         */
        void onSeatChanged(String deviceAddress, int seatIndex, int seatId);
    }

    /**
     * firstIndex is the adapter-wide number of the seat's first sensor; infos come from sensor
     * packets and readings from calibration packets, matched by position.
     */
    private static class Seat implements Serializable {
        int id;
        int firstIndex;
        SeatInfo[] infos = new SeatInfo[0];
        SeatReading[] readings = new SeatReading[0];

        Seat(int id) {
            this.id = id;
        }
    }

    /**
     * connectionState starts at 0, which reads as disconnected until setConnectionState runs.
     */
    private static class RemoteAdapter implements Serializable {
        int connectionState;
        TechnicalPacket technical;
        LogicalPacket logical;
        Date lastReceived;
        Date lastTechnicalReceived;
        Date lastSensorReceived;
        ArrayList<Seat> seats = new ArrayList<>();
    }

    /**
     * Stands for an address that never reported: no state, no data, no seats.
     */
    private static final RemoteAdapter UNKNOWN_ADAPTER = new RemoteAdapter();

    /**
     * addresses keeps first-seen order and adapters gives lookup; getOrAddAdapter adds to both
     * together, so they always hold the same keys.
     */
    private final ArrayList<String> addresses = new ArrayList<>();
    private final HashMap<String, RemoteAdapter> adapters = new HashMap<>();
    /**
     * Transient, so serialization, and with it deepClone, leaves both listeners null in the copy.
     */
    private transient SeatEventListener listener;
    private transient SeatManager.SeatEventListener seatEventListener;

    void setListener(SeatEventListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any earlier listener; BleService registers its AlarmScheduler here.
     */
    void registerSeatEventListener(SeatManager.SeatEventListener seatEventListener) {
        this.seatEventListener = seatEventListener;
    }

    /**
     * Synchronized so no set* call changes the model mid-write; the object-stream round trip
     * yields a copy that shares nothing with this one and, lacking listeners, raises no events. A
     * failure in either stream is rethrown as IllegalStateException.
     */
    synchronized DeviceModel deepClone() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (DeviceModel) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The live list, in the order the adapters were first seen.
     */
    List<String> getAdapterAddresses() {
        return addresses;
    }

    int getAdapterCount() {
        return addresses.size();
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected; 0 for an unknown address.
     */
    int getConnectionState(String address) {
        return adapter(address).connectionState;
    }

    @Override
    public boolean isConnected(String address) {
        return getConnectionState(address) == 2;
    }

    @Override
    public SeatState getSeatState(String address) {
        // Null until the first logical packet arrives, and for an unknown address.
        LogicalPacket logical = getLogicalPacket(address);
        return logical == null ? null : logical.seatState;
    }

    TechnicalPacket getTechnicalPacket(String address) {
        return adapter(address).technical;
    }

    LogicalPacket getLogicalPacket(String address) {
        return adapter(address).logical;
    }

    Date getLastDeviceReceived(String address) {
        return adapter(address).lastReceived;
    }

    Date getLastTechnicalReceived(String address) {
        return adapter(address).lastTechnicalReceived;
    }

    Date getLastSensorReceived(String address) {
        return adapter(address).lastSensorReceived;
    }

    @Override
    public int getSeatCount(String address) {
        return adapter(address).seats.size();
    }

    @Override
    public int getSeatId(String address, int position) {
        // Position follows first-seen order; an out-of-range position throws
        // IndexOutOfBoundsException.
        return adapter(address).seats.get(position).id;
    }

    /**
     * The position of the seat with this id, or -1.
     */
    int getSeatPosition(String address, int seatId) {
        ArrayList<Seat> seats = adapter(address).seats;
        for (int position = 0; position < seats.size(); position++) {
            if (seats.get(position).id == seatId)
                return position;
        }
        return -1;
    }

    private RemoteAdapter adapter(String address) {
        // The shared fallback is only ever read, never written, so getters for unknown addresses
        // stay empty.
        return adapters.getOrDefault(address, UNKNOWN_ADAPTER);
    }

    private Seat findSeat(String address, int seatId) {
        int position = getSeatPosition(address, seatId);
        return position == -1 ? null : adapter(address).seats.get(position);
    }

    /**
     * A new list with one item per sensor, or null for an unknown seat.
     */
    List<SeatItem> getSeatData(String address, int seatId) {
        Seat seat = findSeat(address, seatId);
        if (seat == null)
            return null;
        List<SeatItem> items = new ArrayList<>();
        // A seat with fewer readings than sensors gets null readings for the rest: with firstIndex
        // 4, three infos and two readings, the items are numbered 4, 5 and 6, and the last has no
        // reading.
        for (int i = 0; i < seat.infos.length; i++)
            items.add(new SeatItem(seat.firstIndex + i, seat.infos[i], i < seat.readings.length ? seat.readings[i] : null));
        return items;
    }

    @Override
    public SeatSnapshot getSeatSnapshot(String address, int seatId) {
        Seat seat = findSeat(address, seatId);
        if (seat == null)
            return null;
        SeatInfo aggregate = null;
        // Only the first sensor of type Aggregate is taken; with none, the snapshot's info is
        // null.
        for (SeatInfo info : seat.infos) {
            if (aggregate == null && info.type == SeatType.Aggregate)
                aggregate = info;
        }
        final SeatInfo seatInfo = aggregate;
        return new SeatSnapshot() {
            @Override
            public SeatInfo getSeatInfo() {
                return seatInfo;
            }
        };
    }

    private RemoteAdapter getOrAddAdapter(String address) {
        RemoteAdapter adapter = adapters.get(address);
        if (adapter == null) {
            adapter = new RemoteAdapter();
            adapters.put(address, adapter);
            addresses.add(address);
            // onNewRemoteAdapter fires once per address, on the first stored event of any kind.
            if (listener != null)
                listener.onNewRemoteAdapter(address);
        }
        return adapter;
    }

    /**
     * Returns the seat, adding it when new; the caller tells onNewSeat once its data is stored.
     */
    private Seat getOrAddSeat(String address, int seatId) {
        Seat seat = findSeat(address, seatId);
        if (seat == null) {
            seat = new Seat(seatId);
            // This uses adapters.get rather than adapter, so the caller must already have added
            // the address through getOrAddAdapter.
            adapters.get(address).seats.add(seat);
        }
        return seat;
    }

    synchronized void setConnectionState(String address, int state) {
        RemoteAdapter adapter = getOrAddAdapter(address);
        int previousState = adapter.connectionState;
        // The state is stored even with no listener; events need an actual change.
        adapter.connectionState = state;
        if (previousState == state || listener == null)
            return;
        listener.onConnectionStateChanged(address, previousState, state);
        // Reaching connected while another address is connected raises the warning: with A
        // connected, B going from 1 to 2 calls onMultipleAdaptersForSameDevice once.
        if (state == 2) {
            for (String other : addresses) {
                if (!other.equals(address) && isConnected(other)) {
                    listener.onMultipleAdaptersForSameDevice();
                    break;
                }
            }
        }
    }

    synchronized void setTechnicalPacket(String address, TechnicalPacket packet) {
        RemoteAdapter adapter = getOrAddAdapter(address);
        adapter.technical = packet;
        // Both timestamps share one Date instance.
        adapter.lastReceived = adapter.lastTechnicalReceived = new Date();
        if (listener != null)
            listener.onTechnicalData(address);
    }

    synchronized void setLogicalPacket(String address, LogicalPacket packet) {
        RemoteAdapter adapter = getOrAddAdapter(address);
        // -1 marks no previous packet; state bytes are read unsigned, 0 to 255, so the first
        // packet always counts as a change.
        int previousState = adapter.logical == null ? -1 : adapter.logical.seatState.state;
        adapter.logical = packet;
        adapter.lastReceived = new Date();
        if (listener != null)
            listener.onLogicalData(address);
        // The SeatManager listener is checked on its own, so it hears state changes even with no
        // data listener set.
        if (seatEventListener != null && packet.seatState.state != previousState)
            seatEventListener.onSeatStateChanged(address, packet.seatState.state, previousState);
    }

    synchronized void setSensorPacket(String address, SensorPacket packet) {
        RemoteAdapter adapter = getOrAddAdapter(address);
        // Counting seats before getOrAddSeat is how a newly added seat is detected below.
        int seatCount = adapter.seats.size();
        Seat seat = getOrAddSeat(address, packet.seatId);
        // A reset is only a change in sensor count on a seat that already had sensors: going from
        // 3 to 4 is a reset, but the first packet, from 0, is not.
        boolean reset = seat.infos.length != 0 && seat.infos.length != packet.sensors.length;
        seat.firstIndex = packet.firstIndex;
        // Readings are left as they were, so until the next calibration packet they stay paired
        // with sensors by position.
        seat.infos = packet.sensors;
        adapter.lastReceived = adapter.lastSensorReceived = new Date();
        if (listener == null)
            return;
        if (adapter.seats.size() > seatCount)
            listener.onNewSeat(address, packet.seatId);
        if (reset)
            listener.onSeatReset(address, packet.seatId, packet.seatId);
        else
            listener.onSeatData(address, packet.seatId, packet.seatId);
    }

    synchronized void setCalibrationPacket(String address, CalibrationPacket packet) {
        RemoteAdapter adapter = getOrAddAdapter(address);
        int seatCount = adapter.seats.size();
        // A calibration packet can create the seat before its sensor packet; getSeatData then
        // returns an empty list, because infos is still empty.
        Seat seat = getOrAddSeat(address, packet.seatId);
        seat.readings = packet.readings;
        adapter.lastReceived = new Date();
        if (listener == null)
            return;
        if (adapter.seats.size() > seatCount)
            listener.onNewSeat(address, packet.seatId);
        listener.onSeatChanged(address, packet.seatId, packet.seatId);
    }
}
