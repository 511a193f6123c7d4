/*
 * Shows the user's own payment QR code. Only a non-guest user whose eKYC is approved and who has a
 * valid QR gets the views wired; the image is then requested from the QR service and decoded from
 * Base64. If that fails, a placeholder and a retry link appear. When the isNewQR extra is "N", an
 * error box is shown, and its remark text comes from the passed error message when the error code
 * is 486. Back and the left icon go to openHomeOrPending, and the right icon asks to log out.
 */
package kh.ipay.mobile.ui.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONObject;

import api.ResponseListener;

import device.DeviceInfo;

import androidx.core.content.ContextCompat;

public class ActQR extends ActCommon {

    ImageView qrImage;
    TextView retryText,remarkText;
    ImageView closeButton;

    String newQrFlag,errorCode,errorMessage;
    LinearLayout errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar(getString(R.string.tab_myqr), R.drawable.back, true, 0, false);
        setContentView(R.layout.act_qr);

        // All view lookups and listeners sit inside these checks, so guests and unapproved users
        // see the bare layout, and the view fields stay null.
        if (app.getSession().currentUserType() != app.getSession().guestUserType()) {
            if(app.getSession().isEkycApproved() && app.getSession().hasValidQr()){
                qrImage = (ImageView) findViewById(R.id.ivProfileQr);
                retryText= (TextView) findViewById(R.id.tvRetry);
                remarkText = (TextView) findViewById(R.id.tvEkycRejectRemark);

                closeButton = (ImageView) findViewById(R.id.ivPopupClose);
                errorLayout = (LinearLayout)findViewById(R.id.lytError);

                errorLayout = (LinearLayout) findViewById(R.id.lytError);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                if (app.getSession().currentUserType() == app.getSession().guestUserType()) {
                    retryText.setVisibility(View.GONE);
                } else {
                    // The QR is requested only when a user id exists, because the id is part of
                    // the QR data URL.
                    if (app.getSession().getUserId() != null) {
                        loadQrCode();
                    }

                    // A retry repeats the same user-type and user-id checks before it requests the
                    // code again.
                    retryText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (app.getSession().currentUserType() != app.getSession().guestUserType()) {
                                if (app.getSession().getUserId() != null) {
                                    loadQrCode();
                                }
                            }
                        }
                    });
                }

                newQrFlag = getIntent().getStringExtra("isNewQR");
                errorCode = getIntent().getStringExtra("kh.ipay.mobile.ui.profile.ERROR_CODE");
                errorMessage = getIntent().getStringExtra("kh.ipay.mobile.ui.profile.ERROR_MESSAGE");

                // The literal is on the left, so a missing extra (null) gives false and leaves the
                // error box hidden; "n" matches too.
                if("N".equalsIgnoreCase(getIntent().getStringExtra("isNewQR"))){
                    errorLayout.setVisibility(View.VISIBLE);

                    //change margin of ekyc message box
                    LinearLayout layoutMessage = (LinearLayout) findViewById(R.id.lytMessage);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutMessage.getLayoutParams();
                    // setMargins takes raw pixels, so these values are not scaled to screen
                    // density.
                    params.setMargins(15,20,15,0);
                    layoutMessage.setLayoutParams(params);

                    // Only code 486 changes the remark. A non-empty message is shown as is, while
                    // a null or empty one falls back to the QR header text; other codes keep the
                    // layout's own text.
                    if (errorCode != null && errorCode.equalsIgnoreCase("486")) {
                        remarkText.setText(errorMessage != null && !errorMessage.isEmpty() ? errorMessage : getString(R.string.myqr_header));
                    }
                }
            }
        }
    }

    private void loadQrCode() {
        // The base URL is joined directly to "type=C&...", so it must already end where a query
        // parameter can start. The amount is always 0, and only the name is URI-encoded; for
        // example, id 42 and name "A B" give "...type=C&upid=42&amount=0&name=A%20B".
        String data_url = app.getSession().getQrBaseUrl() + "type=C&upid=" + app.getSession().getUserId() + "&amount=0&name=" + Uri.encode(app.getSession().getUserName());
        String deviceId = DeviceInfo.getDeviceId(ActQR.this);
        showProgress(true);
        app.getQrService(ActQR.this).requestQrCode(null, data_url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpResponse) {
                showProgress(false);
                // Success needs a 200, a "qrcode" key, valid Base64 and bytes that decode to an
                // image. A missing key or bad Base64 throws and is caught, and an undecodable
                // image returns null; each of these falls through to the placeholder with retry
                // shown.
                if (httpResponse == 200) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String base64 = object.getString("qrcode");
                        byte[] b = Base64.decode(base64, Base64.DEFAULT);

                        Bitmap decode = BitmapFactory.decodeByteArray(b, 0, b.length);
                        if (decode != null) {
                            qrImage.setImageBitmap(decode);
                            retryText.setVisibility(View.GONE);
                            return;
                        }
                    } catch (Exception e) {
                        // falls back to the placeholder image below
                    }
                }
                qrImage.setImageDrawable(ContextCompat.getDrawable(ActQR.this, R.drawable.pay_qrcode_normal));
                retryText.setVisibility(View.VISIBLE);
            }
        });
    }

    public boolean actionBarClick(View v) {
        // The left icon returns to home or the pending screen, and the right icon opens the logout
        // confirmation; every click is reported as handled.
        if (v.getId() == kh.ipay.mobile.R.id.ivActionBarLeft) {
            openHomeOrPending();
        } else if (v.getId() == kh.ipay.mobile.R.id.ivActionBarRight) {
            showLogoutConfirm();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back takes the same route as the left action-bar icon instead of finishing.
        openHomeOrPending();
    }

}
