/*
 * Shows the ranks of one country whose titles contain a search query, and lets the user act on one
 * rank or on a set of checked ranks. The country and query arrive as fragment arguments. search()
 * fills mSearchMilitaryRanks, and refresh() switches between the list and an error panel, hands
 * EfficientAdapter a copy of the list and reports the count to the host. Clicks toggle each rank's
 * checked flag while an action mode is open and otherwise pass the rank to SearchActivity. The
 * action mode opens when at least one rank is checked and clears every flag when it closes.
 */
package com.solsavia.militaryranks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.data.MilitaryRank;
import com.solsavia.militaryranks.lazylist.ImageLoader;

import java.util.ArrayList;

public class SearchFragmentList extends Fragment {
	private static final String TAG = SearchFragmentList.class.getSimpleName();
	private ListView mListView;
	private LinearLayout mContentLayout;
	private LinearLayout mErrorLayout;
	private LinearLayout mLoadingLayout;
	private TextView mErrorText;
	private ImageView mErrorImage;
	private EfficientAdapter mAdpater;
	private ActionMode mActionMode;
	private OnMilitaryRankCountChangeListener mOnMilitaryRankCountChangeListener;
	private Country mCountry;
	private ImageLoader mImageLoader;
	private ArrayList<MilitaryRank> mSearchMilitaryRanks;
	private String mSearchQuery;

	public SearchFragmentList() {
	}

	/**
	 * Puts the country and query into the arguments bundle so that onCreate can read them again
	 * after the system recreates the fragment.
	 */
	public static SearchFragmentList newInstance(Country c, String query) {
		SearchFragmentList f = new SearchFragmentList();
		Bundle args = new Bundle();
		args.putParcelable("country", c);
		args.putString("query", query);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCountry = getArguments().getParcelable("country");
		mImageLoader = ((MilitaryRanks) getActivity().getApplication()).getImageLoader();
		// After recreation the list and query come from the saved state, so a query changed
		// through search() outlives the one stored in the arguments.
		if (savedInstanceState != null) {
			mSearchMilitaryRanks = savedInstanceState
					.getParcelableArrayList("list");
			mSearchQuery = savedInstanceState.getString("query");
		} else {
			mSearchMilitaryRanks = new ArrayList<MilitaryRank>();
			mSearchQuery = getArguments().getString("query");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_fragment, null);
		mListView = (ListView) v.findViewById(R.id.list);
		mErrorLayout = (LinearLayout) v.findViewById(R.id.error_container);
		mContentLayout = (LinearLayout) v.findViewById(R.id.content_container);
		mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading_container);

		mErrorText = (TextView) v.findViewById(R.id.error_text);
		mErrorImage = (ImageView) v.findViewById(R.id.error_image);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdpater = new EfficientAdapter(getActivity());

