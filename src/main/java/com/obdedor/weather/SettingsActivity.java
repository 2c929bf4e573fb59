/*
 * Runs the settings screen, where the user picks temperature, time, date, distance, speed and
 * pressure formats, photo-background options and the city shown by home-screen widgets. onCreate
 * loads saved preferences into static GlobalClass fields, draws the buttons from those values and
 * wires a single click listener that rewrites the fields and the highlighted button. The values
 * are written back to SharedPreferences only by saveSettingsFormat, which runs on leaving through
 * backPage and from onSaveInstanceState. Picking a widget city is stored at once, and broadcasts
 * an update to each widget type that was marked as placed. When anything was changed, leaving the
 * screen restarts MainActivity so it reads the new settings.
 */
package com.obdedor.weather;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdedor.weather.Classes.GlobalClass;
import com.obdedor.weather.widget.Large_4_1_Widget;
import com.obdedor.weather.widget.Large_4_2_1_Widget;
import com.obdedor.weather.widget.Large_4_2_Widget;
import com.obdedor.weather.widget.Medium_2_2_Widget;
import com.obdedor.weather.widget.Small_1_1_Widget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Every format choice lives in GlobalClass static fields rather than in this activity, so other
 * screens see the change as soon as a button is tapped, before it is saved.
 */
public class SettingsActivity extends ActionBarActivity {
	
	/**
	 * Roboto-Light typeface loaded in onCreate and shared by the action-bar title and all buttons;
	 * setUpButtonsTypeface depends on it being set first.
	 */
	Typeface face;
	ActionBar actionBar;
	TextView txt_actionTitle;
	Button btnClearCache,btnUnitF,btnUnitC,btnBgOn,btnBgOff,btnTimeValue1,btnTimeValue2,btnDateValue1,btnDateValue2,btnDistanceValue1,btnDistanceValue2,
	btnSpeedValue1,btnSpeedValue2,btnSpeedValue3,btnSpeedValue4,btnPressureValue1,btnPressureValue2,btnPressureValue3,btnPressureValue4;
	CheckBox chkRetrievePhotos;
	private Tracker tracker;
	
	RelativeLayout layoutWidgetSettings;
	
	CustomTextView lblWidget;
	/**
	 * Widget-placed flags read once in onCreate from the "widget_true_*" preferences;
	 * update_widget uses them to decide which widget providers to refresh after a time-format
	 * change.
	 */
	boolean w_11,w_22,w_41,w_42,w_421;
	/**
	 * The same "widget_true_*" preferences read a second time; they decide whether the widget
	 * section is shown and which widgets the city dialog refreshes.
	 */
	boolean hasLoadedWidget1_1=false,hasLoadedWidget2_2=false,hasLoadedWidget4_1=false,hasLoadedWidget4_2=false,hasLoadedWidget4_2_1=false;
	/**
	 * Display labels for the city dialog, rebuilt on every tap of lblWidget in the same order as
	 * GlobalClass.arrayWeatherData, so a dialog index maps straight back to that list.
	 */
	ArrayList<String> arrayWidgetCityList=new ArrayList<String>();

	/**
	 * Set by any format button, the photo checkbox or cache clearing, even when the tapped option
	 * was already selected; backPage uses it to decide whether MainActivity must be restarted.
	 */
	boolean hasDoneChanges=false;
	@Override
	protected void onStart(){
	    super.onStart();
	    // Lets Google Analytics track this screen's visible period; paired with reportActivityStop
	    // in onStop.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	protected void onStop(){
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen flags are set before setContentView so the layout is laid out without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.settings);
		hasDoneChanges=false;
		// Only the five widget flags come from this read; the format values are read later from a
		// second handle to the same default preferences.
		final SharedPreferences prefs_widget = PreferenceManager.getDefaultSharedPreferences(this);
		 w_11 = prefs_widget.getBoolean("widget_true_1_1", false);
		 w_22 = prefs_widget.getBoolean("widget_true_2_2", false);
		 w_41 = prefs_widget.getBoolean("widget_true_4_1", false);
		 w_42 = prefs_widget.getBoolean("widget_true_4_2", false);
		 w_421 = prefs_widget.getBoolean("widget_true_4_2_1", false);
		 

