/*
 * Searches one chapter of the open book for the query and lists the pages that contain matches.
 * performSearch rebuilds the shared items list and paginates the chapter's HTML through a
 * BookChapter. It runs the compiled pattern over each page's text, with diacritics stripped and
 * the text lowercased, and replaces the book view's highlights with one per match. showResults
 * binds items to the list. Picking a row moves the reader to that page and closes this dialog and,
 * if present, the book-wide search dialog that opened it.
 */
package cz.lannotra.android.fragments;

import android.view.View;
import android.widget.AdapterView;

import cz.lannotra.android.R;
import cz.lannotra.android.adapters.SearchAdapter;
import cz.lannotra.android.entities.BookChapter;
import cz.lannotra.android.entities.BookSearchResult;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.tools.EpubHighlight;
import cz.lannotra.android.tools.JHGTools;
import cz.lannotra.android.views.BookView;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Resource;

public class ChapterSearchFragment extends SearchFragment {
	private int chapterIndex;
	/**
	 * Parent book-wide search dialog, closed together with this one once a result is picked; null
	 * when the no-argument constructor is used.
	 */
	private BookSearchFragment bookSearchFragment;

	public ChapterSearchFragment() {
	}

	public ChapterSearchFragment(BookView bookView, String query, int chapterIndex, BookSearchFragment bookSearchFragment) {
		super(bookView, query);
		this.chapterIndex = chapterIndex;
		this.bookSearchFragment = bookSearchFragment;
	}

	@Override
	public void performSearch() {
		try {
			// Clearing first makes a repeated search replace the previous results rather than
			// append to them.
			items.clear();
			// The query is taken as a regular expression. Like the page text, it was stripped of
			// diacritics and lowercased (in SearchFragment's constructor).
			Pattern pattern = Pattern.compile(query);

			BookChapter chapter = new BookChapter();
			// chapterIndex indexes the book's contents list; an out-of-range index throws and ends
			// in the catch block, which logs and closes the dialog.
			Resource resource = bookView.getBook().getContents().get(chapterIndex);
			String htmlData = new String(resource.getData());
			chapter.loadText(bookView.getHtmlSpanner().fromHtml(htmlData), bookView.getBook().getTitle(), bookView.getDummyView(), asyncSearch);

			// Old highlights are dropped once, before any page is scanned, so only matches of this
			// query remain.
			bookView.getHighlights().clear();
			for (int page = 0; page < chapter.getTotalPages(); page++) {
				CharSequence pageText = chapter.getTextForPage(page);
				// Previews are cut from this plain text, while matching runs on the normalized
				// copy built next.
				String pageTextPlain = bookView.getHtmlSpanner().fromHtml(pageText.toString()).toString();
				String pageTextNormalized = Normalizer.normalize(pageTextPlain, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
				Matcher matcher = pattern.matcher(pageTextNormalized);

				int numFoundThisPage = 0;
				StringBuilder previewChunks = new StringBuilder();
				while (matcher.find()) {
					if (numFoundThisPage > 0) {
						previewChunks.append("\n");
					}

					previewChunks.append("…");
					// The excerpt spans chunkSize characters on each side of the match, clamped to
					// the page. With chunkSize 30 and a match at 10..15 on a 200-character page,
					// this is substring(0, 45). Newlines become spaces and U+FFFC object
					// replacement characters are removed.
					previewChunks.append(pageTextPlain.substring(Math.max(0, matcher.start() - activity.application.getChunkSize()), Math.min(matcher.end() + activity.application.getChunkSize(), pageTextPlain.length())).replaceAll("\n"," ").replaceAll("\uFFFC", "").trim());
					previewChunks.append("…");

					// The highlight widens the match by one character on each side, clamped to 0
					// and to the page's last index.
					int highlightStart = Math.max(0, matcher.start() - 1);
					int highlightEnd = Math.min(matcher.end() + 1, pageTextPlain.length() - 1);
					bookView.getHighlights().add(new EpubHighlight(page, highlightStart, highlightEnd));

					numFoundThisPage++;
				}

				if (numFoundThisPage > 0) {
					BookSearchResult searchResult = new BookSearchResult();
					// Shown page numbers are one-based: page index 0 reads as page 1.
					String pageNumber = activity.application.getString(R.string.page_number, page + 1);
					searchResult.setTitle(activity.application.getString(R.string.book_search_result, pageNumber, numFoundThisPage));
					ReadState readState = bookView.getReadState().clone();
					readState.setChapterIndex(chapterIndex);
					// Position is the page's fraction of the chapter; page index 2 of 10 pages
					// gives 0.2.
					readState.setChapterPercentage(((float) page) / chapter.getTotalPages());
					searchResult.setReadState(readState);
					searchResult.setCount(numFoundThisPage);
					searchResult.setPreviewChunks(previewChunks.toString());

					items.add(searchResult);
				}
			}
		} catch (Exception e) {
			// Any failure, including a PatternSyntaxException from a query that is not a valid
			// regular expression, is logged and closes the dialog.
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
				// position indexes items directly, so the adapter must list items in the same
				// order.
				BookSearchResult result = items.get(position);
				bookView.loadBookmark(result.getReadState(), true);

				dismiss();
				if (bookSearchFragment != null) {
					bookSearchFragment.dismiss();
				}
			}
		});
	}
}
