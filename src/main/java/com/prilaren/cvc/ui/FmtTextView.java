/*
 * Renders markup text as custom-drawn lines: line markers split it into plain, bulleted or
 * numbered lines, hideable lines are dropped when m_bShowAll is false, runs between highlight
 * markers are colored, and long lines wrap at scored break characters. Text given to
 * setFormatText, or kept through a size change, is posted to a main-looper handler that runs
 * handleText. There STtaFmt.breakTxtByBrkSymb splits the text, STtaLineInfo.valueOf measures and
 * wraps each piece into positioned segments, and SLineBrkSymb chooses wrap points. handleText then
 * fills the underlying TextView with blank lines so the view measures tall enough, and onDraw
 * paints the stored segments over them.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilaren.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class FmtTextView extends TextView {
	/**
	 * Last markup received; kept so a resize or a show/hide toggle can lay it out again.
	 */
	private String m_szTxt = null;
	/**
	 * Sub-lines from the last handleText; null until then, and onDraw draws nothing at all while
	 * it is null.
	 */
	private STtaLineInfo[] m_oTxtInfo = null;
	private MsgHandler m_oMsg = new MsgHandler();
	/**
	 * When false, lines introduced by the hideable bullet or number markers are left out of the
	 * layout.
	 */
	private boolean m_bShowAll = true;
	
	public FmtTextView(Context oCon) {
		super(oCon);
	}
	
	public FmtTextView(Context oCon, AttributeSet oAtrb) {
		super(oCon, oAtrb);
	}
	
	public FmtTextView(Context oCon, AttributeSet oAtrb, int iDefStyle) {
		super(oCon, oAtrb, iDefStyle);
	}
	
	/**
	 * super.onDraw draws only the blank placeholder text; each sub-line then paints its segments
	 * with the view's own paint, changing its color per segment.
	 */
	protected void onDraw(Canvas oCanvas) {
		if (m_oTxtInfo != null) {
			TextPaint oPaint = getPaint();
			super.onDraw(oCanvas);
			for (int i = m_oTxtInfo.length - 1; i >= 0; i--) {
				m_oTxtInfo[i].onDraw(oCanvas, oPaint);
			}
		}
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// If no text has been set yet, m_szTxt is null and the handler only logs a warning.
		m_oMsg.sendMessage(m_oMsg.obtainMessage(MsgHandler.MSG_SET_FMTTXT,m_szTxt));
	}
	
	public void setFormatText(CharSequence oSeq) {
		m_szTxt = oSeq.toString();
		// With zero width valueOf could not wrap, so the text is only stored and onSizeChanged
		// lays it out once the view is sized.
		if (getWidth() > 0) {
			m_oMsg.sendMessage(m_oMsg.obtainMessage(MsgHandler.MSG_SET_FMTTXT,m_szTxt));
		}
	}
	
	public void setShowHideableItem(boolean bShow) {
		boolean bPrev = m_bShowAll;
		m_bShowAll = bShow;
		// Layout runs only when the flag really changes, and it runs right away on the caller's
		// thread rather than through the handler.
		if (m_bShowAll != bPrev && m_szTxt != null && getWidth() > 0) {
			handleText(m_szTxt);
		}
	}
	
	private void handleText(String szTxt) {
		m_szTxt = szTxt;
		m_oTxtInfo = STtaLineInfo.valueOf(szTxt, this, !m_bShowAll);
		if (m_oTxtInfo != null && m_oTxtInfo.length > 0) {
			StringBuffer szBuf = new StringBuffer();
			TextPaint oPaint = getPaint();
			// The first segment of the last sub-line holds its baseline y; adding the font's
			// bottom gives the total drawn height in pixels.
			int iHeight = m_oTxtInfo[m_oTxtInfo.length - 1].m_oPoint.length > 0 ? m_oTxtInfo[m_oTxtInfo.length - 1].m_oPoint[0].y : 0;
			iHeight += oPaint.getFontMetricsInt().bottom;
			int iUnit = 0 - oPaint.getFontMetricsInt().ascent + oPaint.getFontMetricsInt().descent;
			// Fill the view with blank lines so it reserves the height of the custom-drawn text
			for (int i = iHeight / iUnit + (iHeight % iUnit != 0 ? 1 : 0) - 1; i >= 0; i--) {
				szBuf.append(" ");
				if (i > 0) {
					szBuf.append("\n");
				}
			}
			// This replaces the TextView's own text, so the widget then holds only the placeholder
			// and the markup lives in m_szTxt.
			setText(szBuf);
		} else {
			Log.e("Parsing text failed: %s", szTxt);
		}
		// A redraw is requested in both branches; after a failed parse onDraw skips drawing
		// entirely, including the TextView's own text.
		postInvalidate();
	}
	
	/**
	 * Highlight marker strings: text between one marker and the next is drawn in the highlight
	 * color. With m_bShow false the marker is replaced by a single space instead of being shown.
	 */
	protected static class SHighlightSymb {
		protected static final SHighlightSymb[] SYMB_HI_BEG = {new SHighlightSymb("/m",false), new SHighlightSymb("\\m",false)};
		protected static final SHighlightSymb[] SYMB_HI_END = {new SHighlightSymb("/m",false), new SHighlightSymb("\\m",false)};		
		protected String m_szSym = null;
		protected boolean m_bShow = false;
		
		protected SHighlightSymb(String szSym, boolean bShow) {
			m_szSym = szSym;
			m_bShow = bShow;
		}
	}
	
	/**
	 * Messages posted to this handler run handleText on the main thread, whichever thread called
	 * setFormatText.
	 */
	protected class MsgHandler extends Handler {
		public static final int MSG_SET_FMTTXT = 1;
		
		protected MsgHandler() {
			super(Looper.getMainLooper());
		}
		
		public void handleMessage(Message oMsg) {
			switch(oMsg.what) {
			case MSG_SET_FMTTXT:
				// A null payload arrives when onSizeChanged fires before any text has been set.
				if (oMsg.obj != null && oMsg.obj instanceof String) {
					handleText(String.class.cast(oMsg.obj));
				} else {
					Log.w("String %s", oMsg.obj != null ? "with wrong type" : "is null");
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Line-start markers and the prefix each inserts: a newline starts a plain line, the s forms a
	 * "-  " bullet, the d forms a two-digit number, and the h forms are hideable versions of those
	 * two. Each marker has a backslash and a slash spelling.
	 */
	protected static class STtaFmt {
		public static final int TYPE_NORM = 0;
		public static final int TYPE_SYMB = 1;
		public static final int TYPE_SYMBHIDE = 2;
		public static final int TYPE_NUM = 3;
		public static final int TYPE_NUMHIDE = 4;
		/**
		 * Format of the text before the first marker; its null source keeps it out of SYMB_BRK,
		 * and breakTxtByBrkSymb compares against it by identity.
		 */
		private static final STtaFmt ITM_NORM_BEG = new STtaFmt(null, null, TYPE_NORM, true);
		private static final STtaFmt ITM_NORM = new STtaFmt("\n", null, TYPE_NORM, true);
		private static final STtaFmt ITM_NORM_SYMB_1 = new STtaFmt("\\s", "-  ", TYPE_SYMB, false);
		private static final STtaFmt ITM_NORM_SYMB_2 = new STtaFmt("/s", "-  ", TYPE_SYMB, false);
		private static final STtaFmt ITM_NORM_SYMBHIDE_1 = new STtaFmt("\\hs", "-  ", TYPE_SYMBHIDE, false);
		private static final STtaFmt ITM_NORM_SYMBHIDE_2 = new STtaFmt("/hs", "-  ", TYPE_SYMBHIDE, false);
		private static final STtaFmt ITM_NORM_NUM_1 = new STtaFmt("\\d", "%02d.  ", TYPE_NUM, false);
		private static final STtaFmt ITM_NORM_NUM_2 = new STtaFmt("/d", "%02d.  ", TYPE_NUM, false);
		private static final STtaFmt ITM_NORM_NUMHIDE_1 = new STtaFmt("\\hd", "%02d.  ", TYPE_NUMHIDE, false);
		private static final STtaFmt ITM_NORM_NUMHIDE_2 = new STtaFmt("/hd", "%02d.  ", TYPE_NUMHIDE, false);
		protected static final STtaFmt[] SYMB_BRK = {ITM_NORM, 
			ITM_NORM_SYMBHIDE_1, ITM_NORM_SYMBHIDE_2, ITM_NORM_NUMHIDE_1, ITM_NORM_NUMHIDE_2,
			ITM_NORM_SYMB_1, ITM_NORM_SYMB_2, ITM_NORM_NUM_1, ITM_NORM_NUM_2};
		
		protected String m_lpszSrc = null;
		protected String m_lpszFmt = null;
		protected int m_iType = TYPE_NORM;
		protected boolean m_bBrkBeg = false;
		
		protected STtaFmt(String szSrc, String szFmt, int iType, boolean bBrk) {
			m_lpszSrc = szSrc;
			m_lpszFmt = szFmt;
			m_iType = iType;
			m_bBrkBeg = bBrk;
		}		
		
		/**
		 * Splits text at every line marker into {piece, format} rows, each row taking the format
		 * of the marker just before it. For "A", a newline, then "/sB", the rows are ("A", start),
		 * ("", newline) and ("B", bullet): a marker directly after another leaves an empty piece.
		 * Returns null only if no piece was collected.
		 */
		private static final Object[][] breakTxtByBrkSymb(String szTxt) {
			Object[][] returnObj = null;
			ArrayList<String> oTxt = new ArrayList<String>(32);
			ArrayList<STtaFmt> oFmt = new ArrayList<STtaFmt>(32);
			String szBuf = szTxt;
			int iIdx,iBuf;
			STtaFmt oItm_Cur = ITM_NORM_BEG;
			STtaFmt oItm_Next = null;
			for (;szBuf != null;) {
				iIdx = Integer.MAX_VALUE;
				// Finds the earliest marker in what remains; iIdx stays Integer.MAX_VALUE when
				// none is left.
				for (int i = SYMB_BRK.length - 1; i >=0; i--) {
					iBuf = szBuf.indexOf(SYMB_BRK[i].m_lpszSrc);
					if (iBuf >= 0 && iBuf < iIdx) {
						iIdx = iBuf;
						oItm_Next = SYMB_BRK[i];
					}
				}
				// Only the empty piece before a marker at the very start of the text is dropped;
				// later empty pieces are kept.
				if ((iIdx != 0 || !oItm_Cur.equals(ITM_NORM_BEG))) {
					// Math.min turns the not-found MAX_VALUE into "the rest of the text".
					oTxt.add(szBuf.substring(0,Math.min(iIdx, szBuf.length())));
					oFmt.add(oItm_Cur);
				}
				if (iIdx != Integer.MAX_VALUE) {
					oItm_Cur = oItm_Next;
					szBuf = szBuf.substring(iIdx + oItm_Next.m_lpszSrc.length());
				} else {
					szBuf = null;
				}
			}
			if (!oTxt.isEmpty()) {
				iIdx = 0;
				Iterator<String> oItr_Txt = oTxt.iterator();
				Iterator<STtaFmt> oItr_Fmt = oFmt.iterator();
				returnObj = new Object[oTxt.size()][2];
				while (oItr_Txt.hasNext() && oItr_Fmt.hasNext()) {
					returnObj[iIdx][0] = oItr_Txt.next();
					returnObj[iIdx][1] = oItr_Fmt.next();
					iIdx++;
				}
			}
			return returnObj;
		}
	}
	
	/**
	 * One drawn sub-line, split into segments that alternate between plain and highlighted, each
	 * with its own baseline origin; valueOf holds the whole layout pass.
	 */
	protected static class STtaLineInfo {
		/**
		 * These colors are static, so every FmtTextView shares them.
		 */
		protected static int iColo_Norm = Color.WHITE;
		protected static int iColo_HiLight = Color.YELLOW;
		
		private String[] m_szTxt = null;
		private Point[] m_oPoint = null;
		/**
		 * Whether the last segment is highlighted; onDraw walks the segments backwards from this
		 * state.
		 */
		private boolean m_bEndWithHiLight = false;
		
		protected STtaLineInfo(String[] szTxt, Point[] oLoc, boolean bHigh) {
			m_szTxt = szTxt;
			m_oPoint = oLoc;
			// Segments alternate starting from bHigh, so the last one keeps that state when the
			// count is odd and has the opposite when it is even: three segments starting plain end
			// plain, and two end highlighted.
			m_bEndWithHiLight = m_szTxt.length % 2 == 0 ? !bHigh : bHigh;
		}
		
		protected boolean withUnclosedHighlight() {
			return m_bEndWithHiLight;
		}
		
		protected void onDraw(Canvas oCanvas, Paint oPaint) {
			if (oCanvas != null) {
				if (oPaint != null) {
					if (m_szTxt != null) {
						if (m_oPoint != null) {
							boolean bHigh = m_bEndWithHiLight;
							for (int i = m_szTxt.length - 1; i >= 0; i--) {
								// A null segment is not drawn but still flips the state, so the
								// alternation stays aligned.
								if (m_szTxt[i] != null) {
									oPaint.setColor(bHigh ? iColo_HiLight : iColo_Norm);
									oCanvas.drawText(m_szTxt[i], m_oPoint[i].x, m_oPoint[i].y, oPaint);
								}
								if (bHigh) {
									bHigh = false;
								} else {
									bHigh = true;
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * iHigh holds segment start offsets in szTxt; each segment runs to the next offset, or to
		 * the end for the last one or when the next offset lies past the text. Each x is oLoc.x
		 * plus the glyph widths before it, truncated to int after each glyph. For "ab cde" with
		 * {0, 3}, the segments are "ab " and "cde", the second starting after the widths of a, b
		 * and the space.
		 */
		protected static STtaLineInfo createInstance(String szTxt, Point oLoc, TextPaint oPaint, int[] iHigh, boolean bHigh) {
			int iNum = iHigh.length;
			String[] szHigh = new String[iNum];
			Point[] oLocHigh = new Point[iNum];
			int iX = oLoc.x;
			float[] fX = new float[szTxt.length()];
			oPaint.getTextWidths(szTxt, fX);
			for (int i = 0; i < iNum; i++) {
				oLocHigh[i] = new Point(iX, oLoc.y);
				if (i < iNum - 1 && iHigh[i+1] <= szTxt.length()) {
					szHigh[i] = szTxt.substring(iHigh[i], iHigh[i+1]);
				} else {
					szHigh[i] = szTxt.substring(iHigh[i]);
				}
				for (int ch = iHigh[i] + szHigh[i].length() - 1; ch >= iHigh[i]; ch--) {
					iX = (int)(iX + fX[ch]);
				}
			}
			
			return new STtaLineInfo(szHigh, oLocHigh, bHigh);
		}
		
		/**
		 * Finds begin/end highlight marker pairs, rewrites each hidden marker in the buffer to one
		 * space, and returns segment start offsets into the rewritten text: 0, then the begin and
		 * end of each pair. "ab/mcd/mef" becomes "ab cd ef" and returns {0, 2, 5}, making " cd"
		 * the highlighted middle segment. Text without a complete pair returns {0} and keeps a
		 * lone marker as text; an empty buffer returns an empty array.
		 */
		private static int[] translateHighlightPiece(StringBuffer szTxt) {
			int[] returnVal;
			if (szTxt != null && szTxt.length() > 0) {
				int[] iBuf = new int[szTxt.length()];
				int iBeg, iEnd, iTag, iIdx, iNum;
				iNum = 0;
				iIdx = 0;
				SHighlightSymb oBeg, oEnd;
				while (iIdx >= 0) {
					iBeg = Integer.MAX_VALUE;
					iEnd = Integer.MAX_VALUE;
					oBeg = null;
					oEnd = null;
					for (int i = SHighlightSymb.SYMB_HI_BEG.length - 1; i >= 0; i--) {
						iTag = szTxt.indexOf(SHighlightSymb.SYMB_HI_BEG[i].m_szSym, iIdx);
						if (iTag >= 0 && iTag < iBeg) {
							iBeg = iTag;
							oBeg = SHighlightSymb.SYMB_HI_BEG[i];
						}
					}
					for (int i = SHighlightSymb.SYMB_HI_END.length - 1; i >= 0; i--) {
						// The closing marker is searched from just past the opening one, so a pair
						// needs two separate markers.
						iTag = szTxt.indexOf(SHighlightSymb.SYMB_HI_BEG[i].m_szSym, iBeg + 1);
						if (iTag >= 0 && iTag < iEnd) {
							iEnd = iTag;
							oEnd = SHighlightSymb.SYMB_HI_END[i];
						}
					}
					// Offset 0 always opens the first run, plain: it holds the text before the first
					// marker and is empty when the text begins with one.
					if (iIdx == 0) {
						iBuf[iNum++] = iIdx = 0;
					}
					if (iBeg != Integer.MAX_VALUE && iEnd != Integer.MAX_VALUE) {
						iBuf[iNum++] = iBeg;
						if (!oBeg.m_bShow) {
							// Shrinking the opening marker to one space moves every later
							// character left by its length minus one, so iEnd is shifted to match.
							int iLen = oBeg.m_szSym.length();
							szTxt.replace(iBeg, iBeg + iLen, " ");
							iBeg += 1;
							iLen -= 1;
							iEnd -= iLen;
						}
						iBuf[iNum++] = iEnd;						
						if (oEnd.m_bShow) {
							iIdx = iEnd + oEnd.m_szSym.length();
						} else {
							szTxt.replace(iEnd, iEnd + oEnd.m_szSym.length(), " ");
							// Scanning resumes just after the space that replaced the closing
							// marker.
							iIdx = iEnd + 1;
						}
					} else {
						iIdx = -1;
					}
				}
				returnVal = new int[iNum];
				System.arraycopy(iBuf, 0, returnVal, 0, iNum);
			} else {
				returnVal = new int[0];
			}
			return returnVal;
		}
		
		/**
		 * Cuts whole-line offsets down to those inside [iBeg, iEnd], rebased to iBeg; {0, 2, 5}
		 * over [3, 8] gives {0, 2}. If the first offset inside is past iBeg, slot 0 stays 0 so the
		 * sub-line opens with a segment that continues the previous state, which is why iBuf has
		 * one spare slot; with none inside the result is {0}. An offset equal to iEnd is kept,
		 * which ends the sub-line with an empty segment.
		 */
		private static int[] translateHighlightPiece(int[] iHigh, int iBeg, int iEnd) {
			int iLen = iHigh.length;
			int[] iBuf = new int[iLen + 1];
			int iIdx = 0;
			Arrays.fill(iBuf, 0);
			for (int i = 0; i < iLen; i++) {
				if (iHigh[i] >= iBeg && iHigh[i] <= iEnd) {
					if (iIdx == 0 && iIdx < iLen) {
						if (iHigh[i] > iBeg) {
							 iIdx++;
						}
					}
					iBuf[iIdx] = iHigh[i] - iBeg;
					iIdx++;
				}
			}
			int[] returnVal = new int[iIdx == 0 ? 1 : iIdx];
			System.arraycopy(iBuf, 0, returnVal, 0, iIdx == 0 ? 1 : iIdx);
			return returnVal;
		}
		
		/**
		 * Lays out the whole text for oView's current width and padding: each piece gets its
		 * prefix and highlight offsets and becomes one sub-line, or several when wrapped, stacked
		 * down from the top padding. Hideable pieces are skipped when bHide is set. Logs and
		 * returns null when the text or view is null or the split fails.
		 */
		public static STtaLineInfo[] valueOf(String szTxt, TextView oView, boolean bHide) {
	        STtaLineInfo[] returnObj = null;
			if (szTxt != null && oView != null) {
				Object[][] oBrk = STtaFmt.breakTxtByBrkSymb(szTxt);
				if (oBrk != null) {
					ArrayList<STtaLineInfo> oList = new ArrayList<STtaLineInfo>(32);
					TextPaint oPaint = oView.getPaint();
					// Numbering runs across numbered pieces of both kinds; skipped pieces take no
					// number, so the shown numbers stay consecutive.
					int iNum = 1;
					int iLine = oBrk.length;
					// Usable width; continuation sub-lines start iW_Pre further right, giving a
					// hanging indent under the prefix.
					int iW = oView.getWidth() - oView.getPaddingLeft() - oView.getPaddingRight();
					int iX = oView.getPaddingLeft();
					int iY = oView.getPaddingTop();
					// Each sub-line steps down by the font's top-to-bottom height; after a piece's
					// last sub-line the descent is added as an extra gap.
					int iLineHeight = 0 - oPaint.getFontMetricsInt().top + oPaint.getFontMetricsInt().bottom;
					int iGap = oPaint.getFontMetricsInt().descent;
					for (int i = 0; i < iLine; i++) {
						StringBuffer szLine = new StringBuffer(String.class.cast(oBrk[i][0]));
						STtaFmt oLine = STtaFmt.class.cast(oBrk[i][1]);
						Rect oRect = new Rect();
						String szPre;
						int iW_Pre = 0;
						if (bHide && (oLine.m_iType == STtaFmt.TYPE_SYMBHIDE || oLine.m_iType == STtaFmt.TYPE_NUMHIDE) ) {
							continue;
						}
						if (oLine.m_iType == STtaFmt.TYPE_NUM || oLine.m_iType == STtaFmt.TYPE_NUMHIDE) {
							szPre = String.format(oLine.m_lpszFmt, iNum);
							iNum++;
						} else {
							szPre = oLine.m_lpszFmt;
						}
						if (szPre != null) {
							int iPre = szPre.length();
							float[] fBuf = new float[iPre];
							oPaint.getTextWidths(szPre, fBuf);
							for (int j = iPre - 1; j >= 0; j--) {
								iW_Pre = (int)(iW_Pre + fBuf[j]);
							}
							szLine.insert(0, szPre);
						}
						// Highlight parsing runs after the prefix is inserted, so the offsets
						// count the prefix characters.
						int[] iHigh = translateHighlightPiece(szLine);
						int iLen = szLine.length();
						String szBuf = szLine.toString();
						oPaint.getTextBounds(szBuf, 0, iLen, oRect);
						if (oRect.width() > iW) {
							float[] fW_Txt = new float[iLen];
							float fW = 0;
							float fBuf;
							int iBrk;
							STtaLineInfo oItm;
							int iBeg = 0;							
							int iEnd;
							String szBrk;
							boolean bHigh = false;
							oPaint.getTextWidths(szBuf, fW_Txt);
							for (int k = 0; k < iLen; k++) {
								// Running width of the current sub-line including this glyph, plus
								// the indent on continuation sub-lines.
								fBuf = fW + fW_Txt[k] + (iBeg == 0 ? 0 : iW_Pre);
								if (fBuf >= iW || k == iLen - 1) {
									if ((fW + fW_Txt[k] + (iBeg == 0 ? 0 : iW_Pre)) >= iW) {
										// The break falls before glyph k when it crosses the width
										// and at k when it exactly fills it.
										iBrk = k - (fBuf > iW ? 1 : 0);
										fW = 0;
										SLineBrkSymb oSym = new SLineBrkSymb();
										// The search starts one past the sub-line start, so each
										// sub-line keeps at least one glyph before its break.
										iEnd = SLineBrkSymb.getBestBreak(szLine, iBeg + 1, iBrk, oSym);
										if (iEnd >= 0) {
											// The break character starts the next sub-line; fW
											// restarts with the widths of glyphs iEnd+1 through k,
											// which were already scanned.
											szBrk = szLine.substring(iBeg, iEnd);
											for (int l = iEnd + 1; l <= k; l++) {
												fW += fW_Txt[l];
											}
											iBrk = iEnd;
										} else {
											// Without a break symbol the glyph that overflows starts
											// the next sub-line, unless it is this one's first.
											iBrk = Math.max(k, iBeg + 1);
											szBrk = szLine.substring(iBeg, iBrk);
											fW = iBrk == k ? fW_Txt[k] : 0;
										}
									} else {
										// The last glyph fits, so the rest becomes the final
										// sub-line.
										szBrk = szLine.substring(iBeg);
										iBrk = szLine.length();
										fW = 0;
									}
									// Negative bounds shift the origin so glyphs that reach left
									// of or above the text box still begin at iX and iY.
									oItm = STtaLineInfo.createInstance(szBrk, new Point(iX + (iBeg == 0 ? 0 : iW_Pre) - (oRect.left < 0 ? oRect.left : 0), 
												iY - (oRect.top < 0 ? oRect.top : 0)), 
											oPaint, translateHighlightPiece(iHigh, iBeg, iBrk), bHigh);
									oList.add(oItm);
									// A break at the last glyph leaves a tail, laid out again from
									// its start.
									if (k == iLen - 1 && iBrk < iLen) {
										k = iBrk - 1;
										fW = 0;
									}
									iY += iLineHeight + (k == iLen -1 ? iGap : 0);
									// The next sub-line starts in the highlight state this one
									// ended in.
									bHigh = oItm.withUnclosedHighlight();
									iBeg = iBrk;
								} else {
									fW += fW_Txt[k];
								}
							}
						} else {
							// The piece fits on one line: a single sub-line starting plain.
							STtaLineInfo oItm = STtaLineInfo.createInstance(szLine.toString(), 
												new Point(iX - (oRect.left < 0 ? oRect.left : 0), iY - (oRect.top < 0 ? oRect.top : 0)),
												oPaint, iHigh, false);
							oList.add(oItm);
							iY += iLineHeight + iGap;
						}
					}
					returnObj = new STtaLineInfo[oList.size()];
					returnObj = oList.toArray(returnObj);
				} else {
					Log.e("Broke inputted string failed");
				}
			} else {
				Log.e("Invalid parameter: %s is null", szTxt != null ? "String" : "TextView");
			}
			return returnObj;
		}
	}
	
	/**
	 * Characters where a line may be wrapped, each with a priority; m_bBrkBef is set for opening
	 * brackets, quotes, =, + and ~, and getBestBreak copies it out with the chosen symbol.
	 */
	protected static class SLineBrkSymb {
		private static final SLineBrkSymb[] SYMB_BRK = {
			new SLineBrkSymb('-', false, 10), new SLineBrkSymb('_', false, 10), new SLineBrkSymb('\\', false, 10), new SLineBrkSymb('/', false, 10),
			new SLineBrkSymb('<', true, 70), new SLineBrkSymb('>', false, 70), new SLineBrkSymb('\t', false, 70), new SLineBrkSymb(' ', false, 10),
			new SLineBrkSymb(',', false, 30), new SLineBrkSymb('.', false, 40), new SLineBrkSymb('!', false, 40), new SLineBrkSymb('?', false, 10),
			new SLineBrkSymb('@', false, 10), new SLineBrkSymb('#', false, 10), new SLineBrkSymb('$', false, 10),
			new SLineBrkSymb('%', false, 10), new SLineBrkSymb('^', false, 10), new SLineBrkSymb('&', false, 10), new SLineBrkSymb('*', false, 10),
			new SLineBrkSymb('(', true, 70), new SLineBrkSymb(')', false, 70), new SLineBrkSymb('=', true, 10), new SLineBrkSymb('+', true, 10),
			new SLineBrkSymb('|', false, 10), new SLineBrkSymb('{', true, 70), new SLineBrkSymb('}', false, 70), new SLineBrkSymb('[', true, 70),
			new SLineBrkSymb(']', false, 70), new SLineBrkSymb(':', false, 30), new SLineBrkSymb(';', false, 30), new SLineBrkSymb('"', true, 5), 
			new SLineBrkSymb('\'', true, 5), new SLineBrkSymb('~', true, 10), new SLineBrkSymb('`', false, 10)};
		protected char m_chSym = 0;
		protected boolean m_bBrkBef = false;
		protected int m_iPrior = 0;
		
		protected SLineBrkSymb() {
			
		}
		
		protected SLineBrkSymb(char chSym, boolean bBef, int iPri) {
			m_chSym = chSym;
			m_bBrkBef = bBef;			
			m_iPrior = iPri;
		}
		
		/**
		 * Among the break characters found in [iMin, iMax), picks the one whose last occurrence
		 * scores highest, scoring priority minus distance from iMax, and returns its index in
		 * szTxt or -1. With iMin 1 and iMax 20, a space at 15 scores 10 - 5 = 5 and a comma at 8
		 * scores 30 - 12 = 18, so 8 wins. On equal scores the later table entry is kept, as the
		 * walk runs backwards and needs a strictly higher score.
		 */
		public static int getBestBreak(StringBuffer szTxt, int iMin, int iMax, SLineBrkSymb oBrk) {
			int returnVal = -1;
			int iIdx = 0;
			int iScore = Integer.MIN_VALUE;
			// Needs a non-empty range with iMax below the buffer length; otherwise the result is
			// -1.
			if (szTxt != null && iMin >= 0 && iMax > iMin && iMax < szTxt.length()) {
				String szBuf = szTxt.length() == iMax - iMin ? szTxt.toString() : szTxt.substring(iMin, iMax);
				int iAt;
				for (int i = SYMB_BRK.length - 1; i >=0; i--) {
					iAt = szBuf.lastIndexOf(SYMB_BRK[i].m_chSym);
					if (iAt >= 0 && (SYMB_BRK[i].m_iPrior - (iMax - iMin - iAt)) > iScore) {
						returnVal = iMin + iAt;
						iIdx = i;
						iScore = SYMB_BRK[i].m_iPrior - (iMax - returnVal);
					}
				}
			}
			if (returnVal >= 0 && oBrk != null) {
				oBrk.m_chSym = SYMB_BRK[iIdx].m_chSym;
				oBrk.m_bBrkBef = SYMB_BRK[iIdx].m_bBrkBef;
				oBrk.m_iPrior = SYMB_BRK[iIdx].m_iPrior;
			}
			return returnVal;
		}
	}
}
