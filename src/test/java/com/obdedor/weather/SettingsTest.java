/*
 * Opens SettingsActivity the way a user does, through MainActivity's menu item at position 2. Each
 * format button must be highlighted when clicked, saved to its preference on Back, highlighted
 * again on reopening, and followed by the main screen. Clear Cache must empty the image loader's
 * disk and memory caches. The widget city row must appear only once a widget flag is set, and
 * store the picked city's ID and coordinates. Each test starts with the app reset and two seeded
 * cities.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		resetApp();
		seedCities(2);
	}

	static SettingsActivity openSettings() throws Exception {
		MainActivity main = (MainActivity) launch().get();
		main.menuList.performItemClick(null, 2, 0);
		// Robolectric records the started intent without launching it, so the settings screen is
		// built from that intent.
		return (SettingsActivity) Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static boolean isOn(View button) {
		// A button counts as selected when its background was inflated from btn_settings_on.
		return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.btn_settings_on;
	}

	@Test
	public void eachFormatIsSavedShownAgainAndFollowedByTheMainScreen() throws Exception {
		// Each entry holds a button ID, the preference key it sets and the value the click should
		// store.
		Object[][] choices = { { R.id.btnUnitF, "format_Temperature", "F" }, { R.id.btnTimeValue2, "format_Time", "24" },
				{ R.id.btnDateValue2, "format_Date", "Day/Month" }, { R.id.btnDistanceValue2, "format_Distance", "ml" },
				{ R.id.btnSpeedValue3, "format_Speed", "m/s" }, { R.id.btnPressureValue4, "format_Pressure", "kPa" },
				{ R.id.btnBgOn, "format_IsPhotoBg", "On" } };
		SettingsActivity settings = openSettings();
		// Celsius is selected before any click.
		assertTrue(isOn(settings.findViewById(R.id.btnUnitC)));
		for (Object[] choice : choices) {
			settings.findViewById((Integer) choice[0]).performClick();
			assertTrue(isOn(settings.findViewById((Integer) choice[0])));
		}
		assertFalse(isOn(settings.findViewById(R.id.btnUnitC)));
		// One click on the unchecked box stores true.
		settings.findViewById(R.id.chkRetrievePhotos).performClick();
		settings.onBackPressed();

		for (Object[] choice : choices) {
			assertEquals(choice[2], prefs().getString((String) choice[1], ""));
		}
		assertTrue(prefs().getBoolean("format_IsRetrievePhotos", false));
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		SettingsActivity again = openSettings();
		for (Object[] choice : choices) {
			assertTrue(isOn(again.findViewById((Integer) choice[0])));
		}
		MainActivity main = (MainActivity) launch().get();
		// With the chosen units, the seeded 10 mph wind shows as 4 m/s and 50 F as 50°F.
		assertTrue(texts(main.findViewById(R.id.main_cities)).contains("Wind NW 4 m/s"));
		assertTrue(texts(main.findViewById(R.id.main_cities)).contains("50°F"));
	}

	@Test
	public void clearCacheEmptiesTheImageCaches() throws Exception {
		ImageLoader loader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is initialized only if no earlier code
		// did so.
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(app()));
		}
		loader.getDiskCache().save("http://photo/1", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		loader.getMemoryCache().put("http://photo/1_1x1", android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		assertNotNull(loader.getDiskCache().get("http://photo/1"));
		assertTrue(loader.getDiskCache().get("http://photo/1").exists());

		openSettings().findViewById(R.id.btnClearCache).performClick();
		// After the click the cached file no longer exists and the memory cache has no keys.
		assertFalse(loader.getDiskCache().get("http://photo/1").exists());
		assertTrue(loader.getMemoryCache().keys().isEmpty());
	}

	@Test
	public void widgetCityRowShowsOncePlacedAndStoresThePickedCity() throws Exception {
		assertEquals(View.GONE, openSettings().findViewById(R.id.layoutWidgetSettings).getVisibility());

		// The widget_true_4_2 flag marks a placed 4x2 widget, which makes the row visible.
		prefs().edit().putBoolean("widget_true_4_2", true).commit();
		SettingsActivity settings = openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutWidgetSettings).getVisibility());
		settings.findViewById(R.id.lblWidget).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second seeded city. Its ID and coordinates go to w_city_id, w_lat and
		// w_lng, its name is toasted, and current-location selection is switched off.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("c2", prefs().getString("w_city_id", ""));
		assertEquals("42.0", prefs().getString("w_lat", ""));
		assertEquals("22.0", prefs().getString("w_lng", ""));
		assertFalse(prefs().getBoolean("isSelect_current_loc", true));
		assertEquals("City2, Country2", latestToast());
	}
}
