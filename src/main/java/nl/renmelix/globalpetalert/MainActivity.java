/*
 * Hosts four action bar tabs and puts a new fragment into the content area whenever a tab is
 * selected. The first two tabs share PetsListFragment, told apart by a "listType" argument; the
 * next two are the report and profile screens. The activity also owns a single MapView, which
 * fragments reach through mapView().
 */
package nl.renmelix.globalpetalert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.maps.MapView;

/**
 * The main screen: tabs for the missing and found pets lists, the report screen and the profile.
 * The intent extra "listType" chooses the tab shown first.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	private MapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made once with the activity and reused by fragments through mapView() instead of each
		// making its own.
		mapView = new MapView(this, "");

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Index of the tab to select first, 0 when the extra is absent. Each tab's tag is its
		// index, which onTabSelected reads back.
		int selected = getIntent().getIntExtra("listType", 0);
		int[] titles = {R.string.search_title, R.string.found_title, R.string.report_title, R.string.profile_title};
		for (int i = 0; i < titles.length; i++) {
			// Only the tab whose index matches is added as selected, which makes the bar call
			// onTabSelected for it.
			bar.addTab(bar.newTab().setText(titles[i]).setTag(i).setTabListener(this), i == selected);
		}
	}

	/**
	 * The one map view of this activity. MissingPetFragment adds it to its layout and removes it
	 * again in onDestroy.
	 */
	public MapView mapView() {
		return mapView;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = (Integer) tab.getTag();
		Fragment fragment;
		// Indexes 0 and 1 become the lists' listType argument, e.g. tab 1 opens the found list.
		if (position < 2) {
			fragment = new PetsListFragment();
			Bundle args = new Bundle();
			args.putInt("listType", position);
			fragment.setArguments(args);
		} else if (position == 2) {
			fragment = new MissingPetFragment();
		} else {
			fragment = new UserProfileFragment();
		}
		// replace destroys the previous tab's fragment, so the map view leaves its layout
		ft.replace(android.R.id.content, fragment);
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
