/*
 * Fetches the most recent incoming (missed included) or outgoing call from the call log as a
 * HistoryInfo holding the cached name, the number and a mapped phone type. queryData() runs the
 * query and logs every row, then getData() rereads the first row and closes the cursor.
 */
package com.prilaren.cvc;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log;

public class CallHistory {
	/* constants */
	private static final int TYPE_OUTGOING = 1;
	private static final int TYPE_INCOMING = 2;
	/**
	 * Incoming also matches missed calls, so getRecentIncome() can return a call that was never
	 * answered.
	 */
	private static final String OUTGOING_SELECTION = Calls.TYPE + "=" + Calls.OUTGOING_TYPE;
	private static final String INCOMING_SELECTION = Calls.TYPE + "=" + Calls.INCOMING_TYPE +
																" OR " + Calls.TYPE + "=" + Calls.MISSED_TYPE;
	/* members */
	private Context mContext = null;
	
	public CallHistory(Context context)
	{
		mContext = context;
	}
	
	public class HistoryInfo {
		public VCPhoneNumber	mPhone;
		public String mPersonName;
		
		public HistoryInfo() {
			mPhone = new VCPhoneNumber();
			mPersonName = null;
		}
	}
	public HistoryInfo getRecentIncome(){
		Cursor c = queryData(TYPE_INCOMING);
		return getData(c);
	}
	
	public HistoryInfo getRecentOut(){
		Cursor c = queryData(TYPE_OUTGOING);
		return getData(c);
	}
	
	/**
	 * Returns null for a null or empty cursor, and closes an empty cursor too.
	 */
	private HistoryInfo getData(Cursor c) 
	{
		HistoryInfo historyInfo = null;
		if(c == null){
		}
		else if(c.getCount() == 0){
			c.close();
		}
		else{
			int phoneType = 0;
			ContactMgr.getPhoneTypeCustom();
			// queryData() leaves the cursor after the last row, so it must be repositioned. The
			// call log lists the newest call first.
			c.moveToFirst();
			historyInfo = new HistoryInfo();
			historyInfo.mPersonName = c.getString(c.getColumnIndexOrThrow(Calls.CACHED_NAME));
			historyInfo.mPhone.setNumber(c.getString(c.getColumnIndexOrThrow(Calls.NUMBER)));
			// A type other than home, work or mobile leaves the type in mPhone as VCPhoneNumber's
			// constructor set it.
			phoneType = c.getInt(c.getColumnIndexOrThrow(Calls.CACHED_NUMBER_TYPE));
			// 1: home, 2: work, 4: mobile
			if (phoneType == ContactMgr.getPhoneTypeHome()) historyInfo.mPhone.setType(1);
			else if (phoneType == ContactMgr.getPhoneTypeWork()) historyInfo.mPhone.setType(2);
			else if (phoneType == ContactMgr.getPhoneTypeMobile()) historyInfo.mPhone.setType(4);
			c.close();
		}
		return historyInfo;
	}
	
	/**
	 * A type other than the two constants leaves the cursor null. The loop walks every row only to
	 * log it, which moves the cursor past the end.
	 */
	private Cursor queryData(int type)
	{
		Cursor c = null;
		if (type == TYPE_OUTGOING) c = mContext.getContentResolver().query(Calls.CONTENT_URI, null, OUTGOING_SELECTION, null, null);
		else if (type == TYPE_INCOMING) c = mContext.getContentResolver().query(Calls.CONTENT_URI, null, INCOMING_SELECTION, null, null);
		while (c != null && c.moveToNext()) {
			Log.d("Person ID: %d, Phone : %s", 0 ,c.getString(c.getColumnIndexOrThrow(Calls.NUMBER)));
		}		
		return c;
	}
}
