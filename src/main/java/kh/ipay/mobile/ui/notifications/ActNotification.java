/*
 * Shows the user's notifications as a list of segments: an optional payment-request segment first
 * and a general segment after it, each rendered by its own nested list. fetchNotifications loads
 * one page from the server and either rebuilds the segments or appends to them. The shared
 * segments list feeds SegmentAdapter, and bindSegmentList builds the inner NotificationAdapter and
 * NotificationPaginator for each segment once. scrollListener requests the next page when the
 * outer list reaches its bottom. The See All button and back navigation switch between all
 * notifications and payment requests only; switching resets paging and drops the inner adapters so
 * they are rebuilt. Guest users get only the empty view.
 */
package kh.ipay.mobile.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;

import api.ResponseListener;
import network.ResponseCode;
import device.DeviceInfo;
import dialog.DialogType;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.notification.NotificationResponse;
import kh.ipay.mobile.models.notification.NotificationSegment;
import kh.ipay.mobile.models.notification.PrioritizedNotificationResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import notifications.NotificationAdapter;
import notifications.NotificationPaginator;

public class ActNotification extends ActCommon {

    private Gson jsonParser;
    private ArrayList<NotificationSegment> segments;
    private RelativeLayout emptyView;
    private RecyclerView segmentList;
    private NotificationSegment paymentRequestSegment, notificationSegment;
    private NotificationAdapter paymentRequestAdapter, notificationAdapter;
    private NotificationPaginator paymentRequestPaginator, notificationPaginator;
    private SegmentAdapter segmentAdapter;
    /**
     * showOnlyPaymentRequests comes from the launching intent and pins the screen to payment
     * requests. paymentRequestsMode is also set when the user taps See All, and
     * switchFilter("all") clears it.
     */
    private boolean showOnlyPaymentRequests, paymentRequestsMode;
    /**
     * Filter sent with the request: null for all notifications and "Y" for payment requests only.
     * When loading further pages outside payment mode, scrollListener sets it to "N".
     */
    private String filterType = null;
    /**
     * True while a request is in flight, so scrollListener does not ask for another page until the
     * callback finishes.
     */
    private boolean loading = false;
    private final int pageSize = 20;
    /**
     * One-based page counter. Requests send pageNumber - 1, so page 1 is requested as index 0.
     */
    private int pageNumber = 1;
    /**
     * The payment-request segment gets a See All button only when the server count exceeds this.
     * For example, 3 requests show the button and 2 do not.
     */
    private final int seeAllThreshold = 2;

    private static final String TAG = ActNotification.class.getSimpleName();

    private void bindViews(){
        emptyView = findViewById(R.id.empty);
        segmentList = findViewById(R.id.rvNotificationsSegments);
    }

    /**
     * Resets paging and segment state for the new filter. The adapters and paginators are nulled
     * so bindSegmentList builds fresh ones over the rebuilt segment lists. Any value other than
     * "all" or "payreq" keeps the current filter but still reloads page 1.
     */
    private void switchFilter(String filterType) {
        if ("all".equals(filterType)) {
            this.filterType = null;
            paymentRequestsMode = false;
            setupActionBar(getString(R.string.notifications), R.drawable.back, true, 0, false);
        } else if ("payreq".equals(filterType)) {
            this.filterType = "Y";
            paymentRequestsMode = true;
            setupActionBar(getString(R.string.payment_requests), R.drawable.back, true, 0, false);
        }
        pageNumber = 1;
        paymentRequestAdapter = null;
        notificationAdapter = null;
        paymentRequestPaginator = null;
        notificationPaginator = null;
        segments.clear();
        fetchNotifications(pageSize, pageNumber - 1, this.filterType, false);
    }

