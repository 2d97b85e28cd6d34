/*
 * Dashboard tab that shows the books downloaded to the device as a grid. Each refresh, including
 * the one on every resume, either shows the empty-library message or binds the shared adapter and
 * click listeners. A tap opens the reader, and a long press opens the book's context menu.
 * getItems reads the list from the application each time, so click positions are looked up in the
 * list as it is when the click happens.
 */
package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cz.lannotra.android.R;
import cz.lannotra.android.adapters.LibraryAdapter;
import cz.lannotra.android.entities.LibraryBook;

import java.util.ArrayList;

public class LocalLibraryFragment extends LibraryFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = (ViewGroup) inflater.inflate(R.layout.grid, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume picks up books downloaded or deleted while another screen was
		// shown.
		refresh();
	}

	@Override
	protected void initViews() {
		super.initViews();
		TextView textView = (TextView) noResults.findViewById(R.id.text);
		textView.setText(R.string.empty_local_library);
	}

	@Override
	public void refresh() {
		super.refresh();
		// Returns early while grid is null, so refresh can run before the views exist.
		if (grid ==null) return;

		// naplnim grid
		if (getItems() == null || getItems().isEmpty()) {
			grid.setVisibility(View.GONE);
			noResults.setVisibility(View.VISIBLE);
		} else {
			// nastavim fokus na zobrani
			grid.postDelayed(new Runnable() {
				@Override
				public void run() {
					grid.requestFocus();
				}
			}, 500);

			// adapter
			if (adapter == null) {
				adapter = new LibraryAdapter(this);
				grid.setAdapter(adapter);
			} else {
				if (grid.getAdapter() == null) {
					grid.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}

			grid.setVisibility(View.VISIBLE);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					readBook(getItems().get(position));
				}
			});
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showBookContextMenu(getItems().get(position), view);
					// Returning true consumes the long press so it is not also handled as a tap.
					return true;
				}
			});

			noResults.setVisibility(View.GONE);
		}
	}

	@Override
	public ArrayList<LibraryBook> getItems() {
		// Null until the fragment has its activity and application; refresh treats null the same
		// as an empty list.
		return activity != null && activity.application != null ? activity.application.getDownloadedBooks() : null;
	}
}
