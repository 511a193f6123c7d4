/*
 * Adapter over a product list given by the caller, shown with the shared LoanListRows row: the
 * name on the first line, the loan code on the second, and the third line hidden. Both
 * getItemCount and the tap handler read the list as it is at that moment, so the caller must
 * notify the adapter after changing the list.
 */
package loan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kh.ipay.mobile.models.bank.LoanProduct;
import kh.ipay.mobile.ui.bank.m_banking.loan.ActSelectFdForLoan;

/**
 * The loan products a customer can apply for. Tapping one continues the application in
 * ActSelectFdForLoan, which receives the product as the "product" extra.
 */
public class LoanProductAdapter extends RecyclerView.Adapter<LoanListRows.RowHolder> {

    private final List<LoanProduct> products;
    private final Activity activity;

    public LoanProductAdapter(List<LoanProduct> products, Activity activity) {
        this.products = products;
        this.activity = activity;
    }

    @Override
    public LoanListRows.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LoanListRows.RowHolder(parent);
    }

    @Override
    public void onBindViewHolder(final LoanListRows.RowHolder holder, int position) {
        LoanProduct product = products.get(position);
        holder.titleView.setText(product.getName());
        holder.detailView.setText(product.getLoanCode());
        // Products use only two lines, so the third line is hidden on every bind, including in
        // recycled rows.
        holder.extraView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. NO_POSITION, meaning the row is being removed,
                // is ignored rather than used as an index.
                int at = holder.getAdapterPosition();
                if (at == RecyclerView.NO_POSITION) {
                    return;
                }
                // The next screen is started from the activity passed in, not from the row view's
                // context.
                Intent intent = new Intent(activity, ActSelectFdForLoan.class);
                intent.putExtra("product", products.get(at));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
