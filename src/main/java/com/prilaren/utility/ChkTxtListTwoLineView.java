package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One list row: a checkbox image, two stacked text lines and a 32x32 icon. Checkbox clicks and
 * touches are reported with the parent view and the stored group/child index.
 */
public class ChkTxtListTwoLineView extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
    //--- resourcer ID ---
    private static final int CHKTXTLVIEW_ID_CHK = 1;
    private static final int CHKTXTLVIEW_ID_TXT_UP = 2;
    private static final int CHKTXTLVIEW_ID_TXT_DOWN = 3;
    private static final int CHKTXTLVIEW_ID_ICON = 4;
    private static final int CHKTXTLVIEW_ID_LAYOUT = 5;

    //--- static variables ---
    // arraies of drawables for checkbox in different status
    // index = ( enabled ? 1 : 0 ) + ( checked ? 2 : 0 ) + ( pressed ? 4 : 0 )
    private static Drawable[] m_icon_ChkBox = null;
    // icon of voice tag
    private static Drawable m_icon_VoiceTag = null;

    private Context m_oContext = null;

    // brower view of parent
    private View m_oParent = null;

    // listener of item check box click and status
    private OnItmChkBoxClickListener m_oItmChkBoxClick = null;
    private ItmChkBoxStatus m_oItmChkBoxStatus = null;

    // the initial index of group and child list

    private int m_iIdx_Group = -1;
    private int m_iIdx_Child = -1;

    /**
     *  initial the view with one checkbox, two text views and one icon
     *
     *  @param  oContext context
     */
    public ChkTxtListTwoLineView( Context oContext )
    {
        super(oContext);

        // horizontal layout
        setOrientation( LinearLayout.HORIZONTAL );

        // padding
        setPadding( 0, 8, 0, 8 );

        // record context
        m_oContext = oContext;

        LinearLayout.LayoutParams oLPa_Chk = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT );
        // Weight 1 lets the text column take all width left between the checkbox and the icon.
        LinearLayout.LayoutParams oLPa_Txt = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
        LinearLayout.LayoutParams oLPa_Img = new LinearLayout.LayoutParams( 32, 32 );

        oLPa_Chk.gravity = Gravity.CENTER;
        oLPa_Img.gravity = Gravity.CENTER;

        // check box
        ImageView oChk = new ImageView( oContext );
        oChk.setId( CHKTXTLVIEW_ID_CHK );
        oChk.setPadding( 1, 0, 5, 0 );
        // The same params object is shared by both text views.
        LinearLayout.LayoutParams oParamTxt = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT );
        oParamTxt.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        LinearLayout oTxtLayout = new LinearLayout( oContext );
        oTxtLayout.setId( CHKTXTLVIEW_ID_LAYOUT );
        oTxtLayout.setOrientation( LinearLayout.VERTICAL );
        oTxtLayout.setPadding( 3, 0, 3, 0 );

        // text view
        TextView oTxtUp = new TextView( oContext );
        // Only the upper line is forced to one line; the lower one may wrap.
        oTxtUp.setSingleLine();
        oTxtUp.setId( CHKTXTLVIEW_ID_TXT_UP );
        oTxtUp.setGravity( Gravity.CENTER_VERTICAL );
        oTxtUp.setTextAppearance( oContext, android.R.style.TextAppearance_Large );

        // text view
        TextView oTxtDown = new TextView( oContext );
        oTxtDown.setId( CHKTXTLVIEW_ID_TXT_DOWN );
        oTxtDown.setGravity( Gravity.CENTER_VERTICAL );
        oTxtDown.setTextAppearance( oContext, android.R.style.TextAppearance_Small );

        // image view
        ImageView oImg = new ImageView( oContext );
        // Read from the static field now, so a later setVoiceTagDrawable does not change rows
        // already built.
        oImg.setImageDrawable( m_icon_VoiceTag );
        oImg.setId( CHKTXTLVIEW_ID_ICON );
        oImg.setPadding( 5, 0, 5, 0 );

        // add checkbox, text view, image view into the view
        addView( oChk, oLPa_Chk );
        oTxtLayout.addView(oTxtUp, oParamTxt);
        oTxtLayout.addView(oTxtDown, oParamTxt);
        addView( oTxtLayout, oLPa_Txt );
        addView( oImg, oLPa_Img );

        // set check box clickable, nonlongclickeable, touchable, and listeners
        oChk.setClickable( true );
        oChk.setLongClickable( false );
        oChk.setOnClickListener( this );
        // The touch listener only swaps the pressed image and returns false, so the click listener
        // still fires.
        oChk.setOnTouchListener( this );
    }

    /**
     *  set up the drawables for check box in different status
     *
     *  @param      oIcons    at least 8 drawables for check box
     */
    public static boolean setCheckBoxDrawable( Drawable[] oIcons )
    {
        boolean returnVal = false;

        if( oIcons != null )
        {
            if( oIcons.length >= 8 )
            {
                m_icon_ChkBox = new Drawable[8];
                System.arraycopy( oIcons, 0, m_icon_ChkBox, 0, 8 );
                returnVal = true;
            }
        }
        return returnVal;
    }

    /**
     *  set up the drawable for voice tag icon
     *
     *  @param      oIcon    icon drawable for voice tag
     */
    public static void setVoiceTagDrawable( Drawable oIcon )
    {
        m_icon_VoiceTag = oIcon;
    }

    /**
     *  set the view index in its parents (if any) view
     *
     *  @param      iGroup index of item in group
     *  @param      iChild index of item in child
     */
    public void setItemIndex( int iGroup, int iChild )
    {
        m_iIdx_Group = iGroup;
        m_iIdx_Child = iChild;
    }

    /**
     *  set the view index in its parents (if any) view
     *
     *  @param      iIdx index of item
     */
    public void setItemIndex( int iIdx )
    {
        // A flat index is stored as the child index, with group -1.
        setItemIndex( -1, iIdx );
    }

    /**
     *  set the parent view passed to the listeners
     *
     *  @param      oParent the parent view
     */
    public void setParentView( View oParent )
    {
        m_oParent = oParent;
    }

    /**
     *  set the on check box click Listener
     *
     *  @param      oListener is called when check box clicked
     */
    public void setOnItmChkBoxClickListener( OnItmChkBoxClickListener oListener )
    {
        m_oItmChkBoxClick = oListener;
    }

    /**
     *  set the status listener for check box
     *
     *  @param      oAns provide check box status
     */
    public void setItmChkBoxStatusAnswer( ItmChkBoxStatus oAns )
    {
        m_oItmChkBoxStatus = oAns;
    }

    /**
     *  get the check box view
     *
     *  @return     the view of check box in the layout
     */
    public ImageView getCheckBox()
    {
        return (ImageView) findViewById( CHKTXTLVIEW_ID_CHK );
    }

    /**
     *  get the up text view 
     *
     *  @return     the view of up text view in the layout
     */
    public TextView getTextView()
    {
        return (TextView) findViewById( CHKTXTLVIEW_ID_TXT_UP );
    }

    /**
     *  get the down text view 
     *
     *  @return     the view of down text view in the layout
     */
    public TextView getTextView2()
    {
        return (TextView) findViewById( CHKTXTLVIEW_ID_TXT_DOWN );
    }

    /**
     *  get the image view
     *
     *  @return     the view of image view in the layout
     */
    public ImageView getImageView()
    {
        return (ImageView) findViewById( CHKTXTLVIEW_ID_ICON );
    }

    public Drawable getCheckBoxAppearance( boolean bEnable, boolean bChecked )
    {
        return getCheckBoxAppearance( bEnable, bChecked, false );
    }

    /**
     * Index example: enabled and checked, not pressed, gives 1+2=3, and disabled, unchecked,
     * pressed gives 4. With no set or a null entry, the system checkbox drawables are used, and
     * they only show checked or unchecked.
     */
    private Drawable getCheckBoxAppearance( boolean bEnable, boolean bChecked, boolean bPressed )
    {
        Drawable returnObj = null;
        int iIdx;

        if( m_icon_ChkBox != null )
        {
            iIdx = 0;
            iIdx += bEnable ? 1 : 0;
            iIdx += bChecked ? 2 : 0;
            iIdx += bPressed ? 4 : 0;
            returnObj = m_icon_ChkBox[iIdx];
        }
        if( returnObj == null )
        {
            returnObj = m_oContext.getResources().getDrawable
                (bChecked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background );
        }

        return returnObj;
    }

    /**
     *  listener for item check box on click
     *
     *  @param      oV view to be clicked
     */
    public void onClick( View oV )
    {
        // Indices are -1 if setItemIndex was never called.
        if( m_oItmChkBoxClick != null )
        {
            // call the on item check box click listener
            m_oItmChkBoxClick.onItemChkBoxClick( m_oParent, m_iIdx_Group, m_iIdx_Child );
        }
    }

    /**
     *  listener for item check box pressed and release
     *
     *  @param      oV view to be clicked
     */
    public boolean onTouch( View oV, MotionEvent oEvent )
    {
        int iAct = oEvent.getAction();

        if( m_oItmChkBoxStatus != null )
        {
            // update checkbox image
            if( iAct == MotionEvent.ACTION_DOWN || iAct == MotionEvent.ACTION_UP || iAct == MotionEvent.ACTION_CANCEL )
            {
                ImageView cChk = getCheckBox();
                boolean bEnable = m_oItmChkBoxStatus.IsItmChkBoxEnable( m_oParent, m_iIdx_Group, m_iIdx_Child );
                boolean bCheck = m_oItmChkBoxStatus.IsItmChkBoxChecked( m_oParent, m_iIdx_Group, m_iIdx_Child );

                cChk.setImageDrawable( getCheckBoxAppearance( bEnable, bCheck, iAct == MotionEvent.ACTION_DOWN ) );
            }
        }

        // let the event go on to the click listener
        return false;
    }

    /**
     *  Interface definition for a callback to be invoked when item check box click.
     */
    public interface OnItmChkBoxClickListener
    {
        /**
         *  Called when a view has been clicked.
         *
         *  @param  oParent  The parent view, or null
         *  @param  iGroup   index of item in group
         *  @param  iChild   index of item in child
         */
        void onItemChkBoxClick( View oParent, int iGroup, int iChild );
    }

    /** 
     *  To know the status of item check box
     */
    public interface ItmChkBoxStatus
    {
        boolean IsItmChkBoxEnable( View oParent, int iGroup, int iChild );
        public boolean IsItmChkBoxChecked( View oParent, int iGroup, int iChild );
    }
}
