package com.obdedor.weather.Classes;

import java.util.ArrayList;

/**
 * This class is used for the current weather data 
 */
public class CurrentWeatherData {

	/**
	 * A city's current conditions with its forecast; the values are kept as text, in the form they
	 * are saved to tblCurrentWeather.
	 */
	public String current_time = "";
	public String city_id = ""; // City ID of the searched city name
	public Double city_latitude = 0.0; // Latitude of the searched city name
	public Double city_longitude = 0.0; // Longitude of the searched city name
	public String city_localTime = "";
	public String city_name = ""; // Searched city name
	public String city_time_zone = "";
	public String city_region = ""; // Searched city Region name
	public String city_country = ""; // Searched city Country name

	public String imageID = "";
	public String description = "";

	public String current_temperature = "";
	public String apparent_temperature = ""; // Apparent temperature of the city
	public String low_temperature = "";
	public String high_temperature = "";
	public String dew_point = "";
	public String wind_speed = "";
	public String wind_name = "";
	public String wind_image = "";
	public String pressure = "";
	public String humidity = "";
	public String photo_src = "";
	public String photo_author = "";
	public String photo_href = "";

	public ArrayList<ForecastData> array_forecast_data = null;

	public CurrentWeatherData() {
		// The list starts empty and is never null after construction.
		array_forecast_data = new ArrayList<ForecastData>();
	}

}
