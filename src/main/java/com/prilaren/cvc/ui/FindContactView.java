/*
 * Builds one contact row by inflating a row layout into this vertical layout, showing the image
 * only when a drawable is passed, setting the name, and adding a line with the primary phone's
 * type and number if one exists. A NullPointerException during setup, such as from a null contact
 * or a view id missing from the layout, is logged and leaves the row partly filled.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.utility.Log;

/**
 * The Class FindContactView.
 */
class FindContactView extends LinearLayout
{
	
	/**
	 * Instantiates a new find contact view.
	 *
	 * @param context the context
	 * @param vcContact the vc contact
	 * @param drawableImage the contact image, or null to hide it
	 */
	public FindContactView(Context context, VCContact vcContact, Drawable drawableImage)
	{
		super(context);	
		this.setOrientation(LinearLayout.VERTICAL);	
		
		// inflate view
		LinearLayout findContactView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.find_contact_row, this);

		try {
			

			// The phone line is added to this inner view, not to the row itself, so its position
			// follows that layout.
			LinearLayout contactRoot = (LinearLayout) findContactView.findViewById(R.id.CONTACT_ROOT);

			//setup image view

			if(drawableImage == null)
			{
				((ImageView) findContactView.findViewById(R.id.CONTACT_IMAGE)).setVisibility(View.GONE);
			}
			else
			{
				((ImageView) findContactView.findViewById(R.id.CONTACT_IMAGE)).setVisibility(View.VISIBLE);
				((ImageView) findContactView.findViewById(R.id.CONTACT_IMAGE)).setImageDrawable(drawableImage);
			}
			
			//setup name
			TextView newTextView = null;

			((TextView) findContactView.findViewById(R.id.CONTACT_NAME)).setText(vcContact.getName());
		
			//setup phone
			newTextView = new TextView(context);
			VCPhoneNumber inPhone = vcContact.getPrimaryPhone();
			// A contact with no primary phone gets no phone line at all.
			if(inPhone != null)
			{
				newTextView.setPadding(0, 0, 0, 0);
				newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
				newTextView.setTextColor(Color.rgb(219, 219, 219));
				newTextView.setText(String.format("%s  %s", inPhone.getTypeText(), inPhone.getNumber()));
				contactRoot.addView(newTextView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
					
		} catch (NullPointerException e) {
			// The constructor still returns normally, so callers get the partly built row.
			Log.e("",e);
		}
	}
}
