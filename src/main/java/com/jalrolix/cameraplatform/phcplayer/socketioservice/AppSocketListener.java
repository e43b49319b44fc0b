/*
 * Declares an empty public class with no fields, methods or interfaces.
 */
package com.jalrolix.cameraplatform.phcplayer.socketioservice;

public class AppSocketListener {}
