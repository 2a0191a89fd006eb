/*
 * Stand-in for the Nokia UI API, which no package registry serves. It only keeps the last values
 * it was given, so that the reader runs in MicroEmulator; it switches no light and shakes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /** last light number and level given to setLights */
    public static int lightNum = -1;
    public static int lightLevel = -1;

    /** last frequency and duration given to startVibra */
    public static int vibraFreq = -1;
    public static long vibraDuration = -1L;

    public static void setLights(int num, int level) {
        lightNum = num;
        lightLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraFreq = freq;
        vibraDuration = duration;
    }
}
