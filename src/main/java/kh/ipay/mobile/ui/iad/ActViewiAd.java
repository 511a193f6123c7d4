/*
 * Loads one advertisement from the server by its number and shows its details, with arrows to page
 * through its images. onCreate reads the "adNo" extra and whether a "FromNotification" key is
 * present, binds the views and calls loadAd. loadAd sends the request, and on a success response
 * code it maps the payload to an AdResponse and passes it to showAd. showAd fills the text rows,
 * shows the first image and wires the arrows through bindImageNavigation; the two share the
 * imageIndex field. Back navigation depends on whether the screen was opened from a notification.
 */
package kh.ipay.mobile.ui.iad;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ImageLoader;
import api.ResponseListener;

import app.util.DateFormats;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.ResponseCode;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.AdResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class ActViewiAd extends ActCommon {

    ImageView adImage;
    TextView titleView;
    TextView notificationView;
    TextView createDateView;
    TextView expiryDateView;
    TextView merchantView;
    TextView priceView;
    TextView quantityView;
    TextView locationView;
    LinearLayout quantityLayout;
    LinearLayout locationLayout;
    LinearLayout priceLayout;

    ImageView nextButton;
    ImageView prevButton;
    TextView imageNumView;
    /**
     * Position in the ad's image list of the image now shown. showAd sets it to 0, and the arrow
     * listeners move it by one while keeping it within 0..size-1.
     */
    int imageIndex;

    /**
     * Set in onCreate when the launching intent's extras contain the "FromNotification" key; only
     * the key's presence counts, not its value.
     */
    private boolean fromNotification = false;

    /**
     * Only the left action-bar icon does anything, and it routes to onBackPressed; the method
     * returns true for every view.
     */
    public boolean actionBarClick(View v){
        if(v.getId() == R.id.ivActionBarLeft){
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A screen opened from a notification calls openHomeOrPending instead of finish.
        if(fromNotification){
            openHomeOrPending();
        }else{
            finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar( getResources().getString( R.string.deals ), R.drawable.back, true, 0, false);
        setContentView( R.layout.act_view_iad );
        showProgress(true);
        // Defaults to 0 when the intent has no "adNo" extra, and that 0 is passed unchanged to
        // loadAd.
        int iadNo =  getIntent().getIntExtra("adNo", 0 );

        if(getIntent().getExtras().containsKey("FromNotification")) {
            fromNotification = true;
        }

        adImage = (ImageView) findViewById(R.id.ivAdImage );
        titleView = (TextView) findViewById(R.id.tvTitle );
        notificationView = (TextView) findViewById(R.id.tvNotification );
        createDateView = (TextView) findViewById(R.id.tvCreateDate );
        expiryDateView = (TextView) findViewById(R.id.tvExpDate );
        merchantView = (TextView) findViewById(R.id.tvMerchant );
        priceView = (TextView) findViewById(R.id.tvPrice );
        quantityView = (TextView) findViewById(R.id.tvQuantity );
        locationView = (TextView) findViewById(R.id.tvLocation );
        quantityLayout = (LinearLayout) findViewById(R.id.lytQuantity );
        locationLayout = (LinearLayout) findViewById(R.id.lytLocation );
        priceLayout = (LinearLayout) findViewById(R.id.lytPrice );
        prevButton = (ImageView) findViewById(R.id.imgPrev);
        nextButton = (ImageView) findViewById(R.id.imgNext);
        imageNumView = (TextView) findViewById(R.id.tvDisplayImgNum);

        // Quantity and location rows start hidden and showAd reveals them only when there is data;
        // the price row starts visible and is hidden instead.
        quantityLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);

        // The request is asynchronous; the progress indicator shown above is cleared in loadAd's
        // listener.
        loadAd(iadNo);
    }

    /**
     * Both listeners capture the response and read its image count on each click. Example with 3
     * images: at index 0, next moves to 1 ("2 / 3", prev arrow active), and next again moves to 2
     * ("3 / 3", next arrow inactive). A further next does nothing because 3 < 3 fails.
     */
    private void bindImageNavigation(final AdResponse response){

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At the first image the guard fails, so the click changes nothing.
                if (imageIndex-1 >= 0){
                    imageIndex--;
                    ImageLoader.getInstance(ActViewiAd.this).load(response.getImages().get(imageIndex).getImage()).into(adImage);
                    imageNumView.setText((imageIndex+1)+" / "+ response.getImages().size());
                    // After stepping back there is always a later image, so the next arrow is made
                    // active.
                    nextButton.setBackground(getResources().getDrawable(R.drawable.icon_next_arrow_active));
                    if (imageIndex == 0) {
                        prevButton.setBackground(getResources().getDrawable(R.drawable.icon_prev_arrow_inactive));
                    }
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(imageIndex+1 < response.getImages().size()){
                    imageIndex++;
                    ImageLoader.getInstance(ActViewiAd.this).load(response.getImages().get(imageIndex).getImage()).into(adImage);
                    imageNumView.setText((imageIndex+1)+" / "+ response.getImages().size());
                    prevButton.setBackground(getResources().getDrawable(R.drawable.icon_prev_arrow_active));
                    if (imageIndex == response.getImages().size()-1){
                        nextButton.setBackground(getResources().getDrawable(R.drawable.icon_next_arrow_inactive));
                    }
                }

            }
        });

    }

    /**
     * The gallery branch needs at least one image and a non-null first URL. Otherwise no_image
     * becomes the background and the arrows get no listeners, so they do nothing.
     */
    private void showAd(AdResponse response ){

        if(response.getImages().size() > 0 && response.getImages().get(0).getImage() != null){
            ImageLoader.getInstance(this).load(response.getImages().get(0).getImage()).into(adImage);
            imageIndex = 0;
            // The label is 1-based: index 0 of 4 images reads "1 / 4".
            imageNumView.setText((imageIndex+1)+" / "+ response.getImages().size());
            prevButton.setBackground(getResources().getDrawable(R.drawable.icon_prev_arrow_inactive));

            // With a single image both arrows start inactive, since the previous arrow was set
            // inactive just above.
            if (response.getImages().size() == 1){
                nextButton.setBackground(getResources().getDrawable(R.drawable.icon_next_arrow_inactive));
            }

            bindImageNavigation(response);
        }else{
            adImage.setBackground(getResources().getDrawable(R.drawable.no_image));
        }

        titleView.setText( response.getAdvertisementTitle() );
        notificationView.setText( response.getNotificationText() );
        createDateView.setText( DateFormats.formatOrdinalDate( response.getCreatedDate() ) );
        expiryDateView.setText( DateFormats.formatOrdinalDate( response.getExpiryDate() ) );
        merchantView.setText( response.getMerchantName() );


        // The price is compared as text, so only "0.00" hides the row. Otherwise the currency and
        // price are joined by a space: "USD" and "12.50" give "USD 12.50".
        if(response.getPrice().equalsIgnoreCase("0.00")){
            priceLayout.setVisibility(View.GONE);
        }else{
            priceView.setText( response.getCurrencyType() + " " + response.getPrice() );
        }

        // Quantity shows only for advertisement type "P", in any case, with a quantity above zero.
        if(response.getAdvertisementType().equalsIgnoreCase("P") && response.getQuantity() > 0 ){
            quantityLayout.setVisibility(View.VISIBLE);
            quantityView.setText( Integer.toString(response.getQuantity()));
        }
        // Location shows only when it is non-null and not blank after trimming.
        if(response.getLocation() != null && response.getLocation().trim().length() >0) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText( response.getLocation() );
        }


    }

    public void loadAd( int adNo ) {


        String URL = AppContext.getUrls().getAdUrl(adNo);
        String deviceId = DeviceInfo.getDeviceId( ActViewiAd.this );

        ResponseListener mListener = new ResponseListener(){
            @Override
            public void onRequestComplete( String data, int httpResponseCode ) {
                JsonMapper mapper = new JsonMapper();
                IpayResponseObject ipayResponseObject = mapper.fromJson(data , IpayResponseObject.class);
                // On success, the response object is re-serialized and parsed as a JSONObject. If
                // it is not a JSON object, a JSONException sends the same payload down the
                // IpayError path.
                if( ResponseCode.success.matches(ipayResponseObject.getResponseCode()) ){
                    try{
                        JSONObject object = new JSONObject( ipayResponseObject.getResponseObject().toString() );
                        AdResponse advertisement = mapper.fromJson( object.toString(), AdResponse.class );
                        showAd(advertisement);

                    }catch (JSONException e){
                        e.printStackTrace();

                        IpayError error = mapper.fromJson( ipayResponseObject.getResponseObject().toString(), IpayError.class );

                        // Error code "504" shows the connection dialog through
                        // showErrorIfSessionActive. Otherwise the server's message is shown, or
                        // the generic server error when there is no message.
                        if( error.getErrorCode().equalsIgnoreCase("504") ){
                            showErrorIfSessionActive( getString( R.string.oops ), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close) );
                        }else if(error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));
                        }else{
                            showError( getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close) );
                        }

                    }

                }else{
                    // A non-success response code shows the generic server error without reading
                    // any error details.
                    showError( getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close) );
                }
                // Reached after each handled outcome, so the progress indicator shown in onCreate
                // is cleared.
                showProgress(false);
            }

        };

        // The result arrives asynchronously in mListener.
        AppContext.getRequestManager(this).sendRequest(null, URL, deviceId, mListener);
    }


}
