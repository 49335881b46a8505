/*
 * Plays a seat adapter as a Bluetooth LE peripheral under Robolectric. The constructor reads the
 * file and registers a scan result and a connection interceptor. The interceptor then puts this
 * object in place of the app's GATT callback and forwards events to the app's own callback.
 * Packets reach the app only through send, which needs a connection to have been intercepted
 * first.
 */
package com.brasalia.fochica;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a remote seat adapter, the device that is not rebuilt here: a Bluetooth LE
 * peripheral played through Robolectric's Bluetooth shadows. It reads its seats, sensors and values
 * from a text file, advertises BleService.SERVICE_UUID, accepts the connection, sends its packets in
 * BleService's layout once notifications are on and each second after, applies the calibration and activity mode commands
 * written to it, sends the changed packets, and reports the seat state it is given (2 is Alarm).
 *
 * The file, a line an entry, '#' starts a comment:
 * adapter ADDRESS BATTERY_MV VCC_MV FREE_RAM CONNECTED_CLIENTS TOTAL_CLIENTS CAN_RECEIVE(0/1)
 * seat ID
 * sensor SEATTYPE LOCATION VALUE EMPTY_VALUE OCCUPIED_VALUE ALPHA   (a sensor of the seat above)
 * Each seat's packets start with an Aggregate entry: occupied when one of its active sensors is.
 * Sensors are numbered across the adapter in file order, the Aggregate entries included.
 */
public class StandInAdapter extends BluetoothGattCallback {

    static class Sensor {
        int number;
        int type;
        int location;
        int mode;
        int value;
        int emptyValue;
        int occupiedValue;
        int alpha;
        int calibrationState;

        /**
         * A sensor is occupied when its value is nearer its occupied value than its empty one.
         */
        boolean occupied() {
            return Math.abs(value - occupiedValue) < Math.abs(value - emptyValue);
        }
    }

    static class Seat {
        int id;
        int aggregateNumber;
        List<Sensor> sensors = new ArrayList<>();
    }

