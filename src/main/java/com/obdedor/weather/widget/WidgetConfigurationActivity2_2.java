/*
 * Lets the user pick which saved city a widget shows, then saves the choice in default shared
 * preferences and refreshes the widgets. onCreate reads the saved city IDs. When the current
 * location is in use, it first tries to get a fix from the GPS and network providers. Each normal
 * path ends by posting message 1 to listHandler, which builds the list or, with no cities, opens
 * the location editor. The list rows come from objSqlite through four parallel lists that share
 * one index with the list view. A row tap, or create with the pre-checked first row, saves that
 * city; create then marks this size as configured, updates the widgets and returns RESULT_OK with
 * the widget id.
 */
package com.obdedor.weather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import com.obdedor.weather.Classes.Networkstatus;
import com.obdedor.weather.CustomTextView;
import com.obdedor.weather.EditLocationsActivity;
import com.obdedor.weather.MainActivity;
import com.obdedor.weather.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Holds the state of one configuration session. getCityList fills the list fields once, and the
 * row and create click handlers read them.
 */
public class WidgetConfigurationActivity2_2 extends Activity {

	Button create;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, which
	 * Selectcity reads after the list is built.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * arrayCityID, arrayCityList and the two coordinate lists are parallel: entry n of each
	 * describes list row n, so they must always be appended together.
	 */
	ArrayList<String> arrayCityID = new ArrayList<String>();
	ArrayList<String> arrayCityList = new ArrayList<String>();
	ArrayList<Double> arrayCity_lat = new ArrayList<Double>();
	ArrayList<Double> arrayCity_lng = new ArrayList<Double>();
	Weather_SQLiteAdapter objSqlite;
	JSONObject jsonResponse;
	/**
	 * arrayAllCityID_temp holds every stored ID. arrayAllCityID holds the IDs that get a row: the
	 * current-location entry is dropped, and a "0" is put back in front if a fix is found.
	 */
	ArrayList<String> arrayAllCityID,arrayAllCityID_temp;
	ArrayAdapter<String> arrayAdapter;
	ListView listView;
	/**
	 * A value of 1 means only the default check on row 0 is set. Any row tap sets it to 100, so
	 * the create handler stops overwriting the user's choice with row 0.
	 */
	int checkedItemCount = 0;
	/**
	 * select_city becomes true once a city has been written to preferences. useCurrentLoc mirrors
	 * the UseCurrentLocation preference and setup can turn it off.
	 */
	boolean select_city,useCurrentLoc;
	ProgressBar progress_bar;
	private static final int TEN_SECONDS = 10000;
	private static final int TEN_METERS = 10;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private boolean mGeocoderAvailable;
	private LocationManager mLocationManager;
	/**
	 * Filled by ReverseGeocodingTask. They stay 0.0 if no fix arrives, and getCityList uses them
	 * for the placeholder first row.
	 */
	double currentLocationLatitude = 0.0,currentLocationLongitude=0.0;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     try{
	     select_city=false;
	     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.w_activity);
        create = (Button) findViewById(R.id.create);
        listView = (ListView) findViewById(R.id.list);
        progress_bar = (ProgressBar)findViewById(R.id.progressBar1);
        // Shown until listHandler receives message 1, which hides it.
        progress_bar.setVisibility(View.VISIBLE);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		create.setTypeface(tf);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Marks this widget size as not configured. The create handler sets it to 1 only after a
        // city is saved, so leaving early keeps 0.
        editor.putInt(selectCityKey(),0);
        editor.commit();
        String addedCities = pref.getString("AddedCities", "");
        useCurrentLoc = pref.getBoolean("UseCurrentLocation", false);
        Log.e("addedCities: ", addedCities);
        objSqlite = new Weather_SQLiteAdapter(this);
        arrayAllCityID_temp = new ArrayList<String>();
        arrayAllCityID = new ArrayList<String>();
        // An empty string is skipped, so no blank ID is added. With S as the separator string,
        // "a"+S+"b" gives [a, b].
        if(addedCities.length()>0)
        	arrayAllCityID_temp.addAll(Arrays.asList(addedCities.split(getString(R.string.separator))));
        
