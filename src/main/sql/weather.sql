-- Schema of res/raw/weather (weather.sqlite), the database Weather_SQLiteAdapter copies out on first use.
-- Build it with: sqlite3 src/main/res/raw/weather < src/main/sql/weather.sql
CREATE TABLE tblCurrentWeather (
    CityID TEXT, CityLocalTime TEXT, CityName TEXT, CityLatitude REAL, CityLongitude REAL,
    CityRegion TEXT, CityCountry TEXT, ImageID TEXT, Description TEXT, CurrentTemperature TEXT,
    ApparentTemperature TEXT, LowTemperature TEXT, HighTemperature TEXT, DewPoint TEXT,
    WindSpeed TEXT, WindName TEXT, WindImage TEXT, Pressure TEXT, Humidity TEXT, PhotoSrc TEXT,
    PhotoAuthor TEXT, PhotoHref TEXT, CurrentTime TEXT, CityTimeZone TEXT
);
CREATE TABLE tblCityForecastWeather (
    CityID TEXT, CityLocalTime TEXT, DayOfWeek TEXT, PartOfDay TEXT, WeatherImage TEXT,
    WindImage TEXT, Description TEXT, CurrentTemperature TEXT, ApparentTemperature TEXT,
    LowTemperature TEXT, HighTemperature TEXT, DewPoint TEXT, Humidity TEXT, WindName TEXT,
    WindSpeed TEXT, PrecipitationProbability TEXT, PrecipitationSum TEXT, Sunset TEXT, Sunrise TEXT
);
CREATE TABLE tbl14DayForecast (
    CityID TEXT, Date TEXT, DayOfWeek TEXT, Description TEXT, WeatherImage TEXT, WindImage TEXT,
    ApparentTemperature TEXT, LowTemperature TEXT, HighTemperature TEXT, WindName TEXT,
    WindSpeed TEXT, Humidity TEXT, PrecipitationProbability TEXT, PrecipitationSum TEXT,
    Sunset TEXT, Sunrise TEXT, CityLocalTime TEXT, CityTimeZone TEXT
);
