/*
 * Sets up what the test host supplies before HomePagerActivity runs: a launch from the manifest's
 * launcher intent, and radios on with a DHCP lease installed in the Wi-Fi shadow. Tests call
 * radiosOn before launch because the activity checks these at start and on focus.
 */
package com.rennedor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * The host's part of a start, which Android would do: the launch, Bluetooth and Wi-Fi on, and the
 * phone's Wi-Fi lease from the device stand-in, whose gateway is the loopback address.
 */
final class Host {

    /** Launches the manifest's launcher activity: created, started, resumed, visible, focused. */
    static HomePagerActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Returning only after focus means any checks the activity runs on gaining focus have
        // already happened.
        return Robolectric.buildActivity(HomePagerActivity.class, launcher).setup().windowFocusChanged(true).get();
    }

    static void radiosOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcpInfo = new DhcpInfo();
        // A lease holds its addresses in the byte order of the network, read as a little-endian int.
        for (int i = 3; i >= 0; i--) {
            dhcpInfo.gateway = dhcpInfo.gateway << 8 | (loopback[i] & 0xff);
        }
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }
}
