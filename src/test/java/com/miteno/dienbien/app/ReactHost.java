/*
 * Builds a resumed activity and a React context, asks AppReactPackage for its modules and view
 * managers and files them by name, and can then mount the video view with a url prop, hand it a
 * SurfaceTexture and drop it again. Static helpers register a recording decoder with Robolectric's
 * MediaCodec shadow and poll a condition against a deadline.
 */
package com.miteno.dienbien.app;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.jalrolix.cameraplatform.phcplayer.ui.PhcVideoView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * React Native's part, which can't run here: the host activity, the app's ReactPackage asked for its
 * modules and view managers, views created and their props set as the bridge does.
 */
public class ReactHost {
    /**
     * setup drives the activity through create, start and resume.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final Map<String, ViewManager> viewManagers = new HashMap<>();
    /**
     * Static, so a test can check a release made through any host.
     */
    public static final List<SurfaceTexture> released = Collections.synchronizedList(new ArrayList<>());

    public ReactHost() {
        // Makes the activity the context's current one; the settings test later destroys the host
        // to drop it.
        reactContext.onHostResume(activity);
        ReactPackage reactPackage = new AppReactPackage();
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
            // Keyed by getName, so a second module with the same name would replace the first.
            modules.put(module.getName(), module);
        }
        for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
            viewManagers.put(viewManager.getName(), viewManager);
        }
    }

    /** Renders "MaterialCalendarView" with its url prop, and shows it in the activity. */
    public PhcVideoView mount(String url) {
        ViewManager viewManager = viewManagers.get("MaterialCalendarView");
        PhcVideoView view = (PhcVideoView) viewManager.createView(1, new ThemedReactContext(reactContext, activity), null, null, null);
        // Sets the url prop through the generated setter, as the bridge does for a render.
        ViewManagerPropertyUpdater.updateProps(viewManager, view, new ReactStylesDiffMap(JavaOnlyMap.of("url", url)));
        activity.setContentView(view);
        // Gives the view its SurfaceTexture at once, so playback need not wait for a real display.
        display(view);
        return view;
    }

    public void unmount(PhcVideoView view) {
        // onDropViewInstance is what React Native calls when the view leaves the tree.
        viewManagers.get("MaterialCalendarView").onDropViewInstance(view);
        activity.setContentView(new View(activity));
    }

    /** Hands the view's TextureView a SurfaceTexture, as the display does; its release is kept in released. */
    public static void display(PhcVideoView view) {
        // The view's first child is taken to be its TextureView.
        TextureView textureView = (TextureView) view.getChildAt(0);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0) {
            @Override
            public void release() {
                released.add(this);
                super.release();
            }
        };
        textureView.setSurfaceTexture(surfaceTexture);
        // The listener is called by hand with a 1080 by 720 size, so the view gets its texture as
        // when a display attaches one.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 1080, 720);
    }

    /** The device's decoder of that type: what reaches its input, which it passes on to its output. */
    public static List<byte[]> decoderInput(String mimeType) {
        List<byte[]> input = Collections.synchronizedList(new ArrayList<>());
        // Input and output buffers are 1 << 20, that is 1 MiB each; every input is copied whole
        // and echoed to the output, so the codec yields frames to render.
        ShadowMediaCodec.addDecoder(mimeType, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            byte[] nal = new byte[in.remaining()];
            in.get(nal);
            input.add(nal);
            out.put(nal);
        }));
        return input;
    }

    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Checked once more after the deadline, so a condition met at the last moment still
        // passes.
        return condition.getAsBoolean();
    }
}
