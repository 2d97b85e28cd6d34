package cz.lannotra.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.activities.ReaderActivity;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.MyApplication;
import cz.lannotra.android.fragments.LibraryFragment;
import cz.lannotra.android.fragments.OnlineLibraryFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import store.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app as its manifest joins it, with the store stand-in on the port of api_url.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * One store stand-in for the whole run: stopped and started between tests, it once left a
     * login waiting in vain, likely on a connection Ion had kept alive to the stopped server.
     */
    private static StoreServer server;
    protected MyApplication app;

    @Before
    public void startStore() throws Exception {
        if (server == null) {
            server = new StoreServer(new File("stubs/store"), StoreServer.DEFAULT_PORT);
            server.start();
        }
        app = (MyApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Idles the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets background tasks and what they post finish; the clock goes on by at least 0.3 s. */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 15 && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected DashboardActivity startDashboard() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Logs in through the login dialog that the online tab opens. */
    protected DashboardActivity loginAs(String name, String password) {
        DashboardActivity activity = startDashboard();
        View login = dialogFragment(activity).getView();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        waitFor(() -> app.getSessionId() != null || latestAlert() != null);
        waitFor(() -> tab(activity, OnlineLibraryFragment.class).getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        settle();
        return activity;
    }

    protected <T extends LibraryFragment> T tab(DashboardActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps (or long-presses) the book with the id in the tab's grid. */
    protected void tapBook(DashboardActivity activity, Class<? extends LibraryFragment> type, String id, boolean longPress) {
        LibraryFragment fragment = tab(activity, type);
        GridView grid = fragment.getView().findViewById(R.id.grid);
        int position = fragment.getItems().indexOf(book(id));
        assertTrue("book " + id + " is not in the grid", position >= 0);
        if (longPress) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        } else {
            grid.performItemClick(grid.getChildAt(position), position, position);
        }
        settle();
    }

    /** Downloads a book of the online tab as the user does: tap, then confirm. */
    protected void download(DashboardActivity activity, String id) {
        tapBook(activity, OnlineLibraryFragment.class, id, false);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getDownloadedBooks().contains(book(id)));
        settle();
    }

    /** Clicks the item with the title in the popup menu shown last. */
    protected static void clickPopupItem(android.app.Activity activity, String title) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static LibraryBook book(String id) {
        LibraryBook book = new LibraryBook();
        book.setId(id);
        return book;
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the reader and waits until the first chapter is paginated (or the reader gives up). */
    protected ActivityController<ReaderActivity> openReader(Intent intent) {
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent.setClass(app, ReaderActivity.class)).setup();
        ReaderActivity reader = controller.get();
        waitFor(() -> reader.isFinishing() || reader.fragment.getBookView().getBook() != null && reader.fragment.getBookView().getRealPages() > 0);
        settle();
        return controller;
    }

    /** A tap, or a swipe when the finger moves, on the view. */
    protected static void touch(View view, float x, float y, float toX) {
        touch(view, x, y, toX, y);
    }

    /** A tap or a swipe; each event is recycled after it, as the framework does. */
    protected static void touch(View view, float x, float y, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 8; i++) {
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i < 8 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + (toX - x) * i / 8, y + (toY - y) * i / 8, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        frames(view);
    }

    /** Runs the frames of the view's animated scroll, which the host draws no frames for. */
    protected static void frames(View view) {
        for (int i = 0; i < 30; i++) {
            view.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        settle();
    }

    protected static Intent viewSample() {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("stubs/store/sample.epub").getAbsoluteFile()));
    }

    protected DialogFragment dialogFragment(android.app.Activity activity) {
        return (DialogFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    protected static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The texts of the visible text views under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
