/*
 * Keeps the "widget_true_4_1" preference true while at least one instance of this widget exists,
 * and drives its periodic refresh through two AlarmManager alarms. onUpdate builds one
 * PendingIntent for Large_4_1_Service with request code 0 and one for Large_4_1_ClockService with
 * request code 1, schedules both to start one second later, and stores them in static fields.
 * onDisabled clears the preferences and cancels both alarms. When the statics were lost, it first
 * rebuilds the PendingIntents from the same intents and request codes.
 */
package com.obdedor.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Large_4_1_Widget extends AppWidgetProvider {

	private PendingIntent service_WeatherData = null;
	private PendingIntent service_Clock = null;

	private Intent intent_Weatherservice;
	private Intent intent_clockservice;

	AlarmManager alarmManager_WeatherData;
	AlarmManager alarmManager_clock;

	/**
	 * Statics hold the scheduled alarms between broadcasts, because each broadcast may reach a new
	 * provider instance; they last only as long as the process.
	 */
	static AlarmManager myAlarmManager_data;
	static AlarmManager myAlarmManager_clock;

	static PendingIntent myPendingIntent_data;
	static PendingIntent myPendingIntent_clock;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor edit = preferences.edit();

		edit.putBoolean("widget_true_4_1", true);
		edit.commit();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Cleared so the checks below always build new PendingIntents; FLAG_CANCEL_CURRENT cancels
		// any earlier one with the same request code and intent before making the new one.
		service_WeatherData = null;
		service_Clock = null;

		alarmManager_WeatherData = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager_clock = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		intent_Weatherservice = new Intent(context, Large_4_1_Service.class);
		intent_clockservice = new Intent(context, Large_4_1_ClockService.class);

		if (service_WeatherData == null) {
			service_WeatherData = PendingIntent.getService(context, 0, intent_Weatherservice, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		if (service_Clock == null) {
			service_Clock = PendingIntent.getService(context, 1, intent_clockservice, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		// Both alarms first fire one second from now.
		mCalendar.add(Calendar.SECOND, 1);

		// RTC alarms do not wake the device; the weather service starts once per hour.
		alarmManager_WeatherData.setRepeating(AlarmManager.RTC, mCalendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, service_WeatherData);

		// 10 * 1000 ms gives a 10-second clock tick; because the alarm is inexact, the system may
		// shift or batch these firings.
		alarmManager_clock.setInexactRepeating(AlarmManager.RTC, mCalendar.getTimeInMillis(), 10 * 1000, service_Clock);

		SaveAlarmManager_data(alarmManager_WeatherData, service_WeatherData);
		SaveAlarmManager_clock(alarmManager_clock, service_Clock);

	}

	static void SaveAlarmManager_data(AlarmManager alarmManager, PendingIntent pendingIntent) {
		myAlarmManager_data = alarmManager;
		myPendingIntent_data = pendingIntent;
	}

	static void SaveAlarmManager_clock(AlarmManager alarmManager, PendingIntent pendingIntent) {
		myAlarmManager_clock = alarmManager;
		myPendingIntent_clock = pendingIntent;
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor edit = preferences.edit();

			edit.putBoolean("widget_true_4_1", false);
			// The city selection for this widget is reset to 0 along with the flag.
			edit.putInt("select_city_widget_4_1", 0);
			edit.commit();

			// If the process died after onUpdate the statics are null, so the same PendingIntents
			// are looked up again from their request codes and services.
			if (myPendingIntent_data == null || myPendingIntent_clock == null) {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// With flags 0, getService returns the matching PendingIntent if one exists;
				// cancel matches alarms by intent and request code, so codes 0 and 1 must stay the
				// same as in onUpdate.
				SaveAlarmManager_data(alarmManager, PendingIntent.getService(context, 0, new Intent(context, Large_4_1_Service.class), 0));
				SaveAlarmManager_clock(alarmManager, PendingIntent.getService(context, 1, new Intent(context, Large_4_1_ClockService.class), 0));
			}
			// Both alarms are cancelled only when all four statics are set; they are then cleared,
			// so a later call starts again from the lookup above.
			if (myPendingIntent_data != null && myPendingIntent_clock != null && myAlarmManager_data != null && myAlarmManager_clock != null) {
				myAlarmManager_data.cancel(myPendingIntent_data);
				myAlarmManager_clock.cancel(myPendingIntent_clock);
				myAlarmManager_data = null;
				myAlarmManager_clock = null;
				myPendingIntent_data = null;
				myPendingIntent_clock = null;
			}
		} catch (Exception e) {
		}
	}

}
