package com.obdedor.weather.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdedor.weather.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt weather.sqlite that ships as a raw resource and is copied into the app's
 * databases directory on first use; onCreate and onUpgrade stay empty because the schema comes
 * from that file.
 */
public class Weather_SQLiteAdapter extends SQLiteOpenHelper {

	private String DB_PATH;

	private static String DB_NAME = "weather.sqlite";

	public SQLiteDatabase myDataBase;

	private Context mycontext;

	public Weather_SQLiteAdapter(Context context) throws IOException {
		super(context, DB_NAME, null, 1);
		this.mycontext = context;

		// The app's databases folder, so checkdatabase, copydatabase and opendatabase all agree
		// on this directory.
		DB_PATH = mycontext.getDatabasePath(DB_NAME).getParent() + "/";
		// The file's existence alone decides whether to copy; a failed copy deletes its file, so
		// the next start copies again.
		boolean dbexist = checkdatabase();
		if (dbexist) {
			opendatabase();
		} else {
			System.out.println("Database doesn't exist");
			createdatabase();
		}
	}

	public void createdatabase() throws IOException {
		boolean dbexist = checkdatabase();
		if (!dbexist) {
			// Creates the databases directory and an empty database file, so the copy below has a
			// folder to write into and then overwrites that file.
			this.getReadableDatabase();
			try {
				copydatabase();
			} catch (Exception e) {
				// The empty or partial file is removed, then any failure here surfaces as an
				// Error, which is not a checked exception and usually ends the process.
				new File(DB_PATH + DB_NAME).delete();
				throw new Error("Error copying database");
			}
		}
	}

	private boolean checkdatabase() {
		boolean checkdb = false;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}

