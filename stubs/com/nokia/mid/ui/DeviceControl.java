/*
 * Vibration calls only set or clear one static field.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibration control, which no registry serves. It keeps the vibration
 * that was asked for, so that a run on the desktop can see it; no device vibrates.
 */
public final class DeviceControl {

    /** Length in milliseconds of the vibration now asked for; 0 when none runs. */
    public static long vibraMillis;

    private DeviceControl() {
    }

    /**
     * The frequency is ignored; only the duration is kept.
     */
    public static void startVibra(int frequency, long duration) {
        vibraMillis = duration;
    }

    public static void stopVibra() {
        vibraMillis = 0;
    }
}
