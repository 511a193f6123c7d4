/*
 * Binds each gift voucher to a freshly inflated list row. A ViewHolder collects the row's
 * subviews, and the voucher at that position then fills them: title and message, the voucher
 * colour, a background image loaded by Glide, the status label, the creation date, the reference,
 * the other party's mobile number and a rounded amount badge. The direction string chosen at
 * construction decides whether the sender's or the receiver's number is shown.
 */
package app.gift;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import format.NameFormatter;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.gift.GiftVoucherResponse;
import kh.ipay.mobile.ui.gift.ActGift;

import app.util.AmountFormatter;
import app.util.DateFormats;

import app.text.GiftTextSanitizer;

/**
 * Custom adapter used to display gift voucher in list view
 */
public class GiftVoucherAdapter extends ArrayAdapter {
    /**
     * The same list is passed to the ArrayAdapter superclass, and getView reads it by position.
     */
    ArrayList<GiftVoucherResponse> vouchers;
    ActGift activity;
    int layoutResId;
    /**
     * Compared with "RCVD" ignoring case; any other value makes rows show the receiver's number.
     */
    String direction;


    public GiftVoucherAdapter(ActGift activity, int layoutResId, ArrayList<GiftVoucherResponse> categories, String direction) {
        super(activity, layoutResId, categories);
        this.vouchers = categories;
        this.activity = activity;
        this.layoutResId = layoutResId;
        this.direction = direction;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false, so the parent only supplies layout params; a new row is inflated
        // on every call.
        View row = inflater.inflate(layoutResId, parent, false);
        ViewHolder holder = null;

        if (row != null) {
            holder = new ViewHolder();

            holder.occasionTitle = (TextView) row.findViewById(R.id.occasionTitle);
            holder.occasionDescription = (TextView) row.findViewById(R.id.occasionDescription);
            holder.giftFrom = (TextView) row.findViewById(R.id.from);
            holder.dateView = (TextView) row.findViewById(R.id.tvDate);
            holder.voucherIdView = (TextView) row.findViewById(R.id.tvVoucherId);
            holder.fromToView = (TextView) row.findViewById(R.id.tvFromTo);
            holder.titleFromToView = (TextView) row.findViewById(R.id.titleFromTo);
            holder.amountView = (TextView) row.findViewById(R.id.amount);
            holder.statusView = (TextView) row.findViewById(R.id.status);
            holder.giftCardLayout = (LinearLayout) row.findViewById(R.id.giftCard);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.occasionTitle.setText(vouchers.get(position).getTitle());
        // Color.parseColor throws IllegalArgumentException unless the colour code is in a form it
        // accepts, such as "#RRGGBB"; the same holds at the amount badge below.
        holder.occasionTitle.setTextColor(Color.parseColor(vouchers.get(position).getColourCode()));
        holder.occasionDescription.setText(GiftTextSanitizer.clean(vouchers.get(position).getMessage()));
        // The sender name is formatted, then sanitized, then prefixed with the literal "From - ".
        holder.giftFrom.setText("From - " + GiftTextSanitizer.clean(NameFormatter.format(vouchers.get(position).getGiftFrom())));
        // The anonymous Glide target can only capture a final variable, so it gets this copy.
        final ViewHolder holderRef = holder;
        // Glide loads the template asynchronously and sets it as the card background once the
        // drawable is ready.
        Glide.with(activity)
                .load(vouchers.get(position).getVoucherTemplate())
                .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        holderRef.giftCardLayout.setBackground(drawable);
                    }
                });

        // Status codes are matched ignoring case, and each maps to a string resource; a code
        // matching no branch leaves the status text as the layout inflated it.
        if ("WP".equalsIgnoreCase(vouchers.get(position).getStatus())) {
            holder.statusView.setText(activity.getString(R.string.pending_status));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.orange));
        } else if ("WC".equalsIgnoreCase(vouchers.get(position).getStatus())) {
            holder.statusView.setText(activity.getString(R.string.redeemed));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.light_green));
        } else if ("E".equalsIgnoreCase(vouchers.get(position).getStatus())) {
            holder.statusView.setText(activity.getString(R.string.expired_status));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.light_red));
        } else if ("RV".equalsIgnoreCase(vouchers.get(position).getStatus())) {
            holder.statusView.setText(activity.getString(R.string.reversed));
        }

        // Reads the timestamp with a numeric zone offset; if parsing fails, reformatDate shows the
        // raw string unchanged.
        holder.dateView.setText(DateFormats.reformatDate(vouchers.get(position).getCreatedDate(),"yyyy-MM-dd'T'HH:mm:ssZ","EEE dd MMM yyyy, HH:mm"));
        holder.voucherIdView.setText(vouchers.get(position).getGiftRef());

        if (direction.equalsIgnoreCase("RCVD")) {
            holder.titleFromToView.setText(activity.getString(R.string.from));
            holder.fromToView.setText(vouchers.get(position).getSenderMobile());
        } else {
            holder.titleFromToView.setText(activity.getString(R.string.to));
            holder.fromToView.setText(vouchers.get(position).getReceiverMobile());
        }


        // Badge background: a rectangle with eight corner radii of 30 (an x and a y value for each
        // of the four corners), filled with the voucher colour and given a 3-pixel stroke in the
        // same colour.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[]{30, 30, 30, 30, 30, 30, 30, 30});
        shape.setColor(Color.parseColor(vouchers.get(position).getColourCode()));
        shape.setStroke(3, Color.parseColor(vouchers.get(position).getColourCode()));
        holder.amountView.setBackground(shape);
        // The currency and the formatted amount are joined by a single space.
        holder.amountView.setText(vouchers.get(position).getCurrency() + " " + AmountFormatter.format(vouchers.get(position).getAmount()));

        return row;
    }

    /*
      Holds references to each subview of a row
     */
    class ViewHolder {
        TextView occasionTitle;
        TextView occasionDescription;
        TextView giftFrom;
        TextView dateView;
        TextView voucherIdView;
        TextView fromToView;
        TextView titleFromToView;
        TextView amountView;
        TextView statusView;
        LinearLayout giftCardLayout;
    }

}
