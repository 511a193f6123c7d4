/*
 * Shows the user's transaction history as a paged list, with four tabs (all, received, paid,
 * error), a from/to date range and an optional filter by favourite, utility merchant or account
 * number. onCreateView binds the views and wires every control. Tabs, the filter panel, touches
 * and refresh end in applyFilters, which resets both dates to today and calls loadHistory; the
 * date picker and the filter button call loadHistory directly. loadHistory builds the query, sends
 * a GET and appends the parsed rows to historyItems, which HistoryAdapter wraps, and scrolling to
 * a multiple of 20 rows fetches the next page. The date inputs, spinner, radios, account field,
 * customDateSet and instance are static so the static DatePickerFragment can reach them, which
 * needs onCreate and onCreateView to have run first.
 */
package history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import api.ResponseListener;
import compat.ResourceCompat;
import device.DeviceInfo;
import dialog.DialogType;
import json.JsonMapper;
import app.merchant.MerchantType;
import network.ResponseCode;
import app.payment.FundTransferType;
import app.ui.insight.Refreshable;
import app.util.AmountFormatter;
import app.util.DateFormats;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.bank.TransactionBankAccountNumber;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.history.CustomerFavourite;
import kh.ipay.mobile.models.history.CustomerRelatedUtilityMerchant;
import kh.ipay.mobile.models.history.HistoryItem;
import kh.ipay.mobile.models.merchant.MerchantResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.history.ActHistoryDetail;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

import org.json.JSONArray;

public class HistoryFragment extends Fragment implements Refreshable {
    /**
     * The hosting activity, cast in onCreateView; every request, dialog, progress indicator and
     * setting goes through it, so this fragment only works inside that activity type.
     */
    ActHomeTabs homeTabs;
    /**
     * The one list of loaded rows: created in onCreateView, handed to HistoryAdapter by
     * showHistory, appended to by each page reply and cleared on every fresh load, so the shown
     * adapter and this field refer to the same list.
     */
    ArrayList<HistoryItem> historyItems;
    private ListView historyList;
    /**
     * Index of the chosen tab, read by loadHistory to pick the type parameter: 0 all, 1 rcvd, 2
     * paid, 3 err; any other value falls back to all.
     */
    int selectedTab = 0;
    /**
     * Count of 20-row pages requested since the last fresh load. loadHistory resets it to 1 and
     * the scroll listener raises it when the shown rows reach pageNumber * 20; e.g. at 20 rows it
     * becomes 2 and offset 1 is requested.
     */
    int pageNumber = 1;
    /**
     * Counts loads that replace the list; each reply compares the number it captured with this
     * value, so only the newest fresh load and the pages fetched after it are applied.
     */
    int freshLoads = 0;
    HistoryAdapter historyAdapter;


    /**
     * True once the date picker accepted a range whose from date is not after its to date. While
     * false, loadHistory ignores the from field and setFromDate may overwrite it; tab clicks and
     * onCreateView reset it. Being static, it is shared by every instance of this fragment.
     */
    public static boolean customDateSet = false;
    RelativeLayout filterLayout;
    /**
     * Holds either the favourites or the utility merchants, depending on the checked radio; static
     * so the date picker can read its selection.
     */
    static Spinner filterSpinner;
    RadioGroup typeRadioGroup;

    /**
     * Search-by choices read by applyFilters, the scroll listener, the filter button and the date
     * picker, always in the order favourite, bill, money transfer, so the first checked one
     * decides the filter.
     */
    static RadioButton favouriteRadio, billRadio, moneyTransferRadio;
    static EditText accountNoInput;
    /**
     * Spinner rows for the favourite filter; after a reply, position 0 is a placeholder carrying
     * only prompt text, and FavouriteAdapter.getItem hides it by returning null there.
     */
    ArrayList<CustomerFavourite> favourites;
    /**
     * Spinner rows for the bill filter, with the same placeholder at position 0 that
     * UtilityMerchantAdapter.getItem turns into null.
     */
    ArrayList<CustomerRelatedUtilityMerchant> utilityMerchants;
    TextView paidToText, clearText;
    LinearLayout clearFilterLayout;
    Button filterButton;
    TextInputLayout accountNoLayout;
    RelativeLayout spinnerLayout, upLayout;
    /**
     * Hold dates as yyyy-MM-dd text, the form both the date picker writes and parses; static so
     * DatePickerFragment can write them.
     */
    private static EditText fromDateInput, toDateInput;

    /**
     * Tracks whether the filter panel counts as open for the filter icon's toggle. The filter
     * button hides the panel without changing it, so the clear link flips it back and the up arrow
     * sets it false.
     */
    boolean filterOpen = false;
    /**
     * Set in onCreate. The date picker sends its reload and its error dialog through this reference.
     */
    static HistoryFragment instance;


    /**
     * Left-pads to two digits: 3 gives "03", 11 gives "11"; used to build the yyyy-MM-dd text of
     * the date fields.
     */
    private String padMonth(int month) {
        return (month < 10 ? "0" + month : String.valueOf(month));
    }

    private String padDay(int day) {
        return (day < 10 ? "0" + day : String.valueOf(day));
    }

    /**
     * Builds a new adapter over the given list and attaches it; loadHistory calls this only for
     * fresh loads and merely notifies the existing adapter for later pages.
     */
    private void showHistory(ArrayList<HistoryItem> _historyItems) {
        historyAdapter = new HistoryAdapter(
                getActivity(),
                R.layout.history_list_item,
                _historyItems);
        historyList.setAdapter(historyAdapter);
    }

