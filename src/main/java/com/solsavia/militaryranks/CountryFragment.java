/*
 * Lists countries with their flags and shows the chosen country's full name, banner and seal
 * beneath the list. The list arrives through the fragment arguments, the chosen index is read from
 * and written to default shared preferences under "country_index", and every image goes through
 * the application's shared ImageLoader. Views are looked up in onCreateView, and the adapter and
 * click handling are wired in onActivityCreated, which then draws the stored country; refresh
 * therefore needs both the views and the adapter to exist. A click updates the index, the
 * preference, this fragment's views and the hosting MainActivity.
 */
package com.solsavia.militaryranks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.lazylist.ImageLoader;

import java.util.ArrayList;

public class CountryFragment extends Fragment {

	private static final String TAG = CountryFragment.class.getSimpleName();
	private EfficientAdapter mAdapter;
	/**
	 * Position in mCountries of the selected country; the adapter reads it to decide which row
	 * shows its indicator.
	 */
	private int mCurrentIndex;

	private ArrayList<Country> mCountries;

	private ListView mListView;
	private TextView mFullName;
	private MilitaryBanner mBanner;
	private ImageView mSeal;

	public ImageLoader mImageLoader;

	public static CountryFragment newInstance(ArrayList<Country> countries) {
		final CountryFragment f = new CountryFragment();
		final Bundle args = new Bundle();
		// Stored under "data" so onCreate can read it back from the arguments, which the framework
		// keeps when it recreates the fragment.
		args.putParcelableArrayList("data", countries);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mImageLoader = ((MilitaryRanks) getActivity().getApplication())
				.getImageLoader();

		mCountries = getArguments().getParcelableArrayList("data");

		// Restores the last selection, defaulting to the first country; the stored value must be
		// below the list size or getCurrentCountry throws.
		mCurrentIndex = prefs.getInt("country_index", 0);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved here because the selection already lives in shared preferences.
		super.onSaveInstanceState(outState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.country_select_fragment, null);

		mListView = (ListView) v.findViewById(R.id.country_list);

		mFullName = (TextView) v.findViewById(R.id.full_name);
		mBanner = (MilitaryBanner) v.findViewById(R.id.banner);
		mSeal = (ImageView) v.findViewById(R.id.seal);

		return v;
	}

	public void refresh(Country c) {

		mFullName.setText(c.armnedForces);

		// Copies the list into the adapter and notifies it, which also redraws the rows so the
		// indicator follows mCurrentIndex.
		mAdapter.setCountries(mCountries);

		mImageLoader.DisplayImage(c.bannerLink, mBanner);
		mImageLoader.DisplayImage(c.sealLink, mSeal);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new EfficientAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {

				mCurrentIndex = index;

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("country_index", mCurrentIndex);
				// commit writes synchronously, so the index is stored before the views and the
				// activity are updated.
				ed.commit();

				refresh(mCountries.get(mCurrentIndex));

				((MainActivity) getActivity())
						.setCurrentCountry(mCurrentIndex);

			}
		});

		refresh(getCurrentCountry());
	}

	public Country getCurrentCountry() {
		return mCountries.get(mCurrentIndex);
	}

	/**
	 * The Class EfficientAdapter.
	 */
	private class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context mContext;

		private ArrayList<Country> mAdapterCountries;

		/**
		 * Instantiates a new efficient adapter.
		 * 
		 * @param _context
		 *            the _context
		 */
		public EfficientAdapter(Context _context) {
			mInflater = LayoutInflater.from(_context);
			mContext = _context;
			mAdapterCountries = new ArrayList<Country>();
		}

		public void setCountries(ArrayList<Country> list) {
			// The shallow copy means later changes to the fragment's list do not alter the rows
			// until setCountries is called again.
			mAdapterCountries = (ArrayList<Country>) list.clone();
			notifyDataSetChanged();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {

			return mAdapterCountries == null ? 0 : mAdapterCountries.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Returns the boxed position itself rather than the Country at that position.
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.country_list_item,
						null);
				holder = new ViewHolder();
				holder.indicator = convertView.findViewById(R.id.indicator);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.flag = (ImageView) convertView.findViewById(R.id.flag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); // principle:
															// reuse
															// everything
															// !
			}

			// set country name
			holder.name.setText(mAdapterCountries.get(position).title + "");
			// Only the row at the fragment's current index shows the indicator; recycled rows must
			// be reset to GONE or an old marker would linger.
			if (position == mCurrentIndex) {
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				holder.indicator.setVisibility(View.GONE);
			}
			mImageLoader.DisplayImage(mAdapterCountries.get(position).flaglink,
					holder.flag);

			return convertView;
		}

		/**
		 * The Class ViewHolder.
		 */
		class ViewHolder {

			TextView name;
			View indicator;
			ImageView flag;
		}
	}

}
