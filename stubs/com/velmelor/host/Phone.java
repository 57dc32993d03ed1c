/*
 * Stand-in for the phone around the app, for the start and the tests; Robolectric (the host) plays Android.
 * It puts in the phone's parts that Robolectric lacks (an installed WebView package, the AndroidKeyStore
 * provider, the calendar provider), starts MainActivity as the launcher or a deep link does, plays the
 * WebView's navigations and the page's camera and microphone requests, answers the app's permission
 * prompts as the user would (the permissions in `granted` are allowed, all others denied), and plays the
 * camera app: it writes a small JPEG of its own to the uri it is given, or cancels when `cameraCancels`.
 */
package com.velmelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.velmelor.app.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.Security;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    public final ActivityController<MainActivity> app;
    public final MainActivity activity;
    public final WebView webView;
    public final Set<String> granted = new HashSet<>();
    public boolean cameraCancels;

    /** Starts the app from the launcher, or from a link when uri is given. */
    public Phone(String uri) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // a new app process
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        Intent intent = uri == null || uri.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        app = Robolectric.buildActivity(MainActivity.class,
            intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = app.get();
        webView = activity.getBridge().getWebView();
        idle();
    }

    /** Runs what the app posted to its main thread, answers its permission prompts, plays the camera app. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) takePhoto(started.intent);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) answer(started.intent);
        }
    }

    private void answer(Intent prompt) {
        String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean allowed = granted.contains(permissions[i]);
            if (allowed) shadowOf(activity).grantPermissions(permissions[i]);
            else shadowOf(activity).denyPermissions(permissions[i]);
            results[i] = allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    private void takePhoto(Intent camera) {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (!cameraCancels) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                image.getGraphics().fillRect(8, 8, 32, 24);
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        shadowOf(activity).receiveResult(camera, cameraCancels ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent());
        File photo = new File(activity.getCacheDir(), output.getPath());
        for (int wait = 0; wait < 100 && photo.exists(); wait++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's getUserMedia: a PermissionRequest for these resources handed to the app's WebChromeClient. */
    public MediaRequest askMedia(String... resources) {
        MediaRequest request = new MediaRequest(resources);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        idle();
        return request;
    }

    public static final class MediaRequest extends PermissionRequest {
        private final String[] resources;
        public String answer;

        MediaRequest(String[] resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://localhost/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { answer = "granted " + String.join(" ", resources); }
        @Override public void deny() { answer = "denied"; }
    }

    /** The WebView asks the app's client whether a main-frame link leaves it; true: the app kept it out. */
    public boolean navigate(String url) {
        boolean kept = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        idle();
        return kept;
    }
}
