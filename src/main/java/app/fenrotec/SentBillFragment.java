/*
 * loadSentBills sends the sent-bills request with the device id, maps the array payload into
 * SentBill objects with JsonMapper, and installs a new SentBillAdapter, switching between the list
 * and the empty view by whether the array has entries. The adapter renders each bill's date, open
 * or closed status, capitalised name, total amount and a shortened list of participant names, and
 * on click fetches that bill's detail and starts ActShowBill with it. The fragment's activity and
 * views are set in onCreateView and read in the request callbacks, so that call must come before
 * the load in onResume. When parsing fails, the body is read again as an error object and a dialog
 * is shown.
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

import java.util.ArrayList;

import api.ResponseListener;
import app.util.AmountFormatter;
import app.util.DateFormats;
import json.JsonMapper;
import device.DeviceInfo;
import dialog.DialogType;
import network.ResponseCode;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.bill_split.SentBill;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bill_split.ActFenroTec;
import kh.ipay.mobile.ui.bill_split.ActShowBill;

import org.json.JSONArray;

/**
 * Lists the bills the user has sent. The list is rebuilt from the server on every onResume, and
 * tapping a row fetches that bill's detail.
 */
public class SentBillFragment extends Fragment {
    /**
     * Assigned in onCreateView; supplies the session, the API client, the progress indicator and
     * the dialogs.
     */
    private ActFenroTec activity;
    /**
     * Replaced with a new list on each successful load; the adapter keeps a reference to it.
     */
    private ArrayList<SentBill> sentBills;
    private RelativeLayout emptyView;
    RecyclerView billList;

    @Override
    public void onResume() {
        super.onResume();
        loadSentBills();
    }

