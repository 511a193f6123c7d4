/*
 * Runs the main signed-in screen: a five-page ViewPager tied to a TabLayout, plus click handlers
 * that open feature screens or dialogs. At startup it goes straight to the bank account load when
 * prefs say the profile is loaded; otherwise it fetches the customer profile. A successful profile
 * load stores the customer in prefs and starts the primary account load; for non-guests it also
 * starts the bank account load, after device registration when no session data is stored. The bank
 * account load then refreshes the notification badge. loadDsa, the profile load and loadDbaDetails
 * are chained through the dsaPending flag.
 */
package kh.ipay.mobile.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.home.HomeFragment;
import app.ui.insight.InsightFragment;
import app.ui.insight.MoreFragment;
import app.ui.insight.MoreFragmentLegacy;
import history.HistoryFragment;
import app.ui.AdsFragment;
import app.merchant.MerchantType;

import com.google.android.material.tabs.TabLayout;

import json.JsonMapper;

import device.DeviceInfo;

import format.NameFormatter;
import dialog.DialogType;

import network.ResponseCode;

import api.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.DBAAccDetailsResponse;
import kh.ipay.mobile.models.bank.DBACurrencyData;
import kh.ipay.mobile.models.bank.DBAUserDetails;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.notification.NotificationCount;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.profile.IPayAccount;
import kh.ipay.mobile.models.profile.IPaySettingResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.beacon.ActBeacon;
import kh.ipay.mobile.ui.bill_split.ActFenroTec;
import kh.ipay.mobile.ui.chirp.ActChirpMain;
import kh.ipay.mobile.ui.favourite.ActMyFavourites;
import kh.ipay.mobile.ui.fixed_deposit.ActFixedDepositPopUp;
import kh.ipay.mobile.ui.gift.ActGift;
import kh.ipay.mobile.ui.merchant.ActNearbyMerchant;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;
import kh.ipay.mobile.ui.merchant.ActReloads;
import kh.ipay.mobile.ui.merchant.ActUtilityMerchant;
import kh.ipay.mobile.ui.notifications.ActNotification;
import kh.ipay.mobile.ui.profile.ActDigitalBankAccount;
import kh.ipay.mobile.ui.profile.ActKHQR;
import kh.ipay.mobile.ui.profile.ActQR;
import kh.ipay.mobile.ui.qrscanner.FullScannerFragmentActivity;
import kh.ipay.mobile.ui.settings.ActSettings;
import kh.ipay.mobile.ui.share.ActShare;
import kh.ipay.mobile.util.security.MyDevice;

import org.json.JSONArray;

import image.ImageLoader;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import callback.ActionCallback;

public class ActHomeTabs extends ActCommon implements ViewPager.OnPageChangeListener {
    /**
     * Linked to viewPager in onCreate, so its tabs come from the pager's pages, and addTab can
     * only dress tabs that already exist.
     */
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * The badge over the bell. loadNotificationCount shows it only on the home page, and
     * onPageSelected hides it when any other page is selected.
     */
    public TextView notificationCountText;
    /**
     * Rebuilt empty on every loadDbaDetails call and filled only when that request succeeds. It is
     * handed to the account-opening screen in the state it has when the confirm dialog opens.
     */
    ArrayList<DBACurrencyData> dbaCurrencyList;
    /**
     * Set by loadDsa; the KYC decision is made once the profile and DBA details have both loaded.
     */
    private boolean dsaPending;
    /**
     * Set from each successful profile load. It is null until the first one.
     */
    String passportNumber;
    /**
     * Written by the profile load and, when dsaPending is set, again by the DBA load that follows
     * it, so the DBA value is the later one.
     */
    String kycStatus;
    /**
     * Kept so the profile load can fill the home header and onPageSelected can refresh history.
     * All three are created in setupViewPager.
     */
    HistoryFragment historyFragment;
    HomeFragment homeFragment;
    InsightFragment spendingsFragment;
    public ImageView actionBarLeftIcon;
    public ImageView homeBarRightIcon;
    public ImageView notificationBellIcon;
    public ImageView historyFilterIcon;
    /**
     * Index of the last page reported by onPageSelected. loadNotificationCount shows the badge
     * only while this is 2.
     */
    private int currentPage;
    /**
     * Remembered when camera permission must be asked for. A later request replaces it, so only
     * the latest target starts once permission is granted.
     */
    private Class<?> pendingPermissionTarget;


