// Stands in for Capacitor's Android bridge, which can't be had here: see README.md.
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The activity that hosts the web app. It creates the plugins registered before onCreate and
 * carries the web app's calls to them by plugin and method name; the web view itself is left out.
 */
public class BridgeActivity extends ComponentActivity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + pluginClass.getName() + " could not be created.", e);
            }
        }
    }

    /**
     * Calls a plugin's method with JSON arguments as the web app does, and hands back the call;
     * the plugin may answer it later, from another thread.
     */
    public PluginCall call(String pluginName, String methodName, String json) throws JSONException {
        PluginCall call = new PluginCall(new JSObject(json));
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(pluginName)) {
                try {
                    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                    if (method.isAnnotationPresent(PluginMethod.class)) {
                        method.invoke(plugin, call);
                        return call;
                    }
                } catch (NoSuchMethodException e) {
                    break;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented on Android.");
        return call;
    }

    /** Adds a web app listener for a plugin's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, key -> new ArrayList<>()).add(listener);
    }

    /**
     * Listeners run at once on the calling thread here, while Capacitor sends plugin events to the
     * JavaScript listeners in the web view.
     */
    void notifyListeners(String pluginName, String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(pluginName + "." + eventName, List.of())) {
            listener.accept(data);
        }
    }

    void startActivityForResult(Plugin plugin, Intent intent) {
        // The plugin's index serves as the request code here, whereas Capacitor routes results
        // through activity result launchers it registers for each @ActivityCallback method.
        startActivityForResult(intent, plugins.indexOf(plugin));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            plugins.get(requestCode).handleActivityResult(resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
