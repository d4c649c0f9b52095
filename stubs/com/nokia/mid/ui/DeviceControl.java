package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia device API's DeviceControl, which no registry serves. There is no lamp:
 * the backlight level it is given is only kept.
 */
public final class DeviceControl {

    private static int lights;

    private DeviceControl() {
    }

    public static void setLights(final int num, final int level) {
        lights = level;
    }
}
