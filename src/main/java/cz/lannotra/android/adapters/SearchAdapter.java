/*
 * Lists the fragment's search results as two-line rows, the title above the preview text, reading
 * the fragment's list on every call.
 */
package cz.lannotra.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.BookSearchResult;
import cz.lannotra.android.fragments.SearchFragment;

/**
 * Rows of search results: the chapter or page with its count, and the previews of the matches.
 */
public class SearchAdapter extends BaseAdapter {
	private SearchFragment fragment;

	public SearchAdapter(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// The fragment's list is counted directly, so it must not be null while the list is shown.
		return fragment.getItems().size();
	}

	@Override
	public BookSearchResult getItem(int position) {
		return fragment.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given; both texts are set every time, so nothing of
		// an earlier result stays.
		View view = convertView != null ? convertView : fragment.getLayoutInflater().inflate(R.layout.list_item, parent, false);
		((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
		((TextView) view.findViewById(R.id.text)).setText(getItem(position).getPreviewChunks());
		return view;
	}
}
