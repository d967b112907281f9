/*
 * Stand-in for Espressif's EspTouch library, which no package registry serves: a small working
 * replacement written from this project's callers.
 */
package com.calvoria.ha.webapp.scorpio.esptouch;

public class EsptouchResult implements IEsptouchResult {
    private final String mBssid;

    /**
     * Built from the device's answer: the check byte at answer[0], then its six MAC bytes.
     */
    public EsptouchResult(byte[] answer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            sb.append(i > 1 ? ":" : "").append(String.format("%02x", answer[i] & 0xFF));
        }
        mBssid = sb.toString();
    }

    @Override
    public String getBssid() {
        return mBssid;
    }
}
