/*
 * Shows one category's merchants as logo-and-name tiles. A logo tap starts the next screen with
 * the merchant's details as intent extras. Merchants whose search flag is false stay in the list
 * but are hidden. The target screen is chosen from the constructor flags: the favourite screen
 * first, then scheduled payment if the merchant allows recurring, otherwise a payment screen
 * picked by platform level. The category code decides the transaction type and how the
 * account-format string is split into format and regex extras.
 */
package app.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import api.ImageLoader;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.ui.favourite.ActFavourite;
import kh.ipay.mobile.ui.favourite.schedule_payment.ActNewSchedulePayment;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

public class UtilityMerchantAdapter extends RecyclerView.Adapter<UtilityMerchantAdapter.UtilityMerchantViewHolder> {

    ArrayList<UtilityMerchantRequest> merchants;
    Context context;
    boolean isFavourite;
    boolean isScheduled;
    String categoryCode;
    String defaultFlag = "N";

    public UtilityMerchantAdapter(ArrayList<UtilityMerchantRequest> merchants, Context context, boolean isFavourite, boolean isScheduled, String code) {
        this.merchants = merchants;
        this.context = context;
        this.isFavourite = isFavourite;
        this.isScheduled = isScheduled;
        this.categoryCode = code;
    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }

    @Override
    public void onBindViewHolder(UtilityMerchantViewHolder holder, int position) {
        // Non-search tiles are set to GONE rather than removed, so getItemCount still counts them
        // and positions stay aligned with the list.
        if (merchants.get(position).getSearch()) {
            holder.layout.setVisibility(View.VISIBLE);
            // Only a non-blank logo path is loaded; if the load call throws, a fallback drawable
            // is shown instead.
            if (null != merchants.get(position).getLogoImagePath() && !merchants.get(position).getLogoImagePath().trim().isEmpty()) {
                try {
                    ImageLoader.getInstance(context).load(merchants.get(position).getLogoImagePath()).into(holder.logoImage);
                } catch (Exception e) {
                    holder.logoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ft_favourite));
                }
            } else {
                // Without a path, any pending load for this recycled ImageView is cancelled first,
                // so a late result for an earlier merchant cannot land in it; then the image is
                // cleared.
                ImageLoader.getInstance(context).cancelRequest(holder.logoImage);
                holder.logoImage.setImageDrawable(null);
            }

            holder.nameText.setText(merchants.get(position).getUtilityMerchantName());
            holder.logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recurring counts as enabled only for a case-insensitive "Y"; null or any
                    // other value gives false.
                    boolean recurringEnabled = "Y".equalsIgnoreCase(merchants.get(position).getScheduledPaymentEnabled());

                    Intent intent;
                    // Favourite takes priority, so with both flags true the favourite screen
                    // opens. A scheduled flag on a merchant without recurring falls through to the
                    // payment screens.
                    if (isFavourite) {
                        intent = new Intent(context, ActFavourite.class);
                        intent.putExtra("isUtilityAccountChangable", merchants.get(position).getIsAdditionalApiRequired());
                    } else if (isScheduled && recurringEnabled) {
                        intent = new Intent(context, ActNewSchedulePayment.class);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(context, ActPayment.class);
                    } else {
                        intent = new Intent(context, ActPaymentLower.class);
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
                    // The provider code is checked first, so a matching top-up provider inside the
                    // TELCO category still gets the top-up type. Both the provider code and the
                    // category code must be non-null here, or the click throws.
                    TransactionType transactionType = merchants.get(position).getUtilityProviderCode().equalsIgnoreCase("bakong") ? TransactionType.BAKONG_TOPUP : categoryCode.equalsIgnoreCase("TELCO") ? TransactionType.TELCO : TransactionType.UTILITY_MERCHANT;
                    intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", transactionType.getName());

                    // Account format is "format|regex"
                    if (null != merchants.get(position).getAccountFormat() && !merchants.get(position).getAccountFormat().trim().isEmpty()) {
                        // TELCO splits into at most two parts, so a regex containing | stays
                        // whole. For example, "AB|x|y" gives format "AB" and regex "x|y". A format
                        // of one character or blank is dropped, and a string with no | yields no
                        // regex.
                        if ("TELCO".equalsIgnoreCase(categoryCode)) {
                            String[] values = merchants.get(position).getAccountFormat().split("\\|", 2);
                            if (!values[0].trim().isEmpty() && values[0].length() > 1) {
                                intent.putExtra("accFormat", values[0]);
                            }
                            if (values.length > 1 && !values[1].trim().isEmpty()) {
                                intent.putExtra("accRegex", values[1]);
                            }
                        } else {
                            // Other categories split on every |, and a single part is taken as a
                            // regex. For example, "AB|x|y" gives format "AB" and regex "x", and
                            // the rest is dropped. split removes trailing empty parts, so "AB|"
                            // becomes the regex "AB".
                            String[] values = merchants.get(position).getAccountFormat().split("\\|");
                            if (values.length == 1) {
                                intent.putExtra("accRegex", values[0]);
                            } else if (values.length > 1) {
                                if (!values[0].trim().isEmpty()) {
                                    intent.putExtra("accFormat", values[0]);
                                }
                                if (!values[1].trim().isEmpty()) {
                                    intent.putExtra("accRegex", values[1]);
                                }
                            }
                        }
                    }
                    // Sent to every target screen; only the favourite screen also gets
                    // isUtilityAccountChangable with the same value.
                    intent.putExtra("additionalApi", merchants.get(position).getIsAdditionalApiRequired());
                    context.startActivity(intent);
                }
            });
        } else {
            holder.layout.setVisibility(View.GONE);
        }
    }

    @Override
    public UtilityMerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_item, parent, false);
        UtilityMerchantViewHolder viewHolder = new UtilityMerchantViewHolder(view);
        return viewHolder;
    }


    /**
     * Holds the tile's logo, its name, and the container whose visibility hides non-search
     * merchants.
     */
    public class UtilityMerchantViewHolder extends RecyclerView.ViewHolder {
        ImageView logoImage;
        TextView nameText;
        RelativeLayout layout;

        public UtilityMerchantViewHolder(View itemView) {
            super(itemView);
            logoImage = (ImageView) itemView.findViewById(R.id.merchant_logo);
            nameText = (TextView) itemView.findViewById(R.id.merchant_name);
            layout = (RelativeLayout) itemView.findViewById(R.id.merchant_layout);
        }
    }
}
