/*
 * Starts MainActivity and checks that its AppUpdate and Print plugins answer calls by name, each
 * rejecting with its own message when there is nothing to work on; a plugin that was not
 * registered would instead get the bridge's not-implemented rejection.
 */
package ph.elrivex.masterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsReachableByName() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("ph.elrivex.masterapp", activity.getPackageName());

        PluginCall update = activity.call("AppUpdate", "install", "{}");
        assertTrue(update.await(5));
        assertEquals("There is no update to install.", update.getErrorMessage());

        PluginCall print = activity.call("Print", "print", "{}");
        assertTrue(print.await(5));
        assertEquals("Nothing to print.", print.getErrorMessage());
    }
}
