/*
 * Shows the standing orders set up from one of the user's verified bank accounts, and lets the
 * user view, edit, delete or add them. On creation it fetches the user's accounts, keeps only
 * verified ones in parallel upid and nickname lists, and fills the account spinner with the
 * default account preselected. Each spinner selection stores that upid and calls
 * loadStandingOrders, which requests that payer's orders and binds them through the inner
 * StandingOrderAdapter. Tapping a row stores it in selectedOrder and shows the bottom sheet, whose
 * details, edit and delete actions all read that shared field. Deleting goes through a
 * confirmation dialog and a DELETE request, and the list is reloaded when the delete succeeds.
 */
package kh.ipay.mobile.ui.bank.m_banking.standing_order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import api.ResponseListener;

import androidx.core.content.ContextCompat;

import device.DeviceInfo;

import dialog.DialogType;

import app.util.AmountFormatter;

import json.JsonMapper;

import network.ResponseCode;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.standingorder.StandingOrderDetail;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

/**
 * Holds the views, the account lists and the currently chosen order, which are shared between the
 * network callbacks, the click listeners and the list adapter.
 */
public class ActStandingOrders extends ActCommon implements Serializable {
    private RelativeLayout bottomSheet, bottomSheetCancel, addButton, emptyLayout;
    private ListView standingOrderList;
    private Spinner accountSpinner;

