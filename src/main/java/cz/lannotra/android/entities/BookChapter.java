package cz.lannotra.android.entities;

import android.os.AsyncTask;
import android.text.StaticLayout;
import android.widget.TextView;

import cz.lannotra.android.tools.StaticLayoutFactory;

import java.util.ArrayList;

/**
 * Cuts a chapter's text into pages that fit the target view, breaking only between lines.
 */
public class BookChapter {
	private CharSequence text = "";
	/** Offset in the text where each page starts, and the text's length last. */
	private ArrayList<Integer> pageStarts = new ArrayList<>();

	public void loadText(CharSequence text, String title, TextView target, AsyncTask task) {
		this.text = text;
		pageStarts.clear();
		pageStarts.add(0);

		int width = target.getWidth() - target.getPaddingLeft() - target.getPaddingRight();
		int height = target.getHeight() - target.getPaddingTop() - target.getPaddingBottom();
		StaticLayout layout = new StaticLayoutFactory().create(text, target.getPaint(), width, target.getLineSpacingExtra());

		int pageTop = 0;
		for (int line = 0; line < layout.getLineCount(); line++) {
			if (task != null && task.isCancelled()) {
				return;
			}
			// The line that would overflow the page starts the next one.
			if (layout.getLineBottom(line) - pageTop > height && layout.getLineStart(line) > pageStarts.get(pageStarts.size() - 1)) {
				pageStarts.add(layout.getLineStart(line));
				pageTop = layout.getLineTop(line);
			}
		}
		pageStarts.add(text.length());
	}

	public int getTotalPages() {
		return Math.max(1, pageStarts.size() - 1);
	}

	public CharSequence getTextForPage(int page) {
		if (pageStarts.size() < 2) {
			return "";
		}
		return text.subSequence(pageStarts.get(page), pageStarts.get(page + 1));
	}
}
