/*
 * Loads a merchant's profile from the server and fills a header with the logo, name and a five-bar
 * rating. Below two tabs it shows either an about fragment or a contact fragment. onCreate reads
 * merchantId, binds views, registers listeners and starts loadProfile. The profile decides whether
 * a branch spinner appears or the only branch is picked, and for a chosen branch
 * loadOperatingTimes fetches its hours. When the hours arrive, the current tab is clicked
 * programmatically, so its listener rebuilds the fragment from the shared fields profileDetails,
 * selectedBranch and operatingTimes.
 */
package kh.ipay.mobile.ui.merchant.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.MerchantBranch;
import kh.ipay.mobile.models.merchant.profile.MerchantProfileDetails;
import kh.ipay.mobile.models.merchant.profile.OperatingTime;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import com.squareup.picasso.Picasso;

import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import adapter.ReasonAdapter;

import merchant.hours.OperatingTimesFragment;
import merchant.ContactInfoFragment;

public class ActMerchantProfileMain extends ActCommon {
    /**
     * Remembers which tab was last shown, so a later hours reload reopens the same tab; starts on
     * the about tab.
     */
    private boolean aboutSelected = true;

    private TextView merchantNameView, rateView, aboutUsTab, contactUsTab, headerView;

    private ImageView merchantLogoView, shareView;

    private LinearLayout branchSpinnerLayout;
    private RelativeLayout merchantLogoLayout;

    private Spinner branchSpinner;

    private int merchantId;

    /**
     * Replaced by the profile's branch list in loadProfile; spinner positions index straight into
     * it.
     */
    private ArrayList<MerchantBranch> branches;
    private ArrayList<String> branchNames;
    /**
     * Created once in onCreate, then cleared and refilled on each hours load, so the about
     * fragment gets the hours of the branch loaded last.
     */
    private ArrayList<OperatingTime> operatingTimes;

    /**
     * Stays null while several branches exist and none has been picked in the spinner; the tabs
     * then fall back to merchant-level data.
     */
    private MerchantBranch selectedBranch;

    /**
     * Null until loadProfile succeeds; both tab listeners read it without a null check, so they
     * rely on the profile having loaded.
     */
    private MerchantProfileDetails profileDetails;

