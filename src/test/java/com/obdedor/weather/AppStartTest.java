/*
 * Robolectric tests of app start and of the bundled database, each starting from reset statics.
 * They check that a launch with no saved city shows the app name and opens Edit Locations. They
 * check that the adapter copies its database from a raw resource and can write and read back a
 * row. They also check that a copy failing partway throws an Error with a fixed message, leaves no
 * file, and is done again on the next construction.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;

import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		resetApp();
	}

	@Test
	public void launcherStartsMainScreenAndWithNoCityOpensEditLocations() throws Exception {
		Activity main = launch().get();
		assertTrue(main instanceof MainActivity);
		assertTrue(texts(main.getActionBar().getCustomView()).contains("Weather"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(EditLocationsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void databaseIsCopiedFromRawResourceAndTakesARow() throws Exception {
		Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
		assertTrue(app().getDatabasePath("weather.sqlite").exists());
		assertTrue(db.insertCurrentWeatherData("42", "2026-12-12 10:00", "Belgrade", 44.8, 20.4, "", "Serbia", "clear",
				"Sunny", "50", "48", "40", "55", "30", "10", "NW", "nw", "29.92", "60", "", "", "", "now", "Europe/Belgrade") > 0);
		Cursor c = db.fetchCurrentWeatherDataByCityID("42");
		assertTrue(c.moveToFirst());
		assertEquals("Belgrade", c.getString(c.getColumnIndex("CityName")));
		c.close();
		db.close();
	}

	@Test
	public void aDatabaseCopyThatFailsPartwayIsReportedAndRedoneNextTime() throws Exception {
		Resources real = app().getResources();
		// Wraps the application so that its raw resource stream throws IOException once more than
		// 4096 bytes in total have been requested through read(byte[]). With 1024-byte buffers,
		// four reads succeed and the fifth throws.
		ContextWrapper diskFull = new ContextWrapper(app()) {
			@Override
			public Resources getResources() {
				return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new FilterInputStream(real.openRawResource(id)) {
							int left = 4096;

							@Override
							public int read(byte[] b) throws IOException {
								if ((left -= b.length) < 0) {
									throw new IOException("No space left on device");
								}
								return super.read(b);
							}
						};
					}
				};
			}
		};
		assertEquals("Error copying database", assertThrows(Error.class, () -> new Weather_SQLiteAdapter(diskFull)).getMessage());
		// The partial file has to be gone; the next construction then copies afresh, and the new
		// database has no current weather rows.
		assertFalse(app().getDatabasePath("weather.sqlite").exists());

		Weather_SQLiteAdapter db = new Weather_SQLiteAdapter(app());
		Cursor c = db.fetchCurrentWeatherData();
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}
}
