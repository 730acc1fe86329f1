package com.prilaren.cvc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the main screen's command list view: its markup ("/s" bullet, "/d" number, "/hd"
 * hideable number, "/m" highlight) and its line wrapping. Robolectric's paint gives every glyph a
 * width of 0 and empty bounds, so the view here draws with a font whose glyphs are all 10 px wide.
 */
@RunWith(RobolectricTestRunner.class)
public class FmtTextViewTest {
	private static final int GLYPH = 10;

	private static class FixedPaint extends TextPaint {
		@Override
		public int getTextWidths(String text, float[] widths) {
			Arrays.fill(widths, 0, text.length(), GLYPH);
			return text.length();
		}

		@Override
		public void getTextBounds(String text, int start, int end, Rect bounds) {
			bounds.set(0, -20, GLYPH * (end - start), 5);
		}
	}

	private FmtTextView mView;

	/** Lays the view out at the width in glyphs, as the main screen's scroll view does, and sets the text. */
	private void show(String text, int glyphs, boolean hideable) {
		final TextPaint oPaint = new FixedPaint();
		mView = new FmtTextView(RuntimeEnvironment.getApplication()) {
			@Override
			public TextPaint getPaint() {
				return oPaint;
			}
		};
		mView.setLayoutParams(new ViewGroup.LayoutParams(GLYPH * glyphs, ViewGroup.LayoutParams.WRAP_CONTENT));
		mView.measure(View.MeasureSpec.makeMeasureSpec(GLYPH * glyphs, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mView.layout(0, 0, GLYPH * glyphs, 400);
		mView.setShowHideableItem(hideable);
		mView.setFormatText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawn sub-lines top to bottom, indented by their x in glyphs, highlighted runs in brackets. */
	private List<String> drawn() {
		final TreeMap<Float, TreeMap<Float, String>> oLines = new TreeMap<Float, TreeMap<Float, String>>();
		Canvas oCanvas = new Canvas(Bitmap.createBitmap(mView.getWidth(), 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (!text.isEmpty()) {
					oLines.computeIfAbsent(y, k -> new TreeMap<Float, String>()).put(x, paint.getColor() == Color.YELLOW ? "[" + text + "]" : text);
				}
			}
		};
		mView.draw(oCanvas);
		List<String> oDrawn = new ArrayList<String>();
		for (TreeMap<Float, String> oRuns : oLines.values()) {
			StringBuilder sLine = new StringBuilder(" ".repeat((int) (oRuns.firstKey() / GLYPH)));
			for (Map.Entry<Float, String> oRun : oRuns.entrySet()) {
				sLine.append(oRun.getValue());
			}
			oDrawn.add(sLine.toString());
		}
		return oDrawn;
	}

	@Test
	public void wrappingKeepsEveryCharacterOnceAndWithinTheWidth() {
		// A word longer than the line breaks before the glyph that overflows
		show("Abcdefghijklmnopqrstuvwxyz0123456789", 20, true);
		assertEquals(Arrays.asList("Abcdefghijklmnopqrs", "tuvwxyz0123456789"), drawn());
		// The last glyph overflows the second sub-line: the word after its last space goes on a third
		show("Call Anna Berg at home or on the phone", 20, true);
		assertEquals(Arrays.asList("Call Anna Berg at", " home or on the", " phone"), drawn());
	}

	@Test
	public void highlightMarkersToggleRunsWhereverTheyStand() {
		// A line beginning with a marker starts highlighted
		show("/mHelp/m for help", 30, true);
		assertEquals(Arrays.asList("[ Help]  for help"), drawn());
		// A marker right after a closing one opens the next highlight
		show("/sSay /mRedial/m/mCall back/m", 30, true);
		assertEquals(Arrays.asList("-  Say [ Redial] [ Call back] "), drawn());
	}

	@Test
	public void hideableNumberedItemsAreLeftOutAndUncountedWhenSwitchedOff() {
		show("/dCall history/hdRedial/dHelp", 30, true);
		assertEquals(Arrays.asList("01.  Call history", "02.  Redial", "03.  Help"), drawn());
		mView.setShowHideableItem(false);
		assertEquals(Arrays.asList("01.  Call history", "02.  Help"), drawn());
	}
}
