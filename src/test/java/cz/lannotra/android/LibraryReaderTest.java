/*
 * Reads a downloaded library book in ReaderActivity and checks navigation, the saved reading
 * position and failures. Each test logs in, downloads a book by id and opens the reader with an
 * intent carrying bookId. The reader's BookView exposes the current pager item and a ReadState.
 * The long test moves between chapters with buttons, keys and touches, closes the reader and
 * reopens it to confirm the position was kept in app's downloaded book and the unpacked folder
 * removed. The other two show that an expired loan or a corrupt encrypted file makes the reader
 * finish with a toast.
 */
package cz.lannotra.android;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.activities.ReaderActivity;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.views.BookView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LibraryReaderTest extends AppTestBase {

    /**
     * Returns the "current/total" chapter label, e.g. "1/4" for the first of four chapters.
     */
    private static String chapterNumber(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.chapterNumber)).getText().toString();
    }

    @Test
    public void readsALibraryBookPageByPageAndKeepsThePosition() {
        DashboardActivity dashboard = loginAs("reader", "secret");
        download(dashboard, "1001");
        ActivityController<ReaderActivity> controller = openReader(new Intent().putExtra("bookId", "1001"));
        ReaderActivity reader = controller.get();
        BookView view = reader.fragment.getBookView();
        assertEquals("The Long Journey", reader.getSupportActionBar().getTitle());
        assertEquals("1/4", chapterNumber(reader));
        // The first opening shows a hint about the tap-to-show menu as an alert.
        assertEquals("Tap the middle of the page to show the menu", message(latestAlert()));

        reader.findViewById(R.id.nextChapter).performClick();
        settle();
        reader.findViewById(R.id.nextChapter).performClick();
        settle();
        assertEquals("3/4", chapterNumber(reader));
        SeekBar seek = reader.findViewById(R.id.chapterSeek);
        // A chapter opens at pager item 1, not 0; the seek bar's max is one less than the real
        // page count, so each real page has one seek position.
        assertTrue(view.getRealPages() > 2);
        assertEquals(view.getRealPages() - 1, seek.getMax());
        assertEquals(View.VISIBLE, seek.getVisibility());
        assertEquals(1, view.getCurrentItem());

        // Key code 93 moves one page forward, item 1 to 2; the index is read only after
        // frames(view).
        reader.onKeyDown(93, new KeyEvent(KeyEvent.ACTION_DOWN, 93));
        frames(view);
        assertEquals(2, view.getCurrentItem());
        // From item 2: a touch at the right edge gives 3, one running from x 250 to x 30 gives 4,
        // and one at the left edge returns to 3.
        touch(view, view.getWidth() - 10, 200, view.getWidth() - 10);
        assertEquals(3, view.getCurrentItem());
        touch(view, 250, 200, 30);
        assertEquals(4, view.getCurrentItem());
        touch(view, 10, 200, 10);
        assertEquals(3, view.getCurrentItem());
        // Key code 92 moves one page back, 3 to 2.
        reader.onKeyDown(92, new KeyEvent(KeyEvent.ACTION_DOWN, 92));
        frames(view);
        assertEquals(2, view.getCurrentItem());

        // A middle tap shows the action bar and navigation bar, a second one hides them, and a
        // touch moving from y 100 to y 300 leaves them hidden.
        touch(view, view.getWidth() / 2, 200, view.getWidth() / 2);
        assertTrue(reader.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.navigationBar).getVisibility());
        touch(view, view.getWidth() / 2, 200, view.getWidth() / 2);
        assertFalse(reader.getSupportActionBar().isShowing());
        touch(view, view.getWidth() / 2, 100, view.getWidth() / 2, 300);
        assertFalse("a drag down is no tap", reader.getSupportActionBar().isShowing());

        // Back to chapter index 1 and forward again lands on chapter index 2; one page forward
        // then gives a position above zero to compare after closing.
        reader.findViewById(R.id.prevChapter).performClick();
        settle();
        assertEquals("2/4", chapterNumber(reader));
        reader.findViewById(R.id.nextChapter).performClick();
        settle();
        reader.onKeyDown(93, new KeyEvent(KeyEvent.ACTION_DOWN, 93));
        frames(view);
        float position = view.getReadState().getChapterPercentage();
        assertTrue(position > 0);

        // Running the lifecycle to destroy stores the ReadState in the downloaded book and deletes
        // the unpacked folder, as the next checks show.
        controller.pause().stop().destroy();
        ReadState kept = app.getDownloadedBooks().get(0).getReadState();
        // Chapter indexes are zero based: index 2 is the label 3/4.
        assertEquals(2, kept.getChapterIndex());
        assertEquals(position, kept.getChapterPercentage(), 0.0001);
        assertFalse(new File(book("1001").getUnpackedFolderPath()).exists());

        // Reopening restores both the chapter and pager item 2.
        ReaderActivity again = openReader(new Intent().putExtra("bookId", "1001")).get();
        assertEquals("3/4", chapterNumber(again));
        assertEquals(2, again.fragment.getBookView().getCurrentItem());
    }

    @Test
    public void anExpiredLoanIsDeletedAndTheReaderCloses() {
        DashboardActivity dashboard = loginAs("reader", "secret");
        download(dashboard, "1003");
        ReaderActivity reader = openReader(new Intent().putExtra("bookId", "1003")).get();
        // Book 1003's loan is over, so the reader finishes at once, drops the book from the
        // downloaded list and deletes its encrypted file.
        assertTrue(reader.isFinishing());
        assertEquals("The rental of this book is over", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDownloadedBooks().contains(book("1003")));
        assertFalse(new File(book("1003").getEncryptedFileName()).exists());
    }

    @Test
    public void aDamagedFileGivesADataErrorAndTheReaderCloses() throws Exception {
        DashboardActivity dashboard = loginAs("reader", "secret");
        download(dashboard, "1002");
        // The encrypted file is overwritten with a short text that isn't a valid book, so opening
        // ends with the data error toast.
        try (FileOutputStream out = new FileOutputStream(book("1002").getEncryptedFileName())) {
            out.write("Salted__ but not a book".getBytes());
        }
        ReaderActivity reader = openReader(new Intent().putExtra("bookId", "1002")).get();
        assertTrue(reader.isFinishing());
        assertEquals("The book's data is damaged", ShadowToast.getTextOfLatestToast());
    }
}
