/*
 * Formats the current time and date and writes the text into the date_time view of every
 * Large_4_2_1_Widget instance each time the service is started. The time part comes from the
 * "format_Time" preference, or from the system 24-hour setting when that preference is empty. The
 * date part comes from "format_Date". When that is empty, the system short date pattern is
 * compared with string resources and then checked by its first letter. A configuration change
 * restarts the service so the text is redrawn with the new settings.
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

public class Large_4_2_1_ClockService extends WidgetService {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Intent in = new Intent(this, Large_4_2_1_ClockService.class);
		startService(in);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		buildUpdate();
		// The return value, and with it any restart behaviour, is left to WidgetService.
		return super.onStartCommand(intent, flags, startId);
	}

	private void buildUpdate() {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large42_1);

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String time_format = defaultSharedPreferences.getString("format_Time", "");
		String date_format = defaultSharedPreferences.getString("format_Date", "");
		String format_date_time = "";
		String time_date_format = "";

		// Any non-empty value other than "24" gives the 12-hour form with an AM/PM marker.
		if (time_format.equals("")) {
			if (DateFormat.is24HourFormat(this)) {
				// The " / " separator is added here and stripped below when no date part is used.
				format_date_time = "HH:mm" + " / ";
			} else {
				format_date_time = "hh:mm a" + " / ";
			}
		} else {
			if (time_format.equals("24")) {
				format_date_time = "HH:mm" + " / ";
			} else {
				format_date_time = "hh:mm a" + " / ";
			}
		}

		// The system short date pattern, in localized form, is what the string resources and the
		// first-letter checks below are matched against.
		String mCurrentDateFormat = ((SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext())).toLocalizedPattern();

		if (date_format.equals("")) {
			if (mCurrentDateFormat.equalsIgnoreCase(getString(R.string.str_settings_day_month_1)) || mCurrentDateFormat.equalsIgnoreCase(getString(R.string.str_settings_day_month_2)) || mCurrentDateFormat.equalsIgnoreCase(getString(R.string.str_settings_day_month_3))) {
				time_date_format = format_date_time + "dd MMM EEE";
			} else if (mCurrentDateFormat.equalsIgnoreCase(getString(R.string.str_settings_month_day_1)) || mCurrentDateFormat.equalsIgnoreCase(getString(R.string.str_settings_month_day_2)) || mCurrentDateFormat.equalsIgnoreCase(getString(R.string.str_settings_month_day_3))) {
				time_date_format = format_date_time + "MMM dd EEE";
			} else if (mCurrentDateFormat.startsWith("d") || mCurrentDateFormat.startsWith("D")) {
				if (mCurrentDateFormat.contains(".")) {
					time_date_format = format_date_time + "dd. MMM. EEE";
				} else
					time_date_format = format_date_time + "dd MMM EEE";
			} else if (mCurrentDateFormat.startsWith("m") || mCurrentDateFormat.startsWith("M")) {
				time_date_format = format_date_time + "MMM dd EEE";
			} else {
				// unknown system date pattern: show the time only, without the separator
				time_date_format = format_date_time.replace(" / ", "");
			}
		} else if (date_format.equals("Day/Month")) {
			time_date_format = format_date_time + "dd MMM EEE";
		} else {
			time_date_format = format_date_time + "MMM dd EEE";
		}

		final Calendar calendar = Calendar.getInstance();
		// The pattern is applied in the default locale; with "HH:mm / dd MMM EEE" at 14:05 on
		// Tuesday the 3rd of March, an English locale gives "14:05 / 03 Mar Tue".
		SimpleDateFormat formatter = new SimpleDateFormat(time_date_format);
		String currentTime = formatter.format(calendar.getTime());

		views.setTextViewText(R.id.date_time, currentTime);

		ComponentName cn = new ComponentName(this, Large_4_2_1_Widget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// A partial update changes only the date_time text of each widget id and leaves the
		// weather views drawn by Large_4_2_1_Service in place.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cn), views);
	}

}
