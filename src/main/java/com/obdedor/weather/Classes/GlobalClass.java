/*
 * Holds process-wide state as public static fields: unit and format choices, loaded weather lists,
 * city id lists and cached bitmaps. It also offers static helpers that convert imperial readings
 * to metric and map weather or wind names to drawable ids. Any class can read or change these
 * fields directly.
 */
package com.obdedor.weather.Classes;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.obdedor.weather.R;

import java.util.ArrayList;

public class GlobalClass extends Application {

	public static boolean isRetrievePhotosOnWiFi;
	public static boolean hasLoadedMainScreenData;
	public static boolean hasStartedFetchingDataInBackground;
	public static String selectedCityID = "";

	public static String selectedTempUnit = "C";
	public static int selectedCityPosition;
	public static String selectedFormat_Speed = "km/h";
	public static String selectedFormat_Distance = "km";
	public static String selectedFormat_Pressure = "mb";
	public static String selectedFormat_Time = "";
	public static String selectedFormat_Date = "";
	public static boolean is48HourForecast = false;

	public static String isPhotosBackground = "Off";

	public static Bitmap b1_1, b1_2, b1_3, b1_4;
	public static Bitmap b2_1, b2_2, b2_3, b2_4;
	public static Bitmap b3_1, b3_2, b3_3, b3_4;
	public static Bitmap b4_1, b4_2, b4_3, b4_4;
	public static Bitmap b5_1, b5_2, b5_3, b5_4;
	public static int pos;
	public static int Current_pos;
	public static Bitmap[] arrayOfBitmap = new Bitmap[4];

	public static int position_identifier = 0;

	public static ArrayList<CurrentWeatherData> arrayWeatherData = new ArrayList<CurrentWeatherData>();

	public static ArrayList<FullForecastData> arrayFullForecastData = new ArrayList<FullForecastData>();

	public static ArrayList<String> arrayAddedCitiesID = new ArrayList<String>();

	public static ArrayList<String> arrayFullForecastVisitedCitiesID = new ArrayList<String>();

	/**
	 * Rounds to the nearest degree, e.g. 68 gives 36 * 5 / 9 = 20, and 212 gives 100.
	 */
	public static int F_To_C(int temperature) {
		return (int) Math.round((temperature - 32) * 5.0 / 9.0);
	}

	public static float MPH_To_kmph(float speed) {
		return speed * 1.6f;
	}

	public static float MPH_To_MS(float speed) {
		// Math.round yields a whole number, so 10 mph gives 4.444 and then 4.0.
		return Math.round(speed * 0.4444);
	}

	public static float MPH_To_Knot(float speed) {
		// Rounded to whole knots, e.g. 10 mph gives about 8.69 and then 9.0.
		return Math.round(speed * 0.868976242);
	}

	public static float Miles_To_Km(float wind_speed) {
		return wind_speed * 1.6f;
	}

	public static float Inch_To_Mb(float pressure) {
		// Rounded to whole millibars, e.g. 29.92 inches gives about 1013.2 and then 1013.0.
		return Math.round(pressure * 33.86378f);
	}

	public static float Inch_To_TORR(float pressure) {
		return Math.round(pressure * 25.4f);
	}

	public static float Inch_To_KPa(float pressure) {
		return Math.round(pressure * 3.38638f);
	}

	public static float Inch_To_mm(float pressure) {
		// Divides by inches per millimetre, so 29.92 gives about 759.97, rounded to 760.0.
		return Math.round(pressure / 0.03937);
	}

	/**
	 * Looks up the drawable named ic_ plus the name. If it is absent, retries with the last
	 * character dropped, e.g. ic_abc1 then ic_abc, and finally falls back to ic_not_available.
	 */
	public static int getWeatherImage(String name, Context ctx) {
		name = "ic_" + name;
		int resId = ctx.getResources().getIdentifier("drawable/" + name,
				"drawable", ctx.getPackageName());
		if (resId == 0) {
			String temp = ("drawable/" + name).substring(0,
					("drawable/" + name).length() - 1);
			resId = ctx.getResources().getIdentifier(temp, "drawable",
					ctx.getPackageName());
			if (resId == 0) {
				resId = R.drawable.ic_not_available;
			}
		}
		return resId;

	}

	/**
	 * Makes the same two lookups as getWeatherImage with the ic_wind_ prefix but has no fallback,
	 * so it returns 0 when neither drawable exists.
	 */
	public static int getWindImage(String name, Context ctx) {
		name = "ic_wind_" + name;
		int resId = ctx.getResources().getIdentifier("drawable/" + name,
				"drawable", ctx.getPackageName());
		if (resId == 0) {
			String temp = ("drawable/" + name).substring(0,
					("drawable/" + name).length() - 1);
			resId = ctx.getResources().getIdentifier(temp, "drawable",
					ctx.getPackageName());
		}
		return resId;
	}

}
