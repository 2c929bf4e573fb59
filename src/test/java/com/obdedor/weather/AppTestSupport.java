package com.obdedor.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.File;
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

import weatherserver.WeatherServer;

/** What the tests and the start share: the device, the weather stand-in, and reading the screen. */
public class AppTestSupport {

	public static final String SERIAL = "robolectric-device";

	/** App state in statics outlives a test inside one Robolectric sandbox. */
	public static void resetApp() {
		GlobalClass.arrayWeatherData = new ArrayList<>();
		GlobalClass.arrayAddedCitiesID.clear();
		GlobalClass.arrayFullForecastVisitedCitiesID.clear();
		MainActivity.activityRefrence = null;
		MainActivity.currentLocationData = null;
		MainActivity.currentLocationCityID = null;
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, SERIAL);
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
		NetworkInfo info = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The weather stand-in on the port that R.string.link names. */
	public static WeatherServer startServer(String minVersion, String... refusedSerials) throws Exception {
		int port = android.net.Uri.parse(app().getString(R.string.link)).getPort();
		return WeatherServer.start(port, new File("stubs/weatherserver"), minVersion, new HashSet<>(Arrays.asList(refusedSerials)));
	}

	/** MainActivity as Android launches it: the launcher intent from the manifest. */
	public static ActivityController<Activity> launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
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
		ShadowToast.reset();
		((EditText) edit.findViewById(R.id.txtSearchCity)).setText(query);
		edit.findViewById(R.id.btnSearch).performClick();
		idleUntil(() -> choiceDialog() != null || latestToast() != null || edit.isFinishing());
		AlertDialog dialog = choiceDialog();
		if (dialog != null) {
			shadowOf(dialog).clickOnItem(pick);
			idleUntil(() -> latestToast() != null);
		}
		ShadowAlertDialog.reset();
	}

	/** The search results dialog, once it shows (the loading dialog has no list). */
	public static AlertDialog choiceDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
	}

	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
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
