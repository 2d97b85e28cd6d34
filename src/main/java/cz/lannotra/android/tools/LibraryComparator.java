/*
 * Orders library books by the one criterion chosen at construction: author or title ignoring case,
 * download status, read progress or validity. Download ordering reads the application's download
 * and queue lists on every comparison, so it follows their state at sort time.
 */
package cz.lannotra.android.tools;

import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.MyApplication;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator for books in library
 *
 */
public class LibraryComparator implements Comparator<LibraryBook> {
	
	/**
	 * Reference to application
	 * 
	 * @see MyApplication
	 */
	private MyApplication application;
	
	/**
	 * Mode of sorting
	 */
	private SortingMode sortingMode;
	
	public LibraryComparator(MyApplication application, SortingMode mode) {
		this.application = application;
		this.sortingMode = mode;
	}
	
	@Override
	public int compare(LibraryBook b1, LibraryBook b2) {
		switch (sortingMode) { // sort library by chosen criteria
		case AUTHOR:
			return b1.getAuthor().compareToIgnoreCase(b2.getAuthor());
		case TITLE:
			return b1.getTitle().compareToIgnoreCase(b2.getTitle());
		case DOWNLOADS:
			// reverse order
			ArrayList<LibraryBook> currentlyDownloaded = application.getUnsortedDownloadedBooks();
			ArrayList<LibraryBook> enqueuedBooks = application.getEnqueuedBooks();
			int value1 = 0;
			if (enqueuedBooks.contains(b1)) value1 = 1;
			int value2 = 0;
			if (enqueuedBooks.contains(b2)) value2 = 1;
			// currently downloaded ALWAYS on top
			if (currentlyDownloaded.contains(b1)) value1 = 2;
			if (currentlyDownloaded.contains(b2)) value2 = 2;
			// Highest value first: a downloading book (2) precedes a queued one (1), which
			// precedes the rest (0); values 2 and 0 give -2, putting b1 first.
			return value2 - value1;
		case PROGRESS:
			int p1 = 0;
			int p2 = 0;
			// Progress becomes whole percent (raw 0.456 gives 46); a book without read state
			// counts as 0, and higher progress sorts first.
			if (b1.getReadState() != null) p1 = Math.round(b1.getReadState().getRawProgress()*100f);
			if (b2.getReadState() != null) p2 = Math.round(b2.getReadState().getRawProgress()*100f);
			return p2 - p1;
		case VALIDITY:
			// Ascending by validity.
			return Long.compare(b1.getValidity(), b2.getValidity());
		}
		return 0;
	}
	
	/**
	 * Defines constants for ordering criteria
	 *
	 */
	public enum SortingMode {
		TITLE,
		AUTHOR,
		PROGRESS,
		DOWNLOADS,
		VALIDITY
	}
}
