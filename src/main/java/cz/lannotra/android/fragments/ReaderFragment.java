/*
 * Loads an EPUB book and shows it in a BookView with a chapter navigation bar. refresh() looks up
 * the views and, while the BookView has no book, picks a mode from the fragment arguments: a
 * library book id or a plain file path. It then starts AsyncInitBook; if a book is already loaded,
 * it only reloads the current page. AsyncInitBook parses the book off the UI thread and passes it
 * to bookView.init, whose completion callback wires up the seek bar and the chapter buttons. On
 * failure it shows a toast and finishes the activity, and onDestroyView saves the reading states
 * and deletes a library book's unpacked files.
 */
package cz.lannotra.android.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.tools.JHGTools;
import cz.lannotra.android.views.BookView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Date;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Zobrazuje elektronickou knihu.
 * 
 */
public class ReaderFragment extends BaseFragment
{
    /**
     * Background loader: params[0] is a book id in encrypted mode or a file path otherwise, and
     * the book and errorMessage fields carry the outcome to onPostExecute.
     */
    class AsyncInitBook extends AsyncTask<String, Void, Boolean>
    {
        private Book book;
        private String errorMessage;

        /**
         * Runs on the UI thread before the background work and clears errorMessage. The failure
         * branch of onPostExecute then falls back to the storage checks unless this run sets a
         * message.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
            errorMessage = null;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                //pokud je kniha sifrovana, pouzije aplikacni heslo k desifrovani
                if (encryptedBookMode)
                {
                    // The book is resolved only while the field is still null. The local variable
                    // shadows the field, so the result is assigned through ReaderFragment.this. If
                    // no downloaded book equals the probe, indexOf returns -1, get throws, and the
                    // generic catch returns false.
                    if (libraryBook == null)
                    {
                        LibraryBook libraryBook = new LibraryBook();
                        libraryBook.setId(params[0]);

                        ArrayList<LibraryBook> downloadedBooks = activity.application.getDownloadedBooks();
                        ReaderFragment.this.libraryBook = downloadedBooks.get(downloadedBooks.indexOf(libraryBook));
                    }

                    //kontroluje platnost knihy
                    long validity = libraryBook.getValidity();

                    // A validity of zero or less skips the expiry check; a positive value is read
                    // as epoch milliseconds. An expired loan is deleted from the device, and the
                    // task fails with the rental_over message.
                    if(validity > 0)
                    {
                        Date validityDate = new Date(validity);

                        //pokud je kniha neplatna smaze ji z zarizeni
                        if(validityDate.before(new Date()))
                        {
                            activity.deleteBook(libraryBook);
                            errorMessage = activity.application.getString(R.string.rental_over);
                            return false;
                        }
                    }

                    // Decrypts and unpacks with the application's AES password first; the EPUB is
                    // then parsed from libraryBook.getEpubFile(), and try-with-resources closes
                    // the stream.
                    JHGTools.decryptAndUnpackFile(libraryBook, activity.application.getAesPassword());
                    try (FileInputStream epubInputStream = new FileInputStream(libraryBook.getEpubFile()))
                    {
                        EpubReader epubReader = new EpubReader();
                        book = epubReader.readEpub(epubInputStream);
                    }

                    // A positive validity is tracked as a "Loan Book" and anything else as an
                    // "Owned Book", with the title and long id attached.
                    activity.application.trackEvent((validity > 0) ? "Loan Book" : "Owned Book",
                            "Open", libraryBook.getTitle(), libraryBook.getLongId());
                }
                //jinak nacte epub primo ze zadane cesty k souboru
                else
                {
                    // Plain mode parses the file at the given path directly, without decryption or
                    // expiry checks.
                    try (FileInputStream epubInputStream = new FileInputStream(new File(params[0])))
                    {
                        EpubReader epubReader = new EpubReader();
                        book = epubReader.readEpub(epubInputStream);
                    }
                }
                
                // A null parse result counts as failure with no message, so onPostExecute reports
                // a storage-based error instead.
                return book != null;
            }
            //chyba formatu dat
            catch (UTFDataFormatException exception)
            {
                // Both specific catches are IOException subclasses placed before the generic
                // handler, so each one gets its own message. The generic catch only logs and
                // leaves errorMessage null.
                JHGTools.logError(exception);
                errorMessage = activity.application.getString(R.string.data_format_error);
                return false;
            }
            catch (FileNotFoundException exception)
            {
                JHGTools.logError(exception);
                errorMessage = activity.application.getString(R.string.data_error);
                return false;
            }
            catch (Exception exception)
            {
                JHGTools.logError(exception);
            }
            
            return false;
        }

        /**
         * Runs on the UI thread with the result of doInBackground.
         */
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            loading.setVisibility(View.GONE);