	private void copydatabase() {
		InputStream myinput = null;
		OutputStream myoutput = null;
		try {
			myinput = mycontext.getResources().openRawResource(
					R.raw.weather);

			Log.i("DB", "InputStream created");
			String outfilename = DB_PATH + DB_NAME;
			Log.i("DB", "outfilename : " + outfilename);
			myoutput = new FileOutputStream(outfilename);
			Log.i("DB", "myoutput : " + outfilename);
			int size = 0;

			int count = 0;
			byte[] buffer = new byte[1024];
			Log.i("DB", "Transfer Start");
			// Copies in 1024-byte blocks until read returns -1 (end of stream); each block is
			// logged.
			while ((size = myinput.read(buffer)) > 0) {
				Log.i("DB", "Transfer Read : " + size);
				myoutput.write(buffer, 0, size);
				Log.i("DB", "Transfer Progress : " + count++);
			}

			myoutput.flush();
			myoutput.close();
			myinput.close();

			// On success the copied file is opened read-write into myDataBase; an IOException
			// goes on to createdatabase.
			opendatabase();
		} catch (IOException e) {
			Log.e("DB", "Error : " + e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			// On a failed copy the streams are closed here too (closing twice does nothing).
			try {
				if (myoutput != null) myoutput.close();
				if (myinput != null) myinput.close();
			} catch (IOException e) {
				Log.e("DB", "Error : " + e.getMessage());
			}
		}

	}

	public void opendatabase() throws SQLException {
		String mypath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(mypath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	@Override
	public synchronized void close() {
		// Closes the handle opened by opendatabase as well as any handle the helper opened itself.
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/******************** FEW DATA FOR WIDGET ONLY *******************/
	public Cursor fetchCurrentWeatherDataForWidget() {
		String query = "SELECT CityID,CityName,CityRegion,CityCountry,CityLatitude,CityLongitude from tblCurrentWeather";
		// The caller owns the returned cursor and must close it.
		Cursor c = myDataBase.rawQuery(query, null);
		return c;
	}

	/******************** CURRENT WEATHER DATA *******************/

	/**
	 * This method is used to get the current weather data added in the current
	 * weather table
	 * 
	 * @return Returns all the current weather data added in database
	 */
	public Cursor fetchCurrentWeatherData() {
		String query = "SELECT * from tblCurrentWeather";
		Cursor c = myDataBase.rawQuery(query, null);
		return c;
	}

	/**
	 * This method is used to get the current weather forecast data added by the
	 * city id
	 * 
	 * @return Returns the current weather forecast data added for the city id
	 */
	public Cursor fetchCurrentWeatherForecastData(String City_ID) {
		// Every forecast row for the city, in whatever order the table returns them.
		String query = "SELECT * from tblCityForecastWeather where CityID=?";
		Cursor c = myDataBase.rawQuery(query,
				new String[] { String.valueOf(City_ID) });
		return c;
	}

	/**
	 * This method is used to add the current weather forecast
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the current weather forecast
	 * @param CityLocalTime
	 *            - Local time of the City
	 * @param DayOfWeek
	 *            - Day of the week
	 * @param PartOfDay
	 *            - Part of the day
	 * @param WeatherImage
	 *            - Weather Image to be shown in forecast
	 * @param WindImage
	 *            - Wind Image to be shown in forecast
	 * @param WeatherDescription
	 *            - Weather condition description
	 * @param CurrentTemperature
	 *            - Current Temperature
	 * @param ApparentTemperature
	 *            - Apparent Temperature
	 * @param LowTemperature
	 *            - Low Temperature
	 * @param HighTemperature
	 *            - High Temperature
	 * @param DewPoint
	 *            - Dew Point
	 * @param Humidity
	 *            - Humidity percentage
	 * @param WindName
	 *            - Wind Name
	 * @param WindSpeed
	 *            - Wind Speed
	 * @param PrecipitationProbability
	 * @param PrecipitationSum
	 * @param Sunset
	 *            - Sunset time
	 * @param Sunrise
	 *            - Sunrise time
	 * @return On successful adding it will return the rowID of the inserted row
	 */
	public long insertCurrentWeatherForecast(String City_ID,
			String CityLocalTime, String DayOfWeek, String PartOfDay,
			String WeatherImage, String WindImage, String WeatherDescription,
			String CurrentTemperature, String ApparentTemperature,
			String LowTemperature, String HighTemperature, String DewPoint,
			String Humidity, String WindName, String WindSpeed,
			String PrecipitationProbability, String PrecipitationSum,
			String Sunset, String Sunrise) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("CityID", City_ID);
			initialValues.put("CityLocalTime", CityLocalTime);
			initialValues.put("DayOfWeek", DayOfWeek);
			initialValues.put("PartOfDay", PartOfDay);
			initialValues.put("WeatherImage", WeatherImage);
			initialValues.put("WindImage", WindImage);
			initialValues.put("Description", WeatherDescription);
			initialValues.put("CurrentTemperature", CurrentTemperature);
			initialValues.put("ApparentTemperature", ApparentTemperature);
			initialValues.put("LowTemperature", LowTemperature);
			initialValues.put("HighTemperature", HighTemperature);
			initialValues.put("DewPoint", DewPoint);
			initialValues.put("Humidity", Humidity);
			initialValues.put("WindName", WindName);
			initialValues.put("WindSpeed", WindSpeed);
			initialValues.put("PrecipitationProbability",
					PrecipitationProbability);
			initialValues.put("PrecipitationSum", PrecipitationSum);
			initialValues.put("Sunset", Sunset);
			initialValues.put("Sunrise", Sunrise);
			return myDataBase.insert("tblCityForecastWeather", null,
					initialValues);
		} catch (Exception ex) {
			Log.e("error: ", ex.getMessage());
			ex.printStackTrace();
		}
		// 0 is returned when an exception is caught; insert itself returns -1 when the row is
		// rejected.
		return 0;
	}

	/**
	 * This method is used to get the current weather data added by the city id
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the current weather
	 * @return the current weather data stored for the city id
	 */
	public Cursor fetchCurrentWeatherDataByCityID(String City_ID) {
		String query = "SELECT * from tblCurrentWeather where CityID=?";
		Cursor c = myDataBase.rawQuery(query,
				new String[] { String.valueOf(City_ID) });
		return c;
	}

	/**
	 * This method is used to insert the current weather details of the city
	 * added
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the current weather
	 * @param Local_Time
	 *            - Local time of the city
	 * @param City_Name
	 *            - Name of the city added
	 * @param Latitude
	 *            - Latitude of the city
	 * @param Longitude
	 *            - Longitude of the city
	 * @param Region
	 *            - Region in which the city falls
	 * @param Country
	 *            - Country of the city
	 * @param ImageID
	 *            - Weather Image
	 * @param Description
	 *            - Weather condition description
	 * @param CurrentTemperature
	 *            - Current temperature of the city
	 * @param ApparentTemperature
	 *            - Apparent temperature of the city
	 * @param LowTemperature
	 *            - Low temperature of the day
	 * @param HighTemperature
	 *            - High temperature of the day
	 * @param DewPoint
	 *            - Dew Point of the day
	 * @param WindSpeed
	 *            - Wind speed of the day
	 * @param WindName
	 *            - Name of the wind
	 * @param WindImage
	 *            - Wind Image
	 * @param Pressure
	 *            - Pressure
	 * @param Humidity
	 *            - Humidity
	 * @param PhotoSrc
	 *            - Source of Photo
	 * @param PhotoAuthor
	 *            - Photo Author
	 * @param PhotoHref
	 */
	public long insertCurrentWeatherData(String City_ID, String Local_Time,
			String City_Name, double Latitude, double Longitude, String Region,
			String Country, String ImageID, String Description,
			String CurrentTemperature, String ApparentTemperature,
			String LowTemperature, String HighTemperature, String DewPoint,
			String WindSpeed, String WindName, String WindImage,
			String Pressure, String Humidity, String PhotoSrc,
			String PhotoAuthor, String PhotoHref, String CurrentTime,
			String City_Timezone) {
		try {
			Cursor c;
			// Keeps one row per city: the existing row is counted, deleted and then written again.
			String selectQuery = "SELECT count(*) FROM tblCurrentWeather where CityID=?";
			c = myDataBase.rawQuery(selectQuery,
					new String[] { String.valueOf(City_ID) });

			int insertCount = 0;

			if (c.moveToFirst()) {
				insertCount = c.getInt(0);
			}

			c.close();

			// replace any existing row for this city
			if (insertCount > 0) {
				// The delete and the insert do not run in one transaction, so a failed insert
				// leaves the city with no row.
				myDataBase.delete("tblCurrentWeather", "CityID=?",
						new String[] { String.valueOf(City_ID) });
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put("CityID", City_ID);
			initialValues.put("CityLocalTime", Local_Time);
			initialValues.put("CityName", City_Name);
			// Latitude and longitude are stored as REAL values; every other field here is text.
			initialValues.put("CityLatitude", Latitude);
			initialValues.put("CityLongitude", Longitude);
			initialValues.put("CityRegion", Region);
			initialValues.put("CityCountry", Country);
			initialValues.put("ImageID", ImageID);
			initialValues.put("Description", Description);
			initialValues.put("CurrentTemperature", CurrentTemperature);
			initialValues.put("ApparentTemperature", ApparentTemperature);
			initialValues.put("LowTemperature", LowTemperature);
			initialValues.put("HighTemperature", HighTemperature);
			initialValues.put("DewPoint", DewPoint);
			initialValues.put("WindSpeed", WindSpeed);
			initialValues.put("WindName", WindName);
			initialValues.put("WindImage", WindImage);
			initialValues.put("Pressure", Pressure);
			initialValues.put("Humidity", Humidity);
			initialValues.put("PhotoSrc", PhotoSrc);
			initialValues.put("PhotoAuthor", PhotoAuthor);
			initialValues.put("PhotoHref", PhotoHref);
			initialValues.put("CurrentTime", CurrentTime);
			initialValues.put("CityTimeZone", City_Timezone);

			return myDataBase.insert("tblCurrentWeather", null, initialValues);
		} catch (Exception ex) {
			Log.e("error: ", ex.getMessage());
			ex.printStackTrace();
		}
		// 0 is returned when an exception is caught, -1 when the insert fails without an
		// exception.
		return 0;
	}

	/**
	 * This method is used to delete the current weather details added of the
	 * city
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the current weather
	 * @return the number of rows affected after deleting the current weather
	 *         details of the city
	 */
	public int deleteCurrentWeatherDataByCityID(String City_ID) {
		// Removes only the current weather row; forecast rows for the city must be deleted
		// separately.
		int delRowsCount = myDataBase.delete("tblCurrentWeather", "CityID=?",
				new String[] { String.valueOf(City_ID) });
		Log.e("delRowsCount: ", Integer.toString(delRowsCount));
		return delRowsCount;
	}

	/******************** FORECAST DATA *******************/

	/**
	 * This method is used to delete the current weather forecast added for the
	 * particular city
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the current weather forecast
	 * @return the number of rows affected after deleting the current weather
	 */
	public int deleteForecastDataByCityID(String City_ID) {
		int delRowsCount = myDataBase.delete("tblCityForecastWeather",
				"CityID=?", new String[] { String.valueOf(City_ID) });
		Log.e("delRowsCount: ", Integer.toString(delRowsCount));
		return delRowsCount;
	}

	/******************** 14 DAY FORECAST DATA *******************/

	/**
	 * This method is used to get the 14 days ahead weather forecast data added
	 * by the city id
	 * 
	 * @return Returns the 14 days ahead weather forecast data added for the city
	 *         id
	 */
	public Cursor fetch14DaysForecastData(String City_ID) {
		String query = "SELECT * from tbl14DayForecast where CityID=?";
		Cursor c = myDataBase.rawQuery(query,
				new String[] { String.valueOf(City_ID) });
		return c;
	}

	/**
	 * This method is used to delete the 14 days ahead weather forecast added
	 * for the particular city
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the 14 days ahead weather
	 *            forecast
	 * @return the number of rows affected after deleting the 14 days ahead
	 *         weather forecast added for the particular city
	 */
	public int delete14DaysForecastDataByCityID(String City_ID) {
		int delRowsCount = myDataBase.delete("tbl14DayForecast", "CityID=?",
				new String[] { String.valueOf(City_ID) });
		Log.e("delRowsCount: ", Integer.toString(delRowsCount));
		return delRowsCount;
	}

	/**
	 * This method is used to add the 14 days ahead weather forecast
	 * 
	 * @param City_ID
	 *            - City ID for the city added for the 14 days ahead weather
	 *            forecast
	 * @param Date
	 * @param DayOfWeek
	 *            - Day of the week
	 * @param Description
	 *            - Weather condition description
	 * @param WeatherImage
	 *            - Weather Image to be shown in forecast
	 * @param WindImage
	 *            - Wind Image to be shown in forecast
	 * @param ApparentTemperature
	 *            - Apparent Temperature
	 * @param LowTemperature
	 *            - Low Temperature
	 * @param HighTemperature
	 *            - High Temperature
	 * @param WindName
	 *            - Wind Name
	 * @param WindSpeed
	 *            - Wind Speed
	 * @param Humidity
	 *            - Humidity percentage
	 * @param PrecipitationProbability
	 * @param PrecipitationSum
	 * @param Sunrise
	 *            - Sunrise time
	 * @param Sunset
	 *            - Sunset time
	 * @return On successful adding it will return the rowID of the inserted row
	 */
	public long insert14DayForecast(String City_ID, String Date,
			String DayOfWeek, String Description, String WeatherImage,
			String WindImage, String ApparentTemperature,
			String LowTemperature, String HighTemperature, String WindName,
			String WindSpeed, String Humidity, String PrecipitationProbability,
			String PrecipitationSum, String Sunrise, String Sunset,
			String LocalTime, String CityTimeZone) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("CityID", City_ID);
			initialValues.put("Date", Date);
			initialValues.put("DayOfWeek", DayOfWeek);
			initialValues.put("Description", Description);
			initialValues.put("WeatherImage", WeatherImage);
			initialValues.put("WindImage", WindImage);
			initialValues.put("ApparentTemperature", ApparentTemperature);
			initialValues.put("LowTemperature", LowTemperature);
			initialValues.put("HighTemperature", HighTemperature);
			initialValues.put("WindName", WindName);
			initialValues.put("WindSpeed", WindSpeed);
			initialValues.put("Humidity", Humidity);
			initialValues.put("PrecipitationProbability",
					PrecipitationProbability);
			initialValues.put("PrecipitationSum", PrecipitationSum);
			initialValues.put("Sunset", Sunset);
			initialValues.put("Sunrise", Sunrise);
			initialValues.put("CityLocalTime", LocalTime);
			initialValues.put("CityTimeZone", CityTimeZone);
			// Appends a row without removing older rows for the city; callers clear them first
			// with delete14DaysForecastDataByCityID.
			return myDataBase.insert("tbl14DayForecast", null, initialValues);
		} catch (Exception ex) {
			Log.e("error: ", ex.getMessage());
			ex.printStackTrace();
		}
		return 0;
	}

}
