package loan;

import android.content.Intent;
import android.view.View;

import app.util.AmountFormatter;
import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Loan;
import kh.ipay.mobile.ui.bank.m_banking.loan.ActLoanProductDetail;

/**
 * "My loans" tab of ActLoan: the customer's loans with their balance and next due date. Tapping
 * one opens ActLoanProductDetail with the loan as the "loan" extra.
 */
public class LoansFragment extends LoanListFragment<Loan> {

    @Override
    String listUrl() {
        return AppContext.getUrlConfig().getLoanUrl();
    }

    @Override
    Class<Loan> itemClass() {
        return Loan.class;
    }

    @Override
    int emptyText() {
        return R.string.no_loans;
    }

    @Override
    void bind(LoanListRows.RowHolder holder, Loan loan) {
        holder.titleView.setText(getString(R.string.loan_acc_no) + " " + loan.getLoanId());
        String balance = loan.getLoanBalance();
        try {
            balance = AmountFormatter.format(balance);
        } catch (NumberFormatException e) {
            // shown as the server sent it
        }
        holder.detailView.setText(loan.getLoanCurrency() + " " + balance);
        holder.extraView.setText(loan.getInstallmentDueDate());
        holder.extraView.setVisibility(loan.getInstallmentDueDate() == null ? View.GONE : View.VISIBLE);
    }

    @Override
    void open(Loan loan) {
        Intent intent = new Intent(getActivity(), ActLoanProductDetail.class);
        intent.putExtra("loan", loan);
        startActivity(intent);
    }
}
