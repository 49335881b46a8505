/*
 * Opens AlarmActivity after a configurable delay when a connected device's seat state becomes 2,
 * and cancels that pending alarm when the state leaves 2. Of the SeatManager events, only
 * onSeatStateChanged acts: it checks the device's SeatState, looks up the first non-empty
 * aggregate seat, and starts a Timer for that address. The timers map holds at most one Timer per
 * address, because starting cancels the one it replaces and stopping cancels and removes it.
 */
package com.brasalia.fochica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmScheduler implements SeatManager.SeatEventListener {
    private static final String TAG = "w";

    private SeatManager seatManager;
    private Context context;

    /**
     * Keyed by device address; an entry stays after its timer fires until it is stopped or
     * replaced.
     */
    private HashMap<String, Timer> timers = new HashMap<>();

    AlarmScheduler(SeatManager seatManager, Context context) {
        this.seatManager = seatManager;
        this.context = context;
    }

    private void startTimer(final String address, final int seatId, final Occupancy state) {
        Log.d(TAG, "startTimer: " + address);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Seconds from the default shared preferences, 0 when unset; for example, 5 becomes 5000
        // ms, and 0 fires at once.
        int delaySeconds = pref.getInt("alarm_delay", 0);
        Timer timer = new Timer();

        // Runs on the Timer's own thread; NEW_TASK allows starting the activity from a context
        // that is not an Activity.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "run: alarm");
                Intent intent = new Intent(context, AlarmActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("remote_address", address);
                intent.putExtra("seatid", seatId);
                intent.putExtra("state", state.toString());
                context.startActivity(intent);
            }
        }, delaySeconds * 1000);

        // Store first, then cancel any timer it displaced, so only the newest alarm per address
        // can fire.
        Timer oldTimer = timers.put(address, timer);
        if (oldTimer != null)
            oldTimer.cancel();
    }

    private void stopTimer(String address) {
        Log.d(TAG, "stopTimer: " + address);
        Timer timer = timers.get(address);
        if (timer != null) {
            timer.cancel();
            timers.remove(address);
        }
    }

    class AlarmInfo {
        int seatId;
        Occupancy occupancy;

        AlarmInfo(int seatId, Occupancy occupancy) {
            this.seatId = seatId;
            this.occupancy = occupancy;
        }

        /**
         * seatId -1 marks that no seat matched; occupancy stays null.
         */
        AlarmInfo() {
            seatId = -1;
        }
    }

    /**
     * Connection, reading and occupancy events are ignored; only seat state changes affect timers.
     */
    @Override
    public void onDeviceConnected(String address) {
    }

    @Override
    public void onDeviceDisconnected(String address) {
    }

    @Override
    public void onDeviceOnlineChanged(String address, boolean online) {
    }

    @Override
    public void onDeviceStatus(String address, int statusMask) {

    }

    @Override
    public void onSeatReading(String address, int seatMask, int calibrateMask) {

    }

    @Override
    public void onSeatStateChanged(String address, int newState, int previousState) {
        // if state changed to Alarm
        // start timer for alarm delay
        if (newState == 2 && seatManager.isConnected(address)) {
            SeatState state = seatManager.getSeatState(address);
            // No alarm without a state reading or when its level is above 1.
            if (state != null && state.level <= 1) {
                AlarmInfo alarmInfo = findAlarmInfo(address);
                if (alarmInfo.seatId != -1)
                    startTimer(address, alarmInfo.seatId, alarmInfo.occupancy);
            }
        }

        // if state changed from Alarm to something else
        // stop timer
        if (previousState == 2)
            stopTimer(address);
    }

    private AlarmInfo findAlarmInfo(String address) {
        // Walks positions in order and returns the first aggregate seat whose occupancy is not
        // Empty, otherwise the -1 placeholder.
        for (int position = 0; position < seatManager.getSeatCount(address); ++position) {
            int id = seatManager.getSeatId(address, position);
            SeatManager.SeatSnapshot snapshot = seatManager.getSeatSnapshot(address, id);
            if (snapshot != null) {
                SeatInfo info = snapshot.getSeatInfo();
                if (info != null && info.type == SeatType.Aggregate && info.occupancy != Occupancy.Empty)
                    return new AlarmInfo(id, info.occupancy);
            }
        }
        return new AlarmInfo();
    }

    @Override
    public void onSeatActivity(String address, int seatMask, int occupancyMask) {

    }

    @Override
    public void onSeatOccupancy(String address, int occupiedMask, int emptyMask) {

    }

    @Override
    public void onDeviceRemoved(String address) {
    }

    @Override
    public void onReset() {
    }
}
