/*
 * Shows an EPUB's metadata: cover, title, authors, publishers, publication date and descriptions.
 * The arguments choose the source. A "bookId" names a downloaded library book that is decrypted
 * and unpacked before reading, while a "filePath" names a plain EPUB file. Parsing runs in
 * AsyncInitBook on a worker thread, and the result is kept in epubBook so a later refresh draws
 * the info straight away. The unpacked folder is deleted when the view is destroyed.
 */
package cz.lannotra.android.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.tools.JHGTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.HtmlSpanner;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Date;
import nl.siegmann.epublib.epub.EpubReader;

public class BookInfoFragment extends BaseFragment {
	private ImageView cover;
	private TextView title;
	private TextView author;
	private TextView publisher;
	private TextView date;
	private TextView description;
	
	/**
	 * Set by refresh before the background task starts; the task reads it to pick the source.
	 */
	private boolean encryptedBookMode;
	private LibraryBook libraryBook;
	private Book epubBook;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	fragmentView = (ViewGroup)inflater.inflate(R.layout.book_info, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		cover = (ImageView)fragmentView.findViewById(R.id.cover);
		title = (TextView)fragmentView.findViewById(R.id.title);
        author = (TextView)fragmentView.findViewById(R.id.author);
        publisher = (TextView)fragmentView.findViewById(R.id.publisher);
        date = (TextView)fragmentView.findViewById(R.id.date);
        description = (TextView)fragmentView.findViewById(R.id.description);

		// The parsed book is cached, so refreshes after the first skip loading.
		if (epubBook != null) {
			showBookInfo();
		} else {
			try {
				// Missing arguments throw here and land in the catch, which closes the whole
				// activity. Arguments with neither key load nothing and leave the views hidden.
				if (getArguments().containsKey("bookId")) {
					encryptedBookMode = true;
					initBook(getArguments().getString("bookId"));
				} else if (getArguments().containsKey("filePath")) {
					encryptedBookMode = false;
					initBook(getArguments().getString("filePath"));
				}
			} catch (Exception e) {
				JHGTools.logError(e);
				Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
	}
	
	private void showBookInfo() {
		// Cover
		if(epubBook.getCoverImage() != null) {
			try {
				// The cover is decoded to fit within the large-cover dimensions; a null bitmap or
				// any decoding exception hides the image view.
				int maxWidth = activity.application.getResources().getDimensionPixelSize(R.dimen.big_cover_width);
				int maxHeight = activity.application.getResources().getDimensionPixelSize(R.dimen.big_cover_height);
				Bitmap bmp = JHGTools.decodeBitmapOfByteArrayWithMaxSize(epubBook.getCoverImage().getData(), maxWidth, maxHeight);

				cover.setImageBitmap(bmp);
				cover.setVisibility(bmp == null ? View.GONE : View.VISIBLE);
			}
			catch(Exception e) {
				JHGTools.logError(e);
				cover.setVisibility(View.GONE);
			}
		} else {
			cover.setVisibility(View.GONE);
		}
		
		// Title
		title.setText(epubBook.getTitle());
		title.setVisibility(View.VISIBLE);
		
		// Authors
		List<Author> authorList = epubBook.getMetadata().getAuthors();
		// Authors are joined with ", " using each Author's toString; a null or empty list hides
		// the field.
		if(authorList != null &&  authorList.size() > 0) {
			StringBuilder authorsString = new StringBuilder();
			boolean first = true;
			for(Author a : authorList) {
                if (!first) {
                    authorsString.append(", ");
                }
				first = false;
                authorsString.append(a.toString());
			}
			
			author.setText(authorsString.toString());
			author.setVisibility(View.VISIBLE);
		} else {
			author.setVisibility(View.GONE);
		}
		
		// Publishers
		List<String> publisherList = epubBook.getMetadata().getPublishers();
		if(publisherList != null && publisherList.size() > 0) {
			StringBuilder publishersString = new StringBuilder();
            boolean first = true;
			for(String s : publisherList) {
				if(!first)
					publishersString.append(", ");
				publishersString.append(s);
                first = false;
			}
			
			publisher.setText(publishersString.toString());
			publisher.setVisibility(View.VISIBLE);
		} else {
			publisher.setVisibility(View.GONE);
		}
		
		// Date
		List<Date> dateList = epubBook.getMetadata().getDates();
		if(dateList != null && dateList.size() > 0) {
			StringBuilder datesString = new StringBuilder();
			// The date is hidden first and shown only if a date with the PUBLICATION event exists.
			// Only the first such date is used, so a list without one leaves an empty, hidden
			// field.
			date.setVisibility(View.GONE);
			for(Date dt : dateList ) {
                if (dt.getEvent() == Date.Event.PUBLICATION) {
                    datesString.append(dt.getValue());
                    date.setVisibility(View.VISIBLE);
                    break;
                }
			}
			
			date.setText(datesString.toString());
		} else {
			date.setVisibility(View.GONE);
		}
		
		// Description
		List<String> descriptionList = epubBook.getMetadata().getDescriptions();
		if(descriptionList != null && descriptionList.size() > 0) {
			StringBuilder descriptionsString = new StringBuilder();
            boolean first = true;
			for(String s : descriptionList) {
				if(!first)
					descriptionsString.append("<br/><br/>");
				descriptionsString.append(s);
                first = false;
			}
			
			HtmlSpanner spanner = new HtmlSpanner();
			Spanned spanned = spanner.fromHtml(descriptionsString.toString());
			description.setText(spanned.toString().trim());
			description.setVisibility(View.VISIBLE);
		} else {
			description.setVisibility(View.GONE);
		}
	}

	private void initBook(String param) {
    	AsyncInitBook task = new AsyncInitBook();
		task.execute(param);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Deletes the folder that the encrypted path unpacked into.
		if(libraryBook != null)
			JHGTools.deleteDirectoryWithContents(libraryBook.getUnpackedFolderPath());
	}

	/**
	 * Loads the book off the main thread. doInBackground fills libraryBook and epubBook, and
	 * onPostExecute, back on the main thread, either draws the info or reports the failure and
	 * closes.
	 */
	class AsyncInitBook extends AsyncTask<String, Void, Boolean> {
    	private String errorMessage;
    	private String stackTrace;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// loading comes from the base class lookup and is used here without a null check, so
			// the layout must contain it.
			loading.setVisibility(View.VISIBLE);
			errorMessage = null;
			stackTrace = null;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A book that is already parsed counts as success without being read again.
				if(epubBook != null)
					return true;

				if(encryptedBookMode) {
					// Find library book
					if(libraryBook == null) {
						// A probe holding only the id is found with indexOf, so the match rests on
						// LibraryBook.equals. An unknown id gives -1, get throws, and the generic
						// catch turns that into failure.
						LibraryBook fake = new LibraryBook();
						fake.setId(params[0]);

						ArrayList<LibraryBook> downloaded = activity.application.getDownloadedBooks();
						int index = downloaded.indexOf(fake);
						libraryBook = downloaded.get(index);
					}

					// Decrypt and unpack
					JHGTools.decryptAndUnpackFile(libraryBook, activity.application.getAesPassword());
					// Read
					try (FileInputStream epubInputStream = new FileInputStream(libraryBook.getEpubFile())) {
						EpubReader reader = new EpubReader();

						// try-with-resources closes the stream whether or not parsing succeeds.
						epubBook = reader.readEpub(epubInputStream);
					}
				}
				else {
					try (FileInputStream epubInputStream = new FileInputStream(new File(params[0]))) {
						EpubReader reader = new EpubReader();

						epubBook = reader.readEpub(epubInputStream);
					}
				}

				return (epubBook != null);
			} catch(UTFDataFormatException e) {
				JHGTools.logError(e);
				errorMessage = getString(R.string.data_format_error);
				return false;
			} catch(Exception e) {
				JHGTools.logError(e);
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				stackTrace = writer.toString();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			loading.setVisibility(View.GONE);

			if(result) {
				showBookInfo();
			} else {
				// Picks the failure message in order: the specific error message if one exists,
				// else a generic data error when external storage is mounted, else a card or
				// storage message depending on whether external storage is removable. The dialog
				// closes in every failure case.
				String media = Environment.getExternalStorageState();

				if(errorMessage != null) {
					Toast.makeText(activity.application, errorMessage, Toast.LENGTH_LONG).show();
				} else if(media.equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
				} else if(Environment.isExternalStorageRemovable()) {
					Toast.makeText(activity.application, R.string.card_not_mounted, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity.application, R.string.storage_not_mounted, Toast.LENGTH_LONG).show();
				}
				dismiss();
			}
		}
    }
}
