/*
 * Refreshes a 1x1 home-screen weather widget each time the service is started. On each start it
 * checks the network. When online and the widget's city flag is 1, it takes coordinates from GPS
 * or from saved preferences and posts them with device details to a server in an AsyncTask. It
 * then parses the JSON reply, converts Fahrenheit to Celsius and pushes RemoteViews. When offline
 * it draws the cached SQLite row for the saved city id instead. Every render, filled or empty,
 * ends in redirectToMainScreen, which attaches the tap intent, records the empty_w flag and
 * updates every instance of the widget.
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance fields are shared state: onStartCommand fills the location fields, the async task
 * fills the display strings, and the render methods read them.
 */
public class Small_1_1_Service extends WidgetService {
    /**
     * City id read from the w_city_id preference on every start, with an empty string when none
     * has been saved; only the offline path uses it, to find the cached row.
     */
    String cityid_w;
    static Context context;
    ConnectivityManager connectivityManager;
    /**
     * Recomputed from scratch at the start of every onStartCommand, so a stale true from an
     * earlier start cannot carry over.
     */
    boolean connected = false;
    /**
     * Start as the saved coordinates and are replaced by a GPS fix in current-location mode;
     * getData treats both being exactly 0 as having no location.
     */
    double w_lat, w_lng;
    GPSTracker gps;
    /**
     * Read from select_city_widget_1_1 on every start; only the value 1 enables a refresh, and the
     * widget provider resets it to 0 when the last widget is removed.
     */
    int selected_city_widget;

    /**
     * Display values written by parseJSON and read by buildUpdate, so buildUpdate must only run
     * after a successful parse.
     */
    String current_city_name;
    String w_img;
    String current_temperature;
    String description, max, min, wind_name, wind_speed, humidity_value, pressure_value;

    /**
     * doInBackground performs the blocking POST off the main thread; onPostExecute then runs on
     * the main thread, where it parses the reply, redraws the widget and saves the location.
     */
    private class FetchCurrentLocationCityIDTask extends AsyncTask<Double, Void, Void> {

        /**
         * The sent coordinates are kept here so that onPostExecute saves exactly the pair that
         * produced the response, even if w_lat and w_lng change in the meantime.
         */
        double lat, lng;
        String cityid;
        @Override
        protected Void doInBackground(Double... params) {
            jsonResponse = null;
            try {
                Log.e("Weather Service : ", "Called");

                String device_model = android.os.Build.MODEL;
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String device_language = Locale.getDefault().getLanguage();
                // Index 0 is latitude and index 1 is longitude; getData passes them in that order.
                lat = params[0];
                lng = params[1];

                // The initial capacity of 8 matches the eight pairs added below.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
                nameValuePairs.add(new BasicNameValuePair("latitude", Double.toString(params[0])));
                nameValuePairs.add(new BasicNameValuePair("longitude", Double.toString(params[1])));
                nameValuePairs.add(new BasicNameValuePair("lang", device_language));
                nameValuePairs.add(new BasicNameValuePair("serial", android_id));
                nameValuePairs.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English) + " (Widget)"));
                nameValuePairs.add(new BasicNameValuePair("version", app_version));
                nameValuePairs.add(new BasicNameValuePair("device_id", "Android"));
                nameValuePairs.add(new BasicNameValuePair("device_name", device_model));

                // The endpoint is the concatenation of two string resources, a base and a path.
                String server_url = getResources().getString(R.string.link) + getResources().getString(R.string.link_current_weather);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(server_url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                // BasicResponseHandler returns the body as a string and throws for statuses of 300
                // and above, so an error page never reaches the JSON parser.
                ResponseHandler<String> response_handler = new BasicResponseHandler();
                // If the request fails, the catch only logs, and jsonResponse stays null (it is
                // cleared above), so onPostExecute draws nothing and saves nothing.
                jsonResponse = new JSONObject(httpclient.execute(httppost, response_handler));
                Log.e("jsonResponse: ", "response received successfully");
            } catch (Exception e) {
                // getMessage() can be null, and Log.e with a null message throws.
                Log.e("FetchCurrentLocationDataTask - doInBackground ", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.e("Weather Service Response : ", "Received");

            // The saved location is written only after a parsed response. A failed fetch leaves
            // the previous w_lat, w_lng and w_city_id in place for the offline path.
            if (jsonResponse != null && jsonResponse.length() > 0) {
                // parseJSON both draws the widget and sets cityid, so the check below depends on
                // it running first.
                parseJSON(jsonResponse);

                // cityid is set inside parseJSON. If parsing fails before the city block, the
                // saved location is left as it was.
                if (cityid != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Small_1_1_Service.this).edit();
                    editor.putString("w_lat", String.valueOf(lat));
                    editor.putString("w_lng", String.valueOf(lng));
                    editor.putString("w_city_id", String.valueOf(cityid));
                    editor.commit();
                }
            }
        }

