/*
 * Stand-in for the phone around the app, for the start and the tests; Robolectric (the host) plays Android.
 * It puts in the phone's parts that Robolectric lacks (an installed WebView package, the AndroidKeyStore
 * provider, the calendar provider), starts MainActivity as the launcher or a deep link does, plays the
 * WebView's navigations, and answers the app's permission prompts as the user would: the permissions in
 * `granted` are allowed, all others denied.
 */
package com.velmelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.velmelor.app.MainActivity;

import java.security.Security;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public final class Phone {
    public final ActivityController<MainActivity> app;
    public final MainActivity activity;
    public final WebView webView;
    public final Set<String> granted = new HashSet<>();
    private ShadowActivity.PermissionsRequest answered;

    /** Starts the app from the launcher, or from a link when uri is given. */
    public Phone(String uri) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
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

    /** Runs what the app posted to its main thread and answers a permission prompt it left open. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean allowed = granted.contains(permissions[i]);
            if (allowed) shadowOf(activity).grantPermissions(permissions[i]);
            else shadowOf(activity).denyPermissions(permissions[i]);
            results[i] = allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        idle();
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
