/*
 * Lists the book view's bookmarks. Tapping a bookmark jumps to it and closes the dialog, and
 * tapping a row past the bookmarks opens the add-bookmark dialog with refresh as its callback. A
 * long press on a bookmark offers removal. Every change rebuilds the list through refresh.
 */
package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import cz.lannotra.android.R;
import cz.lannotra.android.adapters.BookmarksAdapter;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.views.BookView;

import java.util.ArrayList;

public class BookmarksFragment extends BaseFragment {
	private BookView bookView;

	public BookmarksFragment() {
		
	}
	
	public BookmarksFragment(BookView bookView) {
		this.bookView = bookView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = (ViewGroup)inflater.inflate(R.layout.list, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		// Null only when there is no book view, as after re-creation by the system; an empty
		// bookmark list is not null and goes to the adapter branch.
		if(getItems() == null) {
			list.setVisibility(View.GONE);
			
			// Assumes the list layout contains the no-results view with a text child.
			TextView noResultsText = (TextView)noResults.findViewById(R.id.text);
			noResultsText.setText(R.string.no_bookmarks_available);
			
			noResults.setVisibility(View.VISIBLE);
		} else {
			list.setAdapter(new BookmarksAdapter(this));
			
			list.setVisibility(View.VISIBLE);

			// Positions past the bookmarks open the add-bookmark dialog
			list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
				if (position < getItems().size()) {
					ReadState item = getItems().get(position);

					bookView.loadBookmark(item);
					dismiss();
				} else {
					// Passing refresh means the new bookmark appears once the add dialog submits.
					activity.showFragmentDialog(new AddBookmarkFragment(bookView, this::refresh), true);
				}
			});

			list.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
				if (position < getItems().size()) {
					final ReadState item = getItems().get(position);
					showBookmarkContextMenu(item, view);
				}
				// Returns true for every row, so a long press past the bookmarks is consumed
				// without showing a menu.
				return true;
			});
		}
	}
	
	public ArrayList<ReadState> getItems() {
		if(bookView == null)
			return null;
		return bookView.getBookmarks();
	}

	private void showBookmarkContextMenu(final ReadState bookmark, View view) {
		PopupMenu popupMenu = new PopupMenu(activity, view);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the remove entry acts, and both paths return false.
				if (item.getItemId() != R.id.remove) {
					return false;
				}
				bookView.removeBookmark(bookmark);
				// Re-reads the bookmarks so the removed one disappears from the list.
				refresh();

				return false;
			}
		});

		popupMenu.getMenuInflater().inflate(R.menu.bookmark_context, popupMenu.getMenu());
		popupMenu.show();
	}
}
