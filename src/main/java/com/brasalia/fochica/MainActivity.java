/*
 * Runs the main screen for one or more remote BLE adapters: connection state, battery, supply
 * voltage and RAM, client counts, and a tab per seat. BleService broadcasts reach dataReceiver,
 * which writes each packet into a local DeviceModel. That model calls back modelListener, which
 * updates views only when the event's address equals the selected adapterAddress. The model is
 * cloned from the bound service on connect and on every resume, replaced by an empty one when the
 * service disconnects, and kept in saved state. A 5-second timer repaints panels whose data has
 * gone stale.
 */
package com.brasalia.fochica;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the preference listener for the keep-screen-on setting, the legal notice dialog's
 * listener, and the listener through which seat pages pull data and send commands.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LegalNoticeDialogFragment.Listener, SeatFragment.SeatFragmentListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Every notifyDataSetChanged rebuilds all seat pages, because getItemPosition returns
     * POSITION_NONE.
     */
    private SeatPagerAdapter pagerAdapter;

    /**
     * Only one of addressView and addressSpinner is visible: the plain text for zero or one
     * adapter, the spinner for more than one.
     */
    private TextView addressView;
    private Spinner addressSpinner;
    /**
     * Recreated in refreshAdapters over the current model's address list, so a new model needs
     * refreshAdapters before the spinner shows its addresses.
     */
    private ArrayAdapter<String> addressAdapter;

    private EnumIconView connectionStateIcon;
    private TextView connectedClientsView;
    private TextView totalClientsView;
    private EnumIconView canReceiveIcon;

    private TextView techBatteryView;
    private TextView techVccView;
    private TextView techRamView;

    /**
     * These backgrounds show data health: good, stale or disconnected colors, applied through
     * setTechnicalBackground and setSeatsBackground.
     */
    private LinearLayout technicalLayout;
    private LinearLayout seatsLayout;

    private ViewPager seatPager;

    /**
     * Created in onResume and cancelled in onPause; a cancelled Timer cannot be scheduled again,
     * so each resume creates a new one.
     */
    private Timer refreshTimer;

    private SharedPreferences prefs;

    /**
     * The adapter shown on screen, or null when none is chosen; every model callback and pager
     * method reads it, and the spinner, refreshAdapters, switchToConnectedAdapter and
     * clearSelection all write it.
     */
    private String adapterAddress;

    /**
     * A new filter is built on each registration; its action strings must match the ones onReceive
     * compares against, or those broadcasts are dropped.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.brasalia.fochica.bleservice.ACTION_CONNECTION_STAGE_CHANGED");
        intent.addAction("com.brasalia.fochica.bleservice.ACTION_PACKET_TECHNIAL_DATA");
        intent.addAction("com.brasalia.fochica.bleservice.ACTION_PACKET_LOGICAL_DATA");
        intent.addAction("com.brasalia.fochica.bleservice.ACTION_PACKET_SENSOR_DATA");
        intent.addAction("com.brasalia.fochica.bleservice.ACTION_PACKET_CALIBRATION_PARAMS");
        return intent;
    }

    /**
     * Receives the local model's events; each branch that touches views first checks the event's
     * address against the selected adapter, so events for other adapters change only the model.
     */
    private final DeviceModel.SeatEventListener modelListener = new DeviceModel.SeatEventListener() {
        @Override
        public void onNewSeat(String adapterAddress, int seatIndex) {
            Log.d(TAG, "onNewSeat: " + adapterAddress);

            if (adapterAddress.equals(MainActivity.this.adapterAddress)) {
                // A new seat changes the page count, so the whole pager is rebuilt.
                pagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAutoModeChanged(String adapterAddress, boolean auto) {
        }

        @Override
        public void onMultipleAdaptersForSameDevice() {
            Toast.makeText(MainActivity.this, R.string.multiple_adapters_for_same_device, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSeatChanged(String deviceAddress, int seatIndex, int seatId) {
            if (deviceAddress.equals(MainActivity.this.adapterAddress)) {
                // refreshSeat maps the seat index to a pager position through the model and skips
                // pages that are not alive.
                refreshSeat(seatIndex);
            }
        }

        @Override
        public void onSeatData(String deviceAddress, int seatIndex, int seatId) {
            if (deviceAddress.equals(MainActivity.this.adapterAddress)) {
                refreshSeat(seatIndex);
                // Fresh seat data repaints the seat panel good, undoing the stale color that
                // checkDataStale may have set.
                MainActivity.this.setSeatsBackground(R.color.dataGoodBackground);
            }
        }

        @Override
        public void onSeatReset(String deviceAddress, int seatIndex, int seatId) {
            if (deviceAddress.equals(MainActivity.this.adapterAddress)) {
                resetSeat(seatIndex);
                MainActivity.this.setSeatsBackground(R.color.dataGoodBackground);
            }
        }

        @Override
        public void onConnectionStateChanged(String adapterAddress, int previousState, int newState) {
            if (adapterAddress.equals(MainActivity.this.adapterAddress)) {
                // updateConnectionState also blanks the technical fields and reloads the client
                // counts for the new state.
                updateConnectionState();

                // 2 = connected
                if (newState != 2) {
                    techBatteryView.setText("-");
                    techVccView.setText("-");
                    techRamView.setText("-");

                    updateClientCounts(null);

                    // Data is cleared. Set background color to disconnected
                    setTechnicalBackground(R.color.dataDisconnectedBackground);
                    setSeatsBackground(R.color.dataDisconnectedBackground);
                }
            }

            // Runs for events from any adapter: if the shown adapter is not connected, the first
            // connected one in the model's list is selected and the screen is redrawn. Example: A
            // is shown and drops to 0 while B is at 2, so adapterAddress becomes B and the spinner
            // moves to B.
            if(switchToConnectedAdapter()){
                refreshAll();
            }
        }

        @Override
        public void onNewRemoteAdapter(String adapterAddress) {
            Log.d(TAG, "onNewRemoteAdapter: " + adapterAddress);

            // Tells the spinner its address list has changed so it redraws.
            addressAdapter.notifyDataSetChanged();

            // With several adapters the previous choice is kept if it is still listed; otherwise
            // the spinner's current item becomes the selection.
            if (model.getAdapterCount() > 1) {
                int index = model.getAdapterAddresses().indexOf(MainActivity.this.adapterAddress);
                if (index != -1) {
                    // Previously selected address exists - ensure it's selected
                    addressSpinner.setSelection(index);
                } else {
                    // Not exist anymore - force re-select adapter
                    MainActivity.this.adapterAddress = (String) addressSpinner.getSelectedItem();
                }
                // The result is not needed here because refreshAll runs below in every case.
                switchToConnectedAdapter();

                addressSpinner.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.GONE);
            } else {
                // With at most one adapter in the model, the newly reported one is taken as the
                // selection without checking its connection state.
                MainActivity.this.adapterAddress = adapterAddress;

                addressSpinner.setVisibility(View.GONE);
                addressView.setVisibility(View.VISIBLE);
                addressView.setText(MainActivity.this.adapterAddress);
            }

            refreshAll();
        }

        @Override
        public void onTechnicalData(String adapterAddress) {
            if(adapterAddress.equals(MainActivity.this.adapterAddress)){
                // Only the shown adapter's technical data repaints the technical panel as good.
                updateTechnicalData();
                setTechnicalBackground(R.color.dataGoodBackground);
            }
        }

        @Override
        public void onLogicalData(String adapterAddress) {
            if (adapterAddress.equals(MainActivity.this.adapterAddress)) {
                // Logical data updates the client counts only; the backgrounds are left as they
                // are.
                updateLogicalData();
            }
        }
    };

    /**
     * Never null after onCreate: it is replaced on service connect, on resume while bound, and
     * with an empty model on service disconnect, and the listener is set again each time.
     */
    private DeviceModel model;
    /**
     * Non-null only while bound; every command path checks it, so commands issued before binding
     * or after exit are dropped.
     */
    private BleService bleService;
    /**
     * Result of bindService; both onDestroy and exitApp read it so that unbindService is not
     * called when binding failed or was already undone.
     */
    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            // The cast works only because the binder comes from this app's own BleService.
            bleService = ((BleService.BleBinder) service).getService();

            Log.d(TAG, "onServiceConnected: deep clone model, prev=" + (model != null));

            // The activity keeps its own clone, fed afterwards by broadcasts through dataReceiver,
            // and sets its listener on that clone.
            model = bleService.getModel().deepClone();
            model.setListener(modelListener);

            // The new model may list different adapters, so the spinner, the selection and the
            // pager are rebuilt from it.
            MainActivity.this.refreshAdapters();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");

            bleService = null;
            Log.d(TAG, "onServiceDisconnected: set temp model, prev=" + (model != null));
            // An empty model keeps the later lookups working while unbound; clearSelection then
            // shows the no-selection state.
            model = new DeviceModel();
            model.setListener(modelListener);
            clearSelection();
        }
    };

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed;
     * onResume makes up for this by cloning the service's model again.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Every action carries the address of the remote adapter it belongs to.
            final String adapterAddress = intent.getStringExtra("com.brasalia.fochica.bleservice.EXTRA_REMOTE_ADAPTER_ADDRESS");

            if ("com.brasalia.fochica.bleservice.ACTION_CONNECTION_STAGE_CHANGED".equals(action)) {
                // Fetch data
                final int stage = intent.getIntExtra("com.brasalia.fochica.bleservice.EXTRA_DATA", 0);

                forwardConnectionStage(adapterAddress, stage);
            } else if ("com.brasalia.fochica.bleservice.ACTION_PACKET_TECHNIAL_DATA".equals(action)) {
                // Fetch data
                final TechnicalPacket technical = (TechnicalPacket) intent.getSerializableExtra("com.brasalia.fochica.bleservice.EXTRA_PACKET");

                forwardTechnicalPacket(adapterAddress, technical);
            } else if ("com.brasalia.fochica.bleservice.ACTION_PACKET_LOGICAL_DATA".equals(action)) {
                // Fetch data
                final LogicalPacket logical = (LogicalPacket) intent.getSerializableExtra("com.brasalia.fochica.bleservice.EXTRA_PACKET");

                forwardLogicalPacket(adapterAddress, logical);
            } else if ("com.brasalia.fochica.bleservice.ACTION_PACKET_SENSOR_DATA".equals(action)) {
                // Fetch data
                final SensorPacket packet = (SensorPacket) intent.getSerializableExtra("com.brasalia.fochica.bleservice.EXTRA_PACKET");

                forwardSensorPacket(adapterAddress, packet);
            } else if ("com.brasalia.fochica.bleservice.ACTION_PACKET_CALIBRATION_PARAMS".equals(action)) {
                // Fetch data
                final CalibrationPacket packet = (CalibrationPacket) intent.getSerializableExtra("com.brasalia.fochica.bleservice.EXTRA_PACKET");

                forwardCalibrationParams(adapterAddress, packet);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: outState: " + (outState != null));
        outState.putSerializable("model", model);
        outState.putString("adapter_Address", adapterAddress);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only a stored value of 1 counts as accepted; the default 0 shows the dialog on first run. It
     * runs after the Bluetooth checks pass or after the location permission is granted.
     */
    public void checkEula() {
        if (prefs.getInt("accepted_eula", 0) != 1) {
            showEulaDialog();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged, key=" + key);

        // Other settings are ignored here.
        if (key.equals("keep_screen_on")) {
            setKeepScreenOn(sharedPreferences.getBoolean(key, false));
        }
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // After recreation the saved model and selection are restored, so the screen shows the
        // last known data until the service's clone arrives.
        if(savedInstanceState != null){
            Log.d(TAG, "onCreate: loading saved model, prev=" + (model != null));
            model = (DeviceModel)savedInstanceState.getSerializable("model");
            adapterAddress = savedInstanceState.getString("adapter_Address");
        } else {
            Log.d(TAG, "onCreate: make temp model, prev=" + (model != null));
            model = new DeviceModel();
        }

        // The listener is set again on whichever model is now in use.
        model.setListener(modelListener);

        addressView = (TextView) findViewById(R.id.device_address);
        addressSpinner = (Spinner) findViewById(R.id.device_address_spinner);

        connectionStateIcon = (EnumIconView) findViewById(R.id.connection_state);
        connectedClientsView = (TextView) findViewById(R.id.connected_clients);
        totalClientsView = (TextView) findViewById(R.id.total_clients);
        canReceiveIcon = (EnumIconView) findViewById(R.id.can_receive);

        techBatteryView = (TextView) findViewById(R.id.tech_battery);
        techVccView = (TextView) findViewById(R.id.tech_vcc);
        techRamView = (TextView) findViewById(R.id.tech_ram);

        technicalLayout = (LinearLayout) findViewById(R.id.technical);
        seatsLayout = (LinearLayout) findViewById(R.id.seats_layout);

        // Initial
        setTechnicalBackground(R.color.dataDisconnectedBackground);
        setSeatsBackground(R.color.dataDisconnectedBackground);

        // Also fires for programmatic setSelection calls that change the position, so those
        // switches also end in refreshAll.
        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                MainActivity.this.adapterAddress = (String) addressSpinner.getItemAtPosition(position);

               Log.d(TAG, "onItemSelected: spinner, " + MainActivity.this.adapterAddress);

                refreshAll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        pagerAdapter = new SeatPagerAdapter(getSupportFragmentManager());

        seatPager = (ViewPager) findViewById(R.id.seats);
        seatPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.seat_tabs);
        // Tabs follow the pager, taking their titles from getPageTitle.
        tabLayout.setupWithViewPager(seatPager);

        refreshAdapters();

        // With readAgain set to false, the XML defaults are written only if they have never been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The change listener fires only on later changes, so the stored value is applied once
        // here.
        setKeepScreenOn(prefs.getBoolean("keep_screen_on", false));

        checkBluetoothSupport();

        // Start BLE service
        Log.d(TAG, "onCreate, bindService");

        Intent serviceIntent = new Intent(this, BleService.class);

        // Starting the service before binding keeps it running after this activity unbinds; the
        // bind flags are 0, without BIND_AUTO_CREATE, so the bind connects to the service that
        // startService creates.
        startService(serviceIntent);
        serviceBound = bindService(serviceIntent, serviceConnection, 0);
    }

    /**
     * Rebuilds the spinner from the model's addresses and picks a selection by count: more than
     * one keeps the previous choice if still listed, exactly one takes that address, none sets
     * null. Example: list [A, B] with B saved gives spinner index 1, and B stays selected unless
     * it is disconnected while A is connected.
     */
    void refreshAdapters() {

        addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, model.getAdapterAddresses());
        addressAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_deviceaddress);
        addressSpinner.setAdapter(addressAdapter);

        if (model.getAdapterCount() > 1) {
            addressSpinner.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.GONE);

            if (adapterAddress == null) {
                // Right after setAdapter the spinner's selected item is the first address.
                adapterAddress = (String) addressSpinner.getSelectedItem();
            } else {
                // keep/restore
                int index = model.getAdapterAddresses().indexOf(MainActivity.this.adapterAddress);
                if (index != -1) {
                    // Previously selected address exists - ensure it's selected
                    addressSpinner.setSelection(index);
                } else {
                    // Not exist anymore - set first one
                    adapterAddress = (String) addressSpinner.getSelectedItem();
                }
            }
            // refreshAll runs only when switching to a connected adapter; otherwise the connection
            // state and pager are still refreshed below.
            if(switchToConnectedAdapter()){
                refreshAll();
            }

        } else {
            addressSpinner.setVisibility(View.GONE);
            addressView.setVisibility(View.VISIBLE);

            if (model.getAdapterCount() == 1) {
                adapterAddress = model.getAdapterAddresses().get(0);
                addressView.setText(adapterAddress);
            } else {
                // A null selection makes getCount return 0, so no seat tabs appear.
                adapterAddress = null;
                addressView.setText(R.string.adapter_address_none);
            }
        }

        updateConnectionState();

        pagerAdapter.notifyDataSetChanged();
    }

    void clearSelection() {
        // Only the selection and connection display are reset; the pager and spinner keep their
        // contents until the next refresh.
        adapterAddress = null;
        updateConnectionState();
    }

    /**
     * Order matters: updateConnectionState blanks the technical fields first, updateTechnicalData
     * then refills them when connected, and updateBackgrounds runs last so its stale check sees
     * the current state.
     */
    void refreshAll(){
        updateConnectionState();
        pagerAdapter.notifyDataSetChanged();
        updateLogicalData();
        updateTechnicalData();
        updateBackgrounds();
    }

    /**
     * Keeps the current adapter when it is at state 2; otherwise scans the model's list in order
     * and selects the first one at state 2. Returns true only when the selection changed. Example:
     * list [A, B, C] with A at 0, B at 1 and C at 2 selects C and moves the spinner to index 2.
     */
    boolean switchToConnectedAdapter() {

        int state = model.getConnectionState(adapterAddress);
        Log.d(TAG, "switchToConnectedAdapter: cur: " + adapterAddress +" "+ state);

        // 2 = connected
        if (state != 2) {
            List<String> addressList = model.getAdapterAddresses();
            for (String address : addressList) {
                state = model.getConnectionState(address);
                Log.d(TAG, "switchToConnectedAdapter: option: "+address+" "+state);

                if(state == 2){
                    adapterAddress = address;

                    int index = addressList.indexOf(adapterAddress);
                    // Keeps the spinner in step with the new selection.
                    addressSpinner.setSelection(index);

                    return true;
                }
            }
        }

        return false;
    }

    private void updateLogicalData() {
        LogicalPacket logical = model.getLogicalPacket(adapterAddress);
        // Client counts are shown only when a logical packet exists and the adapter is connected;
        // otherwise they show "-".
        if (logical != null && model.getConnectionState(adapterAddress) == 2) {
            updateClientCounts(logical);
        } else {
            updateClientCounts(null);
        }
    }

    private void updateTechnicalData() {

        TechnicalPacket data = model.getTechnicalPacket(adapterAddress);
        if (data != null && model.getConnectionState(adapterAddress) == 2) {
            // Millivolts become volts with two decimals, for example 3712 becomes "3.71V";
            // String.format uses the default locale, so the decimal separator can differ.
            String battery = String.format("%.2fV", data.batteryMillivolts / 1000.0f);
            techBatteryView.setText(battery);

            String vcc = String.format("%.2fV", data.vccMillivolts / 1000.0f);
            techVccView.setText(vcc);

            // A negative freeRam is shown with the over_32k_bytes text; other values go into
            // x_bytes, so 1500 gives that string formatted with 1500.
            String ram = (data.freeRam < 0) ? getString(R.string.over_32k_bytes) : getString(R.string.x_bytes, data.freeRam);
            techRamView.setText(ram);
        } else {
            techBatteryView.setText("-");
            techVccView.setText("-");
            techRamView.setText("-");
        }
    }

    private void refreshSeat(int seatIndex) {
        // Null when the seat's page is not instantiated, since the pager keeps only some pages
        // alive; such seats are skipped.
        SeatFragment fragment = pagerAdapter.getSeatFragment(seatIndex);
        if (fragment != null) {
            fragment.refreshData();
        }
    }

    private void resetSeat(int seatIndex) {
        SeatFragment fragment = pagerAdapter.getSeatFragment(seatIndex);
        if (fragment != null) {
            fragment.resetData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume, registerReceiver");
        ContextCompat.registerReceiver(this, dataReceiver, createIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Now we can get new model clone
        if(bleService != null) {
            Log.d(TAG, "onResume, fetching model from service");
            // refreshAdapters keeps the selected address if the new model still lists it.
            model = bleService.getModel().deepClone();
            model.setListener(modelListener);
            refreshAdapters();
        }

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.checkDataStale();
                    }
                });
            }
        }, 0, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause, unregister intent broadcast received");
        // Pairs with the registration in onResume.
        unregisterReceiver(dataReceiver);

        refreshTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy, unbind service");
        // Unbind only while bound, connected or not; exitApp clears serviceBound after its own unbind.
        if (serviceBound) {
            unbindService(serviceConnection);
        }

        bleService = null;

        // Pairs with the registration in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns false and finishes the activity when the device lacks BLE or a Bluetooth adapter.
     * Returns false without finishing when coarse location is missing on Android 6 and above,
     * explaining first and asking for it once the dialog is dismissed by any means. Only when
     * every check passes does the EULA check run here.
     */
    boolean checkBluetoothSupport() {
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        // Get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        // Check for location access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // BLE requires access to coarse location on Android 6 and above,
            // we need to inform the user with a dialog and ask for location access.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_needs_location_access);
            builder.setMessage(R.string.BLE_requires_location);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The request code must match the case in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();

            return false;
        }

        checkEula();

        return true;
    }

    /**
     * Request code for the location permission; it only has to match between the request and its
     * result.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");

                    // Initialize Bluetooth
                    if (bleService != null) {
                        boolean ret = bleService.initializeBluetooth();
                        // The result is only logged; nothing here depends on it.
                        Log.d(TAG, "service initializeBluetooth returned: " + ret);
                    }

                    checkEula();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_needs_location_access);
                    builder.setMessage(R.string.location_access_not_granted);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Exit - application cannot run without location access
                            exitApp();
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Fix icon colors
        MenuIconTinter.tintMenuIcons(menu, ContextCompat.getColor(this, R.color.iconsInTitle));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.menu_reconnect:
                // The reconnect request is dropped when the service is not bound.
                if (bleService != null) {
                    bleService.reconnect();
                }
                break;
            case R.id.menu_version_info:
                int buildNumber = 5;
                String semanticVersion = "0.5";

                Log.i(TAG, "Version code: " + buildNumber);
                Log.i(TAG, "Version name: " + semanticVersion);

                // The toast needs the service's protocol version, so nothing is shown while
                // unbound; the version values are still logged.
                if (bleService != null) {
                    Toast.makeText(this, String.format("App version: %s\nProtocol support: %s", semanticVersion, bleService.getProtocolVersion()), Toast.LENGTH_LONG).show();
                    Log.i(TAG, "Protocol support: " + bleService.getProtocolVersion());
                }
                break;
            case R.id.menu_doze_check:
                // Each check is called twice, once for the toast and once for the log.
                PowerModeChecker powerModeChecker = new PowerModeChecker(this);
                Toast.makeText(this, String.format("Significant motion: %b\nGoogle play services: %b\nAuto power modes: %b",
                                powerModeChecker.isSignificantMotionSupported(), powerModeChecker.isGooglePlayServicesAvailable(), powerModeChecker.hasAutoPowerModes()),
                        Toast.LENGTH_LONG).show();
                Log.i(TAG, "Significant motion: " + powerModeChecker.isSignificantMotionSupported());
                Log.i(TAG, "Google play services: " + powerModeChecker.isGooglePlayServicesAvailable());
                Log.i(TAG, "Auto power modes: " + powerModeChecker.hasAutoPowerModes());
                break;
            case R.id.menu_exit:
                exitApp();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbinding comes before stopService because a service with bound clients keeps running.
     * Clearing serviceBound keeps onDestroy from unbinding a second time.
     */
    private void exitApp() {
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        serviceBound = false;
        // With bleService cleared, command paths ignore requests while the activity finishes.
        bleService = null;
        stopService(new Intent(this, BleService.class));
        finish();
    }

    /**
     * These forwarders only store a packet in the local model under its adapter address; they
     * touch no views themselves.
     */
    private void forwardTechnicalPacket(String adapterAddress, TechnicalPacket packet) {
        model.setTechnicalPacket(adapterAddress, packet);
    }

    private void forwardLogicalPacket(String adapterAddress, LogicalPacket packet) {
        model.setLogicalPacket(adapterAddress, packet);
    }

    private void forwardSensorPacket(String adapterAddress, SensorPacket packet) {
        model.setSensorPacket(adapterAddress, packet);
    }

    private void forwardCalibrationParams(String adapterAddress, CalibrationPacket packet) {
        model.setCalibrationPacket(adapterAddress, packet);
    }

    /**
     * Stores the new stage, then plays a tone only for stages 2 and 0, so intermediate stages stay
     * silent. The sound setting defaults to 0, which is off. Bit 0 decides: a value of 1 or 3
     * plays the tone, 2 does not.
     */
    private void forwardConnectionStage(String adapterAddress, int stage) {
        model.setConnectionState(adapterAddress, stage);

        // 2 = connected, 0 = disconnected
        if (stage == 2 || stage == 0) {
            int bleConnSoundMode = BleService.readIntPreference(prefs, "ble_conn_sound_mode", 0);
            // Bit 0 enables the connection sound
            if ((bleConnSoundMode & 0x01) != 0) {
                // Uses the alarm stream at volume 50 on the 0 to 100 scale.
                final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 50);

                // Connecting plays an acknowledge tone and disconnecting a negative tone.
                tg.startTone(stage == 2 ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK);
                // Each generator holds native audio resources, so it is released once its tone has played.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tg.release();
                    }
                }, 1000);
            }
        }
    }

    private void updateConnectionIcon(final int state) {
        // With no selection the state is -1, which the byte cast keeps as -1 before it is mapped
        // to an icon state.
        ConnectionState connectionState = ConnectionState.fromValue((byte) state);
        connectionStateIcon.setIcon(connectionState);
    }

    private void updateConnectionState() {
        // -1 stands for no selection; it is never 2, so the client counts show "-".
        int state = (adapterAddress != null) ? model.getConnectionState(adapterAddress) : -1;
        updateConnectionIcon(state);

        LogicalPacket packet = (state == 2) ? model.getLogicalPacket(adapterAddress) : null;
        updateClientCounts(packet);

        // The technical fields are always blanked here; callers that want values run
        // updateTechnicalData afterwards, as refreshAll does.
        techBatteryView.setText("-");
        techVccView.setText("-");
        techRamView.setText("-");
    }

    /**
     * Shows the packet's client counts and direction icon, or "-" and UNKNOWN for null. Either way
     * it passes the result to every live seat page, so a null packet disables calibration on all
     * of them.
     */
    private void updateClientCounts(LogicalPacket packet) {
        boolean canReceive = false;
        if (packet != null) {
            connectedClientsView.setText(String.valueOf(packet.connectedClients));
            totalClientsView.setText(String.valueOf(packet.totalClients));

            canReceive = packet.canReceivePackets();
            canReceiveIcon.setIcon(canReceive ? CanReceiveState.BiDirectional : CanReceiveState.UniDirectional);
        } else {
            connectedClientsView.setText("-");
            totalClientsView.setText("-");
            canReceiveIcon.setIcon(CanReceiveState.UNKNOWN);
        }

        pagerAdapter.setCanReceive(canReceive);
    }

    @Override
    public void onItemClick(int seatId, int index) {

    }

    /**
     * Builds one SeatFragment per seat of the selected adapter. The fragments cache, keyed by page
     * position, is filled in instantiateItem and emptied in destroyItem, so it holds only live
     * pages. Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so
     * changes in seat count or order take effect.
     */
    public class SeatPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private final String tag = SeatPagerAdapter.class.getSimpleName();
        SparseArray<Fragment> fragments = new SparseArray<>();

        public SeatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns the fragment for the given page position
        @Override
        public Fragment getItem(int position) {
            assert adapterAddress != null;

            // TODO: handle null (no Default device found)
            if (adapterAddress == null) {
                Log.d(tag, "getItem: adapter address is null");
            }

            // Return a new SeatFragment instance
            return SeatFragment.newInstance(position, adapterAddress, model.getSeatId(adapterAddress, position));
        }

        // Returns the page count
        @Override
        public int getCount() {
            // TODO: handle null (no Default device found)
            if (adapterAddress == null) {
                Log.d(tag, "getCount: no selected adapter");
                return 0;
            }

            return model.getSeatCount(adapterAddress);
        }

        // Returns the page title
        @Override
        public CharSequence getPageTitle(int position) {
            assert adapterAddress != null;

            // TODO: handle null (no Default device found)
            if (adapterAddress == null) {
                Log.d(tag, "getPageTitle: adapter address is null");
            }

            int seatId = model.getSeatId(adapterAddress, position);
            return getString(R.string.seat_page_title, seatId + 1);
        }

        // Instantiates the page and caches its fragment
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);

            return fragment;
        }

        // Destroys the page and drops its fragment from the cache
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        private Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Asks the model for the seat's page position and returns the cached fragment there, or
         * null when that page is not alive or is not a SeatFragment.
         */
        SeatFragment getSeatFragment(int seatIndex) {
            assert adapterAddress != null;

            // TODO: handle null (no Default device found)
            if (adapterAddress == null) {
                Log.d(tag, "getSeatFragment: adapter address is null");
            }

            int position = model.getSeatPosition(adapterAddress, seatIndex);
            Fragment fragment = getCachedFragment(position);
            if (!(fragment instanceof SeatFragment)) {
                return null;
            }

            return (SeatFragment) fragment;
        }

        // Returns the item position; always recreate pages
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Walks the cache by its keys because positions may have gaps; every live page gets the
         * same flag.
         */
        public void setCanReceive(boolean canReceive) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment curFragment = getCachedFragment(fragments.keyAt(i));
                if (curFragment != null) {
                    ((SeatFragment) curFragment).setCalibrationEnabled(canReceive);
                }
            }
        }
    }

    /**
     * Runs every 5 seconds and from updateBackgrounds, and only for a connected selection. Nothing
     * happens if any device data arrived within 5000 ms; otherwise each panel whose own data is
     * missing or older than 5000 ms turns stale. Example: now 100000, last device 94000 (6000 old,
     * so the check goes on), technical 97000 (3000, left as is), sensor never received (seats turn
     * stale).
     */
    private void checkDataStale() {
        if (adapterAddress == null) {
            return;
        }

        if (model.getConnectionState(adapterAddress) != 2) {
            return;
        }

        long now = new Date().getTime();
        Date lastReceivedDevice = model.getLastDeviceReceived(adapterAddress);

        if ((lastReceivedDevice != null) && (now - lastReceivedDevice.getTime()) < 5000) {
            // Ignore stale check - communication
            return;
        }

        Date lastReceivedTechnical = model.getLastTechnicalReceived(adapterAddress);
        if (lastReceivedTechnical == null || (now - lastReceivedTechnical.getTime()) > 5000) {
            setTechnicalBackground(R.color.dataStaleBackground);
        }

        Date lastReceivedSensor = model.getLastSensorReceived(adapterAddress);
        if (lastReceivedSensor == null || (now - lastReceivedSensor.getTime()) > 5000) {
            setSeatsBackground(R.color.dataStaleBackground);
        }
    }

    /**
     * The last color resource applied to each panel, used to skip repainting with the same color;
     * 0 matches no resource id, so the first call always paints.
     */
    private int technicalBackgroundColor = 0;
    private int seatsBackgroundColor = 0;

    private void setTechnicalBackground(int colorResId) {
        if (colorResId != technicalBackgroundColor) {
            technicalLayout.setBackgroundColor(ContextCompat.getColor(this, colorResId));
            technicalBackgroundColor = colorResId;
        }
    }

    private void setSeatsBackground(int colorResId) {
        if (colorResId != seatsBackgroundColor) {
            seatsLayout.setBackgroundColor(ContextCompat.getColor(this, colorResId));
            seatsBackgroundColor = colorResId;
        }
    }

    /**
     * Sets both panels from the connection state alone: good when connected, disconnected
     * otherwise or with no selection; a connected adapter is then checked at once for stale data.
     */
    private void updateBackgrounds() {
        if (adapterAddress == null) {
            setTechnicalBackground(R.color.dataDisconnectedBackground);
            setSeatsBackground(R.color.dataDisconnectedBackground);
            return;
        }

        if (model.getConnectionState(adapterAddress) == 2) {
            setTechnicalBackground(R.color.dataGoodBackground);
            setSeatsBackground(R.color.dataGoodBackground);

            checkDataStale();
        } else {
            setTechnicalBackground(R.color.dataDisconnectedBackground);
            setSeatsBackground(R.color.dataDisconnectedBackground);
        }
    }

    /**
     * LegalNoticeDialogFragment is a framework DialogFragment, so it is shown with the framework
     * fragment manager; the user's choice comes back through onDialogPositiveClick or
     * onDialogNegativeClick.
     */
    public void showEulaDialog() {
        // no argument - this uses the empty constructor
        LegalNoticeDialogFragment eulaFragment = new LegalNoticeDialogFragment();
        // The argument is the fragment manager to use
        eulaFragment.show(getFragmentManager(), "LegalNoticeDialogFragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button (accept)
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes the value synchronously; checkEula treats exactly 1 as accepted.
        editor.putInt("accepted_eula", 1);
        editor.commit();

        Log.d(TAG, "onDialogPositiveClick: accepted EULA");
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button (exit)
        Log.d(TAG, "onDialogNegativeClick: refused EULA");

        // Refusing the legal notice stops the service and closes the app.
        exitApp();
    }

    @Override
    public void onCalibrate(int seatIndex, boolean activateCalibration) {
        if (bleService != null && adapterAddress != null) {
            CalibrationCommand cmd = activateCalibration ? CalibrationCommand.StartCalibrationOccupied : CalibrationCommand.StartCalibrationEmpty;
            bleService.sendCalibrationCommand(adapterAddress, seatIndex, cmd);
        }
    }

    @Override
    public void onActivityModeChanged(int seatIndex, int actualSeatId, ActivityMode mode) {
        if (bleService != null && adapterAddress != null) {
            SeatActivityCommand cmd = SeatActivityCommand.SetActivityModeActive;
            cmd = mode == ActivityMode.Deactivated ? SeatActivityCommand.SetActivityModeDeactivated
                    : cmd;
            cmd = mode == ActivityMode.Disabled ? SeatActivityCommand.SetActivityModeDisabled
                    : cmd;
            bleService.sendSeatActivityCommand(adapterAddress, actualSeatId, cmd);
        }
    }

    @Override
    public List<SeatItem> getSeatItems(int seatIndex) {
        if (adapterAddress == null) {
            Log.d(TAG, "getSeatItems: adapter address is null");
            return null;
        }

        // TODO: refinement - provide list to fragment
        return model.getSeatData(adapterAddress, seatIndex);
    }

    @Override
    public DeviceModel.SeatSnapshot getSeatSnapshot(int seatIndex) {
        if (adapterAddress == null) {
            Log.d(TAG, "getSeatSnapshot: adapter address is null");
            return null;
        }

        // TODO: refinement - provide list to fragment
        return model.getSeatSnapshot(adapterAddress, seatIndex);
    }

    @Override
    public boolean isCalibrationAvailable() {
        if (adapterAddress == null) {
            Log.d(TAG, "isCalibrationAvailable: adapter address is null");
            return false;
        }

        LogicalPacket packet = model.getLogicalPacket(adapterAddress);
        return packet != null && packet.canReceivePackets();
    }
}
