/*
 * Android fragment that lists the user's scheduled payments and lets them add, edit or delete one.
 * onCreateView binds the views and wires the click handlers. Unless the user is a guest, it then
 * calls loadSchedules, which empties the shared list, fetches schedules from the server and
 * installs a ScheduledPaymentAdapter over that list. Tapping a row stores it in selectedPayment
 * and opens a bottom sheet whose edit and delete actions read that field, so a row must be tapped
 * before either action. The hosting activity must be ActMyFavourites, which supplies the config,
 * request client, progress indicator and result dialogs.
 */
package app.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.serverentity.PaymentResponse;
import kh.ipay.mobile.models.sheduled_payment.ScheduledPayment;
import kh.ipay.mobile.ui.favourite.ActMyFavourites;
import kh.ipay.mobile.ui.favourite.schedule_payment.ActNewSchedulePayment;
import kh.ipay.mobile.ui.merchant.ActUtilityMerchant;

import org.json.JSONArray;

import api.ResponseListener;
import app.merchant.MerchantType;
import app.util.AmountFormatter;
import app.util.DateFormats;
import androidx.core.content.ContextCompat;
import device.DeviceInfo;
import dialog.DialogType;
import image.ImageLoader;
import json.JsonMapper;
import network.ResponseCode;

public class ScheduledPaymentFragment extends Fragment {

    /**
     * Assigned in onCreateView by casting getActivity(); any other host makes that cast throw
     * ClassCastException.
     */
    ActMyFavourites activity;
    private RelativeLayout  sendMoneyButton, payBillButton, addScheduleButton;
    private RelativeLayout scheduleTopLayout;
    private ImageView closeImage;
    private ListView scheduleList;
    private RelativeLayout bottomSheet, bottomSheetCloseButton;
    private RelativeLayout emptyView;
    private TextView editText;
    private LinearLayout deleteLayout, editLayout;
    /**
     * Backing list shared with every adapter this fragment creates; loadSchedules clears and
     * refills this same instance rather than replacing it.
     */
    private ArrayList<ScheduledPayment> schedulePayments;
    /**
     * Written only by a row tap in the adapter; the edit and delete handlers read it, and it stays
     * null until a row has been tapped.
     */
    private ScheduledPayment selectedPayment;

