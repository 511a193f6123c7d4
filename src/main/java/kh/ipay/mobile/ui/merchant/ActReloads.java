/*
 * Runs the top-up screen. It fetches the reload merchants and shows them in a horizontal list,
 * along with the package categories ("plans") and packages of the chosen merchant. It also holds
 * an account-number field that must match a merchant-specific format before the screen hands off
 * to payment. onCreate binds the views and starts loadMerchants. On its first bind, the merchant
 * adapter selects the first merchant through onMerchantClick and selectMerchant, which parse the
 * account format and request that merchant's packages. That response fills packageCategories and
 * categoryNames, and then showPlans and loadPackages(0) build the plan and package lists. The
 * three inner adapters read and write the shared selection indexes and the selectedMerchant and
 * selectedPackage fields, and the Next button reads them to build the payment intent.
 */
package kh.ipay.mobile.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import api.ResponseListener;

import app.merchant.MerchantType;
import app.merchant.OnMerchantClickListener;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import kh.ipay.mobile.ApiClient;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.UtilityMerchantCategoryResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.merchant.UtilityPackage;
import kh.ipay.mobile.models.merchant.UtilityPackageCategory;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import image.ImageLoader;

/**
 * Acts as its own OnMerchantClickListener: onCreate sets merchantSelectListener to this and hands
 * it to the merchant and package adapters, and onMerchantClick is where a merchant change starts.
 */
public class ActReloads extends ActCommon implements OnMerchantClickListener {

    RecyclerView merchantList;
    /**
     * Holds one flag per merchant in the adapter's list: "Y" when the merchant came from the
     * category with code TELCO, and "N" otherwise. It is filled in the same loop and branch as the
     * merchant list, so index i here describes adapter position i.
     */
    ArrayList<String> telcoFlags;
    /**
     * Adapter position of the highlighted merchant. The value -1 means none yet; it makes the
     * merchant adapter select the first entry and makes Next report that no merchant is chosen.
     */
    int selectedMerchantIndex = -1;
    /**
     * Position in the current package list, counting the synthetic Custom entry at 0 when it is
     * present. The value -1 means no package is highlighted.
     */
    int selectedPackageIndex = -1;
    /**
     * Position of the highlighted plan, which is also the index into packageCategories. The value
     * -1 lets the plan adapter mark a plan on its next bind.
     */
    int selectedPlanIndex = -1;
    int selectedMerchantId;
    OnMerchantClickListener merchantSelectListener;
    /**
     * Filled in parallel with categoryNames from the packages response, so plan position i and
     * category i refer to the same entry. loadPackages reads it by that index.
     */
    ArrayList<UtilityPackageCategory> packageCategories;
    ArrayList<String> categoryNames;
    UtilityMerchantRequest selectedMerchant;
    UtilityPackage selectedPackage;
    /**
     * Static, so these two values are shared by every instance of this activity and outlive any
     * one of them. selectMerchant rewrites them from the chosen merchant's account format, and the
     * prefix watcher and Next button read them. accountPrefix is null when the merchant has no
     * usable prefix.
     */
    static String accountPrefix;
    static String accountPattern;

    EditText mobileInput;
    /**
     * The watcher currently attached to mobileInput, kept so the next merchant selection can
     * detach it before attaching a new one.
     */
    TextWatcher prefixWatcher;
    RecyclerView packageList;
    RecyclerView planList;
    Button nextButton;
    Spinner planSpinner;

