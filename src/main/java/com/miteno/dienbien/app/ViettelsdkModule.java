/*
 * React Native bridge module that holds a JavaScript promise and settles it from an activity
 * result. setSdk only stores the promise, so it must be called before the result arrives. When a
 * result with request code 200 comes back, the promise resolves to the intent's "accessToken"
 * extra, or to null when no intent is returned.
 */
package com.miteno.dienbien.app;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ViettelsdkModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    Promise promise;
    public ViettelsdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here is what routes activity results from this React context into
        // onActivityResult.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName(){
        return "ViettelsdkModule";
    }

    @ReactMethod
    public void setSdk(String appKey, String appSecretKey, int serverMode, Promise promise){
        // A second call replaces any promise still waiting, so the earlier one is never settled.
        this.promise = promise;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        try {
            if (requestCode == 200 && promise != null) {
                promise.resolve(data == null ? null : data.getStringExtra("accessToken"));
                // Cleared once settled; other request codes leave it waiting for its result.
                promise = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
