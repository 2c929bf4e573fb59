/*
 * Stand-in for appcompat-v7's ActionBarActivity (Google's repository is not reachable here): a small
 * working replacement over the platform Activity and its action bar, with only the members this app calls.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null) {
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}
}
