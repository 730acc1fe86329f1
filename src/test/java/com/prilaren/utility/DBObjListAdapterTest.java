package com.prilaren.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.prilaren.cvc.vcutil.DBObjectInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rows of the voice tag list: a row can be checked (selected for the voice dialogue) only
 * while its name can be read out or it has a voice tag. Here names starting with '#' cannot be
 * read out.
 */
@RunWith(RobolectricTestRunner.class)
public class DBObjListAdapterTest {
	private final ArrayList<DBObjectInfo> mRows = new ArrayList<DBObjectInfo>();
	private final int[] mClicked = { -1 };
	private DBObjListAdapter mAdapter;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		mRows.addAll(Arrays.asList(row("Anna Berg", false), row("#1", false), row("#2", true)));
		mAdapter = new DBObjListAdapter(app, txt -> !txt.startsWith("#"), (view, group, child) -> mClicked[0] = child);
		mAdapter.setListItems(mRows);
	}

	private static DBObjectInfo row(String command, boolean trained) {
		DBObjectInfo oRow = new DBObjectInfo();
		oRow.command = command;
		oRow.trained = trained;
		oRow.objectType = 1;
		return oRow;
	}

	/** Each row as "checkable/selected", e.g. "1/0" for a checkable row that is not selected. */
	private String rows() {
		StringBuilder sRows = new StringBuilder();
		for (int i = 0; i < mRows.size(); i++) {
			sRows.append(i > 0 ? " " : "").append(mAdapter.getCheckable(i) ? 1 : 0).append('/').append(mRows.get(i).selected ? 1 : 0);
		}
		return sRows.toString();
	}

	@Test
	public void onlyRowsThatCanBeReadOutOrHaveAVoiceTagAreChecked() {
		assertEquals("1/0 0/0 1/0", rows());
		mAdapter.setCheckedAll(true);
		assertEquals("1/1 0/0 1/1", rows());
		mAdapter.setChecked(true, 1);
		assertEquals("1/1 0/0 1/1", rows());
		mAdapter.setCheckedAll(false);
		assertEquals("1/0 0/0 1/0", rows());
		// A voice tag recorded for a row that cannot be read out checks it; deleting it unchecks it
		mRows.get(1).trained = true;
		mAdapter.setCheckableEx(true, 1);
		assertEquals("1/0 1/1 1/0", rows());
		mRows.get(1).trained = false;
		mAdapter.setCheckableEx(false, 1);
		assertEquals("1/0 0/0 1/0", rows());
	}

	@Test
	public void eachRowShowsItsCheckBoxAndVoiceTagAndReportsATouchOnItsCheckBox() {
		// Check box images by index: enabled + 2 * checked (+ 4 * pressed)
		Drawable[] oBoxes = new Drawable[8];
		for (int i = 0; i < oBoxes.length; i++) {
			oBoxes[i] = new ColorDrawable(i);
		}
		DBObjListAdapter.setCheckBoxDrawable(oBoxes);
		mRows.get(0).selected = true;
		ListView oList = new ListView(RuntimeEnvironment.getApplication());
		int[] iBoxes = { 3, 0, 1 };
		for (int i = 0; i < mRows.size(); i++) {
			ChkTxtListTwoLineView oRow = (ChkTxtListTwoLineView) mAdapter.getView(i, null, oList);
			assertEquals(mRows.get(i).command, oRow.getTextView().getText().toString());
			assertSame(oBoxes[iBoxes[i]], oRow.getCheckBox().getDrawable());
			assertEquals(mRows.get(i).trained ? View.VISIBLE : View.GONE, oRow.getImageView().getVisibility());
			oRow.getCheckBox().performClick();
			assertEquals(i, mClicked[0]);
		}
	}
}