        // the first stored entry is the current location when it is in use
        int start;
        if(useCurrentLoc)
        	 start=1;
        else
        	 start=0;
        
        // With the current location in use and stored IDs [cur, a, b], start is 1 and
        // arrayAllCityID becomes [a, b].
        for(int i=start;i<arrayAllCityID_temp.size();i++)
     	  	arrayAllCityID.add(arrayAllCityID_temp.get(i));
        
         // Either way the list is built only when message 1 reaches listHandler, so the location
         // path can finish asynchronously.
         if(useCurrentLoc)
        	 fetchCurrentLocation();
         else
        	 listHandler.sendMessage(listHandler.obtainMessage(1)); 
        
	     }catch(Exception e){
	    	 Log.e("onCreate Error: ", e.getMessage());
	    	 e.printStackTrace();
	     }
	 }
	 
	 /**
	  * Leaves without setting a result. Used when there is no city to choose.
	  */
	 private void go_on_edit_location(){
		 startActivity(new Intent(WidgetConfigurationActivity2_2.this,EditLocationsActivity.class));
		 finish();
	 }
	 /**
	  * Message 1 signals that arrayAllCityID is final. onCreate, the offline branch, setup's
	  * no-fix branch, updateUILocation and the task send it; other message codes are ignored.
	  */
	 private Handler listHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            if(msg.what == 1) {
	            	progress_bar.setVisibility(View.INVISIBLE);
	            	if(arrayAllCityID.size()>0)
	            		Selectcity();
	            	else
         					go_on_edit_location();
	            }
	        }
	    };
	 
	 /**
	  * Must run after arrayAllCityID is final, because getCityList reads it once and the click
	  * handlers index the lists it fills.
	  */
	 private void Selectcity(){
		 				getCityList();
		 				create.setOnClickListener (new View.OnClickListener() {
							public void onClick(View v) {
								// checkedItemCount is 1 only when the default check on row 0 is
								// still in place; saving row 0 here makes pressing create without
								// tapping a row choose the first city.
								if (checkedItemCount == 1) {
									SharedPreferences pref_1 = PreferenceManager
											.getDefaultSharedPreferences(WidgetConfigurationActivity2_2.this);
									SharedPreferences.Editor editor = pref_1
											.edit();
									editor.putString("w_lat", String.valueOf(arrayCity_lat
											.get(0)));
									editor.putString("w_lng", String.valueOf(arrayCity_lng
											.get(0)));
									editor.putString("w_city_id", String.valueOf(arrayCityID
											.get(0)));
									select_city = true;
									// The flag follows useCurrentLoc here, as the row handler does
									// for position 0.
									if(useCurrentLoc)
									editor.putBoolean("isSelect_current_loc", true);
								else
									editor.putBoolean("isSelect_current_loc", false);
									editor.commit();
								}
								if (select_city) {
									SharedPreferences pref_1 = PreferenceManager
											.getDefaultSharedPreferences(WidgetConfigurationActivity2_2.this);
									SharedPreferences.Editor editor = pref_1
											.edit();
									// From here on this widget size counts as configured.
									editor.putInt(selectCityKey(),1);
						            editor.commit();
						            // Flags for the widget sizes in use; update_widget reads them.
						            w_11 = pref_1.getBoolean("widget_true_1_1",false);
						        	w_22 = pref_1.getBoolean("widget_true_2_2",false);
						        	w_41 = pref_1.getBoolean("widget_true_4_1",false);
						        	w_42 = pref_1.getBoolean("widget_true_4_2",false);
						        	w_421 = pref_1.getBoolean("widget_true_4_2_1",false);
										// update_widget refreshes the other sizes by broadcast.
										// The provider from newProvider is then run directly
										// below.
										update_widget();
										AppWidgetManager gm = AppWidgetManager
												.getInstance(getApplication());
										// ids holds every placed widget of newProvider's class. A
										// second instance from newProvider then runs onUpdate on
										// all of them, with this activity as context.
										int ids[] = gm
												.getAppWidgetIds(new ComponentName(
														getApplication(),
														newProvider().getClass()));
										AppWidgetProvider myWidget = newProvider();
										myWidget.onUpdate(
												WidgetConfigurationActivity2_2.this,
												AppWidgetManager
														.getInstance(WidgetConfigurationActivity2_2.this),
												ids);
										Intent intent = new Intent(
												getBaseContext(),
												MainActivity.class);
										intent.putExtra(
												AppWidgetManager.EXTRA_APPWIDGET_ID,
												mAppWidgetId);
										intent.setData(Uri
												.parse("tel:/"
														+ (int) System
																.currentTimeMillis()));
										AppWidgetManager widgetManager = AppWidgetManager
												.getInstance(getBaseContext());
										// Applies the layout from widgetLayout to the widget id
										// taken from the launching intent.
										RemoteViews remoteViews = new RemoteViews(
												getBaseContext()
														.getPackageName(),
												widgetLayout());
										widgetManager.updateAppWidget(
												mAppWidgetId, remoteViews);
										// Returning RESULT_OK with the same widget id tells the
										// widget host to keep the widget; finish then ends the
										// session.
										Intent resultValue = new Intent();
										resultValue
												.putExtra(
														AppWidgetManager.EXTRA_APPWIDGET_ID,
														mAppWidgetId);
										setResult(RESULT_OK, resultValue);
										finish();
									}
									else {
										// No city has been saved yet, so a custom toast asks for
										// one and the screen stays open.
										LayoutInflater inflater = getLayoutInflater();
										View layout = inflater.inflate(
												R.layout.custom_toast,
												(ViewGroup) findViewById(R.id.toast_layout));
										CustomTextView text = (CustomTextView) layout
												.findViewById(R.id.toast_text_1);
										text.setText(R.string.str_select_city);
										Toast toast = new Toast(
												getBaseContext());
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setView(layout);
										toast.show();
									}
							}
						});
		 	
		        // Read after the listener is set, but before any tap can reach it, since taps
		        // arrive later on the same thread.
		        Intent intent = getIntent();
		        Bundle extras = intent.getExtras();
		        if (extras != null) {
		            mAppWidgetId = extras.getInt(
		                AppWidgetManager.EXTRA_APPWIDGET_ID, 
		                AppWidgetManager.INVALID_APPWIDGET_ID);
		        }
	 }
	 boolean w_11,w_22,w_41,w_42,w_421;

	 /**
	  * What names the widget size this screen configures: its "configured" preference, its
	  * provider and its layout. A subclass for another size names its own.
	  */
	 protected String selectCityKey() {
		 return "select_city_widget_2_2";
	 }

	 /**
	  * Called twice per create press: once to get the class for the widget id lookup, and once for
	  * the instance whose onUpdate runs.
	  */
	 protected AppWidgetProvider newProvider() {
		 return new Medium_2_2_Widget();
	 }

	 /**
	  * The layout passed to RemoteViews in the create handler.
	  */
	 protected int widgetLayout() {
		 return R.layout.layout_appwidget_medium22;
	 }
	 
	 /**
	  * Looks up each ID through objSqlite. Every row found adds one entry to each parallel list,
	  * so an ID with several rows gives several list rows, and an ID with none gives no row apart
	  * from the placeholder below.
	  */
	 private void getCityList(){
		 try{
		 		
		         Cursor cursor;
		        	 
		        for(int i=0;i<arrayAllCityID.size();i++){
		        	cursor= objSqlite.fetchCurrentWeatherDataByCityID(arrayAllCityID.get(i));
		        	
		             // When the cursor has no rows, the count check skips the loop.
		             cursor.moveToFirst();
		             if(cursor.getCount()>0){
		            	 while (!cursor.isAfterLast()) {
		                	 String ctID = cursor.getString(cursor.getColumnIndex("CityID"));
		                     String ctName = cursor.getString(cursor.getColumnIndex("CityName"));
		                     String ctRegion = cursor.getString(cursor.getColumnIndex("CityRegion"));
		                     String ctCountry = cursor.getString(cursor.getColumnIndex("CityCountry"));
		                     Double lat = cursor.getDouble(cursor.getColumnIndex("CityLatitude"));
		                     Double lng = cursor.getDouble(cursor.getColumnIndex("CityLongitude"));
		                                 
		                     // Name Paris and country France give "Paris, France" when the region
		                     // is empty, and "Paris, Ile-de-France, France" when the region is
		                     // Ile-de-France.
		                     String actualCityname="";
		               	  if(ctRegion.length()>0)
		                   	actualCityname=ctName+", "+ctRegion+", ";
		                     else
		                   	actualCityname=ctName+", ";
		               	  
		                     actualCityname+=ctCountry;
		                     
		                     
		                     arrayCityID.add(ctID);
		                     arrayCityList.add(actualCityname);
		                     arrayCity_lat.add(lat);
		                     arrayCity_lng.add(lng);
		                     cursor.moveToNext();
		                 }
		             }
		             else{
		            	 // Only the first ID, and only in current-location mode, gets a
		            	 // placeholder row named "0" with the coordinates from
		            	 // ReverseGeocodingTask, so row 0 still maps to the current position.
		            	 if(i==0 && useCurrentLoc){
		            		 arrayCityID.add("0");
		            		 arrayCityList.add("0");
		            		 arrayCity_lat.add(currentLocationLatitude);
		            		 arrayCity_lng.add(currentLocationLongitude);
		                }
		             }
		             // Closed for each ID, whether or not rows were found.
		             cursor.close();
		        }
		        
		        // The adapter gets the name and coordinate lists, so a clicked position matches
		        // the same index in all four lists.
		        CustomListViewAdapter mAdapter= new CustomListViewAdapter(this, R.layout.list_item,arrayCityList,arrayCity_lat,arrayCity_lng);
		        listView.setAdapter(mAdapter);
		        // Pre-checking row 0 makes getCheckItemIds return one id, so checkedItemCount
		        // becomes 1 and create can accept the default.
		        listView.setItemChecked(0, true);
		        checkedItemCount=listView.getCheckItemIds().length;
		        // Each tap overwrites w_lat, w_lng and w_city_id with that row's values, so the
		        // last tap before create wins.
		        listView.setOnItemClickListener(new OnItemClickListener() {
			 public void onItemClick(AdapterView<?> adapterView, View view, int position,long id){
				    		checkedItemCount=100;
				    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity2_2.this);
	    	        		SharedPreferences.Editor editor = pref.edit();
	    	        		editor.putString("w_lat", String.valueOf(arrayCity_lat.get(position)));
	    	        		editor.putString("w_lng", String.valueOf(arrayCity_lng.get(position)));
	    	        		editor.putString("w_city_id",String.valueOf(arrayCityID.get(position)));
	    	        		select_city=true;
	    	        		// Position 0 is the current location only in that mode, matching the
	    	        		// placeholder that getCityList adds.
	    	        		if(useCurrentLoc && position == 0)
	    		        		editor.putBoolean("isSelect_current_loc", true);
	    		        	else
	    		        		editor.putBoolean("isSelect_current_loc", false);
	    	        		editor.commit();
		    	}
				 });
		        }catch(Exception e){
		        	Log.e("getCityList Error: ", e.getMessage());
		        	e.printStackTrace();
		        }
		 }
	    
	    
	 private void fetchCurrentLocation(){
	    	try{
	    		Log.e("fetchCurrentLocation: ", "fetchCurrentLocation");
	        	Networkstatus ns = Networkstatus.getInstance(WidgetConfigurationActivity2_2.this);
	        	// The online check comes first; the location lookup starts only when the device is
	        	// online.
	        	boolean isOnline = ns.isOnline(WidgetConfigurationActivity2_2.this);
	        	// Offline, the list is built from the saved cities alone.
	        	if(isOnline){
	        		// Geocoder.isPresent exists from Gingerbread on, so the version test guards
	        		// the call. updateUILocation uses the result to decide whether the task runs.
	        		mGeocoderAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent();
	        		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	        		setup();
	        	}else{
	        		LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
					CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
					text.setText(R.string.str_no_internet);
					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					// Message 1 is still sent, so the screen does not wait on location.
					listHandler.sendMessage(listHandler.obtainMessage(1));
	        	}
	        }catch(Exception e){
	        	Log.e("fetchCurrentLocation ", e.getMessage());
	        	e.printStackTrace();
	        }
	    }
	    
	    /**
	     * requestLocationUpdates with a listener and no Looper uses the calling thread's Looper,
	     * which the UI thread has.
	     */
	    private void setup()
	    {
	      try
	      {
	        runOnUiThread(new Runnable()
	        {
	          public void run()
	          {
	            // Each call returns the provider's last known fix, or null when the provider is
	            // disabled or has none cached.
	            gpsLocation = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, "gps not enabled");
	            networkLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, "network not available");
	            // With both fixes, getBetterLocation picks one; with only one, that fix is used as
	            // is.
	            if (gpsLocation != null && networkLocation != null)
	            	updateUILocation(getBetterLocation(gpsLocation, networkLocation));
	            else if (gpsLocation != null)
	            	updateUILocation(gpsLocation);
	            else if (networkLocation != null)
	            	updateUILocation(networkLocation);
	            else
	            {
	            	// With no fix at all, current-location mode is switched off both in
	            	// preferences and for this session. AddedCities is rewritten from
	            	// arrayAllCityID, which already lacks the first stored entry.
	            	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity2_2.this).edit();
					editor.putBoolean("UseCurrentLocation", false);
					useCurrentLoc=false;
					if(arrayAllCityID.size()>0){
						String addedCities="";
						for(int i=0;i<arrayAllCityID.size();i++)
			         		 addedCities+=arrayAllCityID.get(i)+getString(R.string.separator);
						
						// Joining a and b gives "a"+S+"b"+S. The last S is cut off, giving
						// "a"+S+"b", the form onCreate splits.
						editor.putString("AddedCities", (addedCities.length()>0)?addedCities.substring(0, addedCities.length()-getString(R.string.separator).length()):addedCities);
			         }else{
			        	 // No saved cities remain, so the key is removed and the next onCreate
			        	 // reads an empty string.
			        	 editor.remove("AddedCities");
			         }
					editor.commit();
					
	            	LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
					CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
					text.setText(R.string.str_no_location_found);
					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					// Stops the updates registered above, since no task will run.
					mLocationManager.removeUpdates(listener);
	                listHandler.sendMessage(listHandler.obtainMessage(1));
	            }
	          }
	        });
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	        Log.e("SplashActivity - setup: ", e.getMessage());
	      }
	    }
	    
	    private Location requestUpdatesFromProvider(String provider, String errorMessage)
	    {
	      Location location = null;
	      if (mLocationManager.isProviderEnabled(provider))
	      {
	        // Requests updates at most every 10 s and 10 m.
	        mLocationManager.requestLocationUpdates(provider, TEN_SECONDS, TEN_METERS, listener);
	        // Only the cached fix is returned. The listener ignores new fixes, so a provider with
	        // no cache yields null.
	        location = mLocationManager.getLastKnownLocation(provider);
	      }
	      return location;
	    }
	    
	    Location gpsLocation = null;
	    Location networkLocation = null;
	    
	    /**
	     * Prefers a fix more than TWO_MINUTES newer, then a more accurate one. For example, a fix
	     * one minute newer from the same provider but 250 m less accurate gives accuracyDelta 250,
	     * which is over 200, so currentBestLocation is kept.
	     */
	    protected Location getBetterLocation(Location location, Location currentBestLocation)
	    {
	      // A null second fix makes location win without being examined.
	      if (currentBestLocation == null)
	      	return location;
	      long timeDelta = location.getTime() - currentBestLocation.getTime();
	      boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	      boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	      boolean isNewer = timeDelta > 0L;
	      if (isSignificantlyNewer)
	      	return location;
	      if (isSignificantlyOlder)
	      	return currentBestLocation;
	      // The cast truncates, so accuracies of 10.5 and 10.0 give 0 and count as equal.
	      int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
	      boolean isLessAccurate = accuracyDelta > 0;
	      boolean isMoreAccurate = accuracyDelta < 0;
	      boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	      boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	      if (isMoreAccurate)
	      	return location;
	      if (isNewer && !isLessAccurate)
	      	return location;
	      if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
	      	return location;
	      return currentBestLocation;
	    }
	    
	    /**
	     * Null-safe comparison: two null providers count as the same.
	     */
	    private boolean isSameProvider(String provider1, String provider2)
	    {
	      if (provider1 == null)
	        return provider2 == null;
	      return provider1.equals(provider2);
	    }
	    
	    private void updateUILocation(Location loc)
	    {
	      // Without a geocoder no task runs, so the updates are stopped here and the list is built
	      // from the saved cities alone.
	      if (mGeocoderAvailable)
	      	doReverseGeocoding(loc);
	      else {
	      	mLocationManager.removeUpdates(listener);
	      	listHandler.sendMessage(listHandler.obtainMessage(1));
	      }
	    }
