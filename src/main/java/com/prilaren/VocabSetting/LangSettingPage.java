/*
 * Shows every supported language as a localized label, greys out the current one, and on a
 * confirmed pick broadcasts a language-change intent and closes the page. onCreate loads the codes
 * and labels, finds the index of the current language and binds the labels to the list. A click
 * stores the target index and opens the confirm dialog, whose positive button reads that index
 * back. The current and target indexes are shared by the list click listener, the enabled-state
 * callback and the dialog listener.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.R;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCAction.ExtraName;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Log;
import com.prilaren.utility.TextEnabledAdapter;

public class LangSettingPage extends Activity {
    static final int CONFIRM_CHANGE_LANG = 1;
    /**
     * Static handle to the live page, set in onCreate and cleared in onDestroy.
     */
    public static LangSettingPage m_oLastInst = null;
    private ListView m_oList_Lang = null;
    private TextView m_oText_Lang = null;
    private short[] m_oLangsCode = null;
    private String[] m_oLangsLabel = null;
    /**
     * Index of the current language in m_oLangsCode. It stays -1 if the current code is not in the
     * list, and then every row is enabled and can be picked.
     */
    private int m_iSelIdx = -1;
    /**
     * Set by the last list click and read by the dialog's positive button to get both the code and
     * the label.
     */
    private int mTargetLangIdx = 0;

    private TextEnabledAdapter.OnSetEnabledListener mSetListEnabledListener = new TextEnabledAdapter.OnSetEnabledListener() {
        @Override
        public boolean onSetTextEnabledAdapterState(int pos, int iId) {
            // Only the row of the current language is disabled, so it cannot be chosen again.
            return (pos != m_iSelIdx);
        }
    };

    private AdapterView.OnItemClickListener ItemClickListener_List = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The bounds and same-language checks stop the dialog from opening for a change that
            // would do nothing.
            if (position >= 0 && position < m_oLangsCode.length && m_iSelIdx != position) {
                mTargetLangIdx = position;
                showDialog(CONFIRM_CHANGE_LANG);
            }
        }
    };

    private DialogInterface.OnClickListener ProcessDlgListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Both buttons share this listener. The negative button falls through and only closes
            // the dialog, and because the dialog is not cancelable one of the two buttons must be
            // pressed.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                int lang_code = m_oLangsCode[mTargetLangIdx];
                changeLanguage(lang_code);
                VocabSetting.setFinishFlag(true);

                String szMsg = String.format(
                        VocabSetting.getStringFromStaticIni("IDS_LANG_CHANGED"),
                        VocabSetting.getStringFromStaticIni("VCStaticPrompt", "IDS_APP_TITLE"),
                        m_oLangsLabel[mTargetLangIdx]);

                Toast.makeText(LangSettingPage.this, szMsg, Toast.LENGTH_LONG).show();

                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_oLastInst = this;

        // Must run before setContentView, since a custom title feature has to be requested before
        // content is set; the matching SetTitle_AfterSetContent call ends onCreate.
        PageTitle.SetTitle_BeforeSetContent(this);

        setContentView(R.layout.page_langset);

        m_oLangsCode = Utility.getAllSupportLang();
        int num = m_oLangsCode.length;
        // With no languages there is nothing to show or select, so the page fails at once.
        if (num <= 0)
            throw new RuntimeException("LangSettingPage(): get Support language fail!!!");
        m_oLangsLabel = new String[num];
        setLangLabel(m_oLangsCode);

        short lang_code = VCUtil.getSpecifiedLanguage();
        m_oText_Lang = (TextView)findViewById(R.id.textCurLang);
        m_oText_Lang.setText(String.format("%s %s",
                VocabSetting.getStringFromStaticIni("IDS_CURR_LANG"),
                getLangLabelByCode(lang_code)));

        for (int a=m_oLangsCode.length-1; m_iSelIdx<0 && a>=0; a--) {
            if (m_oLangsCode[a] == lang_code)
                m_iSelIdx = a; // the last matching entry in the list takes priority
        }

        m_oList_Lang = (ListView)findViewById(R.id.listLangSet);
        final TextEnabledAdapter myadapter = new TextEnabledAdapter(this, mSetListEnabledListener);
        m_oList_Lang.setAdapter(myadapter);
        myadapter.setListItems(m_oLangsLabel);
        m_oList_Lang.setOnItemClickListener(ItemClickListener_List);

        PageTitle.SetTitle_AfterSetContent(this);
    }

    @Override
    protected void onDestroy() {
        m_oLastInst = null;
        super.onDestroy();
    }

    /**
     * Only CONFIRM_CHANGE_LANG builds a dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog oDlgBud = null;
        if (id == CONFIRM_CHANGE_LANG){
            oDlgBud = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(VocabSetting.getStringFromStaticIni("IDS_LANGUAGE_SETTING"))
            .setIcon(android.R.drawable.star_big_on)
            .setMessage(VocabSetting.getStringFromStaticIni("IDS_LANG_CHANGE_CONFIRM"))
            .setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), ProcessDlgListener)
            .setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), ProcessDlgListener)
            .create();
        }
        return oDlgBud;
    }

    private void setLangLabel(short[] langs) {
        for(int i=0; i<langs.length; i++)
            m_oLangsLabel[i] = getLangLabelByCode(m_oLangsCode[i]);
    }

    private void changeLanguage(int code) {
        Log.d("[changeLang] code =%04X", code);

        final Intent in = new Intent(VCAction.ACTION_CHANGE_LANGUAGE);
        // The short code is sent widened to an int extra; receivers of ACTION_CHANGE_LANGUAGE act
        // on it.
        in.putExtra(ExtraName.EXTRA_NAME_LANG_CODE, code);
        this.sendBroadcast(in);
    }

    private String getLangLabelByCode(short code) {
        // The key is the code as four uppercase hex digits, so 0x1A gives "IDS_LANG_001A".
        final String key = String.format("IDS_LANG_%04X", code);
        return VocabSetting.getStringFromStaticIni(key);
    }
}
