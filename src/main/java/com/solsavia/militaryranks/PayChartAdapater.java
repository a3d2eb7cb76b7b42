/*
 * Adapter turning an array of pay strings into rows labelled by years of service, where position i
 * shows mPay[i] beside getYearAsString(i). Recycled row views keep their two text views in a
 * ViewHolder stored as the view tag. Rows alternate between two greys.
 */
package com.solsavia.militaryranks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class PayChartAdapater extends BaseAdapter {
	private final String TAG = PayChartAdapater.class.getSimpleName();

	private String[] mPay;

	private LayoutInflater mInflater;

	public PayChartAdapater(Context _context, String[] pay) {
		mPay = pay;
		mInflater = LayoutInflater.from(_context);
	}

	@Override
    public int getCount() {
		return mPay.length;
	}
	
	@Override
    public String getItem(int position) {
		return mPay[position];
	}
	
	@Override
    public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			// Inflated without a parent, so the layout root's params are ignored and the ListView
			// applies its defaults.
			convertView = mInflater.inflate(R.layout.pay_chart_list_item, null);
			holder = new ViewHolder();
			holder.years = (TextView) convertView.findViewById(R.id.years);
			holder.pay = (TextView) convertView.findViewById(R.id.pay_per_month);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// The colour is reset on every bind because a recycled view still carries the previous
		// row's colour. Odd positions use the same grey as the PayChart header.
		convertView.setBackgroundColor(  (position % 2 != 0) ? 
										 Color.parseColor("#E4E4E4") :
									     Color.parseColor("#CECECE"));
		holder.years.setText(getYearAsString(position));
		// An empty entry shows "Not Applicable"; any other entry is prefixed with a dollar sign,
		// so "1234.50" shows as "$1234.50".
		holder.pay.setText((mPay[position].length() > 0) ? '$' + mPay[position]:
														   "Not Applicable");
    	return convertView;
    }
	
	public String getYearAsString(int index) {
		//Past the first positions each position is 2 more years
		String s = "";
		//Take care of the weird years
		switch(index) {
			case(0):
				s = "2 or less";
			break;
			case(1):
				s = "over 2";
			break;
			case(2):
				s = "over 3";
			break;
			default:
				// Examples: index 3 gives (3-1)*2 = "over 4", and index 10 gives "over 18".
				s = "over " + ((index-1) * 2);
		}
    	return s;
    }
	
	/**
	 * Caches the two text views so that findViewById runs only when a row view is first inflated.
	 */
	static class ViewHolder {
		TextView years;
		TextView pay;
	}
}
