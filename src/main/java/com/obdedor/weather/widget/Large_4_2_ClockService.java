/*
 * Draws the current time and date into the large widget layout and pushes them to every
 * Large_4_2_Widget instance. Each start command rebuilds the text, and a configuration change
 * restarts the service so it is redrawn. The time pattern comes from the "format_Time" preference
 * or the system 24-hour setting. The date pattern comes from "format_Date" or from the localized
 * system date pattern.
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

public class Large_4_2_ClockService  extends WidgetService {

	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	 
	@Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Restarting the service goes through onStartCommand, so the text is rebuilt under the new
	    // configuration.
	    startService(new Intent(this, Large_4_2_ClockService.class));
	  }
	 
	 @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    buildUpdate();
	    return super.onStartCommand(intent, flags, startId);
	  }
	 private void buildUpdate() {
		 RemoteViews widgetView = new RemoteViews(
					getPackageName(),  R.layout.layout_appwidget_large42);
			java.text.DateFormat f;
			SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			String format_time = sharedPreferences.getString("format_Time", "");
			String format_date = sharedPreferences.getString("format_Date", "");
			String time = null;
			String date = "";
			
			  // An empty preference follows the system 24-hour setting, "24" forces HH:mm, and any
			  // other value gives hh:mm with no AM/PM marker.
			  if(format_time.equals("")){
					 if(DateFormat.is24HourFormat(this)){
						 time = "HH:mm";
					 }
					 else{
						 time = "hh:mm";	
					 }
					 
				 } else if (format_time.equals("24")){
					 time = "HH:mm";
				 }
				 else{
					 time = "hh:mm";	 
				 }
			  
			  // шаблон даты берём из настроек, а если их нет - по системному формату
			  f = DateFormat.getDateFormat(getApplicationContext());
			  String date_pattern = ((SimpleDateFormat) f).toLocalizedPattern();
			  if(format_date.equals("")){
			// The system pattern is first matched, ignoring case, against three stored day-first
			// and three month-first patterns.
			if(date_pattern.equalsIgnoreCase(getString(R.string.str_settings_day_month_1))||
					date_pattern.equalsIgnoreCase(getString(R.string.str_settings_day_month_2))||
					date_pattern.equalsIgnoreCase(getString(R.string.str_settings_day_month_3))){
				         date = date + "dd MMM EEE";
			          }else{
					 
				 if(date_pattern.equalsIgnoreCase(getString(R.string.str_settings_month_day_1))||
						 date_pattern.equalsIgnoreCase(getString(R.string.str_settings_month_day_2))||
						 date_pattern.equalsIgnoreCase(getString(R.string.str_settings_month_day_3))){
					         date = date + "MMM dd EEE";				 
				 }else{  
					 // If nothing matches, the first letter decides: "dd.MM.yyyy" gives "dd. MMM.
					 // EEE". A pattern starting with neither d nor m leaves date empty, so the
					 // date text is blank.
					 if(date_pattern.startsWith("d")||date_pattern.startsWith("D")){
						 if(date_pattern.contains(".")){
						 date = date + "dd. MMM. EEE";
						 }else{
							 date = date + "dd MMM EEE";	 
						 }
					 }else{
                       if(date_pattern.startsWith("m")||date_pattern.startsWith("M")){
                    	   date = date + "MMM dd EEE";	 
                    	   }
					 }
				 }
					 }
			  }
			  else{
				  // Any stored value other than "Day/Month" puts the month first.
				  if(format_date.equals("Day/Month")){
				  date = date + "dd MMM EEE";	 
				  }
				  else{
					  date = date + "MMM dd EEE"; 
				  }
			  } 
	
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(time);
			String newTime= sdf.format(c.getTime());
			SimpleDateFormat sdf2 = new SimpleDateFormat(date);
			String newDate = sdf2.format(c.getTime());
			
			widgetView.setTextViewText(R.id.time, newTime);
			widgetView.setTextViewText(R.id.date, newDate);
		
			
			
			ComponentName thisWidget = new ComponentName(this, Large_4_2_Widget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// A partial update changes only the time and date views, leaving the rest of each
			// widget as it was.
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), widgetView);

	 }
}
