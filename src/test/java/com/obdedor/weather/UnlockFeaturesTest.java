/*
 * Reaches UnlockFeaturesActivity the way a lite-mode user does, by adding a second city in Edit
 * Locations, and then presses Purchase. With the default billing answer the screen shows the
 * not-paid message, Full_Mode stays false and the one-city limit still applies. With the paid
 * answer set through BillingStandIn.answerPaidForTest, Full_Mode is stored and a second city can
 * be added. tearDown resets that answer so it cannot carry into later tests.
 */
package com.obdedor.weather;

import static com.obdedor.weather.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import billing.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class UnlockFeaturesTest {

	WeatherServer server;

	@Before
	public void setUp() throws Exception {
		resetApp();
		server = startServer(null);
	}

	@After
	public void tearDown() {
		BillingStandIn.answerPaidForTest(false);
		server.stop();
	}

	/** Past the lite limit Edit Locations opens the unlock screen, as the user reaches it. */
	static UnlockFeaturesActivity unlockFromEditLocations() throws Exception {
		EditLocationsActivity edit = openEditLocations();
		addCity(edit, "Belgrade", 0);
		addCity(edit, "Paris", 0);
		assertTrue(edit.isFinishing());
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(UnlockFeaturesActivity.class.getName(), next.getComponent().getClassName());
		// Builds the unlock screen from the intent Edit Locations started.
		return Robolectric.buildActivity(UnlockFeaturesActivity.class, next).setup().get();
	}

	@Test
	public void purchaseAsShippedAnswersUnpaidAndTheLiteLimitStays() throws Exception {
		UnlockFeaturesActivity unlock = unlockFromEditLocations();
		unlock.findViewById(R.id.btnPurchase).performClick();
		assertEquals(unlock.getString(R.string.str_purchase_not_paid), ((TextView) unlock.findViewById(R.id.unlock_status)).getText().toString());
		assertFalse(prefs().getBoolean("Full_Mode", false));
		unlock.onBackPressed();
		assertTrue(unlock.isFinishing());

		// Being sent to the unlock screen again shows that the limit is unchanged.
		unlockFromEditLocations();
	}

	@Test
	public void aPaidAnswerSetByTheTestStoresFullModeAndEditLocationsAllowsMore() throws Exception {
		UnlockFeaturesActivity unlock = unlockFromEditLocations();
		BillingStandIn.answerPaidForTest(true);
		unlock.findViewById(R.id.btnPurchase).performClick();
		assertTrue(prefs().getBoolean("Full_Mode", false));

		EditLocationsActivity edit = openEditLocations();
		addCity(edit, "Paris", 0);
		assertEquals("City added", latestToast());
		assertEquals(2, EditLocationsTest.rows(edit).size());
	}
}