    /**
     * Writes the oldest loaded row's date (day first) into the from field year first, as the date
     * picker writes and reads it, but only while the user has not picked a range, so results never
     * overwrite a chosen date.
     */
    private void setFromDate(String createdDate) {
        // only set date if it has not been set by user selection
        if (!customDateSet) {
            // The dd-MM-yyyy input pattern matches what loadHistory gets from formatUtcToLocal, so
            // both ends of this conversion must change together.
            fromDateInput.setText(DateFormats.reformatDate(createdDate, "dd-MM-yyyy", "yyyy-MM-dd"));
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests the user's favourites and rebuilds the spinner from the reply. The list is cleared
     * before sending and filled only in the callback, so until the reply arrives favourites is
     * empty and the filter button returns silently.
     */
    public void loadFavourites() {
        if (favourites != null) {
            favourites.clear();
        }
        // The path comes from settings and the token from DeviceInfo, the same pair every request
        // in this file uses.
        String path = homeTabs.app.settings().favouritesUrl();
        String accessToken = DeviceInfo.get(homeTabs);
        homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {

                if (statusCode == 200) {

                    JsonMapper mapper = new JsonMapper();
                    try {

                        // The reply's responseObject must be a JSON array; each element is mapped
                        // on its own to CustomerFavourite, and any failure here jumps to the error
                        // handling below.
                        IpayResponseArray ipayResponseArray = mapper.fromJson(result, IpayResponseArray.class);
                        JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());
                        // Detaches the spinner before its list is rebuilt; a body that fails to
                        // parse above never reaches this and leaves the previous adapter in place.
                        filterSpinner.setAdapter(null);

                        CustomerFavourite customerFavourite = new CustomerFavourite();
                        // A non-empty reply gets a prompt entry first; an empty one gets only a
                        // no-favourites entry and the spinner stops responding to taps. Either way
                        // position 0 is never a real favourite.
                        if (jsonArray.length() > 0) {
                            customerFavourite.setNickName(getString(R.string.select_fav));
                            favourites.add(customerFavourite);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                customerFavourite = mapper.fromJson(jsonArray.get(i).toString(), CustomerFavourite.class);
                                favourites.add(customerFavourite);
                            }
                            filterSpinner.setClickable(true);
                        } else {
                            customerFavourite.setNickName(getString(R.string.no_fav));
                            favourites.add(customerFavourite);
                            filterSpinner.setClickable(false);
                        }

                        // Wraps the favourites field itself, so getCount follows that list;
                        // clearFilters emptying it empties what this adapter reports.
                        FavouriteAdapter favouriteAdapter = new FavouriteAdapter(
                                homeTabs,
                                favourites);
                        filterSpinner.setAdapter(favouriteAdapter);
                        return;

                    } catch (Exception e) {
                        // Any parse failure is taken as an error body: the reply is read again as
                        // a single object holding an error, a 504 error code gets the connection
                        // dialog, any other error with a message shows that message, and the rest
                        // falls through to the generic server error below.
                        e.printStackTrace();
                        IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                        IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);

                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        }

                        if (ipayError.getErrorMessage() != null) {
                            homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    }
                }

                // Reached for any status other than 200 and for error bodies that carry neither
                // the 504 code nor a message.
                homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Same flow as loadFavourites for the bill filter: clear, request, then rebuild the spinner
     * with a placeholder at position 0 ahead of the merchants.
     */
    public void loadUtilityMerchants() {

        if (utilityMerchants != null) {
            utilityMerchants.clear();
        }

        String path = homeTabs.app.settings().utilityMerchantsUrl();
        String accessToken = DeviceInfo.get(homeTabs);
        homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {

                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray ipayResponseArray = mapper.fromJson(result, IpayResponseArray.class);
                        JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());
                        filterSpinner.setAdapter(null);

                        CustomerRelatedUtilityMerchant utilityMerchant = new CustomerRelatedUtilityMerchant();
                        if (jsonArray.length() > 0) {
                            utilityMerchant.setUtilityMerchantName(getString(R.string.select_serv_provider));
                            utilityMerchants.add(utilityMerchant);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                utilityMerchant = mapper.fromJson(jsonArray.get(i).toString(), CustomerRelatedUtilityMerchant.class);
                                utilityMerchants.add(utilityMerchant);
                            }
                            filterSpinner.setClickable(true);
                        } else {
                            utilityMerchant.setUtilityMerchantName(getString(R.string.no_serv_provider));
                            utilityMerchants.add(utilityMerchant);
                            filterSpinner.setClickable(false);
                        }

                        // The argument order here is list then context, the reverse of
                        // FavouriteAdapter's constructor.
                        UtilityMerchantAdapter utilityMerchantAdapter = new UtilityMerchantAdapter(utilityMerchants, homeTabs);
                        filterSpinner.setAdapter(utilityMerchantAdapter);
                        return;

                    } catch (Exception e) {
                        // Same error handling as the favourites request.
                        e.printStackTrace();
                        IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                        IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);

                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        }

                        if (ipayError.getErrorMessage() != null) {
                            homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    }
                }

                homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Loads one page of history for the current tab. A fresh load (isNextPageLoad false) clears
     * historyItems, resets the page count and bumps freshLoads; a next-page load keeps the rows
     * and appends. The pageNumber argument is sent as the offset and, unlike the field of that
     * name, counts from 0. At most one of the favourite, merchant or account number filters is
     * sent, in that order of preference.
     */
    public void loadHistory(String fromDate,
                            String toDate,
                            String order,
                            int pageNumber,
                            boolean visible,
                            boolean isNextPageLoad,
                            CustomerFavourite customerFavourite,
                            CustomerRelatedUtilityMerchant customerRelatedUtilityMerchant,
                            String accountNo) {

        // Add 23:59 to make the to date inclusive
        toDate = toDate + " 23:59";
        toDate = DateFormats.formatForUrl(toDate, true);

        // Only a fresh load resets state; next-page loads leave the rows and the load counter as
        // they are, so their replies stay valid until the next fresh load.
        if (!isNextPageLoad) {
            if (historyItems != null) {
                historyItems.clear();
                this.pageNumber = 1;
                // The shown adapter wraps historyItems, so the list is told they are gone before
                // its next layout.
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }
            // Bumped even when historyItems is still null, so any reply still in flight from an
            // earlier load is dropped.
            freshLoads++;
        }
        // Captured for the reply. For a next-page load this is the current fresh load's number, so
        // the page is kept unless a fresh load starts before it returns.
        final int loadNumber = freshLoads;

        // Maps the tab index to the type parameter; e.g. selectedTab 2 sends type=paid.
        String type = "all";

        if (selectedTab == 0) {
            type = "all";
        } else if (selectedTab == 1) {
            type = "rcvd";
        } else if (selectedTab == 2) {
            type = "paid";
        } else if (selectedTab == 3) {
            type = "err";
        }
        int userId = homeTabs.app.settings().userId();

        // Add 00:00 to make the from date inclusive
        fromDate = customDateSet ? fromDate + " 00:00" : "2015-01-01" + " 00:00";
        // At this point fromDate is either the from field or, when customDateSet is false, the
        // fixed start, so the default view spans from that start up to the to date.
        fromDate = DateFormats.formatForUrl(fromDate, true);

        // limit is fixed at 20 and offset is the page argument, e.g. the second page of a scroll
        // sends offset=1 with limit=20. This 20 must match the 20 in the scroll listener's
        // trigger.
        String path = homeTabs.app.settings().historyBaseUrl() + userId + homeTabs.app.settings().historyPath() + "fromDate=" + fromDate + "&toDate=" + toDate + "&order=" + order + "&type=" + type + "&limit=20&offset=" + pageNumber;

        // Values are escaped with Uri.encode. Only the first non-null filter is added, so a
        // favourite hides any merchant or account number passed alongside it.
        if (customerFavourite != null) {
            path += "&favouriteNickname=" + Uri.encode(customerFavourite.getNickName());
        } else if (customerRelatedUtilityMerchant != null) {
            path += "&utilityMerchantCode=" + Uri.encode(customerRelatedUtilityMerchant.getUtilityMerchantCode());
        } else if (accountNo != null) {
            path += "&accountNo=" + Uri.encode(accountNo);
        }

        String accessToken = DeviceInfo.get(homeTabs);
        // With visible false the list is still cleared and the counter bumped, but no request is
        // sent; every caller in this file passes true.
        final boolean shouldLoad = visible;
        if (shouldLoad) {
            homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
                @Override
                public void onRequestComplete(String result, int statusCode) {

                    // A reply to a load that a newer fresh load has replaced is dropped, so
                    // its rows don't join the new list.
                    if (shouldLoad && loadNumber == freshLoads) {

                        if (statusCode == 200) {
                            JsonMapper mapper = new JsonMapper();
                            try {

                                IpayResponseArray ipayResponseArray = mapper.fromJson(result, IpayResponseArray.class);
                                JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());

                                // Rows are appended in reply order to the shared list, after any
                                // rows from earlier pages.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HistoryItem historyItem = mapper.fromJson(jsonArray.get(i).toString(), HistoryItem.class);
                                    historyItems.add(historyItem);
                                }

                                // A fresh load builds and attaches a new adapter; a next page only
                                // notifies the existing one, which already wraps historyItems. A
                                // next-page reply therefore needs historyAdapter to be set by an
                                // earlier fresh load.
                                if (!isNextPageLoad) {
                                    showHistory(historyItems);
                                } else {
                                    historyAdapter.notifyDataSetChanged();
                                }

                                // The last row's stored UTC time is converted to a local
                                // dd-MM-yyyy date and handed to setFromDate; with no rows the from
                                // field is left unchanged.
                                if (historyItems.size() > 0) {
                                    setFromDate(DateFormats.formatUtcToLocal("dd-MM-yyyy",historyItems.get(historyItems.size() - 1).getCreatedDate()));
                                }

                                return;
                            } catch (Exception e) {

                                // Same error handling as loadFavourites.
                                e.printStackTrace();
                                IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                                IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);

                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                    homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                    return;
                                }

                                if (ipayError.getErrorMessage() != null) {
                                    homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                    return;
                                }
                            }
                        }

                        // Also reached for non-200 replies; stale replies skip it entirely because
                        // of the load number check above.
                        homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            });
        }
    }

    /**
     * Date dialog for the from or to field. As a static nested class it holds no reference to a
     * fragment, so it writes the static date inputs, reads the static filter controls and reloads
     * through the static instance.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * Chooses which field onDateSet writes. It stays false, meaning the to date, when no
         * arguments bundle is given, while a bundle without the key yields true.
         */
        boolean isFromDate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // get the from or to date flag
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                isFromDate = bundle.getBoolean("isFrom", true); // default is from date
            }

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Same padding as the fragment's own helpers: 9 gives "09", 12 gives "12".
         */
        private String padMonth(int month) {
            return (month < 10 ? "0" + month : String.valueOf(month));
        }

        private String padDay(int day) {
            return (day < 10 ? "0" + day : String.valueOf(day));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            month += 1; // the month start with zero (January)
            if (isFromDate) {
                // Writes only the picked field; the other keeps its value, so the check below
                // compares the new date with the existing one.
                fromDateInput.setText(year + "-" + padMonth(month) + "-" + padDay(day));
            } else {
                toDateInput.setText(year + "-" + padMonth(month) + "-" + padDay(day));
            }

            // Both fields must parse as yyyy-MM-dd; an empty or differently formatted field ends
            // in the ParseException branch with no reload and no message.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date fDate = sdf.parse(fromDateInput.getText().toString());
                Date tDate = sdf.parse(toDateInput.getText().toString());
                if (fDate.compareTo(tDate) <= 0) { // check if from date is equal or less
                    // Marks the range as user-chosen so loadHistory uses the from field instead of
                    // its fixed start and setFromDate stops overwriting it.
                    customDateSet = true;

                    // start filtering based on selected dates
                    CustomerFavourite customerFavourite = null;
                    CustomerRelatedUtilityMerchant customerRelatedUtilityMerchant = null;
                    String accountNo = null;

                    // The filter choice mirrors applyFilters; a spinner still on its placeholder
                    // gives a null item, so the load goes out without that filter.
                    if (favouriteRadio.isChecked() && filterSpinner.getAdapter() != null) {
                        // apply favorite filter
                        customerFavourite = (CustomerFavourite) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
                    } else if (billRadio.isChecked() && filterSpinner.getAdapter() != null) {
                        // apply bill filter
                        customerRelatedUtilityMerchant = (CustomerRelatedUtilityMerchant) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
                    } else if (moneyTransferRadio.isChecked()) {
                        // apply money transfer filter
                        accountNo = accountNoInput.getText().toString();
                    }

                    // A fresh load at offset 0, sent through the fragment stored in instance, the
                    // only route this static dialog has to it.
                    instance.loadHistory(fromDateInput.getText().toString(), toDateInput.getText().toString(), "DESC", 0, true, false, customerFavourite, customerRelatedUtilityMerchant, accountNo);
                } else {
                    // show error that from date should not be greater than to date
                    instance.homeTabs.showError(getString(R.string.error), getString(R.string.from_date_to_date), DialogType.ERROR, getString(R.string.close));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Spinner adapter over the favourites list with the placeholder at position 0. getItem returns
     * null for position 0 and for any negative position, such as the -1 a spinner reports with
     * nothing selected, so callers treat null as no choice.
     */
    class FavouriteAdapter extends BaseAdapter {

        Context context;
        ArrayList<CustomerFavourite> favourites;

        public FavouriteAdapter(Context context, ArrayList<CustomerFavourite> favourites) {
            this.context = context;
            this.favourites = favourites;
        }

        @Override
        public int getCount() {
            return favourites.size();
        }

        @Override
        public Object getItem(int position) {
            return position > 0 ? favourites.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused; the TextView
            // itself is returned as the row view.
            View view = View.inflate(context, R.layout.favotites_spinner_item, null);
            TextView nickNameText = view.findViewById(R.id.tvNickName);
            if (favourites.size() > 0) {
                nickNameText.setText(favourites.get(position).getNickName());
            }
            return nickNameText;
        }
    }

    /**
     * Same scheme for utility merchants: position 0 is the placeholder, getItem returns null there
     * and for negative positions, and row ids are the positions.
     */
    class UtilityMerchantAdapter extends BaseAdapter {

        ArrayList<CustomerRelatedUtilityMerchant> merchants;
        Context context;

        public UtilityMerchantAdapter(ArrayList<CustomerRelatedUtilityMerchant> merchants, Context context) {
            this.merchants = merchants;
            this.context = context;
        }

        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int position) {
            return position > 0 ? merchants.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (merchants.size() > 0) {
                View view = View.inflate(context, R.layout.favotites_spinner_item, null);
                TextView nickNameText = view.findViewById(R.id.tvNickName);
                nickNameText.setText(merchants.get(position).getUtilityMerchantName());
                return nickNameText;
            }
            return null;
        }
    }


    /**
     * Resets the filter panel: empties both spinner lists, detaches the spinner, unchecks every
     * radio in the group and clears the account number. Unchecking matters because the filter icon
     * later calls setChecked(true) on the favourite radio, and a check change listener runs only
     * when the state actually changes.
     */
    public void clearFilters() {
        if (favourites != null) {
            favourites.clear();
        }
        if (utilityMerchants != null) {
            utilityMerchants.clear();
        }
        filterSpinner.setAdapter(null);
        typeRadioGroup.clearCheck();
        accountNoInput.setText(null);
    }

    /**
     * Common reload path: resets both date fields to today, reads the current search-by choice and
     * starts a fresh load at offset 0. customDateSet is not changed, so while it is true the
     * request covers only today; while false, loadHistory swaps in its fixed start and only the to
     * date of today matters.
     */
    public void applyFilters() {

        // Use the current date for default filter
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1; // the month start with zero (January)
        int day = c.get(Calendar.DAY_OF_MONTH);
        fromDateInput.setText(year + "-" + padMonth(month) + "-" + padDay(day));
        toDateInput.setText(year + "-" + padMonth(month) + "-" + padDay(day));

        CustomerFavourite customerFavourite = null;
        CustomerRelatedUtilityMerchant customerRelatedUtilityMerchant = null;
        String accountNo = null;

        // Only the favourite and bill branches need a spinner adapter. An empty account field
        // gives accountNo as an empty string, not null, so the accountNo parameter is still added,
        // with no value.
        if (favouriteRadio.isChecked()) {
            if (filterSpinner.getAdapter() != null) {
                customerFavourite = (CustomerFavourite) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
            }
        } else if (billRadio.isChecked()) {
            if (filterSpinner.getAdapter() != null) {
                customerRelatedUtilityMerchant = (CustomerRelatedUtilityMerchant) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
            }
        } else if (moneyTransferRadio.isChecked()) {
            accountNo = accountNoInput.getText().toString();
        }

        loadHistory(fromDateInput.getText().toString(), toDateInput.getText().toString(), "DESC", 0, true, false, customerFavourite, customerRelatedUtilityMerchant, accountNo);
    }

    /**
     * Called through Refreshable. Detaching the list and dropping historyAdapter before
     * applyFilters means the fresh load notifies nothing and showHistory attaches a new adapter
     * when the reply arrives; the empty view shows meanwhile.
     */
    @Override
    public void refresh() {
        historyItems.clear();
        historyList.setAdapter(null);
        historyAdapter = null;
        applyFilters(); // refresh history
    }

    /**
     * Runs before onCreateView, so instance is set before any date picker can be opened from this
     * fragment's view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Binds views, creates the three lists, resets tab and date state, then wires listeners. The
     * static views are reassigned on each call, so they belong to the most recently created view.
     * Only users whose id differs from the default user id get an initial load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeTabs = (ActHomeTabs) getActivity();
        View v = inflater.inflate(R.layout.frag_history, container, false);
        RelativeLayout emptyHistory;
        LinearLayout tabPaid,
                tabAll,
                tabReceived,
                tabError;
        RelativeLayout fromDateLayout,
                toDateLayout;
        ImageView ivPaid,
                ivAll,
                ivReceived,
                ivError;

        homeTabs.hideKeyboardPopupOnStartingUI(v.findViewById(R.id.lytHistory));

        fromDateInput = v.findViewById(R.id.etFromDate);
        toDateInput = v.findViewById(R.id.etToDate);

        filterLayout = v.findViewById(R.id.historyFilter);
        filterSpinner = v.findViewById(R.id.spnFilter);
        typeRadioGroup = v.findViewById(R.id.radioGroupType);
        favouriteRadio = v.findViewById(R.id.rBtnFav);
        billRadio = v.findViewById(R.id.rBtnBill);
        moneyTransferRadio = v.findViewById(R.id.rBtnMoneyTransfer);
        // Created here, not in onCreate, so each new view starts empty; the loaders and adapters
        // use these fields and need onCreateView to have run.
        historyItems = new ArrayList<>();
        favourites = new ArrayList<>();
        utilityMerchants = new ArrayList<>();

        historyList = v.findViewById(R.id.listHistory);
        emptyHistory = v.findViewById(R.id.empty);
        // The ListView shows this layout whenever its adapter is null or empty, e.g. after a
        // refresh until the reply arrives.
        historyList.setEmptyView(emptyHistory);

        fromDateLayout = v.findViewById(R.id.lytFromDate);
        toDateLayout = v.findViewById(R.id.lytToDate);
        tabPaid = v.findViewById(R.id.tabPaid);
        tabAll = v.findViewById(R.id.tabAll);
        tabReceived = v.findViewById(R.id.tabReceived);
        tabError = v.findViewById(R.id.tabError);

        ivPaid = v.findViewById(R.id.ivPaid);
        ivAll = v.findViewById(R.id.ivAll);
        ivReceived = v.findViewById(R.id.ivReceived);
        ivError = v.findViewById(R.id.ivError);

        paidToText = v.findViewById(R.id.tvPaidTo);
        clearFilterLayout = v.findViewById(R.id.lytClearFilter);
        clearText = v.findViewById(R.id.btnClear);
        filterButton = v.findViewById(R.id.btnFilter);
        accountNoLayout = v.findViewById(R.id.lyrACcNo);
        accountNoInput = v.findViewById(R.id.etAccNo);

        spinnerLayout = v.findViewById(R.id.lytSpinner);
        upLayout = v.findViewById(R.id.lytUp);

        // A recreated view returns to the all tab with no picked range; customDateSet is static,
        // so it must be reset here as well.
        selectedTab = 0;
        customDateSet = false;
        homeTabs.notificationCountText.setVisibility(View.GONE);

        // For the default user id the fields get today's date but nothing loads. Tab clicks and
        // the initial load below skip loading for this id, while refresh, the touch gesture, the
        // date picker and the filter controls load for any user.
        if (homeTabs.app.settings().userId() == homeTabs.app.settings().defaultUserId()) {
            // Default both dates to today
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1; // the month start with zero (January)
            int day = c.get(Calendar.DAY_OF_MONTH);
            fromDateInput.setText(year + "-" + padMonth(month) + "-" + padDay(day));
            toDateInput.setText(year + "-" + padMonth(month) + "-" + padDay(day));
        }

        // Pages through the results: the request fires when the first visible index plus the
        // visible count equals pageNumber * 20. Example: 20 rows loaded, first visible 12 and 8
        // visible gives 20 = 1 * 20, so pageNumber becomes 2 and offset 1 is requested; later
        // scroll events compare with 40 and do nothing until 40 rows are reached. A page shorter
        // than 20 rows never reaches the next multiple, so no further page is asked for.
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (visibleItemCount > 0) {
                    if (((firstVisibleItem + visibleItemCount) == ((pageNumber) * 20))) { // run another request after scroll to end
                        // Raised before the request so repeated scroll events at the same position
                        // don't ask for the same page twice.
                        pageNumber++;

                        CustomerFavourite customerFavourite = null;
                        CustomerRelatedUtilityMerchant customerRelatedUtilityMerchant = null;
                        String accountNo = null;

                        if (favouriteRadio.isChecked() && filterSpinner.getAdapter() != null) {
                            // apply favorite filter
                            customerFavourite = (CustomerFavourite) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
                        } else if (billRadio.isChecked() && filterSpinner.getAdapter() != null) {
                            // apply bill filter
                            customerRelatedUtilityMerchant = (CustomerRelatedUtilityMerchant) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
                        } else if (moneyTransferRadio.isChecked()) {
                            // apply money transfer filter
                            accountNo = accountNoInput.getText().toString();
                        }

                        // offset is pageNumber - 1 because loadHistory numbers offsets from 0
                        // while this field counts from 1; isNextPageLoad true keeps the rows
                        // already loaded.
                        loadHistory(fromDateInput.getText().toString(), toDateInput.getText().toString(), "DESC", (pageNumber - 1), true, true, customerFavourite, customerRelatedUtilityMerchant, accountNo);
                    }
                }
            }
        });


        // Each tab click sets its index, drops any picked date range and, except for the default
        // user, clears the list and reloads; the styling then marks this tab selected and the
        // other three normal.
        View.OnClickListener selectAll;
        tabAll.setOnClickListener(selectAll = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 0;
                customDateSet = false;
                if (homeTabs.app.settings().userId() != homeTabs.app.settings().defaultUserId()) {
                    // The adapter is detached and dropped first so the fresh load's notify has
                    // nothing to call and the reply attaches a new adapter.
                    historyItems.clear();
                    historyList.setAdapter(null);
                    historyAdapter = null;
                    applyFilters();
                }
                tabAll.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.history_top_nav_selected));
                tabReceived.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabPaid.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabError.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));

                ivPaid.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_paid_normal));
                ivAll.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_all_selected));
                ivReceived.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_received_normal));
                ivError.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.history_error_normal));
            }
        });

        View.OnClickListener selectReceived;
        // Same as the all tab, for index 1 (type rcvd).
        tabReceived.setOnClickListener(selectReceived = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                customDateSet = false;
                if (homeTabs.app.settings().userId() != homeTabs.app.settings().defaultUserId()) {
                    historyItems.clear();
                    historyList.setAdapter(null);
                    historyAdapter = null;
                    applyFilters();
                }

                tabAll.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabReceived.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.history_top_nav_selected));
                tabPaid.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabError.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));

                ivPaid.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_paid_normal));
                ivAll.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_all_normal));
                ivReceived.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_received_selected));
                ivError.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.history_error_normal));

            }
        });

        // Same as the all tab, for index 2 (type paid).
        tabPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                customDateSet = false;
                if (homeTabs.app.settings().userId() != homeTabs.app.settings().defaultUserId()) {
                    historyItems.clear();
                    historyList.setAdapter(null);
                    historyAdapter = null;
                    applyFilters();
                }

                tabAll.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabReceived.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabPaid.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.history_top_nav_selected));
                tabError.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));

                ivPaid.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_paid_selected));
                ivAll.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_all_normal));
                ivReceived.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_received_normal));
                ivError.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.history_error_normal));

            }
        });

        // Same as the all tab, for index 3 (type err).
        tabError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 3;
                customDateSet = false;
                if (homeTabs.app.settings().userId() != homeTabs.app.settings().defaultUserId()) {
                    historyItems.clear();
                    historyList.setAdapter(null);
                    historyAdapter = null;
                    applyFilters();
                }

                tabAll.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabReceived.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabPaid.setBackground(getResources().getDrawable(R.drawable.history_normal_bg));
                tabError.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.history_top_nav_selected));

                ivPaid.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_paid_normal));
                ivAll.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_all_normal));
                ivReceived.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.hist_received_normal));
                ivError.setImageDrawable(ResourceCompat.getDrawable(getActivity(), R.drawable.history_error_selected));

            }
        });

        // Both the layout and the field open the picker, so a tap anywhere on the from area works;
        // the flag tells the dialog which field to write.
        fromDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });

        fromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });

        // Same pair of listeners for the to side, passing false.
        toDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(false);
            }
        });

        toDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(false);
            }
        });

        // Initial load for non-default users; by now every listener above is set and both dates
        // are today.
        if (homeTabs.app.settings().userId() != homeTabs.app.settings().defaultUserId()) {
            applyFilters();
        }

        // Touching the root view reloads the history with the current filter
        final GestureDetector gdt = new GestureDetector(homeTabs, new GestureDetector.OnGestureListener() {
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
            
            @Override
            public void onShowPress(MotionEvent e) {
                
            }
            
            // Every touch-down that reaches the root view starts a fresh load. Returning true
            // marks the down event handled, which onTouch passes back so the root keeps receiving
            // the rest of the gesture.
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                applyFilters();
                return true;
            }
            
            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
                
            }
            
            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gdt.onTouchEvent(event);
            }
        });


        // Toggles the filter panel. Opening checks the favourite radio, which runs its listener
        // and loads favourites into the spinner; closing hides the panel and the clear bar, clears
        // every filter and reloads without one.
        homeTabs.historyFilterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filterOpen) {
                    filterLayout.setVisibility(View.VISIBLE);
                   favouriteRadio.setChecked(true);
                } else {
                    filterLayout.setVisibility(View.GONE);
                    clearFilterLayout.setVisibility(View.GONE);
                    clearFilters();
                    historyItems.clear();
                    historyList.setAdapter(null);
                    historyAdapter = null;
                    applyFilters();
                }
                filterOpen = !filterOpen;
            }
        });

        // Choosing favourite shows the spinner, hides the account field and refetches favourites;
        // the bill listener does the same for utility merchants, and the money transfer listener
        // swaps the two without a request. Unchecked events are ignored.
        favouriteRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinnerLayout.setVisibility(View.VISIBLE);
                    accountNoLayout.setVisibility(View.GONE);
                    loadFavourites();
                }
            }
        });

        billRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinnerLayout.setVisibility(View.VISIBLE);
                    accountNoLayout.setVisibility(View.GONE);
                    loadUtilityMerchants();
                }
            }
        });

        moneyTransferRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinnerLayout.setVisibility(View.GONE);
                    accountNoLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Removes the applied filter and reloads. filterOpen is flipped rather than set false:
        // after the filter button hid the panel it is still true, so this returns it to closed.
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilterLayout.setVisibility(View.GONE);
                filterOpen = !filterOpen;
                clearFilters();

                historyItems.clear();
                historyList.setAdapter(null);
                historyAdapter = null;
                applyFilters();
            }
        });

        // Checks the search-by choice and starts a filtered fresh load with the dates in the
        // fields. On success it hides the panel, shows the chosen name or account in paidToText
        // and reveals the clear bar, leaving filterOpen unchanged.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CustomerFavourite customerFavourite = null;
                CustomerRelatedUtilityMerchant customerRelatedUtilityMerchant = null;
                String accountNo = null;

                if (favouriteRadio.isChecked()) {
                    // An empty list means no favourites reply has filled it since the last clear;
                    // the click is ignored without a message. After any reply the list holds at
                    // least the placeholder.
                    if (favourites.size() <= 0) {
                        return;
                    }
                    // apply favorite filter
                    customerFavourite = (CustomerFavourite) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());
                    // Position 0 is the placeholder, so null here means the spinner is still on
                    // its prompt or on the no-favourites entry.
                    if (customerFavourite == null) {
                        homeTabs.showError(getString(R.string.error), getString(R.string.selct_fav), DialogType.ERROR, getString(R.string.close));
                    } else {
                        filterLayout.setVisibility(View.GONE);
                        paidToText.setText(customerFavourite.getNickName());
                        clearFilterLayout.setVisibility(View.VISIBLE);
                        loadHistory(fromDateInput.getText().toString(), toDateInput.getText().toString(), "DESC", 0, true, false, customerFavourite, customerRelatedUtilityMerchant, accountNo);
                    }
                }
                // apply bill filter
                else if (billRadio.isChecked()) {
                    // Same checks for the bill filter: an empty list is ignored and the
                    // placeholder gives an error.
                    if (utilityMerchants.size() <= 0) {
                        return;
                    }
                    customerRelatedUtilityMerchant = (CustomerRelatedUtilityMerchant) filterSpinner.getAdapter().getItem(filterSpinner.getSelectedItemPosition());

                    if (customerRelatedUtilityMerchant == null) {
                        homeTabs.showError(getString(R.string.error), getString(R.string.selct_utill), DialogType.ERROR, getString(R.string.close));
                    } else {
                        filterLayout.setVisibility(View.GONE);
                        paidToText.setText(customerRelatedUtilityMerchant.getUtilityMerchantName());
                        clearFilterLayout.setVisibility(View.VISIBLE);
                        loadHistory(fromDateInput.getText().toString(), toDateInput.getText().toString(), "DESC", 0, true, false, customerFavourite, customerRelatedUtilityMerchant, accountNo);
                    }
                }
                // apply money transfer filter
                else if (moneyTransferRadio.isChecked()) {
                    // Any non-empty text is accepted as the account number and sent escaped.
                    accountNo = accountNoInput.getText().toString();
                    if (accountNo.isEmpty()) {
                        homeTabs.showError(getString(R.string.error), getString(R.string.account_no_required), DialogType.ERROR, getString(R.string.close));
                    } else {
                        filterLayout.setVisibility(View.GONE);
                        clearFilterLayout.setVisibility(View.VISIBLE);
                        paidToText.setText(accountNoInput.getText().toString());
                        loadHistory(fromDateInput.getText().toString(), toDateInput.getText().toString(), "DESC", 0, true, false, customerFavourite, customerRelatedUtilityMerchant, accountNo);
                    }
                } else {
                    // No radio is checked, so a search-by choice is asked for.
                    homeTabs.showError(getString(R.string.error),getString(R.string.selct_searchBy),DialogType.ERROR, getString(R.string.close));
                }
            }
        });

        // Closes the panel like the filter icon's close branch, but sets filterOpen to false
        // outright instead of flipping it.
        upLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                clearFilterLayout.setVisibility(View.GONE);
                clearFilters();
                historyItems.clear();
                historyList.setAdapter(null);
                historyAdapter = null;
                applyFilters();
                filterOpen = false;
            }
        });

        return v;

    }

    /**
     * Opens the date dialog through the platform fragment manager, since DatePickerFragment
     * extends android.app.DialogFragment rather than the androidx Fragment this class extends; the
     * isFrom argument decides which field receives the date.
     */
    private void showDatePicker(boolean isFrom) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFrom", isFrom);
        newFragment.setArguments(bundle);
        newFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * List adapter for history rows. items is the same list as the fragment's historyItems, so
     * appended pages show after notifyDataSetChanged. getView recycles rows through ViewHolder and
     * rebinds listeners and content on each call.
     */
    class HistoryAdapter extends ArrayAdapter {
        private Context context;
        private int layoutResId;
        private ArrayList<HistoryItem> items = new ArrayList<>();

        public HistoryAdapter(Context context, int layoutResourceId, ArrayList<HistoryItem> items) {
            super(context, layoutResourceId, items);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        /**
         * Starts the detail screen with the row's fields as extras. The created date is
         * reformatted from dd-MM-yyyy HH:mm to dd/MM/yyyy HH:mm and the transaction id is sent as
         * a string; the four optional values below are added only when not null.
         */
        public void openDetail(HistoryItem historyItem) {
            Intent i = new Intent(getActivity(), ActHistoryDetail.class);
            i.putExtra("transactionId", "" + historyItem.getTransactionId());
            i.putExtra("amount", historyItem.getAmount());
            i.putExtra("status", historyItem.getStatus());
            i.putExtra("createdDate", DateFormats.reformatDate(historyItem.getCreatedDate(), "dd-MM-yyyy HH:mm", "dd/MM/yyyy HH:mm"));
            i.putExtra("transactionType", historyItem.getTransactionType());
            i.putExtra("ownerAcc", historyItem.getOwnerAcc());
            i.putExtra("ownerBank", historyItem.getOwnerBank());
            i.putExtra("otherAcc", historyItem.getOtherAcc());
            i.putExtra("otherBank", historyItem.getOtherBank());
            i.putExtra("otherUsername", historyItem.getOtherUsername());
            i.putExtra("remark", historyItem.getRemark());
            i.putExtra("transactionMethod", historyItem.getTransactionMethod());
            i.putExtra("referenceTxnId", historyItem.getReferenceTxnId());
            i.putExtra("txnCurrencyType", historyItem.getTxnCurrencyType());
            if (historyItem.getPasscode() != null) {
                i.putExtra("passcode", historyItem.getPasscode());
            }
            if (historyItem.getRftSenderMobile() != null) {
                i.putExtra("rftSenderMobile", historyItem.getRftSenderMobile());
            }
            if (historyItem.getBakongHash() != null) {
                i.putExtra("bakongHash", historyItem.getBakongHash());
            }
            if (historyItem.getMid() != null) {
                i.putExtra("mid", historyItem.getMid());
            }
            i.putExtra("refId", historyItem.getRefeId());
            startActivity(i);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // A new row is inflated only when there is none to recycle; its view lookups are
            // stored in a ViewHolder tag so recycled rows skip findViewById.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.colorIndicator = row.findViewById(R.id.colorIndicator);
                holder.monthText = row.findViewById(R.id.tvMonth);
                holder.dateText = row.findViewById(R.id.tvDate);
                holder.dateAbbrText = row.findViewById(R.id.tvDateAbbr);
                holder.dayText = row.findViewById(R.id.tvDay);
                holder.yearText = row.findViewById(R.id.tvYear);
                holder.timeText = row.findViewById(R.id.tvTime);
                holder.amountText = row.findViewById(R.id.tvAmount);
                holder.leftText = row.findViewById(R.id.tvLeft);
                holder.transTypeButton = row.findViewById(R.id.btnTransType);
                holder.payAgainButton = row.findViewById(R.id.btnPayAgain);
                row.setTag(holder);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Listeners are set again on every bind because they capture position, and a recycled
            // row may now show a different item.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final HistoryItem historyItem = items.get(position);
                    // For these four fund-transfer methods the other account number is fetched by
                    // transaction id and written into the item before the detail opens; other
                    // methods open at once with the stored value. Setting otherAcc changes the
                    // shared item, so later binds and pay-again use the fetched number.
                    if (historyItem.getTransactionMethod().equalsIgnoreCase("INT_INT_FUND_TRANSFER") ||
                            historyItem.getTransactionMethod().equalsIgnoreCase("INT_EXT_FUND_TRANSFER") ||
                            historyItem.getTransactionMethod().equalsIgnoreCase("EXT_INT_FUND_TRANSFER") ||
                            historyItem.getTransactionMethod().equalsIgnoreCase("EXT_EXT_FUND_TRANSFER")) {
                        final String path = homeTabs.app.settings().transactionAccountUrl(String.valueOf(historyItem.getTransactionId()));
                        String accessToken = DeviceInfo.get(homeTabs);
                        // The progress indicator covers the request and is hidden first in the
                        // callback, whatever the outcome.
                        homeTabs.showProgress(true);
                        homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
                            @Override
                            public void onRequestComplete(String result, int statusCode) {
                                homeTabs.showProgress(false);

                                if (statusCode == 200) {
                                    JsonMapper mapper = new JsonMapper();
                                    IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                                    // Success is read from the response code rather than by
                                    // catching a parse failure; a non-matching code is parsed as
                                    // an error with the usual 504, message or generic handling.
                                    boolean success = ResponseCode.success.matches(ipayResponseObject.getResponseCode());

                                    String responseObjectJson = ipayResponseObject.getResponseObject().toString();
                                    if (success) {
                                        TransactionBankAccountNumber transactionBankAccountNumber = mapper.fromJson(responseObjectJson, TransactionBankAccountNumber.class);
                                        historyItem.setOtherAcc(transactionBankAccountNumber.getBankAccount());

                                        openDetail(historyItem);
                                        return;
                                    }

                                    IpayError ipayError = mapper.fromJson(responseObjectJson, IpayError.class);
                                    if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                        homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                        return;
                                    }

                                    if (ipayError.getErrorMessage() != null) {
                                        homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                        return;
                                    }
                                }

                                homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        });

                    } else {
                        openDetail(historyItem);
                    }
                }
            });

            // The transaction type button opens the detail directly, without the account fetch a
            // row tap does.
            holder.transTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final HistoryItem historyItem = items.get(position);
                    openDetail(historyItem);
                }
            });

            // populate the views with the data
            if (items.size() > position) {
                // Reached only for a position inside items; past the end the row keeps its
                // previous content.
                final HistoryItem item = items.get(position);

                // FUND_TRANSFER methods and other methods show the other user's name,
                // UTILITY_PAYMENT shows the other account. In every branch an "RV" row that is not
                // PAID shows the reversal label and the other user's name instead. With no method
                // the text is left as it was.
                if (item.getTransactionMethod() != null) {
                    // show reversal
                    if (item.getTransactionMethod().contains("FUND_TRANSFER")) {
                        if (item.getStatus().equalsIgnoreCase("RV") && !item.getTransactionType().equalsIgnoreCase("PAID")) {
                            holder.leftText.setText(getString(R.string.reversal) + ":" + item.getOtherUsername());
                        } else {
                            holder.leftText.setText(item.getOtherUsername());
                        }
                    } else if (item.getTransactionMethod().equals("UTILITY_PAYMENT")) {
                        if (item.getStatus().equalsIgnoreCase("RV") && !item.getTransactionType().equalsIgnoreCase("PAID")) {
                            holder.leftText.setText(getString(R.string.reversal) + ":" + item.getOtherUsername());
                        } else {
                            holder.leftText.setText(item.getOtherAcc());
                        }
                    } else {
                        if (item.getStatus().equalsIgnoreCase("RV") && !item.getTransactionType().equalsIgnoreCase("PAID")) {
                            holder.leftText.setText(getString(R.string.reversal) + ":" + item.getOtherUsername());
                        } else {
                            holder.leftText.setText(item.getOtherUsername());
                        }
                    }

                }

                // Pay again is offered only for approved ("A") outgoing payments with a method,
                // excluding these two methods.
                if (item.getTransactionType().equalsIgnoreCase("PAID") &&
                        item.getStatus().equalsIgnoreCase("A") &&
                        item.getTransactionMethod() != null &&
                        !item.getTransactionMethod().equals("CUSTOMER_EXT_MERCHANT") &&
                        !item.getTransactionMethod().equalsIgnoreCase("REDEEM_CASHBACK")) {
                    // Made visible first and hidden again for SEND_ANYONE; INVISIBLE keeps the
                    // button's space in the row without showing it.
                    holder.payAgainButton.setVisibility(View.VISIBLE);
                    if ("SEND_ANYONE".equalsIgnoreCase(item.getTransactionMethod())) {
                        holder.payAgainButton.setVisibility(View.INVISIBLE);
                    }
                    // Builds one payment intent with the amount, currency, transaction id and
                    // refeId, then completes it by method: CUSTOMER_CUSTOMER starts at once, while
                    // the merchant, fund-transfer and UTILITY_PAYMENT groups first fetch the payee
                    // by refeId. Any other method does nothing.
                    holder.payAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String txnMethod = item.getTransactionMethod();
                            Intent intent;
                            // Build.VERSION_CODES.M and later use ActPayment; older versions use
                            // ActPaymentLower, with the same extras.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(homeTabs, ActPayment.class);
                            } else {
                                intent = new Intent(homeTabs, ActPaymentLower.class);
                            }
                            intent.putExtra("currencyType", item.getTxnCurrencyType());
                            intent.putExtra("amount", item.getAmount());
                            intent.putExtra("history", true);
                            intent.putExtra("transaction_id", item.getTransactionId());
                            intent.putExtra("refeId", item.getRefeId());
                            if (txnMethod.equalsIgnoreCase("CUSTOMER_CUSTOMER")) {
                                intent.putExtra("upid", item.getPayee());
                                intent.putExtra("name", item.getOtherUsername());
                                intent.putExtra("payee_type", MerchantType.Customer_payment.name());
                                startActivity(intent);

                            } else if (txnMethod.equalsIgnoreCase("CUSTOMER_MERCHANT") || txnMethod.equalsIgnoreCase("CUSTOMER_SUB_MERCHANT") || txnMethod.equalsIgnoreCase("CUSTOMER_SUPER_MERCHANT")) {
                                // The merchant is looked up by refeId and its id, name and logo
                                // fill the intent; errors get the usual 504, message or generic
                                // handling.
                                String path = homeTabs.app.settings().merchantUrl(item.getRefeId());
                                String accessToken = DeviceInfo.get(homeTabs);
                                homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
                                    @Override
                                    public void onRequestComplete(String result, int statusCode) {
                                        if (statusCode == 200) {
                                            JsonMapper mapper = new JsonMapper();
                                            IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);

                                            try {
                                                MerchantResponse merchant = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), MerchantResponse.class);
                                                intent.putExtra("id", merchant.getId());
                                                intent.putExtra("name", merchant.getName());
                                                intent.putExtra("logo", merchant.getLogoImagePath());
                                                intent.putExtra("upid", item.getPayee());
                                                intent.putExtra("payee_type", MerchantType.Normal_merchant.name());
                                                startActivity(intent);
                                                return;
                                            } catch (Exception e) {
                                                IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                                    homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                                    return;
                                                }

                                                if (ipayError.getErrorMessage() != null) {
                                                    homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                                    return;
                                                }
                                            }
                                        }
                                        homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                    }
                                });
                            } else if (txnMethod.equalsIgnoreCase("EXT_EXT_FUND_TRANSFER") ||
                                    txnMethod.equalsIgnoreCase("EXT_INT_FUND_TRANSFER") ||
                                    txnMethod.equalsIgnoreCase("INT_EXT_FUND_TRANSFER") ||
                                    txnMethod.equalsIgnoreCase("INT_INT_FUND_TRANSFER") ||
                                    txnMethod.equalsIgnoreCase("INT_EXT_FUND_TRANSFER_MOB")
                            ) {
                                // The bank is looked up by refeId and passed whole as the payee
                                // extra, alongside the stored account, bank and name.
                                String path = homeTabs.app.settings().bankUrl(item.getRefeId());
                                String accessToken = DeviceInfo.get(homeTabs);
                                homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
                                    @Override
                                    public void onRequestComplete(String result, int statusCode) {
                                        if (statusCode == 200) {
                                            JsonMapper mapper = new JsonMapper();
                                            IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                                            try {
                                                Bank bank = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), Bank.class);
                                                intent.putExtra("payee", bank);
                                                intent.putExtra("payee_bank_id", item.getRefeId());
                                                intent.putExtra("benefAccountNo", item.getOtherAcc());
                                                intent.putExtra("other_bank", item.getOtherBank());
                                                intent.putExtra("name", item.getOtherUsername());
                                                intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
                                                String transactionChannel;
                                                // Channel markers are checked in order: a channel
                                                // containing BAKONG maps there even if it also
                                                // contains RFT, one with only RFT maps to RFT, and
                                                // anything else non-null to FAST; a null channel is
                                                // passed on as null.
                                                if (item.getFundTransferChannel() != null) {
                                                    transactionChannel = item.getFundTransferChannel().contains("BAKONG") ? FundTransferType.BAKONG.name() : item.getFundTransferChannel().contains("RFT") ? FundTransferType.RFT.name() : FundTransferType.FAST.name();
                                                } else {
                                                    transactionChannel = item.getFundTransferChannel();
                                                }
                                                intent.putExtra("txnChannel", transactionChannel);
                                                // The _MOB variant is marked as not bank-account
                                                // based and reuses otherAcc as the payee mobile; the
                                                // other four methods are account based.
                                                if (txnMethod.equalsIgnoreCase("INT_EXT_FUND_TRANSFER_MOB")) {
                                                    intent.putExtra("isBankAccountBased", "N");
                                                    intent.putExtra("payeeMobile", item.getOtherAcc());
                                                } else {
                                                    intent.putExtra("isBankAccountBased", "Y");
                                                }
                                                startActivity(intent);
                                                return;
                                            } catch (Exception e) {
                                                IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                                    homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                                    return;
                                                }

                                                if (ipayError.getErrorMessage() != null) {
                                                    homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                                    return;
                                                }
                                            }
                                        }
                                        homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                    }
                                });
                            } else if (txnMethod.equalsIgnoreCase("UTILITY_PAYMENT")) {
                                // The utility merchant is fetched by refeId and its details fill
                                // the intent, with the stored other account as the utility account
                                // number.
                                String path = homeTabs.app.settings().utilityMerchantUrl(item.getRefeId());
                                String accessToken = DeviceInfo.get(homeTabs);
                                homeTabs.app.requester(homeTabs).get(null, path, accessToken, new ResponseListener() {
                                    @Override
                                    public void onRequestComplete(String result, int statusCode) {
                                        if (statusCode == 200) {
                                            JsonMapper mapper = new JsonMapper();
                                            IpayResponseObject ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                                            try {
                                                UtilityMerchantRequest utilityMerchantdetail = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), UtilityMerchantRequest.class);

                                                intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
                                                intent.putExtra("util_ac_no", item.getOtherAcc());
                                                intent.putExtra("currencies", utilityMerchantdetail.getAllowedCurrencies());
                                                intent.putExtra("utility_merchant_id", utilityMerchantdetail.getUtilityMerchantId());
                                                intent.putExtra("name", utilityMerchantdetail.getUtilityMerchantName());
                                                intent.putExtra("logo", utilityMerchantdetail.getLogoImagePath());
                                                intent.putExtra("label_text", utilityMerchantdetail.getReferenceAccountLabel() + " " + "*");
                                                intent.putExtra("utilityProviderId", String.valueOf(utilityMerchantdetail.getUtilityProviderId()));

                                                intent.putExtra("additionalApi", utilityMerchantdetail.getIsAdditionalApiRequired());
                                                intent.putExtra("utilMerchCode", utilityMerchantdetail.getUtilityCode());

                                                intent.putExtra("utilProviderCode", utilityMerchantdetail.getUtilityProviderCode());
                                                // The transaction type extra is set only when
                                                // purposeType matches the BAKONG_TOPUP or TOPUP
                                                // name, ignoring case; otherwise it is left out.
                                                if ((item.getPurposeType() != null) && (TransactionType.BAKONG_TOPUP.name().equalsIgnoreCase(item.getPurposeType()))) {
                                                    intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.BAKONG_TOPUP.getName());
                                                } else if ((item.getPurposeType() != null) && (TransactionType.TOPUP.name().equalsIgnoreCase(item.getPurposeType()))) {
                                                    intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.TOPUP.getName());
                                                }

                                                startActivity(intent);
                                                return;
                                            } catch (Exception e) {
                                                IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                                    homeTabs.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                                    return;
                                                }

                                                if (ipayError.getErrorMessage() != null) {
                                                    homeTabs.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                                    return;
                                                }
                                            }
                                        }
                                        homeTabs.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                    }
                                });
                            }
                        }
                    });


                } else {
                    holder.payAgainButton.setVisibility(View.INVISIBLE);
                }

                String _amount = AmountFormatter.format(item.getAmount());


                // Indicator colour by status: "A" green; among the rest, "RV" on a RECEIVED row
                // also green, "OH" orange and anything else red. The indicator's background must
                // be a GradientDrawable for these casts to work.
                if (item.getStatus().equalsIgnoreCase("A")) {
                    GradientDrawable colorIndicator = (GradientDrawable) holder.colorIndicator.getBackground();
                    colorIndicator.setColor(ResourceCompat.getColor(context, R.color.light_green));
                } else {
                    if (item.getStatus().equalsIgnoreCase("RV") && item.getTransactionType().equalsIgnoreCase("RECEIVED")) {
                        GradientDrawable colorIndicator = (GradientDrawable) holder.colorIndicator.getBackground();
                        colorIndicator.setColor(ResourceCompat.getColor(context, R.color.light_green));
                        holder.amountText.setText(item.getTxnCurrencyType() + " " + _amount);
                    }
                    else if (item.getStatus().equalsIgnoreCase("OH")) {
                        GradientDrawable colorIndicator = (GradientDrawable) holder.colorIndicator.getBackground();
                        colorIndicator.setColor(ResourceCompat.getColor(context, R.color.orange));
                        holder.amountText.setText(item.getTxnCurrencyType() + " " + _amount);
                    } else {
                        GradientDrawable colorIndicator = (GradientDrawable) holder.colorIndicator.getBackground();
                        colorIndicator.setColor(ResourceCompat.getColor(context, R.color.light_red));
                        holder.amountText.setText(item.getTxnCurrencyType() + " " + _amount);
                    }
                }

                // The amount text is set here for every row, replacing any text set above: a PAID
                // row reads "- " then the currency, a space and the formatted amount, and every
                // other row uses "+ " instead.
                if (item.getTransactionType().equalsIgnoreCase("PAID")) {
                    holder.transTypeButton.setBackground(getResources().getDrawable(R.drawable.paid));
                    holder.amountText.setText("- " + item.getTxnCurrencyType() + " " + _amount);
                } else {
                    holder.transTypeButton.setBackground(getResources().getDrawable(R.drawable.receive));
                    holder.amountText.setText("+ " + item.getTxnCurrencyType() + " " + _amount);
                }

                // createdDate is parsed with an ISO-style pattern carrying a zone offset and shown
                // in the date format from settings.
                String date = homeTabs.app.settings().dateFormat();
                holder.dateText.setText(DateFormats.reformatDate(item.getCreatedDate(), "yyyy-MM-dd'T'HH:mm:ssZ", date));


            }

            return row;
        }

        /**
         * View lookups stored in the row tag so a recycled row reuses them instead of searching
         * its layout again.
         */
        class ViewHolder {
            LinearLayout colorIndicator;
            TextView monthText;
            TextView dateText;
            TextView dateAbbrText;
            TextView dayText;
            TextView yearText;
            TextView timeText;
            TextView amountText;
            TextView leftText;
            Button transTypeButton,
                    payAgainButton;
        }
    }

}
