/*
 * React Native bridge module, registered with JavaScript as "OpenSetting", that opens the system
 * app-details settings screen for a given package name. The constructor keeps the React
 * application context so the screen can still be launched when no activity is in the foreground.
 */
package com.miteno.dienbien.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenSettingModule extends ReactContextBaseJavaModule {
    Context context;
    public OpenSettingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName(){
        return "OpenSetting";
    }

    @ReactMethod
    public void openSetting(String packageName){
        Activity activity = getCurrentActivity();
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI from the name, e.g. "package:" followed by the package name
        // passed from JavaScript.
        i.setData(Uri.fromParts("package", packageName, null));
        // With no foreground activity, the app's context starts it in a new task.
        if (activity == null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            activity.startActivity(i);
        }
    }
}
