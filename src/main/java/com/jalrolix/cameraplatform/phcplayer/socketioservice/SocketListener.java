/*
 * Callback contract for socket events: seven handlers each receive one string payload, and two
 * more signal connection and disconnection without data.
 */
package com.jalrolix.cameraplatform.phcplayer.socketioservice;

public interface SocketListener {

    void onGetNews(String val);

    void onCameraChanger(String val);

    void onJoinFinish(String val);

    void onNewCamera(String val);

    void onvifConnect(String val);

    void onvifController(String val);

    void onvifResultData(String val);

    void onSocketConnected();

    void onSocketDisconnected();

}
