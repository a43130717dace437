/*
 * Carries one Wi-Fi network's name, BSSID, capability string, level and state to
 * ConnectWifiUtils.connectWifi, which reads the name, BSSID and capabilities; level and state have
 * only setters.
 */
package com.rennedor.config;

/**
 * A Wi-Fi network to join.
 */
public class WifiBean {
    private String wifiName;
    private String bssid;
    /**
     * Compared with "[ESS]" to decide whether the network is open.
     */
    private String capabilities;
    private int level;
    private String state;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setState(String state) {
        this.state = state;
    }
}
