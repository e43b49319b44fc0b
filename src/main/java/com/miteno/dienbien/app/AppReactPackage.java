/*
 * Hands React Native two native modules and one view manager, each built anew on every call around
 * the given context.
 */
package com.miteno.dienbien.app;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules and view manager, as React Native asks for them at start.
 */
public class AppReactPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list; callers key the modules by their own getName, as
        // ReactHost does.
        return Arrays.asList(new OpenSettingModule(reactContext), new ViettelsdkModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.singletonList(new PhcVideoViewViewManager());
    }
}
