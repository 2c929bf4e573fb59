package com.obdedor.weather.Classes;

/**
 * This class is used for the searched result of the city
 */
public class SearchData { 
	
	/**
	 * One city search result; text fields default to empty and coordinates to 0.0.
	 */
	public String cityID = "";
	public String city_name = ""; 
	public String city_region = ""; 
	public String city_country = ""; 
	public Double city_latitude = 0.0; 
	public Double city_longitude = 0.0; 
}
