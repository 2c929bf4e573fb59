/*
 * Holds one menu entry's title, icon resource id, header flag and counter.
 */
package com.obdedor.weather.Classes;

public class NsMenuItemModel {
	public int iconRes; 
	public String title;
	public boolean isHeader;
	public int counter;

	public NsMenuItemModel(String title, int iconRes, boolean isHeader,
			int counter) {
		this.title = title;
		this.iconRes = iconRes; 
		this.isHeader = isHeader;
		this.counter = counter;
	}

	public NsMenuItemModel(String title, int iconRes, boolean isHeader) {
		// The chained constructors default counter to 0, and the two-argument form also defaults
		// isHeader to false.
		this(title, iconRes, isHeader, 0);
	}

	public NsMenuItemModel(String title, int iconRes) {
		this(title, iconRes, false);
	}
}