            //pokud se knihu podarilo nacist, zobrazi ji
            if (success)
            {
                //nastavi nazev knihy jako titulek okna aplikace
                activity.setTitle(book.getTitle());

                //inicializuje bookView a po jeho inicializaci nastavi navigacni listu
                bookView.init(ReaderFragment.this, book, loading, dummyView, navigationBar, () ->
                {
                    // The seek range is 0 to getRealPages()-1. When the chapter index is above
                    // zero, the seek position is the BookView item minus one, and
                    // onStopTrackingTouch adds the one back. For example, chapter 2 with current
                    // item 5 shows seek 4, and dragging to 7 moves to item 8.
                    chapterSeek.setMax(bookView.getRealPages() - 1);

                    chapterSeek.setProgress((bookView.getReadState().getChapterIndex() > 0) ? bookView.getCurrentItem() - 1 : bookView.getCurrentItem());
                    // With fewer than two pages the bar is made INVISIBLE, so it keeps its layout
                    // space.
                    chapterSeek.setVisibility((bookView.getRealPages() >= 2) ? View.VISIBLE : View.INVISIBLE);

                    // Chapters are shown 1-based: index 0 of 12 chapters reads "1/12".
                    chapterNumber.setText((bookView.getReadState().getChapterIndex() + 1) + "/" + bookView.getTotalChapters());

                    prevChapter.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            bookView.previousChapter();
                        }
                    });
                    
