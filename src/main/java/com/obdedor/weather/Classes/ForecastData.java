package com.obdedor.weather.Classes;

/**
 * This class is used for the current weather forecast data of the city
 */
public class ForecastData {

	/**
	 * One forecast entry for a city, matching a row in tblCityForecastWeather; every field
	 * defaults to an empty string, not null.
	 */
	public String dayOfWeek = ""; // Day of the week
	public String part_of_day = "";
	public String local_date_time = ""; // Local date time of the city
	public String weather_image = "";
	public String wind_image = "";
	public String weather_description = ""; // Weather condition description of
											// the city
	public String current_temperature = ""; // Current temperature of the city
	public String apparent_temperature = "";
	public String high_temperature = "";
	public String low_temperature = "";
	public String dew_point = ""; // Dew Point of the city
	public String wind_name = "";
	public String humidity = ""; // Humidity of the city
	public String wind_speed = ""; // Wind Speed of the city
	public String precipitation_probability = "";
	public String precipitation_sum = "";
	public String sunrise = ""; // Sunrise time of the city
	public String sunset = ""; // Sunset time of the city
}
