/*
 * Dialog that asks for a bookmark name, pre-filled from the book view's current chapter. On submit
 * it adds the bookmark to that book view, runs the optional listener and closes. The book view and
 * the listener come only through the two-argument constructor.
 */
package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cz.lannotra.android.R;
import cz.lannotra.android.interfaces.SimpleCallbackListener;
import cz.lannotra.android.views.BookView;

public class AddBookmarkFragment extends BaseFragment {
	private EditText bookmarkName;
	private Button submit;
	private BookView bookView;

	private SimpleCallbackListener onAddedListener;
	
	/**
	 * No-argument constructor for re-creation by the system; it leaves the book view null, and
	 * refresh handles that by closing.
	 */
	public AddBookmarkFragment() {
		
	}
	
	public AddBookmarkFragment(BookView bookView, SimpleCallbackListener onAddedListener) {
		this.bookView = bookView;
		this.onAddedListener = onAddedListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Must be set before the base onCreateView, which looks up its views inside fragmentView
    	// and then calls refresh.
    	fragmentView = (ViewGroup)inflater.inflate(R.layout.add_bookmark, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Recreated by the system, the dialog has no book view to add a bookmark to, so it closes.
		if (bookView == null) {
			dismiss();
			return;
		}
		
		bookmarkName = (EditText)fragmentView.findViewById(R.id.bookmark_name);
		submit = (Button)fragmentView.findViewById(R.id.submit);
		
		// The chapter index is zero-based, so index 2 is offered as section 3.
		bookmarkName.setText(activity.application.getString(R.string.section_number, bookView.getReadState().getChapterIndex()+1));
		
		submit.setOnClickListener((view) ->submit());
	}
	
	private void submit() {
		// An empty name only marks the field with an error and keeps the dialog open; a name made
		// of spaces passes this check.
		if(bookmarkName.getText().toString().isEmpty()) {
			bookmarkName.setError(getText(R.string.required_field));
		} else {
			bookView.addBookmark(bookmarkName.getText().toString());
			if (onAddedListener != null)
				onAddedListener.callback();
			dismiss();
		}
	}
}