    /**
     * Guest users never trigger a request. For other users, the showOnlyPaymentRequests extra
     * forces payment-request mode before the first page (index 0) is fetched.
     */
    private void loadInitialData() {
        if(app.getSession().getUserType() == app.getSession().getGuestUserType()){
            emptyView.setVisibility(View.VISIBLE);
            segmentList.setVisibility(View.GONE);
        }
        else{
            showOnlyPaymentRequests = getIntent().getBooleanExtra("showOnlyPaymentRequests", false);
            if (showOnlyPaymentRequests) {
                paymentRequestsMode = true;
                setupActionBar(getString(R.string.payment_requests), R.drawable.back, true, 0, false);
            }
            if (paymentRequestsMode) {
                filterType = "Y";
            }
            fetchNotifications(pageSize, pageNumber - 1, filterType, false);
        }
    }

    /**
     * Always reports the click as handled, but only the left action bar icon does anything, and it
     * acts as a back press.
     */
    public boolean actionBarClick(View btn) {
        if (btn.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
        return true;
    }

    /**
     * With showMore false, the segments are cleared and rebuilt from the response and a new
     * SegmentAdapter is created. With showMore true, new items are appended to the existing
     * segment lists; the inner adapters display those lists directly, so notifying them is enough.
     * pageNumber here is the zero-based index the server receives.
     */
    public void fetchNotifications(int pageSize, final int pageNumber, String filterType, final boolean showMore) {
        if (!showMore) {
            segments.clear();
        }
        loading = true;
        String notificationsUrl = app.getSession().getNotificationsUrl(pageSize, pageNumber, filterType);
        String deviceInfo = DeviceInfo.get(this);
        showProgress(true);
        app.getApiClient(this).sendRequest(null, notificationsUrl, deviceInfo, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                showProgress(false);
                Log.d(TAG, "getNotifications | onRequestComplete: " + response);
                // There are three failure paths. A non-200 HTTP status shows a generic server
                // error. An application error code "504" shows a connection dialog through
                // showErrorIfSessionActive. Any other error shows the server's message, or the
                // generic one if the server sent none.
                if (responseCode == 200) {
                    IpayResponseObject ipayResponseObject = jsonParser.fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                        PrioritizedNotificationResponse notificationResponse = jsonParser.fromJson(ipayResponseObject.getResponseObject().toString(), PrioritizedNotificationResponse.class);
                        if (!showMore) {
                            // The payment-request segment is added first so it sits at index 0.
                            // The general segment is skipped entirely when the screen is pinned to
                            // payment requests.
                            if (notificationResponse.getPrioritizeNotificationCount() > 0) {
                                paymentRequestSegment = new NotificationSegment(
                                        getString(R.string.payment_requests),
                                        notificationResponse.getPrioritizeNotificationData(),
                                        (notificationResponse.getPrioritizeNotificationCount() > seeAllThreshold)
                                );
                                segments.add(paymentRequestSegment);
                            }
                            if (notificationResponse.getNotificationCount() > 0 && !showOnlyPaymentRequests) {
                                notificationSegment = new NotificationSegment("", notificationResponse.getNotification(), false);
                                segments.add(notificationSegment);
                            }
                            // An empty result swaps in the empty view. Otherwise a new
                            // SegmentAdapter is attached, and binding its rows builds the inner
                            // lists.
                            if (segments.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                segmentList.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                segmentList.setVisibility(View.VISIBLE);
                                segmentAdapter = new SegmentAdapter(ActNotification.this, segments);
                                segmentList.setLayoutManager(new LinearLayoutManager(ActNotification.this));
                                segmentList.setAdapter(segmentAdapter);
                            }
                        } else {
                            // Appending matches each segment: prioritized items go to the
                            // payment-request segment (always first), and general items go to the
                            // general segment (always last), each only when that segment exists.
                            if (!notificationResponse.getPrioritizeNotificationData().isEmpty() && !segments.isEmpty() && segments.get(0) == paymentRequestSegment) {
                                paymentRequestSegment.getNotificationsList().addAll(notificationResponse.getPrioritizeNotificationData());
                            }
                            if (!notificationResponse.getNotification().isEmpty() && !segments.isEmpty() && segments.get(segments.size() - 1) == notificationSegment) {
                                notificationSegment.getNotificationsList().addAll(notificationResponse.getNotification());
                            }
                            if (paymentRequestAdapter != null) {
                                paymentRequestAdapter.notifyDataSetChanged();
                            }
                            if (notificationAdapter != null) {
                                notificationAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        IpayError ipayError = jsonParser.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string
                                    .error_internet_connection), DialogType.CONNECTION, 504, getString(R
                                    .string.close));
                        } else {
                            showError(getString(R.string.error),
                                    ipayError.getErrorMessage() != null ? ipayError.getErrorMessage() : getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
                showProgress(false);
                // Reset after every outcome so the next scroll to the bottom can load again.
                loading = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapters show the segments' own lists, so they are refreshed in place; they stay
        // set, so later pages keep notifying the adapters that are on screen.
        if (requestCode == NotificationAdapter.OPEN_REQUEST_CODE) {
            if (paymentRequestAdapter != null) {
                paymentRequestAdapter.notifyDataSetChanged();
            }
            if (notificationAdapter != null) {
                notificationAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (showOnlyPaymentRequests) {
            finish();
        } else if (paymentRequestsMode) {
            switchFilter("all");
        } else if (getIntent().hasExtra("appStartFromPushN") && getIntent().getBooleanExtra("appStartFromPushN", true)) {
            openHomeOrPending();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notification);
        setupActionBar(getString(R.string.notifications), R.drawable.back, true, 0, false);
        // segments and jsonParser must exist before loadInitialData, because the fetch clears and
        // fills the list and parses the response.
        jsonParser = new Gson();
        segments = new ArrayList<>();
        bindViews();
        loadInitialData();
    }

    @Override
    protected void onPause() {
        // Only paginators that were already built are paused; both stay null until their segment
        // is first bound.
        if (paymentRequestPaginator != null) {
            paymentRequestPaginator.setPaused(true);
        }
        if (notificationPaginator != null) {
            notificationPaginator.setPaused(true);
        }
        super.onPause();
    }

    /**
     * Outer adapter with one row per segment. It holds the same list object as the activity, so
     * clearing or appending in fetchNotifications changes what it shows.
     */
    class SegmentAdapter extends RecyclerView.Adapter<SegmentAdapter.SegmentViewHolder> {

        Context context;
        ArrayList<NotificationSegment> segments;

        public SegmentAdapter(Context context, ArrayList<NotificationSegment> segments) {
            this.context = context;
            this.segments = segments;
        }

        @Override
        public SegmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_segment, viewGroup, false);
            return new SegmentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return segments.size();
        }

        @Override
        public void onBindViewHolder(SegmentViewHolder holder, final int pos) {
            NotificationSegment segment = segments.get(pos);
            // Headings are hidden in payment-request mode and for the general segment, whose
            // heading is an empty string. The resulting visibility also decides which inner
            // adapter bindSegmentList uses.
            if (!paymentRequestsMode && !isBlank(segment.getHeading())) {
                holder.headingView.setText(segment.getHeading());
                holder.headingView.setVisibility(View.VISIBLE);
            } else {
                holder.headingView.setVisibility(View.GONE);
            }
            // When the screen is pinned to payment requests, each bind re-enters payment-request
            // mode and resets the action bar title. No See All button or divider is set on this
            // path.
            if (showOnlyPaymentRequests) {
                paymentRequestsMode = true;
                setupActionBar(getString(R.string.payment_requests), R.drawable.back, true, 0, false);
                bindSegmentList(holder.notificationsView, segment.getNotificationsList(), holder.headingView.getVisibility() == View.VISIBLE);
            } else {
                if (!paymentRequestsMode) {
                    // See All appears only on segments flagged through seeAllThreshold, and
                    // tapping it switches to the payment-request filter.
                    holder.seeAllView.setVisibility(segment.isShowBtnSeeAll() ? View.VISIBLE : View.GONE);
                    holder.seeAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchFilter("payreq");
                        }
                    });
                }
                bindSegmentList(holder.notificationsView, segment.getNotificationsList(), holder.headingView.getVisibility() == View.VISIBLE);
                // The divider separates segments, so the last row has none.
                holder.dividerView.setVisibility(pos != segments.size() - 1 ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Picks the payment-request slot when the heading is shown or in payment-request mode, and
         * the general slot otherwise. Each slot's adapter is built only once; a later bind of the
         * same slot returns early, so the first list bound stays attached until switchFilter
         * clears the adapters. The paginator receives both the outer list and the segment's data,
         * and it serves as the ItemTouchHelper callback for the inner list.
         */
        private void bindSegmentList(RecyclerView notificationsView, ArrayList<NotificationResponse> segmentNotification, boolean headingVisible) {
            if (headingVisible || paymentRequestsMode) {
                if (paymentRequestAdapter != null) {
                    return;
                }
                // Removing before adding keeps the same listener from being registered twice on
                // segmentList.
                segmentList.removeOnScrollListener(scrollListener);
                segmentList.addOnScrollListener(scrollListener);
                paymentRequestAdapter = new NotificationAdapter(ActNotification.this, segmentNotification);
                notificationsView.setLayoutManager(new LinearLayoutManager(ActNotification.this));
                notificationsView.setAdapter(paymentRequestAdapter);
                paymentRequestPaginator = new NotificationPaginator(ActNotification.this, segmentList, paymentRequestAdapter, segmentNotification, 0, 12);
                new ItemTouchHelper(paymentRequestPaginator).attachToRecyclerView(notificationsView);
            } else {
                if (notificationAdapter != null) {
                    return;
                }
                // scrollListener is handed to segmentList when either adapter is first built.
                segmentList.removeOnScrollListener(scrollListener);
                segmentList.addOnScrollListener(scrollListener);
                notificationAdapter = new NotificationAdapter(ActNotification.this, segmentNotification);
                notificationsView.setLayoutManager(new LinearLayoutManager(ActNotification.this));
                notificationsView.setAdapter(notificationAdapter);
                notificationPaginator = new NotificationPaginator(ActNotification.this, segmentList, notificationAdapter, segmentNotification, 0, 12);
                new ItemTouchHelper(notificationPaginator).attachToRecyclerView(notificationsView);
            }
        }

        class SegmentViewHolder extends RecyclerView.ViewHolder {
            TextView headingView, seeAllView, dividerView;
            RecyclerView notificationsView;

            public SegmentViewHolder(View itemView) {
                super(itemView);
                headingView = (TextView) itemView.findViewById(R.id.tvHeading);
                notificationsView = (RecyclerView) itemView.findViewById(R.id.rvNotifications);
                seeAllView = (TextView) itemView.findViewById(R.id.btnSeeAll);
                dividerView = (TextView) itemView.findViewById(R.id.tvSegmentDivider);
            }
        }
    }

    // Get the data and update the main list in the segment list if there is a segment list : Pagination
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            // Only downward scrolls count. A new page is requested when nothing is loading and the
            // outer list cannot scroll further down. The counter advances first, so after the
            // first page (index 0) the next request uses index 1, and its items are appended to
            // the existing segments.
            if (dy > 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                if (layoutManager != null) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemcount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Outside payment-request mode, follow-up pages ask for "N" rather than the
                    // null used on the first load.
                    filterType = paymentRequestsMode ? "Y" : "N";

                    if (!loading && !rv.canScrollVertically(1)) {
                        pageNumber++;
                        fetchNotifications(pageSize, pageNumber - 1, filterType, true);
                    }
                }
            }
        }
    };
}
