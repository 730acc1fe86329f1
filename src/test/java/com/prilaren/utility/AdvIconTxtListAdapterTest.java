package com.prilaren.utility;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rows of the backup and restore list: a title over an info line, with the sizes asked for,
 * and redrawn once the items have changed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvIconTxtListAdapterTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ListView mList = new ListView(mApp);

	/** The title's and the info's text size of the adapter's first row. */
	private String sizes(AdvIconTxtListAdapter oAdapter) {
		oAdapter.AddItem(1, "Backup", "To a file", null);
		View oRow = oAdapter.getView(0, null, mList);
		return ((TextView) oRow.findViewById(11)).getTextSize() + " " + ((TextView) oRow.findViewById(12)).getTextSize();
	}

	@Test
	public void theDefaultSizeGivesTheRowsTheSizesOfAnAdapterWithoutSizes() {
		assertEquals(sizes(new AdvIconTxtListAdapter(mApp)),
				sizes(new AdvIconTxtListAdapter(mApp, AdvIconTxtListAdapter.AITLADAPT_LAYOUT_DEFAULT,
						AdvIconTxtListAdapter.AITLADAPT_FONT_SIZE_DEFAULT, AdvIconTxtListAdapter.AITLADAPT_FONT_SIZE_DEFAULT,
						AdvIconTxtListAdapter.AITLADAPT_COLOR_DEFAULT, AdvIconTxtListAdapter.AITLADAPT_COLOR_DEFAULT)));
	}

	@Test
	public void aChangeIsRedrawnAlthoughARowWasDrawnBeforeTheRefresh() {
		AdvIconTxtListAdapter oAdapter = new AdvIconTxtListAdapter(mApp);
		oAdapter.AddItem(1, "Backup", null, null);
		oAdapter.AddItem(2, "Restore", null, null);
		oAdapter.RefreshUI();
		final int[] iChanged = { 0 };
		oAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				iChanged[0]++;
			}
		});
		oAdapter.SetItemText(0, true, "Back up");
		oAdapter.getView(1, null, mList);
		oAdapter.RefreshUI();
		assertEquals(1, iChanged[0]);
	}
}