    /**
     * Dresses an existing tab with a custom view. Position 2 uses new_tab_icon with the title
     * alone and ignores drawableResId; any other position uses custom_tab with title and icon.
     * getTabAt yields null where no tab exists, so the pager adapter must already hold more than
     * position pages. setupViewPager meets this by calling setupTabLayout after setAdapter.
     */
    private void addTab(int position, String title, int drawableResId) {
        if (position == 2) {
            View view = LayoutInflater.from(this).inflate(R.layout.new_tab_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.txtTitle);
            textView.setText(title);
            tabLayout.getTabAt(position).setCustomView(view);
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            TextView textView = (TextView) view.findViewById(R.id.txtTitle);
            ImageView icon = (ImageView) view.findViewById(R.id.ivTitle);
            textView.setText(title);
            Drawable drawable = ContextCompat.getDrawable(this, drawableResId);
            icon.setImageDrawable(drawable);
            tabLayout.getTabAt(position).setCustomView(view);
        }
    }

    /**
     * Fetches the user's iPay accounts and stores the id of the first one flagged primary. If none
     * is primary, the stored id is left unchanged. The URL is the accounts base, then the customer
     * id written as a plain int, then the accounts path.
     */
    private void loadPrimaryAccount() {
        int customerId = app.getPrefs().getCustomerId();
        String url = app.getPrefs().getAccountsBaseUrl() + customerId + app.getPrefs().getIpayAccountsPath();
        String deviceId = DeviceInfo.getDeviceId(this);
        try {
            // The request runs asynchronously and the listener handles its completion. This try
            // guards only the call that sends it, not the code inside the listener.
            app.getApiClient(this).sendGetRequest(null, url, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int statusCode) {
                    String jsonAccResponse;
                    JSONArray jsonArray;
                    // A 200 body is first read as an array response. If that read, or the read of
                    // any element, throws, the catch rereads the same body as a single error
                    // object.
                    if (statusCode == 200) {
                        JsonMapper mapper = new JsonMapper();
                        try {
                            IpayResponseArray responseArray = mapper.fromJson(response, IpayResponseArray.class);
                            ArrayList<IPayAccount> ipayAccountArrayList = new ArrayList<>();
                            jsonAccResponse = responseArray.getResponseObject().toString();
                            jsonArray = new JSONArray(jsonAccResponse);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String jsonAcc = jsonArray.get(i).toString();
                                IPayAccount ipayAccount = mapper.fromJson(jsonAcc, IPayAccount.class);
                                if (ipayAccount.isPrimaryAccount()) {
                                    app.getPrefs().setPrimaryAccountId(ipayAccount.getIpayAccountId());
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // Error path: error code 504, in any case, gets the connection dialog
                            // with request code 504. A server message is shown as is, and anything
                            // else gets the generic server error.
                            e.printStackTrace();
                            IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                            String jsonResponse = responseObject.getResponseObject().toString();
                            IpayError errorResponse = mapper.fromJson(jsonResponse, IpayError.class);

                            if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else if (errorResponse.getErrorMessage() != null) {
                                showError(getString(R.string.error), errorResponse.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                            // Reached after any of the three dialogs above, so a parse failure
                            // here ends the stored session. A non-200 status below does not.
                            app.getPrefs().clearSession();
                        }
                    } else {
                        // Non-200 status: generic server error, and the session and the stored
                        // primary id are kept.
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            });
        } catch (Exception e) {
            // Only a failure while starting the request lands here. It shows the generic server
            // error and leaves the session alone.
            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
        }
    }

    /**
     * Fetches the DBA details and fills dbaCurrencyList from the response's currency list. It is
     * started only from a successful profile load while dsaPending is set, and its success is
     * where the DSA decision is taken.
     */
    private void loadDbaDetails() {
        dbaCurrencyList = new ArrayList<>();
        String url = app.getPrefs().getDbaDetailsUrl();

        String deviceId = DeviceInfo.getDeviceId(this);

        // The spinner covers the whole request. The listener hides it first, on every status,
        // before any dialog is shown.
        showProgress(true);
        app.getApiClient(this).sendGetRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);

                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);

                    // Success is decided by the response code inside the body, not by the HTTP
                    // status. A 200 with a non-success code takes the IpayError branch below.
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String jsonResponse = responseObject.getResponseObject().toString();

                    if (isSuccess) {
                        DBAAccDetailsResponse dbaAccDetailsResponse = mapper.fromJson(jsonResponse, DBAAccDetailsResponse.class);
                        if (dbaAccDetailsResponse.getDbaCustomerResponse() != null) {
                            if (dbaAccDetailsResponse.getDbaCustomerResponse().size() > 0) {
                                for (int i = 0; i < dbaAccDetailsResponse.getDbaCustomerResponse().size(); i++) {
                                    DBAUserDetails dbaUserDetails = dbaAccDetailsResponse.getDbaCustomerResponse().get(i);
                                }
                            }
                        }

                        // Currencies are appended in server order. For example, a list of two
                        // leaves those two entries at 0 and 1, ready before the confirm dialog
                        // below captures the list.
                        for (int i = 0; i < dbaAccDetailsResponse.getCurencyList().size(); i++) {
                            DBACurrencyData dbaCurrencyData = dbaAccDetailsResponse.getCurencyList().get(i);
                            dbaCurrencyList.add(dbaCurrencyData);
                        }
                        // Only the field changes here. The KYC status checked below for loadDsa is
                        // the one loadCustomerProfile stores in prefs.
                        kycStatus = dbaAccDetailsResponse.getKycStatus();
                        // The flag is cleared only here, on success. If the request fails it stays
                        // set, so the next successful profile load starts the DBA load and the
                        // decision again.
                        if (dsaPending) {
                            dsaPending = false;
                            if (app.getPrefs().getKycStatus().equalsIgnoreCase("S")) {
                                showError(getString(R.string.error), getString(R.string.kyc_pending_approval), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showDbaConfirmDialog();
                            }
                        }

                    } else {

                        // Same three-way error handling as the account loaders, but the stored
                        // session is kept here.
                        IpayError errorResponse = mapper.fromJson(jsonResponse, IpayError.class);
                        if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (errorResponse.getErrorMessage() != null) {
                            showError(getString(R.string.error), errorResponse.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }

                    }

                } else {
                    // Non-200 status: generic server error, and dsaPending stays set.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }

                showProgress(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_home_tabs);


        // The page listener is registered and the TabLayout linked before setupViewPager sets the
        // adapter, so page events and tab creation both follow from that call.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        notificationCountText = (TextView) findViewById(R.id.tvNotificationCount);
        actionBarLeftIcon = (ImageView) findViewById(R.id.ivActionBarLeft);
        homeBarRightIcon = (ImageView) findViewById(R.id.ivHomeBarRight);
        notificationBellIcon = (ImageView) findViewById(R.id.ivHomeBarRight);
        historyFilterIcon = (ImageView) findViewById(R.id.ivHitoryFilter);

        // Linked while the pager has no adapter yet. The TabLayout builds its tabs when
        // setupViewPager later sets and refreshes the adapter, which is what gives addTab tabs 0
        // to 4 to dress.
        tabLayout.setupWithViewPager(viewPager);
        AppInitializer.init(this);

        setupViewPager();

        // A loaded profile skips the profile request and goes straight to bank accounts. Otherwise
        // the profile is fetched by login phone, and its success leads on to the bank account load
        // for non-guests.
        if (app.getPrefs().isProfileLoaded()) {
            loadAssociatedBankAccounts();
        } else {
            String loginPhone = app.getPrefs().getLoginPhone();
            loadCustomerProfile(loginPhone);


        }


        // Tapping the bell opens the notifications screen. Its visibility is switched by
        // onPageSelected.
        notificationBellIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(ActHomeTabs.this, ActNotification.class);
                startActivity(in);
            }
        });


    }

