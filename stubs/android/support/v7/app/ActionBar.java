/*
 * Stand-in for appcompat-v7's ActionBar (Google's repository is not reachable here): a small working
 * replacement that hands each call on to the platform action bar, with only the members this app calls.
 */
package android.support.v7.app;

import android.view.View;

public class ActionBar {

	private final android.app.ActionBar platformBar;

	ActionBar(android.app.ActionBar platformBar) {
		this.platformBar = platformBar;
	}

	public void setCustomView(int resId) {
		platformBar.setCustomView(resId);
	}

	public View getCustomView() {
		return platformBar.getCustomView();
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		platformBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		platformBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
