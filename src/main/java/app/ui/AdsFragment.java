/*
 * Shows the ads list on a home tab. When its view is created, it fetches ads with a GET through
 * the hosting ActHomeTabs, parses the returned array and binds it to a ListView. If the array is
 * empty, it shows an empty view instead. onAttach must run before onCreateView, because loadAds
 * reads tabs for the URL, token and requester. Each row shows an ad's title, text, formatted date
 * and first image, and a tap opens that ad's detail screen.
 */
package app.ui;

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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import api.ResponseListener;

import app.util.DateFormats;

import device.DeviceInfo;

import image.ImageLoader;

import json.JsonMapper;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.AdResponse;
import kh.ipay.mobile.models.ids.AdResponseImage;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.iad.ActViewiAd;

import org.json.JSONArray;

public class AdsFragment extends Fragment {

    private AdsCallback callback;

    ListView adsList;
    RelativeLayout emptyView;
    ActHomeTabs tabs;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void loadAds(){
        // The outer try catches failures while the request is being started, such as tabs still
        // being null; those are only printed.
        try {
            final String url = tabs.app.getUrls().getAdsUrl();
            String accessToken = DeviceInfo.getAccessToken(tabs);
            // Filled inside the callback and handed to showAds once, after the whole array has
            // parsed.
            final List<AdResponse> ads = new ArrayList<>();

            tabs.app.getRequester(tabs).get(null, url, accessToken, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int responseCode) {
                    // Non-200 responses are ignored, so the list keeps whatever it showed before.
                    if (responseCode == 200) {

                        JsonMapper gson = new JsonMapper();

                        try {
                            // The response is parsed as an array envelope first. If responseObject
                            // is not an array, the JSONArray constructor throws, and the catch
                            // re-reads the same text as an error object.
                            IpayResponseArray res = gson.fromJson(response, IpayResponseArray.class);
                            JSONArray adsArray = new JSONArray(res.getResponseObject().toString());

                            for (int i = 0; i < adsArray.length(); i++) {
                                AdResponse ad = gson.fromJson(adsArray.getJSONObject(i).toString(), AdResponse.class);
                                ads.add(ad);
                            }

                            showAds(ads);

                        } catch (Exception ex) {
                            ex.printStackTrace();

                            // The catch reads the envelope as an IpayError. Code "504" shows
                            // nothing, and any other code toasts the server's message when one is
                            // present.
                            String error = gson.fromJson(response, IpayResponseObject.class).getResponseObject().toString();
                            IpayError err = gson.fromJson(error, IpayError.class);
                            String errorMsg = null;
                            if (!err.getErrorCode().equalsIgnoreCase("504")) {
                                errorMsg = err.getErrorMessage();
                            }
                            if (errorMsg != null) {
                                Toast.makeText(tabs, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showAds(List<AdResponse> ads) {
        // A non-empty list gets a new adapter each time; an empty list hides the ListView and
        // shows emptyView instead.
        if (ads != null && ads.size()> 0) {
            AdListAdapter listAdapter = new AdListAdapter(getActivity(), R.layout.frag_ad_item, ads);
            adsList.setAdapter(listAdapter);
        } else if(ads.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            adsList.setVisibility(View.GONE);
        }
    }

    class AdListAdapter extends ArrayAdapter {
        private Context context;
        private int layoutId;
        private List<AdResponse> ads = new ArrayList<>();

        public AdListAdapter(Context context, int layoutId, List<AdResponse> objects) {
            super(context, layoutId, objects);
            this.context = context;
            this.layoutId = layoutId;
            this.ads = objects;
        }

        class ViewHolder {
            public TextView titleView;
            public TextView descView;
            public ImageView imageView;
            public TextView dateView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // View holder pattern: findViewById runs only when a row is first inflated, and
            // recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                // The context is cast to Activity for its inflater, so the adapter must be built
                // with an Activity, as showAds does with getActivity().
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.advTitle);
                holder.descView = (TextView) convertView.findViewById(R.id.advDesc);
                holder.imageView = (ImageView) convertView.findViewById(R.id.advImage);
                holder.dateView = (TextView) convertView.findViewById(R.id.advCreateDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // list is shown in reverse order, last ad first
            final AdResponse ad = ads.get(ads.size() - (position + 1));
            // With 3 ads, position 0 reads index 2 and position 2 reads index 0.
            holder.titleView.setText(ad.getAdvertisementTitle());
            holder.descView.setText(ad.getNotificationText());

            String date = DateFormats.reformatDate(ad.getCreatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", "dd MMM yyyy");

            holder.dateView.setText(date);

            //load image

            if (ad.getImages().size() > 0 && ((AdResponseImage) ad.getImages().get(0)).getImage() != null) {

                // Only the first image of an ad is shown, and only when its path is non-null.
                ImageLoader.with(getActivity()).load(((AdResponseImage) ad.getImages().get(0)).getImage()).into(holder.imageView);

            } else {
                // A recycled row may still have a pending load for a previous ad, so that load is
                // cancelled and the image cleared before the placeholder background is set.
                ImageLoader.with(getActivity()).cancelRequest(holder.imageView);
                holder.imageView.setImageDrawable(null);
                holder.imageView.setBackground(getResources().getDrawable(R.drawable.no_image));
            }

            // The click listener is replaced on every bind, so a recycled row opens the ad it
            // currently shows, not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //goto view ad page
                    Intent nextIntent = new Intent(getActivity(), ActViewiAd.class);
                    nextIntent.putExtra("adNo", ad.getId());
                    startActivity(nextIntent);
                }
            });

            return convertView;
        }
    }

    public interface AdsCallback
    {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // Any Activity host is cast to ActHomeTabs, so a host of another Activity type throws
            // ClassCastException here.
            this.tabs =(ActHomeTabs) context;
            tabs.app = tabs.app;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.act_iads_list, container, false);

        adsList = (ListView) v.findViewById(R.id.adsList);
        emptyView = (RelativeLayout) v.findViewById(R.id.empty);

        // The request starts on every view creation, so each time the fragment's view is rebuilt
        // the ads are fetched again.
        loadAds();
        return v;
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }
}
