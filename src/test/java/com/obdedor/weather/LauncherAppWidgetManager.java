package com.obdedor.weather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's side of an update by provider and of a partial update, which Robolectric's
 * AppWidgetManager shadow (the launcher here) leaves out: the views go to every placed widget of
 * that provider, and a partial update changes only the views it sets.
 */
@Implements(AppWidgetManager.class)
public class LauncherAppWidgetManager extends ShadowAppWidgetManager {

	/**
	 * A provider-wide update goes to every widget id placed for that provider.
	 */
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	/**
	 * reapply sets only the views named in the update onto the widget's current view and leaves
	 * the rest. Empty ids do nothing.
	 */
	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		for (int id : appWidgetIds) {
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}
}
