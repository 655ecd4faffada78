package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's tone player, which no registry serves. It keeps the tone data and
 * whether it is playing; the emulator plays no sound.
 */
public class Sound {
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * The loop count is ignored and nothing sounds, unlike the Nokia player.
     */
    public void play(int loops) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
