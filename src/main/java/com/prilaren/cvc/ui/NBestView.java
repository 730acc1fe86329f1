/*
 * Builds a list row in code. The first line is large white text with the one-based rank and the
 * contact name. When the contact has numbers, a second smaller, grey, right-aligned line lists the
 * type text of the first number of each type. The rank is kept so setName can rewrite the first
 * line later.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NBestView extends LinearLayout
{
	private int						mIndex = 0;
	private TextView				mName  = null;
	private TextView				mPhones = null;

	public NBestView(Context context, VCContact vcc, int index) 
	{
		super(context);
		mIndex = index;
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 10, 10);

		mName = new TextView(context);
		mName.setPadding(10, 0, 0, 0);
		mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		mName.setTextColor(Color.WHITE);
		mName.setText(String.format("%d. %s", mIndex + 1, vcc.getName()));
		mName.setGravity(Gravity.CENTER_VERTICAL);
		addView(mName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// A contact with no numbers gets only the name line, and mPhones stays null.
		if (vcc.getPhoneCount() == 0)
			return;

		StringBuffer sb = new StringBuffer();
		int nwork = 0, nhome = 0, nmobile = 0, nother = 0;
		// Sorting reorders the contact's own list in place: primary number first, then ascending
		// type, with numbers of type -1 last. This sets the order of the listed types.
		vcc.sortPhoneNumber();

		mPhones = new TextView(context);
		mPhones.setPadding(0, 0, 0, 0);
		mPhones.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
		mPhones.setTextColor(Color.rgb(219, 219, 219));
		mPhones.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		for (int i = 0; i < vcc.getPhoneCount(); i++)
		{
			VCPhoneNumber pn = vcc.getPhone(i);
			boolean bnext = false;
			// Only the first number of each type is listed
			switch(pn.getType())
			{
	            case 1:
	                nhome++;
	                if (nhome > 1)
	                	bnext = true;
	                break;

	            case 2:
	                nwork++;
	                if (nwork > 1)
	                	bnext = true;
	                break;

	            case 4:
	                nmobile++;
	                if (nmobile > 1)
	                	bnext = true;
	                break;

	            case 8:
	                nother++;
	                if (nother > 1)
	                	bnext = true;
	                break;

	            default:
	                break;
	        }

	        if (bnext)
	            continue;

	        // Index 0 is never skipped, because every counter is at most one there, so the text
	        // never starts with a separator.
	        if (i == 0)
	        	sb.append(pn.getTypeText());
	        else
	        	sb.append(String.format(". %s", pn.getTypeText()));
		}

		mPhones.setText(sb.toString());
		addView(mPhones, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Keeps the rank from construction; for example, index 2 and a name X give "3. X".
	 */
	public void setName(String name)
	{
		mName.setText(String.format("%d. %s", mIndex + 1, name));
	}

}
