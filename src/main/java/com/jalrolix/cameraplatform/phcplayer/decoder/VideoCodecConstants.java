/*
 * Shared constants for an H.264 ("video/avc" MIME type) video stream: header length, frame width
 * and height, bitrate and frame rate.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder;

public interface VideoCodecConstants {
    public static final String VIDEO_CODEC = "video/avc";
    public static final int HEADER_LENGTH = 12;

    public static final int VIDEO_FI = 2;

    public static final int VIDEO_WIDTH = 1080;
    public static final int VIDEO_HEIGHT = 720;

    public static final int VIDEO_BITRATE = 3000000;
    public static final int VIDEO_FPS = 30;
}
