package com.jalrolix.cameraplatform.phcplayer.decoder.data;

/**
 * One received RTP packet, or one rebuilt NAL unit with its start code.
 */
public class DataStruct {
    private final byte[] data;

    /**
     * The array is kept as given. Callers share it.
     */
    public DataStruct(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
