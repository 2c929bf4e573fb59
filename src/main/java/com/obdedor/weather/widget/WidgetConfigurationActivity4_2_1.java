package com.obdedor.weather.widget;

import android.appwidget.AppWidgetProvider;

import com.obdedor.weather.R;

/**
 * Configuration screen for the 4x2_1 widget: the 2x2 screen's city choice, for this size.
 */
public class WidgetConfigurationActivity4_2_1 extends WidgetConfigurationActivity2_2 {

	@Override
	protected String selectCityKey() {
		return "select_city_widget_4_2_1";
	}

	@Override
	protected AppWidgetProvider newProvider() {
		return new Large_4_2_1_Widget();
	}

	@Override
	protected int widgetLayout() {
		return R.layout.layout_appwidget_large42_1;
	}
}
