/*
 * Places each widget size the way a launcher would and checks the whole cycle: configuration, the
 * preferences it writes, and the alarms for its weather and clock services. It also checks online
 * and offline rendering, the tap that opens MainActivity, and cleanup when the last widget goes.
 * Paris (1003) starts saved at 50 F while the server answers 52 F, so 11° means a fresh fetch and
 * 10° means the saved row. LauncherAppWidgetManager lets provider-wide and partial updates reach
 * the placed views, and fireAlarms starts what each alarm names.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import com.obdedor.weather.widget.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherAppWidgetManager.class)
public class WidgetsTest {

	/**
	 * setUp rebuilds these fields for each test; tests that restart the server replace server.
	 */
	WeatherServer server;
	ShadowAppWidgetManager widgets;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		resetApp();
		server = startServer(null);
		widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// As a launcher does, a full update replaces the widget's views.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Paris as Edit Locations saved it earlier: 50 F (10 C); the stand-in now says 52 F (11 C).
		Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
		db.insertCurrentWeatherData("1003", "2026-12-12 10:00", "Paris", 48.8566, 2.3522, "Ile-de-France", "France", "rain",
				"Saved rain", "50", "46", "41", "54", "44", "12", "SW", "sw", "29.80", "85", "", "", "", "2026-12-12 09:00:00", "Europe/Paris");
		db.close();
		prefs().edit().putString("AddedCities", "1003").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The configuration activity the provider's appwidget-provider xml names. */
	static String configureActivity(Class<? extends AppWidgetProvider> provider) throws Exception {
		ActivityInfo info = app().getPackageManager().getReceiverInfo(new ComponentName(app(), provider), PackageManager.GET_META_DATA);
		XmlResourceParser xml = info.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, the appwidget-provider root, whose android:configure
		// attribute names the activity.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
	}

	/** Places a widget as a launcher does: enable, bind, configure (default first city), and returns its id. */
	int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		// ENABLED is sent first, as on a size's first placement, before any widget ID exists.
		provider.getDeclaredConstructor().newInstance().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		int id = widgets.createWidget(provider, layout);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(app(), configureActivity(provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		@SuppressWarnings("unchecked")
		Activity config = Robolectric.buildActivity((Class<Activity>) Class.forName(configureActivity(provider)), configure).setup().get();
		// The configuration screen shows a progress bar while it loads; Create is clicked only
		// once the bar is hidden.
		idleUntil(() -> config.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		((Button) config.findViewById(R.id.create)).performClick();
		// The result must be RESULT_OK and carry the same widget ID, which is what a launcher
		// needs to keep the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	/** What the provider's alarms start, started as the alarm would: each service's onStartCommand. */
	void fireAlarms() {
		// Each alarm's PendingIntent holds a service intent. The service is built from it and its
		// onStartCommand is called directly, then the main looper drains the updates it posted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			try {
				@SuppressWarnings("unchecked")
				Class<Service> service = (Class<Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				// An alarm whose class cannot be loaded fails the test.
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Online it shows the stand-in's weather, offline the saved row; a tap opens the main screen; removing it stops its alarms. */
	@SuppressWarnings("unchecked")
	void placedWidgetWorks(Class<? extends AppWidgetProvider> provider, int layout, String size, int alarmCount, String... onlineTexts) throws Exception {
		int id = place(provider, layout);
		assertTrue(prefs().getBoolean("widget_true_" + size, false));
		// The default pick is stored as 1 for this size, and 1003 becomes the widget city.
		assertEquals(1, prefs().getInt("select_city_widget_" + size, 0));
		assertEquals("1003", prefs().getString("w_city_id", ""));
		// An alarmCount of 1 means only the hourly alarm; 2 adds one that repeats every 10 000 ms.
		assertEquals(alarmCount, servicesScheduledFor(provider));
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.interval == AlarmManager.INTERVAL_HOUR));
		assertTrue(alarmCount == 1 || alarms.getScheduledAlarms().stream().anyMatch(a -> a.interval == 10 * 1000));

		fireAlarms();
		// 11° is the fetched 52 F; waiting for it shows that the fresh reply reached the view.
		idleUntil(() -> texts(widgets.getViewFor(id)).contains("Paris") && texts(widgets.getViewFor(id)).contains("11°"));
		if (alarmCount == 2) {
			// The clock's next tick leaves the weather and the tap as they are.
			Robolectric.buildService((Class<Service>) Class.forName(provider.getName().replace("Widget", "ClockService"))).create().startCommand(0, 1);
		}
		List<String> online = texts(widgets.getViewFor(id));
		for (String text : onlineTexts) {
			assertTrue(online + " has " + text, online.contains(text));
		}

		// Offline, the next run falls back to the saved row, where 50 F shows as 10°.
		setOnline(false);
		fireAlarms();
		List<String> offline = texts(widgets.getViewFor(id));
		assertTrue(offline.toString(), offline.contains("10°"));
		assertTrue(offline.contains("Paris"));

		widgets.getViewFor(id).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// DISABLED, as sent when the last widget of a size is removed, clears the placed flag and
		// the default pick and cancels this size's alarms.
		provider.getDeclaredConstructor().newInstance().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertFalse(prefs().getBoolean("widget_true_" + size, true));
		assertEquals(0, prefs().getInt("select_city_widget_" + size, 1));
		assertEquals(0, servicesScheduledFor(provider));
	}

	/** Alarms that start this size's services (Robolectric hands an explicit update broadcast to every provider). */
	int servicesScheduledFor(Class<? extends AppWidgetProvider> provider) {
		// Removing Widget from Large_4_2_Widget leaves Large_4_2_, so only Large_4_2_Service and
		// Large_4_2_ClockService match. Exact equality keeps Large_4_2_1's services from counting
		// for Large_4_2.
		String prefix = provider.getName().replace("Widget", "");
		int count = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
			count += service.equals(prefix + "Service") || service.equals(prefix + "ClockService") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void small1x1() throws Exception {
		placedWidgetWorks(Small_1_1_Widget.class, R.layout.layout_appwidget_small11, "1_1", 1, "Max 13°");
	}

	@Test
	public void medium2x2() throws Exception {
		// The 2x2 and 4x1 layouts show "Feels", while both 4x2 layouts spell out "Feels like".
		placedWidgetWorks(Medium_2_2_Widget.class, R.layout.layout_appwidget_medium22, "2_2", 2, "Rain", "Feels 9°", "Max 13°   Min 8°");
	}

	@Test
	public void large4x1() throws Exception {
		placedWidgetWorks(Large_4_1_Widget.class, R.layout.layout_appwidget_large41, "4_1", 2, "Rain", "Feels 9°", "Max 13°   Min 8°");
	}

	@Test
	public void large4x2() throws Exception {
		placedWidgetWorks(Large_4_2_Widget.class, R.layout.layout_appwidget_large42, "4_2", 2, "Rain", "Feels like 9°", "Max 13°   Min 8°");
	}

	@Test
	public void large4x2_1() throws Exception {
		placedWidgetWorks(Large_4_2_1_Widget.class, R.layout.layout_appwidget_large42_1, "4_2_1", 2, "Rain", "Feels like 9°", "Max 13°   Min 8°");
	}

	@Test
	public void removingTheLastWidgetAfterTheProcessEndedStillCancelsItsAlarms() throws Exception {
		List<Class<? extends AppWidgetProvider>> providers = List.of(Small_1_1_Widget.class, Medium_2_2_Widget.class,
				Large_4_1_Widget.class, Large_4_2_Widget.class, Large_4_2_1_Widget.class);
		for (Class<? extends AppWidgetProvider> provider : providers) {
			// onUpdate alone schedules the alarms, without any placement or configuration.
			provider.getDeclaredConstructor().newInstance().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[] { 1 });
			assertTrue(servicesScheduledFor(provider) > 0);
			// A new process: the provider's statics hold nothing.
			for (java.lang.reflect.Field field : provider.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
			// With every static cleared, DISABLED must still cancel this size's alarms.
			provider.getDeclaredConstructor().newInstance().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
			assertEquals(provider.getName(), 0, servicesScheduledFor(provider));
		}
	}

	@Test
	public void large4x2_1OfflineShowsItsClockAgainAfterAnEmptyRender() throws Exception {
		int id = place(Large_4_2_1_Widget.class, R.layout.layout_appwidget_large42_1);
		// With w_lat and w_lng set to "0", the online run leaves date_time invisible. The offline
		// run then draws the saved Paris row and must make the clock visible again.
		prefs().edit().putString("w_lat", "0").putString("w_lng", "0").commit();
		Robolectric.buildService(Large_4_2_1_Service.class).create().startCommand(0, 1);
		assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.date_time).getVisibility());

		setOnline(false);
		Robolectric.buildService(Large_4_2_1_Service.class).create().startCommand(0, 1);
		assertTrue(texts(widgets.getViewFor(id)).contains("Paris"));
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.date_time).getVisibility());
	}

	@Test
	public void aCityPickedInSettingsAndEditLocationsChangesReachThePlacedWidget() throws Exception {
		Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
		// A second saved city, New York (1006), gives the Settings picker a second item.
		db.insertCurrentWeatherData("1006", "2026-12-12 10:00", "New York", 40.7128, -74.0060, "New York", "United States", "clear",
				"Sunny", "41", "35", "34", "44", "25", "11", "NW", "nw", "30.12", "48", "", "", "", "2026-12-12 09:00:00", "America/New_York");
		db.close();
		prefs().edit().putString("AddedCities", "1003;1006").commit();
		unlockFullModeThroughPurchase();
		int id = place(Medium_2_2_Widget.class, R.layout.layout_appwidget_medium22);

		SettingsActivity settings = SettingsTest.openSettings();
		settings.findViewById(R.id.lblWidget).performClick();
		// Item 1 picks New York. The pick must send an update addressed to this widget, and the
		// next service run shows the new city.
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(updateSentTo(Medium_2_2_Widget.class, id));
		fireAlarms();
		idleUntil(() -> texts(widgets.getViewFor(id)).contains("New York"));

		// Earlier broadcasts are cleared so that the check below sees only what leaving Edit
		// Locations sent.
		shadowOf(app()).clearBroadcastIntents();
		EditLocationsActivity edit = openEditLocations();
		EditLocationsTest.back(edit);
		assertTrue(updateSentTo(Medium_2_2_Widget.class, id));
	}

	static boolean updateSentTo(Class<? extends AppWidgetProvider> provider, int id) {
		// Looks through the application's recorded broadcasts for an explicit update to this
		// provider whose EXTRA_APPWIDGET_IDS includes id.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction()) && sent.getComponent().getClassName().equals(provider.getName())
					&& java.util.Arrays.stream(sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)).anyMatch(i -> i == id)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void currentLocationChosenInTheConfigurationUsesTheDevicesFix() throws Exception {
		// With current location on, 1006 listed first and a fix near New York, configuration
		// selects current location. The fetched city, New York, becomes w_city_id.
		setDeviceFix(40.7, -74.0);
		prefs().edit().putBoolean("UseCurrentLocation", true).putString("AddedCities", "1006;1003").commit();

		int id = place(Large_4_1_Widget.class, R.layout.layout_appwidget_large41);
		assertTrue(prefs().getBoolean("isSelect_current_loc", false));
		fireAlarms();
		idleUntil(() -> texts(widgets.getViewFor(id)).contains("New York"));
		assertEquals("1006", prefs().getString("w_city_id", ""));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void withNoCoordinatesSavedYetEachWeatherServiceTakesTheDevicesFixAndAFailedFetchSavesNothing() throws Exception {
		prefs().edit().putBoolean("UseCurrentLocation", true).commit();
		Object[][] sizes = { { "1_1", Small_1_1_Widget.class, R.layout.layout_appwidget_small11 },
				{ "2_2", Medium_2_2_Widget.class, R.layout.layout_appwidget_medium22 },
				{ "4_1", Large_4_1_Widget.class, R.layout.layout_appwidget_large41 },
				{ "4_2", Large_4_2_Widget.class, R.layout.layout_appwidget_large42 },
				{ "4_2_1", Large_4_2_1_Widget.class, R.layout.layout_appwidget_large42_1 } };
		for (Object[] size : sizes) {
			setDeviceFix(40.7, -74.0);
			// Removing w_lat and w_lng leaves the service no stored coordinates, so it must use
			// the device fix. The default pick is set directly because no configuration runs.
			prefs().edit().remove("w_lat").remove("w_lng").putInt("select_city_widget_" + size[0], 1).commit();
			int id = widgets.createWidget((Class) size[1], (int) size[2]);
			Class<Service> service = (Class<Service>) Class.forName(((Class) size[1]).getName().replace("Widget", "Service"));
			Robolectric.buildService(service).create().startCommand(0, 1);
			idleUntil(() -> texts(widgets.getViewFor(id)).contains("New York"));
			assertEquals("40.7", prefs().getString("w_lat", ""));

			// Moved to Paris, the next fetch fails: the earlier answer is not taken for it.
			server.stop();
			setDeviceFix(48.85, 2.35);
			Robolectric.buildService(service).create().startCommand(0, 1);
			// An empty AsyncTask run to completion waits behind any task queued earlier on
			// AsyncTask's default serial executor. A fetch started that way has therefore ended
			// before the check.
			new android.os.AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute().get();
			shadowOf(Looper.getMainLooper()).idle();
			// w_lat still reads 40.7 because the failed fetch saved nothing.
			assertEquals(size[0].toString(), "40.7", prefs().getString("w_lat", ""));
			server = startServer(null);
		}
	}

	@Test
	public void clockFollowsTheTimeAndDateSettings() throws Exception {
		// The last case leaves both formats empty, so the time follows the device's 12/24-hour
		// setting and the date uses month-first order.
		String deviceTime = DateFormat.is24HourFormat(app()) ? "HH:mm" : "hh:mm";
		String[][] cases = { { "24", "Day/Month", "HH:mm", "dd MMM EEE" }, { "12", "Month/Day", "hh:mm", "MMM dd EEE" },
				{ "", "", deviceTime, "MMM dd EEE" } };
		int id = widgets.createWidget(Large_4_2_Widget.class, R.layout.layout_appwidget_large42);
		for (String[] c : cases) {
			prefs().edit().putString("format_Time", c[0]).putString("format_Date", c[1]).commit();
			Date before = new Date();
			Robolectric.buildService(Large_4_2_ClockService.class).create().startCommand(0, 1);
			View view = widgets.getViewFor(id);
			assertShows(c[2], before, (TextView) view.findViewById(R.id.time));
			assertShows(c[3], before, (TextView) view.findViewById(R.id.date));
		}
		prefs().edit().putString("format_Time", "24").putString("format_Date", "Day/Month").commit();
		int combined = widgets.createWidget(Large_4_2_1_Widget.class, R.layout.layout_appwidget_large42_1);
		Date before = new Date();
		Robolectric.buildService(Large_4_2_1_ClockService.class).create().startCommand(0, 1);
		// The combined layout shows time and date in one view, joined by " / ".
		assertShows("HH:mm / dd MMM EEE", before, (TextView) widgets.getViewFor(combined).findViewById(R.id.date_time));
	}

	/** The clock as the pattern gives it, at a time between {@code before} and now (a minute may turn). */
	static void assertShows(String pattern, Date before, TextView view) {
		String shown = view.getText().toString();
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Formatting both the start time and now allows for a minute turning over; the shown text
		// is the failure message.
		assertTrue(shown, shown.equals(format.format(before)) || shown.equals(format.format(new Date())));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withCurrentLocationOnButOfflineNoGeocoderOrNoFixTheConfigurationListsTheSavedCities() throws Exception {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Each pass removes one thing current location needs: the network, the geocoder, or the
		// last known GPS fix.
		for (String lacking : new String[] { "network", "geocoder", "fix" }) {
			setOnline(!lacking.equals("network"));
			org.robolectric.shadows.ShadowGeocoder.setIsPresent(!lacking.equals("geocoder"));
			for (Class<?> screen : List.of(WidgetConfigurationActivity2_2.class, WidgetConfigurationActivity4_1.class, WidgetConfigurationActivity4_2.class)) {
				prefs().edit().putBoolean("UseCurrentLocation", true).putString("AddedCities", "1006;1003").commit();
				setDeviceFix(40.7, -74.0);
				if (lacking.equals("fix")) {
					shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
				}
				Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
				Activity config = Robolectric.buildActivity((Class<Activity>) screen, configure).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				// The offline and no-fix passes each show a toast; the missing-geocoder pass shows
				// none.
				String toast = lacking.equals("network") ? "No internet connection" : lacking.equals("fix") ? app().getString(R.string.str_no_location_found) : null;
				assertEquals(toast, latestToast());
				assertEquals(screen.getName(), View.INVISIBLE, config.findViewById(R.id.progressBar1).getVisibility());
				// Whatever is missing, the screen hides its progress bar, lists a single entry and
				// leaves no location listener.
				assertEquals(1, ((android.widget.ListView) config.findViewById(R.id.list)).getAdapter().getCount());
				assertEquals(screen.getName() + " " + lacking, List.of(), shadowOf(lm).getLocationUpdateListeners());
				org.robolectric.shadows.ShadowToast.reset();
			}
		}
	}

	@Test
	public void configurationWithNoCityOpensEditLocations() throws Exception {
		// With no saved cities, the 1x1 configuration finishes and opens Edit Locations instead.
		prefs().edit().remove("AddedCities").commit();
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		WidgetConfigurationActivity1_1 config = Robolectric.buildActivity(WidgetConfigurationActivity1_1.class, configure).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(config.isFinishing());
		assertEquals(EditLocationsActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
	}
}
