/*
 * Inserts a one-hour event at 09:00 local time on a given day into a writable system calendar.
 * addEventOnDate first checks its inputs and the WRITE_CALENDAR permission, then asks
 * pickCalendarId for a target calendar. It builds the start time with java.util.Calendar and
 * inserts the event through the CalendarContract provider. Every failure is reported as -1 instead
 * of an exception.
 */
package com.jalmera.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 原生日历写入：把一条事件写入系统日历。
 *
 * 日历选择：优先用 isPrimary=1 的可写日历；都没有则取第一个 access_level >= 500 的（即可写）日历。
 */
public final class CalendarWriter {
  private static final String TAG = "CalendarWriter";

  private CalendarWriter() {}

  /** 是否已获 WRITE_CALENDAR 权限 */
  public static boolean hasPermission(Context ctx) {
    return ctx.checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** 在系统里挑一个可写的日历 _id；找不到返回 -1 */
  private static long pickCalendarId(Context ctx) {
    String[] projection = {
      CalendarContract.Calendars._ID,
      CalendarContract.Calendars.IS_PRIMARY,
      CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
    };
    Cursor c = null;
    try {
      c = ctx.getContentResolver().query(
          CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
      if (c == null) return -1;
      long fallback = -1;
      // Column indices follow the projection order. The first writable primary calendar returns at
      // once; otherwise the first writable one seen is kept. E.g. rows (3, non-primary), (5,
      // primary) give 5, while rows 3 and 4, both non-primary, give 3.
      while (c.moveToNext()) {
        long id = c.getLong(0);
        int accessLevel = c.getInt(2);
        // CAL_ACCESS_CONTRIBUTOR is 500, the lowest access level that allows writing events.
        if (accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue;
        if (c.getInt(1) == 1) return id; // primary
        if (fallback < 0) fallback = id;
      }
      return fallback;
    } catch (Exception e) {
      Log.w(TAG, "pickCalendarId failed", e);
      return -1;
    } finally {
      if (c != null) c.close();
    }
  }

  /**
   * 在指定日期（yyyy-MM-dd，本地时区）9:00 写入一条 1 小时的事件。
   * @return 新事件 _id；权限/日历问题返回 -1
   */
  public static long addEventOnDate(Context ctx, String title, String yyyyMmDd) {
    if (ctx == null || title == null || title.isEmpty()) return -1;
    // The regex checks only the digit layout; a default Calendar is lenient, so a month of 13
    // rolls into January of the next year.
    if (yyyyMmDd == null || !yyyyMmDd.matches("\\d{4}-\\d{2}-\\d{2}")) return -1;
    if (!hasPermission(ctx)) return -1;
    long calId = pickCalendarId(ctx);
    if (calId < 0) return -1;
    try {
      String[] parts = yyyyMmDd.split("-");
      Calendar cal = Calendar.getInstance(TimeZone.getDefault());
      // clear() zeroes the milliseconds and any other leftover fields, and the month is reduced by
      // one because Calendar months start at 0.
      cal.clear();
      cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]),
          9, 0, 0);
      long startMs = cal.getTimeInMillis();
      ContentValues v = new ContentValues();
      v.put(CalendarContract.Events.CALENDAR_ID, calId);
      v.put(CalendarContract.Events.TITLE, title);
      v.put(CalendarContract.Events.DTSTART, startMs);
      v.put(CalendarContract.Events.DTEND, startMs + 3600000L); // 1h
      // The provider requires a time zone for events that are not all-day.
      v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
      Uri uri = ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
      if (uri == null) return -1;
      // parseId reads the numeric last path segment of the returned content URI.
      return ContentUris.parseId(uri);
    } catch (Exception e) {
      Log.w(TAG, "addAllDayEvent failed", e);
      return -1;
    }
  }
}
