/*
 * Lets the user choose which saved city, or the device's current position, the Large_4_2_Widget
 * shows, then saves that choice to default shared preferences and refreshes the widgets. onCreate
 * reads the saved city IDs and, when current location is on, first asks the GPS and network
 * providers for their last known fix; either way the flow ends by posting message 1 to
 * listHandler. The handler builds the selectable list through Selectcity and getCityList, or opens
 * the location editor when no city is left. Four parallel lists hold each row's ID, label,
 * latitude and longitude, and the create button writes the chosen row and returns RESULT_OK to the
 * widget host.
 */
package com.obdedor.weather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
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

public class WidgetConfigurationActivity4_2 extends Activity{
	/**
	 * Stays INVALID_APPWIDGET_ID until Selectcity reads the launching intent's extras; the create
	 * button returns it in the result so the host knows which widget was configured.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	Button create;
	ListView listView;
	ProgressBar progress_bar;
	Weather_SQLiteAdapter objSqlite;
	JSONObject jsonResponse;
	ArrayAdapter<String> arrayAdapter;
	/**
	 * arrayAllCityID_temp holds every ID split from the AddedCities preference; arrayAllCityID
	 * holds the IDs the list shows, with the first saved entry dropped when current location is on
	 * and an ID "0" put in front once a fix is found.
	 */
	ArrayList<String> arrayAllCityID_temp, arrayAllCityID;
	/**
	 * These four lists are parallel: index i in each describes the same list row, so they must be
	 * appended together and in the same order.
	 */
	ArrayList<String> arrayCityID = new ArrayList<String>();
	ArrayList<String> arrayCityList = new ArrayList<String>();
	ArrayList<Double> arrayCity_lat = new ArrayList<Double>();
	ArrayList<Double> arrayCity_lng = new ArrayList<Double>();

	/**
	 * Set from the list's checked IDs once it is filled; the create button treats the value 1 as
	 * accepting the default first row. A row tap sets it to 100 so that default no longer
	 * overwrites the tapped choice.
	 */
	int checkedItemCount = 0;
	/**
	 * Filled by ReverseGeocodingTask and used as the coordinates of the current-location row; zero
	 * until a fix arrives.
	 */
	double currentLocationLatitude = 0, currentLocationLongitude = 0;
	/**
	 * Read from preferences just before update_widget, which broadcasts an update to each widget
	 * provider whose flag is true.
	 */
	boolean w_11,w_22,w_41,w_42,w_421;
	boolean useCurrentLoc;
	
