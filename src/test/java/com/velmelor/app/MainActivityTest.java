/*
 * Robolectric tests of how MainActivity starts and how it handles navigation. Each test builds a
 * fresh Phone, which starts the activity from the launcher (null) or from a deep link and runs the
 * main looper before returning. Results are read through Robolectric shadows of the WebView and
 * the activity: the last loaded URL, the registered JavaScript interface, started activities and
 * requested permissions. Deep links, link interception and the script run after each page are
 * driven through Phone's helpers, or by calling the app's WebViewClient directly.
 */
package com.velmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velmelor.host.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebAppAndSetsUpTheShell() {
        // A null uri starts from the launcher intent. The constructor already idles the main
        // looper, so startup work posted there has run before the checks.
        Phone phone = new Phone(null);
        ShadowWebView web = shadowOf(phone.webView);
        assertEquals("https://localhost", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("VelmeLorNative") instanceof MainActivity.VelmeLorNativeBridge);
        // The notification channel, the permission prompt and the inset handling all come from
        // startup alone, so no further call is needed before checking them.
        NotificationManager nm = (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("velmelor_default"));
        // The POST_NOTIFICATIONS prompt is only checked as asked for. With nothing in
        // phone.granted, Phone's idle has already denied it.
        assertTrue(Arrays.asList(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        View content = phone.activity.findViewById(android.R.id.content);
        // Worked case: the system bars are 1,24,3,48 and the keyboard is 0,0,0,300. The expected
        // padding of 1,24,3,300 takes left, top and right from the bars, and the bottom is the
        // keyboard's 300 rather than the bar's 48.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(Arrays.asList(1, 24, 3, 300), Arrays.asList(content.getPaddingLeft(),
            content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test
    public void authDeepLinksLoadTheCallbackAndOthersAreIgnored() {
        Phone phone = new Phone("velmelor://auth/callback?code=42");
        ShadowWebView web = shadowOf(phone.webView);
        assertEquals("https://localhost/auth/callback?code=42", web.getLastLoadedUrl());
        phone.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velmelor://auth?code=7&state=x")));
        phone.idle();
        assertEquals("https://localhost/auth/callback?code=7&state=x", web.getLastLoadedUrl());
        // Neither another velmelor path (pay) nor an https link whose host is auth counts as an
        // auth callback, so the last loaded URL stays the earlier one.
        phone.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velmelor://pay?code=9")));
        phone.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://auth?code=9")));
        phone.idle();
        assertEquals("https://localhost/auth/callback?code=7&state=x", web.getLastLoadedUrl());
    }

    @Test
    public void foreignHostsAndExternalPathsOpenTheSystemBrowser() {
        Phone phone = new Phone(null);
        // Startup records its own started intents, such as the permission prompt. Clearing them
        // makes the next started activity read below the one the navigation caused.
        shadowOf(phone.activity).clearNextStartedActivities();
        // navigate returns true when the app's client keeps the URL out of the WebView. A foreign
        // host is handed to the browser unchanged.
        assertTrue(phone.navigate("https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", shadowOf(phone.activity).getNextStartedActivity().getDataString());
        // A localhost URL on an external path keeps its path and query but goes to the platform
        // host in the browser.
        assertTrue(phone.navigate("https://localhost/Billing/invoices?id=1"));
        Intent browser = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://platform.sampleco.example/Billing/invoices?id=1", browser.getDataString());
        // Other localhost paths stay in the WebView: the result is false and no activity is
        // started.
        assertFalse(phone.navigate("https://localhost/team-chat"));
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }

    @Test
    public void everyFinishedPageGetsTheAppShell() {
        Phone phone = new Phone(null);
        // onPageFinished is called straight on the registered client. The script run afterwards is
        // matched only by a marker name it contains.
        shadowOf(phone.webView).getWebViewClient().onPageFinished(phone.webView, "https://localhost/login");
        assertTrue(shadowOf(phone.webView).getLastEvaluatedJavascript().contains("__velmelorAndroidShellPatched"));
    }
}
