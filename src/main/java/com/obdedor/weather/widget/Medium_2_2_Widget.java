/*
 * App widget provider for the 2x2 medium widget. Enabling and disabling set the "widget_true_2_2"
 * preference. Each update schedules two repeating alarms: the weather service hourly and the clock
 * service about every ten seconds, both first firing one second later. The alarm manager and
 * pending intents are kept in static fields so that onDisabled, which runs on another provider
 * instance, can cancel both alarms. Request codes 0 and 1 keep the two pending intents apart.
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

public class Medium_2_2_Widget extends AppWidgetProvider {
    AlarmManager alarmManager_WeatherData;
    AlarmManager alarmManager_clock;
    private Intent intent_Weatherservice;
    private Intent intent_clockservice;
    private PendingIntent service_WeatherData = null;
    private PendingIntent service_Clock = null;
    static AlarmManager myAlarmManager_data;
    static AlarmManager myAlarmManager_clock;
    static PendingIntent myPendingIntent_data;
    static PendingIntent myPendingIntent_clock;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("widget_true_2_2", true);
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each onUpdate builds fresh pending intents and re-registers both alarms. Setting an
        // alarm with an equal pending intent replaces the earlier schedule rather than adding a
        // second one.
        service_WeatherData = null;
        service_Clock = null;
        alarmManager_WeatherData = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager_clock = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        intent_Weatherservice = new Intent(context, Medium_2_2_Service.class);
        intent_clockservice = new Intent(context, Medium_2_2_ClockService.class);

        if (service_WeatherData == null) {
            service_WeatherData = PendingIntent.getService(context, 0, intent_Weatherservice, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        if (service_Clock == null) {
            service_Clock = PendingIntent.getService(context, 1, intent_clockservice, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first run is one second from now, so a newly placed widget fills almost at once.
        calendar.add(Calendar.SECOND, 1);

        // RTC alarms do not wake the device; one that falls due while asleep is delivered at the
        // next wake.
        alarmManager_WeatherData.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, service_WeatherData);
        // 10000 ms is ten seconds; inexact repeating lets the system defer and batch these clock
        // refreshes.
        alarmManager_clock.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 10000, service_Clock);


        // The statics outlive this receiver instance for as long as the process lives.
        SaveAlarmManager_data(alarmManager_WeatherData, service_WeatherData);
        SaveAlarmManager_clock(alarmManager_clock, service_Clock);

    }

    static void SaveAlarmManager_data(AlarmManager alarmManager, PendingIntent intent) {
        myAlarmManager_data = alarmManager;
        myPendingIntent_data = intent;
    }

    static void SaveAlarmManager_clock(AlarmManager alarmManager, PendingIntent intent) {
        myAlarmManager_clock = alarmManager;
        myPendingIntent_clock = intent;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("widget_true_2_2", false);
            // Resetting to 0 means a weather service start that still arrives blanks the widget
            // instead of fetching.
            editor.putInt("select_city_widget_2_2", 0);
            editor.commit();

            // If the process died after onUpdate the statics are null, so the same PendingIntents
            // are looked up again from their request codes and services.
            if (myPendingIntent_data == null || myPendingIntent_clock == null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The same request codes and service intents make these equal to the scheduled
                // pending intents, and equality is what cancel matches on.
                SaveAlarmManager_data(alarmManager, PendingIntent.getService(context, 0, new Intent(context, Medium_2_2_Service.class), 0));
                SaveAlarmManager_clock(alarmManager, PendingIntent.getService(context, 1, new Intent(context, Medium_2_2_ClockService.class), 0));
            }
            if (myPendingIntent_data != null && myPendingIntent_clock != null && myAlarmManager_data != null && myAlarmManager_clock != null) {
                myAlarmManager_data.cancel(myPendingIntent_data);
                myAlarmManager_clock.cancel(myPendingIntent_clock);
                // Cleared so that a later onDisabled looks the pending intents up again rather
                // than reusing cancelled ones.
                myAlarmManager_data = null;
                myAlarmManager_clock = null;
                myPendingIntent_data = null;
                myPendingIntent_clock = null;
            }
        } catch (Exception ignored) {
        }
    }
}
