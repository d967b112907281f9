/*
 * Stand-in for Espressif's EspTouch library, which no package registry serves: a small working
 * replacement written from this project's callers.
 */
package com.calvoria.ha.webapp.scorpio.esptouch;

public interface IEsptouchResult {
    /**
     * The answering device's MAC, as aa:bb:cc:dd:ee:ff.
     */
    public String getBssid();
}
