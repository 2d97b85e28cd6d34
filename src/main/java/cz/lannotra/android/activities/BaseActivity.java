/*
 * Shared base for the app's activities. onCreate takes the application object, applies its theme
 * and sets up the action bar and fragment manager that the other helpers use, so subclasses must
 * call super.onCreate before touching them. Dialog fragments are shown under the one tag "dialog",
 * and alert dialogs use the application's alert theme. API requests go to the application object.
 * Deleting a book removes its files and then refreshes whatever fragments the concrete activity
 * shows. Each resume triggers an e-ink redraw of the window.
 */
package cz.lannotra.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.MyApplication;
import cz.lannotra.android.fragments.BaseFragment;
import cz.lannotra.android.interfaces.OnSuccessListener;
import cz.lannotra.android.interfaces.SimpleCallbackListener;
import cz.lannotra.android.tools.JHGTools;

import java.io.File;
import java.util.HashMap;

public class BaseActivity extends AppCompatActivity {
	public MyApplication application;
	public DialogFragment dialogFragment;
	public ActionBar actionBar;
	/**
	 * Stays null unless a subclass assigns it, and while null refreshActiveFragment does nothing.
	 */
	protected BaseFragment fragment;
	protected FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Application
		this.application = (MyApplication) getApplication();
		setTheme(application.getAppTheme());

		//Actionbar
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Shows the home icon and the title but not the up arrow; the reader enables the up
			// arrow itself.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setElevation(0);
		}

		//Fragment manager
		fragmentManager = getSupportFragmentManager();
	}

	/**
	 * Starts a transaction that drops the fragment tagged "dialog" unless keepOldDialog is true.
	 * With returnTransaction the caller gets the uncommitted transaction to add to. Otherwise it
	 * is committed here, possibly empty, and null is returned.
	 */
	public FragmentTransaction removeOldFragmentDialog(boolean returnTransaction, boolean keepOldDialog) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment oldFragment = fragmentManager.findFragmentByTag("dialog");
		if (!keepOldDialog && oldFragment != null) {
			transaction.remove(oldFragment);
		}
		if (returnTransaction) {
			return transaction;
		} else {
			transaction.commit();
			return null;
		}
	}

	/**
	 * The new dialog is shown in the same transaction that removed the old one, so with
	 * keepOldDialog false the swap is one commit. The dialog is also kept in the dialogFragment
	 * field, and any exception is logged, not thrown.
	 */
	public void showFragmentDialog(DialogFragment dialogFragment, boolean keepOldDialog) {
		try {
			FragmentTransaction transaction = removeOldFragmentDialog(true, keepOldDialog);
			this.dialogFragment = dialogFragment;
			dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, application.getDialogTheme());
			dialogFragment.show(transaction, "dialog");
		} catch (Exception e) {
			JHGTools.logError(e);
		}
	}

	/**
	 * The overloads fill in defaults: no success listener, no dialog view, not silent. All end in
	 * the application's sendApiRequest, which receives this activity and a final false flag.
	 */
	public void sendApiRequest(String method, HashMap<String, Object> parameters) {
		sendApiRequest(method, parameters, null, null, false);
	}

	public void sendApiRequest(String method, HashMap<String, Object> parameters, OnSuccessListener successListener) {
		sendApiRequest(method, parameters, successListener, null, false);
	}

	public void sendApiRequest(String method, HashMap<String, Object> parameters, OnSuccessListener successListener, View dialog) {
		sendApiRequest(method, parameters, successListener, dialog, false);
	}

	public void sendApiRequest(String method, HashMap<String, Object> parameters, OnSuccessListener successListener, View dialog, boolean silent) {
		application.sendApiRequest(this, method, parameters, successListener, dialog, silent, false);
	}

	public void showMessage(String message) {
		showMessage(message, null);
	}

	/**
	 * The close button cancels the dialog, so a tap on it or a back press reaches the cancel
	 * listener and runs the optional callback.
	 */
	public void showMessage(String message, final SimpleCallbackListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, application.getAlertTheme());
		builder.setCancelable(true);
		builder.setMessage(message);
		builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		if (listener != null) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.callback();
				}
			});
		}
		// A failure to show the dialog is logged instead of thrown.
		try {
			builder.create().show();
		} catch (Exception e) {
			JHGTools.logError(e);
		}
	}

	/**
	 * Short form: no title, close as the negative caption, no failure callback, and the dialog can
	 * be dismissed with back.
	 */
	public void showQuestion(String message, String positiveCaption, final SimpleCallbackListener onSuccess, boolean finishOnCancel) {
		showQuestion(null, message, positiveCaption, onSuccess, getString(R.string.close), null, finishOnCancel, true);
	}

	public void showQuestion(String message, String positiveCaption, final SimpleCallbackListener onSuccess, String negativeCaption, final SimpleCallbackListener onFailure, boolean finishOnCancel, boolean cancelable) {
		showQuestion(null, message, positiveCaption, onSuccess, negativeCaption, onFailure, finishOnCancel, cancelable);
	}

	/**
	 * onSuccess must not be null because the positive button calls it unchecked; onFailure may be
	 * null. Dismissing with back runs neither onFailure nor finish, since no cancel listener is
	 * set.
	 */
	public void showQuestion(String title, String message, String positiveCaption, final SimpleCallbackListener onSuccess, String negativeCaption, final SimpleCallbackListener onFailure, final boolean finishOnCancel, final boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, application.getAlertTheme());
		builder.setCancelable(cancelable);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(negativeCaption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A non-cancelable dialog is cancelled explicitly before the callbacks run. With
				// finishOnCancel the activity then closes after onFailure.
				if (!cancelable) {
					dialog.cancel();
				}
				if (onFailure != null) {
					onFailure.callback();
				}
				if (finishOnCancel) {
					finish();
				}
			}
		});
		builder.setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSuccess.callback();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar home item acts like the back key.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void refreshActiveFragment() {
		if (fragment == null) {
			return;
		}
		fragment.refresh();
	}

	/**
	 * The unpacked folder and the encrypted file go first, then the book leaves the application's
	 * downloaded list; the File.delete result is ignored. The dashboard refreshes both of its
	 * tabs, and other activities refresh only their own fragment.
	 */
	public void deleteBook(LibraryBook book) {
		if (book == null) {
			return;
		}
		JHGTools.deleteDirectoryWithContents(book.getUnpackedFolderPath());
		new File(book.getEncryptedFileName()).delete();
		application.removeDownloadedBook(book);
		if (this instanceof DashboardActivity) {
			((DashboardActivity) this).refreshAllFragments();
		} else {
			refreshActiveFragment();
		}
	}

	/**
	 * Opens a web page in e-ink mode and an app store page otherwise. NEW_TASK starts the viewer
	 * in a new task.
	 */
	public void openPalmknihy() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (application.isEink()) {
			intent.setData(Uri.parse("https://www.palmknihy.cz/aplikace"));
		} else {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=cz.albatrosmedia.palmknihy"));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Invalidates the decor view with fixed negative coordinates. Called on each resume, after a
	 * dashboard tab is selected, and from refreshEinkLater.
	 */
	public void refreshEink() {
		getWindow().getDecorView().invalidate(-1010, -1010, -1010, -1010);
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must run on a looper thread,
	 * normally the main one.
	 */
	public void refreshEinkLater(int delayInMs) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshEink();
			}
		}, delayInMs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshEink();
	}
}
