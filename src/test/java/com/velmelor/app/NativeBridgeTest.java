/*
 * Robolectric tests of the bridge object that MainActivity registers on its WebView as
 * VelmeLorNative, called here directly as Java. Each test instance gets its own Phone started from
 * the launcher, and takes the bridge from the WebView shadow. Answers the app gives back
 * asynchronously are read as the last script evaluated in the WebView, after phone.idle() has run
 * the main looper and answered any permission prompt or camera request. Permissions are given in
 * two ways: directly through the activity shadow (grantCalendar), or by adding them to
 * phone.granted so the simulated user allows them when asked.
 */
package com.velmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Base64;
import android.webkit.PermissionRequest;

import com.velmelor.host.Phone;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * JUnit makes a new instance for each test, so these fields give every test its own Phone and
     * bridge.
     */
    private final Phone phone = new Phone(null);
    private final MainActivity.VelmeLorNativeBridge bridge =
        (MainActivity.VelmeLorNativeBridge) shadowOf(phone.webView).getJavascriptInterface("VelmeLorNative");

    /**
     * Async answers show only as the last evaluateJavascript string, so a later script hides an
     * earlier one. Check right after the idle that produced the answer.
     */
    private String pageRan() {
        return shadowOf(phone.webView).getLastEvaluatedJavascript();
    }

    private void grantCalendar() {
        shadowOf(phone.activity).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Payloads are written with single quotes and turned into JSON double quotes, so no value
     * passed through here may contain an apostrophe. execDeviceJob takes a JSON string and returns
     * one.
     */
    private JSONObject job(String json) throws Exception {
        return new JSONObject(bridge.execDeviceJob(json.replace('\'', '"')));
    }

    /**
     * The window runs from 2026-12-20T00:00Z to 2026-12-21T00:00Z, one UTC day, so events on later
     * dates fall outside it.
     */
    private JSONArray events() throws Exception {
        return job("{'action':'calendar_list_events','payload':{'startIso':'2026-12-20T00:00:00Z',"
            + "'endIso':'2026-12-21T00:00:00Z'}}").getJSONObject("data").getJSONArray("events");
    }

    @Test
    public void vaultKeepsValuesEncryptedAndRefusesAnEmptyKey() {
        assertTrue(bridge.secureSet("token", "s3cret"));
        // Reads the raw value straight from the app's preferences file under the same key, to see
        // what secureSet actually stored.
        String stored = phone.activity.getSharedPreferences("velmelor_secure_vault", Context.MODE_PRIVATE)
            .getString("token", "");
        // The test fails if nothing was stored or if the plain text is visible in storage.
        assertFalse(stored.isEmpty() || stored.contains("s3cret"));
        assertEquals("s3cret", bridge.secureGet("token"));
        assertTrue(bridge.secureRemove("token"));
        // A removed key reads back as the empty string, not null.
        assertEquals("", bridge.secureGet("token"));
        // An empty key is refused with false, both when setting and when removing.
        assertFalse(bridge.secureSet("", "x"));
        assertFalse(bridge.secureRemove(""));
    }

    @Test
    public void deviceIdentityKeepsItsIdAndListsTheCalendarOnlyWithAccess() throws Exception {
        JSONObject first = new JSONObject(bridge.getDeviceIdentity());
        // The id is mob_ followed by 16 lowercase hex digits. Without calendar access, the
        // capability list is empty.
        assertTrue(first.getString("deviceId").matches("mob_[0-9a-f]{16}"));
        assertEquals(0, first.getJSONArray("capabilities").length());
        grantCalendar();
        JSONObject second = new JSONObject(bridge.getDeviceIdentity());
        // The id stays the same across calls, while the capabilities are worked out again on each
        // call and list calendar.local once access is granted.
        assertEquals(first.getString("deviceId"), second.getString("deviceId"));
        assertEquals("calendar.local", second.getJSONArray("capabilities").getString(0));
    }

    @Test
    public void calendarPermissionAnswersThePage() {
        // With nothing in phone.granted, the prompt is denied and the page's resolve function gets
        // false. The second round allows both calendar permissions and gets true.
        bridge.requestCalendarPermission();
        phone.idle();
        assertTrue(pageRan().contains("__velmelorCalendarPermResolve(false)"));
        phone.granted.add(Manifest.permission.READ_CALENDAR);
        phone.granted.add(Manifest.permission.WRITE_CALENDAR);
        bridge.requestCalendarPermission();
        phone.idle();
        assertTrue(pageRan().contains("__velmelorCalendarPermResolve(true)"));
    }

    @Test
    public void deviceJobsListCreateUpdateAndDeleteCalendarEvents() throws Exception {
        grantCalendar();
        // The calendar provider starts with one primary calendar, so exactly one entry is
        // expected.
        JSONArray calendars = job("{'action':'calendar_list_calendars'}").getJSONObject("data").getJSONArray("calendars");
        assertEquals(1, calendars.length());
        assertTrue(calendars.getJSONObject(0).getBoolean("primary"));
        // Each write action carries an approvalId in its payload. The created event's id comes
        // back in data.id and is used by the later update and delete.
        String standup = job("{'action':'calendar_create_event','payload':{'approvalId':'a1','title':'Standup',"
            + "'startIso':'2026-12-20T09:00:00Z','endIso':'2026-12-20T09:15:00Z'}}").getJSONObject("data").getString("id");
        // Lunch has no endIso, and its start of 12:00 at +01:00 is 11:00 UTC. The expected endIso
        // of 12:00:00.000Z means the end defaults to one hour after the start, written back in UTC
        // with milliseconds.
        String lunch = job("{'action':'calendar_create_event','payload':{'approvalId':'a2','title':'Lunch',"
            + "'startIso':'2026-12-20T12:00:00.000+01:00','location':'Cafe'}}").getJSONObject("data").getString("id");
        // A date-only start on 2026-12-28 falls outside the listing window, so only two events
        // come back.
        job("{'action':'calendar_create_event','payload':{'approvalId':'a3','title':'Later','startIso':'2026-12-28'}}");
        JSONArray events = events();
        assertEquals(2, events.length());
        // Standup is expected first and Lunch second, which is both their start order and their
        // creation order.
        assertEquals("Standup", events.getJSONObject(0).getString("title"));
        assertEquals("2026-12-20T12:00:00.000Z", events.getJSONObject(1).getString("endIso"));
        assertEquals("Cafe", events.getJSONObject(1).getString("location"));
        // An update that gives only a title changes that field, and the event stays in the window
        // with its times.
        assertTrue(job("{'action':'calendar_update_event','payload':{'approvalId':'a4','eventId':'" + standup
            + "','title':'Daily standup'}}").getJSONObject("data").getBoolean("updated"));
        assertTrue(job("{'action':'calendar_delete_event','payload':{'approvalId':'a5','eventId':'" + lunch
            + "'}}").getJSONObject("data").getBoolean("deleted"));
        events = events();
        assertEquals(1, events.length());
        assertEquals("Daily standup", events.getJSONObject(0).getString("title"));
    }

    @Test
    public void deviceJobsGiveTheirErrorAnswers() throws Exception {
        // Without calendar access, even listing calendars gives CALENDAR_PERMISSION_DENIED.
        assertEquals("CALENDAR_PERMISSION_DENIED", job("{'action':'calendar_list_calendars'}").getString("error"));
        grantCalendar();
        // An action outside the calendar family gives UNSUPPORTED_MOBILE_ACTION with the action
        // name appended.
        assertEquals("UNSUPPORTED_MOBILE_ACTION: files_list", job("{'action':'files_list'}").getString("error"));
        // Here the fields sit at the top level, not inside a payload object. The next case shows
        // approvalId is still found there, because its error moves on to the title, where a single
        // space counts as missing.
        assertEquals("APPROVAL_REQUIRED", job("{'action':'calendar_create_event','title':'x'}").getString("error"));
        assertEquals("TITLE_REQUIRED", job("{'action':'calendar_create_event','approvalId':'a','title':' '}").getString("error"));
        // Update and delete both need an eventId, which is checked after the approval.
        assertEquals("EVENT_ID_REQUIRED", job("{'action':'calendar_update_event','approvalId':'a'}").getString("error"));
        assertEquals("EVENT_ID_REQUIRED", job("{'action':'calendar_delete_event','approvalId':'a'}").getString("error"));
        // An unknown calendar_ action passes the approval check and then gives
        // UNSUPPORTED_CALENDAR_ACTION with its name.
        assertEquals("UNSUPPORTED_CALENDAR_ACTION: calendar_share",
            job("{'action':'calendar_share','approvalId':'a'}").getString("error"));
        // Deleting every calendar row through the resolver leaves nothing to write to, so an
        // otherwise valid create gives NO_WRITABLE_CALENDAR.
        phone.activity.getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        assertEquals("NO_WRITABLE_CALENDAR",
            job("{'action':'calendar_create_event','approvalId':'a','title':'x'}").getString("error"));
    }

    @Test
    public void localNotificationsCountUpOpenTheAppAndAreClearedOnResume() {
        NotificationManager nm = (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // notifyLocal answers true. The test idles before reading, so anything the app posted to
        // the main thread has run.
        assertTrue(bridge.notifyLocal("Lumi", "Reply ready", "team-1"));
        // An empty title with a null body and team is still accepted, and the title falls back to
        // VelmeLor.
        bridge.notifyLocal("", null, null);
        phone.idle();
        // Ids count up from 2001, one per notification, and number counts up with them: 1, then 2.
        Notification first = shadowOf(nm).getNotification(2001);
        Notification second = shadowOf(nm).getNotification(2002);
        assertEquals("velmelor_default", first.getChannelId());
        assertEquals(1, first.number);
        assertEquals(2, second.number);
        assertEquals("VelmeLor", second.extras.getString(Notification.EXTRA_TITLE));
        // Tapping reopens MainActivity, and the tap intent carries the team id as the
        // velmelor_team_id extra.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("team-1", tap.getStringExtra("velmelor_team_id"));
        // Clearing removes every notification and resets the counter, so the next one is again id
        // 2001 with number 1.
        bridge.clearNotifications();
        phone.idle();
        assertEquals(0, shadowOf(nm).size());
        bridge.notifyLocal("Lumi", "Again", "team-1");
        phone.idle();
        assertEquals(1, shadowOf(nm).getNotification(2001).number);
        // Pausing and then resuming the activity also clears all notifications.
        phone.app.pause().resume();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void openExternalOpensOnlyWebLinksInTheBrowser() {
        shadowOf(phone.activity).clearNextStartedActivities();
        // javascript: and intent: URLs are dropped. Only the https link starts an activity, with
        // localhost swapped for the platform host.
        bridge.openExternal("javascript:alert(1)");
        bridge.openExternal("intent://scan#Intent;end");
        bridge.openExternal("https://localhost/help");
        phone.idle();
        Intent browser = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://platform.sampleco.example/help", browser.getDataString());
        // There is no second activity: the two non-web links started nothing.
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }

    @Test
    public void capturePhotoHandsTheCameraPhotoToThePageAsJpeg() {
        // With CAMERA allowed, idle answers the prompt and plays the camera app, which writes a
        // JPEG to the output uri it is given.
        phone.granted.add(Manifest.permission.CAMERA);
        bridge.capturePhoto();
        phone.idle();
        // The page callback gets base64 image data and a file name of the form photo_<digits>.jpg.
        // The regex captures both.
        Matcher photo = Pattern.compile("__onVelmeLorNativePhoto\\('([^']+)','(photo_\\d+\\.jpg)'\\)").matcher(pageRan());
        assertTrue(photo.find());
        byte[] jpeg = Base64.decode(photo.group(1), Base64.NO_WRAP);
        // The first two decoded bytes must be the JPEG start marker 0xFFD8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        // The velmelor_camera folder in the cache dir must exist and be empty, so the photo file
        // is gone once it has been read.
        assertEquals(0, new File(phone.activity.getCacheDir(), "velmelor_camera").list().length);
    }

    @Test
    public void pageMediaIsGrantedAfterTheUsersYesAndThenAtOnce() {
        // With RECORD_AUDIO allowed, the first audio request prompts the user and then grants
        // exactly the resources the page asked for.
        phone.granted.add(Manifest.permission.RECORD_AUDIO);
        String[] audio = { PermissionRequest.RESOURCE_AUDIO_CAPTURE };
        assertEquals("granted " + audio[0], phone.askMedia(audio).answer);
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // A second request is granted without a new prompt: the last requested permission is the
        // same object as before.
        assertEquals("granted " + audio[0], phone.askMedia(audio).answer);
        assertSame(asked, shadowOf(phone.activity).getLastRequestedPermission());
    }

    @Test
    public void deniedOrCancelledCameraGivesThePageNothing() {
        // CAMERA is not in granted, so the prompt is denied and the page callback gets null for
        // both arguments.
        bridge.capturePhoto();
        phone.idle();
        assertTrue(pageRan().contains("__onVelmeLorNativePhoto(null,null)"));
        // A page video request is denied while CAMERA is not allowed.
        assertEquals("denied", phone.askMedia(PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);
        phone.granted.add(Manifest.permission.CAMERA);
        // With cameraCancels set, the camera app returns RESULT_CANCELED without writing any
        // image.
        phone.cameraCancels = true;
        // Running an empty script replaces the last evaluated JavaScript, so the next check cannot
        // match the earlier null answer.
        phone.webView.evaluateJavascript("", null);
        bridge.capturePhoto();
        phone.idle();
        assertTrue(pageRan().contains("__onVelmeLorNativePhoto(null,null)"));
        // A cancelled capture also leaves the capture folder empty.
        assertEquals(0, new File(phone.activity.getCacheDir(), "velmelor_camera").list().length);
    }
}
