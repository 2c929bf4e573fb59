/*
 * Builds the main screen in one pass during onCreate. It reads the saved format preferences into
 * GlobalClass, builds the navigation list, and loads each saved city and its forecast rows from
 * SQLite into GlobalClass's two parallel lists. It then either inflates one card per city or, with
 * no city loaded, starts Edit Locations. The temperature, speed and pressure helpers convert the
 * stored imperial values into the units held in GlobalClass, so loadSettings has to run before
 * showCities.
 */
package com.obdedor.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdedor.weather.Adapter.NsMenuAdapter;
import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import com.obdedor.weather.Classes.CurrentWeatherData;
import com.obdedor.weather.Classes.ForecastData;
import com.obdedor.weather.Classes.GlobalClass;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The main screen: loads the saved cities from the database in the AddedCities order and shows
 * each city's weather in the chosen units; the navigation menu leads to the other screens.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, but only by the instance it still points to.
	 */
	public static MainActivity activityRefrence;
	/**
	 * Set by loadCities to the first loaded city and its id when UseCurrentLocation is on;
	 * otherwise left unchanged, so a value from an earlier load can remain.
	 */
	public static CurrentWeatherData currentLocationData;
	public static String currentLocationCityID;

	/**
	 * The navigation list from setUpMenu; the home button and every item click change its
	 * visibility.
	 */
	ListView menuList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activityRefrence = this;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		TextView txt_actionTitle = (TextView) actionBar.getCustomView().findViewById(R.id.action_title);
		txt_actionTitle.setText(getString(R.string.app_name));
		txt_actionTitle.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));

		// Settings are loaded first because setUpMenu reads Full_Mode here and showCities reads
		// the formats from GlobalClass.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadSettings(prefs);
		setUpMenu(prefs.getBoolean("Full_Mode", false));
		// A database failure is only logged; the lists may then hold the cities read before the
		// failure, and the check below works with whatever was loaded.
		try {
			loadCities(prefs);
		} catch (Exception e) {
			Log.e("MainActivity loadCities: ", String.valueOf(e.getMessage()));
		}

		// With no city loaded, Edit Locations is started on top and no card is built; this
		// activity is not finished and stays underneath.
		if (GlobalClass.arrayAddedCitiesID.isEmpty()) {
			startActivity(new Intent(this, EditLocationsActivity.class));
		} else {
			showCities();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer MainActivity may already have stored itself before this one is destroyed; only a
		// reference that still points here is cleared.
		if (activityRefrence == this) {
			activityRefrence = null;
		}
	}

	/** The formats SettingsActivity saves, with its defaults. */
	private void loadSettings(SharedPreferences prefs) {
		// Defaults are Celsius, km, km/h and millibars, with photo backgrounds Off and the
		// WiFi-only photo option off.
		GlobalClass.selectedTempUnit = prefs.getString("format_Temperature", "C");
		GlobalClass.selectedFormat_Time = prefs.getString("format_Time", "");
		GlobalClass.selectedFormat_Date = prefs.getString("format_Date", "");
		GlobalClass.selectedFormat_Distance = prefs.getString("format_Distance", "km");
		GlobalClass.selectedFormat_Speed = prefs.getString("format_Speed", "km/h");
		GlobalClass.selectedFormat_Pressure = prefs.getString("format_Pressure", "mb");
		GlobalClass.isPhotosBackground = prefs.getString("format_IsPhotoBg", "Off");
		GlobalClass.isRetrievePhotosOnWiFi = prefs.getBoolean("format_IsRetrievePhotos", false);
	}

	/**
	 * Fills GlobalClass.arrayWeatherData and arrayAddedCitiesID in step, in the AddedCities order;
	 * an id with no saved row is left out of both.
	 */
	private void loadCities(SharedPreferences prefs) throws Exception {
		// Both lists are cleared first so that a repeated onCreate does not append duplicates.
		// They stay index-aligned: entry i of arrayWeatherData belongs to id i of
		// arrayAddedCitiesID.
		GlobalClass.arrayWeatherData.clear();
		GlobalClass.arrayAddedCitiesID.clear();
		String addedCities = prefs.getString("AddedCities", "");
		// An empty AddedCities value means no saved city; the lists stay empty and the database is
		// never opened.
		if (addedCities.length() == 0) {
			return;
		}
		Weather_SQLiteAdapter objSqlite = new Weather_SQLiteAdapter(this);
		// String.split treats the separator string as a regular expression; for ids c1 and c2 the
		// stored value is c1, the separator, then c2.
		for (String cityID : addedCities.split(getString(R.string.separator))) {
			Cursor c = objSqlite.fetchCurrentWeatherDataByCityID(cityID);
			// Only the first row for an id is read. An id with no row is skipped in both lists,
			// which moves each later city up one place.
			if (c.moveToFirst()) {
				CurrentWeatherData data = new CurrentWeatherData();
				data.city_id = cityID;
				data.city_localTime = c.getString(c.getColumnIndex("CityLocalTime"));
				data.city_name = c.getString(c.getColumnIndex("CityName"));
				data.city_latitude = c.getDouble(c.getColumnIndex("CityLatitude"));
				data.city_longitude = c.getDouble(c.getColumnIndex("CityLongitude"));
				data.city_region = c.getString(c.getColumnIndex("CityRegion"));
				data.city_country = c.getString(c.getColumnIndex("CityCountry"));
				data.imageID = c.getString(c.getColumnIndex("ImageID"));
				data.description = c.getString(c.getColumnIndex("Description"));
				data.current_temperature = c.getString(c.getColumnIndex("CurrentTemperature"));
				data.apparent_temperature = c.getString(c.getColumnIndex("ApparentTemperature"));
				data.low_temperature = c.getString(c.getColumnIndex("LowTemperature"));
				data.high_temperature = c.getString(c.getColumnIndex("HighTemperature"));
				data.dew_point = c.getString(c.getColumnIndex("DewPoint"));
				data.wind_speed = c.getString(c.getColumnIndex("WindSpeed"));
				data.wind_name = c.getString(c.getColumnIndex("WindName"));
				data.wind_image = c.getString(c.getColumnIndex("WindImage"));
				data.pressure = c.getString(c.getColumnIndex("Pressure"));
				data.humidity = c.getString(c.getColumnIndex("Humidity"));
				data.photo_src = c.getString(c.getColumnIndex("PhotoSrc"));
				data.photo_author = c.getString(c.getColumnIndex("PhotoAuthor"));
				data.photo_href = c.getString(c.getColumnIndex("PhotoHref"));
				data.current_time = c.getString(c.getColumnIndex("CurrentTime"));
				data.city_time_zone = c.getString(c.getColumnIndex("CityTimeZone"));

				// Forecast rows are appended in cursor order and become the card's forecast lines.
				Cursor f = objSqlite.fetchCurrentWeatherForecastData(cityID);
				while (f.moveToNext()) {
					ForecastData forecast = new ForecastData();
					forecast.local_date_time = f.getString(f.getColumnIndex("CityLocalTime"));
					forecast.dayOfWeek = f.getString(f.getColumnIndex("DayOfWeek"));
					forecast.part_of_day = f.getString(f.getColumnIndex("PartOfDay"));
					forecast.weather_image = f.getString(f.getColumnIndex("WeatherImage"));
					forecast.wind_image = f.getString(f.getColumnIndex("WindImage"));
					forecast.weather_description = f.getString(f.getColumnIndex("Description"));
					forecast.current_temperature = f.getString(f.getColumnIndex("CurrentTemperature"));
					forecast.apparent_temperature = f.getString(f.getColumnIndex("ApparentTemperature"));
					forecast.low_temperature = f.getString(f.getColumnIndex("LowTemperature"));
					forecast.high_temperature = f.getString(f.getColumnIndex("HighTemperature"));
					forecast.dew_point = f.getString(f.getColumnIndex("DewPoint"));
					forecast.humidity = f.getString(f.getColumnIndex("Humidity"));
					forecast.wind_name = f.getString(f.getColumnIndex("WindName"));
					forecast.wind_speed = f.getString(f.getColumnIndex("WindSpeed"));
					forecast.precipitation_probability = f.getString(f.getColumnIndex("PrecipitationProbability"));
					forecast.precipitation_sum = f.getString(f.getColumnIndex("PrecipitationSum"));
					forecast.sunset = f.getString(f.getColumnIndex("Sunset"));
					forecast.sunrise = f.getString(f.getColumnIndex("Sunrise"));
					data.array_forecast_data.add(forecast);
				}
				f.close();

				GlobalClass.arrayWeatherData.add(data);
				GlobalClass.arrayAddedCitiesID.add(cityID);
			}
			c.close();
		}
		objSqlite.close();

		// With UseCurrentLocation on, the first city in AddedCities counts as the current
		// location; an empty list leaves both statics as they were.
		if (prefs.getBoolean("UseCurrentLocation", false) && !GlobalClass.arrayWeatherData.isEmpty()) {
			currentLocationData = GlobalClass.arrayWeatherData.get(0);
			currentLocationCityID = GlobalClass.arrayAddedCitiesID.get(0);
		}
	}

	private void showCities() {
		LinearLayout citiesLayout = (LinearLayout) findViewById(R.id.main_cities);
		LayoutInflater inflater = getLayoutInflater();
		String sign = getString(R.string.str_temperature_sign) + GlobalClass.selectedTempUnit;
		// Photos load only when the photo setting equals On in any case, and either the WiFi-only
		// option is off or the active network is WiFi.
		boolean loadPhotos = GlobalClass.isPhotosBackground.equalsIgnoreCase("On")
				&& (!GlobalClass.isRetrievePhotosOnWiFi || isOnWiFi());
		for (CurrentWeatherData data : GlobalClass.arrayWeatherData) {
			View card = inflater.inflate(R.layout.main_city, citiesLayout, false);
			// An empty region is left out: City1, Region1, Country1 but City2, Country2.
			String name = data.city_name + ", ";
			if (data.city_region.length() > 0) {
				name += data.city_region + ", ";
			}
			setText(card, R.id.city_name, name + data.city_country);
			((ImageView) card.findViewById(R.id.city_weather_image))
					.setImageResource(GlobalClass.getWeatherImage(data.imageID, this));
			setText(card, R.id.city_description, data.description);
			// Each temperature goes through temperature(), which converts the stored Fahrenheit
			// value unless F is selected.
			setText(card, R.id.city_temperature, temperature(data.current_temperature) + sign);
			setText(card, R.id.city_feels, getString(R.string.str_FeelsLike) + " " + temperature(data.apparent_temperature) + sign);
			setText(card, R.id.city_high_low, getString(R.string.str_Max) + " " + temperature(data.high_temperature) + sign
					+ "   " + getString(R.string.str_Min) + " " + temperature(data.low_temperature) + sign);
			// Speed and pressure go through speed() and pressure(), followed by the unit name as
			// it is stored in preferences.
			setText(card, R.id.city_wind, getString(R.string.str_wind) + " " + data.wind_name + " "
					+ speed(data.wind_speed) + " " + GlobalClass.selectedFormat_Speed);
			setText(card, R.id.city_pressure, getString(R.string.str_pressure) + " " + pressure(data.pressure)
					+ " " + GlobalClass.selectedFormat_Pressure);
			setText(card, R.id.city_humidity, getString(R.string.str_humidity) + " " + data.humidity + "%");

			LinearLayout forecastLayout = (LinearLayout) card.findViewById(R.id.city_forecast);
			// Each forecast row shows its part of day, its description and its converted
			// temperature.
			for (ForecastData forecast : data.array_forecast_data) {
				View row = inflater.inflate(R.layout.forecast_row, forecastLayout, false);
				setText(row, R.id.forecast_part, forecast.part_of_day);
				setText(row, R.id.forecast_description, forecast.weather_description);
				setText(row, R.id.forecast_temperature, temperature(forecast.current_temperature) + sign);
				forecastLayout.addView(row);
			}

			// A city with an empty photo source gets no image request.
			if (loadPhotos && data.photo_src.length() > 0) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				// ImageLoader is a process-wide singleton; it is given a default configuration the
				// first time a photo is needed.
				if (!imageLoader.isInited()) {
					imageLoader.init(ImageLoaderConfiguration.createDefault(this));
				}
				imageLoader.displayImage(data.photo_src, (ImageView) card.findViewById(R.id.city_photo));
			}
			citiesLayout.addView(card);
		}
	}

	/**
	 * The id must name a TextView inside parent, or the cast or the call fails.
	 */
	private static void setText(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text);
	}

	/** The data is in whole degrees Fahrenheit. */
	static String temperature(String fahrenheit) {
		try {
			// The trimmed value is parsed as a whole number and returned as is when F (any case)
			// is selected, otherwise converted by F_To_C. A non-integer value such as 50.5 is
			// returned exactly as given.
			int value = Integer.parseInt(fahrenheit.trim());
			return String.valueOf(GlobalClass.selectedTempUnit.equalsIgnoreCase("F") ? value : GlobalClass.F_To_C(value));
		} catch (NumberFormatException e) {
			return fahrenheit;
		}
	}

	/** The data is in mph. */
	static String speed(String mph) {
		try {
			float value = Float.parseFloat(mph.trim());
			String unit = GlobalClass.selectedFormat_Speed;
			// km/h, m/s and knot, in any case, are converted from mph; any other unit keeps the
			// mph value but is still formatted by number().
			if (unit.equalsIgnoreCase("km/h")) {
				value = GlobalClass.MPH_To_kmph(value);
			} else if (unit.equalsIgnoreCase("m/s")) {
				value = GlobalClass.MPH_To_MS(value);
			} else if (unit.equalsIgnoreCase("knot")) {
				value = GlobalClass.MPH_To_Knot(value);
			}
			return number(value);
		} catch (NumberFormatException e) {
			return mph;
		}
	}

	/** The data is in inches of mercury. */
	static String pressure(String inches) {
		try {
			float value = Float.parseFloat(inches.trim());
			String unit = GlobalClass.selectedFormat_Pressure;
			// mb, torr and kPa are converted; any other unit returns the input string untouched,
			// without number() formatting, so 29.920 stays 29.920.
			if (unit.equalsIgnoreCase("mb")) {
				value = GlobalClass.Inch_To_Mb(value);
			} else if (unit.equalsIgnoreCase("torr")) {
				value = GlobalClass.Inch_To_TORR(value);
			} else if (unit.equalsIgnoreCase("kPa")) {
				value = GlobalClass.Inch_To_KPa(value);
			} else {
				return inches;
			}
			return number(value);
		} catch (NumberFormatException e) {
			return inches;
		}
	}

	private static String number(float value) {
		// Whole values print without decimals and all others with one decimal, always with a dot
		// because of Locale.US: 12.0 gives 12, and 12.34 gives 12.3.
		return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format(java.util.Locale.US, "%.1f", value);
	}

	private boolean isOnWiFi() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// False with no active network, with a network that is not connected, or with any type
		// other than WiFi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void setUpMenu(boolean isAppFullMode) {
		menuList = (ListView) findViewById(R.id.main_menu);
		final NsMenuAdapter menuAdapter = new NsMenuAdapter(this);
		menuAdapter.addHeader(getString(R.string.app_name));
		menuAdapter.addItem(getString(R.string.str_edit_locations), 0);
		menuAdapter.addItem(getString(R.string.str_Settings), 0);
		// Full mode hides the unlock item. The preference is read only when the menu is built, so
		// a purchase shows only after MainActivity is created again.
		if (!isAppFullMode) {
			menuAdapter.addItem(getString(R.string.str_unlock_all_features), 0);
		}
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are matched by title text, not position, so dropping the unlock item in
				// full mode does not shift the other actions; a title that matches none of them
				// only hides the list.
				String title = menuAdapter.getItem(position).title;
				// The list is hidden before the next screen starts, so it is closed when the user
				// returns.
				menuList.setVisibility(View.GONE);
				if (title.equals(getString(R.string.str_edit_locations))) {
					startActivity(new Intent(MainActivity.this, EditLocationsActivity.class));
				} else if (title.equals(getString(R.string.str_Settings))) {
					startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				} else if (title.equals(getString(R.string.str_unlock_all_features))) {
					startActivity(new Intent(MainActivity.this, UnlockFeaturesActivity.class));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button toggles the navigation list instead of navigating up.
			menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
