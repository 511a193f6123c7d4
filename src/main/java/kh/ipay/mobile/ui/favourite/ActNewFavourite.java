/*
 * Asks for a nickname and returns it to the calling screen under "nick_name" with RESULT_OK. The
 * system back button is ignored, so the screen closes only through a save or the left action-bar
 * icon, which calls openHomeOrPending.
 */
package kh.ipay.mobile.ui.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import image.ImageLoader;

public class ActNewFavourite extends ActCommon {

    private EditText nicknameInput;
    private ImageView merchantImage;

    /**
     * Left empty so the back button never closes this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    public boolean actionBarClick(View v) {

        if (v.getId() == R.id.ivActionBarLeft) {
            openHomeOrPending();
        }
        return true;
    }

    public void newFavourite(View v) {
        // A whitespace-only name is rejected, but a saved nickname keeps any surrounding spaces.
        if (TextUtils.isEmpty(nicknameInput.getText().toString().trim())) {
            nicknameInput.setError(getString(R.string.nickname_required));
            nicknameInput.requestFocus();
        } else {

            Intent dataIntent = new Intent();
            dataIntent.putExtra("nick_name", nicknameInput.getText().toString());
            setResult(RESULT_OK, dataIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_favourite);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.favourite));
        setupActionBar(getString(R.string.add_fav), R.drawable.back, true, 0, false);
        nicknameInput = (EditText) findViewById(R.id.etNickname);
        merchantImage = (ImageView) findViewById(R.id.ivMerchantImage);
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            // The logo is optional; with no key, a null or an empty value, the layout's own image
            // stays.
            if (intentBundle.containsKey("logo")) {
                String logoUrl = getIntent().getStringExtra("logo");
                if (!(logoUrl == null || logoUrl.isEmpty())) {
                    ImageLoader.with(this).load(logoUrl).into(merchantImage);
                }
            }
        }
    }
}
