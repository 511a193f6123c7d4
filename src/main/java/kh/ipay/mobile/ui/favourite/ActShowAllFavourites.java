/*
 * Shows the user's saved favourites of one type (fund transfer, utility merchant or merchant) in a
 * grid, built from a JSON array passed in the launching intent. The activity owns the favourites
 * list and two mode flags, and FavouriteAdapter reads both: the list backs the grid and the flags
 * decide whether each row shows an edit icon, a delete icon or neither. Tapping a logo or edit
 * icon fetches the favourite's full details from the server and opens the payment or
 * favourite-edit screen with them as extras. A confirmed delete calls the server, drops the entry
 * from the shared list, refreshes the saved utility list and opens a success page; its result
 * makes the activity rebuild the grid from the trimmed list instead of re-reading the intent.
 */
package kh.ipay.mobile.ui.favourite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import callback.ApiCallback;
import api.FavouriteApi;

import device.DeviceInfo;

import dialog.DialogType;

import com.google.gson.Gson;

import app.merchant.MerchantType;

import api.ResponseListener;

import network.ResponseCode;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.favourite.Favourite;
import kh.ipay.mobile.models.favourite.FundTransferFavResponse;
import kh.ipay.mobile.models.favourite.MerchantFavResponse;
import kh.ipay.mobile.models.favourite.UtilityMerchantFavResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

import org.json.JSONArray;

import com.squareup.picasso.Picasso;

import androidx.core.content.ContextCompat;

