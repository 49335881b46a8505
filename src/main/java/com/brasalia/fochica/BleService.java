/*
 * Runs as a sticky, bound service that scans for adapters advertising SERVICE_UUID, opens one GATT
 * connection per address and turns each notification into a packet object. Every packet and
 * connection stage goes first into the shared DeviceModel and then out as an app-local broadcast
 * carrying the adapter address. Commands travel the other way through write, and reach only
 * adapters with an open connection. gatts holds one entry per address from the first scan result
 * until disconnection, and that keying stops repeated scan results from opening a second
 * connection.
 */
package com.brasalia.fochica;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Finds the seat adapters over Bluetooth LE, connects to each, keeps what they report in a
 * DeviceModel and sends it on as broadcasts to this app (MainActivity). AlarmScheduler watches the
 * model for the alarm state.
 *
 * An adapter offers SERVICE_UUID with a DATA_UUID characteristic that notifies packets and a
 * COMMAND_UUID characteristic that takes commands. Numbers are big-endian; the first byte names the
 * packet:
 * 'T' technical:   battery mV (u16), Vcc mV (u16), free RAM (s16, negative when over 32k)
 * 'L' logical:     connected clients (u8), total clients (u8), CanReceiveState (u8),
 *                  seat state (u8, 2 is Alarm), alarm level (u8)
 * 'S' sensors:     seat id (u8), number of the seat's first sensor on the adapter (u8), then 6 bytes a
 *                  sensor: SeatType, Location, Occupancy, ActivityMode (u8 each), value (s16)
 * 'C' calibration: seat id (u8), then 7 bytes a sensor, in the order of its 'S' packet:
 *                  trigger low (s16), trigger high (s16), alpha (u8), high is occupied (u8, 0 or 1),
 *                  CalibrationState (u8)
 * Commands:
 * 'c' calibrate:   seat id (u8), CalibrationCommand (u8)
 * 'a' activity:    sensor number (u8), SeatActivityCommand (u8)
 */
public class BleService extends Service {
    private static final String TAG = BleService.class.getSimpleName();

    static final UUID SERVICE_UUID = UUID.fromString("7a3e0001-4c52-4f0b-9d1e-53a7e1c0b001");
    static final UUID DATA_UUID = UUID.fromString("7a3e0002-4c52-4f0b-9d1e-53a7e1c0b001");
    static final UUID COMMAND_UUID = UUID.fromString("7a3e0003-4c52-4f0b-9d1e-53a7e1c0b001");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the adapter to send notifications.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Prefixes every broadcast action and extra name, so receivers must match these full strings.
     */
    private static final String PREFIX = "com.brasalia.fochica.bleservice.";

    private final DeviceModel model = new DeviceModel();
    /**
     * Connections by device address; an entry is added before the link is up and removed only when
     * it goes down.
     */
    private final HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    private BluetoothLeScanner scanner;

    /**
     * Lets a component in this process that binds the service reach it directly through
     * getService.
     */
    public class BleBinder extends Binder {
        BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new BleBinder();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // Scanning keeps running after a match, so one adapter is reported again and again; an
            // address already in gatts is skipped.
            if (gatts.containsKey(address))
                return;
            Log.d(TAG, "onScanResult: connecting " + address);
            // The address enters the model as connecting before connectGatt is even called.
            setStage(address, 1);
            // autoConnect false asks for a direct connection now, not a background wait.
            gatts.put(address, result.getDevice().connectGatt(BleService.this, false, gattCallback));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.d(TAG, "onConnectionStateChange: " + address + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setStage(address, 2);
                // Notifications can only be enabled once services are known, which continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing frees the connection, and removing the entry lets the next scan result
                // for this address connect again, since the scan is still running.
                gatt.close();
                gatts.remove(address);
                setStage(address, 0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic data = gatt.getService(SERVICE_UUID).getCharacteristic(DATA_UUID);
            // Enabling takes two steps: setCharacteristicNotification turns on local delivery, and
            // the descriptor write asks the adapter to start sending.
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        // Older Android versions call this two-argument form and newer ones the three-argument
        // form; both feed onPacket.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onPacket(gatt.getDevice().getAddress(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onPacket(gatt.getDevice().getAddress(), value);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // AlarmScheduler becomes the model's SeatManager listener and hears of seat state changes
        // from setLogicalPacket.
        model.registerSeatEventListener(new AlarmScheduler(model, this));
        // Without the location permission MainActivity asks for it and then calls
        // initializeBluetooth itself.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            initializeBluetooth();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // scanner is null when Bluetooth was never started, so stopScan is skipped.
        if (scanner != null)
            scanner.stopScan(scanCallback);
        for (BluetoothGatt gatt : gatts.values())
            gatt.close();
        gatts.clear();
        super.onDestroy();
    }

    DeviceModel getModel() {
        return model;
    }

    int getProtocolVersion() {
        return 1;
    }

    /**
     * Starts scanning for the adapters; false when the phone has no Bluetooth or it is off.
     */
    boolean initializeBluetooth() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A phone without an adapter and a switched-off adapter both leave scanner null, which is
        // the false case.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null)
            return false;
        // The filter limits results to devices advertising SERVICE_UUID; default scan settings are
        // used.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        return true;
    }

