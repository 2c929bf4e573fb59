package com.obdedor.weather.widget;

import android.app.Service;

/**
 * The Service base of the widgets' weather and clock services; each draws its widget in
 * onStartCommand, which its provider's alarms start.
 */
public abstract class WidgetService extends Service {
}
