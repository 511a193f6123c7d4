/*
 * Downloads the utility merchant catalogue for the signed-in user, stores each category and its
 * merchants in two local tables, and lists the categories from those tables in a RecyclerView.
 * onCreate must open both tables, bind the views, create the category list and read both intent
 * flags before fetchUtilityMerchants runs, because its callback writes to the tables, reads
 * isAddSchedule and rebuilds the list. Every display, including each search keystroke, is built
 * again from the tables through reloadCategories and not from the downloaded objects.
 */
package kh.ipay.mobile.ui.merchant;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.UtilityMerchantCategoryResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.sqlite.utility.UtilityCategory;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import api.ResponseListener;

import app.merchant.UtilityCategoryAdapter;

import t9.UtilityCategoryDb;
import t9.UtilityMerchantDb;

public class ActUtilityMerchant extends ActCommon {
    private static final String TAG = "ActUtilityMerchant";
    /**
     * Opened in onCreate and closed in onDestroy; a helper stays null if a constructor throws
     * before it is assigned, which is why onDestroy checks each one.
     */
    UtilityCategoryDb categoryDb;
    UtilityMerchantDb merchantDb;
    /**
     * Categories on screen; reloadCategories clears and refills it from the tables, so entries
     * added while parsing the download are replaced by the reload that follows.
     */
    ArrayList<UtilityMerchantCategoryResponse> categories;
    RecyclerView categoryRecycler;
    RecyclerView.Adapter adapter;
    SearchView searchView;
    /**
     * Read once from the IsAddFav and IsAddSchedule extras; isAddSchedule limits which merchants
     * are stored, and both flags go to every adapter.
     */
    boolean addFav, isAddSchedule;

    /**
     * Stores the category, then each merchant tagged with the category code so
     * getMerchantsByCategory can find it later. In schedule mode a merchant is skipped unless its
     * flag equals "Y" exactly, case included, and its provider code is not BanhJi in any case.
     * Example: A ("Y", provider X), B ("N") and C ("Y", provider banhji) store only A. Skipped
     * merchants are still tagged, because the tag is set before the check.
     */
    private void saveCategoryAndMerchants(UtilityMerchantCategoryResponse category) {
        categoryDb.insertCategory(category);
        for (int i = 0; i < category.getMerchantList().size(); i++) {
            category.getMerchantList().get(i).setMerchantUtilityCategory(category.getCode());
            if (isAddSchedule) {
                //var to check if scheduled payment is enabled for the particular merchant
                String isScheduledPaymentEnabledY = "Y";
                if (!isScheduledPaymentEnabledY.equals(category.getMerchantList().get(i).getScheduledPaymentEnabled()) || "BanhJi".equalsIgnoreCase(category.getMerchantList().get(i).getUtilityProviderCode())) {
                    continue;
                }
            }
            merchantDb.insertMerchant(category.getMerchantList().get(i));
        }
    }