// =================================================================== Getting Current Location ==================================================================================
	    
	    private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void>
	    {
	      /**
	       * lat, lng and hasFoundLocation are written in doInBackground and read in onPostExecute,
	       * which AsyncTask always runs after it.
	       */
	      Double lat;
	      Double lng;
	      boolean hasFoundLocation = false;
	      
	      ReverseGeocodingTask(){
	        
	      }
	      
	      protected Void doInBackground(Location... params)
	      {
	        // Only the first argument is used. A null location leaves hasFoundLocation false.
	        Location loc = params[0];
	        if (loc != null)
	        {
	          lat = loc.getLatitude();
	          lng = loc.getLongitude();
	          Log.e("loc.getLatitude(): ", Double.toString(loc.getLatitude()));
	          Log.e("loc.getLongitude(): ", Double.toString(loc.getLongitude()));
	          hasFoundLocation = true;
	          // Copies the coordinates into the activity fields that getCityList uses for the
	          // placeholder row.
	          currentLocationLatitude=lat;
	          currentLocationLongitude=lng;
	        }
	        return null;
	      }
	      
	      protected void onPostExecute(Void result)
	      {
	        super.onPostExecute(result);
	        if (!hasFoundLocation){
	        	 listHandler.sendMessage(listHandler.obtainMessage(1));
	        }
	        else{
	        	// Inserting "0" in front puts the current location at row 0. getCityList's
	        	// placeholder covers the case where objSqlite returns no row for that ID.
	        	arrayAllCityID.add(0, "0");
	            listHandler.sendMessage(listHandler.obtainMessage(1));
	         }
	        
	         // Runs before the queued message 1 is handled, since both run on the main thread.
	         mLocationManager.removeUpdates(listener);
	      }
	    }
	    
	    /**
	     * Does nothing with updates; it only exists so updates can be requested and later removed,
	     * by the task, or where no task runs.
	     */
	    private final LocationListener listener = new LocationListener()
	    {
	      public void onLocationChanged(Location location) {}
	      
	      public void onProviderDisabled(String provider) {}
	      
	      public void onProviderEnabled(String provider) {}
	      
	      public void onStatusChanged(String provider, int status, Bundle extras) {}
	    };
	    
	    
	    private void doReverseGeocoding(Location loc)
	    {
	       // execute runs doInBackground off the UI thread with loc as its only argument.
	       new ReverseGeocodingTask().execute(loc);
	    }
	    
	    /**
	     * Sends ACTION_APPWIDGET_UPDATE with all placed ids to each provider whose widget_true
	     * flag the create handler read as true, so those widgets redraw with the new selection. A
	     * failure is logged and the create handler carries on.
	     */
	    private void update_widget() {
			try{
				if(w_11){
					Intent i = new Intent(this, Small_1_1_Widget.class);
					i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					 // ids can be empty when no widget of that class is placed; the broadcast is
					 // still sent.
					 int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Small_1_1_Widget.class));
					 i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					 sendBroadcast(i);
				}
				if(w_41){
					Intent i = new Intent(this, Large_4_1_Widget.class);
					i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					 int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Large_4_1_Widget.class));
					 i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					 sendBroadcast(i);
				}
				if(w_42){
					Intent i = new Intent(this, Large_4_2_Widget.class);
					i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					 int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Large_4_2_Widget.class));
					 i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					 sendBroadcast(i);
				}
				if(w_421){
					Intent i = new Intent(this, Large_4_2_1_Widget.class);
					i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					 int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Large_4_2_1_Widget.class));
					 i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					 sendBroadcast(i);
				}
			}catch(Exception e){
				Log.e("update_widget: ", e.getMessage());
				e.printStackTrace();
			}
		}
	}
