/*
 * Writes the current time, and usually the date, into the date_time text of every instance of the
 * 2x2 medium widget. The time style comes from the saved "format_Time" preference or else the
 * system 12/24-hour setting. The date order comes from "format_Date" or else the device's short
 * date pattern. Each start command rebuilds the text, and a configuration change restarts the
 * service so that a new locale or time setting is drawn. Only date_time is partially updated, so
 * the weather views drawn by the weather service keep their content.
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

public class Medium_2_2_ClockService extends WidgetService {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling startService on itself sends the change through onStartCommand, which redraws
        // the text in the new configuration.
        super.onConfigurationChanged(newConfig);
        Intent i = new Intent(this, Medium_2_2_ClockService.class);
        startService(i);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is refused; the service only works through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The text is redrawn on every start, whether the start comes from an alarm or a
        // configuration change.
        buildUpdate();
        return super.onStartCommand(intent, flags, startId);
    }


    private void buildUpdate() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_medium22);
        SharedPreferences pref_sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means the user made no choice, and the system settings decide instead.
        String select_Time_Format = pref_sp.getString("format_Time", "");
        String select_Date_Format = pref_sp.getString("format_Date", "");

        String timeFormat = "";
        // Example: with no preference on a 24-hour device this gives "HH:mm". A stored "24" also
        // gives "HH:mm". Any other stored value gives the 12-hour "hh:mm a".
        if (select_Time_Format.equals(""))
            timeFormat = DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a";
        else
            timeFormat = select_Time_Format.equals("24") ? "HH:mm" : "hh:mm a";
        timeFormat += " / ";


        String dateFormat = "";
        // The system short date format is cast to SimpleDateFormat so its localized pattern can be
        // compared with the known day-first and month-first patterns held in string resources.
        SimpleDateFormat dateformat_test = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
        String date_str = dateformat_test.toLocalizedPattern();
        // When a date preference is set, "Day/Month" selects day-first and any other value selects
        // month-first.
        if (select_Date_Format.equals("")) {
            if (date_str.equalsIgnoreCase(getString(R.string.str_settings_day_month_1)) || date_str.equalsIgnoreCase(getString(R.string.str_settings_day_month_2)) || date_str.equalsIgnoreCase(getString(R.string.str_settings_day_month_3)))
                dateFormat = "dd MMM EEE";
            else if (date_str.equalsIgnoreCase(getString(R.string.str_settings_month_day_1)) || date_str.equalsIgnoreCase(getString(R.string.str_settings_month_day_2)) || date_str.equalsIgnoreCase(getString(R.string.str_settings_month_day_3)))
                dateFormat = "MMM dd EEE";
            else {
                // A pattern that matches none of the known strings is judged by its first letter;
                // a dot after a leading day keeps the dotted style. A pattern starting with
                // anything else leaves dateFormat empty, so only the time is shown, without the
                // separator.
                if (date_str.startsWith("d") || date_str.startsWith("D")) {
                    if (date_str.contains("."))
                        dateFormat = "dd. MMM. EEE";
                    else
                        dateFormat = "dd MMM EEE";
                } else if (date_str.startsWith("m") || date_str.startsWith("M"))
                    dateFormat = "MMM dd EEE";
            }
        } else
            dateFormat = select_Date_Format.equals("Day/Month") ? "dd MMM EEE" : "MMM dd EEE";
        // Example: "HH:mm / " plus "dd MMM EEE" gives "HH:mm / dd MMM EEE". An empty date part
        // gives just "HH:mm".
        dateFormat = dateFormat.length() > 0 ? timeFormat + dateFormat : timeFormat.replace(" / ", "");


        Calendar calendar = Calendar.getInstance();
        // The default locale is used, so month and weekday names follow the device language.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        String formattedDate = df.format(calendar.getTime());
        remoteViews.setTextViewText(R.id.date_time, formattedDate);

        // Updates date_time alone in every instance of this widget provider.
        ComponentName thisWidget = new ComponentName(this, Medium_2_2_Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }
}
