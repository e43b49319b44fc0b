/*
 * Checks through ReactHost that the package registers its modules and view under the names the
 * JavaScript side uses, that openSetting opens the app details screen with or without a current
 * activity, and that setSdk settles its promise only from a result with request code 200.
 */
package com.miteno.dienbien.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppReactPackageTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own activity and context.
     */
    private final ReactHost host = new ReactHost();

    @Test
    public void handsReactNativeTheModulesAndTheViewUnderTheirJavaScriptNames() {
        assertEquals(2, host.modules.size());
        assertTrue(host.modules.get("OpenSetting") instanceof OpenSettingModule);
        assertTrue(host.modules.get("ViettelsdkModule") instanceof ViettelsdkModule);
        assertEquals(1, host.viewManagers.size());
        // The view manager's name, not its class, is what JavaScript renders.
        assertTrue(host.viewManagers.get("MaterialCalendarView") instanceof PhcVideoViewViewManager);
    }

    @Test
    public void openSettingStartsTheAppDetailsScreenOfThePackage() {
        ((OpenSettingModule) host.modules.get("OpenSetting")).openSetting("some.package");

        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:some.package"), started.getData());

        // With the host destroyed there is no current activity, so the second intent is looked for
        // among those the application started.
        host.reactContext.onHostDestroy();
        ((OpenSettingModule) host.modules.get("OpenSetting")).openSetting("some.package");
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("package:some.package"), started.getData());
    }

    @Test
    public void setSdkResolvesWithTheAccessTokenOfAResultWithRequestCode200Only() {
        ViettelsdkModule sdk = (ViettelsdkModule) host.modules.get("ViettelsdkModule");
        List<Object> settled = new ArrayList<>();
        Callback resolve = args -> settled.addAll(Arrays.asList(args));
        Callback reject = args -> settled.add("rejected");

        sdk.setSdk("key", "secret", 1, new PromiseImpl(resolve, reject));
        // Request code 200 with an accessToken extra resolves the promise with that token.
        host.reactContext.onActivityResult(host.activity, 200, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-1"));
        assertEquals(Arrays.asList("token-1"), settled);

        settled.clear();
        sdk.setSdk("key", "secret", 1, new PromiseImpl(resolve, reject));
        // Another request code leaves the promise pending: nothing is settled.
        host.reactContext.onActivityResult(host.activity, 100, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-2"));
        assertEquals(Arrays.asList(), settled);
        // A cancelled result without an intent still resolves, with null, rather than rejecting.
        host.reactContext.onActivityResult(host.activity, 200, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Object) null), settled);
    }
}
