/*
 * Stand-in for Espressif's EspTouch library, which no package registry serves: a small working
 * replacement written from this project's callers. It reads the phone's Wi-Fi from WifiManager.
 */
package com.calvoria.ha.webapp.scorpio.esptouch;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {
    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    /**
     * The connected Wi-Fi's SSID without quotes, or null when none is connected.
     */
    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectedWifiInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The SSID to encode. EsptouchTask sends its UTF-8 bytes, so any name goes as it is.
     */
    public String getWifiConnectedSsidAscii(String ssid) {
        return ssid;
    }

    public String getWifiConnectedBssid() {
        WifiInfo info = getConnectedWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    private WifiInfo getConnectedWifiInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Android names no SSID, or "<unknown ssid>", while no Wi-Fi is connected.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return info;
    }
}
