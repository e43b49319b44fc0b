package com.miteno.dienbien.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppReactPackageTest {
    private Activity activity;
    private ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new HashMap<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(activity.getApplicationContext());
        reactContext.onHostResume(activity);
        for (NativeModule module : new AppReactPackage().createNativeModules(reactContext)) {
            modules.put(module.getName(), module);
        }
    }

    @Test
    public void handsReactNativeTheModulesAndTheViewUnderTheirJavaScriptNames() {
        assertEquals(2, modules.size());
        assertTrue(modules.get("OpenSetting") instanceof OpenSettingModule);
        assertTrue(modules.get("ViettelsdkModule") instanceof ViettelsdkModule);
        List<ViewManager> viewManagers = new AppReactPackage().createViewManagers(reactContext);
        assertEquals(1, viewManagers.size());
        assertEquals("MaterialCalendarView", viewManagers.get(0).getName());
    }

    @Test
    public void openSettingStartsTheAppDetailsScreenOfThePackage() {
        ((OpenSettingModule) modules.get("OpenSetting")).openSetting("some.package");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:some.package"), started.getData());
    }

    @Test
    public void setSdkResolvesWithTheAccessTokenOfAResultWithRequestCode200Only() {
        ViettelsdkModule sdk = (ViettelsdkModule) modules.get("ViettelsdkModule");
        List<Object> settled = new ArrayList<>();
        PromiseImpl promise = new PromiseImpl(args -> settled.addAll(Arrays.asList(args)),
                args -> settled.add("rejected"));

        sdk.setSdk("key", "secret", 1, promise);
        reactContext.onActivityResult(activity, 200, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-1"));
        assertEquals(Arrays.asList("token-1"), settled);

        settled.clear();
        sdk.setSdk("key", "secret", 1, promise);
        reactContext.onActivityResult(activity, 100, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-2"));
        reactContext.onActivityResult(activity, 200, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-3"));
        assertEquals(Arrays.asList(), settled);
    }
}
