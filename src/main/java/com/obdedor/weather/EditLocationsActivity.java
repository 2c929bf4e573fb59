/*
 * Lets the user build the list of cities shown by the app. A typed name is posted to a search
 * service and one result is picked in a chooser dialog. That city's current weather and forecast
 * are then fetched on a worker thread, stored in SQLite and appended to working lists. Those
 * lists, arrayAllCityID and arrayWeatherData, are copied from GlobalClass at start, kept
 * index-parallel through adds, drags and removals, and written back when leaving. With the
 * current-location option on, backPage first resolves the device position and puts that city at
 * index 0 of the global lists. Leaving normally ends in listHandler message 2, which saves the
 * joined ids, refreshes widgets and finishes the screen.
 */
package com.obdedor.weather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obdedor.weather.Adapter.Weather_SQLiteAdapter;
import com.obdedor.weather.Classes.CurrentWeatherData;
import com.obdedor.weather.Classes.ForecastData;
import com.obdedor.weather.Classes.GlobalClass;
import com.obdedor.weather.Classes.Networkstatus;
import com.obdedor.weather.Classes.SearchData;
import com.obdedor.weather.widget.Large_4_1_Widget;
import com.obdedor.weather.widget.Large_4_2_1_Widget;
import com.obdedor.weather.widget.Large_4_2_Widget;
import com.obdedor.weather.widget.Medium_2_2_Widget;
import com.obdedor.weather.widget.Small_1_1_Widget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entry at index i in arrayWeatherData, arrayAllCityID and the list adapter describes the same
 * city, and every edit here moves or removes the same index in all of them. When the screen opens
 * with the location option on, the current-location city is left out of these lists.
 */
public class EditLocationsActivity extends ActionBarActivity {

	/**
	 * The two location buttons act as a pair: changeBtnBackground lights exactly one of them and
	 * writes the matching UseCurrentLocation preference.
	 */
	Button btnLocationOff;
	Button btnLocationOn;

	ImageButton btnSearch;
	EditText txtSearchCity;
	/**
	 * Display strings for the drag-sort list, built by updateMyLocationsList in the same order as
	 * arrayWeatherData; onDrop and onRemove change it in step with the data lists.
	 */
	private ArrayAdapter<String> adapter;

	DragSortListView listview_myLocations;
	/**
	 * Search results and their labels are filled together by the one-argument parseJSON, so a
	 * chooser index selects the same city in both lists; backPage sets both to null.
	 */
	ArrayList<SearchData> arraySearchCities = new ArrayList<SearchData>();
	ArrayList<String> arrayTempSearch = new ArrayList<String>();
	/**
	 * Saved city ids in display order. removeCityIDOnFailure drops the last element, so it relies
	 * on the id being fetched being the one most recently appended by the chooser.
	 */
	ArrayList<String> arrayAllCityID = new ArrayList<String>();
	/**
	 * Weather for the cities in arrayAllCityID, in the same order. backPage and the save paths
	 * assign this very object to GlobalClass.arrayWeatherData, after which both names refer to one
	 * list.
	 */
	ArrayList<CurrentWeatherData> arrayWeatherData = new ArrayList<CurrentWeatherData>();
	/**
	 * Reply of the network request that ran last, shared by all three requests. The two AsyncTasks
	 * clear it before sending, so a failed call leaves null and their result handlers take the
	 * unavailable branch.
	 */
	JSONObject jsonResponse;
	/**
	 * Blocking spinner for adding a chosen city; it is dismissed by listHandler message 1 on
	 * success or by toastServiceStatus on failure.
	 */
	ProgressDialog objDialog;
	/**
	 * Blocking spinner for searches and for the current-location chain started by backPage.
	 */
	ProgressDialog dialog;

	Weather_SQLiteAdapter objSqlite;
	/**
	 * listHandler message 2 finishes the screen, and may restart MainActivity, only while this is
	 * false; backPage clears it before starting a location lookup.
	 */
	boolean isSaveInstance = false;

	/**
	 * Most searched cities allowed in each mode. Each limit is one lower while the
	 * current-location option is on, because that city takes a slot. Searching is allowed while
	 * the count is below the limit; leaving is blocked once the count is above it.
	 */
	int fullModeMaxLimit = 10;
	int liteModeMaxLimit = 1;

	ActionBar actionBar;
	TextView txt_actionTitle;
	/**
	 * Set by any toggle, add, drag or removal; message 2 restarts MainActivity only when this is
	 * true or no city is left.
	 */
	boolean hasDoneChanges = false;

	/**
	 * Current state of the location option, flipped only by a button press that differs from it;
	 * backPage saves it.
	 */
	boolean useCurrentLoc;
	/**
	 * Which home-screen widget sizes the preferences mark as placed; read once in onCreate and
	 * used by update_widget to pick the providers to refresh.
	 */
	boolean w_11, w_22, w_41, w_42, w_421;

	/**
	 * The state the last location button press asked for; comparing it with useCurrentLoc tells a
	 * real toggle from a repeated press.
	 */
	boolean isLocTemp;

	/**
	 * Chooses which limit applies; onCreate reads it from Full_Mode and forces it on for one
	 * package name.
	 */
	boolean isAppFullMode;

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen's visible time to analytics; onStop closes the span.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar before the layout is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.edit_locations);

		hasDoneChanges = false;

