/*
 * Stand-in for a part of the phone: the system calendar provider (authority com.android.calendar), which
 * Robolectric lacks, over an in-memory SQLite database. Calendars and events, each by id, and the
 * instances of events that overlap a time range (instances/when/<begin>/<end>), with the columns that
 * MainActivity reads and writes. It starts with one writable primary calendar, as a phone has.
 * Registered by Phone with Robolectric.buildContentProvider, never by the app.
 */
package com.velmelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
            + " isPrimary INTEGER DEFAULT 0, calendar_access_level INTEGER DEFAULT 700)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
            + " dtend INTEGER, eventTimezone TEXT, eventLocation TEXT, description TEXT, allDay INTEGER DEFAULT 0)");
        // Instances here are one row per event, so recurring events are not expanded into their
        // occurrences as the system provider does.
        db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, calendar_id, title, dtstart AS begin,"
            + " dtend AS end, eventLocation, description, allDay FROM events");
        ContentValues phoneCalendar = new ContentValues();
        phoneCalendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
        phoneCalendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "local");
        phoneCalendar.put(CalendarContract.Calendars.IS_PRIMARY, 1);
        db.insert("calendars", null, phoneCalendar);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("instances")) {
            selection = DatabaseUtils.concatenateWhere(selection, "begin <= ? AND end >= ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { path.get(3), path.get(2) });
            return db.query("instances", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query(path.get(0), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives null here, where the system provider names a MIME type for calendars,
        // events and instances.
        return null;
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1
            ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
            : selectionArgs;
    }
}
