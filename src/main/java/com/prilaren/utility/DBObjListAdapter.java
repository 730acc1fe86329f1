/*
 * Backs a list of DBObjectInfo records with check-box rows drawn by ChkTxtListTwoLineView, and
 * answers each row's ItmChkBoxStatus queries about whether its box is enabled and checked. An item
 * is readable when the OnDetermineTextReadable callback accepts its command text or the item is
 * trained. Readability decides whether a box is enabled and whether it may be checked. The
 * selected and trained flags live on the DBObjectInfo objects, and setters that change them call
 * notifyDataSetChanged so rows redraw.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;

import java.util.ArrayList;

public class DBObjListAdapter extends BaseAdapter implements ChkTxtListTwoLineView.ItmChkBoxStatus
{
	private Context m_oContext = null;
	private VocabSetting.OnDetermineTextReadable m_oTxtChk = null;
	private ArrayList<DBObjectInfo> m_oItems = new ArrayList<DBObjectInfo>();
	private ChkTxtListTwoLineView.OnItmChkBoxClickListener m_oItmChkBoxClick = null;

	public DBObjListAdapter(Context context, VocabSetting.OnDetermineTextReadable txtChk, ChkTxtListTwoLineView.OnItmChkBoxClickListener oChkBoxL)
	{
		m_oContext = context;
		m_oTxtChk = txtChk;
		m_oItmChkBoxClick = oChkBoxL;
	}

	public int addItem(DBObjectInfo it)
	{
		// The size before adding is the new item's index, e.g. 3 when three items already exist.
		int returnVal = m_oItems.size();

		if(m_oItems.add(it))
			notifyDataSetChanged();

		return returnVal;
	}

	public int setListItems(ArrayList<DBObjectInfo> list)
	{
		int returnVal = -1;

		if(list == null)
			Log.w("[setListItems] Error: List is null");
		else
		{
			// The caller's list is kept by reference, so its later changes show here once the
			// adapter is notified. A null list logs a warning, returns -1 and keeps the current
			// items.
			m_oItems = list;
			returnVal = m_oItems.size();
			notifyDataSetChanged();
		}
		return returnVal;
	}

	@Override
	public int getCount()
	{
		return m_oItems.size();
	}

	@Override
	public DBObjectInfo getItem(int position)
	{
		DBObjectInfo returnObj = null;

		// An out-of-range position logs a warning and yields null, which setChecked, setTrained
		// and isItemReadable treat as no item.
		if(position >= 0 && position < m_oItems.size())
			returnObj = m_oItems.get(position);
		else
			Log.w("[getItem] Error: %d is out of bound 0 to %d", position, m_oItems.size());

		return returnObj;
	}

	public boolean getCheckable(int position)
	{
		return isItemReadable(position);
	}

	public void setCheckableEx(boolean value, int position)
	{
		DBObjectInfo oItm;
		boolean bSet = false;

		// Reads the list directly, so an out-of-range position throws rather than returning null.
		// Both branches leave selected equal to value. A redraw is requested when readability
		// differs from value or when the flag actually changes.
		if((oItm = m_oItems.get(position)) != null)
		{
			if(isItemReadable(position) != value)
			{
				oItm.selected = value;
				bSet = true;
			}
			else
			{
				if(oItm.selected != value)
				{
					oItm.selected = value;
					bSet = true;
				}
			}
		}

		if(bSet)
			notifyDataSetChanged();
	}

	public void setChecked(boolean value, int position)
	{
		DBObjectInfo oItm;

		if(null != (oItm = getItem(position)))
		{
			// Unchecking is always allowed. Checking an unreadable, untrained item is silently
			// ignored.
			if (!value || isItemReadable(position) || oItm.trained)
			{
				oItm.selected = value;
				notifyDataSetChanged();
			}
		}
	}

	public boolean getChecked(int position)
	{
		return m_oItems.get(position).selected;
	}

	public void setTrained(boolean value, int position)
	{
		DBObjectInfo oItm;

		if(null != (oItm = getItem(position)))
		{
			oItm.trained = value;
			notifyDataSetChanged();
		}
	}

	public boolean getTrained(int position)
	{
		return m_oItems.get(position).trained;
	}

	public void setCheckedAll(boolean value)
	{
		// Each setChecked call notifies on its own, so n items trigger up to n redraw requests.
		for(int i=m_oItems.size()-1;i>=0;i--)
			setChecked(value, i);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	public static boolean setCheckBoxDrawable(Drawable[] oIcons)
	{
		return ChkTxtListTwoLineView.setCheckBoxDrawable(oIcons);
	}

	public static void setVoiceTagDrawable(Drawable oIcon)
	{
		ChkTxtListTwoLineView.setVoiceTagDrawable(oIcon);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChkTxtListTwoLineView oView;
		ImageView cChk;
		TextView cTxt;
		TextView cTxt2;
		ImageView cImg;

		// Only a newly built row is wired with the parent, click listener and this adapter as its
		// status source. A recycled view keeps that wiring.
		if (convertView == null)
		{
			oView = new ChkTxtListTwoLineView(m_oContext);

			// Build a container view
			oView.setParentView(parent);
			oView.setOnItmChkBoxClickListener(m_oItmChkBoxClick);
			oView.setItmChkBoxStatusAnswer(this);
		}
		else
			oView = (ChkTxtListTwoLineView)convertView;

		// Runs on every bind because a recycled row may have shown another position.
		oView.setItemIndex(position);

		cChk = oView.getCheckBox();
		cTxt = oView.getTextView();
		cTxt2= oView.getTextView2();
		cImg = oView.getImageView();

		DBObjectInfo obj = m_oItems.get(position);
		// The drawable reflects both readability (enabled state) and the selected flag.
		cChk.setImageDrawable(oView.getCheckBoxAppearance(isItemReadable(position), obj.selected));
		cTxt.setText(obj.command);
		cTxt.setHorizontalFadingEdgeEnabled(true);		
		cImg.setVisibility(obj.trained ? View.VISIBLE : View.GONE);
		
		switch (obj.objectType)
		{
		// music, album and artist entries show a second line
		case DatabaseMgr.DB_OBJ_MUSIC: case DatabaseMgr.DB_OBJ_MUSIC_ALBUM: case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
			String strExtra = getExtraMusicInfo(obj);
			// Without extra info the line is emptied, not left with a recycled row's text
			cTxt2.setText(strExtra);
			cTxt2.setVisibility(View.VISIBLE);
			// Two-line rows get 5 pixels top and bottom, single-line rows 12 and 13.
			oView.setPadding(0, 5, 0, 5);
			break;
		default:
			cTxt2.setVisibility(View.GONE);
			oView.setPadding(0, 12, 0, 13);
			break;
		}
				
		return oView;
	}

	private boolean isItemReadable(int iIdx)
	{
		boolean returnVal = false;
		DBObjectInfo oItm = getItem(iIdx);

		if(oItm != null)
		{
			// m_oTxtChk must be non-null once an item exists. A trained item counts as readable
			// even when the text check fails.
			returnVal = m_oTxtChk.OnCheckTxtReadable(oItm.command);
			if(!returnVal)
				returnVal = oItm.trained;
		}
		return returnVal;
	}

	@Override
	public boolean IsItmChkBoxEnable(View oView, int iGroup, int iChild)
	{
		// The group is ignored, and iChild serves as a flat list position.
		return isItemReadable(iChild);
	}

	@Override
	public boolean IsItmChkBoxChecked(View oView, int iGroup, int iChild)
	{
		return m_oItems.get(iChild).selected;
	}
		
	private String getExtraMusicInfo(DBObjectInfo obj)
	{
		// Without extra info the result is null, which getView sets as the second line's text.
		if (obj.extraInfo == null)
			return null;
		
		Log.d("[getExtraMusicInfo] extra=%s", obj.extraInfo.toString());
				
		switch (obj.objectType)
		{
		case DatabaseMgr.DB_OBJ_MUSIC:
			// Each cast assumes extraInfo matches objectType, and a mismatch throws
			// ClassCastException.
			DBObjectInfo.MusicInfo oMusicInfo = (DBObjectInfo.MusicInfo) obj.extraInfo;
			return oMusicInfo.artist;
			
		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
			DBObjectInfo.AlbumInfo oAlbumInfo = (DBObjectInfo.AlbumInfo) obj.extraInfo;
			// For example, artistName "A" with numOfSongs 12 gives "A, 12" followed by the
			// IDS_NUM_SONG string from the static ini.
			return oAlbumInfo.artistName + ", " + oAlbumInfo.numOfSongs + VocabSetting.getStringFromStaticIni("IDS_NUM_SONG");
			
		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
			DBObjectInfo.ArtistInfo oArtistInfo = (DBObjectInfo.ArtistInfo) obj.extraInfo;
			return oArtistInfo.numOfAlbums + VocabSetting.getStringFromStaticIni("IDS_NUM_ALBUM");
		}		
		// Object types other than the three music kinds get no extra text.
		return null;
	}
}