		// A new tracker from the analytics configuration sends one screen-view hit per creation,
		// with advertising-id collection enabled.
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.AppViewBuilder().build());

		// Any exception during setup is only printed, which would leave later views or listeners
		// unset.
		try {

			// =========== Start - Custom Action Bar
			actionBar = getSupportActionBar();
			// The custom action bar view carries the title; home-as-up shows the back arrow
			// handled in onOptionsItemSelected.
			actionBar.setCustomView(R.layout.actionbar_view);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);

			txt_actionTitle = (TextView) actionBar.getCustomView()
					.findViewById(R.id.action_title);

			txt_actionTitle.setText(getString(R.string.str_edit_locations));

			// The same light typeface is applied to the title, the search field and both location
			// buttons.
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"Roboto-Light.ttf");
			txt_actionTitle.setTypeface(tf);

			// Tapping the title works like the up arrow and the back key: the same limit checks
			// decide between staying, the unlock screen and backPage.
			txt_actionTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isAppFullMode) {
						// Full mode only warns and stays. Example: ten cities with the location
						// option just turned on gives a limit of nine, so 10 > 9 blocks leaving
						// until one city is removed or the option is turned off.
						if (arrayAllCityID.size() > fullModeMaxLimit) {

							View layout = getLayoutInflater().inflate(
									R.layout.custom_toast,
									(ViewGroup) findViewById(R.id.toast_layout));

							CustomTextView text = (CustomTextView) layout
									.findViewById(R.id.toast_text_1);

							text.setText(R.string.str_reached_cities_limit_full_mode_msg);

							Toast toast = new Toast(getBaseContext());
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.setView(layout);
							toast.show();
						} else {
							backPage();
						}
					} else {
						// Lite mode over its limit goes to the unlock screen, which saves the list
						// first.
						if (arrayAllCityID.size() > liteModeMaxLimit) {
							redirectToUnlockScreen();
						} else {
							backPage();
						}
					}

				}
			});
			// =========== End - Custom Action Bar

			btnLocationOff   = (Button) findViewById(R.id.btnLocationOff);
			btnLocationOn    = (Button) findViewById(R.id.btnLocationOn);

			btnSearch = (ImageButton) findViewById(R.id.btnSearch);

			txtSearchCity = (EditText) findViewById(R.id.txtSearchCity);
			txtSearchCity.setTypeface(tf);
			btnLocationOff.setTypeface(tf);
			btnLocationOn.setTypeface(tf);

			// Not cancelable, so the user cannot edit the list while a chosen city is being
			// fetched.
			objDialog = new ProgressDialog(this);
			objDialog.setCancelable(false);

			objSqlite = new Weather_SQLiteAdapter(this);

			// Keeps the soft keyboard closed when the screen opens.
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(txtSearchCity.getWindowToken(), 0);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			useCurrentLoc = prefs.getBoolean("UseCurrentLocation", false);

			w_11 = prefs.getBoolean("widget_true_1_1", false);
			w_22 = prefs.getBoolean("widget_true_2_2", false);
			w_41 = prefs.getBoolean("widget_true_4_1", false);
			w_42 = prefs.getBoolean("widget_true_4_2", false);
			w_421 = prefs.getBoolean("widget_true_4_2_1", false);

			isLocTemp = useCurrentLoc;

			// A package name containing a fixed substring always runs in full mode, whatever the
			// stored preference says.
			isAppFullMode = prefs.getBoolean("Full_Mode", false);
			if (getApplicationContext().getPackageName().contains("krstarica")) {
				isAppFullMode = true;
			}
			// GlobalClass keeps the current-location city at index 0 while the option is on, so
			// copying starts at 1 to leave it out of the editable list. Example: global ids [L, A,
			// B] give working ids [A, B]. The same index reads both global lists, so they must be
			// parallel.
			for (int i = useCurrentLoc ? 1 : 0; i < GlobalClass.arrayWeatherData.size(); i++) {
				arrayWeatherData.add(GlobalClass.arrayWeatherData.get(i));
				arrayAllCityID.add(GlobalClass.arrayAddedCitiesID.get(i));
			}
			// Reserves the location slot. Example: full mode with the option on allows 9 searched
			// cities plus the location city, 10 in all.
			if (isAppFullMode) {
				if (useCurrentLoc) {
					fullModeMaxLimit--;
				}
			} else {
				if (useCurrentLoc) {
					liteModeMaxLimit--;
				}
			}

			// Lights the button that matches the stored option; this also writes the same value
			// back.
			if (useCurrentLoc) {
				changeBtnBackground(btnLocationOn, btnLocationOff, 1);
			} else {
				changeBtnBackground(btnLocationOn, btnLocationOff, 2);
			}

			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);

			// Turning the option off frees the location slot, so both limits rise by one; only the
			// limit of the current mode is read later. A press when already off changes nothing
			// but still marks the screen as changed.
			btnLocationOff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isLocTemp = false;
					hasDoneChanges = true;
					if (isLocTemp != useCurrentLoc) {
						Log.e("useCurrentLoc: ", Boolean.toString(useCurrentLoc));

						useCurrentLoc = !useCurrentLoc;
						fullModeMaxLimit++;
						liteModeMaxLimit++;
						changeBtnBackground(btnLocationOn, btnLocationOff, 2);
					}
				}
			});

			// Turning the option on takes a slot for the location city, lowering both limits.
			// changeBtnBackground writes the preference at once, but the location itself is
			// fetched only when leaving through backPage.
			btnLocationOn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isLocTemp = true;
					hasDoneChanges = true;
					if (isLocTemp != useCurrentLoc) {

						Log.e("useCurrentLoc: ", Boolean.toString(useCurrentLoc));

						useCurrentLoc = !useCurrentLoc;
						fullModeMaxLimit--;
						liteModeMaxLimit--;
						changeBtnBackground(btnLocationOn, btnLocationOff, 1);
					}
				}
			});

			// The keyboard's search action runs the same search as the button; other actions fall
			// through by returning false.
			txtSearchCity.setOnEditorActionListener(new OnEditorActionListener() {
				            @Override
				            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				                	String searchQuery = txtSearchCity.getText().toString();
									performSearch(searchQuery);
				                    return true;
				                }
				                return false;
				            }
						});

			btnSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						String searchQuery = txtSearchCity.getText().toString();

						performSearch(searchQuery);

					} catch (Exception e) {
						Log.e("btnSearch clcik: ", e.getMessage());
						e.printStackTrace();
					}
				}
			});

			// Dragging reorders and swiping removes through onDrop and onRemove, which keep the
			// data lists aligned with the adapter.
			listview_myLocations = (DragSortListView) findViewById(R.id.listviewMyLocations);
			listview_myLocations.setDropListener(onDrop);
			listview_myLocations.setRemoveListener(onRemove);

			// Fills the list from the working weather data copied above.
			updateMyLocationsList();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a city search only when there is room, a non-empty query and a connection. Example in
	 * full mode with limit 10: with 10 cities the limit toast is shown and the field cleared; in
	 * lite mode the same case goes to the unlock screen. The result arrives in
	 * FetchSearchDataTask.onPostExecute.
	 */
	private void performSearch(String searchQuery) {
		try {
			if (isAppFullMode) {
				Log.e("EL fullModeMaxLimit: ", Integer.toString(fullModeMaxLimit));
				Log.e("EL arrayAllCityID.size(): ", Integer.toString(arrayAllCityID.size()));
				// Strictly below the limit, so adding one more city keeps the count within it.
				if (arrayAllCityID.size() < fullModeMaxLimit) {
					if (searchQuery.length() > 0) {
						InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(txtSearchCity.getWindowToken(), 0);

						if (Networkstatus.getInstance(EditLocationsActivity.this).isOnline(EditLocationsActivity.this)) {
							// The field is cleared and the spinner shown right after the task
							// starts. The spinner's layout is set after show because the dialog
							// installs its own view when first shown.
							new FetchSearchDataTask().execute(searchQuery);
							txtSearchCity.setText("");
							dialog.show();
							dialog.setContentView(R.layout.dialog_loading);
						} else {
							String noInternet = getString(R.string.str_no_internet);
							toastServiceStatus(noInternet);
						}
					} else {
						// An empty query only shows a hint and no request is made; text of spaces
						// alone counts as non-empty and is sent.
						View layout = getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout));

						CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
						text.setText(R.string.str_no_city_to_search);

						Toast toast = new Toast(getBaseContext());
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.show();
					}
				} else {
					// At the full-mode limit the typed text is discarded and the keyboard closed
					// before the limit toast.
					txtSearchCity.setText("");

					InputMethodManager inputManager = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(txtSearchCity.getWindowToken(), 0);

					View layout = getLayoutInflater().inflate(R.layout.custom_toast,
							(ViewGroup) findViewById(R.id.toast_layout));

					CustomTextView text = (CustomTextView) layout
							.findViewById(R.id.toast_text_1);

					text.setText(R.string.str_reached_cities_limit_full_mode_msg);

					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				}
			} else {
				Log.e("EL liteModeMaxLimit: ", Integer.toString(liteModeMaxLimit));
				Log.e("EL arrayAllCityID.size(): ", Integer.toString(arrayAllCityID.size()));
				// Lite mode repeats the same checks against liteModeMaxLimit, which is 1, or 0
				// with the location option on, so with the option on no searched city can be added
				// at all.
				if (arrayAllCityID.size() < liteModeMaxLimit) {
					if (searchQuery.length() > 0) {
						InputMethodManager inputManager = (InputMethodManager) this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(txtSearchCity.getWindowToken(), 0);

						if (Networkstatus.getInstance(
								EditLocationsActivity.this).isOnline(
								EditLocationsActivity.this)) {
							new FetchSearchDataTask().execute(searchQuery);
							txtSearchCity.setText("");
							dialog.show();
							dialog.setContentView(R.layout.dialog_loading);
						} else {
							String noInternet = getString(R.string.str_no_internet);
							toastServiceStatus(noInternet);
						}
					} else {
						View layout = getLayoutInflater().inflate(
								R.layout.custom_toast,
								(ViewGroup) findViewById(R.id.toast_layout));

						CustomTextView text = (CustomTextView) layout
								.findViewById(R.id.toast_text_1);
						text.setText(R.string.str_no_city_to_search);

						Toast toast = new Toast(getBaseContext());
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.show();
					}
				} else {
					txtSearchCity.setText("");

					InputMethodManager inputManager = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							txtSearchCity.getWindowToken(), 0);

					// Lite mode over the limit leaves for the unlock screen instead of showing a
					// toast.
					redirectToUnlockScreen();
				}
			}
		} catch (Exception e) {
			Log.e("performSearch: ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the whole adapter from arrayWeatherData as "name, region, country", dropping the
	 * region part when it is empty. Example: name Lyon, empty region, country France gives "Lyon,
	 * France". A null field throws, is logged, and leaves the previous adapter in place.
	 */
	private void updateMyLocationsList() {
		try {
			ArrayList<String> items = new ArrayList<String>();

			for (int i = 0; i < arrayWeatherData.size(); i++) {
				String region = "";
				String city_name = arrayWeatherData.get(i).city_name;
				if (arrayWeatherData.get(i).city_region.length() > 0) {
					region = city_name + ", "
							+ arrayWeatherData.get(i).city_region + ", ";
				} else {
					region = city_name + ", ";
				}
				String country = arrayWeatherData.get(i).city_country;
				items.add(region + country);
			}

			adapter = new ArrayAdapter<String>(EditLocationsActivity.this,
					R.layout.my_locations_list_row,
					R.id.txtCityName_MyLocations, items);
			listview_myLocations.setAdapter(adapter);

		} catch (Exception e) {
			Log.e("Error: ", "updateMyLocationsList");
			e.printStackTrace();
		}
	}

	/**
	 * Turns a search reply into a chooser dialog. cities_count is read as text and parsed, so a
	 * non-numeric value lands in the generic catch with the unavailable toast, while zero shows
	 * the no-city toast. Results fill arraySearchCities and arrayTempSearch in step.
	 */
	private void parseJSON(JSONObject jsonResponse) {
		try {
			int totalResults = Integer.valueOf(jsonResponse.getString("cities_count"));
			if (totalResults > 0) {
				JSONArray citiesArray = jsonResponse.getJSONArray("cities");

				// Cleared so labels and data from an earlier search cannot shift the chooser
				// indexes.
				arraySearchCities.clear();
				arrayTempSearch.clear();

				for (int i = 0; i < citiesArray.length(); i++) {
					SearchData objData = new SearchData();
					JSONObject jsonObject = citiesArray.getJSONObject(i);
					objData.cityID = jsonObject.getString("city_id");
					objData.city_name = jsonObject.getString("name");
					String region = "";
					String city_name = objData.city_name;

					// The region is kept only when present and non-empty, giving the same label
					// shape as updateMyLocationsList.
					if (jsonObject.has("region") && jsonObject.getString("region").length() > 0) {
						objData.city_region = jsonObject.getString("region");
						region= city_name + ", "+ objData.city_region + ", ";
					} else {
						objData.city_region = "";
						region = city_name + ", ";
					}
					objData.city_country = jsonObject.getString("country");
					String country = objData.city_country;
					String nameOfCity = region + country;
					// Coordinates come as text and are parsed; they are later stored with the city
					// in place of any coordinates in the weather reply.
					objData.city_latitude = Double.valueOf(jsonObject.getString("latitude"));
					objData.city_longitude = Double.valueOf(jsonObject.getString("longitude"));

					arrayTempSearch.add(nameOfCity);
					arraySearchCities.add(objData);
				}

				// No dialog opens if the count was positive but the array empty; the spinner is
				// still dismissed by the task.
				if (arraySearchCities.size() > 0) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(getString(R.string.str_choose_city_msg));
					dialogBuilder.setCancelable(true);
					// No item is preselected (-1), and a tap acts at once without an OK button.
					dialogBuilder.setSingleChoiceItems(arrayTempSearch.toArray(new String[arrayTempSearch.size()]),
							-1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int index) {

									Log.e("arrayTempSearch: ",
											arrayTempSearch.get(index));

									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(EditLocationsActivity.this);
									Editor editor = prefs.edit();
									// A duplicate id only shows a toast and leaves the chooser
									// open. A new id is appended, the joined list saved, the
									// chooser closed and the fetch started with the search
									// coordinates.
									if (arrayAllCityID.size() > 0) {
										if (arrayAllCityID
												.contains(arraySearchCities.get(index).cityID)) {

											View layout = getLayoutInflater()
													.inflate(
															R.layout.custom_toast,
															(ViewGroup) findViewById(R.id.toast_layout));

											CustomTextView text = (CustomTextView) layout
													.findViewById(R.id.toast_text_1);
											text.setText(R.string.str_City_already_added);

											Toast toast = new Toast(
													getBaseContext());
											toast.setDuration(Toast.LENGTH_SHORT);
											toast.setView(layout);
											toast.show();
										} else {
											arrayAllCityID.add(arraySearchCities
													.get(index).cityID);

											// Joins ids with the separator and strips the trailing
											// one. Example with ids 12 and 34 and separator S:
											// "12S34S" becomes "12S34". The stored value holds
											// only searched cities; message 2 later rewrites it
											// from the global list, which may include the location
											// city.
											String allCityID = "";
											for (int i = 0; i < arrayAllCityID
													.size(); i++) {
												allCityID += arrayAllCityID
														.get(i)
														+ getString(R.string.separator);
											}
											if (allCityID.length() > 0) {
												allCityID = allCityID
														.substring(
																0,
																allCityID
																		.length()
																		- getString(R.string.separator)
																				.length());
											}

											editor.putString("AddedCities",
													allCityID);
											arg0.dismiss();
											objDialog.show();
											objDialog
													.setContentView(R.layout.dialog_loading);
											addNewCity(
													arraySearchCities
															.get(index).city_latitude,
													arraySearchCities
															.get(index).city_longitude,
													arraySearchCities
															.get(index).cityID);
										}
									} else {
										// With no city yet, the single id is stored as is, the
										// same result the join would give.
										arrayAllCityID.add(arraySearchCities
												.get(index).cityID);
										editor.putString("AddedCities",
												arraySearchCities.get(index).cityID);
										arg0.dismiss();
										objDialog.show();
										objDialog
												.setContentView(R.layout.dialog_loading);
										addNewCity(
												arraySearchCities
														.get(index).city_latitude,
												arraySearchCities
														.get(index).city_longitude,
												arraySearchCities.get(index).cityID);
									}

									// Committed in both branches, even when the duplicate case
									// changed nothing.
									editor.commit();
									Log.e("city selected AddedCities: ",
											prefs.getString("AddedCities", "-"));
								}
							});
					AlertDialog alert = dialogBuilder.create();
					alert.show();
				}
			} else {
				View layout = getLayoutInflater().inflate(R.layout.custom_toast,
						(ViewGroup) findViewById(R.id.toast_layout));

				CustomTextView text = (CustomTextView) layout
						.findViewById(R.id.toast_text_1);
				text.setText(R.string.str_no_city_found_msg);

				Toast toast = new Toast(getBaseContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		} catch (NullPointerException e) {
			// Missing keys or nulls in the reply end in the unavailable toast, which also closes
			// both spinners.
			toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
			Log.e("EditLocationsActivity - parseJSON :", "NullPointer");
		} catch (Exception e) {
			toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
			Log.e("EditLocationsActivity - parseJSON ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Marks the screen as changed and runs the blocking HTTP fetch on a plain thread; everything
	 * after it reaches the UI through listHandler or toastServiceStatus.
	 */
	private void addNewCity(final Double lat, final Double lng, final String cityID) {
		hasDoneChanges = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					fetchDataByCityID(lat, lng, cityID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Posts the chosen city id with the device language, the ANDROID_ID value as serial, app name,
	 * version and model to the current-weather endpoint. A non-2xx reply makes
	 * BasicResponseHandler throw, so it ends in a catch. Each handled failure removes the id
	 * appended by the chooser and shows a toast; an OK status goes on to the three-argument
	 * parseJSON.
	 */
	private void fetchDataByCityID(Double lat, Double lng, String cityID) {
		try {
			String url;
			String model = android.os.Build.MODEL.trim();
			String serial = Secure.getString(EditLocationsActivity.this.getContentResolver(),Secure.ANDROID_ID).trim();
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.trim();
			String lang = Locale.getDefault().getLanguage().trim();

			// API CALL 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("city", cityID));
 			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("serial", serial));
			nameValuePairs.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English)));
			nameValuePairs.add(new BasicNameValuePair("version", version));
			nameValuePairs.add(new BasicNameValuePair("device_id", "Android"));
			nameValuePairs.add(new BasicNameValuePair("device_name", model));

			// The base link and the endpoint path both come from string resources.
			url = getResources().getString(R.string.link) + getResources().getString(R.string.link_current_weather);   						
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			jsonResponse = new JSONObject(responseBody);
			// API CALL 


			if (jsonResponse != null) {
				// Status strings are compared case-insensitively with resource values; each of the
				// three error statuses removes the appended id and shows its own message.
				String status = jsonResponse.getString("status");
				if (status.equalsIgnoreCase(getString(R.string.str_status_OK))) {
					if (jsonResponse.length() > 0) {
						Log.e("jsonResponse: ", "Data fetched successfully");
						parseJSON(jsonResponse, lat, lng);
					} else {
						removeCityIDOnFailure();
						toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
					}
				} else if (status.equalsIgnoreCase(getString(R.string.str_status_OUT_OF_DATE))) {
					removeCityIDOnFailure();
					toastServiceStatus(getString(R.string.str_status_OUT_OF_DATE_msg));
				} else if (status.equalsIgnoreCase(getString(R.string.str_status_BLACKLISTED))) {
					removeCityIDOnFailure();
					toastServiceStatus(getString(R.string.str_status_BLACKLISTED_msg));
				} else if (status.equalsIgnoreCase(getString(R.string.str_status_UNAVAILABLE))) {
					removeCityIDOnFailure();
					toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
				}
			} else {
				removeCityIDOnFailure();
				toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
			}
		} catch (NullPointerException e) {
			Log.e("fetchDataByCityID  :", "NullPointer");
			removeCityIDOnFailure();
			toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
		} catch (Exception e) {
			Log.e("fetchDataByCityID ", e.getMessage());
			removeCityIDOnFailure();
			toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
		}
	}

	/**
	 * Builds a CurrentWeatherData with its forecast list from a weather reply. Optional keys get
	 * fixed fallbacks: "0" for images, empty text for region and photo, "-1" for precipitation.
	 * Any other missing key throws and takes the failure path that removes the last id.
	 */
	private void parseJSON(JSONObject jsonObject, Double city_latitude,
			Double city_longitude) {
		try {

			CurrentWeatherData objCurrentWeatherData = new CurrentWeatherData();
			ArrayList<ForecastData> array_forecast_data = new ArrayList<ForecastData>();

			objCurrentWeatherData.current_time = jsonObject.getString("current_time");

			JSONObject cityDetailsObject = jsonObject.getJSONObject("city");
			objCurrentWeatherData.city_id = cityDetailsObject.getString("id");
			// Coordinates are the ones from the search result, not read from the reply.
			objCurrentWeatherData.city_latitude = city_latitude;
			objCurrentWeatherData.city_longitude = city_longitude;
			objCurrentWeatherData.city_name = cityDetailsObject.getString("name");
			objCurrentWeatherData.city_time_zone = cityDetailsObject.getString("timezone");
			if (cityDetailsObject.has("region")) {
				objCurrentWeatherData.city_region = cityDetailsObject.getString("region");
			} else {
				objCurrentWeatherData.city_region = "";
			}
			objCurrentWeatherData.city_country = cityDetailsObject.getString("country");
			objCurrentWeatherData.city_localTime = cityDetailsObject.getString("local_time");

			JSONObject currentWeatherObject = jsonObject.getJSONObject("current_weather");
			if (currentWeatherObject.has("image")) {
				objCurrentWeatherData.imageID = currentWeatherObject.getString("image");
			}else{
				objCurrentWeatherData.imageID = "0";
			}
			objCurrentWeatherData.description = currentWeatherObject.getString("description"); 
			objCurrentWeatherData.current_temperature = currentWeatherObject.getString("current_temperature");
			objCurrentWeatherData.apparent_temperature = currentWeatherObject.getString("apparent_temperature");
			objCurrentWeatherData.low_temperature = currentWeatherObject.getString("low_temperature");
			objCurrentWeatherData.high_temperature = currentWeatherObject.getString("high_temperature");
			objCurrentWeatherData.dew_point = currentWeatherObject.getString("dew_point");
			objCurrentWeatherData.wind_speed = currentWeatherObject.getString("wind_speed");
			objCurrentWeatherData.wind_name = currentWeatherObject.getString("wind_name");
			if (currentWeatherObject.has("wind_image")) {
				objCurrentWeatherData.wind_image = currentWeatherObject.getString("wind_image");
			}else{
				objCurrentWeatherData.wind_image = "0";
			}
			objCurrentWeatherData.pressure = currentWeatherObject.getString("pressure");
			objCurrentWeatherData.humidity = currentWeatherObject.getString("humidity");
			if (currentWeatherObject.has("photo")) {
				JSONObject photoObject = currentWeatherObject.getJSONObject("photo");
				objCurrentWeatherData.photo_src = photoObject.getString("src");
				objCurrentWeatherData.photo_author = photoObject.getString("author");
				objCurrentWeatherData.photo_href = photoObject.getString("href");
			}else{
				objCurrentWeatherData.photo_src= "";
				objCurrentWeatherData.photo_author = "";
				objCurrentWeatherData.photo_href = "";
			}

			// Forecast entries keep the reply's order.
			JSONArray forecastArray = jsonObject.getJSONArray("forecast");
			for (int i = 0; i < forecastArray.length(); i++) {
				ForecastData objData = new ForecastData();
				JSONObject forecastObject = forecastArray.getJSONObject(i);
				objData.dayOfWeek = forecastObject.getString("day_of_week");
				objData.part_of_day = forecastObject.getString("part_of_day");
				objData.local_date_time = forecastObject.getString("city_local_time");
				if (forecastObject.has("weather_image")) {
					objData.weather_image = forecastObject.getString("weather_image");
				}else{
					objData.weather_image = "0";
				}
				if (forecastObject.has("wind_image")) {
					objData.wind_image = forecastObject.getString("wind_image");
				}else{
					objData.wind_image = "0";
				}
				objData.weather_description = forecastObject.getString("weather_description");
				objData.current_temperature = forecastObject.getString("current_temperature");
				objData.apparent_temperature = forecastObject.getString("apparent_temperature");
				objData.high_temperature = forecastObject.getString("high_temperature");
				objData.low_temperature = forecastObject.getString("low_temperature");
				objData.dew_point = forecastObject.getString("dew_point");
				objData.wind_name = forecastObject.getString("wind_name");
				objData.wind_speed = forecastObject.getString("wind_speed");
				objData.humidity = forecastObject.getString("humidity");
				if (forecastObject.has("precipitation_sum")) {
					objData.precipitation_sum = forecastObject.getString("precipitation_sum");
				}else{
					objData.precipitation_sum = "-1";
				}
				if (forecastObject.has("precipitation_probability")) {
					objData.precipitation_probability = forecastObject.getString("precipitation_probability");
				}else{
					objData.precipitation_probability = "-1";
				}
				objData.sunrise = forecastObject.getString("sunrise");
				objData.sunset = forecastObject.getString("sunset");

				array_forecast_data.add(objData);
			}
			objCurrentWeatherData.array_forecast_data = array_forecast_data;

			// Only the global weather list grows here; the global id list is rebuilt from
			// arrayAllCityID by backPage.
			GlobalClass.arrayWeatherData.add(objCurrentWeatherData);
			// Once backPage or onSaveInstanceState has made the two lists one, one add is enough.
			if (arrayWeatherData != GlobalClass.arrayWeatherData) {
				arrayWeatherData.add(objCurrentWeatherData);
			}

			// insertAddedCityData reads the last global entry, so it must run right after the add
			// above.
			insertAddedCityData();

			// Message 1 moves the list refresh and success toast onto the UI thread, since this
			// runs on the fetch thread.
			listHandler.sendMessage(listHandler.obtainMessage(1));
		} catch (NullPointerException e) {
			Log.e("fetchDataByCityID - parseJSON  :", "NullPointer");
			removeCityIDOnFailure();
			toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
		} catch (Exception e) {
			Log.e("fetchDataByCityID - parseJSON ", e.getMessage());
			e.printStackTrace();
			removeCityIDOnFailure();
			toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
		}
	}

	/**
	 * Drops the last id, the one the chooser appended, and saves the remaining ids joined by the
	 * separator. On an empty list the remove throws IndexOutOfBoundsException, which is only
	 * logged, and nothing is saved.
	 */
	private void removeCityIDOnFailure() {
		try {
			arrayAllCityID.remove(arrayAllCityID.size() - 1);
			String allCityID = "";
			for (int i = 0; i < arrayAllCityID.size(); i++) {
				allCityID += arrayAllCityID.get(i)
						+ getString(R.string.separator);
			}
			if (allCityID.length() > 0) {
				allCityID = allCityID.substring(
						0,
						allCityID.length()
								- getString(R.string.separator).length());
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditLocationsActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("AddedCities", allCityID);
			editor.commit();
		} catch (NullPointerException e) {
			Log.e("removeCityIDOnFailure  :", "NullPointer");
		} catch (Exception e) {
			Log.e("removeCityIDOnFailure ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the newest global entry to SQLite as one current-weather row. The city's forecast
	 * rows are then deleted and reinserted, so adding the same city again replaces its forecast
	 * rows instead of doubling them. An empty global list throws and is only logged.
	 */
	private void insertAddedCityData() {
		try {
			CurrentWeatherData objData = GlobalClass.arrayWeatherData.get(GlobalClass.arrayWeatherData.size() - 1);

			if (objData != null) {
				objSqlite.insertCurrentWeatherData(objData.city_id,
						objData.city_localTime, objData.city_name,
						objData.city_latitude, objData.city_longitude,
						objData.city_region, objData.city_country,
						objData.imageID, objData.description,
						objData.current_temperature,
						objData.apparent_temperature, objData.low_temperature,
						objData.high_temperature, objData.dew_point,
						objData.wind_speed, objData.wind_name,
						objData.wind_image, objData.pressure,
						objData.humidity, 
						objData.photo_src,
						objData.photo_author,
						objData.photo_href,
						objData.current_time,
						objData.city_time_zone);

				objSqlite.deleteForecastDataByCityID(objData.city_id);
				ArrayList<ForecastData> array_forecast_data = objData.array_forecast_data;
				for (int i = 0; i < array_forecast_data.size(); i++) {
					ForecastData objDataForecast = array_forecast_data.get(i);

					objSqlite.insertCurrentWeatherForecast(objData.city_id,
							objDataForecast.local_date_time,
							objDataForecast.dayOfWeek,
							objDataForecast.part_of_day,
							objDataForecast.weather_image,
							objDataForecast.wind_image,
							objDataForecast.weather_description,
							objDataForecast.current_temperature,
							objDataForecast.apparent_temperature,
							objDataForecast.low_temperature,
							objDataForecast.high_temperature,
							objDataForecast.dew_point,
							objDataForecast.humidity,
							objDataForecast.wind_name,
							objDataForecast.wind_speed,
							objDataForecast.precipitation_probability,
							objDataForecast.precipitation_sum,
							objDataForecast.sunset, objDataForecast.sunrise);

				}
			}

		} catch (Exception e) {
			Log.e("insertAddedCityData  Error: ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Resets both buttons to off, then lights b1 and stores true for type 1, or lights b2 and
	 * stores false for type 2; any other type leaves both off and writes nothing. Callers pass the
	 * on button as b1.
	 */
	private void changeBtnBackground(Button b1, Button b2, int type) {
		b1.setBackgroundResource(R.drawable.btn_settings_off);
		b2.setBackgroundResource(R.drawable.btn_settings_off);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
		if (type == 1) {
			ed.putBoolean("UseCurrentLocation", true);
			ed.commit();
			b1.setBackgroundResource(R.drawable.btn_settings_on);
		} else if (type == 2) {
			ed.putBoolean("UseCurrentLocation", false);
			ed.commit();
			b2.setBackgroundResource(R.drawable.btn_settings_on);
		}
	}

	/**
	 * The up arrow follows the same limit rules as the back key. Every item returns true, so none
	 * reaches the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isAppFullMode) {
				if (arrayAllCityID.size() > fullModeMaxLimit) {

					View layout = getLayoutInflater().inflate(R.layout.custom_toast,
							(ViewGroup) findViewById(R.id.toast_layout));

					CustomTextView text = (CustomTextView) layout
							.findViewById(R.id.toast_text_1);

					text.setText(R.string.str_reached_cities_limit_full_mode_msg);

					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();

					return true;
				} else {
					backPage();
				}
			} else {
				if (arrayAllCityID.size() > liteModeMaxLimit) {
					redirectToUnlockScreen();
					return true;
				} else {
					backPage();
				}
			}
		}
		return true;
	}

	/**
	 * Back leaves at once, while the current location fetch that backPage may start still runs:
	 * its loading dialog is closed here so that its window does not outlive the screen.
	 */
	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Set by fetchCurrentLocation before setup runs; requestUpdatesFromProvider and the tasks use
	 * it.
	 */
	private LocationManager mLocationManager;
	/**
	 * True when the platform has a geocoder; without one, updateUILocation skips the task and
	 * saves the list as it is.
	 */
	private boolean mGeocoderAvailable;
	/**
	 * 120000 ms; getBetterLocation treats fixes further apart than this as newer or older
	 * outright.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Minimum distance and time between updates passed to requestLocationUpdates: 10 m and 10000
	 * ms.
	 */
	private static final int TEN_METERS = 10;
	private static final int TEN_SECONDS = 1000 * 10;

	/**
	 * First step of the current-location chain started by backPage. Offline, the spinner is closed
	 * and a toast shown, but no message 2 is sent, so the screen stays open with the global lists
	 * already replaced.
	 */
	private void fetchCurrentLocation() {
		try {
			Log.e("fetchCurrentLocation: ", "fetchCurrentLocation");
			if ((Networkstatus.getInstance(this)).isOnline(this)) {
				// The geocoder check needs API level 9, so older platforms count as having none.
				mGeocoderAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent();
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				setup();
			} else {
				dialog.dismiss();
				View layout = getLayoutInflater().inflate(R.layout.custom_toast,
						(ViewGroup) findViewById(R.id.toast_layout));

				CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
				text.setText(R.string.str_no_internet);

				Toast toast = new Toast(getBaseContext());
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		} catch (Exception e) {
			Log.e("fetchCurrentLocation ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Registers for updates on the UI thread and uses the providers' last-known fixes. With both
	 * fixes present, getBetterLocation picks one; with one present, that one is used. With none,
	 * the listener is removed, the option stored as off, message 2 saves and leaves, and a
	 * no-location toast is shown.
	 */
	private void setup() {
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					gpsLocation     = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER,     "gps not enabled");
					networkLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, "network not available");
					if (gpsLocation != null && networkLocation != null) {
						// GPS is passed as the newer candidate and network as the current best.
						updateUILocation(getBetterLocation(gpsLocation,networkLocation));
					} else if (gpsLocation != null) {
						updateUILocation(gpsLocation);
					} else if (networkLocation != null) {
						updateUILocation(networkLocation);
					} else {
						mLocationManager.removeUpdates(listener);
						dialog.dismiss();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditLocationsActivity.this);
						SharedPreferences.Editor edt = prefs.edit();
						edt.putBoolean("UseCurrentLocation", false);
						edt.commit();

						listHandler.sendMessage(listHandler.obtainMessage(2));

						View layout = getLayoutInflater().inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));

						CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
						text.setText(R.string.str_no_location_found);

						Toast toast = new Toast(getBaseContext());
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						toast.show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SplashActivity - setup: ", e.getMessage());
		}
	}

	/**
	 * Registers the shared listener only for an enabled provider, then returns its last-known fix,
	 * which can be null even when enabled. A disabled provider gives null without registering.
	 */
	private Location requestUpdatesFromProvider(final String provider, final String errorMessage) {
		Location location = null;
		if (mLocationManager.isProviderEnabled(provider)) {
			mLocationManager.requestLocationUpdates(provider, TEN_SECONDS,TEN_METERS, listener);
			location = mLocationManager.getLastKnownLocation(provider);
		}
		return location;
	}

	/**
	 * Prefers the newer fix unless it is much less accurate. A fix more than two minutes newer
	 * wins outright and one more than two minutes older loses. Otherwise a smaller accuracy radius
	 * wins, then a newer fix that is not less accurate, then a newer same-provider fix at most 200
	 * m worse. Example: GPS 60 s newer at 50 m against network at 30 m gives delta 20 and
	 * different providers, so the network fix is kept.
	 */
	protected Location getBetterLocation(Location newLocation, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return newLocation;
		}

		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return newLocation;
		} else if (isSignificantlyOlder) {
			return currentBestLocation;
		}

		// Accuracy is a radius in metres, so smaller is better; the difference is truncated to
		// whole metres.
		int accuracyDelta = (int) (newLocation.getAccuracy()- currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
				currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return newLocation;
		} else if (isNewer && !isLessAccurate) {
			return newLocation;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return newLocation;
		}
		return currentBestLocation;
	}

	/**
	 * Equal when both are null or when the strings are equal.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * With a geocoder, the fix goes to the task chain, which later removes the listener.
	 */
	private void updateUILocation(Location location) {
		if (mGeocoderAvailable) {
			doReverseGeocoding(location);
		} else {
			// Without a geocoder no task runs: the listener is removed and the list saved as it is.
			mLocationManager.removeUpdates(listener);
			dialog.dismiss();
			listHandler.sendMessage(listHandler.obtainMessage(2));
		}
	}

	/**
	 * The task performs no address lookup itself; it only passes the fix's coordinates on to the
	 * weather request.
	 */
	private void doReverseGeocoding(Location location) {
		new ReverseGeocodingTask().execute(location);
	}

	/**
	 * Last-known fixes read by setup; either is null when its provider is off or has no fix.
	 */
	Location gpsLocation     = null;
	Location networkLocation = null;

	/**
	 * The listener does nothing itself. It exists so requestLocationUpdates has a target and the
	 * providers keep their last-known fix fresh; the reverse geocoding task removes it, or setup
	 * and updateUILocation when no task runs.
	 */
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) { }
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) { }
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		};

		/**
		 * Fetches weather for the device coordinates. lat and lng are kept in fields because
		 * onPostExecute needs them after doInBackground returns.
		 */
		private class FetchCurrentLocationByLatLngTask extends AsyncTask<Double, Void, Void> {
			Double lat, lng;

			@Override
			protected Void doInBackground(Double... params) {
				// Cleared first so any failure below leaves null and onPostExecute shows the
				// unavailable toast.
				jsonResponse = null;
				try {
					String url;
					String model = android.os.Build.MODEL.trim();
					String serial = Secure.getString(
							EditLocationsActivity.this.getContentResolver(),
							Secure.ANDROID_ID).trim();
					String version = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName.trim();
					String lang = Locale.getDefault().getLanguage().trim();

					// params must hold latitude then longitude, as ReverseGeocodingTask passes
					// them.
					lat = params[0];
					lng = params[1];

					// API CALL 
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
					nameValuePairs.add(new BasicNameValuePair("latitude", Double.toString(lat)));
					nameValuePairs.add(new BasicNameValuePair("longitude", Double.toString(lng)));
					nameValuePairs.add(new BasicNameValuePair("lang", lang));
					nameValuePairs.add(new BasicNameValuePair("serial", serial));
					nameValuePairs.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English)));
					nameValuePairs.add(new BasicNameValuePair("version", version));
					nameValuePairs.add(new BasicNameValuePair("device_id", "Android"));
					nameValuePairs.add(new BasicNameValuePair("device_name", model));

					url = getResources().getString(R.string.link)+ getResources().getString(R.string.link_current_weather);
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String responseBody = httpclient.execute(
							httppost, responseHandler);
					jsonResponse = new JSONObject(responseBody);
					// API CALL 
				} catch (Exception e) {
					Log.e("FetchCurrentLocationDataTask - doInBackground ", String.valueOf(e.getMessage()));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				super.onPostExecute(params);

				try {

					// Only an OK status changes the lists; other statuses only toast, and the
					// screen stays open because no message 2 is sent.
					if (jsonResponse != null) {

						String status = jsonResponse.getString("status");
						if (status.equalsIgnoreCase(getString(R.string.str_status_OK))) {
							if (jsonResponse.length() > 0) {
								Log.e("jsonResponse: ", "data fetched successfully");

								JSONObject cityDetailsObject = jsonResponse.getJSONObject("city");
								String cityIdOld = cityDetailsObject
										.getString("id");
								// The reply's city may already be a saved city, so its old entry
								// is removed from both global lists before the id goes to index 0.
								// parseCurrentLocationJSON then puts the weather at index 0.
								// Example: ids [A, B] with the location in B become [B, A].
								int i = GlobalClass.arrayAddedCitiesID
										.indexOf(cityIdOld);
								if (i >= 0) {
									GlobalClass.arrayWeatherData.remove(i);
									GlobalClass.arrayAddedCitiesID.remove(i);
								}
								GlobalClass.arrayAddedCitiesID.add(0, cityIdOld);

								parseCurrentLocationJSON(jsonResponse, lat, lng);
							} else {
								toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
							}
						} else if (status.equalsIgnoreCase(getString(R.string.str_status_OUT_OF_DATE))) {
							toastServiceStatus(getString(R.string.str_status_OUT_OF_DATE_msg));
						} else if (status.equalsIgnoreCase(getString(R.string.str_status_BLACKLISTED))) {
							toastServiceStatus(getString(R.string.str_status_BLACKLISTED_msg));
						} else if (status.equalsIgnoreCase(getString(R.string.str_status_UNAVAILABLE))) {
							toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
						}
					} else {
						toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
					}

					// The loading dialog is dismissed on every path through this method, including
					// error statuses and a reply that fails to parse (toastServiceStatus dismisses it).
					dialog.dismiss();

				} catch (Exception e) {
					Log.e("onPostExecute: ", e.getMessage());
					toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
				}
			}
		}

		/**
		 * Reads the coordinates of the chosen fix off the UI thread and hands them to
		 * FetchCurrentLocationByLatLngTask.
		 */
		private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
			Double lat, lng;
			boolean hasFoundLocation = false;

			public ReverseGeocodingTask() { }

			@Override
			protected Void doInBackground(Location... params) {
				Location loc = params[0];
				if (loc != null) {
					lat = loc.getLatitude();
					lng = loc.getLongitude();
					Log.e("loc.getLatitude(): ", Double.toString(loc.getLatitude()));
					Log.e("loc.getLongitude(): ", Double.toString(loc.getLongitude()));
					hasFoundLocation = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				super.onPostExecute(params);
				// A null fix ends the chain: a toast, then message 2 saves the list and leaves
				// without a location city.
				if (!hasFoundLocation) {
					View layout = getLayoutInflater().inflate(R.layout.custom_toast,
							(ViewGroup) findViewById(R.id.toast_layout));

					CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
					text.setText(R.string.str_no_location_found);

					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();

					listHandler.sendMessage(listHandler.obtainMessage(2));
				} else {
					new FetchCurrentLocationByLatLngTask().execute(lat, lng);
				}

				// Location updates stop here on both outcomes; the weather request no longer needs
				// them.
				mLocationManager.removeUpdates(listener);
			}
		}

		/**
		 * Same parsing and fallbacks as the three-argument parseJSON, but the result goes to index
		 * 0 of the global weather list and into MainActivity's static current-location fields,
		 * which lets a later backPage reuse it without a new lookup. Any failure is only logged:
		 * no message 2 is sent, so the screen stays open.
		 */
		private void parseCurrentLocationJSON(JSONObject jsonObject,
				Double city_latitude, Double city_longitude) {
			try {

				CurrentWeatherData objCurrentWeatherData = new CurrentWeatherData();
				ArrayList<ForecastData> array_forecast_data = new ArrayList<ForecastData>();

				objCurrentWeatherData.current_time = jsonObject.getString("current_time");

				JSONObject cityDetailsObject = jsonObject.getJSONObject("city");
				objCurrentWeatherData.city_id = cityDetailsObject.getString("id");
				objCurrentWeatherData.city_latitude = city_latitude;
				objCurrentWeatherData.city_longitude = city_longitude;
				objCurrentWeatherData.city_name = cityDetailsObject.getString("name");
				objCurrentWeatherData.city_time_zone = cityDetailsObject.getString("timezone");
				if (cityDetailsObject.has("region")) {
					objCurrentWeatherData.city_region = cityDetailsObject.getString("region");
				} else {
					objCurrentWeatherData.city_region = "";
				}
				objCurrentWeatherData.city_country = cityDetailsObject.getString("country");
				objCurrentWeatherData.city_localTime = cityDetailsObject.getString("local_time");

				JSONObject currentWeatherObject = jsonObject.getJSONObject("current_weather");
				if (currentWeatherObject.has("image")) {
					objCurrentWeatherData.imageID = currentWeatherObject.getString("image");
				}else{
					objCurrentWeatherData.imageID = "0";
				}
				objCurrentWeatherData.description = currentWeatherObject.getString("description");
				objCurrentWeatherData.current_temperature = currentWeatherObject.getString("current_temperature");
				objCurrentWeatherData.apparent_temperature = currentWeatherObject.getString("apparent_temperature");
				objCurrentWeatherData.low_temperature = currentWeatherObject.getString("low_temperature");
				objCurrentWeatherData.high_temperature = currentWeatherObject.getString("high_temperature");
				objCurrentWeatherData.dew_point = currentWeatherObject.getString("dew_point");
				objCurrentWeatherData.wind_speed = currentWeatherObject.getString("wind_speed");
				objCurrentWeatherData.wind_name = currentWeatherObject.getString("wind_name");
				if (currentWeatherObject.has("wind_image")) {
					objCurrentWeatherData.wind_image = currentWeatherObject.getString("wind_image");
				}else{
					objCurrentWeatherData.wind_image = "0";
				}
				objCurrentWeatherData.pressure = currentWeatherObject.getString("pressure");
				objCurrentWeatherData.humidity = currentWeatherObject.getString("humidity");
				if (currentWeatherObject.has("photo")) {
					JSONObject photoObject = currentWeatherObject.getJSONObject("photo");
					objCurrentWeatherData.photo_src = photoObject.getString("src");
					objCurrentWeatherData.photo_author = photoObject.getString("author");
					objCurrentWeatherData.photo_href = photoObject.getString("href");
				}else{
					objCurrentWeatherData.photo_src= "";
					objCurrentWeatherData.photo_author = "";
					objCurrentWeatherData.photo_href = "";
				}
				JSONArray forecastArray = jsonObject.getJSONArray("forecast");
				for (int i = 0; i < forecastArray.length(); i++) {
					ForecastData objData = new ForecastData();
					JSONObject forecastObject = forecastArray.getJSONObject(i);
					objData.dayOfWeek = forecastObject.getString("day_of_week");
					objData.part_of_day = forecastObject.getString("part_of_day");
					objData.local_date_time = forecastObject.getString("city_local_time");
					if (forecastObject.has("weather_image")) {
						objData.weather_image = forecastObject.getString("weather_image");
					}else{
						objData.weather_image = "0";
					}
					if (forecastObject.has("wind_image")) {
						objData.wind_image = forecastObject.getString("wind_image");
					}else{
						objData.wind_image = "0";
					}
					objData.weather_description = forecastObject.getString("weather_description");
					objData.current_temperature = forecastObject.getString("current_temperature");
					objData.apparent_temperature = forecastObject.getString("apparent_temperature");
					objData.high_temperature = forecastObject.getString("high_temperature");
					objData.low_temperature = forecastObject.getString("low_temperature");
					objData.dew_point = forecastObject.getString("dew_point");
					objData.wind_name = forecastObject.getString("wind_name");
					objData.wind_speed = forecastObject.getString("wind_speed");
					objData.humidity = forecastObject.getString("humidity");
					if (forecastObject.has("precipitation_sum")) {
						objData.precipitation_sum = forecastObject.getString("precipitation_sum");
					}else{
						objData.precipitation_sum = "-1";
					}
					if (forecastObject.has("precipitation_probability")) {
						objData.precipitation_probability = forecastObject.getString("precipitation_probability");
					}else{
						objData.precipitation_probability = "-1";
					}
					objData.sunrise = forecastObject.getString("sunrise");
					objData.sunset = forecastObject.getString("sunset");

					array_forecast_data.add(objData);
				}
				objCurrentWeatherData.array_forecast_data = array_forecast_data;
				// Index 0 matches the id that onPostExecute inserted at index 0 of the global id
				// list.
				GlobalClass.arrayWeatherData.add(0,objCurrentWeatherData);
				MainActivity.currentLocationData = objCurrentWeatherData;
				MainActivity.currentLocationCityID= objCurrentWeatherData.city_id;

				insertCurentWeatherData(objCurrentWeatherData);

				// Message 2 is handled after onPostExecute returns, since both run on the main
				// looper, so the spinner is already dismissed when the screen finishes.
				listHandler.sendMessage(listHandler.obtainMessage(2));

			} catch (Exception e) {
				Log.e("MainActivity - parseJSON ", e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Same SQLite writes as insertAddedCityData, for a given object; a null object writes
		 * nothing. The returned row id is only logged.
		 */
		private void insertCurentWeatherData(CurrentWeatherData objData) {
			if (objData != null) {
				try {
					long id = objSqlite.insertCurrentWeatherData(objData.city_id, objData.city_localTime, objData.city_name, objData.city_latitude, objData.city_longitude, objData.city_region, objData.city_country, objData.imageID, objData.description, objData.current_temperature,
							objData.apparent_temperature, objData.low_temperature, objData.high_temperature, objData.dew_point, objData.wind_speed, objData.wind_name,
							objData.wind_image, objData.pressure, objData.humidity, objData.photo_src, objData.photo_author, objData.photo_href, objData.current_time, objData.city_time_zone);
					Log.e("insert id::::::::: ",Long.toString(id));

					objSqlite.deleteForecastDataByCityID(objData.city_id);

					ArrayList<ForecastData> array_forecast_data = objData.array_forecast_data;
					for (int i = 0; i < array_forecast_data.size(); i++) {
						ForecastData objDataForecast = array_forecast_data.get(i);

						objSqlite.insertCurrentWeatherForecast(objData.city_id,
								objDataForecast.local_date_time,
								objDataForecast.dayOfWeek,
								objDataForecast.part_of_day,
								objDataForecast.weather_image,
								objDataForecast.wind_image,
								objDataForecast.weather_description,
								objDataForecast.current_temperature,
								objDataForecast.apparent_temperature,
								objDataForecast.low_temperature,
								objDataForecast.high_temperature,
								objDataForecast.dew_point,
								objDataForecast.humidity,
								objDataForecast.wind_name,
								objDataForecast.wind_speed,
								objDataForecast.precipitation_probability,
								objDataForecast.precipitation_sum,
								objDataForecast.sunset, objDataForecast.sunrise);

					}

				} catch (Exception e) {
					Log.e("insertCurentLocationData  Error: ",e.getMessage());
					e.printStackTrace();
				} 
			}
		}

		/**
		 * Can be called from the fetch thread. Both spinners are dismissed, since Dialog.dismiss
		 * posts itself to the dialog's thread when needed, and the custom toast is posted to the
		 * UI thread.
		 */
		private void toastServiceStatus(final String msg) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (objDialog != null) {
					objDialog.dismiss();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						View layout = getLayoutInflater().inflate(R.layout.custom_toast,
								(ViewGroup) findViewById(R.id.toast_layout));

						CustomTextView text = (CustomTextView) layout
								.findViewById(R.id.toast_text_1);

						text.setText(msg);

						Toast toast = new Toast(getBaseContext());
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						toast.show();
					}
				});
			} catch (NullPointerException e) {
				Log.e("toastServiceStatus :", "NullPointer");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts the typed query as the city parameter to the search endpoint; the reply is read
		 * into jsonResponse.
		 */
		private class FetchSearchDataTask extends AsyncTask<String, Void, Void> {
			@Override
			protected Void doInBackground(String... params) {
				jsonResponse = null;
				try {

					String url;
					String model = android.os.Build.MODEL.trim();
					String serial = Secure.getString(EditLocationsActivity.this.getContentResolver(),Secure.ANDROID_ID).trim();
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.trim();
					String lang = Locale.getDefault().getLanguage().trim();

					// API CALL 
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
					nameValuePairs.add(new BasicNameValuePair("city", params[0]));
					nameValuePairs.add(new BasicNameValuePair("lang", lang));
					nameValuePairs.add(new BasicNameValuePair("serial", serial));
					nameValuePairs.add(new BasicNameValuePair("app_name", getResources().getString(R.string.app_name_in_English)));
					nameValuePairs.add(new BasicNameValuePair("version", version));
					nameValuePairs.add(new BasicNameValuePair("device_id", "Android"));
					nameValuePairs.add(new BasicNameValuePair("device_name", model));

					url = getResources().getString(R.string.link)+ getResources().getString(R.string.link_search);   						
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String responseBody = httpclient.execute(
							httppost, responseHandler);
					jsonResponse = new JSONObject(responseBody);
					// API CALL
				} catch (Exception e) {
					Log.e("FetchSearchDataTask - doInBackground ", String.valueOf(e.getMessage()));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				super.onPostExecute(params);

				try {

					// An OK status opens the chooser through the one-argument parseJSON; the other
					// known statuses only toast.
					if (jsonResponse != null) {
						String status = jsonResponse.getString("status");
						if (status.equalsIgnoreCase(getString(R.string.str_status_OK))) {
							if (jsonResponse.length() > 0) {
								Log.e("jsonResponse: ","Search Data fetched successfully");
								parseJSON(jsonResponse);
							} else {
								toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
							}
						} else if (status.equalsIgnoreCase(getString(R.string.str_status_OUT_OF_DATE))) {
							toastServiceStatus(getString(R.string.str_status_OUT_OF_DATE_msg));
						} else if (status.equalsIgnoreCase(getString(R.string.str_status_BLACKLISTED))) {
							toastServiceStatus(getString(R.string.str_status_BLACKLISTED_msg));
						} else if (status.equalsIgnoreCase(getString(R.string.str_status_UNAVAILABLE))) {
							toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
						}
					} else {
						toastServiceStatus(getString(R.string.str_status_UNAVAILABLE_msg));
					}
				} catch (NullPointerException e) {
					Log.e("FetchSearchDataTask - onPostExecute  :", "NullPointer");
				} catch (Exception e) {
					Log.e("FetchSearchDataTask - onPostExecute ", e.getMessage());
				}

				// The spinner is closed after every outcome, outside the try, so parse errors
				// cannot leave it open.
				dialog.dismiss();
			}
		}

		/**
		 * Copies the working state back and decides how to leave. The option is saved first, the
		 * global id list is rebuilt from arrayAllCityID, and the global weather list is replaced
		 * by the working list object. With the option on and a known location city, that city goes
		 * to index 0 and is saved; with the option on and none known, the location chain starts.
		 * With the option off, the location city's cached data is dropped unless it is also a
		 * saved city.
		 */
		private void backPage() {
			try {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();

				//USE CURRENT LOCATION OR NOT
				editor.putBoolean("UseCurrentLocation", useCurrentLoc);
				editor.commit();

				// Search results are no longer needed once leaving.
				arraySearchCities = null;
				arrayTempSearch = null;

				GlobalClass.arrayAddedCitiesID.clear();
				for (int i = 0; i < arrayAllCityID.size(); i++) {
					GlobalClass.arrayAddedCitiesID.add(arrayAllCityID.get(i));
				}
				// The old global list object is emptied before the field is pointed at the working
				// list, so from here both names share one list.
				GlobalClass.arrayWeatherData.clear();
				GlobalClass.arrayWeatherData = arrayWeatherData;

				String currentLocation_cityID = MainActivity.currentLocationCityID;
				if (useCurrentLoc) {
					if (currentLocation_cityID != null) {
						Log.e("CLcityid::::: ", currentLocation_cityID);
						// Removes an older entry for the location city from the now shared lists
						// before reinserting it at the front. Example: ids [A, L, B] become [A,
						// B], then [L, A, B].
						int i = GlobalClass.arrayAddedCitiesID.indexOf(currentLocation_cityID);
						if (i >= 0) {
							GlobalClass.arrayWeatherData.remove(i);
							GlobalClass.arrayAddedCitiesID.remove(i);
						}
						GlobalClass.arrayWeatherData.add(0,MainActivity.currentLocationData);
						GlobalClass.arrayAddedCitiesID.add(0,
								currentLocation_cityID);

						// Rewrites the cached location weather to SQLite so it matches the list.
						insertCurentWeatherData(MainActivity.currentLocationData);
						listHandler.sendMessage(listHandler.obtainMessage(2));
					} else {
						Log.e("CLcityid::::: ", "CLcityid NULL : fetch CL");
						dialog.show(); dialog.setContentView(R.layout.dialog_loading);

						// Cleared so the message 2 that ends the chain finishes the screen.
						isSaveInstance = false;
						fetchCurrentLocation();
					}
				} else {
					Log.e("useCurrentLoc::::::::::::::::::: ", "off");

					if (currentLocation_cityID != null) {
						Log.e("CLcityid::::: ", currentLocation_cityID);
						// Its id is removed from GlobalClass.arrayFullForecastVisitedCitiesID
						// whether or not it stays a saved city.
						int i = GlobalClass.arrayFullForecastVisitedCitiesID.indexOf(currentLocation_cityID);
						if (i >= 0) {
							Log.e("GlobalClass.arrayFullForecastVisitedCitiesID: ",GlobalClass.arrayFullForecastVisitedCitiesID.get(i));
							GlobalClass.arrayFullForecastVisitedCitiesID.remove(i);
						}

						// Its cached rows are deleted only when it is not also a saved city.
						int j = GlobalClass.arrayAddedCitiesID.indexOf(currentLocation_cityID);
						if (j >= 0) {
							Log.e("USECURRENTLOC OFF::::::::::::::::::: ", "DONT REMOVE");
						}else{
							Log.e("USECURRENTLOC OFF::::::::::::::::::: ", "REMOVE CL");
							objSqlite.deleteCurrentWeatherDataByCityID(currentLocation_cityID);
							objSqlite.deleteForecastDataByCityID(currentLocation_cityID);
							objSqlite.delete14DaysForecastDataByCityID(currentLocation_cityID);
						}
					}

					listHandler.sendMessage(listHandler.obtainMessage(2));
				}
			} catch (Exception e) {
				Log.e("backPage: ", e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Created on the main thread, so both messages run there. Message 1 ends a successful add;
		 * message 2 ends the screen.
		 */
		private Handler  listHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After an add: close the add spinner, rebuild the list from arrayWeatherData and
			// confirm.
			case 1:
				objDialog.dismiss();

				updateMyLocationsList();

				View layout = getLayoutInflater().inflate(R.layout.custom_toast,
						(ViewGroup) findViewById(R.id.toast_layout));

				CustomTextView text = (CustomTextView) layout.findViewById(R.id.toast_text_1);
				text.setText(R.string.str_city_added_successfully);
				Toast toast = new Toast(getBaseContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
				break;
			// Saves the global id list joined by the separator, for example ids L and A with
			// separator S give "LSA", then refreshes the widgets.
			case 2:
				Log.e("listHandler::::::::::::::::::: ","listHandler case 2");

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditLocationsActivity.this);
				Editor ed = prefs.edit();
				String allCityID = "";
				for (int i = 0; i < GlobalClass.arrayAddedCitiesID.size(); i++) {
					allCityID += GlobalClass.arrayAddedCitiesID.get(i)+ getString(R.string.separator);
				}
				if (allCityID.length() > 0) {
					allCityID = allCityID.substring(
							0,
							allCityID.length()
									- getString(R.string.separator)
											.length());
				}
				ed.putString("AddedCities", allCityID);
				ed.commit();
				Log.e("edit loc: AddedCities: ",prefs.getString("AddedCities", "-"));
				update_widget();

				// Unless state is being kept, the screen finishes. After changes, or when no city
				// is left, MainActivity is first finished through its static reference and started
				// fresh.
				if (!isSaveInstance) {
					Log.e("isSaveInstance::::: ", "False");
					if (hasDoneChanges || GlobalClass.arrayAddedCitiesID.size() == 0) {
						if (MainActivity.activityRefrence != null) {
							MainActivity.activityRefrence.finish();
						}
						Intent i = new Intent(EditLocationsActivity.this,
								MainActivity.class);
						startActivity(i);
					}
					finish();
				} else {
					Log.e("isSaveInstance::::: ", "True");
				}
				break;
			
			}
		}
	};

	/**
	 * Moves one item in all three parallel lists the same way. Example: [A, B, C] with from 0 and
	 * to 2: removing A gives [B, C], and inserting at 2 gives [B, C, A]. The screen is marked
	 * changed even when from equals to.
	 */
	private DropListener onDrop = new DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				hasDoneChanges = true;
				if (from != to) {
					CurrentWeatherData item = arrayWeatherData.get(from);
					arrayWeatherData.remove(from);
					arrayWeatherData.add(to, item);
					// The adapter is changed by value: its label is read at from, removed, then
					// inserted at to.
					String dropitem = adapter.getItem(from);
					adapter.remove(dropitem);
					adapter.insert(dropitem, to);
					String cityIDitem = arrayAllCityID.get(from);
					arrayAllCityID.remove(from);
					arrayAllCityID.add(to, cityIDitem);
				}
			} catch (Exception e) {
				Log.e("drop Error : ", e.getMessage());
			}
		}
	};

	/**
	 * Removes the swiped city from the adapter and both data lists, clears it from the visited
	 * list, and deletes its cached rows in SQLite at once; the global lists change only when
	 * leaving.
	 */
	private RemoveListener onRemove = new RemoveListener() {
		@Override
		public void remove(int which) {
			try {
				hasDoneChanges = true;
				String removeitem = adapter.getItem(which);
				adapter.remove(removeitem);
				CurrentWeatherData removedData = arrayWeatherData.remove(which);

				// reset the widget's saved location if it belongs to the removed city
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditLocationsActivity.this);
				// The widget's location is kept as text with "0" as default and is compared with
				// the removed city's coordinates as strings, so it matches only when formatted the
				// same way. Example: saved "44.8" and city_latitude 44.8 both read "44.8". A match
				// resets both to "0" and refreshes the widgets.
				String savedLat = prefs.getString("w_lat", String.valueOf(0));
				String savedLng = prefs.getString("w_lng", String.valueOf(0));

				String cLat = String.valueOf(removedData.city_latitude);
				String cLng = String.valueOf(removedData.city_longitude);

				Log.e("lat: ", savedLat);
				Log.e("lng: ", savedLng);
				Log.e("lat: ", Double.toString(removedData.city_latitude));
				Log.e("lng: ", Double.toString(removedData.city_longitude));

				if (cLat.equals(savedLat) && cLng.equals(savedLng)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("w_lat", String.valueOf(0));
					editor.putString("w_lng", String.valueOf(0));
					editor.commit();
					update_widget();
				}

				// The id is taken at the same index as the other removals, keeping arrayAllCityID
				// aligned.
				String cityID = arrayAllCityID.get(which);
				arrayAllCityID.remove(which);

				Log.e("cityid to remove: ", cityID);
				int k = GlobalClass.arrayFullForecastVisitedCitiesID.indexOf(cityID);
				if (k >= 0) {
					Log.e("GlobalClass.arrayFullForecastVisitedCitiesID: ",GlobalClass.arrayFullForecastVisitedCitiesID.get(k));
					GlobalClass.arrayFullForecastVisitedCitiesID.remove(k);
				}
				objSqlite.deleteCurrentWeatherDataByCityID(cityID);
				objSqlite.deleteForecastDataByCityID(cityID);
				objSqlite.delete14DaysForecastDataByCityID(cityID);
			} catch (Exception e) {
				Log.e("onRemove Error : ", e.getMessage());
			}
		}
	};

	/**
	 * Writes the list back only when it is over the mode's limit, which happens after the option
	 * is turned on with a full list. Example: full mode, 10 cities and option off give limit 10.
	 * Turning it on makes the limit 9, so 10 > 9 saves all 10 ids with UseCurrentLocation stored
	 * as off.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e("onSaveInstanceState 2 : ", "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditLocationsActivity.this);
		Editor ed = prefs.edit();

		if (isAppFullMode) {
			if (arrayAllCityID.size() > fullModeMaxLimit) {
				GlobalClass.arrayAddedCitiesID.clear();
				String allCityID = "";
				for (int i = 0; i < arrayAllCityID.size(); i++) {
					GlobalClass.arrayAddedCitiesID.add(arrayAllCityID.get(i));

					allCityID += arrayAllCityID.get(i) + getString(R.string.separator);
				}

				if (allCityID.length() > 0) {
					allCityID = allCityID.substring(0,allCityID.length()- getString(R.string.separator).length());
				}

				// As in backPage, the global weather list becomes the working list object.
				GlobalClass.arrayWeatherData.clear();
				GlobalClass.arrayWeatherData = arrayWeatherData;

				ed.putString("AddedCities", allCityID);
				ed.putBoolean("UseCurrentLocation", false);
				ed.commit();
				Log.e("onSaveInstanceState: AddedCities: ",prefs.getString("AddedCities", "-"));
			}
		} else {
			if (arrayAllCityID.size() > liteModeMaxLimit) {
				GlobalClass.arrayAddedCitiesID.clear();
				String allCityID = "";
				for (int i = 0; i < arrayAllCityID.size(); i++) {
					GlobalClass.arrayAddedCitiesID.add(arrayAllCityID.get(i));

					allCityID += arrayAllCityID.get(i) + getString(R.string.separator);
				}

				if (allCityID.length() > 0) {
					allCityID = allCityID.substring(0,allCityID.length()- getString(R.string.separator).length());
				}

				GlobalClass.arrayWeatherData.clear();
				GlobalClass.arrayWeatherData = arrayWeatherData;

				ed.putString("AddedCities", allCityID);
				ed.putBoolean("UseCurrentLocation", false);
				ed.commit();
				Log.e("onSaveInstanceState: AddedCities: ",prefs.getString("AddedCities", "-"));
			}
		}

		ed.commit();
	}

	/**
	 * The back key follows the same limit rules as the up arrow and returns true only when it is
	 * blocked; otherwise backPage runs and the key still goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("onKeyDown: ", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isAppFullMode) {
				if (arrayAllCityID.size() > fullModeMaxLimit) {

					View layout = getLayoutInflater().inflate(R.layout.custom_toast,
							(ViewGroup) findViewById(R.id.toast_layout));

					CustomTextView text = (CustomTextView) layout
							.findViewById(R.id.toast_text_1);

					text.setText(R.string.str_reached_cities_limit_full_mode_msg);

					Toast toast = new Toast(getBaseContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();

					return true;
				} else {
					backPage();
				}
			} else {
				if (arrayAllCityID.size() > liteModeMaxLimit) {
					redirectToUnlockScreen();
					return true;
				} else {
					backPage();
				}
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Leaves for the unlock screen. When over the lite limit, the whole list is first copied to
	 * the global lists and saved with UseCurrentLocation stored as off, so the extra cities are
	 * kept. The screen then finishes without message 2, so widgets are not refreshed here.
	 */
	private void redirectToUnlockScreen() {
		try {
			if (arrayAllCityID.size() > liteModeMaxLimit) {

				GlobalClass.arrayAddedCitiesID.clear();

				String allCityID = "";
				for (int i = 0; i < arrayAllCityID.size(); i++) {
					GlobalClass.arrayAddedCitiesID.add(arrayAllCityID.get(i));
					allCityID += arrayAllCityID.get(i)
							+ getString(R.string.separator);
				}

				if (allCityID.length() > 0) {
					allCityID = allCityID.substring(0, allCityID.length()
							- getString(R.string.separator).length());
				}
				GlobalClass.arrayWeatherData.clear();
				GlobalClass.arrayWeatherData = arrayWeatherData;

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				Editor ed = prefs.edit();
				ed.putString("AddedCities", allCityID);
				ed.putBoolean("UseCurrentLocation", false);
				ed.commit();
			}

			startActivity(new Intent(EditLocationsActivity.this,
					UnlockFeaturesActivity.class));
			finish();
		} catch (NullPointerException e) {
			Log.e("redirectToUnlockScreen: ", "NullPointerException");
		} catch (Exception e) {
			Log.e("redirectToUnlockScreen: ", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * For each widget size flagged in onCreate, sends an update broadcast to its provider with the
	 * ids of all its placed instances.
	 */
	public void update_widget() {
		try {
			if (w_11) {
				Intent intent = new Intent(this,Small_1_1_Widget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				// The id array comes from AppWidgetManager for that provider class; an empty array
				// is still sent.
				int[] widgetIdList = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(),Small_1_1_Widget.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdList);
				sendBroadcast(intent);
			}

			if (w_22) {
				Intent intent = new Intent(this,Medium_2_2_Widget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				int[] widgetIdList = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(),Medium_2_2_Widget.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdList);
				sendBroadcast(intent);
			}

			if (w_41) {
				Intent intent = new Intent(this,Large_4_1_Widget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				int[] widgetIdList = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(),Large_4_1_Widget.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdList);
				sendBroadcast(intent);
			}

			if (w_42) {
				Intent intent = new Intent(this,Large_4_2_Widget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				int[] widgetIdList = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(),Large_4_2_Widget.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdList);
				sendBroadcast(intent);
			}

			if (w_421) {
				Intent intent = new Intent(this,Large_4_2_1_Widget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				int[] widgetIdList = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(),Large_4_2_1_Widget.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdList);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.e("update_widget: ", e.getMessage());
			e.printStackTrace();
		}
	}

}
