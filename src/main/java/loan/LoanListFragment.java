/*
 * Base for the loan tabs: subclasses supply the URL, the element class, the empty text, row
 * binding, the tap action and an optional footer. onCreateView stacks the empty text, a
 * RecyclerView over the shared items list and the footer. Each onResume calls load, which fetches
 * the list with the device id, parses each array element into items and refreshes the adapter, or
 * turns an error reply into an alert on the host. The host activity must be an ActCommon, because
 * load casts to it.
 */
package loan;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import java.util.ArrayList;

import api.ResponseListener;
import device.DeviceInfo;
import dialog.DialogType;
import json.JsonMapper;
import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

/**
 * A tab of ActLoan: loads one list from the server each time it is shown and lists it, or shows
 * the empty text when the list is empty. Server errors are shown with the host's alerts.
 */
abstract class LoanListFragment<T> extends Fragment {

    /**
     * The one list the adapter reads. It is cleared and refilled in place only after a complete
     * parse, so the adapter keeps the same reference.
     */
    private final ArrayList<T> items = new ArrayList<>();
    private RecyclerView listView;
    private TextView emptyView;

    /** Where the list is fetched from. */
    abstract String listUrl();

    /**
     * Each JSON element of the reply is mapped to this class on its own.
     */
    abstract Class<T> itemClass();

    /** Text shown when there is nothing to list. */
    abstract int emptyText();

    /**
     * Rows are recycled, so every view that an implementation changes must be set on every call.
     */
    abstract void bind(LoanListRows.RowHolder holder, T item);

    /** Opens one item. */
    abstract void open(T item);

    /** Lets a tab add its own views under the list. */
    void addFooter(LinearLayout layout) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        emptyView = new TextView(inflater.getContext());
        // Starts hidden and is shown only after a successful load returns zero items.
        emptyView.setText(emptyText());
        emptyView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setVisibility(View.GONE);
        layout.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(new RecyclerView.Adapter<LoanListRows.RowHolder>() {
            @Override
            public LoanListRows.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new LoanListRows.RowHolder(parent);
            }

            @Override
            public void onBindViewHolder(final LoanListRows.RowHolder holder, int position) {
                bind(holder, items.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, not captured at binding, because the
                        // list may have been reloaded since. NO_POSITION means the row is leaving
                        // the list, so the tap is ignored.
                        int at = holder.getAdapterPosition();
                        if (at != RecyclerView.NO_POSITION) {
                            open(items.get(at));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        // Height 0 with weight 1 lets the list take whatever space the empty text and footer
        // leave, which keeps the footer at the bottom.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addFooter(layout);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume means that coming back from an opened item shows fresh data.
        load();
    }

    private void load() {
        // getActivity is null once the fragment is detached. The cast fails if the host is not an
        // ActCommon.
        final ActCommon host = (ActCommon) getActivity();
        if (host == null) {
            return;
        }
        host.showProgress(true);
        AppContext.getApiClient(host).get(null, listUrl(), DeviceInfo.getDeviceId(host), new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                // The progress is hidden before the isAdded check, so it does not stay up when the
                // fragment left the screen while the request was running.
                host.showProgress(false);
                // getString and the views need an attached fragment, so a reply that arrives after
                // detaching is dropped.
                if (!isAdded()) {
                    return;
                }
                // Any non-200 status shows the generic server error without reading the body.
                if (statusCode != 200) {
                    host.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    return;
                }
                JsonMapper mapper = new JsonMapper();
                try {
                    // An error reply is an object, not an array, so parsing it here throws and
                    // the catch reads it as an error.
                    IpayResponseArray array = mapper.fromJson(response, IpayResponseArray.class);
                    // The response object is turned back into text and parsed as a JSONArray, so
                    // each element can be mapped to itemClass separately.
                    JSONArray json = new JSONArray(array.getResponseObject().toString());
                    // Parsed items are collected apart from items, so a failure part-way leaves
                    // the shown list unchanged.
                    ArrayList<T> loaded = new ArrayList<>();
                    for (int i = 0; i < json.length(); i++) {
                        loaded.add(mapper.fromJson(json.get(i).toString(), itemClass()));
                    }
                    items.clear();
                    items.addAll(loaded);
                    listView.getAdapter().notifyDataSetChanged();
                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    // Any exception in the try lands here, including one from a single bad
                    // element. The same body is then read as an error object.
                    IpayResponseObject object = mapper.fromJson(response, IpayResponseObject.class);
                    IpayError error = mapper.fromJson(object.getResponseObject().toString(), IpayError.class);
                    // Error code "504" is shown as a connection problem through
                    // showErrorIfSessionActive. Other errors show the server's message, or the
                    // generic text when there is none.
                    if ("504".equalsIgnoreCase(error.getErrorCode())) {
                        host.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                DialogType.CONNECTION, 504, getString(R.string.close));
                    } else if (error.getErrorMessage() != null) {
                        host.showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                    } else {
                        host.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }
        });
    }
}