    /**
     * Parallel lists filled in the same order, so spinner position i maps to upids.get(i); only
     * verified accounts are added to either.
     */
    List<String> upids, nicknames;
    /**
     * Payer upid used as the query parameter by loadStandingOrders; it is set to the default
     * account's upid while accounts load, and replaced on each spinner selection.
     */
    private String selectedUpid = null;
    private ArrayList<AssociatedBankAccount> associatedAccounts;
    /**
     * The adapter is given this same list instance, so clearing or filling it changes what the
     * ListView shows once the adapter is notified or replaced.
     */
    private ArrayList<StandingOrderDetail> standingOrders;
    /**
     * Starts as an empty object so the bottom-sheet actions have an instance to read; a row tap
     * replaces it with the tapped order.
     */
    private StandingOrderDetail selectedOrder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_act_standing_orders);

        accountSpinner = findViewById(R.id.spnFromAccounts);
        standingOrderList = findViewById(R.id.lvStandingOrder);
        bottomSheet = findViewById(R.id.lytBottomSheet);
        bottomSheetCancel = findViewById(R.id.btomSheetCancel);

        addButton = findViewById(R.id.btnAddSO);

        // These three rows and the cancel row live inside the bottom sheet, which only becomes
        // visible after a list row is tapped.
        LinearLayout showDetailsLayout = findViewById(R.id.show_so_details);
        LinearLayout editSoLayout = findViewById(R.id.edit_so);
        LinearLayout deleteSoLayout = findViewById(R.id.delete_so);
        emptyLayout = findViewById(R.id.empty);

        selectedOrder = new StandingOrderDetail();

        upids = new ArrayList<>();
        nicknames = new ArrayList<>();
        standingOrders = new ArrayList<>();

        setupActionBar(getString(R.string.standing_order), R.drawable.back, true, 0, false);
        // The standing orders are not requested here; they load only once the accounts response
        // has filled the spinner and a selection is reported.
        loadAssociatedAccounts();

        // Passes the order's fields as separate string extras; the amount is built as currency, a
        // space and the formatted amount, matching the list row text.
        showDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActStandingOrders.this, ActStandingOrderDetails.class);
                intent.putExtra("soReff", selectedOrder.getStoReference());
                intent.putExtra("fromAcc", selectedOrder.getFromAccountNo());
                intent.putExtra("toAcc", selectedOrder.getToAccountNo());
                intent.putExtra("amount", selectedOrder.getCurrencyType() + " " + AmountFormatter.format(selectedOrder.getAmount()));
                intent.putExtra("startDate", selectedOrder.getStartDate());
                intent.putExtra("endDate", selectedOrder.getEndDate());
                intent.putExtra("frequency", selectedOrder.getFrequency());
                startActivity(intent);
            }
        });

        // Opens the same screen used for adding, but with the selected order passed as the "so"
        // extra.
        editSoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActStandingOrders.this, ActNewStandingOrder.class);
                intent.putExtra("so", selectedOrder);
                startActivity(intent);
            }
        });

        // The order's payer is passed as the upid that deleteStandingOrder sends as the payer
        // query parameter.
        deleteSoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveDialog(selectedOrder.getStoReference(), selectedOrder.getPayer());
            }
        });

        bottomSheetCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.setVisibility(View.GONE);
            }
        });

        // Checks run in order: first the try-me user, then whether any account is associated, then
        // whether any is verified; only when all three pass does the new-order screen open.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the session's user id equals its try-me user id, a register prompt is shown
                // instead of opening the form.
                if (app.getSession().getUserId() == app.getSession().getTryMeUserId()) {
                    showErrorIfSessionActive(getString(R.string.register_popup_title), getString(R.string.try_me_register_popup), DialogType.INFO,
                            7, getString(R.string.close));
                } else if (app.getSession().hasAssociatedAccounts()) {
                    if (app.getSession().hasVerifiedAccounts()) {
                        Intent intent = new Intent(ActStandingOrders.this, ActNewStandingOrder.class);
                        startActivity(intent);
                    } else {
                        showErrorIfSessionActive(getString(R.string.error), getString(R.string.no_verified_accounts), DialogType.ERROR, requestCodeLogin,
                                getString(R.string.close));
                    }
                } else {
                    // With no associated accounts, a warning is shown whose button is labelled Add
                    // and which uses requestCodeAccounts.
                    showErrorIfSessionActive(getString(R.string.warning), getString(R.string.no_associated_accounts), DialogType.WARNING, requestCodeAccounts,
                            getString(R.string.add));
                }
            }
        });
    }

    /**
     * Runs once from onCreate; it appends to upids and nicknames without clearing them, and builds
     * a fresh associatedAccounts list on each successful response.
     */
    private void loadAssociatedAccounts() {
        int userId = app.getSession().getCustomerId();
        // The URL is the session's prefix, the customer id and the session's suffix joined with no
        // separator.
        String url = app.getSession().getAccountsUrlPrefix() + userId + app.getSession().getAccountsUrlSuffix();
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        // The progress indicator shown just before is hidden at the end of the callback, whatever
        // the HTTP status or parse outcome.
        app.getApiClient(ActStandingOrders.this).sendGet(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpStatus) {

                JsonMapper jsonMapper;

                int index = 0;

                // For any status other than 200 the callback only hides the progress indicator,
                // leaving the spinner empty.
                if (httpStatus == 200) {
                    jsonMapper = new JsonMapper();

                    try {
                        IpayResponseArray ipayResponseArray = jsonMapper.fromJson(response, IpayResponseArray.class);
                        // A non-success response code skips the loop, so the lists stay empty and
                        // no spinner adapter is set.
                        if (ResponseCode.success.matches(ipayResponseArray.getResponseCode())) {
                            JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());

                            associatedAccounts = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                AssociatedBankAccount associatedBankAccounts = jsonMapper.fromJson(jsonArray.get(i).toString(),
                                        AssociatedBankAccount.class);
                                // Unverified accounts are dropped entirely, so they never appear
                                // in the spinner and cannot be chosen as payer.
                                if (associatedBankAccounts.getIsVerified().equalsIgnoreCase("Y")) {
                                    associatedAccounts.add(associatedBankAccounts);
                                    upids.add(associatedBankAccounts.getUpid());
                                    if (associatedBankAccounts.getNickname() == null) {
                                        nicknames.add("No nickname");
                                    } else {
                                        nicknames.add(associatedBankAccounts.getNickname());
                                    }

                                    // Records the spinner position of the default account; for
                                    // example, with A verified, B unverified and C verified and
                                    // default, upids becomes [A, C] and index becomes 1. If no
                                    // verified account is marked default, index stays 0.
                                    if (associatedBankAccounts.getIsDefault().equalsIgnoreCase("Y")) {
                                        index = upids.size() - 1;
                                        selectedUpid = associatedBankAccounts.getUpid();
                                    }
                                }

                            }
                        }

                        if (nicknames.size() > 0) {
                            ArrayAdapter<String> nicknameAdapter = new ArrayAdapter<>(ActStandingOrders.this, android.R.layout.simple_spinner_item, nicknames);
                            nicknameAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                            accountSpinner.setAdapter(nicknameAdapter);
                            // Preselects the default account before the listener is attached.
                            accountSpinner.setSelection(index);
                            // Every selection the spinner reports reloads the order list for the
                            // newly chosen account.
                            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    selectedUpid = upids.get(i);
                                    loadStandingOrders();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        } else if (!upids.isEmpty()) {
                            selectedUpid = upids.get(0);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the success parse fails, the same body is read again as a single
                        // error object, and its code and message choose which dialog to show.
                        IpayResponseObject ipayResponse = jsonMapper.fromJson(response, IpayResponseObject.class);
                        IpayError ipayError = jsonMapper.fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);

                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                }

                showProgress(false);
            }
        });
    }

    /**
     * Reuses the logout confirmation layout and replaces its title, message and button texts for
     * the delete prompt; touching outside does not close it.
     */
    private void showRemoveDialog(final String soReference, final String upid) {
        final android.app.Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);

        Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessage);

        title.setText(getString(R.string.remove));
        message.setText(getString(R.string.confirm_so_deleted));
        okButton.setText(getString(R.string.yes));
        cancelButton.setText(getString(R.string.no));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is started before the dialog is dismissed; the dialog does not wait
                // for the response.
                deleteStandingOrder(soReference, upid);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends a DELETE for one order; the reference is appended as a path segment and the payer is
     * URL-encoded as a query parameter.
     */
    public void deleteStandingOrder(String soReference, String upid) {
        try {
            // For example, reference SO1 with payer "a b" gives the user's standing-orders URL
            // followed by "/SO1?payer=a+b", since URLEncoder encodes a space as a plus sign.
            String url = app.getSession().getStandingOrdersUrl(app.getSession().getUserId())
                    + "/" + soReference + "?payer=" +
                    URLEncoder.encode(upid, "UTF-8");
            String deviceId = DeviceInfo.getDeviceId(this);

            showProgress(true);

            app.getApiClient(ActStandingOrders.this).sendDelete(null, url, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int httpStatus) {
                    showProgress(false);

                    JsonMapper jsonMapper;

                    // For any status other than 200 only the progress indicator is hidden, and the
                    // bottom sheet stays open.
                    if (httpStatus == 200) {
                        jsonMapper = new JsonMapper();

                        IpayResponseObject ipayResponseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                        // On success the list is reloaded for the current selectedUpid, so the
                        // deleted order disappears once the new response arrives.
                        if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                            showError(getString(R.string.success), getString(R.string.success_so_deleted), DialogType.SUCCESS,
                                    getString(R.string.err_continue));
                            loadStandingOrders();
                        } else {
                            IpayError ipayError = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                            // Error code "504" shows the connection dialog, "218" shows the
                            // server's own message as a warning, and any other code shows the
                            // server message, or a generic server error when that message is null.
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                        0, getString(R.string.close));
                            } else if (ipayError.getErrorCode().equals("218")) {
                                showError(getString(R.string.warning), ipayError.getErrorMessage(), DialogType.WARNING,
                                        getString(R.string.close));
                            } else if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }

                        // Runs after every 200 response, whether the delete succeeded or failed,
                        // so the actions sheet is closed in both cases.
                        bottomSheet.setVisibility(View.GONE);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the spinner listener and after a successful delete; it empties the shared list
     * first so the old orders disappear while the new request runs.
     */
    public void loadStandingOrders() {
        standingOrders.clear();
        // Notifies only if an adapter of this type is already attached; before the first
        // successful load the ListView has no adapter.
        if (standingOrderList.getAdapter() instanceof StandingOrderAdapter) {
            ((StandingOrderAdapter) standingOrderList.getAdapter()).notifyDataSetChanged();
        }

        String url;
        try {
            // Builds the same base URL as deleteStandingOrder with the payer as the only query
            // parameter; if encoding throws, the method returns before any request is sent.
            url = app.getSession().getStandingOrdersUrl(app.getSession().getUserId()) + "?payer=" + URLEncoder.encode(selectedUpid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        app.getApiClient(ActStandingOrders.this).sendGet(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpStatus) {
                // Progress is hidden first because every branch below either shows a dialog or
                // rebinds the list.
                showProgress(false);

                JsonMapper jsonMapper;
                if (httpStatus == 200) {
                    jsonMapper = new JsonMapper();
                    try {
                        IpayResponseArray ipayResponseArray = jsonMapper.fromJson(response, IpayResponseArray.class);
                        // The response code is not checked here; an array of orders is shown as
                        // the list, and a body that cannot be read as an array falls through to
                        // the catch block.
                        final JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());
                        if (jsonArray.length() > 0) {
                            emptyLayout.setVisibility(View.GONE);
                            standingOrderList.setVisibility(View.VISIBLE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                StandingOrderDetail standingOrder = jsonMapper.fromJson(jsonArray.get(i).toString(), StandingOrderDetail.class);

                                standingOrders.add(standingOrder);
                            }
                            // A new adapter is attached on every non-empty response, wrapping the
                            // shared standingOrders list.
                            StandingOrderAdapter adapter = new StandingOrderAdapter(ActStandingOrders.this, R.layout.standing_order_item,
                                    standingOrders);
                            standingOrderList.setAdapter(adapter);
                        } else {
                            standingOrderList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        // Returning here keeps a successful load from reaching the generic error
                        // and finish() at the end of the callback.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The body is re-read as an error object; the "504" code only shows the
                        // connection dialog and keeps the screen open, while the other cases also
                        // close the activity.
                        IpayResponseObject ipayResponse = jsonMapper.fromJson(response, IpayResponseObject.class);
                        IpayError ipayError = jsonMapper.fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);

                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            finish();
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            finish();
                        }
                        return;
                    }

                }
                // Reached only for a status other than 200; the generic server error is shown and
                // the activity is closed.
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                finish();
            }
        });

    }

    /**
     * Only the left action-bar icon is handled, by closing the screen; true is returned for any
     * view.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    /**
     * Hides the bottom sheet whenever the screen comes back, such as after returning from the
     * details or edit screen, so a stale selection's actions are not left open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bottomSheet.setVisibility(View.GONE);
    }

    /**
     * Binds each standing order to a row showing the from-account, the currency and amount, the
     * frequency and the end date, and stores the tapped order in the activity.
     */
    class StandingOrderAdapter extends ArrayAdapter {
        private Context context;
        private int layoutResId;
        /**
         * Same list instance as the activity's standingOrders, so changes made by
         * loadStandingOrders are visible here.
         */
        private ArrayList<StandingOrderDetail> items;

        int selectedPosition = -1;

        /**
         * Caches the row's text views in the row tag so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView fromAccNoText, endDateText, amountText, frequencyText;
        }

        public StandingOrderAdapter(Context context, int layoutResId, ArrayList<StandingOrderDetail> items) {
            super(context, layoutResId, items);
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A new row is inflated only when there is no recycled view; otherwise the holder is
            // taken from the recycled row's tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.fromAccNoText = row.findViewById(R.id.tvFromAccNo);
                holder.amountText = row.findViewById(R.id.tvAmount);
                holder.frequencyText = row.findViewById(R.id.tvFrequency);
                holder.endDateText = row.findViewById(R.id.tvEndDate);
                row.setTag(holder);
            } else
                holder = (ViewHolder) row.getTag();

            // Fields and the click listener are set only while the list has items.
            if (items.size() > 0) {
                holder.fromAccNoText.setText(items.get(position).getFromAccountNo());

                String formattedSendAmount = AmountFormatter.format(items.get(position).getAmount());

                holder.amountText.setText(items.get(position).getCurrencyType() + " " + formattedSendAmount);
                // Frequency codes D, W, M and Y map to the daily, weekly, monthly and yearly
                // strings; any other code leaves the frequency text unchanged.
                if (items.get(position).getFrequency().equals("D"))
                    holder.frequencyText.setText(getString(R.string.daily));
                else if (items.get(position).getFrequency().equals("W"))
                    holder.frequencyText.setText(getString(R.string.weekly));
                else if (items.get(position).getFrequency().equals("M"))
                    holder.frequencyText.setText(getString(R.string.monthly));
                else if (items.get(position).getFrequency().equals("Y"))
                    holder.frequencyText.setText(getString(R.string.yearly));

                holder.endDateText.setText(items.get(position).getEndDate());

                // Remember the tapped order and open the actions sheet for it
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures this row's position, and because it is set again
                        // on each bind, a recycled row opens the order it currently shows.
                        outerActivity().selectedOrder = items.get(position);
                        bottomSheet.setVisibility(View.VISIBLE);
                    }
                });
            }

            return row;
        }

        /**
         * Returns the enclosing activity instance, through which the click listener writes the
         * shared selectedOrder field.
         */
        private ActStandingOrders outerActivity() {
            return ActStandingOrders.this;
        }
    }
}
