/*
 * Fetches an APK over HTTP into the app's cache, checks its SHA-256 against the checksum the
 * caller gave, and later streams that same cached file into a PackageInstaller session. The
 * download and install paths share only the cached file, so an install works only after a download
 * has left one behind. Network and install work each run on their own thread and answer the call
 * from there. The install result arrives as a broadcast, caught by a receiver held in a field that
 * is swapped under the object lock and dropped when the plugin is destroyed.
 */
package ph.elrivex.masterapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads a release and installs it with
 * <code>PackageInstaller</code>.
 *
 * <p>A download whose SHA-256 is not the checksum it was requested with is
 * deleted and never reaches the installer.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * The single cache path that both download and install use; each new fetch overwrites the
     * previous file.
     */
    private static final String FILE = "update.apk";
    /**
     * The status intent is pinned to this package and the receiver is registered as not exported,
     * so only this app's own status broadcasts match this action.
     */
    private static final String STATUS = "ph.elrivex.masterapp.INSTALL_STATUS";

    /**
     * At most one receiver exists at a time, guarded by the object lock through listen and
     * stopListening.
     */
    private BroadcastReceiver receiver;

    private File file() {
        return new File(getContext().getCacheDir(), FILE);
    }

    @PluginMethod
    public void download(final PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("checksum");
        if (url == null || sha256 == null) {
            call.reject("url and checksum are needed");
            return;
        }

        // The download checks itself: an APK that arrived torn or substituted
        // is not installed, whatever the cause.
        new Thread(() -> {
            File file = file();
            try {
                // A cached file whose digest already matches is reused without touching the
                // network; otherwise it is fetched and checked again. The comparison ignores case
                // because checksumOf yields lowercase hex and the caller may send uppercase.
                if (!file.exists() || !sha256.equalsIgnoreCase(checksumOf(file))) {
                    fetch(url, file);
                    if (!sha256.equalsIgnoreCase(checksumOf(file))) {
                        throw new IOException("The file that arrived is not the one that was released.");
                    }
                }
                call.resolve();
            } catch (Exception e) {
                // Deleting on any failure, including a digest mismatch after the fetch, leaves
                // install with no file rather than a partial or mismatched one.
                file.delete();
                call.reject("Downloading the update failed: " + e.getMessage(), e);
            }
        }, "app-update").start();
    }

    private void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 fails the download, so a 206 or 304 is treated as an error
            // too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, in which case percent stays 0 for the
            // whole download.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long received = 0;
                int read, percent;
                // Starting at -1 makes the first chunk always send an event, even at 0 percent.
                // After that, an event goes out only when the whole-number percent changes, so a
                // download of known length sends at most 101 events.
                int reportedAt = -1;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    received += read;
                    // Example: 3,276,800 of 6,553,600 bytes gives 50. Long arithmetic keeps received
                    // * 100 from overflowing an int once more than about 21 MB has arrived.
                    percent = total > 0 ? (int) (received * 100 / total) : 0;
                    if (percent != reportedAt) {
                        reportedAt = percent;
                        notifyListeners("progress", new JSObject().put("percent", percent));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the file in 64 KB chunks so a large APK is never held in memory whole, and turns each
     * digest byte into two lowercase hex digits, giving a 64-character string.
     */
    private static String checksumOf(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps leading zeros, so byte 0x0a becomes "0a" and not "a". A negative byte
            // such as -1 prints as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @PluginMethod
    public void install(final PluginCall call) {
        // Only the file's presence is checked here; download has already deleted any file whose
        // digest did not match.
        if (!file().exists()) {
            call.reject("There is no update to install.");
            return;
        }
        // Without the right to install packages, send the person to the
        // settings screen that grants it first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            // The bridge keeps the call and hands it to the asked callback when the settings
            // screen closes. The result code is ignored, and the permission is checked again
            // instead.
            startActivityForResult(
                call,
                new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                ),
                "asked"
            );
            return;
        }
        start(call);
    }

    /** Called when the person comes back from the install-sources settings. */
    @ActivityCallback
    private void asked(PluginCall call, ActivityResult ignored) {
        // With no saved call there is nothing to answer.
        if (call == null) {
            return;
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !getContext().getPackageManager().canRequestPackageInstalls()
        ) {
            // A refusal resolves rather than rejects, so the web side receives the same "refused"
            // status as when the person cancels the installer.
            call.resolve(new JSObject().put("status", "refused"));
            return;
        }
        start(call);
    }

    private void start(final PluginCall call) {
        new Thread(() -> {
            try {
                PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
                params.setAppPackageName(getContext().getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.setInstallReason(PackageManager.INSTALL_REASON_USER);
                }
                // Where Android allows it, the update goes through without
                // asking the person to confirm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // The session id doubles as the PendingIntent request code below, so each session
                // gets its own PendingIntent instead of updating an older one.
                int sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    File file = file();
                    try (
                        InputStream in = new FileInputStream(file);
                        OutputStream out = session.openWrite("update.apk", 0, file.length())
                    ) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = in.read(buffer)) != -1;) {
                            out.write(buffer, 0, read);
                        }
                        // fsync forces the staged bytes to disk before commit hands them to the
                        // installer.
                        session.fsync(out);
                    }
                    // The receiver is registered before commit so that a status broadcast never
                    // arrives with nobody listening.
                    listen(call);

                    Intent status = new Intent(STATUS).setPackage(getContext().getPackageName());
                    // On Android 12 and above, FLAG_MUTABLE lets the installer fill its status
                    // extras into this intent; an immutable one would arrive without them.
                    int flags =
                        PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    session.commit(
                        PendingIntent.getBroadcast(getContext(), sessionId, status, flags).getIntentSender()
                    );
                } catch (Exception e) {
                    // A session that was not committed would stay behind with its staged bytes.
                    installer.abandonSession(sessionId);
                    // Rethrown so the outer catch rejects the call with the message.
                    throw e;
                }
            } catch (Exception e) {
                call.reject("Installing the update failed: " + e.getMessage(), e);
            }
        }, "app-install").start();
    }

    private synchronized void listen(final PluginCall call) {
        // Replaces any receiver from an earlier install, so only the newest call is answered by a
        // broadcast.
        stopListening();
        receiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE
                    );
                    // Pending user action is not a final status. The installer's confirm screen is
                    // launched, and the receiver stays registered for the session's next
                    // broadcast.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            getActivity().startActivity(confirm);
                        }
                        return;
                    }
                    // Every other status is final, so the receiver is removed before the call is
                    // answered.
                    stopListening();
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        call.resolve(new JSObject().put("status", "installed"));
                    } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                        // Aborted means the person declined on the confirm screen, which is
                        // reported the same way as a refused permission.
                        call.resolve(new JSObject().put("status", "refused"));
                    } else {
                        call.reject(
                            "Installing the update failed: " +
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        );
                    }
                }
            };
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            new IntentFilter(STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    private synchronized void stopListening() {
        if (receiver == null) {
            return;
        }
        getContext().unregisterReceiver(receiver);
        // Clearing the field turns a later call into a no-op instead of a second unregister, which
        // would throw IllegalArgumentException.
        receiver = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters so the context keeps no receiver once the plugin is gone; an install still
        // in progress then gets no answer.
        stopListening();
    }
}
