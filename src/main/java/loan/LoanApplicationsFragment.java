/*
 * Supplies the application-specific pieces that LoanListFragment calls: the list URL, the class
 * each element is parsed into, the empty text, the row filling, the tap action, and a footer
 * button under the list.
 */
package loan;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.LoanApplication;
import kh.ipay.mobile.ui.bank.m_banking.loan.ActLoanAgainstFdLoanApplication;
import kh.ipay.mobile.ui.bank.m_banking.loan.ActLoanProduct;

/**
 * "Applications" tab of ActLoan: the customer's loan applications with amount and status, and a
 * button to apply for a new loan (ActLoanProduct). Tapping an application opens
 * ActLoanAgainstFdLoanApplication with it as the "application" extra.
 */
public class LoanApplicationsFragment extends LoanListFragment<LoanApplication> {

    @Override
    String listUrl() {
        return AppContext.getConfig().getLoanApplicationUrl();
    }

    @Override
    Class<LoanApplication> itemClass() {
        return LoanApplication.class;
    }

    @Override
    int emptyText() {
        return R.string.no_loan_applications;
    }

    @Override
    void bind(LoanListRows.RowHolder holder, LoanApplication application) {
        holder.titleView.setText(application.getIpayRefNo());
        // Currency and amount are joined with a space, for example "USD 5000".
        holder.detailView.setText(application.getCurrencyType() + " " + application.getRequestedAmount());
        // A status of 0 hides the third line, so a recycled row does not keep the status text from
        // its previous binding.
        int status = statusText(application.getStatus());
        if (status != 0) {
            holder.extraView.setText(status);
            holder.extraView.setVisibility(View.VISIBLE);
        } else {
            holder.extraView.setVisibility(View.GONE);
        }
    }

    /** P pending, A approved, R rejected, C withdrawn; 0 for anything else. */
    private static int statusText(String status) {
        // equalsIgnoreCase also matches lower-case codes. A null status matches nothing and gives
        // 0.
        if ("P".equalsIgnoreCase(status)) {
            return R.string.pending_status;
        } else if ("A".equalsIgnoreCase(status)) {
            return R.string.approved;
        } else if ("R".equalsIgnoreCase(status)) {
            return R.string.rejected;
        } else if ("C".equalsIgnoreCase(status)) {
            return R.string.withdrawn;
        }
        return 0;
    }

    @Override
    void open(LoanApplication application) {
        Intent intent = new Intent(getActivity(), ActLoanAgainstFdLoanApplication.class);
        // putExtra accepts the application only because LoanApplication is Serializable or
        // Parcelable.
        intent.putExtra("application", application);
        startActivity(intent);
    }

    @Override
    void addFooter(LinearLayout layout) {
        Button applyButton = new Button(layout.getContext());
        applyButton.setText(R.string.loan_products);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActLoanProduct.class));
            }
        });
        // Added by the base class after the list, so the button sits full width below it.
        layout.addView(applyButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
