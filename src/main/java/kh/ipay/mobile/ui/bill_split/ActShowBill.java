/*
 * Shows one bill-split record, passed in the launching Intent as a serialized BillDetail under the
 * "bill" extra, in one of two modes. With a "type" extra it is a received bill that the recipient
 * can accept (handing off to a payment screen) or reject; without it, it is a sent bill that its
 * creator can close. onCreate binds every view, fills in the amounts, dates, photo and participant
 * rows through the inner ParticipantAdapter, and wires the buttons to confirmation dialogs.
 * Closing and rejecting each send a request through the app's API client and finish the activity
 * only when the HTTP status is 200 and the response code matches success. The bill field is set
 * only in onCreate, and closeBill, acceptBill and rejectBill all read it.
 */
package kh.ipay.mobile.ui.bill_split;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.bill_split.BillParticipantDetails;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.serverentity.PaymentResponse;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

import app.util.AmountFormatter;
import app.util.DateFormats;

import image.ImageLoader;

import api.ResponseListener;

import app.merchant.MerchantType;

import androidx.core.content.ContextCompat;

public class ActShowBill extends ActCommon {


    RecyclerView participantList;
    /**
     * Deserialized from the "bill" Intent extra in onCreate; it stays null if that extra is
     * absent.
     */
    BillDetail bill;
    ParticipantAdapter participantAdapter;
    boolean busy = false;
    private TextView amountText, dateText, closeDateText, requestAmountText, billNameText, createdByText, receiverStatusText, receiverStatusDateText;
    /**
     * Small thumbnail in the main layout; tapping it opens billPopup.
     */
    private ImageView billPhoto;
    private Button closeButton, acceptButton, rejectButton, closePopupButton;
    private LinearLayout buttonsLayout, closeStateLayout;
    /**
     * billPopup is the full-size photo overlay, shown by showBillPopup and hidden by
     * closePopupButton.
     */
    private RelativeLayout requestLayout, photoLayout, closeLayout, billPopup, receiverStatusLayout;
    /**
     * Large image inside billPopup, loaded from the same path as billPhoto.
     */
    private ImageView billImage;

    /**
     * Only changes visibility; billImage was already loaded in onCreate, so the popup shows
     * whatever that load produced.
     */
    private void showBillPopup() {
        billPopup.setVisibility(View.VISIBLE);

    }

