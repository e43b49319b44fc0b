/*
 * Streams a video file named by the video system property through the mounted view, prints how
 * many of its NAL units reached each decoder type, unmounts, and then calls both modules, printing
 * what they do.
 */
package com.miteno.dienbien.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;

import com.facebook.react.bridge.PromiseImpl;
import com.jalrolix.cameraplatform.phcplayer.ui.PhcVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import streamserver.StreamServer;

/**
 * Runs the live view and both modules as React Native would, against the stand-in stream server:
 * mvn -q test -Dtest=LiveViewExample -Dvideo=clip.h264 (any Annex-B .h264 or .h265 file).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewExample {
    @Test
    public void run() throws Exception {
        File video = new File(System.getProperty("video", ""));
        // The file's NAL unit count sets both the goal and the timeout.
        int nalUnits = StreamServer.nalUnits(Files.readAllBytes(video.toPath())).size();
        // Decoders of both types are registered before mounting, since the file may hold either
        // codec.
        List<byte[]> avc = ReactHost.decoderInput(MediaFormat.MIMETYPE_VIDEO_AVC);
        List<byte[]> hevc = ReactHost.decoderInput(MediaFormat.MIMETYPE_VIDEO_HEVC);
        ReactHost host = new ReactHost();
        try (StreamServer server = new StreamServer(video)) {
            PhcVideoView view = host.mount(server.getUrl());
            // Gives up after 10 s plus 50 ms per unit, so 200 units allow 20 s; a shortfall only
            // shows in the printed counts.
            ReactHost.await(() -> avc.size() + hevc.size() >= nalUnits, 10_000 + 50L * nalUnits);
            System.out.println(nalUnits + " NAL units in " + video + "; reached the decoder: "
                    + avc.size() + " " + MediaFormat.MIMETYPE_VIDEO_AVC + ", " + hevc.size() + " " + MediaFormat.MIMETYPE_VIDEO_HEVC);
            host.unmount(view);
            System.out.println("Unmounted; the server saw the socket close: " + server.awaitClosed(5));
        }

        ((OpenSettingModule) host.modules.get("OpenSetting")).openSetting("com.miteno.dienbien.app");
        // The intent is printed in URI form to show its action and package data.
        System.out.println("openSetting started " + shadowOf(host.activity).getNextStartedActivity().toUri(0));
        ((ViettelsdkModule) host.modules.get("ViettelsdkModule")).setSdk("appKey", "appSecretKey", 0, new PromiseImpl(
                args -> System.out.println("setSdk resolved with " + args[0]), args -> System.out.println("setSdk rejected")));
        // Request code 200 with an accessToken extra is what makes setSdk resolve and print.
        host.reactContext.onActivityResult(host.activity, 200, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-from-host"));
    }
}
