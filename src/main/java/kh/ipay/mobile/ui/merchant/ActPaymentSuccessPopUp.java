/*
 * Shows the result screen after a successful payment: the paid amount, a set of action buttons
 * whose visibility comes from intent extras, and, for merchant payments, a five-star rating row.
 * Tapping a star redraws the row and immediately sends the rating to the server. The share button
 * starts a PDF receipt download and keeps its DownloadManager id in downloadId, which the
 * completion receiver compares against before sharing. onCreate binds views, then attaches
 * listeners, then reads extras. Listeners run only on later taps, so they see txnId and
 * downloadLoader after initContent has set them. Each navigation button finishes the screen with
 * its own result code.
 */
package kh.ipay.mobile.ui.merchant;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import api.ResponseListener;

import app.util.AmountFormatter;

import device.DeviceInfo;

import network.RequestPriority;

import kh.ipay.mobile.ApiClient;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.history.DownloadLoader;
import kh.ipay.mobile.models.history.TransactionRatingRequest;
import kh.ipay.mobile.ui.common.ActCommon;

import androidx.core.app.ActivityCompat;

/**
 * The star list is filled only for merchant payments, so every rating path starts from the
 * merchant branch of setupListeners.
 */
public class ActPaymentSuccessPopUp extends ActCommon {

    // Views
    private LinearLayout backToHomeLayout, setupBillLayout, saveFavLayout, shareTxnLayout, ratingLayout;
    private ImageView starImage1, starImage2, starImage3, starImage4, starImage5;
    private TextView amountText;
    // Variables
    private long downloadId;
    private String txnId;
    private BroadcastReceiver downloadReceiver;
    private DownloadLoader downloadLoader;
    ArrayList<ImageView> starViews;

    private void bindViews() {
        backToHomeLayout    = findViewById(R.id.btnBackToHome);
        setupBillLayout     = findViewById(R.id.btnSetupBill);
        saveFavLayout       = findViewById(R.id.btnSaveFav);
        shareTxnLayout      = findViewById(R.id.btnShareTxn);
        amountText          = findViewById(R.id.tvAmount);
        ratingLayout        = findViewById(R.id.lytRating);
        starImage1          = findViewById(R.id.star1);
        starImage2          = findViewById(R.id.star2);
        starImage3          = findViewById(R.id.star3);
        starImage4          = findViewById(R.id.star4);
        starImage5          = findViewById(R.id.star5);
    }

    /**
     * Fills the first rating stars and outlines the rest, then submits. For example, rating 3
     * makes indexes 0 to 2 solid and indexes 3 and 4 outline.
     */
    private void updateRating(int merchatId, int txnId, int rating) {
        for (int i=0; i<5 ; i++) {
            if (i < rating) {
                starViews.get(i).setImageDrawable(getDrawable(R.drawable.ic_star_solid_blue));
            }
            else {
                starViews.get(i).setImageDrawable(getDrawable(R.drawable.ic_star_outline_blue));
            }
        }
        submitRating( merchatId,  txnId,  rating);
    }

    /**
     * Sends the rating request with the session's rating URL and this device's id. The response is
     * only logged and the status is ignored, so a failed submit leaves the stars drawn as chosen.
     */
    private void submitRating(int merchatId, int txnId, int rating) {
        TransactionRatingRequest request = new TransactionRatingRequest();
        request.setTransactionId(txnId);
        request.setMerchantId(merchatId);
        request.setRating(rating);
        String url = ApiClient.getSession().getTransactionRatingUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int status) {
                Log.d("TAG",response);
            }
        };
        ApiClient.getInstance(this).submitRating(request, url, deviceId, listener, RequestPriority.NORMAL);
    }


    private void setupListeners() {
        Intent intent = getIntent();
        // The rating row appears only when the isMerchant extra is true; it defaults to false.
        if(intent.getBooleanExtra("isMerchant", false)) {
            ratingLayout.setVisibility(View.VISIBLE);
            starViews = new ArrayList<>();
            starViews.add(starImage1);
            starViews.add(starImage2);
            starViews.add(starImage3);
            starViews.add(starImage4);
            starViews.add(starImage5);

            int merchantId = getIntent().getIntExtra("merId", 0);

            for (int i=0; i<5;i++) {
                // Copies the loop index into a per-iteration local so each listener keeps its own
                // star position. Tapping index 2 submits rating 3.
                int position = i;
                starViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the extras again at tap time. The txnId string must parse as an
                        // int: a missing extra gives null, and a non-numeric value makes
                        // Integer.parseInt throw NumberFormatException.
                        updateRating(getIntent().getIntExtra("merId", 0),  Integer.parseInt(getIntent().getStringExtra("txnId")), position + 1);
                    }
                });
            }

        }
        else {
            ratingLayout.setVisibility(View.GONE);
        }

        saveFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFavourite();
            }
        });

        setupBillLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupBill();
            }
        });

        shareTxnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the download id so the completion receiver can ignore broadcasts for
                // other downloads.
                downloadId = downloadTransactionPdf(downloadLoader, txnId);
            }
        });

        backToHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToHome();
            }
        });
    }

    private void initContent() {
        // Requests storage access with request code 1. On API 33 and above it asks for
        // READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(this, new String[]{(Build.VERSION.SDK_INT >= 33? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE), Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        downloadLoader = new DownloadLoader(this);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismisses the loader on every completion broadcast, including ones for other
                // downloads. Sharing happens only when the id matches.
                downloadLoader.dismissLoading();
                // Check if the download is complete
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    // Download complete, share the PDF
                    sharePdf(txnId);
                }
            }
        };
        // Registered for the activity's lifetime and released in onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The launching intent must carry extras, because a null Bundle would fail on the next
        // line.
        Bundle extras = getIntent().getExtras();
        txnId = extras.getString("txnId");
        // Only the key's presence matters here; the isBill and isFav values are never read.
        if (extras.containsKey("isBill")){
            setupBillLayout.setVisibility(View.GONE);
        }else{
            setupBillLayout.setVisibility(View.VISIBLE);
        }
        if (extras.containsKey("isFav")){
            saveFavLayout.setVisibility(View.GONE);
        }else{
            saveFavLayout.setVisibility(View.VISIBLE);
        }
        if (extras.containsKey("txnId")){
            shareTxnLayout.setVisibility(View.VISIBLE);
        }else{
            shareTxnLayout.setVisibility(View.GONE);
        }

        // Displays the currency extra, a space, and then the formatted amount.
        if (extras.containsKey("amount")){
            String amount = AmountFormatter.format(getIntent().getStringExtra("amount"));
            amountText.setText(MessageFormat.format("{0} {1}",
                    getIntent().getStringExtra("currency"), amount));
        }

        if (extras.containsKey("isBill")){
            setupBillLayout.setVisibility(View.GONE);
        }else{
            setupBillLayout.setVisibility(View.VISIBLE);
        }
        if (extras.containsKey("isFav")){
            saveFavLayout.setVisibility(View.GONE);
        }else{
            saveFavLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns 1029 to the caller, which tells home apart from setup bill (1030) and save favourite
     * (1033) by these codes.
     */
    public void goToHome() {
        setResult(1029);
        finish();
    }

    public void saveFavourite() {
        setResult(1033);
        finish();
    }

    public void setupBill() {
        setResult(1030);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_payment_success_pop_up);
        bindViews();
        setupListeners();
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onCreate failed before initContent. The catch keeps teardown from crashing.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