	/**
	 * Every path out of onCreate ends by posting what 1 here, directly or after the location
	 * lookup, so the list is built on the main thread only once the ID list is final. With no IDs
	 * left the user is sent to edit locations and this screen closes.
	 */
	private Handler listHandler = new Handler() {		
		public void handleMessage(Message msg) {            
			if(msg.what==1){
				progress_bar.setVisibility(ProgressBar.INVISIBLE);
				if (arrayAllCityID.size() > 0) {
						Selectcity();				
				} else {
						go_on_edit_location();
				}
			}					      
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {                    
        super.onCreate(savedInstanceState);
        try{
        // Cleared on each creation so the create button refuses to finish until a row is chosen or
        // the default is accepted.
        select_city = false;
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.w_activity);
        create = (Button) findViewById(R.id.create);
        listView = (ListView) findViewById(R.id.list);
        progress_bar = (ProgressBar) findViewById(R.id.progressBar1);
        progress_bar.setVisibility(ProgressBar.VISIBLE);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        create.setTypeface(tf);
               
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences.edit();
        // Marks this widget as not yet configured; the click handler sets the value to 1 only
        // after a city is saved.
        editor.putInt("select_city_widget_4_2", 0);
        editor.commit();
       
        String addedCities = app_preferences.getString("AddedCities", "");
        useCurrentLoc = app_preferences.getBoolean("UseCurrentLocation", false);
        Log.e("addedCities: ",addedCities);
        
        objSqlite = new Weather_SQLiteAdapter(this);
        arrayAllCityID_temp = new ArrayList<String>();
        arrayAllCityID = new ArrayList<String>();
    
        // Splitting an empty string would give one empty entry, so the split is skipped and the
        // list stays empty.
        if (addedCities.length() > 0) {
        	arrayAllCityID_temp.addAll(Arrays.asList(addedCities.split(getString(R.string.separator))));
        }
        
        // With current location on, the first saved entry is skipped: saved IDs [A, B, C] become
        // [B, C], and a location row is added separately if a fix is found.
        int i = useCurrentLoc ? 1 : 0;
        for (; i < arrayAllCityID_temp.size(); i++) {
        	arrayAllCityID.add(arrayAllCityID_temp.get(i));
        }
        
        // The location path posts the handler message itself, from setup or after
        // ReverseGeocodingTask finishes, so the list waits for the fix.
        if (useCurrentLoc) {
          fetchCurrentLocation();
        } else {
          listHandler.sendMessage(listHandler.obtainMessage(1));
        }
        }catch(Exception e){
        	Log.e("onCreate Error: ",e.getMessage());
        	e.printStackTrace();
        }
    }

	/**
	 * Reached when no city ID remains: opens the location editor and closes this screen without
	 * calling setResult.
	 */
	private void go_on_edit_location() {
		Intent intent = new Intent(this, EditLocationsActivity.class);
        startActivity(intent);
        finish();
	}
	
	boolean select_city;
	/**
	 * Must run after arrayAllCityID is final, because getCityList reads it once to fill the rows.
	 * The widget ID is read afterwards, which is enough since only the button click uses it.
	 */
	private void Selectcity() {
		getCityList();		
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("Create Button : ","Clicked");
				// A count of 1 means no row was tapped, so row 0's coordinates and ID are saved; a
				// tap has already saved its own row. isSelect_current_loc copies useCurrentLoc
				// here.
				if (checkedItemCount == 1) {
					
					SharedPreferences app_preferences = PreferenceManager
							.getDefaultSharedPreferences(
									WidgetConfigurationActivity4_2.this);
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putString("w_lat",
							String.valueOf(arrayCity_lat.get(0)));
					editor.putString("w_lng",
							String.valueOf(arrayCity_lng.get(0)));
					editor.putString("w_city_id",
							String.valueOf(arrayCityID.get(0)));
					select_city = true;
					if (useCurrentLoc) {
						editor.putBoolean("isSelect_current_loc", true);
					}else{
						editor.putBoolean("isSelect_current_loc", false);
					}
					editor.commit();
				}

				// True once either save path ran; otherwise a custom toast asks the user to pick a
				// city and the screen stays open.
				if (select_city) {
					
					SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_2.this);
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putInt("select_city_widget_4_2", 1);
                    editor.commit();
                    
                    // update_widget refreshes each provider whose flag read here is true.
                    w_11 = app_preferences.getBoolean("widget_true_1_1", false);
					w_22 = app_preferences.getBoolean("widget_true_2_2", false);
					w_41 = app_preferences.getBoolean("widget_true_4_1", false);
					w_42 = app_preferences.getBoolean("widget_true_4_2", false);
					w_421 = app_preferences.getBoolean("widget_true_4_2_1", false);
						
					update_widget();
					
					final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
					final ComponentName componentName = new ComponentName(
							getApplication(), Large_4_2_Widget.class);
					// Calls the provider's onUpdate directly with every bound Large_4_2_Widget ID
					// so they redraw from the values just saved.
					final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
					final Large_4_2_Widget appWidget = new Large_4_2_Widget();
					appWidget.onUpdate(WidgetConfigurationActivity4_2.this, AppWidgetManager.getInstance(WidgetConfigurationActivity4_2.this), appWidgetIds);
					
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					intent.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis()));
					AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(getBaseContext());
					// Pushes the large layout to the widget ID taken from the launching intent.
					RemoteViews views = new RemoteViews(getBaseContext().getPackageName(), R.layout.layout_appwidget_large42);
					appWidgetManager1.updateAppWidget(mAppWidgetId, views);
					
