/*
 * Backs a list view with rows of an icon, a title and an info line, each row built in code as
 * nested LinearLayouts rather than inflated. Rows are ItemInfo objects; AddItem copies the
 * adapter-wide sizes and colours into each new item, and per-item setters can change them later.
 * AddItem, RemoveItem, RemoveItemById and the Set methods only raise m_bRefreshUI, so a caller
 * must call RefreshUI to notify the list view, while RemoveAll notifies at once. getView reuses
 * rows by looking up fixed child ids, and GetTxtSize turns stored sizes, where 0 and negatives are
 * markers, into the size actually drawn.
 */
package com.prilaren.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdvIconTxtListAdapter extends BaseAdapter {

    // ----------------------------------------------------------------------
    // Inner Define, Structure and Class Prototype
    // ----------------------------------------------------------------------
    public class ItemInfo {
        /**
         * Identity used by equals and returned by getItemId; AddItem does not stop two items from
         * sharing an id.
         */
        long m_lId = -1;
        Drawable m_oIcon = null;
        String m_szTit = null;
        String m_szInfo = null;
        /**
         * Each size holds a font size, 0 for the defaults of 20 and 12, or a negative value to
         * size from the icon; AddItem overwrites these starting values.
         */
        protected int m_iSize_Tit = AITLADAPT_FONT_SIZE_DEFAULT_TIT;
        protected int m_iSize_Info = AITLADAPT_FONT_SIZE_DEFAULT_INFO;
        protected int m_iColo_Tit = AITLADAPT_COLOR_DEFAULT;
        protected int m_iColo_Info = AITLADAPT_COLOR_DEFAULT;

        /**
         * Two items are equal when their ids match, whatever their text or icon, and a null
         * argument is never equal; RemoveItemById finds rows through this.
         */
        public boolean equals(Object o) {
            boolean returnVal = false;
            if (o != null) {
                ItemInfo oObj = (ItemInfo) o;
                if (m_lId == oObj.m_lId) {
                    returnVal = true;
                } else {
                    returnVal = false;
                }
            }
            return returnVal;
        }
    }

    // ----------------------------------------------------------------------
    // Constant Define and Data Declare
    // ----------------------------------------------------------------------
    private static final int AITLADAPT_ID_ICON = 1;
    /**
     * Fixed view ids let getView find the children of a recycled row with findViewById.
     */
    private static final int AITLADAPT_ID_LABELS = 10;
    private static final int AITLADAPT_ID_TIT = 11;
    private static final int AITLADAPT_ID_INFO = 12;
    /**
     * Sizes used when a stored size is AITLADAPT_FONT_SIZE_DEFAULT; that public constant 0 is a
     * marker, not a size.
     */
    private static final int AITLADAPT_FONT_SIZE_DEFAULT_TIT = 20;
    private static final int AITLADAPT_FONT_SIZE_DEFAULT_INFO = 12;
    public static final int AITLADAPT_FONT_SIZE_DEFAULT = 0;
    /**
     * A colour of 0 means keep the text view's original colours, so fully transparent 0x00000000
     * cannot be applied as an explicit colour.
     */
    public static final int AITLADAPT_COLOR_DEFAULT = 0;

    /** The icon will be displayed at the left side. */
    public static final int AITLADAPT_LAYOUT_DEFAULT = 0;
    /** The icon will be displayed at the right side. */
    public static final int AITLADAPT_LAYOUT_ICON_RIGHT = 1;
    /** The label title will be displayed below the label info. */
    public static final int AITLADAPT_LAYOUT_TITLE_BOTTOM = 2;

    // ----------------------------------------------------------------------
    // Variable Declare
    // ----------------------------------------------------------------------
    // User define
    private int m_iLayout = AITLADAPT_LAYOUT_DEFAULT;
    /**
     * Adapter-wide title and info sizes and colours, copied into each item by AddItem; items
     * already added keep their own copies.
     */
    private int m_iSize_Tit = AITLADAPT_FONT_SIZE_DEFAULT_TIT;
    private int m_iSize_Info = AITLADAPT_FONT_SIZE_DEFAULT_INFO;
    private int m_iColo_Tit = AITLADAPT_COLOR_DEFAULT;
    private int m_iColo_Info = AITLADAPT_COLOR_DEFAULT;
    // Internal Flag
    private boolean m_bRefreshUI = false; // Refresh notify

    // List buffered
    private ArrayList<ItemInfo> m_oItems = new ArrayList<ItemInfo>();
    // Context
    private Context m_oContext = null;

    // ----------------------------------------------------------------------
    // Constructor and Destructor
    // ----------------------------------------------------------------------
    public AdvIconTxtListAdapter(Context context) {
        // Keeps the icon-left, title-above layout, sizes 20 and 12 and the original text colours.
        m_oContext = context;
    }

    public AdvIconTxtListAdapter(Context context, int iLayout, int iTitSize, int iInfoSize,
            int iTitColor, int iInfoColor) {
        m_oContext = context;
        // iLayout is read as bit flags, so AITLADAPT_LAYOUT_ICON_RIGHT |
        // AITLADAPT_LAYOUT_TITLE_BOTTOM (3) puts the icon on the right and the title below the
        // info.
        m_iLayout = iLayout;
        m_iSize_Tit = iTitSize;
        m_iSize_Info = iInfoSize;
        m_iColo_Tit = iTitColor;
        m_iColo_Info = iInfoColor;
    }

    // ----------------------------------------------------------------------
    // Inherited Function: Override
    // ----------------------------------------------------------------------
    public int getCount() {
        return m_oItems.size();
    }

    public Object getItem(int position) {
        ItemInfo returnObj = null;

        // An out-of-range position is logged and yields null instead of throwing; getItemId and
        // every Set method use that null to report failure.
        if (position >= 0 && position < m_oItems.size()) {
            returnObj = m_oItems.get(position);
        } else {
            Log.w("[getItem] index: %d out of range 0 to %d", position, m_oItems.size());
        }
        return returnObj;
    }

    public long getItemId(int position) {
        // Long.MIN_VALUE is returned for an out-of-range position.
        long returnVal = Long.MIN_VALUE;
        ItemInfo oItm = (ItemInfo) getItem(position);

        if (oItm != null) {
            returnVal = oItm.m_lId;
        }
        return returnVal;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout returnObj;
        ItemInfo oItm = (ItemInfo) getItem(position);
        ImageView oImg;
        TextView oTit;
        TextView oInfo;

        // A new row is built only when no view is offered for reuse, and its children get the
        // fixed ids that the reuse branch looks up.
        if (convertView == null) {
            // Create UI components
            returnObj = new LinearLayout(m_oContext);
            // Label
            LinearLayout oLabs = new LinearLayout(m_oContext);
            oLabs.setId(AITLADAPT_ID_LABELS);
            // Icon
            oImg = new ImageView(m_oContext);
            oImg.setId(AITLADAPT_ID_ICON);
            oImg.setPadding(3, 0, 5, 0);
            // Title
            oTit = new TextView(m_oContext);
            oTit.setId(AITLADAPT_ID_TIT);
            oTit.setTextSize(21f);
            oTit.setTextAppearance(m_oContext, android.R.style.TextAppearance_Large);
            // The default colours, for a recycled row whose item has none of its own
            oTit.setTag(oTit.getTextColors());
            // Info
            oInfo = new TextView(m_oContext);
            oInfo.setId(AITLADAPT_ID_INFO);
            oInfo.setTag(oInfo.getTextColors());
            // Fill labels
            LinearLayout.LayoutParams oParam;
            oLabs.setOrientation(LinearLayout.VERTICAL);
            oParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            oParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // With TITLE_BOTTOM set the info label is added first, so it sits above the title in
            // the vertical label column.
            if ((m_iLayout & AITLADAPT_LAYOUT_TITLE_BOTTOM) > 0) {
                oLabs.addView(oInfo, oParam);
                oLabs.addView(oTit, oParam);
            } else {
                oLabs.addView(oTit, oParam);
                oLabs.addView(oInfo, oParam);
            }
            // Fill show content
            LinearLayout.LayoutParams oParam1;
            returnObj.setOrientation(LinearLayout.HORIZONTAL);
            // With ICON_RIGHT set the labels come first with weight 1, taking the spare width and
            // pushing the icon to the right edge; otherwise the icon comes first and the weighted
            // labels fill the rest of the row.
            if ((m_iLayout & AITLADAPT_LAYOUT_ICON_RIGHT) > 0) {
                oParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, 1);
                returnObj.addView(oLabs, oParam1);
                oParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                oParam.gravity = Gravity.CENTER;
                returnObj.addView(oImg, oParam);
            } else {
                oParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                oParam1.gravity = Gravity.CENTER;
                returnObj.addView(oImg, oParam1);
                LinearLayout.LayoutParams oParam2 = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
                returnObj.addView(oLabs, oParam2);
            }
        } else {
            // Get Components
            returnObj = (LinearLayout) convertView;
            LinearLayout oLabs = (LinearLayout) returnObj.findViewById(AITLADAPT_ID_LABELS);
            oImg = (ImageView) returnObj.findViewById(AITLADAPT_ID_ICON);
            oTit = (TextView) oLabs.findViewById(AITLADAPT_ID_TIT);
            oInfo = (TextView) oLabs.findViewById(AITLADAPT_ID_INFO);
        }

        // Fill data
        // Icon
        if (oItm.m_oIcon != null) {
            oImg.setImageDrawable(oItm.m_oIcon);
            oImg.setVisibility(View.VISIBLE);
        } else {
            oImg.setVisibility(View.GONE);
        }
        // Title
        if (oItm.m_szTit != null) {
            oTit.setText(oItm.m_szTit);
            // Titles are limited to one line, while info text may wrap.
            oTit.setMaxLines(1);
            // The size is set again for every item, because a reused row may have shown an item
            // with another size.
            oTit.setTextSize(GetTxtSize(oItm, true));
            if (oItm.m_iColo_Tit != AITLADAPT_COLOR_DEFAULT) {
                oTit.setTextColor(oItm.m_iColo_Tit);
            } else {
                oTit.setTextColor((ColorStateList) oTit.getTag());
            }
            oTit.setVisibility(View.VISIBLE);
        } else {
            oTit.setVisibility(View.GONE);
        }
        // Info
        if (oItm.m_szInfo != null) {
            oInfo.setText(oItm.m_szInfo);
            oInfo.setTextSize(GetTxtSize(oItm, false));
            if (oItm.m_iColo_Info != AITLADAPT_COLOR_DEFAULT) {
                oInfo.setTextColor(oItm.m_iColo_Info);
            } else {
                oInfo.setTextColor((ColorStateList) oInfo.getTag());
            }
            oInfo.setVisibility(View.VISIBLE);
        } else {
            oInfo.setVisibility(View.GONE);
        }

        return returnObj;
    }

    // ----------------------------------------------------------------------
    // Private Function
    // ----------------------------------------------------------------------
    // Get text size
    private float GetTxtSize(ItemInfo oItm, boolean bTit) {
        // Returns 0 for a null item. Otherwise a stored 0 gives 20 for the title or 12 for the
        // info, a positive size is used as is, and a negative one follows the icon: with an icon
        // of minimum height 48 the label gets 48, without an icon the title gets 14 and the info
        // 12.
        float returnVal = 0f;
        int iParam;

        if (oItm != null) {
            if (bTit) {
                iParam = oItm.m_iSize_Tit;
            } else {
                iParam = oItm.m_iSize_Info;
            }

            if (iParam == AITLADAPT_FONT_SIZE_DEFAULT) {
                returnVal = (bTit ? AITLADAPT_FONT_SIZE_DEFAULT_TIT : AITLADAPT_FONT_SIZE_DEFAULT_INFO);
            } else if (iParam < 0) {
                if (oItm.m_oIcon != null) {
                    returnVal = oItm.m_oIcon.getMinimumHeight();
                } else {
                    returnVal = (bTit ? (AITLADAPT_FONT_SIZE_DEFAULT_INFO + 2)
                            : AITLADAPT_FONT_SIZE_DEFAULT_INFO);
                }
            } else {
                returnVal = iParam;
            }
        }
        return returnVal;
    }

    // ----------------------------------------------------------------------
    // Public Function
    // ----------------------------------------------------------------------
    public int AddItem(long lId, String szTit, String szInfo, Drawable oIcon) {
        // Items are appended, so the returned count minus one is the new item's position; the
        // first add returns 1, and the list view hears of it only at RefreshUI.
        int returnVal = -1;
        ItemInfo oItm;

        oItm = new ItemInfo();

        // The adapter's current sizes and colours are copied, so later per-item setters change
        // this item alone.
        oItm.m_iSize_Tit = m_iSize_Tit;
        oItm.m_iColo_Tit = m_iColo_Tit;
        oItm.m_iSize_Info = m_iSize_Info;
        oItm.m_iColo_Info = m_iColo_Info;

        oItm.m_lId = lId;
        oItm.m_szTit = szTit;
        oItm.m_szInfo = szInfo;
        oItm.m_oIcon = oIcon;
        if (m_oItems.add(oItm)) {
            returnVal = m_oItems.size();
            m_bRefreshUI = true;
        }
        return returnVal;
    }

    public int RemoveItem(int iIdx) {
        int returnVal = 0;

        try {
            // The int argument picks ArrayList.remove by index, not by object; a bad index is
            // logged and gives -1, otherwise the new count is returned.
            m_oItems.remove(iIdx);
        } catch (IndexOutOfBoundsException e) {
            Log.w("[RemoveItem] Invalid index: %d out of range 0 to %d", e, iIdx, m_oItems.size());
            returnVal = -1;
        }
        if (returnVal >= 0) {
            returnVal = m_oItems.size();
            m_bRefreshUI = true;
        }
        return returnVal;
    }

    public int RemoveItemById(long lId) {
        int returnVal = -1;
        ItemInfo oItm;

        // A throwaway item holding only the id serves as the search key; through ItemInfo.equals,
        // remove(Object) drops the first item with that id and leaves any later one with the same
        // id.
        oItm = new ItemInfo();
        oItm.m_lId = lId;
        if (m_oItems.remove(oItm)) {
            returnVal = m_oItems.size();
            m_bRefreshUI = true;
        }
        return returnVal;
    }

    /**
     * Unlike the other mutators this notifies the list view at once and leaves m_bRefreshUI
     * unchanged; on an empty list it does nothing.
     */
    public void RemoveAll() {
        if (m_oItems.size() > 0) {
            m_oItems.clear();
            notifyDataSetChanged();
        }
    }

    // ----------------------------------------------------------------------
    // Public Function: Item Change Api
    // ----------------------------------------------------------------------
    public boolean SetItemIcon(int iIdx, Drawable oIcon) {
        boolean returnVal = false;

        // For an out-of-range index getItem returns null, so the setter returns false and leaves
        // the refresh flag as it was.
        ItemInfo oItm = (ItemInfo) getItem(iIdx);

        if (oItm != null) {
            oItm.m_oIcon = oIcon;
            m_bRefreshUI = true;
            returnVal = true;
        }
        return returnVal;
    }

    public boolean SetItemText(int iIdx, boolean bTit, String szTxt) {
        boolean returnVal = false;

        ItemInfo oItm = (ItemInfo) getItem(iIdx);

        if (oItm != null) {
            if (bTit) {
                oItm.m_szTit = szTxt;
            } else {
                oItm.m_szInfo = szTxt;
            }
            m_bRefreshUI = true;
            returnVal = true;
        }
        return returnVal;
    }

    public boolean SetItemTextSize(int iIdx, boolean bTit, int iSize) {
        boolean returnVal = false;

        ItemInfo oItm = (ItemInfo) getItem(iIdx);

        if (oItm != null) {
            if (bTit) {
                // Sizes keep GetTxtSize's meaning: 0 restores the default, and a negative value
                // follows the icon's height.
                oItm.m_iSize_Tit = iSize;
            } else {
                oItm.m_iSize_Info = iSize;
            }
            m_bRefreshUI = true;
            returnVal = true;
        }
        return returnVal;
    }

    public boolean SetItemTextColor(int iIdx, boolean bTit, int iColo) {
        boolean returnVal = false;

        ItemInfo oItm = (ItemInfo) getItem(iIdx);

        if (oItm != null) {
            if (bTit) {
                // AITLADAPT_COLOR_DEFAULT returns the label to its saved original colours at the
                // next getView.
                oItm.m_iColo_Tit = iColo;
            } else {
                oItm.m_iColo_Info = iColo;
            }
            m_bRefreshUI = true;
            returnVal = true;
        }
        return returnVal;
    }

    public void RefreshUI() {
        // Changes are batched: several add, remove or set calls lead to one notifyDataSetChanged
        // here, a call with nothing pending does nothing, and the flag is cleared either way.
        if (m_bRefreshUI) {
            notifyDataSetChanged();
        }
        m_bRefreshUI = false;
    }
}
