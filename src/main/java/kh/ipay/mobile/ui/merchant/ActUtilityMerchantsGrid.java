/*
 * Shows the merchants of one category, passed in as the serialised extra "cat", in a grid with a
 * name search, and opens the next screen when a merchant logo is tapped. filterMerchants refills
 * the merchants list and sets a new MerchantGridAdapter over it. The adapter's click handler picks
 * the target activity from the isFavAdd and isAddSchedule extras and the merchant's schedule flag.
 * It then passes the merchant's details and its parsed account format as extras.
 */
package kh.ipay.mobile.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.UtilityMerchantCategoryResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.favourite.ActFavourite;
import kh.ipay.mobile.ui.favourite.schedule_payment.ActNewSchedulePayment;

import api.ImageLoader;

import app.merchant.MerchantType;

public class ActUtilityMerchantsGrid extends ActCommon {
    GridView gridView;
    UtilityMerchantCategoryResponse category;
    SearchView searchView;
    /**
     * Visible merchants; filterMerchants clears and refills it, and each new adapter is given this
     * same list object.
     */
    List<UtilityMerchantRequest> merchants;
    TextView categoryTitle;
    boolean isFavAdd = false, isAddSchedule = false;

    /**
     * Keeps merchants whose name contains key, case-sensitively; the empty key used by onCreate
     * matches every merchant. Example: key "Ele" keeps "Electric Co" but not "electric co". A new
     * adapter is set on each call.
     */
    private void filterMerchants(String key) {
        merchants.clear();
        for (int j = 0; j < category.getMerchantList().size(); j++) {
            if (category.getMerchantList().get(j).getUtilityMerchantName().contains(key)) {
                merchants.add(category.getMerchantList().get(j));
            }
        }
        MerchantGridAdapter adapter = new MerchantGridAdapter(ActUtilityMerchantsGrid.this, merchants);
        gridView.setAdapter(adapter);
    }

    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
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
        setContentView(R.layout.act_utility_merchants_grid);
        gridView = findViewById(R.id.gridView);
        searchView = findViewById(R.id.svUtlitySearch);
        categoryTitle = findViewById(R.id.tvCategory);
        final int searchTextID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = searchView.findViewById(searchTextID);
        searchText.setTextColor(getResources().getColor(R.color.dark_grey));
        searchView.setQueryHint(getString(R.string.search_merchants));

