/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: only setLights, which
 * TBookNokiaCanvas calls. There is no real backlight, so it prints one line each time the level it
 * is given changes. Never packed into the MIDlet suite jar.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int level = -1;

    public static void setLights(int num, int newLevel) {
        if (newLevel != level) {
            level = newLevel;
            System.out.println("Backlight " + num + ": " + newLevel + "%");
        }
    }
}
