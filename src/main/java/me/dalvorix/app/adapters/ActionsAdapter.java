/*
 * Builds the side menu's rows from three parallel resource arrays read once in the constructor.
 * Each row is a TextView showing the name at its index with the icon at the same index on its
 * left, and getItem parses the link at that index into a Uri.
 */
package me.dalvorix.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.dalvorix.app.R;

/**
 * The side menu: one row per entry of R.array.actions_names, with its icon from actions_icons;
 * an entry's item is its link from actions_links.
 */
public class ActionsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] names;
	private final String[] links;
	private final int[] icons;

	public ActionsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		names = res.getStringArray(R.array.actions_names);
		links = res.getStringArray(R.array.actions_links);
		// Drawable references need a TypedArray. The ids are copied out before recycle, and an
		// entry without a resource gives 0, which shows no icon.
		TypedArray iconArray = res.obtainTypedArray(R.array.actions_icons);
		icons = new int[iconArray.length()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = iconArray.getResourceId(i, 0);
		}
		iconArray.recycle();
	}

	@Override
	public int getCount() {
		// The count follows names alone, so links and icons must be at least as long, or getItem
		// and getView throw ArrayIndexOutOfBoundsException.
		return names.length;
	}

	@Override
	public Uri getItem(int position) {
		return Uri.parse(links[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast directly, so action_list_item must inflate to a bare TextView.
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.action_list_item, parent, false));
		row.setText(names[position]);
		row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		return row;
	}
}
