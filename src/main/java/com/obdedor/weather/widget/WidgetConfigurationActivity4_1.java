/*
 * Lets the user pick one saved city, optionally headed by the device's current location, for a
 * Large_4_1_Widget, and stores the choice in the default shared preferences. onCreate reads the
 * saved IDs from "AddedCities" and then takes one of two paths. It either posts message 1 to
 * listHandler at once, or first runs the location lookup (fetchCurrentLocation, setup,
 * updateUILocation, ReverseGeocodingTask), which posts the same message when it finishes without
 * an exception. Message 1 builds the list through Selectcity and getCityList, or opens
 * EditLocationsActivity when no IDs are left. A row tap or the pre-checked first row writes w_lat,
 * w_lng, w_city_id and isSelect_current_loc, and Create then refreshes the widgets and returns
 * RESULT_OK. parseJSON and insertCurentWeatherData turn a weather JSON object into SQLite rows.
 */
package com.obdedor.weather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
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
import com.obdedor.weather.Classes.CurrentWeatherData;
import com.obdedor.weather.Classes.ForecastData;
import com.obdedor.weather.Classes.Networkstatus;
import com.obdedor.weather.CustomTextView;
import com.obdedor.weather.EditLocationsActivity;
import com.obdedor.weather.MainActivity;
import com.obdedor.weather.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfigurationActivity4_1 extends Activity{
	
	Button create;
	
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, which
	 * Selectcity reads. It is sent back in the result intent when Create succeeds.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/**
	 * These four lists run in parallel: index n in each holds the ID, display text, latitude and
	 * longitude of list row n. The click handlers rely on that, because they use the row position
	 * to index all of them.
	 */
	ArrayList<String> arrayCityID = new ArrayList<String>();
	ArrayList<String> arrayCityList = new ArrayList<String>();
	ArrayList<Double> arrayCity_lat = new ArrayList<Double>();
	ArrayList<Double> arrayCity_lng = new ArrayList<Double>();
	ListView listView;
	Weather_SQLiteAdapter objSqlite;
	
	ProgressBar progress_bar;
	/**
	 * Holds the number of checked IDs right after getCityList pre-checks row 0. onItemClick
	 * replaces it with 100 as a marker that the user tapped a row.
	 */
	int checkedItemCount = 0;
	ArrayAdapter<String> arrayAdapter;
	
	JSONObject jsonResponse;
	
	/**
	 * arrayAllCityID_temp holds every ID split from "AddedCities". arrayAllCityID holds the ones
	 * that are listed: the first saved entry is dropped when the current location is in use, and
	 * "0" is put back at index 0 only after a location is found.
	 */
	ArrayList<String> arrayAllCityID,arrayAllCityID_temp;
	
	private boolean mGeocoderAvailable;
	/**
	 * select_city gates the Create button. The w_ flags are read from preferences on Create and
	 * drive update_widget. useCurrentLoc starts as the saved "UseCurrentLocation" value and is
	 * cleared by setup when no location is found.
	 */
	boolean select_city,w_11,w_22,w_41,w_42,w_421,useCurrentLoc;
	
	/**
	 * Both coordinates stay 0 unless ReverseGeocodingTask stores a location. They are the
	 * coordinates of the placeholder "0" row that getCityList adds.
	 */
	double currentLocationLatitude =0, currentLocationLongitude = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			select_city = false;
			
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setContentView(R.layout.w_activity);
			
			create = (Button) findViewById(R.id.create);
			listView = (ListView) findViewById(R.id.list);
			progress_bar = (ProgressBar) findViewById(R.id.progressBar1);
			progress_bar.setVisibility(View.VISIBLE);
			
			
			Typeface Roboto_Light = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
			create.setTypeface(Roboto_Light);
			
			SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = Settings.edit();
			// The flag is reset to 0 on each launch, and the Create handler sets it to 1 only
			// after a city has been chosen.
			editor.putInt("select_city_widget_4_1", 0);
			editor.commit();
			
			String addedCities = Settings.getString("AddedCities", "");
			useCurrentLoc = Settings.getBoolean("UseCurrentLocation", false);
			
			Log.e("addedCities: ", addedCities);
			
			objSqlite = new Weather_SQLiteAdapter(this);
			
			arrayAllCityID_temp = new ArrayList<String>();
			arrayAllCityID = new ArrayList<String>();
			
			// Splitting an empty string would give one empty ID, so an empty "AddedCities" leaves
			// both lists empty. listHandler then sends the user to EditLocationsActivity.
			if(addedCities.length()>0)
			{
				arrayAllCityID_temp.addAll(Arrays.asList(addedCities.split(getString(R.string.separator))));
			}
			
			// Starting at 1 skips the first saved ID when the current location is used. For
			// example, saved IDs [X, A, B] with useCurrentLoc give arrayAllCityID [A, B].
			for(int i = useCurrentLoc ? 1 : 0 ; i < arrayAllCityID_temp.size();i++)
			{
				arrayAllCityID.add(arrayAllCityID_temp.get(i));
			}
			
				
			// Both branches end in listHandler message 1, either directly here or after the
			// location lookup completes.
			if(useCurrentLoc)
			{
				fetchCurrentLocation();
			}
			else
			{
				listHandler.sendMessage(listHandler.obtainMessage(1));
			}
			
		} catch (Exception e) {
			Log.e("onCreate Error: ", e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The Handler is built with the no-argument constructor while the activity is created, so it
	 * uses the main looper. Message 1 therefore always builds the list on the UI thread, whichever
	 * path posted it. Other message codes are ignored.
	 */
	private Handler listHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				progress_bar.setVisibility(View.INVISIBLE);
				
				if(arrayAllCityID.size()>0)
				{
					Selectcity();
				}
				else
				{
					go_on_edit_location();
				}
				
			}
		}
	};
	
	/**
	 * The activity finishes right after starting the editor, so the user does not come back to an
	 * empty picker. No RESULT_OK is set on this path.
	 */
	private void go_on_edit_location() {
		Intent intent = new Intent(this, EditLocationsActivity.class);
		startActivity(intent);
		finish();
	}

	
	/**
	 * getCityList must run first: it fills the parallel lists and pre-checks row 0 before the
	 * Create listener can read them.
	 */
	private void Selectcity() {
		
		getCityList();
		
		create.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// checkedItemCount is 1 only when the default first row is still the single
				// checked item and the user has not tapped a row. In that case row 0 is saved as
				// the choice. onItemClick sets it to 100, so a tapped choice is never overwritten
				// here.
				if(checkedItemCount==1)
				{
					SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_1.this);
					Editor editor = Settings.edit();
					editor.putString("w_lat", String.valueOf(arrayCity_lat.get(0)));
					editor.putString("w_lng", String.valueOf(arrayCity_lng.get(0)));
					editor.putString("w_city_id", String.valueOf(arrayCityID.get(0)));
					select_city = true;
					
					if(useCurrentLoc)
					{
						editor.putBoolean("isSelect_current_loc", true); 
					}
					else
					{
						editor.putBoolean("isSelect_current_loc", false);
					}
					
					editor.commit();
				}
				
				// select_city is set either by a row tap or by the count-1 default above. Without
				// it, a toast asks the user to pick a city.
				if (select_city) {
					
					SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_1.this);
					Editor editor = Settings.edit();
					// The 1 marks that this configuration finished with a city saved.
					editor.putInt("select_city_widget_4_1", 1);
					editor.commit();
					
					// Only these flags decide which other widget providers update_widget
					// broadcasts to. The Large_4_1_Widget provider is refreshed separately below.
					w_11 = Settings.getBoolean("widget_true_1_1", false);
					w_22 = Settings.getBoolean("widget_true_2_2", false);
					w_41 = Settings.getBoolean("widget_true_4_1", false);
					w_42 = Settings.getBoolean("widget_true_4_2", false);
					w_421 = Settings.getBoolean("widget_true_4_2_1", false);
					
					update_widget();
					
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
					
					// All instances of Large_4_1_Widget are collected, and its onUpdate is called
					// directly on a new provider object instead of through a broadcast.
					int[] Widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(),Large_4_1_Widget.class));
					
					Large_4_1_Widget wd = new Large_4_1_Widget();
					
					wd.onUpdate(WidgetConfigurationActivity4_1.this, AppWidgetManager.getInstance(WidgetConfigurationActivity4_1.this), Widget_ids);
					
					
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							mAppWidgetId);
					intent.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis()));
					
					AppWidgetManager wm = AppWidgetManager.getInstance(getBaseContext());
					
					RemoteViews remoteView = new RemoteViews(getBaseContext().getPackageName(), R.layout.layout_appwidget_large41);

					ComponentName Componentname = new ComponentName(getPackageName(),Large_4_1_Widget.class.getName());
					
					wm.updateAppWidget(Componentname, remoteView);
					

					// Return widget ID
					Intent resultValue = new Intent();
					// Standard widget configuration contract: RESULT_OK with the widget ID tells
					// the host to keep the widget. Finishing without it leaves the result
					// canceled.
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							mAppWidgetId);
					setResult(RESULT_OK, resultValue);

					// Close the configure activity
					finish();
					
				} else {

					// The custom layout replaces the default toast view. The same toast pattern
					// appears in fetchCurrentLocation and setup, each with its own message.
					LayoutInflater inflater = getLayoutInflater();

					View layout = inflater.inflate(R.layout.custom_toast,
							(ViewGroup) findViewById(R.id.toast_layout));

					CustomTextView text = (CustomTextView) layout
							.findViewById(R.id.toast_text_1);

					text.setText(R.string.str_select_city);

					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				}
			}
		});
		
		// The ID is read after the listener is attached, which is harmless because the listener
		// only uses mAppWidgetId when Create is pressed.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}

	private void getCityList() {
		
		// Each rebuild starts unselected, so a stale selection cannot satisfy the Create check.
		select_city = false;
		
		try {
			
			
			for (int i = 0; i < arrayAllCityID.size(); i++) {
				// One query per saved ID. Every row it returns appends one entry to each of the
				// four parallel lists, keeping them the same length.
				Cursor cursor = objSqlite.fetchCurrentWeatherDataByCityID(arrayAllCityID.get(i));

				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					while (!cursor.isAfterLast()) {
						
						String city_id = cursor.getString(cursor.getColumnIndex("CityID"));
						String city_name = cursor.getString(cursor.getColumnIndex("CityName"));
						String city_region = cursor.getString(cursor.getColumnIndex("CityRegion"));
						String city_country = cursor.getString(cursor.getColumnIndex("CityCountry"));
						
						Double latitude = cursor.getDouble(cursor.getColumnIndex("CityLatitude"));
						Double longitude = cursor.getDouble(cursor.getColumnIndex("CityLongitude"));
						
						// For example, name "Oslo" with empty region and country "Norway" gives
						// "Oslo, Norway". With region "Viken" it gives "Oslo, Viken, Norway".
						String cityName = city_name;
						if(city_region.length()>0)
						{
							cityName = cityName + ", "+ city_region + ", ";
						}
						else
						{
							cityName = cityName + ", ";
						}
						
						cityName = cityName + city_country;
						
						arrayCityID.add(city_id);
						arrayCityList.add(cityName);

						arrayCity_lat.add(latitude);
						arrayCity_lng.add(longitude);

						cursor.moveToNext();
					}
					
				}
				else
				{
					// A lookup with no rows adds a list row only at index 0 with current location
					// on, which is where onPostExecute put "0". That row carries "0" as both ID
					// and text, with the fetched coordinates.
					if(i == 0 && useCurrentLoc)
					{
						arrayCityID.add("0");
						arrayCityList.add("0");

						arrayCity_lat.add(currentLocationLatitude);
						arrayCity_lng.add(currentLocationLongitude);
					}
				}
				cursor.close();
			}

			// The adapter gets the display text and coordinates, so its rows line up with the same
			// positions the click handlers index.
			CustomListViewAdapter adapter = new CustomListViewAdapter(this, R.layout.list_item,
					arrayCityList, arrayCity_lat, arrayCity_lng);

			listView.setAdapter(adapter);
			// The first row is pre-checked so that pressing Create without tapping a row still has
			// a city. The checked-ID count becomes checkedItemCount, which the Create handler
			// tests.
			listView.setItemChecked(0, true);
			checkedItemCount = listView.getCheckItemIds().length;

			
			listView.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
				{
					
					checkedItemCount = 100;
					
					SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_1.this);
					Editor editor = Settings.edit();
					// The tapped position indexes all three lists directly. Each tap overwrites
					// the previous choice, so only the last tap is kept.
					editor.putString("w_lat", String.valueOf(arrayCity_lat.get(position)));
					editor.putString("w_lng", String.valueOf(arrayCity_lng.get(position)));
					editor.putString("w_city_id", String.valueOf(arrayCityID.get(position)));
					select_city = true;
					
					// Row 0 stands for the current location only when useCurrentLoc is still true
					// at this point; any other row, or row 0 without it, saves false.
					if(useCurrentLoc && position == 0)
					{
						editor.putBoolean("isSelect_current_loc", true); 
					}
					else
					{
						editor.putBoolean("isSelect_current_loc", false);
					}
					
					editor.commit();
				}
			});
			
		} catch (Exception e) {
			Log.e("getCityList Error: ", e.getMessage());
			e.printStackTrace();
		}

	}
	
	private void fetchCurrentLocation()
	{
		try {
			
			Log.e("fetchCurrentLocation: ", "fetchCurrentLocation");
			
			// Without a network connection, a toast is shown and the list is built from the saved
			// cities alone.
			boolean isNetworkAvailable = Networkstatus.getInstance(this).isOnline(this);
			
			if(isNetworkAvailable)
			{
				// A Geocoder is treated as available only on API level GINGERBREAD or above and
				// when Geocoder.isPresent() reports one. updateUILocation reads this flag.
				mGeocoderAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent();
				
				// setup uses mLocationManager, so it must be assigned before that call.
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				setup();
			}
			else
			{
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
			Log.e("fetchCurrentLocation ", e.getMessage());
			e.printStackTrace();
		} 
	}
	
	private void setup() {
		try {
			
			// The runnable runs at once if the caller is already on the UI thread, and is posted
			// otherwise. Either way the location calls and toasts run on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Each call returns null when its provider is disabled or has no last known
					// fix, so the branches below cover every combination of the two results.
					gpsLocation = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER,"gps not enabled");
					networkLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER,"network not available");

					if (gpsLocation != null && networkLocation != null) {

						// GPS is passed as the new location and network as the current best one,
						// so on a tie in the rules of getBetterLocation the network fix is kept.
						updateUILocation(getBetterLocation(gpsLocation,networkLocation));
					}

					else if (gpsLocation != null) {

						updateUILocation(gpsLocation);

					} else if (networkLocation != null) {

						updateUILocation(networkLocation);
					} else {
						
						SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(WidgetConfigurationActivity4_1.this);
						
						Editor editor = Settings.edit();
						
						// With no fix from either provider, the current-location option is
						// switched off in preferences and for this session.
						editor.putBoolean("UseCurrentLocation", false);
						
						useCurrentLoc = false;
						
						if(arrayAllCityID.size()>0)
						{
							String cityList = "";
							
							for(int i = 0 ; i <arrayAllCityID.size(); i++)
							{
								// The saved list is rebuilt from arrayAllCityID, which already
								// lacks the dropped first entry. For IDs A and B the loop builds
								// A, separator, B, separator, and the trailing separator is then
								// cut off by its own length.
								cityList = cityList + arrayAllCityID.get(i) + getString(R.string.separator);
							}
							
							if(cityList.length()>0)
							{
								cityList = cityList.substring(0, cityList.length() - getString(R.string.separator).length());
							}
							
							editor.putString("AddedCities", cityList);
						}
						else
						{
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
						// Updates may have been requested by requestUpdatesFromProvider even
						// though no fix came back, so they are removed here before the list is
						// built.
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
	 * Returns null when the provider is disabled, without requesting updates. When it is enabled,
	 * the result may still be null if the provider has no last known location.
	 */
	private Location requestUpdatesFromProvider(final String provider,final String errorMessage)
	{
		Location location = null;
		if (mLocationManager.isProviderEnabled(provider)) 
		{
			// The listener ignores every callback. Updates are requested before
			// getLastKnownLocation, and they are removed in onPostExecute once a result is
			// handled, or where no task runs.
			mLocationManager.requestLocationUpdates(provider, RECORDING_ACCURACY_TIME,RECORDING_ACCURACY_METER, listener);
			location = mLocationManager.getLastKnownLocation(provider);
		}
		
		return location;
	}
	
	private LocationManager mLocationManager;
	
	/**
	 * The requested minimum interval in milliseconds and minimum distance in meters between
	 * updates.
	 */
	private static final int RECORDING_ACCURACY_TIME = 10000;        // 10 seconds
	private static final int RECORDING_ACCURACY_METER = 10;        // 10 meters 
	/**
	 * Two minutes in milliseconds (120000), the age gap beyond which getBetterLocation decides by
	 * time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	Location gpsLocation = null;
	Location networkLocation = null;
	
	
	/**
	 * timeDelta is new minus current fix time. For example, a new fix 150000 ms later returns the
	 * new one. A fix 60000 ms newer with accuracy 30 m against 50 m gives accuracyDelta -20, so it
	 * is more accurate and wins. The same fix at 300 m against 50 m gives 250, which exceeds 200,
	 * so the current one is kept.
	 */
	protected Location getBetterLocation(Location newLocation, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return newLocation;
		}

		
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			return newLocation;
		}
		// If the new location is more than two minutes older, keep the current one
		else if (isSignificantlyOlder) {
			return currentBestLocation;
		}

		// The difference is truncated to int, so for example 0.5 m becomes 0 and counts as neither
		// more nor less accurate.
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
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
	 * Two null providers count as the same, and a null against a non-null provider does not.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};
	
	private void updateUILocation(Location loc) {

		// Without a Geocoder no task runs, so the updates are stopped here and the list is built
		// from the saved cities alone.
		if (mGeocoderAvailable) {
			doReverseGeocoding(loc);
		} else {
			mLocationManager.removeUpdates(listener);
			listHandler.sendMessage(listHandler.obtainMessage(1));
		}
	}

	/**
	 * Each call starts a new task. updateUILocation only calls it when mGeocoderAvailable is true.
	 */
	private void doReverseGeocoding(Location location) {
		new ReverseGeocodingTask().execute(location);
	}
	
	
	
	
	/**
	 * No Geocoder call is made here: the task only copies the coordinates of the given fix into
	 * the activity and then triggers the list build.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
		Double lat, lng;
		boolean hasFoundLocation = false;

		public ReverseGeocodingTask() {
		}

		@Override
		protected Void doInBackground(Location... params) {

			// Only the first location argument is used. A null leaves hasFoundLocation false and
			// the coordinates at 0.
			Location loc = params[0];

			if (loc != null) {

				lat = loc.getLatitude();
				lng = loc.getLongitude();

				Log.e("loc.getLatitude(): ", Double.toString(loc.getLatitude()));
				Log.e("loc.getLongitude(): ",Double.toString(loc.getLongitude()));

				hasFoundLocation = true;
				
				// These fields are written on the background thread and read later in getCityList.
				// AsyncTask runs doInBackground before onPostExecute, which posts the message that
				// leads there.
				currentLocationLatitude = lat;
				currentLocationLongitude = lng;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!hasFoundLocation)
			{
				listHandler.sendMessage(listHandler.obtainMessage(1));
			}
			else
			{
				// Putting "0" at index 0 is what lets getCityList treat its first lookup as the
				// current-location slot.
				arrayAllCityID.add(0, "0");
				listHandler.sendMessage(listHandler.obtainMessage(1));
				
			}
			mLocationManager.removeUpdates(listener);
		}

	}

	
	
	/**
	 * Every required key is read with getString, getJSONObject or getJSONArray. A missing required
	 * key throws, the exception is logged, and then nothing is stored and no message is posted.
	 */
	private void parseJSON(JSONObject jsob) {

		try {
			
			CurrentWeatherData objCurrentWeatherData = new CurrentWeatherData();
			ArrayList<ForecastData> array_forecast_data = new ArrayList<ForecastData>();
			
			objCurrentWeatherData.current_time = jsob.getString("current_time");
			
			JSONObject jsobCity  = jsob.getJSONObject("city");
			objCurrentWeatherData.city_id = jsobCity.getString("id");
			objCurrentWeatherData.city_latitude = Double.parseDouble(jsobCity.getString("latitude"));
			objCurrentWeatherData.city_longitude = Double.parseDouble(jsobCity.getString("longitude"));
			
			objCurrentWeatherData.city_name = jsobCity.getString("name");
			objCurrentWeatherData.city_time_zone = jsobCity.getString("timezone");
			// Optional keys get defaults: an empty string for region and photo fields, "0" for
			// image IDs, and "-1" for precipitation values.
			if(jsobCity.has("region"))
			{
				objCurrentWeatherData.city_region = jsobCity.getString("region");
			}
			else
			{
				objCurrentWeatherData.city_region = "";
			}
			objCurrentWeatherData.city_country = jsobCity.getString("country");
			objCurrentWeatherData.city_localTime = jsobCity.getString("local_time");
			
			JSONObject jsobCurrentWeather = jsob.getJSONObject("current_weather");
			
			if(jsobCurrentWeather.has("image"))
			{
				objCurrentWeatherData.imageID = jsobCurrentWeather.getString("image");
			}
			else
			{
				objCurrentWeatherData.imageID = "0";
			}
			
			objCurrentWeatherData.description = jsobCurrentWeather.getString("description");
			objCurrentWeatherData.current_temperature = jsobCurrentWeather.getString("current_temperature");
			objCurrentWeatherData.apparent_temperature = jsobCurrentWeather.getString("apparent_temperature");
			objCurrentWeatherData.low_temperature = jsobCurrentWeather.getString("low_temperature");
			objCurrentWeatherData.high_temperature = jsobCurrentWeather.getString("high_temperature");
			objCurrentWeatherData.dew_point = jsobCurrentWeather.getString("dew_point");
			objCurrentWeatherData.wind_speed = jsobCurrentWeather.getString("wind_speed");
			objCurrentWeatherData.wind_name = jsobCurrentWeather.getString("wind_name");
			
			if(jsobCurrentWeather.has("wind_image"))
			{
				objCurrentWeatherData.wind_image = jsobCurrentWeather.getString("wind_image");
			}
			else
			{
				objCurrentWeatherData.wind_image = "0";
			}
			objCurrentWeatherData.pressure = jsobCurrentWeather.getString("pressure");
			objCurrentWeatherData.humidity = jsobCurrentWeather.getString("humidity");
			
			if(jsobCurrentWeather.has("photo"))
			{
				JSONObject jsobPhoto = jsobCurrentWeather.getJSONObject("photo");
				objCurrentWeatherData.photo_src = jsobPhoto.getString("src");
				objCurrentWeatherData.photo_author = jsobPhoto.getString("author");
				objCurrentWeatherData.photo_href = jsobPhoto.getString("href");
			}
			else
			{
				objCurrentWeatherData.photo_src ="";
				objCurrentWeatherData.photo_author ="";
				objCurrentWeatherData.photo_href ="";
			}
			
			Log.e("splash city_name: ", objCurrentWeatherData.city_name);
			Log.e("splash bg url: ", objCurrentWeatherData.photo_src);
			
			// Forecast entries keep the array's order, one ForecastData per element.
			JSONArray jsobForecast = jsob.getJSONArray("forecast");
			
			for(int i = 0 ; i < jsobForecast.length(); i++)
			{
				ForecastData objForecastData = new ForecastData();
				
				JSONObject jsobTemp = jsobForecast.getJSONObject(i);
				objForecastData.dayOfWeek = jsobTemp.getString("day_of_week");
				objForecastData.part_of_day = jsobTemp.getString("part_of_day");
				objForecastData.local_date_time = jsobTemp.getString("city_local_time");
				if(jsobTemp.has("weather_image"))
				{
					objForecastData.weather_image = jsobTemp.getString("weather_image");
				}
				else
				{
					objForecastData.weather_image = "0";
				}
				if(jsobTemp.has("wind_image"))
				{
					objForecastData.wind_image = jsobTemp.getString("wind_image");
				}
				else
				{
					objForecastData.wind_image = "0";
				}
				objForecastData.weather_description = jsobTemp.getString("weather_description");
				objForecastData.current_temperature = jsobTemp.getString("current_temperature");
				objForecastData.apparent_temperature = jsobTemp.getString("apparent_temperature");
				objForecastData.high_temperature = jsobTemp.getString("high_temperature");
				objForecastData.low_temperature = jsobTemp.getString("low_temperature");
				objForecastData.dew_point = jsobTemp.getString("dew_point");
				objForecastData.wind_name = jsobTemp.getString("wind_name");
				objForecastData.wind_speed = jsobTemp.getString("wind_speed");
				objForecastData.humidity = jsobTemp.getString("humidity");
				if(jsobTemp.has("precipitation_sum"))
				{
					objForecastData.precipitation_sum = jsobTemp.getString("precipitation_sum");
				}
				else
				{
					objForecastData.precipitation_sum = "-1";
				}
				if(jsobTemp.has("precipitation_probability"))
				{
					objForecastData.precipitation_probability = jsobTemp.getString("precipitation_probability");
				}
				else
				{
					objForecastData.precipitation_probability = "-1";
				}
				
				objForecastData.sunrise = jsobTemp.getString("sunrise");
				objForecastData.sunset = jsobTemp.getString("sunset");
				
				array_forecast_data.add(objForecastData);
			}
			
			objCurrentWeatherData.array_forecast_data = array_forecast_data;

			// The data is stored before message 1 is posted, so a list built afterwards can find
			// this city in the database.
			insertCurentWeatherData(objCurrentWeatherData);
			
			listHandler.sendMessage(listHandler.obtainMessage(1));

		} catch (Exception e) {
			Log.e("MainActivity - parseJSON ", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Null input is ignored. Any failure while writing is logged and not rethrown.
	 */
	private void insertCurentWeatherData(final CurrentWeatherData objCurrentWeatherData)
	{
		if (objCurrentWeatherData != null)
		{
			try 
			{
				long id = objSqlite.insertCurrentWeatherData(
						objCurrentWeatherData.city_id,
						objCurrentWeatherData.city_localTime,
						objCurrentWeatherData.city_name,
						objCurrentWeatherData.city_latitude,
						objCurrentWeatherData.city_longitude,
						objCurrentWeatherData.city_region,
						objCurrentWeatherData.city_country,
						objCurrentWeatherData.imageID,
						objCurrentWeatherData.description,
						objCurrentWeatherData.current_temperature,
						objCurrentWeatherData.apparent_temperature,
						objCurrentWeatherData.low_temperature,
						objCurrentWeatherData.high_temperature,
						objCurrentWeatherData.dew_point,
						objCurrentWeatherData.wind_speed,
						objCurrentWeatherData.wind_name,
						objCurrentWeatherData.wind_image,
						objCurrentWeatherData.pressure,
						objCurrentWeatherData.humidity,
						objCurrentWeatherData.photo_src,
						objCurrentWeatherData.photo_author,
						objCurrentWeatherData.photo_href,
						objCurrentWeatherData.current_time,
						objCurrentWeatherData.city_time_zone);

				Log.e("insert id::::::::: ", Long.toString(id));
				
				// The city's earlier forecast rows are deleted before the new ones are inserted,
				// so only the latest set is kept under that city ID.
				objSqlite.deleteForecastDataByCityID(objCurrentWeatherData.city_id);
				
				ArrayList<ForecastData> array_forecast_data = objCurrentWeatherData.array_forecast_data;
				
				for(int i = 0 ; i < array_forecast_data.size(); i++)
				{
					ForecastData objForecastData = array_forecast_data.get(i);
					objSqlite.insertCurrentWeatherForecast(objCurrentWeatherData.city_id, objForecastData.local_date_time, objForecastData.dayOfWeek, objForecastData.part_of_day, 
							objForecastData.weather_image, objForecastData.wind_image, objForecastData.weather_description, objForecastData.current_temperature, 
							objForecastData.apparent_temperature, objForecastData.low_temperature, objForecastData.high_temperature, objForecastData.dew_point,
							objForecastData.humidity, objForecastData.wind_name, objForecastData.wind_speed, objForecastData.precipitation_probability, 
							objForecastData.precipitation_sum, objForecastData.sunset, objForecastData.sunrise);
				}
				
			} catch (Exception e) {
				Log.e("insertCurentLocationData  Error: ", e.getMessage());
				e.printStackTrace();
			}
		} 
	}
	
	
	/**
	 * Each enabled flag sends an explicit ACTION_APPWIDGET_UPDATE broadcast to one provider class,
	 * carrying every instance ID of that provider. w_41 is not checked here.
	 */
	public void update_widget() {
		
		try 
		{
			
			// The flags come from preferences read in the Create handler, so this method depends
			// on that read having happened first.
			if(w_11)
			{
				Intent intent1 = new Intent(this,Small_1_1_Widget.class);
				intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			
				AppWidgetManager manager1 = AppWidgetManager.getInstance(this);
				int[] ids = manager1.getAppWidgetIds(new ComponentName(this, Small_1_1_Widget.class));
				intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(intent1);
			}
			
			if(w_22)
			{
				Intent intent2 = new Intent(this,Medium_2_2_Widget.class);
				intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			
				AppWidgetManager manager2 = AppWidgetManager.getInstance(this);
				int[] ids = manager2.getAppWidgetIds(new ComponentName(this, Medium_2_2_Widget.class));
				intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(intent2);
			}
			
			if(w_42)
			{
				Intent intent3 = new Intent(this,Large_4_2_Widget.class);
				intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			
				AppWidgetManager manager3 = AppWidgetManager.getInstance(this);
				int[] ids = manager3.getAppWidgetIds(new ComponentName(this, Large_4_2_Widget.class));
				intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(intent3);
			}
			
			if(w_421)
			{
				Intent intent4 = new Intent(this,Large_4_2_1_Widget.class);
				intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			
				AppWidgetManager manager4 = AppWidgetManager.getInstance(this);
				int[] ids = manager4.getAppWidgetIds(new ComponentName(this, Large_4_2_1_Widget.class));
				intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(intent4);
			}
	 
			
		} catch (Exception e) {
			Log.e("update_widget: ", e.getMessage());
			e.printStackTrace();
		}
		

	}
	
}
