// Stands in for Capacitor's Android bridge, which can't be had here: see README.md.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;

/** A native plugin that the bridge creates, ties to its activity and calls by name. */
public class Plugin {

    private BridgeActivity bridge;
    private PluginCall savedCall;
    private String savedCallback;

    void load(BridgeActivity bridge) {
        this.bridge = bridge;
    }

    String getName() {
        return getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    /** Sends an event to the web app's listeners of this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(getName(), eventName, data);
    }

    /** Starts the intent; its result goes to the @ActivityCallback method named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        savedCall = call;
        savedCallback = callbackName;
        bridge.startActivityForResult(this, intent);
    }

    void handleActivityResult(int resultCode, Intent data) throws ReflectiveOperationException {
        // Any method with this name and signature receives the result here, annotated or not;
        // Capacitor only routes results to methods marked @ActivityCallback.
        Method callback = getClass().getDeclaredMethod(savedCallback, PluginCall.class, ActivityResult.class);
        callback.setAccessible(true);
        PluginCall call = savedCall;
        savedCall = null;
        callback.invoke(this, call, new ActivityResult(resultCode, data));
    }

    protected void handleOnDestroy() {
    }
}
