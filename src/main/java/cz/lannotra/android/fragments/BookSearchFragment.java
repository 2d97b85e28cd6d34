/*
 * Searches every chapter of the book for the query as a regular expression and lists one result
 * for each chapter with matches. Each chapter's HTML is rendered to plain text, then lower-cased
 * and stripped of diacritics for matching, while previews are cut from the unstripped text.
 * Picking a result opens a chapter search for that chapter and passes this fragment along.
 */
package cz.lannotra.android.fragments;

import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;

import cz.lannotra.android.R;
import cz.lannotra.android.adapters.SearchAdapter;
import cz.lannotra.android.entities.BookSearchResult;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.tools.JHGTools;
import cz.lannotra.android.views.BookView;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Resource;

public class BookSearchFragment extends SearchFragment {

	public BookSearchFragment() {
		
	}
	
	public BookSearchFragment(BookView bookView, String query) {
		super(bookView, query);
	}
	
	@Override
	public void performSearch() {
		try {
			// Cleared first so a repeated search does not add to earlier results.
			items.clear();
			// The query is compiled as it is, so regex symbols keep their meaning; an invalid
			// pattern throws, and the catch closes the dialog.
			Pattern pattern = Pattern.compile(query);
			for(int i = 0; i < bookView.getTotalChapters(); i++) {
				Resource resource = bookView.getBook().getContents().get(i);
				
				// Chapter bytes are decoded with the platform default charset.
				String contents = new String(resource.getData());
				
				Spanned spanned = bookView.getHtmlSpanner().fromHtml(contents);
				contents = spanned.toString();
				
				// Search is done on lower-cased text with diacritics stripped
				String contentsEnhanced = Normalizer.normalize(contents, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

				Matcher matcher = pattern.matcher(contentsEnhanced);
				StringBuilder previews = new StringBuilder();
				int occurences = 0;
				while(matcher.find()) {
					if(occurences > 0)
						previews.append("\n");
					
					// Add preview
					previews.append("\u2026");
					// Each preview spans chunk-size characters on either side of the match,
					// clamped to the text. For example, chunk size 20 and a match from 100 to 105
					// give characters 80 to 125. Newlines become spaces, U+FFFC object marks are
					// removed, and the result is wrapped in ellipses.
					previews.append(contents.substring(Math.max(0, matcher.start() - activity.application.getChunkSize()), Math.min(matcher.end() + activity.application.getChunkSize(), contents.length()))
						.replaceAll("\n", " ").replaceAll("\uFFFC", "").trim());
					previews.append("\u2026");
					occurences++;
				}
				
				if(occurences > 0) {
					BookSearchResult item = new BookSearchResult();

					String title = resource.getTitle();
					// A missing title falls back to the one-based section number, and a purely
					// numeric title is shown as a chapter number.
					if(title == null || title.isEmpty()) {
						title = activity.application.getString(R.string.section_number, i+1);
					} else if(JHGTools.isNumeric(title)) {
						title = activity.application.getString(R.string.chapter_number, title);
					}
					
					item.setTitle(activity.application.getString(R.string.book_search_result, title, occurences));
					// Copied so that setting the chapter index leaves the book view's own read
					// state unchanged.
					ReadState readState = bookView.getReadState().clone();
					readState.setChapterIndex(i);
					item.setReadState(readState);
					item.setCount(occurences);
					item.setPreviewChunks(previews.toString());
					
					items.add(item);
				}
			}
		} catch(Exception e) {
			JHGTools.logError(e);
			dismiss();
		}
	}
	
	@Override
	public void showResults() {
		list.setAdapter(new SearchAdapter(this));
		
		list.setVisibility(View.VISIBLE);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookSearchResult result = items.get(position);
				
				// Show chapter search
				activity.showFragmentDialog(new ChapterSearchFragment(bookView, query, result.getReadState().getChapterIndex(), BookSearchFragment.this), true);
			}
		});
	}
}