                    nextChapter.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            bookView.nextChapter();
                        }
                    });

                    chapterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        // Holds the last value from onProgressChanged so that the jump happens
                        // only once the drag ends.
                        int progress;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                        {
                            // Shows the page 1-based while dragging: position 0 of 30 real pages
                            // reads "1/30".
                            pageNumberPopup.setText((i + 1) + "/" + bookView.getRealPages());
                            progress = i;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            pageNumberPopup.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            pageNumberPopup.setVisibility(View.GONE);
                            int pageNum = (bookView.getReadState().getChapterIndex() > 0) ? progress + 1 : progress;
                            
                            // Moves only when the target differs from the current item, and passes
                            // false as the second argument on e-ink devices.
                            if (pageNum != bookView.getCurrentItem())
                            {
                                bookView.setCurrentItem(pageNum, !activity.application.isEink());
                            }
                        }
                    });
                });

                // Rebuilds the options menu now that a book is loaded.
                activity.invalidateOptionsMenu();
            }
            else
            {
                // Picks the failure message in this order: the task's own message, then data_error
                // if storage is mounted, otherwise a card or internal storage message depending on
                // whether external storage is removable.
                String state = Environment.getExternalStorageState();

                if(errorMessage != null)
                {
                    Toast.makeText(activity.application, errorMessage, Toast.LENGTH_LONG).show();
                }
                else if (state.equals(Environment.MEDIA_MOUNTED))
                {
                    Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (Environment.isExternalStorageRemovable())
                    {
                        Toast.makeText(activity.application, R.string.card_not_mounted, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(activity.application, R.string.storage_not_mounted, Toast.LENGTH_LONG).show();
                    }
                }

                // Every failure path closes the hosting activity.
                activity.finish();
            }
        }
    }

    BookView bookView;
    TextView pageNumberPopup;
    
    /**
     * Set by refresh from the arguments before initBook runs, and read by the background task.
     */
    private boolean encryptedBookMode;
    private TextView dummyView;

    private SeekBar chapterSeek;
    private TextView chapterNumber;
    private Button nextChapter;
    private Button prevChapter;

    private ViewGroup navigationBar;

    /**
     * Assigned only in encrypted mode; onDestroyView uses it to remove the unpacked folder.
     */
    private LibraryBook libraryBook;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentView = (ViewGroup)inflater.inflate(R.layout.reader, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A configuration change re-runs refresh, which finds the book already loaded and only reloads
     * the current page.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        refresh();
    }

    @Override
    public void refresh()
    {
        super.refresh();

        // The views are looked up again on each refresh, so the fields follow the current
        // fragmentView.
        dummyView = fragmentView.findViewById(R.id.dummyView);
        bookView = fragmentView.findViewById(R.id.bookView);
        pageNumberPopup = fragmentView.findViewById(R.id.pageNumberPopup);

        navigationBar = fragmentView.findViewById(R.id.navigationBar);
        chapterSeek = navigationBar.findViewById(R.id.chapterSeek);
        prevChapter = navigationBar.findViewById(R.id.prevChapter);
        nextChapter = navigationBar.findViewById(R.id.nextChapter);
        chapterNumber = navigationBar.findViewById(R.id.chapterNumber);

        try
        {
            dummyView.setTag("bookPage");
            loading.setTag("semiTransparent");
            navigationBar.setTag("semiTransparent");
            pageNumberPopup.setTag("ignoreStyle");

            activity.application.applyStyle(loading);

            //pokud kniha jeste neni nactena
            if(bookView.getBook() == null)
            {
                //sifrovana kniha z knihovny
                if(getArguments().containsKey("bookId"))
                {
                    // bookId wins when both keys are present; with neither key nothing is loaded.
                    // Missing arguments throw inside the try and end in data_error and finish.
                    this.encryptedBookMode = true;
                    initBook(getArguments().getString("bookId"));
                }
                //kniha zadana cestou k souboru
                else if (getArguments().containsKey("filePath"))
                {
                    this.encryptedBookMode = false;
                    initBook(getArguments().getString("filePath"));
                }
            }
            else
                bookView.reloadCurrentPage();

            // Tapping the chapter counter opens a table-of-contents dialog bound to the same
            // BookView.
            chapterNumber.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.showFragmentDialog(new TocFragment(bookView), true);
                }
            });
        }
        catch (Exception exception)
        {
            // Any failure while setting up the reader is logged, reported as data_error, and
            // closes the activity.
            JHGTools.logError(exception);
            
            Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
    
    public BookView getBookView()
    {
        return bookView;
    }

    public void previous()
    {
        bookView.previousPage();
    }

    public void next()
    {
        bookView.nextPage();
    }

    /**
     * A new task is created for each call, because an AsyncTask instance can be executed only
     * once.
     */
    private void initBook(String input)
    {
        ReaderFragment.AsyncInitBook asyncInitBook = new ReaderFragment.AsyncInitBook();
        asyncInitBook.execute(input);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Reading states are saved only when a book was actually loaded into the view.
        if(bookView != null && bookView.getBook() != null)
        {
            bookView.saveReadStates();
        }

        //smaze rozbalene soubory knihy z knihovny
        if(libraryBook != null)
        {
            JHGTools.deleteDirectoryWithContents(libraryBook.getUnpackedFolderPath());
        }
    }

    /**
     * @return the libraryBook
     */
    public LibraryBook getLibraryBook()
    {
        return libraryBook;
    }
}
