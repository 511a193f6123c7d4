/*
 * Hosts two loan tabs, the user's loans and the loan applications. Two buttons swap a fragment in
 * the container and restyle themselves and each other. showingMyLoans records the visible tab, so
 * clicking the already active button does nothing. It starts as true because onCreate shows
 * LoansFragment first.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import loan.LoanApplicationsFragment;
import loan.LoansFragment;

public class ActLoan extends ActCommon {

    private Button myLoansButton;
    private Button applicationButton;
    private boolean showingMyLoans = true;
    private ImageView backButton;

    /**
     * The background is chosen by comparing the button with the two fields by identity. Any other
     * button gets only its text colour changed.
     */
    private void setButtonInactive(Button button) {
        button.setTextColor(getResources().getColor(R.color.dark_grey));
        if (button == myLoansButton) {
            button.setBackground(getResources().getDrawable(R.drawable.ipay_contact));
        } else if (button == applicationButton) {
            button.setBackground(getResources().getDrawable(R.drawable.non_ipay_contact));
        }
    }

    private void setButtonActive(Button button) {
        button.setTextColor(getResources().getColor(R.color.white));
        if (button == myLoansButton) {
            button.setBackground(getResources().getDrawable(R.drawable.ipay_contact_select));
        } else if (button == applicationButton) {
            button.setBackground(getResources().getDrawable(R.drawable.non_ipay_contact_select));
        }
    }

    /**
     * replace removes whatever fragment is in the container. Each switch passes a new instance, so
     * the previous tab's fragment state is not kept.
     */
    protected void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frag_container, fragment);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_loan);

        //Initialize
        myLoansButton = findViewById(R.id.btnMyLoans);
        applicationButton = findViewById(R.id.btnApplication);
        backButton = findViewById(R.id.ivBack);


        // The first fragment shown must agree with the initial value of showingMyLoans, which is
        // true.
        showFragment(new LoansFragment());

        myLoansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard skips the restyle and the fragment swap when the loans tab is already
                // showing.
                if (!showingMyLoans) {
                    setButtonActive(myLoansButton);
                    setButtonInactive(applicationButton);
                    showFragment(new LoansFragment());
                    showingMyLoans = true;
                }
            }
        });

        applicationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same guard applies in reverse: clicking applications while it is already
                // showing does nothing.
                if (showingMyLoans) {
                    setButtonActive(applicationButton);
                    setButtonInactive(myLoansButton);
                    showFragment(new LoanApplicationsFragment());
                    showingMyLoans = false;
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back icon takes the same path as the system back button.
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
