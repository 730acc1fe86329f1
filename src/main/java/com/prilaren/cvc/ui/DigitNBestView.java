package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Class DigitNBestView.
 */
public class DigitNBestView extends LinearLayout
{
	/** The index. */
	private int				mIndex = 0;

	/** The phone number. */
	private TextView		mPhoneNumber = null;

	/**
	 * Instantiates a new digit nBest view.
	 *
	 * @param context the context
	 * @param phoneNumber the phone number
	 * @param index the index
	 */
	public DigitNBestView(Context context, String phoneNumber, int index)
	{
		super(context);
		mIndex = index;

		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 10, 10);

		mPhoneNumber = new TextView(context);
		mPhoneNumber.setPadding(10, 0, 0, 0);
		mPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		mPhoneNumber.setTextColor(Color.WHITE);
		// The label is one-based, so index 0 with number 1234 shows "1. 1234".
		mPhoneNumber.setText(String.format("%d. %s", mIndex + 1, phoneNumber));
		mPhoneNumber.setGravity(Gravity.CENTER_VERTICAL);
		addView(mPhoneNumber, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

	}

	/**
	 * Sets the phone number.
	 *
	 * @param val the new phone number
	 */
	public void setPhoneNumber(String val)
	{
		// Replaces the whole text, dropping the "n. " prefix set by the constructor.
		mPhoneNumber.setText(val);
	}
}
