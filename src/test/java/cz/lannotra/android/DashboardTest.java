/*
 * Drives DashboardActivity under Robolectric. Each test starts the dashboard plain or after
 * logging in, then triggers options-menu items, tab switches or view clicks. It then checks the
 * views, the shared state on app, toasts and alert dialogs that follow. Menu items are reached
 * without an action bar: a fresh MenuBuilder is filled by the activity's own onCreateOptionsMenu
 * and the found item goes to onOptionsItemSelected. The app object is read directly so a change is
 * proven to reach shared state and not only the screen.
 */
package cz.lannotra.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.tabs.TabLayout;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.fragments.LocalLibraryFragment;
import cz.lannotra.android.fragments.OnlineLibraryFragment;
import cz.lannotra.android.tools.LibraryComparator.SortingMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestBase {

    /**
     * Each call inflates a new menu through the activity's onCreateOptionsMenu, so titles read
     * from it reflect the state at call time; the e-ink test relies on this to see the Disable
     * title on the second dashboard.
     */
    private static Menu menu(DashboardActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Finds the item by id in a freshly built menu and passes it to onOptionsItemSelected as if
     * tapped, then settles so whatever the handler opened is in place before the caller asserts.
     */
    private static void select(DashboardActivity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        activity.onOptionsItemSelected(item);
        settle();
    }

    @Test
    public void startShowsTabsBannerLogoAndMenu() {
        DashboardActivity activity = startDashboard();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Two tabs, local at index 0 and online at index 1; later tests select index 1 to reach
        // the online library.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Local library", tabs.getTabAt(0).getText().toString());
        assertEquals("Online library", tabs.getTabAt(1).getText().toString());
        assertTrue(texts(activity.findViewById(R.id.palmknihy_banner)).contains("Get more books in the store"));
        assertNotNull(activity.getSupportActionBar());
        // With e-ink off the menu offers to enable it; once app.isEink is true a newly built menu
        // offers to disable it instead.
        assertEquals("Enable e-ink mode", menu(activity).findItem(R.id.eink).getTitle().toString());
    }

    @Test
    public void eachLibraryKeepsItsOwnSortingAndIsResorted() {
        DashboardActivity activity = loginAs("reader", "secret");
        // Sorting is opened while the local tab is shown, so the dialog offers progress and hides
        // downloads.
        select(activity, R.id.sort);
        View sorting = dialogFragment(activity).getView();
        assertEquals(View.VISIBLE, sorting.findViewById(R.id.sort_by_progress).getVisibility());
        assertEquals(View.GONE, sorting.findViewById(R.id.sort_by_downloads).getVisibility());
        // Choosing validity here changes only the local sorting mode kept on app.
        sorting.findViewById(R.id.sort_by_validity).performClick();
        settle();
        assertEquals(SortingMode.VALIDITY, app.getLocalSortingMode());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle();
        select(activity, R.id.sort);
        sorting = dialogFragment(activity).getView();
        assertEquals(View.GONE, sorting.findViewById(R.id.sort_by_progress).getVisibility());
        assertEquals(View.VISIBLE, sorting.findViewById(R.id.sort_by_downloads).getVisibility());
        sorting.findViewById(R.id.sort_by_author).performClick();
        // Polls until the online list holds four books again before its order and the modes are
        // read.
        waitFor(() -> app.getOnlineBooks().size() == 4);
        assertEquals(SortingMode.AUTHOR, app.getOnlineSortingMode());
        // The local mode keeps its earlier value, so the two libraries hold separate modes.
        assertEquals(SortingMode.VALIDITY, app.getLocalSortingMode());
        // The expected order follows the books' authors, not their titles, which is why the titles
        // themselves look unsorted.
        assertEquals(Arrays.asList("atlas", "By the River", "The Quiet Lake", "The Long Journey"), titles(app.getOnlineBooks()));
    }

    /**
     * Keeps list order, so order assertions can compare plain strings; an empty list gives an
     * empty result.
     */
    private static ArrayList<String> titles(ArrayList<LibraryBook> books) {
        ArrayList<String> titles = new ArrayList<>();
        books.forEach(book -> titles.add(book.getTitle()));
        return titles;
    }

    @Test
    public void refreshReloadsTheLocalAndDownloadsTheOnlineListAgain() {
        DashboardActivity activity = loginAs("reader", "secret");
        // Emptying the online list first means the wait for four books can only pass after the
        // refresh loads the list again.
        app.setOnlineBooks(new ArrayList<>());
        // A book parsed from JSON goes straight into the unsorted downloaded list with no file
        // behind it; seeing its title in the local tab proves the refresh rebuilt that tab from
        // the list.
        app.getUnsortedDownloadedBooks().add(app.getGson().fromJson("{\"id\":\"7\",\"title\":\"Kept Aside\",\"author\":\"\"}", LibraryBook.class));
        select(activity, R.id.refresh);
        waitFor(() -> app.getOnlineBooks().size() == 4);
        assertTrue(texts(tab(activity, LocalLibraryFragment.class).getView()).contains("Kept Aside"));

        // The list is emptied again; the first select switches to the online tab and the second
        // reselects the tab already shown, and only afterwards do the four books return.
        app.setOnlineBooks(new ArrayList<>());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> app.getOnlineBooks().size() == 4);
        assertTrue(texts(tab(activity, OnlineLibraryFragment.class).getView()).contains("atlas"));
    }

    @Test
    public void refreshAfterTheDashboardIsRecreatedReachesTheShownTabs() {
        // recreate() rebuilds the activity and its fragments; the refresh must then reach the tab
        // fragments of the new instance, not those of the destroyed one.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().recreate().get();
        settle();
        app.getUnsortedDownloadedBooks().add(app.getGson().fromJson("{\"id\":\"7\",\"title\":\"Kept Aside\",\"author\":\"\"}", LibraryBook.class));
        select(activity, R.id.refresh);
        assertTrue(texts(tab(activity, LocalLibraryFragment.class).getView()).contains("Kept Aside"));
    }

    @Test
    public void logoutClearsPasswordSessionAndOnlineList() {
        DashboardActivity activity = loginAs("reader", "secret");
        // The online view is captured before logout so the last check sees this same view emptied.
        View online = tab(activity, OnlineLibraryFragment.class).getView();
        assertTrue(texts(online).contains("By the River"));
        select(activity, R.id.logout);
        assertEquals("Do you really want to log out?", message(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Logout drops password and session but keeps the user name, and empties the online list.
        assertNull(app.getPassword());
        assertNull(app.getSessionId());
        assertEquals("reader", app.getUsername());
        assertTrue(app.getOnlineBooks().isEmpty());
        assertEquals("You have been logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(online).contains("By the River"));
    }

    @Test
    public void einkAsksFirstAndTheNextStartUsesEinkColours() {
        DashboardActivity activity = startDashboard();
        // Choosing the item only asks; until the alert is confirmed the e-ink flag stays false.
        select(activity, R.id.eink);
        assertEquals("The app will close to switch the e-ink mode. Continue?", message(latestAlert()));
        assertFalse(app.isEink());

        // The flag is set directly and a new dashboard started, since the confirmed switch closes
        // the app; the new start must pick the e-ink theme.
        app.setEink(true);
        DashboardActivity next = startDashboard();
        assertEquals(R.style.AppTheme_Eink, app.getAppTheme());
        // In e-ink mode the tab bar background is opaque black, ARGB 0xFF000000.
        assertEquals(0xFF000000, ((ColorDrawable) next.findViewById(R.id.tab_layout).getBackground()).getColor());
        // In e-ink mode the banner text points to the web store.
        assertEquals("Get more books in the store (web)", ((TextView) next.findViewById(R.id.palmknihy_banner_text)).getText().toString());
        assertEquals("Disable e-ink mode", menu(next).findItem(R.id.eink).getTitle().toString());
    }

    @Test
    public void resetClearsTheAppsDataAfterTheQuestion() {
        DashboardActivity activity = startDashboard();
        select(activity, R.id.reset);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Checked false first, so the later true can only come from confirming the question.
        assertFalse(shadowOf(manager).isApplicationUserDataCleared());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shadowOf(manager).isApplicationUserDataCleared());
    }

    @Test
    public void aboutShowsTheTextWithClickableLinks() {
        DashboardActivity activity = startDashboard();
        select(activity, R.id.about);
        TextView text = latestAlert().findViewById(R.id.text);
        assertTrue(text.getText().toString().startsWith("E-book reader for the books in your online library."));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Exactly one URLSpan in the text, and LinkMovementMethod makes it react to taps.
        assertEquals(1, ((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void bannerOpensTheStore() {
        DashboardActivity activity = startDashboard();
        activity.findViewById(R.id.palmknihy_banner).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The banner opens an app store details page through an ACTION_VIEW intent.
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/details"));

        // The flag is switched on the same running activity, so the banner decides its target at
        // click time and now opens a web address.
        app.setEink(true);
        activity.findViewById(R.id.palmknihy_banner).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www."));
    }
}
