/*
 * Fills a list of utility merchant categories, where each row holds a title, a horizontal nested
 * list of merchants and a View all link. Each bind builds a fresh UtilityMerchantAdapter for the
 * row. It passes through the favourite-add and schedule-add flags and the category code.
 * Categories with six or more merchants show only their first six in the row. Their link opens the
 * grid screen with the same flags and the full category object.
 */
package app.merchant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.UtilityMerchantCategoryResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.ui.merchant.ActUtilityMerchantsGrid;

public class UtilityCategoryAdapter extends RecyclerView.Adapter<UtilityCategoryAdapter.UtilityCategoryViewHolder> {

    Context context;
    ArrayList<UtilityMerchantCategoryResponse> categories;
    boolean isFavAdd, isAddSchedule;

    public UtilityCategoryAdapter(ArrayList<UtilityMerchantCategoryResponse> categories, Context context, boolean isFavAdd, boolean isAddSchedule) {
        this.categories = categories;
        this.context = context;
        this.isAddSchedule = isAddSchedule;
        this.isFavAdd = isFavAdd;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(UtilityCategoryViewHolder holder, final int position) {
        holder.descriptionText.setText(categories.get(position).getDescription());
        // Each bind replaces the nested list's layout manager and adapter, so a recycled row never
        // keeps the previous category's merchants.
        LinearLayoutManager linearHorizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.sublist.setLayoutManager(linearHorizontalLayoutManager);
        UtilityMerchantAdapter adapter;
        // Fewer than six merchants fit the row whole, so the link is hidden. For example, 5
        // merchants are all shown with no link. Exactly 6 takes the else branch and shows the link
        // even though nothing more is hidden.
        if (categories.get(position).getMerchantList().size() < 6) {
            // Visibility is set explicitly on both branches because holders are recycled and may
            // still be VISIBLE from an earlier row.
            holder.viewAllButton.setVisibility(View.GONE);
            // The cast requires the category's merchant list to be an ArrayList at runtime, or
            // binding throws ClassCastException.
            adapter = new UtilityMerchantAdapter((ArrayList<UtilityMerchantRequest>) categories.get(position).getMerchantList(), context, isFavAdd, isAddSchedule, categories.get(position).getCode());
        } else {
            // The row shows the first six merchants; the category sent to the grid screen keeps
            // its whole list.
            holder.viewAllButton.setVisibility(View.VISIBLE);
            // subList is only a view of the original list, so it is copied into a new ArrayList
            // that the nested adapter owns.
            adapter = new UtilityMerchantAdapter(new ArrayList<>(categories.get(position).getMerchantList().subList(0, 6)), context, isFavAdd, isAddSchedule, categories.get(position).getCode());
            holder.viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActUtilityMerchantsGrid.class);
                    // The whole category object goes into the intent, so its class must be
                    // Serializable or Parcelable for putExtra to accept it.
                    intent.putExtra("cat", categories.get(position));
                    intent.putExtra("isFavAdd", isFavAdd);
                    intent.putExtra("isAddSchedule", isAddSchedule);
                    context.startActivity(intent);
                }
            });
        }

        holder.sublist.setAdapter(adapter);

    }

    @Override
    public UtilityCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.utility_merchant_category_sub_list, parent, false);
        UtilityCategoryViewHolder viewHolder = new UtilityCategoryViewHolder(view);
        return viewHolder;
    }


    /**
     * Holds the row's title, nested merchant list and View all link, looked up once per inflated
     * row.
     */
    public class UtilityCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionText, viewAllButton;
        RecyclerView sublist;

        public UtilityCategoryViewHolder(View itemView) {
            super(itemView);
            descriptionText = (TextView) itemView.findViewById(R.id.tvCategory);
            sublist = (RecyclerView) itemView.findViewById(R.id.lvSublist);
            viewAllButton = (TextView) itemView.findViewById(R.id.tvViewAll);
        }
    }
}
