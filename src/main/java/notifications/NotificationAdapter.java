/*
 * Binds the caller's list of NotificationResponse items to rows built in code and reacts to taps.
 * Binding reads the title, body, server date and read flag of each item. Tapping a row calls
 * open(), which first marks an unread item read and then decides on the screen to start from the
 * item's data. Both the list and the activity are held, not copied, so the caller and
 * NotificationPaginator work on the same items.
 */
package notifications;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.merchant.MerchantType;
import json.JsonMapper;
import kh.ipay.mobile.models.notification.Notification;
import kh.ipay.mobile.models.notification.NotificationData;
import kh.ipay.mobile.models.notification.NotificationResponse;
import kh.ipay.mobile.models.notification.RequestPayment;
import kh.ipay.mobile.models.notification.RequestPayment_FTAdditionalValue;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.notifications.ActNotificationPopUp;

/**
 * Rows of the notification inbox: title (bold while unread), message and date. Tapping a row
 * marks it read, on the server and in the list, and opens it for a result under
 * {@link #OPEN_REQUEST_CODE}: an open money request on the payment screen, anything else in
 * ActNotificationPopUp. The adapter shows the caller's list itself, so items the
 * caller appends appear after notifyDataSetChanged().
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /** Request code of the opened notification; ActNotification rebuilds its lists on return. */
    public static final int OPEN_REQUEST_CODE = 99;
    /**
     * Read flag value; the check ignores case, so "y" also counts as read, and any other value,
     * null included, counts as unread.
     */
    static final String READ = "Y";

    private final Activity activity;
    /**
     * The caller's own list object; a null list gives zero rows.
     */
    private final ArrayList<NotificationResponse> notifications;

    public NotificationAdapter(Activity activity, ArrayList<NotificationResponse> notifications) {
        this.activity = activity;
        this.notifications = notifications;
    }

    /**
     * serverDate is taken as epoch milliseconds and shown in the device's time zone. The English
     * locale keeps month and AM/PM names in English whatever the device language is.
     */
    static String formatDate(long serverDate) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(serverDate));
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, int position) {
        NotificationResponse item = notifications.get(position);
        Notification notification = item.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;
        holder.titleView.setText(title);
        // A missing or empty title removes the title row from the layout instead of leaving a
        // blank line.
        holder.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        holder.bodyView.setText(body);
        // A date of zero or less shows as empty text rather than the start of the epoch.
        holder.dateView.setText(item.getServerDate() > 0 ? formatDate(item.getServerDate()) : "");
        // Title and body are bold together while the item is unread and return to normal weight
        // once the row is rebound after open().
        boolean unread = !READ.equalsIgnoreCase(item.getIsRead());
        holder.titleView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.bodyView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind time, because rows can
                // move after a swipe or undo. NO_POSITION means the row is being removed, so the
                // tap is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    open(position);
                }
            }
        });
    }

    private void open(int position) {
        NotificationResponse item = notifications.get(position);
        // Only an unread item is marked. The local flag is set even when the activity is not an
        // ActCommon, and in that case no server call is made.
        if (!READ.equalsIgnoreCase(item.getIsRead())) {
            if (activity instanceof ActCommon) {
                ((ActCommon) activity).markNotificationRead(item.getNotificationId());
            }
            item.setIsRead(READ);
            // Rebinding this row drops the bold weight at once.
            notifyItemChanged(position);
        }
        NotificationData data = item.getData();
        // The type check compares the enum name with the payload's type, ignoring case.
        if (data != null && NotificationType.FUNDS_REQUEST.name().equalsIgnoreCase(data.getNotificationType())) {
            JsonMapper mapper = new JsonMapper();
            // The payload is turned into JSON and read back, which converts the loosely typed data
            // into a RequestPayment.
            RequestPayment request = mapper.fromJson(mapper.toJson(data.getData()), RequestPayment.class);
            // Only a request still in the PENDING state goes to payment; any other status, or a
            // payload that cannot be read, falls through to the popup.
            if (request != null && "PENDING".equalsIgnoreCase(request.getStatus())) {
                // An open money request is paid to the requester on the payment screen.
                Intent pay = new Intent(activity, ActPayment.class);
                pay.putExtra("upid", request.getRequestUpId());
                pay.putExtra("name", request.getName());
                // The amount is passed as text, for example a value of 12.5 becomes "12.5".
                pay.putExtra("amount", String.valueOf(request.getRequestAmount()));
                pay.putExtra("currencyType", request.getCurrencyType());
                pay.putExtra("payee_type", MerchantType.Customer_payment.name());
                pay.putExtra("additionalValue", new RequestPayment_FTAdditionalValue(request.getId(),
                        item.getNotificationId(), request.getRelationalNotificationId()));
                activity.startActivityForResult(pay, OPEN_REQUEST_CODE);
                // Returning here keeps the popup from opening as well.
                return;
            }
        }
        Notification notification = item.getNotification();
        Intent intent = new Intent(activity, ActNotificationPopUp.class);
        intent.putExtra("date", item.getServerDate() > 0 ? formatDate(item.getServerDate()) : "");
        intent.putExtra("title", notification != null ? notification.getTitle() : null);
        intent.putExtra("body", notification != null ? notification.getBody() : null);
        intent.putExtra("image", notification != null ? notification.getIcon() : null);
        activity.startActivityForResult(intent, OPEN_REQUEST_CODE);
    }

    @Override
    public int getItemCount() {
        return notifications == null ? 0 : notifications.size();
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView bodyView;
        final TextView dateView;

        NotificationViewHolder(ViewGroup parent) {
            // The row is a vertical LinearLayout built in code, with no layout file.
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // 12 dp is converted to pixels for the current screen; at a density of 2.0 that is 24
            // px on every side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            TypedValue ripple = new TypedValue();
            // The touch ripple is used only when the theme resolves the attribute.
            if (parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
                row.setBackgroundResource(ripple.resourceId);
            }
            titleView = new TextView(parent.getContext());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bodyView = new TextView(parent.getContext());
            // A long body is cut after two lines and ends with an ellipsis.
            bodyView.setMaxLines(2);
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            dateView = new TextView(parent.getContext());
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(titleView);
            row.addView(bodyView);
            row.addView(dateView);
        }
    }
}
