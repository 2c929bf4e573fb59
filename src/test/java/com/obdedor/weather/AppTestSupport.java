package com.obdedor.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdedor.weather.Classes.GlobalClass;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;
import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import weatherserver.WeatherServer;

/** What the tests and the start share: the device, the weather stand-in, and reading the screen. */
public class AppTestSupport {

	/**
	 * resetApp gives the device this ANDROID_ID, and startServer can be told to refuse it.
	 */
	public static final String SERIAL = "robolectric-device";

	/** App state in statics outlives a test inside one Robolectric sandbox. */
	public static void resetApp() {
		GlobalClass.arrayWeatherData = new ArrayList<>();
		GlobalClass.arrayAddedCitiesID.clear();
		GlobalClass.arrayFullForecastVisitedCitiesID.clear();
		MainActivity.activityRefrence = null;
		MainActivity.currentLocationData = null;
		MainActivity.currentLocationCityID = null;
		// The device id is fixed so it is the same in every test and matches SERIAL.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, SERIAL);
		// Every test starts online. Tests that need offline call setOnline(false) after this.
		setOnline(true);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi network, which allows Wi-Fi-only photo loading. Offline
		// means no active network at all.
		NetworkInfo info = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The device's GPS fix, through Robolectric's LocationManager shadow. */
	public static void setDeviceFix(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS must be enabled, or GPSTracker skips the provider and never reads this fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The weather stand-in on the port that R.string.link names. */
	public static WeatherServer startServer(String minVersion, String... refusedSerials) throws Exception {
		// Both servers take their port from R.string.link, so the app's requests reach them with
		// no change to the link.
		int port = android.net.Uri.parse(app().getString(R.string.link)).getPort();
		return WeatherServer.start(port, new File("stubs/weatherserver"), minVersion, new HashSet<>(Arrays.asList(refusedSerials)));
	}

	/** A server on R.string.link's port with one fixed reply per request kind: replies the stand-in never sends. */
	public static HttpServer startCannedServer(String searchReply, String weatherReply) throws Exception {
		int port = android.net.Uri.parse(app().getString(R.string.link)).getPort();
		// This binds to loopback only. The port must be free, so any other server on it must be
		// stopped first.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// The request body is drained before the reply is sent.
			exchange.getRequestBody().readAllBytes();
			// Any path ending in search gets searchReply, and every other path gets weatherReply.
			byte[] body = (exchange.getRequestURI().getPath().endsWith("search") ? searchReply : weatherReply).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** MainActivity as Android launches it: the launcher intent from the manifest. */
	public static ActivityController<Activity> launch() throws Exception {
		// The launcher is taken from the manifest, so a change of launcher activity shows up here.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Full mode the only way the app allows: a purchase, with the billing stand-in told by the test to answer paid. */
	public static void unlockFullModeThroughPurchase() {
		// Reset in finally, so later tests get unpaid answers even if the click throws.
		BillingStandIn.answerPaidForTest(true);
		try {
			Robolectric.buildActivity(UnlockFeaturesActivity.class).setup().get().findViewById(R.id.btnPurchase).performClick();
		} finally {
			BillingStandIn.answerPaidForTest(false);
		}
	}

	/** Saved cities c1..cn, as Edit Locations saves them, with °F, mph and inHg values. */
	public static void seedCities(int count) throws Exception {
		Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
		StringBuilder ids = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// Odd cities get a region and even ones an empty region, so both name forms appear.
			// For i = 1: id c1, City1, Region1, latitude 41, longitude 21.
			db.insertCurrentWeatherData("c" + i, "2026-12-12 10:00", "City" + i, 40 + i, 20 + i, i % 2 == 0 ? "" : "Region" + i,
					"Country" + i, "rain", "Rain " + i, "50", "41", "32", "59", "30", "10", "NW", "nw", "29.92", "60",
					"", "", "", "2026-12-12 09:00:00", "UTC");
			db.insertCurrentWeatherForecast("c" + i, "2026-12-12 12:00", "Saturday", "Afternoon", "cloudy", "w", "Cloudy " + i,
					"68", "66", "60", "70", "50", "55", "W", "5", "10", "0", "16:00", "07:00");
			// For count 3 this gives c1, c2 and c3 joined by R.string.separator, which is how
			// MainActivity splits them.
			ids.append(i > 1 ? app().getString(R.string.separator) : "").append("c").append(i);
		}
		db.close();
		prefs().edit().putString("AddedCities", ids.toString()).commit();
	}

	/** Edit Locations as the app opens it: from the main screen (directly when no city is saved, else from its menu). */
	public static EditLocationsActivity openEditLocations() throws Exception {
		MainActivity main = (MainActivity) launch().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// With saved cities nothing opens at launch, so the menu's Edit Locations item is clicked;
		// position 1 sits after the header.
		if (next == null) {
			main.menuList.performItemClick(null, 1, 0);
			next = shadowOf(main).getNextStartedActivity();
		}
		return (EditLocationsActivity) Robolectric.buildActivity(EditLocationsActivity.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Waiting gives up after 10 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Background tasks post their results to the main looper, and idling it runs them.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Types a city name, searches, picks result {@code pick} and waits for the answer's toast. */
	public static void addCity(EditLocationsActivity edit, String query, int pick) throws Exception {
		// Toasts are cleared so the wait below sees only this search's toast.
		ShadowToast.reset();
		((EditText) edit.findViewById(R.id.txtSearchCity)).setText(query);
		edit.findViewById(R.id.btnSearch).performClick();
		// A search ends in a result list, a toast, or Edit Locations finishing.
		idleUntil(() -> choiceDialog() != null || latestToast() != null || edit.isFinishing());
		AlertDialog dialog = choiceDialog();
		if (dialog != null) {
			shadowOf(dialog).clickOnItem(pick);
			idleUntil(() -> latestToast() != null);
		}
		// Dialogs are cleared so choiceDialog does not return this dialog on the next call.
		ShadowAlertDialog.reset();
	}

	/** The search results dialog, once it shows (the loading dialog has no list). */
	public static AlertDialog choiceDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
	}

	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		// A toast without a custom view gives null. The app's toasts carry toast_text_1.
		if (toast == null || toast.getView() == null) {
			return null;
		}
		return ((TextView) toast.getView().findViewById(R.id.toast_text_1)).getText().toString();
	}

	/** The texts a view tree shows, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Hidden views are left out along with their children, so the list holds only what a user
		// sees.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
