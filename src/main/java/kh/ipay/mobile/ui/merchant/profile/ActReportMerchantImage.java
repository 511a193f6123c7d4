/*
 * Lets the user report one merchant photo by choosing a report criterion and, for the "other"
 * criterion, typing a reason. onCreate reads the image and merchant ids from the launching intent,
 * binds the views, wires the report button and fetches the criteria list from the session's
 * criteria URL. Only criteria with status "A" are listed, as radio rows in the inner adapter,
 * which sends the picked criterion's id back to the activity and shows or hides the reason field.
 * The report button validates the input and then posts the request; a "000" response code opens a
 * success dialog that leads back to the merchant profile screen.
 */
package kh.ipay.mobile.ui.merchant.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.profile.ImageReportCriteria;
import kh.ipay.mobile.models.merchant.profile.ImageReportRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import api.ResponseListener;

import compat.ResourceCompat;

import device.DeviceInfo;

import dialog.DialogType;

import json.JsonMapper;

import network.RequestPriority;

public class ActReportMerchantImage extends ActCommon {

    private TextView reportButton;
    private ListView criteriaListView;
    private EditText reasonInput;
    /**
     * Id of the picked criterion. It stays 0 until a row is clicked, and validateInput reads 0 as
     * "nothing chosen".
     */
    private int selectedCriteriaId;
    /**
     * Comes from the intent, or -1 if the extra is absent. It builds the report URL and is handed
     * back to the profile screen after a successful report.
     */
    private int merchantId;
    private int imageId;