		mListView.setAdapter(mAdpater);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View child,
					int position, long id) {
				// Without an action mode, a tap opens the rank in SearchActivity, which receives
				// the position together with the whole current result list.
				if (mActionMode == null) {
					((SearchActivity) getActivity()).rankClicked(position,
							mSearchMilitaryRanks.get(position), mSearchMilitaryRanks);
				} else {
					// While an action mode is open, a tap only toggles selection. If this leaves
					// zero ranks checked, onStartActionMode finishes the mode.
					mSearchMilitaryRanks.get(position).checked = !mSearchMilitaryRanks
							.get(position).checked;
					refresh();
					onStartActionMode(getCheckedCount());
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View child,
					int position, long id) {
				// A long press toggles selection even when no action mode is open. Returning true
				// consumes the press, so the ordinary click handler does not also fire.
				mSearchMilitaryRanks.get(position).checked = !mSearchMilitaryRanks
						.get(position).checked;
				refresh();
				onStartActionMode(getCheckedCount());
				return true;
			}
		});

		// The checked count is taken from the restored list here, before search() below rebuilds
		// that list from mCountry.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("actions")) {
			onStartActionMode(getCheckedCount());
		}

		search(mSearchQuery);
	}

	/**
	 * Saves whether an action mode is open so that onActivityCreated can reopen it after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("list", mSearchMilitaryRanks);
		outState.putString("query", mSearchQuery);
		outState.putBoolean("actions", mActionMode != null);
		super.onSaveInstanceState(outState);
	}

	/**
	 * On a non-empty list the count goes to the listener as a decimal string, for example "12". On
	 * an empty list the error panel shows and the listener gets an empty string.
	 */
	public void refresh() {
		if (!mSearchMilitaryRanks.isEmpty()) {
			mContentLayout.setVisibility(View.VISIBLE);
			mErrorLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);

			mAdpater.setRanks(mSearchMilitaryRanks);
			if (mOnMilitaryRankCountChangeListener != null) {
				mOnMilitaryRankCountChangeListener
						.onMilitaryRankCountChange(mSearchMilitaryRanks.size()
								+ "");
			}
		} else {
			if (mSearchMilitaryRanks.isEmpty()) {
				mContentLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.VISIBLE);
				
				mErrorText.setText(getActivity().getString(
						R.string.no_ranks_found_for_search));
				mErrorImage.setImageResource(R.drawable.ic_error);
				mLoadingLayout.setVisibility(View.GONE);
				
				if (mOnMilitaryRankCountChangeListener != null) {
					mOnMilitaryRankCountChangeListener
							.onMilitaryRankCountChange("");
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException at attach time if the host activity does not
		// implement the listener interface.
		mOnMilitaryRankCountChangeListener = (OnMilitaryRankCountChangeListener) activity;
	}

	/**
	 * Handles one rank's menu choice. Share sends just that rank through a chooser, and web search
	 * queries "country - title". Any id, including the -1 from getIdForActionDialog, returns true.
	 */
	public boolean onActionClicked(int id, int position) {
		switch (id) {
		case R.id.action_share:
			startActivity(Intent.createChooser(
					generateShareIntent(getSingleArrayList(mSearchMilitaryRanks
							.get(position))), "Select..."));
			break;
		case R.id.action_search:
			startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(
					SearchManager.QUERY, new StringBuilder().append(
							mSearchMilitaryRanks.get(position).country)
							.append(" - ")
							.append(mSearchMilitaryRanks.get(position).title)
							.toString()));
			break;
		}
		return true;
	}

	/**
	 * Joins each rank's toString() with a blank line between entries and none after the last, so
	 * ranks A, B and C give "A\n\nB\n\nC".
	 */
	public Intent generateShareIntent(ArrayList<MilitaryRank> ranks) {
		String share = "";
		for (int i = 0; i < ranks.size(); i++) {
			share += ranks.get(i).toString();
			if (i != ranks.size() - 1)
				share += "\n\n";
		}
		// The "support_development" preference defaults to true, so the footer is appended unless
		// the user has switched it off.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("support_development", true)) {
			share += "\n\n\n\n\nThis data was generated using the Military Ranks Android App by Fernhollow:\nhttps://market.android.com/details?id=com.example.militaryranks&feature=search_result";
		}
		Intent i = new Intent(Intent.ACTION_SEND);

		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		i.putExtra(Intent.EXTRA_TEXT, share);

		return i;
	}

	public ArrayList<MilitaryRank> getSingleArrayList(MilitaryRank rank) {
		ArrayList<MilitaryRank> list = new ArrayList<MilitaryRank>();
		list.add(rank);
		return list;
	}

	/**
	 * Below Ice Cream Sandwich, an AlertDialog list stands in for the PopupMenu; both paths end in
	 * onActionClicked.
	 */
	public void showActions(View v, int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showPopupMenu(v, position);
		} else {
			showActionsDialog(position);
		}
	}

	public void showActionsDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] items = getResources().getStringArray(R.array.main_actions);
		builder.setTitle(getString(R.string.military_rank));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				onActionClicked(getIdForActionDialog(item), position);
			}
		}).show();
	}

	@SuppressLint("NewApi")
	private void showPopupMenu(View v, final int position) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.main_action_menu,
				popupMenu.getMenu());
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						return onActionClicked(item.getItemId(), position);
					}
				});
		popupMenu.show();
	}

	/**
	 * Maps a dialog row to a menu id: row 0 is web search and row 1 is share. Any other row yields
	 * -1, which onActionClicked ignores.
	 */
	public int getIdForActionDialog(int index) {
		int i = -1;
		switch (index) {
		case 0:
			i = R.id.action_search;
			break;
		case 1:
			i = R.id.action_share;
			break;
		}
		return i;
	}

	/**
	 * Case-insensitive substring match on titles, walking branches in order and ranks within each
	 * branch. An empty query matches every rank.
	 */
	public void search(String query) {
		mSearchQuery = query;
		mSearchMilitaryRanks.clear();
		for (int i = 0; i < mCountry.branches.size(); i++) {
			for (int q = 0; q < mCountry.branches.get(i).ranks.size(); q++) {
				if (mCountry.branches.get(i).ranks.get(q).title.toLowerCase()
						.contains(mSearchQuery.toLowerCase())) {
					mSearchMilitaryRanks.add(mCountry.branches.get(i).ranks
							.get(q));
				}
			}
		}
		refresh();
		// When nothing matches, refresh() has just reported an empty string and this call then
		// sends "0", so the listener's last value is "0".
		if (mOnMilitaryRankCountChangeListener != null) {
			mOnMilitaryRankCountChangeListener
					.onMilitaryRankCountChange(mSearchMilitaryRanks.size() + "");
		}
	}

	/**
	 * Replaces the list with a new one holding every rank of the country. mSearchQuery is left
	 * unchanged, so a later recreation reruns the old query.
	 */
	public void onSearchClosed() {
		ArrayList<MilitaryRank> temp = new ArrayList<MilitaryRank>();
		for (int i = 0; i < mCountry.branches.size(); i++) {
			for (int q = 0; q < mCountry.branches.get(i).ranks.size(); q++) {
				temp.add(mCountry.branches.get(i).ranks.get(q));
			}
		}
		mSearchMilitaryRanks = temp;
		refresh();
	}

	public void onSearchOpen() {
		if (mOnMilitaryRankCountChangeListener != null)
			mOnMilitaryRankCountChangeListener.onMilitaryRankCountChange("");
	}

	public boolean isOneChecked() {
		for (int i = 0; i < mSearchMilitaryRanks.size(); i++) {
			if (mSearchMilitaryRanks.get(i).checked)
				return true;
		}
		return false;
	}

	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < mSearchMilitaryRanks.size(); i++) {
			if (mSearchMilitaryRanks.get(i).checked)
				count++;
		}
		return count;
	}

	/**
	 * Passing false never calls onStartActionMode, so onDestroyActionMode can clear the flags
	 * through here without re-entering the action mode.
	 */
	public void selectAll(boolean select) {
		for (int i = 0; i < mSearchMilitaryRanks.size(); i++) {
			mSearchMilitaryRanks.get(i).checked = select;
		}
		refresh();
		if (select) {
			onStartActionMode(mSearchMilitaryRanks.size());
		}
	}

	/**
	 * A count of zero finishes any open mode, and onDestroyActionMode then nulls mActionMode. A
	 * positive count starts the mode once and retitles it, for example "3 Ranks Selected".
	 */
	public void onStartActionMode(int count) {
		if (count == 0) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		} else {
			if (mActionMode == null) {
				mActionMode = ((ActionBarActivity) getActivity())
						.startSupportActionMode(new AnActionModeOfEpicProportions());
			}
			mActionMode.setTitle(count == 1 ? "1 Rank Selected" : count
					+ " Ranks Selected");
		}
	}

	/**
	 * Callback for the multi-selection action mode. Its menu comes from
	 * main_multiple_actions_menu, and closing the mode unchecks every rank.
	 */
	private final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled;
			switch (item.getItemId()) {
			case R.id.action_share_all:
				ArrayList<MilitaryRank> selected = new ArrayList<MilitaryRank>();
				// Collects only the checked ranks, in list order, for one combined share text.
				for (int i = 0; i < mSearchMilitaryRanks.size(); i++) {
					if (mSearchMilitaryRanks.get(i).checked)
						selected.add(mSearchMilitaryRanks.get(i));
				}

				startActivity(Intent.createChooser(
						generateShareIntent(selected), "Select..."));
				handled = true;
				break;
			case R.id.action_select_all:
				selectAll(true);
				handled = true;
				break;
			// Deselecting is done by finishing the mode, because onDestroyActionMode clears every
			// checked flag.
			case R.id.action_deselect_all:
				mode.finish();
				handled = true;
				break;
			default:
				mode.finish();
				handled = false;
				break;
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.main_multiple_actions_menu,
					menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectAll(false);
			mActionMode = null;
		}

		/**
		 * Returning false tells the framework the menu was not changed.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Shows ranks from its own copy of the list. Because that copy holds the same rank objects,
	 * checked flags set in the fragment show once refresh() rebinds the rows.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<MilitaryRank> mAdapterRanks;

		public EfficientAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
			mContext = c;
			mAdapterRanks = new ArrayList<MilitaryRank>();
		}

		/**
		 * clone() makes a shallow copy: the list is new but its MilitaryRank objects are shared
		 * with mSearchMilitaryRanks.
		 */
		public void setRanks(ArrayList<MilitaryRank> list) {
			mAdapterRanks = (ArrayList<MilitaryRank>) list.clone();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mAdapterRanks == null ? 0 : mAdapterRanks.size();
		}

		/**
		 * Returns the position itself rather than a rank. The fragment's click handlers look ranks
		 * up by position instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their looked-up views in a ViewHolder tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rank_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.abbre = (TextView) convertView.findViewById(R.id.abbre);
				holder.insig = (ImageView) convertView.findViewById(R.id.insig);
				holder.pop = (LinearLayout) convertView.findViewById(R.id.act_sep);
				holder.dep = (ImageView) convertView.findViewById(R.id.seal);
				holder.background = (RelativeLayout) convertView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			mImageLoader.DisplayImage(mAdapterRanks.get(position).iconpath, holder.insig);

			// Both background branches are set on every bind, so a recycled row never keeps a
			// checked background from an earlier position.
			if (mAdapterRanks.get(position).checked) {
				holder.background
						.setBackgroundResource(R.drawable.app_list_item_background_checked);
			} else {
				holder.background
						.setBackgroundResource(R.drawable.rank_list_item_selector_light);
			}
			
			mImageLoader.DisplayImage(mAdapterRanks.get(position).branchLogo, holder.dep);

			holder.name.setText(mAdapterRanks.get(position).title + "");

			// Rows without an abbreviation hide that view, rather than leaving it as empty space.
			if (!mAdapterRanks.get(position).abbre.equals("")) {
				holder.abbre.setText(mAdapterRanks.get(position).abbre + "");
				holder.abbre.setVisibility(View.VISIBLE);
			} else {
				holder.abbre.setVisibility(View.GONE);
			}

			// The listener is replaced on each bind because a recycled row can show a different
			// position than when it was created.
			holder.pop.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showActions(v, position);
				}

			});

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView abbre;
			ImageView insig;
			ImageView dep;
			LinearLayout pop;
			RelativeLayout background;
		}
	}

	/**
	 * Receives the match count as text: a number, "0", or an empty string when no count should be
	 * shown.
	 */
	public interface OnMilitaryRankCountChangeListener {
		void onMilitaryRankCountChange(String count);
	}
}
