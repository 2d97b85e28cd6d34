/*
 * Holds the app-wide state behind a static instance that onCreate sets, so getInstance returns
 * null before the application is created. Settings are read from and written to one private
 * SharedPreferences file named after the package. The downloaded library is kept as a Gson JSON
 * array under one key and cached in memory after its first read. The session id, the online list
 * and the download queue live only in memory and start empty in each new process. API calls and
 * downloads go through Ion and report back on callbacks that update these lists and the activity.
 */
package cz.lannotra.android.entities;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import cz.lannotra.android.R;
import cz.lannotra.android.activities.BaseActivity;
import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.entities.gson.JsonError;
import cz.lannotra.android.interfaces.OnSuccessListener;
import cz.lannotra.android.tools.JHGTools;
import cz.lannotra.android.tools.LibraryComparator;
import cz.lannotra.android.tools.LibraryComparator.SortingMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The app's state: settings and books kept in its preferences, the session (so each start logs in
 * again with the stored name and password), the online list and the download queue in memory, and
 * the calls of the store's API.
 */
public class MyApplication extends Application {
	private static final int CHUNK_SIZE = 40;
	private static MyApplication instance;

	private final Gson gson = new Gson();
	private SharedPreferences prefs;
	/**
	 * Null until getUnsortedDownloadedBooks first loads it from the preferences; after that it is
	 * the list every change edits and saves.
	 */
	private ArrayList<LibraryBook> downloadedBooks;
	/**
	 * Starts empty and is replaced whole by setOnlineBooks; getOnlineBooks sorts it in place.
	 */
	private ArrayList<LibraryBook> onlineBooks = new ArrayList<>();
	/**
	 * Books whose download is running: downloadBook adds a book, and its callback removes it
	 * whether the download failed or not.
	 */
	private final ArrayList<LibraryBook> enqueuedBooks = new ArrayList<>();
	/**
	 * Kept only in memory, so a new process has no session until it logs in again.
	 */
	private String sessionId;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must run before any setting is read or written, since each one goes through this field.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public SharedPreferences.Editor getEdit() {
		return prefs.edit();
	}

	public Gson getGson() {
		return gson;
	}

	/* Settings */

	public boolean isEink() {
		return prefs.getBoolean("eink", false);
	}

	public void setEink(boolean eink) {
		// commit writes to disk before returning, unlike the apply that the other setters use.
		getEdit().putBoolean("eink", eink).commit();
	}

	public int getAppTheme() {
		return isEink() ? R.style.AppTheme_Eink : R.style.AppTheme;
	}

	public int getDialogTheme() {
		return R.style.DialogTheme;
	}

	public int getAlertTheme() {
		return R.style.AlertTheme;
	}

	public float getTextSize() {
		return prefs.getFloat("textSize", 18f);
	}

	public void setTextSize(float textSize) {
		getEdit().putFloat("textSize", textSize).apply();
	}

	public int getTextColor() {
		return prefs.getInt("textColor", Color.BLACK);
	}

	public void setTextColor(int color) {
		getEdit().putInt("textColor", color).apply();
	}

	public int getBackgroundColor() {
		return prefs.getInt("backgroundColor", Color.WHITE);
	}

	public void setBackgroundColor(int color) {
		getEdit().putInt("backgroundColor", color).apply();
	}

	public int getUserTextColor() {
		// The default colour is looked up from the resources on each call until a colour is
		// stored.
		return prefs.getInt("userTextColor", getResources().getColor(R.color.primary_dark));
	}

	public void setUserTextColor(int color) {
		getEdit().putInt("userTextColor", color).apply();
	}

	public int getUserBackgroundColor() {
		return prefs.getInt("userBackgroundColor", getResources().getColor(R.color.sepia_background));
	}

	public void setUserBackgroundColor(int color) {
		getEdit().putInt("userBackgroundColor", color).apply();
	}

	public int getPagePadding() {
		return prefs.getInt("pagePadding", getResources().getDimensionPixelSize(R.dimen.medium_page_padding));
	}

	public void setPagePadding(int padding) {
		getEdit().putInt("pagePadding", padding).apply();
	}

	public SortingMode getLocalSortingMode() {
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no SortingMode
		// constant; with nothing stored, the mode is TITLE.
		return SortingMode.valueOf(prefs.getString("localSortingMode", SortingMode.TITLE.name()));
	}

