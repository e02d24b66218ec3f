/*
 * Maps a voice target byte to normal, whisper or server loopback routing.
 */
package com.miverel.neojumblelibrary.util;

public enum VoiceTargetMode {

    NORMAL,
    WHISPER,
    SERVER_LOOPBACK;

    /**
     * 0 gives NORMAL, 1 to 30 WHISPER, 31 SERVER_LOOPBACK; negatives and 32 upward throw.
     */
    public static VoiceTargetMode fromId(byte mode) {
        if (mode == 0) {
            return NORMAL;
        } else if (mode > 0 && mode < 31) {
            return WHISPER;
        } else if (mode == 31) {
            return SERVER_LOOPBACK;
        } else {
            throw new IllegalArgumentException();
        }
    }

}