    /**
     * Requests the criteria asynchronously. The progress indicator turns on before the call and
     * off as the first step of the callback, so every outcome clears it.
     */
    private void loadCriteria() {
        String criteriaUrl = AppContext.getSession().getReportCriteriaUrl();
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        AppContext.getApi(this).loadReportCriteria(null, criteriaUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String s, int statusCode) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JsonMapper jsonMapper = new JsonMapper();
                    try {
                        IpayResponseArray category = jsonMapper.fromJson(s, IpayResponseArray.class);
                        // The response wrapper's payload is turned back into text and parsed as a
                        // JSONArray, so each element can be mapped to ImageReportCriteria on its
                        // own.
                        JSONArray jArray = new JSONArray(category.getResponseObject().toString());

                        ArrayList<ImageReportCriteria> categories = new ArrayList<>();

                        for (int i = 0; i < jArray.length(); i++) {
                            ImageReportCriteria criteria = jsonMapper.fromJson(jArray.get(i).toString(), ImageReportCriteria.class);
                            if (criteria.getStatus().equalsIgnoreCase("A")) {
                                categories.add(criteria);
                            }
                        }

                        if (categories.size() > 0) {
                            CriteriaAdapter categoryAdapter =
                                    new CriteriaAdapter(ActReportMerchantImage.this, R.layout.image_report_criteria_item, categories, new OnCriteriaSelectedListener() {
                                        @Override
                                        public void onCriteriaSelected(int categoryId) {
                                            selectedCriteriaId = categoryId;
                                        }
                                    });
                            criteriaListView.setAdapter(categoryAdapter);
                        } else {
                            // With no usable criteria the list is hidden. selectedCriteriaId then
                            // stays 0, so validateInput keeps rejecting the report.
                            criteriaListView.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        // Any exception while mapping a 200 body lands here. The same body is then
                        // read again as a single-object wrapper that holds an IpayError.
                        e.printStackTrace();
                        //Error Reason from Server
                        IpayResponseObject errorResponse = jsonMapper.fromJson(s, IpayResponseObject.class);
                        IpayError error = jsonMapper.fromJson(errorResponse.getResponseObject().toString(), IpayError.class);
                        // Error code "504" shows the connection dialog; any other code shows the
                        // server's message, or the generic server error when that message is null.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error),
                                    error.getErrorMessage() != null ? error.getErrorMessage() : getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    // For a non-200 status the body is not parsed and only the generic server
                    // error is shown.
                    showError(getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    private void bindViews() {
        criteriaListView = (ListView) findViewById(R.id.lvCriteria);
        reasonInput = (EditText) findViewById(R.id.etReportReason);
        reportButton = (TextView) findViewById(R.id.btnReport);
    }

    /**
     * Builds and posts the report. It runs only after validateInput has passed, so a criterion id
     * is already set.
     */
    private void submitReport() {
        ImageReportRequest reportRequest = new ImageReportRequest();

        String reportReason = null;
        // A reason is sent only if the field is visible, that is when the "other" row is selected,
        // and not empty. Otherwise the comment stays null.
        if (reasonInput.getVisibility() == View.VISIBLE && !isEmptyEditText(reasonInput)) {
            reportReason = getEditTextValue(reasonInput);
        }

        reportRequest.setComment(reportReason);
        reportRequest.setCriteriaId(selectedCriteriaId);
        reportRequest.setImageId(imageId);

        // The report URL is built per merchant, so merchantId must be set before submitting.
        String reportUrl = AppContext.getSession().getImageReportUrl(merchantId);
        String deviceId = DeviceInfo.getDeviceId(this);

        // The indicator is hidden again as the first step of the callback, before the status is
        // checked.
        showProgress(true);
        AppContext.getApi(this).reportImage(reportRequest, reportUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String s, int statusCode) {
                showProgress(false);
                JsonMapper jsonMapper = new JsonMapper();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    IpayResponseObject ipayResponseObject = jsonMapper.fromJson(s, IpayResponseObject.class);
                    // "000" is the success code and is compared case-sensitively. Any other code
                    // means the payload is mapped as an IpayError.
                    if (ipayResponseObject.getResponseCode().equals("000")) {
                        showSuccessDialog();
                    } else {
                        IpayError error = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            // The connection case passes 504 to showErrorIfSessionActive, and the
                            // other error branches pass 1.
                            showErrorIfSessionActive(getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            showErrorIfSessionActive(getString(R.string.error),
                                    error.getErrorMessage(),
                                    DialogType.ERROR, 1, getString(R.string.close));
                        } else {
                            showErrorIfSessionActive(getString(R.string.error),
                                    getString(R.string.error_server),
                                    DialogType.ERROR, 1, getString(R.string.close));
                        }
                    }
                } else {
                    showErrorIfSessionActive(getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR, 1, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    private void setupListeners() {
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does nothing beyond showing the validation error unless both checks
                // pass.
                if (validateInput()) {
                    submitReport();
                }
            }
        });
    }

    private boolean validateInput() {
        // The criterion is checked first, so with no criterion chosen the missing-reason message
        // never appears.
        if (selectedCriteriaId == 0) {
            showError(getString(R.string.error), getString(R.string.err_enter_report_criteria), DialogType.ERROR, getString(R.string.close));
            return false;
        } else if (reasonInput.getVisibility() == View.VISIBLE && isEmptyEditText(reasonInput)) {
            showError(getString(R.string.error), getString(R.string.err_enter_report_reason), DialogType.ERROR, getString(R.string.close));
            return false;
        }
        return true;
    }

    /**
     * Builds a custom untitled dialog with its own background. Touching outside does not dismiss
     * it, so the close button is the intended way out.
     */
    private void showSuccessDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(ResourceCompat.getDrawable(this, R.drawable.dialog_box));

        dialog.setContentView(R.layout.image_report_success_dialog);

        TextView closeButton = (TextView) dialog.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActReportMerchantImage.this, ActMerchantProfileMain.class);
                // CLEAR_TOP removes the activities above an existing ActMerchantProfileMain in the
                // back stack, such as this one and the photo viewer, instead of stacking a new
                // copy on top. The merchant id is passed back with it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("merchantId", merchantId);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Handles action-bar taps. Only the left icon does anything, and it goes through
     * onBackPressed.
     */
    public void actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_report_merchant_image);
        setupActionBar(getString(R.string.title_report_photo), R.drawable.back, true, 0, false);

        Intent intent = getIntent();
        // Both ids default to -1 when the launching intent omits them.
        imageId = intent.getIntExtra("imageId", -1);
        merchantId = intent.getIntExtra("merchantId", -1);

        // The views must be bound before the listeners are attached and before loadCriteria,
        // because the request callback uses criteriaListView.
        bindViews();
        setupListeners();

        // Load criteria
        loadCriteria();

    }

    /**
     * Single-choice list of criteria. selectedPosition holds the checked row, and every click
     * re-renders all rows so that only that row shows as checked.
     */
    class CriteriaAdapter extends ArrayAdapter {
        private final Context context;
        private final int layoutResId;
        private ArrayList<ImageReportCriteria> criteriaItems = new ArrayList<>();
        private final OnCriteriaSelectedListener listener;
        /**
         * -1 means no row is checked yet, so no row matches it in getView.
         */
        private int selectedPosition = -1;

        public CriteriaAdapter(Context context, int layoutResId, ArrayList<ImageReportCriteria> categoryItems, OnCriteriaSelectedListener listener) {
            super(context, layoutResId, categoryItems);

            this.layoutResId = layoutResId;
            this.context = context;
            this.criteriaItems = categoryItems;
            this.listener = listener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CriteriaViewHolder holder = null;

            final View itemHolder = convertView;
            // Recycled rows reuse the RadioButton stored in the view's tag. Only a newly inflated
            // row looks it up and stores it.
            if (itemHolder == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);

                holder = new CriteriaViewHolder();

                holder.radioButton = (RadioButton) convertView.findViewById(R.id.rbCriteria);
                convertView.setTag(holder);
            } else
                holder = (CriteriaViewHolder) convertView.getTag();

            holder.radioButton.setText(criteriaItems.get(position).getDescription());

            // Both branches set the checked state explicitly. A recycled row could otherwise keep
            // the check from the position it showed before.
            if (position == selectedPosition) {
                holder.radioButton.setChecked(true);
                // The reason field is updated only when the selected row is rendered. Picking a
                // row whose code is "other" shows the field after notifyDataSetChanged, and
                // picking any other row hides it.
                reasonInput.setVisibility(criteriaItems.get(position).getCode().equals("other") ? View.VISIBLE : View.GONE);
            } else {
                holder.radioButton.setChecked(false);
            }

            // The click listener is attached on every bind because it captures this row's current
            // position.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the new selection, reports the criterion id to the activity, then
                    // redraws so the previous row unchecks.
                    selectedPosition = position;
                    listener.onCriteriaSelected(criteriaItems.get(position).getId());
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class CriteriaViewHolder {
            RadioButton radioButton;
        }
    }

    /**
     * Callback through which the adapter hands the chosen criterion's id to the activity.
     */
    interface OnCriteriaSelectedListener {
        void onCriteriaSelected(int categoryId);
    }

}
