package com.prilaren.cvc;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.prilaren.cvc.vcutil.VCStaticIni;

public class About extends Activity {
	private VCStaticIni mStatic = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mStatic = new VCStaticIni(this);
		
		LinearLayout oMain = new LinearLayout(this);
		oMain.setOrientation(LinearLayout.VERTICAL);
		oMain.setBackgroundColor(0xff000000);

		ImageView oIcon = new ImageView(this);
		oIcon.setImageResource(R.drawable.icon);
		oIcon.setScaleType(ScaleType.CENTER);
		// Both the icon and the text are added with weight 1, so they share the vertical space
		// equally.
		oMain.addView(oIcon, 
		        new LinearLayout.LayoutParams(
		                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));

        TextView tv = new TextView(this);
        tv.setBackgroundColor(0xff000000);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setLayoutParams(new ViewGroup.LayoutParams(
        	ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        tv.setGravity(Gravity.CENTER);
        tv.setText(loadString("IDS_COPYRIGHT"));
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        oMain.addView(tv, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        
		setContentView(oMain);
		setTitle(loadString("IDS_APP_TITLE"));
	}
	
	/**
	 * A missing key yields the empty string, so the view shows nothing rather than failing.
	 */
	private String loadString(String key) {
		return mStatic.getString("VCStaticPrompt", key, "");
	}
}