public class ActShowAllFavourites extends ActCommon {
    private GridView gridView;
    private TextView editButton;
    private TextView deleteButton;
    /**
     * Read from the "favType" extra; the adapter maps "FUND_TRANSFER", "UTILITY_MERCHANTS" and
     * "MERCHANTS" to a payee type.
     */
    private String favType;
    private FavouriteAdapter adapter;
    /**
     * Each toggle button flips its own flag only while the other flag is false, and loadFavourites
     * resets both, so the two modes are never on together.
     */
    private boolean editMode = false;
    private boolean deleteMode = false;
    /**
     * Passed straight to the adapter as its backing list, so entries removed after a delete vanish
     * from the grid once the adapter is rebuilt.
     */
    private ArrayList<Favourite> favourites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "favTitle" extra becomes the action bar title.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_all_favourites);

        String favTitle = getIntent().getStringExtra("favTitle");
        favType = getIntent().getStringExtra("favType");
        setupActionBar(favTitle, R.drawable.back, true, 0, false);

        // Must exist before loadFavourites appends to it and before any adapter is built over it.
        favourites = new ArrayList<Favourite>();
        // Views are bound first because loadFavourites needs gridView and setupListeners needs
        // both buttons.
        bindViews();
        // true makes loadFavourites parse the "favAllList" extra, which happens only here on
        // creation.
        loadFavourites(true);
        setupListeners();

    }

    /**
     * Only the left action bar icon does anything (it goes back); the click is reported as handled
     * in every case.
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

        // Rebuild the grid after returning from the delete confirmation page
        if ((requestCode == 1056) && (resultCode == RESULT_OK)) {
            // 1056 is the request code used when the success page is launched after a delete;
            // false reuses the already-trimmed list instead of appending the intent's entries
            // again.
            loadFavourites(false);
        }

    }

    private void setupListeners() {

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While delete mode is on, this tap leaves the flags as they are and only rebuilds
                // the adapter.
                if (!deleteMode) {
                    editMode = !editMode;
                }

                // A new adapter is needed because the flags are copied into it at construction, so
                // notifying the old one would not change the icons.
                adapter = new FavouriteAdapter(ActShowAllFavourites.this, R.layout.favourite_item, editMode, deleteMode, favType);
                gridView.setAdapter(adapter);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirror of the edit toggle: ignored while edit mode is on, so the two modes stay
                // exclusive.
                if (!editMode) {
                    deleteMode = !deleteMode;
                }
                adapter = new FavouriteAdapter(ActShowAllFavourites.this, R.layout.favourite_item, editMode, deleteMode, favType);
                gridView.setAdapter(adapter);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * ArrayAdapter over the activity's favourites list; the edit and delete flags and the payee
     * type are fixed when it is constructed.
     */
    public class FavouriteAdapter extends ArrayAdapter {

        Context context;
        int layoutResId;
        MerchantType payeeType;
        Boolean editable;
        Boolean deletable;

        public FavouriteAdapter(Context c, int resId, Boolean editable, Boolean deletable, String favType) {
            super(c, resId, favourites);
            context = c;
            layoutResId = resId;

            this.editable = editable;
            this.deletable = deletable;

            // Example: "UTILITY_MERCHANTS" gives Utility_merchant; a value matching none of the
            // three leaves payeeType null.
            if (favType.equals("FUND_TRANSFER")) {
                payeeType = MerchantType.Fund_transfer;
            } else if (favType.equals("UTILITY_MERCHANTS")) {
                payeeType = MerchantType.Utility_merchant;
            } else if (favType.equals("MERCHANTS")) {
                payeeType = MerchantType.Normal_merchant;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A fresh row is inflated for every position
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(layoutResId, parent, false);

            if (row != null) {
                holder = new ViewHolder();
                holder.nameView = (TextView) row.findViewById(R.id.merchant_name);
                holder.logoView = (ImageView) row.findViewById(R.id.merchant_logo);
                holder.editView = (ImageView) row.findViewById(R.id.edit);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Any exception while binding is only printed, and the row is returned with whatever
            // had been set up to that point.
            try {
                holder.nameView.setText(favourites.get(position).getName());

                // A remote logo is loaded with Picasso when a path is present; otherwise a
                // built-in icon is chosen by payee type, with ft_favourite as the fallback.
                if (favourites.get(position).getLogoImagePath() != null) {
                    Picasso.with(context).load(favourites.get(position).getLogoImagePath()).into(holder.logoView);
                } else {
                    if (payeeType.equals(MerchantType.Fund_transfer)) {
                        holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.send_money_ic));
                    } else if (payeeType.equals(MerchantType.Utility_merchant)) {
                        holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.paybill_ic));
                    } else if (payeeType.equals(MerchantType.Normal_merchant)) {
                        holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.merchant_icon));
                    } else {
                        holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ft_favourite));
                    }

                }

                // With both flags false neither block runs, and the icon keeps the visibility
                // given by the row layout.
                if (editable && !deletable) {
                    holder.editView.setImageResource(R.drawable.fav_edit);
                    holder.editView.setVisibility(View.VISIBLE);
                }
                if (deletable && !editable) {
                    holder.editView.setImageResource(R.drawable.fav_delete);
                    holder.editView.setVisibility(View.VISIBLE);
                }

                // Delete takes priority over edit; with neither flag set the tap does nothing.
                holder.editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deletable) {
                            showDeleteDialog(position);
                        } else if (editable) {
                            editFavourite(position);
                        }
                    }
                });

                // The logo always opens the favourite for payment (fromEdit false); a payee type
                // matching none of the three branches ignores the tap.
                holder.logoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (payeeType == MerchantType.Fund_transfer) {
                            openFundTransfer(favourites.get(position), false);
                        } else if (payeeType == MerchantType.Utility_merchant) {
                            openUtilityMerchant(favourites.get(position), false);
                        } else if (payeeType == MerchantType.Normal_merchant) {
                            openMerchant(favourites.get(position), false);
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();

            }

            return row;

        }

        /**
         * Holds the row's views and is attached to the row with setTag.
         */
        class ViewHolder {
            TextView nameView;
            ImageView logoView;
            ImageView editView;
        }

        /**
         * Runs asynchronously; the position is the one captured when the row was bound. Any
         * response code other than success leaves the list and screen unchanged.
         */
        private void deleteFavourite(String id, int position) {
            new FavouriteApi().deleteFavourite(context, payeeType, id, new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    // Only a success code removes the entry from the local list and triggers the
                    // refresh and the confirmation page.
                    final ActShowAllFavourites activity = (ActShowAllFavourites) context;
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        // Removed before the refresh so that the grid rebuilt after the success
                        // page no longer shows this entry.
                        favourites.remove(position);
                        // The success page opens only after this refresh call has answered.
                        activity.fetchAndSaveUtilityList(new ApiCallback() {
                            @Override
                            public void onResponse(IpayResponseObject response) {
                                Intent i = new Intent(activity, ActErrorPage.class);
                                i.putExtra("title", context.getString(R.string.success));
                                i.putExtra("message", context.getString(R.string.fav_delete_success));
                                i.putExtra("type", DialogType.SUCCESS.name());
                                i.putExtra("btn", context.getString(R.string.err_continue));
                                i.putExtra("requestCode", 1056);
                                // The outer activity's startActivityForResult is used, so its
                                // onActivityResult receives 1056 and calls loadFavourites(false).
                                startActivityForResult(i, 1056);
                            }
                        });
                    }
                }
            });

        }

        /**
         * Same routing as a logo tap, but with fromEdit true, so each branch opens ActFavourite in
         * edit mode instead of a payment screen.
         */
        public void editFavourite(int position) {
            if (payeeType == MerchantType.Fund_transfer) {
                openFundTransfer(favourites.get(position), true);
            } else if (payeeType == MerchantType.Utility_merchant) {
                openUtilityMerchant(favourites.get(position), true);
            } else if (payeeType == MerchantType.Normal_merchant) {
                openMerchant(favourites.get(position), true);
            }
        }

        /**
         * Builds a yes/no dialog from the logout_confirm_dialog layout with remove texts; it
         * cannot be dismissed by touching outside it.
         */
        public void showDeleteDialog(int position) {
            Dialog logoutDialog = new Dialog(context);
            logoutDialog.setCanceledOnTouchOutside(false);
            logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            logoutDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_box));
            logoutDialog.setContentView(R.layout.logout_confirm_dialog);
            final Button btnOk = logoutDialog.findViewById(R.id.btnOk);
            final Button btnCancel = logoutDialog.findViewById(R.id.btnCancel);

            final TextView tvTitleText = (TextView) logoutDialog
                    .findViewById(R.id.tvTitle);
            TextView tvMessageText = (TextView) logoutDialog
                    .findViewById(R.id.tvmessage);
            tvTitleText.setText(context.getString(R.string.remove));
            tvMessageText.setText(context.getString(R.string.remove_from_favorites));
            btnOk.setText(context.getString(R.string.yes));
            btnCancel.setText(context.getString(R.string.no));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // deleteFavourite only starts the server call, so the dialog closes at once
                    // without waiting for the result.
                    deleteFavourite(favourites.get(position).getId(), position);
                    logoutDialog.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logoutDialog.dismiss();

                }
            });
            logoutDialog.show();
        }

        /**
         * Fetches the full fund-transfer favourite by id and parses its response object with Gson.
         * Edit opens ActFavourite with isEdit; payment opens ActPayment on API 23 (M) and above
         * and ActPaymentLower below.
         */
        public void openFundTransfer(Favourite favourite, boolean fromEdit) {
            new FavouriteApi().getFavourite(context, MerchantType.Fund_transfer, favourite.getId(), new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    FundTransferFavResponse fundTransferFavResponse = new Gson().fromJson(response.getResponseObject(), FundTransferFavResponse.class);

                    Intent intent;

                    if (fromEdit) {
                        intent = new Intent(context, ActFavourite.class);
                        intent.putExtra("isEdit", true);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(context, ActPayment.class);
                        } else {
                            intent = new Intent(context, ActPaymentLower.class);
                        }
                    }
                    intent.putExtra("name", fundTransferFavResponse.getBeneficiaryName());
                    intent.putExtra("isFavourite", true);
                    // Integer.parseInt throws NumberFormatException if the favourite id is not
                    // numeric.
                    intent.putExtra("favId", Integer.parseInt(favourite.getId()));
                    intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
                    intent.putExtra("favNickName", favourite.getName());
                    intent.putExtra("isBankAccountBased", fundTransferFavResponse.getIsBankAccountBased());
                    intent.putExtra("benefAccountNo", fundTransferFavResponse.getBeneficiaryAccountNo());
                    // The bank id also arrives as a string and is converted to an int extra.
                    intent.putExtra("benefBankId", Integer.parseInt(fundTransferFavResponse.getBeneficiaryBankId()));
                    intent.putExtra("benefId", fundTransferFavResponse.getBeneficiaryId());
                    intent.putExtra("benefMobile", fundTransferFavResponse.getBeneficiaryMobileNo());
                    intent.putExtra("payeeMobile", fundTransferFavResponse.getPayeeMobile());

                    // The transfer channel flags and txnChannel are passed through unchanged from
                    // the response.
                    intent.putExtra("isRftEnabled", fundTransferFavResponse.getIsRftEnabled());
                    intent.putExtra("isFastEnabled", fundTransferFavResponse.getIsFastEnabled());
                    intent.putExtra("isBakongEnabled", fundTransferFavResponse.getIsBakongEnabled());
                    intent.putExtra("txnChannel", fundTransferFavResponse.getTxnChannel());
                    context.startActivity(intent);
                }
            });
        }

        /**
         * Same flow as openFundTransfer for ordinary merchants, carrying the merchant's name, logo
         * and upid.
         */
        public void openMerchant(Favourite favourite, boolean fromEdit) {

            new FavouriteApi().getFavourite(context, MerchantType.Normal_merchant, favourite.getId(), new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    MerchantFavResponse merchantFavResponse = new Gson().fromJson(response.getResponseObject(), MerchantFavResponse.class);

                    Intent intent;
                    if (fromEdit) {
                        intent = new Intent(context, ActFavourite.class);
                        intent.putExtra("isEdit", true);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(context, ActPayment.class);
                        } else {
                            intent = new Intent(context, ActPaymentLower.class);
                        }
                    }
                    intent.putExtra("name", merchantFavResponse.getMerchantName());
                    intent.putExtra("logo", merchantFavResponse.getMerchantLogo());
                    intent.putExtra("isFavourite", true);
                    intent.putExtra("favId", Integer.parseInt(favourite.getId()));
                    intent.putExtra("payee_type", MerchantType.Normal_merchant.name());
                    intent.putExtra("favNickName", favourite.getName());
                    intent.putExtra("upid", merchantFavResponse.getMerchantUpid());
                    context.startActivity(intent);
                }
            });

        }

        /**
         * The edit path goes straight to ActFavourite with the stored favourite details. The
         * payment path first makes a second request for the utility merchant's provider data and
         * then opens the payment screen.
         */
        public void openUtilityMerchant(Favourite favourite, boolean fromEdit) {
            new FavouriteApi().getFavourite(context, MerchantType.Utility_merchant, favourite.getId(), new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    UtilityMerchantFavResponse utilMerchantFavResponse = new Gson().fromJson(response.getResponseObject(), UtilityMerchantFavResponse.class);

                    if (fromEdit) {

                        Intent intent = new Intent(context, ActFavourite.class);
                        intent.putExtra("isEdit", true);
                        intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
                        intent.putExtra("util_ac_no", utilMerchantFavResponse.getUtilityAccountNo());
                        // In the edit path the provider id comes from the favourite response,
                        // converted to a string.
                        intent.putExtra("utilityProviderId", String.valueOf(utilMerchantFavResponse.getUtilityProviderId()));
                        intent.putExtra("name", utilMerchantFavResponse.getUtilityMerchantName());
                        intent.putExtra("logo", utilMerchantFavResponse.getLogo());
                        intent.putExtra("isFavourite", true);
                        intent.putExtra("favId", Integer.parseInt(favourite.getId()));
                        intent.putExtra("label_text", utilMerchantFavResponse.getReferenceAccountLabel());
                        intent.putExtra("favNickName", favourite.getName());
                        intent.putExtra("utility_merchant_id", utilMerchantFavResponse.getUtilityMerchantId());
                        context.startActivity(intent);

                    } else {
                        // The URL is built from the favourite's utility merchant id, and the
                        // device id goes with the request; a progress indicator shows until the
                        // response arrives.
                        String apiUrl = app.getUrls().getUtilityMerchantUrl(utilMerchantFavResponse.getUtilityMerchantId());
                        String deviceId = DeviceInfo.getDeviceId(ActShowAllFavourites.this);
                        showProgress(true);
                        app.getClient(ActShowAllFavourites.this).requestUtility(null, apiUrl, deviceId, new ResponseListener() {
                            @Override
                            public void onRequestComplete(String response, int responseCode) {

                                // Only HTTP 200 is parsed; any other code hides the progress
                                // indicator and shows the generic server error.
                                if (responseCode == HttpURLConnection.HTTP_OK) {

                                    Gson jsonMapper = new Gson();
                                    IpayResponseObject ipayResponseObject = jsonMapper.fromJson(response, IpayResponseObject.class);

                                    try {


                                        // Progress is hidden before parsing so it is also hidden
                                        // when parsing fails and the catch block runs.
                                        showProgress(false);
                                        // The same response object is parsed as
                                        // UtilityMerchantRequest to get the provider id and code;
                                        // if that fails, the catch reads it as an IpayError
                                        // instead.
                                        UtilityMerchantRequest objAfterReq = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), UtilityMerchantRequest.class);
                                        Intent intent;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            intent = new Intent(context, ActPayment.class);
                                        } else {
                                            intent = new Intent(context, ActPaymentLower.class);
                                        }
                                        intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
                                        intent.putExtra("util_ac_no", utilMerchantFavResponse.getUtilityAccountNo());
                                        // In the payment path the provider id comes from this
                                        // fresh response, not from the stored favourite.
                                        intent.putExtra("utilityProviderId", String.valueOf(objAfterReq.getUtilityProviderId()));
                                        intent.putExtra("name", utilMerchantFavResponse.getUtilityMerchantName());
                                        intent.putExtra("logo", utilMerchantFavResponse.getLogo());
                                        intent.putExtra("isFavourite", true);
                                        intent.putExtra("favId", Integer.parseInt(favourite.getId()));
                                        intent.putExtra("label_text", utilMerchantFavResponse.getReferenceAccountLabel());
                                        intent.putExtra("favNickName", favourite.getName());
                                        // The merchant id is turned into an int by parsing its
                                        // string form.
                                        intent.putExtra("utility_merchant_id", Integer.parseInt(String.valueOf(utilMerchantFavResponse.getUtilityMerchantId())));
                                        intent.putExtra("currencies", utilMerchantFavResponse.getAllowedCurrencies());
                                        intent.putExtra("additionalApi", utilMerchantFavResponse.getIsAdditionalApiRequired());
                                        intent.putExtra("utilProviderCode", objAfterReq.getUtilityProviderCode());
                                        context.startActivity(intent);

                                    } catch (Exception e) {
                                        // Example: an error code of "504" matches
                                        // HTTP_GATEWAY_TIMEOUT and shows the connection dialog
                                        // only if the session is still active. Any other code
                                        // shows the server's message, or the generic server error
                                        // when it has none.
                                        IpayError ipayError = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                                        if (ipayError.getErrorCode().equalsIgnoreCase(String.valueOf(HttpURLConnection.HTTP_GATEWAY_TIMEOUT))) {
                                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, getString(R.string.close));
                                        } else {
                                            if (ipayError.getErrorMessage() != null) {
                                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                            } else {
                                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                            }
                                        }
                                    }

                                } else {
                                    showProgress(false);
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        });
                    }

                }
            });

        }
    }

    /**
     * Puts the grid back into normal mode, optionally fills the list from the intent, then
     * attaches a fresh adapter. Called with true from onCreate and with false after a successful
     * delete.
     */
    private void loadFavourites(boolean hideProgress) {

        try {

            editMode = false;
            deleteMode = false;
            // The grid is emptied first so that it stays empty if the steps below fail.
            gridView.setAdapter(null);

            if (hideProgress) {
                // Each array element is turned back into a JSON string and parsed with Gson.
                // Entries are appended, not replaced, so this branch must run only once.
                String favData = getIntent().getStringExtra("favAllList");
                JSONArray array = new JSONArray(favData);

                for (int k = 0; k < array.length(); k++) {
                    Favourite favouriteModel = new Gson().fromJson(array.get(k).toString(), Favourite.class);
                    favourites.add(favouriteModel);
                }
            }

            adapter = new FavouriteAdapter(this, R.layout.favourite_item, this.editMode, deleteMode, favType);
            gridView.setAdapter(adapter);

        } catch (Exception e) {
            // Any parsing or binding failure shows the generic server error.
            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
        }


    }


    /**
     * Must run before loadFavourites and setupListeners, which use these views.
     */
    private void bindViews() {
        editButton = findViewById(R.id.tvEdit);
        deleteButton = findViewById(R.id.tvDelete);
        gridView = findViewById(R.id.gvSubList);

    }

}