    /**
     * Tab indexes here must match the page order in setupViewPager: 0 insight, 1 history, 2 home,
     * 3 ads, 4 more. The tab titled deals sits over the ads page.
     */
    private void setupTabLayout() {

        addTab(0, getResources().getString(R.string.spendings), R.drawable.tab_favourite);
        addTab(1, getResources().getString(R.string.tab_history), R.drawable.tab_history);
        addTab(2, getResources().getString(R.string.tab_home), R.drawable.tab_home);
        addTab(3, getResources().getString(R.string.deals), R.drawable.tab_dealz);
        addTab(4, getResources().getString(R.string.tab_more), R.drawable.tab_more_ic);

        tabLayout.setVisibility(View.VISIBLE);

    }

    private void setupViewPager() {
        // Marks the session Active in prefs before any page is built or any request is sent.
        app.getPrefs().setSessionState(shared.SessionState.Active.name());
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        spendingsFragment = new InsightFragment();
        historyFragment = new HistoryFragment();
        homeFragment = new HomeFragment();
        AdsFragment adsFragment = new AdsFragment();
        Fragment moreFragment;
        // API 23 and up gets MoreFragment, and older devices get MoreFragmentLegacy. Either one
        // sits at index 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            moreFragment = new MoreFragment();
        } else {
            moreFragment = new MoreFragmentLegacy();
        }


