/*
 * Supplies one page of a book as a TextView: it inflates the page layout, tags it, hands it to the
 * optional listener and makes its links clickable. The book view and listener come only through
 * the two-argument constructor. After re-creation by the system both are null and the listener
 * step is skipped.
 */
package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.lannotra.android.R;
import cz.lannotra.android.interfaces.OnTextViewLoadedListener;
import cz.lannotra.android.views.BookView;

public class BookPageFragment extends Fragment {
	private BookView bookView;

	private TextView textView;
    private OnTextViewLoadedListener onTextViewLoadedListener;
	
	public BookPageFragment() {
		
	}
	
	public BookPageFragment(BookView bookView, OnTextViewLoadedListener onTextViewLoadedListener) {
		this.bookView = bookView;
        this.onTextViewLoadedListener = onTextViewLoadedListener;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	textView = (TextView)inflater.inflate(R.layout.book_page, container, false);
    	// The "bookPage" tag lets this text view be found by tag within the view hierarchy.
    	textView.setTag("bookPage");
		if(onTextViewLoadedListener != null)
			onTextViewLoadedListener.onTextViewLoaded(textView);
    	textView.setMovementMethod(LinkMovementMethod.getInstance());
		return textView;
	}
	
	public BookView getBookView() {
		return bookView;
	}
	
	public TextView getTextView() {
		return textView;
	}
}
