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

/**
 * Provider for the 4x2 widget: keeps an hourly weather alarm and a ten-second clock alarm running
 * while at least one instance is on the home screen.
 */
public class Large_4_2_1_Widget extends AppWidgetProvider {

	private PendingIntent service_WeatherData = null; 
	private PendingIntent service_Clock = null;
	
	private Intent  intent_Weatherservice;
	private Intent  intent_clockservice;
	AlarmManager alarmManager_WeatherData, alarmManager_clock;
	/**
	 * Static so that onDisabled, which may run on a different provider instance than onUpdate, can
	 * still reach the alarms to cancel them.
	 */
	static AlarmManager myAlarmManager_data, 
						myAlarmManager_clock;
	
	static PendingIntent myPendingIntent_data,
			             myPendingIntent_clock;
	// метод, который вызывается, когда пользователь добавит первый виджет.
	@Override
	public void onEnabled(Context context) {
	super.onEnabled(context);
	
	// записываем  (в sp)  инфу, о том, что у нас на рабочем столе есть наш виджет
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor editor = sp.edit();
	// Other code can read this flag to know a 4x2 widget is on the home screen; onDisabled sets it
	// back to false.
	editor.putBoolean("widget_true_4_2_1", true); 
	editor.commit();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds) {
	super.onUpdate(context, widgetManager, widgetIds);
	 
	// Забиваем переменные нулями и заново создаём PendingIntent для сервисов.
	service_WeatherData = null;
	service_Clock = null;
	alarmManager_WeatherData = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	alarmManager_clock = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	intent_Weatherservice = new Intent(context, Large_4_2_1_Service.class);
	intent_clockservice = new Intent(context, Large_4_2_1_ClockService.class);
	
	if (service_WeatherData == null){
	// Request codes 0 and 1 keep the two service PendingIntents distinct; FLAG_CANCEL_CURRENT
	// replaces any earlier one, so each onUpdate re-arms the alarm.
	service_WeatherData = PendingIntent.getService(context, 0,  intent_Weatherservice, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	if (service_Clock == null){
	service_Clock = PendingIntent.getService(context, 1,  intent_clockservice, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	
	 Calendar c = Calendar.getInstance();
	c.setTimeInMillis(System.currentTimeMillis());
	// Start one second from now so both services run almost at once after placement: the weather
	// refreshes every hour, the clock every ten seconds (10000 ms).
	c.add(Calendar.SECOND, 1);
	alarmManager_WeatherData.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, service_WeatherData);
	// Inexact repeating lets the system batch the clock alarm, so ticks may drift past ten
	// seconds.
	alarmManager_clock.setInexactRepeating(AlarmManager.RTC, c.getTimeInMillis(), 10000, service_Clock);
	SaveAlarmManager_data(alarmManager_WeatherData, service_WeatherData);
	SaveAlarmManager_clock(alarmManager_clock, service_Clock);
	
	}
	
	static void SaveAlarmManager_data(AlarmManager alarmManager, PendingIntent pendingIntent){
		myAlarmManager_data = alarmManager;
		myPendingIntent_data = pendingIntent;
	  }
	static void SaveAlarmManager_clock(AlarmManager alarmManager, PendingIntent pendingIntent){
		myAlarmManager_clock = alarmManager;
		myPendingIntent_clock = pendingIntent;
	  }
	  
	//метод, который вызывается, когда пользователь удалит все виджеты
	@Override
	  public void onDisabled(Context context) {
	    super.onDisabled(context);
		try{
	    SharedPreferences sp = PreferenceManager
	            .getDefaultSharedPreferences(context);
	        SharedPreferences.Editor e = sp.edit();
	        e.putBoolean("widget_true_4_2_1", false); 
	        // Resets the chosen city to index 0 so a newly added widget starts from the default.
	        e.putInt("select_city_widget_4_2_1", 0);
	        e.commit();
	     
	        // The statics are empty after a process restart, so the same PendingIntents are looked
	        // up again from their request codes and services.
	        if (myPendingIntent_data == null || myPendingIntent_clock == null) {
	        	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        	SaveAlarmManager_data(alarmManager, PendingIntent.getService(context, 0, new Intent(context, Large_4_2_1_Service.class), 0));
	        	SaveAlarmManager_clock(alarmManager, PendingIntent.getService(context, 1, new Intent(context, Large_4_2_1_ClockService.class), 0));
	        }
	        if (myPendingIntent_data == null || myPendingIntent_clock == null ||
	        		myAlarmManager_data == null || myAlarmManager_clock == null) {
		          return;
		        }
		      
	        myAlarmManager_data.cancel(myPendingIntent_data);
	        myAlarmManager_clock.cancel(myPendingIntent_clock);
		    
	       
	        myAlarmManager_data = null;
	        myAlarmManager_clock = null;
	        myPendingIntent_data = null;
	        myPendingIntent_clock = null;
	        
		}
		catch (Exception e) {
			
		}
	  }
	
}
