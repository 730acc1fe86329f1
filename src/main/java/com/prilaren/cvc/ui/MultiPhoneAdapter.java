/*
 * Backs a list widget with phone numbers added in order through addItem, building a fresh
 * MPhoneView for each row from the item at that position.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiPhoneAdapter extends BaseAdapter
{
	private Context			mContext;
	private List<VCPhoneNumber>	mItems = new ArrayList<VCPhoneNumber>();

	public MultiPhoneAdapter(Context context)
	{
		this.mContext = context;
	}

	public void addItem(VCPhoneNumber item)
	{
		mItems.add(item);
	}

	public int getCount()
	{
		return mItems.size();
	}

	public VCPhoneNumber getItem(int position)
	{
		return mItems.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * A new view is built on every call and convertView is ignored, so no row view is reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return new MPhoneView(mContext, mItems.get(position));
	}
}
