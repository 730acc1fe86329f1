/*
 * Adapter over IconifiedText entries. getView builds or reuses a TextView for each row and draws
 * the entry's icon as its left compound drawable. The colour and line limit set on the adapter
 * apply to every row, and the item id is simply the position.
 */
package com.prilaren.utility;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows IconifiedText entries as one line of text with the icon on its left.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private Context mContext;
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
	private int mTextColor = Color.WHITE;
	private int mMaxLines = 1;

	public IconifiedTextListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the caller's list object itself, not a copy, so changes the caller makes show after
	 * the next notify.
	 */
	public void setListItems(List<IconifiedText> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * Does not notify, so rows already drawn keep the old colour until they are redrawn.
	 */
	public void setTextColor(int color) {
		mTextColor = color;
	}

	/**
	 * Like setTextColor, it takes effect only on rows drawn afterwards.
	 */
	public void setMaxLines(int lines) {
		mMaxLines = lines;
	}

	/**
	 * Gives the entry at position another icon and shows it.
	 */
	public void setIcon(Drawable icon, int position) {
		// The entry is replaced, since IconifiedText offers no icon setter. The list must support
		// set, and position must be within it.
		mItems.set(position, new IconifiedText(mItems.get(position).getText(), icon));
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; every property is set again below,
		// so a reused row carries nothing over from its last entry.
		TextView oTxt = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		IconifiedText oItm = mItems.get(position);
		oTxt.setText(oItm.getText());
		oTxt.setTextColor(mTextColor);
		oTxt.setMaxLines(mMaxLines);
		oTxt.setGravity(Gravity.CENTER_VERTICAL);
		oTxt.setPadding(5, 10, 5, 10);
		oTxt.setCompoundDrawablePadding(8);
		// Intrinsic bounds size the icon by itself, for example 32 by 32 for the DrawableRes
		// icons; a null icon leaves the row without one.
		oTxt.setCompoundDrawablesWithIntrinsicBounds(oItm.getIcon(), null, null, null);
		return oTxt;
	}
}
