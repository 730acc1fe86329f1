/*
 * Base type for contacts and phone numbers, holding an integer ID and an optional icon that
 * default to 0 and null.
 */
package com.prilaren.cvc.ui;

import android.graphics.drawable.Drawable;

public class VCBase
{
	protected int mID;
	protected Drawable 	 mIcon = null;
	
	public VCBase()
	{
	}
	
	public void setID(int value)
	{
		mID = value;
	}	
	
	public int getID()
	{
		return mID;
	}

	public void setIcon(Drawable icon)
	{
		mIcon = icon;
	}
	
	public Drawable getIcon()
	{
		return mIcon;
	}
}
