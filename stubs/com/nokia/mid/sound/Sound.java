/*
 * Stand-in for the phone's Nokia UI API on MicroEmulator: the phone's speaker is a device, so
 * this plain stand-in takes the tone and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    /**
     * Gain is ignored here, whereas Nokia's Sound sets the volume with it.
     */
    public void setGain(int gain) {
    }

    public void play(int loop) {
    }
}
