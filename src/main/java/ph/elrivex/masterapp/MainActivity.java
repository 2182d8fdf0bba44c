package ph.elrivex.masterapp;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered before the bridge is created.
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(PrintPlugin.class);
        // super.onCreate builds the bridge, so plugins registered after this line would not be
        // reachable from JavaScript.
        super.onCreate(savedInstanceState);
        // Draw under the status/navigation bars.
        EdgeToEdge.enable(this);
    }
}