					// The host expects RESULT_OK carrying the same widget ID; finishing without it
					// leaves the default cancelled result.
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					setResult(Activity.RESULT_OK, resultValue);
					finish();
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
					CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
					text.setText(R.string.str_select_city);

					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				}
			}
		});
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}
	
	/**
	 * Looks up each ID in the local weather table and appends one row per matching record. An ID
	 * with no record adds nothing, unless it sits at index 0 with current location on, which
	 * yields the placeholder row labelled "0" with the current coordinates.
	 */
	private void getCityList(){
		try{
		for (int i = 0; i < arrayAllCityID.size(); i++) {
			Cursor cursor = objSqlite.fetchCurrentWeatherDataByCityID(arrayAllCityID.get(i));
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {

				while (!cursor.isAfterLast()) {
					String CityID = cursor.getString(cursor.getColumnIndex("CityID"));
					String CityName = cursor.getString(cursor.getColumnIndex("CityName"));
					String CityRegion = cursor.getString(cursor.getColumnIndex("CityRegion"));
					String CityCountry = cursor.getString(cursor.getColumnIndex("CityCountry"));
					Double CityLatitude = cursor.getDouble(cursor.getColumnIndex("CityLatitude"));					
					Double CityLongitude = cursor.getDouble(cursor.getColumnIndex("CityLongitude"));

					// Region is optional: name X, region Y, country Z gives "X, Y, Z", while an
					// empty region gives "X, Z".
					String cityInfo = "";

					if (CityRegion.length() > 0) {
						cityInfo = CityName + ", " + CityRegion + ", " + CityCountry;
					} else {
						cityInfo = CityName + ", " + CityCountry;
					}

					arrayCityID.add(CityID);
					arrayCityList.add(cityInfo);
					arrayCity_lat.add(CityLatitude);
					arrayCity_lng.add(CityLongitude);

					cursor.moveToNext();
				}
			} else if (i == 0 && useCurrentLoc) {
				// placeholder entry for the current location
				arrayCityID.add("0");
				arrayCityList.add("0");
				arrayCity_lat.add(currentLocationLatitude);
				arrayCity_lng.add(currentLocationLongitude);
			}
			cursor.close();
		}
		
		CustomListViewAdapter adapter = new CustomListViewAdapter(this,R.layout.list_item, arrayCityList, arrayCity_lat, arrayCity_lng);
		listView.setAdapter(adapter);
		// Row 0 is checked by default so pressing create without a tap selects it.
		listView.setItemChecked(0, true);   
		// Whether this count is 1 decides if the create button falls back to row 0.
		checkedItemCount = listView.getCheckItemIds().length;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            	// Any value other than 1 stops the create button from replacing this choice with
            	// row 0.
            	checkedItemCount = 100;
            	SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_2.this);
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("w_lat", String.valueOf(arrayCity_lat.get(i)));
                editor.putString("w_lng", String.valueOf(arrayCity_lng.get(i)));
                editor.putString("w_city_id",String.valueOf(arrayCityID.get(i)));
                select_city = true;
                // Only row 0 can be the current-location placeholder, and only while the feature
                // is on.
                if (useCurrentLoc && i == 0) {
                    editor.putBoolean("isSelect_current_loc", true);
                } else {
                    editor.putBoolean("isSelect_current_loc", false);
                }
                editor.commit();
            }
        });
		}catch(Exception e)
		{
			Log.e("getCityList Error: ",e.getMessage());
			e.printStackTrace();
		}
	}
	
	private boolean mGeocoderAvailable;
	private LocationManager mLocationManager;
	/**
	 * 120000 ms, compared in getBetterLocation against the difference of two fixes' times, which
	 * are in milliseconds.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Minimum interval in milliseconds and minimum distance in metres passed to
	 * requestLocationUpdates.
	 */
	private static final int TEN_SECONDS = 10000;
	private static final int TEN_METERS = 10;
	
	private void fetchCurrentLocation(){
		try {
			Log.e("fetchCurrentLocation: ","fetchCurrentLocation");
			// Offline, the lookup is skipped and the list is built from saved cities only; the
			// toast tells the user why.
			boolean net = Networkstatus.getInstance(this).isOnline(this);
			if (net) {
				// Geocoder.isPresent exists only from API level 9, so the version is checked
				// first; without a geocoder, updateUILocation builds the list from the saved cities
				// alone.
				mGeocoderAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent();
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				setup();
			} else {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
				CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
				text.setText(R.string.str_no_internet);

				Toast toast = new Toast(getBaseContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
				listHandler.sendMessage(listHandler.obtainMessage(1));
			}
		} catch (Exception e) {
			Log.e("fetchCurrentLocation ",e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread and uses only each provider's last known fix, since the registered
	 * listener ignores later updates. If neither provider yields a fix, current location is
	 * switched off in preferences and the list is built without it.
	 */
	private void setup() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					gpsLocation = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, "gps not enabled");
					networkLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, "network not available");
					// With both fixes the better one is chosen, passing GPS as the new candidate
					// and network as the current best.
					if (gpsLocation != null && networkLocation != null) {
						updateUILocation(getBetterLocation(gpsLocation, networkLocation));
					} else if (gpsLocation != null) {
						updateUILocation(gpsLocation);
					} else if (networkLocation != null) {
						updateUILocation(networkLocation);
					} else {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_2.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("UseCurrentLocation", false);
						useCurrentLoc = false;
						// Rewrites AddedCities from the remaining IDs, which no longer include the
						// skipped first entry. With separator S and IDs [B, C] the loop builds
						// "BSCS" and the trailing S is cut, giving "BSC"; with no IDs the key is
						// removed.
						if (arrayAllCityID.size() > 0) {
							String added_cities = "";
							for (int i = 0; i < arrayAllCityID.size(); i++) {
								added_cities += arrayAllCityID.get(i)+ getString(R.string.separator);
							}
							editor.putString("AddedCities",added_cities.length() > 0 ? added_cities.substring(0,
									added_cities.length()
											- getString(R.string.separator)
													.length()) : added_cities);
						} else {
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
						// A provider can be enabled yet have no last fix, so updates may be
						// registered even here and are removed before the list is built.
						mLocationManager.removeUpdates(listener);
						listHandler.sendMessage(listHandler.obtainMessage(1));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SplashActivity - setup: ", e.getMessage());
		}
	}

	/**
	 * Last known fixes from each provider, null when the provider is disabled or has none; set and
	 * read in setup.
	 */
	Location gpsLocation = null;
	Location networkLocation = null;

	/**
	 * Registers the shared listener only when the provider is enabled and returns its last known
	 * fix; the result is null for a disabled provider or one without a fix.
	 */
	private Location requestUpdatesFromProvider(final String provider,
			final String errorMessage) {
		Location location = null;
		if (mLocationManager.isProviderEnabled(provider)) {
			mLocationManager.requestLocationUpdates(provider, TEN_SECONDS,
					TEN_METERS, listener);
			location = mLocationManager.getLastKnownLocation(provider);
		}
		return location;
	}

	/**
	 * The background step only copies the fix's coordinates into the activity fields;
	 * onPostExecute, back on the main thread, adds the location row, posts the list message and
	 * stops updates.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
		Double lat, lng;
		boolean hasFoundLocation = false;

		public ReverseGeocodingTask() {
			super();
		}

		@Override
		protected Void doInBackground(Location... params) {
			Location loc = params[0];
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();
				Log.e("loc.getLatitude(): ",Double.toString(loc.getLatitude()));
				Log.e("loc.getLongitude(): ",Double.toString(loc.getLongitude()));
				hasFoundLocation = true;	
				currentLocationLatitude = lat;
				currentLocationLongitude = lng;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!hasFoundLocation) {
				listHandler.sendMessage(listHandler.obtainMessage(1));
			} else {
				// Puts ID "0" at index 0; when the table has no record for it, getCityList makes
				// the placeholder row there from the coordinates just stored.
				arrayAllCityID.add(0, "0");
				listHandler.sendMessage(listHandler.obtainMessage(1));
			}
			mLocationManager.removeUpdates(listener);
		}
	}

	private void doReverseGeocoding(Location location) {	
		new ReverseGeocodingTask().execute(location);
	}

	/**
	 * Both branches post the list message once and stop the location updates, the first one
	 * through the task's onPostExecute.
	 */
	private void updateUILocation(Location location) {
		if (mGeocoderAvailable)	doReverseGeocoding(location);
		else {
			// Without a geocoder no task runs to stop the updates, so they are stopped here.
			mLocationManager.removeUpdates(listener);
			listHandler.sendMessage(listHandler.obtainMessage(1));
		}
	}

	/**
	 * Picks the better of two fixes: one more than two minutes newer wins and one more than two
	 * minutes older loses; otherwise accuracy decides, where a smaller getAccuracy value is
	 * better. For example, GPS at 30 and network at 25 with GPS a minute newer gives a delta of 5,
	 * so GPS is less accurate, and since the providers differ network is kept.
	 */
	protected Location getBetterLocation(Location newLocation, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return newLocation;
		}

		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return newLocation;
		} else if (isSignificantlyOlder) {
			return currentBestLocation;
		}

		// The int cast truncates, so a difference under one metre, such as 0.5, counts as neither
		// more nor less accurate, and a newer fix then wins.
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A newer fix from the same provider is still taken unless it is worse by more than 200
		// metres.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
				currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return newLocation;
		} else if (isNewer && !isLessAccurate) {
			return newLocation;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return newLocation;
		}
		return currentBestLocation;
	}

	/**
	 * Null-safe comparison: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Callbacks are empty: the listener serves only as the handle that requestLocationUpdates and
	 * removeUpdates take, and fresh fixes are not used.
	 */
	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each widget provider whose flag is
	 * set, carrying all of that provider's bound IDs; Large_4_2_Widget is not among them because
	 * the click handler calls its onUpdate itself. The flags must be read from preferences first,
	 * otherwise they are still false and nothing is sent.
	 */
	public void update_widget() {
		try {
            if (w_11) {
                Intent intent = new Intent(this, Small_1_1_Widget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int ids[] = AppWidgetManager.getInstance(this).
                    getAppWidgetIds(new ComponentName(this, Small_1_1_Widget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }    
            if (w_22) {
                Intent intent = new Intent(this, Medium_2_2_Widget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int ids[] = AppWidgetManager.getInstance(this).
                    getAppWidgetIds(new ComponentName(this, Medium_2_2_Widget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }
    		if (w_41) {
                Intent intent = new Intent(this, Large_4_1_Widget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int ids[] = AppWidgetManager.getInstance(this).
                    getAppWidgetIds(new ComponentName(this, Large_4_1_Widget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }
    		if (w_421) {
                Intent intent = new Intent(this, Large_4_2_1_Widget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int ids[] = AppWidgetManager.getInstance(this).
                    getAppWidgetIds(new ComponentName(this, Large_4_2_1_Widget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }
		} catch (Exception e) {
			Log.e("update_widget: ", e.getMessage());
			e.printStackTrace();
		}
	}
}