        // The order of adding fixes the page indexes the rest of the class relies on: 1 is history
        // for the refresh in onPageSelected, and 2 is home for the bell and badge.
        tabPagerAdapter.addFragment(spendingsFragment);
        tabPagerAdapter.addFragment(historyFragment);
        tabPagerAdapter.addFragment(homeFragment);
        tabPagerAdapter.addFragment(adsFragment);
        tabPagerAdapter.addFragment(moreFragment);

        viewPager.setAdapter(tabPagerAdapter);
        // Index 2 is home, so the pager opens on the middle tab.
        viewPager.setCurrentItem(2);
        // setupTabLayout runs after this refresh because the linked TabLayout recreates its tabs
        // when the adapter changes, which would drop custom views set earlier.
        tabPagerAdapter.notifyDataSetChanged();
        setupTabLayout();

    }

    /**
     * Fixed list of pages. getCount returns its size and getItem returns the page at an index, so an index
     * outside 0 to size-1 throws. Pages are only ever added, never removed.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);

        }
    }


    public void loadMBankingAct(View view) {
        Intent intent = new Intent(this, ActMBanking.class);
        startActivity(intent);
    }

    public void loadFundTransferPayment(View view) {
        Intent intent;
        // On API 23 and up the payment screen is ActPayment; below that it is ActPaymentLower.
        // Both get the same extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(this, ActPayment.class);

        } else {
            intent = new Intent(this, ActPaymentLower.class);

        }
        // Marks the flow as a fund transfer by both transaction type name and payee type.
        // loadSendAnyone sends the same payee type without the transaction type, but with
        // send_anyone set.
        intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.FUND_TRANSFER.getName());
        intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
        startActivity(intent);
    }

    /**
     * Starts the profile load; the DBA load follows it, and its response checks the stored KYC
     * status. A status of S, in any case, gets the pending-approval alert; any other status opens
     * the confirm dialog.
     */
    public void loadDsa(View view) {
        String loginPhone = app.getPrefs().getLoginPhone();
        // Set before the request starts because the profile response reads it to decide whether to
        // chain the DBA load.
        dsaPending = true;
        loadCustomerProfile(loginPhone);


    }

    public void loadGift(View view) {
        Intent intent = new Intent(this, ActGift.class);
        startActivity(intent);
    }

    /**
     * Refer a friend, insurance and the market below each show only a coming-soon dialog titled
     * with the feature name.
     */
    public void loadReferFriend(View view) {
        showError(getString(R.string.refer_friend), getString(R.string.coming_soon), DialogType.COMING_SOON, getString(R.string.close));
    }

    public void loadInsurance(View view) {
        showError(getString(R.string.insurance), getString(R.string.coming_soon), DialogType.COMING_SOON, getString(R.string.close));

    }

    public void loadIpayMarket(View view) {
        showError(getString(R.string.ipay_market), getString(R.string.coming_soon), DialogType.COMING_SOON, getString(R.string.close));

    }

    public void loadTopUpAct(View view) {

        Intent intent = new Intent(this, ActReloads.class);
        startActivity(intent);
    }

    public void loadSplitBill(View view) {
        // The guest check used across this class: the stored customer id equal to the stored guest
        // mobile number. Guests get the sign-in/register popup instead of the bill split screen.
        if (app.getPrefs().getCustomerId() == app.getPrefs().getGuestMobileNo()) {

            showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 1019, getString(R.string.close));
        } else {
            Intent intent = new Intent(this, ActFenroTec.class);
            startActivity(intent);
        }
    }

    public void loadSendAnyone(View view) {

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(this, ActPayment.class);

        } else {
            intent = new Intent(this, ActPaymentLower.class);

        }
        intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
        intent.putExtra("send_anyone", true);
        startActivity(intent);
    }

    public void loadBeaconAct(View view) {
        Intent in = new Intent(this, ActBeacon.class);
        startActivity(in);
    }

    public void loadChirpAct(View view) {
        Intent in = new Intent(this, ActChirpMain.class);
        startActivity(in);
    }

    public void loadNfc(View view) {
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter yields null on a device without NFC, so a missing adapter and a
        // disabled one both take the settings branch.
        NfcAdapter adapter = nfcManager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // With NFC on, only an informational dialog is shown. No tag reading happens in this
            // method.
            showNotificationDialog(getString(R.string.nfc_scan), getString(R.string.nfc_popup_message), false, R.drawable.ipay);
        } else {
            // Shows the hint toast and opens the wireless settings screen so the user can turn NFC
            // on.
            Toast.makeText(getApplicationContext(), getString(R.string.open_nfc_settings), Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    public void showQrClick(View view) {
        // The setting name selects the server flag that picks between the KHQR and the plain QR
        // screen.
        openQrScreen("REMITTANCE_QR_ENABLED");
    }

    public void openQrScreen(String ipaySettingName) {
        // The URL is built by prefs from the setting name, and the spinner shows until the
        // response arrives.
        String url = app.getPrefs().getSettingUrl(ipaySettingName);
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        app.getApiClient(this).sendGetRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray responseArray = mapper.fromJson(response, IpayResponseArray.class);
                        String jsonAccResponse = responseArray.getResponseObject().toString();
                        JSONArray jsonArray = new JSONArray(jsonAccResponse);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jsonAcc = jsonArray.get(i).toString();
                            IPaySettingResponse ipaySettingResponse = mapper.fromJson(jsonAcc, IPaySettingResponse.class);

                            // Each entry whose value is Y, in any case, opens ActKHQR; any other
                            // value opens ActQR. A response with no entries opens neither screen.
                            if (ipaySettingResponse.getIpaySettingValue().equalsIgnoreCase("Y")) {
                                Intent intent = new Intent(ActHomeTabs.this, ActKHQR.class);
                                startActivity(intent);
                            } else {
                                Intent intent1 = new Intent(ActHomeTabs.this, ActQR.class);
                                startActivity(intent1);
                            }
                        }

                    } catch (Exception e) {
                        // Parse failure: the body is reread as an error object and shown with the
                        // same three-way handling as the account loaders, and the stored session
                        // is cleared.
                        e.printStackTrace();
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        String jsonResponse = responseObject.getResponseObject().toString();
                        IpayError errorResponse = mapper.fromJson(jsonResponse, IpayError.class);

                        if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (errorResponse.getErrorMessage() != null) {
                            showError(getString(R.string.error), errorResponse.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                        app.getPrefs().clearSession();
                    }
                } else {
                    // Non-200 status: generic server error, with the session kept.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    public void feedbackClick(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.feedback_dialog);
        final EditText etFeedback = (EditText) dialog.findViewById(R.id.etFeedback);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty feedback gets a toast and the dialog stays open. Cancel is the handler
                // that dismisses it.
                if (etFeedback.getText().toString().isEmpty()) {
                    Toast.makeText(ActHomeTabs.this, getString(R.string.feedback_empty_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void myFavClick(View view) {
        Intent intent = new Intent(this, ActMyFavourites.class);
        startActivity(intent);
    }

    public void contactNpayClick(View view) {
        // The intent is built with the application context but started from this activity, so it
        // launches like any other screen opened here.
        Intent intent = new Intent(app.getApplicationContext(), ActShare.class);
        intent.putExtra("payment", true);
        startActivity(intent);
    }

    public void loadSettings(View view) {
        Intent intent = new Intent(this, ActSettings.class);
        startActivity(intent);
    }

    public void loadMerchants(View view) {
        Intent intent = new Intent(this, ActNearbyMerchant.class);
        startActivity(intent);
    }

    public void loadUtilityMerchant(View view) {
        Intent intent = new Intent(this, ActUtilityMerchant.class);
        startActivity(intent);
    }

    /**
     * Fetches the customer by phone. On success it copies the profile into prefs, updates the home
     * header and starts the follow-up loads. It is entered from onCreate when no profile is
     * loaded, and from loadDsa.
     */
    public void loadCustomerProfile(String phone) {
        // The phone is appended to the profile URL as given, with no separator added here.
        String url = app.getPrefs().getCustomerProfileUrl() + phone;
        String deviceId = DeviceInfo.getDeviceId(getApplicationContext());

        app.getApiClient(this).sendGetRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                if (statusCode == 200) {
                    JsonMapper gson = new JsonMapper();
                    Customer customer;

                    IpayResponseObject dataObjectReceived = gson.fromJson(response, IpayResponseObject.class);
                    // Success comes from the response code in the body. A 200 without it falls to
                    // the IpayError handling below.
                    boolean isSucess = ResponseCode.success.matches(dataObjectReceived.getResponseCode());
                    String responseObject = dataObjectReceived.getResponseObject().toString();
                    if (isSucess) {
                        customer = gson.fromJson(responseObject, Customer.class);

                        // The guest checks below compare this stored id with the guest mobile
                        // number, so it must be written before those branches.
                        app.getPrefs().setCustomerId(customer.getCustomerId());

                        app.getPrefs().setFirstName(customer.getFirstName());
                        app.getPrefs().setNic(customer.getNic());
                        app.getPrefs().setPhone(customer.getPhone());
                        app.getPrefs().setKycStatus(customer.getKycStatus());
                        app.getPrefs().setDbaStatus(customer.getDbaStatus());
                        app.getPrefs().setLastName(customer.getLastName());
                        // The name is set only when the home fragment exists. The picture load
                        // below uses homeFragment without that check and relies on setupViewPager
                        // having created it in onCreate.
                        if (homeFragment != null) {
                            homeFragment.nameText.setText(NameFormatter.format(customer.getFirstName()));
                        }

                        // Kept in fields for the DBA confirm dialog. kycStatus is later
                        // overwritten by loadDbaDetails when dsaPending is set.
                        passportNumber = customer.getPassport();
                        kycStatus = customer.getKycStatus();

                        // A null or blank picture leaves the stored one in place, so the image
                        // loaded below can be a value saved by an earlier load.
                        if (null != customer.getProfilePic() && customer.getProfilePic().trim().length() > 0) {
                            app.getPrefs().setProfilePic(customer.getProfilePic());
                        }

                        ImageLoader.with(ActHomeTabs.this).load(app.getPrefs().getProfilePic()).into(homeFragment.profileImageView);

                        // Started without waiting, so it runs alongside the device and bank
                        // account steps below.
                        loadPrimaryAccount();

                        // No stored session data: the device is registered first. Only in that
                        // callback do non-guests get bank accounts and the last-active-device
                        // check.
                        if (app.getPrefs().getSessionData() == null) {
                            registerDevice(new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    if (app.getPrefs().getCustomerId() != app.getPrefs().getGuestMobileNo()) {
                                        loadAssociatedBankAccounts();
                                        Log.d(MyDevice.getDeviceID(app) + "-->" + customer.getLastActiveDevice(), "callbackFunc: invalidate ");
                                        // If this device's id differs from the customer's last
                                        // active device, invalidateDevice is called. Matching ids
                                        // leave the device as it is.
                                        if (!MyDevice.getDeviceID(app)
                                                .equals(customer.getLastActiveDevice())) {
                                            invalidateDevice();
                                        }
                                    }
                                }
                            });

                        } else {
                            // Session data already present: non-guests go straight to bank
                            // accounts without registering or comparing devices.
                            if (app.getPrefs().getCustomerId() != app.getPrefs().getGuestMobileNo()) {
                                loadAssociatedBankAccounts();
                            }
                        }
                        // The DBA load starts at once, not after registerDevice's callback, so
                        // both requests may be in flight together.
                        if (dsaPending) {
                            loadDbaDetails();
                        }
                        // This return keeps the success path from reaching the generic error at
                        // the end.
                        return;

                    } else {
                        // A 504 error code and an error with a message each show their dialog and
                        // return. An error with neither falls through to the generic server error,
                        // as a non-200 status does. No path here clears the session.
                        IpayError errorResponse = gson.fromJson(responseObject, IpayError.class);
                        if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        } else if (errorResponse.getErrorMessage() != null) {
                            showError(getString(R.string.error), errorResponse.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    }
                }
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Fetches the unread notification count, stores it in prefs and updates the badge. It is
     * called from onResume and from the bank account load, in both cases only for non-guests.
     */
    public void loadNotificationCount() {

        String url = app.getPrefs().getNotificationCountUrl();

        String deviceId = DeviceInfo.getDeviceId(this);
        Log.e("SP", "704T");
        app.getApiClient(this).sendGetRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                Log.e("SP", "704F");
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject dataObjectReceived = jsonMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(dataObjectReceived.getResponseCode());
                    if (isSuccess) {
                        // The count is stored as the server's text, and the prefs getter used
                        // below reads it back as a number.
                        NotificationCount count = jsonMapper.fromJsonObject(dataObjectReceived.getResponseObject(), NotificationCount.class);
                        app.getPrefs().setNotificationCount(count.getNewNotificationCount());
                    } else {
                        // A non-success code and a non-200 status both reset the stored count to
                        // 0, which hides the badge below.
                        app.getPrefs().setNotificationCount("0");
                    }

                } else {
                    app.getPrefs().setNotificationCount("0");
                }
                // Example: a count of 3 on the home page shows the badge with 3. A count of 3 on
                // another page leaves the badge as onPageSelected set it, hidden. A count of 0
                // hides it on any page.
                if (app.getPrefs().getNotificationCount() > 0) {
                    if (currentPage == 2) {
                        notificationCountText.setVisibility(View.VISIBLE);
                        notificationCountText.setText(String.valueOf(app.getPrefs().getNotificationCount()));
                    }
                } else {
                    notificationCountText.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        // Stored for loadNotificationCount, which shows the badge only while this is 2.
        currentPage = position;
        // Home shows the bell and hides the history filter. The badge is not reshown here; it
        // waits for the next count load.
        if (position == 2) {
            notificationBellIcon.setVisibility(View.VISIBLE);
            historyFilterIcon.setVisibility(View.GONE);
        } else if (position == 1) {
            historyFilterIcon.setVisibility(View.VISIBLE);
            notificationBellIcon.setVisibility(View.GONE);
            notificationCountText.setVisibility(View.GONE);
            // Non-guests get the history refreshed each time the history page is selected. Any
            // exception from the refresh is logged, and the page change goes on.
            if (app.getPrefs().getCustomerId() != app.getPrefs().getGuestMobileNo()) {
                try {
                    historyFragment.refresh();
                } catch (Exception e) {
                    Log.d("HISTORY", e.getMessage());
                }
            }

        } else {

            notificationBellIcon.setVisibility(View.GONE);
            historyFilterIcon.setVisibility(View.GONE);
            notificationCountText.setVisibility(View.GONE);

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-guests reload the notification count each time the activity comes to the foreground,
        // including right after onCreate.
        if (app.getPrefs().getCustomerId() != app.getPrefs().getGuestMobileNo())
            loadNotificationCount();


    }

    public void clickLogout(View view) {
        // Guests get the sign-in/register prompt, and other users get the inherited logout
        // confirmation.
        if (app.getPrefs().getCustomerId() == app.getPrefs().getGuestMobileNo()) {
            showLoginPrompt();
        } else {
            showLogoutConfirm();
        }
    }

    /**
     * The guest's sign-in/register popup. Request code 6 makes ActCommon.onActivityResult log the
     * guest out to the login (sign in) or registration (register) screen.
     */
    private void showLoginPrompt() {
        showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
    }

    public boolean actionBarClick(View v) {

        // Only the right action bar icon opens the options menu. Any other view does nothing, yet
        // true is still returned.
        if (v.getId() == R.id.ivActionBarRight) {

            openOptionsMenu();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All results go to the inherited handler, which handles the guest prompt's request code
        // 6.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void loadAssociatedBankAccounts() {
        // Fetches the customer's linked bank accounts and records in prefs whether any exist,
        // whether one is verified, and the default account's UPID and currency. It then loads the
        // notification count for non-guests.
        int customerId = app.getPrefs().getCustomerId();
        // Same base as loadPrimaryAccount with the customer id in the middle; only the trailing
        // path differs.
        String url = app.getPrefs().getAccountsBaseUrl() + customerId + app.getPrefs().getBankAccountsPath();
        String deviceId = DeviceInfo.getDeviceId(this);

        app.getApiClient(this).sendGetRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                String jsonAccResponse;
                JSONArray jsonArray;
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray responseArray = mapper.fromJson(response, IpayResponseArray.class);

                        jsonAccResponse = responseArray.getResponseObject().toString();
                        jsonArray = new JSONArray(jsonAccResponse);
                        // Empty list: guests stop here and other users still get the count. The
                        // bank account flags in prefs are left untouched, so earlier values stay.
                        if (jsonArray.length() == 0) {
                            if (app.getPrefs().getCustomerId() == app.getPrefs().getGuestMobileNo()) {
                                return;
                            } else {
                                loadNotificationCount();
                            }
                        } else {

                            boolean hasVerifiedAccount = false;
                            // Set before scanning. This loader only ever writes true to it.
                            app.getPrefs().setHasBankAccounts(true);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String jsonAcc = jsonArray.get(i).toString();
                                AssociatedBankAccount associatedBankAccount =
                                        mapper.fromJson(jsonAcc, AssociatedBankAccount.class);
                                // Unverified accounts are skipped even when marked default. Any
                                // verified account sets the flag, and the first verified default
                                // also stores its UPID and currency and ends the scan. For
                                // example, [verified non-default, unverified default, verified
                                // default] sets the flag and stores the third account's values.
                                if (associatedBankAccount.getIsVerified()
                                        .equalsIgnoreCase("Y")) {
                                    if (associatedBankAccount.getIsDefault()
                                            .equalsIgnoreCase("Y")) {
                                        hasVerifiedAccount = true;

                                        app.getPrefs().setDefaultUpid(associatedBankAccount.getUpid());
                                        app.getPrefs().setDefaultCurrency(associatedBankAccount.getCurrencyType());
                                        break;
                                    } else {
                                        hasVerifiedAccount = true;
                                    }
                                }

                            }
                            // A list with no verified account leaves the stored flag as it was
                            // rather than writing false.
                            if (hasVerifiedAccount) {

                                app.getPrefs().setHasVerifiedAccount(true);
                            }
                            // A guest with accounts ends here without loading the count.
                            if (app.getPrefs().getCustomerId() != app.getPrefs().getGuestMobileNo()) {
                                loadNotificationCount();
                            }
                        }
                    } catch (Exception e) {
                        // Parse failure uses the same error dialogs as loadPrimaryAccount and
                        // likewise clears the stored session.
                        e.printStackTrace();
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        String jsonResponse = responseObject.getResponseObject().toString();
                        IpayError errorResponse = mapper.fromJson(jsonResponse, IpayError.class);

                        if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (errorResponse.getErrorMessage() != null) {
                            showError(getString(R.string.error), errorResponse.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                        app.getPrefs().clearSession();
                    }
                } else {
                    // Non-200 status: generic server error, and the stored account flags are kept.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });

    }

    public void loadUtilityAct(View view) {
        // Opens the same utility merchant screen as loadUtilityMerchant.
        Intent in = new Intent(this, ActUtilityMerchant.class);
        startActivity(in);
    }


    public void loadQrScanner(View view) {
        // The QR scanner opens through the camera permission gate below.
        startActivityWithCameraPermission(FullScannerFragmentActivity.class);
    }

    public void startActivityWithCameraPermission(Class<?> targetActivity) {
        // Without camera permission, the target is remembered and the permission is requested with
        // code 1; the answer arrives in onRequestPermissionsResult. With permission already held,
        // the target starts at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionTarget = targetActivity;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
        } else {
            startActivity(new Intent(this, targetActivity));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Code 1 is the camera request from startActivityWithCameraPermission. An empty
                // result array, as on a cancelled request, counts as denied and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts the remembered target, which is the latest class passed to
                    // startActivityWithCameraPermission.
                    if (pendingPermissionTarget != null) {
                        startActivity(new Intent(this, pendingPermissionTarget));
                    }
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void showFdMessagePopUp(View view) {

        Intent fdIntent = new Intent(this, ActFixedDepositPopUp.class);
        startActivity(fdIntent);
    }

    /**
     * Reuses the logout confirmation layout with an empty title and a Yes label. Touches outside
     * don't close it. Yes passes the passport number as it stands when tapped and the currency
     * list as it stood when the dialog opened.
     * The list goes as a Serializable extra, so DBACurrencyData must be serializable.
     */
    private void showDbaConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        final ArrayList<DBACurrencyData> currencyList = dbaCurrencyList;
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature must be requested before setContentView, because Android rejects
        // window features once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.dialog_box);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.setContentView(R.layout.logout_confirm_dialog);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvmessage);

        tvTitle.setText("");
        tvMessage.setText(getString(R.string.open_dba_confirm_msg));
        btnOk.setText(getString(R.string.yes));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openDbaIntent = new Intent(ActHomeTabs.this, ActDigitalBankAccount.class);
                openDbaIntent.putExtra("cusPassport", passportNumber);
                openDbaIntent.putExtra("dbaCurrencyList", currencyList);
                startActivity(openDbaIntent);
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the launcher home screen and doesn't call super, so this activity is not
        // finished and stays in the background.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(268435456);
        startActivity(homeIntent);
    }
}