    /**
     * Sends the per-user catalogue URL from preferences with a basic request token. On HTTP 200
     * each array element is parsed as a category; in schedule mode a category is stored only if at
     * least one merchant passes the same test saveCategoryAndMerchants uses, and the break after
     * the first match stores it once. A caught exception shows a server error built from the body;
     * any other status shows a generic error.
     */
    private void fetchUtilityMerchants() {
        String utilityMerchantsUrl = app.getPreferences().getUtilityMerchantsUrl(app.getPreferences().getUserName());
        String accessToken = DeviceInfo.getBasicRequest(this);
        showProgress(true);
        app.getApiService(this).getUtilityMerchants(null, utilityMerchantsUrl, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpCode) {
                Log.d(TAG, "getUtilityMerchants | onRequestComplete: " + response);
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray tempmodel = mapper.fromJson(response, IpayResponseArray.class);
                        // The responseObject is serialised again and parsed as a JSONArray so each
                        // element can be mapped on its own.
                        JSONArray data = new JSONArray(tempmodel.getResponseObject().toString());
                        for (int i = 0; i < data.length(); i++) {
                            UtilityMerchantCategoryResponse category = mapper.fromJson(data.get(i).toString(), UtilityMerchantCategoryResponse.class);
                            if (isAddSchedule) {
                                for (int j = 0; j < category.getMerchantList().size(); j++) {
                                    //var to check if scheduled payment is enabled for the particular merchant
                                    String isScheduledPaymentEnabledY = "Y";
                                    if (isScheduledPaymentEnabledY.equals(category.getMerchantList().get(j).getScheduledPaymentEnabled()) && !"BanhJi".equalsIgnoreCase(category.getMerchantList().get(j).getUtilityProviderCode())) {
                                        saveCategoryAndMerchants(category);
                                        categories.add(category);
                                        break;
                                    }
                                }
                            } else {
                                saveCategoryAndMerchants(category);
                                categories.add(category);
                            }
                        }
                        reloadCategories("");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showServerError(mapper, response);
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
                // Reached after the success branch, a caught exception and a non-200 status alike,
                // so progress is hidden in each of these cases.
                showProgress(false);
            }
        });
    }

    /**
     * Copies each stored category into a response object whose merchants come from
     * getMerchantsByCategory with the filter, and keeps the category only when that returns at
     * least one merchant, so a search hides categories with no match.
     */
    private void reloadCategories(String filter) {
        categories.clear();
        ArrayList<UtilityCategory> allCategories = categoryDb.getAllCategories();
        for (int i = 0; i < allCategories.size(); i++) {
            UtilityMerchantCategoryResponse category = new UtilityMerchantCategoryResponse();
            category.setId(allCategories.get(i).getId());
            category.setCode(allCategories.get(i).getCode());
            category.setDescription(allCategories.get(i).getDescription());
            ArrayList<UtilityMerchantRequest> filteredMerchants = merchantDb.getMerchantsByCategory(allCategories.get(i).getCode(), filter);
            category.setMerchantList(filteredMerchants);
            if (category.getMerchantList().size() > 0) {
                categories.add(category);
            }
        }
        showCategories(categories);
    }

    public void showCategories(ArrayList<UtilityMerchantCategoryResponse> list) {
        // A new layout manager and adapter are made on each call, so every reload replaces the
        // whole list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        categoryRecycler.setLayoutManager(linearLayoutManager);
        adapter = new UtilityCategoryAdapter(list, this, addFav, isAddSchedule);
        categoryRecycler.setAdapter(adapter);
    }

    /**
     * Only the left action bar icon is handled, through onBackPressed; any view gets true.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                onBackPressed();
                break;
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
        // If the tables fail to open, the exception message is shown and onCreate stops there.
        try {
            categoryDb = new UtilityCategoryDb(this);
            merchantDb = new UtilityMerchantDb(this);
            categoryDb.open();
            merchantDb.open();
        } catch (Exception e) {
            showError(getResources().getString(R.string.error), e.getMessage(), DialogType.ERROR, getString(R.string.close));
            return;
        }
        // Reached only when both tables opened.
        setContentView(R.layout.act_utility_merchants_new);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_utility_merchant));
        categoryRecycler = findViewById(R.id.rvUtilityCategory);
        categories = new ArrayList<UtilityMerchantCategoryResponse>(0);
        setupActionBar(getResources().getString(R.string.utility_merchants), R.drawable.back, true, 0, false);
        searchView = findViewById(R.id.svUtlitySearch);
        // Looks up the platform id of the text field inside SearchView so its text colour can be
        // set.
        final int searchTextID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = searchView.findViewById(searchTextID);
        searchText.setTextColor(getResources().getColor(R.color.dark_grey));
        searchView.setQueryHint(getString(R.string.search_merchants));
        if (getIntent().getBooleanExtra("IsAddFav", false)) {
            addFav = true;
        } else {
            addFav = false;
        }
        if (getIntent().getBooleanExtra("IsAddSchedule", false)) {
            isAddSchedule = true;
        } else {
            isAddSchedule = false;
        }
        // Called only once the tables, recycler, list and flags are ready, since the callback uses
        // all of them.
        fetchUtilityMerchants();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Each change queries the tables again with the typed text; returning false leaves
                // the SearchView's default handling in place.
                reloadCategories(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                categories.clear();
                reloadCategories(s);
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (categoryDb != null) {
            categoryDb.close();
        }
        if (merchantDb != null) {
            merchantDb.close();
        }
    }
}
