/*
 * List view that shows a pay table and must be set up by calling onCreate with the pay values.
 * That call adds a grey, unselectable header row, installs a PayChartAdapater over the array, and
 * sets the colour that getSolidColor reports for the fading edges.
 */
package com.solsavia.militaryranks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class PayChart extends ListView {
	
	private String[] mPay;
	private PayChartAdapater mAdapater;
	private int mFadeEdge;
	
	public PayChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PayChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PayChart(Context context) {
		super(context);
	}
	
	public void onCreate(String[] pay) {
		mPay = pay;
		ViewGroup header = (ViewGroup) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pay_chart_list_header, 
																						 this,
																						 false);
		// Returning it from getSolidColor draws the fading edges as solid white.
		mFadeEdge = Color.WHITE;
		header.setBackgroundColor(Color.parseColor("#E4E4E4"));
		// The header is added before setAdapter, since older platform versions reject header views
		// added after an adapter is set. Null data and false make the header unselectable.
		super.addHeaderView(header, null, false);
		mAdapater = new PayChartAdapater(getContext(), mPay);
		super.setAdapter(mAdapater);
		mAdapater.notifyDataSetChanged();
	}
	
    @Override
    public int getSolidColor() {
        // Until onCreate runs this returns 0, the same value the base view returns.
        return mFadeEdge;
    }
}
