package stubs.recording;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device's calendar (the system calendar provider, authority
 * com.android.calendar): it answers the Calendars query with the device's calendars (a read-only
 * one, a writable one and the primary writable one) and keeps each inserted Event.
 */
public final class CalendarProvider extends ContentProvider {
    /** _id, name, is_primary, access level of the device's calendars. */
    private static final Object[][] CALENDARS = {
        {1L, "Holidays", 0, CalendarContract.Calendars.CAL_ACCESS_READ},
        {2L, "Shared", 0, CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR},
        {3L, "Personal", 1, CalendarContract.Calendars.CAL_ACCESS_OWNER},
    };
    /** The events inserted so far, each with its _id. */
    public static final List<ContentValues> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Selection, arguments and sort order are ignored, so every calendars query gets all three
        // calendars; the real provider filters and sorts.
        if (!uri.getPath().startsWith("/calendars")) return null;
        String[] columns = projection != null ? projection : new String[] {
            CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.IS_PRIMARY, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] calendar : CALENDARS) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case CalendarContract.Calendars._ID: row[i] = calendar[0]; break;
                    case CalendarContract.Calendars.NAME: row[i] = calendar[1]; break;
                    case CalendarContract.Calendars.IS_PRIMARY: row[i] = calendar[2]; break;
                    case CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL: row[i] = calendar[3]; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values are kept as given, while the real provider rejects an event missing required
        // fields such as its start time.
        if (!uri.getPath().startsWith("/events")) return null;
        ContentValues event = new ContentValues(values);
        long id;
        synchronized (events) {
            id = events.size() + 1;
            event.put(CalendarContract.Events._ID, id);
            events.add(event);
        }
        System.out.println("DEVICE calendar event inserted " + event);
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes and updates change nothing and report 0 rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
