/*
 * Reads the phone rows of one contact through a cursor that read() opens, sorted by type, and
 * exposes cursor moves plus getters for the current row. Callers must call read() and then
 * position the cursor with first(), next() or moveTo() before using the getters; release() closes
 * the cursor. Types are reported as bit values: 1 home, 2 work, 4 mobile, 8 other, 16 custom.
 */
package com.prilaren.cvc;

import android.content.Context;
import android.database.Cursor;

import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log;

/**
 * Reads the phone numbers of a contact.
 */
public class PhonesReader
{
    //////////////////////////////////////
    ////////// Private Members //////////
    /////////////////////////////////////

    // Projection array.
    private static final String[] PROJECTION =
        new String[]
        {
            ContactMgr.getPhonesFieldID(),
            ContactMgr.getPhonesFieldType(),
            ContactMgr.getPhonesFieldLabel(),
            ContactMgr.getPhonesFieldNumber(),
            ContactMgr.getPhonesFieldContactID(),
            ContactMgr.getPhonesFieldIsPrimary()
        };

    /**
     * Sorting by type keeps the numbers of the same type next to each other.
     */
    private static final String SORT_ORDER =
        ContactMgr.getPhonesFieldType();

    private Cursor  mCursor       = null;
    private Context mContext      = null;

    ////////////////////////////////////
    ////////// Public Methods //////////
    ////////////////////////////////////
    
    /**
     * Constructor
     */
    public PhonesReader(Context context)
    {
        mContext = context;
    }

    /**
     * Get custom label.
     * 
     * @return Custom label.
     */
    public String getCustomLabel()
    {
        // This getter, getID() and getNumber() need read() to have run; before the first row or
        // after the last they return "" or 0.
        return (!mCursor.isBeforeFirst() && !mCursor.isAfterLast())
            ? mCursor.getString(mCursor.getColumnIndexOrThrow(
                ContactMgr.getPhonesFieldLabel())) : "";
    }

    /**
     * Get ID.
     * 
     * @return ID.
     */
    public int getID()
    {
        return (!mCursor.isBeforeFirst() && !mCursor.isAfterLast())
            ? mCursor.getInt(mCursor.getColumnIndexOrThrow(
                ContactMgr.getPhonesFieldID())) : 0;
    }

    /**
     * Get number.
     * 
     * @return number.
     */
    public String getNumber()
    {
        return (!mCursor.isBeforeFirst() && !mCursor.isAfterLast())
            ? mCursor.getString(mCursor.getColumnIndexOrThrow(
                ContactMgr.getPhonesFieldNumber())) : "";
    }

    /**
     * Get phone type.
     * 
     * @return phone type (1: home, 2: work, 4: mobile, 8: other, 16: custom), -1 if none.
     */
    public int getType()
    {
        int return_type = -1;

        if ((mCursor != null)
            && (!mCursor.isBeforeFirst())
            && (!mCursor.isAfterLast()))
        {
            // Any type that is not home, mobile, work or custom is reported as 8.
            int type = mCursor.getInt(mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldType()));

            if (type == ContactMgr.getPhoneTypeHome())
                return_type = 1;
            else if (type == ContactMgr.getPhoneTypeMobile())
                return_type = 4;
            else if (type == ContactMgr.getPhoneTypeWork())
                return_type = 2;
            else if (type == ContactMgr.getPhoneTypeCustom())
                return_type = 16;
            else
                return_type = 8;
        }

        return return_type;
    }

    /**
     * Is the phone type exist.
     * 
     * @param phone_type
     *            phone type
     * @return True if the number type exists, false otherwise.
     */
    public boolean isExist(int phone_type)
    {
        // Scans from the first row using the shared cursor, leaving it on the match or after the
        // last row, so callers must reposition afterwards. Here 8 matches only the Other type of
        // ContactMgr, not every type that getType() reports as 8.
        boolean exist = false;
        
        if (mCursor != null)
        {
            mCursor.moveToFirst();
            
            while (mCursor.isAfterLast() == false)
            {
                int type = mCursor.getInt(mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldType()));
    
                if ((type == ContactMgr.getPhoneTypeHome()
                    && phone_type == 1)
                    || (type == ContactMgr.getPhoneTypeWork()
                    && phone_type == 2)
                    || (type == ContactMgr.getPhoneTypeMobile()
                    && phone_type == 4)
                    || (type == ContactMgr.getPhoneTypeOther()
                    && phone_type == 8)
                    || (type == ContactMgr.getPhoneTypeCustom()
                    && phone_type == 16))
                {
                    return true;
                }
    
                mCursor.moveToNext();
            }
        }
            
        return exist;
    }

    /**
     * Is phone number primary?
     * 
     * @return primary or not.
     */
    public boolean isPrimary()
    {
        boolean ret = false;

        if ((mCursor != null)
            && (!mCursor.isBeforeFirst())
            && (!mCursor.isAfterLast()))
        {
            // Any nonzero value counts as primary.
            int is_primary = mCursor.getInt(mCursor.getColumnIndexOrThrow(
                ContactMgr.getPhonesFieldIsPrimary()));

            if (is_primary != 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Select a contact to read phone numbers.
     * 
     * @param contactID
     *            contact ID of database.
     * @return false if read failed, true otherwise.
     */
    public boolean read(int contactID)
    {
        // The previous cursor is closed first so each reader keeps only one cursor open.
        if (mCursor != null)
            mCursor.close();

        String where = ContactMgr.getPhonesFieldContactID()
                       + "=" + Integer.toString(contactID);

        mCursor = mContext.getContentResolver().
                        query(
            ContactMgr.getPhonesContentUri(),
            PROJECTION,
            where,
            null,
            SORT_ORDER);

        // Returns false only when the query gives no cursor; a contact without numbers still
        // returns true, with count() 0.
        if (mCursor != null)
            Log.d("Phone Counts of contact (%d): %d", contactID, mCursor.getCount());

        return (mCursor != null);
    }

    /**
     * Release resource.
     */
    public void release()
    {
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }
    }

    ////////////////////////////////////
    ////////// Inline Methods //////////
    ////////////////////////////////////

    public int count()
    {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }
    
    public void first()
    {
        if (mCursor != null)
            mCursor.moveToFirst();
    }

    /**
     * With no cursor, isBOF() and isEOF() both return false and position() returns -1.
     */
    public boolean isBOF()
    {
        return (mCursor == null) ? false : mCursor.isBeforeFirst();
    }

    public boolean isEOF()
    {
        return (mCursor == null) ? false : mCursor.isAfterLast();
    }

    public void last()
    {
        if (mCursor != null)
            mCursor.moveToLast();
    }

    public void move(int nOffset)
    {
        if (mCursor != null)
            mCursor.move(nOffset);
    }

    public void moveTo(int nPosition)
    {
        if (mCursor != null)
            mCursor.moveToPosition(nPosition);
    }

    public void next()
    {
        if (mCursor != null)
            mCursor.moveToNext();
    }

    public int position()
    {
        return (mCursor == null) ? -1 : mCursor.getPosition();
    }

    public void previous()
    {
        if (mCursor != null)
            mCursor.moveToPrevious();
    }
}