    private void loadProfile() {
        String url = AppContext.getUrlProvider().getMerchantProfileUrl(merchantId);
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getHttpClient(this).sendRequest(null, url, deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int status_code) {
                        showProgress(false);
                        Gson mapper = new Gson();

                        // Parsed before the status check because both the success and the error
                        // paths read its response object.
                        IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                        if (status_code == 200) {
                            try {
                                // Any exception from here on, including one from an empty branch
                                // list or a non-numeric rating, is printed and the generic server
                                // error is shown.
                                profileDetails = mapper.fromJson(responseObject.getResponseObject().toString(), MerchantProfileDetails.class);
                                if (profileDetails.getLogoPath() != null) {
                                    Picasso.with(ActMerchantProfileMain.this)
                                            .load(profileDetails.getLogoPath()).into(merchantLogoView);
                                }
                                merchantNameView.setText(profileDetails.getMerchantName());
                                // The rating arrives as a string and is shown with one decimal,
                                // e.g. "3.456" becomes "3.5"; Locale.ENGLISH keeps a dot as the
                                // separator.
                                rateView.setText(String.format(Locale.ENGLISH, "%.1f", Double.parseDouble(profileDetails.getAvgRating())));
                                branches = profileDetails.getMerchantBranchList();

                                // With more than one branch the user chooses from the spinner, and
                                // setSelection(0) preselects the first entry; the spinner's
                                // selection listener, not this code, then sets selectedBranch and
                                // loads hours. With a single branch it is picked directly.
                                if (branches.size() > 1) {
                                    branchSpinnerLayout.setVisibility(View.VISIBLE);
                                    populateBranchSpinner();
                                    branchSpinner.setSelection(0);
                                } else {
                                    branchSpinnerLayout.setVisibility(View.GONE);
                                    selectedBranch = branches.get(0);
                                }
                                updateRatingStars();
                                //load operating time for default selected branch or only branch within the category
                                if (selectedBranch != null)
                                    loadOperatingTimes();
                            } catch (Exception e) {
                                e.printStackTrace();
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        } else {
                            IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                            // The error code is compared as a string. "504" shows a connection
                            // dialog through showErrorIfSessionActive, and any other code shows
                            // the server's message, or the generic server error when that message
                            // is null.
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                        504, getString(R.string.close));
                            } else {
                                if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(),
                                            DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server),
                                            DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the hours for selectedBranch, which must be non-null. On status 200 the body is read
     * as an array, and any failure while doing so is treated as the server having sent an error
     * object instead; that object is handled as in loadProfile. Any other status shows only the
     * generic server error.
     */
    private void loadOperatingTimes() {
        String url = AppContext.getUrlProvider().getOperatingTimeUrl(merchantId, selectedBranch.getId());
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        AppContext.getHttpClient(this).sendRequest(null, url, deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int status_code) {
                        showProgress(false);

                        if (status_code == 200) {
                            Gson mapper = new Gson();
                            try {

                                IpayResponseArray responseArray = mapper.fromJson(result, IpayResponseArray.class);
                                JSONArray outputArray = new JSONArray(responseArray.getResponseObject().toString());
                                // Cleared first so that switching branches replaces the previous
                                // branch's hours instead of appending to them.
                                operatingTimes.clear();
                                if (outputArray.length() > 0) {
                                    for (int i = 0; i < outputArray.length(); i++) {
                                        OperatingTime operatingTime = mapper.fromJson(outputArray.get(i).toString(), OperatingTime.class);
                                        operatingTimes.add(operatingTime);
                                    }
                                }
                                // performClick runs the tab's own listener, rebuilding the visible
                                // fragment with the new hours without switching tabs.
                                if (aboutSelected)
                                    aboutUsTab.performClick();
                                else
                                    contactUsTab.performClick();

                            } catch (Exception e) {
                                e.printStackTrace();
                                IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                            504, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), error.getErrorMessage() != null ? error.getErrorMessage() : getString(R.string.error_server),
                                            DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    private void bindViews() {
        branchSpinnerLayout = (LinearLayout) findViewById(R.id.lytBranchSpinner);
        merchantLogoLayout = (RelativeLayout) findViewById(R.id.lytMerchantLogo);

        merchantLogoView = (ImageView) findViewById(R.id.ivMerchantLogo);
        shareView = (ImageView) findViewById(R.id.ivShare);

        headerView = (TextView) findViewById(R.id.bgHeader);
        merchantNameView = (TextView) findViewById(R.id.tvMerchantName);
        rateView = (TextView) findViewById(R.id.tvRate);

        aboutUsTab = (TextView) findViewById(R.id.tabAboutUs);
        contactUsTab = (TextView) findViewById(R.id.tabContactUs);

        branchSpinner = (Spinner) findViewById(R.id.spnMerchantBranch);

        // Moves the logo layout to the end of its parent's drawing order, so it draws over
        // overlapping siblings such as the header.
        merchantLogoLayout.bringToFront();
    }

    /**
     * Adds branch names in list order and appends the hint last, so a branch entry's spinner
     * position equals its index in branches. With two branches, positions 0 and 1 are branches and
     * position 2 is the hint.
     */
    private void populateBranchSpinner() {
        for (MerchantBranch branch : branches) {
            branchNames.add(branch.getBranchName());
        }
        branchNames.add("Select Branch");
        ReasonAdapter branchSpinnerAdapter = new ReasonAdapter(this, R.layout.custom_dropdown_item, branchNames);
        branchSpinner.setAdapter(branchSpinnerAdapter);
    }

    private void setListeners() {
        aboutUsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutSelected = true;
                contactUsTab.setBackground(null);
                aboutUsTab.setBackground(getResources().getDrawable(R.drawable.bg_selected_underline_blue));

                Bundle bundle = new Bundle();

                // With a chosen branch the fragment gets its hours; without one it gets
                // "selectedBranch" set to "N" and no hours list.
                if (selectedBranch != null)
                    bundle.putParcelableArrayList("operatingTime", operatingTimes);
                else
                    bundle.putString("selectedBranch", "N");

                bundle.putString("description", profileDetails.getDescription());
                bundle.putString("opSince", profileDetails.getOperatingSince());
                bundle.putString("website", profileDetails.getWebsiteUrl());
                bundle.putString("whatspecial", profileDetails.getSpecialServices());
                bundle.putString("cardAcceptance", profileDetails.getCardAcceptance());
                bundle.putParcelableArrayList("cards", profileDetails.getCardResponse());
                bundle.putString("imageAvailability", profileDetails.getImageAvailability());
                bundle.putParcelableArrayList("photos", profileDetails.getMerchantImage());
                bundle.putString("merchantName", profileDetails.getMerchantName());
                bundle.putString("logoImagePath", profileDetails.getLogoPath());
                bundle.putInt("merchantId", merchantId);

                OperatingTimesFragment fragment = OperatingTimesFragment.newInstance(bundle);
                showFragment(fragment);
            }
        });

        contactUsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutSelected = false;
                aboutUsTab.setBackground(null);
                contactUsTab.setBackground(getResources().getDrawable(R.drawable.bg_selected_underline_blue));

                ContactInfoFragment contactInfoFragment;
                Bundle bundle = new Bundle();

                if (selectedBranch != null) {
                    bundle.putString("address", selectedBranch.getAddressLine2() != null && !selectedBranch.getAddressLine2().isEmpty() ? selectedBranch.getAddressLine1() + selectedBranch.getAddressLine2() + ", " + selectedBranch.getCity() : selectedBranch.getAddressLine1() + selectedBranch.getCity());
                    bundle.putString("contact", selectedBranch.getContactNo());
                    bundle.putDouble("longitude", selectedBranch.getLongitude());
                    bundle.putDouble("latitude", selectedBranch.getLatitude());
                    bundle.putString("branchName", selectedBranch.getBranchName());
                } else {
                    // Merchant-level fallback sends only address and contact, with no coordinates
                    // or branch name.
                    bundle.putString("address", profileDetails.getAddress());
                    bundle.putString("contact", profileDetails.getContactNo());
                }

                bundle.putString("displayContact", profileDetails.getDisplayContact());

                bundle.putString("email", profileDetails.getEmail());

                bundle.putString("merchantName", profileDetails.getMerchantName());
                bundle.putString("logoImagePath", profileDetails.getLogoPath());

                contactInfoFragment = ContactInfoFragment.newInstance(bundle);
                showFragment(contactInfoFragment);
            }
        });

        branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Ignores the hint entry, compared case-insensitively with the
                // select_branch_spn_hint string. For any other entry, the position indexes
                // branches directly and that branch's hours are fetched.
                if (!branchSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_branch_spn_hint))) {
                    selectedBranch = branches.get(position);
                    loadOperatingTimes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Splits a bar's width between its filled and unfilled parts by layout weight out of 5. Weight
     * 2 gives filled 2 and unfilled 3, so the bar is 40% filled; weight 5 fills it completely.
     */
    private void setRatingBarWeights(LinearLayout rating, LinearLayout ratingOff, double weight) {
        LayoutParams ratingParam = new LayoutParams(0, LayoutParams.MATCH_PARENT, (float) weight);
        LayoutParams ratingOffParam = new LayoutParams(0, LayoutParams.MATCH_PARENT, (float) (5 - weight));
        rating.setLayoutParams(ratingParam);
        ratingOff.setLayoutParams(ratingOffParam);
    }

    /**
     * Collects the five filled/unfilled layout pairs in left-to-right order and colours each
     * filled part theme blue, then fills bars from the parsed rating.
     */
    private void updateRatingStars() {

        ArrayList<LinearLayout> ratingBars = new ArrayList<>();
        ArrayList<LinearLayout> ratingOffBars = new ArrayList<>();
        LinearLayout merchantRatingBar = (LinearLayout) findViewById(R.id.lytRate5_1);
        merchantRatingBar.setBackgroundColor(getResources().getColor(R.color.theme_blue));

        LinearLayout merchantRatingOffBar = (LinearLayout) findViewById(R.id.lytRateOff5_1);

        ratingBars.add(merchantRatingBar);
        ratingOffBars.add(merchantRatingOffBar);

        merchantRatingBar = (LinearLayout) findViewById(R.id.lytRate5_2);
        merchantRatingBar.setBackgroundColor(getResources().getColor(R.color.theme_blue));

        merchantRatingOffBar = (LinearLayout) findViewById(R.id.lytRateOff5_2);

        ratingBars.add(merchantRatingBar);
        ratingOffBars.add(merchantRatingOffBar);

        merchantRatingBar = (LinearLayout) findViewById(R.id.lytRate5_3);
        merchantRatingBar.setBackgroundColor(getResources().getColor(R.color.theme_blue));

        merchantRatingOffBar = (LinearLayout) findViewById(R.id.lytRateOff5_3);

        ratingBars.add(merchantRatingBar);
        ratingOffBars.add(merchantRatingOffBar);

        merchantRatingBar = (LinearLayout) findViewById(R.id.lytRate5_4);
        merchantRatingBar.setBackgroundColor(getResources().getColor(R.color.theme_blue));

        merchantRatingOffBar = (LinearLayout) findViewById(R.id.lytRateOff5_4);

        ratingBars.add(merchantRatingBar);
        ratingOffBars.add(merchantRatingOffBar);

        merchantRatingBar = (LinearLayout) findViewById(R.id.lytRate5_5);
        merchantRatingBar.setBackgroundColor(getResources().getColor(R.color.theme_blue));

        merchantRatingOffBar = (LinearLayout) findViewById(R.id.lytRateOff5_5);

        ratingBars.add(merchantRatingBar);
        ratingOffBars.add(merchantRatingOffBar);

        double rate = Double.parseDouble(profileDetails.getAvgRating());

        rateView.setText(String.format(Locale.ENGLISH, "%.1f", rate));

        // Each bar gets one rating point: while more than 1 remains, the bar is filled fully and 1
        // is subtracted. The remainder then fills the next bar proportionally and stops the loop,
        // leaving later bars as laid out. For 3.4, bars 1 to 3 are full, rate becomes about 0.4,
        // and bar 4 gets weight about 2 of 5. A rating of exactly 1 fills bar 1 fully through the
        // else branch.
        for (int i = 0; i < 5; i++) {
            if (rate > 1) {
                setRatingBarWeights(ratingBars.get(i), ratingOffBars.get(i), 5);
                rate = rate - 1;
            } else {
                setRatingBarWeights(ratingBars.get(i), ratingOffBars.get(i), rate * 5);
                break;
            }
        }
    }

    /**
     * Returns true whichever view was clicked.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Replaces whatever is in frag_container without adding to the back stack, so back leaves the
     * activity rather than stepping through earlier tabs.
     */
    protected void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frag_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchant_profile_main);
        setupActionBar(getString(R.string.merchant_profile), R.drawable.back, true, 0, false);
        // Becomes -1 when launched without a merchant id; the value goes unchanged into the
        // profile and hours URLs.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        branches = new ArrayList<>();
        branchNames = new ArrayList<>();
        operatingTimes = new ArrayList<>();

        bindViews();
        // Must follow bindViews, since it attaches listeners to the views that method looks up.
        setListeners();

        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
