/*
 * Shows the details of one transaction passed entirely through intent extras. onCreate fills the
 * fields and chooses what the From and To rows show from the status and transaction type. It shows
 * the remark, passcode, hash and mid rows only when that data is present. For CUSTOMER_MERCHANT
 * transactions, loadTransactionRating asks the server whether a rating exists and reveals the
 * five-star row if not; tapping a star redraws the stars and posts the rating through
 * submitRating. The share button starts a PDF download whose id is stored in downloadId. A
 * DOWNLOAD_COMPLETE receiver registered in onCreate compares against that id and shares the file,
 * and onDestroy unregisters it.
 */
package kh.ipay.mobile.ui.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ResponseListener;
import app.util.AmountFormatter;
import app.util.DateFormats;
import json.JsonMapper;
import device.DeviceInfo;
import network.RequestPriority;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.history.DownloadLoader;
import kh.ipay.mobile.models.history.TransactionRating;
import kh.ipay.mobile.models.history.TransactionRatingRequest;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActHistoryDetail extends ActCommon
{
    private DownloadLoader downloader;
    private ImageView ratingStar1;
    private ImageView ratingStar2;
    private ImageView ratingStar3;
    private ImageView ratingStar4;
    private ImageView ratingStar5;
    /**
     * Registered in onCreate and unregistered in onDestroy. It reacts to every system download
     * completion, not only this screen's.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Written by the share button with the id returned by downloadTransactionPdf and read by the
     * receiver. A second tap overwrites it, so only the latest download triggers sharing.
     */
    private long downloadId;
    private String transactionId;
    /**
     * Holds star1 to star5 in order, so index i is the star for rating i + 1.
     */
    ArrayList<ImageView> starViews;
    /**
     * Read from the "refId" extra (0 when absent) and sent as the merchant id when a rating is
     * submitted.
     */
    int refId;
    LinearLayout ratingLayout;

    private void loadTransactionRating(final String transactionId)
    {
        // The request is sent with a null body; the server answer decides whether the rating row
        // is shown.
        final String url = AppContext.getInstance().getTransactionRatingUrl(transactionId);
        final String deviceId = DeviceInfo.getDeviceId(this);
        this.showProgress(true);
        final ActHistoryDetail activity = this;
        AppContext.getApiClient(this).execute(null, url, deviceId, new ResponseListener()
        {
            @Override
            public void onRequestComplete(final String response, final int statusCode)
            {
                // The progress indicator is hidden on every reply. A status other than 200 leaves
                // the rating row in whatever state the layout gave it.
                activity.showProgress(false);
                if (statusCode == 200)
                {
                    final JsonMapper mapper = new JsonMapper();
                    // The reply is an IpayResponseObject wrapper whose inner responseObject is
                    // converted to TransactionRating.
                    final TransactionRating rating = mapper.convertValue(mapper.fromJson(response, IpayResponseObject.class).getResponseObject(), TransactionRating.class);
                    // 8 is View.GONE and 0 is View.VISIBLE. A case-insensitive "Y" means the
                    // transaction is already rated, so the row is hidden. Any other value shows it
                    // on a white background.
                    if ("Y".equalsIgnoreCase(rating.getIsRated()))
                    {
                        activity.ratingLayout.setVisibility(8);
                    }
                    else
                    {
                        final ActHistoryDetail detail = activity;
                        detail.ratingLayout.setBackgroundColor(detail.getResources().getColor(R.color.white));
                        activity.ratingLayout.setVisibility(0);
                    }
                }
            }
        });
    }

    /**
     * rating runs from 1 to 5, coming from the star click listeners. Example: rating 3 makes
     * indices 0 to 2 solid and indices 3 and 4 outlined. Redrawing all five each time clears a
     * higher earlier pick.
     */
    private void onStarSelected(final int rating)
    {
        for (int i = 0; i < 5; ++i)
        {
            int drawableId;
            if (i < rating)
            {
                drawableId = R.drawable.ic_star_solid_blue;
            }
            else
            {
                drawableId = R.drawable.ic_star_outline_blue;
            }
            this.starViews.get(i).setImageDrawable(this.getDrawable(drawableId));
        }
        // transactionId must parse as a decimal int, or parseInt throws. The stars are already
        // redrawn before the request goes out, and each tap sends a new request.
        this.submitRating(this.refId, Integer.parseInt(this.transactionId), rating);
    }

    private void submitRating(final int merchantId, final int transactionId, final int rating)
    {
        final TransactionRatingRequest request = new TransactionRatingRequest();
        request.setTransactionId(transactionId);
        request.setMerchantId(merchantId);
        request.setRating(rating);
        final String ratingUrl = AppContext.getInstance().getTransactionRatingUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        // Sent at normal priority. The reply is only logged, so a failed submission leaves the
        // stars as drawn.
        AppContext.getApiClient(this).executeWithPriority(request, ratingUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(final String response, final int statusCode)
            {
                Log.d("TAG", response);
            }
        }, RequestPriority.NORMAL);
    }

    public boolean actionBarClick(final View view)
    {
        // Only the left action-bar icon closes the screen; true is returned for any view.
        if (view.getId() == R.id.ivActionBarLeft)
        {
            this.finish();
        }
        return true;
    }

    public void closePopup(final View view)
    {
        this.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Any result from any request closes this screen.
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_history_detail);
        this.setupActionBar(this.getString(R.string.transaction_details), R.drawable.back, true, 0, false);
        final TextView tvPayStatus = (TextView)this.findViewById(R.id.tvPayStatus);
        final TextView tvTransId = (TextView)this.findViewById(R.id.tvTransId);
        final TextView tvAmount = (TextView)this.findViewById(R.id.tvAmount);
        final TextView tvFromBank = (TextView)this.findViewById(R.id.tvFromBank);
        final TextView tvFromAcc = (TextView)this.findViewById(R.id.tvFromAcc);
        final TextView tvToAcc = (TextView)this.findViewById(R.id.tvToAcc);
        final TextView tvToBank = (TextView)this.findViewById(R.id.tvToBank);
        final TextView tvDate = (TextView)this.findViewById(R.id.tvDate);
        final TextView lblRemark = (TextView)this.findViewById(R.id.lblRemark);
        final TextView tvRemark = (TextView)this.findViewById(R.id.tvRemark);
        final TextView tvPassCode = (TextView)this.findViewById(R.id.tvPassCode);
        final ImageView ivTransStatus = (ImageView)this.findViewById(R.id.ivTransStatus);
        final LinearLayout lytHashNo = (LinearLayout)this.findViewById(R.id.lytHashNo);
        final TextView tvHashNo = (TextView)this.findViewById(R.id.tvHashNo);
        final LinearLayout lytMid = (LinearLayout)this.findViewById(R.id.lytMid);
        final TextView tvMid = (TextView)this.findViewById(R.id.tvMid);
        this.ratingStar1 = (ImageView)this.findViewById(R.id.star1);
        this.ratingStar2 = (ImageView)this.findViewById(R.id.star2);
        this.ratingStar3 = (ImageView)this.findViewById(R.id.star3);
        this.ratingStar4 = (ImageView)this.findViewById(R.id.star4);
        this.ratingStar5 = (ImageView)this.findViewById(R.id.star5);
        this.ratingLayout = (LinearLayout)this.findViewById(R.id.lytRate);
        final Button btnShare = (Button)this.findViewById(R.id.btnShare);
        // extras must be present, and so must status and transactionType, because both are
        // dereferenced below without null checks. getInt returns 0 for a missing referenceTxnId or
        // refId.
        final BaseBundle extras = this.getIntent().getExtras();
        this.transactionId = extras.getString("transactionId");
        final String amount = extras.getString("amount");
        final String status = extras.getString("status");
        final String createdDate = extras.getString("createdDate");
        final String transactionType = extras.getString("transactionType");
        final String ownerAcc = extras.getString("ownerAcc");
        final String ownerBank = extras.getString("ownerBank");
        String otherAcc = extras.getString("otherAcc");
        final String otherBank = extras.getString("otherBank");
        final String otherUsername = extras.getString("otherUsername");
        final String remark = extras.getString("remark");
        final String transactionMethod = extras.getString("transactionMethod");
        final String currencyType = extras.getString("txnCurrencyType");
        final int referenceTxnId = extras.getInt("referenceTxnId");
        final String bakongHash = extras.getString("bakongHash");
        final String mid = extras.getString("mid");
        this.refId = extras.getInt("refId");
        tvTransId.setText(this.transactionId);
        tvAmount.setText(currencyType + " " + AmountFormatter.formatAmount(amount));
        // createdDate is parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ and reformatted for the
        // app's locale.
        tvDate.setText(DateFormats.reformatDate(createdDate, "yyyy-MM-dd'T'HH:mm:ssZ", AppContext.getInstance().getLocale()));
        (this.starViews = new ArrayList<>()).add(this.ratingStar1);
        this.starViews.add(this.ratingStar2);
        this.starViews.add(this.ratingStar3);
        this.starViews.add(this.ratingStar4);
        this.starViews.add(this.ratingStar5);
        // pos is copied per iteration so each listener keeps its own index. Tapping the fourth
        // star passes rating 4.
        for (int i = 0; i < 5; ++i)
        {
            final int pos = i;
            this.starViews.get(i)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            onStarSelected(pos + 1);
                        }
                    });
        }
        // The literal is on the left, so a null transactionMethod just takes the else branch and
        // hides the rating row.
        if ("CUSTOMER_MERCHANT".equalsIgnoreCase(transactionMethod))
        {
            this.loadTransactionRating(this.transactionId);
        }
        else
        {
            this.ratingLayout.setVisibility(8);
        }
        // A remark made only of spaces counts as empty, and then both the label and the value are
        // hidden.
        if (remark != null && !remark.trim().isEmpty())
        {
            tvRemark.setText(remark);
        }
        else
        {
            tvRemark.setVisibility(8);
            lblRemark.setVisibility(8);
        }
        // "OH" hides the status icon. "A" and "RV" get the success icon and every other status
        // gets the failed icon. The RV with PAID branch below then replaces that icon with the
        // failed one.
        if (status.equalsIgnoreCase("OH"))
        {
            ivTransStatus.setVisibility(8);
        }
        else
        {
            ImageView imageView;
            Drawable icon;
            if (!status.equalsIgnoreCase("A") && !status.equalsIgnoreCase("RV"))
            {
                imageView = ivTransStatus;
                icon = this.getResources().getDrawable(R.drawable.failed);
            }
            else
            {
                imageView = ivTransStatus;
                icon = this.getResources().getDrawable(R.drawable.success_icon);
            }
            imageView.setBackground(icon);
        }
        if (status.equalsIgnoreCase("RV"))
        {
            // A reversed payment the user made is shown as declined. Example: status "RV", type
            // "PAID", method containing "FUND_TRANSFER" puts otherBank in tvToBank and otherAcc in
            // tvToAcc. Any other method puts otherAcc in tvToBank and otherUsername in tvToAcc.
            if (transactionType.equalsIgnoreCase("PAID"))
            {
                tvPayStatus.setText(this.getString(R.string.decline));
                ivTransStatus.setBackground(this.getResources().getDrawable(R.drawable.failed));
                tvFromBank.setText(ownerBank);
                tvFromAcc.setText(ownerAcc);
                if (transactionMethod.contains("FUND_TRANSFER"))
                {
                    tvToBank.setText(otherBank);
                }
                else
                {
                    tvToBank.setText(otherAcc);
                    otherAcc = otherUsername;
                }
                tvToAcc.setText(otherAcc);
            }
            else
            {
                String reversalText;
                // Example: referenceTxnId 123 gives the reversal text followed by " : 123". 0,
                // which is also the value when the extra is absent, shows the plain reversal text.
                if (referenceTxnId == 0)
                {
                    reversalText = this.getString(R.string.reversal);
                }
                else
                {
                    final StringBuilder append = new StringBuilder().append(this.getString(R.string.reversal)).append(" : ");
                    reversalText = append.append(referenceTxnId).toString();
                }
                tvPayStatus.setText(reversalText);
                // The other party is shown as the sender, and the owner's bank and account fill
                // the To rows.
                tvFromBank.setText(otherUsername);
                tvFromAcc.setVisibility(8);
                tvToAcc.setText(ownerBank);
                tvToBank.setText(ownerAcc);
            }
        }
        else if (transactionType.equalsIgnoreCase("PAID"))
        {
            tvPayStatus.setText(this.getString(R.string.paid));
            tvFromBank.setText(ownerBank);
            tvFromAcc.setText(ownerAcc);
            // Customer-to-customer and customer-to-merchant payments show only the recipient's
            // username and hide the To bank row.
            if (transactionMethod.equalsIgnoreCase("CUSTOMER_CUSTOMER") || transactionMethod.equalsIgnoreCase("CUSTOMER_MERCHANT"))
            {
                tvToAcc.setText(otherUsername);
                tvToBank.setVisibility(8);
            }
            else if (transactionMethod.contains("FUND_TRANSFER"))
            {
                tvToBank.setText(otherBank);
                tvToAcc.setText(otherAcc);
            }
            else
            {
                // For methods that are neither customer nor fund-transfer types, the account is
                // shown in the bank row and the username in the account row.
                tvToBank.setText(otherAcc);
                tvToAcc.setText(otherUsername);
            }
            if (transactionMethod.equalsIgnoreCase("CUSTOMER_MERCHANT"))
            {
                tvToBank.setVisibility(8);
            }
        }
        else
        {
            // Any non-PAID type that is not a reversal shows its raw type text as the status, with
            // the owner as the receiver.
            tvPayStatus.setText(transactionType);
            tvFromBank.setText(otherUsername);
            tvFromAcc.setVisibility(8);
            tvToAcc.setText(ownerBank);
            tvToBank.setText(ownerAcc);
        }
        // Only the presence of the "passcode" extra is checked. If it is present but null, the
        // rows still show with empty text.
        if (this.getIntent().hasExtra("passcode"))
        {
            this.findViewById(R.id.lblPassCode).setVisibility(0);
            this.findViewById(R.id.tvPassCode).setVisibility(0);
            tvPassCode.setText(this.getIntent().getStringExtra("passcode"));
        }
        else
        {
            this.findViewById(R.id.lblPassCode).setVisibility(8);
            this.findViewById(R.id.tvPassCode).setVisibility(8);
        }
        // The hash and mid rows each appear only for a non-blank value; otherwise their whole
        // layout is hidden.
        if (bakongHash != null && !bakongHash.trim().isEmpty())
        {
            tvHashNo.setText(bakongHash);
            lytHashNo.setVisibility(0);
        }
        else
        {
            lytHashNo.setVisibility(8);
        }
        if (mid != null && !mid.trim().isEmpty())
        {
            tvMid.setText(mid);
            lytMid.setVisibility(0);
        }
        else
        {
            lytMid.setVisibility(8);
        }
        // Requested on every creation with request code 1. On API 33 and above, READ_MEDIA_IMAGES
        // is asked for in place of READ_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(this, new String[] { (Build.VERSION.SDK_INT >= 33) ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
        this.downloader = new DownloadLoader(this);
        // Shares the downloaded receipt once its own download has finished
        this.downloadReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent)
            {
                // Loading is dismissed on any download completion, before the id check.
                downloader.dismissLoading();
                // The extra defaults to -1 when missing, so a broadcast without an id only matches
                // if downloadId is also -1.
                if (intent.getLongExtra("extra_download_id", -1L) == downloadId)
                {
                    sharePdf(ActHistoryDetail.this.transactionId);
                }
            }
        };
        final IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        this.registerReceiver(this.downloadReceiver, filter);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                downloadId = ActHistoryDetail.this.downloadTransactionPdf(downloader, ActHistoryDetail.this.transactionId);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Exceptions from unregistering, such as when the receiver is not registered, are
            // printed instead of crashing the teardown.
            this.unregisterReceiver(this.downloadReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
