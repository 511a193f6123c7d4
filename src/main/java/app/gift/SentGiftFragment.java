/*
 * Shows sent gift vouchers in a paged list, switching to an empty view when nothing was sent.
 * onCreateView binds the list, the empty view and a scroll listener. onResume resets paging,
 * clears the voucher list and requests the first 20 items, and later scrolls request more. Every
 * batch is appended to the one vouchers list that the adapter renders, so the list contents and
 * adapter notifications decide what is displayed.
 */
package app.gift;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import device.DeviceInfo;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.gift.GiftVoucherResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.gift.ActGift;

import org.json.JSONArray;

import api.ResponseListener;
import json.JsonMapper;
import dialog.DialogType;

public class SentGiftFragment extends Fragment {

    private ActGift activity;
    /**
     * List shared with the adapter; it is filled only by appending in loadGifts and emptied in
     * onResume.
     */
    private ArrayList<GiftVoucherResponse> vouchers;
    private ListView listView;
    private RelativeLayout emptyView;

    GiftVoucherAdapter adapter;
    /**
     * Pages requested so far; the first load counts as page 1, and each scroll trigger adds one
     * before requesting.
     */
    int page = 1;

    /**
     * Requests one SENT batch and appends its items to vouchers. If isFirstElement is false, a
     * fresh adapter over all of vouchers is attached, or the empty view is shown for an empty
     * batch. If it is true, the attached adapter is just notified of the new rows.
     */
    private void loadGifts(int limit, int offset, final boolean isFirstElement) {
        String url = activity.app.getServer().getGiftEndpoint() + "?type=SENT&limit=" + limit + "&offset=" + offset;
        String token = DeviceInfo.getToken(activity);

        activity.showProgress(true);
        activity.app.getRequestSender(activity).send(null, url, token, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                // The progress indicator is turned off before any branching, so it clears on every
                // outcome.
                activity.showProgress(false);
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    try {
                        IpayResponseArray data = jsonMapper.fromJson(response, IpayResponseArray.class);
                        JSONArray responseArray = new JSONArray(data.getResponseObject().toString());
                        for (int i = 0; i < responseArray.length(); i++) {
                            GiftVoucherResponse gift = jsonMapper.fromJson(responseArray.get(i).toString(), GiftVoucherResponse.class);
                            vouchers.add(gift);
                        }
                        if (!isFirstElement) {
                            if(responseArray.length() > 0) {
                                adapter = new GiftVoucherAdapter(activity, R.layout.gift_item, vouchers, "SENT");
                                listView.setAdapter(adapter);
                                emptyView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        // The response was not a list, so read it as an error object
                        IpayError error = null;
                        try {
                            error = jsonMapper.fromJson(jsonMapper.fromJson(response, IpayResponseObject.class).getResponseObject().toString(), IpayError.class);
                        } catch (Exception parseEx) {
                            parseEx.printStackTrace();
                        }
                        if (error != null && "504".equalsIgnoreCase(error.getErrorCode())) {
                            activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (error != null && error.getErrorMessage() != null) {
                            activity.showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                        activity.app.getServer().clearSession();
                    }
                } else {
                    // Any status other than 200 shows a generic server error without touching the
                    // list.
                    activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        page = 1;
        // The list is cleared and the adapter notified so old rows vanish before the reload; the
        // adapter stays null until a load returns items.
        vouchers.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadGifts(20, 0, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_sent_gift, container, false);
        activity = (ActGift) getActivity();
        vouchers = new ArrayList<>();
        listView = view.findViewById(R.id.gifts);
        emptyView = view.findViewById(R.id.empty);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Request the next page once the visible range ends at page * 8 items
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == page * 8) {
                    // Starting at page 1, a visible range of items 0 to 7 sums to 8, which equals
                    // 1 * 8. Page then becomes 2 and loadGifts(20, 1, true) is called, and the
                    // next trigger needs the range to end at 16.
                    page += 1;
                    loadGifts(20, page - 1, true);
                }
            }
        });
        return view;
    }
}
