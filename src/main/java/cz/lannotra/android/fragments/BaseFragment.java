/*
 * Base for the app's dialogs and pages. A subclass inflates its layout into fragmentView and then
 * calls this onCreateView, which records the inflater and host activity, looks up the optional
 * shared views and calls refresh. refresh hides those views; subclasses override it, call super
 * first and then show what they need, and the retry button reruns it. login posts the stored
 * credentials to the API and keeps the returned session id.
 */
package cz.lannotra.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.reflect.TypeToken;

import cz.lannotra.android.R;
import cz.lannotra.android.activities.BaseActivity;
import cz.lannotra.android.entities.gson.JsonResponse;
import cz.lannotra.android.entities.gson.SessionData;
import cz.lannotra.android.interfaces.OnSuccessListener;
import cz.lannotra.android.interfaces.SimpleCallbackListener;

import java.lang.reflect.Type;
import java.util.HashMap;

public class BaseFragment extends DialogFragment {
	public BaseActivity activity;
	public LayoutInflater inflater;
	public ViewGroup fragmentView;
	public ListView list;
	public GridView grid;
	public View loading;
	protected View error;
	protected View noResults;
	protected Button retry;
	
	private SimpleCallbackListener onPauseEventListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    this.inflater = inflater;
	    // The host activity must be a BaseActivity or this cast throws.
	    this.activity = (BaseActivity)getActivity();
	    // Views are looked up before refresh because refresh and the subclass overrides use them;
	    // fragmentView must already be set or these lookups fail.
	    initViews();
	    refresh();
	    return fragmentView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	public void refresh() {
		resetViews();
	}
	
	protected void initViews() {
		// Any of these may be null when the layout lacks that id, and the code checks before use.
		// The one exception is a layout with an error view, which must also contain a retry
		// button.
		list = (ListView)fragmentView.findViewById(R.id.list);
		grid = (GridView)fragmentView.findViewById(R.id.grid);
		loading = fragmentView.findViewById(R.id.loading);
		error = fragmentView.findViewById(R.id.error);
		noResults = fragmentView.findViewById(R.id.no_results);

		if(error != null) {
			retry = (Button) fragmentView.findViewById(R.id.retry);

			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					refresh();
				}
			});
		}
	}
	
	/**
	 * Hides every shared view that exists, leaving the subclass to show the one that fits the
	 * current state.
	 */
	protected void resetViews() {
		if(loading != null)
			loading.setVisibility(View.GONE);
		if(error != null)
			error.setVisibility(View.GONE);
		if(noResults != null)
			noResults.setVisibility(View.GONE);
		if(list != null)
			list.setVisibility(View.GONE);
		if(grid != null)
			grid.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		if(onPauseEventListener != null)
			onPauseEventListener.callback();
		super.onPause();
	}
	
	/**
	 * Only one pause listener is kept; a later registration replaces the earlier one.
	 */
	public void registerOnPauseEventListener(SimpleCallbackListener listener) {
		onPauseEventListener = listener;
	}
		
	/**
	 * Logs in with the stored credentials. On success it saves the session, runs the listener and
	 * closes this dialog (a fragment shown as a page stays). On an error the error is shown and the
	 * dialog stays open.
	 */
	protected void login(final SimpleCallbackListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", activity.application.getUsername());
		params.put("password", activity.application.getPassword());
		params.put("deviceid", activity.application.getDeviceIdMd5());
		OnSuccessListener successListener = (output) -> {
			// The anonymous TypeToken subclass keeps the generic type JsonResponse<SessionData> so
			// Gson can fill the nested result.
			Type type = new TypeToken<JsonResponse<SessionData>>() {}.getType();
			JsonResponse<SessionData> json = activity.application.getGson().fromJson(output, type);
			// A null error marks success, and only then are the session id stored and the listener
			// run.
			if(json.getError() == null) {
				activity.application.setSessionId(json.getResult().getSession());
				if(listener != null) {
					listener.callback();
				}

				if (getShowsDialog())
					dismiss();
			} else {
				activity.application.showError(activity, json.getError());
			}
		};
		
		// The loading view passed here is null when the layout has no such view.
		activity.sendApiRequest("access.login", params, successListener, loading);
	}
}
