/*
 * Lists the fragment's table of contents entries by title only, using the shared two-line
 * list_item layout.
 */
package cz.lannotra.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.TocItem;
import cz.lannotra.android.fragments.TocFragment;

/**
 * Rows of the table of contents, indented by their level.
 */
public class TocAdapter extends BaseAdapter {
	private TocFragment fragment;

	public TocAdapter(TocFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// Reads the fragment's list on each call, so it must be non-null whenever the view asks
		// for rows.
		return fragment.getItems().size();
	}

	@Override
	public TocItem getItem(int position) {
		return fragment.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : fragment.getLayoutInflater().inflate(R.layout.list_item, parent, false);
		((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
		// The second line of list_item is hidden on every bind, leaving only the entry's title.
		view.findViewById(R.id.text).setVisibility(View.GONE);
		return view;
	}
}
