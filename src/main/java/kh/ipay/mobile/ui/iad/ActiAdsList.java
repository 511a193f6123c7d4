/*
 * Fetches all advertisements and shows them in a ListView, newest-received last in the feed but
 * first on screen. onCreate binds the list and its empty view, then calls loadAds. On HTTP 200 the
 * listener maps each element of the response array to an AdResponse and passes the collected list
 * to showAds. showAds either installs an AdsListAdapter or shows the empty view. The adapter shows
 * rows in reverse order and opens ActViewiAd with the tapped ad's id. When parsing fails, the same
 * body is read as an error object and shown in a dialog.
 */
package kh.ipay.mobile.ui.iad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ImageLoader;
import api.ResponseListener;

import app.util.DateFormats;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.AdResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

public class ActiAdsList extends ActCommon {
    ListView adsList;
    RelativeLayout emptyView;

    public void loadAds( ) {


        String URL = AppContext.getUrls().getAdsListUrl();
        String deviceId = DeviceInfo.getDeviceId( ActiAdsList.this );
        // Final so the listener can fill it; each call to loadAds builds a new list.
        final List<AdResponse> adResponseArrayList = new ArrayList<AdResponse>() ;

        showProgress(true);

        ResponseListener mListener = new ResponseListener(){
            @Override
            public void onRequestComplete( String data, int httpResponseCode ) {

                // Only HTTP 200 is parsed; any other code just hides the progress indicator with
                // no message.
                if( httpResponseCode == 200 ){
                    JsonMapper mapper = new JsonMapper();
                    // The catch takes any exception, not only JSON ones, so a failure inside
                    // showAds also leads to the error-dialog path.
                    try{
                        IpayResponseArray ipayResponseArray = mapper.fromJson(data , IpayResponseArray.class);
                        // The response object is re-serialized and parsed as a JSONArray; a
                        // non-array payload throws here and falls into the error path.
                        JSONArray jsonArray = new JSONArray( ipayResponseArray.getResponseObject().toString() );
                        for(int i=0; i<jsonArray.length(); i++){
                            AdResponse adResponse = mapper.fromJson(jsonArray.getJSONObject(i).toString(), AdResponse.class);
                            adResponseArrayList.add(adResponse);
                        }

                        showAds( adResponseArrayList );
                    }catch (Exception e){
                        e.printStackTrace();
                        IpayResponseObject ipayResponseObject = mapper.fromJson(data , IpayResponseObject.class);
                        IpayError error = mapper.fromJson( ipayResponseObject.getResponseObject().toString(), IpayError.class );

                        // The same error mapping as the detail screen: code "504" shows the
                        // connection dialog, then the server message, then the generic server
                        // error.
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

                }
                showProgress(false);
            }

        };

        AppContext.getRequestManager(this).sendRequest(null, URL, deviceId, mListener);
    }

    /**
     * A non-empty list gets a new adapter, replacing any earlier one; an empty list shows the
     * empty view and hides the list.
     */
    public void showAds(List<AdResponse> items){
        if (items != null && items.size()>0){
            AdsListAdapter feedAdapter = new AdsListAdapter(this, R.layout.frag_ad_item, items );
            adsList.setAdapter(feedAdapter);
        }else if (items.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            adsList.setVisibility(View.GONE);
        }
    }


    /**
     * Only the left action-bar icon acts, and it routes to onBackPressed; returns true for any
     * view.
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
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(getResources().getString(R.string.deals), R.drawable.back, true, 0, false);
        setContentView( R.layout.act_iads_list );

        adsList = (ListView) findViewById(R.id.adsList);
        emptyView = (RelativeLayout) findViewById(R.id.empty);
        loadAds();
    }

    /**
     * Backed by the list passed in, and keeps its own reference to that list so getView can index
     * it in reverse.
     */
    class AdsListAdapter extends ArrayAdapter {

        private Context context;
        private int layoutRes;
        private List<AdResponse> items = new ArrayList<AdResponse>();

        public AdsListAdapter(Context context, int resource, List<AdResponse> items) {
            super(context, resource, items);
            this.context = context;
            this.layoutRes = resource;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A holder is created once per inflated row and stored as the view's tag. Recycled
            // rows reuse it, so every field is set again on each call.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.advTitle);
                holder.descView = (TextView) convertView.findViewById(R.id.advDesc);
                holder.imageView = (ImageView) convertView.findViewById(R.id.advImage);
                holder.createDateView = (TextView) convertView.findViewById(R.id.advCreateDate);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // items are shown in reverse order
            final AdResponse response = items.get(items.size()-(position+1));

            holder.titleView.setText(response.getAdvertisementTitle());
            holder.descView.setText(response.getNotificationText());
            // Converts the server's ISO-style timestamp to a short day, month and year, such as
            // "05 Mar 2021".
            holder.createDateView.setText(DateFormats.convertDatePattern(response.getCreatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", "dd MMM yyyy"));

            // Clears the previous image so a recycled row does not show another ad's picture while
            // the new one loads.
            holder.imageView.setImageDrawable(null);
            // When there are no images, or the first URL is null, no_image is set as the
            // background instead of loading anything.
            if (response.getImages().size() > 0) {
                if (response.getImages().get(0).getImage() != null) {
                    ImageLoader.getInstance(ActiAdsList.this).load(response.getImages().get(0).getImage()).into(holder.imageView);
                } else {
                    holder.imageView.setBackground(getResources().getDrawable(R.drawable.no_image));
                }
            }else{
                holder.imageView.setBackground(getResources().getDrawable(R.drawable.no_image));
            }

            // A new listener is set on every bind, capturing this row's response. A tap passes its
            // id as "adNo", the key ActViewiAd reads.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iadDetailIntent = new Intent(ActiAdsList.this, ActViewiAd.class);
                    iadDetailIntent.putExtra("adNo", response.getId());
                    ActiAdsList.this.startActivity(iadDetailIntent);
                }
            });
            return convertView;
        }

        /**
         * Caches the four child views of a row so recycled rows skip findViewById.
         */
        class ViewHolder{
            TextView titleView;
            TextView descView;
            ImageView imageView;
            TextView createDateView;
        }
    }
}
