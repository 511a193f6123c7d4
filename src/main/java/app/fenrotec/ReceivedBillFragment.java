/*
 * Shows the received bills in a list inside its host activity and opens a bill's detail screen
 * when a row is tapped. Each onResume calls loadBills, which requests the list with the session's
 * bill-list URL and a device token, maps each JSON array entry to a ReceivedBill and installs a
 * fresh BillAdapter, or shows the empty view when the array has no entries. The adapter formats
 * each row and, on click, fetches that bill's detail and starts ActShowBill with it. onCreateView
 * must run before loadBills, because it assigns the activity and both views that the request
 * callback reads. Both requests share the activity's progress indicator and error dialogs.
 */
package app.fenrotec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AmountFormatter;
import app.util.DateFormats;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.bill_split.ReceivedBill;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bill_split.ActFenroTec;
import kh.ipay.mobile.ui.bill_split.ActShowBill;

import org.json.JSONArray;

import dialog.DialogType;
import network.ResponseCode;
import device.DeviceInfo;
import api.ResponseListener;

/**
 * Lists the bills the user has received and opens the detail of a bill when its row is tapped.
 */
public class ReceivedBillFragment extends Fragment {

    /**
     * Made visible only when the fetched array has entries; otherwise it is hidden and emptyView
     * is shown in its place.
     */
    RecyclerView recyclerView;
    /**
     * Replaced with a new list on each successful fetch; the adapter built right after keeps a
     * reference to that same list.
     */
    private ArrayList<ReceivedBill> bills;
    private ActFenroTec activity;
    private RelativeLayout emptyView;

