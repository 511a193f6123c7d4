/*
 * Lets the user compose a gift voucher: pick an occasion and a currency, choose a preset amount,
 * name a recipient by mobile number, then post the voucher and open a payment screen. onCreateView
 * wires views and listeners and requests the occasion list; when it arrives, binding the selected
 * OccasionAdapter row calls showOccasion, which fills the card and calls loadAmounts, and binding
 * the selected AmountAdapter row calls setAmount. One GiftVoucher is filled in along the way:
 * occasion id, amount, payee details from selectContact, and at the end currency, sender, message
 * and email in submitGift. The send button reaches submitGift only when the number is valid, a
 * contact is selected and a currency is set.
 */
package app.gift;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ResponseListener;

import app.contacts.ContactPicker;
import app.contacts.ContactsCallback;
import app.contacts.PayeeNameCallback;
import device.DeviceInfo;
import dialog.DialogType;
import format.NameFormatter;
import app.merchant.MerchantType;
import network.RequestPriority;
import network.ResponseCode;
import app.text.GiftTextSanitizer;
import app.util.AmountFormatter;
import app.util.UnsupportedCharFilter;
import validation.PhoneValidator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.gift.GiftOccasion;
import kh.ipay.mobile.models.gift.GiftVoucher;
import kh.ipay.mobile.models.gift.GiftVoucherResponse;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.sendAnyone.SendAnyonePayeeNameRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.Contact;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.models.share.IpayContactList;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.gift.ActGift;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;
import kh.ipay.mobile.ui.share.ActSelectContact;

import org.json.JSONArray;

import androidx.core.content.ContextCompat;

public class GiftNowFragment extends Fragment {

    RecyclerView occasionList, amountList;
    LinearLayout giftCard, emailLayout, contactInfoHeader, contactInfoLayout;
    ImageView clearFromButton, statusIcon;
    TextView occasionTitle, occasionDescription, fromLabel, amountText, contactName, customerStatus, payTypeMessage, giftAmountLabel;
    OccasionAdapter occasionAdapter;
    AmountAdapter amountAdapter;
    ArrayList<GiftOccasion> occasions;
    ActGift giftActivity;
    EditText mobileInput, fromInput, messageInput, emailInput;
    ImageView contactsButton;
    GiftVoucher giftVoucher;
    Button sendButton, khrButton, thbButton, usdButton;
    RelativeLayout currencyLayout;
    /**
     * Index of the occasion last tapped, mirrored from OccasionAdapter.selectedIndex so that a
     * currency change reloads the amounts of the same occasion.
     */
    private int selectedOccasion = 0;

    /**
     * Set just before onActivityResult writes the picked number into mobileInput, so the text
     * watcher skips its own lookup for that write; selectContact clears it again.
     */
    boolean contactPicked;
    /**
     * Last contact chosen by selectContact; submitGift passes it to the payment screen as the
     * "selectedNumber" extra.
     */
    ContactNumber selectedContact;

    /**
     * True once selectContact has run for the current number, false again when the number becomes
     * invalid; while false, the send button does nothing after its field checks.
     */
    boolean contactSelected = false;
    /**
     * Null only until onCreateView selects KHR; setAmount, submitGift and loadAmounts all read it.
     */
    protected CurrencyTypes currency = null;
    /**
     * Display form of the chosen amount, kept so that a currency switch can relabel amountText
     * before the new amount list is bound.
     */
    private String formattedAmount = "";