        /**
         * Any missing key or non-integer temperature throws and ends in notbuild(true), which
         * shows the edit prompt. cityid and the city name are set before the weather block, so a
         * failure after that point still lets onPostExecute save the new location while the widget
         * is shown empty.
         */
        private void parseJSON(JSONObject response) {
            try {
                CurrentWeatherData objResult = new CurrentWeatherData();
                ArrayList<ForecastData> arrayforecast = new ArrayList<ForecastData>();

                objResult.current_time = response.getString("current_time");

                JSONObject city = response.getJSONObject("city");
                objResult.city_id = city.getString("id");
                cityid = objResult.city_id;

                objResult.city_name = city.getString("name");
                current_city_name = city.getString("name");
                objResult.city_country = city.getString("country");

                JSONObject current_weather = response.getJSONObject("current_weather");
                // The image key is optional; when it is absent, "0" is what gets handed to
                // getWeatherImage.
                if (current_weather.has("image"))
                    objResult.imageID = current_weather.getString("image");
                else
                    objResult.imageID = "0";

                objResult.description = current_weather.getString("description");
                objResult.current_temperature = current_weather.getString("current_temperature");
                objResult.apparent_temperature = current_weather.getString("apparent_temperature");
                objResult.dew_point = current_weather.getString("dew_point");
                objResult.wind_speed = current_weather.getString("wind_speed");
                objResult.wind_name = current_weather.getString("wind_name");
                objResult.pressure = current_weather.getString("pressure");
                objResult.humidity = current_weather.getString("humidity");
                objResult.low_temperature = current_weather.getString("low_temperature");
                objResult.high_temperature = current_weather.getString("high_temperature");

                w_img = objResult.imageID;
                description = current_weather.getString("description");
                // The server value must be an integer string: "77" becomes (77 - 32) * 5 / 9 = 25,
                // while "77.5" makes parseInt throw and sends control to the catch.
                current_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather.getString("current_temperature"))));
                wind_name = current_weather.getString("wind_name");
                wind_speed = current_weather.getString("wind_speed");
                humidity_value = current_weather.getString("humidity");
                pressure_value = current_weather.getString("pressure");
                max = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather.getString("high_temperature"))));
                min = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather.getString("low_temperature"))));

                // The photo block is optional and is replaced by empty strings when missing.
                if (current_weather.has("photo")) {
                    JSONObject photo = current_weather.getJSONObject("photo");
                    objResult.photo_src = photo.getString("src");
                    objResult.photo_author = photo.getString("author");
                    objResult.photo_href = photo.getString("href");
                } else {
                    objResult.photo_src = "";
                    objResult.photo_author = "";
                    objResult.photo_href = "";
                }

                JSONArray forecast = response.getJSONArray("forecast");

                // Every forecast entry must carry all eleven keys; one missing key aborts the
                // parse before buildUpdate, so the widget goes empty even though the current
                // values parsed.
                for (int index = 0; index < forecast.length(); index++) {
                    ForecastData objForecastData = new ForecastData();
                    JSONObject obj = forecast.getJSONObject(index);

                    objForecastData.dayOfWeek = obj.getString("day_of_week");
                    objForecastData.part_of_day = obj.getString("part_of_day");
                    objForecastData.weather_image = obj.getString("weather_image");
                    objForecastData.weather_description = obj.getString("weather_description");
                    objForecastData.current_temperature = obj.getString("current_temperature");
                    objForecastData.apparent_temperature = obj.getString("apparent_temperature");
                    objForecastData.dew_point = obj.getString("dew_point");
                    objForecastData.wind_name = obj.getString("wind_name");
                    objForecastData.wind_speed = obj.getString("wind_speed");
                    objForecastData.humidity = obj.getString("humidity");
                    objForecastData.precipitation_sum = obj.getString("precipitation_sum");
                    arrayforecast.add(objForecastData);
                }
                objResult.array_forecast_data = arrayforecast;

                // Reached only when every field above parsed, so the widget never mixes new and
                // old values.
                buildUpdate();
            } catch (Exception e) {
                Log.e("MainActivity - parseJSON ", e.getMessage());
                e.printStackTrace();
                notbuild(true);
            }
        }

        /**
         * Shows the weather image, the city, the current temperature and the labelled maximum,
         * each followed by the temperature sign, and hides the edit prompt. It marks the widget as
         * not empty.
         */
        private void buildUpdate() {
            String temperature_sign = getResources().getString(R.string.str_temperature_sign);
            RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_small11);
            updateViews.setViewVisibility(R.id.w_img, View.VISIBLE);
            updateViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(w_img, Small_1_1_Service.this));

            updateViews.setTextViewText(R.id.current_city_name, current_city_name);
            updateViews.setTextViewText(R.id.temperature, current_temperature + temperature_sign);
            updateViews.setTextViewText(R.id.max_min, getString(R.string.str_Max) + " " + max + temperature_sign);
            updateViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
            redirectToMainScreen(updateViews, false);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    Weather_SQLiteAdapter objSqlite;

    /**
     * A configuration change restarts the service so the widget is redrawn. This only happens when
     * the city flag is 1; starting an already running service delivers another onStartCommand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            selected_city_widget = prefs.getInt("select_city_widget_1_1", 0);

            if (selected_city_widget == 1) {
                Intent myService = new Intent(this, Small_1_1_Service.class);
                startService(myService);
            }
            } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks connectivity first and then picks the online or the cached path; it always returns
     * the superclass's start result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connected = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            selected_city_widget = prefs.getInt("select_city_widget_1_1", 0);
            cityid_w = prefs.getString("w_city_id", "");

            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {

                // connected is only set to true on Wi-Fi or mobile. Any other connected type, or a
                // check that throws, leaves it false, as it is cleared above.
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetworkInfo.isConnectedOrConnecting()) {
                    connected = true;
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE && activeNetworkInfo.isConnectedOrConnecting()) {
                    connected = true;
                }
            } else {
                connected = false;
            }
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("Internet Connection Not Present", e.toString());
        }
        Log.i("Network Connection:-", String.valueOf(connected));

        // Online outcomes: a flag other than 1 draws an empty widget without the prompt.
        // Current-location mode with GPS allowed uses a fix, or draws empty if none is available.
        // Current-location mode with GPS turned off draws empty with the edit prompt. Fixed-city
        // mode uses the saved coordinates.
        if (connected) {
            try {
                if (selected_city_widget == 1) {
                    Log.e("Create Selected 1_1..........", "Yes..");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String lat = prefs.getString("w_lat", String.valueOf(0));
                    String lng = prefs.getString("w_lng", String.valueOf(0));

                    // Both preferences default to true, so a fresh install takes the GPS branch.
                    boolean useCurrentLocation = prefs.getBoolean("UseCurrentLocation", true);
                    boolean isSelect_current_loc = prefs.getBoolean("isSelect_current_loc", true);

                    // Stored coordinates default to 0, so when nothing has been saved yet GPS
                    // can still give a location.
                    w_lat = Double.parseDouble(lat);
                    w_lng = Double.parseDouble(lng);

                    Log.e("w_lat: ", lat);
                    Log.e("w_lng: ", lng);
                    Log.e("w_city_id: ", prefs.getString("w_city_id", ""));

                    if (isSelect_current_loc) {
                        if (useCurrentLocation) {
                            gps = new GPSTracker(this);
                            // With no obtainable fix, the widget is emptied without the edit
                            // prompt.
                            if (gps.canGetLocation()) {
                                w_lat = gps.getLatitude();
                                w_lng = gps.getLongitude();
                                Log.e("Lat-Lng : ", "Found");
                                getData();
                            } else {
                                notbuild(false);
                            }
                            // Only the fix values are needed, because getData hands them to the
                            // task before this line runs.
                            gps.stopUsingGPS();
                        } else {
                            notbuild(true);
                        }
                    } else {
                        // Fixed-city mode; if no coordinates were ever saved, both are 0 and
                        // getData empties the widget.
                        getData();
                    }
                } else {
                    Log.e("Create Selected..........", "No");
                    notbuild(false);
                }
            } catch (Exception ex) {
                Log.e("Small_1_1_Service : ", ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            try {
                // Offline: the adapter constructor can throw IOException, which skips the redraw.
                // FromDatabaseUpdate draws only when a row exists, so an empty id or no cached row
                // leaves the widget as it was.
                objSqlite = new Weather_SQLiteAdapter(this);
                FromDatabaseUpdate(cityid_w);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: in fixed-city mode on a fresh install the saved values are "0" and "0", so this
     * calls notbuild(false) and sends no request.
     */
    private void getData() {
        Log.e(String.valueOf(w_lat), "-----------" + String.valueOf(w_lng));
        if (w_lat == 0 && w_lng == 0) {
            notbuild(false);
        } else {
            new FetchCurrentLocationCityIDTask().execute(w_lat, w_lng);
        }

    }

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute; it is cleared
     * before each request so an old reply is not reused.
     */
    static JSONObject jsonResponse;

    /**
     * Clears all data views. showEditLocation controls whether the edit_location prompt is shown.
     */
    protected void notbuild(boolean showEditLocation) {
        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_small11);
        updateViews.setViewVisibility(R.id.w_img, View.INVISIBLE);
        updateViews.setTextViewText(R.id.current_city_name, "");
        updateViews.setTextViewText(R.id.temperature, "");
        updateViews.setTextViewText(R.id.max_min, "");
        if (showEditLocation)
            updateViews.setViewVisibility(R.id.edit_location, View.VISIBLE);
        else
            updateViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
        // Passing true records the empty state in empty_w.
        redirectToMainScreen(updateViews, true);
    }

    /**
     * Every render path ends here. The tap opens MainActivity with the from_widget extra.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 11, so the extras
     * are always the current ones.
     */
    private void redirectToMainScreen(RemoteViews updateViews, boolean isempty) {

        Context context = Small_1_1_Service.this;

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("from_widget", true);
        // Request code 11 identifies this PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 11, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        updateViews.setOnClickPendingIntent(R.id.w_small_11, pendingIntent);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Small_1_1_Service.this).edit();
        // empty_w records whether the last render was the blank layout.
        editor.putBoolean("empty_w", isempty);
        editor.commit();

        // Updating by ComponentName applies the same views to every placed instance of the widget.
        ComponentName thisWidget = new ComponentName(context, Small_1_1_Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, updateViews);
        Log.e("Update Widget : ", "Done");
    }

    /**
     * Math.round gives a long that is cast back to int. For example, 33 gives 5/9 ≈ 0.56, which
     * rounds to 1, and 50 gives 18 * 5 / 9 = 10.
     */
    private int convertFahrenheitToCelsius(int fahrenheit) {
        return (int) Math.round((fahrenheit - 32) * 5.0 / 9.0);
    }

    /**
     * Draws from the cached row for city_id. Each row overwrites the same views, so the last row
     * wins. A count of zero draws nothing, any exception is only logged, and the finally block
     * always closes the cursor.
     */
    protected void FromDatabaseUpdate(String city_id) {
        Cursor dbCursor = null;
        try {
            Log.e("FromDatabaseUpdate : ", "FromDatabaseUpdate");
            dbCursor = objSqlite.fetchCurrentWeatherDataByCityID(city_id);
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_small11);

                String temperature_sign = getResources().getString(R.string.str_temperature_sign);
                while (!dbCursor.isAfterLast()) {

                    // The cached temperature must be an integer Fahrenheit string, as on the
                    // online path.
                    String temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(dbCursor.getString(dbCursor.getColumnIndex("CurrentTemperature")))));

                    updateViews.setViewVisibility(R.id.w_img, View.VISIBLE);
                    updateViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(dbCursor.getString(dbCursor.getColumnIndex("ImageID")), Small_1_1_Service.this));
                    updateViews.setTextViewText(R.id.current_city_name, dbCursor.getString(dbCursor.getColumnIndex("CityName")));
                    updateViews.setTextViewText(R.id.temperature, temperature + temperature_sign);
                    updateViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);

                    dbCursor.moveToNext();
                }
                redirectToMainScreen(updateViews, false);
            }
        } catch (Exception ex) {
            Log.e("1_1_Service FromDatabaseUpdate : ", ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (dbCursor != null) dbCursor.close();
        }
    }

    /**
     * The service is only started and never bound, so it hands out no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
