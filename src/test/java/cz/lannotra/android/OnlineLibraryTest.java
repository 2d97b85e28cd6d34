/*
 * Covers login and the dashboard's online library tab: success and errors of login, logging in
 * from stored credentials, API errors with retry, and downloading books. Login goes through the
 * login dialog fragment. With a session, the online tab lists the books held in
 * app.getOnlineBooks, and downloading a book saves its encrypted file and lists it locally. Loads
 * run in the background, so tests poll with waitFor before reading views.
 */
package cz.lannotra.android;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.activities.ReaderActivity;
import cz.lannotra.android.fragments.LocalLibraryFragment;
import cz.lannotra.android.fragments.LoginFragment;
import cz.lannotra.android.fragments.OnlineLibraryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnlineLibraryTest extends AppTestBase {

    @Test
    public void loginStoresSessionAndLoadsTheOnlineLibrary() {
        DashboardActivity activity = loginAs("reader", "secret");
        assertNotNull(app.getSessionId());
        assertEquals("reader", app.getUsername());
        // A successful login closes the login dialog.
        assertNull(dialogFragment(activity));
        View online = tab(activity, OnlineLibraryFragment.class).getView();
        assertTrue(texts(online).contains("By the River"));
        assertTrue(texts(online).contains("Dvořák, Jan"));
        // Covers load separately from the list; the wait polls until the second grid item's cover
        // has a drawable.
        ImageView cover = ((GridView) online.findViewById(R.id.grid)).getChildAt(1).findViewById(R.id.cover);
        waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void loginWithAnEmptyFieldShowsItsError() {
        DashboardActivity activity = startDashboard();
        View login = dialogFragment(activity).getView();
        // With both fields empty only the user name is flagged; the password gets its error once
        // the name is filled, and no user name is stored either way.
        login.findViewById(R.id.submit).performClick();
        assertEquals("This field is required", String.valueOf(((EditText) login.findViewById(R.id.username)).getError()));
        ((EditText) login.findViewById(R.id.username)).setText("reader");
        login.findViewById(R.id.submit).performClick();
        assertEquals("This field is required", String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        assertNull(app.getUsername());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        // With a wrong password no session is set, the server's message is shown and the login
        // dialog stays open.
        DashboardActivity activity = loginAs("reader", "wrong");
        assertNull(app.getSessionId());
        assertEquals("Wrong user name or password", message(latestAlert()));
        assertNotNull(dialogFragment(activity));
    }

    @Test
    public void storedNameAndPasswordLogInByThemselves() {
        // Stored name and password make the dashboard log in by itself, without the dialog.
        app.setUsername("reader");
        app.setPassword("secret");
        DashboardActivity activity = startDashboard();
        waitFor(() -> !app.getOnlineBooks().isEmpty());
        settle();
        assertNotNull(app.getSessionId());
        // The session id lives only in memory: no stored preference value equals it.
        assertFalse(app.getPrefs().getAll().containsValue(app.getSessionId()));
        assertNull(dialogFragment(activity));
        assertTrue(texts(tab(activity, OnlineLibraryFragment.class).getView()).contains("By the River"));
    }

    @Test
    public void aLoginDialogRecreatedBySystemStillLoadsTheLibrary() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().recreate().get();
        settle();
        // The first login dialog is the one the system restored; the online tab opens another over it.
        Fragment restored = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoginFragment).findFirst().get();
        ((EditText) restored.getView().findViewById(R.id.username)).setText("reader");
        ((EditText) restored.getView().findViewById(R.id.password)).setText("secret");
        // Submitting the restored dialog must still load the library into the shown tab, even with
        // a second login dialog open over it.
        restored.getView().findViewById(R.id.submit).performClick();
        waitFor(() -> !app.getOnlineBooks().isEmpty());
        settle();
        assertTrue(texts(tab(activity, OnlineLibraryFragment.class).getView()).contains("By the River"));
    }

    @Test
    public void userWithNoBooksSeesTheNoBooksText() {
        // This user has no books: the empty text shows while the error view stays hidden, so an
        // empty list is no error.
        DashboardActivity activity = loginAs("newbie", "secret");
        View online = tab(activity, OnlineLibraryFragment.class).getView();
        assertTrue(texts(online).contains("You have no books yet"));
        assertEquals(View.GONE, online.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void anotherApiErrorShowsTheMessageAndTheErrorViewWithRetry() {
        // A session id the server doesn't know makes the first load fail with the server's message
        // and show the error view.
        app.setSessionId("expired");
        DashboardActivity activity = startDashboard();
        waitFor(() -> latestAlert() != null);
        assertEquals("Unknown session, log in again", message(latestAlert()));
        View online = tab(activity, OnlineLibraryFragment.class).getView();
        assertEquals(View.VISIBLE, online.findViewById(R.id.error).getVisibility());
        latestAlert().dismiss();
        // Retry loads again with the same session, so the alert comes back and the error view
        // stays.
        online.findViewById(R.id.retry).performClick();
        waitFor(() -> latestAlert() != null);
        assertEquals(View.VISIBLE, online.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void downloadingAnEpubSavesTheEncryptedFileAndListsItLocally() {
        DashboardActivity activity = loginAs("reader", "secret");
        tapBook(activity, OnlineLibraryFragment.class, "1001", false);
        // A book not yet downloaded asks first; confirming starts the download, and the wait ends
        // when it is listed as downloaded.
        assertEquals("Download the book \"The Long Journey\"?", message(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getDownloadedBooks().contains(book("1001")));
        settle();
        assertTrue(new File(book("1001").getEncryptedFileName()).length() > 0);
        assertTrue(texts(tab(activity, LocalLibraryFragment.class).getView()).contains("The Long Journey"));

        // Once downloaded, the same tap opens the reader instead of asking again.
        tapBook(activity, OnlineLibraryFragment.class, "1001", false);
        assertEquals(ReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBookNotInEpubIsRefusedAndOneDownloadingIsNotQueuedTwice() {
        DashboardActivity activity = loginAs("reader", "secret");
        // Book 1004 is not EPUB, so a tap only explains why it can't be read.
        tapBook(activity, OnlineLibraryFragment.class, "1004", false);
        assertEquals("This book is not in the EPUB format and can't be read in this app", message(latestAlert()));

        // With 1002 already in the enqueued list, a tap reports the running download instead of
        // starting another, and nothing is added to the downloaded list.
        app.getEnqueuedBooks().add(book("1002"));
        tapBook(activity, OnlineLibraryFragment.class, "1002", false);
        assertEquals("The book is being downloaded", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDownloadedBooks().contains(book("1002")));
    }
}
