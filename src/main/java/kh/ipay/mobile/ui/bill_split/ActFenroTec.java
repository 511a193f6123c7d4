/*
 * Hosts a three-tab bill splitting screen: new bill, received bills and sent bills. Each tab
 * button highlights itself, grays out the other two and replaces the content of frag_container
 * with a fresh fragment instance, so no tab keeps its state once left. onCreate wires the buttons
 * and picks the starting tab from the launching intent, and a result for request 1052 jumps to the
 * sent bills tab.
 */
package kh.ipay.mobile.ui.bill_split;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.fenrotec.FenroTecFragment;
import app.fenrotec.ReceivedBillFragment;
import app.fenrotec.SentBillFragment;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActFenroTec extends ActCommon {

    private Button newBillButton, sentBillsButton, receivedBillButton;
    private FrameLayout fragmentContainer;

    /**
     * A blue background with white text marks the selected tab; unhighlightButton applies the gray
     * counterpart.
     */
    private void highlightButton(Button btn){

        btn.setBackground(getResources().getDrawable(R.drawable.bg_blue_square));
        btn.setTextColor(getResources().getColor(R.color.white));

    }

    /**
     * Each select method sets all three buttons before swapping the fragment, so exactly one tab
     * looks selected.
     */
    private void selectNewBill(){

        highlightButton(newBillButton);
        unhighlightButton(receivedBillButton);
        unhighlightButton(sentBillsButton);

        showFragment(new FenroTecFragment());
    }

    private void selectReceivedBill(){


        highlightButton(receivedBillButton);
        unhighlightButton(newBillButton);
        unhighlightButton(sentBillsButton);

        showFragment(new ReceivedBillFragment());

    }

    private void selectSentBills(){

        highlightButton(sentBillsButton);
        unhighlightButton(newBillButton);
        unhighlightButton(receivedBillButton);

        showFragment(new SentBillFragment());

    }

    private void unhighlightButton(Button btn){

        btn.setBackground(getResources().getDrawable(R.drawable.bg_gray_square));
        btn.setTextColor(getResources().getColor(R.color.dark_grey));

    }

    /**
     * The fragment replaces whatever is in frag_container without going on the back stack, so Back
     * never returns to an earlier tab; any exception from the transaction, such as a commit after
     * state is saved, is printed and swallowed, leaving the previous fragment in place.
     */
    protected void showFragment(Fragment fragment) {

        try {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frag_container, fragment);
            fragmentTransaction.commit();
        }catch (Exception e){ e.printStackTrace(); }

    }


    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any result for request 1052, including a cancelled one,
        // switches tabs.
        if(requestCode == 1052){
            // switch to the sent bills tab

            selectSentBills();
        }

    }

    /**
     * Finishing directly without calling super closes the screen on Back, whatever fragment is
     * shown.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_bill_split);

        newBillButton = (Button) findViewById(R.id.btnNewBill);
        sentBillsButton = (Button) findViewById(R.id.btnSentBills);
        receivedBillButton = (Button) findViewById(R.id.btnReceivedBill);

        fragmentContainer = (FrameLayout) findViewById(R.id.frag_container);

        setupActionBar(getString(R.string.bill_split), R.drawable.back, true, 0, false);

        newBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNewBill();
            }
        });

        receivedBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReceivedBill();
            }
        });

        sentBillsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSentBills();
            }
        });


        // default selection here: a notification opens the received bills tab
        Bundle b = getIntent().getExtras();
        // Only the presence of the notification key matters; its value is never read.
        if(b != null && getIntent().hasExtra("notification")){

            selectReceivedBill();

        }else {

            selectNewBill();
        }
    }
}
