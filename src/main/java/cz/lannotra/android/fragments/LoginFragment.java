/*
 * Login dialog that collects a username and password, stores them on the application object and
 * passes its listener to the base class's login. On each refresh the username field is prefilled
 * from the stored username. The submit button and any editor action on the password field both go
 * through submit, which first checks that neither field is empty.
 */
package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.lannotra.android.R;
import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.interfaces.SimpleCallbackListener;

public class LoginFragment extends BaseFragment {
	private EditText username, password;
	private Button submit;
	private SimpleCallbackListener onLoggedInListener;

	/**
	 * Used when the system recreates the dialog, which loses the caller's listener: a login then
	 * refreshes the dashboard's tabs and its menu.
	 */
	public LoginFragment() {
		onLoggedInListener = () -> {
			((DashboardActivity) activity).refreshAllFragments();
			activity.invalidateOptionsMenu();
		};
	}

	public LoginFragment(SimpleCallbackListener onLoggedInListener) {
		this.onLoggedInListener = onLoggedInListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = (ViewGroup) inflater.inflate(R.layout.login, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		loading.setBackgroundResource(R.color.white_dim);

		// nastavim spravnou vysku loading
		fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// On every global layout pass the loading overlay's height is set to the dialog's
				// measured height, so the overlay covers the whole form.
				loading.getLayoutParams().height = fragmentView.getMeasuredHeight();
			}
		});
	}

	@Override
	public void refresh() {
		super.refresh();
		username = (EditText) fragmentView.findViewById(R.id.username);
		password = (EditText) fragmentView.findViewById(R.id.password);
		submit = (Button) fragmentView.findViewById(R.id.submit);

		// Prefills the stored username, so a returning user only has to type the password.
		username.setText(activity.application.getUsername());
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				submit();
				// Any editor action on the password field submits, not only a specific action id.
				// Returning true consumes the action.
				return true;
			}
		});
	}

	private void submit() {
		// The username is checked first, so at most one error is shown at a time. Values are not
		// trimmed, so an entry of only spaces passes.
		if (username.getText().toString().isEmpty()) {
			username.setError(getText(R.string.required_field));
		} else if (password.getText().toString().isEmpty()) {
			password.setError(getText(R.string.required_field));
		} else {
			// Both credentials are stored on the application object before login is called.
			activity.application.setUsername(username.getText().toString());
			activity.application.setPassword(password.getText().toString());
			login(onLoggedInListener);
		}
	}
}