    /**
     * Requests the reload merchants and flattens the categories in the response into one list of
     * merchants that have packages available. It then shows that list horizontally. Every return
     * path in the callback turns the progress indicator off.
     */
    private void loadMerchants() {
        String url = ApiClient.getUrlProvider().getReloadMerchantsUrl(ApiClient.getUrlProvider().getBaseUrl());
        String deviceInfo = DeviceInfo.get(this);

        showProgress(true);

        ApiClient.getRequestManager(this).sendRequest(null, url, deviceInfo, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statuscode) {
                if (statuscode == 200) {
                    IpayResponseArray ipayResponse;
                    IpayResponseObject ipayResponseObject;
                    JSONArray merchants;
                    UtilityMerchantCategoryResponse merchantResponse;
                    JsonMapper mapper = new JsonMapper();
                    try {
                        // Convert object string to IpayResponse object
                        ipayResponse = mapper.fromJson(response, IpayResponseArray.class);
                        // The response object holds an array of merchant categories. Each is
                        // mapped separately so its code can be compared with TELCO.
                        merchants = new JSONArray(ipayResponse.getResponseObject().toString());
                        ArrayList<UtilityMerchantRequest> allMerchants = new ArrayList<>();
                        telcoFlags = new ArrayList<>();
                        for (int i = 0; i < merchants.length(); i++) {
                            merchantResponse = mapper.fromJson(merchants.get(i).toString(),
                                    UtilityMerchantCategoryResponse.class);
                            for (int j = 0; j < merchantResponse.getMerchantList().size(); j++) {
                                // Merchants whose package flag is not exactly "Y" are dropped and
                                // get no TELCO flag, which keeps telcoFlags aligned with
                                // allMerchants.
                                if ("Y".equals(merchantResponse.getMerchantList().get(j).getPackageCountIsAvalable())) {
                                    allMerchants.add(merchantResponse.getMerchantList().get(j));
                                    if ("TELCO".equals(merchantResponse.getCode())) {
                                        telcoFlags.add("Y");
                                    } else {
                                        telcoFlags.add("N");
                                    }
                                }
                            }
                        }
                        LinearLayoutManager merchantLayoutManager = new LinearLayoutManager(ActReloads.this, LinearLayoutManager.HORIZONTAL, false);
                        // When the list is not empty, the adapter's first bind selects the first
                        // merchant, so the packages request starts as soon as this list is shown.
                        MerchantAdapter merchantAdapter = new MerchantAdapter(allMerchants, ActReloads.this, merchantSelectListener);
                        merchantList.setLayoutManager(merchantLayoutManager);
                        merchantList.setAdapter(merchantAdapter);
                        showProgress(false);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                            showProgress(false);
                            return;
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            showProgress(false);
                            return;
                        }
                    }
                }
                // Reached for a non-200 status, or for an error that has neither code 504 nor a
                // message.
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                showProgress(false);
            }
        });
    }

    /**
     * Derives the account prefix and validation pattern from the merchant's account format, resets
     * the mobile field to match, and then fetches the merchant's package categories. The format is
     * a prefix and a regular expression separated by "|".
     */
    private void selectMerchant(UtilityMerchantRequest merchant, int position) {
        // TELCO merchants split on the first "|" only, so any further "|" stays inside the
        // pattern. For example, "012|[0-9]{7}" gives prefix "012" and pattern "[0-9]{7}".
        if ("Y".equals(telcoFlags.get(position))) {
            String[] tempStr = merchant.getAccountFormat().split("\\|", 2);
            // A blank or single-character prefix counts as no prefix, so "5|[0-9]{8}" leaves
            // accountPrefix null.
            if (tempStr[0].trim().isEmpty() || tempStr[0].length() <= 1) {
                accountPrefix = null;
            } else {
                accountPrefix = tempStr[0];
            }
            if (!tempStr[1].trim().isEmpty()) {
                accountPattern = tempStr[1];
            } else {
                // An empty pattern part falls back to ".*", which accepts any input.
                accountPattern = ".*";
            }
        } else {
            // Other merchants split on every "|", and Java drops trailing empty parts. A format
            // with no "|", such as "[0-9]{10}", is used whole as the pattern with no prefix, and
            // so is "ABC|", which yields only "ABC". Anything after a second "|" is ignored.
            String[] formatStr = merchant.getAccountFormat().split("\\|");
            if (formatStr.length == 1) {
                accountPrefix = null;
                accountPattern = formatStr[0];
            } else if (formatStr.length > 1) {
                if (formatStr[0].trim().isEmpty()) {
                    accountPrefix = null;
                } else {
                    accountPrefix = formatStr[0];
                }
                if (!formatStr[1].trim().isEmpty()) {
                    accountPattern = formatStr[1];
                } else {
                    accountPattern = ".*";
                }
            }
        }

        // keeps the account prefix from being deleted
        final TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // When an edit leaves the text shorter than the prefix, the prefix is restored and
                // the cursor is placed after it. The setText call re-enters this method, but the
                // new text is exactly the prefix length, so nothing further happens.
                if (accountPrefix != null) {
                    if (charSequence.length() < accountPrefix.length()) {
                        mobileInput.setText(accountPrefix);
                        mobileInput.setSelection(accountPrefix.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // The old watcher is removed first so watchers do not pile up across merchant changes. The
        // prefix is written before the new watcher is attached, so that programmatic change never
        // reaches it.
        if (accountPrefix != null) {
            mobileInput.removeTextChangedListener(prefixWatcher);
            prefixWatcher = tw;
            mobileInput.setText(accountPrefix);
            mobileInput.setSelection(accountPrefix.length());
            mobileInput.addTextChangedListener(tw);
        } else {
            // With no prefix, the field is cleared and no watcher stays attached. prefixWatcher
            // still refers to the removed watcher, and removing it again later has no effect.
            mobileInput.removeTextChangedListener(prefixWatcher);
            mobileInput.setText("");
        }

        // The merchant id is appended directly to the packages URL.
        String url = ApiClient.getUrlProvider().getMerchantPackagesUrl(ApiClient.getUrlProvider().getBaseUrl()) + merchant.getUtilityMerchantId();
        String deviceInfo = DeviceInfo.get(this);

        showProgress(true);

        ApiClient.getRequestManager(this).sendRequest(null, url, deviceInfo, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statuscode) {
                if (statuscode == 200) {
                    IpayResponseArray ipayResponse;
                    IpayResponseObject ipayResponseObject;
                    JSONArray categories;
                    UtilityPackageCategory packageCategory;
                    JsonMapper mapper = new JsonMapper();
                    try {
                        // Convert object string to IpayResponse object
                        ipayResponse = mapper.fromJson(response, IpayResponseArray.class);
                        categories = new JSONArray(ipayResponse.getResponseObject().toString());
                        // Cleared in place, so anything holding these same list objects sees the
                        // new contents.
                        packageCategories.clear();
                        categoryNames.clear();
                        for (int i = 0; i < categories.length(); i++) {
                            packageCategory = mapper.fromJson(categories.get(i).toString(), UtilityPackageCategory.class);
                            packageCategories.add(packageCategory);
                            categoryNames.add(packageCategory.getUtilityCategory());
                        }
                        // Plans are shown first and then the first category's packages are loaded,
                        // matching the plan adapter treating plan 0 as selected on its first bind.
                        showPlans();
                        loadPackages(0);
                        showProgress(false);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Uses the same error handling as loadMerchants: 504 gives the connection
                        // dialog, a message is shown directly, and anything else falls through to
                        // the generic server error.
                        ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                            showProgress(false);
                            return;
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            showProgress(false);
                            return;
                        }
                    }
                }
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                showProgress(false);
            }
        });
    }

    /**
     * Must run before setupNextButton and loadMerchants, which use these views.
     */
    private void bindViews() {
        merchantList = findViewById(R.id.lvReloadMerchants);
        mobileInput = findViewById(R.id.etMobile);
        planSpinner = findViewById(R.id.spnReloadPlans);
        packageList = findViewById(R.id.lvPackages);
        nextButton = findViewById(R.id.btnNext);
        planList = findViewById(R.id.lvReloadPlans);
    }

    /**
     * Rebuilds the package list for the category at position in packageCategories, using a new
     * adapter each time. For every merchant except those with utility code METF, a synthetic
     * Custom package is put first, so real packages start at position 1. It has id -1, category
     * CUSTOM and the merchant's allowed currencies.
     */
    private void loadPackages(int position) {
        packageList.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        ArrayList<UtilityPackage> packages = new ArrayList<>();

        if (!selectedMerchant.getUtilityCode().equals("METF")) {
            UtilityPackage customObj = new UtilityPackage();
            customObj.setId(-1);
            customObj.setIsDiscountEnable("N");
            customObj.setPackageAmount("Custom");
            customObj.setPackageCategory("CUSTOM");
            customObj.setPackageName("Custom");
            customObj.setCurrencyType(selectedMerchant.getAllowedCurrencies());
            packages.add(customObj);
        }

        // position must index an existing category in packageCategories.
        packages.addAll(packageCategories.get(position).getUtilityPackages());
        PackageAdapter packageAdapter = new PackageAdapter(packages, this, merchantSelectListener);
        packageList.setLayoutManager(layoutManager);
        packageList.setAdapter(packageAdapter);
    }

    /**
     * Next checks, in order, that a merchant is chosen, the field is non-empty, the whole field
     * matches accountPattern and a package is chosen. The first failure shows an inline error or a
     * dialog and stops. Example: with pattern "[0-9]{9}", the input "01234567" fails the match and
     * gets the invalid-mobile error.
     */
    private void setupNextButton() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMerchantIndex != -1) {
                    if (mobileInput.getText().toString().length() == 0) {
                        mobileInput.requestFocus();
                        mobileInput.setError(getString(R.string.mobile_required));
                    } else if (!mobileInput.getText().toString().matches(accountPattern)) {
                        mobileInput.requestFocus();
                        mobileInput.setError(getString(R.string.error_invalid_mobile));
                    } else {
                        if (selectedPackage != null) {
                            Intent intent;
                            //open payment page
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(ActReloads.this, ActPayment.class);
                            } else {
                                intent = new Intent(ActReloads.this, ActPaymentLower.class);
                            }
                            intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
                            intent.putExtra("utility_merchant_id", selectedMerchant.getUtilityMerchantId());
                            intent.putExtra("name", selectedMerchant.getUtilityMerchantName());
                            intent.putExtra("logo", selectedMerchant.getLogoImagePath());
                            intent.putExtra("label_text", selectedMerchant.getReferenceAccountLabel());
                            intent.putExtra("utilityProviderId", String.valueOf(selectedMerchant.getUtilityProviderId()));
                            // The Custom package carries no fixed amount, so pkg_amount is left
                            // out of the intent for it. The currencies extra is the package's
                            // currency type, which for Custom is the merchant's allowed
                            // currencies.
                            if (!selectedPackage.getPackageCategory().equals("CUSTOM")) {
                                intent.putExtra("pkg_amount", selectedPackage.getPackageAmount());
                            }
                            intent.putExtra("util_ac_no", mobileInput.getText().toString());
                            intent.putExtra("currencies", selectedPackage.getCurrencyType());
                            intent.putExtra("utilMerchCode", selectedMerchant.getUtilityCode());
                            intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.TOPUP.getName());
                            ActReloads.this.startActivity(intent);

                        } else {
                            showError(getString(R.string.error), getString(R.string.package_no_select), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.utlity_merchant_no_select), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    /**
     * Clears plan and package selection before the new merchant's categories arrive, so Next
     * reports that no package is selected until one is picked from the new list.
     */
    @Override
    public void onMerchantClick(UtilityMerchantRequest merchant, int position) {
        selectedPlanIndex = -1;
        selectedPackageIndex = -1;
        selectedPackage = null;
        selectMerchant(merchant, position);
    }

    /**
     * Builds a new plan adapter over categoryNames, so plan positions line up with
     * packageCategories indexes.
     */
    public void showPlans() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ActReloads.this, LinearLayoutManager.HORIZONTAL, false);
        PlanAdapter planAdapter = new PlanAdapter(categoryNames, ActReloads.this);
        planList.setLayoutManager(linearLayoutManager);
        planList.setAdapter(planAdapter);
    }

    /**
     * The left action bar icon closes the screen, and the tap counts as handled whether or not it
     * was that icon.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reloads);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.actvReload));
        setupActionBar(getString(R.string.top_up), R.drawable.back, true, 0, false);
        // Set before loadMerchants because the merchant and package adapters receive this listener
        // when they are built.
        merchantSelectListener = this;
        // Created once here; the packages callback only clears and refills them.
        packageCategories = new ArrayList<>();
        categoryNames = new ArrayList<>();
        bindViews();
        setupNextButton();
        loadMerchants();
    }

    /**
     * Shows one logo and name per merchant and marks the one at selectedMerchantIndex with a blue
     * border.
     */
    class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.MerchantViewHolder> {

        private List<UtilityMerchantRequest> merchants;
        private Context context;
        private OnMerchantClickListener listener;

        public MerchantAdapter(List<UtilityMerchantRequest> merchants, Context context, OnMerchantClickListener listener) {
            this.merchants = merchants;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public MerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View merchantView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_item, parent, false);
            MerchantViewHolder merchantHolder = new MerchantViewHolder(merchantView);
            return merchantHolder;
        }

        @Override
        public void onBindViewHolder(MerchantViewHolder holder, final int position) {
            // A blank logo path, or an exception from the loader, falls back to the default icon.
            if (!isBlank(merchants.get(position).getLogoImagePath())) {
                try {
                    ImageLoader.with(context).load(merchants.get(position).getLogoImagePath()).into(holder.logo);
                } catch (Exception e) {
                    holder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.ft_favourite));
                }
            } else {
                holder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.ft_favourite));
            }
            holder.name.setText(merchants.get(position).getUtilityMerchantName());
            holder.logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap records the merchant, clears the old categories and repaints every
                    // item so only the tapped one keeps the blue border. It then calls
                    // onMerchantClick, which fetches that merchant's packages.
                    selectedMerchant = merchants.get(position);
                    selectedMerchantId = merchants.get(position).getUtilityMerchantId();
                    selectedMerchantIndex = position;
                    packageCategories.clear();
                    notifyDataSetChanged();
                    listener.onMerchantClick(merchants.get(position), position);
                }
            });
            if (selectedMerchantIndex == position) {
                holder.logo.setBackground(getDrawable(R.drawable.bg_blue_border));
            } else {
                holder.logo.setBackground(getDrawable(R.drawable.bg_white_border));
            }
            // nothing selected yet: select the first merchant
            if (selectedMerchantIndex == -1) {
                // Runs only while the index is still -1, which after onCreate happens once. It
                // starts the packages request from inside binding, and the holder being bound at
                // that moment gets the blue border.
                selectedMerchant = merchants.get(0);
                selectedMerchantId = merchants.get(0).getUtilityMerchantId();
                selectedMerchantIndex = 0;
                packageCategories.clear();
                listener.onMerchantClick(merchants.get(0), 0);
                holder.logo.setBackground(getDrawable(R.drawable.bg_blue_border));
            }
        }

        @Override
        public int getItemCount() {
            return merchants.size();
        }

        public class MerchantViewHolder extends RecyclerView.ViewHolder {
            ImageView logo;
            TextView name;

            public MerchantViewHolder(View itemView) {
                super(itemView);
                logo = itemView.findViewById(R.id.merchant_logo);
                name = itemView.findViewById(R.id.merchant_name);
            }
        }
    }

    /**
     * Shows the current plan's packages. The Custom entry shows label text in an 18sp font in
     * place of a currency and a 30sp amount.
     */
    class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

        ArrayList<UtilityPackage> packages;
        Context context;
        OnMerchantClickListener listener;

        public PackageAdapter(ArrayList<UtilityPackage> packages, Context context, OnMerchantClickListener listener) {
            this.packages = packages;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View packageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item, parent, false);
            PackageViewHolder packageHolder = new PackageViewHolder(packageView);
            return packageHolder;
        }

        @Override
        public void onBindViewHolder(PackageViewHolder holder, final int position) {
            // Highlighting depends only on selectedPackageIndex, so after the index is reset to -1
            // a fresh adapter from loadPackages shows nothing selected.
            if (selectedPackageIndex == position) {
                holder.container.setBackground(getDrawable(R.drawable.bg_blue_selected));
                holder.currency.setTextColor(getResources().getColor(R.color.white));
                holder.amount.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.container.setBackground(getDrawable(R.drawable.bg_gray_no_border));
                holder.currency.setTextColor(getResources().getColor(R.color.dark_grey));
                holder.amount.setTextColor(getResources().getColor(R.color.dark_grey));
            }
            if (packages.get(position).getPackageCategory().equals("CUSTOM")) {
                holder.currency.setText(getString(R.string.custom));
                holder.amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                holder.amount.setText(getString(R.string.amount));
            } else {
                holder.currency.setText(packages.get(position).getCurrencyType());
                holder.amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                holder.amount.setText(packages.get(position).getPackageAmount());
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores both the position and the package object. The index drives
                    // highlighting, and Next reads only the object.
                    selectedPackageIndex = position;
                    selectedPackage = packages.get(selectedPackageIndex);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return packages.size();
        }

        class PackageViewHolder extends RecyclerView.ViewHolder {
            TextView currency;
            TextView amount;
            RelativeLayout container;

            public PackageViewHolder(View itemView) {
                super(itemView);
                currency = itemView.findViewById(R.id.tvCurrency);
                amount = itemView.findViewById(R.id.tvAmount);
                container = itemView.findViewById(R.id.lytPackage);
            }
        }
    }

    /**
     * Shows the category names as selectable plans.
     */
    class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

        ArrayList<String> plans;
        Context context;

        public PlanAdapter(ArrayList<String> plans, Context context) {
            this.plans = plans;
            this.context = context;
        }

        @Override
        public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View planView = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item, parent, false);
            PlanViewHolder planHolder = new PlanViewHolder(planView);
            return planHolder;
        }

        @Override
        public void onBindViewHolder(final PlanViewHolder holder, final int position) {
            holder.planName.setText(plans.get(position));
            if (selectedPlanIndex == position) {
                holder.planLayout.setBackground(getDrawable(R.drawable.bg_blue_selected));
                holder.planName.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.planLayout.setBackground(getDrawable(R.drawable.bg_gray_no_border));
                holder.planName.setTextColor(getResources().getColor(R.color.dark_grey));
            }
            // nothing selected yet: mark the first plan as selected
            if (selectedPlanIndex == -1) {
                // The holder bound while the index is -1 is highlighted, and the index becomes 0
                // without a repaint. Plan 0 is therefore treated as selected, matching the earlier
                // loadPackages(0).
                selectedPlanIndex = 0;
                holder.planLayout.setBackground(getDrawable(R.drawable.bg_blue_selected));
                holder.planName.setTextColor(getResources().getColor(R.color.white));
            }
            holder.planLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap selects this plan, repaints the list and rebuilds the package list
                    // from the category at the same index.
                    selectedPlanIndex = position;
                    holder.planLayout.setBackground(getDrawable(R.drawable.bg_blue_selected));
                    notifyDataSetChanged();
                    // The package index is reset before the new package adapter is built, so none
                    // of its items bind highlighted. selectedPackage is then cleared so Next asks
                    // for a package again.
                    selectedPackageIndex = -1;
                    loadPackages(position);
                    selectedPackage = null;
                }
            });
        }

        @Override
        public int getItemCount() {
            return plans.size();
        }

        public class PlanViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout planLayout;
            TextView planName;

            public PlanViewHolder(View itemView) {
                super(itemView);
                planName = itemView.findViewById(R.id.tvPlan);
                planLayout = itemView.findViewById(R.id.lytPlan);
            }
        }
    }
}