    private final int[] technical = new int[3];
    private final int[] clients = new int[3];
    private int seatState;
    private int alarmLevel;
    final List<Seat> seats = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            send(technicalPacket());
            send(logicalPacket());
            for (Seat seat : seats) {
                send(sensorPacket(seat));
                send(calibrationPacket(seat));
            }
            handler.postDelayed(this, 1000);
        }
    };

    public StandInAdapter(String file) throws IOException {
        String[] adapter = null;
        int number = 0;
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w[0].equals("adapter")) {
                adapter = w;
            } else if (w[0].equals("seat")) {
                Seat seat = new Seat();
                seat.id = Integer.parseInt(w[1]);
                seat.aggregateNumber = number++;
                seats.add(seat);
            } else if (w[0].equals("sensor")) {
                Sensor sensor = new Sensor();
                sensor.number = number++;
                sensor.type = Integer.parseInt(w[1]);
                sensor.location = Integer.parseInt(w[2]);
                sensor.value = Integer.parseInt(w[3]);
                sensor.emptyValue = Integer.parseInt(w[4]);
                sensor.occupiedValue = Integer.parseInt(w[5]);
                sensor.alpha = Integer.parseInt(w[6]);
                seats.get(seats.size() - 1).sensors.add(sensor);
            }
        }
        String address = adapter[1];
        for (int i = 0; i < 3; i++) {
            technical[i] = Integer.parseInt(adapter[2 + i]);
            clients[i] = Integer.parseInt(adapter[5 + i]);
        }

        // In range: found by a scan for the service, connected by connectGatt.
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        // The advertisement holds one AD structure of length 17 and type 7 (a complete list of
        // 128-bit service UUIDs), with the UUID in little-endian order. The scan result's RSSI is
        // fixed at -60, where a real radio's reading varies.
        byte[] advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(BleService.SERVICE_UUID.getLeastSignificantBits())
                .putLong(BleService.SERVICE_UUID.getMostSignificantBits()).array();
        shadowOf(bluetooth.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0));
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(BleService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(BleService.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleService.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        // The peripheral accepts the connection a moment later, as a radio would.
        handler.post(gatt::connect);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        handler.removeCallbacks(report);
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    /**
     * The app turned notifications on: everything is sent, and again each second.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Any descriptor write starts the reports, whatever its value or status. Under the
        // Bluetooth standard, writing zero to the client configuration descriptor turns
        // notifications off instead.
        report.run();
    }

    /**
     * A command from the app: 'c' seat id, CalibrationCommand or 'a' sensor number, SeatActivityCommand.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Neither the status nor which characteristic was written is checked, so any write is read
        // as a command.
        byte[] command = characteristic.getValue();
        for (Seat seat : seats) {
            boolean changed = false;
            for (Sensor sensor : seat.sensors) {
                if (command[0] == 'c' && seat.id == command[1]) {
                    if (command[2] == CalibrationCommand.StartCalibrationOccupied.getValue())
                        sensor.occupiedValue = sensor.value;
                    else
                        sensor.emptyValue = sensor.value;
                    sensor.calibrationState = CalibrationState.Calibrated.getValue();
                    changed = true;
                } else if (command[0] == 'a' && sensor.number == command[1]) {
                    sensor.mode = command[2];
                    changed = true;
                }
            }
            if (changed) {
                send(sensorPacket(seat));
                send(calibrationPacket(seat));
            }
        }
    }

    /**
     * Reports the adapter's seat state (2 is Alarm) with its alarm level.
     */
    public void setSeatState(int state, int level) {
        seatState = state;
        alarmLevel = level;
        send(logicalPacket());
    }

    /**
     * Drops the connection, as an adapter that is switched off.
     */
    public void disconnect() {
        gatt.disconnect();
    }

    void send(byte[] packet) {
        app.onCharacteristicChanged(gatt, data, packet);
    }

    byte[] technicalPacket() {
        return ByteBuffer.allocate(7).put((byte) 'T').putShort((short) technical[0]).putShort((short) technical[1])
                .putShort((short) technical[2]).array();
    }

    byte[] logicalPacket() {
        return new byte[] {'L', (byte) clients[0], (byte) clients[1], (byte) clients[2], (byte) seatState, (byte) alarmLevel};
    }

    byte[] sensorPacket(Seat seat) {
        ByteBuffer b = ByteBuffer.allocate(9 + 6 * seat.sensors.size());
        b.put((byte) 'S').put((byte) seat.id).put((byte) seat.aggregateNumber);
        int occupied = 0;
        for (Sensor sensor : seat.sensors) {
            if (sensor.mode == ActivityMode.Active.getValue() && sensor.occupied())
                occupied++;
        }
        b.put(SeatType.Aggregate.getValue()).put(Location.Whole.getValue())
                .put(occupied > 0 ? Occupancy.Occupied.getValue() : Occupancy.Empty.getValue())
                .put(ActivityMode.Active.getValue()).putShort((short) occupied);
        for (Sensor sensor : seat.sensors) {
            b.put((byte) sensor.type).put((byte) sensor.location)
                    .put(sensor.occupied() ? Occupancy.Occupied.getValue() : Occupancy.Empty.getValue())
                    .put((byte) sensor.mode).putShort((short) sensor.value);
        }
        return b.array();
    }

    byte[] calibrationPacket(Seat seat) {
        // The Aggregate entry has no calibration of its own.
        ByteBuffer b = ByteBuffer.allocate(9 + 7 * seat.sensors.size());
        b.put((byte) 'C').put((byte) seat.id).put(new byte[7]);
        for (Sensor sensor : seat.sensors) {
            boolean highIsOccupied = sensor.occupiedValue > sensor.emptyValue;
            b.putShort((short) Math.min(sensor.emptyValue, sensor.occupiedValue))
                    .putShort((short) Math.max(sensor.emptyValue, sensor.occupiedValue)).put((byte) sensor.alpha)
                    .put((byte) (highIsOccupied ? 1 : 0)).put((byte) sensor.calibrationState);
        }
        return b.array();
    }
}
