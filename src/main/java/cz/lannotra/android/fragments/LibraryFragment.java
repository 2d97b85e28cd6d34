/*
 * Base for dashboard tabs that list library books; subclasses supply the books through getItems
 * and bind the adapter. It provides the shared actions on a book: a popup menu for info,
 * re-download and delete, and a request for a download URL that is handed to the application's
 * downloader. It also opens the reader and shows metadata. Metadata is read on a background task.
 * When the book has no decrypted metadata yet, the task first decrypts and unpacks the book file,
 * then reports the text or an error on the UI thread.
 */
package cz.lannotra.android.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.gson.reflect.TypeToken;

import cz.lannotra.android.R;
import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.activities.ReaderActivity;
import cz.lannotra.android.adapters.LibraryAdapter;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.gson.JsonResponse;
import cz.lannotra.android.interfaces.OnSuccessListener;
import cz.lannotra.android.tools.JHGTools;

import java.io.UTFDataFormatException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class LibraryFragment extends BaseFragment {
	/**
	 * This field hides the base class's activity field with a dashboard-typed one. It is null
	 * until onCreateView runs, and every action below uses it.
	 */
	public DashboardActivity activity;
	protected LibraryAdapter adapter;

	public abstract ArrayList<LibraryBook> getItems();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (DashboardActivity) getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Spravkove okno pro knihu
	 */
	protected void showBookContextMenu(final LibraryBook book, View v) {
		PopupMenu popupMenu = new PopupMenu(activity, v);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Every branch returns false, the same value as an unhandled item.
				switch (item.getItemId()) {
					case R.id.show_information:
						// zobrazit informace
						BookInfoFragment bookInfoDialog = new BookInfoFragment();
						Bundle bundle = new Bundle();
						bundle.putString("bookId", book.getId());
						bookInfoDialog.setArguments(bundle);
						activity.showFragmentDialog(bookInfoDialog, true);
						return false;
					case R.id.redownload:
						// stahnout znovu
						activity.deleteBook(book);
						getBookDownloadUrl(book);
						activity.refreshAllFragments();
						return false;
					case R.id.delete:
						// smazat knihu
						activity.deleteBook(book);
						activity.refreshAllFragments();
						return false;
				}
				return false;
			}
		});

		popupMenu.getMenuInflater().inflate(R.menu.book_context, popupMenu.getMenu());
		popupMenu.show();
	}

	/**
	 * ziska url pro daneho ebook
	 */
	protected void getBookDownloadUrl(final LibraryBook book) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("ebook", book.getId());
		// The API call needs both the book id and the current session id.
		params.put("session", activity.application.getSessionId());

		// odpoved API
		OnSuccessListener successListener = response -> {
			// sparsuju json odpoved
			Type mapType = new TypeToken<JsonResponse<String>>() {
			}.getType();
			JsonResponse<String> jsonResponse = activity.application.getGson().fromJson(response, mapType);

			// chyba API
			if (jsonResponse.getError() != null || jsonResponse.getResult() == null || !jsonResponse.getResult().startsWith("http")) {
				activity.application.showError(activity, jsonResponse.getError());
				return;
			}

			// ulozim ebook
			activity.application.downloadBook(activity, book, jsonResponse.getResult());
		};

		activity.sendApiRequest("book.get_ebook", params, successListener, loading);
	}

	protected void readBook(LibraryBook book) {
		Intent intent = new Intent(activity, ReaderActivity.class);
		intent.putExtra("bookId", book.getId());
		startActivity(intent);
	}

	protected void showMetadata(LibraryBook book) {
		// Each call starts a new AsyncTask, which runs doInBackground off the UI thread and
		// onPostExecute back on it.
		new AsyncShowMetadata().execute(book);
	}

	/**
	 * vypise metadata ke knize
	 */
	class AsyncShowMetadata extends AsyncTask<LibraryBook, Void, Boolean> {
		private LibraryBook book;
		private String metadata, errorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading.setVisibility(View.VISIBLE);
			errorMessage = null;
		}

		@Override
		protected Boolean doInBackground(LibraryBook... params) {
			book = params[0];

			// Without mounted external storage the task fails with no errorMessage, which
			// onPostExecute turns into a storage toast.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return false;
			}

			metadata = book.getDecryptedMetadata();
			if (metadata == null) {
				// nactu a dekoduji metadata
				try {
					// Decrypting and unpacking is expected to fill the book's decrypted metadata.
					// If it is still null afterwards, the task succeeds and onPostExecute shows
					// the data error.
					JHGTools.decryptAndUnpackFile(book, activity.application.getAesPassword());
					metadata = book.getDecryptedMetadata();
				} catch (UTFDataFormatException e) {
					JHGTools.logError(e);
					errorMessage = getString(R.string.data_format_error);
					return false;
				} catch (Exception e) {
					JHGTools.logError(e);
					errorMessage = getString(R.string.data_error);
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			if (result) {
				if (metadata != null) {
					activity.showMessage(metadata);
				} else {
					Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
				}
			} else {
				if (errorMessage != null) {
					Toast.makeText(activity.application, errorMessage, Toast.LENGTH_LONG).show();
				} else if (Environment.isExternalStorageRemovable()) {
					Toast.makeText(activity.application, R.string.card_not_mounted, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity.application, R.string.storage_not_mounted, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
