/*
 * Checks the Print plugin: a print call loads the given HTML into a headless WebView with its base
 * URL, and hands a job to the print service only once that page has finished loading. The Spooler
 * shadow replaces PrintManager and keeps the job name and attributes it was given. paper() reaches
 * into the bridge and the plugin by reflection to get the WebView, on which each test calls
 * onPageFinished itself.
 */
package ph.elrivex.masterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintPluginTest.Spooler.class)
public class PrintPluginTest {

    /** Plays the system print service: keeps what it was handed. */
    @Implements(PrintManager.class)
    public static class Spooler {
        /**
         * Static, so values outlive a test; a test clears name before checking that no job was
         * sent.
         */
        static String name;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
            name = jobName;
            attributes = printAttributes;
            // No PrintJob is returned, so the plugin must not depend on one.
            return null;
        }
    }

    @Test
    public void printsThePageOnceItHasLoaded() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PluginCall call = activity.call("Print", "print",
            "{html: '<p>Receipt</p>', name: 'Receipt 7', base: 'https://shop.test/', landscape: true}");
        Spooler.name = null;

        WebView paper = paper(activity);
        LoadDataWithBaseURL load = shadowOf(paper).getLastLoadDataWithBaseURL();
        assertEquals("https://shop.test/", load.baseUrl);
        assertEquals("<p>Receipt</p>", load.data);
        assertNull("nothing is printed before the page has loaded", Spooler.name);

        // The test plays the renderer.
        shadowOf(paper).getWebViewClient().onPageFinished(paper, load.baseUrl);
        assertTrue(call.await(5));
        assertNull(call.getErrorMessage());
        assertEquals("Receipt 7", Spooler.name);
        // landscape: true turns the A4 page to its landscape form.
        assertEquals(MediaSize.ISO_A4.asLandscape(), Spooler.attributes.getMediaSize());

        // A second page finish prints nothing more.
        Spooler.name = null;
        // The plugin must print only once per call, even if the page finishes again.
        shadowOf(paper).getWebViewClient().onPageFinished(paper, load.baseUrl);
        assertNull(Spooler.name);
    }

    @Test
    public void printsPortraitUnderTheDefaultName() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PluginCall call = activity.call("Print", "print", "{html: '<p>Receipt</p>'}");
        WebView paper = paper(activity);
        // Without base, the HTML is loaded against about:blank.
        assertEquals("about:blank", shadowOf(paper).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(paper).getWebViewClient().onPageFinished(paper, "about:blank");
        assertTrue(call.await(5));
        assertEquals("Example Store", Spooler.name);
        assertEquals(MediaSize.ISO_A4, Spooler.attributes.getMediaSize());
    }

    /** The headless view that the plugin keeps while it prints. */
    private static WebView paper(BridgeActivity activity) throws Exception {
        // Reads the bridge's private plugin list; index 1 relies on Print being the second plugin
        // that MainActivity registers, since onCreate adds plugins in registration order.
        Field plugins = BridgeActivity.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        Field paper = PrintPlugin.class.getDeclaredField("paper");
        paper.setAccessible(true);
        return (WebView) paper.get(((List<?>) plugins.get(activity)).get(1));
    }
}
