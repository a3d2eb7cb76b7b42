/*
 * Shows one MilitaryRank as a detail page. newInstance stores the rank in the fragment arguments,
 * onCreate reads it back, and onActivityCreated fills the inflated layout through refreshRank once
 * the view exists. Each text field either fills its TextView or hides its whole row when empty.
 * The pay row opens PayScaleActivity with the rank so that activity can jump to the matching pay
 * page, and the insignia is loaded through the application's shared ImageLoader.
 */
package com.solsavia.militaryranks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.militaryranks.data.MilitaryRank;
import com.solsavia.militaryranks.lazylist.ImageLoader;

public class RankFragment extends Fragment
{
	private static final String TAG = RankFragment.class.getSimpleName();

	private MilitaryRank mRank;
	private ImageLoader mImageLoader;

	public static RankFragment newInstance(MilitaryRank rank)
	{
		RankFragment f = new RankFragment();
		// Supply the rank as an argument.
		Bundle args = new Bundle();
		args.putParcelable("rank", rank);
		f.setArguments(args);

		return f;
	}

	/**
	 * Creates a fragment with no arguments, so mRank stays null and onActivityCreated fills
	 * nothing.
	 */
	public static RankFragment newInstance()
	{
		return new RankFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			mRank = getArguments().getParcelable("rank");

		// The application object must be a MilitaryRanks, since the shared ImageLoader is taken
		// from it.
		mImageLoader = ((MilitaryRanks) getActivity().getApplication()).getImageLoader();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.rank_info_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Filling happens here rather than in onCreateView because refreshRank finds widgets
		// through getView(), which is only set once onCreateView has returned.
		if (mRank != null)
			refreshRank(mRank);
	}

	/**
	 * Must be called after the view exists, since every branch uses getView(). Each field follows
	 * one rule: a non-empty string is shown, and an empty string sets its enclosing layout to GONE
	 * so the row takes no space.
	 */
	public void refreshRank(MilitaryRank rank)
	{
		mRank = rank;
		if (mRank != null)
		{
			if (!mRank.title.equals(""))
				((TextView) getView().findViewById(R.id.title)).setText(mRank.title);
			else
				getView().findViewById(R.id.title_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.branch.equals(""))
				((TextView) getView().findViewById(R.id.branch)).setText(mRank.branch);
			else
				getView().findViewById(R.id.branch_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.section.equals(""))
				((TextView) getView().findViewById(R.id.catagory)).setText(mRank.section);
			else
				getView().findViewById(R.id.catagory_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.abbre.equals(""))
				((TextView) getView().findViewById(R.id.abbre)).setText(mRank.abbre);
			else
				getView().findViewById(R.id.abbre_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.paygrade.equals(""))
				((TextView) getView().findViewById(R.id.pay_grade)).setText(mRank.paygrade);
			else
				getView().findViewById(R.id.pay_grade_layout).setVisibility(LinearLayout.GONE);

			// No amount is written into a text view here; the row instead becomes a link to the
			// pay tables.
			if (!mRank.paypermonth.equals(""))
			{
				getView().findViewById(R.id.pay_per_month)
						.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								Intent pay = new Intent(getActivity(),
										PayScaleActivity.class);
								// If PayScaleActivity is already in the task, the activities above
								// it are closed instead of a second copy being stacked on top.
								pay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// PayScaleActivity reads this extra and uses its paygrade to
								// choose the starting page.
								pay.putExtra("rank", mRank);
								startActivity(pay);
							}
						});
			}
			else
				getView().findViewById(R.id.pay_per_month_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.country.equals(""))
				((TextView) getView().findViewById(R.id.country)).setText(mRank.country);
			else
				getView().findViewById(R.id.country_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.description.equals(""))
				((TextView) getView().findViewById(R.id.desc)).setText(mRank.description);
			else
				getView().findViewById(R.id.desc_layout).setVisibility(LinearLayout.GONE);

			if (!mRank.natocode.equals(""))
				((TextView) getView().findViewById(R.id.nato_code)).setText(mRank.natocode);
			else
				getView().findViewById(R.id.nato_code_layout).setVisibility(LinearLayout.GONE);

			// A non-empty icon path makes the download button open that path as a URI; an empty
			// one hides the button.
			if (!mRank.iconpath.equals(""))
				getView().findViewById(R.id.download_insig)
						.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View arg0)
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse(mRank.iconpath)));
							}
						});
			else
				getView().findViewById(R.id.download_insig)
						.setVisibility(ImageView.GONE);

			// Called even when iconpath is empty, so in that case the ImageLoader receives the
			// empty string.
			mImageLoader.DisplayImage(mRank.iconpath,
					(ImageView) getView().findViewById(R.id.insig));

		}
	}
}
