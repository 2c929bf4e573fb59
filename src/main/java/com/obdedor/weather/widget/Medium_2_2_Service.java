/*
 * Keeps the weather views of the 2x2 medium widget up to date. Each start checks for a Wi-Fi or
 * mobile connection. When online, and the widget has a city selected (select_city_widget_2_2 is
 * 1), it takes coordinates from the GPS tracker or from saved preferences and posts them to the
 * weather server in a background task. On the main thread that task parses the reply, draws it and
 * saves the coordinates and city id. When offline, the weather stored in the local database for
 * the saved city id is drawn instead. Drawing goes through redirectToMainScreen, which attaches
 * the tap intent, records whether the widget is blank and pushes the whole view tree.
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

public class Medium_2_2_Service extends WidgetService {
    /**
     * Created only on the offline path, just before FromDatabaseUpdate uses it.
     */
    Weather_SQLiteAdapter objSqlite;
    /**
     * Recomputed at every start and read only within that start.
     */
    boolean connected = false;
    GPSTracker gps;
    /**
     * 1 when the widget has a city chosen; 0, the default, leads to a blank widget.
     */
    int selected_city_widget;
    /**
     * Static, so the last response outlives a single task run; each fetch clears it first, so a
     * failed request leaves it null and onPostExecute draws nothing.
     */
    static JSONObject jsonResponse;
    ConnectivityManager connectivityManager;
    /**
     * Coordinates handed to getData, either saved ones or a fresh GPS fix.
     */
    double w_lat;
    double w_lng;
    static Context context;
    /**
     * City id saved by the last successful fetch; the offline lookup key, empty when nothing has
     * been saved.
     */
    String cityid_w;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            SharedPreferences pref_sp = PreferenceManager.getDefaultSharedPreferences(this);
            // A restart happens only when a city is selected; otherwise the views are left as they
            // are.
            selected_city_widget = pref_sp.getInt("select_city_widget_2_2", 0);

            if (selected_city_widget == 1) {
                Intent i = new Intent(this, Medium_2_2_Service.class);
                startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cleared first, so a true value from an earlier start is never reused when the check
        // below throws.
        connected = false;
        try {
            SharedPreferences pref_sp = PreferenceManager.getDefaultSharedPreferences(this);
            selected_city_widget = pref_sp.getInt("select_city_widget_2_2", 0);
            cityid_w = pref_sp.getString("w_city_id", "");

            /* Connectivity Manager*/
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Null when there is no active network, which takes the else branch.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // connected is set to true only for Wi-Fi or mobile; other network types leave it
            // false, as it is cleared above.
            if (activeNetwork != null
                    && activeNetwork.isAvailable()
                    && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (activeNetwork.isConnectedOrConnecting())
                        connected = true;
                }
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (activeNetwork.isConnectedOrConnecting())
                        connected = true;
                }
            } else {
                connected = false;
            }
            /* Connectivity Manager*/
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("Internet Connection Not Present",
                    e.toString());
        }

        Log.i("Network Connection:-", String.valueOf(connected));

        if (connected) {
            try {
                if (selected_city_widget == 1) {
                    Log.e("Create Selected..........", "Yes..");

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    // Coordinates are stored as strings, with "0" as the default when none are
                    // saved.
                    String lat = pref.getString("w_lat", String.valueOf(0));
                    String lng = pref.getString("w_lng", String.valueOf(0));
                    boolean useCurrentLocation = pref.getBoolean("UseCurrentLocation", true);
                    boolean isSelect_current_loc = pref.getBoolean("isSelect_current_loc", true);

                    // 0 when no coordinates have been saved yet; GPS may then give them below.
                    w_lat = Double.parseDouble(lat);
                    w_lng = Double.parseDouble(lng);

                    // With isSelect_current_loc false, saved coordinates are used. With it true
                    // and useCurrentLocation true, a GPS fix is used, or the widget is blanked
                    // when there is none. With it true and useCurrentLocation false, the widget is
                    // blanked and the edit-location hint is shown.
                    if (isSelect_current_loc) {
                        if (useCurrentLocation) {
                            gps = new GPSTracker(Medium_2_2_Service.this);

                            if (gps.canGetLocation()) {
                                w_lat = gps.getLatitude();
                                w_lng = gps.getLongitude();
                                getData();
                            } else
                                notbuild(false);

                            // Location updates stop right after one reading, since each start
                            // needs only one fix.
                            gps.stopUsingGPS();

                        } else
                            notbuild(true);
                    } else
                        getData();

                } else {
                    Log.e("Create Selected..........", "No");
                    // No city selected, so the widget is blanked without the hint.
                    notbuild(false);
                }

            } catch (Exception e) {
                Log.e("Medium_2_2_Service : ", e.getMessage());
                e.printStackTrace();
            }
        } else {
            try {
                // Offline, so the last stored weather is drawn; the adapter constructor can throw
                // IOException, which is only printed.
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
        // (0, 0) is treated as no location. Example: with nothing saved and isSelect_current_loc
        // false, both strings are "0", giving 0.0 and 0.0, so the widget is blanked without the
        // hint.
        if (w_lat == 0 && w_lng == 0) {
            notbuild(false);
        } else {
            // Latitude and longitude arrive in doInBackground as params[0] and params[1].
            new FetchCurrentLocationCityIDTask().execute(w_lat, w_lng);
        }
    }

    /**
     * Clears all weather text and hides the image and clock. When showEditLocation is true the
     * edit_location hint is shown so the user opens the app to choose a location.
     */
    protected void notbuild(boolean showEditLocation) {
        Log.e("MainActivity - parseJSON ", "");
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_medium22);

        /* UI widget Contents */
        remoteViews.setViewVisibility(R.id.w_img, View.INVISIBLE);
        remoteViews.setTextViewText(R.id.current_city_name, "");
        remoteViews.setTextViewText(R.id.description, "");
        remoteViews.setTextViewText(R.id.temperature, "");
        remoteViews.setTextViewText(R.id.feel, "");
        remoteViews.setTextViewText(R.id.max_min, "");
        remoteViews.setViewVisibility(R.id.date_time, View.INVISIBLE);

        if (showEditLocation)
            remoteViews.setViewVisibility(R.id.edit_location, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);

        // Passing true records the widget as blank in the "empty_w" preference.
        redirectToMainScreen(remoteViews, true);
    }

    /**
     * doInBackground does the network request off the main thread. onPostExecute then parses,
     * draws and saves on the main thread. The task's own fields carry the parsed values from
     * parseJSON to buildUpdate, and the coordinates to the preference save.
     */
    private class FetchCurrentLocationCityIDTask extends AsyncTask<Double, Void, Void> {
        @Override
        protected Void doInBackground(Double... params) {
            jsonResponse = null;
            try {
                String currDeviceModelName = Build.MODEL;
                String serial_no = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String versionName = Medium_2_2_Service.this.getPackageManager().getPackageInfo(Medium_2_2_Service.this.getPackageName(), 0).versionName;
                String currentLang = Locale.getDefault().getLanguage();
                // Kept on the task so onPostExecute can save the coordinates that produced this
                // response.
                lat = params[0];
                lng = params[1];
                // Eight form fields, sent URL-encoded as UTF-8 in the POST body.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
                nameValuePairs.add(new BasicNameValuePair("latitude", Double.toString(params[0])));
                nameValuePairs.add(new BasicNameValuePair("longitude", Double.toString(params[1])));
                nameValuePairs.add(new BasicNameValuePair("lang", currentLang));
                nameValuePairs.add(new BasicNameValuePair("serial", serial_no));
                nameValuePairs.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English) + " (Widget)"));
                nameValuePairs.add(new BasicNameValuePair("version", versionName));
                nameValuePairs.add(new BasicNameValuePair("device_id", "Android"));
                nameValuePairs.add(new BasicNameValuePair("device_name", currDeviceModelName));

                // The endpoint is the base link resource followed by the current-weather path
                // resource.
                String server_url = getResources().getString(R.string.link) + getResources().getString(R.string.link_current_weather);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // BasicResponseHandler returns the body as a string and throws for HTTP statuses
                // of 300 and above; a body that is not a JSON object throws in the JSONObject
                // constructor.
                BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
                // A server or network error is only logged; the static response was cleared above,
                // so nothing is drawn or saved.
                jsonResponse = new JSONObject(httpClient.execute(httpPost,
                        basicResponseHandler));
                Log.e("jsonResponse: ", "response received successfully");
            } catch (Exception e) {
                Log.e("FetchCurrentLocationDataTask - doInBackground ", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The coordinates and city id are saved once parseJSON has read the city id; before
            // that cityid is null and the saved location is left as it was.
            if (jsonResponse != null && jsonResponse.length() > 0) {
                // parseJSON draws the widget itself, either through buildUpdate or through
                // notbuild(true) on failure.
                parseJSON(jsonResponse);

                // cityid is set near the start of parseJSON. A response that fails later in
                // parsing still saves the coordinates and city id, even though the widget shows
                // the edit-location hint.
                if (cityid != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Medium_2_2_Service.this).edit();
                    editor.putString("w_lat", String.valueOf(lat));
                    editor.putString("w_lng", String.valueOf(lng));
                    editor.putString("w_city_id", String.valueOf(cityid));
                    // commit writes synchronously, so the next offline start finds the new city
                    // id.
                    editor.commit();
                }
            }
        }

        /**
         * Any missing key, or a temperature that is not an integer string, throws. The exception
         * is caught at the end, which blanks the widget and shows the edit-location hint.
         */
        private void parseJSON(JSONObject response) {
            try {
                CurrentWeatherData currentWeatherData = new CurrentWeatherData();
                ArrayList<ForecastData> forecastList = new ArrayList<>();

                // currentWeatherData and forecastList are filled, but buildUpdate reads the task's
                // own fields. Their required keys still have to be present for the update to go
                // ahead.
                currentWeatherData.current_time = response.getString("current_time");

                JSONObject cityJSONobject = response.getJSONObject("city");
                currentWeatherData.city_id = cityJSONobject.getString("id");
                cityid = currentWeatherData.city_id;
                currentWeatherData.city_name = cityJSONobject.getString("name");
                current_city_name = cityJSONobject.getString("name");
                currentWeatherData.city_country = cityJSONobject.getString("country");

                JSONObject currentWeatherJSONobject = response.getJSONObject("current_weather");
                // "image" is optional; "0" is passed to the image lookup when it is absent.
                if (currentWeatherJSONobject.has("image"))
                    currentWeatherData.imageID = currentWeatherJSONobject.getString("image");
                else
                    currentWeatherData.imageID = "0";


                currentWeatherData.description = currentWeatherJSONobject.getString("description");
                currentWeatherData.current_temperature = currentWeatherJSONobject.getString("current_temperature");
                currentWeatherData.apparent_temperature = currentWeatherJSONobject.getString("apparent_temperature");
                currentWeatherData.dew_point = currentWeatherJSONobject.getString("dew_point");
                currentWeatherData.wind_speed = currentWeatherJSONobject.getString("wind_speed");
                currentWeatherData.wind_name = currentWeatherJSONobject.getString("wind_name");
                currentWeatherData.pressure = currentWeatherJSONobject.getString("pressure");
                currentWeatherData.humidity = currentWeatherJSONobject.getString("humidity");
                currentWeatherData.low_temperature = currentWeatherJSONobject.getString("low_temperature");
                currentWeatherData.high_temperature = currentWeatherJSONobject.getString("high_temperature");

                w_img = currentWeatherData.imageID;
                description = currentWeatherJSONobject.getString("description");
                // Temperatures arrive as whole Fahrenheit numbers in strings; a value such as
                // "72.5" makes Integer.parseInt throw. Example: "72" becomes 22.
                current_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeatherJSONobject.getString("current_temperature"))));
                feels_like = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeatherJSONobject.getString("apparent_temperature"))));
                wind_name = currentWeatherJSONobject.getString("wind_name");
                wind_speed = currentWeatherJSONobject.getString("wind_speed");
                humidity_value = currentWeatherJSONobject.getString("humidity");
                pressure_value = currentWeatherJSONobject.getString("pressure");
                max = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeatherJSONobject.getString("high_temperature"))));
                min = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(currentWeatherJSONobject.getString("low_temperature"))));


                // "photo" is optional; its three fields become empty strings when it is absent.
                if (currentWeatherJSONobject.has("photo")) {
                    JSONObject photoJSONobject = currentWeatherJSONobject.getJSONObject("photo");
                    currentWeatherData.photo_src = photoJSONobject.getString("src");
                    currentWeatherData.photo_author = photoJSONobject.getString("author");
                    currentWeatherData.photo_href = photoJSONobject.getString("href");
                } else {
                    currentWeatherData.photo_src = "";
                    currentWeatherData.photo_author = "";
                    currentWeatherData.photo_href = "";
                }

                // "forecast" is required, and every entry must carry all eleven keys read below.
                JSONArray forecastJSONarray = response.getJSONArray("forecast");
                for (int i = 0; i < forecastJSONarray.length(); i++) {
                    ForecastData forecast = new ForecastData();
                    JSONObject oneForecastJSONobject = forecastJSONarray.getJSONObject(i);

                    forecast.dayOfWeek = oneForecastJSONobject.getString("day_of_week");
                    forecast.part_of_day = oneForecastJSONobject.getString("part_of_day");
                    forecast.weather_image = oneForecastJSONobject.getString("weather_image");
                    forecast.weather_description = oneForecastJSONobject.getString("weather_description");
                    forecast.current_temperature = oneForecastJSONobject.getString("current_temperature");
                    forecast.apparent_temperature = oneForecastJSONobject.getString("apparent_temperature");
                    forecast.dew_point = oneForecastJSONobject.getString("dew_point");
                    forecast.wind_name = oneForecastJSONobject.getString("wind_name");
                    forecast.wind_speed = oneForecastJSONobject.getString("wind_speed");
                    forecast.humidity = oneForecastJSONobject.getString("humidity");
                    forecast.precipitation_sum = oneForecastJSONobject.getString("precipitation_sum");

                    forecastList.add(forecast);
                }

                currentWeatherData.array_forecast_data = forecastList;

                // The widget is drawn only after the whole response has parsed.
                buildUpdate();

            } catch (Exception e) {
                Log.e("MainActivity - parseJSON ", e.getMessage());
                e.printStackTrace();
                notbuild(true);
            }
        }


        /**
         * Written by parseJSON and read by buildUpdate; they stay null until a parse reaches them.
         */
        String w_img;
        String description;
        String current_temperature;
        String feels_like;
        String wind_name;
        String wind_speed;
        String humidity_value;
        String pressure_value;
        String max;
        String min;
        String cityid;
        String current_city_name;
        double lat;
        double lng;


        private void buildUpdate() {
            // Example: max "25" and min "14" give str_Max + " 25" + sign + three spaces + str_Min
            // + " 14" + sign.
            String temperatureSign = getResources().getString(R.string.str_temperature_sign);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_medium22);

            /* UI widget Contents */
            remoteViews.setViewVisibility(R.id.w_img, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(w_img, Medium_2_2_Service.this));
            remoteViews.setTextViewText(R.id.current_city_name, current_city_name);
            remoteViews.setTextViewText(R.id.description, description);
            remoteViews.setTextViewText(R.id.temperature, current_temperature + temperatureSign);
            remoteViews.setTextViewText(R.id.feel, getString(R.string.str_Feels) + " " + feels_like + temperatureSign);
            remoteViews.setTextViewText(R.id.max_min, getString(R.string.str_Max) + " " + max + temperatureSign + "   " + getString(R.string.str_Min) + " " + min + temperatureSign);
            // Made visible again after notbuild may have hidden it; its text is written by the
            // clock service's partial updates.
            remoteViews.setViewVisibility(R.id.date_time, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);

            /* onClicked Intents */
            redirectToMainScreen(remoteViews, false);

        }

    }


    /**
     * Rounds to the nearest whole degree, halves upward. Examples: 72 gives 40 * 5 / 9 = 22.2, so
     * 22; 33 gives 0.56, so 1; -40 stays -40.
     */
    private int convertFahrenheitToCelsius(int fahrenheit) {
        return (int) Math.round((fahrenheit - 32) * 5.0 / 9.0);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    public void redirectToMainScreen(RemoteViews remoteViews, boolean empty) {
        Intent clickIntent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
        // reuses an existing MainActivity in that task.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tells MainActivity that it was opened from the widget.
        clickIntent.putExtra("from_widget", true);

        // Request code 22 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
        // same code and intent.
        PendingIntent pending = PendingIntent.getActivity(this, 22, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.w_medium_22, pending);

        // "empty_w" records whether the last push was a blank widget (true) or weather content
        // (false).
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("empty_w", empty).commit();

        ComponentName thisWidget = new ComponentName(this, Medium_2_2_Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Unlike the clock's partial update, this replaces the whole view tree of every instance
        // of the provider.
        manager.updateAppWidget(thisWidget, remoteViews);
    }


    /**
     * Draws the stored current weather for cityID, which is empty when no fetch has succeeded yet.
     * With no rows nothing is drawn. Each row overwrites the same views, so the last row's values
     * are shown. Stored temperatures are Fahrenheit strings converted as in parseJSON. Any
     * exception is logged, and the cursor is closed in finally.
     */
    protected void FromDatabaseUpdate(String cityID) {
        Cursor cursorCurrentWeather = null;
        try {
            Log.e("FromDatabaseUpdate : ", "FromDatabaseUpdate");

            cursorCurrentWeather = objSqlite.fetchCurrentWeatherDataByCityID(cityID);
            if (cursorCurrentWeather.getCount() > 0) {
                cursorCurrentWeather.moveToFirst();

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_medium22);
                String temperatureSign = getResources().getString(R.string.str_temperature_sign);

                while (!cursorCurrentWeather.isAfterLast()) {
                    String curr_temp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("CurrentTemperature")))));
                    String max_temp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("HighTemperature")))));
                    String min_temp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("LowTemperature")))));
                    String feels_temp = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("ApparentTemperature")))));

                    /* UI widget Contents */
                    remoteViews.setViewVisibility(R.id.w_img, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("ImageID")), Medium_2_2_Service.this));
                    remoteViews.setTextViewText(R.id.current_city_name, cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("CityName")));
                    remoteViews.setTextViewText(R.id.description, cursorCurrentWeather.getString(cursorCurrentWeather.getColumnIndex("Description")));
                    remoteViews.setTextViewText(R.id.temperature, curr_temp + temperatureSign);
                    remoteViews.setTextViewText(R.id.feel, getString(R.string.str_Feels) + " " + feels_temp + temperatureSign);
                    remoteViews.setTextViewText(R.id.max_min, getString(R.string.str_Max) + " " + max_temp + temperatureSign + "   " + getString(R.string.str_Min) + " " + min_temp + temperatureSign);
                    remoteViews.setViewVisibility(R.id.date_time, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);

                    cursorCurrentWeather.moveToNext();
                }

                /* onClicked Intents */
                redirectToMainScreen(remoteViews, false);
            }

        } catch (Exception e) {
            Log.e("2_2_Service FromDatabaseUpdate : ", e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursorCurrentWeather != null) cursorCurrentWeather.close();
        }
    }

}
