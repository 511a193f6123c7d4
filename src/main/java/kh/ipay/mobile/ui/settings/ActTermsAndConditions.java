/*
 * Shows the terms and conditions by loading the bundled terms.html asset into a WebView, under an
 * action bar whose back icon closes the screen.
 */
package kh.ipay.mobile.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActTermsAndConditions extends ActCommon {
    /**
     * Only the left action bar icon finishes the activity; true is returned for every view.
     */
    public boolean  actionBarClick (View aView) {
        if (aView.getId () == R.id.ivActionBarLeft) {
            finish ();
        }
        return true;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_terms_and_conditions);
        setupActionBar(getString(R.string.terms_conditions_header), R.drawable.back, true, 0, false);
        WebView view = (WebView) findViewById(R.id.wvTerms);
        view.loadUrl("file:///android_asset/terms.html");
    }
}
