package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class DigitNBestListAdapter.
 */
public class DigitNBestListAdapter extends BaseAdapter
{
	
	/** The context. */
	private Context mContext = null;
	
	
	/** The phone number items. */
	private List<VCPhoneNumber> mItems = new ArrayList<VCPhoneNumber>();
	
	/**
	 * Instantiates a new digit n best list adapter.
	 *
	 * @param context the context
	 */
	public DigitNBestListAdapter(Context context)
	{
		mContext = context;
	}

	/**
	 * Adds the item.
	 *
	 * @param phoneNumber the phone number
	 */
	public void addItem(VCPhoneNumber phoneNumber)
	{
		mItems.add(phoneNumber);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount()
	{
		return mItems.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public VCPhoneNumber getItem(int position)
	{
		// Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
		return mItems.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		// Items are only ever appended, so a position keeps naming the same number and can serve
		// as its ID.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View view, ViewGroup parent)
	{
		VCPhoneNumber phoneNumber = mItems.get(position);
		// A new row is built on every call and the passed-in view is never reused; the row is
		// given this position, which it shows one-based.
		return new DigitNBestView(mContext, phoneNumber.getNumber(), position);
	}
}
