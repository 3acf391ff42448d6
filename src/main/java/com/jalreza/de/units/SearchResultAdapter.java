/*
 * Fills each row of the search list from a SingleSearchResult, inflating its own layout so that
 * two text views can be set.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalreza.de.R;

import java.util.ArrayList;

/**
 * A search result row: the question's catalogue number and its text.
 */
public class SearchResultAdapter extends ArrayAdapter<SingleSearchResult> {
	private final int layoutId;

	public SearchResultAdapter(Context context, int layoutId, ArrayList<SingleSearchResult> results) {
		super(context, layoutId, results);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one. Inflating with attachToRoot false takes
		// the parent's layout parameters without adding the row, which the list does itself.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		SingleSearchResult result = getItem(position);
		((TextView) row.findViewById(R.id.searchResultCode)).setText(result.code);
		((TextView) row.findViewById(R.id.searchResultLabel)).setText(result.label);
		return row;
	}
}