        merchants = new ArrayList<UtilityMerchantRequest>(0);
        // category must be read before the title is set and before filterMerchants, which both use
        // it.
        category = (UtilityMerchantCategoryResponse) getIntent().getSerializableExtra("cat");
        isFavAdd = getIntent().getBooleanExtra("isFavAdd", false);
        isAddSchedule = getIntent().getBooleanExtra("isAddSchedule", false);
        setupActionBar(getString(R.string.bill_payments), R.drawable.back, true, 0, false);
        categoryTitle.setText(category.getDescription());
        filterMerchants("");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                filterMerchants(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                filterMerchants(s);
                return false;
            }
        });
    }

    /**
     * Grid adapter over the list from filterMerchants; every item id is 0, and each getView call
     * inflates a new favourite_item view.
     */
    class MerchantGridAdapter extends BaseAdapter {
        Context context;
        private List<UtilityMerchantRequest> merchants;

        public MerchantGridAdapter(Context context, List<UtilityMerchantRequest> merchants) {
            this.context = context;
            this.merchants = merchants;
        }

        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int i) {
            return merchants.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favourite_item, null);
            ImageView logo = v.findViewById(R.id.merchant_logo);
            TextView subscriberno = v.findViewById(R.id.merchant_name);
            // The loader is used only for a non-blank logo path. If it throws, a fixed drawable is
            // shown, and a blank path leaves the layout's own image.
            if (!isBlank(merchants.get(position).getLogoImagePath())) {
                try {
                    ImageLoader.getInstance(context).load(merchants.get(position).getLogoImagePath()).into(logo);
                } catch (Exception ex) {
                    logo.setImageDrawable(context.getResources().getDrawable(R.drawable.ft_favourite));
                }
            }
            subscriberno.setText(merchants.get(position).getUtilityMerchantName());
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //var to check if scheduled payment is enabled for the particular merchant
                    String isScheduledPaymentEnabledY = "Y";
                    // Unlike the stored-merchant check in ActUtilityMerchant, this flag is
                    // compared without regard to case.
                    boolean isSchedulePaymentEnabled = isScheduledPaymentEnabledY.equalsIgnoreCase(merchants.get(position).getScheduledPaymentEnabled());
                    Intent intent = null;
                    // Favourite mode is checked first. In schedule mode a merchant without the
                    // flag falls through to payment, which is ActPayment on API 23 (M) and above
                    // and ActPaymentLower below.
                    if (isFavAdd) {
                        intent = new Intent(context, ActFavourite.class);
                        intent.putExtra("isUtilityAccountChangable", merchants.get(position).getIsAdditionalApiRequired());
                    } else if (isAddSchedule && isSchedulePaymentEnabled) {
                        intent = new Intent(context, ActNewSchedulePayment.class);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(context, ActPayment.class);
                        } else {
                            intent = new Intent(context, ActPaymentLower.class);
                        }
                    }

                    intent.putExtra("utility_merchant_id", merchants.get(position).getUtilityMerchantId());
                    intent.putExtra("name", merchants.get(position).getUtilityMerchantName());
                    intent.putExtra("logo", merchants.get(position).getLogoImagePath());
                    intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
                    intent.putExtra("label_text", merchants.get(position).getReferenceAccountLabel());
                    intent.putExtra("utilityProviderId", String.valueOf(merchants.get(position).getUtilityProviderId()));
                    intent.putExtra("currencies", merchants.get(position).getAllowedCurrencies());
                    intent.putExtra("utilMerchCode", merchants.get(position).getUtilityCode());
                    intent.putExtra("utilProviderCode", merchants.get(position).getUtilityProviderCode());
                    // Provider code bakong, in any case, gives BAKONG_TOPUP before the category is
                    // looked at; otherwise a TELCO category gives TELCO and any other gives
                    // UTILITY_MERCHANT.
                    intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", merchants.get(position).getUtilityProviderCode().equalsIgnoreCase("bakong") ? TransactionType.BAKONG_TOPUP.getName() : category.getCode().equalsIgnoreCase("TELCO") ? TransactionType.TELCO.getName() : TransactionType.UTILITY_MERCHANT.getName());
                    if (merchants.get(position).getAccountFormat() != null) {
                        if ("TELCO".equalsIgnoreCase(category.getCode())) {
                            // TELCO formats split at the first pipe only. Example: "AB|C|D" gives
                            // accFormat "AB" and accRegex "C|D". A format of one character or a
                            // blank format is not put, and no pipe means no accRegex.
                            String[] s = merchants.get(position).getAccountFormat().split("\\|", 2);
                            if (!s[0].trim().isEmpty() && s[0].length() > 1)
                                intent.putExtra("accFormat", s[0]);
                            if (s.length > 1 && !s[1].trim().isEmpty())
                                intent.putExtra("accRegex", s[1]);
                        } else {
                            // Other categories split at every pipe, and trailing empty parts are
                            // dropped. Example: "X" or "X|" puts accRegex "X". "X|Y|Z" puts
                            // accFormat "X" and accRegex "Y" and ignores "Z". "|Y" puts only
                            // accRegex "Y".
                            String s[] = merchants.get(position).getAccountFormat().split("\\|");

                            if (s.length == 1)
                                intent.putExtra("accRegex", s[0]);
                            else if (s.length > 1) {
                                if (!s[0].trim().isEmpty())
                                    intent.putExtra("accFormat", s[0]);
                                if (!s[1].trim().isEmpty())
                                    intent.putExtra("accRegex", s[1]);
                            }
                        }
                    }
                    // Every target gets additionalApi, while the favourite screen also gets the
                    // same value as isUtilityAccountChangable.
                    intent.putExtra("additionalApi", merchants.get(position).getIsAdditionalApiRequired());
                    context.startActivity(intent);
                }
            });
            return v;
        }
    }
}
