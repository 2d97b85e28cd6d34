/*
 * Feeds a list with one row per bookmark the fragment holds, plus a last row for adding one. The
 * fragment's list is read on every call, so the rows follow it without keeping a copy here.
 */
package cz.lannotra.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.fragments.BookmarksFragment;

/**
 * Rows of the bookmarks with their progress, and a last row that adds a bookmark.
 */
public class BookmarksAdapter extends BaseAdapter {
	private BookmarksFragment fragment;

	public BookmarksAdapter(BookmarksFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// One more than the bookmarks: with 3 bookmarks the count is 4, and position 3 is the add
		// row.
		return fragment.getItems().size() + 1;
	}

	@Override
	public ReadState getItem(int position) {
		// Null marks the add row, which getView turns into the add_bookmark label.
		return position < fragment.getItems().size() ? fragment.getItems().get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : fragment.getLayoutInflater().inflate(R.layout.list_item, parent, false);
		// Both text views are set on every bind, the second to an empty string for the add row, so
		// a recycled row keeps no earlier progress.
		ReadState bookmark = getItem(position);
		((TextView) view.findViewById(R.id.title)).setText(bookmark != null ? bookmark.getTitle() : fragment.getString(R.string.add_bookmark));
		((TextView) view.findViewById(R.id.text)).setText(bookmark != null ? bookmark.getProgress(fragment.activity) : "");
		return view;
	}
}