		// A fresh tracker is built from the analytics XML config and sends one app-view hit each
		// time the screen is created.
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		try {
			
			// For builds whose package name contains this substring, the unit, date, distance,
			// speed, pressure and photo sections and their divider views are hidden, leaving the
			// time and widget settings.
			if(getApplicationContext().getPackageName().contains("krstarica"))
			{
				findViewById(R.id.layoutUints_Settings).setVisibility(View.GONE);
				findViewById(R.id.view2).setVisibility(View.GONE);
				findViewById(R.id.layout_Date_Settings).setVisibility(View.GONE);
				findViewById(R.id.layout_Distance_Settings).setVisibility(View.GONE);
				findViewById(R.id.layout_Speed_Settings).setVisibility(View.GONE);
				findViewById(R.id.layout_Pressure_Settings).setVisibility(View.GONE);
				findViewById(R.id.layoutPhotoBackground).setVisibility(View.GONE);
				findViewById(R.id.layoutClearCache).setVisibility(View.GONE);
				findViewById(R.id.layoutRetrievePhotos).setVisibility(View.GONE);
				findViewById(R.id.view7).setVisibility(View.GONE);
				findViewById(R.id.lblPhotoSettings).setVisibility(View.GONE);
				findViewById(R.id.view8).setVisibility(View.GONE);
				findViewById(R.id.view9).setVisibility(View.GONE);
			
			}
			
			// The action bar shows a custom view instead of the default title; the up arrow is
			// handled in onOptionsItemSelected, and tapping the title also leaves through
			// backPage.
			actionBar = getSupportActionBar();
	 	    actionBar.setCustomView(R.layout.actionbar_view);
	 	    actionBar.setDisplayShowCustomEnabled(true);
	 	    actionBar.setDisplayShowTitleEnabled(false);
	 	    actionBar.setDisplayHomeAsUpEnabled(true);
	 	    txt_actionTitle=(TextView)actionBar.getCustomView().findViewById(R.id.action_title);
	 	    txt_actionTitle.setText(getString(R.string.str_Settings));
	 	    face = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
			txt_actionTitle.setTypeface(face);
			txt_actionTitle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backPage();
				}
			});
			
			chkRetrievePhotos=(CheckBox)findViewById(R.id.chkRetrievePhotos);
			btnClearCache=(Button)findViewById(R.id.btnClearCache);
			btnUnitF=(Button)findViewById(R.id.btnUnitF);
			btnUnitC=(Button)findViewById(R.id.btnUnitC);
			btnBgOn=(Button)findViewById(R.id.btnBgOn);
			btnBgOff=(Button)findViewById(R.id.btnBgOff);
			btnTimeValue1=(Button)findViewById(R.id.btnTimeValue1);
			btnTimeValue2=(Button)findViewById(R.id.btnTimeValue2);
			btnDateValue1=(Button)findViewById(R.id.btnDateValue1);
			btnDateValue2=(Button)findViewById(R.id.btnDateValue2);
			btnDistanceValue1=(Button)findViewById(R.id.btnDistanceValue1);
			btnDistanceValue2=(Button)findViewById(R.id.btnDistanceValue2);
			btnSpeedValue1=(Button)findViewById(R.id.btnSpeedValue1);
			btnSpeedValue2=(Button)findViewById(R.id.btnSpeedValue2);
			btnSpeedValue3=(Button)findViewById(R.id.btnSpeedValue3);
			btnSpeedValue4=(Button)findViewById(R.id.btnSpeedValue4);
			btnPressureValue1=(Button)findViewById(R.id.btnPressureValue1);
			btnPressureValue2=(Button)findViewById(R.id.btnPressureValue2);
			btnPressureValue3=(Button)findViewById(R.id.btnPressureValue3);
			btnPressureValue4=(Button)findViewById(R.id.btnPressureValue4);
			

    		layoutWidgetSettings=(RelativeLayout)findViewById(R.id.layoutWidgetSettings);
    		lblWidget=(CustomTextView)findViewById(R.id.lblWidget);
    		lblWidget.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// The list is cleared first so repeated taps do not append duplicate
						// labels.
						arrayWidgetCityList.clear();
						for (int i = 0; i < GlobalClass.arrayWeatherData.size(); i++) {
							String cityLabel=GlobalClass.arrayWeatherData.get(i).city_name;
							// Labels join name, optional region and country with commas: name "A",
							// region "R", country "N" gives "A, R, N"; an empty region gives "A,
							// N".
							if(GlobalClass.arrayWeatherData.get(i).city_region.length()>0)
								cityLabel+= ", " + GlobalClass.arrayWeatherData.get(i).city_region + ", ";
							else
								cityLabel+=", ";
							cityLabel+=GlobalClass.arrayWeatherData.get(i).city_country;
							arrayWidgetCityList.add(cityLabel);
						}
						// Any exception while building labels, such as a null region, is logged
						// and the dialog is not opened.
						openCitiesDialog();
					} catch (Exception e) {
						Log.e("lblWidget click: ", e.getMessage());
						e.printStackTrace();
					}
					
					
				}
			});
    		

    		btnDistanceValue1.post(new Runnable() {

    		    @Override
    		    public void run() {
    		    }
    		});
			
            // Defaults when nothing is saved: "C", empty time and date (filled from device
            // settings in setUpButtonsState), "km", "km/h", "mb", photos "Off" and Wi-Fi retrieval
            // off.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            GlobalClass.selectedTempUnit=prefs.getString("format_Temperature", "C");
            GlobalClass.selectedFormat_Time=prefs.getString("format_Time", "");
            GlobalClass.selectedFormat_Date=prefs.getString("format_Date", "");
            GlobalClass.selectedFormat_Distance=prefs.getString("format_Distance", "km");
            GlobalClass.selectedFormat_Speed=prefs.getString("format_Speed", "km/h");
            GlobalClass.selectedFormat_Pressure=prefs.getString("format_Pressure", "mb");
            GlobalClass.isPhotosBackground=prefs.getString("format_IsPhotoBg","Off");
            GlobalClass.isRetrievePhotosOnWiFi=prefs.getBoolean("format_IsRetrievePhotos",false);
            hasLoadedWidget1_1=prefs.getBoolean("widget_true_1_1", false);
            hasLoadedWidget2_2=prefs.getBoolean("widget_true_2_2", false);
            hasLoadedWidget4_1=prefs.getBoolean("widget_true_4_1", false);
            hasLoadedWidget4_2=prefs.getBoolean("widget_true_4_2", false);
            hasLoadedWidget4_2_1=prefs.getBoolean("widget_true_4_2_1", false);
            
            // The widget city section is shown only when at least one widget type has been placed.
            if(hasLoadedWidget1_1||hasLoadedWidget2_2||hasLoadedWidget4_1||hasLoadedWidget4_2||hasLoadedWidget4_2_1)
            	layoutWidgetSettings.setVisibility(View.VISIBLE);
            else
            	layoutWidgetSettings.setVisibility(View.GONE);
            
            //Update default checkbox state
            chkRetrievePhotos.setChecked(GlobalClass.isRetrievePhotosOnWiFi);
            //Add checkChange listener
            chkRetrievePhotos.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				// Only the in-memory flag changes here; it reaches preferences when
				// saveSettingsFormat runs.
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					hasDoneChanges=true;
					
					if(isChecked)			
						GlobalClass.isRetrievePhotosOnWiFi=true;
					
					else
						GlobalClass.isRetrievePhotosOnWiFi=false;
				}
			});
            
            
            //create ClickListener
            View.OnClickListener btnClickListener=new View.OnClickListener() {
                
                // One listener serves all format buttons; each case stores the chosen value in
                // GlobalClass and highlights the pressed button within its group by passing its
                // 1-based position.
                @Override
                public void onClick(View v) {
                	
            		// Marked before the switch, so any tap, including on the already selected
            		// option, causes MainActivity to restart on leaving.
            		hasDoneChanges=true;
                	
                    switch (v.getId()) {
                    case R.id.btnUnitF:
                    	GlobalClass.selectedTempUnit="F";
                        changeBtnBackground(btnUnitF, btnUnitC, 1);
                        
                        break;
                    case R.id.btnUnitC:
                    	GlobalClass.selectedTempUnit="C";
                        changeBtnBackground(btnUnitF, btnUnitC, 2);
                        
                        break;
                    case R.id.btnBgOff:
                    	GlobalClass.isPhotosBackground="Off";
                        changeBtnBackground(btnBgOff, btnBgOn, 1);
                        
                        break;
                    case R.id.btnBgOn:
                    	GlobalClass.isPhotosBackground="On";
                        changeBtnBackground(btnBgOff, btnBgOn, 2);
                        
                        break;
                    case R.id.btnTimeValue1:
                    	GlobalClass.selectedFormat_Time="12";
                        changeBtnBackground(btnTimeValue1, btnTimeValue2, 1);
                        // Time-format changes refresh placed widgets immediately; the other
                        // formats do not trigger a widget update here.
                        update_widget();
                        
                        break;
                    case R.id.btnTimeValue2:
                        GlobalClass.selectedFormat_Time="24";
                    	changeBtnBackground(btnTimeValue1, btnTimeValue2, 2);
                        update_widget();
                        
                        break;
                        
                    case R.id.btnDateValue1:
                    	GlobalClass.selectedFormat_Date="Month/Day";
                        changeBtnBackground(btnDateValue1, btnDateValue2, 1);
                        
                        break;
                    case R.id.btnDateValue2:
                    	GlobalClass.selectedFormat_Date="Day/Month";
                        changeBtnBackground(btnDateValue1, btnDateValue2, 2);
                        
                        break;
                        
                    case R.id.btnDistanceValue1:
                    	GlobalClass.selectedFormat_Distance="km";
                        changeBtnBackground(btnDistanceValue1, btnDistanceValue2, 1);
                        
                        break;
                    case R.id.btnDistanceValue2:
                    	GlobalClass.selectedFormat_Distance="ml";
                        changeBtnBackground(btnDistanceValue1, btnDistanceValue2, 2);
                        
                        break;  
                        
                    case R.id.btnSpeedValue1:
                    	GlobalClass.selectedFormat_Speed="mph";
                        changeBtnBackground(btnSpeedValue1, btnSpeedValue2, btnSpeedValue3, btnSpeedValue4, 1);
                        
                        break;
                    case R.id.btnSpeedValue2:
                    	GlobalClass.selectedFormat_Speed="km/h";
                        changeBtnBackground(btnSpeedValue1, btnSpeedValue2, btnSpeedValue3, btnSpeedValue4, 2);
                        
                        break;
                    case R.id.btnSpeedValue3:
                    	GlobalClass.selectedFormat_Speed="m/s";
                        changeBtnBackground(btnSpeedValue1, btnSpeedValue2, btnSpeedValue3, btnSpeedValue4, 3);
                        
                        break;
                    case R.id.btnSpeedValue4:
                    	GlobalClass.selectedFormat_Speed="knot";
                        changeBtnBackground(btnSpeedValue1, btnSpeedValue2, btnSpeedValue3, btnSpeedValue4, 4);
                        
                        break;   
                        
                        
                    case R.id.btnPressureValue1:
                    	GlobalClass.selectedFormat_Pressure="mb";
                        changeBtnBackground(btnPressureValue1, btnPressureValue2, btnPressureValue3, btnPressureValue4, 1);
                        
                        break;
                    case R.id.btnPressureValue2:
                    	GlobalClass.selectedFormat_Pressure="inch";
                        changeBtnBackground(btnPressureValue1, btnPressureValue2, btnPressureValue3, btnPressureValue4, 2);
                        
                        break;
                    case R.id.btnPressureValue3:
                    	GlobalClass.selectedFormat_Pressure="torr";
                        changeBtnBackground(btnPressureValue1, btnPressureValue2, btnPressureValue3, btnPressureValue4, 3);
                        
                        break;
                    case R.id.btnPressureValue4:
                    	GlobalClass.selectedFormat_Pressure="kPa";
                        changeBtnBackground(btnPressureValue1, btnPressureValue2, btnPressureValue3, btnPressureValue4, 4);
                        
                        break;     
                    default:
                        break;
                    }
                    
                }
                
            };
			
            // Must run after the buttons are found and face is loaded, otherwise the setTypeface
            // calls would hit null references.
            setUpButtonsTypeface();//Add typeface
            
            //Add click listener
            btnBgOff.setOnClickListener(btnClickListener);
            btnBgOn.setOnClickListener(btnClickListener);
            btnUnitC.setOnClickListener(btnClickListener);
            btnUnitF.setOnClickListener(btnClickListener);
            btnTimeValue1.setOnClickListener(btnClickListener);
            btnTimeValue2.setOnClickListener(btnClickListener);
            btnDateValue1.setOnClickListener(btnClickListener);
            btnDateValue2.setOnClickListener(btnClickListener);
            btnDistanceValue1.setOnClickListener(btnClickListener);
            btnDistanceValue2.setOnClickListener(btnClickListener);
            btnSpeedValue1.setOnClickListener(btnClickListener);
            btnSpeedValue2.setOnClickListener(btnClickListener);
            btnSpeedValue3.setOnClickListener(btnClickListener);
            btnSpeedValue4.setOnClickListener(btnClickListener);
            btnPressureValue1.setOnClickListener(btnClickListener);
            btnPressureValue2.setOnClickListener(btnClickListener);
            btnPressureValue3.setOnClickListener(btnClickListener);
            btnPressureValue4.setOnClickListener(btnClickListener);
            
            
            // Runs after the preference values have been copied into GlobalClass, since it picks
            // the highlighted buttons from those fields.
            setUpButtonsState();//update buttons states
		
			
			btnClearCache.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						hasDoneChanges=true;
						ImageLoader imageLoader = ImageLoader.getInstance();
						// The shared ImageLoader is given a default configuration before its disk
						// and memory caches are cleared; failures are logged and the screen
						// continues.
						imageLoader.init(ImageLoaderConfiguration.createDefault(SettingsActivity.this));
						imageLoader.clearDiskCache();
						imageLoader.clearMemoryCache();
					} catch (Exception e) {
						Log.e("btnClearCache click: ", e.getMessage());
						e.printStackTrace();
					}
				    
					
				}
			});
			
		} catch (Exception er) {
			er.printStackTrace();
		}

	}
	
	/**
	 * Sends ACTION_APPWIDGET_UPDATE to each widget provider whose w_ flag is set, listing all of
	 * that provider's current widget ids so every instance redraws.
	 */
	public void update_widget()
	{
		try {
			if(w_11)
			{
				Intent intent = new Intent(SettingsActivity.this, Small_1_1_Widget.class);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        // If no instances of a provider exist, ids is an empty array and the broadcast
		        // still goes out.
		        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Small_1_1_Widget.class));
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		        sendBroadcast(intent);
			}
			
			if(w_22)
			{
				Intent intent = new Intent(SettingsActivity.this, Medium_2_2_Widget.class);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Medium_2_2_Widget.class));
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		        sendBroadcast(intent);

			}
			if(w_41)
			{
		        Intent intent = new Intent(SettingsActivity.this, Large_4_1_Widget.class);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Large_4_1_Widget.class));
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		        sendBroadcast(intent);
			}
	        
	        if(w_42)
			{
		        Intent intent = new Intent(SettingsActivity.this, Large_4_2_Widget.class);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Large_4_2_Widget.class));
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		        sendBroadcast(intent);
			}
	        
	        if(w_421)
			{
		        Intent intent = new Intent(SettingsActivity.this, Large_4_2_1_Widget.class);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Large_4_2_1_Widget.class));
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		        sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.e("update_widget: ", e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Shows a single-choice list of the loaded cities; choosing one stores its coordinates and id
	 * for the widgets, refreshes each placed widget type and confirms with a custom toast.
	 */
	private void openCitiesDialog() {
	
		try {
			  final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setTitle(getString(R.string.str_choose_city_msg));
			  
			  // The array is a copy, so replacing its first entry below changes only what the
			  // dialog shows, not arrayWidgetCityList.
			  String[] cities_list = arrayWidgetCityList.toArray(new String[arrayWidgetCityList.size()]);
			  
			  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			  boolean useCurrentLoc=pref.getBoolean("UseCurrentLocation", false);
			  
			  // When current-location mode is on, the first city entry is shown with the
			  // current-location label instead of its city text.
			  if(useCurrentLoc)
			  {
				  cities_list[0]=getString(R.string.str_current_location);
			  }
			  
			  // -1 means no item starts checked, so every open requires an explicit choice.
			  builder.setSingleChoiceItems(cities_list, -1,new DialogInterface.OnClickListener() {
				  
					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences preferencesWidget = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
						SharedPreferences.Editor editor = preferencesWidget.edit();
						// Latitude and longitude are stored as strings, and the city id as a
						// string too, under keys the widgets read.
						editor.putString("w_lat", Double.toString(GlobalClass.arrayWeatherData.get(which).city_latitude));
						editor.putString("w_lng", Double.toString(GlobalClass.arrayWeatherData.get(which).city_longitude));
						editor.putString("w_city_id", String.valueOf(GlobalClass.arrayWeatherData.get(which).city_id));
						boolean useCurrentLoc=preferencesWidget.getBoolean("UseCurrentLocation", false);
						
					    // Index 0 counts as the current-location entry only while current-location
					    // mode is on; any other choice clears the flag.
					    if(useCurrentLoc&&which==0)
					    	editor.putBoolean("isSelect_current_loc", true);
					    else
					    	editor.putBoolean("isSelect_current_loc", false);
					    
						// commit writes synchronously, so the new city is on disk before the
						// update broadcasts below are sent.
						editor.commit();
						
						// These checks use the hasLoadedWidget flags rather than the w_ flags;
						// both come from the same preference keys read in onCreate.
						if(hasLoadedWidget1_1)
						{
							Intent intent = new Intent(SettingsActivity.this, Small_1_1_Widget.class);
					        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Small_1_1_Widget.class));
					        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					        sendBroadcast(intent);
						}
						if(hasLoadedWidget2_2)
						{
					        Intent intent1 = new Intent(SettingsActivity.this, Medium_2_2_Widget.class);
					        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					        int[] ids1 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Medium_2_2_Widget.class));
					        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
					        sendBroadcast(intent1);
						}
						if(hasLoadedWidget4_1)
						{
					        Intent intent = new Intent(SettingsActivity.this, Large_4_1_Widget.class);
					        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Large_4_1_Widget.class));
					        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					        sendBroadcast(intent);
						}
						if(hasLoadedWidget4_2)
						{
					        Intent intent = new Intent(SettingsActivity.this, Large_4_2_Widget.class);
					        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Large_4_2_Widget.class));
					        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					        sendBroadcast(intent);
						}
						if(hasLoadedWidget4_2_1)
						{
					        Intent intent = new Intent(SettingsActivity.this, Large_4_2_1_Widget.class);
					        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Large_4_2_1_Widget.class));
					        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					        sendBroadcast(intent);
						}
						
						LayoutInflater inflater = getLayoutInflater();

						View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));

						CustomTextView title = (CustomTextView) layout.findViewById(R.id.toast_text_1);
						// The toast shows the stored label for the chosen index, so it shows the
						// city text even when the dialog showed the current-location label in that
						// slot.
						title.setText(arrayWidgetCityList.get(which));
						
						 Toast toast = new Toast(getBaseContext());
						 toast.setDuration(Toast.LENGTH_LONG);
						 toast.setView(layout);
						 toast.show();

						// Dismissed by hand because a single-choice list does not close itself on
						// selection.
						dialog.dismiss();

					}

				});
				
				AlertDialog alert = builder.create();
				alert.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the shared Roboto-Light face to all format buttons and the clear-cache button.
	 */
	private void setUpButtonsTypeface()
	{
    	btnClearCache.setTypeface(face);
    	btnUnitF.setTypeface(face);
    	btnUnitC.setTypeface(face);
    	btnBgOn.setTypeface(face);
    	btnBgOff.setTypeface(face);
    	btnTimeValue1.setTypeface(face);
    	btnTimeValue2.setTypeface(face);
    	btnDateValue1.setTypeface(face);
    	btnDateValue2.setTypeface(face);
    	btnDistanceValue1.setTypeface(face);
    	btnDistanceValue2.setTypeface(face);
    	btnSpeedValue1.setTypeface(face);
    	btnSpeedValue2.setTypeface(face);
    	btnSpeedValue3.setTypeface(face);
    	btnSpeedValue4.setTypeface(face);
    	btnPressureValue1.setTypeface(face);
    	btnPressureValue2.setTypeface(face);
    	btnPressureValue3.setTypeface(face);
    	btnPressureValue4.setTypeface(face);
    	
	}
	
	
	/**
	 * Highlights the button matching each current GlobalClass value, falling back to device
	 * settings for an unset time or date.
	 */
	private void setUpButtonsState()
	{
		
		// Any unit other than "C" (case-insensitive) highlights the Fahrenheit button.
		if(GlobalClass.selectedTempUnit.equalsIgnoreCase("C"))
			changeBtnBackground(btnUnitC, btnUnitF,1);
		else
			changeBtnBackground(btnUnitC, btnUnitF,2);
		
		// Note the button order: here btnBgOn is first, so position 1 means On.
		if(GlobalClass.isPhotosBackground.equalsIgnoreCase("On"))
			changeBtnBackground(btnBgOn, btnBgOff,1);
		else
			changeBtnBackground(btnBgOn, btnBgOff,2);

		// An empty time format means the user never chose one; the device's 24-hour setting
		// decides and the result is stored so it gets saved later.
		if(GlobalClass.selectedFormat_Time.equals(""))
		{
			if(DateFormat.is24HourFormat(SettingsActivity.this)){
				
				GlobalClass.selectedFormat_Time="24";
				changeBtnBackground(btnTimeValue1, btnTimeValue2, 2);
			}
			else
			{
				GlobalClass.selectedFormat_Time="12";
				changeBtnBackground(btnTimeValue1, btnTimeValue2, 1);
			}
		}
		else
		{
			// Any stored value other than "12" highlights the 24-hour button.
			if(GlobalClass.selectedFormat_Time.equals("12"))
			{
				changeBtnBackground(btnTimeValue1, btnTimeValue2, 1);
			}
			else
			{
				changeBtnBackground(btnTimeValue1, btnTimeValue2, 2);
			}
		}
		
		
		//Check if user already set the date settings, if not set and change button state according to current device settings
    	SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
  		// The device's localized short-date pattern is compared, ignoring case, with three
  		// day-first and three month-first patterns kept in string resources.
  		String pattern = dateFormat.toLocalizedPattern();
  		
  		// Only used when no date format has been saved; a stored choice always wins over the
  		// device pattern.
  		if(GlobalClass.selectedFormat_Date.equals(""))
  		{
  			//check locale device and change date format
				if(pattern.equalsIgnoreCase(getString(R.string.str_settings_day_month_1)) || pattern.equalsIgnoreCase(getString(R.string.str_settings_day_month_2)) || pattern.equalsIgnoreCase(getString(R.string.str_settings_day_month_3)))
				{
					// A day-first device pattern selects the second button, since position 1 is
					// Month/Day.
					GlobalClass.selectedFormat_Date="Day/Month";
					changeBtnBackground(btnDateValue1, btnDateValue2, 2);
				}
				else if(pattern.equalsIgnoreCase(getString(R.string.str_settings_month_day_1)) || pattern.equalsIgnoreCase(getString(R.string.str_settings_month_day_2)) || pattern.equalsIgnoreCase(getString(R.string.str_settings_month_day_3)))
				{
					GlobalClass.selectedFormat_Date="Month/Day";
					changeBtnBackground(btnDateValue1, btnDateValue2, 1);
				}
  		}
  		else
  		{
  			// Any stored value other than "Day/Month" is normalized to "Month/Day" before being
  			// highlighted.
  			if(GlobalClass.selectedFormat_Date.equals("Day/Month"))
  			{
  				GlobalClass.selectedFormat_Date="Day/Month";
  				changeBtnBackground(btnDateValue1, btnDateValue2, 2);
  			}
  			else 
  			{
  				GlobalClass.selectedFormat_Date="Month/Day";
  				changeBtnBackground(btnDateValue1, btnDateValue2, 1);
  			}
  			
  		}
  		
  		//Check distance selected format
  		if(GlobalClass.selectedFormat_Distance.equalsIgnoreCase("km"))
  			changeBtnBackground(btnDistanceValue1, btnDistanceValue2,1);
  		else
  			changeBtnBackground(btnDistanceValue1, btnDistanceValue2,2);
  		
  		//Check speed selected format
  		if(GlobalClass.selectedFormat_Speed.equalsIgnoreCase("mph"))
  			changeBtnBackground(btnSpeedValue1,btnSpeedValue2,btnSpeedValue3,btnSpeedValue4,1);
  		else if(GlobalClass.selectedFormat_Speed.equalsIgnoreCase("km/h"))
  			changeBtnBackground(btnSpeedValue1,btnSpeedValue2,btnSpeedValue3,btnSpeedValue4,2);
  		else if(GlobalClass.selectedFormat_Speed.equalsIgnoreCase("m/s"))
  			changeBtnBackground(btnSpeedValue1,btnSpeedValue2,btnSpeedValue3,btnSpeedValue4,3);
  		else
  			changeBtnBackground(btnSpeedValue1,btnSpeedValue2,btnSpeedValue3,btnSpeedValue4,4);
  		
  		//Check pressure selected format
  		if(GlobalClass.selectedFormat_Pressure.equalsIgnoreCase("mb"))
  			changeBtnBackground(btnPressureValue1,btnPressureValue2,btnPressureValue3,btnPressureValue4,1);
  		else if(GlobalClass.selectedFormat_Pressure.equalsIgnoreCase("inch"))
  			changeBtnBackground(btnPressureValue1,btnPressureValue2,btnPressureValue3,btnPressureValue4,2);
  		else if(GlobalClass.selectedFormat_Pressure.equalsIgnoreCase("torr"))
  			changeBtnBackground(btnPressureValue1,btnPressureValue2,btnPressureValue3,btnPressureValue4,3);
  		else 
  			changeBtnBackground(btnPressureValue1,btnPressureValue2,btnPressureValue3,btnPressureValue4,4);
		
		
	}
	
	/**
	 * Four-option variant: all four buttons are reset to the off drawable first so the previous
	 * highlight is cleared, then the 1-based selected button gets the on drawable; e.g. selected 3
	 * highlights only btn3, and a value outside 1 to 4 leaves all four off.
	 */
	private void changeBtnBackground(Button btn1,Button btn2,Button btn3,Button btn4,int selected)
	{
		btn1.setBackgroundResource(R.drawable.btn_settings_off);
		btn2.setBackgroundResource(R.drawable.btn_settings_off);
		btn3.setBackgroundResource(R.drawable.btn_settings_off);
		btn4.setBackgroundResource(R.drawable.btn_settings_off);
		
		if(selected==1)
			btn1.setBackgroundResource(R.drawable.btn_settings_on);
		else if(selected==2)
			btn2.setBackgroundResource(R.drawable.btn_settings_on);
		else if(selected==3)
			btn3.setBackgroundResource(R.drawable.btn_settings_on);
		else if(selected==4)
			btn4.setBackgroundResource(R.drawable.btn_settings_on);
	}
	
	/**
	 * Two-option variant of the same reset-then-highlight pattern; selected 1 or 2 picks btn1 or
	 * btn2, any other value leaves both off.
	 */
	private void changeBtnBackground(Button btn1,Button btn2,int selected)
	{
		btn1.setBackgroundResource(R.drawable.btn_settings_off);
		btn2.setBackgroundResource(R.drawable.btn_settings_off);
		if(selected==1)
			btn1.setBackgroundResource(R.drawable.btn_settings_on);
		else if(selected==2)
			btn2.setBackgroundResource(R.drawable.btn_settings_on);
		
	}
				
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        // The up arrow leaves through backPage so settings get saved and MainActivity restarted
        // when needed.
        switch (item.getItemId()) {
            case android.R.id.home:
            	backPage();
                break;

        }
        // Returns true for every item, so no menu selection is passed on to the default handling.
        return true;
    } 
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e("onSaveInstanceState: ", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		
		
		// Saving here keeps the chosen formats on disk when the system may destroy the activity
		// without it passing through backPage.
		saveSettingsFormat();//save changes
		
	}
	
	/**
	 * Copies every format value and the two photo settings from GlobalClass into default
	 * SharedPreferences, under the same keys onCreate reads; the widget city keys are written
	 * separately by the city dialog.
	 */
	private void saveSettingsFormat(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        //temperature category
        editor.putString("format_Temperature", GlobalClass.selectedTempUnit); 
    	editor.putString("format_Time", GlobalClass.selectedFormat_Time);
    	editor.putString("format_Date", GlobalClass.selectedFormat_Date);
        editor.putString("format_Distance", GlobalClass.selectedFormat_Distance);
    	editor.putString("format_Speed", GlobalClass.selectedFormat_Speed);
    	editor.putString("format_Pressure", GlobalClass.selectedFormat_Pressure);
    	editor.putString("format_IsPhotoBg", GlobalClass.isPhotosBackground);
    	editor.putBoolean("format_IsRetrievePhotos", GlobalClass.isRetrievePhotosOnWiFi);
    	// commit is synchronous, so the values are stored before backPage may restart
    	// MainActivity, which can then read them.
    	editor.commit();     
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The super call runs first and then backPage saves and may restart MainActivity.
		backPage();
	}
	/**
	 * Saves settings, then decides whether the main screen must be rebuilt.
	 */
	private void backPage()
	{
		saveSettingsFormat(); 
		// A restart is also forced when no cities have been added, even if nothing was changed
		// here.
		if(hasDoneChanges||GlobalClass.arrayAddedCitiesID.size()==0)
		{
			// The existing MainActivity is finished through its static reference before a new one
			// is started, so only the fresh instance remains.
			if(MainActivity.activityRefrence!=null)
				MainActivity.activityRefrence.finish();
			
			startActivity(new Intent(SettingsActivity.this,MainActivity.class));
		}
		
		// Called on both paths, so this screen always closes after saving.
		finish();
		
	}

}
