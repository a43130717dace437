/*
 * Tests under Robolectric how the home screen finds the device by its Bluetooth advertisement and
 * joins its Wi-Fi, and how ConnectWifiUtils and the start-up network binding react to network
 * events. Advertisements are built from hex strings and fed straight to the screen's scanCallback.
 * joinAfter finds the NetworkRequest that an advertisement caused by comparing the shadow
 * ConnectivityManager's callbacks before and after, and the tests then call onAvailable or
 * onUnavailable by hand. ring idles the main looper and reads the progress view to see whether a
 * join is under way.
 */
package com.rennedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.rennedor.config.ConnectWifiUtils;
import com.rennedor.config.WifiBean;
import com.rennedor.john.hdwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceFoundTest {
    // Flags, then a list of 16-bit UUIDs putting "201a" at hex 9 to 12, then the maker's data
    // "09ff" + "6699" + the BSSID a1:b2:c3:d4:e5:f6.
    private static final String ADVERTISEMENT = "020106" + "050201a00000" + "09ff6699a1b2c3d4e5f6";
    /**
     * Both fields come from Robolectric's application, so the shadows read here are the ones the
     * screen uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private HomePagerActivity scanningHome() {
        HomePagerActivityTest.readyToScan();
        HomePagerActivity home = Host.launch();
        // Fails early if the launch did not start a BLE scan with the screen's own callback, which
        // every join test relies on.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().contains(home.scanCallback));
        return home;
    }

    private static void advertise(HomePagerActivity home, String name, String hex) {
        // Every advertisement comes from the same remote address; only the name and the bytes
        // vary.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // Two hex digits make one byte, so "0aff" becomes the bytes 0x0a and 0xff.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the RSSI of -46 and a
        // timestamp of 0 are passed through unchanged.
        home.scanCallback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(bytes), -46, 0));
    }

    /** The network request that advertise made, or null when it made none. */
    private ConnectivityManager.NetworkCallback joinAfter(HomePagerActivity home, String name, String hex) {
        // Both snapshots are copied, so removing the earlier callbacks leaves only those the
        // advertisement added; if several were added, an arbitrary one is returned.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(connectivityManager).getNetworkCallbacks());
        advertise(home, name, hex);
        Set<ConnectivityManager.NetworkCallback> added = new HashSet<>(shadowOf(connectivityManager).getNetworkCallbacks());
        added.removeAll(before);
        return added.isEmpty() ? null : added.iterator().next();
    }

    private static int ring(HomePagerActivity home) {
        // Idling first lets work the screen posted to the main thread show or hide the ring before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.progress).getVisibility();
    }

    @Test
    public void deviceAdvertisementJoinsItsWifiAndOpensMain() {
        HomePagerActivity home = scanningHome();
        // isConnect is static and outlives a screen, so each test sets it before advertising.
        HomePagerActivity.isConnect = false;
        ConnectivityManager.NetworkCallback join = joinAfter(home, "JesHome-P5", ADVERTISEMENT);
        assertEquals(View.VISIBLE, ring(home));
        // Any network will do; success is expected to hide the ring and start MainActivity.
        join.onAvailable(ShadowNetwork.newInstance(7));
        assertEquals(View.GONE, ring(home));
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedJoinHidesRingAndTheNextAdvertisementTriesAgain() throws InterruptedException {
        HomePagerActivity home = scanningHome();
        HomePagerActivity.isConnect = false;
        // A failed join must hide the ring and start no activity.
        joinAfter(home, "JesHome-P5", ADVERTISEMENT).onUnavailable();
        assertEquals(View.GONE, ring(home));
        assertNull(shadowOf(home).getNextStartedActivity());
        // Waits past the 2 s window named in the test, after which the same advertisement must
        // file a new request.
        Thread.sleep(2100);
        assertTrue(joinAfter(home, "JesHome-P5", ADVERTISEMENT) != null);
        assertEquals(View.VISIBLE, ring(home));
    }

    @Test
    public void onlyTheDevicesAdvertisementOnceIn2sJoins() {
        // Each case changes one piece of the advertisement described at ADVERTISEMENT, or drops
        // the device name; none may join or show the ring.
        String[][] others = {{"JesHome-P5", ADVERTISEMENT.replace("6699", "6698")}, {"JesHome-P5", ADVERTISEMENT.replace("0201a0", "0201b0")},
                {"JesHome-P5", ADVERTISEMENT.replace("09ff", "08ff")}, {null, ADVERTISEMENT}};
        for (String[] other : others) {
            HomePagerActivity home = scanningHome();
            HomePagerActivity.isConnect = false;
            assertNull(joinAfter(home, other[0], other[1]));
            assertEquals(View.GONE, ring(home));
        }
        // Within 2 s of another named device's advertisement, the device's is passed over.
        HomePagerActivity first = scanningHome();
        HomePagerActivity.isConnect = false;
        advertise(first, "Other", "0201060303aaaa");
        assertNull(joinAfter(first, "JesHome-P5", ADVERTISEMENT));
        // Already connected: no join, though the ring shows.
        HomePagerActivity home = scanningHome();
        HomePagerActivity.isConnect = true;
        assertNull(joinAfter(home, "JesHome-P5", ADVERTISEMENT));
        assertEquals(View.VISIBLE, ring(home));
    }

    @Test
    public void onlyTheRequestedNetworkConnectedReportsBroadcastSuccess() {
        // Built on the application context, so its receiver gets the broadcasts sent below.
        ConnectWifiUtils connectWifi = ConnectWifiUtils.initialize(app);
        int[] reports = {0};
        connectWifi.setWifiConnectCallback(new ConnectWifiUtils.WifiConnectCallback() {
            public void onSuccess(Network network) {
            }

            public void onFailure() {
            }

            public void onBroadCastSuccess() {
                reports[0]++;
            }
        });
        WifiBean wifiBean = new WifiBean();
        wifiBean.setBssid("a1:b2:c3:d4:e5:f6");
        wifiBean.setCapabilities("[ESS]");
        // An open network, so the empty password is never used; the call only sets the BSSID that
        // broadcasts are matched against.
        connectWifi.connectWifi(wifiBean, "");
        // Another BSSID connected, then the requested one disconnected, then the requested one
        // connected in upper case; only the last should report.
        String[][] states = {{"11:22:33:44:55:66", "CONNECTED"}, {"A1:B2:C3:D4:E5:F6", "DISCONNECTED"}, {"A1:B2:C3:D4:E5:F6", "CONNECTED"}};
        for (String[] state : states) {
            NetworkInfo.State wifiState = NetworkInfo.State.valueOf(state[1]);
            // ShadowNetworkInfo builds the NetworkInfo whose isConnected the receiver checks.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state[1]), ConnectivityManager.TYPE_WIFI, 0, true, wifiState);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info).putExtra(WifiManager.EXTRA_BSSID, state[0]));
            // Idling delivers each broadcast to the receiver before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, reports[0]);
    }

    @Test
    public void startBindsToWifiAndEachConnectivityChangeRebinds() {
        // Launching alone is expected to leave exactly one network callback, the request the
        // screen makes in order to bind to Wi-Fi.
        Host.launch();
        Set<ConnectivityManager.NetworkCallback> callbacks = shadowOf(connectivityManager).getNetworkCallbacks();
        assertEquals(1, callbacks.size());
        ConnectivityManager.NetworkCallback bind = callbacks.iterator().next();
        Network wifi = ShadowNetwork.newInstance(3);
        // Once the network is available, the process is expected to be bound to it and the
        // callback to be unregistered.
        bind.onAvailable(wifi);
        assertEquals(wifi, connectivityManager.getBoundNetworkForProcess());
        assertFalse(shadowOf(connectivityManager).getNetworkCallbacks().contains(bind));

        // A connectivity change is expected to unbind the process and file exactly one fresh
        // request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(connectivityManager.getBoundNetworkForProcess());
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
    }
}
