/*
 * The start: MainActivity run in Robolectric, which plays Android (the host's part, not the app's).
 * It starts the app from the launcher, or from the link in -Duri, prints the URL the WebView loaded, then
 * plays the page, the user and the WebView from the JSON list of calls in -Dcalls, each [name, args...]:
 * a VelmeLorNative method with string arguments, "navigate" url, "pageFinished" url, "newIntent" uri,
 * "resume", "media" audio|video|both (the page's getUserMedia), "grant" the permissions the user allows
 * from then on (short names, e.g. CAMERA), or "cancelCamera" (the camera app cancels from then on).
 */
package com.velmelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(System.getProperty("uri"));
        ShadowWebView web = shadowOf(phone.webView);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
            phone.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Object bridge = web.getJavascriptInterface("VelmeLorNative");
        String loaded = web.getLastLoadedUrl();
        System.out.println("loaded " + loaded);
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String name = call.getString(0);
            String[] args = new String[call.length() - 1];
            for (int a = 0; a < args.length; a++) args[a] = call.isNull(a + 1) ? null : call.getString(a + 1);
            System.out.println("> " + name + " " + String.join(" ", args));
            ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
            String script = web.getLastEvaluatedJavascript();
            List<Notification> posted = new ArrayList<>(notifications.getAllNotifications());
            switch (name) {
                case "navigate":
                    System.out.println("kept out of the WebView: " + phone.navigate(args[0]));
                    break;
                case "pageFinished":
                    web.getWebViewClient().onPageFinished(phone.webView, args[0]);
                    break;
                case "newIntent":
                    phone.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])));
                    break;
                case "resume":
                    phone.app.pause().resume();
                    break;
                case "media":
                    String[] media = args[0].equals("audio") ? new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                        : args[0].equals("video") ? new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                        : new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
                    Phone.MediaRequest request = phone.askMedia(media);
                    System.out.println("media " + request.answer);
                    break;
                case "cancelCamera":
                    phone.cameraCancels = true;
                    break;
                case "grant":
                    for (String permission : args) phone.granted.add("android.permission." + permission);
                    break;
                default:
                    for (Method m : bridge.getClass().getMethods()) {
                        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                            Object returned = m.invoke(bridge, (Object[]) args);
                            if (m.getReturnType() != void.class) System.out.println("returned " + returned);
                        }
                    }
            }
            phone.idle();
            ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
            if (request != asked) System.out.println("asked the user for " + String.join(" ", request.requestedPermissions));
            if (web.getLastEvaluatedJavascript() != script) System.out.println("page ran " + web.getLastEvaluatedJavascript());
            if (!web.getLastLoadedUrl().equals(loaded)) System.out.println("loaded " + (loaded = web.getLastLoadedUrl()));
            for (Intent started; (started = shadowOf(phone.activity).getNextStartedActivity()) != null; ) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    System.out.println("started " + started.getAction() + " " + started.getData());
                }
            }
            for (Notification n : notifications.getAllNotifications()) {
                if (!posted.contains(n)) System.out.println("notified " + n.getChannelId() + " #" + n.number + " "
                    + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
            if (notifications.size() != posted.size()) System.out.println("notifications " + notifications.size());
        }
    }
}