    /**
     * Fetches the occasion list and, on success, installs OccasionAdapter in the horizontal
     * occasion list; binding its selected row then drives showOccasion. A 200 body that does not
     * decode as an array of occasions throws into the catch and is decoded again as an error
     * object.
     */
    private void loadOccasions() {
        String url = giftActivity.app.getSession().getGiftOccasionsUrl();
        String accessToken = DeviceInfo.getDeviceId(giftActivity);

        giftActivity.showProgress(true);
        giftActivity.app.getApiService(giftActivity).getGiftOccasions(null, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                giftActivity.showProgress(false);
                // Only a 200 response is parsed; any other code goes straight to the generic
                // server error at the end.
                if (responseCode == 200) {

                    Gson mapper = new Gson();
                    IpayResponseArray responseArray = null;
                    try {

                        responseArray = mapper.fromJson(response, IpayResponseArray.class);
                        occasions = new ArrayList<>();
                        // The Gson payload is turned back into text so org.json can walk the
                        // array, and each item is decoded into a GiftOccasion on its own.
                        JSONArray jsonArray = new JSONArray(responseArray.getResponseObject().toString());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            GiftOccasion occ = mapper.fromJson(jsonArray.get(i).toString(), GiftOccasion.class);
                            occasions.add(occ);
                        }

                        occasionAdapter = new OccasionAdapter(occasions, giftActivity);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(giftActivity, RecyclerView.HORIZONTAL, false);
                        occasionList.setLayoutManager(layoutManager);
                        occasionList.setAdapter(occasionAdapter);
                        // Returning here skips the generic server error below.
                        return;

                    } catch (Exception e) {
                        // The body is reread as a single object whose payload carries the error
                        // code and message.
                        IpayResponseObject obj = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError ipayError = mapper.fromJson(obj.getResponseObject().toString(), IpayError.class);

                        // Error code "504" shows the connection dialog instead of the server's
                        // message.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            giftActivity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        } else if (ipayError.getErrorMessage() != null) {
                            giftActivity.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    }

                }
                // Reached for non-200 codes and for error payloads that carry no message.
                giftActivity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Looks up the views the other methods use; it has to run before setListeners, initFilters and
     * clickCurrencyType, which all read these fields.
     */
    private void bindViews(View v) {
        occasionList = v.findViewById(R.id.rvOccasion);
        giftCard = v.findViewById(R.id.giftCard);
        occasionTitle = v.findViewById(R.id.occasionTitle);
        occasionDescription = v.findViewById(R.id.occasionDescription);
        fromLabel = v.findViewById(R.id.from);
        amountText = v.findViewById(R.id.amount);
        amountList = v.findViewById(R.id.rvAmounts);

        contactsButton = v.findViewById(R.id.btnContacts);
        mobileInput = v.findViewById(R.id.etMobileNo);
        contactInfoHeader = v.findViewById(R.id.headerContactInfo);
        statusIcon = v.findViewById(R.id.ivStatusIcon);
        contactName = v.findViewById(R.id.tvContactName);
        customerStatus = v.findViewById(R.id.tvCustomerStatus);
        payTypeMessage = v.findViewById(R.id.tvPayTypeMsg);
        contactInfoLayout = v.findViewById(R.id.lytContactInfo);
        sendButton = v.findViewById(R.id.btnSend);
        clearFromButton = v.findViewById(R.id.ivClearFrom);
        fromInput = v.findViewById(R.id.etFrom);
        messageInput = v.findViewById(R.id.etMessage);
        emailInput = v.findViewById(R.id.etEmail);
        emailLayout = v.findViewById(R.id.lytEmail);
        currencyLayout = v.findViewById(R.id.lytCurrency);
        khrButton = v.findViewById(R.id.btnCurKhr);
        usdButton = v.findViewById(R.id.btnCurUsd);
        thbButton = v.findViewById(R.id.btnCurThb);
        giftAmountLabel = v.findViewById(R.id.txtGiftAmt);
    }

    /**
     * Shows the recipient as not registered: sets payee type "NON_IPAY" on the voucher and reveals
     * the email field, which the registered branch of selectContact hides.
     */
    private void showNonIpayContact(String displayName) {
        contactInfoHeader.setBackground(ContextCompat.getDrawable(giftActivity, R.drawable.bg_pao_non_ipay_customer));
        statusIcon.setImageResource(R.drawable.contacx);
        contactName.setText(displayName);
        customerStatus.setText(getString(R.string.ipay_customer_non));
        payTypeMessage.setText(getResources().getString(R.string.pay_anyone_non_ipay_msg_gift));
        giftVoucher.setPayeeType("NON_IPAY");
        emailLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Installs all input handlers; bindViews must have run, and giftVoucher must exist because
     * selectContact, reached from these handlers, writes to it.
     */
    private void setListeners() {
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(giftActivity, ActSelectContact.class);
                intent.putExtra("send_anyone", "Y");
                // The result comes back to onActivityResult, which checks for this same request
                // code.
                startActivityForResult(intent, 1049);
            }
        });

        clearFromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromInput.setText("");
                fromLabel.setText("From - ");
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: an empty number, then an invalid number, then a non-empty
                // email that fails the platform email pattern; the first failure focuses its field
                // and shows an inline error. An empty email passes.
                String email = emailInput.getText().toString();
                if (mobileInput.getText().toString().isEmpty()) {
                    mobileInput.requestFocus();
                    mobileInput.setError(getString(R.string.please_enter_rec_mob_no));
                } else if (!PhoneValidator.isValid(mobileInput.getText().toString())) {
                    mobileInput.requestFocus();
                    mobileInput.setError(getString(R.string.error_invalid_mobile));
                } else if (emailInput.getText().toString().isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // Without a selected contact the click stops here silently; contactSelected is
                    // set only by selectContact.
                    if (contactSelected) {
                        if (currency == null) {
                            giftActivity.showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));
                        } else {
                            // Blank fields take defaults just before sending: the selected
                            // occasion's default message and the session's full name; setting the
                            // message also fires the message watcher, so the card shows the
                            // default.
                            if (messageInput.getText().toString().isEmpty()) {
                                messageInput.setText(occasions.get(occasionAdapter.selectedIndex).getDefaultMessage());
                            }
                            if (fromInput.getText().toString().isEmpty()) {
                                fromInput.setText(giftActivity.app.getSession().getFullName());
                            }
                            // submitGift calls name() on currency, which the check above
                            // guarantees is set.
                            submitGift();
                        }
                    }
                } else {
                    emailInput.requestFocus();
                    emailInput.setError(getString(R.string.error_invalid_email));
                }
            }
        });

        fromInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the sender name, passed through NameFormatter, onto the card preview on
                // every change, including programmatic ones.
                String nameT = "From - " + NameFormatter.format(s.toString());
                try {
                    fromLabel.setText(nameT);
                } catch (Exception e) {
                    fromLabel.setText(nameT);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed text replaces the card description; clearing the field falls back to the
                // selected occasion's default, but only once the occasions have loaded and the
                // adapter exists.
                if (s.length() > 0) {
                    occasionDescription.setText(s.toString());
                } else if (occasionAdapter != null) {
                    occasionDescription.setText(occasions.get(occasionAdapter.selectedIndex).getDefaultMessage());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Prefill the 855 prefix when the field is (almost) empty
                if (hasFocus && mobileInput.getText().toString().length() < 4) {
                    // For example, focusing a field holding "85" or "855" rewrites it to "855"
                    // with the cursor after it, while "8551" is left alone. The rewrite fires the
                    // watcher below, whose length check is then false, so it does not loop.
                    mobileInput.setText("855");
                    mobileInput.setSelection(3);
                }
            }
        });

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Restore the 855 prefix when a removal cuts into it
                if (count <= 0 && s.length() < 3) {
                    // count is the number of characters just inserted, so 0 marks a pure deletion;
                    // deleting "855" down to "85" gives length 2 and restores "855", and the
                    // restored length of 3 stops the re-entered watcher.
                    mobileInput.setText("855");
                    mobileInput.setSelection(3);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the programmatic writes above and in
                // onActivityResult.
                if (mobileInput.getText() != null && PhoneValidator.isValid(mobileInput.getText().toString().trim())) {
                    String enteredNumber = mobileInput.getText().toString().trim();
                    // A number written by onActivityResult is skipped because selectContact is
                    // called directly for it.
                    if (!contactPicked) {
                        new ContactPicker(giftActivity, giftActivity.app, enteredNumber, new ContactsCallback() {
                            @Override
                            public void onSuccess(IpayContactList contacts) {
                                // The lookup is applied only if the first contact's first number
                                // equals the entered text exactly; any other result leaves the
                                // number unselected.
                                if (contacts.getContactList().size() > 0 && enteredNumber.equals(((Contact) contacts.getContactList().get(0)).contact_number.get(0).getContactNumber())) {
                                    selectContact(((Contact) contacts.getContactList().get(0)).contact_number.get(0));
                                }
                            }
                            @Override
                            public void onFailure(String message) {

                            }
                        });
                    }
                } else {
                    // A number that stops being valid drops the selection, hides the recipient
                    // card and greys the send button, so send does nothing until a new contact is
                    // selected.
                    contactSelected = false;
                    contactInfoLayout.setVisibility(View.GONE);
                    sendButton.setBackground(giftActivity.getDrawable(R.drawable.btn_grey));
                }
            }
        });

        // All three currency buttons go through clickCurrencyType, which tells them apart by view
        // id.
        khrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCurrencyType(khrButton);
            }
        });

        usdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCurrencyType(usdButton);
            }
        });

        thbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCurrencyType(thbButton);
            }
        });
    }

    /**
     * Prefills the sender with the formatted session name, then routes further input through
     * UnsupportedCharFilter and caps the message at 75 and the sender at 20 characters. The
     * prefill is written before any filter is installed, so these filters do not cut it.
     */
    private void initFilters() {
        fromInput.setText(NameFormatter.format(giftActivity.app.getSession().getFullName()));
        messageInput.setFilters(new InputFilter[]{new UnsupportedCharFilter(), new InputFilter.LengthFilter(75)});
        fromInput.setFilters(new InputFilter[]{new UnsupportedCharFilter(), new InputFilter.LengthFilter(20)});
    }

    /**
     * Records the recipient and shows its card: a number whose status and swipeAndPay are both
     * true becomes payee type "IPAY" with its upid and hides the email field, any other goes
     * through showNonIpayContact. Both paths store the mobile number on the voucher, enable the
     * send button styling and show the contact card.
     */
    private void selectContact(ContactNumber contactNumber) {
        contactSelected = true;
        selectedContact = contactNumber;
        sendButton.setBackground(ContextCompat.getDrawable(giftActivity, R.drawable.register_step_one_btn));
        String displayName;
        // A null, empty or whitespace-only name falls back to the "send to" label.
        if (contactNumber.getName() != null && contactNumber.getName().trim().length() != 0) {
            displayName = contactNumber.getName();
        } else {
            displayName = getString(R.string.send_to);
        }
        if (contactNumber.status && contactNumber.swipeAndPay) {
            contactInfoHeader.setBackground(ContextCompat.getDrawable(giftActivity, R.drawable.bg_ipay_customer));
            statusIcon.setImageResource(R.drawable.ipay_logo);
            contactName.setText(displayName);
            customerStatus.setText(getString(R.string.ipay_customer));
            payTypeMessage.setText(getResources().getString(R.string.pay_anyone_ipay_msg_gift));
            giftVoucher.setPayeeUpid(contactNumber.upid);
            giftVoucher.setPayeeType("IPAY");
            emailLayout.setVisibility(View.GONE);
            // With no local name the payee's name is requested; it replaces the label only when
            // the reply says attempts are not exceeded ("N") and the name is non-empty, and a
            // failed request leaves this screen through openHomeOrPending.
            if (contactNumber.getName() == null || contactNumber.getName().trim().length() == 0) {
                new ContactPicker(giftActivity, giftActivity.app, contactNumber.getContactNumber(), new PayeeNameCallback() {
                    @Override
                    public void onSuccess(SendAnyonePayeeNameRequest request) {
                        if ("N".equalsIgnoreCase(request.getIsAttemptExceed()) && (request.getPayeeName() != null && !request.getPayeeName().isEmpty())) {
                            contactName.setText(request.getPayeeName());
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        giftActivity.openHomeOrPending();
                    }
                });
            }
        } else {
            showNonIpayContact(displayName);
        }
        giftVoucher.setPayeeMobileNo(contactNumber.getContactNumber());
        // Clears the flag set by onActivityResult; by now its setText has already passed through
        // the mobile watcher.
        contactPicked = false;
        contactInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the chosen currency button blue with white text and the other two grey with black,
     * stores the currency and relabels the amount and its heading. With occasions loaded it also
     * rebuilds the amount list for the current occasion, whose first entry then becomes the
     * amount; if the occasions have not arrived, only the currency and labels change.
     */
    private void clickCurrencyType(View view) {
        int id = view.getId();
        if (id == R.id.btnCurUsd) {
            currency = CurrencyTypes.USD;
            usdButton.setBackgroundResource(R.drawable.bg_btn_solid_10dp_blue);
            thbButton.setBackgroundResource(R.drawable.btn_grey);
            khrButton.setBackgroundResource(R.drawable.btn_grey);
            usdButton.setTextColor(getResources().getColor(R.color.white));
            thbButton.setTextColor(getResources().getColor(R.color.black));
            khrButton.setTextColor(getResources().getColor(R.color.black));
            // Shows the amount kept from the previous currency until loadAmounts binds a new list
            // and setAmount replaces it.
            amountText.setText(currency.name() + " " + formattedAmount);
            giftAmountLabel.setText(getString(R.string.gift_amount) + " (" + getString(R.string.usd) + ")");
        } else if (id == R.id.btnCurThb) {
            currency = CurrencyTypes.THB;
            thbButton.setBackgroundResource(R.drawable.bg_btn_solid_10dp_blue);
            usdButton.setBackgroundResource(R.drawable.btn_grey);
            khrButton.setBackgroundResource(R.drawable.btn_grey);
            thbButton.setTextColor(getResources().getColor(R.color.white));
            usdButton.setTextColor(getResources().getColor(R.color.black));
            khrButton.setTextColor(getResources().getColor(R.color.black));
            amountText.setText(currency.name() + " " + formattedAmount);
            giftAmountLabel.setText(getString(R.string.gift_amount) + " (" + getString(R.string.thb) + ")");
        } else if (id == R.id.btnCurKhr) {
            currency = CurrencyTypes.KHR;
            khrButton.setBackgroundResource(R.drawable.bg_btn_solid_10dp_blue);
            thbButton.setBackgroundResource(R.drawable.btn_grey);
            usdButton.setBackgroundResource(R.drawable.btn_grey);
            khrButton.setTextColor(getResources().getColor(R.color.white));
            thbButton.setTextColor(getResources().getColor(R.color.black));
            usdButton.setTextColor(getResources().getColor(R.color.black));
            amountText.setText(currency.name() + " " + formattedAmount);
            giftAmountLabel.setText(getString(R.string.gift_amount) + " (" + getString(R.string.khr) + ")");
        }
        if (occasions != null) {
            loadAmounts(selectedOccasion);
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GiftNowFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Completes the voucher from the form and posts it; when the body reports success it opens the
     * payment screen with the voucher, the server's reply, the contact, the amount and the
     * currency. Expects currency to be set and setAmount to have stored an amount.
     */
    public void submitGift() {
        giftVoucher.setCurrency(currency.name());
        // Sender and message go through GiftTextSanitizer; the email is attached only when its
        // field is non-empty.
        giftVoucher.setGiftFrom(GiftTextSanitizer.sanitize(fromInput.getText().toString()));
        giftVoucher.setMessage(GiftTextSanitizer.sanitize(messageInput.getText().toString()));
        if (!emailInput.getText().toString().isEmpty()) {
            giftVoucher.setPayeeEmail(emailInput.getText().toString());
        }
        String url = giftActivity.app.getSession().getGiftVouchersUrl();
        String accessToken = DeviceInfo.getDeviceId(giftActivity);

        giftActivity.showProgress(true);

        giftActivity.app.getApiService(giftActivity).requestGiftVoucher(giftVoucher, url, accessToken, new ResponseListener() {
            public void onRequestComplete(String response, int responseCode) {
                giftActivity.showProgress(false);
                // A non-200 response only hides the progress indicator.
                if (responseCode == 200) {
                    Intent intent;
                    Gson jsonMapper = new Gson();
                    IpayResponseObject responseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                    // A 200 status alone is not success; the body's own response code must also
                    // match ResponseCode.success.
                    boolean success = ResponseCode.success.matches(responseObject.getResponseCode());
                    JsonElement ipayResponse = responseObject.getResponseObject();

                    if (success) {
                        GiftVoucherResponse voucherResponse = jsonMapper.fromJson(ipayResponse, GiftVoucherResponse.class);
                        // API level 23 and above opens ActPayment, older levels ActPaymentLower;
                        // both get the same extras.
                        if (Build.VERSION.SDK_INT >= 23) {
                            intent = new Intent(giftActivity, ActPayment.class);
                        } else {
                            intent = new Intent(giftActivity, ActPaymentLower.class);
                        }
                        intent.putExtra("payee_type", MerchantType.Gift.name());
                        intent.putExtra("voucherResponse", voucherResponse);
                        intent.putExtra("giftVoucher", giftVoucher);
                        intent.putExtra("selectedNumber", selectedContact);
                        intent.putExtra("amount", giftVoucher.getAmount());
                        intent.putExtra("currencyType", currency.name());
                        startActivity(intent);
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(ipayResponse.toString(), IpayError.class);
                        // Same error handling as loadOccasions, except that the connection dialog
                        // gets 0 instead of 504 as its code.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            giftActivity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 0, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            giftActivity.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            giftActivity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Stores the raw amount string on the voucher and shows its AmountFormatter form after the
     * currency code, as in "KHR " followed by the formatted amount. AmountAdapter calls this
     * whenever its selected row is bound.
     */
    public void setAmount(String amount) {
        formattedAmount = AmountFormatter.format(amount);
        amountText.setText(currency.name() + " " + formattedAmount);
        giftVoucher.setAmount(amount);
    }

    /**
     * Picks the occasion's amount list for the current currency (the KHR list for KHR, the USD
     * list for USD, the getTbh list otherwise) and installs a new AmountAdapter, whose row 0 is
     * selected and becomes the amount on bind.
     */
    public void loadAmounts(int position) {
        if (currency.equals("") || currency.equals(CurrencyTypes.KHR)) {
            amountAdapter = new AmountAdapter(occasions.get(position).getGiftAmounts().getKhr(), giftActivity);
        } else {
            if (currency.equals(CurrencyTypes.USD)) {
                amountAdapter = new AmountAdapter(occasions.get(position).getGiftAmounts().getUsd(), giftActivity);
            } else {
                amountAdapter = new AmountAdapter(occasions.get(position).getGiftAmounts().getTbh(), giftActivity);
            }
        }

        LinearLayoutManager amountLayoutManager = new LinearLayoutManager(giftActivity, RecyclerView.HORIZONTAL, false);
        amountList.setLayoutManager(amountLayoutManager);
        amountList.setAdapter(amountAdapter);

        // Resets the message to the occasion's default on every occasion or currency change,
        // overwriting typed text; the message watcher then copies it onto the card.
        messageInput.setText(occasions.get(position).getDefaultMessage());
    }

    /**
     * Puts occasion position on the gift card: sets the voucher's occasion id, loads the template
     * image as the card background, paints the title and amount badge in the occasion colour, then
     * loads its amounts. The colour code must be a form Color.parseColor accepts, such as
     * "#RRGGBB", or that call throws.
     */
    public void showOccasion(int position) {
        giftVoucher.setOccationId(occasions.get(position).getId());
        // Glide delivers the image later; the card keeps its previous background until
        // onResourceReady runs.
        Glide.with(giftActivity).load(occasions.get(position).getVoucherTemplate()).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                giftCard.setBackground(resource);
            }
        });

        occasionTitle.setText(occasions.get(position).getTitleMessage());
        occasionTitle.setTextColor(Color.parseColor(occasions.get(position).getColourCode()));
        occasionDescription.setText(occasions.get(position).getDefaultMessage());
        fromLabel.setText("From - " + NameFormatter.format(fromInput.getText().toString()));

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Eight values give the x and y radius of each of the four corners, so every corner is
        // rounded by 30 pixels; the 3-pixel stroke uses the fill colour.
        drawable.setCornerRadii(new float[]{30, 30, 30, 30, 30, 30, 30, 30});
        drawable.setColor(Color.parseColor(occasions.get(position).getColourCode()));
        drawable.setStroke(3, Color.parseColor(occasions.get(position).getColourCode()));
        amountText.setBackground(drawable);

        loadAmounts(position);
    }

    /**
     * Horizontal list of occasion thumbnails; the selected one gets a blue outline, the rest a
     * grey circle.
     */
    class OccasionAdapter extends RecyclerView.Adapter<OccasionAdapter.OccasionViewHolder> {

        ArrayList<GiftOccasion> occasions;
        Context context;
        /**
         * Starts at 0, so the first occasion is shown on the card as soon as its row is bound.
         */
        int selectedIndex = 0;
        /**
         * Occasion currently on the card; -1 means none yet, so the first bind of the selected row
         * always shows it.
         */
        private int shownIndex = -1;

        public OccasionAdapter(ArrayList<GiftOccasion> occasions, Context context) {
            this.occasions = occasions;
            this.context = context;
        }

        @NonNull
        @Override
        public OccasionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.occasion_item, parent, false);
            return new OccasionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final OccasionViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.nameText.setText(occasions.get(position).getName());
            Glide.with(context).load(occasions.get(position).getThumbnail()).into(holder.logoImage);

            if (position == selectedIndex) {
                holder.logoImage.setBackground(giftActivity.getDrawable(R.drawable.bg_circle_outline_blue));
                // Without this check every rebind of the selected row, such as scrolling it back
                // into view, would call showOccasion again and reset the message and amounts.
                if (shownIndex != position) {
                    shownIndex = position;
                    showOccasion(position);
                }

            } else {
                holder.logoImage.setBackground(giftActivity.getDrawable(R.drawable.gray_circle_bg));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured at bind time; notifyDataSetChanged rebinds all
                    // rows, which repaints the outlines and, through the check above, shows the
                    // new occasion.
                    selectedIndex = position;
                    selectedOccasion = selectedIndex;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return occasions.size();
        }

        public class OccasionViewHolder extends RecyclerView.ViewHolder {

            ImageView logoImage;
            TextView nameText;

            public OccasionViewHolder(View v) {
                super(v);
                logoImage = v.findViewById(R.id.occasionLogo);
                nameText = v.findViewById(R.id.occasionName);
            }
        }
    }

    /**
     * Horizontal list of preset amounts for one occasion and currency; the selected row is drawn
     * blue with white text.
     */
    class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.AmountViewHolder> {

        ArrayList<String> amounts;
        Context context;
        int selectedIndex = 0;

        public AmountAdapter(ArrayList<String> amounts, Context context) {
            this.amounts = amounts;
            this.context = context;
        }

        @NonNull
        @Override
        public AmountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.amount_item, parent, false);
            return new AmountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final AmountViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.amountText.setText(AmountFormatter.format(amounts.get(position)));
            if (position == selectedIndex) {
                holder.itemView.setBackground(context.getDrawable(R.drawable.bg_btn_solid_10dp_blue));
                holder.amountText.setTextColor(context.getResources().getColor(R.color.white));
                // Binding, not clicking, pushes the amount, so a new selection takes effect when
                // notifyDataSetChanged rebinds the row.
                setAmount(amounts.get(position));
            } else {
                holder.itemView.setBackground(context.getDrawable(R.drawable.amount_item_bg));
                holder.amountText.setTextColor(context.getResources().getColor(R.color.black));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection moves only when a currency is set; otherwise the currency
                    // error dialog appears and the old amount stays.
                    if (GiftNowFragment.this.currency != null) {
                        selectedIndex = position;
                        notifyDataSetChanged();
                        return;
                    }

                    GiftNowFragment.this.giftActivity.showError(GiftNowFragment.this.getString(R.string.error), GiftNowFragment.this.getString(R.string.please_select_currency), DialogType.ERROR, GiftNowFragment.this.getString(R.string.close));
                }
            });
        }

        @Override
        public int getItemCount() {
            return amounts.size();
        }

        public class AmountViewHolder extends RecyclerView.ViewHolder {

            TextView amountText;

            public AmountViewHolder(View v) {
                super(v);
                amountText = v.findViewById(R.id.tvAmount);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only the contact picker's result, matched by the request code used at launch,
        // with RESULT_OK, which is -1.
        if (requestCode == 1049 && resultCode == -1 && data != null) {
            // Set before setText so the mobile watcher does not start its own lookup for this
            // number; selectContact clears it afterwards.
            contactPicked = true;
            String number = (String) data.getSerializableExtra("contact_number");
            ContactNumber selectedNumberDetails = (ContactNumber) data.getSerializableExtra("contact_number_details");
            mobileInput.setText(number);
            selectContact(selectedNumberDetails);
        }
    }

    /**
     * Order matters: the host activity and a fresh voucher are needed by the handlers, the views
     * must be bound before listeners and filters, and clickCurrencyType makes KHR the starting
     * currency.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gift_now, container, false);
        // Casts the host to ActGift; the fragment expects to live in that activity and reads its
        // app and dialogs throughout.
        giftActivity = (ActGift) getActivity();
        giftVoucher = new GiftVoucher();
        bindViews(view);
        setListeners();
        initFilters();
        loadOccasions();
        clickCurrencyType(khrButton);
        return view;
    }
}
