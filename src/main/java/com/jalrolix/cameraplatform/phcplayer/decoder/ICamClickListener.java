/*
 * Single-method callback with no arguments or result, for click notifications.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder;

public interface ICamClickListener {
    public void onCamClick();
}
