/*
 * Each city gets a fresh Edit Locations screen, which is closed with Back after its toast is
 * printed. A screen that finishes instead reports which activity it opened, and the loop moves on.
 * Activities queued during these steps are cleared before launch, so the one followed afterwards
 * is the main screen's own; it is built from its intent and printed too.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weatherserver.WeatherServer;

/**
 * The app's start under Robolectric (see README): starts the weather stand-in, adds the cities
 * named in -Dadd (comma-separated; the first search match of each) through Edit Locations, then
 * launches the launcher activity and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		resetApp();
		WeatherServer server = startServer(null);
		try {
			String add = System.getProperty("add", "");
			// Blank entries are skipped, as in Paris, ,Rome, where the middle piece trims to
			// nothing.
			for (String city : add.split(",")) {
				if (city.trim().length() > 0) {
					EditLocationsActivity edit = Robolectric.buildActivity(EditLocationsActivity.class).setup().get();
					addCity(edit, city.trim(), 0);
					if (edit.isFinishing()) {
						System.out.println("Edit Locations, " + city.trim() + ": past the city limit, it opens "
								+ shadowOf(edit).getNextStartedActivity().getComponent().getShortClassName());
						continue;
					}
					System.out.println("Edit Locations, " + city.trim() + ": " + latestToast());
					edit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
				}
			}
			shadowOf(app()).clearNextStartedActivities();
			Activity main = launch().get();
			print(main);
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null) {
				System.out.println("It opens " + next.getComponent().getShortClassName());
				@SuppressWarnings("unchecked")
				Class<Activity> nextClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
				print(Robolectric.buildActivity(nextClass, next).setup().get());
			}
		} finally {
			// The server is stopped even when a step throws, which frees the port for the next
			// run.
			server.stop();
		}
	}

	/**
	 * Prints the class name, then each visible non-empty text in view-tree order.
	 */
	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
