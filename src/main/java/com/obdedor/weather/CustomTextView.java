/*
 * Both constructors, the one used from code and the one layout inflation calls with attributes,
 * set the same asset font right after the superclass setup, so the view gets it however it is
 * created.
 */
package com.obdedor.weather;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in Roboto-Light from the app's assets.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
	}
}
