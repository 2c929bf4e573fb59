/*
 * Refreshes the weather shown on every Large_4_2_1_Widget instance each time the service is
 * started. It needs a Wi-Fi or mobile connection and the "select_city_widget_4_2_1" preference set
 * to 1. It then takes coordinates from GPS or from preferences, and an AsyncTask posts them with
 * device details to the weather server. The JSON reply is parsed, its Fahrenheit values are
 * converted to Celsius and drawn, and the coordinates and city id are saved. Without such a
 * connection, the cached row for the stored city id is read from SQLite instead. notbuild blanks
 * the widget when no location can be used, and every path that draws ends in redirectToMainScreen,
 * which adds the tap action, records "empty_w" and pushes the full update.
 */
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
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Large_4_2_1_Service extends WidgetService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The flag is cleared at each start, then set to true for a Wi-Fi or mobile network.
	 */
	boolean connected = false;

	/**
	 * Looked up at each start to read the active network.
	 */
	ConnectivityManager connectivityManager;

	GPSTracker gps;

	/**
	 * Read from "select_city_widget_4_2_1" on each start; only the value 1 lets the service fetch
	 * from the network.
	 */
	int selected_city_widget;

	/**
	 * Taken from the stored preferences, then replaced by GPS when that is used; both exactly 0.0
	 * means no location.
	 */
	double w_lat;
	double w_lng;

	Weather_SQLiteAdapter objSqlite;

	/**
	 * The "w_city_id" saved after the last fetch whose city id was read, used to read the cache
	 * when offline.
	 */
	String cityid_w;

	/**
	 * Written in the task's background step and read in its main-thread step; being static, the
	 * same object is seen by every task instance.
	 */
	static JSONObject jsonResponse;
	static Context context;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The service is restarted only when the network path is enabled, so the widget is
			// redrawn for the new configuration.
			selected_city_widget = sharedPreferences.getInt("select_city_widget_4_2_1", 0);
			if (selected_city_widget == 1) {
				Intent in = new Intent(this, Large_4_2_1_Service.class);
				startService(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		connected = false;
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			selected_city_widget = sharedPreferences.getInt("select_city_widget_4_2_1", 0);

			// Empty when no fetch has saved a city id yet.
			cityid_w = sharedPreferences.getString("w_city_id", "");

			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Counts as connected only for Wi-Fi or mobile networks; other network types leave the
			// flag false.
			if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (activeNetInfo.isConnectedOrConnecting()) {
						connected = true;
					}
				}
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (activeNetInfo.isConnectedOrConnecting()) {
						connected = true;
					}
				}
			} else {
				connected = false;
			}
		} catch (Exception ex) {
			System.out.println("CheckConnectivity Exception: " + ex.getMessage());
			Log.v("Internet Connection Not Present", ex.toString());
		}
		Log.i("Network Connection:-", String.valueOf(connected));

		if (connected) {
			try {
				if (selected_city_widget == 1) {
					Log.e("Create Selected..........", "Yes..");

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

					// The default "0" parses to 0.0, which getData treats as no location.
					String str_w_lat = sharedPreferences.getString("w_lat", String.valueOf(0));
					String str_w_lng = sharedPreferences.getString("w_lng", String.valueOf(0));
					boolean useCurrentLocation = sharedPreferences.getBoolean("UseCurrentLocation", false);
					boolean isSelect_current_loc = sharedPreferences.getBoolean("isSelect_current_loc", true);

					// 0 when no coordinates are stored yet; GPS may then give them below.
					w_lat = Double.parseDouble(str_w_lat);
					w_lng = Double.parseDouble(str_w_lng);

					// GPS is used only when both flags are true. The current-location choice
					// without UseCurrentLocation blanks the widget and shows the edit-location
					// control. A chosen city uses the stored coordinates.
					if (isSelect_current_loc) {
						if (useCurrentLocation) {
							gps = new GPSTracker(this);
							if (gps.canGetLocation()) {
								w_lat = gps.getLatitude();
								w_lng = gps.getLongitude();
								getData();
							} else {
								// No GPS fix: the widget is blanked with the edit control hidden.
								notbuild(false);
							}
							// GPS is stopped after either outcome.
							gps.stopUsingGPS();
						} else {
							notbuild(true);
						}
					} else {
						getData();
					}
				} else {
					Log.e("Create Selected..........", "No");
					notbuild(false);
				}
			} catch (Exception ex) {
				Log.e("Medium_2_2_Service : ", ex.getMessage());
				ex.printStackTrace();
			}
		} else {
			try {
				// Offline, the widget can show only what the cache holds for the stored city id.
				objSqlite = new Weather_SQLiteAdapter(this);
				FromDatabaseUpdate(cityid_w);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void getData() {
		Log.e(String.valueOf(w_lat), "-----------" + String.valueOf(w_lng));
		// Both exactly 0.0 means no coordinates, for example default preferences with no GPS fix;
		// the widget is then blanked.
		if (w_lat == 0.0 && w_lng == 0.0) {
			notbuild(false);
		} else {
			// The task runs asynchronously, so onStartCommand returns before the reply arrives;
			// lat and lng arrive as params[0] and params[1].
			new FetchCurrentLocationCityIDTask().execute(w_lat, w_lng);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Clears the weather fields and hides the date; showEditLocation shows the edit-location
	 * control so the user can pick a place.
	 */
	protected void notbuild(boolean showEditLocation) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large42_1);
		views.setViewVisibility(R.id.w_img, View.INVISIBLE);
		views.setTextViewText(R.id.current_city_name, "");
		views.setTextViewText(R.id.description, "");
		views.setTextViewText(R.id.temperature, "");
		views.setTextViewText(R.id.feel, "");
		views.setTextViewText(R.id.max_min, "");
		views.setViewVisibility(R.id.date_time, View.INVISIBLE);
		if (showEditLocation) {
			views.setViewVisibility(R.id.edit_location, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.edit_location, View.INVISIBLE);
		}
		// isEmpty true makes "empty_w" record that no weather is shown.
		redirectToMainScreen(views, true);
	}

	private int convertFahrenheitToCelsius(int fahrenheit) {
		// Rounds to the nearest whole degree: 50 gives 18 * 5 / 9 = 10, 33 gives 0.56 which rounds
		// to 1, and 0 gives -17.78 which rounds to -18.
		return (int) Math.round((fahrenheit - 32) * 5.0 / 9.0);
	}

	private void redirectToMainScreen(RemoteViews views, boolean isEmpty) {
		final Intent mMainScreen = new Intent(this, MainActivity.class);
		mMainScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		mMainScreen.putExtra("from_widget", true);
		// Request code 421 with FLAG_CANCEL_CURRENT replaces any earlier intent made here, and
		// FLAG_IMMUTABLE lets no one else alter the intent when it is sent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 421, mMainScreen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Tapping the view with id w_lagrg_42_1 opens MainActivity with "from_widget" set to true.
		views.setOnClickPendingIntent(R.id.w_lagrg_42_1, pendingIntent);

		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = mPrefs.edit();
		// Written synchronously before the widget is updated.
		edit.putBoolean("empty_w", isEmpty);
		edit.commit();

		ComponentName cn = new ComponentName(this, Large_4_2_1_Widget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// updateAppWidget with a ComponentName replaces the whole view of every instance of the
		// provider, so each caller must set every field it wants shown.
		appWidgetManager.updateAppWidget(cn, views);
	}

	protected void FromDatabaseUpdate(String cityID) {
		Cursor cursor = null;
		try {
			Log.e("FromDatabaseUpdate : ", "FromDatabaseUpdate");

			// objSqlite must already be set, as the offline branch of onStartCommand does before
			// this call.
			cursor = objSqlite.fetchCurrentWeatherDataByCityID(cityID);

			// An empty cursor leaves the widget as it was.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large42_1);

				String str_temperature_sign = getResources().getString(R.string.str_temperature_sign);

				// Each row overwrites the same views, so with several rows the last one is shown.
				while (!cursor.isAfterLast()) {
					String current_temperature_fahrenheit = cursor.getString(cursor.getColumnIndex("CurrentTemperature"));
					String high_temperature_fahrenheit = cursor.getString(cursor.getColumnIndex("HighTemperature"));
					String low_temperature_fahrenheit = cursor.getString(cursor.getColumnIndex("LowTemperature"));
					String apparent_temperature_fahrenheit = cursor.getString(cursor.getColumnIndex("ApparentTemperature"));

					// Stored temperatures must be integer Fahrenheit strings; a value such as
					// "72.5" throws, the error is logged and nothing is drawn.
					String current_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_temperature_fahrenheit)));
					String high_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(high_temperature_fahrenheit)));
					String low_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(low_temperature_fahrenheit)));
					String apparent_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(apparent_temperature_fahrenheit)));

					views.setViewVisibility(R.id.date_time, View.VISIBLE);
					views.setViewVisibility(R.id.edit_location, View.INVISIBLE);
					views.setViewVisibility(R.id.w_img, View.VISIBLE);

					views.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(cursor.getString(cursor.getColumnIndex("ImageID")), this));
					views.setTextViewText(R.id.current_city_name, cursor.getString(cursor.getColumnIndex("CityName")));
					views.setTextViewText(R.id.description, cursor.getString(cursor.getColumnIndex("Description")));
					views.setTextViewText(R.id.temperature, current_temperature + str_temperature_sign);
					views.setTextViewText(R.id.feel, getString(R.string.str_FeelsLike) + " " + apparent_temperature + str_temperature_sign);
					views.setTextViewText(R.id.max_min, getString(R.string.str_Max) + " " + high_temperature + str_temperature_sign + "   " + getString(R.string.str_Min) + " " + low_temperature + str_temperature_sign);
					cursor.moveToNext();
				}
				redirectToMainScreen(views, false);
			}
		} catch (Exception ex) {
			Log.e("Large_4_2_Service FromDatabaseUpdate : ", ex.getMessage());
			ex.printStackTrace();
		} finally {
			// The cursor is closed on every path, including failures.
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * The fields are filled by parseJSON and read by buildUpdate, both on the main thread after
	 * the request.
	 */
	private class FetchCurrentLocationCityIDTask extends AsyncTask<Double, Void, Void> {

		String cityid;
		double lat;
		double lng;
		String description;
		String current_temperature;
		String wind_speed;
		String wind_name;

		String current_city_name;
		String w_img;
		String feels_like;
		String max;
		String min;
		String humidity_value;
		String pressure_value;

		/**
		 * Runs off the main thread: posts the coordinates with language, device and app details as
		 * a form, and keeps the parsed reply.
		 */
		protected Void doInBackground(Double... params) {
			jsonResponse = null;
			try {
				String mModel = Build.MODEL;
				String mSerial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				String currentLanguage = Locale.getDefault().getLanguage();

				lat = params[0];
				lng = params[1];
				// The capacity of 8 matches the eight pairs added below.
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(8);
				nameValuePair.add(new BasicNameValuePair("latitude", Double.toString(params[0])));
				nameValuePair.add(new BasicNameValuePair("longitude", Double.toString(params[1])));
				nameValuePair.add(new BasicNameValuePair("lang", currentLanguage));
				nameValuePair.add(new BasicNameValuePair("serial", mSerial));
				nameValuePair.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English) + " (Widget)"));
				nameValuePair.add(new BasicNameValuePair("version", version));
				nameValuePair.add(new BasicNameValuePair("device_id", "Android"));
				nameValuePair.add(new BasicNameValuePair("device_name", mModel));

				// The endpoint is two string resources joined.
				String requestURL = getResources().getString(R.string.link) + getResources().getString(R.string.link_current_weather);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(requestURL);
				request.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
				// BasicResponseHandler throws for any status of 300 or above, so such replies
				// leave jsonResponse null.
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// jsonResponse is static and set only on success; it is cleared above, so after a
				// failed request onPostExecute draws and saves nothing.
				jsonResponse = new JSONObject(httpClient.execute(request, responseHandler));

				Log.e("jsonResponse: ","response received successfully");
			} catch (Exception ex) {
				Log.e("FetchCurrentLocationDataTask - doInBackground ", String.valueOf(ex.getMessage()));
			}
			return null;
		}

		/**
		 * Runs on the main thread; an empty JSON object is treated like no reply.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The location and city id are saved only after a reply whose city id was read, so the
			// offline path looks up the city from this last reply.
			if (jsonResponse != null && jsonResponse.length() > 0) {
				parseJSON(jsonResponse);

				// cityid is read early in parseJSON, so it is set even when a later key fails; the
				// coordinates are then saved although the widget was blanked.
				if (cityid != null) {
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Large_4_2_1_Service.this);
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putString("w_lat", String.valueOf(lat));
					edit.putString("w_lng", String.valueOf(lng));
					edit.putString("w_city_id", String.valueOf(cityid));

					edit.commit();
				}
			}
		}

		/**
		 * Any missing key or non-integer temperature throws, and the catch blanks the widget with
		 * the edit-location control shown.
		 */
		private void parseJSON(JSONObject response) {
			try {

				CurrentWeatherData mCurrentWeatherData = new CurrentWeatherData();

				ArrayList<ForecastData> array_forecast_data = new ArrayList<ForecastData>();

				mCurrentWeatherData.current_time = response.getString("current_time");
				JSONObject city = response.getJSONObject("city");
				mCurrentWeatherData.city_id = city.getString("id");
				cityid = mCurrentWeatherData.city_id;

				mCurrentWeatherData.city_name = city.getString("name");
				current_city_name = city.getString("name");

				mCurrentWeatherData.city_country = city.getString("country");

				JSONObject currentWeather = response.getJSONObject("current_weather");

				// A reply without "image" uses "0" as the image id.
				if (currentWeather.has("image")) {
					mCurrentWeatherData.imageID = currentWeather.getString("image");
				} else {
					mCurrentWeatherData.imageID = "0";
				}

				mCurrentWeatherData.description = currentWeather.getString("description");
				mCurrentWeatherData.current_temperature = currentWeather.getString("current_temperature");
				mCurrentWeatherData.apparent_temperature = currentWeather.getString("apparent_temperature");
				mCurrentWeatherData.dew_point = currentWeather.getString("dew_point");
				mCurrentWeatherData.wind_speed = currentWeather.getString("wind_speed");
				mCurrentWeatherData.wind_name = currentWeather.getString("wind_name");
				mCurrentWeatherData.pressure = currentWeather.getString("pressure");
				mCurrentWeatherData.humidity = currentWeather.getString("humidity");
				mCurrentWeatherData.low_temperature = currentWeather.getString("low_temperature");
				mCurrentWeatherData.high_temperature = currentWeather.getString("high_temperature");

				w_img = mCurrentWeatherData.imageID;
				description = currentWeather.getString("description");
				// Temperatures must be whole numbers; Integer.parseInt rejects "72.5", which sends
				// control to the catch.
				current_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeather.getString("current_temperature"))));
				feels_like = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeather.getString("apparent_temperature"))));
				wind_name = currentWeather.getString("wind_name");
				wind_speed = currentWeather.getString("wind_speed");
				humidity_value = currentWeather.getString("humidity");
				pressure_value = currentWeather.getString("pressure");
				max = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeather.getString("high_temperature"))));
				min = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeather.getString("low_temperature"))));

				if (currentWeather.has("photo")) {
					JSONObject photo = currentWeather.getJSONObject("photo");
					mCurrentWeatherData.photo_src = photo.getString("src");
					mCurrentWeatherData.photo_author = photo.getString("author");
					mCurrentWeatherData.photo_href = photo.getString("href");
				} else {
					mCurrentWeatherData.photo_src = "";
					mCurrentWeatherData.photo_author = "";
					mCurrentWeatherData.photo_href = "";
				}
				JSONArray forecast = response.getJSONArray("forecast");

				// Every forecast entry must have all eleven keys, or the whole reply is rejected.
				for (int i = 0; i < forecast.length(); i++) {
					ForecastData objForecastData = new ForecastData();

					JSONObject c_forecast = forecast.getJSONObject(i);

					objForecastData.dayOfWeek = c_forecast.getString("day_of_week");
					objForecastData.part_of_day = c_forecast.getString("part_of_day");
					objForecastData.weather_image = c_forecast.getString("weather_image");
					objForecastData.weather_description = c_forecast.getString("weather_description");
					objForecastData.current_temperature = c_forecast.getString("current_temperature");
					objForecastData.apparent_temperature = c_forecast.getString("apparent_temperature");
					objForecastData.dew_point = c_forecast.getString("dew_point");
					objForecastData.wind_name = c_forecast.getString("wind_name");
					objForecastData.wind_speed = c_forecast.getString("wind_speed");
					objForecastData.humidity = c_forecast.getString("humidity");
					objForecastData.precipitation_sum = c_forecast.getString("precipitation_sum");

					// add forecast data to the forecast list
					array_forecast_data.add(objForecastData);
				}
				mCurrentWeatherData.array_forecast_data = array_forecast_data;

				// Drawn only after every key has parsed, so a partly read reply is never shown.
				buildUpdate();
			} catch (Exception ex) {
				Log.e("MainActivity - parseJSON ", ex.getMessage());
				ex.printStackTrace();
				notbuild(true);
			}
		}

		private void buildUpdate() {
			// Builds a full update from the task fields, with the date shown and the edit-location
			// control hidden.
			String str_temperature_sign = getResources().getString(R.string.str_temperature_sign);

			RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large42_1);

			views.setViewVisibility(R.id.w_img, View.VISIBLE);

			views.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(w_img, Large_4_2_1_Service.this));
			views.setTextViewText(R.id.current_city_name, current_city_name);
			views.setTextViewText(R.id.description, description);
			views.setTextViewText(R.id.temperature, current_temperature + str_temperature_sign);
			views.setTextViewText(R.id.feel, getString(R.string.str_FeelsLike) + " " + feels_like + str_temperature_sign);
			views.setTextViewText(R.id.max_min, getString(R.string.str_Max) + " " + max + str_temperature_sign + "   " + getString(R.string.str_Min) + " " + min + str_temperature_sign);
			views.setViewVisibility(R.id.date_time, View.VISIBLE);
			views.setViewVisibility(R.id.edit_location, View.INVISIBLE);
			redirectToMainScreen(views, false);
		}
	}

}
