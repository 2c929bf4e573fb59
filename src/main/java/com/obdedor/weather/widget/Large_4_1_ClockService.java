/*
 * Formats the current time, and usually the date, into one string and pushes it as a partial
 * update to every instance of the Large_4_1_Widget provider. Each start request rebuilds the text,
 * and a configuration change starts the service again so the text is redrawn under the new
 * configuration. The time pattern comes from the "format_Time" preference or else the system
 * 24-hour setting, and the date pattern from "format_Date" or else the system date pattern.
 */
package com.obdedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.obdedor.weather.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Large_4_1_ClockService extends WidgetService {


    public Large_4_1_ClockService() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Starting itself again sends the request back through onStartCommand, so the text is
        // rebuilt with the new configuration's settings.
        startService(new Intent(this, Large_4_1_ClockService.class));
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        buildUpdate();
        return super.onStartCommand(intent, flags, startId);
    }


    private void buildUpdate() {
        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large41);
        String format = "";
        String df = "HH:mm";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String clock_format_hour = prefs.getString("format_Time", "");
        String clock_format_date = prefs.getString("format_Date", "");
        // An empty "format_Time" follows the system 24-hour setting; "24" gives HH:mm, and any
        // other stored value gives the 12-hour hh:mm a with its AM/PM marker.
        if (clock_format_hour.equals("")) {
            if (DateFormat.is24HourFormat(this))
                df = "HH:mm";
            else
                df = "hh:mm a";
        } else {
            if (clock_format_hour.equals("24"))
                df = "HH:mm";
            else
                df = "hh:mm a";
        }

        // The separator is added before the date part is known and is stripped below when no date
        // part follows.
        df += " / ";

        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
        final String sysDateFormat = dateFormat.toLocalizedPattern();
        // With no "format_Date" chosen, the order comes from the system date pattern: day-first
        // patterns give "dd MMM EEE" (or "dd. MMM." when the pattern has dots), month-first give
        // "MMM dd EEE". A pattern that matches none of these, such as one starting with a year,
        // adds no date, and the trailing " / " is dropped below.
        if (clock_format_date.equals("")) {
            if (sysDateFormat.equalsIgnoreCase(getString(R.string.str_settings_day_month_1)) ||
                    sysDateFormat.equalsIgnoreCase(getString(R.string.str_settings_day_month_2)) ||
                    sysDateFormat.equalsIgnoreCase(getString(R.string.str_settings_day_month_3))) {
                df += "dd MMM EEE";
            } else if (sysDateFormat.equalsIgnoreCase(getString(R.string.str_settings_month_day_1)) ||
                    sysDateFormat.equalsIgnoreCase(getString(R.string.str_settings_month_day_2)) ||
                    sysDateFormat.equalsIgnoreCase(getString(R.string.str_settings_month_day_3))) {
                df += "MMM dd EEE";
            } else if (sysDateFormat.startsWith("d") || sysDateFormat.startsWith("D")) {
                if (sysDateFormat.contains("."))
                    df += "dd. MMM.";
                else
                    df += "dd MMM EEE";
            } else if (sysDateFormat.startsWith("m") || sysDateFormat.startsWith("M")) {
                df += "MMM dd EEE";
            }
        } else {
            // Only the exact value "Day/Month" gives day-first; any other non-empty value gives
            // month-first.
            if (clock_format_date.equals("Day/Month"))
                df += "dd MMM EEE";
            else
                df += "MMM dd EEE";
        }

        Calendar c = Calendar.getInstance();
        // With a date, a pattern such as "HH:mm / dd MMM EEE" prints the time, the separator, the
        // day, the short month and the short weekday; without one, "HH:mm / " becomes "HH:mm" and
        // prints only a time such as 14:05.
        SimpleDateFormat df_temp = new SimpleDateFormat(df.endsWith(" / ") ? df.replace(" / ", "") : df);
        format = df_temp.format(c.getTime());
        updateViews.setTextViewText(R.id.date_time, format);
        ComponentName thisWidget = new ComponentName(this, Large_4_1_Widget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The partial update changes only the date_time text and leaves the other views of each
        // widget instance as they were.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), updateViews);
    }
}
