/*
 * Contact record with a name, a database ID, a request type and a list of phone numbers, made
 * parcelable so it can pass between Android components. sortPhoneNumber reorders the numbers in
 * place, and getPrimaryPhone calls it before reading the first entry. Only the request type, name
 * and numbers are written to a parcel, so the database ID, inherited ID and icon come back as
 * defaults.
 */
package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class VCContact extends VCBase implements Parcelable
{
	private ArrayList<VCPhoneNumber> 	mItems = new ArrayList<VCPhoneNumber>();
	private int							mDatabaseID = 0;
	private int							mRequestPhoneType = 0;
	private String						mName = "";
	
	public static final Parcelable.Creator<VCContact> CREATOR
	= new Parcelable.Creator<VCContact>() {
		public VCContact createFromParcel(Parcel in) {
			return new VCContact(in);
		}
	
		public VCContact[] newArray(int size) {
			return new VCContact[size];
		}
	};
	
	public VCContact()
	{
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them: request type, name, then numbers.
	 */
	private VCContact(Parcel in) {
		this.mRequestPhoneType = in.readInt();
		this.mName = in.readString();
		this.mItems = in.createTypedArrayList(VCPhoneNumber.CREATOR);
	}
	
	public void addPhone(VCPhoneNumber pn)
	{
		mItems.add(pn);
	}
	
	public void clearPhones()
	{
		mItems.clear();
	}
	
	public int describeContents() {
		return 0;
	}
	
	public int getDatabaseID()
	{
		return mDatabaseID;
	}
	
	public String getName()
	{
		return mName;
	}

	public VCPhoneNumber getPhone(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index >= 0 && index < mItems.size())
			return mItems.get(index);
		return null;
	}
	
	public int getPhoneCount()
	{
		return mItems.size();
	}
	
	public VCPhoneNumber getPrimaryPhone()
	{
		VCPhoneNumber primary = null;
		if (mItems.size() == 0)
			return primary;
		// The result is whatever sorts first, so calling this also reorders the stored list.
		this.sortPhoneNumber();
		if (mItems.size() != 0)
			primary = mItems.get(0);

		return primary;
	}
	
	public int getRequestPhoneType()
	{
		return mRequestPhoneType;
	}
	
	public void setDatabaseID(int databaseID)
	{
		mDatabaseID = databaseID;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public void setRequestPhoneType(int phone_type)
	{
		mRequestPhoneType = phone_type;
	}

	public void sortPhoneNumber()
	{
		// The list is rebuilt from an object-array sort, which is stable, so numbers that compare
		// equal keep their insertion order.
		VCPhoneNumber[] pn = mItems.toArray(new VCPhoneNumber[mItems.size()]);
		Arrays.sort(pn, new VCPhoneNumberComparator());
		mItems.clear();
		for (int i = 0; i < pn.length; i++)
		{
			mItems.add(pn[i]);
		}
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mRequestPhoneType);
		out.writeString(mName);
		out.writeTypedList(mItems);
	}
			
	// Numbers without a type (-1) go last, then primary first, then by type
	private class VCPhoneNumberComparator implements Comparator<VCPhoneNumber>
	{
		/**
		 * The type -1 test runs first, so a primary number of type -1 still goes after typed ones.
		 * When object1 is primary it wins whatever object2 is; for example, a primary type 4
		 * against a type 1 returns -1.
		 */
		public int compare(VCPhoneNumber object1, VCPhoneNumber object2)
		{
			if (object1.getType() == -1 && 
				object2.getType() != -1)
				return 1;
			else if (object1.getType() != -1 && 
					 object2.getType() == -1)
				return -1;
			if (object1.isPrimary())
				return -1;
			if (object2.isPrimary())
				return 1;
			if (object1.getType() < object2.getType()) 
				return -1;
			if (object1.getType() > object2.getType()) 
				return 1;
			return 0;
		}
	}
}
