/*
 * Shows the device's phone contacts in two tabs: contacts whose numbers the server reports as
 * known (ipayContacts) and the rest (nonIpayContacts). Once READ_CONTACTS is granted,
 * loadDeviceContacts reads phone rows on a worker thread, merges them by contact ID into
 * allContacts, and then calls syncContactsWithServer on the UI thread, which posts the numbers and
 * splits allContacts into the two lists. showIpayContacts, showNonIpayContacts and filterContacts
 * each swap the RecyclerView adapter, rebuild the letter index and reattach the swipe handling.
 * Swipes open payment screens or an SMS invite, and the second tab also offers a multi-select
 * invite mode driven by selectionMode, selectModeRequested and allSelected.
 */
package kh.ipay.mobile.ui.share;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.PermissionChecker;

import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import json.JsonMapper;

import app.merchant.MerchantType;

import network.RequestPriority;

import androidx.core.app.ActivityCompat;

import app.widget.SwipeController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.Contact;
import kh.ipay.mobile.models.share.ContactInServer;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.models.share.ContactResponse;
import kh.ipay.mobile.models.share.IpayContactsRequest;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

/**
 * Relies on members it does not declare (app, showProgress, showError, showErrorIfSessionActive,
 * hideKeyboardPopupOnStartingUI, requestCodeLogin, requestCodeAccounts), which therefore come from
 * ActCommon or its ancestors.
 */
public class ActShare extends ActCommon {

    RecyclerView contactList;
    SearchView searchView;
    LinearLayout inviteLayout, shareLayout, selectDeselectLayout;
    LinearLayout sendLayout, rootLayout;
    RelativeLayout contactPermission;
    ImageView selectDeselectIcon, sendMessageIcon, backIcon;
    TextView selectDeselectText, permissionErrorText, permissionText;
    TextView cancelText, contactPayText;
    /**
     * selectionMode is flipped each time the invite selection mode is entered or left. allSelected
     * tracks whether the select-all control currently means "deselect".
     */
    Boolean selectionMode = false, allSelected = false;
    ContactAdapter allContactsAdapter, ipayAdapter, nonIpayAdapter;
    /**
     * Holds one entry per contact ID, with every phone number of that contact, sorted by name
     * ignoring case; it is the source that syncContactsWithServer splits.
     */
    ArrayList<Contact> allContacts = new ArrayList<>();
    /**
     * Holds one entry per phone row, each with one number at index 0. It is sorted by contact ID
     * so that rows of the same contact sit next to each other for the merge into allContacts.
     */
    ArrayList<Contact> rawContacts = new ArrayList<>();   // presently not for show but used for server query
    /**
     * Both lists are filled in place by syncContactsWithServer and are only appended to there.
     * ipayAdapter and nonIpayAdapter are built over these same fields, so the code calls
     * notifyDataSetChanged after changing them.
     */
    ArrayList<Contact> ipayContacts = new ArrayList<>();
    ArrayList<Contact> nonIpayContacts = new ArrayList<>();

    Map<Integer, String> sectionLabels;
    /**
     * Maps an upper-case first letter to the list position of the first contact starting with it.
     * It is rebuilt for whatever list is on screen, and the LinkedHashMap keeps letters in the
     * order they were met, so the side index follows list order.
     */
    Map<String, Integer> sectionIndex;

    Button ipayButton, nonIpayButton;
    /**
     * Both flags stay null until a tab is first shown. filterContacts tests them with
     * Boolean.TRUE.equals, so null counts as not selected.
     */
    Boolean ipayTabSelected, nonIpayTabSelected;

