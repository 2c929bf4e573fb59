/*
 * Feeds menu entries to a ListView, where each entry is either a non-clickable section header or a
 * clickable row with a title and an optional icon. Entries are appended through addHeader and
 * addItem. getView then inflates one of two layouts by view type and caches the title and icon
 * views in a ViewHolder set as the view's tag. It rebinds text, typeface and icon on every call,
 * whether the view is new or recycled.
 */
package com.obdedor.weather.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obdedor.weather.Classes.NsMenuItemModel;
import com.obdedor.weather.CustomTextView;
import com.obdedor.weather.R;

public class NsMenuAdapter extends ArrayAdapter<NsMenuItemModel> {
	public NsMenuAdapter(Context context) {
		super(context, 0);
	}

	public void addHeader(String title) {
		add(new NsMenuItemModel(title, -1, true));
	}

	public void addItem(String title, int iconRes) {
		add(new NsMenuItemModel(title, iconRes));
	}

	public void addItem(NsMenuItemModel mNsMenuItemModel) {
		add(mNsMenuItemModel);
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so the list hands back only recycled
		// views inflated from the same layout.
		return 2; // return number of different layout files
	}

	@Override
	public int getItemViewType(int position) {
		// Header entries map to type 0 and ordinary rows to type 1.
		return getItem(position).isHeader ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are not selectable, so taps on them produce no item click.
		return !getItem(position).isHeader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NsMenuItemModel mNsMenuItemModel = getItem(position);
		ViewHolder holder = null;
		// A view is built only when none is recycled. The layout is picked from this position's
		// entry, which the view type mapping keeps consistent with any recycled view.
		if (convertView == null) {

			int layout = R.layout.ns_menu_row;
			if (mNsMenuItemModel.isHeader) {
				layout = R.layout.ns_menu_row_header;
			}
			convertView = LayoutInflater.from(getContext()).inflate(layout,
					null);

			CustomTextView textHolder = (CustomTextView) convertView
					.findViewById(R.id.menurow_title);
			ImageView imageHolder = (ImageView) convertView
					.findViewById(R.id.menurow_icon);

			convertView.setTag(new ViewHolder(textHolder, imageHolder));
		}

		Object tag = null;
		if (convertView != null)
			tag = convertView.getTag();
		if (tag instanceof ViewHolder)
			holder = (ViewHolder) tag;

		if (mNsMenuItemModel != null && holder != null) {
			// Changing Title
			if (holder.textHolder != null) {
				holder.textHolder.setText(mNsMenuItemModel.title);
			}

			// The unlock entry is matched by its localized title and set bold in Roboto-Light, any
			// other row plain Roboto-Light, as a recycled row may have been the unlock one; the
			// typeface is loaded from assets on every bind.
			if (mNsMenuItemModel.title
					.equalsIgnoreCase(convertView.getResources().getString(
							R.string.str_unlock_all_features))) {
				Typeface font = Typeface.createFromAsset(convertView
						.getResources().getAssets(), "Roboto-Light.ttf");
				holder.textHolder.setTypeface(font, Typeface.BOLD);
			} else {
				holder.textHolder.setTypeface(Typeface.createFromAsset(convertView
						.getResources().getAssets(), "Roboto-Light.ttf"));
			}

			// Changing Icon
			if (holder.imageHolder != null) {
				// Headers are built with iconRes -1 and so take the hidden-icon branch; any
				// positive resource id is shown.
				if (mNsMenuItemModel.iconRes > 0) {
					holder.imageHolder.setVisibility(View.VISIBLE);
					holder.imageHolder
							.setImageResource(mNsMenuItemModel.iconRes);
				} else {
					// Without an icon, the title gets a 20 pixel left inset in its place.
					holder.textHolder.setPadding(20, 0, 0, 0);
					holder.imageHolder.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	public static class ViewHolder {
		public final CustomTextView textHolder;
		public final ImageView imageHolder;

		public ViewHolder(CustomTextView textView, ImageView imageView) {
			this.textHolder = textView;
			this.imageHolder = imageView;
		}
	}

}
