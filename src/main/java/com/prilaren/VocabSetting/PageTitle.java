package com.prilaren.VocabSetting;

import android.app.Activity;
import android.view.Window;
import android.widget.TextView;

import com.prilaren.cvc.R;

/**
 * Builds a two-part custom title from Intent extras. Both calls share static fields, so each page
 * must call Before then After with no other page in between.
 */
class PageTitle {
    private static String m_szTit_left = null, m_szTit_right = null, m_szClass = null;

    /**
     * 在 setContentView 前設定 window title.
     * Title 從 Intent extended string 取得 (com.prilaren.VocabSetting.TIT_MAIN, com.prilaren.VocabSetting.TIT_PAGE)
     * 若有一個為 null 則直接由 setTitle 設定而不應用 Customized title.
     * 成功取得 extended string 時執行 requestWindowFeature(7)
     */
    public static void SetTitle_BeforeSetContent(final Activity oPage) {
        m_szTit_left=null;
        m_szTit_right=null;
        m_szClass=null;

        if (oPage != null && oPage.getIntent()!=null) {
            m_szTit_left = oPage.getIntent().getStringExtra(VocabSetting.INTENT_FIELD_MAIN_TIT);
            m_szTit_right = oPage.getIntent().getStringExtra(VocabSetting.INTENT_FIELD_PAGE_TIT);
            if (m_szTit_left!=null && m_szTit_right!=null) {
                oPage.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                m_szClass = oPage.getLocalClassName();
            }
            else if (m_szTit_left != null) {
                oPage.setTitle(m_szTit_left);
            }
            else if (m_szTit_right != null) {
                oPage.setTitle(m_szTit_right);
            }
        }
    }

    /**
     * 在 setContentView 後設定 customized window title 內容.
     * Title 從上一個 SetTitle_BeforeSetContent() 所取得的 Extended string 內容取得
     * (com.prilaren.VocabSetting.TIT_MAIN, com.prilaren.VocabSetting.TIT_PAGE)
     * 	如果前一次沒有被呼叫或左右內容任一為 null(沒 set customized title) 就不動作.
     * Extended string 若有另外設定 com.prilaren.VocabSetting.TIT_TXTCOLO 則色彩設定成此值.
     */
    public static void SetTitle_AfterSetContent(final Activity oPage) {
        // The class-name check ties this call to the page whose Before call stored the titles.
        if (oPage != null && oPage.getIntent()!=null && m_szTit_left!=null && m_szTit_right!=null &&
                oPage.getLocalClassName()!=null && oPage.getLocalClassName().compareTo(m_szClass)==0) {
            oPage.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
            TextView leftTit = (TextView)oPage.findViewById(R.id.title_left);
            TextView rightTit = (TextView)oPage.findViewById(R.id.title_right);
            // 0 means "not set", so fully transparent black cannot be chosen as the title colour.
            int color = oPage.getIntent().getIntExtra(VocabSetting.INTENT_FIELD_TIT_TXTCOLOR, 0);
            if (color != 0) {
                leftTit.setTextColor(color);
                leftTit.setShadowLayer(0, 0, 0, 0);
                rightTit.setTextColor(color);
                rightTit.setShadowLayer(0, 0, 0, 0);
            }

            if (leftTit != null)
                leftTit.setText(m_szTit_left);
            if (rightTit != null)
                rightTit.setText(m_szTit_right);
        }

        // Cleared on every call, so a repeated After without a new Before does nothing.
        m_szTit_left=null;
        m_szTit_right=null;
        m_szClass=null;
    }
}
