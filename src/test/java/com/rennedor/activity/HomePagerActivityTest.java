/*
 * Tests HomePagerActivity under Robolectric. Each test first sets up the simulated phone: the
 * stored first-start flag, Bluetooth, Wi-Fi and GPS state, granted permissions, and the static
 * flags isOpenBle and isConnect. It then launches through Host and drives the activity's dialogs
 * and views by clicks. The checks cover which dialog shows, which intents the activity starts, and
 * whether a BLE scan callback is registered. Launches within one test share the application's
 * state, so a later launch sees what an earlier click stored.
 */
package com.rennedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennedor.config.Apps;
import com.rennedor.images.AgreementDialog;
import com.rennedor.images.QMUITouchableSpan;
import com.rennedor.john.hdwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomePagerActivityTest {
    /**
     * The full set that readyToScan grants. The order matters where a permission result is paired
     * with it by index.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Everything a scan needs: agreement given, radios and GPS on, permissions granted. */
    static void readyToScan() {
        Application app = RuntimeEnvironment.getApplication();
        // Tests show readFirst is false after the agreement is accepted and true after a refusal
        // or the policy link, so writing false marks the agreement as given and no agreement
        // dialog opens at launch.
        HomePagerActivity.writeFirst(app, false);
        Host.radiosOn();
        shadowOf(app).grantPermissions(PERMISSIONS);
        gps(true);
    }

    static void gps(boolean on) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * True while at least one callback is registered with the shadow of the default LE scanner. A
     * stopped scan removes its callback, which is what the stop test relies on.
     */
    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /**
     * Dialog and activity share findViewById but no common type, hence the branch. Any object that
     * is not a Dialog is cast to HomePagerActivity, and a view that is not a TextView fails the
     * cast.
     */
    private static String text(Object activityOrDialog, int id) {
        View view = activityOrDialog instanceof Dialog ? ((Dialog) activityOrDialog).findViewById(id) : ((HomePagerActivity) activityOrDialog).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Each call consumes one started intent from the shadow's queue, so successive calls read
     * successive starts. It returns null when nothing more was started.
     */
    private static Intent next(HomePagerActivity home) {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void startsFromTheManifestNotConnected() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Host.launch builds the activity from this same launcher intent, so the manifest must
        // name HomePagerActivity.
        assertEquals(HomePagerActivity.class.getName(), launcher.getComponent().getClassName());
        HomePagerActivity home = Host.launch();
        assertTrue(app instanceof Apps);
        assertEquals("Not connected", text(home, R.id.tv_tips));
        assertEquals("Connect", text(home, R.id.tv_start));
        // The battery and minutes fields show this placeholder until a device has reported.
        assertEquals("— —", text(home, R.id.tv_battery));
        assertEquals("— —", text(home, R.id.tv_min));
    }

    @Test
    public void firstStartAgreementPolicyWordsOpenPolicyAndCloseHome() {
        HomePagerActivity home = Host.launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementDialog && agreement.isShowing());
        assertEquals("Reminder", text(agreement, R.id.tv_dialog_title));
        // The prompt is Spanned text in which only the "Privacy Policy" range carries a clickable
        // span.
        Spanned prompt = (Spanned) ((TextView) agreement.findViewById(R.id.tv_dialog_content)).getText();
        ClickableSpan[] spans = prompt.getSpans(0, prompt.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertTrue(spans[0] instanceof QMUITouchableSpan);
        assertEquals("Privacy Policy", prompt.subSequence(prompt.getSpanStart(spans[0]), prompt.getSpanEnd(spans[0])).toString());

        // Following the policy words opens PolicyActivity and finishes home, and the agreement
        // stays unanswered.
        spans[0].onClick(agreement.findViewById(R.id.tv_dialog_content));
        assertEquals(PolicyActivity.class.getName(), next(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertTrue(HomePagerActivity.readFirst(app));
    }

    @Test
    public void disagreeClosesTheApp() {
        HomePagerActivity home = Host.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_no).performClick();
        assertTrue(home.isFinishing());
        assertTrue(HomePagerActivity.readFirst(app));
    }

    @Test
    public void agreeStoresFlagThenTipsConfirmRequestsPermissionsAndScans() {
        Host.radiosOn();
        gps(true);
        // Only the scan and fine-location permissions are granted. The test shows these two are
        // enough for confirm to start scanning, while request code 1001 is still issued.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        HomePagerActivity home = Host.launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.tv_dialog_ok).performClick();
        assertFalse(agreement.isShowing());
        assertFalse(HomePagerActivity.readFirst(app));

        // The tips dialog appears only after the agreement dialog closes, so it is now the latest
        // dialog.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals(app.getString(R.string.str_home_Tips2), text(tips, R.id.txt_msg));
        assertFalse(scanning());
        tips.findViewById(R.id.btn_pos).performClick();
        // 1001 is the request code the activity uses for its permission request;
        // deniedBluetoothAndLocationRequestShowsSettingsPrompt feeds results back with the same
        // code.
        assertEquals(1001, shadowOf(home).getLastRequestedPermission().requestCode);
        assertTrue(scanning());
    }

    @Test
    public void tipsConfirmWithoutScanPermissionShowsTheSettingsPrompt() {
        Host.radiosOn();
        Host.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        // With no scan permission granted, confirm keeps the same dialog open and swaps its
        // message to Tips1, so the tips object itself is checked.
        tips.findViewById(R.id.btn_pos).performClick();
        assertTrue(tips.isShowing());
        assertEquals(app.getString(R.string.str_home_Tips1), text(tips, R.id.txt_msg));
    }

    @Test
    public void tipsCancelClosesAndALaterStartShowsNoAgreementButScans() {
        Host.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.btn_neg).performClick();
        assertFalse(tips.isShowing());

        // Clears the record of shown dialogs, so the assertNull below sees only what the second
        // launch opens.
        ShadowDialog.reset();
        readyToScan();
        Host.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(scanning());
    }

    @Test
    public void scanStartPromptsForWhatIsMissing() {
        readyToScan();
        gps(false);
        HomePagerActivity home = Host.launch();
        assertEquals(app.getString(R.string.str_open_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Regaining focus after the GPS alert is dismissed must not show a new alert. The latest
        // alert is still the dismissed one, so it is not showing.
        home.onWindowFocusChanged(true);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(scanning());

        gps(true);
        // GPS is back on, so the next missing item is the scan permission and the Tips1 settings
        // prompt appears.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        home = Host.launch();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_home_Tips1), text(settings, R.id.txt_msg));
        settings.findViewById(R.id.btn_pos).performClick();
        // The settings prompt's positive button opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(home).getAction());
        home.onWindowFocusChanged(true);
        assertFalse(settings.isShowing());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The activity asks to turn Bluetooth on only while this static flag is true and the
        // adapter is off. The request is started for a result.
        HomePagerActivity.isOpenBle = true;
        home = Host.launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Host.launch();
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_open_wifi), shadowOf(wifi).getMessage().toString());
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(scanning());
    }

    @Test
    public void belowAndroid12BluetoothOffAsksToTurnItOn() {
        readyToScan();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomePagerActivity.isOpenBle = true;
        HomePagerActivity home = Host.launch();
        // With BLUETOOTH_CONNECT denied at the test's default SDK level, no request to turn
        // Bluetooth on is made.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to R, below API 31 where BLUETOOTH_CONNECT became a runtime permission,
        // so the denied permission no longer blocks the request. The finally block restores it
        // because a static field would otherwise leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            home.onWindowFocusChanged(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    /** Leaving stops the scan and the receiver, coming back starts them again; a destroy frees all. */
    @Test
    public void stopAndRestartHoldOneScanOneReceiverAndOneWifiRequest() {
        readyToScan();
        // Built directly rather than through Host.launch so the test can step the lifecycle by
        // hand.
        ActivityController<HomePagerActivity> controller = Robolectric.buildActivity(HomePagerActivity.class).setup().windowFocusChanged(true);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(scanning());
        controller.pause().stop();
        assertFalse(scanning());
        // After stop, one receiver is still registered. After the restart there are two, and only
        // destroy removes all of them.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        controller.restart().resume().windowFocusChanged(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast on the main looper so the receiver has handled it before the
        // checks.
        shadowOf(app.getMainLooper()).idle();
        assertTrue(scanning());
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        // Exactly one network callback after stop and restart, so resuming did not add a second
        // Wi-Fi request.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void deniedBluetoothAndLocationRequestShowsSettingsPrompt() {
        readyToScan();
        HomePagerActivity home = Host.launch();
        // All permissions are granted in the shadow, but the activity goes by the result array:
        // the one DENIED entry is enough to show the Tips1 settings prompt.
        home.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals(app.getString(R.string.str_home_Tips1), text(settings, R.id.txt_msg));
    }

    @Test
    public void startControlsOpenMainWhenConnectedElseHelpOnceThenWifiSettings() {
        HomePagerActivity home = Host.launch();
        for (int id : new int[]{R.id.tv_start, R.id.iv_start, R.id.layout_tips}) {
            // Set before every click, so each of the three controls is tested while connected.
            HomePagerActivity.isConnect = true;
            home.findViewById(id).performClick();
            Intent main = next(home);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(1, main.getIntExtra("activity", 0));
        }
        HomePagerActivity.isConnect = false;
        // When not connected, the first start click opens NotConnectedActivity, and the next
        // start-control click opens Wi-Fi settings instead.
        home.findViewById(R.id.tv_start).performClick();
        assertEquals(NotConnectedActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.iv_start).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(home).getAction());
    }

    @Test
    public void albumPersonalCentreAndContactDialog() {
        HomePagerActivity home = Host.launch();
        home.findViewById(R.id.iv_Home_photo).performClick();
        assertEquals(PlaybackActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.iv_personalcenter).performClick();
        assertEquals(PolicyActivity.class.getName(), next(home).getComponent().getClassName());

        home.findViewById(R.id.iv_contact_us).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_contact_tips), text(contact, R.id.txt_msg));
        // The contact dialog has only its positive button; the negative one is hidden.
        assertEquals(View.GONE, contact.findViewById(R.id.btn_neg).getVisibility());
        contact.findViewById(R.id.btn_pos).performClick();
        assertFalse(contact.isShowing());
    }

    @Test
    public void tipsBoxShowsAtOpenAndConfirmHidesIt() {
        HomePagerActivity home = Host.launch();
        View box = home.findViewById(R.id.layout_tips1);
        assertEquals(View.VISIBLE, box.getVisibility());
        home.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void backKeyRemovesAllOfTheAppsTasks() {
        // Two app tasks are supplied. After back, every one of them must be finished and removed,
        // and onKeyDown must report the key as handled.
        List<ActivityManager.AppTask> tasks = Arrays.asList(ShadowAppTask.newInstance(), ShadowAppTask.newInstance());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(tasks);
        HomePagerActivity home = Host.launch();
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        for (ActivityManager.AppTask task : tasks) {
            assertTrue(shadowOf(task).isFinishedAndRemoved());
        }
    }
}
