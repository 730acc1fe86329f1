/*
 * Shows strings as single-line text rows and keeps an int id array beside them, slot for slot.
 * Rows come from addItem one at a time or from setListItems in bulk. A negative id, such as the -1
 * used for rows added without one, means the row's position serves as its id. Each time a row is
 * drawn, the listener decides from its position and id whether the text shows enabled.
 */
package com.prilaren.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class TextEnabledAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private OnSetEnabledListener mOnSetEnabledListener;
	private int[] mIds = null;

	private ArrayList<String> mItems = new ArrayList<String>();

	public TextEnabledAdapter(Context context, OnSetEnabledListener onSetEnabledListener) {
		mIds = new int[0];
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnSetEnabledListener = onSetEnabledListener;
	}

	public void addItem(String item, int iId) {
		mItems.add(item);
		if (mIds.length <= mItems.size()) {
			// Grows to the item count plus 16 slots, padded with -1, so the first addItem on the
			// empty array makes 17 slots.
			int[] iBuf = new int[mItems.size() + 16];
			Arrays.fill(iBuf, -1);
			System.arraycopy(mIds, 0, iBuf, 0, Math.min(mIds.length, iBuf.length));
			mIds = iBuf;
		}
		mIds[mItems.size() - 1] = iId;
	}

	public void addItem(String item) {
		addItem(item, -1);
	}

	public void setListItems(String[] items, int[] iIds) {
		if (items != null) {
			if (iIds == null) {
				iIds = new int[items.length];
				Arrays.fill(iIds, -1);
			} else if (iIds.length != items.length) {
				// Cuts or pads the ids to the item count, so 3 items with ids {7} give {7, -1,
				// -1}.
				int[] iBuf = new int[items.length];
				Arrays.fill(iBuf, -1);
				System.arraycopy(iIds, 0, iBuf, 0, Math.min(iIds.length, iBuf.length));
				iIds = iBuf;
			}

			mItems.clear();
			mItems.addAll(Arrays.asList(items));
			mIds = iIds;
		}
	}

	public void setListItems(String[] items) {
		setListItems(items, null);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Falls back to the position when the stored id is negative or the position lies past the
		// id array.
		return (position >= 0 && position < mIds.length && mIds[position] >= 0) ? mIds[position] : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
			tv = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		} else {
			tv = (TextView) convertView;
		}

		tv.setText(mItems.get(position));
		// Passes the listener the same id that getItemId would return for this row.
		tv.setEnabled(mOnSetEnabledListener.onSetTextEnabledAdapterState(position,
				(mIds[position] >= 0) ? mIds[position] : position));
		return tv;
	}

	public interface OnSetEnabledListener {
		public boolean onSetTextEnabledAdapterState(int position, int id);
	}
}
