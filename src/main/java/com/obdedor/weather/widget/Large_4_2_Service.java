package com.obdedor.weather.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import com.obdedor.weather.Classes.CurrentWeatherData;
import com.obdedor.weather.Classes.ForecastData;
import com.obdedor.weather.Classes.GlobalClass;
import com.obdedor.weather.MainActivity;
import com.obdedor.weather.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service behind the 4x2 weather widget: each start fetches fresh weather when a
 * network is up, or redraws from the local database when it is not.
 */
public class Large_4_2_Service extends WidgetService {

	GPSTracker gps;
	String cityid_w;

	boolean connected = false;

	// Connection detector class
	ConnectivityManager connectivityManager;

	double w_lat, w_lng;

	int selected_city_widget;
	// DB Class to perform DB related operations
	Weather_SQLiteAdapter objSqlite;
	static Context context;

	static JSONObject jsonResponse;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Large_4_2_Service.this);
			selected_city_widget = pref.getInt("select_city_widget_4_2", 0);
			if (selected_city_widget == 1) {
				startService(new Intent(Large_4_2_Service.this,Large_4_2_Service.class));

			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on every alarm tick. The connected flag is a field, cleared at each start, so if the
	 * connectivity check throws or finds another network type, the offline path is taken.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		connected = false;
		try {
			selected_city_widget=PreferenceManager.getDefaultSharedPreferences(Large_4_2_Service.this).getInt("select_city_widget_4_2",0);
			cityid_w = PreferenceManager.getDefaultSharedPreferences(Large_4_2_Service.this).getString("w_city_id", "");
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			 //check internet connectivity
			  NetworkInfo info=connectivityManager.getActiveNetworkInfo();
			  
			   // Any active network that is available and connected counts only if it is Wi-Fi or
			   // mobile; other types leave connected false.
			   if(info!=null)
			   {
			    if(info.isAvailable() && info.isConnected())
			    {    
			     if(info.getType()==ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting())
			     {
			    	 connected = true;
			     }
			     if(info.getType()==ConnectivityManager.TYPE_MOBILE && info.isConnectedOrConnecting())
			     {
			    	 connected = true;
			     }
			    }
			    else
			    {
			    	connected = false;
			     
			    }
			   } else {
			    	 connected = false;
			    }

		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v("Internet Connection Not Present", e.toString());
		}
		Log.i("Network Connection:-", String.valueOf(connected));
		if (connected) {
			try {

				// check if Selected Widget
				if (selected_city_widget == 1) {
					Log.e("Create Selected 4_2 ..........", "Yes..");
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Large_4_2_Service.this);
					String w_lat_string = sharedPref.getString("w_lat", String.valueOf(0));
					String w_lng_string = sharedPref.getString("w_lng", String.valueOf(0));
					boolean useCurrentLocation = sharedPref.getBoolean("UseCurrentLocation", false);
					boolean isSelect_current_loc = sharedPref.getBoolean("isSelect_current_loc", true);
					// Both values default to 0, so with no stored coordinates the device location
					// can still be read below.
					w_lat = Double.parseDouble(w_lat_string);
					w_lng = Double.parseDouble(w_lng_string);
					Log.e("w_lat: ", w_lat_string);
					Log.e("w_lng: ", w_lng_string);
					Log.e("w_city_id: ", sharedPref.getString("w_city_id", ""));
					// isSelect_current_loc defaults to true, so with no stored choice the device
					// location is used. In that mode UseCurrentLocation must also be true, or the
					// empty layout is shown with the edit-location link.
					if (isSelect_current_loc) {
						if (useCurrentLocation) {
							gps = new GPSTracker(Large_4_2_Service.this);// Get location
							if (gps.canGetLocation()) {
								w_lat = gps.getLatitude(); // getting latitude from GPSTracker
								w_lng = gps.getLongitude(); // getting longitude from GPSTracker
								Log.e("Lat-Lng : ", "Found");
								getData();
							} else {
								// There is no GPS fix, so the empty layout is shown without the
								// edit-location link; the stored coordinates are not used as a
								// fallback.
								notbuild(false);
							}
							// stop using GPS service
							gps.stopUsingGPS();
						} else {
							notbuild(true);
						}
					} else {
						getData();
					}
				} else {
					Log.e("Create Selected..........", "No");
					notbuild(false); // open main activity on click
				}
			} catch (Exception ex) {
				Log.e("Medium_2_2_Service : ", ex.getMessage());
				ex.printStackTrace();
			}
		} else {
			// Offline path: the last saved weather for the stored city id is redrawn instead.
			try {
				objSqlite = new Weather_SQLiteAdapter(Large_4_2_Service.this);
				FromDatabaseUpdate(cityid_w);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Initiate to download data from the Server
	 */

	private void getData() {
		// Coordinates of exactly (0, 0) count as "no location yet" and show the empty layout
		// instead of querying the server.
		Log.e(String.valueOf(w_lat), "-----------" + String.valueOf(w_lng));
		if (w_lat == 0 && w_lng == 0){
			notbuild(false); // open main activity on click
		} else {
			new FetchCurrentLocationCityIDTask().execute(w_lat, w_lng);
		}
	}

	/**
	 * Clears every data field and hides the image, time and date. showEditLocation only controls
	 * whether the edit-location link is visible.
	 */
	protected void notbuild(boolean showEditLocation) {
		RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large42);
		updateViews.setViewVisibility(R.id.w_img, View.INVISIBLE);
		updateViews.setTextViewText(R.id.current_city_name, "");
		updateViews.setTextViewText(R.id.description, "");
		updateViews.setTextViewText(R.id.temperature, "");
		updateViews.setTextViewText(R.id.feel, "");
		updateViews.setTextViewText(R.id.max_min, "");
		updateViews.setViewVisibility(R.id.time, View.INVISIBLE);
		updateViews.setViewVisibility(R.id.date, View.INVISIBLE);
		if (showEditLocation) {
			updateViews.setViewVisibility(R.id.edit_location, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
		}
		redirectToMainScreen(true, updateViews);
	}

	/**
	 * Every widget render ends here. A tap opens MainActivity, and the empty_w preference records
	 * whether the last render was blank.
	 */
	private void redirectToMainScreen(boolean empty_w, RemoteViews updateViews) {
		Intent configIntent = new Intent(Large_4_2_Service.this, MainActivity.class);
		configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT with request code 42 replaces the intent from the previous render.
		// The extra is put on configIntent before the PendingIntent is built, so that it carries it.
		configIntent.putExtra("from_widget", true);
		PendingIntent configPendingIntent = PendingIntent.getActivity(Large_4_2_Service.this, 42, configIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.w_lagrg_42, configPendingIntent);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Large_4_2_Service.this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("empty_w", empty_w);
		editor.commit();
		ComponentName thisWidget = new ComponentName(Large_4_2_Service.this, Large_4_2_Widget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(Large_4_2_Service.this);
		// Updating by ComponentName applies the same views to every placed instance of the 4x2
		// widget.
		manager.updateAppWidget(thisWidget, updateViews);
		Log.e("Update Widget : ", "Done");
	}

	/**
	 * Covert Fahrenheit to Celsius Degree
	 */
	private int convertFahrenheitToCelsius(int fahrenheit) {
		// Rounds to the nearest whole degree, e.g. 75°F -> (43 * 5 / 9) = 23.9 -> 24.
		return (int) Math.round((fahrenheit - 32) * 5.0 / 9.0);
	}

	/**
	 * Redraws from the cached row for the given city. An empty cursor, or a missing city id stored
	 * as "", leaves the widget unchanged.
	 */
	protected void FromDatabaseUpdate(String cityID) {
		Cursor cursor = null;
		try {
			Log.e("FromDatabaseUpdate : ", "FromDatabaseUpdate");
			// fetch current weather data from the database
			cursor = objSqlite.fetchCurrentWeatherDataByCityID(cityID);

			if (cursor.getCount() > 0) {

				// move to first row
				cursor.moveToFirst();

				RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large42);

				// get the temperature sign (Celsius or Fahrenheit)
				String temp_sign_string = getResources().getString(R.string.str_temperature_sign);

				// traverse the cursor
				while (!cursor.isAfterLast()) {
					// fetch the current temperature (Fahrenheit)
					String temp_currentTemp = cursor.getString(cursor.getColumnIndex("CurrentTemperature"));

					// fetch the high temperature (Fahrenheit)
					String temp_highTemp = cursor.getString(cursor.getColumnIndex("HighTemperature"));

					// fetch the low temperature (Fahrenheit)
					String temp_lowTemp = cursor.getString(cursor.getColumnIndex("LowTemperature"));

					// fetch the apparent temperature (Fahrenheit)
					String temp_feels = cursor.getString(cursor.getColumnIndex("ApparentTemperature"));

					// Stored temperatures are whole Fahrenheit numbers; a non-integer value
					// throws, and the catch below leaves the widget unchanged.
					String currentTemp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(temp_currentTemp)));

					String highTemp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(temp_highTemp)));

					String lowTemp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(temp_lowTemp)));

					String feels = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(temp_feels)));

					updateViews.setViewVisibility(R.id.time, View.VISIBLE);
					updateViews.setViewVisibility(R.id.date, View.VISIBLE);
					updateViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.w_img,View.VISIBLE);
					updateViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(cursor.getString(cursor.getColumnIndex("ImageID")), Large_4_2_Service.this));
					updateViews.setTextViewText(R.id.current_city_name,cursor.getString(cursor.getColumnIndex("CityName")));
					updateViews.setTextViewText(R.id.description,cursor.getString(cursor.getColumnIndex("Description")));
					updateViews.setTextViewText(R.id.temperature, currentTemp + temp_sign_string);
					updateViews.setTextViewText(R.id.feel,getString(R.string.str_FeelsLike) + " " + feels + temp_sign_string);
					updateViews.setTextViewText(R.id.max_min,getString(R.string.str_Max) + " " + highTemp + temp_sign_string + "   " + getString(R.string.str_Min) + " " + lowTemp + temp_sign_string);

					// If there are several rows, each one overwrites the same views, so the last
					// row is the one shown.
					cursor.moveToNext();
				}
				
				// redirect to mainActivity
				redirectToMainScreen(false, updateViews);

			}
		} catch (Exception ex) {
			Log.e("Large_4_2_Service FromDatabaseUpdate : ", ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * FetchCurrentWeather Task download the information from the Server
	 * 
	 */

	private class FetchCurrentLocationCityIDTask extends
			AsyncTask<Double, Void, Void> {

		/* These variables store the parsed values shown in the widget:
		 * City Name, Image id, Current Temperature,
		 * Apparent Temperature, Description, Wind Speed, Wind Name, Pressure
		 * Value, Humidity Value, Max Temperature and Min Temperature
		 */

		String w_img, current_city_name, description, current_temperature,
				feels_like, wind_speed, wind_name, pressure_value,
				humidity_value, cityid, max, min;

		/**
		 * Holds the coordinates that were sent, so they can be saved once the response arrives.
		 */
		double lat, lng;

		/**
		 * Here we download the data from the Web in a background thread
		 * 
		 * First we create a list so that we push a name value pair to the
		 * server and waiting for the server to respond. The response is
		 * stored in JSONObject Format
		 */

		@Override
		protected Void doInBackground(Double... params) {
			jsonResponse = null;
			try {
				Log.e("Weather Service : ", "Called");
				String device_model = Build.MODEL; // Devices Model
				String deviceId = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
				String versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
				String language = Locale.getDefault().getLanguage();

				// params must hold latitude then longitude, in that order, as passed by getData.
				lat = params[0];
				lng = params[1];

				List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(8);
				nvPairs.add(new BasicNameValuePair("latitude", Double
						.toString(params[0])));
				nvPairs.add(new BasicNameValuePair("longitude", Double
						.toString(params[1])));
				nvPairs.add(new BasicNameValuePair("lang", language));
				nvPairs.add(new BasicNameValuePair("serial", deviceId));
				nvPairs.add(new BasicNameValuePair("app_name", getResources()
						.getString(R.string.app_name_in_English) + " (Widget)"));
				nvPairs.add(new BasicNameValuePair("version", versionName));
				nvPairs.add(new BasicNameValuePair("device_id", "Android"));
				nvPairs.add(new BasicNameValuePair("device_name", device_model));

				String url = getResources().getString(R.string.link)
						+ getResources().getString(
								R.string.link_current_weather);

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));

				BasicResponseHandler responseHandler = new BasicResponseHandler();
				/*
				 * Here we retrieve the respond from the server
				 * and saved the information in the response object
				 */
				String response = httpclient.execute(httppost,responseHandler);

				/*
				 * Here we had covert the response in the String format to Json format
				 */
				jsonResponse = new JSONObject(response);
				Log.e("jsonResponse: ", "response received successfully");
			} catch (Exception ex) {
				// On failure jsonResponse stays null, as it is cleared above, so onPostExecute does
				// not re-parse the response from an earlier run.
				Log.e("FetchCurrentLocationDataTask - doInBackground ",String.valueOf(ex.getMessage()));
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.e("Weather Service Response : ", "Received");
			// Location and city id are saved only after parsing. If parsing fails before the city
			// id is read, cityid stays null and the saved location is left as it was.
			if (jsonResponse != null && jsonResponse.length() > 0) {
				parseJSON(jsonResponse);
				/*
				 * here we stored the location coordinates and city_id of the location using shared preferences
				 * in order to access later
				 */
				if (cityid != null) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Large_4_2_Service.this);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("w_lat", String.valueOf(lat));
					editor.putString("w_lng", String.valueOf(lng));
					editor.putString("w_city_id", String.valueOf(cityid));
					editor.commit();
				}

			}
		}

		/**
		 * Here we preform a json parsing method in order to transfer value from the downloaded server into respects String
		 */

		private void parseJSON(JSONObject jsonObject) {
			try {
				CurrentWeatherData data = new CurrentWeatherData();
				ArrayList<ForecastData> array_forecast_data = new ArrayList<ForecastData>();
				// A missing required key throws here, which shows the empty layout with the
				// edit-location link. The optional keys are image (defaults to "0") and photo.
				data.current_time = jsonObject.getString("current_time");
				JSONObject jsonCity = jsonObject.getJSONObject("city");
				data.city_id = jsonCity.getString("id");
				cityid = data.city_id;
				data.city_name = jsonCity.getString("name");
				current_city_name = jsonCity.getString("name");
				data.city_country = jsonCity.getString("country");

				JSONObject jsonCurrent = jsonObject
						.getJSONObject("current_weather");

				if (jsonCurrent.has("image")) {
					data.imageID = jsonCurrent.getString("image");
				} else {
					data.imageID = "0";
				}
				data.description = jsonCurrent.getString("description");
				data.current_temperature = jsonCurrent
						.getString("current_temperature");
				data.apparent_temperature = jsonCurrent
						.getString("apparent_temperature");
				data.dew_point = jsonCurrent.getString("dew_point");
				data.wind_speed = jsonCurrent.getString("wind_speed");
				data.wind_name = jsonCurrent.getString("wind_name");
				data.pressure = jsonCurrent.getString("pressure");
				data.humidity = jsonCurrent.getString("humidity");
				data.low_temperature = jsonCurrent
						.getString("low_temperature");
				data.high_temperature = jsonCurrent
						.getString("high_temperature");

				w_img = data.imageID;
				description = jsonCurrent.getString("description");
				current_temperature = String
						.valueOf(convertFahrenheitToCelsius(Integer
								.parseInt(jsonCurrent
										.getString("current_temperature"))));
				feels_like = String
						.valueOf(convertFahrenheitToCelsius(Integer
								.parseInt(jsonCurrent
										.getString("apparent_temperature"))));
				wind_name = jsonCurrent.getString("wind_name");
				wind_speed = jsonCurrent.getString("wind_speed");
				humidity_value = jsonCurrent.getString("humidity");
				pressure_value = jsonCurrent.getString("pressure");
				max = String
						.valueOf(convertFahrenheitToCelsius(Integer
								.parseInt(jsonCurrent
										.getString("high_temperature"))));
				min = String.valueOf(convertFahrenheitToCelsius(Integer
						.parseInt(jsonCurrent.getString("low_temperature"))));

				if (jsonCurrent.has("photo")) {
					JSONObject jsonPhoto = jsonCurrent.getJSONObject("photo");
					data.photo_src = jsonPhoto.getString("src");
					data.photo_author = jsonPhoto.getString("author");
					data.photo_href = jsonPhoto.getString("href");
				} else {
					data.photo_src = "";
					data.photo_author = "";
					data.photo_href = "";
				}

				JSONArray jArrayForecast = jsonObject.getJSONArray("forecast");

				for (int i = 0; i < jArrayForecast.length(); i++) {
					ForecastData forecastData = new ForecastData();
					JSONObject jsonChildNode = jArrayForecast.getJSONObject(i);
					forecastData.dayOfWeek = jsonChildNode
							.getString("day_of_week");

					forecastData.part_of_day = jsonChildNode
							.getString("part_of_day");

					forecastData.weather_image = jsonChildNode
							.getString("weather_image");
					forecastData.weather_description = jsonChildNode
							.getString("weather_description");

					forecastData.current_temperature = jsonChildNode
							.getString("current_temperature");
					forecastData.apparent_temperature = jsonChildNode
							.getString("apparent_temperature");

					forecastData.dew_point = jsonChildNode
							.getString("dew_point");

					forecastData.wind_name = jsonChildNode
							.getString("wind_name");
					forecastData.wind_speed = jsonChildNode
							.getString("wind_speed");

					forecastData.humidity = jsonChildNode
							.getString("humidity");

					forecastData.precipitation_sum = jsonChildNode
							.getString("precipitation_sum");

					// add data to array list
					array_forecast_data.add(forecastData);
				}

				// The CurrentWeatherData built here is not stored; only the fields copied into
				// this task reach the widget.
				data.array_forecast_data = array_forecast_data;
				// update the widget
				buildUpdate();
			} catch (Exception ex) {
				Log.e("MainActivity - parseJSON ", ex.getMessage());
				ex.printStackTrace();
				notbuild(true);
			}
		}
		/**
		 * Method to Update Weather information
		 */

		private void buildUpdate() {
			/**
			 * We get the current temperature sign
			 */
			String temp_sign_string = getResources().getString(R.string.str_temperature_sign);

			RemoteViews updateViews = new RemoteViews(getPackageName(),R.layout.layout_appwidget_large42);

			updateViews.setViewVisibility(R.id.w_img, View.VISIBLE);
			updateViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(w_img, Large_4_2_Service.this));
			updateViews.setTextViewText(R.id.current_city_name,current_city_name);
			updateViews.setTextViewText(R.id.description,description);
			updateViews.setTextViewText(R.id.temperature,current_temperature + temp_sign_string);
			updateViews.setTextViewText(R.id.feel,getString(R.string.str_FeelsLike) + " " + feels_like + temp_sign_string);
			updateViews.setTextViewText(R.id.max_min,getString(R.string.str_Max) + " " + max + temp_sign_string + "   "+ getString(R.string.str_Min) + " "+ min + temp_sign_string);
			updateViews.setViewVisibility(R.id.time, View.VISIBLE);
			updateViews.setViewVisibility(R.id.date, View.VISIBLE);
			updateViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
			// redirect to mainActivity
			redirectToMainScreen(false, updateViews);

		}

	}

	/**
	 * Started-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
