/*
 * Phone number value with a numeric type, display type text, a number string and a primary flag,
 * plus the inherited ID. It is parceled as an int pair (type, ID) followed by a string pair
 * (number, type text). The primary flag and icon are not written, so an unparceled copy is never
 * primary.
 */
package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class VCPhoneNumber extends VCBase implements Parcelable
{
	/**
	 * -1 marks a number without a type; VCContact's sort puts such numbers last.
	 */
	private int		mType = -1;
	private String  mNumber = "";
	private String  mTypeText = "";
	private boolean	mIsPrimary;
	
	public VCPhoneNumber()
	{
	}
	
	private VCPhoneNumber(Parcel in)
	{
		// The arrays are read in the order writeToParcel writes them, so any change to the layout
		// must be made on both sides.
		int[] typeAndId = in.createIntArray();
		mType = typeAndId[0];
		super.setID(typeAndId[1]);
		String[] numberAndTypeText = in.createStringArray();
		mNumber = numberAndTypeText[0];
		mTypeText = numberAndTypeText[1];
	
	}
	
	public int describeContents() {
		return 0;
	}
	
	public String getNumber()
	{
		return mNumber;
	}
	
	public int getType()
	{
		return mType;
	}
		
	public String getTypeText()
	{
		return mTypeText;
	}
		
	public boolean isPrimary()
	{
		return mIsPrimary;
	}
	
	public void setNumber(String number)
	{
		mNumber = number;
	}

	public void setPrimary(boolean isPrimary)
	{
		mIsPrimary = isPrimary;
	}
	
	public void setType(int type)
	{
		mType = type;
	}
	
	public void setTypeText(String typeText)
	{
		mTypeText = typeText;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		int[] typeAndId = new int[2];
		typeAndId[0] = mType;
		typeAndId[1] = super.getID();
		out.writeIntArray(typeAndId);  
	    
	    String[] numberAndTypeText = new String[2];
	    numberAndTypeText[0] = mNumber;
	    numberAndTypeText[1] = mTypeText;   	    
	    out.writeStringArray(numberAndTypeText);
	}
		
	public static final Parcelable.Creator<VCPhoneNumber> CREATOR
	= new Parcelable.Creator<VCPhoneNumber>() {
		public VCPhoneNumber createFromParcel(Parcel in) {
			return new VCPhoneNumber(in);
		}
	
		public VCPhoneNumber[] newArray(int size) {
			return new VCPhoneNumber[size];
		}
	};
}
