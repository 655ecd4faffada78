package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control, which no registry serves. The emulator has no
 * vibration motor, so starting it does nothing.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
