package com.obdedor.weather.widget;

import android.appwidget.AppWidgetProvider;

import com.obdedor.weather.R;

/**
 * Configuration screen for the 1x1 widget: the 2x2 screen's city choice, for this size.
 */
public class WidgetConfigurationActivity1_1 extends WidgetConfigurationActivity2_2 {

	@Override
	protected String selectCityKey() {
		return "select_city_widget_1_1";
	}

	@Override
	protected AppWidgetProvider newProvider() {
		return new Small_1_1_Widget();
	}

	@Override
	protected int widgetLayout() {
		return R.layout.layout_appwidget_small11;
	}
}
