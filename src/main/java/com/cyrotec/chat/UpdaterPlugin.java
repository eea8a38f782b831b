/*
 * Exposes a download method to JavaScript that queues an APK with the system DownloadManager and
 * reports progress as "state" events. A receiver, registered on the first download, matches
 * completion broadcasts against downloadId and hands the file URI to install. If the app may not
 * install packages, install stores the URI in pendingInstall and opens the settings page;
 * handleOnResume retries once permission is granted. handleOnDestroy unregisters the receiver.
 */
package com.cyrotec.chat;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * In-app APK updater. Downloads via DownloadManager, then opens the
 * downloaded file with ACTION_VIEW to install it.
 *
 * States emitted on "state":
 *  downloading | downloaded | failed | installing | permission
 */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * -1 means nothing is in flight; a second download overwrites this, so the first one's
     * completion is then ignored.
     */
    private long downloadId = -1;
    private Uri pendingInstall = null;
    /**
     * Keeps the receiver registered at most once and lets destroy unregister only what was
     * registered.
     */
    private boolean registered = false;

    private final BroadcastReceiver done = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The completion broadcast fires for every DownloadManager download, so other IDs are
            // dropped; resetting to -1 ignores a repeated broadcast.
            if (id != downloadId) return;
            downloadId = -1;
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // Returns null when the download did not complete successfully.
            Uri apk = dm.getUriForDownloadedFile(id);
            if (apk == null) { emit("failed"); return; }
            emit("downloaded");
            install(apk);
        }
    };

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        // The version ends up in the file name and title, e.g. "1.2" gives a name ending in
        // "-1.2.apk".
        String version = call.getString("version", "update");
        if (url == null) { call.reject("No url"); return; }
        try {
            Context ctx = getContext();
            if (!registered) {
                ContextCompat.registerReceiver(ctx, done,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
                registered = true;
            }
            String name = "HolaChat-" + version + ".apk";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(APK_MIME);
            req.setTitle("HOLA Chat " + version);
            req.setDescription("Downloading update");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The app-specific external directory needs no storage permission.
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = dm.enqueue(req);
            emit("downloading");
            // Resolves once the download is queued; completion arrives only through "state"
            // events.
            call.resolve();
        } catch (Exception e) {
            // The Request constructor throws for non-HTTP(S) URLs, which lands here.
            call.reject("Download failed: " + e.getMessage());
        }
    }

    private void emit(String state) {
        JSObject d = new JSObject();
        d.put("state", state);
        notifyListeners("state", d);
    }

    private void install(Uri apk) {
        Context ctx = getContext();
        // From API 26 installing needs the per-app "unknown sources" grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // Needs the user toggle first — remember the file and open that page
            pendingInstall = apk;
            emit("permission");
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()));
            // Needed to start an activity from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return;
        }
        Intent v = new Intent(Intent.ACTION_VIEW);
        v.setDataAndType(apk, APK_MIME);
        // The read grant lets the installer open the download's content URI.
        v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(v);
        emit("installing");
    }

    // Came back from the unknown-sources settings page → continue installing
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // If the user came back without granting, pendingInstall is kept for the next resume.
        if (pendingInstall != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls())) {
            Uri apk = pendingInstall;
            pendingInstall = null;
            install(apk);
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (registered) {
            // Unregister failures are ignored so destroy always completes.
            try { getContext().unregisterReceiver(done); } catch (Exception ignored) {}
            registered = false;
        }
        super.handleOnDestroy();
    }
}
