/*
 * Holds one round of recognition results in three lists: matched contacts, recognized phone
 * numbers and package objects. A shared flag array marks, for each of the first 64 contact or
 * package positions, whether the recognized name ended with EXT_CMD_TAG. addContact also keeps
 * counts and first indices that group contacts by how many phones they have. The use methods
 * shrink a list to the one chosen entry, placed at index 0, and copy its flag to slot 0. clear
 * resets every list, counter and flag so the object can be reused.
 */
package com.prilaren.cvc;

import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;

import java.util.ArrayList;
import java.util.Arrays;

class RecogResult {
    /**
     * Suffix on a recognized name that marks it as tagged; addContact strips it from the contact
     * name and records the mark in m_bTag.
     */
    public static final String EXT_CMD_TAG = "\t#%^?+\t";
    /**
     * Only positions 0 to 63 get a flag; isByVoiceTag answers false for any index beyond that.
     */
    private static final int TAG_FLAG_LEN = 64;
    private static final int EXT_CMD_TAG_LEN = EXT_CMD_TAG.length();
    private int mContactsWOPhones = 0;
    /**
     * Index in mResults of the first contact with more than one phone, or -1 while there is none.
     */
    private int mFirstWPhones = -1;
    /**
     * Index in mResults of the first contact with exactly one phone, or -1 while there is none.
     */
    private int mFirstWOnePhone = -1;
    private ArrayList<VCContact> mResults = new ArrayList<>();
    private ArrayList<VCPhoneNumber> mDigitResults = new ArrayList<>();
    private ArrayList<DBObjectInfo> mPackage = new ArrayList<>();
    /**
     * Contacts and packages share this array by list position, so slot i holds whatever addContact
     * or addPackage last wrote for position i.
     */
    private boolean m_bTag[] = new boolean[TAG_FLAG_LEN];

    public RecogResult() {
        Arrays.fill(m_bTag, false);
    }

    /**
     * Add a <code>VCContact</code> object to the result list.
     *
     * @param contact
     *            The <code>VCContact</code> object to be added.
     */
    public void addContact(VCContact contact) {
        // Read before the add, so it equals the new contact's position in mResults.
        int iIdx = mResults.size();
        String szName = null;
        if (contact != null) {
            szName = contact.getName();
        }

        mResults.add(contact);

        int phone_counts = contact.getPhoneCount();
        if (phone_counts == 0) {
            mContactsWOPhones++;
        } else {
            // For contacts added with phone counts 0, 2, 1: mContactsWOPhones becomes 1,
            // mFirstWPhones 1, mFirstWOnePhone 2.
            if (phone_counts == 1 && mFirstWOnePhone == -1) {
                mFirstWOnePhone = mResults.size() - 1;
            }
            if (phone_counts > 1 && mFirstWPhones == -1) {
                mFirstWPhones = mResults.size() - 1;
            }
        }

        if (iIdx < TAG_FLAG_LEN) {
            if (szName != null && szName.endsWith(EXT_CMD_TAG)) {
                // The 7-character tag is cut off, so "Ann" followed by the tag is stored as "Ann".
                contact.setName(szName.substring(0, szName.length() - EXT_CMD_TAG_LEN));
                m_bTag[iIdx] = true;
            } else {
                // Written explicitly because the slot may still hold a flag left by a package at
                // the same position.
                m_bTag[iIdx] = false;
            }
        }
    }

    public void addPackage(DBObjectInfo packageObject, String szRecName) throws IllegalArgumentException {
        int iIdx = mPackage.size();

        // Only these five type values are accepted; any other throws before the add, leaving the
        // list and flags unchanged.
        if (packageObject.objectType == 2 ||
            packageObject.objectType == 4 ||
            packageObject.objectType == 8 ||
            packageObject.objectType == 16 ||
            packageObject.objectType == 32) {
            mPackage.add(packageObject);
        } else {
            throw new IllegalArgumentException("Invalid object type");
        }

        if (iIdx < TAG_FLAG_LEN) {

            // Unlike addContact, nothing is stripped here; the tag is read from the separate
            // recognized name and only the flag is kept.
            if (szRecName != null && szRecName.endsWith(EXT_CMD_TAG)) {
                m_bTag[iIdx] = true;
            } else {
                m_bTag[iIdx] = false;
            }
        }
    }

    public void addPhoneNumber(VCPhoneNumber phoneNumber) {
        mDigitResults.add(phoneNumber);
    }

