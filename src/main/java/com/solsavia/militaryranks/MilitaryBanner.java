/*
 * Image view that keeps the shape of its background drawable. It takes the full width offered by
 * the parent and derives its height from the background's intrinsic height-to-width ratio.
 */
package com.solsavia.militaryranks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MilitaryBanner extends ImageView {
	@SuppressWarnings("unused")
	private static final String TAG = MilitaryBanner.class.getSimpleName();
	
	public MilitaryBanner(Context context) {
		super(context);
	}
	
	public MilitaryBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MilitaryBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a background the sizes of the incoming measure specs are used unchanged.
		if (getBackground() != null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Example: a width of 1080 with a 600×100 background gives 1080 * 100 / 600 = 180. The
			// multiplication comes first so that integer division only truncates the final result.
			int height = (width * getBackground().getIntrinsicHeight()) / getBackground().getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
	}
}
