package com.prilaren.cvc;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.utility.Log;

import java.io.File;

/**
 * CVCHelp is activity show the HTML help file.
 * 
 */
public class CVCHelp extends Activity
{

    /**
     * Called when the activity is first created.
     * 
     * @param icicle
     *            System state
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        WebView wv = new WebView(this);

        wv.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, 
            ViewGroup.LayoutParams.FILL_PARENT));

        // Picks the language-specific variant of VC.htm.
        String fileName = Utility.getLangFileName(this, "VC.htm", '.', true);
        String fname = Utility.CVC_DATA_DIRECTORY + '/' + fileName;
        File file = new File(fname);
        
        // The page is loaded from the data directory, else from the library directory.
        if (file.exists() == true)
            wv.loadUrl("file://" + fname);
        else
        {
            fname = Utility.CVC_LIB_DIRECTORY + '/' + fileName;

            file = new File(fname);

            if (file.exists() == true)
                wv.loadUrl("file://" + fname);
            else
                Log.e("Can't open local HTML file: %s", fname);
        }

        setContentView(wv);
        // The title falls back to an empty string when the key is missing.
        setTitle(new VCStaticIni(this).getString("VCStaticPrompt", "IDS_APP_TITLE", ""));
    }
}
