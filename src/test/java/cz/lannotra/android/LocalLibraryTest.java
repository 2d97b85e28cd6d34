/*
 * Checks the dashboard's local library tab: its empty text, how downloaded books are listed, the
 * information dialog, and deleting and downloading again. Books are downloaded by id after logging
 * in. A tap with false as the last argument starts the reader; with true it is followed by picking
 * a popup item by its title.
 */
package cz.lannotra.android;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.activities.ReaderActivity;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.fragments.LocalLibraryFragment;
import cz.lannotra.android.tools.JHGTools;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalLibraryTest extends AppTestBase {

    @Test
    public void emptyLocalLibraryShowsItsText() {
        DashboardActivity activity = startDashboard();
        // With nothing downloaded the tab shows only this hint.
        assertTrue(texts(tab(activity, LocalLibraryFragment.class).getView()).contains("No downloaded books yet. Download them in the online library."));
    }

    @Test
    public void downloadedBooksAreListedSortedWithProgressAndLoanEnd() {
        DashboardActivity activity = loginAs("reader", "secret");
        download(activity, "1001");
        download(activity, "1002");
        // A ReadState at chapter index 2 of 4 is stored for book 1001, which the grid later shows
        // as 50 %, i.e. 2 of 4.
        ReadState state = new ReadState();
        state.setTitle("The Long Journey");
        state.setTotalChapters(4);
        state.setChapterIndex(2);
        app.updateReadState(book("1001"), state);
        // The tabs are rebuilt from the updated state before the grid is read.
        activity.refreshAllFragments();
        settle();

        View local = tab(activity, LocalLibraryFragment.class).getView();
        // Each book gives three texts: title, author, then one more line, here the loan end
        // formatted by SDF_TARGET for By the River and the progress for The Long Journey.
        assertEquals(java.util.Arrays.asList("By the River", "Dvořák, Jan", "Loan until " + JHGTools.SDF_TARGET.format(4102358400000L), "The Long Journey", "Nováková, Anna", "50 %"),
                texts(local.findViewById(R.id.grid)));

        tapBook(activity, LocalLibraryFragment.class, "1001", false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        // A tap on a downloaded book starts ReaderActivity with its id in the bookId extra.
        assertEquals("1001", started.getStringExtra("bookId"));
    }

    @Test
    public void bookInformationShowsTheDecryptedMetadata() {
        DashboardActivity activity = loginAs("reader", "secret");
        download(activity, "1001");
        tapBook(activity, LocalLibraryFragment.class, "1001", true);
        clickPopupItem(activity, "Information");
        // The dialog fills its fields after loading, so the wait polls until the loading view is
        // gone.
        waitFor(() -> dialogFragment(activity).getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        View info = dialogFragment(activity).getView();
        assertEquals("The Long Journey", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals("Nováková, Anna", ((TextView) info.findViewById(R.id.author)).getText().toString());
        assertEquals("Sample Press", ((TextView) info.findViewById(R.id.publisher)).getText().toString());
        assertEquals("2024-05-01", ((TextView) info.findViewById(R.id.date)).getText().toString());
        assertEquals("A short sample book about a journey.", ((TextView) info.findViewById(R.id.description)).getText().toString());
        // A cover drawable is set, so the cover was read from the book as well.
        assertNotNull(((ImageView) info.findViewById(R.id.cover)).getDrawable());
    }

    @Test
    public void deleteAndDownloadAgain() {
        DashboardActivity activity = loginAs("reader", "secret");
        download(activity, "1001");
        File file = new File(book("1001").getEncryptedFileName());
        // Only the file is deleted while the book stays listed, so Download again must fetch it;
        // the wait ends once the file has content and the book is listed.
        file.delete();
        tapBook(activity, LocalLibraryFragment.class, "1001", true);
        clickPopupItem(activity, "Download again");
        waitFor(() -> file.length() > 0 && app.getDownloadedBooks().contains(book("1001")));

        tapBook(activity, LocalLibraryFragment.class, "1001", true);
        clickPopupItem(activity, "Delete");
        // Delete removes both the file and the list entry, and with no books left the empty hint
        // returns.
        assertFalse(file.exists());
        assertFalse(app.getDownloadedBooks().contains(book("1001")));
        assertTrue(texts(tab(activity, LocalLibraryFragment.class).getView()).contains("No downloaded books yet. Download them in the online library."));
    }
}
