/*
 * Stand-in for Espressif's EspTouch library, which no package registry serves: a small working
 * replacement written from this project's callers.
 */
package com.calvoria.ha.webapp.scorpio.esptouch;

public interface IEsptouchListener {
    public void onEsptouchResultAdded(IEsptouchResult result);
}
