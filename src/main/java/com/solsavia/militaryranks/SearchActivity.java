/*
 * Runs a search screen with a SearchView placed in the action bar's custom view next to a count
 * label. It also holds a SearchFragmentList with the results and, when the layout has
 * content_frame, a RankFragment that shows the chosen rank. Query changes and closing the search
 * go to the list fragment, which reports result counts back through onMilitaryRankCountChange. The
 * launching intent must carry extras with "country" and "search_query". The ad view is resumed,
 * paused and ended with the activity.
 */
package com.solsavia.militaryranks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.militaryranks.data.MilitaryRank;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SearchActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		View.OnClickListener,
		SearchFragmentList.OnMilitaryRankCountChangeListener {

	private final static String TAG = SearchActivity.class.getSimpleName();

	private SearchView mSearchView;
	private SearchFragmentList mSearchFragmentList;
	private RankFragment mRankFragment;
	private TextView mTextCount;
	private AdView mAdView;
	private boolean shouldSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_fragment_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run before the last block of onCreate, which uses mSearchView.
		initActionLayout(savedInstanceState);
		mAdView = (AdView) findViewById(R.id.adView);
		MilitaryRanks.initAds(mAdView, this);

		FragmentManager fm = getSupportFragmentManager();
		// Looking the fragment up by tag lets a recreated activity reuse the one the framework
		// restored instead of adding a second copy.
		mSearchFragmentList = (SearchFragmentList) fm.findFragmentByTag("fragment");

		if (mSearchFragmentList == null) {
			mSearchFragmentList = SearchFragmentList
					.newInstance(getIntent().getExtras()
							.getParcelable("country"), getIntent().getExtras()
							.getString("search_query"));
			// Both the country and the initial query come from the intent extras, which must be
			// present.
			fm.beginTransaction().add(R.id.holder, mSearchFragmentList, "fragment")
					.commit();
		} else {
			fm.beginTransaction().attach(mSearchFragmentList).commit();
		}

		// Check whether the activity is using the layout version with the
		// content_frame container. If so, we must add the rank fragment
		if (findViewById(R.id.content_frame) != null) {
			mRankFragment = (RankFragment) getSupportFragmentManager()
					.findFragmentByTag("rankfrag");
			if (mRankFragment == null) {
				mRankFragment = RankFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, mRankFragment, "rankfrag")
						.commit();
			} else
				fm.beginTransaction().attach(mRankFragment).commit();
		}

		// shouldSearch stays false while the view is set up, so the close and query-change
		// callbacks don't reach mSearchFragmentList before it is ready.
		if (savedInstanceState != null) {
			shouldSearch = false;
			// Restores the expanded or collapsed state saved in onSaveInstanceState.
			mSearchView.setIconified(savedInstanceState.getBoolean("search"));
			shouldSearch = true;
		} else {
			shouldSearch = false;
			// On first launch the search opens expanded and holds the intent's query; passing
			// false means no submit is fired.
			mSearchView.setIconified(false);
			mSearchView.setQuery(
					getIntent().getExtras().getString("search_query"), false);
			shouldSearch = true;
		}
	}

	public void rankClicked(int position, MilitaryRank rank,
			ArrayList<MilitaryRank> ranks) {

		// Two-pane layout shows the rank in place, otherwise open it in its own activity
		if (findViewById(R.id.content_frame) != null) {
			mRankFragment.refreshRank(rank);
		} else {
			Intent i = new Intent(this, RankActivity.class);
			// The whole list goes along with the index, for RankActivity to read.
			i.putExtra("ranks", ranks);
			i.putExtra("index", position);
			startActivity(i);
		}
	}

	public void initActionLayout(Bundle savedInstanceState) {
		// Built from the action bar's themed context so that it follows the action bar's styling.
		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getString(R.string.search_for_ranks));
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSearchClickListener(this);
		mSearchView.setVisibility(View.VISIBLE);
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnCloseListener(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.text_count_layout, null);

		mTextCount = ((TextView) layout.findViewById(R.id.count_text));

		// The SearchView is added after the count label in the same row.
		layout.addView(mSearchView);

		// Places the count label and search view on the right of the action bar, centred
		// vertically.
		final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		getSupportActionBar().setCustomView(layout, lp);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		// mAdView comes from findViewById and may be null in a layout without an adView, hence the
		// checks here and in onPause and onDestroy.
		if (mAdView != null)
			MilitaryRanks.resumeAd(mAdView);

		MilitaryRanks.checkPlayServices(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdView != null)
			MilitaryRanks.pauseAd(mAdView);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null)
			MilitaryRanks.endAd(mAdView);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first clears and collapses an open search; only a press while it is collapsed
		// leaves the activity.
		if (!mSearchView.isIconified()) {
			mSearchView.setQuery("", false);
			mSearchView.setIconified(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false leaves submission to the SearchView's default handling; results already
		// update on each keystroke through onQueryTextChange.
		return false;
	}

	@Override
	public boolean onClose() {
		if (shouldSearch)
			mSearchFragmentList.onSearchClosed();
		// Returning false lets the SearchView go on with its own collapse.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		if (shouldSearch)
			mSearchFragmentList.search(s);
		return true;
	}

	@Override
	public void onStart() {
		((MilitaryRanks) this.getApplication()).setScreenView("Search Page");
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate to restore whether the search was open.
		outState.putBoolean("search", mSearchView.isIconified());
	}

	@Override
	public void onMilitaryRankCountChange(String text) {
		mTextCount.setText(text);
	}
}