    /**
     * Drops every connection and scans again, which connects to each adapter anew.
     */
    void reconnect() {
        // Iterating over a copy keeps the loop apart from the map, which onConnectionStateChange
        // changes as disconnections come in.
        for (BluetoothGatt gatt : new ArrayList<>(gatts.values()))
            gatt.disconnect();
        // Stopping first means initializeBluetooth starts a fresh scan with the same callback.
        if (scanner != null)
            scanner.stopScan(scanCallback);
        initializeBluetooth();
    }

    void sendCalibrationCommand(String address, int seatId, CalibrationCommand command) {
        // For example seat 3 gives the bytes 'c', 3 and the command's value; ids above 255 lose
        // their upper bits in the cast.
        write(address, new byte[] {'c', (byte) seatId, command.getValue()});
    }

    void sendSeatActivityCommand(String address, int sensorIndex, SeatActivityCommand command) {
        write(address, new byte[] {'a', (byte) sensorIndex, command.getValue()});
    }

    private void write(String address, byte[] bytes) {
        // With no open connection for the address, the command is dropped without notice.
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null)
            return;
        BluetoothGattCharacteristic command = gatt.getService(SERVICE_UUID).getCharacteristic(COMMAND_UUID);
        command.setValue(bytes);
        gatt.writeCharacteristic(command);
    }

    /**
     * An int that a list preference keeps as a string; defaultValue when there is none.
     */
    static int readIntPreference(SharedPreferences prefs, String key, int defaultValue) {
        String value = prefs.getString(key, null);
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private void setStage(String address, int stage) {
        // Stages use ConnectionState's numbers, 0 disconnected, 1 connecting and 2 connected, and
        // the broadcast carries the number itself.
        model.setConnectionState(address, stage);
        broadcast(new Intent(PREFIX + "ACTION_CONNECTION_STAGE_CHANGED").putExtra(PREFIX + "EXTRA_DATA", stage), address);
    }

    private void onPacket(String address, byte[] data) {
        Serializable packet;
        String action;
        // The first byte picks the parser, for example 'L' gives a LogicalPacket; the model is
        // updated before the broadcast, so a receiver that queries it sees the new data.
        switch (data[0]) {
            case 'T':
                TechnicalPacket technical = new TechnicalPacket(data);
                model.setTechnicalPacket(address, technical);
                packet = technical;
                action = "ACTION_PACKET_TECHNIAL_DATA";
                break;
            case 'L':
                LogicalPacket logical = new LogicalPacket(data);
                model.setLogicalPacket(address, logical);
                packet = logical;
                action = "ACTION_PACKET_LOGICAL_DATA";
                break;
            case 'S':
                SensorPacket sensors = new SensorPacket(data);
                model.setSensorPacket(address, sensors);
                packet = sensors;
                action = "ACTION_PACKET_SENSOR_DATA";
                break;
            case 'C':
                CalibrationPacket calibration = new CalibrationPacket(data);
                model.setCalibrationPacket(address, calibration);
                packet = calibration;
                action = "ACTION_PACKET_CALIBRATION_PARAMS";
                break;
            default:
                // Unknown packet types are logged, then neither stored nor broadcast.
                Log.w(TAG, "onPacket: unknown packet " + data[0]);
                return;
        }
        broadcast(new Intent(PREFIX + action).putExtra(PREFIX + "EXTRA_PACKET", packet), address);
    }

    private void broadcast(Intent intent, String address) {
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(PREFIX + "EXTRA_REMOTE_ADAPTER_ADDRESS", address);
        sendBroadcast(intent);
    }
}
