/*
 * Stores a date as a "yyyy-MM-dd" string that the user edits through a DatePicker in a dialog.
 * onSetInitialValue fills mDate from the persisted value, or from the XML default that
 * onGetDefaultValue reads, and persists that default. onCreateDialogView creates a fresh picker
 * set to parse(mDate). onDialogClosed formats the picked date, lets the change listener veto it,
 * then stores and persists it. The static helpers read the same key from any SharedPreferences, so
 * other code can get the date without a preference instance.
 */
package com.solsavia.militaryranks.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog preference with a date picker. The date is stored as a "yyyy-MM-dd" string; with no date
 * chosen, 1990-01-01 is used.
 */
public class DatePreference extends DialogPreference {
	private static final String PATTERN = "yyyy-MM-dd";

	private String mDate;
	private DatePicker mPicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new DatePicker(getContext());
		Calendar c = parse(mDate);
		mPicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Clearing focus applies any edit still in progress in the picker's fields before its
			// values are read.
			mPicker.clearFocus();
			Calendar c = Calendar.getInstance();
			// clear() drops the time of day, so the formatted date is exactly the picked day; the
			// picker's month is 0-based, as Calendar expects.
			c.clear();
			c.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
			// Locale.US keeps the digits in a form that parse() reads back with the same pattern.
			String value = new SimpleDateFormat(PATTERN, Locale.US).format(c.getTime());
			// A false answer from the listener leaves both mDate and the stored value unchanged.
			if (callChangeListener(value)) {
				mDate = value;
				persistString(value);
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mDate = getPersistedString(null);
		} else {
			mDate = (String) defaultValue;
			persistString(mDate);
		}
	}

	public static Calendar getDateFor(SharedPreferences prefs, String key) {
		return parse(prefs.getString(key, null));
	}

	public static String getDateForString(SharedPreferences prefs, String key) {
		// Formats for display in the device's default locale, for example "January 1, 1990" under
		// a US locale when nothing valid is stored.
		return DateFormat.getDateInstance(DateFormat.LONG).format(getDateFor(prefs, key).getTime());
	}

	private static Calendar parse(String value) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// The 1990-01-01 fallback covers both a null value and an unparseable one.
		c.set(1990, Calendar.JANUARY, 1);
		if (value != null) {
			try {
				c.setTime(new SimpleDateFormat(PATTERN, Locale.US).parse(value));
			} catch (ParseException e) {
				// keep the default date
			}
		}
		return c;
	}
}