	public void setLocalSortingMode(SortingMode mode) {
		getEdit().putString("localSortingMode", mode.name()).apply();
	}

	public SortingMode getOnlineSortingMode() {
		return SortingMode.valueOf(prefs.getString("onlineSortingMode", SortingMode.TITLE.name()));
	}

	public void setOnlineSortingMode(SortingMode mode) {
		getEdit().putString("onlineSortingMode", mode.name()).apply();
	}

	public String getUsername() {
		return prefs.getString("username", null);
	}

	public void setUsername(String username) {
		getEdit().putString("username", username).apply();
	}

	public String getPassword() {
		return prefs.getString("password", null);
	}

	public void setPassword(String password) {
		getEdit().putString("password", password).apply();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getNavigationIndex() {
		return prefs.getInt("navigationIndex", 0);
	}

	public void setNavigationIndex(int index) {
		getEdit().putInt("navigationIndex", index).apply();
	}

	public boolean isHideTutorialShown() {
		return prefs.getBoolean("hideTutorialShown", false);
	}

	public void setHideTutorialShown(boolean shown) {
		getEdit().putBoolean("hideTutorialShown", shown).apply();
	}

	public boolean isShowTutorialShown() {
		return prefs.getBoolean("showTutorialShown", false);
	}

	public void setShowTutorialShown(boolean shown) {
		getEdit().putBoolean("showTutorialShown", shown).apply();
	}

	public boolean isSeekTutorialShown() {
		return prefs.getBoolean("seekTutorialShown", false);
	}

	public void setSeekTutorialShown(boolean shown) {
		getEdit().putBoolean("seekTutorialShown", shown).apply();
	}

	/**
	 * Width of the text shown on each side of a search match.
	 */
	public int getChunkSize() {
		return CHUNK_SIZE;
	}

	public boolean isLowMemoryMode() {
		return ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
	}

	public String getDeviceIdMd5() {
		return JHGTools.getDeviceId(this);
	}

	/**
	 * The books are encrypted with the device id that the session logged in with.
	 */
	public String getAesPassword() {
		return getDeviceIdMd5();
	}

	/**
	 * Applies the reading colours, text size and padding by each view's tag.
	 */
	public void applyStyle(View... views) {
		for (View view : views) {
			// Null views and views tagged ignoreStyle are passed over, so callers may hand in
			// optional views.
			if (view == null || "ignoreStyle".equals(view.getTag())) {
				continue;
			}
			if ("bookPage".equals(view.getTag())) {
				TextView textView = (TextView) view;
				textView.setTextSize(getTextSize());
				textView.setTextColor(getTextColor());
				textView.setBackgroundColor(getBackgroundColor());
				int padding = getPagePadding();
				textView.setPadding(padding, padding, padding, padding);
			} else if ("semiTransparent".equals(view.getTag())) {
				// Keeps the background's RGB and sets its alpha to 0xCC: white 0xFFFFFFFF becomes
				// 0xCCFFFFFF, about 80 percent opaque.
				view.setBackgroundColor((getBackgroundColor() & 0x00FFFFFF) | 0xCC000000);
				applyTextColor(view);
			} else {
				// Any other view, untagged ones included, gets only the background colour.
				view.setBackgroundColor(getBackgroundColor());
			}
		}
	}

	/**
	 * Walks the view tree depth first and colours every TextView under a semi-transparent panel;
	 * other leaf views are left as they are.
	 */
	private void applyTextColor(View view) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(getTextColor());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				applyTextColor(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/* Books */

	public ArrayList<LibraryBook> getUnsortedDownloadedBooks() {
		if (downloadedBooks == null) {
			// A missing key parses as the empty array "[]", so the first use gives an empty list
			// rather than null.
			downloadedBooks = gson.fromJson(prefs.getString("downloadedBooks", "[]"), new TypeToken<ArrayList<LibraryBook>>() {}.getType());
		}
		// The cached list itself is returned, so changes made through it stay in memory until the
		// next save here.
		return downloadedBooks;
	}

	public ArrayList<LibraryBook> getDownloadedBooks() {
		// Sorts a copy, so sorting or removing from the result leaves the cached list in its
		// stored order.
		ArrayList<LibraryBook> books = new ArrayList<>(getUnsortedDownloadedBooks());
		Collections.sort(books, new LibraryComparator(this, getLocalSortingMode()));
		return books;
	}

	private void saveDownloadedBooks() {
		// Rewrites the whole list as JSON with commit, so the write is on disk when this returns.
		getEdit().putString("downloadedBooks", gson.toJson(getUnsortedDownloadedBooks())).commit();
	}

	public void removeDownloadedBook(LibraryBook book) {
		// remove matches by LibraryBook.equals, which compares ids, so any instance with the same
		// id removes the stored book.
		getUnsortedDownloadedBooks().remove(book);
		saveDownloadedBooks();
	}

	/**
	 * Keeps the reading position on the downloaded book, for its progress in the library.
	 */
	public void updateReadState(LibraryBook book, ReadState readState) {
		// indexOf also matches by id; a book that is not downloaded is ignored, and nothing is
		// saved.
		int index = getUnsortedDownloadedBooks().indexOf(book);
		if (index >= 0) {
			// The stored book gets readState.clone() rather than the caller's instance.
			getUnsortedDownloadedBooks().get(index).setReadState(readState.clone());
			saveDownloadedBooks();
		}
	}

	public ArrayList<LibraryBook> getOnlineBooks() {
		// Sorts the shared list itself on each call, by the online sorting mode, and returns it.
		Collections.sort(onlineBooks, new LibraryComparator(this, getOnlineSortingMode()));
		return onlineBooks;
	}

	public void setOnlineBooks(ArrayList<LibraryBook> onlineBooks) {
		this.onlineBooks = onlineBooks;
	}

	public ArrayList<LibraryBook> getEnqueuedBooks() {
		return enqueuedBooks;
	}

	/**
	 * Downloads the encrypted file of the book; the book is queued until the download ends.
	 */
	public void downloadBook(final DashboardActivity activity, final LibraryBook book, String url) {
		// Queued first, so the book counts as downloading while Ion runs; the callback takes it
		// off the queue before anything else.
		enqueuedBooks.add(book);
		final File file = new File(book.getEncryptedFileName());
		// Creates the books folder if needed before Ion writes into it.
		file.getParentFile().mkdirs();
		Ion.with(activity).load(url).write(file).setCallback((e, result) -> {
			enqueuedBooks.remove(book);
			if (e != null) {
				JHGTools.logError(e);
				// A failed download deletes the partial file and shows download_failed, leaving
				// the list of downloaded books unchanged.
				file.delete();
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else if (!getUnsortedDownloadedBooks().contains(book)) {
				getUnsortedDownloadedBooks().add(book);
				saveDownloadedBooks();
			}
			// Runs after failure and success alike, so every tab shows the new state.
			activity.refreshAllFragments();
		});
	}

	/* API */

	/**
	 * Posts a JSON-RPC request to the store's API and hands the answer to the listener.
	 */
	public void sendApiRequest(final BaseActivity activity, String method, HashMap<String, Object> parameters, final OnSuccessListener listener, final View dialog, final boolean silent, boolean reserved) {
		// Builds {"jsonrpc":"2.0","id":1,"method":method,"params":parameters}; every request uses
		// id 1.
		JsonObject request = new JsonObject();
		request.addProperty("jsonrpc", "2.0");
		request.addProperty("id", 1);
		request.addProperty("method", method);
		request.add("params", gson.toJsonTree(parameters));
		// The optional progress view is shown until the callback, which hides it whatever the
		// outcome.
		if (dialog != null) {
			dialog.setVisibility(View.VISIBLE);
		}
		Ion.with(activity).load(getString(R.string.api_url)).setJsonObjectBody(request).asString().setCallback((e, result) -> {
			if (dialog != null) {
				dialog.setVisibility(View.GONE);
			}
			// On a connection error the listener is not called; the error is logged and, unless
			// silent, a toast shows connection_error.
			if (e != null) {
				JHGTools.logError(e);
				if (!silent) {
					Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			} else if (listener != null) {
				// The listener gets the answer as raw text, so a JSON-RPC error inside it still
				// arrives here as a success.
				listener.onSuccess(result);
			}
		});
	}

	public void showError(BaseActivity activity, JsonError error) {
		// A null error falls back to the general_error text.
		activity.showMessage(error != null ? error.getMessage() : getString(R.string.general_error));
	}

	public void showBadFormatDialog(BaseActivity activity) {
		activity.showMessage(getString(R.string.bad_format));
	}

	public void trackEvent(String category, String action, String label, Long value) {
		EasyTracker.getInstance(this).send(MapBuilder.createEvent(category, action, label, value).build());
	}
}