    /**
     * contactsHidden is set to false in onCreate and read only by bindButtonListeners.
     * selectModeRequested is true from the invite button press until the selection mode is exited
     * or the first tab is shown.
     */
    Boolean contactsHidden = false, selectModeRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the map already exists during the superclass setup.
        sectionLabels = new HashMap<>();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_share);

        rootLayout = (LinearLayout) findViewById(R.id.actv_share);
        hideKeyboardPopupOnStartingUI(rootLayout);

        contactList = (RecyclerView) findViewById(R.id.contactList);
        selectDeselectIcon = (ImageView) findViewById(R.id.selectDeselect);
        selectDeselectText = (TextView) findViewById(R.id.tv_select_deselect);
        sendMessageIcon = (ImageView) findViewById(R.id.SendMessage);
        inviteLayout = (LinearLayout) findViewById(R.id.layout_invite);
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        selectDeselectLayout = (LinearLayout) findViewById(R.id.layout_select_deselect);
        sendLayout = (LinearLayout) findViewById(R.id.layout_send);
        cancelText = (TextView) findViewById(R.id.tvCancel);
        ipayButton = (Button) findViewById(R.id.btnIpay);
        nonIpayButton = (Button) findViewById(R.id.btnNonIpay);
        searchView = (SearchView) findViewById(R.id.svContacts);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        contactPayText = (TextView) findViewById(R.id.tvContactnPay);
        contactPermission = (RelativeLayout) findViewById(R.id.contactPermission);
        permissionErrorText = (TextView) findViewById(R.id.tvPermissionError);
        permissionText = (TextView) findViewById(R.id.tvPermission);

        contactsHidden = false;
        // The bar holding the invite, share and selection controls starts hidden. It is shown for
        // the second tab or when selection mode is entered.
        findViewById(R.id.share_act_bar).setVisibility(View.GONE);
        // Finds the SearchView's internal text field by its platform resource name so that its
        // text colour can be changed. This depends on that field existing under that name.
        int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(id);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        searchView.setQueryHint(getString(R.string.search_merchants));

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectionMode();
            }
        });

        // Tapping anywhere on the collapsed search view expands it, not just tapping its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // The list is re-filtered both on submit and on every keystroke. Returning false leaves
        // the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterContacts(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterContacts(newText);
                return false;
            }
        });

        // Adapters are created before any contacts are loaded. The lists they wrap fill later, and
        // the adapter is attached to the RecyclerView only when a tab is shown.
        allContactsAdapter = new ContactAdapter(allContacts, this);
        ipayAdapter = new ContactAdapter(ipayContacts, this);
        nonIpayAdapter = new ContactAdapter(nonIpayContacts, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        contactList.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that content changes never change its own size, so it can skip
        // relayout on data changes.
        contactList.setHasFixedSize(true);

        permissionText.setText(getString(R.string.contact_permission_warning));

        // Request code 100 is the one onRequestPermissionsResult acts on.
        permissionErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(ActShare.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        100);
            }
        });

        // check contacts permission
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            contactPermission.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
            // The explanatory dialog is shown only while the stored preference still reads
            // "not_displayed". Its request code 1048 is the one onActivityResult checks.
            if(app.getPreferences().getPermissionDialogStatus().equals("not_displayed")) {
                showErrorIfSessionActive(getString(R.string.permission_required_title), getString(R.string.permission_request_contacts_1),
                        DialogType.PERMISSION, 1048, getString(R.string.ok));
            }

        } else {
            // load contacts
            loadDeviceContacts();
        }

        permissionErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(ActShare.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        100);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 100 is handled. A denial, or a cancelled request (which gives empty
        // arrays), keeps the permission panel visible and the search view hidden.
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // read contacts
                    loadDeviceContacts();
                } else {
                    contactPermission.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the letter strip from sectionIndex, so it must run after buildSectionIndex for the
     * list now on screen. Each letter view scrolls the list to the position stored for that
     * letter; with the positions A→0, B→1, C→3, tapping "B" scrolls to position 1.
     */
    private void buildSideIndex() {
        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.side_index);
        sideIndex.removeAllViews(); // clear the existing side_index
        ArrayList<String> indexList = new ArrayList<String>(sectionIndex.keySet());
        for (final String index : indexList) {
            final TextView textView = (TextView) getLayoutInflater().inflate(
                    R.layout.share_side_index, null);
            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView selectedIndex = (TextView) v;
                    contactList.getLayoutManager().scrollToPosition(sectionIndex.get(selectedIndex.getText()));
                }
            });
            sideIndex.addView(textView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the result of the permission-explanation dialog opened with code 1048. OK goes
        // on to the system permission prompt with code 100, and cancel closes the screen. Any
        // other request code is ignored.
        if (requestCode == 1048) {
            if (resultCode == RESULT_OK) {
                ActivityCompat.requestPermissions(ActShare.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        100);
            }
            else if(resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Runs only once READ_CONTACTS is granted. It swaps the permission panel for the search view,
     * binds the buttons, then reads contacts off the UI thread and returns to it through
     * runOnUiThread.
     */
    private void loadDeviceContacts() {
        contactPermission.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);

        // Buttons get their listeners only on this path, so they stay unbound while the permission
        // is missing.
        bindButtonListeners();

        final ContentResolver resolver = getContentResolver();

        showProgress(true);

        // The worker thread fills rawContacts and allContacts. The UI thread reads them only in
        // the posted runnable, which runs after both are complete.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //Query to get contact name

                Cursor cursor = resolver
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null, null, null, null);

                // If data data found in contacts
                if (cursor.getCount() > 0) {

                    // Each Phone row carries one number, so a contact with three numbers gives
                    // three rows sharing one CONTACT_ID.
                    while (cursor.moveToNext()) {
                        String contact_ID = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        String contact_Name = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phoneNumber = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        Contact co = new Contact();
                        co.contact_ID = contact_ID;
                        co.contact_Name = contact_Name;
                        co.contact_number.add(new ContactNumber(phoneNumber, contact_Name));

                        rawContacts.add(co);
                    }

                    // IDs are compared as strings, so the order is lexical ("10" sorts before
                    // "9"). That is enough for the merge, which only needs equal IDs to be
                    // adjacent.
                    Collections.sort(rawContacts, new Comparator<Contact>() {
                        @Override
                        public int compare(final Contact object1,
                                           final Contact object2) {
                            return object1.contact_ID.compareTo(object2.contact_ID);
                        }
                    });
                }
                cursor.close();
                //Modify rawContacts to allContacts
                int i;
                // Merges adjacent rows with the same ID into one Contact. For rows sorted as (5,
                // 111), (5, 222), (7, 333), allContacts ends up holding contact 5 with numbers 111
                // and 222, then contact 7 with 333. Afterwards only index 0 of each rawContacts
                // entry's numbers is read.
                int c = rawContacts.size();
                Contact co = new Contact();
                for (i = 0; i < c; i++) {
                    // The first row is copied into a fresh Contact. Later rows with a new ID are
                    // added as the rawContacts object itself, so numbers appended to that group
                    // also land in that object's list.
                    if (i == 0) {
                        co.contact_ID = rawContacts.get(i).contact_ID;
                        co.contact_Name = rawContacts.get(i).contact_Name;
                        co.contact_number.add(rawContacts.get(i).contact_number.get(0));
                        allContacts.add(co);
                    } else {
                        // Only the last entry of allContacts is compared, which is enough because
                        // the sort placed equal IDs next to each other.
                        if (allContacts.get(allContacts.size() - 1).contact_ID
                                .equals(rawContacts.get(i).contact_ID)) {
                            allContacts.get(allContacts.size() - 1).contact_number
                                    .add(rawContacts.get(i).contact_number.get(0));
                        } else
                            allContacts.add(rawContacts.get(i));
                    }
                }

                // Names compare ignoring case, so names with the same first letter stay together
                // whatever its case.
                Collections.sort(allContacts, new Comparator<Contact>() {
                    @Override
                    public int compare(final Contact object1,
                                       final Contact object2) {
                        return object1.contact_Name.compareToIgnoreCase(object2.contact_Name);
                    }
                });

                // Back on the UI thread, the sync starts only now because it partitions the fully
                // merged allContacts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        syncContactsWithServer();
                    }
                });
            }
        }).start();
    }

    /**
     * Sends index 0 of every rawContacts entry, which is one number per phone row, so the server
     * sees each device number. The URL comes from preferences keyed by the current user name, and
     * the device ID is passed with the request.
     */
    private void syncContactsWithServer() {
        int c = rawContacts.size();
        ArrayList<String> phoneNumbers = new ArrayList();
        int i;
        for (i = 0; i < c; i++) {
            phoneNumbers.add(rawContacts.get(i).contact_number.get(0).getContactNumber());
        }

        IpayContactsRequest ipayContactsRequest = new IpayContactsRequest();
        ipayContactsRequest.setContacts(phoneNumbers);

        String ipayContactsUrl = app.getPreferences().getIpayContactsUrl(app.getPreferences().getUserName());
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        app.getApiClient(this).checkIpayContacts(ipayContactsRequest, ipayContactsUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                showProgress(false);
                // Only code 200 is handled. Any other code just clears the progress indicator,
                // leaving both lists empty and no tab shown.
                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject ipayResponse = jsonMapper.fromJson(response, IpayResponseObject.class);
                    ContactResponse contactResponse = null;
                    IpayError ipayError = null;
                    // The response object is turned back into a string with toString and parsed
                    // again as ContactResponse. If it has no allMobileNumbers, the same text is
                    // parsed a second time as IpayError.
                    contactResponse = jsonMapper.fromJson(ipayResponse.getResponseObject().toString(), ContactResponse.class);
                    if (contactResponse.getAllMobileNumbers() != null) {   // success case
                        int m, n, o;
                        int contactCount = allContacts.size();
                        // Each number of each contact is compared by exact string equality with
                        // every existing number from the server. The break leaves only the
                        // innermost loop, so the contact's remaining numbers are still checked,
                        // and a later match can overwrite upid and otherUserName.
                        for (m = 0; m < contactCount; m++) {
                            int numberCount = allContacts.get(m).contact_number.size();
                            for (n = 0; n < numberCount; n++) {
                                if (contactResponse.getExistingMobileNumbers() != null) {// any ipay number matches with allcontacts
                                    int sizeOfipayNumbers = contactResponse.getExistingMobileNumbers().size();
                                    for (o = 0; o < sizeOfipayNumbers; o++) {
                                        ContactInServer temp = contactResponse.getExistingMobileNumbers().get(o);
                                        if (allContacts.get(m).contact_number.get(n).getContactNumber()
                                                .equals(temp.contact)) {
                                            allContacts.get(m).status = true;
                                            // A match alone sets status and otherUserName. upid
                                            // and swipeAndPay are set only when the server flag is
                                            // "Y" in either case.
                                            if (temp.swipeAndPay.equalsIgnoreCase("Y")) {
                                                allContacts.get(m).upid = temp.getUpid();
                                                allContacts.get(m).swipeAndPay = true;
                                            }
                                            allContacts.get(m).otherUserName = temp.getOtherUserName();
                                            break;
                                        }
                                    }
                                }
                            }
                            // Every contact lands in exactly one of the two lists, decided by
                            // whether any of its numbers matched.
                            if (allContacts.get(m).status == true) {
                                ipayContacts.add(allContacts.get(m));
                            } else {
                                nonIpayContacts.add(allContacts.get(m));
                            }
                        }
                        // The first tab shown is the known-contacts tab when it has at least one
                        // entry, and the other tab otherwise.
                        if (ipayContacts.size() > 0)
                            showIpayContacts();
                        else
                            showNonIpayContacts();

                    } else {  // error case
                        ipayError = jsonMapper.fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);
                        // Error code "504" opens the connection dialog with request code 504.
                        // Otherwise the server's own message is shown, or a generic server error
                        // when the message is null.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Does nothing for contacts with status true. For the others it opens an sms: URI to the first
     * number, with the invite text and store links in the "sms_body" extra.
     */
    private void inviteBySms(Contact co) {

        if (!co.status) {
            String message = getResources().getString(R.string.invite_sms) +
                    " " + "\n " + "Android: " + "https://bit.ly/2HiEYJ6" + " " + "\n "
                    + "iOS: " + "https://apple.co/2URLmPg";

            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms"
                    + ":" + co.contact_number.get(0).getContactNumber()));
            sendIntent.putExtra("sms_body", message);
            startActivity(sendIntent);
        }
    }

    /**
     * Builds a SwipeController over contactList with callbacks for both directions. It is called
     * after every adapter swap, so the callbacks receive items from the adapter now attached. Both
     * callbacks return true in every branch.
     */
    private void attachItemListeners() {
        SwipeController swipeController =
                new SwipeController(this, contactList, new SwipeController.SwipeCallback<Contact>() {

                    @Override
                    public boolean canSwipeLeft(Contact contact) {

                        // A left swipe acts only on known contacts, and its checks run in order:
                        // the trial-account check, then associated accounts, then verified
                        // accounts. Only a user with verified accounts reaches ActRequestPayment,
                        // with name, upid and the other user name as extras.
                        if (contact.status) { // swiped for Contact&Pay

                            if (app.getPreferences().getUserName() == app.getPreferences().getTryMeUserName()) {
                                showErrorIfSessionActive(
                                        getString(R.string.singin_register),
                                        getString(R.string.try_me_register_popup),
                                        DialogType.INFO,
                                        1019, getString(R.string.close));
                                return true;
                            } else if (app.getPreferences().hasAssociatedAccounts()) {  // user has associated accounts
                                if (app.getPreferences().hasVerifiedAccounts()) {  // user has verified accounts
                                    // direct to actRequestPayment
                                    Intent intent = new Intent(ActShare.this, ActRequestPayment.class);
                                    intent.putExtra("name", contact.contact_Name);
                                    intent.putExtra("upid", contact.upid);
                                    intent.putExtra("username", contact.otherUserName);
                                    startActivity(intent);
                                } else {
                                    showErrorIfSessionActive(getString(R.string.error),
                                            getString(R.string.no_verified_accounts),
                                            DialogType.ERROR,
                                            requestCodeLogin, getString(R.string.close));
                                }
                            } else {
                                showErrorIfSessionActive(getString(R.string.warning),
                                        getString(R.string.no_associated_accounts),
                                        DialogType.WARNING,
                                        requestCodeAccounts, getString(R.string.add));
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean canSwipeRight(Contact contact) {

                        // A right swipe on an unknown contact sends an SMS invite. On a known
                        // contact with swipeAndPay it opens a payment screen for that upid. On a
                        // known contact without swipeAndPay it does nothing.
                        if (!contact.status) { // swiped for sms
                            inviteBySms(contact);
                        } else if (contact.swipeAndPay) { // swipe for swipeNPay
                            Intent intent;
                            // API level 23 (M) and above uses ActPayment; older versions use
                            // ActPaymentLower.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(ActShare.this, ActPayment.class);
                            } else {
                                intent = new Intent(ActShare.this, ActPaymentLower.class);
                            }
                            intent.putExtra("upid", contact.upid);
                            intent.putExtra("name", contact.contact_Name);
                            intent.putExtra("payee_type", MerchantType.Customer_payment.name());
                            intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.CUSTOMER_PAYMENT.getName());
                            startActivity(intent);
                        }
                        return true;
                    }
                });
    }

    /**
     * Styles the first tab as selected, marks it selected for filterContacts and hides the action
     * bar. It then attaches ipayAdapter and rebuilds the section index before the side index,
     * which reads it. selectModeRequested is cleared, but selection flags on nonIpayContacts are
     * not touched here.
     */
    private void showIpayContacts() {
        ipayButton.setBackground(getResources().getDrawable(R.drawable.ipay_contact_select));
        nonIpayButton.setBackground(getResources().getDrawable(R.drawable.non_ipay_contact));
        ipayButton.setTextColor(getResources().getColor(R.color.white));
        nonIpayButton.setTextColor(getResources().getColor(R.color.dark_grey));
        cancelText.setVisibility(View.INVISIBLE);

        selectModeRequested = false;

        ipayTabSelected = true;
        nonIpayTabSelected = false;

        findViewById(R.id.share_act_bar).setVisibility(View.GONE);

        contactList.setAdapter(ipayAdapter);
        buildSectionIndex(ipayContacts);
        buildSideIndex();
        ipayAdapter.notifyDataSetChanged();

        attachItemListeners();
    }

    /**
     * Mirrors showIpayContacts for the second tab but shows the action bar with the invite and
     * share controls. It leaves selectModeRequested and the cancel text as they are.
     */
    private void showNonIpayContacts() {
        ipayButton.setBackground(getResources().getDrawable(R.drawable.ipay_contact));
        nonIpayButton.setBackground(getResources().getDrawable(R.drawable.non_ipay_contact_select));
        ipayButton.setTextColor(getResources().getColor(R.color.dark_grey));
        nonIpayButton.setTextColor(getResources().getColor(R.color.white));

        nonIpayTabSelected = true;
        ipayTabSelected = false;

        findViewById(R.id.share_act_bar).setVisibility(View.VISIBLE);

        contactList.setAdapter(nonIpayAdapter);

        buildSectionIndex(nonIpayContacts);
        buildSideIndex();
        nonIpayAdapter.notifyDataSetChanged();

        attachItemListeners();
    }

    /**
     * Records, for each upper-cased first character, the position of its first contact in the
     * given list. Because lists are sorted by name ignoring case, each letter forms one run; for
     * "adam", "Ben", "bob", "Carl" the result is A→0, B→1, C→3. Positions refer to this list, so
     * it must be the list of the attached adapter.
     */
    public void buildSectionIndex(ArrayList<Contact> contacts) {

        sectionIndex = new LinkedHashMap<>();
        int c = contacts.size();
        String index;
        int i;
        for (i = 0; i < c; i++) {
            String name = contacts.get(i).contact_Name;
            // A contact with an empty name makes substring(0, 1) throw
            // StringIndexOutOfBoundsException.
            index = name.substring(0, 1);
            index = index.toUpperCase();
            if (sectionIndex.get(index) == null)
                sectionIndex.put(index, i);
        }
    }

    /**
     * Clears the selection flags on all of nonIpayContacts and puts the invite and share buttons
     * back.
     */
    public void exitSelectionMode() {
        int i;
        int size;

        // Select is cleared on every entry. ABClick is cleared only when selectionMode is on, and
        // only for contacts with status false.
        size = nonIpayContacts.size();
        for (i = 0; i < size; i++) {

            nonIpayContacts.get(i).Select = false;
            if (selectionMode) {
                if (!(nonIpayContacts.get(i).status)) {
                    nonIpayContacts.get(i).ABClick = false;
                    nonIpayContacts.get(i).Select = false;
                }
            }
        }

        // selectionMode is flipped rather than set to false, so this leaves the mode off only when
        // called while it is on.
        selectionMode = !selectionMode;
        nonIpayAdapter.notifyDataSetChanged();

        // Resets the select-all control to match allSelected being cleared below.
        selectDeselectText.setText(getResources().getString(R.string.select_all));
        selectDeselectIcon.setImageResource(R.drawable.selectalli);

        inviteLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
        selectDeselectLayout.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
        cancelText.setVisibility(View.INVISIBLE);

        selectModeRequested = false;
        allSelected = false;
    }

    /**
     * Attaches all tab, invite, select, send and share listeners when contactsHidden is false.
     * When it is true, it only hides the tab buttons and shows contactPayText.
     */
    public void bindButtonListeners() {

        if (!contactsHidden) {
            ipayButton.setVisibility(View.VISIBLE);
            nonIpayButton.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            contactPayText.setVisibility(View.GONE);

            this.ipayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check whether previous correct state is selection mode ; if done exit selection mode first
                    if(selectModeRequested){ // i.e. exit selection mode
                        // The extra reset of selectModeRequested repeats what exitSelectionMode
                        // already does; showIpayContacts clears it as well.
                        exitSelectionMode();
                        selectModeRequested = false;
                    }
                    showIpayContacts();
                }
            });

            // Switching to the second tab keeps any selection state, since that state lives on
            // nonIpayContacts.
            this.nonIpayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNonIpayContacts();
                }
            });

            // Enters selection mode from the invite button, marking every non-iPay contact as
            // selectable (ABClick). Like exitSelectionMode, it covers the whole of
            // nonIpayContacts.
            inviteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    inviteLayout.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.GONE);
                    selectDeselectLayout.setVisibility(View.VISIBLE);
                    sendLayout.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.VISIBLE);

                    selectModeRequested = true; // requested to enter selection mode

                    // Which branch runs depends on selectionMode before it is flipped below.
                    // Contacts with status true are never changed.
                    int i, size = nonIpayContacts.size();
                    for (i = 0; i < size; i++) {
                        if (selectionMode) { // i.e. exit selection mode
                            if (!(nonIpayContacts.get(i).status)) { // also retract itemBox (swipe) state in exit selection mode
                                nonIpayContacts.get(i).ABClick = false;
                                nonIpayContacts.get(i).Select = false;
                            }
                        } else {  // i.e. enter selection mode
                            if (!(nonIpayContacts.get(i).status)) { // also extrude itemBox (swipe) state in selection mode
                                nonIpayContacts.get(i).ABClick = true;
                            }
                        }
                    }
                    // The bar is shown and the cancel label set only when entering the mode,
                    // judged by selectionMode before the flip.
                    if (!selectionMode) {
                        findViewById(R.id.share_act_bar).setVisibility(View.VISIBLE);
                        cancelText.setText(getResources().getString(R.string.cancel));
                    }
                    selectionMode = !selectionMode;
                    // Notifies whichever adapter is attached, which after a search is the filtered
                    // adapter rather than nonIpayAdapter.
                    contactList.getAdapter().notifyDataSetChanged();
                }
            });

            selectDeselectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int i;

                    // Select-all marks only contacts with status false, while deselect-all clears
                    // every entry. allSelected and the control's icon and text flip together, so
                    // the next tap does the opposite.
                    if (!allSelected) {
                        int size = nonIpayContacts.size();
                        for (i = 0; i < size; i++) {
                            if (!(nonIpayContacts.get(i).status))
                                nonIpayContacts.get(i).Select = true;
                        }

                        allSelected = !allSelected;

                        selectDeselectIcon.setImageResource(R.drawable.deselect);
                        selectDeselectText.setText(getResources().getString(R.string.dselect_all));
                    } else {
                        int size = nonIpayContacts.size();
                        for (i = 0; i < size; i++) {
                            nonIpayContacts.get(i).Select = false;
                        }

                        allSelected = !allSelected;

                        selectDeselectIcon.setImageResource(R.drawable.selectalli);
                        selectDeselectText.setText(getResources().getString(R.string.select_all));
                    }
                    nonIpayAdapter.notifyDataSetChanged();
                }
            });

            sendMessageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<Contact> contactsSelected = new ArrayList<>();
                    String addr = "";
                    // Reads the checked contacts from nonIpayAdapter, whatever adapter is on
                    // screen. The first address is written alone and each later one is appended
                    // after a separator and a space.
                    contactsSelected = nonIpayAdapter.getSelectedContacts();     // Get selected contacts
                    int i, size = contactsSelected.size();
                    // The separator is ";" unless Build.MANUFACTURER matches the name tested here,
                    // ignoring case, in which case it is ",".
                    if (!(Build.MANUFACTURER.equalsIgnoreCase("samsung"))) {     // if is not Samsung
                        for (i = 0; i < size; i++) {
                            if (i == 0) {
                                addr = contactsSelected.get(i).contact_number.get(0).getContactNumber();
                            } else {
                                addr = addr + ";" + " " + String.valueOf(contactsSelected.get(i).contact_number.get(0));
                            }
                        }
                    } else {                                                     // is Samsung
                        for (i = 0; i < size; i++) {
                            if (i == 0) {
                                addr = contactsSelected.get(i).contact_number.get(0).getContactNumber();
                            } else {
                                addr = addr + ","
                                        + " " + String.valueOf(contactsSelected.get(i).contact_number.get(0));
                            }
                        }
                    }
                    // Any exception while building or starting the intent, such as
                    // ActivityNotFoundException when nothing handles sms: URIs, shows a toast
                    // instead of crashing.
                    try { // Send SMS to selected contacts
                        String message = getResources().getString(R.string.invite_sms) +
                                " " + "\n " + "Android: " + "https://bit.ly/2HiEYJ6" + " " + "\n "
                                + "iOS: " + "https://apple.co/2URLmPg";
                        Uri uri = Uri.parse("sms:" + addr);  // Samsung devices get "," between numbers instead of ";"
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.putExtra("sms_body", message.toString());
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "SMS faild, please try again later!", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            // Shares the same invite text as plain text through a chooser, independent of any
            // selection.
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = getResources().getString(R.string.invite_sms) +
                            " " + "\n " + "Android: " + "https://bit.ly/2HiEYJ6" + " " + "\n "
                            + "iOS: " + "https://apple.co/2URLmPg";
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });
        }
        else {
            // In this branch no button listeners are attached, so the tabs, invite, share and send
            // controls do nothing.
            ipayButton.setVisibility(View.GONE);
            nonIpayButton.setVisibility(View.GONE);
            contactPayText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call builds a new list and adapter and attaches them at once, then fills the list. A
     * name matches when it contains the query as a substring ignoring case: "an" matches "Anna"
     * and "Ryan", and an empty query matches everyone in the current tab.
     */
    public void filterContacts(String newText) {
        ArrayList<Contact> filterList = new ArrayList<>();
        ContactAdapter contactAdapter = new ContactAdapter(filterList, this);
        contactList.setAdapter(contactAdapter);

        // While neither tab flag is TRUE, for example before the server reply, both branches are
        // skipped and the list shown stays empty.
        if (Boolean.TRUE.equals(ipayTabSelected)) {
            for (Contact c : ipayContacts) {
                if (c.contact_Name.toLowerCase().contains(newText.toLowerCase())) {
                    filterList.add(c);
                }
            }
        }
        else if (Boolean.TRUE.equals(nonIpayTabSelected)) {

            for (Contact c : nonIpayContacts) {
                if (c.contact_Name.toLowerCase().contains(newText.toLowerCase())) {
                    filterList.add(c);
                }
            }
        }
        // The index is rebuilt from positions in the filtered list, so side-index taps scroll
        // within the results.
        buildSectionIndex(filterList);
        buildSideIndex();
        contactAdapter.notifyDataSetChanged();

        attachItemListeners();
    }

    /**
     * finish() after super.onBackPressed() makes sure the screen closes even if the superclass
     * back handling does not finish it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
