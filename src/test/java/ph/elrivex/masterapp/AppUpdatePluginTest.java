/*
 * Checks the AppUpdate plugin's download and install methods through MainActivity, with a local
 * HTTP server serving 300 KiB of seeded random bytes and the Installer shadow in place of the
 * PackageInstaller session. Download tests check the cached copy in the cache dir's update.apk,
 * the progress events and the error texts. Install tests first place that file with downloaded(),
 * then call install, wait in awaitCommit for the session's commit, and play the system's reply
 * with answer(). Installer keeps its state in static fields that outlive each test, so
 * downloaded() clears the status and failure before every install.
 */
package ph.elrivex.masterapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.PluginCall;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Registering Installer here replaces PackageInstaller.Session for every test in the class, so
 * openWrite and commit never reach Robolectric's own session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdatePluginTest.Installer.class)
public class AppUpdatePluginTest {

    /** Plays the package installer: keeps what is written and where the status goes. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it is shared by every session and test; each openWrite replaces it, leaving
         * the bytes of the latest session.
         */
        static ByteArrayOutputStream written;
        /**
         * Volatile because the commit may come from a thread other than the test's, which polls
         * this field in awaitCommit; null means nothing has been committed yet.
         */
        static volatile IntentSender status;
        /**
         * When set, the next openWrite throws it, which lets a test make the write fail;
         * downloaded() clears it.
         */
        static IOException failure;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Thrown before a stream is made, so a failing write leaves written as it was.
            if (failure != null) {
                throw failure;
            }
            return written = new ByteArrayOutputStream();
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only records where the status should go; no install happens until a test replies
            // through answer().
            status = statusReceiver;
        }
    }

    /**
     * 300 KiB, or 307,200 bytes; the download test expects more than one progress event for a file
     * of this size.
     */
    private final byte[] release = new byte[300 * 1024];
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // A fixed seed gives the same bytes in every run.
        new Random(7).nextBytes(release);
        // Port 0 lets the system pick a free port, which download() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other, such as /missing.apk, gets the HttpServer's 404.
        server.createContext("/update.apk", exchange -> {
            // Announces the exact length before the body, so the client knows the total size.
            exchange.sendResponseHeaders(200, release.length);
            exchange.getResponseBody().write(release);
            exchange.close();
        });
        server.start();
        // setup() takes the activity through create, start and resume, so its plugins exist before
        // any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private PluginCall download(String path, String checksum) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The arguments are JSON with single quotes, which org.json accepts; url and checksum are
        // pasted in unescaped, so they must hold no quote.
        PluginCall call = activity.call("AppUpdate", "download", "{url: '" + url + "', checksum: '" + checksum + "'}");
        // Fails the test when the plugin gives no answer within 10 seconds.
        assertTrue(call.await(10));
        return call;
    }

    private String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits through %02x, so the 32-byte digest gives 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(release)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private File cached() {
        return new File(activity.getCacheDir(), "update.apk");
    }

    @Test
    public void downloadsTheReleaseAndReusesTheCachedOne() throws Exception {
        // A thread-safe list, as the listener may run on the plugin's thread while the test reads
        // the list here.
        List<Integer> percents = new CopyOnWriteArrayList<>();
        activity.addListener("AppUpdate", "progress", event -> percents.add(event.optInt("percent")));

        // An uppercase checksum still has to match, so the comparison must ignore case.
        PluginCall call = download("/update.apk", sha256().toUpperCase());
        assertNull(call.getErrorMessage());
        assertArrayEquals(release, Files.readAllBytes(cached().toPath()));
        assertTrue(percents.size() > 1);
        assertEquals(100, (int) percents.get(percents.size() - 1));

        // With the server gone, the second call can only succeed by reusing the cached file, and
        // an empty event list shows nothing was fetched.
        server.stop(0);
        percents.clear();
        call = download("/update.apk", sha256());
        assertNull(call.getErrorMessage());
        assertTrue("a cached match needs no traffic", percents.isEmpty());
    }

    @Test
    public void rejectsWhatIsNotTheRelease() throws Exception {
        // Swaps the digest's first byte for 00, so the arriving bytes no longer match the
        // checksum.
        PluginCall call = download("/update.apk", "00" + sha256().substring(2));
        assertEquals("Downloading the update failed: The file that arrived is not the one that was released.",
            call.getErrorMessage());
        assertFalse(cached().exists());

        assertEquals("Downloading the update failed: HTTP 404", download("/missing.apk", sha256()).getErrorMessage());
        assertFalse(cached().exists());

        // No await here: a missing checksum must be rejected before call returns.
        call = activity.call("AppUpdate", "download", "{url: 'http://127.0.0.1/update.apk'}");
        assertEquals("url and checksum are needed", call.getErrorMessage());
    }

    /** Leaves a downloaded release in the cache, with or without the right to install it. */
    private void downloaded(boolean mayInstall) throws Exception {
        // Writes the release straight into the cache, so install tests need no server traffic.
        Files.write(cached().toPath(), release);
        // Sets what PackageManager.canRequestPackageInstalls reports to the plugin.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        // Clearing status makes awaitCommit wait for this install's commit rather than see an
        // earlier one.
        Installer.status = null;
        Installer.failure = null;
    }

    /** Starts an install of a downloaded file and waits until it is committed. */
    private PluginCall install() throws Exception {
        downloaded(true);
        PluginCall call = activity.call("AppUpdate", "install", "{}");
        awaitCommit();
        return call;
    }

    /** Waits until the app commits its installer session. */
    private void awaitCommit() throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 seconds; if nothing commits in time the loop just
        // ends, and answer then fails on the null status.
        for (int i = 0; i < 500 && Installer.status == null; i++) {
            Thread.sleep(10);
        }
    }

    /** Sends the installer's answer to the app, as Android would. */
    private void answer(int status, Intent extras) throws Exception {
        // Adds EXTRA_STATUS to the extras and sends them through the receiver given to commit;
        // idling the main looper delivers the broadcast before the test asserts.
        Installer.status.sendIntent(activity, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installsTheDownloadedRelease() throws Exception {
        // A write that fails leaves no session behind.
        downloaded(true);
        // Makes openWrite throw, so install must reject with the exception's message.
        Installer.failure = new IOException("No space left");
        PluginCall call = activity.call("AppUpdate", "install", "{}");
        assertTrue(call.await(5));
        assertEquals("Installing the update failed: No space left", call.getErrorMessage());
        // The failed install must abandon its session rather than leave it open.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        call = install();
        // The session received every byte of the cached release.
        assertArrayEquals(release, Installer.written.toByteArray());
        answer(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertTrue(call.await(5));
        assertEquals("installed", call.getResult().getString("status"));
    }

    @Test
    public void answersWhatTheInstallerSays() throws Exception {
        PluginCall call = install();
        // An aborted install resolves with status refused instead of rejecting.
        answer(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertEquals("refused", call.getResult().getString("status"));

        call = install();
        // Other failures reject, carrying the installer's EXTRA_STATUS_MESSAGE in the error.
        answer(PackageInstaller.STATUS_FAILURE_STORAGE,
            new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No room"));
        assertEquals("Installing the update failed: No room", call.getErrorMessage());

        // A pending confirmation opens the installer's screen and keeps listening.
        call = install();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // await(0) returns at once; false shows the call is still open after the confirmation
        // screen was started.
        assertFalse(call.await(0));
        answer(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("installed", call.getResult().getString("status"));

        // Leaving the app while the installer waits unregisters its receiver.
        install();
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        // destroy() runs onDestroy, which calls handleOnDestroy on every plugin.
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void asksForTheRightToInstallFirst() throws Exception {
        downloaded(false);
        // Without the right to install, install must first open the settings screen for unknown
        // sources.
        PluginCall call = activity.call("AppUpdate", "install", "{}");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        assertEquals("package:ph.elrivex.masterapp", asked.getDataString());
        // Result code 0 is RESULT_CANCELED; with the right still missing, the call resolves as
        // refused.
        shadowOf(activity).receiveResult(asked, 0, null);
        assertEquals("refused", call.getResult().getString("status"));

        call = activity.call("AppUpdate", "install", "{}");
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The right is granted before the result arrives, so the plugin carries on to commit the
        // session.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(asked, 0, null);
        awaitCommit();
        answer(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("installed", call.getResult().getString("status"));
    }
}
