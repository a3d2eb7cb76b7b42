/*
 * Shows monthly pay tables as swipeable pages. Page 0 is an HTML prompt read from an asset, and
 * each later page is a PayChart built from a string-array resource chosen by
 * getPayChartArrayForIndex. The action-bar dropdown and the TitlePageIndicator both list mTitles.
 * Each drives the other through onNavigationItemSelected and ChartAdapater.onPageSelected, so the
 * list selection and the visible page stay matched. A MilitaryRank passed as the "rank" extra
 * picks the starting page through getIndexForPayGrade, and the share action flattens every chart
 * into one plain-text message.
 */
package com.solsavia.militaryranks;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavia.militaryranks.data.MilitaryRank;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PayScaleActivity extends ActionBarActivity implements
		ActionBar.OnNavigationListener
{
	private final String TAG = PayScaleActivity.class.getSimpleName();

	private ViewPager mPager;
	/**
	 * Pages in pager order. Index 0 is the prompt and index i (from 1) is the chart for
	 * mTitles[i], so the size equals mTitles.length and page positions, dropdown positions and
	 * title indices all coincide.
	 */
	private ArrayList<View> mViews;
	private TitlePageIndicator mIndicator;
	private ChartAdapater mAdapter;
	/**
	 * Loaded once in onCreate. Entry 0 titles the prompt page, later entries title the charts, and
	 * the number of charts is taken from its length.
	 */
	private String[] mTitles;

	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_scale);
		mViews = new ArrayList<View>();
		// Must be loaded before the chart loop below, which runs from 1 to mTitles.length - 1.
		mTitles = getResources().getStringArray(R.array.pay_scale_pay_grades);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Inflated with no parent because ChartAdapater adds it to the pager itself later.
		ScrollView prompt = (ScrollView) getLayoutInflater().inflate(R.layout.pay_scale_prompt,
				null);
		((TextView) prompt.findViewById(R.id.pay_scale_grade_prompt)).setText(Html
				.fromHtml(readAssetTxtFile("pay_grade_prmpt.txt")));
		// Added first so that it occupies page 0, ahead of every chart.
		mViews.add(prompt);

		// Create view for each pay grade chart
		for (int i = 1; i < mTitles.length; i++)
		{
			// Each chart is fed the array for its own position i, so chart i sits at page i.
			PayChart chart = new PayChart(this);
			chart.onCreate(getPayChartArrayForIndex(i));
			mViews.add(chart);
		}

		final ActionBar actionBar = getSupportActionBar();

		// Set up the dropdown list navigation in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		final ArrayAdapter<String> adapterPayList = new ArrayAdapter<String>(
				actionBar.getThemedContext(), android.R.layout.simple_spinner_item,
				android.R.id.text1, mTitles);

		adapterPayList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Selections in this list arrive at onNavigationItemSelected, which moves the pager to the
		// same position.
		actionBar.setListNavigationCallbacks(adapterPayList, this);

		mAdView = (AdView) findViewById(R.id.adView);
		MilitaryRanks.initAds(mAdView, this);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setSelectedColor(Color.parseColor("#000000"));
		mPager = (ViewPager) findViewById(R.id.pager);

		mAdapter = new ChartAdapater();
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin(convertDipToPixels(2));
		mPager.setPageMarginDrawable(R.drawable.viewpager_divider_light);
		mIndicator.setViewPager(mPager);
		// The adapter hears page changes through the indicator, and its onPageSelected updates the
		// dropdown on every swipe.
		mIndicator.setOnPageChangeListener(mAdapter);

		// Without a rank extra the activity opens on the prompt page.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getParcelable("rank") != null)
		{
			// Passing false for smoothScroll jumps straight to the page instead of animating
			// through the charts in between.
			mPager.setCurrentItem(getIndexForPayGrade(((MilitaryRank) getIntent().getExtras()
					.getParcelable("rank")).paygrade), false);
		}
		else
			mPager.setCurrentItem(0, false);

	}

	/**
	 * Converts density-independent pixels to whole pixels. For example, 2 dip on a screen with
	 * density 2.0 gives 4, and a fractional result is truncated by the int cast. Used here for the
	 * gap between pages.
	 */
	public int convertDipToPixels(int dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
				.getDisplayMetrics());
	}

	/**
	 * Reads a whole text asset into a string; returns "" if it can't be read.
	 */
	private String readAssetTxtFile(String assentName)
	{
		String str = "";
		try
		{
			InputStream is = getAssets().open(assentName);
			// One read call is made into a buffer sized from available(), and the bytes are
			// decoded with the platform default charset.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			str = new String(buffer);

		} catch (IOException e)
		{
		}
		return str;
	}

	/**
	 * Maps a rank's pay grade text to a page index by a case-insensitive match against the
	 * no-detail grade array. Its positions must line up with mTitles because the result is used
	 * directly as a pager position. Entry 0 is skipped, so a match is always at least 1; a
	 * paygrade equal to pay_no_detail[4] returns 4. With no match, "E-9 Special" gives 9,
	 * "Special" or "O-10 Special" give the last page, and anything else gives 0, the prompt page.
	 */
	public int getIndexForPayGrade(String pay)
	{
		String[] pay_no_detail = getResources().getStringArray(R.array.pay_scale_pay_grades_no_detail);
		for (int i = 1; i < pay_no_detail.length; i++) 
		{
			if(pay.equalsIgnoreCase(pay_no_detail[i]))
				return i;
		}
		// Reached only when no array entry matched.
		if(pay.equalsIgnoreCase("E-9 Special"))
			return 9;
		else if(pay.equalsIgnoreCase("Special") || pay.equalsIgnoreCase("O-10 Special"))
			return pay_no_detail.length - 1;
		else
			return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pay_scale_menu, menu);
		return super.onCreateOptionsMenu(menu);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		// Returns true for items handled here; any other item is passed to super.
		switch (item.getItemId())
		{
		case R.id.action_share:
			// The chooser wraps generateShareIntent, which rebuilds the whole text from resources
			// on every tap.
			startActivity(Intent.createChooser(generateShareIntent(), "Share Via..."));
			break;
		case android.R.id.home:
			// Up navigation simply closes this activity.
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Returns the pay string array for chart index 1 to 27, one resource per case. Any other
	 * index, including 0 for the prompt page, leaves temp null. The same index serves as page
	 * position, mTitles entry and share-text section, so reordering cases changes which title sits
	 * over which chart.
	 */
	public String[] getPayChartArrayForIndex(int index)
	{
		String[] temp = null;
		switch (index)
		{
		case 1:
			temp = getResources().getStringArray(R.array.pay_scale_e_1);
			break;
		case 2:
			temp = getResources().getStringArray(R.array.pay_scale_e_2);
			break;
		case 3:
			temp = getResources().getStringArray(R.array.pay_scale_e_3);
			break;
		case 4:
			temp = getResources().getStringArray(R.array.pay_scale_e_4);
			break;
		case 5:
			temp = getResources().getStringArray(R.array.pay_scale_e_5);
			break;
		case 6:
			temp = getResources().getStringArray(R.array.pay_scale_e_6);
			break;
		case 7:
			temp = getResources().getStringArray(R.array.pay_scale_e_7);
			break;
		case 8:
			temp = getResources().getStringArray(R.array.pay_scale_e_8);
			break;
		case 9:
			temp = getResources().getStringArray(R.array.pay_scale_e_9_4);
			break;
		case 10:
			temp = getResources().getStringArray(R.array.pay_scale_w_1);
			break;
		case 11:
			temp = getResources().getStringArray(R.array.pay_scale_w_2);
			break;
		case 12:
			temp = getResources().getStringArray(R.array.pay_scale_w_3);
			break;
		case 13:
			temp = getResources().getStringArray(R.array.pay_scale_w_4);
			break;
		case 14:
			temp = getResources().getStringArray(R.array.pay_scale_w_5);
			break;
		case 15:
			temp = getResources().getStringArray(R.array.pay_scale_o_1_3);
			break;
		case 16:
			temp = getResources().getStringArray(R.array.pay_scale_o_2_3);
			break;
		case 17:
			temp = getResources().getStringArray(R.array.pay_scale_o_3_3);
			break;
		case 18:
			temp = getResources().getStringArray(R.array.pay_scale_o_1);
			break;
		case 19:
			temp = getResources().getStringArray(R.array.pay_scale_o_2);
			break;
		case 20:
			temp = getResources().getStringArray(R.array.pay_scale_o_3);
			break;
		case 21:
			temp = getResources().getStringArray(R.array.pay_scale_o_4);
			break;
		case 22:
			temp = getResources().getStringArray(R.array.pay_scale_o_5);
			break;
		case 23:
			temp = getResources().getStringArray(R.array.pay_scale_o_6_2);
			break;
		case 24:
			temp = getResources().getStringArray(R.array.pay_scale_o_7_1);
			break;
		case 25:
			temp = getResources().getStringArray(R.array.pay_scale_o_8_1);
			break;
		case 26:
			temp = getResources().getStringArray(R.array.pay_scale_o_9_1);
			break;
		case 27:
			temp = getResources().getStringArray(R.array.pay_scale_o_10_1);
			break;
		}

		return temp;
	}

	/**
	 * Builds an ACTION_SEND text intent. For each title from index 1, it lists every value of that
	 * title's pay array, labelled with a years-of-service span chosen by the value's position.
	 */
	public Intent generateShareIntent()
	{
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "";

		for (int i = 1; i < mTitles.length; i++)
		{
			shareBody += mTitles[i] + "\n";
			String[] data = getPayChartArrayForIndex(i);
			for (int q = 0; q < data.length; q++)
			{
				shareBody += "Years of Service: ";
				// Label for position q: 0 gives "2 or less", 1 gives "over 2", 2 gives "over 3",
				// and from 3 on it is "over (q - 1) * 2". So q = 3 gives "over 4" and q = 4 gives
				// "over 6".
				switch (q)
				{
				case 0:
					shareBody += "2 or less";
					break;
				case 1:
					shareBody += "over 2";
					break;
				case 2:
					shareBody += "over 3";
					break;
				default:
					shareBody += "over " + ((q - 1) * 2);
				}
				shareBody += " | Pay Per Month: " + data[q] + "\n";
			}
			shareBody += "\n";
		}

		// The promotional footer is appended unless the "support_development" preference is set to
		// false; when unset it defaults to true.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("support_development",
				true))
		{
			shareBody += "\n\n\n\n\n"
					+ "This data was generated using the Military Ranks Android App:\n"
					+ "https://play.google.com/store/apps/details?id=com.solsavia.militaryranks";
		}

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "US Military Pay Grade");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

		return sharingIntent;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Dropdown positions equal page positions because both are built from mTitles.
		mPager.setCurrentItem(itemPosition);
		return true;
	}

	/**
	 * Serves the views already built in mViews instead of creating pages, and also listens for
	 * page changes so the dropdown follows swipes.
	 */
	class ChartAdapater extends PagerAdapter implements ViewPager.OnPageChangeListener
	{

		public ChartAdapater()
		{
		}

		/**
		 * Adds the prebuilt view for this position to the pager and returns that same view as the
		 * page key. destroyItem only removes it from the pager, so the view stays in mViews and is
		 * reused when the page returns.
		 */
		@Override
		public Object instantiateItem(View collection, int position)
		{
			((ViewPager) collection).addView(mViews.get(position), 0);
			return mViews.get(position);
		}

		@Override
		public int getCount()
		{
			return mViews.size();
		}

		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Identity comparison works because instantiateItem returns the view itself as the
			// key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		/**
		 * No adapter state is saved, and restoreState ignores whatever it receives.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		/**
		 * Return the title of the item at {@code position}. This is used to
		 * label the page in the TitlePageIndicator.
		 */
		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions map straight onto mTitles because mViews has the same length.
			return mTitles[position];
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int arg0)
		{
			// Keeps the dropdown selection matched to the page just swiped to.
			getSupportActionBar().setSelectedNavigationItem(arg0);
		}
	}

	
}
