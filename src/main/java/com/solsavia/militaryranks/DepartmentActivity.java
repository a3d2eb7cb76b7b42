/*
 * Shows one military branch, taken from the "department" intent extra, as pages of ranks grouped
 * by section, navigated either through a TitlePageIndicator or, when the layout lacks one, action
 * bar tabs kept in step with the pager. When the layout has a content_frame, a RankFragment shows
 * the clicked rank in place; otherwise a click opens RankActivity with the whole list and the
 * position. Checked ranks live in the page fragments, which the activity finds by the pager's
 * fragment tags to count, select, clear and share them through a contextual action mode whose
 * title tracks the count and which is restored after recreation.
 */
package com.solsavia.militaryranks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.militaryranks.data.Branch;
import com.solsavia.militaryranks.data.MilitaryRank;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class DepartmentActivity extends ActionBarActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private static final String TAG = DepartmentActivity.class.getSimpleName();
	private ActionMode mActionMode;
	private TitlePageIndicator mIndicator;
	private ViewPager mPager;
	private RankListAdapater mAdapter;
	private TextView mRankCount;

	private RankFragment mRankFragment;

	/**
	 * One list per page, built by initTabs; mTitles holds the matching section names at the same
	 * indices.
	 */
	private ArrayList<ArrayList<MilitaryRank>> mSections;
	private ArrayList<String> mTitles;

	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.department_fragment_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getBranch().title);
		getSupportActionBar().setSubtitle(getBranch().subtitle);

		initActionLayout(savedInstanceState);

		mAdView = (AdView) findViewById(R.id.adView);
		MilitaryRanks.initAds(mAdView, this);

		// Set up the ViewPager.
		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to five pages on each side of the current one alive, which lets
		// findFragmentByPosition reach those pages for counting and selection.
		mPager.setOffscreenPageLimit(5);
		mPager.setOnPageChangeListener(this);

		// One dip converted to pixels for the divider between pages.
		mPager.setPageMargin(convertDipToPixels(1));
		mPager.setPageMarginDrawable(R.drawable.viewpager_divider_light);

		// Must follow the mPager lookup, since initTabs sets the adapter on it.
		initTabs();

		if (findViewById(R.id.content_frame) != null) {

			// After recreation the fragment manager already holds the detail fragment under this
			// tag, so it is reattached instead of replaced.
			mRankFragment = (RankFragment) getSupportFragmentManager()
					.findFragmentByTag("rankfrag");

			if (mRankFragment == null) {
				// add initial rank fragment

				mRankFragment = RankFragment.newInstance(getBranch().ranks
						.get(0));
				// The first rank of the branch is shown initially, so the branch must have at
				// least one rank.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, mRankFragment, "rankfrag")
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.attach(mRankFragment).commit();
			}

		}

		// Then you check whether there was a previously set multiple choice
		// mode and re-enable it.
		if (savedInstanceState != null && savedInstanceState.getBoolean("actions")) {
			// onStartActionMode reopens the mode only if some page fragment reports checked ranks
			// at this point.
			onStartActionMode();
		}

	}

	public int convertDipToPixels(int dip) {
		// Example: 1 dip at a density of 2.0 gives 2.0, cast to 2 pixels; any fraction is
		// truncated.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, getResources().getDisplayMetrics());
	}

	public Branch getBranch() {
		// Read anew from the intent on each call rather than cached.
		return getIntent().getParcelableExtra("department");
	}

	public void rankClicked(int position, MilitaryRank rank,
			ArrayList<MilitaryRank> ranks) {
		// Two-pane layouts update the detail fragment in place; single-pane ones start
		// RankActivity with the full section list and the clicked index.
		if (findViewById(R.id.content_frame) != null) {
			mRankFragment.refreshRank(rank);
		} else {
			Intent r = new Intent(DepartmentActivity.this, RankActivity.class);
			r.putExtra("ranks", ranks);
			r.putExtra("index", position);
			startActivity(r);
		}
	}

	public void initTabs() {

		mSections = new ArrayList<ArrayList<MilitaryRank>>();
		mTitles = new ArrayList<String>();

		String lastName = "";

		ArrayList<MilitaryRank> ranks = getBranch().ranks;

		// Starts a new page whenever a rank's section differs from the previous rank's, so only
		// consecutive ranks share a page: sections A, A, B, A give three pages titled A, B, A.
		// Each section must be non-null for equals.
		for (int i = 0; i < ranks.size(); i++) {
			if (!ranks.get(i).section.equals(lastName)) {
				mSections.add(new ArrayList<MilitaryRank>());
				mTitles.add(ranks.get(i).section);
			}
			mSections.get(mSections.size() - 1).add(ranks.get(i));
			lastName = ranks.get(i).section;
		}

		// The adapter is created once and reused if initTabs runs again.
		if (mAdapter == null) {
			mAdapter = new RankListAdapater(getSupportFragmentManager());
		}
		mPager.setAdapter(mAdapter);

		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

		// With a title indicator on screen the action bar tabs are removed; otherwise one tab per
		// section title is added in upper case, in page order, so a tab's position equals its page
		// index.
		if (mIndicator != null) {
			mIndicator.setViewPager(mPager);
			// hide tabs
			getSupportActionBar().removeAllTabs();

		} else {

			getSupportActionBar()
					.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			for (int i = 0; i < mTitles.size(); i++) {
				ActionBar.Tab tab = getSupportActionBar().newTab();
				tab.setText(mTitles.get(i).toUpperCase());
				tab.setTabListener(this);

				getSupportActionBar().addTab(tab);
			}
		}

	}

	public void initActionLayout(Bundle bundle) {

		// custom title
		LinearLayout customTitlebar = (LinearLayout) ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.text_count_layout, null);

		mRankCount = (TextView) customTitlebar.findViewById(R.id.count_text);
		// The count covers every rank of the branch across all sections.
		mRankCount.setText(getBranch().ranks.size() + "");

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER);
		getSupportActionBar().setCustomView(customTitlebar, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.department_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			// Home closes this activity rather than navigating to a parent.
			finish();
			break;
		case R.id.action_link:
			// Opens the branch's moreInfo address in whatever app handles ACTION_VIEW for it.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getBranch().moreInfo));
			startActivity(i);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	protected void onResume() {
		// Ads are resumed and Play Services checked each time the activity returns to the
		// foreground.
		if (mAdView != null) {
			MilitaryRanks.resumeAd(mAdView);
		}
		MilitaryRanks.checkPlayServices(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (mAdView != null) {
			MilitaryRanks.pauseAd(mAdView);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			MilitaryRanks.endAd(mAdView);
		}
		super.onDestroy();
	}
	


	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		if (mPager != null) {
			// Tab positions equal page indices, so selecting a tab moves the pager directly.
			mPager.setCurrentItem(tab.getPosition());
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int pos) {
		// Only in tab mode; selecting the tab calls onTabSelected, which sets the pager to the
		// page it is already on.
		if (mIndicator == null) {
			getSupportActionBar().setSelectedNavigationItem(pos);
		}
	}

	public class RankListAdapater extends FragmentPagerAdapter {

		public RankListAdapater(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Parcelable saveState() {
			// Fragment state is not saved.
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a fragment for its section's ranks; FragmentPagerAdapter calls this
			// only when no fragment with that page's tag exists yet.
			return RankListFragment.newInstance(mSections.get(position));
		}

		/**
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return mSections.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}

	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save whether you were in multiple choice mode.
		outState.putBoolean("actions", mActionMode != null);
		super.onSaveInstanceState(outState);
	}

	public boolean isOneChecked() {

		for (int i = 0; i < mTitles.size(); i++) {
			// Pages not yet created have no fragment and are skipped, so this and the methods
			// below only see instantiated pages.
			if (findFragmentByPosition(i) != null) {
				if (findFragmentByPosition(i).isOneChecked()) {
					return true;
				}
			}
		}
		return false;
	}

	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < mTitles.size(); i++) {
			if (findFragmentByPosition(i) != null) {
				// Example: two live pages with 2 and 1 checked ranks give a count of 3.
				count += findFragmentByPosition(i).getCheckedCount();
			}
		}
		return count;
	}

	public void selectAll(boolean b) {

		for (int i = 0; i < mTitles.size(); i++) {
			if (findFragmentByPosition(i) != null) {
				findFragmentByPosition(i).selectAll(b);
			}
		}

		// Only selecting all starts or retitles the action mode; clearing leaves ending the mode
		// to the caller.
		if (b) {
			onStartActionMode();
		}

	}

	public RankListFragment findFragmentByPosition(int position) {
		// Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
		// pager id and item id; the default getItemId is the position.
		return (RankListFragment) getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mPager.getId() + ":"
						+ mAdapter.getItemId(position));
	}

	private final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {
		// Used to manage the action mode.

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.main_multiple_actions_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after creation.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			boolean result = true;

			switch (item.getItemId()) {
			case R.id.action_share_all:

				ArrayList<MilitaryRank> selected = new ArrayList<MilitaryRank>();
				// Collects checked ranks page by page, in page order, before handing them to a
				// chooser.
				for (int i = 0; i < mTitles.size(); i++) {
					if (findFragmentByPosition(i) != null) {
						selected.addAll(findFragmentByPosition(i)
								.getallSelectedRanks());
					}
				}

				startActivity(Intent.createChooser(generateShareIntent(selected), "Select..."));

				break;
			case R.id.action_select_all:
				selectAll(true);
				break;
			case R.id.action_deselect_all:
				// Finishing the mode triggers onDestroyActionMode, which clears every selection.
				mode.finish();

				break;
			default:
				// Unknown items also end the mode but report the click as not handled.
				mode.finish();
				result = false;
				break;
			}

			return result;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Clears checks on all found pages, then drops the reference so the next
			// onStartActionMode starts a fresh mode.
			selectAll(false);
			mActionMode = null;
		}
	}

	public ActionMode getActionMode() {
		return mActionMode;
	}

	public void onStartActionMode() {
		int count = getCheckedCount();

		// With nothing checked an open mode is finished; its destroy callback resets mActionMode
		// to null.
		if (count == 0) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		} else {
			if (mActionMode == null) {
				mActionMode = startSupportActionMode(new AnActionModeOfEpicProportions());
			}
			// Example: 3 checked ranks set the title to "3 Ranks Selected"; exactly one uses the
			// singular.
			mActionMode.setTitle((count == 1) ? "1 Rank Selected" : count
					+ " Ranks Selected");
		}

	}

	public Intent generateShareIntent(ArrayList<MilitaryRank> ranks) {

		String share = "";
		// Joins each rank's text with a blank line between and none after the last: ranks r0, r1,
		// r2 give "r0\n\nr1\n\nr2".
		for (int i = 0; i < ranks.size(); i++) {
			share += ranks.get(i).toString();

			if (i != ranks.size() - 1) {
				share += "\n\n";
			}
		}

		// Unless the "support_development" preference is off (it defaults to on), a promotional
		// footer is appended after blank lines.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"support_development", true)) {
			share += "\n\n\n\n\nThis data was generated using the Military Ranks Android App by Example Studio:\n"
					+ "https://market.android.com/details?id=com.example.militaryranks"
					+ "&feature=search_result";
		}

		// A plain-text ACTION_SEND carrying the app name as subject and the joined ranks as body.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		i.putExtra(Intent.EXTRA_TEXT, share);

		return i;

	}

}
