/*
 * Makes a Spinner open its choice list as an activity-managed dialog instead of its own popup.
 * performClick shows the dialog whose id was given to setDialogID. The activity's onCreateDialog
 * must build it with createDialog, which lists the spinner's adapter with the current item checked
 * and writes the picked item back through setSelection.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.Spinner;

/**
 * A Spinner whose choice list is a dialog managed by its activity: a click shows dialog
 * setDialogID(id), and the activity's onCreateDialog(id) returns createDialog(id).
 */
public class SpinnerEx extends Spinner {
	/**
	 * A negative id means no dialog has been set, so performClick keeps the standard Spinner
	 * behaviour.
	 */
	private int m_iDialogID = -1;
	/**
	 * When null, the dialog has no negative button and is closed with Back or a pick.
	 */
	private String m_szCancel = null;

	public SpinnerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDialogID(int id) {
		m_iDialogID = id;
	}

	public void setCancelButtonString(String szCancel) {
		m_szCancel = szCancel;
	}

	@Override
	public boolean performClick() {
		// The default popup is also used when the spinner does not sit in an Activity, because
		// showDialog needs one.
		if (m_iDialogID < 0 || !(getContext() instanceof Activity)) {
			return super.performClick();
		}
		((Activity) getContext()).removeDialog(m_iDialogID);
		((Activity) getContext()).showDialog(m_iDialogID);
		return true;
	}

	public Dialog createDialog(int id) {
		AlertDialog.Builder oBuilder = new AlertDialog.Builder(getContext());
		// The current position is passed as the checked item; if nothing is selected it is -1 and
		// no row is checked.
		oBuilder.setSingleChoiceItems((ListAdapter) getAdapter(), getSelectedItemPosition(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Setting the selection on the spinner itself updates the shown value and
						// fires its own selection listener, after which the dialog closes at once.
						setSelection(which);
						dialog.dismiss();
					}
				});
		if (m_szCancel != null) {
			// A null listener is enough here, since an AlertDialog button dismisses the dialog by
			// itself.
			oBuilder.setNegativeButton(m_szCancel, null);
		}
		return oBuilder.create();
	}
}
