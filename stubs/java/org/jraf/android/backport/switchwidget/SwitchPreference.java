// Stands in for org.jraf.android.backport.switchwidget.SwitchPreference (the served 1.0 has no setOnBindListener).
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class SwitchPreference extends TwoStatePreference {
	public interface OnBindViewListener {
		void onBindView(Switch s);
	}

	private OnBindViewListener mOnBindListener;

	public SwitchPreference(Context context) {
		super(context);
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBindListener(OnBindViewListener listener) {
		mOnBindListener = listener;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		frame.setVisibility(View.VISIBLE);
		Switch s = new Switch(getContext());
		// Not focusable, so the list row stays clickable and toggles the preference.
		s.setFocusable(false);
		frame.addView(s);
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Switch s = (Switch) ((ViewGroup) view.findViewById(android.R.id.widget_frame)).getChildAt(0);
		s.setOnCheckedChangeListener(null);
		s.setChecked(isChecked());
		s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked == isChecked()) {
					return;
				}
				if (callChangeListener(checked)) {
					setChecked(checked);
				} else {
					button.setChecked(!checked);
				}
			}
		});
		if (mOnBindListener != null) {
			mOnBindListener.onBindView(s);
		}
	}
}
