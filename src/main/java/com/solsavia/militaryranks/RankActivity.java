/*
 * Shows a list of MilitaryRank objects, passed as the "ranks" parcelable list extra, as one
 * swipeable RankFragment page each. RankFragmentAdapter creates a fragment per rank on demand. The
 * activity, registered as the indicator's page-change listener, puts the current rank's branch and
 * branchsub in the action bar. The page index is kept under "index" in the saved state, falling
 * back to the intent's "index" extra, and menu actions open or share the rank on the current page.
 */
package com.solsavia.militaryranks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.solsavia.militaryranks.data.MilitaryRank;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

public class RankActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener
{

	private static final String TAG = RankActivity.class.getSimpleName();

	private ViewPager mPager;
	private PageIndicator mIndicator;
	/**
	 * Read from the intent in onCreate, and its positions are pager positions. It must hold at
	 * least one rank because the first entry seeds the action bar.
	 */
	private ArrayList<MilitaryRank> mRanks;
	private RankFragmentAdapter mAdapter;

	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_fragment_activity);

		mRanks = getIntent().getParcelableArrayListExtra("ranks");

		// Seeded from the first rank so the bar has text before any page is selected;
		// onPageSelected overwrites it afterwards.
		getSupportActionBar().setTitle(mRanks.get(0).branch);
		getSupportActionBar().setSubtitle(mRanks.get(0).branchsub);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAdView = (AdView) findViewById(R.id.adView);
		MilitaryRanks.initAds(mAdView, this);

		if (mAdapter == null)
		{
			mAdapter = new RankFragmentAdapter(getSupportFragmentManager());
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to five pages on each side of the current one alive, so nearby fragments are
		// not rebuilt on each swipe.
		mPager.setOffscreenPageLimit(5);
		mPager.setAdapter(mAdapter);

		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Page changes go through the indicator, which forwards them to this activity's
		// onPageSelected.
		mIndicator.setOnPageChangeListener(this);

		// After recreation the saved page takes priority over the intent's starting index, and the
		// intent index defaults to page 0.
		if (mIndicator != null && savedInstanceState != null)
		{
			mIndicator.setCurrentItem(savedInstanceState.getInt("index"));
		}
		else
			mIndicator.setCurrentItem(getIntent().getIntExtra("index", 0));
	}

	public int convertDipToPixels(int dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
				.getDisplayMetrics());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rank_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shares rank.toString() as plain text, with the rank title in the subject. The promotional
	 * footer is added unless the "support_development" preference is false, and that preference
	 * defaults to true.
	 */
	public Intent makeShareIntent(MilitaryRank rank)
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String shareBody = rank.toString();

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("support_development",
				true))
		{
			shareBody += "\n\n\n\n\n"
					+ "This data was generated using the Military Ranks Android App:\n"
					+ "https://play.google.com/store/apps/details?id=com.solsavia.militaryranks";
		}

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Military Rank: " + rank.title);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
		case R.id.action_link:
			// Parses the current page's moreInfo string as a URI and hands it to whatever app
			// handles ACTION_VIEW for it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRanks.get(
					mPager.getCurrentItem()).moreInfo)));
			break;
		case R.id.action_share:
			startActivity(Intent.createChooser(makeShareIntent(mRanks.get(mPager.getCurrentItem())),
					getString(R.string.share_via)));
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onPageScrollStateChanged(int position)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		getSupportActionBar().setTitle(mRanks.get(position).branch);
		getSupportActionBar().setSubtitle(mRanks.get(position).branchsub);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreate so the activity reopens on the same page.
		outState.putInt("index", mPager.getCurrentItem());

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		if (mAdView != null)
		{
			MilitaryRanks.resumeAd(mAdView);
		}
		MilitaryRanks.checkPlayServices(this);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if (mAdView != null)
		{
			MilitaryRanks.pauseAd(mAdView);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (mAdView != null)
		{
			MilitaryRanks.endAd(mAdView);
		}
		super.onDestroy();
	}

	public class RankFragmentAdapter extends FragmentStatePagerAdapter
	{
		public RankFragmentAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Returning null means the adapter keeps no fragment state across recreation. Each page is
		 * rebuilt from its rank through getItem.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public Fragment getItem(int index)
		{
			// Each fragment receives its rank through its arguments, which it reads back in its
			// own onCreate.
			return RankFragment.newInstance(mRanks.get(index));
		}

		@Override
		public int getCount()
		{
			return mRanks.size();
		}

		@Override
		public CharSequence getPageTitle(int index)
		{
			return mRanks.get(index).title;
		}
	}

}
