/*
 * Binds KeyProperty items to list rows: getView reuses the row view the list hands back, or
 * inflates the layout given at construction, and then fills that row's icon, key ID and name from
 * the item at that position.
 */
package com.lanretro.pgpviewersymantec;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows each KeyProperty of the key list in a row of the given layout: its icon, key ID and name.
 */
public class KeyViewAdapter extends ArrayAdapter<KeyProperty> {

	/**
	 * Kept so that getView can inflate the same layout the adapter was built with.
	 */
	private int layoutResourceId;

	public KeyViewAdapter(Context context, int layoutResourceId, KeyProperty[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The context must be an Activity here, or the cast fails.
		if (row == null)
			row = ((Activity) getContext()).getLayoutInflater().inflate(layoutResourceId, parent, false);
		KeyProperty key = getItem(position);
		((ImageView) row.findViewById(R.id.imgKeyIcon)).setImageResource(key.icon);
		((TextView) row.findViewById(R.id.txtKeyID)).setText(key.keyID);
		((TextView) row.findViewById(R.id.txtKeyName)).setText(key.keyName);
		return row;
	}
}
