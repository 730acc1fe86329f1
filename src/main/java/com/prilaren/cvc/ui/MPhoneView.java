/*
 * Builds a two-row view for one phone number: a white type label on top and, when the number is
 * not null, a light-gray right-aligned number below it. The id and number are kept from the
 * constructor so callers can read them back.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical row with the phone type label above the number. phoneNumber must not be null.
 */
public class MPhoneView extends LinearLayout {
	private int mPhoneId = -1;
	private TextView mType = null;
	private TextView mNumber = null;
	/**
	 * The constructor overwrites this with the number as given, so it can be null despite the
	 * empty-string default.
	 */
	private String mPhoneNumber = "";
	
	public MPhoneView(Context context, VCPhoneNumber phoneNumber) {
		super(context);
		
		mPhoneId       = phoneNumber.getID();
		mPhoneNumber   = phoneNumber.getNumber();
		
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 10, 10);
		
		// type text
		mType = new TextView(context);
		mType.setPadding(10, 0, 0, 0);
		mType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mType.setTextColor(Color.WHITE);
		// String.format prints a null type text as "null".
		mType.setText(String.format("%s", phoneNumber.getTypeText()));
		mType.setGravity(Gravity.CENTER_VERTICAL);
		addView(mType, new LinearLayout.LayoutParams(
		          LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// number text
		if (phoneNumber.getNumber() != null) {
			mNumber = new TextView(context);
			mNumber.setPadding(0, 0, 0, 0); 
        	mNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); 
        	mNumber.setTextColor(Color.rgb(219, 219, 219));
        	mNumber.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        	mNumber.setText(phoneNumber.getNumber());

        	addView(mNumber, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	public String getNumber() {
		return mPhoneNumber;
	}
	
	public int getPhoneId() {
		return mPhoneId;
	}
}
