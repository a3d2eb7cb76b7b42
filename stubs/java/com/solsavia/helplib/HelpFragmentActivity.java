// Stands in for com.solsavia.helplib.HelpFragmentActivity (the maker's help library, not fetched).
package com.solsavia.helplib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/** One page per titles_titles entry, each with image content_ids[i] from server_data_path. */
public class HelpFragmentActivity extends FragmentActivity {
	private ArrayList<String> mTitles;
	private ArrayList<String> mImages;
	private String mServerPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitles = getIntent().getStringArrayListExtra("titles_titles");
		mImages = getIntent().getStringArrayListExtra("content_ids");
		mServerPath = getIntent().getStringExtra("server_data_path");

		ViewPager pager = new ViewPager(this);
		pager.setId(1);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mTitles.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = createPage(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		setContentView(pager);
	}

	private View createPage(int position) {
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText(mTitles.get(position));
		title.setTextSize(20);
		page.addView(title);

		final ImageView image = new ImageView(this);
		image.setImageDrawable(new ColorDrawable(Color.LTGRAY));
		image.setMinimumHeight(pad * 12);
		image.setAdjustViewBounds(true);
		page.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		final String url = mServerPath + "/" + mImages.get(position);
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					// server can't be reached: the placeholder stays
				}
				final Bitmap loaded = bitmap;
				if (loaded != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							image.setImageBitmap(loaded);
						}
					});
				}
			}
		}.start();
		return page;
	}
}
