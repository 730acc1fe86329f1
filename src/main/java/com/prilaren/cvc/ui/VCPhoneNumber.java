package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class VCPhoneNumber extends VCBase implements Parcelable
{
	/**
	 * -1 means no type. VCContact sorts such numbers after all typed ones.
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
		// The arrays must match writeToParcel: [type, id] and then [number, typeText]. The primary
		// flag and icon are not parcelled, so a copy reads as not primary.
		int[] temp2 = in.createIntArray();
		mType = temp2[0];
		int id = temp2[1];    
		super.setID(id);
		String[] temp = in.createStringArray();
		mNumber = temp[0];
		mTypeText = temp[1];
	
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
	
	public void setTypeText(String type)
	{
		mTypeText = type;
	}
	
	/**
	 * The type and base id go in one int array, and the number and type text in one string array,
	 * in the order read back by the constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		int[] temp2 = new int[2];
		temp2[0] = mType;
		temp2[1] = super.getID();
		out.writeIntArray(temp2);  
	    
	    String[] temp = new String[2];
	    temp[0] = mNumber;
	    temp[1] = mTypeText;   	    
	    out.writeStringArray(temp);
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