    /**
     * Renders one row per BillParticipantDetails entry in the list it was given; nothing in this
     * class calls a notify method, so later changes to that list are not redrawn automatically.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {
        ArrayList<BillParticipantDetails> participants;
        Context context;

        public ParticipantAdapter(Context c, ArrayList<BillParticipantDetails> participants) {
            context = c;
            this.participants = participants;
        }

        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, statusText, dateText, amountText;
            ImageView profileImage;

            public ParticipantViewHolder(View view) {
                super(view);
                nameText = (TextView) view.findViewById(R.id.tvName);
                statusText = (TextView) view.findViewById(R.id.tvStatus);
                dateText = (TextView) view.findViewById(R.id.tvDate);
                amountText = (TextView) view.findViewById(R.id.tvAmount);
                profileImage = (ImageView) view.findViewById(R.id.ivProfile);
            }
        }

        @Override
        public int getItemCount() {
            // onCreate builds this adapter only when the participant list has at least one entry,
            // so the count is at least 1 when it is attached.
            return participants.size();
        }

        @Override
        public ParticipantAdapter.ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView attaches the row itself; passing
            // parent still lets the row's layout params resolve against it.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.participant_item, parent, false);
            ParticipantViewHolder tvh = new ParticipantViewHolder(view);
            return tvh;
        }

        @Override
        public void onBindViewHolder(ParticipantAdapter.ParticipantViewHolder holder, int i) {
            BillParticipantDetails participant = participants.get(i);
            holder.nameText.setText(participant.getParticipantName());
            // The amount is shown as given, joined to the currency with a single space, without
            // the AmountFormatter used for the header amounts.
            holder.amountText.setText(participant.getCurrencyType() + " " + participant.getContributionAmount());
            try {
                // The input must match yyyy-MM-dd'T'HH:mm:ssZ, an ISO-style timestamp with a
                // numeric zone offset. If parsing throws, the catch falls back to the raw server
                // string, so the row always shows some date text.
                holder.dateText.setText(DateFormats.reformatDate(participant.getCreatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", "EEE dd MMM yyyy , HH:mm"));
            } catch (Exception e) {
                e.printStackTrace();
                holder.dateText.setText(participant.getCreatedDate());
            }

            // Matching ignores case, so "ACCEPTED" and "accepted" both select the green style. A
            // status outside these four leaves the text and colour that the holder already had.
            if (participant.getStatus().equalsIgnoreCase("Accepted")) {
                holder.statusText.setTextColor(getResources().getColor(R.color.light_green));
                holder.statusText.setText("Accepted");
            } else if (participant.getStatus().equalsIgnoreCase("Rejected")) {
                holder.statusText.setTextColor(getResources().getColor(R.color.light_red));
                holder.statusText.setText("Rejected");
            } else if (participant.getStatus().equalsIgnoreCase("Pending")) {
                holder.statusText.setTextColor(getResources().getColor(R.color.orange));
                holder.statusText.setText("Pending");
            } else if (participant.getStatus().equalsIgnoreCase("Closed")) {
                holder.statusText.setTextColor(getResources().getColor(R.color.light_red));
                holder.statusText.setText("Closed");
            }
        }
    }

    public void closeBill() {
        // The URL is the configured base URL plus "/" plus the creator's id. The body is null and
        // the device id is sent along with it. The progress indicator is switched on here and off
        // again at the start of the callback, whatever the outcome.
        String callUrl = app.getConfig().getFenroTecUrl() + "/" + bill.getCreator().getId();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiClient(this).send(null, callUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int status) {
                showProgress(false);
                if (status == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
                    // Success needs both the 200 status and a matching response code. The nested
                    // responseObject is turned back into a string and parsed a second time as
                    // PaymentResponse to get its message.
                    if (ResponseCode.success.matches(ipayResponse.getResponseCode())) {
                        PaymentResponse paymentResponse = mapper.fromJson(ipayResponse.getResponseObject().toString(), PaymentResponse.class);
                        showError(getString(R.string.success), paymentResponse.getMessage(), DialogType.SUCCESS, getString(R.string.ok));
                        // The success dialog is shown and the activity finishes straight away; the
                        // return skips the generic error dialog below.
                        finish();
                        return;
                    }
                }
                // Reached on any non-200 status, or on a 200 whose response code does not match
                // success.
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Chooses ActPayment on API 23 (M) and above and ActPaymentLower below it. This activity is
     * not finished, so it stays under the payment screen.
     */
    public void acceptBill() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(this, ActPayment.class);
        } else {
            intent = new Intent(this, ActPaymentLower.class);
        }
        // The payee type is the enum constant's name. The amount and currency are the receiving
        // user's own share taken from receivedOwner, while the displayed payee name is the bill
        // creator's.
        intent.putExtra("payee_type", MerchantType.Bill_Split.name());
        intent.putExtra("logo", "");
        intent.putExtra("amount", bill.getReceivedOwner().getContributionAmount());
        intent.putExtra("name", bill.getCreator().getBillCreatorName());
        intent.putExtra("split_bill", bill);
        intent.putExtra("currencyType", bill.getReceivedOwner().getCurrencyType());
        startActivity(intent);
    }

    public void rejectBill() {
        // Same base URL as closeBill, but the path segment is the receivedOwner id instead of the
        // creator id. The request goes through sendWithPriority at NORMAL priority; the response
        // handling matches closeBill except that the success button says close.
        String callUrl = app.getConfig().getFenroTecUrl() + "/" + bill.getReceivedOwner().getId();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiClient(this).sendWithPriority(null, callUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int status) {
                showProgress(false);
                if (status == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(ipayResponse.getResponseCode())) {
                        PaymentResponse paymentResponse = mapper.fromJson(ipayResponse.getResponseObject().toString(), PaymentResponse.class);
                        showError(getString(R.string.success), paymentResponse.getMessage(), DialogType.SUCCESS, getString(R.string.close));
                        finish();
                        return;
                    }
                }
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Builds a custom, untitled dialog from close_bill_layout. requestWindowFeature has to run
     * before setContentView, because Android rejects feature requests once content has been added.
     * Tapping outside the dialog does not dismiss it.
     */
    public void showCloseConfirmDialog() {
        final Dialog alert = new Dialog(this);
        alert.setCanceledOnTouchOutside(false);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        alert.setContentView(R.layout.close_bill_layout);
        Button ok = (Button) alert.findViewById(R.id.btnOk);
        Button cancel = (Button) alert.findViewById(R.id.btnCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is started before the dialog is dismissed; its callback runs on its
                // own later and does not depend on the dialog.
                closeBill();
                alert.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Reuses the logout confirmation layout and overrides its title, message and OK label so it
     * asks about rejecting. OK calls rejectBill, and Cancel only dismisses the dialog.
     */
    public void showRejectDialog() {
        final Dialog alert = new Dialog(this);
        alert.setCanceledOnTouchOutside(false);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        alert.setContentView(R.layout.logout_confirm_dialog);
        Button ok = (Button) alert.findViewById(R.id.btnOk);
        Button cancel = (Button) alert.findViewById(R.id.btnCancel);
        TextView title = (TextView) alert.findViewById(R.id.tvTitle);
        TextView message = (TextView) alert.findViewById(R.id.tvmessage);
        title.setText(getString(R.string.reject));
        message.setText(getString(R.string.want_to_reject_bill));
        ok.setText(getString(R.string.yes));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectBill();
                alert.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Only the left action-bar icon does anything, and it acts as back; true is returned for every
     * view.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1053 triggers closeBill whatever the resultCode is, and even when data is
        // null.
        if (requestCode == 1053) {
            closeBill();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_bill);

        // Every view reference is looked up here, before any of the branches below use it.
        amountText = (TextView) findViewById(R.id.tvAmount);
        dateText = (TextView) findViewById(R.id.tvBillDate);
        billPhoto = (ImageView) findViewById(R.id.ivBillPhoto);
        participantList = (RecyclerView) findViewById(R.id.lvParticipant);
        closeButton = (Button) findViewById(R.id.btnClose);
        closeDateText = (TextView) findViewById(R.id.tvCloseDate);
        closeLayout = (RelativeLayout) findViewById(R.id.lytClose);
        requestLayout = (RelativeLayout) findViewById(R.id.lytRequest);
        requestAmountText = (TextView) findViewById(R.id.tvRequestAmount);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        rejectButton = (Button) findViewById(R.id.btnReject);
        buttonsLayout = (LinearLayout) findViewById(R.id.lytBtn);
        billNameText = (TextView) findViewById(R.id.tvBillName);
        createdByText = (TextView) findViewById(R.id.tvCreatedBy);
        closePopupButton = (Button) findViewById(R.id.btnClosePopUp);
        billPopup = (RelativeLayout) findViewById(R.id.lytBillPopup);
        billImage = (ImageView) findViewById(R.id.ivBillImage);
        closePopupButton = (Button) findViewById(R.id.btnClosePopUp);
        receiverStatusLayout = (RelativeLayout) findViewById(R.id.lytReciverStatus);
        receiverStatusText = (TextView) findViewById(R.id.tvReciverStatus);
        receiverStatusDateText = (TextView) findViewById(R.id.tvReciverStatusDate);
        photoLayout = (RelativeLayout) findViewById(R.id.lytPhoto);
        closeStateLayout = (LinearLayout) findViewById(R.id.lytCloseState);

        // All population and listener wiring happens only when the "bill" extra exists; without it
        // the views keep their layout defaults and no buttons respond.
        if (getIntent().hasExtra("bill")) {
            bill = (BillDetail) getIntent().getSerializableExtra("bill");
            // Received mode is chosen by whether the "type" extra is present; its value is never
            // read.
            if (getIntent().hasExtra("type")) {
                setupActionBar(getString(R.string.received_bill), R.drawable.back, true, 0, false);

                // A pending share on a bill still OPEN shows the request with its accept and
                // reject buttons and no status row. Any other combination also shows the status
                // row; ACCEPTED or REJECTED additionally hide the buttons.
                if (bill.getReceivedOwner().getStatus().equalsIgnoreCase("PENDING") && bill.getCreator().getStatus().equalsIgnoreCase("OPEN")) {
                    requestLayout.setVisibility(View.VISIBLE);
                    receiverStatusLayout.setVisibility(View.GONE);
                } else {
                    requestLayout.setVisibility(View.VISIBLE);
                    receiverStatusLayout.setVisibility(View.VISIBLE);
                    // A PENDING share on a bill that is not OPEN keeps the buttons visible and
                    // hides the status date.
                    if (bill.getReceivedOwner().getStatus().equalsIgnoreCase("PENDING")) {
                        receiverStatusText.setText(getString(R.string.pending));
                        receiverStatusText.setTextColor(getResources().getColor(R.color.insu_stat_pending));
                        receiverStatusDateText.setVisibility(View.GONE);
                    } else if (bill.getReceivedOwner().getStatus().equalsIgnoreCase("ACCEPTED")) {
                        receiverStatusText.setText(getString(R.string.accepted_status));
                        receiverStatusText.setTextColor(getResources().getColor(R.color.insu_stat_success));
                        buttonsLayout.setVisibility(View.GONE);

                        // The " on <date>" suffix is shown only when updatedDate is non-null. It
                        // uses the app-configured display format and falls back to the raw string
                        // if parsing fails.
                        if (bill.getReceivedOwner().getUpdatedDate() != null) {
                            try {
                                receiverStatusDateText.setText(" on " + DateFormats.reformatDate(bill.getReceivedOwner().getUpdatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", app.getConfig().getDateFormat()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                receiverStatusDateText.setText(" on " + bill.getReceivedOwner().getUpdatedDate());
                            }
                        }
                    } else if (bill.getReceivedOwner().getStatus().equalsIgnoreCase("REJECTED")) {
                        receiverStatusText.setText(getString(R.string.rejected));
                        receiverStatusText.setTextColor(getResources().getColor(R.color.insu_stat_expired));
                        buttonsLayout.setVisibility(View.GONE);

                        if (bill.getReceivedOwner().getUpdatedDate() != null) {
                            try {
                                receiverStatusDateText.setText(" on " + DateFormats.reformatDate(bill.getReceivedOwner().getUpdatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", app.getConfig().getDateFormat()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                receiverStatusDateText.setText(" on " + bill.getReceivedOwner().getUpdatedDate());
                            }
                        }
                    }

                }

                createdByText.setVisibility(View.VISIBLE);
                // Unlike the participant rows, the requested amount goes through AmountFormatter.
                requestAmountText.setText(bill.getReceivedOwner().getCurrencyType() + " " + AmountFormatter.format(bill.getReceivedOwner().getContributionAmount()));
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        acceptBill();
                    }
                });
                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRejectDialog();
                    }
                });
            } else {
                // Sent mode hides the request panel, the receiver status row and the created-by
                // line; only the close controls below can act.
                setupActionBar(getString(R.string.sent_bills), R.drawable.back, true, 0, false);
                requestLayout.setVisibility(View.GONE);
                receiverStatusLayout.setVisibility(View.GONE);
                createdByText.setVisibility(View.GONE);
            }
            // The first letter is upper-cased, so "dinner" becomes "Dinner". An empty name is
            // skipped because substring(0, 1) would throw on it.
            if (!bill.getCreator().getBillName().isEmpty()) {
                String billName = bill.getCreator().getBillName();
                billName = billName.substring(0, 1).toUpperCase() + billName.substring(1);
                billNameText.setText(billName);
            }
            createdByText.setText(getString(R.string.created_by) + " " + bill.getCreator().getBillCreatorName());
            amountText.setText(bill.getCreator().getCurrencyType() + " " + AmountFormatter.format(bill.getCreator().getTotalBillAmout()));
            try {
                // Loads the photo into the popup's billImage and makes the thumbnail open the
                // popup. A null path makes isEmpty throw a NullPointerException, which the catch
                // turns into hiding the whole photo section, the same result as an empty path.
                if (!bill.getCreator().getBillImagePath().isEmpty()) {
                    ImageLoader.with(this)
                            .load(bill.getCreator().getBillImagePath())
                            .into(billImage);
                    billPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBillPopup();
                        }
                    });
                } else {
                    photoLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                photoLayout.setVisibility(View.GONE);
            }
            try {
                // The same path is loaded separately into the thumbnail. Because this is a
                // separate try, a failure here hides only billPhoto.
                if (!bill.getCreator().getBillImagePath().isEmpty()) {
                    ImageLoader.with(this)
                            .load(bill.getCreator().getBillImagePath())
                            .into(billPhoto);

                } else {
                    billPhoto.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                billPhoto.setVisibility(View.GONE);
            }

            try {
                dateText.setText(DateFormats.reformatDate(bill.getCreator().getCreatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", app.getConfig().getDateFormat()));
            } catch (Exception e) {
                e.printStackTrace();
                dateText.setText(bill.getCreator().getCreatedDate());
            }

            // The "split between" label and the list are shown or hidden together.
            // LinearLayoutManager defaults to a vertical list.
            if (bill.getParticipant().size() > 0) {
                findViewById(R.id.tvSplitBetween).setVisibility(View.VISIBLE);
                participantList.setVisibility(View.VISIBLE);
                participantAdapter = new ParticipantAdapter(this, bill.getParticipant());
                participantList.setAdapter(participantAdapter);
                final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
                participantList.setLayoutManager(mLayoutManager);
            } else {
                findViewById(R.id.tvSplitBetween).setVisibility(View.GONE);
                participantList.setVisibility(View.GONE);
            }

            // A CLOSED bill hides the action buttons even if an earlier branch left them visible,
            // and shows the close date. That date uses a fixed pattern rather than the configured
            // date format.
            if (bill.getCreator().getStatus().equalsIgnoreCase("CLOSED")) {
                buttonsLayout.setVisibility(View.GONE);
                closeLayout.setVisibility(View.GONE);
                closeStateLayout.setVisibility(View.VISIBLE);
                try {
                    closeDateText.setText(" on " + DateFormats.reformatDate(bill.getCreator().getUpdatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", "EEE dd MMM yyyy , HH:mm"));

                } catch (Exception e) {
                    e.printStackTrace();
                    closeDateText.setText(" on " + bill.getCreator().getUpdatedDate());
                }
            } else {

                // Only sent mode (no "type" extra) offers the close button on a bill that is not
                // closed.
                if (!getIntent().hasExtra("type")) {
                    closeLayout.setVisibility(View.VISIBLE);
                } else {
                    closeLayout.setVisibility(View.GONE);
                }
                closeStateLayout.setVisibility(View.GONE);
            }
            // Both listeners are set in every mode, but they can only fire when their buttons are
            // visible.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCloseConfirmDialog();

                }
            });
            closePopupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    billPopup.setVisibility(View.GONE);
                }
            });
        }


    }
}
