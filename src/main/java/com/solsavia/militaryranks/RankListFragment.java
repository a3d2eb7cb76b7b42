/*
 * Shows a list of military ranks, each row with an insignia image, an optional abbreviation and a
 * checked state, and passes taps to the hosting DepartmentActivity. onCreate reads the rank list
 * from the fragment arguments. onActivityCreated wires the adapter and the click listeners to the
 * view built in onCreateView. Selection lives in each rank's checked flag on the shared mRanks
 * list, and each change is pushed to the adapter through setRanks, which copies the list and
 * redraws it. A row's action area opens a popup menu, or a dialog on older platforms, and both
 * lead to onActionClicked, which starts a web search or a share chooser for that rank.
 */
package com.solsavia.militaryranks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsavia.militaryranks.data.MilitaryRank;
import com.solsavia.militaryranks.lazylist.ImageLoader;

import java.util.ArrayList;

public class RankListFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = RankListFragment.class.getSimpleName();
	
	private AbsListView mListView;
	private EfficientAdapter mAdapter;
	private ArrayList<MilitaryRank> mRanks;
	private ImageLoader mImageLoader;

	/**
	 * Stores the ranks under "ranks" with putParcelableArrayList, which is the key onCreate checks
	 * for to fill mRanks.
	 */
	public static RankListFragment newInstance(ArrayList<MilitaryRank> ranks) {

		RankListFragment myFragment = new RankListFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("ranks", ranks);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * Stores no "ranks" key, so onCreate leaves mRanks null and onActivityCreated never fills the
	 * adapter, which stays empty.
	 */
	public static RankListFragment newInstance(boolean showDepartment) {

		RankListFragment myFragment = new RankListFragment();

		Bundle args = new Bundle();
		args.putBoolean("show", showDepartment);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity's application object to be MilitaryRanks.
		mImageLoader = ((MilitaryRanks) getActivity().getApplication())
				.getImageLoader();
		if (this.getArguments().containsKey("ranks")) {
			mRanks = this.getArguments().getParcelableArrayList("ranks");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The list view found here is wired up only later, in onActivityCreated, once the host
		// activity exists.
		View v = inflater.inflate(R.layout.rank_select_fragment, null);

		mListView = (ListView) v.findViewById(R.id.rank_list);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new EfficientAdapter(getActivity());

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Outside action mode a tap opens the rank through the host, passing its position
				// and the whole list; the cast requires the host to be DepartmentActivity.
				if (((DepartmentActivity) getActivity()).getActionMode() == null) {
					((DepartmentActivity) getActivity()).rankClicked(position,
							mRanks.get(position), mRanks);
				} else {
					// While in action mode a click toggles the selection
					mRanks.get(position).checked = !mRanks.get(position).checked;
					if (mRanks != null)
						mAdapter.setRanks(mRanks);
					((DepartmentActivity) getActivity())
							.onStartActionMode();
				}
			}

		});
		mListView
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {

						// A long press toggles the row's flag whether or not action mode is
						// active; returning true consumes the event, so no ordinary click follows.
						mRanks.get(position).checked = !mRanks.get(position).checked;
						if (mRanks != null)
							mAdapter.setRanks(mRanks);
						((DepartmentActivity) getActivity())
								.onStartActionMode();

						return true;
					}

				});

		if (mRanks != null)
			mAdapter.setRanks(mRanks);
	}

	/**
	 * The adapter with all the data.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * A shallow copy: the list is separate, but the MilitaryRank objects are shared with
		 * mRanks, so flags changed there appear after the next redraw.
		 */
		private ArrayList<MilitaryRank> mAdapterRanks;
		private Context mContext;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mAdapterRanks = new ArrayList<MilitaryRank>();
		}

		public void setRanks(ArrayList<MilitaryRank> ranks) {
			// clone copies the list and not its elements, so rows added to or removed from mRanks
			// reach the adapter only through another setRanks call.
			mAdapterRanks = (ArrayList<MilitaryRank>) ranks.clone();
			notifyDataSetChanged();
		}

		public int getCount() {
			return mAdapterRanks == null ? 0 : mAdapterRanks.size();
		}

		/**
		 * Returns the position and not the rank; the listeners read ranks from mRanks by position
		 * instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the child views cached in their tag instead of looking them up
			// again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rank_list_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.abbre = (TextView) convertView.findViewById(R.id.abbre);
				holder.insig = (ImageView) convertView.findViewById(R.id.insig);
				holder.pop = (LinearLayout) convertView
						.findViewById(R.id.act_sep);
				holder.dep = (ImageView) convertView.findViewById(R.id.seal);
				holder.background = (RelativeLayout) convertView;

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			mImageLoader.DisplayImage(mAdapterRanks.get(position).iconpath,
					holder.insig);
			holder.dep.setVisibility(View.GONE);
			// Appending "" turns a null title into the text "null" instead of throwing.
			holder.name.setText(mAdapterRanks.get(position).title + "");
			// Visibility is set in both branches because a recycled row keeps whatever visibility
			// it had for its previous rank.
			if (!mAdapterRanks.get(position).abbre.equals("")) {
				holder.abbre.setVisibility(View.VISIBLE);
				holder.abbre.setText(mAdapterRanks.get(position).abbre + "");
			} else
				holder.abbre.setVisibility(View.GONE);
			// The background is likewise set in both branches so that a recycled row does not keep
			// the previous rank's checked look.
			if (mAdapterRanks.get(position).checked)
				holder.background
						.setBackgroundResource(R.drawable.app_list_item_background_checked);
			else
				holder.background
						.setBackgroundResource(R.drawable.rank_list_item_selector_light);

			// A fresh listener is attached on every bind, so a recycled row opens actions for its
			// current position and not the one it was inflated for.
			holder.pop.setOnClickListener(new View.OnClickListener() {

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
			LinearLayout pop;
			ImageView dep;
			RelativeLayout background;
		}
	}

	/**
	 * Stops at the first checked rank; an empty list gives false.
	 */
	public boolean isOneChecked() {

		for (int i = 0; i < mRanks.size(); i++) {
			if (mRanks.get(i).checked)
				return true;
		}

		return false;
	}

	public int getCheckedCount() {
		int amount = 0;
		for (int i = 0; i < mRanks.size(); i++) {
			if (mRanks.get(i).checked)
				amount++;
		}

		return amount;
	}

	/**
	 * Sets every flag first, then hands the adapter a fresh copy so all rows redraw together.
	 */
	public void selectAll(boolean select) {
		for (int i = 0; i < mRanks.size(); i++) {
			mRanks.get(i).checked = select;
		}
		if (mRanks != null)
			mAdapter.setRanks(mRanks);
	}

	/**
	 * Returns the same MilitaryRank objects, in list order.
	 */
	public ArrayList<MilitaryRank> getallSelectedRanks() {
		ArrayList<MilitaryRank> ranks = new ArrayList<MilitaryRank>();

		for (int i = 0; i < mRanks.size(); i++) {
			if (mRanks.get(i).checked)
				ranks.add(mRanks.get(i));
		}

		return ranks;
	}
	
	/**
	 * Maps a dialog index to a menu id that onActionClicked understands: 0 gives share, 1 gives
	 * search, and anything else gives -1, which matches no case. The order must match
	 * R.array.main_actions.
	 */
	public int getIdForActionDialog(int i) {

		int id = -1;
		switch (i) {
		case 0:
			id = R.id.action_share;
			break;
		case 1:
			id = R.id.action_search;
			break;
		}

		return id;
	}

	public void showActions(View v, final int position) {
		// From Ice Cream Sandwich on, the actions appear in a popup anchored to the tapped view;
		// earlier versions get a list dialog.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showPopupMenu(v, position);
		} else {
			showActionsDialog(position);
		}
	}

	private void showPopupMenu(View v, final int position) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.main_action_menu,
				popupMenu.getMenu());

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						// The menu item id is passed through unchanged, so main_action_menu must
						// use the action_share and action_search ids.
						return onActionClicked(item.getItemId(), position);
					}
				});

		popupMenu.show();
	}

	public void showActionsDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String[] items = getResources()
				.getStringArray(R.array.main_actions);

		builder.setTitle(getString(R.string.app_name));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				onActionClicked(getIdForActionDialog(arg1), position);
			}
		}).show();
	}

	/**
	 * Returns true for every id, including ids that match no case, so the popup treats any item as
	 * handled.
	 */
	public boolean onActionClicked(int itemId, int position) {
		switch (itemId) {
		case R.id.action_search:
			// The query joins country and title, e.g. country "France" and title "Colonel" give
			// "France - Colonel".
			startActivity(new Intent(android.content.Intent.ACTION_WEB_SEARCH)
					.putExtra(
							"query",
							mRanks.get(position).country + " - "
									+ mRanks.get(position).title));
			break;
		case R.id.action_share:
			startActivity(Intent.createChooser(
					makeShareIntent(mRanks.get(position)),
					getString(R.string.share_via)));
			break;
		}
		return true;
	}

	public Intent makeShareIntent(MilitaryRank rank) {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// The text starts from the rank's toString. When the "support_development" preference is
		// on, which is the default when it is unset, an attribution block is appended after blank
		// lines.
		String text = rank.toString();
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("support_development", true))
			text += "\n\n\n\n\n"
					+ "This data was generated using the Military Ranks Android App by Examplesoft:\n"
					+ "https://play.google.com/store/apps/details?id=com.solsavia.militaryranks";

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Military Rank: "
				+ rank.title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		return sendIntent;
	}
}
