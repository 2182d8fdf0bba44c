package ph.elrivex.masterapp;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Prints HTML by loading it into a headless off-screen WebView and handing that
 * renderer to the system print dialog via PrintDocumentAdapter.
 *
 * JavaScript and file and content access stay off inside the headless view.
 */
@CapacitorPlugin(name = "Print")
public class PrintPlugin extends Plugin {

    /** Kept in a field so the headless webview outlives the call. */
    private WebView paper;

    @PluginMethod
    public void print(final PluginCall call) {
        final String html = call.getString("html");
        final String name = call.getString("name", "Example Store");
        final String baseUrl = call.getString("base", "about:blank");
        // A missing or null landscape value counts as portrait.
        final boolean landscape = Boolean.TRUE.equals(call.getBoolean("landscape", false));

        // This is checked before switching threads, so a call without html rejects without
        // creating a WebView.
        if (html == null) {
            call.reject("Nothing to print.");
            return;
        }

        // The WebView must be created and driven on the main thread.
        getActivity().runOnUiThread(() -> {
            // Each call replaces the view held from the previous print.
            paper = new WebView(getActivity());
            WebSettings settings = paper.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);

            paper.setWebViewClient(new WebViewClient() {
                /** onPageFinished can fire more than once; only the first prints. */
                private boolean done = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (done) {
                        return;
                    }
                    // The flag is set before printing, so a second callback does nothing even if
                    // the first one failed.
                    done = true;
                    try {
                        PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                        MediaSize size = landscape ? MediaSize.ISO_A4.asLandscape() : MediaSize.ISO_A4;

                        PrintAttributes attributes = new PrintAttributes.Builder()
                            .setMediaSize(size)
                            .build();

                        // The adapter is created only after loading finishes, so it prints the
                        // rendered page.
                        PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(name);
                        manager.print(name, adapter, attributes);
                        // Resolves once the print dialog has the job, not when printing completes.
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("The print screen could not be opened.", e);
                    }
                }
            });

            // The base URL is what relative links and images resolve against; it defaults to
            // about:blank.
            paper.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        });
    }
}
