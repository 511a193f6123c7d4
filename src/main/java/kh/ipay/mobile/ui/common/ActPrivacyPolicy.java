/*
 * Shows the privacy policy page in a web view, loading the address held by the session. The action
 * bar has a back action, and a button opens the terms and conditions screen on top of this one.
 */
package kh.ipay.mobile.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.settings.ActTermsAndConditions;

public class ActPrivacyPolicy extends ActCommon {
    WebView webView;

    /**
     * Only the left action-bar icon finishes the screen. Other ids are ignored, and true is
     * returned for every id.
     */
    public boolean actionBarClick(View btn) {
        switch (btn.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_privacy_policy);
        webView = findViewById(R.id.webView);
        setupActionBar(getString(R.string.privacy_policy), R.drawable.back, true, 0, false);
        Button showTerms = findViewById(R.id.cbTerms);
        showTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActPrivacyPolicy.this, ActTermsAndConditions.class));
            }
        });
        String url = AppContext.getSession().getPrivacyPolicyUrl();
        webView.loadUrl(url);
    }
}
