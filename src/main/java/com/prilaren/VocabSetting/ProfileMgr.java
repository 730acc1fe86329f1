/*
 * Puts two ini stores behind one object. The static store is only read here, while the dynamic
 * store is both read and written by section and key. Each method hands its arguments, including
 * the caller's default, straight to the matching store call.
 */
package com.prilaren.VocabSetting;

import android.content.Context;

import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.cvc.vcutil.VCStaticIni;

public class ProfileMgr {
    private VCStaticIni mStaticIni;
    private VCDynamicIni mDynamicIni;

    /**
     * Both stores are built from the same context when the manager is created, and every later
     * read and write on this instance goes through those two stores.
     */
    public ProfileMgr(Context context) {
        mStaticIni = new VCStaticIni(context);
        mDynamicIni = new VCDynamicIni(context);
    }

    public String getStaticIniString(String section, String key, String defaultValue) {
        return mStaticIni.getString(section, key, defaultValue);
    }

    public int getStaticIniInt(String section, String key, int defaultValue) {
        return mStaticIni.getInt(section, key, defaultValue);
    }

    public String getDynamicIniString(String section, String key, String defaultValue) {
        return mDynamicIni.getString(section, key, defaultValue);
    }

    public int getDynamicIniInt(String section, String key, int defaultValue) {
        return mDynamicIni.getInt(section, key, defaultValue);
    }

    public void setDynamicIniString(String section, String key, String value) {
        mDynamicIni.writeString(section, key, value);
    }

    public void setDynamicIniInt(String section, String key, int value) {
        mDynamicIni.writeInt(section, key, value);
    }
}
