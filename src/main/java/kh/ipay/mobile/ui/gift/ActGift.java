/*
 * Shows a three-tab gift screen whose tab bodies are fragments swapped into one container. Each
 * button click styles its own button as active and the other two as inactive, then replaces the
 * container's fragment with a new instance for that tab. Which tab opens first depends on whether
 * the launching intent carries a "rcvd" extra. On creation, if the contacts permission is not
 * granted and the stored status is "not_displayed", a permission dialog is opened with request
 * code 1048; onActivityResult then asks the system for the permission, while a cancelled result
 * closes the screen.
 */
package kh.ipay.mobile.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import app.gift.GiftNowFragment;
import app.gift.ReceivedGiftFragment;
import app.gift.SentGiftFragment;
import dialog.DialogType;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public class ActGift extends ActCommon
{
    /**
     * Looked up once in onCreate; every tab method restyles all three, so exactly one button shows
     * the active style at a time.
     */
    private Button giftNowButton;
    private Button sentGiftButton;
    private Button receivedGiftButton;

    /**
     * Active look is a blue background with white text; styleInactiveButton applies the gray
     * counterpart, and both must be changed together to keep the tabs consistent.
     */
    private void styleActiveButton(Button button)
    {
        button.setBackground(this.getResources().getDrawable(R.drawable.bg_blue_square));
        button.setTextColor(this.getResources().getColor(R.color.white));
    }

    private void showGiftNowTab()
    {
        this.styleActiveButton(this.giftNowButton);
        this.styleInactiveButton(this.receivedGiftButton);
        this.styleInactiveButton(this.sentGiftButton);
        // A new fragment is built on every click, so tapping the tab that is already open still
        // replaces it and drops its state.
        this.switchFragment(new GiftNowFragment());
    }

    private void showReceivedGiftTab()
    {
        this.styleActiveButton(this.receivedGiftButton);
        this.styleInactiveButton(this.giftNowButton);
        this.styleInactiveButton(this.sentGiftButton);
        this.switchFragment(new ReceivedGiftFragment());
    }

    private void showSentGiftTab()
    {
        this.styleActiveButton(this.sentGiftButton);
        this.styleInactiveButton(this.giftNowButton);
        this.styleInactiveButton(this.receivedGiftButton);
        this.switchFragment(new SentGiftFragment());
    }

    private void styleInactiveButton(final Button button)
    {
        button.setBackground(this.getResources().getDrawable(R.drawable.bg_gray_square));
        button.setTextColor(this.getResources().getColor(R.color.dark_grey));
    }

    /**
     * The clicked view is ignored; each handler just opens its tab.
     */
    private void onGiftNowClick(final View view)
    {
        this.showGiftNowTab();
    }

    private void onSentGiftClick(final View view)
    {
        this.showSentGiftTab();
    }

    private void onReceivedGiftClick(final View view)
    {
        this.showReceivedGiftTab();
    }

    /**
     * To switch the fragment
     *
     * @param fragment Fragment object to switch to
     */
    protected void switchFragment(Fragment fragment)
    {
        try {
            // replace removes whatever fragment currently sits in frag_container. commit only
            // schedules the change, so it takes effect after this method returns.
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frag_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            // Any exception from the transaction, for example committing after the activity state
            // was saved, is printed and the previous fragment stays on screen.
            e.printStackTrace();
        }
    }

    public boolean actionBarClick(View view) {
        int viewId = view.getId();
        // Only the left action-bar icon does anything; the method returns true for every view.
        if (viewId == R.id.ivActionBarLeft) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1048 is the request code passed with the permission dialog in onCreate, and -1 is
        // Activity.RESULT_OK. Accepting that dialog leads to the system contacts prompt with
        // request code 100.
        if (requestCode == 1048 && resultCode == -1) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{
                                    "android.permission.READ_CONTACTS"
                            },
                            100);
        } else if (resultCode == 0) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity rather than stepping back through fragment transactions.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gift);
        this.setupActionBar(this.getString(R.string.gift), R.drawable.back, true, 0, false);
        this.giftNowButton = (Button) this.findViewById(R.id.btnGiftNow);
        this.sentGiftButton = (Button) this.findViewById(R.id.btnSentGift);
        this.receivedGiftButton = (Button) this.findViewById(R.id.btnReceivedGift);
        final ActGift gift = this;
        // The lambdas capture the activity through a local, so each click reaches the matching tab
        // method.
        this.giftNowButton.setOnClickListener(view -> { gift.onGiftNowClick(view); });
        this.sentGiftButton.setOnClickListener(view -> { gift.onSentGiftClick(view); });
        this.receivedGiftButton.setOnClickListener(view -> { gift.onReceivedGiftClick(view); });
        try {
            // getExtras() returns null when the intent has no extras; the resulting exception is
            // caught below, so the screen falls back to the gift-now tab.
            if (getIntent().getExtras().containsKey("rcvd")) {
                showReceivedGiftTab();
            } else {
                showGiftNowTab();
            }
        } catch (Exception exception) {
            showGiftNowTab();
        }
        // 0 is PackageManager.PERMISSION_GRANTED. The dialog appears only when the permission is
        // missing and the stored status string is exactly "not_displayed".
        if (PermissionChecker.checkSelfPermission(this, "android.permission.READ_CONTACTS") != 0 && AppContext.getInstance().getContactPermissionStatus().equals("not_displayed")) {
            this.showErrorIfSessionActive(this.getString(R.string.permission_required_title), this.getString(R.string.permission_request_contacts_1), DialogType.PERMISSION, 1048, this.getString(R.string.ok));
        }
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond the superclass.
        super.onResume();
    }
}
