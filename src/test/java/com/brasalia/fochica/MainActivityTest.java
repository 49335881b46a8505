/*
 * Robolectric tests that drive MainActivity as a user would, through dialogs, menu items, pager
 * pages and list rows, and then read back what the screen shows. Tests that need an adapter first
 * make a StandInAdapter from an adapter file under stubs/, then open the activity with open() or
 * connected(). BleService runs against that adapter, and its replies reach the screen when the
 * test idles the main looper. A test that needs real elapsed time sleeps the thread instead.
 * broadcast() pushes packets straight in, bypassing the adapter.
 */
package com.brasalia.fochica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * The app's jobs as a user reaches them from MainActivity, with BleService and the stand-in adapter
 * of stubs/ on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application; broadcasts are sent through it, and started and stopped
     * services and started activities are checked on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause, resume or recreate the activity it opened; open() replaces it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Copies the stubs file to a temporary file with its address 00:11:22:33:44:55 replaced. Each
     * extra adapter therefore has its own address next to the default one.
     */
    private StandInAdapter adapter(String address) throws Exception {
        Path file = Files.createTempFile("adapter", ".txt");
        Files.write(file, Files.readString(Path.of("stubs/adapter.txt")).replace("00:11:22:33:44:55", address).getBytes());
        return new StandInAdapter(file.toString());
    }

    /**
     * Moves the main looper's clock forward by 1100 ms. Tasks posted with a delay inside that
     * window run too, not only those already due, as with a plain idle().
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * setup() runs create, start and resume and makes the view visible. Each call builds a fresh
     * activity, which is how tests reopen the screen after it finishes.
     */
    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Clicks a button of the newest AlertDialog, such as the legal notice, then lets the work it
     * starts run.
     */
    private void accept(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * A phone with the adapter in range and the legal notice accepted.
     */
    private StandInAdapter connected() throws Exception {
        StandInAdapter adapter = new StandInAdapter("stubs/adapter.txt");
        StartApp.startPhone(true);
        open();
        accept(DialogInterface.BUTTON_POSITIVE);
        return adapter;
    }

    /**
     * AlertDialog puts its message in the android.R.id.message view.
     */
    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * State icons are checked through their content descriptions, such as Connected or Empty.
     */
    private String icon(int id) {
        return icon(activity.getWindow().getDecorView(), id);
    }

    private String icon(View parent, int id) {
        return String.valueOf(parent.findViewById(id).getContentDescription());
    }

    /**
     * Selecting the page and idling lets the pager create its fragment; fragments is indexed by
     * page position.
     */
    private SeatFragment seat(int position) {
        ViewPager pager = activity.findViewById(R.id.seats);
        pager.setCurrentItem(position);
        idle();
        return (SeatFragment) ((MainActivity.SeatPagerAdapter) pager.getAdapter()).fragments.get(position);
    }

    private ListView seatList(int position) {
        return seat(position).rootView.findViewById(R.id.listview);
    }

    /**
     * getChildAt counts only on-screen rows, starting from the first visible one, so a list
     * position must be turned into a child index. A row that is off screen gives null.
     */
    private View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A packet from the stand-in adapter's address, as BleService broadcasts it.
     */
    private void broadcast(String action, Serializable packet) {
        String prefix = "com.brasalia.fochica.bleservice.";
        app.sendBroadcast(new Intent(prefix + action).putExtra(prefix + "EXTRA_REMOTE_ADAPTER_ADDRESS", "00:11:22:33:44:55")
                .putExtra(prefix + "EXTRA_PACKET", packet));
        // Only tasks already due are run, so the clock does not move and no delayed work runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The background must be a ColorDrawable. Its color is compared with R.color resources to tell
     * good, stale and disconnected data apart.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * Polls up to 20 times, 100 ms of real time apart, for a started AlarmActivity. Other started
     * activities taken from the queue on the way are dropped. null means no alarm started within
     * about two seconds.
     */
    private Intent startedAlarm() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(AlarmActivity.class.getName()))
                return intent;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void startOpensTheScreenAndStartsAndBindsTheService() {
        StartApp.startPhone(true);
        open();
        assertEquals("Seat adapters", activity.getSupportActionBar().getTitle().toString());
        // With no adapter found yet, the address reads none and the state icon Unknown. The
        // service is both started and bound once.
        assertEquals("none", text(R.id.device_address));
        assertEquals("Unknown", icon(R.id.connection_state));
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void withoutBluetoothLeOrAnAdapterTheAppCloses() {
        StartApp.startPhone(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        open();
        assertEquals("Bluetooth LE is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // BLE is turned back on so that only the missing Bluetooth adapter is left to report. Each
        // failure shows a toast and finishes the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        assertEquals("Bluetooth is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPermissionIsAskedThenBluetoothStartsAndTheLegalNoticeFollows() throws Exception {
        new StandInAdapter("stubs/adapter.txt");
        StartApp.startPhone(false);
        open();
        assertEquals("Bluetooth LE scanning needs location access. Please grant it so that the app can find the seat adapters.",
                latestDialogMessage());
        // Dismissing the rationale dialog is what triggers the runtime request for coarse
        // location.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // An empty result, as when the request is cancelled, counts as not granted. Dismissing
        // that dialog finishes the activity and stops BleService.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(latestDialogMessage().startsWith("Location access was not granted"));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A fresh activity asks again. Granting lets Bluetooth start and the adapter connect, and
        // then the legal notice follows.
        open();
        ShadowDialog.getLatestDialog().dismiss();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Connected", icon(R.id.connection_state));
        assertEquals("Legal notice", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void legalNoticeIsShownUntilAcceptedAndExitLeaves() {
        StartApp.startPhone(true);
        open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The legal notice cannot be cancelled, so only its buttons close it; the negative one
        // leaves the app.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        accept(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        open();
        accept(DialogInterface.BUTTON_POSITIVE);
        // Accepting stores accepted_eula as 1. After ShadowDialog.reset clears the record, a
        // reopened screen shows no dialog at all.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("accepted_eula", 0));
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void connectingShowsTheStageAndPlaysTheChosenTone() throws Exception {
        // The mode is stored as the string "1". Played tones accumulate, so the reconnect's NACK
        // then ACK are read as the last two tones.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ble_conn_sound_mode", "1").commit();
        connected();
        assertEquals("00:11:22:33:44:55", text(R.id.device_address));
        assertEquals("Connected", icon(R.id.connection_state));

        shadowOf(activity).clickMenuItem(R.id.menu_reconnect);
        idle();
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_PROP_NACK, tones.get(tones.size() - 2).type());
        assertEquals(ToneGenerator.TONE_PROP_ACK, tones.get(tones.size() - 1).type());
        assertEquals("Connected", icon(R.id.connection_state));
    }

    @Test
    public void technicalAndClientDataAreShownAndGateTheCommands() throws Exception {
        connected();
        assertEquals("3.71V", text(R.id.tech_battery));
        assertEquals("3.30V", text(R.id.tech_vcc));
        assertEquals("1830 bytes", text(R.id.tech_ram));
        assertEquals("1", text(R.id.connected_clients));
        assertEquals("2", text(R.id.total_clients));
        assertEquals("Can receive", icon(R.id.can_receive));
        SeatFragment page = seat(0);
        assertTrue(page.occupiedButton.isEnabled());

        // 0x0EA0 is 3744 mV, shown as 3.74V, and free RAM 0x9000 is negative, shown as over 32k
        // bytes. The logical packet gives 3 total clients and cannot receive, which disables
        // occupiedButton on the page already open.
        broadcast("ACTION_PACKET_TECHNIAL_DATA", new TechnicalPacket(new byte[] {'T', 0x0E, (byte) 0xA0, 0x0C, (byte) 0xE4, (byte) 0x90, 0}));
        broadcast("ACTION_PACKET_LOGICAL_DATA", new LogicalPacket(new byte[] {'L', 1, 3, 0, 0, 0}));
        assertEquals("3.74V", text(R.id.tech_battery));
        assertEquals("over 32k bytes", text(R.id.tech_ram));
        assertEquals("3", text(R.id.total_clients));
        assertEquals("Cannot receive", icon(R.id.can_receive));
        assertFalse(page.occupiedButton.isEnabled());
    }

    @Test
    public void seatPagesListTheSensorsAndOpenTheirPanels() throws Exception {
        connected();
        // Page titles count from 1, so page 0 is Seat 1; the stubs adapter has two seats.
        assertEquals("Seat 1", ((MainActivity.SeatPagerAdapter) ((ViewPager) activity.findViewById(R.id.seats)).getAdapter()).getPageTitle(0));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.seats)).getAdapter().getCount());
        SeatFragment page = seat(1);
        assertEquals("Empty", page.aggregatedStateText.getText().toString());
        ListView list = page.rootView.findViewById(R.id.listview);
        View sensor = row(list, 2);
        assertEquals("5", ((TextView) sensor.findViewById(R.id.textViewId)).getText().toString());
        assertEquals("Bottom", ((TextView) sensor.findViewById(R.id.textViewLocation)).getText().toString());
        assertEquals("Pressure", ((TextView) sensor.findViewById(R.id.textViewType)).getText().toString());
        assertEquals("260", ((TextView) sensor.findViewById(R.id.textViewValue)).getText().toString());
        assertEquals("Empty", icon(sensor, R.id.iconViewState));

        // Clicking a row expands its panel, which shows that sensor's calibration reading.
        list.performItemClick(sensor, 2, 0);
        assertEquals(View.VISIBLE, sensor.findViewById(R.id.expandingPanel).getVisibility());
        assertEquals("250", ((TextView) sensor.findViewById(R.id.textViewTriggerLow)).getText().toString());
        assertEquals("700", ((TextView) sensor.findViewById(R.id.textViewTriggerHigh)).getText().toString());
        assertEquals("8", ((TextView) sensor.findViewById(R.id.textViewAlpha)).getText().toString());
        assertEquals("High value is occupied", icon(sensor, R.id.iconViewHighIsOccupied));
        assertEquals("Not calibrated", icon(sensor, R.id.iconViewCalibrationState));

        // A packet for seat id 1 with one entry: type byte 0 is Aggregate and occupancy byte 1 is
        // Occupied. The page's list and aggregated state follow it.
        broadcast("ACTION_PACKET_SENSOR_DATA", new SensorPacket(new byte[] {'S', 1, 3, 0, 0, 1, 0, 0, 1}));
        assertEquals(3, list.getCount());
        assertEquals("Occupied", page.aggregatedStateText.getText().toString());
        // The footer is the list's last row. Clicking it leaves no panel expanded, even though row
        // 2 was opened above.
        list.performItemClick(page.footer, list.getCount() - 1, 0);
        assertTrue(page.expanded.isEmpty());
    }

    @Test
    public void calibrateSendsTheSeatsCommandToTheAdapter() throws Exception {
        connected();
        // occupiedButton sends the calibrate command. After the adapter replies, the list is
        // fetched again and row 2 is opened to read its new calibration.
        seat(0).occupiedButton.performClick();
        idle();
        ListView list = seatList(0);
        list.performItemClick(row(list, 2), 2, 0);
        View sensor = row(list, 2);
        assertEquals("612", ((TextView) sensor.findViewById(R.id.textViewTriggerHigh)).getText().toString());
        assertEquals("Calibrated", icon(sensor, R.id.iconViewCalibrationState));
    }

    @Test
    public void activityModeIsSentForTheSensor() throws Exception {
        connected();
        ListView list = seatList(0);
        // Expanding row 3 shows its activity-mode radio buttons; choosing Deactivated sends that
        // mode for this sensor only.
        list.performItemClick(row(list, 3), 3, 0);
        row(list, 3).findViewById(R.id.radioButtonActivityModeDeactivated).performClick();
        idle();
        // Views are looked up again after the reply, so the checks read the rows as drawn then.
        list = seatList(0);
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imageViewStateDeactivated).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.imageViewStateDeactivated).getVisibility());
        assertFalse(row(list, 1).findViewById(R.id.radioButtonActivityModeActive).isEnabled());
    }

    @Test
    public void severalAdaptersAreChosenWithTheSpinnerAndAConnectedOneIsShown() throws Exception {
        // Two adapters with their own addresses join the stubs one, so the spinner lists three.
        StandInAdapter first = adapter("00:00:00:00:00:01");
        adapter("00:00:00:00:00:02");
        connected();
        // A reconnect finds more than one adapter connected, which brings up a toast and the
        // address spinner.
        shadowOf(activity).clickMenuItem(R.id.menu_reconnect);
        idle();
        assertEquals("More than one adapter is connected at once", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_address_spinner).getVisibility());
        android.widget.Spinner spinner = activity.findViewById(R.id.device_address_spinner);
        assertEquals(3, spinner.getCount());
        // Choosing an address by its place in the spinner's adapter switches the screen to that
        // adapter.
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("00:00:00:00:00:01"));
        idle();
        assertEquals("00:00:00:00:00:01", spinner.getSelectedItem());
        assertEquals("Connected", icon(R.id.connection_state));

        // Once the chosen adapter disconnects, the spinner moves off it to one that is still
        // connected.
        first.disconnect();
        idle();
        assertNotEquals("00:00:00:00:00:01", spinner.getSelectedItem());
        assertEquals("Connected", icon(R.id.connection_state));
    }

    @Test
    public void dataTurnsStaleAfterFiveSecondsAndDisconnectedWhenNotConnected() throws Exception {
        StandInAdapter adapter = connected();
        assertEquals(ContextCompat.getColor(app, R.color.dataGoodBackground), background(R.id.technical));
        // More than five seconds of real time pass while the main looper is not run. After the
        // pause and resume and an idle, both panels show the stale color.
        Thread.sleep(5200);
        controller.pause().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContextCompat.getColor(app, R.color.dataStaleBackground), background(R.id.technical));
        assertEquals(ContextCompat.getColor(app, R.color.dataStaleBackground), background(R.id.seats_layout));
        // Once the clock advances, the seats panel is good again. On disconnect the technical
        // panel takes the disconnected color and its values read -.
        idle();
        assertEquals(ContextCompat.getColor(app, R.color.dataGoodBackground), background(R.id.seats_layout));
        adapter.disconnect();
        idle();
        assertEquals(ContextCompat.getColor(app, R.color.dataDisconnectedBackground), background(R.id.technical));
        assertEquals("-", text(R.id.tech_battery));
    }

    @Test
    public void menuOpensSettingsTellsVersionsAndExits() throws Exception {
        connected();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_version_info);
        assertEquals("App version: 0.5\nProtocol support: 1", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_doze_check);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Significant motion: "));
        // Exit both finishes the activity and stops BleService.
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsKeepTheScreenOnAtOnce() {
        StartApp.startPhone(true);
        open();
        // The settings screen opens while MainActivity stays open. Checking keep_screen_on adds
        // FLAG_KEEP_SCREEN_ON to MainActivity's window at once, without reopening it.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertNotNull(settings.findPreference("ble_conn_sound_mode"));
        ((android.preference.CheckBoxPreference) settings.findPreference("keep_screen_on")).setChecked(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void alarmOpensTheAlarmScreenForTheOccupiedSeatUnlessItEnds() throws Exception {
        StandInAdapter adapter = connected();
        // Seat state 2 is Alarm. AlarmActivity starts with the adapter's address in remote_address
        // and the seat's id in seatid, and its text shows seat id 0 as Seat 1.
        adapter.setSeatState(2, 0);
        Intent alarm = startedAlarm();
        assertEquals("00:11:22:33:44:55", alarm.getStringExtra("remote_address"));
        assertEquals(0, alarm.getIntExtra("seatid", -1));
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, alarm).setup().get();
        assertEquals("Adapter 00:11:22:33:44:55\nSeat 1\nOccupied", ((TextView) screen.findViewById(R.id.alarm_text)).getText().toString());
        screen.findViewById(R.id.alarm_stop).performClick();
        assertTrue(screen.isFinishing());

        // State 0 first ends the alarm, so the next 2 is a new change. With alarm_delay at 1, an
        // Alarm that falls back to 0 before the delay passes starts no AlarmActivity. The test
        // waits 1.5 s, then about two seconds more while startedAlarm polls.
        adapter.setSeatState(0, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("alarm_delay", 1).commit();
        adapter.setSeatState(2, 1);
        adapter.setSeatState(0, 0);
        Thread.sleep(1500);
        assertNull(startedAlarm());
    }

    @Test
    public void recreationKeepsTheModelTheChoiceAndTheOpenPanels() throws Exception {
        connected();
        ListView list = seatList(0);
        list.performItemClick(row(list, 2), 2, 0);
        // recreate() replaces the activity instance, so activity is read again. The address, the
        // technical data and row 2's open panel must survive it.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("00:11:22:33:44:55", text(R.id.device_address));
        assertEquals("3.71V", text(R.id.tech_battery));
        list = seatList(0);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.expandingPanel).getVisibility());
    }
}
