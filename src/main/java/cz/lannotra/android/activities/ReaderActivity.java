/*
 * Full-screen reading activity that keeps the screen on, overlays the action bar on the content
 * and hosts one reader fragment. The fragment gets the intent's extras as arguments. For a view
 * intent it also gets a file path from the data URI, converted by JHGTools.getRealPathFromURI for
 * content URIs. Once the book view holds a book, the menu offers search, bookmarks, display
 * settings and table of contents as dialog fragments bound to that view, and the page keys turn
 * pages. On destroy the unpacked folders of unsorted downloaded books are removed and pending
 * analytics hits are sent.
 */
package cz.lannotra.android.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.analytics.tracking.android.GAServiceManager;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.fragments.BookSearchFragment;
import cz.lannotra.android.fragments.BookmarksFragment;
import cz.lannotra.android.fragments.DisplaySettingsFragment;
import cz.lannotra.android.fragments.ReaderFragment;
import cz.lannotra.android.fragments.TocFragment;
import cz.lannotra.android.tools.JHGTools;

public class ReaderActivity extends BaseActivity {
	/**
	 * The reader fragment whose book view the menu, search and key handlers act on.
	 */
	public ReaderFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Windows features
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.single_pane_fragment);

		//Prepare fragment
		fragment = new ReaderFragment();
		// An empty bundle is used when the intent has no extras, so filePath can still be added.
		Bundle arguments = getIntent().getExtras();
		if (arguments == null) {
			arguments = new Bundle();
		}
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// Content URIs are turned into a file path by the helper. Other URIs, such as file
			// URIs, pass their path as is.
			if (getIntent().getData().toString().startsWith("content://")) {
				try {
					String filePath = JHGTools.getRealPathFromURI(Uri.parse(getIntent().getData().toString()), this);
					arguments.putString("filePath", filePath);
				} catch (Exception e) {
					JHGTools.logError(e);
					Toast.makeText(application, R.string.data_error, Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				arguments.putString("filePath", getIntent().getData().getPath());
			}
		}
		fragment.setArguments(arguments);

		//Add fragment
		fragmentManager.beginTransaction().replace(R.id.fragment, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu while the book view or its book is missing.
		if ((fragment == null) || (fragment.getBookView() == null) || (fragment.getBookView().getBook() == null)) {
			return false;
		}
		getMenuInflater().inflate(R.menu.reading, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Queries shorter than three characters are refused with a toast, and longer ones
				// open the search results as a dialog. Returning true consumes the submit.
				if (query.length() >= 3) {
					showFragmentDialog(new BookSearchFragment(fragment.getBookView(), query), true);
				} else {
					Toast.makeText(application, R.string.query_too_short, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to SearchView; nothing is searched until submit.
				return false;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(application.isEink() ? R.color.eink_black : R.color.actionbar_reading_search_background)));
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(application.isEink() ? R.color.eink_black : R.color.actionbar_reading_background)));
				// Collapsing the search restores the normal bar colour and clears the search
				// highlights. The adapter is then reloaded so the marks disappear from the page.
				fragment.getBookView().getHighlights().clear();
				fragment.getBookView().reloadAdapter(true);
				return true;
			}
		});
		// Starting bar colour: black in e-ink mode, the reading colour otherwise.
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(application.isEink() ? R.color.eink_black : R.color.actionbar_reading_background)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up brings the dashboard forward and clears the activities above it, instead of
				// just finishing this activity.
				Intent intent = new Intent(this, DashboardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case R.id.bookmarks:
				showFragmentDialog(new BookmarksFragment(fragment.getBookView()), true);
				return true;
			case R.id.display_settings:
				showFragmentDialog(new DisplaySettingsFragment(fragment.getBookView()), true);
				return true;
			case R.id.search:
				actionBar.setDisplayShowCustomEnabled(true);
				return true;
			case R.id.toc:
				showFragmentDialog(new TocFragment(fragment.getBookView()), true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The page keys turn pages and are consumed. All other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
			fragment.getBookView().nextPage();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
			fragment.getBookView().previousPage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Only the unpacked folders are removed here; the downloaded books themselves stay in the
		// list.
		for (LibraryBook book : application.getUnsortedDownloadedBooks()) {
			JHGTools.deleteDirectoryWithContents(book.getUnpackedFolderPath());
		}
		// Sends any queued analytics hits before the activity is destroyed.
		GAServiceManager.getInstance().dispatchLocalHits();
		super.onDestroy();
	}
}
