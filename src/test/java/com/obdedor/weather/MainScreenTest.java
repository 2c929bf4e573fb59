/*
 * Launches MainActivity under Robolectric on seeded cities and checks what it shows. Cities appear
 * in AddedCities order and in the chosen units. The side menu lists its entries and opens their
 * screens, with the unlock entry only in lite mode. A city photo becomes the background on Wi-Fi
 * but not on mobile data when photos are limited that way. The activity is launched again after
 * each preference change, so each new instance reads the changed settings.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		resetApp();
	}

	@Test
	public void showsSavedCitiesInSavedOrderInTheChosenUnits() throws Exception {
		seedCities(2);
		// "c2;c1" reverses the seeded order, so City2 must be the first card.
		prefs().edit().putString("AddedCities", "c2;c1").commit();
		// seeded: 50 / 41 / 59 / 32 F, 10 mph, 29.92 inHg; forecast 68 F
		String[][] cases = {
				{ "C", "km/h", "mb", "10°C", "Feels like 5°C", "Max 15°C   Min 0°C", "Wind NW 16 km/h", "Pressure 1013 mb", "20°C" },
				{ "F", "mph", "inch", "50°F", "Feels like 41°F", "Max 59°F   Min 32°F", "Wind NW 10 mph", "Pressure 29.92 inch", "68°F" },
				{ "C", "m/s", "torr", "10°C", "Feels like 5°C", "Max 15°C   Min 0°C", "Wind NW 4 m/s", "Pressure 760 torr", "20°C" },
				{ "F", "knot", "kPa", "50°F", "Feels like 41°F", "Max 59°F   Min 32°F", "Wind NW 9 knot", "Pressure 101 kPa", "68°F" } };
		// Each case sets the temperature, speed and pressure units, then compares the first card's
		// texts in layout order. Values are rounded to whole numbers: 10 mph is 16 km/h, 4 m/s or
		// 9 knot, and 29.92 inHg is 1013 mb, 760 torr or 101 kPa.
		for (String[] c : cases) {
			prefs().edit().putString("format_Temperature", c[0]).putString("format_Speed", c[1]).putString("format_Pressure", c[2]).commit();
			MainActivity main = (MainActivity) launch().get();
			LinearLayout cities = (LinearLayout) main.findViewById(R.id.main_cities);
			assertEquals(2, cities.getChildCount());
			List<String> first = texts(cities.getChildAt(0));
			assertEquals(List.of("City2, Country2", "Rain 2", c[3], c[4], c[5], c[6], c[7], "Humidity 60%",
					"Afternoon", "Cloudy 2", c[8]), first);
			// Only the heading is checked on the second card.
			assertEquals("City1, Region1, Country1", texts(cities.getChildAt(1)).get(0));
			main.finish();
		}
	}

	@Test
	public void eachMenuItemOpensItsScreenAndUnlockOnlyInLiteMode() throws Exception {
		seedCities(1);
		MainActivity main = (MainActivity) launch().get();
		// Selecting the home item opens the side menu, and idling lets it lay out and show.
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		ListView menu = main.menuList;
		assertTrue(menu.isShown());
		// Item 0 is the current screen, so clicks start at position 1 and map in order to the
		// three screens.
		assertEquals(List.of("Weather", "Edit locations", "Settings", "Unlock all features"), texts(menu));
		Class<?>[] screens = { EditLocationsActivity.class, SettingsActivity.class, UnlockFeaturesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			menu.performItemClick(menu.getChildAt(i + 1), i + 1, 0);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// In full mode the unlock entry is gone, leaving three items.
		unlockFullModeThroughPurchase();
		MainActivity full = (MainActivity) launch().get();
		assertEquals(3, full.menuList.getAdapter().getCount());
	}

	@Test
	public void photoBackgroundLoadsTheCityPhotoAndOnlyOnWiFiWhenAsked() throws Exception {
		// The server serves the photo whose URL is written into c1's PhotoSrc.
		WeatherServer server = startServer(null);
		try {
			seedCities(1);
			Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
			android.content.ContentValues photo = new android.content.ContentValues();
			photo.put("PhotoSrc", app().getString(R.string.link) + "photos/paris.png");
			db.myDataBase.update("tblCurrentWeather", photo, "CityID=?", new String[] { "c1" });
			db.close();
			// With photo background on and format_IsRetrievePhotos true, photos load only on
			// Wi-Fi.
			prefs().edit().putString("format_IsPhotoBg", "On").putBoolean("format_IsRetrievePhotos", true).commit();

			MainActivity onWiFi = (MainActivity) launch().get();
			ImageView background = (ImageView) onWiFi.findViewById(R.id.city_photo);
			idleUntil(() -> background.getDrawable() != null);

			ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
			// Mobile data is now the active network, so no load should start.
			MainActivity onMobile = (MainActivity) launch().get();
			// On mobile data there is no event to wait for, so a fixed pause and one idle come
			// before the check that no drawable was set.
			Thread.sleep(500);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			assertNull(((ImageView) onMobile.findViewById(R.id.city_photo)).getDrawable());
		} finally {
			server.stop();
		}
	}
}
