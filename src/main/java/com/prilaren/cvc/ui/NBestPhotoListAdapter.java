/*
 * Feeds a list widget with contacts and turns each one into an NBestPhotoView whose name, subtitle
 * and icon depend on the mode fixed in the constructor. Mode 0 shows a contact photo and the type
 * text of its numbers. Mode 1 shows a music item with an icon and a label chosen by its request
 * type. Mode 2 unpacks an activity from the encoded name and asks the package manager for its
 * icon.
 */
package com.prilaren.cvc.ui;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.utility.ContactMgr;

import java.util.ArrayList;
import java.util.List;

public class NBestPhotoListAdapter extends BaseAdapter
{
    private Context              mContext;
    private List<VCContact>      mItems = new ArrayList<VCContact>();
    /**
     * Mode values 0, 1 and 2 are handled in getView; any other value yields a row with a null
     * name, an empty subtitle and no icon.
     */
    private int                  mType  = 0;

    public NBestPhotoListAdapter(Context context, int type) 
    {
        mContext = context;
        this.mType = type;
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

    public View getView(int position, View convertView, ViewGroup parent)
    {
        VCContact item = mItems.get(position);
        String name = null;
        // The subtitle stays empty unless a mode branch fills it, and NBestPhotoView hides its
        // phone line when this text is one character or shorter.
        StringBuffer sb = new StringBuffer(); 
        Drawable icon = null;

        if (mType == 0)
        {
            int nwork = 0, nhome = 0, nmobile = 0, nother = 0;
            // Sorting reorders the contact's own list in place, so the type text that is shown
            // follows the sorted order.
            item.sortPhoneNumber();
            for (int i = 0; i < item.getPhoneCount(); i++)
            {
                VCPhoneNumber pn = item.getPhone(i);
                boolean bnext = false;
                // Only the first number of each type is listed
                switch(pn.getType())
                {
                    case 1:
                        nhome++;
                        if (nhome > 1)
                            bnext = true;
                        break;
    
                    case 2:
                        nwork++;
                        if (nwork > 1)
                            bnext = true;
                        break;
    
                    case 4:
                        nmobile++;
                        if (nmobile > 1)
                            bnext = true;
                        break;
    
                    case 8:
                        nother++;
                        if (nother > 1)
                            bnext = true;
                        break;
    
                    default:
                        break;
                }
    
                if (bnext)
                    continue;
    
                // Index 0 is never skipped, because every counter is at most one at that point.
                // For example, types 1, 1, 4 give the first text, skip the second, then add ". "
                // and the third. Numbers of other types, including -1, are never skipped.
                if (i == 0)
                    sb.append(pn.getTypeText());
                else
                    sb.append(String.format(". %s", pn.getTypeText()));
            }
    
            // The photo is looked up by the contact's database ID appended to the people content
            // URI, with contact_no_photo passed as the default resource.
            Uri person = ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), item.getDatabaseID());
            Bitmap contact_photo;
            contact_photo = ContactMgr.loadContactPhoto(mContext, person, R.drawable.contact_no_photo, null);
            icon = new BitmapDrawable(contact_photo);
            name = item.getName();
        }
        else if (mType == 1)
        {
            // Each label is read from the VCSetting section, with an empty string passed as the
            // default.
            VCStaticIni staticIni = new VCStaticIni(mContext);
            int imgResId;
            // The request type selects the kind of music item
            switch (item.getRequestPhoneType()){
                case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
                    imgResId = R.drawable.music_album;
                    sb.append(staticIni.getString("VCSetting", "IDS_ALBUMS", ""));
                    break;
                case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
                    imgResId = R.drawable.music_artist;
                    sb.append(staticIni.getString("VCSetting", "IDS_ARTISTS", ""));
                    break;
                case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
                    imgResId = R.drawable.music_playlist;
                    sb.append(staticIni.getString("VCSetting", "IDS_PLAYLIST", ""));
                    break;
                // Any request type other than album, artist or playlist is shown as a song.
                default:
                    imgResId = R.drawable.music_music;
                    sb.append(staticIni.getString("VCSetting", "IDS_SONGS", ""));
                    break;
            }

            icon = mContext.getResources().getDrawable(imgResId);
            name = item.getName();
        }
        else if (mType == 2)
        {
            PackageManager pm = mContext.getPackageManager();
            // The name starts with three length chars, followed by label, package and class name
            String str = item.getName();
            int spos = 3;
            // Each of the first three chars holds a length as its char code. For example, codes 3,
            // 7 and 4 give the label as str[3..6), the package as str[6..13) and the class as
            // str[13..17). Lengths that run past the end of the string throw here, outside the try
            // block.
            int slen = str.charAt(0);
            String actLabel = str.substring(spos, spos + slen);
            spos += slen;
            slen = str.charAt(1);
            String pkgName = str.substring(spos, spos + slen);
            spos += slen;
            slen = str.charAt(2);
            String clsName = str.substring(spos, spos + slen);

            name = actLabel;
            ComponentName comp = new ComponentName(pkgName, clsName);
            // Any lookup failure leaves icon null, and the view then does not set an image.
            try
            {
                icon = pm.getActivityIcon(comp);
            }
            catch (Exception ex)
            {
            }
        }

        // Phone id -1 is passed because these rows carry no phone. The position becomes the view's
        // one-based order label.
        return new NBestPhotoView(mContext, position, -1, name, sb.toString(), icon);
    }
}
