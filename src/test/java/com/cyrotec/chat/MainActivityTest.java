/*
 * Robolectric tests that start MainActivity and play the web page's part by calling the Updater
 * plugin through the Bridge. call() feeds a PluginCall whose resolve and reject overrides append
 * to got, and complete() fakes the DownloadManager completion broadcast for a request id. start()
 * registers a WebView package and pre-creates the OLD channels before the activity is built. The
 * tests cover startup styling, the channel swap, queuing a download, and the install flow that
 * waits for the unknown-sources permission and unregisters its receiver on destroy.
 */
package com.cyrotec.chat;

import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric; the test plays the web page's part through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider, so the Bridge's service worker hook gets a do-nothing controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // The returned controller yields null settings and drops any client it is given.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** What the page is told: resolved calls, rejections and "state" events, in order. */
    private final List<String> got = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() {
        // Registers a current WebView package with a version name, so code that reads it during
        // setup finds one instead of none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The OLD channels exist before the activity starts, so the channel test shows they are
        // deleted rather than never created.
        for (String old : MainActivity.OLD) {
            nm.createNotificationChannel(new NotificationChannel(old, old, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // setup() runs the lifecycle through resume, so the Bridge and its plugins exist before
        // any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    private void call(String method, String json) throws Exception {
        // The callback id is the method name. The saved addListener call keeps receiving "state"
        // events through resolve(JSObject) after call() returns, which is why events and results
        // land in the same list.
        PluginCall call = new PluginCall(null, "Updater", method, method, new JSObject(json)) {
            @Override public void resolve(JSObject data) { got.add(data.getString("state")); }
            @Override public void resolve() { got.add("resolved"); }
            @Override public void reject(String msg) { got.add(msg); }
        };
        bridge.callPluginMethod("Updater", method, call);
        // Bridge.execute queues the countdown behind the plugin call on the bridge's task handler,
        // so once the latch drops the method has run; idling the main looper then runs anything it
        // posted there.
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete(long id, int status) {
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        // A status of 0 leaves the requests untouched, which lets a test announce an id that was
        // never queued without looking up a missing request.
        if (status != 0) shadowOf(dm.getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsBridgeWithUpdaterAndWhiteNavigationBar() {
        assertTrue(bridge.getPlugin("Updater").getInstance() instanceof UpdaterPlugin);
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking isolates the one flag, so other system UI bits set by the activity don't fail
        // the check.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Test
    public void replacesOldChannelsWithSoundedOnes() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNull(nm.getNotificationChannel("messages"));
        assertNull(nm.getNotificationChannel("calls"));
        NotificationChannel messages = nm.getNotificationChannel("messages_v2");
        NotificationChannel calls = nm.getNotificationChannel("calls_v2");
        assertEquals("Messages", messages.getName().toString());
        assertEquals("Calls", calls.getName().toString());
        assertEquals(IMPORTANCE_HIGH, messages.getImportance());
        assertEquals(IMPORTANCE_HIGH, calls.getImportance());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, messages.getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, calls.getAudioAttributes().getUsage());
        assertEquals(Notification.VISIBILITY_PRIVATE, messages.getLockscreenVisibility());
        assertEquals(Notification.VISIBILITY_PUBLIC, calls.getLockscreenVisibility());
        // Both channels share one sound. Its last path segment is a raw resource id, which is
        // parsed back to a name, and read() >= 0 proves the stream is not empty.
        Uri sound = messages.getSound();
        assertEquals(sound, calls.getSound());
        assertEquals("com.cyrotec.chat:raw/rms_alert", activity.getResources().getResourceName(Integer.parseInt(sound.getLastPathSegment())));
        assertTrue(activity.getContentResolver().openInputStream(sound).read() >= 0);
    }

    @Test
    public void downloadQueuesApkNamedForVersion() throws Exception {
        call("addListener", "{eventName:'state'}");
        // No url means a reject with "No url". The second download emits "downloading" before
        // resolving, and the list asserts that order.
        call("download", "{}");
        call("download", "{url:'https://example.com/u.apk',version:'2.1'}");
        assertEquals(List.of("No url", "downloading", "resolved"), got);
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        // Only one request exists because the rejected call queued nothing. Its id is 0, which
        // getRequest(0) relies on.
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertTrue(req.getTitle().toString().endsWith(" 2.1"));
        assertEquals(UpdaterPlugin.APK_MIME, req.getMimeType());
        File dest = new File(req.getDestination().getPath());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), dest.getParentFile());
        assertTrue(dest.getName().endsWith("-2.1.apk"));
    }

    @Test
    public void installsAfterUnknownSourcesAreAllowed() throws Exception {
        ShadowApplication app = shadowOf(activity.getApplication());
        // Denying installs forces the flow through the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        call("addListener", "{eventName:'state'}");
        call("download", "{url:'https://example.com/u.apk'}");
        // Clearing drops the "downloading" event so only completion events are checked below.
        got.clear();
        // Id 7 was never queued, so no event appears: the receiver acts only on the id it queued.
        complete(7, 0);
        assertEquals(List.of(), got);

        // Success on id 0 emits "downloaded", then "permission", and opens the unknown-sources
        // screen for this package.
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(List.of("downloaded", "permission"), got);
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cyrotec.chat", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The pause and resume cycle is what retries the install once permission is granted. It
        // opens the file through the DownloadManager URI with the APK type and emits "installing".
        controller.pause().resume();
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getSystemService(DownloadManager.class).getUriForDownloadedFile(0), view.getData());
        assertEquals(UpdaterPlugin.APK_MIME, view.getType());
        assertEquals(List.of("downloaded", "permission", "installing"), got);

        // A second download gets id 1; marking it failed emits "failed" and starts no installer.
        call("download", "{url:'https://example.com/u.apk'}");
        complete(1, DownloadManager.STATUS_FAILED);
        assertEquals("failed", got.get(got.size() - 1));
        assertNull(app.getNextStartedActivity());

        controller.pause().stop().destroy();
        // After destroy, no receiver remains for the completion action.
        assertTrue(app.getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }
}