    /**
     * Reuses the logout confirmation layout with schedule-removal texts; only the yes button leads
     * to deleteSchedule, always for the current selectedPayment.
     */
    private void showDeleteDialog() {
        Dialog dialog = new Dialog(activity);
        // Outside touches cannot close the dialog, so the user must answer yes or no.
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button btnOk = dialog
                .findViewById(R.id.btnOk);
        Button btnCancel = dialog
                .findViewById(R.id.btnCancel);
        TextView tvTitle = dialog
                .findViewById(R.id.tvTitle);
        TextView tvMessage = dialog
                .findViewById(R.id.tvmessage);

        tvTitle.setText(getString(R.string.remove));
        tvMessage.setText(getString(R.string.confirm_schedule_deleted));
        btnOk.setText(getString(R.string.yes));
        btnCancel.setText(getString(R.string.no));

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                    // The delete request is asynchronous, so the dialog closes right away while
                    // the progress indicator covers the wait.
                    deleteSchedule(selectedPayment);
                    dialog.dismiss();



            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the URL by appending the payment id directly to the configured delete URL, for
     * example id 42 gives that URL followed by "42", then sends a DELETE with the device id.
     */
    public void deleteSchedule(ScheduledPayment payment) {
        String url = activity.app.getConfig().getDeleteScheduleUrl() + String.valueOf(payment.getId());
        String deviceId = DeviceInfo.getDeviceId(activity);
        activity.showProgress(true);
        activity.app.getRequestClient(activity)
                .delete(null,
                        url,
                        deviceId,
                        new ResponseListener() {

                            @Override
                            public void onRequestComplete(String responseString,
                                                          int statusCode) {
                                // Progress is hidden first so it never stays on screen, whatever
                                // the outcome.
                                activity.showProgress(
                                        false);
                                // Success needs both HTTP 200 and a response code matching
                                // success; a non-200 status or any other code falls through to the
                                // generic server error below.
                                if (statusCode == 200) {
                                    JsonMapper jsonMapper = new JsonMapper();
                                    IpayResponseObject response = jsonMapper
                                            .fromJson(responseString,
                                                    IpayResponseObject.class);
                                    if (ResponseCode.success.matches(response.getResponseCode())) {
                                        // The nested responseObject is parsed a second time as
                                        // PaymentResponse so the server's own message can be shown
                                        // in the success dialog.
                                        PaymentResponse paymentResponse = jsonMapper
                                                .fromJson(response.getResponseObject().toString(), PaymentResponse.class);
                                        activity.showError(
                                                getString(R.string.success),
                                                paymentResponse.getMessage(),
                                                DialogType.SUCCESS, getString(R.string.close));
                                        // Reloading refetches the list so the removed schedule
                                        // disappears; the return skips the error dialog that
                                        // follows.
                                        loadSchedules();
                                        return;
                                    }
                                }
                                activity.showError(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        });
    }

    /**
     * Fetches the schedule list and rebuilds the adapter; it is called on first display and again
     * after each successful delete.
     */
    public void loadSchedules() {
        // Clearing and notifying before the request empties the visible rows during loading,
        // because the current adapter wraps this same list; on the first call there is no adapter
        // yet.
        schedulePayments.clear();
        if (scheduleList.getAdapter() != null)
            ((ArrayAdapter) scheduleList.getAdapter()).notifyDataSetChanged();
        String url = activity.app.getConfig().getScheduleListUrl();
        String deviceId = DeviceInfo.getDeviceId(activity);
        activity.showProgress(true);
        activity.app.getRequestClient(activity)
                .get(null,
                        url,
                        deviceId,
                        new ResponseListener() {

                            @Override
                            public void onRequestComplete(String responseString,
                                                          int statusCode) {
                                activity.showProgress(
                                        false);
                                if (statusCode == 200) {
                                    JsonMapper jsonMapper = new JsonMapper();
                                    // Any failure while parsing, such as a responseObject that is
                                    // not a JSON array, lands in the catch block, which reads the
                                    // body as an error object instead.
                                    try {
                                        {
                                            IpayResponseArray response = jsonMapper
                                                    .fromJson(responseString,
                                                            IpayResponseArray.class);
                                            JSONArray ipayResponseArray = new JSONArray(response.getResponseObject().toString());
                                            // An empty array shows the empty view without
                                            // installing a new adapter; any earlier adapter stays
                                            // attached but its list was already cleared above.
                                            if (ipayResponseArray.length() > 0) {
                                                for (int i = 0; i < ipayResponseArray.length(); i++) {
                                                    ScheduledPayment scheduledPayment = jsonMapper.fromJson(ipayResponseArray.getJSONObject(i).toString(),
                                                            ScheduledPayment.class);
                                                    schedulePayments.add(scheduledPayment);

                                                }

                                                // A fresh adapter is built on every load, always
                                                // wrapping the shared schedulePayments list.
                                                ScheduledPaymentAdapter scheduledPaymentAdapter =
                                                        new ScheduledPaymentAdapter(activity,
                                                                R.layout.scheduled_payment_list_item,
                                                                schedulePayments);
                                                scheduleList.setAdapter(scheduledPaymentAdapter);
                                            } else {
                                                emptyView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Parses the whole body as IpayResponseObject and its
                                        // responseObject as IpayError; if this second parse also
                                        // throws, the exception leaves the callback.
                                        IpayError errorResponse =  jsonMapper
                                                .fromJson(
                                                        jsonMapper
                                                                .fromJson(responseString,
                                                                        IpayResponseObject.class)
                                                                .getResponseObject().toString(),
                                                        IpayError.class);
                                        // Error code "335" is handled as "no schedules": the list
                                        // and adapter are cleared and the empty view shown, with
                                        // no error dialog.
                                        if (errorResponse.getErrorCode().equalsIgnoreCase("335")) {
                                            schedulePayments.clear();
                                            scheduleList.setAdapter(null);
                                            emptyView.setVisibility(View.VISIBLE);
                                        } else if (errorResponse.getErrorMessage() != null) {
                                            activity.showError(
                                                    getString(R.string.error),
                                                    errorResponse.getErrorMessage(),
                                                    DialogType.ERROR, getString(R.string.close));
                                        } else {
                                            activity.showError(
                                                    getString(R.string.error),
                                                    getString(R.string.error_server),
                                                    DialogType.ERROR, getString(R.string.close));
                                        }
                                        return;
                                    }
                                } else {
                                    // Any non-200 status gets the generic server error without
                                    // inspecting the body.
                                    activity.showError(
                                            getString(R.string.error),
                                            getString(R.string.error_server),
                                            DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, casts the host, binds views and wires handlers, and creates the shared
     * list before any load can run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.frag_scheduled_payment, container, false);
        activity = (ActMyFavourites) getActivity();

        addScheduleButton = view.findViewById(R.id.btnAddSchedule);
        scheduleTopLayout = view.findViewById(R.id.lytScheduleTop);
        closeImage = view.findViewById(R.id.ivClose);
        scheduleList = view.findViewById(R.id.scheduleParentList);
        bottomSheet = view.findViewById(R.id.lytBottomSheet);
        bottomSheetCloseButton = view.findViewById(R.id.bottomSheetClose);
        emptyView = view.findViewById(R.id.empty);
        sendMoneyButton = view.findViewById(R.id.btnSendMoney);
        payBillButton = view.findViewById(R.id.btnPayBill);
        editText = view.findViewById(R.id.tvEdit);
        deleteLayout = view.findViewById(R.id.lytDelete);
        editLayout = view.findViewById(R.id.lyt_edit);
        // Must exist before loadSchedules below and before any adapter is built, since both use
        // this list.
        schedulePayments = new ArrayList<>();

        // Opening the top panel exposes the add options; closeImage and the pay-bill action hide
        // it again.
        addScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduleTopLayout.setVisibility(View.VISIBLE);


            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduleTopLayout.setVisibility(View.GONE);
            }
        });

        // Opens the utility merchant screen with the IsAddSchedule flag and finishes the host
        // activity, so back navigation does not return to this list.
        payBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduleTopLayout.setVisibility(View.GONE);
                Intent utilityMerchantIntent = new Intent(activity, ActUtilityMerchant.class);
                utilityMerchantIntent.putExtra("IsAddSchedule", true);
                startActivity(utilityMerchantIntent);
                activity.finish();
            }
        });

        // Starts a new fund-transfer schedule; unlike pay bill, the host activity stays open and
        // the top panel is left as it is.
        sendMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newSchedulePayment = new Intent(activity, ActNewSchedulePayment.class);
                newSchedulePayment.putExtra("payee_type", MerchantType.Fund_transfer.name());
                startActivity(newSchedulePayment);
            }
        });

        bottomSheetCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            bottomSheet.setVisibility(View.GONE);
            }
        });

        // Opens the schedule editor with the tapped payment under "edit" plus type-specific
        // extras; it relies on selectedPayment having been set by a row tap.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.setVisibility(View.GONE);

                Intent newSchedulePayment = new Intent(activity, ActNewSchedulePayment.class);
                newSchedulePayment.putExtra("edit", selectedPayment);
                // The schedule type string is compared with enum constant names, for example
                // "SHEDULE_BILL_PAYMENT" selects the utility merchant extras; any other string
                // adds only the "edit" extra, and a null type throws here.
                if (selectedPayment.getScheduleType().equals(ScheduleType.SHEDULE_PAYMENT_FUND_TRANSFER.name())) {
                    newSchedulePayment.putExtra("payee_type", MerchantType.Fund_transfer.name());
                    newSchedulePayment.putExtra("logo", selectedPayment.getBankLogo());
                    newSchedulePayment.putExtra("name", selectedPayment.getPayeeBankName());
                    newSchedulePayment.putExtra("currencies", selectedPayment.getTxnCurrencyType());
                } else if (selectedPayment.getScheduleType().equals(ScheduleType.SHEDULE_BILL_PAYMENT.name())) {
                    newSchedulePayment.putExtra("payee_type", MerchantType.Utility_merchant.name());
                    newSchedulePayment.putExtra("name", selectedPayment.getUtilityMerchantName());
                    newSchedulePayment.putExtra("logo", selectedPayment.getUtilityMerchantLogo());
                    newSchedulePayment.putExtra("utility_merchant_id", selectedPayment.getUtilityMerchantId());
                }

                startActivity(newSchedulePayment);
            }
        });

        // Hides the sheet before asking for confirmation; the dialog then deletes whatever
        // selectedPayment holds.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.setVisibility(View.GONE);
                    showDeleteDialog();

            }
        });



        // Guests trigger no request, so their list stays empty and the empty view keeps its layout
        // visibility.
        if (activity.app.getConfig().getUserType() != activity.app.getConfig().getGuestUserType())
            loadSchedules();
        return view;
    }

    /**
     * Binds each ScheduledPayment to a row of the given layout; it reads the shared list by
     * position, and row taps write the fragment's selectedPayment and toggle its bottom sheet.
     */
    class ScheduledPaymentAdapter extends ArrayAdapter {
        Context context;
        int layoutResId;
        ArrayList<ScheduledPayment> payments;

        public ScheduledPaymentAdapter(Context context, int layoutResourceId,
                                       ArrayList<ScheduledPayment> payments) {
            super(context, layoutResourceId, payments);
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.payments = payments;
        }

        /**
         * Parses the text with the given pattern and returns true when the date is no earlier than
         * 24 hours before now; text that cannot be parsed also returns true, so such a schedule
         * counts as not expired.
         */
        public boolean isNotExpired(String checkingDate, String pattern) {

            Date date = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                date = sdf.parse(checkingDate);
            } catch (Exception e) {
            }
            if (date == null)
                return true;

            // still valid when not older than one day before now
            if (date.compareTo(new Date(System.currentTimeMillis() - 24 * 60 * 60
                    * 1000)) >= 0)
                return true;
            return false;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.logoImage = row.findViewById(R.id.ivLogo);
                holder.toNameText = row.findViewById(R.id.tvToName);
                holder.toAccountText = row.findViewById(R.id.tvToAccount);
                holder.fromText = row.findViewById(R.id.tvFrom);
                holder.amountText = row.findViewById(R.id.tvAmount);
                holder.startDateText = row.findViewById(R.id.tvStartDate);
                holder.endDateText = row.findViewById(R.id.tvEndDate);
                holder.frequencyText = row.findViewById(R.id.tvFrequency);
                holder.itemLayout = row.findViewById(R.id.item);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.fromText.setText(payments.get(position).getPayerAccountNo());
            // The amount shows the currency code and then the formatted amount, separated by one
            // space.
            holder.amountText.setText(payments.get(position).getTxnCurrencyType() + " " + AmountFormatter.format(payments
                    .get(position).getAmount()));
            holder.startDateText.setText(DateFormats.formatUtcToLocal("dd/MM/yyy", payments.get(position).getStartDate()));
            holder.endDateText.setText(DateFormats.formatUtcToLocal("dd/MM/yyy", payments.get(position).getEndDate()));
            holder.frequencyText.setText(payments.get(position).getFrequency());

            // Logo, payee name and account come from different fields depending on schedule type;
            // for fund transfers the payee mobile is shown when the account number is null.
            if (payments.get(position).getScheduleType().equals(ScheduleType.SHEDULE_PAYMENT_FUND_TRANSFER.name())) {
                ImageLoader.with(context).load(payments.get(position).getBankLogo())
                        .into(holder.logoImage);

                holder.toNameText.setText(payments.get(position).getPayeeBankName());
                holder.toAccountText.setText(payments.get(position).getPayeeAccountNo() != null ? payments.get(position).getPayeeAccountNo() : payments.get(position).getPayeeMobile());
            } else if (payments.get(position).getScheduleType().equals(ScheduleType.SHEDULE_BILL_PAYMENT.name())) {
                ImageLoader.with(context).load(payments.get(position).getUtilityMerchantLogo())
                        .into(holder.logoImage);

                holder.toNameText.setText(payments.get(position).getUtilityMerchantName());
                holder.toAccountText.setText(payments.get(position).getUtilityAccNumber());
            }

            // The end date is converted to local time in a fixed pattern and parsed back with the
            // same pattern, so the expiry check compares local times; expired end dates are
            // coloured red and others dark grey.
            if (!isNotExpired(DateFormats.formatUtcToLocal("dd-MM-yyyy HH:mm:ss", payments.get(position).getEndDate())
                    , "dd-MM-yyyy HH:mm:ss"))
                holder.endDateText.setTextColor(context.getResources().getColor(R.color.error_red));
            else
                holder.endDateText.setTextColor(context.getResources().getColor(R.color.dark_grey));


            // The listener is set again on every bind so a recycled row always refers to its
            // current position.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedPayment = payments.get(position);
                    bottomSheet.setVisibility(View.VISIBLE);
                    // Expiry is checked again at tap time; an expired schedule hides the edit
                    // action and leaves only delete in the sheet.
                    if (!isNotExpired(DateFormats.formatUtcToLocal("dd-MM-yyyy HH:mm:ss", payments.get(position).getEndDate())
                            , "dd-MM-yyyy HH:mm:ss"))
                        editLayout.setVisibility(View.GONE);
                    else
                        editLayout.setVisibility(View.VISIBLE);
                }
            });

            return row;

        }

        /**
         * Caches the row's child views so rebinding a recycled row skips repeated lookups.
         */
        class ViewHolder {
            ImageView logoImage;
            TextView toNameText;
            TextView toAccountText;
            TextView fromText;
            TextView amountText;
            TextView startDateText;
            TextView endDateText;
            TextView frequencyText;
            LinearLayout itemLayout;
        }
    }


}
