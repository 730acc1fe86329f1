/*
 * Backs a list widget with contacts added in order through addItem; each row is a new NBestView
 * given the contact and its position, which it shows as a one-based rank.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class NBestListAdapter extends BaseAdapter
{
	private Context				mContext;
	private List<VCContact>		mItems = new ArrayList<VCContact>();

	public NBestListAdapter(Context context) 
	{
		mContext = context;
	}

	public void addItem(VCContact item)
	{
		mItems.add(item);
	}

	public int getCount() 
	{
		return mItems.size();
	}

	public VCContact getItem(int position) 
	{
		return mItems.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * convertView is ignored, so a new view is built for every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return new NBestView(mContext, mItems.get(position), position);
	}
}