    /**
     * Progress is turned on before the request and off as the first step of the callback, so it is
     * hidden for every status. The request is keyed by the device id from DeviceInfo.getDeviceId.
     */
    private void loadSentBills() {
        String sentBillsUrl = activity.app.getSession().getSentBillsUrl();
        String deviceId=DeviceInfo.getDeviceId(activity);

        activity.showProgress(true);
        activity.app.getApiClient(activity).send(null ,sentBillsUrl,
                deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        activity.showProgress(false);
                        // Only 200 is parsed; any other code shows the generic server error and
                        // leaves the current list untouched.
                        if (responseCode == 200) {
                            JsonMapper mapper=new JsonMapper();
                            // Declared before the try so the catch block can fill in the
                            // error-shaped parse of the same body.
                            IpayResponseArray ipayResponseArray=null;
                            IpayResponseObject ipayResponseObject=null;
                            try {
                                ipayResponseArray=mapper.fromJson(result, IpayResponseArray.class);
                                sentBills =new ArrayList<>();
                                // The payload is turned back into text and reparsed with org.json
                                // so each element can be mapped to a SentBill on its own.
                                JSONArray jsonArray=new JSONArray(ipayResponseArray.getResponseObject().toString());
                                if (jsonArray.length()>0){
                                    emptyView.setVisibility(View.GONE);
                                    billList.setVisibility(View.VISIBLE);

                                    for (int i=0;i<jsonArray.length();i++){
                                        SentBill sentBill=mapper.fromJson(jsonArray.get(i).toString(), SentBill.class);
                                        sentBills.add(sentBill);
                                    }
                                }else {
                                    emptyView.setVisibility(View.VISIBLE);
                                    billList.setVisibility(View.GONE);
                                }

                                // Built even when the array is empty, so rows from an earlier load
                                // are cleared.
                                SentBillAdapter sentBillAdapter=
                                        new SentBillAdapter(activity,sentBills);
                                billList.setAdapter(sentBillAdapter);
                                billList.setLayoutManager(new LinearLayoutManager(activity));

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Reads the same body as an object wrapper whose payload is an
                                // error; an exception here is not caught inside the callback.
                                ipayResponseObject=mapper.fromJson(result,
                                        IpayResponseObject.class);
                                IpayError ipayError=mapper.fromJson(ipayResponseObject.getResponseObject().toString(),
                                        IpayError.class);
                                // Error code "504" gives a connection dialog with status 504,
                                // shown only while the session is active; other codes prefer the
                                // server's message over the generic text.
                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                    activity.showErrorIfSessionActive(activity.getString(R.string.oops),
                                            activity.getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION,504,
                                            activity.getString(R.string.close));
                                } else {
                                    if (ipayError.getErrorMessage() != null) {
                                        activity.showError(activity.getString(R.string.error),
                                                ipayError.getErrorMessage(),
                                                DialogType.ERROR, activity.getString(R.string.close));
                                    } else
                                        activity.showError(activity.getString(R.string.error),
                                                activity.getString(R.string.error_server), DialogType.ERROR,
                                                activity.getString(R.string.close));
                                }
                                // Runs after any dialog on the parse-failure path; the non-200
                                // path below does not call it.
                                activity.app.getSession().onRequestError();
                            }
                        }else {
                            activity.showError(activity.getString(R.string.error),
                                    activity.getString(R.string.error_server), DialogType.ERROR,
                                    activity.getString(R.string.close));
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        View view=inflater.inflate(R.layout.frag_sent_bill,container,false);
        // The cast requires the host to be an ActFenroTec.
        activity=(ActFenroTec) getActivity();
        billList=(RecyclerView)view.findViewById(R.id.lvBills);
        emptyView=(RelativeLayout) view.findViewById(R.id.empty);
        return view;
    }

    /**
     * Binds one SentBill per row. The context passed in must be an ActFenroTec, because it is
     * cast and then used for the session and the API client.
     */
    public class SentBillAdapter extends RecyclerView.Adapter<SentBillAdapter.SentBillViewHolder>{

        ArrayList<SentBill> bills;
        Context context;
        ActFenroTec activity;

        /**
         * Keeps the given list by reference, so getItemCount follows that list's size.
         */
        public SentBillAdapter(Context context,ArrayList<SentBill> bills) {
            this.context=context;
            this.bills=bills;
            activity=(ActFenroTec) context;
        }

        @Override
        public SentBillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sent_bill_iten, parent, false);
            return new SentBillViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SentBillViewHolder holder, int position) {
            // Captured by the click listener below as an effectively final local, so a recycled
            // row opens the bill it currently shows.
            SentBill bill =bills.get(position);

            // The created date is reformatted from a pattern with a numeric zone offset into the
            // session's format; on failure the raw string is shown.
            try {
                holder.dateText.setText(
                        DateFormats.reformatDate(bill.getCreatedDate(),
                                "yyyy-MM-dd'T'HH:mm:ssZ",
                                activity.app.getSession().getDateFormat()));
            } catch (Exception ex) {
                ex.printStackTrace();
                holder.dateText.setText(bill.getCreatedDate());
            }
            // Only "OPEN", in any case, counts as open; every other status shows as closed in red.
            if (bill.getStatus().equalsIgnoreCase("OPEN")){
                holder.statusText.setText(getString(R.string.open));
                holder.statusText.setTextColor(context.getResources().getColor(R.color.light_green));
            }
            else{
                holder.statusText.setText(getString(R.string.closed));
                holder.statusText.setTextColor(context.getResources().getColor(R.color.light_red));
            }
            // Upper-cases only the first letter, e.g. "dinner" becomes "Dinner". An empty name
            // clears the text view.
            if (!bill.getBillName().isEmpty()) {
                // getBillName must not be null, since isEmpty is called on it before this branch.
                String name=bill.getBillName();
                holder.billNameText.setText(name.substring(0, 1).toUpperCase() +
                        name.substring(1));
            } else {
                holder.billNameText.setText("");
            }
            // The total bill amount is shown here, prefixed by the currency type and a space.
            holder.amountText.setText(bill.getCurrencyType() + " " +
                    AmountFormatter.format(bill.getTotalBillAmout()));

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBillDetail(bill.getId());
                }
            });
            // Joins the participant names with commas and no spaces, e.g. ["a", "bb", "c"] gives
            // "a,bb,c"; an empty list gives an empty string.
            String names="";
            for (int i=0; i<bill.getNames().size(); i++){
                // The comma is left off only after the last index.
                if ((bill.getNames().size()-1)!=i){
                    names=names+bill.getNames().get(i)+",";
                }
                else
                    names=names+bill.getNames().get(i);
            }

            // Up to 14 characters are shown whole; longer text is cut to its first 12 characters
            // plus "...", e.g. a 20-character list becomes 15 characters.
            int nameLength=names.length();
            if (nameLength<15){
                holder.namesText.setText(names);
            }else{
                holder.namesText.setText(names.substring(0,12)+"...");
            }


        }

        @Override
        public int getItemCount() {
            return bills.size();
        }

        /**
         * Looks up the row's views once at inflation, so binding only sets text, colours and the
         * click listener.
         */
        public class SentBillViewHolder extends RecyclerView.ViewHolder{
            TextView dateText,statusText,namesText,amountText,billNameText;
            LinearLayout itemLayout;
            public SentBillViewHolder(View itemView) {
                super(itemView);
                dateText=(TextView) itemView.findViewById(R.id.tvBillDate);
                statusText=(TextView) itemView.findViewById(R.id.tvBillStatus);
                namesText=(TextView) itemView.findViewById(R.id.tvNames);
                amountText=(TextView) itemView.findViewById(R.id.tvAmount);
                itemLayout=(LinearLayout) itemView.findViewById(R.id.accListItem);
                billNameText=(TextView)itemView.findViewById(R.id.tvBillName);
            }
        }

        /**
         * The URL comes from the bill id alone. Success needs both HTTP 200 and a matching
         * response code in the body; the detail is then passed to ActShowBill under the "bill"
         * extra, with no "type" extra set.
         */
        private void openBillDetail(String billId) {

            String billDetailUrl=activity.app.getSession().getBillDetailUrl(billId);
            String deviceId=DeviceInfo.getDeviceId(context);
            activity.showProgress(true);
            activity.app.getApiClient(activity).send(null ,billDetailUrl,deviceId ,
                    new ResponseListener() {
                        @Override
                        public void onRequestComplete(String result, int responseCode) {
                            activity.showProgress(false);
                            if (responseCode==200){
                                JsonMapper jsonMapper=new JsonMapper();
                                IpayResponseObject response=jsonMapper.fromJson(result, IpayResponseObject.class);
                                // Mapped before the response code is checked, so on an error
                                // response this BillDetail is created and then not used.
                                BillDetail billDetail=jsonMapper.fromJson(response.getResponseObject().toString(), BillDetail.class);
                                if (ResponseCode.success.matches(response.getResponseCode())){
                                    Intent i=new Intent(context, ActShowBill.class);
                                    i.putExtra("bill",billDetail);
                                    startActivity(i);
                                }else {
                                    // The same payload is read again as an error to choose which
                                    // dialog to show.
                                    IpayError error=jsonMapper.fromJson(response.getResponseObject().toString(),
                                            IpayError.class);
                                    // "504" is shown as a connection dialog only while the session
                                    // is active; otherwise the server's message is used when
                                    // present, else the generic text.
                                    if(error.getErrorCode().equalsIgnoreCase("504")){
                                        activity.showErrorIfSessionActive(activity.getString(R.string.oops),
                                                activity.getString(R.string.error_internet_connection),
                                                DialogType.CONNECTION,504,
                                                activity.getString(R.string.close));
                                    } else {
                                        if (error.getErrorMessage()!=null){
                                            activity.showError(activity.getString(R.string.error),
                                                    error.getErrorMessage(), DialogType.ERROR,activity.getString(R.string.close));
                                        }else {
                                            activity.showError(activity.getString(R.string.error),
                                                    activity.getString(R.string.error_server), DialogType.ERROR,activity.getString(R.string.close));
                                        }
                                    }
                                }
                            }else {
                                // Non-200 codes show the generic server error and make no session
                                // error call.
                                activity.showError(activity.getString(R.string.error),
                                        activity.getString(R.string.error_server), DialogType.ERROR,activity.getString(R.string.close));
                            }
                        }
                    });
        }
    }
}
