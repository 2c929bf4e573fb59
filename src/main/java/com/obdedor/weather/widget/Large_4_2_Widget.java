/*
 * Keeps the 4x2 widget refreshing in the background. onUpdate schedules two repeating alarms, one
 * starting Large_4_2_Service hourly and one starting Large_4_2_ClockService about every ten
 * seconds, and stores the alarm manager and PendingIntents in static fields. onDisabled clears the
 * widget's preference flags and cancels both alarms through those statics, rebuilding the
 * PendingIntents from request codes 0 and 1 when the process no longer holds them. Together,
 * onEnabled and onDisabled keep widget_true_4_2 true while at least one instance of this widget
 * exists.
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

public class Large_4_2_Widget extends AppWidgetProvider{
	
	/**
	 * The alarms are kept in statics because onDisabled may run on a different provider instance
	 * than the onUpdate that scheduled them. After a process restart these fields are null again.
	 */
	static AlarmManager myAlarmManager_data;
	static AlarmManager myAlarmManager_clock;
	static PendingIntent myPendingIntent_data;
	static PendingIntent myPendingIntent_clock;
	
	
	// pending intent for the weather data service
	private PendingIntent service_WeatherData = null;
	// pending intent for the clock service
	private PendingIntent service_Clock = null;
	
	// temporary weather service
	private Intent intent_Weatherservice;
	// temp clock service
	private Intent intent_clockservice;
	
	
	// temp weather alarm manager
	AlarmManager alarmManager_WeatherData;
	// temp clock alarm
	AlarmManager alarmManager_clock;
	
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("widget_true_4_2", true);
		editor.commit();
	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		
		service_WeatherData = null;
		service_Clock = null;
		
		// set a new alarm for the weather data
		alarmManager_WeatherData = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set a new alarm for the clock
		alarmManager_clock = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		
		intent_Weatherservice = new Intent(context, Large_4_2_Service.class);
		intent_clockservice = new Intent(context, Large_4_2_ClockService.class);

		if (service_WeatherData == null) {
			// Request codes 0 and 1 keep the two PendingIntents apart. onDisabled must use the
			// same codes and service classes for cancel to hit these alarms.
			service_WeatherData	= PendingIntent.getService(context, 0, intent_Weatherservice, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		if (service_Clock == null) {
			service_Clock	= PendingIntent.getService(context, 1, intent_clockservice, PendingIntent.FLAG_CANCEL_CURRENT);
		}
	        
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// Both alarms first fire one second from now. With RTC they do not wake the device, so a
		// tick that falls while it sleeps is delivered at the next wake-up.
		long intendedTime = calendar.getTimeInMillis() + 1 * 1000;
		
		// call weather data service every hour
		alarmManager_WeatherData.setRepeating(AlarmManager.RTC, intendedTime, AlarmManager.INTERVAL_HOUR, service_WeatherData);
		// call clock service every 10 sec
		alarmManager_clock.setInexactRepeating(AlarmManager.RTC, intendedTime, 10*1000, service_Clock);
		
		SaveAlarmManager_data(alarmManager_WeatherData,service_WeatherData);
		SaveAlarmManager_clock(alarmManager_clock,service_Clock);
		
	}
	
	static void SaveAlarmManager_data(AlarmManager alarmManager_data,PendingIntent pendingIntent_data) {
		myAlarmManager_data = alarmManager_data;
		myPendingIntent_data = pendingIntent_data;
	}
	
	static void SaveAlarmManager_clock(AlarmManager alarmManager_clock,PendingIntent pendingIntent_clock) {
		myAlarmManager_clock = alarmManager_clock;
		myPendingIntent_clock = pendingIntent_clock;
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("widget_true_4_2", false);
			// Resetting select_city_widget_4_2 to 0 means a later online run of Large_4_2_Service
			// draws the empty layout that opens MainActivity.
			editor.putInt("select_city_widget_4_2", 0);
			editor.commit();
			// If the process was restarted the statics are null, so the same PendingIntents are
			// looked up again from their request codes and services.
			if (myPendingIntent_data == null || myPendingIntent_clock == null) {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Flags 0 returns the PendingIntent that onUpdate registered, because the Intent
				// and request code match, so the cancel below removes that alarm.
				SaveAlarmManager_data(alarmManager, PendingIntent.getService(context, 0, new Intent(context, Large_4_2_Service.class), 0));
				SaveAlarmManager_clock(alarmManager, PendingIntent.getService(context, 1, new Intent(context, Large_4_2_ClockService.class), 0));
			}
			if (myPendingIntent_data != null && myPendingIntent_clock != null && myAlarmManager_data != null &&
					myAlarmManager_clock != null) {
				
				myAlarmManager_data.cancel(myPendingIntent_data);
				myAlarmManager_clock.cancel(myPendingIntent_clock);
				
				// Clearing the statics makes a later onDisabled look the PendingIntents up again
				// instead of reusing ones already cancelled.
				myAlarmManager_data  = null;
				myAlarmManager_clock = null;
				myPendingIntent_data = null;
				myPendingIntent_clock = null;
			
			}
		} catch (Exception ex) {
			// do nothing here
		}
	}

}
