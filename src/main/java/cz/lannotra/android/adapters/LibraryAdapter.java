/*
 * Shows the fragment's books as grid cells. The list is read from the fragment on each call, and a
 * null list counts as empty.
 */
package cz.lannotra.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.fragments.LibraryFragment;
import cz.lannotra.android.tools.JHGTools;

/**
 * Grid cells of a library: cover, title, author, and the reading progress and loan end.
 */
public class LibraryAdapter extends BaseAdapter {
	private LibraryFragment fragment;

	public LibraryAdapter(LibraryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return fragment.getItems() == null ? 0 : fragment.getItems().size();
	}

	@Override
	public LibraryBook getItem(int position) {
		// Expects a list to be set; getCount reports 0 while it is null.
		return fragment.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : fragment.getLayoutInflater().inflate(R.layout.library_item, parent, false);
		LibraryBook book = getItem(position);

		ImageView cover = (ImageView) view.findViewById(R.id.cover);
		// A book without a cover clears the image, so a recycled cell does not keep the cover of
		// the book it showed before.
		if (book.getCover() != null) {
			Ion.with(cover).load(book.getCover());
		} else {
			cover.setImageDrawable(null);
		}
		((TextView) view.findViewById(R.id.title)).setText(book.getTitle());
		((TextView) view.findViewById(R.id.author)).setText(book.getAuthor());

		// Info holds the progress, the loan end or both, on two lines. A validity of 0 or less
		// adds no loan line, and the text is set even when empty so that a recycled cell is
		// cleared.
		StringBuilder info = new StringBuilder();
		if (book.getReadState() != null) {
			info.append(book.getReadState().getProgress(fragment.activity));
		}
		if (book.getValidity() > 0) {
			if (info.length() > 0) {
				info.append("\n");
			}
			info.append(fragment.getString(R.string.loan_until, JHGTools.SDF_TARGET.format(book.getValidity())));
		}
		((TextView) view.findViewById(R.id.info)).setText(info);
		return view;
	}
}
