/*
 * Shows a list of branches as a grid of tappable cards, two or three per row, and opens a detail
 * screen for any branch that has ranks. The branch list travels in the fragment arguments set by
 * newInstance and is read back in onCreate. Drawing waits for the activity: onCreateView supplies
 * the container, then onActivityCreated calls setLayout. setLayout inspects the row layout to
 * choose a column count and fills rows of that width. Icons load through the image loader held by
 * the application object.
 */
package com.solsavia.militaryranks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.militaryranks.data.Branch;
import com.solsavia.militaryranks.lazylist.ImageLoader;

import java.util.ArrayList;

public class DepartmentFragment extends Fragment {
    private static final String TAG = DepartmentFragment.class.getSimpleName();
    
    /**
     * Container that receives one inflated row per group of branches; it is assigned in
     * onCreateView, so setLayout and the row builders must not run before that.
     */
    private LinearLayout mContentLayout;
    private ImageLoader mImageLoader;
    /**
     * Branches to display, read from the "data" argument; each click handler indexes into this
     * list again at click time rather than keeping its own copy.
     */
    private ArrayList<Branch> mBranches;

    /**
     * Puts the list in the arguments bundle under "data", the key onCreate reads, so a fragment
     * recreated by the system gets the same branches back without the caller passing them again.
     */
    public static DepartmentFragment newInstance(ArrayList<Branch> data) {
        DepartmentFragment fragment = new DepartmentFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be MilitaryRanks; the loader is shared
        // through it rather than created per fragment.
        mImageLoader = ((MilitaryRanks) getActivity().getApplication()).getImageLoader();
        mBranches = getArguments().getParcelableArrayList("data");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // and the view is not attached here.
        View v = inflater.inflate(R.layout.department_fragment, null);
        mContentLayout = (LinearLayout) v.findViewById(R.id.department_holder);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Deferred to this callback because setLayout uses the activity's layout inflater and
        // needs mContentLayout, which onCreateView has set by now.
        setLayout();
    }

