/*
 * Shows and saves the digit-dialing length limits. Four spinners pick allowed digit counts, and a
 * checkbox switches the limits off; each change is written at once to the "DigitDial" section
 * through VocabSetting.setIntToDynamicIni. onCreate fills the adapters, turns the stored values
 * into spinner positions and sets each spinner's enabled state from the NoConstraint flag.
 * setSpinnerEnable toggles a spinner and recolors its selected text, and onPostResume reapplies it
 * through the handler after a short delay. onCreateDialog passes each dialog ID given to a
 * SpinnerEx back to that spinner's createDialog.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.cvc.R;

public class DigitSettingPage extends Activity {

    /**
     * Handler message codes: MSG_INIT_DIGLEN recolors the spinner texts, and MSG_POP_DIGLEN opens
     * the spinner chosen by arg1 (0 to 3).
     */
    private static final int MSG_INIT_DIGLEN = 0;
    private static final int MSG_POP_DIGLEN = 1;


    /**
     * Dynamic ini section under which every value on this page is read and written.
     */
    private static final String MODEL_SECTION = "DigitDial";


    // dialog id
    private static final int ID_DIALOG_DIGIT1_SPINNER   = 1;
    private static final int ID_DIALOG_DIGIT2_SPINNER   = 2;
    private static final int ID_DIALOG_DIGIT3_SPINNER   = 3;
    private static final int ID_DIALOG_DIGIT4_SPINNER   = 4;
    

    /**
     * Points at the most recently created page and is cleared in onDestroy.
     */
    public static DigitSettingPage m_oLastInst = null;
    /**
     * Enabled text color, captured from the first selected TextView that setSpinnerEnable sees,
     * with 0 meaning not captured yet. Because it is static, every instance shares it for the life
     * of the process.
     */
    private static int m_iColo_Enable = 0;
    /**
     * Fixed opaque gray used for the selected text of a disabled spinner.
     */
    private static int m_iColo_Disable = 0xFF888888;

    /**
     * Spinner 1's adapter holds only the 18 lengths, while adapters 2 to 4 put a "none" entry
     * first, which shifts their positions by one.
     */
    private ArrayAdapter<CharSequence> m_listAdp_Set1 = null;
    private ArrayAdapter<CharSequence> m_listAdp_Set2 = null;
    private ArrayAdapter<CharSequence> m_listAdp_Set3 = null;
    private ArrayAdapter<CharSequence> m_listAdp_Set4 = null;
    private SpinnerEx m_oSpin_Set1 = null;
    private SpinnerEx m_oSpin_Set2 = null;
    private SpinnerEx m_oSpin_Set3 = null;
    private SpinnerEx m_oSpin_Set4 = null;
    private CheckBox m_oChkBox_NoCons = null;

    private AdapterView.OnItemSelectedListener ItemSelectedListener_Set = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String szKey = null;
            // Maps the position to the stored value. Spinner 1 has no "none" entry, so position 2
            // ("3 digits") stores 3. Spinners 2 to 4 start with "none", so position 0 stores 0 and
            // position 6 stores 6.
            int iVal = position;

            if (parent == m_oSpin_Set1) {
                szKey = "LegalDigitLength1";
                iVal++;
            }
            else if (parent == m_oSpin_Set2) {
                szKey = "LegalDigitLength2";
            }
            else if (parent == m_oSpin_Set3) {
                szKey = "LegalDigitLength3";
            }
            else if (parent == m_oSpin_Set4) {
                szKey = "LegalDigitLength4";
            }

            // Events from any other AdapterView leave szKey null and write nothing.
            if (szKey != null) {
                VocabSetting.setIntToDynamicIni(MODEL_SECTION, szKey, iVal);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    private View.OnClickListener ClickListener_NoConst = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Saves the flag as 1 or 0 and disables all four spinners while it is set, so the
            // limits cannot be edited while they are switched off.
            boolean bNoCons = m_oChkBox_NoCons.isChecked();
            VocabSetting.setIntToDynamicIni(MODEL_SECTION, "NoConstraint", (bNoCons)? 1 : 0);
            
            setSpinnerEnable(m_oSpin_Set1, !bNoCons);
            setSpinnerEnable(m_oSpin_Set2, !bNoCons);
            setSpinnerEnable(m_oSpin_Set3, !bNoCons);
            setSpinnerEnable(m_oSpin_Set4, !bNoCons);
        }
        
    };

    // handler
    private Handler m_oHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // onCreate sets only the enabled flag and not the text color, so this pass
                // recolors each selected view after the page is shown.
                case MSG_INIT_DIGLEN:
                    // Override ColorStateList after onPostResume()
                    setSpinnerEnable(m_oSpin_Set1, m_oSpin_Set1.isEnabled());
                    setSpinnerEnable(m_oSpin_Set2, m_oSpin_Set2.isEnabled());
                    setSpinnerEnable(m_oSpin_Set3, m_oSpin_Set3.isEnabled());
                    setSpinnerEnable(m_oSpin_Set4, m_oSpin_Set4.isEnabled());
                    break;
                case MSG_POP_DIGLEN:
                    // arg1 picks the spinner by zero-based index; any other value opens none.
                    if (msg.arg1 == 0) {
                        m_oSpin_Set1.performClick();
                    }
                    else if (msg.arg1 == 1) {
                        m_oSpin_Set2.performClick();
                    }
                    else if (msg.arg1 == 2) {
                        m_oSpin_Set3.performClick();
                    }
                    else if (msg.arg1 == 3) {
                        m_oSpin_Set4.performClick();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        m_oLastInst = this;

        setVolumeControlStream(AudioManager.STREAM_SYSTEM);

        PageTitle.SetTitle_BeforeSetContent(this);
        setContentView(R.layout.page_digitset);

        m_listAdp_Set1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        m_listAdp_Set1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_listAdp_Set2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        m_listAdp_Set2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_listAdp_Set3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        m_listAdp_Set3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_listAdp_Set4 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        m_listAdp_Set4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Must run before the setSelection calls below, which index into these adapters.
        setSpinnerValues();

        // Any stored value above 0 counts as no constraint and disables all four spinners below.
        boolean bNoCons = (VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "NoConstraint") > 0);

        m_oSpin_Set1 = (SpinnerEx) findViewById(R.id.spinDigitSetLen01);
        m_oSpin_Set1.setAdapter(m_listAdp_Set1);
        m_oSpin_Set1.setOnItemSelectedListener(ItemSelectedListener_Set);
        // Stored lengths become positions by the mapping in onItemSelected. The default 3 for
        // spinner 1 becomes position 2, while spinners 2 to 4 use the stored value as the position
        // (defaults 6, 9 and 0, the last meaning none).
        m_oSpin_Set1.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength1", 3) - 1);
        m_oSpin_Set1.setEnabled(!bNoCons);
        // This ID links the spinner to its case in onCreateDialog, which builds the spinner's
        // dialog.
        m_oSpin_Set1.setDialogID(ID_DIALOG_DIGIT1_SPINNER);

        m_oSpin_Set2 = (SpinnerEx) findViewById(R.id.spinDigitSetLen02);
        m_oSpin_Set2.setAdapter(m_listAdp_Set2);
        m_oSpin_Set2.setOnItemSelectedListener(ItemSelectedListener_Set);
        m_oSpin_Set2.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength2", 6));
        m_oSpin_Set2.setEnabled(!bNoCons);
        m_oSpin_Set2.setDialogID(ID_DIALOG_DIGIT2_SPINNER);

        m_oSpin_Set3 = (SpinnerEx) findViewById(R.id.spinDigitSetLen03);
        m_oSpin_Set3.setAdapter(m_listAdp_Set3);
        m_oSpin_Set3.setOnItemSelectedListener(ItemSelectedListener_Set);
        m_oSpin_Set3.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength3", 9));
        m_oSpin_Set3.setEnabled(!bNoCons);
        m_oSpin_Set3.setDialogID(ID_DIALOG_DIGIT3_SPINNER);

        m_oSpin_Set4 = (SpinnerEx) findViewById(R.id.spinDigitSetLen04);
        m_oSpin_Set4.setAdapter(m_listAdp_Set4);
        m_oSpin_Set4.setOnItemSelectedListener(ItemSelectedListener_Set);
        m_oSpin_Set4.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength4", 0));
        m_oSpin_Set4.setEnabled(!bNoCons);
        m_oSpin_Set4.setDialogID(ID_DIALOG_DIGIT4_SPINNER);

        m_oChkBox_NoCons = (CheckBox) findViewById(R.id.digitSet_noConstraint);
        m_oChkBox_NoCons.setText(VocabSetting.getStringFromStaticIni("IDS_NO_CONSTRAINT"));
        m_oChkBox_NoCons.setOnClickListener(ClickListener_NoConst);
        // setChecked does not fire the click listener, so restoring the state here writes nothing
        // back.
        m_oChkBox_NoCons.setChecked(bNoCons);

        TextView oLabel = (TextView) findViewById(R.id.digitset_temp01);
        oLabel.setText(VocabSetting.getStringFromStaticIni("IDS_SET_DIGIT_NUMBER_LENGTH"));
        
        PageTitle.SetTitle_AfterSetContent(this);
    }


    @Override
    protected void onDestroy() {
        m_oLastInst = null;

        super.onDestroy();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Posted 50 ms later so the color pass runs after resuming has finished.
        m_oHandler.sendMessageDelayed(m_oHandler.obtainMessage(MSG_INIT_DIGLEN), 50);        
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case ID_DIALOG_DIGIT1_SPINNER:
                d = m_oSpin_Set1.createDialog(id);
                break;
            case ID_DIALOG_DIGIT2_SPINNER:
                d = m_oSpin_Set2.createDialog(id);
                break;
            case ID_DIALOG_DIGIT3_SPINNER:
                d = m_oSpin_Set3.createDialog(id);
                break;
            case ID_DIALOG_DIGIT4_SPINNER:
                d = m_oSpin_Set4.createDialog(id);
                break;
            default:
                // An id not given to any of the four spinners yields no dialog.
                d = null;
                break;
        }

        return d;
    }


    /**
     * Adds "none" first to adapters 2 to 4 only, then "1" to "18" followed by the unit text to all
     * four. This gives 18 items in spinner 1 and 19 in the others.
     */
    private void setSpinnerValues() {
        String szBuf = VocabSetting.getStringFromStaticIni("IDS_NONE");

        m_listAdp_Set2.add(szBuf);
        m_listAdp_Set3.add(szBuf);
        m_listAdp_Set4.add(szBuf);

        szBuf = VocabSetting.getStringFromStaticIni("IDS_DIGIT_UNIT");
        for (int i = 1; i <= 18; i++) {
            m_listAdp_Set1.add(i + " " + szBuf);
            m_listAdp_Set2.add(i + " " + szBuf);
            m_listAdp_Set3.add(i + " " + szBuf);
            m_listAdp_Set4.add(i + " " + szBuf);
        }
    }
    

    /**
     * Recolors the selected item's text and sets the enabled flag, returning true only when a
     * TextView was recolored. A null spinner is ignored, and a missing or non-TextView selected
     * view still gets the enabled flag set.
     */
    private static boolean setSpinnerEnable(Spinner oCom, boolean bEnable) {
        boolean returnVal = false;

        if (oCom != null) {
            View oView = oCom.getSelectedView();
            if (oView != null) {
                TextView oTxt = null;
                Class<TextView> oClass = TextView.class;
                try {
                    // A selected view that is not a TextView throws here; the exception is caught
                    // and oTxt stays null, so no color is set.
                    oTxt = oClass.cast(oView);
                } catch (ClassCastException e) {
                }
                if (oTxt != null) {
                    // The first recolored view supplies the enabled color, so re-enabling later
                    // restores that same color.
                    if (m_iColo_Enable == 0) {
                        m_iColo_Enable = oTxt.getTextColors().getDefaultColor();
                    }
                    oTxt.setTextColor(bEnable ? m_iColo_Enable : m_iColo_Disable);
                    returnVal = true;
                }
            }
            oCom.setEnabled(bEnable);
        }

        return returnVal;
    }

}
