/*
 * Hosts a Capacitor web app in a BridgeActivity and adds native services that page scripts reach
 * through an object registered as "VelmeLorNative": local notifications, an encrypted key-value
 * store, photo capture, device identity and calendar jobs. onCreate installs that object and wraps
 * the chrome and view clients. Web camera and microphone requests therefore pass through Android
 * runtime permissions, and some main-frame URLs open in the system browser. After every page load
 * a script applies the same URL routing to single-page history changes and window.open. Results
 * that arrive later, such as a captured photo or a calendar permission answer, are pushed back by
 * evaluating JavaScript that calls optional window callbacks. Three mutable fields link the
 * request methods to onRequestPermissionsResult and onActivityResult, which dispatch on the
 * request codes issued here: the badge counter, the pending web permission request and the pending
 * photo file.
 */
package com.velmelor.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * The notification builder uses the same id, so notifications posted on Android 8+ land in the
     * channel created below.
     */
    private static final String NOTIF_CHANNEL_ID = "velmelor_default";
    /**
     * Request codes must stay distinct from each other and from the literal 1001 used for the
     * notification permission, because the result callbacks dispatch on them alone.
     */
    private static final int    REQ_WEB_MEDIA_PERMS = 1002;
    private static final int    REQ_CAMERA_PERM_FOR_PHOTO = 1003;
    private static final int    REQ_CALENDAR_PERMS = 1004;
    private static final int    REQ_CAPTURE_PHOTO  = 2002;

    /**
     * Counts notifications posted since the last reset in onResume or clearNotifications. It also
     * feeds the PendingIntent request code and the notification id, so its value affects which
     * earlier notification gets replaced.
     */
    private int unreadBadgeCount = 0;
    /**
     * Holds at most one web media request while the runtime permission dialog is open.
     * onRequestPermissionsResult answers and clears it, and a newer request denies and replaces
     * it.
     */
    private PermissionRequest pendingWebPermissionRequest = null;

    // ── Notification channel ──────────────────────────────────────────────────

    private void ensureNotificationChannel() {
        // Notification channels exist only from API 26. Calling this again with the same id is
        // allowed by the platform, and a channel that already exists keeps the importance the user
        // chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                NOTIF_CHANNEL_ID,
                "VelmeLor Messages",
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Lumi replies and approval alerts");
            ch.setShowBadge(true);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 1001 is not
        // matched in onRequestPermissionsResult, so its answer goes to the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    1001
                );
            }
        }
    }

    /**
     * Builds a high-priority notification whose tap reopens this activity. The channel is ensured
     * first so posting works on Android 8+ even if the channel was removed.
     */
    private void postLocalNotification(String title, String body, String teamId) {
        ensureNotificationChannel();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Incremented before use so each notification gets its own PendingIntent request code.
        // Intents that differ only in extras count as equal, so a shared code plus
        // FLAG_UPDATE_CURRENT would overwrite the team id of earlier, still-shown notifications.
        unreadBadgeCount++;
        Intent tapIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings the running instance forward, so the tap is delivered
        // through onNewIntent and no second activity is created.
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (teamId != null && !teamId.isEmpty()) {
            tapIntent.putExtra("velmelor_team_id", teamId);
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(this, unreadBadgeCount, tapIntent, piFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(title != null && !title.isEmpty() ? title : "VelmeLor")
            .setContentText(body != null ? body : "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setNumber(unreadBadgeCount)
            .setContentIntent(pi);

        // Ids cycle through 2000 to 2499. For example, count 501 gives id 2001, which replaces the
        // notification posted at count 1 if it is still showing.
        nm.notify(2000 + (unreadBadgeCount % 500), builder.build());
    }

    /**
     * Returns an id kept in private preferences for the life of the install. A new one is made
     * only when the stored value is missing or empty, for example after app data is cleared. The
     * format is "mob_" followed by the first 16 hex digits of a random UUID with dashes removed,
     * 20 characters in total.
     */
    private String getOrCreateMobileDeviceId() {
        SharedPreferences prefs = getSharedPreferences("velmelor_device_identity", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null || id.isEmpty()) {
            id = "mob_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private String getMobileDeviceLabel() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String model = Build.MODEL != null ? Build.MODEL.trim() : "Android";
        // Adds the manufacturer only when the model does not already start with it, ignoring case.
        // For example, "Maker" with "Maker One" gives "Maker One", while "Maker" with "X1" gives
        // "Maker X1".
        if (!manufacturer.isEmpty() && !model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Both read and write are required. This gates every calendar job and the "calendar.local"
     * capability.
     */
    private boolean hasCalendarPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void deliverCalendarPermissionResult(boolean granted) {
        // Without a bridge or WebView there is nowhere to deliver the answer, so it is dropped.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // The page is expected to set window.__velmelorCalendarPermResolve. The if-guard makes a
        // missing callback a silent no-op instead of a script error.
        String js = "if(window.__velmelorCalendarPermResolve){window.__velmelorCalendarPermResolve("
            + (granted ? "true" : "false")
            + ");}";
        // evaluateJavascript must run on the UI thread, and this is also reached from inside
        // bridge methods.
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    /**
     * Tries the patterns in order and returns the first successful parse, or the fallback for
     * null, blank or unparseable input. SimpleDateFormat.parse does not need to consume the whole
     * string, so the most specific patterns come first and the bare date comes last. Otherwise a
     * full timestamp would lose its time part. Patterns without a zone are read in the device's
     * default time zone.
     */
    private static long parseIsoToMillis(String iso, long fallbackMs) {
        if (iso == null || iso.trim().isEmpty()) return fallbackMs;
        String s = iso.trim();
        String[] patterns = new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                // A quoted 'Z' is plain text to the parser and carries no zone. Without setting
                // UTC here, these times would be read as device-local. Input ending in Z usually
                // matches an XXX pattern earlier, because X also parses Z as UTC.
                if (p.endsWith("'Z'")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date d = sdf.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return fallbackMs;
    }

    private static String formatMillisToIso(long ms) {
        // Output is always UTC with milliseconds and a literal Z, so the first pattern of
        // parseIsoToMillis reads it back to the same instant.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(ms));
    }

    /**
     * Returns the primary calendar among those the user can at least contribute to. If there is
     * none, it returns the first such row in provider order, and if there are no rows or the query
     * fails, it returns -1.
     */
    private long findDefaultWritableCalendarId() {
        ContentResolver cr = getContentResolver();
        final String[] proj = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        };
        Cursor cur = null;
        long fallbackId = -1L;
        try {
            // Access levels are ordered integers. Contributor and every higher level (editor,
            // owner, root) pass this filter, and read-only calendars are excluded.
            cur = cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                proj,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
                null
            );
            if (cur != null) {
                while (cur.moveToNext()) {
                    long id = cur.getLong(0);
                    int isPrimary = cur.getInt(1);
                    if (isPrimary == 1) return id;
                    if (fallbackId < 0L) fallbackId = id;
                }
            }
            return fallbackId;
        } catch (Exception ignored) {
            return fallbackId;
        } finally {
            // Closed in finally so that early returns from inside the loop still release the
            // cursor.
            if (cur != null) cur.close();
        }
    }

    /**
     * Runs a job shaped like {action, payload} and always returns a JSON string with "ok" plus
     * either "data" or "error". Every exception is turned into an error result instead of being
     * thrown to the page.
     */
    private String executeNativeDeviceJob(String jobJson) {
        JSONObject out = new JSONObject();
        try {
            JSONObject job = new JSONObject(jobJson != null ? jobJson : "{}");
            // Lowercased so action names match regardless of case, for example
            // "Calendar_List_Events".
            String action = job.optString("action", "").toLowerCase(Locale.US);
            JSONObject payload = job.optJSONObject("payload");
            // Without a payload object the job itself is read as the payload, so fields may also
            // sit at the top level.
            if (payload == null) payload = job;
            // Non-calendar actions are rejected before the permission check, so they never report
            // a permission error.
            if (!action.startsWith("calendar_")) {
                out.put("ok", false);
                out.put("error", "UNSUPPORTED_MOBILE_ACTION: " + action);
                return out.toString();
            }
            // Only checks the current state and never opens a dialog. The page has to call
            // requestCalendarPermission beforehand.
            if (!hasCalendarPermissions()) {
                out.put("ok", false);
                out.put("error", "CALENDAR_PERMISSION_DENIED");
                return out.toString();
            }
            ContentResolver cr = getContentResolver();
            // Lists every calendar, read-only ones included, with ids as strings so large ids stay
            // exact in JavaScript.
            if ("calendar_list_calendars".equals(action)) {
                JSONArray list = new JSONArray();
                final String[] proj = new String[] {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.IS_PRIMARY
                };
                Cursor cur = null;
                try {
                    cur = cr.query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null);
                    if (cur != null) {
                        while (cur.moveToNext()) {
                            JSONObject c = new JSONObject();
                            c.put("id", String.valueOf(cur.getLong(0)));
                            c.put("name", cur.getString(1) != null ? cur.getString(1) : "");
                            c.put("accountName", cur.getString(2) != null ? cur.getString(2) : "");
                            c.put("primary", cur.getInt(3) == 1);
                            list.put(c);
                        }
                    }
                } finally {
                    if (cur != null) cur.close();
                }
                JSONObject data = new JSONObject();
                data.put("calendars", list);
                out.put("ok", true);
                out.put("data", data);
                return out.toString();
            }
            if ("calendar_list_events".equals(action)) {
                long nowMs = System.currentTimeMillis();
                // Defaults: the window starts now and ends seven days after its start, which is
                // 604,800,000 ms.
                long startMs = parseIsoToMillis(payload.optString("startIso", ""), nowMs);
                long endMs = parseIsoToMillis(payload.optString("endIso", ""), startMs + 7L * 24L * 60L * 60L * 1000L);
                // Clamps to 1..100. For example, 0 becomes 1, 500 becomes 100, and a missing value
                // gives 30.
                int maxResults = Math.max(1, Math.min(100, payload.optInt("maxResults", 30)));
                JSONArray events = new JSONArray();
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                // The Instances URI takes the window as two appended path ids. Recurring events
                // come back as one row per occurrence inside the window.
                ContentUris.appendId(builder, startMs);
                ContentUris.appendId(builder, endMs);
                final String[] proj = new String[] {
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.CALENDAR_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.DESCRIPTION,
                    CalendarContract.Instances.ALL_DAY
                };
                Cursor cur = null;
                try {
                    cur = cr.query(builder.build(), proj, null, null, CalendarContract.Instances.BEGIN + " ASC");
                    if (cur != null) {
                        // Rows are sorted by begin time, so the loop keeps the earliest maxResults
                        // occurrences and stops reading after that.
                        while (cur.moveToNext() && events.length() < maxResults) {
                            JSONObject ev = new JSONObject();
                            // This is the event id, not an instance id, so occurrences of one
                            // recurring event share it. It is the value the update and delete
                            // actions expect.
                            ev.put("id", String.valueOf(cur.getLong(0)));
                            ev.put("calendarId", String.valueOf(cur.getLong(1)));
                            ev.put("title", cur.getString(2) != null ? cur.getString(2) : "");
                            ev.put("startIso", formatMillisToIso(cur.getLong(3)));
                            ev.put("endIso", formatMillisToIso(cur.getLong(4)));
                            ev.put("location", cur.getString(5) != null ? cur.getString(5) : "");
                            ev.put("notes", cur.getString(6) != null ? cur.getString(6) : "");
                            ev.put("allDay", cur.getInt(7) == 1);
                            events.put(ev);
                        }
                    }
                } finally {
                    if (cur != null) cur.close();
                }
                JSONObject data = new JSONObject();
                data.put("events", events);
                out.put("ok", true);
                out.put("data", data);
                return out.toString();
            }
            // Every action past this point changes the calendar and needs a non-empty approvalId.
            // Only its presence is checked here.
            String approvalId = payload.optString("approvalId", "").trim();
            if (approvalId.isEmpty()) {
                out.put("ok", false);
                out.put("error", "APPROVAL_REQUIRED");
                return out.toString();
            }
            if ("calendar_create_event".equals(action)) {
                String title = payload.optString("title", "").trim();
                if (title.isEmpty()) {
                    out.put("ok", false);
                    out.put("error", "TITLE_REQUIRED");
                    return out.toString();
                }
                long calId = -1L;
                String calIdStr = payload.optString("calendarId", "").trim();
                if (!calIdStr.isEmpty()) {
                    // An unparseable or negative id leaves calId at -1, which falls through to the
                    // default writable calendar.
                    try { calId = Long.parseLong(calIdStr); } catch (Exception ignored) {}
                }
                if (calId < 0L) calId = findDefaultWritableCalendarId();
                if (calId < 0L) {
                    out.put("ok", false);
                    out.put("error", "NO_WRITABLE_CALENDAR");
                    return out.toString();
                }
                long nowMs = System.currentTimeMillis();
                // Defaults: start one hour from now and end one hour after the start. If only
                // start is given, the end is start plus one hour.
                long startMs = parseIsoToMillis(payload.optString("startIso", ""), nowMs + 60L * 60L * 1000L);
                long endMs = parseIsoToMillis(payload.optString("endIso", ""), startMs + 60L * 60L * 1000L);
                ContentValues vals = new ContentValues();
                vals.put(CalendarContract.Events.CALENDAR_ID, calId);
                vals.put(CalendarContract.Events.TITLE, title);
                vals.put(CalendarContract.Events.DTSTART, startMs);
                vals.put(CalendarContract.Events.DTEND, endMs);
                // The calendar provider requires EVENT_TIMEZONE on inserts. The device zone is
                // used, and the stored times themselves are absolute milliseconds.
                vals.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                String loc = payload.optString("location", "");
                // Empty strings are left out, so those columns stay unset instead of becoming "".
                if (!loc.isEmpty()) vals.put(CalendarContract.Events.EVENT_LOCATION, loc);
                String notes = payload.optString("notes", "");
                if (!notes.isEmpty()) vals.put(CalendarContract.Events.DESCRIPTION, notes);
                Uri inserted = cr.insert(CalendarContract.Events.CONTENT_URI, vals);
                // If the provider returns no URI, the id is reported as "-1" while ok is still
                // true.
                long newId = inserted != null ? ContentUris.parseId(inserted) : -1L;
                JSONObject data = new JSONObject();
                data.put("id", String.valueOf(newId));
                data.put("calendarId", String.valueOf(calId));
                data.put("title", title);
                data.put("startIso", formatMillisToIso(startMs));
                data.put("endIso", formatMillisToIso(endMs));
                out.put("ok", true);
                out.put("data", data);
                return out.toString();
            }
            if ("calendar_update_event".equals(action)) {
                String eventIdStr = payload.optString("eventId", "").trim();
                if (eventIdStr.isEmpty()) {
                    out.put("ok", false);
                    out.put("error", "EVENT_ID_REQUIRED");
                    return out.toString();
                }
                // A non-numeric id throws NumberFormatException. The outer catch reports it with
                // ok false and the exception message.
                long eventId = Long.parseLong(eventIdStr);
                ContentValues vals = new ContentValues();
                // Title, start and end are written only when non-empty. Location and notes are
                // written whenever their keys are present, so sending "" clears them.
                if (payload.has("title") && !payload.optString("title", "").isEmpty()) {
                    vals.put(CalendarContract.Events.TITLE, payload.optString("title"));
                }
                if (payload.has("startIso") && !payload.optString("startIso", "").isEmpty()) {
                    // Fallbacks are relative to now, not to the event's stored times. An
                    // unparseable startIso becomes now, and an unparseable endIso becomes now plus
                    // one hour.
                    vals.put(CalendarContract.Events.DTSTART, parseIsoToMillis(payload.optString("startIso"), System.currentTimeMillis()));
                }
                if (payload.has("endIso") && !payload.optString("endIso", "").isEmpty()) {
                    vals.put(CalendarContract.Events.DTEND, parseIsoToMillis(payload.optString("endIso"), System.currentTimeMillis() + 3600000L));
                }
                if (payload.has("location")) vals.put(CalendarContract.Events.EVENT_LOCATION, payload.optString("location", ""));
                if (payload.has("notes")) vals.put(CalendarContract.Events.DESCRIPTION, payload.optString("notes", ""));
                Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                // A count of 0, for example when the id does not exist, is reported as updated
                // false with ok still true.
                int updated = cr.update(updateUri, vals, null, null);
                JSONObject data = new JSONObject();
                data.put("eventId", eventIdStr);
                data.put("updated", updated > 0);
                out.put("ok", true);
                out.put("data", data);
                return out.toString();
            }
            if ("calendar_delete_event".equals(action)) {
                String eventIdStr = payload.optString("eventId", "").trim();
                if (eventIdStr.isEmpty()) {
                    out.put("ok", false);
                    out.put("error", "EVENT_ID_REQUIRED");
                    return out.toString();
                }
                long eventId = Long.parseLong(eventIdStr);
                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                // Same reporting as update: a missing event gives deleted false with ok true.
                int deleted = cr.delete(deleteUri, null, null);
                JSONObject data = new JSONObject();
                data.put("eventId", eventIdStr);
                data.put("deleted", deleted > 0);
                out.put("ok", true);
                out.put("data", data);
                return out.toString();
            }
            // Reached for calendar_ actions that none of the branches above handle.
            out.put("ok", false);
            out.put("error", "UNSUPPORTED_CALENDAR_ACTION: " + action);
            return out.toString();
        } catch (Exception e) {
            try {
                out.put("ok", false);
                // JSONObject.put can itself throw, so building the error result is wrapped in its
                // own try.
                out.put("error", e.getMessage() != null ? e.getMessage() : "CALENDAR_ERROR");
            } catch (Exception inner) {}
            return out.toString();
        }
    }

    /**
     * If the permission is missing, the launch resumes in onRequestPermissionsResult. That either
     * starts the camera or reports a null photo to the page.
     */
    private void launchNativeCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.CAMERA },
                REQ_CAMERA_PERM_FOR_PHOTO
            );
            return;
        }
        launchNativeCameraIntent();
    }

    /**
     * The file the camera app is asked to write into. It is set before launch and read and cleared
     * in onActivityResult, and a second launch before the first returns overwrites it.
     */
    private File pendingPhotoFile = null;

    /**
     * Creates an empty target in the cache directory and shares it through FileProvider, which
     * throws if no provider matches that authority. Any failure clears the pending file and
     * reports a null photo, so the page's callback always fires.
     */
    private void launchNativeCameraIntent() {
        try {
            File dir = new File(getCacheDir(), "velmelor_camera");
            if (!dir.exists()) dir.mkdirs();
            File photoFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            pendingPhotoFile = photoFile;
            Uri photoUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider",
                photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Grants the camera app temporary read and write access to that single content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAPTURE_PHOTO);
        } catch (Exception ignored) {
            pendingPhotoFile = null;
            deliverNativePhotoResult(null, null);
        }
    }

    /**
     * Base64 text has no quote characters, so it can sit inside a single-quoted JavaScript string.
     * Apostrophes in the file name are replaced for the same reason. A null or empty payload calls
     * the callback with nulls, meaning cancel or failure.
     */
    private void deliverNativePhotoResult(String base64Data, String fileName) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        String js;
        if (base64Data != null && !base64Data.isEmpty()) {
            String safeName = (fileName != null ? fileName : "photo.jpg").replace("'", "_");
            js = "if(window.__onVelmeLorNativePhoto){window.__onVelmeLorNativePhoto('"
                + base64Data + "','" + safeName + "');}";
        } else {
            js = "if(window.__onVelmeLorNativePhoto){window.__onVelmeLorNativePhoto(null,null);}";
        }
        // May be called from the background decode thread, so the script is posted to the UI
        // thread.
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A PermissionRequest may be answered only once. The field is cleared before answering so
        // a late or duplicate result finds nothing.
        if (requestCode == REQ_WEB_MEDIA_PERMS && pendingWebPermissionRequest != null) {
            PermissionRequest req = pendingWebPermissionRequest;
            pendingWebPermissionRequest = null;
            // Empty results, which happen when the dialog is interrupted, count as denial. Any
            // single denied permission denies the whole request.
            boolean allGranted = grantResults != null && grantResults.length > 0;
            if (allGranted) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            if (allGranted) {
                // Grants every resource the page originally asked for. Permissions already held
                // were left out of the dialog, so only the newly requested ones decide the result.
                req.grant(req.getResources());
            } else {
                req.deny();
            }
            return;
        }
        if (requestCode == REQ_CAMERA_PERM_FOR_PHOTO) {
            if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchNativeCameraIntent();
            } else {
                deliverNativePhotoResult(null, null);
            }
            return;
        }
        if (requestCode == REQ_CALENDAR_PERMS) {
            // Re-reads the actual permission state instead of grantResults, because both calendar
            // permissions must be held.
            deliverCalendarPermissionResult(hasCalendarPermissions());
            return;
        }
        // Other codes, including the notification request 1001, go to Capacitor's handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CAPTURE_PHOTO) {
            File photoFile = pendingPhotoFile;
            // The field is taken and cleared before the asynchronous work, so a new capture can
            // begin while this one decodes.
            pendingPhotoFile = null;
            // Some camera apps return OK without writing, so an empty or missing file is treated
            // as failure.
            if (resultCode == RESULT_OK && photoFile != null && photoFile.exists() && photoFile.length() > 0) {
                // Decoding and compressing a full-size photo is kept off the main thread.
                new Thread(() -> {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // A bounds-only decode reads the dimensions without allocating pixel
                        // memory.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);
                        int maxDim = Math.max(opts.outWidth, opts.outHeight);
                        int sample = 1;
                        while (maxDim / sample > 2048) sample *= 2;
                        opts = new BitmapFactory.Options();
                        opts.inSampleSize = sample;
                        Bitmap bmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);
                        if (bmp == null) {
                            deliverNativePhotoResult(null, null);
                            return;
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The image is re-encoded as JPEG at quality 85. recycle frees the
                        // bitmap's pixels as soon as the bytes are captured.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                        bmp.recycle();
                        String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        deliverNativePhotoResult(b64, photoFile.getName());
                    } catch (Exception e) {
                        deliverNativePhotoResult(null, null);
                    } finally {
                        // The cache file is deleted whatever the outcome, so captures do not pile
                        // up.
                        try { photoFile.delete(); } catch (Exception ignored) {}
                    }
                }).start();
            } else {
                // On cancel or failure any partly written file is removed before the null result
                // is sent.
                if (photoFile != null && photoFile.exists()) {
                    try { photoFile.delete(); } catch (Exception ignored) {}
                }
                deliverNativePhotoResult(null, null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a 256-bit AES-GCM key held in AndroidKeyStore under one fixed alias. It is created
     * on first use and loaded afterwards, and its material never leaves the keystore. load(null)
     * must run before the keystore can be queried.
     */
    private SecretKey getOrCreateVaultKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "velmelor_master_key";
        if (ks.containsAlias(alias)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(alias, null);
            return entry.getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
        kg.init(spec);
        return kg.generateKey();
    }

    private boolean encryptVaultValue(String key, String plain) {
        try {
            SecretKey sk = getOrCreateVaultKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed because keystore keys require randomized encryption by default, so
            // the cipher picks a fresh IV on each call.
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            byte[] iv = cipher.getIV();
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Stored as base64(iv) + ":" + base64(ciphertext with tag). The base64 alphabet has no
            // colon, so the first colon always splits the two parts.
            String packed = Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(enc, Base64.NO_WRAP);
            SharedPreferences prefs = getSharedPreferences("velmelor_secure_vault", Context.MODE_PRIVATE);
            prefs.edit().putString(key, packed).apply();
            return true;
        } catch (Exception ignored) {
            // Any failure returns false, and the previously stored value is left as it was.
            return false;
        }
    }

    /**
     * Returns "" for a missing, malformed or undecryptable entry. Callers cannot tell these apart
     * from a stored empty string.
     */
    private String decryptVaultValue(String key) {
        try {
            SharedPreferences prefs = getSharedPreferences("velmelor_secure_vault", Context.MODE_PRIVATE);
            String packed = prefs.getString(key, null);
            if (packed == null) return "";
            String[] parts = packed.split(":", 2);
            if (parts.length != 2) return "";
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] enc = Base64.decode(parts[1], Base64.NO_WRAP);
            SecretKey sk = getOrCreateVaultKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the GCM default used when encrypting. Tampered data
            // or a changed key fails here and gives "".
            cipher.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(enc);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    public class VelmeLorNativeBridge {
        @JavascriptInterface
        public void openExternal(String rawUrl) {
            if (rawUrl == null) return;
            // Only absolute http and https URLs are forwarded, and every other scheme is ignored
            // without error.
            if (!rawUrl.startsWith("https://") && !rawUrl.startsWith("http://")) return;
            runOnUiThread(() -> openInSystemBrowser(Uri.parse(rawUrl)));
        }

        @JavascriptInterface
        public boolean notifyLocal(String title, String body, String teamId) {
            runOnUiThread(() -> postLocalNotification(title, body, teamId));
            // Returns true before the notification is posted, so it does not report whether
            // posting succeeded.
            return true;
        }

        @JavascriptInterface
        public void clearNotifications() {
            runOnUiThread(() -> {
                // The reset runs on the UI thread, the same thread on which postLocalNotification
                // increments the counter.
                unreadBadgeCount = 0;
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancelAll();
            });
        }

        @JavascriptInterface
        public String secureGet(String key) {
            if (key == null || key.isEmpty()) return "";
            return decryptVaultValue(key);
        }

        @JavascriptInterface
        public boolean secureSet(String key, String value) {
            if (key == null || key.isEmpty()) return false;
            // A null value is stored as "", so it reads back the same as a missing entry.
            return encryptVaultValue(key, value != null ? value : "");
        }

        @JavascriptInterface
        public boolean secureRemove(String key) {
            if (key == null || key.isEmpty()) return false;
            SharedPreferences prefs = getSharedPreferences("velmelor_secure_vault", Context.MODE_PRIVATE);
            // apply writes asynchronously. The result is true whether or not the key existed.
            prefs.edit().remove(key).apply();
            return true;
        }

        @JavascriptInterface
        public void capturePhoto() {
            // The photo arrives later through window.__onVelmeLorNativePhoto, never as a return
            // value.
            runOnUiThread(() -> launchNativeCameraWithPermission());
        }

        @JavascriptInterface
        public String getDeviceIdentity() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("ok", true);
                obj.put("deviceId", getOrCreateMobileDeviceId());
                obj.put("deviceType", "mobile_android");
                obj.put("deviceLabel", getMobileDeviceLabel());
                obj.put("hostname", Build.MODEL != null ? Build.MODEL : "Android");
                JSONArray caps = new JSONArray();
                // The capability is listed only while both calendar permissions are held. "roots"
                // is always an empty array.
                if (hasCalendarPermissions()) caps.put("calendar.local");
                obj.put("capabilities", caps);
                obj.put("roots", new JSONArray());
                return obj.toString();
            } catch (Exception e) {
                // JSON literal returned if building the object throws.
                return "{\"ok\":false}";
            }
        }

        @JavascriptInterface
        public void requestCalendarPermission() {
            // The answer always comes through the window callback, either at once when already
            // granted or after the dialog via onRequestPermissionsResult.
            runOnUiThread(() -> {
                if (hasCalendarPermissions()) {
                    deliverCalendarPermissionResult(true);
                } else {
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[] {
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR
                        },
                        REQ_CALENDAR_PERMS
                    );
                }
            });
        }

        @JavascriptInterface
        public String execDeviceJob(String jobJson) {
            // Runs synchronously on the bridge thread, so the calling script waits for the
            // calendar query or write to finish.
            return executeNativeDeviceJob(jobJson);
        }
    }

    /**
     * Hosts treated as part of the app and compared after lowercasing. The HOSTS map in
     * APP_SHELL_JS repeats this set, so the two must change together.
     */
    private static final Set<String> ALLOWED_HOSTS = new HashSet<>(Arrays.asList(
        "platform.sampleco.example",
        "chat.sampleco.example",
        "sampleco.example",
        "www.sampleco.example",
        "localhost"
    ));

    /**
     * Paths on allowed hosts that still open in the system browser. A path matches exactly or as a
     * parent directory. This list is repeated as EX in APP_SHELL_JS.
     */
    private static final String[] EXTERNAL_PATHS = {
        "/register",
        "/dashboard",
        "/my-lumi",
        "/my-omi",
        "/agent-teams",
        "/deposit",
        "/wallet",
        "/billing",
        "/checkout",
        "/stripe",
        "/paypal",
        "/pricing",
        "/invite",
        "/profile",
        "/help",
        "/contact",
        "/terms",
        "/privacy",
        "/cookies"
    };

    /**
     * Both parts of the script are guarded so re-injecting it into the same document is harmless:
     * the style by its element id, and the patching by a window flag that stops history being
     * wrapped twice. Wrapped pushState and replaceState send external URLs to openExternal and
     * drop the navigation. Leaving /login for a dashboard-like path is redirected to /team-chat
     * instead. window.open returns null for external URLs. isExt returns false for unparseable or
     * non-http(s) URLs, so those stay in the WebView.
     */
    private static final String APP_SHELL_JS =
        "(function(){" +
        // Hide web header/footer on auth pages via CSS
        "if(!document.getElementById('velmelor-app-style')){" +
        "var s=document.createElement('style');s.id='velmelor-app-style';" +
        "s.textContent='.velmelor-light-surface:has(.velmelor-auth)>header,.velmelor-light-surface:has(.velmelor-auth)>footer{display:none!important}';" +
        "document.head.appendChild(s);}" +
        "if(window.__velmelorAndroidShellPatched)return;" +
        "window.__velmelorAndroidShellPatched=true;" +
        "var EX=['/register','/dashboard','/my-lumi','/my-omi','/agent-teams','/deposit','/wallet','/billing','/checkout','/stripe','/paypal','/pricing','/invite','/profile','/help','/contact','/terms','/privacy','/cookies'];" +
        "var HOSTS={'platform.sampleco.example':1,'chat.sampleco.example':1,'sampleco.example':1,'www.sampleco.example':1,'localhost':1};" +
        "function isExt(raw){try{var u=new URL(raw,location.href);if(u.protocol!=='http:'&&u.protocol!=='https:')return false;" +
        "if(!HOSTS[u.hostname])return true;" +
        "var p=u.pathname.toLowerCase();" +
        "return EX.some(function(x){return p===x||p.indexOf(x+'/')===0;});}catch(e){return false;}}" +
        "function handleSpa(orig){return function(st,ti,url){if(url){try{var u=new URL(url,location.href);var cur=location.pathname;" +
        // After login, redirect dashboard navigation to the in-app team chat
        "if(cur==='/login'&&(u.pathname==='/dashboard'||u.pathname==='/my-lumi'||u.pathname==='/my-omi')){" +
        "return orig.call(history,st,ti,'/team-chat');}" +
        "if(isExt(u.href)){if(window.VelmeLorNative&&window.VelmeLorNative.openExternal){" +
        "window.VelmeLorNative.openExternal(u.href);}return;}}catch(e){}}return orig.apply(history,arguments);};}" +
        "history.pushState=handleSpa(history.pushState);" +
        "history.replaceState=handleSpa(history.replaceState);" +
        "var origOpen=window.open;" +
        "window.open=function(url){if(url&&isExt(url)){if(window.VelmeLorNative&&window.VelmeLorNative.openExternal){" +
        "window.VelmeLorNative.openExternal(new URL(url,location.href).href);}return null;}" +
        "return origOpen?origOpen.apply(window,arguments):null;};" +
        "})();";

    private void handleDeepLinkIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        // Handle velmelor://auth... deep links
        if (!"velmelor".equals(data.getScheme())) return;
        if (!"auth".equals(data.getHost())) return;
        String query = data.getEncodedQuery();
        String targetUrl = "https://localhost/auth/callback" + (query != null ? "?" + query : "");
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Posted to the WebView's queue so loadUrl runs on the UI thread once the view is
            // ready.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(targetUrl));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);           // keep getIntent() in sync with the latest intent
        // Taps on notifications (SINGLE_TOP) and deep links to the running activity arrive here
        // instead of onCreate.
        handleDeepLinkIntent(intent);
    }

    private void openInSystemBrowser(Uri uri) {
        if (uri == null) return;
        Uri target = uri;
        // Map in-app localhost URLs to the public host
        if ("localhost".equalsIgnoreCase(uri.getHost())) {
            // Scheme and host are replaced while path and query are kept. For example, a localhost
            // /pricing?x=1 becomes https on the platform host with /pricing?x=1.
            target = uri.buildUpon().scheme("https").authority("platform.sampleco.example").build();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, target);
            // If no app can handle the intent, the exception is swallowed and nothing opens.
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Non-http(s) URLs return false, so they stay with the superclass. Unknown hosts return true.
     * On allowed hosts only the listed path prefixes return true, so "/pricing/annual" opens
     * externally and "/pricingx" does not.
     */
    private static boolean isExternalBrowserUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;

        String host = uri.getHost();
        if (host == null || !ALLOWED_HOSTS.contains(host.toLowerCase())) return true;

        String p = uri.getPath();
        if (p == null) return false;
        String lp = p.toLowerCase();
        for (String prefix : EXTERNAL_PATHS) {
            if (lp.equals(prefix) || lp.startsWith(prefix + "/")) return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name "VelmeLorNative" is what page scripts and APP_SHELL_JS call. Each method of the
        // object becomes callable from page JavaScript.
        getBridge().getWebView().addJavascriptInterface(new VelmeLorNativeBridge(), "VelmeLorNative");
        // ── Handle web content requests for camera and mic ──
        // onPermissionRequest is where getUserMedia() calls surface.
        // Grant directly when runtime permissions exist, otherwise request them first.
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (request == null) return;
                // Resources other than audio and video add no runtime permission, so they are
                // granted together with the rest.
                String[] resources = request.getResources();
                List<String> needed = new ArrayList<>();
                for (String res : resources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                            needed.add(Manifest.permission.RECORD_AUDIO);
                        }
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                            needed.add(Manifest.permission.CAMERA);
                        }
                    }
                }
                if (needed.isEmpty()) {
                    // Granted on the UI thread when every needed runtime permission is already
                    // held.
                    runOnUiThread(() -> request.grant(resources));
                } else {
                    // Request runtime permissions first; callback handles the grant/deny
                    if (pendingWebPermissionRequest != null) {
                        // Deny the old one if still pending
                        try { pendingWebPermissionRequest.deny(); } catch (Exception ignored) {}
                    }
                    // Only the latest request is kept. The earlier one was denied just above so
                    // that its page-side promise still settles.
                    pendingWebPermissionRequest = request;
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        needed.toArray(new String[0]),
                        REQ_WEB_MEDIA_PERMS
                    );
                }
            }
        });
        // Set through the bridge rather than on the WebView directly, and unmatched URLs are
        // passed to super, so Capacitor's own loading rules still apply.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations are redirected, and iframe and subresource loads go
                // to the superclass.
                if (request != null && request.isForMainFrame()) {
                    if (isExternalBrowserUrl(request.getUrl())) {
                        openInSystemBrowser(request.getUrl());
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load. The script's own guards make repeated
                // injection into one document harmless.
                view.evaluateJavascript(APP_SHELL_JS, null);
            }
        });
        // Edge-to-edge: content draws behind status/nav bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The white background shows through the transparent bars and matches the dark bar icons
        // set next.
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        // Apply padding from system insets so content clears the system bars,
        // display cutout and keyboard
        View content = findViewById(android.R.id.content);
        // Bottom padding is the larger of the bars and the keyboard, so the content shrinks above
        // the keyboard. For example, a 48 px nav bar with an 800 px keyboard gives 800. Returning
        // CONSUMED stops child views from applying the insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        // The channel is created at start-up so notifications posted through the bridge already
        // have a channel.
        ensureNotificationChannel();
        requestNotificationPermissionIfNeeded();

        // Handle deep link that cold-started the app (e.g. velmelor://auth/callback?code=...)
        handleDeepLinkIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming to the foreground clears the badge and every notification. The id cycle restarts,
        // so the next notification gets id 2001.
        unreadBadgeCount = 0;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }
}