    /**
     * Inflates one throwaway row only as a probe, because the row resource resolved for the
     * current screen decides whether a third slot exists. Clearing the container first makes a
     * repeated call rebuild the rows instead of appending a second set.
     */
    public void setLayout() {
        // The row layout only has a third column on wide screens
        LinearLayout sec = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.department_row, null);
        mContentLayout.removeAllViews();
        if (sec.findViewById(R.id.top_text_three) != null) {
            setLayoutThreeInRow();
        } else {
            setLayoutTwoInRow();
        }
    }

    public void setLayoutThreeInRow() {
        // Steps by three, one row per step; with 7 branches, rows start at 0, 3 and 6, and the
        // last row holds only index 6, so slots two and three both take their else branches.
        for (int i = 0; i < mBranches.size(); i += 3) {
            LinearLayout sec = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.department_row, null);

            final Branch branchOne = mBranches.get(i);
            
            ((TextView) sec.findViewById(R.id.top_text_one)).setText(branchOne.title);
            ((TextView) sec.findViewById(R.id.bottom_text_one)).setText(branchOne.subtitle);
            mImageLoader.DisplayImage(branchOne.iconpath, (ImageView) sec.findViewById(R.id.image_one));
            
        	// A final copy of the loop index so the anonymous listener can capture it; the branch
        	// is fetched again from mBranches when the card is clicked.
        	final int indexOne = i;
            
            sec.findViewById(R.id.department_layout_one).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A branch with an empty rank list shows a short toast instead of opening
                    // DepartmentActivity, which would have nothing to list.
                    if (mBranches.get(indexOne).ranks.size() > 0) {
                        Intent intent = new Intent(getActivity(), DepartmentActivity.class);
                        // The branch is delivered under the key "department".
                        intent.putExtra("department", mBranches.get(indexOne));
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, ranks coming soon!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The second slot is filled only while i + 1 is still inside the list; otherwise the
            // slot is hidden.
            if ((i + 1) < mBranches.size()) {
                final Branch branchTwo = mBranches.get(i + 1);
                
            	final int indexTwo = i + 1;
                
                ((TextView) sec.findViewById(R.id.top_text_two)).setText(branchTwo.title);
                ((TextView) sec.findViewById(R.id.bottom_text_two)).setText(branchTwo.subtitle);
                mImageLoader.DisplayImage(branchTwo.iconpath, (ImageView) sec.findViewById(R.id.image_two));
                sec.findViewById(R.id.department_layout_two).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBranches.get(indexTwo).ranks.size() > 0) {
                            Intent intent = new Intent(getActivity(), DepartmentActivity.class);
                            intent.putExtra("department", mBranches.get(indexTwo));
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Sorry, ranks coming soon!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the cards of a short
                // last row stay the same width as those in full rows.
                sec.findViewById(R.id.department_layout_two).setVisibility(View.INVISIBLE);
            }

            if ((i + 2) < mBranches.size()) {
                final Branch branchThree = mBranches.get(i + 2);
                
            	final int indexThree = i + 2;
                
                ((TextView) sec.findViewById(R.id.top_text_three)).setText(branchThree.title);
                ((TextView) sec.findViewById(R.id.bottom_text_three)).setText(branchThree.subtitle);
                mImageLoader.DisplayImage(branchThree.iconpath, (ImageView) sec.findViewById(R.id.image_three));
                sec.findViewById(R.id.department_layout_three).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBranches.get(indexThree).ranks.size() > 0) {
                            Intent intent = new Intent(getActivity(), DepartmentActivity.class);
                            intent.putExtra("department", mBranches.get(indexThree));
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Sorry, ranks coming soon!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                sec.findViewById(R.id.department_layout_three).setVisibility(View.INVISIBLE);
            }

            mContentLayout.addView(sec);
        }
    }

    /**
     * Same filling as the three-column version but stepping by two; with 5 branches, rows start at
     * 0, 2 and 4, and the last row hides slot two. It never touches third-slot views, matching row
     * layouts that lack them.
     */
    public void setLayoutTwoInRow() {
        mContentLayout.removeAllViews();
        for (int i = 0; i < mBranches.size(); i += 2) {
            LinearLayout sec = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.department_row, null);

        	final Branch branchOne = mBranches.get(i);
            
            ((TextView) sec.findViewById(R.id.top_text_one)).setText(branchOne.title);
            ((TextView) sec.findViewById(R.id.bottom_text_one)).setText(branchOne.subtitle);
            mImageLoader.DisplayImage(branchOne.iconpath, (ImageView) sec.findViewById(R.id.image_one));
            
        	final int indexOne = i;
            
            sec.findViewById(R.id.department_layout_one).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBranches.get(indexOne).ranks.size() > 0) {
                        Intent intent = new Intent(getActivity(), DepartmentActivity.class);
                        intent.putExtra("department", mBranches.get(indexOne));
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, ranks coming soon!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if ((i + 1) < mBranches.size()) {
                final Branch branchTwo = mBranches.get(i + 1);
                
            	final int indexTwo = i + 1;
                
                ((TextView) sec.findViewById(R.id.top_text_two)).setText(branchTwo.title);
                ((TextView) sec.findViewById(R.id.bottom_text_two)).setText(branchTwo.subtitle);
                mImageLoader.DisplayImage(branchTwo.iconpath, (ImageView) sec.findViewById(R.id.image_two));
                sec.findViewById(R.id.department_layout_two).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBranches.get(indexTwo).ranks.size() > 0) {
                            Intent intent = new Intent(getActivity(), DepartmentActivity.class);
                            intent.putExtra("department", mBranches.get(indexTwo));
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Sorry, ranks coming soon!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                sec.findViewById(R.id.department_layout_two).setVisibility(View.INVISIBLE);
            }
            mContentLayout.addView(sec);
        }
    }
}
