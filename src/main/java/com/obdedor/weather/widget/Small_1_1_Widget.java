/*
 * Drives the refresh schedule for the 1x1 weather widget. When the first instance is added it
 * records that the widget exists. Each update broadcast schedules an hourly repeating alarm that
 * starts Small_1_1_Service, first firing one second later. When the last instance is removed it
 * clears the widget's preferences and cancels that alarm. The static fields carry the alarm and
 * its PendingIntent from onUpdate to onDisabled within one process.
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
import android.util.Log;

import java.util.Calendar;

public class Small_1_1_Widget extends AppWidgetProvider {
    /**
     * Reset to null at the top of onUpdate, so the null check there always builds a new
     * PendingIntent.
     */
    private PendingIntent service_WeatherData = null;
    private Intent intent_Weatherservice;

    AlarmManager alarmManager_WeatherData;
    /**
     * Static so that onDisabled, running in a later broadcast, can reach the alarm that onUpdate
     * set.
     */
    static AlarmManager myAlarmManager_data;
    static PendingIntent myPendingIntent_data;
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("widget_true_1_1", true);
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        service_WeatherData = null;
        alarmManager_WeatherData = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        intent_Weatherservice = new Intent(context, Small_1_1_Service.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier service intent, so repeated
        // updates do not stack alarms.
        if (service_WeatherData == null)
              service_WeatherData = PendingIntent.getService(context, 0, intent_Weatherservice, PendingIntent.FLAG_CANCEL_CURRENT);

        // First run one second from now, then hourly
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 1);

        Log.e("onUpdate : ","onUpdate called");
        // RTC alarms do not wake the device, so a refresh that falls due while it sleeps runs when
        // it next wakes.
        alarmManager_WeatherData.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, service_WeatherData);

        SaveAlarmManager_data(alarmManager_WeatherData, service_WeatherData);
    }
    static void SaveAlarmManager_data(AlarmManager alarmManager_data, PendingIntent mypendingintent_data) {
        myAlarmManager_data = alarmManager_data;
        myPendingIntent_data = mypendingintent_data;
    }
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("widget_true_1_1", false);
            // Resetting the flag to 0 makes any later service start draw an empty widget instead
            // of fetching.
            editor.putInt("select_city_widget_1_1", 0);
            editor.commit();

            // If the process died after onUpdate the statics are null, so the same PendingIntent is
            // looked up again from its request code and service.
            if (myPendingIntent_data == null) {
                SaveAlarmManager_data((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                        PendingIntent.getService(context, 0, new Intent(context, Small_1_1_Service.class), 0));
            }
            // Cancelling and then clearing the statics means a second onDisabled does nothing.
            if (myPendingIntent_data != null && myAlarmManager_data != null) {
                myAlarmManager_data.cancel(myPendingIntent_data);
                myAlarmManager_data = null;
                myPendingIntent_data = null;
            }

        } catch (Exception ex) {}
    }
}
