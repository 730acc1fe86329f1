/*
 * Extends IconifiedTextListAdapter with a marker image on one chosen row, laying each row out in
 * code as marker, text and item icon from left to right. The marker drawable is static and so
 * shared by every instance, while the chosen position belongs to each adapter, with -1 meaning no
 * row. getView reads items through the inherited getItem and rewrites every field on reused rows.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdvIconifiedTextListAdapter extends IconifiedTextListAdapter {
    
    /**
     * Being static, setIndexedIcon affects every instance; it also fixes the size of both image
     * slots in rows built after it is set.
     */
    private static Drawable m_oIcon_Idx = null;
    private Context m_oContext = null;
    private int m_iIdx = -1;
    
    public AdvIconifiedTextListAdapter(Context context) {
        super(context);
        m_oContext = context;
    }
    
    public static void setIndexedIcon (Drawable oIcon) {
        m_oIcon_Idx = oIcon;
    }
    
    /**
     * Returns the previously marked position; with bRef false the new mark shows only when the
     * list next redraws for another reason.
     */
    public int setIndexedItm (int iIdx, boolean bRef) {
        int returnVal = m_iIdx;
        
        m_iIdx = iIdx;
        if (bRef) {
            notifyDataSetChanged();
        }
        return returnVal;
    }
    
    public int cleanIndexedItm (boolean bRef) {
        // Clears the mark with -1, which no list position equals.
        return setIndexedItm(-1, bRef);
    }
    
    public int getIndexedItm () {
        return m_iIdx;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout returnObj;
        IconifiedText oItm = (IconifiedText) getItem(position);
        ImageView oImg;
        ImageView oIdx;
        TextView oTxt;
        
        if (convertView == null) {
            // Create UI components
            returnObj = new LinearLayout(m_oContext);
            returnObj.setOrientation(LinearLayout.HORIZONTAL);
            returnObj.setPadding(3, 0, 5, 0);
            returnObj.setGravity(Gravity.CENTER_VERTICAL);
            // Indexed Image
            oIdx = new ImageView(m_oContext);
            oIdx.setId(android.R.id.icon1);
            // Title
            oTxt = new TextView(m_oContext);
            oTxt.setId(android.R.id.text1);
            oTxt.setTextAppearance(m_oContext, android.R.style.TextAppearance_Large);
            oTxt.setTextSize(21);
            oTxt.setPadding(0, 12, 0, 12);
            // Icon
            oImg = new ImageView(m_oContext);
            oImg.setId(android.R.id.icon2);
            // Indexed Image layout
            LinearLayout.LayoutParams oParam;
            // With a marker set, both image slots take its minimum width and height, so every row
            // reserves the same space; rows built before setIndexedIcon keep WRAP_CONTENT even
            // when reused.
            oParam = new LinearLayout.LayoutParams(
                (m_oIcon_Idx != null ? m_oIcon_Idx.getMinimumWidth() : LayoutParams.WRAP_CONTENT),
                (m_oIcon_Idx != null ? m_oIcon_Idx.getMinimumHeight() : LayoutParams.WRAP_CONTENT));
            oParam.gravity = Gravity.CENTER;
            returnObj.addView(oIdx, oParam);
            // Title layout
            LinearLayout.LayoutParams oParam1;
            // Weight 1 gives the text all spare width between the two images.
            oParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            returnObj.addView(oTxt, oParam1);
            // Icon layout
            LinearLayout.LayoutParams oParam2;
            oParam2 = new LinearLayout.LayoutParams(
                (m_oIcon_Idx != null ? m_oIcon_Idx.getMinimumWidth() : LayoutParams.WRAP_CONTENT),
                (m_oIcon_Idx != null ? m_oIcon_Idx.getMinimumHeight() : LayoutParams.WRAP_CONTENT));
            oParam2.gravity = Gravity.CENTER;
            returnObj.addView(oImg, oParam2);
        } else {
            // Get Components
            returnObj = (LinearLayout) convertView;
            // Children are found by the platform ids icon1, text1 and icon2 assigned when the row
            // was built.
            oIdx = (ImageView) returnObj.findViewById(android.R.id.icon1);
            oTxt = (TextView) returnObj.findViewById(android.R.id.text1);
            oImg = (ImageView) returnObj.findViewById(android.R.id.icon2);
        }

        // Fill data
        // Indexed Icon
        if (m_oIcon_Idx != null && m_iIdx == position) {
            oIdx.setImageDrawable(m_oIcon_Idx);
        } else {
            oIdx.setImageDrawable(null);
        }
        // Text
        if (oItm != null && oItm.getText() != null) {
            oTxt.setText(oItm.getText());
        } else {
            oTxt.setText("");
        }
        // Icon
        if (oItm != null && oItm.getIcon() != null) {
            oImg.setImageDrawable(oItm.getIcon());
        } else {
            oImg.setImageDrawable(null);
        }

        return returnObj;
    }
    
}