    /**
     * Clear results.
     */
    public void clear() {
        mContactsWOPhones = 0;
        mFirstWPhones = -1;
        mFirstWOnePhone = -1;
        mResults.clear();
        mDigitResults.clear();
        mPackage.clear();
        Arrays.fill(m_bTag, false);
    }

    public int firstIndexOfContactWOnePhone() {
        return mFirstWOnePhone;
    }

    public int firstIndexOfContactWPhones() {
        return mFirstWPhones;
    }

    /**
     * Negative indices and indices of 64 or more answer false.
     */
    public boolean isByVoiceTag(int iIdx) {
        if (iIdx >= 0 && iIdx < TAG_FLAG_LEN)
            return m_bTag[iIdx];

        return false;
    }
    /**
     * Get the specified result as <code>VCContact</code> object.
     *
     * @param index
     *            The specified index of results where begins from 0.
     * @return
     *        The <code>VCContact</code> object if successfully to get it;
     *        null otherwise.
     */
    public VCContact getContact(int index) {
        return (index >= 0 && index < mResults.size())? mResults.get(index) : null;
    }

    /**
     * Get the amount of results.
     *
     * @return
     *        The amount of results.
     */
    public int getContactCount() {
        return mResults.size();
    }

    public int getContactCountWOPhones() {
        return mContactsWOPhones;
    }

    @Deprecated
    public VCContact getFirstContactHasOnePhone() {
        return (mFirstWOnePhone == -1) ? null : mResults.get(mFirstWOnePhone);
    }

    @Deprecated
    public VCContact getFirstContactHasPhone() {
        // A one-phone contact wins over a multi-phone one, even when the multi-phone contact was
        // added earlier.
        if (mFirstWOnePhone != -1) {
            return mResults.get(mFirstWOnePhone);
        } else if (mFirstWPhones != -1) {
            return mResults.get(mFirstWPhones);
        }

        return null;
    }

    public int getPhoneIdOfFirstContactHasPhone() {
        // Integer.MAX_VALUE is returned when no contact has a phone or that contact's first phone
        // is null.
        int returnVal = Integer.MAX_VALUE;

        VCContact oCnt = getFirstContactHasPhone();
        if (oCnt != null) {
            VCPhoneNumber oNo = oCnt.getPhone(0);
            if (oNo != null) {
                returnVal = oNo.getID();
            }
        }

        return returnVal;
    }

    public DBObjectInfo getPackage(int idx) {
        // Unlike getContact, there is no range check, so a bad index makes ArrayList.get throw.
        return mPackage.get(idx);
    }

    public int getPackageCount() {
        return mPackage.size();
    }

    public boolean usePackage(int idx) {
        final int num = mPackage.size();

        if (idx >= 0 && idx < num) {
            // The chosen entry is copied to slot 0 first. Removal then runs from the end backward,
            // so no index shifts, and the list ends with one element.
            mPackage.set(0, mPackage.get(idx));

            for (int k = num - 1; k >= 1; --k) {
                mPackage.remove(k);
            }

            // m_bTag is not touched by the list changes, so slot idx still holds the chosen
            // package's flag when it is copied to slot 0.
            m_bTag[0] =  isByVoiceTag(idx);

            return true;
        } else {
            return false;
        }
    }

    public VCPhoneNumber getPhoneNumber(int index) {
        return mDigitResults.get(index);
    }

    public int getPhoneNumberCount() {
        return mDigitResults.size();
    }

    public boolean useContact(int index) {
        if (index >= 0 && index < mResults.size()) {
            // The first-index fields are rebuilt from the chosen contact alone, because it will be
            // the only contact, at index 0.
            final int num = mResults.get(index).getPhoneCount();
            mFirstWOnePhone  = num == 1 ?  0 : -1;
            mFirstWPhones = num >  1 ?  0 : -1;
            mResults.set(0, mResults.get(index));
            // Applied after the move, so the reset reaches the contact that is kept.
            mResults.get(0).setRequestPhoneType(-1);

            for (int k = mResults.size() - 1; k > 0; --k) {
                mResults.remove(k);
            }

            m_bTag[0] = isByVoiceTag(index);

            return true;
        } else {
            return false;
        }
    }

    public boolean usePhoneNumber(int index) {
        boolean success = false;
        if (index >= 0 && index < mDigitResults.size()) {
            // Same narrowing as usePackage: copy to slot 0, then remove from the end. The tag
            // flags are left alone.
            mDigitResults.set(0, mDigitResults.get(index));
            for (int i = mDigitResults.size() - 1; i > 0; i--) {
                mDigitResults.remove(i);
            }

            success = true;
        }

        return success;
    }
}
