/*
 * Keeps the large widget's weather views up to date. Each start request reads the widget
 * preferences and the active network; when online with this widget set to a city, it takes
 * coordinates from GPS or from preferences, posts them on a background task to the weather
 * endpoint, parses the JSON reply, draws the values in Celsius and then saves the returned city id
 * and coordinates. When offline it draws the cached SQLite row for the saved city id instead.
 * Every drawn state, empty or filled, goes through redirectToMainScreen, which adds the tap
 * intent, records "empty_w" and replaces the widget's views.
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

public class Large_4_1_Service extends WidgetService {


    ConnectivityManager connectivityManager;
    /**
     * connected is cleared at each start, so a true from an earlier start does not carry over.
     */
    boolean connected = false;
    /**
     * context and jsonResponse are static, so the last response is shared across instances; each
     * fetch clears it first.
     */
    static Context context;
    static JSONObject jsonResponse;
    /**
     * Read from "select_city_widget_4_1" on each start; only the value 1 leads to a fetch, and any
     * other value draws the empty widget.
     */
    int selected_city_widget;
    /**
     * The saved "w_city_id", used only on the offline path; it is "" when none has been saved.
     */
    String cityid_w;
    GPSTracker gps;
    /**
     * These start from the saved strings and may be replaced by a GPS fix; getData treats both
     * being exactly 0.0 as having no location.
     */
    double w_lat;
    double w_lng;
    /**
     * Created only on the offline path, just before FromDatabaseUpdate reads from it.
     */
    Weather_SQLiteAdapter objSqlite = null;

    public Large_4_1_Service() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            selected_city_widget = sharedPref.getInt("select_city_widget_4_1", 0);
            // Only a widget set to a city is refreshed after a configuration change; otherwise its
            // views stay as they were.
            if (selected_city_widget == 1) {
                startService(new Intent(this, Large_4_1_Service.class));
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

        Log.e("widget onStartCommand :: ---------------------------- ", "onStartCommand");

        connected = false;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            selected_city_widget = sharedPref.getInt("select_city_widget_4_1", 0);
            cityid_w = sharedPref.getString("w_city_id", "");
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when no network is active, which keeps connected
            // false and leads to the cached-data path.
            if (networkinfo != null && networkinfo.isAvailable() && networkinfo.isConnected()) {
                // Only Wi-Fi and mobile connections set connected; any other network type leaves
                // it false.
                if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI && networkinfo.isConnectedOrConnecting()) {
                    connected = true;
                }
                if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE && networkinfo.isConnectedOrConnecting()) {
                    connected = true;
                }
            } else {
                connected = false;
            }
        } catch (Exception e) {
            // Any exception while checking leaves connected as it was, normally false, so the
            // offline path runs.
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("Internet Connection Not Present", e.toString());
        }
        Log.i("Network Connection:-", String.valueOf(connected));
        if (connected) {
            try {
                if (selected_city_widget == 1) {
                    Log.e("Create Selected..........", "Yes..");

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    // Coordinates are saved as strings. The default "0" parses to 0.0, while a
                    // string that is not a number makes parseDouble throw; the catch below only
                    // logs that, so nothing is drawn.
                    String lat = sharedPref.getString("w_lat", String.valueOf(0));
                    String lng = sharedPref.getString("w_lng", String.valueOf(0));
                    Log.e("w_lat: ", lat);
                    Log.e("w_lng: ", lng);
                    Log.e("w_city_id: ", sharedPref.getString("w_city_id", "-"));

                    final boolean isUseCurrLoc = sharedPref.getBoolean("UseCurrentLocation", false);
                    final boolean isSelectCurrLoc = sharedPref.getBoolean("isSelect_current_loc", true);
                    // With no stored coordinates both are 0 until GPS or the stored city gives
                    // them.
                    w_lat = Double.parseDouble(lat);
                    w_lng = Double.parseDouble(lng);
                    // With isSelect_current_loc (default true) and UseCurrentLocation on, GPS is
                    // read, and the empty widget without the edit control is drawn when no fix is
                    // available. With UseCurrentLocation off, the empty widget is drawn with the
                    // edit control shown. With isSelect_current_loc false, the saved coordinates
                    // are fetched directly.
                    if (isSelectCurrLoc) {
                        if (isUseCurrLoc) {
                            gps = new GPSTracker(this);
                            if (gps.canGetLocation()) {
                                w_lat = gps.getLatitude();
                                w_lng = gps.getLongitude();
                                getData();
                            } else {
                                notbuild(false);
                            }
                            // The tracker is stopped after the single reading, whether or not a
                            // location was obtained.
                            gps.stopUsingGPS();
                        } else {
                            notbuild(true);
                        }
                    } else {
                        getData();
                    }
                } else {
                    Log.e("Create Selected..........", "No");
                    // A widget not set to a city draws the empty view without the edit-location
                    // control.
                    notbuild(false);
                }
            } catch (Exception e) {
                Log.e("Large_4_1_Service : ", e.getMessage());
                e.printStackTrace();
            }
        } else {
            try {
                // The cache is read for the saved city id even when that id is ""; an IOException
                // from the adapter's constructor is only printed, and nothing is drawn.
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
        // Both coordinates being exactly 0.0 means there is no saved or GPS location, for example
        // on a first run with nothing in preferences, and gives the empty widget without the edit
        // control.
        if (w_lat == 0.0 && w_lng == 0.0) {
            notbuild(false);
        } else {
            // doInBackground runs on a worker thread and onPostExecute on the main thread; the
            // reply passes between them through the static jsonResponse, not through the return
            // value.
            new FetchCurrentLocationCityIDTask().execute(w_lat, w_lng);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears every weather field and hides the image and date. showEditLocation decides whether
     * the edit-location control is shown; the flag is also saved as "empty_w".
     */
    protected void notbuild(boolean showEditLocation) {
        Log.e("notbuild : ", "notbuild");
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large41);
        remoteViews.setViewVisibility(R.id.w_img, View.INVISIBLE);
        remoteViews.setTextViewText(R.id.description, "");
        remoteViews.setTextViewText(R.id.temperature, "");
        remoteViews.setTextViewText(R.id.current_city_name, "");
        remoteViews.setTextViewText(R.id.feel, "");
        remoteViews.setTextViewText(R.id.max_min, "");
        remoteViews.setViewVisibility(R.id.date_time, View.INVISIBLE);

        if (showEditLocation) {
            remoteViews.setViewVisibility(R.id.edit_location, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
        }
        // empty_w is saved as true here whichever way showEditLocation is set.
        redirectToMainScreen(remoteViews, true);
    }

    private int convertFahrenheitToCelsius(int fahrenheit) {
        // The rounded Fahrenheit to Celsius value, e.g. 70 gives 190 / 9 = 21.1, rounded to 21; 31
        // gives -5 / 9 = -0.56, rounded to -1.
        return (int) Math.round(5.0 * (fahrenheit - 32) / 9);
    }

    /**
     * Makes one fetch per start: doInBackground posts the coordinates, then onPostExecute parses
     * the reply, draws it and saves the location once a city id has been read. The display strings
     * are filled by parseJSON and read by buildUpdate, and both run on the main thread.
     */
    private class FetchCurrentLocationCityIDTask extends AsyncTask<Double, Void, Void> {

        /**
         * These hold the coordinates actually sent, so the same values are saved after a reply.
         */
        double lat, lng;
        String current_temperature, description, current_city_name, max, min, feels_like, w_img,
                cityid;

        @Override
        protected Void doInBackground(Double... params) {
            jsonResponse = null;
            try {
                String model = Build.MODEL;
                // The device's ANDROID_ID is sent as the "serial" field.
                String id = Settings.Secure.getString(Large_4_1_Service.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                Context context = Large_4_1_Service.this;
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                String lang_code = Locale.getDefault().getLanguage();
                lat = params[0];
                lng = params[1];
                // Capacity 8 matches the eight fields added below.
                List<NameValuePair> urlParams = new ArrayList<NameValuePair>(8);
                urlParams.add(new BasicNameValuePair("latitude", Double.toString(params[0])));
                urlParams.add(new BasicNameValuePair("longitude", Double.toString(params[1])));
                urlParams.add(new BasicNameValuePair("lang", lang_code));
                urlParams.add(new BasicNameValuePair("serial", id));
                urlParams.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English) + " (Widget)"));
                urlParams.add(new BasicNameValuePair("version", version));
                urlParams.add(new BasicNameValuePair("device_id", "Android"));
                urlParams.add(new BasicNameValuePair("device_name", model));
                // The endpoint is the concatenation of two string resources.
                String strPostUrl = getResources().getString(R.string.link) + getResources().getString(R.string.link_current_weather);

                //Creating HTTP Client
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(strPostUrl);
                // The fields are sent as a UTF-8 form-encoded POST body.
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParams, "UTF-8");
                httppost.setEntity(formEntity);

                //Making HTTP Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // Any failure, whether network, HTTP status or JSON, is only logged. jsonResponse
                // then stays null (it is cleared above), and onPostExecute draws nothing.
                jsonResponse = new JSONObject(httpclient.execute(httppost, responseHandler));

                Log.e("jsonResponse: ", "response received successfully");
            } catch (Exception e) {
                Log.e("FetchCurrentLocationDataTask - doInBackground ", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The coordinates and city id are saved once parseJSON has read the city id; before
            // that cityid is null and the saved location is left as it was.
            if (jsonResponse != null && jsonResponse.length() > 0) {
                parseJSON(jsonResponse);
                if (cityid != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Large_4_1_Service.this).edit();
                    editor.putString("w_lat", String.valueOf(lat));
                    editor.putString("w_lng", String.valueOf(lng));
                    editor.putString("w_city_id", String.valueOf(cityid));
                    // commit writes the preferences synchronously on the main thread before the
                    // method returns.
                    editor.commit();
                }
            }
        }

        private void parseJSON(JSONObject jsonObject)
        {
            try {
                CurrentWeatherData objCurrentWeatherData = new CurrentWeatherData();
                ArrayList<ForecastData> array_forecast_data = new ArrayList<ForecastData>();

                // getString and getJSONObject throw on a missing key, so every field read without
                // a has() check is required. A single missing key sends control to the catch,
                // which empties the widget. Only region, image, photo, the forecast images and the
                // precipitation fields are optional.
                objCurrentWeatherData.current_time = jsonObject.getString("current_time");

                JSONObject city_obj = jsonObject.getJSONObject("city");
                objCurrentWeatherData.city_id = city_obj.getString("id");
                // cityid is set before most fields are read. If a later field fails, the widget is
                // emptied, yet onPostExecute still saves the coordinates and this city id.
                cityid = objCurrentWeatherData.city_id;
                objCurrentWeatherData.city_name = city_obj.getString("name");
                current_city_name = city_obj.getString("name");
                objCurrentWeatherData.city_country = city_obj.getString("country");
                if (city_obj.has("region"))
                    objCurrentWeatherData.city_region = city_obj.getString("region");
                else
                    objCurrentWeatherData.city_region = "";
                objCurrentWeatherData.city_localTime = city_obj.getString("local_time");

                JSONObject current_weather_object = jsonObject.getJSONObject("current_weather");
                if (current_weather_object.has("image"))
                    objCurrentWeatherData.imageID = current_weather_object.getString("image");
                else
                    objCurrentWeatherData.imageID = "0";

                objCurrentWeatherData.description = current_weather_object.getString("description");
                objCurrentWeatherData.current_temperature = current_weather_object.getString("current_temperature");
                objCurrentWeatherData.apparent_temperature = current_weather_object.getString("apparent_temperature");
                objCurrentWeatherData.dew_point = current_weather_object.getString("dew_point");
                objCurrentWeatherData.wind_speed = current_weather_object.getString("wind_speed");
                objCurrentWeatherData.wind_name = current_weather_object.getString("wind_name");
                objCurrentWeatherData.pressure = current_weather_object.getString("pressure");
                objCurrentWeatherData.humidity = current_weather_object.getString("humidity");
                objCurrentWeatherData.low_temperature = current_weather_object.getString("low_temperature");
                objCurrentWeatherData.high_temperature = current_weather_object.getString("high_temperature");

                w_img = objCurrentWeatherData.imageID;
                description = current_weather_object.getString("description");
                // Temperatures must be whole-number strings: "70" becomes 21, while "70.5" makes
                // parseInt throw and empties the widget through the catch.
                current_temperature = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather_object.getString("current_temperature"))));
                feels_like = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather_object.getString("apparent_temperature"))));
                max = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather_object.getString("high_temperature"))));
                min = String.valueOf(convertFahrenheitToCelsius(Integer.parseInt(current_weather_object.getString("low_temperature"))));

                if (current_weather_object.has("photo")) {
                    JSONObject current_weather_photo_object = current_weather_object.getJSONObject("photo");
                    objCurrentWeatherData.photo_src = current_weather_photo_object.getString("src");
                    objCurrentWeatherData.photo_author = current_weather_photo_object.getString("author");
                    objCurrentWeatherData.photo_href = current_weather_photo_object.getString("href");
                } else {
                    objCurrentWeatherData.photo_src = "";
                    objCurrentWeatherData.photo_author = "";
                    objCurrentWeatherData.photo_href = "";
                }

                // The forecast array is required too: if it is missing, the widget is emptied even
                // though every current-weather field parsed.
                JSONArray forecast_array = jsonObject.getJSONArray("forecast");
                for (int i = 0; i < forecast_array.length(); i++) {
                    ForecastData objForecastData = new ForecastData();

                    JSONObject forecast_obj = forecast_array.getJSONObject(i);

                    objForecastData.dayOfWeek = forecast_obj.getString("day_of_week");
                    objForecastData.part_of_day = forecast_obj.getString("part_of_day");
                    objForecastData.local_date_time = forecast_obj.getString("city_local_time");

                    if (forecast_obj.has("weather_image"))
                        objForecastData.weather_image = forecast_obj.getString("weather_image");
                    else
                        objForecastData.weather_image = "0";

                    if (forecast_obj.has("wind_image"))
                        objForecastData.wind_image = forecast_obj.getString("wind_image");
                    else
                        objForecastData.wind_image = "0";

                    objForecastData.weather_description = forecast_obj.getString("weather_description");
                    objForecastData.current_temperature = forecast_obj.getString("current_temperature");
                    objForecastData.apparent_temperature = forecast_obj.getString("apparent_temperature");
                    objForecastData.high_temperature = forecast_obj.getString("high_temperature");
                    objForecastData.low_temperature = forecast_obj.getString("low_temperature");
                    objForecastData.dew_point = forecast_obj.getString("dew_point");
                    objForecastData.wind_name = forecast_obj.getString("wind_name");
                    objForecastData.wind_speed = forecast_obj.getString("wind_speed");
                    objForecastData.humidity = forecast_obj.getString("humidity");

                    if (forecast_obj.has("precipitation_sum"))
                        objForecastData.precipitation_sum = forecast_obj.getString("precipitation_sum");
                    else
                        objForecastData.precipitation_sum = "-1";

                    if (forecast_obj.has("precipitation_probability"))
                        objForecastData.precipitation_probability = forecast_obj.getString("precipitation_probability");
                    else
                        objForecastData.precipitation_probability = "-1";

                    objForecastData.sunrise = forecast_obj.getString("sunrise");
                    objForecastData.sunset = forecast_obj.getString("sunset");

                    array_forecast_data.add(objForecastData);
                }

                objCurrentWeatherData.array_forecast_data = array_forecast_data;

                // Drawing waits until the whole reply, forecast included, has parsed.
                buildUpdate();
            } catch (Exception e) {
                Log.e("MainActivity - parseJSON ", e.getMessage());
                e.printStackTrace();
                // A reply that cannot be parsed leaves the edit-location control visible.
                notbuild(true);
            }
        }

        private void buildUpdate() {
            Log.e("buildUpdate : ", "buildUpdate");
            String temperature_sign = getResources().getString(R.string.str_temperature_sign);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large41);
            remoteViews.setViewVisibility(R.id.w_img, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(w_img, Large_4_1_Service.this));
            remoteViews.setTextViewText(R.id.description, description);
            // For a current_temperature of "70", the text is 21 followed by the temperature-sign
            // string.
            remoteViews.setTextViewText(R.id.temperature, current_temperature + temperature_sign);
            remoteViews.setTextViewText(R.id.current_city_name, current_city_name);
            remoteViews.setTextViewText(R.id.feel, getString(R.string.str_Feels) + " " + feels_like + temperature_sign);
            remoteViews.setTextViewText(R.id.max_min, getString(R.string.str_Max) + " " + max + temperature_sign + "   " + getString(R.string.str_Min) + " " + min + temperature_sign);
            remoteViews.setViewVisibility(R.id.date_time, View.VISIBLE);
            // A filled online view hides the edit-location control, unlike the cached view drawn
            // by FromDatabaseUpdate.
            remoteViews.setViewVisibility(R.id.edit_location, View.INVISIBLE);
            redirectToMainScreen(remoteViews, false);
        }
    }


    /**
     * Tapping the widget root opens MainActivity with the extra "from_widget". CLEAR_TOP removes
     * any activities above an existing MainActivity in its task, and FLAG_CANCEL_CURRENT drops an
     * earlier PendingIntent with the same request code so the new one is used.
     */
    public void redirectToMainScreen(RemoteViews remoteViews, boolean isEmpty) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("from_widget", true);
        // Request code 41 keeps this widget's PendingIntent apart from the other widgets' intents.
        PendingIntent pi = PendingIntent.getActivity(this, 41, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.w_lagrg_4_1, pi);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Large_4_1_Service.this).edit();
        // isEmpty is saved as "empty_w" before the views are pushed, so the flag matches the state
        // being drawn.
        editor.putBoolean("empty_w", isEmpty);
        editor.commit();

        ComponentName thisWidget = new ComponentName(this, Large_4_1_Widget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // updateAppWidget on the provider's ComponentName sends these views to every instance of
        // Large_4_1_Widget at once.
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }

    /**
     * Draws the widget from the cached current-weather rows for the given city id, using the same
     * Celsius conversion as the online path.
     */
    protected void FromDatabaseUpdate(String city_id) {
        Cursor c = null;
        try {
            Log.e("FromDatabaseUpdate : ", "FromDatabaseUpdate..." + city_id);

            c = objSqlite.fetchCurrentWeatherDataByCityID(city_id);
            // When there is no cached row, nothing is drawn: the widget keeps its previous views
            // and empty_w is not changed.
            if (c.getCount() > 0) {
                c.moveToFirst();
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_appwidget_large41);
                String temperature_sign = getResources().getString(R.string.str_temperature_sign);

                // Every row sets the same views, so when there is more than one row, the last
                // row's values are the ones shown.
                while (!c.isAfterLast()) {
                    int temp = 0, max = 0, min = 0, feels = 0;

                    // Stored temperatures are parsed as whole Fahrenheit strings; a non-integer or
                    // null value throws and is caught below, which leaves the widget unchanged.
                    temp = convertFahrenheitToCelsius(Integer.parseInt(c.getString(c.getColumnIndex("CurrentTemperature"))));
                    max = convertFahrenheitToCelsius(Integer.parseInt(c.getString(c.getColumnIndex("HighTemperature"))));
                    min = convertFahrenheitToCelsius(Integer.parseInt(c.getString(c.getColumnIndex("LowTemperature"))));
                    feels = convertFahrenheitToCelsius(Integer.parseInt(c.getString(c.getColumnIndex("ApparentTemperature"))));


                    remoteViews.setViewVisibility(R.id.w_img, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.w_img, GlobalClass.getWeatherImage(c.getString(c.getColumnIndex("ImageID")), Large_4_1_Service.this));
                    remoteViews.setTextViewText(R.id.description, c.getString(c.getColumnIndex("Description")));
                    remoteViews.setTextViewText(R.id.temperature, temp + temperature_sign);
                    remoteViews.setTextViewText(R.id.current_city_name, c.getString(c.getColumnIndex("CityName")));
                    remoteViews.setTextViewText(R.id.feel, getString(R.string.str_Feels) + " " + feels + temperature_sign);
                    remoteViews.setTextViewText(R.id.max_min,
                            getString(R.string.str_Max) + " " + max + temperature_sign + "   " +
                                    getString(R.string.str_Min) + " " + min + temperature_sign);
                    remoteViews.setViewVisibility(R.id.date_time, View.VISIBLE);
                    // Cached data keeps the edit-location control visible, even though empty_w is
                    // saved as false.
                    remoteViews.setViewVisibility(R.id.edit_location, View.VISIBLE);

                    c.moveToNext();
                }
                redirectToMainScreen(remoteViews, false);
            }
        } catch (Exception e) {
            Log.e("Large_4_2_Service FromDatabaseUpdate : ", e.getMessage());
            e.printStackTrace();
        } finally {
            // c stays null when the fetch itself threw; otherwise the cursor is closed even after
            // a parse failure.
            if (c != null) c.close();
        }
    }

}
