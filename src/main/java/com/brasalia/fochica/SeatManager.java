/*
 * The read side of the seat data, keyed by adapter address, plus the callbacks pushed when that
 * data changes. A caller gets getSeatCount seats, turns each position into an id with getSeatId,
 * then asks getSeatSnapshot for that id. getSeatState gives the state of the whole adapter.
 */
package com.brasalia.fochica;

/**
 * The seats of the remote adapters, as AlarmScheduler reads them. Seats are found by the id the
 * adapter sends; getSeatId maps a seat's position (the order first seen) to its id.
 */
public interface SeatManager {
    boolean isConnected(String address);
    SeatState getSeatState(String address);
    int getSeatCount(String address);
    int getSeatId(String address, int position);
    SeatSnapshot getSeatSnapshot(String address, int seatId);

    /**
     * Every event except onReset names the adapter. DeviceModelTest shows onSeatStateChanged sent
     * once per change, with -1 as the previous state for the first one.
     */
    interface SeatEventListener {
        void onDeviceConnected(String address);
        void onDeviceDisconnected(String address);
        void onDeviceOnlineChanged(String address, boolean online);
        void onDeviceStatus(String address, int statusMask);
        void onSeatReading(String address, int seatMask, int calibrateMask);
        /**
         * The adapter's seat state changed (2 is Alarm).
         */
        void onSeatStateChanged(String address, int newState, int previousState);
        void onSeatActivity(String address, int seatMask, int occupancyMask);
        void onSeatOccupancy(String address, int occupiedMask, int emptyMask);
        void onDeviceRemoved(String address);
        void onReset();
    }

    interface SeatSnapshot {
        /**
         * The seat's Aggregate entry, or null when the adapter sent none.
         */
        SeatInfo getSeatInfo();
    }
}
