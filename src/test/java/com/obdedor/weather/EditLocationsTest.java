/*
 * Drives the Edit Locations screen under Robolectric against a WeatherServer started before each
 * test and stopped after it. The tests check that adding, removing, reordering and switching
 * current location keep three things in step: the on-screen list, the weather tables and the
 * AddedCities preference. Shared helpers read the list's labels, count one city's rows in a table,
 * and send Back and then drain the main looper, because several results appear only once the
 * screen is left. Further tests feed failing replies, offline states, missing fixes and the city
 * limit, and assert the toast and that nothing is stored.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import com.obdedor.weather.Classes.GlobalClass;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class EditLocationsTest {

	/**
	 * Tests that restart the server reassign this field, so tearDown stops the latest instance.
	 */
	WeatherServer server;

	@Before
	public void setUp() throws Exception {
		resetApp();
		server = startServer(null, "refused-serial");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Collects each adapter item's toString in adapter order, so assertions compare the labels in
	 * the order the drag-sort list holds them. An empty adapter gives an empty list.
	 */
	static List<String> rows(EditLocationsActivity edit) {
		ListAdapter adapter = ((DragSortListView) edit.findViewById(R.id.listviewMyLocations)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	/**
	 * Opens a fresh database adapter and counts the rows of the given table whose CityID matches,
	 * closing the cursor and the adapter before returning. The table name is concatenated into the
	 * SQL, so callers pass only fixed table names; the ID is a bound argument. Example: after
	 * Belgrade is added, tblCityForecastWeather with 1001 gives 4.
	 */
	static int rowCount(String table, String cityID) throws Exception {
		Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
		Cursor c = db.myDataBase.rawQuery("SELECT count(*) FROM " + table + " WHERE CityID=?", new String[] { cityID });
		// count(*) always yields one row, so moveToFirst has a row to land on even when no city
		// matches.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * Only ACTION_DOWN is sent. Idling afterwards lets work posted by the Back handling, such as
	 * starting MainActivity, run before callers assert.
	 */
	static void back(EditLocationsActivity edit) {
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addCitySavesItsWeatherAndShowsIt() throws Exception {
		EditLocationsActivity edit = openEditLocations();
		// A partial name is enough: the result for "belgr" is saved as city 1001, with one
		// current-weather row and four forecast rows.
		addCity(edit, "belgr", 0);
		assertEquals("City added", latestToast());
		assertEquals(List.of("Belgrade, Central Serbia, Serbia"), rows(edit));
		assertEquals("1001", prefs().getString("AddedCities", ""));
		assertEquals(1, rowCount("tblCurrentWeather", "1001"));
		assertEquals(4, rowCount("tblCityForecastWeather", "1001"));

		// Leaving through Back starts MainActivity and finishes this screen.
		back(edit);
		Intent main = shadowOf(edit).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void removeAndReorderFollowInListsDatabaseAndPreference() throws Exception {
		// Full mode is needed for three cities; in lite mode the add after one saved city already
		// goes to the unlock screen.
		unlockFullModeThroughPurchase();
		EditLocationsActivity edit = openEditLocations();
		addCity(edit, "Belgrade", 0);
		addCity(edit, "Paris", 0);
		addCity(edit, "Tokyo", 0);
		DragSortListView list = (DragSortListView) edit.findViewById(R.id.listviewMyLocations);

		// Dragging row 2 (Tokyo) to position 0 gives Tokyo, Belgrade, Paris.
		list.moveItem(2, 0);
		assertEquals(List.of("Tokyo, Japan", "Belgrade, Central Serbia, Serbia", "Paris, Ile-de-France, France"), rows(edit));
		// After the move, row 1 is Belgrade (1001). The two-second idle lets the removal's delayed
		// work finish before the labels and tables are checked.
		list.removeItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("Tokyo, Japan", "Paris, Ile-de-France, France"), rows(edit));
		assertEquals(0, rowCount("tblCurrentWeather", "1001"));
		assertEquals(0, rowCount("tblCityForecastWeather", "1001"));

		// The new order reaches the preference and GlobalClass.arrayAddedCitiesID only after Back:
		// Tokyo 1007, then Paris 1003.
		back(edit);
		assertEquals("1007;1003", prefs().getString("AddedCities", ""));
		assertEquals(List.of("1007", "1003"), GlobalClass.arrayAddedCitiesID);
		assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void currentLocationOnPutsTheNearestCityFirstAndOffDropsIt() throws Exception {
		// This fix resolves to city 1002, which goes first in the saved list once location is
		// switched on.
		setDeviceFix(45.25, 19.85);
		unlockFullModeThroughPurchase();

		EditLocationsActivity edit = openEditLocations();
		addCity(edit, "Belgrade", 0);
		edit.findViewById(R.id.btnLocationOn).performClick();
		back(edit);
		// The current-location fetch finishes after Back, so the test waits for the preference to
		// start with 1002 instead of asserting at once.
		idleUntil(() -> prefs().getString("AddedCities", "").startsWith("1002"));
		assertEquals("1002;1001", prefs().getString("AddedCities", ""));
		assertTrue(prefs().getBoolean("UseCurrentLocation", false));
		assertEquals(1, rowCount("tblCurrentWeather", "1002"));

		EditLocationsActivity again = openEditLocations();
		// The current-location city stays out of the editable list; only Belgrade is shown.
		assertEquals(List.of("Belgrade, Central Serbia, Serbia"), rows(again));
		// Switching location off and leaving drops 1002 from the preference and deletes its
		// weather row, while 1001 keeps its row.
		again.findViewById(R.id.btnLocationOff).performClick();
		back(again);
		assertEquals("1001", prefs().getString("AddedCities", ""));
		assertFalse(prefs().getBoolean("UseCurrentLocation", true));
		assertEquals(0, rowCount("tblCurrentWeather", "1002"));
		assertEquals(1, rowCount("tblCurrentWeather", "1001"));
	}

	@Test
	public void eachFailureGivesItsMessage() throws Exception {
		unlockFullModeThroughPurchase();
		EditLocationsActivity edit = openEditLocations();
		addCity(edit, "Belgrade", 0);

		// A duplicate add is refused with its own toast, and an empty query is refused before any
		// search.
		addCity(edit, "Belgrade", 0);
		assertEquals("This city is already added", latestToast());
		addCity(edit, "", 0);
		assertEquals("Type a city name to search", latestToast());
		// Reset so that the wait below sees only this search's toast.
		ShadowToast.reset();
		EditText query = (EditText) edit.findViewById(R.id.txtSearchCity);
		query.setText("Atlantis");
		// The keyboard's search action also runs the search. Its no-result toast arrives later, so
		// the test waits for it.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> latestToast() != null);
		assertEquals("No city found", latestToast());
		// Reykjavik gets the unavailable message and is not saved, so the preference still holds
		// only 1001.
		addCity(edit, "Reykjavik", 0);
		assertEquals(edit.getString(R.string.str_status_UNAVAILABLE_msg), latestToast());
		assertEquals("1001", prefs().getString("AddedCities", ""));

		// Offline, the add stops with a toast, and the loading dialog either was never created or
		// is already closed.
		setOnline(false);
		addCity(edit, "Paris", 0);
		assertEquals("No internet connection", latestToast());
		AlertDialog loading = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(loading == null || !loading.isShowing());
		setOnline(true);

		server.stop();
		// A server started with "9.0" makes the app show the out-of-date message, and one started
		// with SERIAL the blacklisted message. Neither adds Paris.
		server = startServer("9.0");
		addCity(edit, "Paris", 0);
		assertEquals(edit.getString(R.string.str_status_OUT_OF_DATE_msg), latestToast());
		server.stop();
		server = startServer(null, SERIAL);
		addCity(edit, "Paris", 0);
		assertEquals(edit.getString(R.string.str_status_BLACKLISTED_msg), latestToast());
		assertEquals(List.of("Belgrade, Central Serbia, Serbia"), rows(edit));
	}

	@Test
	public void aFailedRequestAfterAGoodOneIsNotReadFromTheOldAnswer() throws Exception {
		unlockFullModeThroughPurchase();
		ActivityController<EditLocationsActivity> screen = Robolectric.buildActivity(EditLocationsActivity.class).setup();
		EditLocationsActivity edit = screen.get();
		EditText query = (EditText) edit.findViewById(R.id.txtSearchCity);
		query.setText("Paris");
		edit.findViewById(R.id.btnSearch).performClick();
		// The first search succeeds and opens a choice dialog. The second runs with the server
		// stopped and must show the unavailable message, not a dialog built from the earlier
		// reply.
		idleUntil(() -> choiceDialog() != null);
		choiceDialog().dismiss();
		server.stop();
		ShadowToast.reset();
		query.setText("Tokyo");
		edit.findViewById(R.id.btnSearch).performClick();
		// Waits for either outcome so that the assertions below can tell which one happened.
		idleUntil(() -> choiceDialog() != null || latestToast() != null);
		assertNull(choiceDialog());
		assertEquals(edit.getString(R.string.str_status_UNAVAILABLE_msg), latestToast());

		// The same rule holds for the current-location fetch on Back. The server stops after
		// Belgrade is added, so resolving the fix must fail and leave
		// MainActivity.currentLocationCityID null.
		server = startServer(null);
		addCity(edit, "Belgrade", 0);
		server.stop();
		setDeviceFix(45.25, 19.85);
		edit.findViewById(R.id.btnLocationOn).performClick();
		ShadowToast.reset();
		back(edit);
		idleUntil(() -> latestToast() != null);
		assertEquals(edit.getString(R.string.str_status_UNAVAILABLE_msg), latestToast());
		assertNull(MainActivity.currentLocationCityID);

		// Back leaves at once while the fetch runs: the loading dialog goes with the screen.
		ShadowToast.reset();
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.dialog.isShowing());
		// The pending fetch still ends with a toast after the activity is destroyed.
		screen.pause().stop().destroy();
		assertFalse(edit.dialog.isShowing());
		idleUntil(() -> latestToast() != null);
	}

	@Test
	public void anOkReplyWithoutItsWeatherAddsNothingAndEndsTheLoading() throws Exception {
		server.stop();
		// This server returns a city list with Paris, but its weather reply has status OK and no
		// weather fields, so the add must fail with the unavailable message.
		com.sun.net.httpserver.HttpServer canned = startCannedServer("{\"status\":\"OK\",\"cities_count\":\"1\",\"cities\":"
				+ "[{\"city_id\":\"1003\",\"name\":\"Paris\",\"country\":\"France\",\"latitude\":\"48.85\",\"longitude\":\"2.35\"}]}",
				"{\"status\":\"OK\",\"current_time\":\"2026-12-13 10:00:00\"}");
		// The finally block stops this extra server even when an assertion fails, because tearDown
		// stops only the regular one.
		try {
			EditLocationsActivity edit = openEditLocations();
			addCity(edit, "Paris", 0);
			assertEquals(edit.getString(R.string.str_status_UNAVAILABLE_msg), latestToast());
			// Two dialogs are checked separately: objDialog belongs to adding a city, dialog to
			// the current-location fetch on Back.
			assertFalse(edit.objDialog.isShowing());
			assertEquals(List.of(), edit.arrayAllCityID);
			assertEquals("", prefs().getString("AddedCities", ""));

			// A fix at Paris goes through the same reply without weather, so the current-location
			// fetch on Back fails the same way.
			setDeviceFix(48.85, 2.35);
			edit.findViewById(R.id.btnLocationOn).performClick();
			ShadowToast.reset();
			back(edit);
			idleUntil(() -> latestToast() != null);
			assertEquals(edit.getString(R.string.str_status_UNAVAILABLE_msg), latestToast());
			assertFalse(edit.dialog.isShowing());
		} finally {
			canned.stop(0);
		}
	}

	@Test
	public void withNoFixOrNoGeocoderTheLocationListenerIsRemovedAndTheListSaved() throws Exception {
		unlockFullModeThroughPurchase();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled the screen can register for updates, and both passes check that no
		// listener is left afterwards.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The first pass has no fix at all; the second has a fix but no geocoder. Each must end
		// with no listener, the dialog closed and the screen finishing.
		for (boolean hasFix : new boolean[] { false, true }) {
			if (hasFix) {
				setDeviceFix(45.25, 19.85);
				org.robolectric.shadows.ShadowGeocoder.setIsPresent(false);
			}
			EditLocationsActivity edit = openEditLocations();
			edit.findViewById(R.id.btnLocationOn).performClick();
			back(edit);
			idleUntil(() -> edit.isFinishing());
			assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners());
			assertFalse(edit.dialog.isShowing());
		}
	}

	@Test
	public void aCityAddedAfterTheStateWasSavedOverTheLimitIsListedOnce() throws Exception {
		// Two seeded cities are already over the lite limit when the instance state is saved.
		seedCities(2);
		EditLocationsActivity edit = openEditLocations();
		// The saved state holds both seeded cities. Both are then removed, each removal given two
		// seconds of looper time.
		edit.onSaveInstanceState(new android.os.Bundle());
		DragSortListView list = (DragSortListView) edit.findViewById(R.id.listviewMyLocations);
		list.removeItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list.removeItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Paris must appear once in the list and once in arrayWeatherData, not again from the
		// saved state.
		addCity(edit, "Paris", 0);
		assertEquals("City added", latestToast());
		assertEquals(List.of("Paris, Ile-de-France, France"), rows(edit));
		assertEquals(1, edit.arrayWeatherData.size());
	}

	@Test
	public void pastTheCityLimitFullModeSaysSoAndLiteModeOpensUnlock() throws Exception {
		// With one city saved, lite mode finishes the screen and opens UnlockFeaturesActivity
		// instead of adding.
		seedCities(1);
		EditLocationsActivity lite = openEditLocations();
		addCity(lite, "Paris", 0);
		assertTrue(lite.isFinishing());
		assertEquals(UnlockFeaturesActivity.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());

		// The app is reset before the full-mode half, where ten seeded cities produce the limit
		// toast and the list stays at ten rows.
		resetApp();
		unlockFullModeThroughPurchase();
		seedCities(10);
		EditLocationsActivity full = openEditLocations();
		addCity(full, "Paris", 0);
		assertEquals("You have reached the limit of cities", latestToast());
		assertEquals(10, rows(full).size());
	}
}
