/*
 * Supplies contact URIs, column names, phone type constants and photo loading from either the
 * legacy android.provider.Contacts API or ContactMgr2, depending on the platform level. getOSVer
 * parses Build.VERSION.SDK once and maps levels 1 to 7 to a cached code. Every accessor compares
 * that code with 200, which the table gives to SDK level 5. Levels 1 to 4 therefore use Contacts,
 * while level 5 and above, or any level outside the table, go to ContactMgr2.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

/**
 * 
 *  ContactMgr
 *  1. implements ContactMgr
 *     getOSVer: get OS version code derived from the SDK level
 */
public class ContactMgr 
{
	/**
	 * Cached code; Integer.MAX_VALUE marks it as not yet computed.
	 */
	private static int nOSVer = Integer.MAX_VALUE;
	public final static int getOSVer()
	{
		if( nOSVer == Integer.MAX_VALUE )
		{
			// If SDK is not a number, the parse error is logged and the fallback 5 maps to 200,
			// which selects ContactMgr2.
			int n = 5;
			try
			{
				n = Integer.valueOf( Build.VERSION.SDK ).intValue();
			}
			catch( Exception e )
			{
				Log.e("", e);
			}
			Log.d( "getOSVer = " + Build.VERSION.SDK + ", n=" + n );
			// Codes rise with the level, so a plain comparison with 200 separates levels 1 to 4
			// from the rest.
			switch( n )
			{
				case 1:
					nOSVer = 100;
					break;
				case 2:
					nOSVer = 110;
					break;
				case 3:
					nOSVer = 150;
					break;
				case 4:
					nOSVer = 160;
					break;
				case 5:
					nOSVer = 200;
					break;
				case 6:
					nOSVer = 201;
					break;
				case 7:
					nOSVer = 210;
					break;
				default:
				{
					// An unlisted level leaves nOSVer at Integer.MAX_VALUE, so every call parses
					// and logs again and returns MAX_VALUE, which is not below 200 and sends
					// callers to ContactMgr2.
					Log.e( "Invalid SDK version: %d", n );
				}
			}
		}
		return nOSVer;
	}
	// ref:android.provider.Contacts.People.CONTENT_URI
	public final static Uri getPeopleContentUri()
	{
		// This and each accessor below follow one rule: a code below 200 returns the legacy
		// Contacts member, and otherwise the call goes to the ContactMgr2 method of the same name.
		return( getOSVer() < 200 ) ? android.provider.Contacts.People.CONTENT_URI : ContactMgr2.getPeopleContentUri();
	}
	// ref:android.provider.Contacts.People._ID
	public final static String getPeopleFieldID()
	{
		return( getOSVer() < 200 ) ? android.provider.Contacts.People._ID : ContactMgr2.getPeopleFieldID();
	}
	// ref:android.provider.Contacts.People.NAME
	public final static String getPeopleFieldName()
	{
		return( getOSVer() < 200 ) ? android.provider.Contacts.People.NAME : ContactMgr2.getPeopleFieldName();
	}
	// ref:android.provider.Contacts.Phones.CONTENT_URI
	public final static Uri getPhonesContentUri()
	{
		return( getOSVer() < 200 ) ? android.provider.Contacts.Phones.CONTENT_URI : ContactMgr2.getPhonesContentUri();
	}
	// ref:android.provider.Contacts.Phones._ID
	public final static String getPhonesFieldID()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.Phones._ID : ContactMgr2.getPhonesFieldID();
	}
	// ref: android.provider.Contacts.PhonesColumns.TYPE
	public final static String getPhonesFieldType()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.TYPE : ContactMgr2.getPhonesFieldType();
	}
	// ref: android.provider.Contacts.PhonesColumns.LABEL
	public final static String getPhonesFieldLabel()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.LABEL : ContactMgr2.getPhonesFieldLabel();
	}
	// ref: android.provider.Contacts.PhonesColumns.NUMBER
	public final static String getPhonesFieldNumber()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.NUMBER : ContactMgr2.getPhonesFieldNumber();
	}
	// ref: android.provider.Contacts.Phones.PERSON_ID
	public final static String getPhonesFieldContactID()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.Phones.PERSON_ID : ContactMgr2.getPhonesFieldContactID();
	}
	// ref: android.provider.Contacts.PhonesColumns.ISPRIMARY
	public final static String getPhonesFieldIsPrimary()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.ISPRIMARY : ContactMgr2.getPhonesFieldIsPrimary();
	}
	// ref: android.provider.Contacts.PhonesColumns.TYPE_HOME
	public final static int getPhoneTypeHome()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.TYPE_HOME : ContactMgr2.getPhoneTypeHome();
	}
	// ref: android.provider.Contacts.PhonesColumns.TYPE_WORK
	public final static int getPhoneTypeWork()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.TYPE_WORK : ContactMgr2.getPhoneTypeWork();
	}
	// ref: android.provider.Contacts.PhonesColumns.TYPE_MOBILE
	public final static int getPhoneTypeMobile()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.TYPE_MOBILE : ContactMgr2.getPhoneTypeMobile();
	}
	// ref: android.provider.Contacts.PhonesColumns.TYPE_OTHER
	public final static int getPhoneTypeOther()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.TYPE_OTHER : ContactMgr2.getPhoneTypeOther();
	}
	// ref: android.provider.Contacts.PhonesColumns.TYPE_CUSTOM
	public final static int getPhoneTypeCustom()
	{
		return ( getOSVer() < 200 ) ? android.provider.Contacts.PhonesColumns.TYPE_CUSTOM : ContactMgr2.getPhoneTypeCustom();
	}
	// ref: android.provider.Contacts.People.loadContactPhoto(Context, Uri, int, BitmapFactory.Options)
	public static Bitmap loadContactPhoto( Context context, Uri contactUri, int placeholderImageResource, BitmapFactory.Options options )
	{
		// Photo loading follows the same split and passes all four arguments through unchanged.
		return ( getOSVer() < 200 ) ? android.provider.Contacts.People.loadContactPhoto( context, contactUri, placeholderImageResource, options ) : ContactMgr2.loadContactPhoto( context, contactUri, placeholderImageResource, options );
	}
}