    /**
     * Sends one request per call and rebuilds the list inside the callback, so the screen reflects
     * the server's data each time the fragment resumes. Progress is turned on before sending and
     * turned off as the first step of the callback, whatever the status.
     */
    private void loadBills(){
        String billListUrl = activity.app.getSession().getBillListUrl();
        String accessToken = DeviceInfo.get(activity);
        activity.showProgress(true);

        activity.app.getApiClient(activity).sendRequest(null,billListUrl,accessToken,    /*query received bills from server*/


                new ResponseListener() {

                    @Override
                    public void onRequestComplete(String result, int statusCode) {
                        activity.showProgress(false);


                        // Only HTTP 200 is parsed; any other status shows the generic server error
                        // and leaves the previous list and adapter in place.
                        if (statusCode==HttpURLConnection.HTTP_OK) {
                            Gson mapper=new Gson();
                            try {
                                // The body is first read as an array wrapper; if this or any later
                                // step in the try block throws, the catch block reads the same
                                // body again as an object wrapper that carries an error.
                                IpayResponseArray array = mapper.fromJson(result, IpayResponseArray.class);
                                bills=new ArrayList<ReceivedBill>();
                                // The wrapper's payload is turned back into text and reparsed with
                                // org.json so that each element can be mapped to a ReceivedBill
                                // one at a time.
                                JSONArray baseArray = new JSONArray(array.getResponseObject().toString());
                                if(baseArray.length()>0) {
                                    emptyView.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < baseArray.length(); i++) {
                                        ReceivedBill bill = mapper.fromJson(baseArray.get(i).toString(), ReceivedBill.class);
                                        bills.add(bill);
                                    }
                                }else {
                                    emptyView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                                // A new adapter and layout manager are set after every successful
                                // parse, including the empty case, so the list never keeps rows
                                // from an earlier fetch.
                                BillAdapter adapter=new BillAdapter(activity,bills);
                                recyclerView.setAdapter(adapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(activity));

                            } catch (Exception ex) {
                                ex.printStackTrace();

                                // The error payload is mapped from the same response text; this
                                // mapping is not inside a try, so an exception thrown here leaves
                                // the callback.
                                IpayResponseObject object =mapper.fromJson(result, IpayResponseObject.class);
                                IpayError error =mapper.fromJson(object.getResponseObject().toString(), IpayError.class);
                                // Error code "504" (compared ignoring case) is shown as a
                                // connection dialog with the gateway-timeout status, and only if
                                // the session is still active; other codes show the server's
                                // message when it has one, else the generic server error.
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, activity.getString(R.string.close));
                                }
                                else if(error.getErrorMessage()!=null){
                                    activity.showError(activity.getString(R.string.error), error.getErrorMessage(),DialogType.ERROR, activity.getString(R.string.close));
                                }
                                else {
                                    activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                                }

                                // Reached after whichever of the three dialogs was chosen, so the
                                // session is told of every parse-path error.
                                activity.app.getSession().onResponseError();
                            }
                        }
                        else {
                            // This non-200 branch shows the dialog but does not call
                            // onResponseError, unlike the parse-failure branch above.
                            activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                        }
                    }});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here, not in onCreate, refreshes the list each time the fragment resumes, such
        // as when the user comes back from the bill detail screen.
        loadBills();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView=inflater.inflate(R.layout.frag_sent_bill,container,false);
        // activity and the views are assigned here, so loadBills relies on this having run first.
        // A host other than ActFenroTec fails the cast.
        activity=(ActFenroTec) getActivity();
        recyclerView=(RecyclerView) rootView.findViewById(R.id.lvBills);
        emptyView=(RelativeLayout) rootView.findViewById(R.id.empty);
        return rootView;
    }

    /**
     * Binds one ReceivedBill per row and sends the detail request for a tapped row. It keeps the
     * list reference it was given, so getItemCount reports that list's size.
     */
    public class BillAdapter extends RecyclerView.Adapter<BillAdapter.BillViewHolder>{
        Context context;
        ArrayList<ReceivedBill> bills;
        ActFenroTec activity;

        public BillAdapter(Context context, ArrayList<ReceivedBill> bills) {
            this.context = context;
            this.bills = bills;
            // The context is cast to ActFenroTec, so the adapter only works inside that activity.
            this.activity=(ActFenroTec) context;
        }

        /**
         * Looks up the row's views once when the row is inflated, so rebinding a recycled row only
         * sets text, colours and the listener.
         */
        public class BillViewHolder extends RecyclerView.ViewHolder{
            TextView dateView;
            TextView statusView;
            TextView namesView;
            TextView amountView;
            TextView billNameView;
            LinearLayout itemLayout;

            public BillViewHolder(View itemView) {
                super(itemView);
                dateView=(TextView) itemView.findViewById(R.id.tvBillDate);
                statusView=(TextView) itemView.findViewById(R.id.tvBillStatus);
                namesView=(TextView) itemView.findViewById(R.id.tvNames);
                amountView=(TextView) itemView.findViewById(R.id.tvAmount);
                itemLayout=(LinearLayout) itemView.findViewById(R.id.accListItem);
                billNameView=(TextView) itemView.findViewById(R.id.tvBillName);
            }
        }

        @Override
        public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater=LayoutInflater.from(parent.getContext());
            View view=inflater.inflate(R.layout.receive_bill_item,parent,false);
            BillViewHolder holder=new BillViewHolder(view);
            return holder;
        }

        /**
         * Fetches one bill's detail and, on success, opens the detail screen with it; both ids
         * come from the row that was tapped.
         */
        private void openBillDetail(String billSplitId,String billId){
            // The URL is the bill-detail URL for the given bill split, followed by "/" and the bill id.
            String url=activity.app.getSession().getBillDetailUrl(billSplitId) + "/" +billId;
            // The token is read with the adapter's context, which the constructor requires to be
            // the host activity.
            String accessToken = DeviceInfo.get(context);
            activity.showProgress(true);

            activity.app.getApiClient(activity).sendRequest(null,url,accessToken,


                    new ResponseListener() {

                        @Override
                        public void onRequestComplete(String result, int statusCode) {
                            activity.showProgress(false);
                            // A 200 status alone is not success: the body's own response code must
                            // also match the success code before the screen is opened.
                            if (statusCode==HttpURLConnection.HTTP_OK) {
                                Gson mapper = new Gson();
                                IpayResponseObject object = mapper.fromJson(result, IpayResponseObject.class);
                                // The payload is mapped to a BillDetail before the response code
                                // is checked, so on an error response it is mapped here and then
                                // not used.
                                BillDetail detail =mapper.fromJson(object.getResponseObject().toString(), BillDetail.class);
                                if(ResponseCode.success.matches(object.getResponseCode())){
                                    Intent i = new Intent(context, ActShowBill.class);
                                    // The bill detail is passed as an intent extra, so BillDetail
                                    // has to be Serializable or Parcelable for this putExtra
                                    // overload to accept it.
                                    i.putExtra("type","sent");
                                    i.putExtra("bill",detail);
                                    startActivity(i);
                                }else{
                                    // The same payload that was mapped as a BillDetail is read
                                    // again, this time as an error.
                                    IpayError error =mapper.fromJson(object.getResponseObject().toString(), IpayError.class);
                                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                                        activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, activity.getString(R.string.close));
                                    } else if (error.getErrorMessage() != null) {
                                        activity.showError(activity.getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
                                    } else {
                                        activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                                    }
                                }
                            }else{
                                // Non-200 statuses show the generic server error; no session error
                                // callback is made on this path.
                                activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                            }
                        }});
        }

        @Override
        public void onBindViewHolder(BillViewHolder holder, int position) {
            // Declared final so the click listener below captures the bill of this position.
            final ReceivedBill bill =bills.get(position);
            String date;
            try {
                // The stored date is parsed with a pattern that ends in a numeric zone offset and
                // rendered in the session's date format; if parsing throws, the raw string is
                // shown rather than leaving the date blank.
                date=DateFormats.reformatDate(bill.getCreatedDate(),
                        "yyyy-MM-dd'T'HH:mm:ssZ",
                        activity.app.getSession().getDateFormat());
                holder.dateView.setText(date);
            } catch (Exception e) {
                e.printStackTrace();
                holder.dateView.setText(bill.getCreatedDate());
            }

            // Status matching ignores case; any value other than the three known ones is shown as
            // closed. Rejected and closed share the same colour.
            if(bill.getStatus().equalsIgnoreCase("ACCEPTED")){
                holder.statusView.setText(getString(R.string.accepted_status));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.insu_stat_success));
            }else if(bill.getStatus().equalsIgnoreCase("PENDING")){
                holder.statusView.setText(getString(R.string.pending));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.insu_stat_pending));
            }else if(bill.getStatus().equalsIgnoreCase("REJECTED")){
                holder.statusView.setText(getString(R.string.rejected));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.insu_stat_expired));
            }else{
                holder.statusView.setText(getString(R.string.closed));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.insu_stat_expired));
            }
            // The row shows the contribution amount for this bill.
            String amount= bill.getContributionAmount();
            holder.amountView.setText(bill.getCurrencyType()+" "+ AmountFormatter.format(amount)); // displayed with currency type
            holder.namesView.setText(bill.getBillCreatorName());


            // The listener is set again on each bind, so a recycled row opens the bill it
            // currently shows.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBillDetail(bill.getFenroTecId(), bill.getId());
                }
            });


        }

        @Override
        public int getItemCount() {
            // The list is never null here, because loadBills creates it before building the
            // adapter.
            return bills.size();
        }
    }
}
