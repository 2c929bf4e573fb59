package com.obdedor.weather.Classes;

/**
 * One day of the 14-day forecast, matching a row in tbl14DayForecast; every field defaults to an
 * empty string.
 */
public class FullForecastData {

	public String city_time_zone = ""; // Time zone of the city
	public String dayOfWeek = ""; // Day of the week
	public String weather_image = "";
	public String wind_image = "";
	public String weather_description = ""; // Weather condition description of
											// the city
	public String date = ""; // Local date of the city
	public String apparent_temperature = "";
	public String high_temperature = ""; // High temperature of the day
	public String low_temperature = "";
	public String wind_name = "";
	public String humidity = ""; // Humidity of the city
	public String wind_speed = ""; // Wind Speed of the city
	public String precipitation_probability = "";
	public String precipitation_sum = "";
	public String sunrise = ""; // Sunrise time of the city
	public String sunset = ""; // Sunset time of the city
}
