/*
 * Hosts the local and online library tabs in a view pager. It colours the tabs and a banner for
 * e-ink or normal mode, and the banner opens an external page when tapped. The selected tab is
 * saved in the application on pause and selected again on resume. Menu items show the about
 * dialog, toggle e-ink mode, log out, refresh, reset app data, or open a sorting dialog for the
 * selected tab. A local refresh re-reads its fragment while an online refresh downloads the
 * library again, so refreshAllFragments always starts a download.
 */
package cz.lannotra.android.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.fragments.LocalLibraryFragment;
import cz.lannotra.android.fragments.OnlineLibraryFragment;
import cz.lannotra.android.fragments.SortingFragment;
import cz.lannotra.android.interfaces.SimpleCallbackListener;
import cz.lannotra.android.tools.JHGTools;

import java.util.ArrayList;

/**
 * Two-tab dashboard. Position 1 is the online library, and every other position is the local one.
 * Both fragments are created once per activity instance; after a recreation the pager reuses the
 * restored ones, and the fields follow them.
 */
public class DashboardActivity extends BaseActivity {
	private static final int SWAP_ICON_ANIMATION_LENGTH = 500;
	private static final long SWAP_ICON_DELAY = 2500;
	private LocalLibraryFragment localLibraryFragment;
	private OnlineLibraryFragment onlineLibraryFragment;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private View banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The logo replaces the title text in the action bar.
		actionBar.setIcon(R.drawable.toolbar_logo);
		actionBar.setTitle(null);
		setContentView(R.layout.single_pane_viewpager);

		//Fragments
		localLibraryFragment = new LocalLibraryFragment();
		onlineLibraryFragment = new OnlineLibraryFragment();

		//Views
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.pager);
		banner = findViewById(R.id.palmknihy_banner);
		if (application.isEink()) {
			banner.setBackgroundResource(R.color.eink_black);
			((TextView) banner.findViewById(R.id.palmknihy_banner_text)).setText(R.string.palmknihy_banner_eink);
		}
		// Black tabs with a white indicator in e-ink mode. Otherwise the primary and accent
		// colours are used, and a small elevation is added below.
		tabLayout.setBackgroundColor(getResources().getColor(!application.isEink() ? R.color.primary : R.color.eink_black));
		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(application.isEink() ? R.color.eink_white : R.color.accent));
		// The tabs take their labels from the adapter's page titles once setAdapter runs at the
		// end of onCreate.
		tabLayout.setupWithViewPager(viewPager);
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPalmknihy();
			}
		});

		//Elevation
		if (!application.isEink()) {
			ViewCompat.setElevation(tabLayout, getResources().getDimension(R.dimen.small));
		}

		//Listeners
		tabLayout.addOnTabSelectedListener(
				new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						refreshEink();
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						refreshActiveFragment();
					}
				});
		viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
	}

	@Override
	protected void onPause() {
		// The tab index is kept in the application object, so it outlives this activity and
		// onResume selects it again.
		application.setNavigationIndex(viewPager.getCurrentItem());
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewPager.setCurrentItem(application.getNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboard_logged, menu);
		// The e-ink item is labelled with the action it will take: disable when e-ink is on,
		// enable when it is off.
		menu.findItem(R.id.eink).setTitle(getString(application.isEink() ? R.string.disable_eink : R.string.enable_eink));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.about:
				// Uses the default dialog theme, not the application's alert theme.
				// LinkMovementMethod makes the links in the HTML text clickable.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				@SuppressLint("InflateParams") ViewGroup contents = (ViewGroup) getLayoutInflater().inflate(R.layout.about, null);
				TextView text = (TextView) contents.findViewById(R.id.text);
				text.setText(Html.fromHtml(getString(R.string.about_contents)));
				text.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setView(contents);
				builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.create().show();
				return true;
			case R.id.eink:
				SimpleCallbackListener simpleCallbackListener = new SimpleCallbackListener() {
					@Override
					public void callback() {
						// Flips the e-ink setting and ends the process, so the new mode applies
						// from the next start, when onCreate reads the theme again.
						application.setEink(!application.isEink());
						System.exit(0);
					}
				};
				// Not cancelable, so the user must answer; "no" does nothing.
				showQuestion(getString(R.string.restart_prompt_eink), getString(R.string.yes), simpleCallbackListener, getString(R.string.no), null, false, false);
				return true;
			case R.id.logout:
				SimpleCallbackListener onConfirmListener = new SimpleCallbackListener() {
					@Override
					public void callback() {
						// Clears the password, session and cached online list. Both tabs are then
						// refreshed, so the online tab downloads again with no session, and the
						// menu is rebuilt.
						application.setPassword(null);
						application.setSessionId(null);
						application.setOnlineBooks(new ArrayList<LibraryBook>());
						refreshAllFragments();
						invalidateOptionsMenu();
						Toast.makeText(application, R.string.logout_succeeded, Toast.LENGTH_SHORT).show();
					}
				};
				showQuestion(getString(R.string.sure_to_logout), getString(R.string.logout), onConfirmListener, false);
				return true;
			case R.id.refresh:
				refreshAllFragments();
				return true;
			case R.id.reset:
				SimpleCallbackListener onResetListener = new SimpleCallbackListener() {
					@Override
					public void callback() {
						// Runs only after "yes"; this prompt can also be dismissed with back, and
						// then nothing is reset.
						JHGTools.clearData(DashboardActivity.this);
					}
				};
				showQuestion(getString(R.string.reset_prompt), getString(R.string.yes), onResetListener, getString(R.string.no), null, false, true);
				return true;
			case R.id.sort:
				// Any tab other than position 1 sorts the local library, the same rule the pager
				// uses.
				if (tabLayout.getSelectedTabPosition() != 1) {
					showFragmentDialog(new SortingFragment(SortingFragment.LibraryMode.LOCAL), true);
				} else {
					showFragmentDialog(new SortingFragment(SortingFragment.LibraryMode.ONLINE), true);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Both fields are set in onCreate and follow the pager's fragments after that, so neither is
	 * null here.
	 */
	public void refreshAllFragments() {
		localLibraryFragment.refresh();
		onlineLibraryFragment.downloadOnlineLibrary();
	}

	@Override
	public void refreshActiveFragment() {
		if (tabLayout.getSelectedTabPosition() != 1) {
			localLibraryFragment.refresh();
		} else {
			onlineLibraryFragment.downloadOnlineLibrary();
		}
	}

	/**
	 * FragmentPagerAdapter keeps created fragments in the fragment manager and calls getItem only
	 * when a position has no fragment yet.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position != 1 ? getString(R.string.local_library) : getString(R.string.online_library);
		}

		@Override
		public Fragment getItem(int index) {
			// Each tab's data is loaded as its fragment is first handed to the pager: index 0 is
			// refreshed, index 1 downloads.
			if (index != 1) {
				localLibraryFragment.refresh();
				return localLibraryFragment;
			}
			onlineLibraryFragment.downloadOnlineLibrary();
			return onlineLibraryFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either the fragment the manager already holds or a new one from
			// getItem. Storing it keeps refresh calls aimed at the fragment actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position != 1) {
				localLibraryFragment = (LocalLibraryFragment) fragment;
			} else {
				onlineLibraryFragment = (OnlineLibraryFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Index 0 is local and 1 is online.
			return 2;
		}
	}
}
