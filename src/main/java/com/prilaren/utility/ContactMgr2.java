/*
 * Wraps Android contacts-provider column names, content URIs and phone-type constants in static
 * getters, and adds two independent helpers that share no state. loadContactPhoto decodes a
 * contact's photo or falls back to a placeholder resource. isNameFirst guesses name order from a
 * name's first character.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

public class ContactMgr2
{
	// PhonesColumns
	public static final Uri getPhonesContentUri() { return ContactsContract.CommonDataKinds.Phone.CONTENT_URI; }
	public static final String getPhonesFieldID() { return ContactsContract.CommonDataKinds.Phone._ID; }
	public static final String getPhonesFieldType() { return ContactsContract.CommonDataKinds.Phone.TYPE; }
	public static final String getPhonesFieldLabel() { return ContactsContract.CommonDataKinds.Phone.LABEL; }
	public static final String getPhonesFieldNumber() { return ContactsContract.CommonDataKinds.Phone.NUMBER; }
	/**
	 * Phone rows are Data rows, so this is Data.CONTACT_ID, the same column
	 * getPeopleFieldContactID returns.
	 */
	public static final String getPhonesFieldContactID() { return ContactsContract.Data.CONTACT_ID; }	
	public static final String getPhonesFieldIsPrimary() { return ContactsContract.Data.IS_PRIMARY; }
	
	// PeopleColumns
	public static final Uri getPeopleContentUri() { return ContactsContract.Contacts.CONTENT_URI; }
	public static final String getPeopleFieldID() { return ContactsContract.Contacts._ID; }
	public static final String getPeopleFieldName() { return ContactsContract.Contacts.DISPLAY_NAME; }
	
	// ExtraPeopleColumns
	public static final Uri getPeopleContentDataUri() { return ContactsContract.Data.CONTENT_URI; }
	public static final String getPeopleFieldContactID() { return ContactsContract.Data.CONTACT_ID; }
	public static final String getPeopleFieldFirstName() { return ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME; }
	public static final String getPeopleFieldLastName() { return ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME; }
	public static final String getPeopleFieldMimeType() { return ContactsContract.Data.MIMETYPE; }
	public static final String getPeopleFilterString()
	{
		StringBuilder sFilter = new StringBuilder();
		// Builds a column='value' selection that compares the MIME type column with the
		// structured-name item type, limiting rows from getPeopleContentDataUri to name entries.
		sFilter.append( getPeopleFieldMimeType()).append("='").append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("'");
		return sFilter.toString();
	}
	
	// PhoneType Constants
	public static final int getPhoneTypeCustom() { return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM; }
	public static final int getPhoneTypeHome() { return ContactsContract.CommonDataKinds.Phone.TYPE_HOME; }
	public static final int getPhoneTypeMobile() { return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; }	
	public static final int getPhoneTypeOther() { return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER; }
	public static final int getPhoneTypeWork() { return ContactsContract.CommonDataKinds.Phone.TYPE_WORK; }
		
	public static Bitmap loadContactPhoto(Context context, Uri contactUri, int placeholderImageResource, BitmapFactory.Options options)
	{
		Bitmap outBitMap = null;
		
		// A null stream means the contact has no photo, which selects the placeholder branch.
		InputStream in_strm = ContactsContract.Contacts.openContactPhotoInputStream( context.getContentResolver(), contactUri);
		if (in_strm != null)
		{
			// The caller's options apply only here, and the placeholder is decoded with defaults.
			// decodeStream can still return null for undecodable bytes, and that null is returned.
			outBitMap = BitmapFactory.decodeStream( in_strm, null, options);
			// A close failure is ignored because the bitmap is already decoded.
			try { in_strm.close(); } catch (IOException e) {}
		}
		else
		{
			outBitMap = BitmapFactory.decodeResource( context.getResources(), placeholderImageResource);
		}
		
		return outBitMap;
	}
		
    	/**
    	* Very simple guess from the first character. Returns true for a Latin-1 char unless bHungarian is set,
    	* and true for a Thai or Cyrillic char; false otherwise.
    	*/
    	public static boolean isNameFirst(String name, boolean bHungarian)
    	{
			boolean result = false;
			
        		// Null or empty names fall through to false.
        		if (name != null && name.length() != 0)
		        {
			        char c = name.charAt(0);
			
			        // Below 0x100 (ASCII and Latin-1) the result is the negation of bHungarian.
			        // The Cyrillic test accepts 0x0410–0x044f plus 0x0401 and 0x0451, and && binds
			        // tighter than ||. For example, "Иван" starts with 0x0418 and gives true,
			        // while a CJK first character matches nothing and gives false.
			        if (c < 0x100)
				        result = bHungarian ? false : true;
			        else if ((c>=0x0e00) && (c<=0x0e7f))
				        result = true;
				        
	        		// Cyrillic alphabet
				else if( ( c >= 0x0410) && (c <= 0x044f) || c == 0x0401 || c == 0x0451)
					result = true;
				
		        }
        		return result;
	 }
}
