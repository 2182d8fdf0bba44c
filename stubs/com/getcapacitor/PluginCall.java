// Stands in for Capacitor's Android bridge, which can't be had here: see README.md.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One call from the web app: its JSON arguments and, once answered, its result or error. */
public class PluginCall {

    private final JSObject data;
    private final CountDownLatch answered = new CountDownLatch(1);
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
        answered.countDown();
    }

    public void reject(String message) {
        reject(message, null);
    }

    /**
     * The exception is dropped in this stub, while Capacitor's reject also logs it.
     */
    public void reject(String message, Exception exception) {
        errorMessage = message;
        answered.countDown();
    }

    /** Waits until the plugin answers; false when it has not within the time. */
    public boolean await(long seconds) throws InterruptedException {
        return answered.await(seconds, TimeUnit.SECONDS);
    }

    /** What the call resolved with, or null while unanswered or rejected. */
    public JSObject getResult() {
        return result;
    }

    /** Why the call was rejected, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
