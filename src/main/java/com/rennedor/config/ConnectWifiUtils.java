/*
 * Joins a device's Wi-Fi network by its BSSID and reports the outcome through callbacks that the
 * caller sets. On API 29 and later, connectWifi files a NetworkRequest for a Wi-Fi network without
 * the internet capability and passes onAvailable or onUnavailable on to WifiConnectCallback. Below
 * API 29 it adds and enables a saved WifiConfiguration and reports at once through
 * WifiConnectStateCallBack. A receiver registered in the constructor watches network-state
 * broadcasts and calls onBroadCastSuccess when the connected BSSID matches the last request.
 * Callers set the callbacks before connectWifi and call release when done, because each instance
 * registers its own receiver.
 */
package com.rennedor.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

/**
 * Joins the Wi-Fi network of a device and reports the outcome through the callbacks.
 */
public class ConnectWifiUtils {

    public interface WifiConnectCallback {
        void onSuccess(Network network);

        void onFailure();

        // The phone is on the requested network, as the system's broadcast says.
        void onBroadCastSuccess();
    }

    // The outcome below API 29, where the network is added to the phone's saved networks.
    public interface WifiConnectStateCallBack {
        void successCallBack();

        void failCallBack();
    }

    /**
     * The receiver is registered and unregistered on this application context, so holding it keeps
     * no activity alive.
     */
    private final Context app;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private WifiConnectCallback wifiConnectCallback;
    private WifiConnectStateCallBack wifiConnectStateCallBack;
    // The BSSID of the last request, which the broadcast is compared with.
    private String bssid;

    private ConnectWifiUtils(Context context) {
        app = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Only the Wi-Fi network-state change action reaches the receiver.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Each call builds a new instance with its own registered receiver, so every instance needs
     * its own release call.
     */
    public static ConnectWifiUtils initialize(Context context) {
        return new ConnectWifiUtils(context);
    }

    // Unregisters the broadcast receiver; the screen that made this calls it when it is destroyed.
    public void release() {
        app.unregisterReceiver(receiver);
    }

    public void setWifiConnectCallback(WifiConnectCallback callback) {
        wifiConnectCallback = callback;
    }

    public void setWifiStateCallbackListener(WifiConnectStateCallBack callBack) {
        wifiConnectStateCallBack = callBack;
    }

    /**
     * Asks for the network of the bean's BSSID: an open network when its capabilities are "[ESS]",
     * else one secured with the password.
     */
    public void connectWifi(WifiBean wifiBean, String password) {
        bssid = wifiBean.getBssid();
        // The network counts as open only when the capabilities are exactly "[ESS]"; any other
        // string, including null, takes the password path.
        boolean open = "[ESS]".equals(wifiBean.getCapabilities());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MacAddress.fromString throws on a malformed BSSID, so the bean must hold a
            // colon-separated MAC address.
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setBssid(MacAddress.fromString(bssid));
            if (!open) {
                specifier.setWpa2Passphrase(password);
            }
            // Removing the internet capability lets a network with no internet route, such as the
            // device's own access point, satisfy the request.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier.build())
                    .build();
            // onAvailable or onUnavailable arrives later, after this call returns, so
            // wifiConnectCallback must be set before connectWifi.
            connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    wifiConnectCallback.onSuccess(network);
                }

                @Override
                public void onUnavailable() {
                    wifiConnectCallback.onFailure();
                }
            });
        } else {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration wants the SSID and the key in double quotes, so the name
            // JesHome-P5 is stored as "\"JesHome-P5\"".
            config.SSID = "\"" + wifiBean.getWifiName() + "\"";
            config.BSSID = bssid;
            if (open) {
                // KeyMgmt.NONE marks the network as open, so no preSharedKey is set.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
            // addNetwork returns -1 on failure; passing true to enableNetwork disables the other
            // saved networks so that the phone moves to this one.
            int networkId = wifiManager.addNetwork(config);
            // The state callback fires synchronously here, so below API 29 it must be set before
            // connectWifi is called.
            if (networkId != -1 && wifiManager.enableNetwork(networkId, true)) {
                wifiConnectStateCallBack.successCallBack();
            } else {
                wifiConnectStateCallBack.failCallBack();
            }
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver gets every Wi-Fi state change, and only a connected state for the
            // requested BSSID counts.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The comparison ignores case, so a broadcast carrying "A1:B2:C3:D4:E5:F6" matches a
            // request for "a1:b2:c3:d4:e5:f6"; while bssid is still null, before the first
            // connectWifi, nothing is reported.
            if (bssid != null && info != null && info.isConnected() && bssid.equalsIgnoreCase(intent.getStringExtra(WifiManager.EXTRA_BSSID))) {
                wifiConnectCallback.onBroadCastSuccess();
            }
        }
    };
}

