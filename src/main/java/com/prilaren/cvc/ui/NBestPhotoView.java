/*
 * Inflates the photo_column layout into itself and fills the order label, name, phone line and
 * photo from the constructor arguments. It keeps the phone id and number so callers can read them
 * back.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.utility.Log;

public class NBestPhotoView extends LinearLayout
{
    private int mPhoneId;
    private String mPhoneNumber;

    public NBestPhotoView(Context context, int order, int phoneId, String name, String phoneNumber, Drawable icon)
    {
        super(context);
        mPhoneId = phoneId;
        mPhoneNumber = phoneNumber;
        String order_text;

        LinearLayout layout;
        LayoutInflater inflater = LayoutInflater.from(context);
        layout = (LinearLayout) inflater.inflate(R.layout.photo_column, this);

        try
        {
            // A negative order shows a blank label; otherwise the order is shown one-based, so 0
            // becomes "1. ".
            if (order < 0)
                order_text = " ";
            else
                order_text = String.valueOf(order + 1) + ". ";
            ((TextView) layout.findViewById(R.id.title_order)).setText(order_text);
            ((TextView) layout.findViewById(R.id.contact_name)).setText(name);
            // A phoneNumber of one character or fewer hides the phone line. A null phoneNumber
            // throws here and the exception is logged, which leaves the photo unset.
            if (phoneNumber.length() > 1)
                ((TextView) layout.findViewById(R.id.contact_phone)).setText(phoneNumber);
            else
                ((TextView) layout.findViewById(R.id.contact_phone)).setVisibility(GONE);
            if (icon != null)
                ((ImageView) layout.findViewById(R.id.photo)).setImageDrawable(icon);
        } 
        catch (Exception ex)
        {
            Log.e("PhotoColView", ex);
        }
    }

    public String getNumber()
    {
        return mPhoneNumber;
    }

    public int getPhoneId()
    {
        return mPhoneId;
    }
}
