/*
 * Drives the fund-transfer payee form: it binds the bank spinner, beneficiary fields, channel
 * buttons (FAST, RFT, Bakong) and account/mobile radios inside a supplied layout. It fills them
 * from the launch extras for a favourite, a history entry or a scheduled payment, or else fetches
 * the bank list from the server. Choosing a bank sets the channels it offers and asks the limit
 * listener for limits; leaving the account field, or picking RFT or Bakong, runs a local pattern
 * check and, where the bank needs it, a server check whose answer fills the name and enables or
 * greys confirm. In read-only mode only a mobile-number field is shown, and the typed or picked
 * number is looked up to show whether it belongs to a customer. The hosting screen calls
 * validateInput before submitting and saveFavourite to add or update a favourite, and both read
 * the shared mode flags and bankId.
 */
package app.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import json.JsonMapper;

import api.ResponseListener;

import contacts.ContactSelectListener;

import validation.PhoneValidator;

import device.DeviceInfo;

import app.contacts.ContactPicker;
import app.contacts.ContactsCallback;
import app.contacts.PayeeNameCallback;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import callback.ApiCallback;
import api.FavouriteApi;

import app.billing.AmountInputView;
import app.billing.FavouriteListener;

import app.merchant.MerchantType;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AccountValidation;
import kh.ipay.mobile.models.bank.AccountValidationResponse;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.favourite.FundTransferFavResponse;
import kh.ipay.mobile.models.favourite.FundtransferFavRequest;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.payment.TransLimitFundTranfer;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.sendAnyone.SendAnyonePayeeNameRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.Contact;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.models.share.IpayContactList;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.favourite.ActFavourite;

import org.json.JSONArray;

/**
 * Holds no views of its own: every widget is looked up under rootLayout, so that layout must
 * already contain every id the constructor asks for.
 */
public class FundTransferForm {

	private final IPayApplication app;
	private final ActCommon activity;
	/**
	 * Account pattern of the bank last reported by the spinner listener; validateInput matches the
	 * account text against it, and it stays null until a selection is reported.
	 */
	private String accountRegexPattern;
	RelativeLayout rootLayout;

	public Spinner bankSpinner;
	public EditText nameInput;
	public EditText accountInput;
	Button confirmButton;
	private final LinearLayout externalBankLayout;
    Button fastButton, rftButton,bakongButton;
    RadioButton accountRadio;
    public ImageView contactsButton;
    RadioButton mobileRadio;
    LinearLayout mobileNoLayout;
    LinearLayout payerMobileLayout;
    LinearLayout sendToLayout;
    LinearLayout benefAccountLayout;
    ImageView rftIcon,fastIcon,bakongIcon;
    public EditText payerMobileInput;
    public EditText mobileNoInput;
	public ImageView validationIcon;

	/**
	 * Selected payee bank id, where 0 means none. A non-zero value set before setupBankSpinner
	 * runs preselects that bank and locks the spinner, and loadTransferLimit sends nothing while
	 * it is 0.
	 */
	int bankId = 0;
	/**
	 * Taken from a favourite's benefId; when non-zero, validateInput treats the account text as
	 * masked and turns each '*' into '0' before checking it.
	 */
	int beneficiaryId = 0;
	/**
	 * Id passed to updateFavourite; it is replaced by the beneficiary id the server returns after
	 * a successful add or update.
	 */
	int favouriteId = 0;
	/**
	 * Channel flags: each select*Mode method sets exactly one of the three, while choosing a bank
	 * that offers both FAST and RFT clears all three until the user picks one.
	 */
	public boolean isRftMode = false;
    public boolean isFastMode = false;
    public boolean isBakongMode = false;
	boolean isRftChannel = false;
	/**
	 * Read-only mode swaps the account, name and bank fields for a mobile-number entry with
	 * contact lookup; the contact-info views are only looked up in this mode.
	 */
	public boolean isReadOnly;
	private boolean isFavourite;
	private final AmountInputView limitListener;
	private final FavouriteListener transactionListener;
	/**
	 * False only for a favourite launched with isBankAccountBased set to N; the update path of
	 * saveFavourite reads it to send a mobile number instead of an account.
	 */
	boolean isAccountBased = true;
	private boolean isHistory = false;
	private boolean isScheduled = false;
	private SchedulePaymentNotification schedule;
	private String payeeAccToken;
	/**
	 * Banks in spinner order; updateValidation and the spinner listener index it by spinner
	 * position, so it must stay parallel to the list given to setupBankSpinner.
	 */
	ArrayList<Bank> banks;
    LinearLayout benefNameLayout;
    LinearLayout benefBankLayout;

    private Context context;
    LinearLayout contactInfoLayout;
    LinearLayout contactHeaderLayout;
    ImageView statusIcon;
    private TextView contactNameView;
    private TextView customerStatusView;
    private TextView payTypeMsgView;
    public ContactSelectListener contactListener;
    /**
     * Set once a number arrives from the send-anyone picker; from then on the mobile text watcher
     * skips its own contact lookup because the picker already showed the contact.
     */
    public boolean isSendAnyoneSelected=false;
    private TextInputEditText receiverMobile;//edit text used for send sms
    public String payeeName;
    public boolean isIpayCustomer;
    public String payeeUpid;

	/**
	 * Listeners are wired before the launch extras are applied, so a mobile number set from a
	 * favourite already passes through the mobile text watcher. The bank list comes either from
	 * the single bank in a history or schedule bundle or from loadBanks, in which case the
	 * constructor returns early and the spinner is filled when the response arrives.
	 */
	public FundTransferForm(ActCommon activity, RelativeLayout rootLayout, Bundle extras, AmountInputView limitListener,
							FavouriteListener transactionListener, Button confirmButton, boolean mReadOnly,
							Context context) {
		app = activity.app;
		this.activity = activity;
		this.limitListener = limitListener;
		this.transactionListener = transactionListener;
		this.rootLayout = rootLayout;
		this.confirmButton = confirmButton;
		this.context = context;
		this.isReadOnly = mReadOnly;
		rootLayout.setVisibility(View.VISIBLE);

		bankSpinner = rootLayout.findViewById(R.id.spnBenefBank);
		nameInput = rootLayout.findViewById(R.id.etBenefName);
		accountInput = rootLayout.findViewById(R.id.etBenefAcNo);
		externalBankLayout = rootLayout.findViewById(R.id.lytExternalBank);

		fastButton = rootLayout.findViewById(R.id.btnFast);
		rftButton = rootLayout.findViewById(R.id.btnRft);
		bakongButton = rootLayout.findViewById(R.id.btnBakong);
		accountRadio = rootLayout.findViewById(R.id.rbAccount);
		contactsButton = rootLayout.findViewById(R.id.btnContacts);
		mobileRadio = rootLayout.findViewById(R.id.rbMobile);
		mobileNoLayout = rootLayout.findViewById(R.id.lytMobileNo);
        payerMobileLayout = rootLayout.findViewById(R.id.lytPayerMobile);
		sendToLayout = rootLayout.findViewById(R.id.lytSendTO);
		benefAccountLayout = rootLayout.findViewById(R.id.lytBenefAcNo);
		rftIcon = rootLayout.findViewById(R.id.ivRft);
		fastIcon = rootLayout.findViewById(R.id.ivFast);
		bakongIcon = rootLayout.findViewById(R.id.ivBakong);
        payerMobileInput = rootLayout.findViewById(R.id.etPayerMobile);
		mobileNoInput = rootLayout.findViewById(R.id.etMobileNo);
		validationIcon = rootLayout.findViewById(R.id.ivValidation);
		// Called by the contact picker with a tag naming the asking field: send_anyone numbers are
		// shown as contact info in read-only mode only, and ft_sms_receiver numbers go into the
		// SMS receiver field.
		contactListener = (contactNumber, send_type) -> {
			Log.d("TAG", "onContactSelected: w12 ");
			if(send_type.equals("send_anyone")){
				isSendAnyoneSelected = true;
				if(mReadOnly){
					showContactInfo(contactNumber);
					Log.d("TAG", "onContactSelected: w1 ");
				}
			}
			else if(send_type.equals("ft_sms_receiver")){
				receiverMobile.setText(contactNumber.getContactNumber());
			}
		};
		// The mobile layout is looked up again so contactsButton and the contact-info views come
		// from inside it; the layout is then shown while the account, name, bank and channel
		// sections are hidden.
		if(mReadOnly){
			benefNameLayout = rootLayout.findViewById(R.id.lytBenefName);
			benefBankLayout = rootLayout.findViewById(R.id.lytBenefBank);

			mobileNoLayout  = rootLayout.findViewById(R.id.lytMobileNo);
			mobileNoLayout.setVisibility(View.GONE);
			contactsButton = mobileNoLayout.findViewById(R.id.btnContacts);

			contactInfoLayout = mobileNoLayout.findViewById(R.id.lytContactInfo);
			contactInfoLayout.setVisibility(View.GONE);
			contactHeaderLayout = contactInfoLayout.findViewById(R.id.headerContactInfo);
			statusIcon = contactInfoLayout.findViewById(R.id.ivStatusIcon);
			contactNameView = contactInfoLayout.findViewById(R.id.tvContactName);
			customerStatusView = contactInfoLayout.findViewById(R.id.tvCustomerStatus);
			payTypeMsgView = contactInfoLayout.findViewById(R.id.tvPayTypeMsg);

			mobileNoLayout.setVisibility(View.VISIBLE);
			benefAccountLayout.setVisibility(View.GONE);

			benefNameLayout.setVisibility(View.GONE);
			benefBankLayout.setVisibility(View.GONE);

			externalBankLayout.setVisibility(View.GONE);
		}

		fastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectFastMode();
			}
		});

		rftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectRftMode();
			}
		});

		bakongButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectBakongMode();
			}
		});

		// The two radios work as a pair: checking account shows the account field and hides the
		// mobile field, and the mobile radio's listener below does the reverse.
		accountRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(accountRadio.isChecked()){
					mobileNoLayout.setVisibility(View.GONE);
					benefAccountLayout.setVisibility(View.VISIBLE);
				}else{
					mobileNoLayout.setVisibility(View.VISIBLE);
					benefAccountLayout.setVisibility(View.GONE);
				}
			}
		});

		mobileRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(mobileRadio.isChecked()){
					mobileNoLayout.setVisibility(View.VISIBLE);
					payerMobileLayout.setVisibility(View.GONE);
					benefAccountLayout.setVisibility(View.GONE);

					// Each time the mobile radio becomes checked, the signed-in customer's phone
					// is fetched again to fill the payer mobile field.
					loadCustomerPhone(app.getConfig().getCustomerNo());

				}else{
                    mobileNoLayout.setVisibility(View.GONE);
                    payerMobileLayout.setVisibility(View.GONE);
                    benefAccountLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Runs on both gaining and losing focus, so the account is checked again whenever the user
		// enters or leaves the field.
		accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateValidation();
			}
		});

		mobileNoInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Lookup happens only in read-only mode and only for a number PhoneValidator
				// accepts; any other text hides the contact card so an earlier contact does not
				// stay on screen.
				if(mobileNoInput.getText() != null && PhoneValidator.isValid(mobileNoInput.getText().toString().trim()) && mReadOnly){
					String mobileNo = mobileNoInput.getText().toString().trim();
					if(!isSendAnyoneSelected){
						new ContactPicker(activity, app,mobileNo,
								new ContactsCallback() {
									@Override
									public void onSuccess(IpayContactList contacts) {
										if(contacts.getContactList().size()>0){
											// The card is shown only when the first number of the
											// first matched contact equals the typed number
											// exactly; for example, typing 012345678 while the
											// match holds +85512345678 shows nothing.
											if(mobileNo.equals(((Contact) contacts.getContactList().get(0)).contact_number.get(0).getContactNumber())){

												showContactInfo(((Contact) contacts.getContactList().get(0)).contact_number.get(0));
											}
										}
									}
									@Override
									public void onFailure(String msg) {
									}
								});
					}
				}else {
					if(mReadOnly){
						contactInfoLayout.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		});


		// Intiate form
		if (extras.containsKey("isFavourite") && extras.getBoolean("isFavourite", false)) {
			// A favourite saved against a mobile number (isBankAccountBased is N) shows that
			// number disabled and hides the contact button; any other value keeps the
			// account-based layout.
			if(extras.containsKey("isBankAccountBased") && extras.getString("isBankAccountBased").equalsIgnoreCase("N")){
				mobileNoLayout.setVisibility(View.VISIBLE);
				benefAccountLayout.setVisibility(View.GONE);
				contactsButton.setVisibility(View.GONE);
				mobileNoInput.setText(extras.getString("payeeMobile"));
				mobileNoInput.setEnabled(false);
				isAccountBased=false;
			}else{
				isAccountBased=true;
				mobileNoLayout.setVisibility(View.GONE);
				benefAccountLayout.setVisibility(View.VISIBLE);
				accountInput.setText(extras.getString("benefAccountNo"));
			}
			nameInput.setText(extras.getString("name"));
			bankId = extras.getInt("benefBankId", 0);
			favouriteId = extras.getInt("favId", 0);
            beneficiaryId = extras.getInt("benefId", 0);
			externalBankLayout.setVisibility(View.GONE);

			isFavourite = true;

			// Editing an existing favourite freezes account, bank and name through lockInputs.
			if (extras.getBoolean("isEdit")) {
				lockInputs();
			}
		}


        Bank bank ;
        ArrayList<Bank> bankslist ;

		// History and schedule bundles carry one bank, so the spinner gets a one-entry list and is
		// made unclickable; with neither, loadBanks fetches the full list and the constructor
		// returns before the shared tail below.
		if (extras.containsKey("history")) {
			isHistory = true;
			accountInput.setText(extras.getString("benefAccountNo"));
			accountInput.setEnabled(false);
			nameInput.setText(extras.getString("name"));
			nameInput.setEnabled(false);
			 bank = new Bank();
			bank.setName(extras.getString("other_bank"));
			extras.getInt("payee_bank_id");
			bank.setId(extras.getInt("payee_bank_id"));
			bank.setAccountRegexPattern("");
			 bankslist = new ArrayList<>();
			bankslist.add(bank);
			bankSpinner.setClickable(false);
			this.banks = new ArrayList<>();
		} else if (extras.containsKey("schedule")) {
			isScheduled = true;
			schedule = (SchedulePaymentNotification) extras.getSerializable("schedule");
			accountInput.setText(schedule.getPayeeBankAccNo());
			accountInput.setEnabled(false);
			nameInput.setText(schedule.getBeneficiaryName());
			nameInput.setEnabled(false);
			// Setting bankId here makes setupBankSpinner select and lock this bank instead of
			// defaulting to the first one.
			bankId = schedule.getPayeeBankId();
			payeeAccToken = schedule.getPayeeAccToken();
			 bank = new Bank();
			bank.setId(schedule.getPayeeBankId());
			bank.setName(schedule.getPayeeBankName());
			bank.setAccountRegexPattern(schedule.getPayeeBankRegex());
			 bankslist = new ArrayList<>();
			bankslist.add(bank);
			bankSpinner.setClickable(false);
			this.banks = new ArrayList<>();
		} else {
			loadBanks();
			return;
		}
		// this.banks and bankslist hold the same single bank, which keeps spinner position 0
		// aligned with banks.get(0) as read by the selection listener and updateValidation.
		this.banks.add(bank);
		setupBankSpinner(bankslist);
	}

    /**
     * FAST takes only an account number, so the send-to choice and payer mobile are hidden and,
     * outside read-only mode, the account field is forced visible.
     */
    private void selectFastMode(){
        isRftMode = false;
        isFastMode = true;
        isBakongMode = false;

        rftButton.setBackground(activity.getDrawable(R.drawable.background_selected));
        rftButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
        fastButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
        fastButton.setTextColor(activity.getResources().getColor(R.color.white));
        bakongButton.setBackground(activity.getDrawable(R.drawable.background_selected));
        bakongButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));

        rftIcon.setVisibility(View.GONE);
        fastIcon.setVisibility(View.VISIBLE);
        bakongIcon.setVisibility(View.GONE);
        sendToLayout.setVisibility(View.GONE);
        if(!isReadOnly){
            mobileNoLayout.setVisibility(View.GONE);
            benefAccountLayout.setVisibility(View.VISIBLE);
        }

		payerMobileLayout.setVisibility(View.GONE);
    }

	/**
	 * RFT and Bakong allow account or mobile payees; outside read-only mode both reset to the
	 * account radio and check the current account again for the new channel.
	 */
	private void selectRftMode(){
		isRftMode = true;
        isFastMode = false;
        isBakongMode = false;

		rftButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
		rftButton.setTextColor(activity.getResources().getColor(R.color.white));
		fastButton.setBackground(activity.getDrawable(R.drawable.background_selected));
		fastButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
        bakongButton.setBackground(activity.getDrawable(R.drawable.background_selected));
        bakongButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));

		rftIcon.setVisibility(View.VISIBLE);
		fastIcon.setVisibility(View.GONE);
        bakongIcon.setVisibility(View.GONE);

        if(!isReadOnly){
            sendToLayout.setVisibility(View.VISIBLE);
            accountRadio.setChecked(true);
            updateValidation();
        }
	}

    /**
     * Same layout changes as RFT mode; the difference shows later, when updateValidation sends
     * BAKONG rather than RFT as the network.
     */
    private void selectBakongMode(){
        isRftMode = false;
        isFastMode = false;
        isBakongMode = true;

        rftButton.setBackground(activity.getDrawable(R.drawable.background_selected));
        rftButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
        fastButton.setBackground(activity.getDrawable(R.drawable.background_selected));
        fastButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
        bakongButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
        bakongButton.setTextColor(activity.getResources().getColor(R.color.white));

        rftIcon.setVisibility(View.GONE);
        fastIcon.setVisibility(View.GONE);
        bakongIcon.setVisibility(View.VISIBLE);


        if(!isReadOnly){
            sendToLayout.setVisibility(View.VISIBLE);
            accountRadio.setChecked(true);
            updateValidation();
        }
    }

	/**
	 * Disables account, bank and name together and greys the account text so the disabled state is
	 * visible.
	 */
	public void lockInputs() {
		accountInput.setEnabled(false);
		bankSpinner.setEnabled(false);
        accountInput.setTextColor(activity.getResources().getColor(R.color.tab_header_dark_grey));
		nameInput.setEnabled(false);
	}

	/**
	 * Parses the wrapper, reads the validation result from its response object, and sets name,
	 * account error, icon and confirm button from the status. Both requestAccountValidation and
	 * requestNetworkValidation call it, and only after an HTTP 200.
	 */
	private void handleValidationResponse(String respStr) {
		JsonMapper mapper = new JsonMapper();
		IpayResponseObject response = mapper.fromJson(respStr, IpayResponseObject.class);
		AccountValidationResponse validationResponse = mapper.fromObject(response.getResponseObject(),
				AccountValidationResponse.class);
		ResponseCode responseCode = ResponseCode.success;

		if (responseCode.matches(response.getResponseCode())) {
			// Status A: the server's customer name fills the name field, which is then locked, and
			// confirm is enabled.
			if ("A".equalsIgnoreCase(validationResponse.getStatus())) {
				nameInput.setText(validationResponse.getCustomer_name());
				nameInput.setEnabled(false);
				accountInput.setError(null);
				validationIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ico_success));
				confirmButton.setEnabled(true);
				confirmButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
			} else if ("I".equalsIgnoreCase(validationResponse.getStatus())) {
				nameInput.setText("");
				nameInput.setEnabled(false);
				accountInput.requestFocus();
				accountInput.setError(activity.getString(R.string.invalid_acc_number));
				validationIcon
						.setImageDrawable(activity.getResources().getDrawable(R.drawable.ico_delete_bank_acc));
				confirmButton.setEnabled(false);
				confirmButton.setBackground(activity.getDrawable(R.drawable.btn_grey));
			} else {
				nameInput.setText("");
				nameInput.setEnabled(true);
				accountInput.requestFocus();
				accountInput.setError(activity.getString(R.string.validation_limit_exceeded));
				validationIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ico_delete_bank_acc));
				confirmButton.setEnabled(true);
				confirmButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
			}
		} else {
			IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);

			// Error code 504 shows a connection dialog only while the session is active; other
			// errors with a message mark the account with the failure icon, and the message text
			// appears on the field only in RFT or Bakong mode.
			if (error.getErrorCode().equalsIgnoreCase("504")) {
				activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
			} else {
				if (error.getErrorMessage() != null) {
					accountInput.requestFocus();
                    if(isRftMode || isBakongMode)accountInput.setError(error.getErrorMessage());
					validationIcon.setVisibility(View.VISIBLE);
					validationIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ico_delete_bank_acc));

				} else {
					activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
				}
			}
		}
	}

	/**
	 * Reached only in read-only mode, since every caller checks it and the contact-info views are
	 * looked up there alone.
	 */
	private void showContactInfo(ContactNumber contact){
		// Falls back to the send_to label when the contact has no non-blank name.
		payeeName = (contact.getName() != null && contact.getName().trim().length() != 0)
				? contact.getName() : context.getString(R.string.send_to);
		// A contact counts as a customer only when both status and swipeAndPay are true; otherwise
		// the non-customer card is shown.
		if(contact.status && contact.swipeAndPay){
			contactHeaderLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_ipay_customer));
			statusIcon.setImageResource(R.drawable.ipay_logo);
			contactNameView.setText(payeeName);
			customerStatusView.setText(context.getString(R.string.ipay_customer));
			payTypeMsgView.setText(context.getResources().getString(R.string.pay_anyone_ipay_msg));
			isIpayCustomer = true;
			payeeUpid = contact.upid;
			// With no local name the server is asked for the payee name, which replaces the label
			// only when the attempt limit is not exceeded (N) and the name is non-empty; a failure
			// leaves the label as it is.
			if(contact.getName() == null || contact.getName().trim().length() == 0){
				new ContactPicker(context, app,contact.getContactNumber(),
						new PayeeNameCallback() {
							@Override
							public void onSuccess(SendAnyonePayeeNameRequest response) {
								if("N".equalsIgnoreCase(response.getIsAttemptExceed())){
									if(response.getPayeeName() != null && !response.getPayeeName().isEmpty()){
										contactNameView.setText(response.getPayeeName());
										payeeName = response.getPayeeName();
									}
								}
							}

							@Override
							public void onFailure(String msg) {

							}
						});
			}
			confirmButton.setEnabled(true);
			confirmButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
		}else {
			showNonIpayCustomer();
		}
		contactInfoLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks the account against the selected bank's pattern and then picks bank validation,
	 * network validation or plain acceptance from the bank's flags and the current mode.
	 */
	private void updateValidation() {
		try {
			// Spinner position indexes banks directly; any exception thrown in this block is
			// printed and the form is left unchanged.
			final Bank selectedBank = banks.get(bankSpinner.getSelectedItemPosition());
				if (accountInput.getText().toString().matches(selectedBank.getAccountRegexPattern())) {
					// Bank validation by id takes precedence over network validation. Network
					// validation runs only in RFT or Bakong mode, so in FAST mode a matching
					// account on such a bank sends no request and leaves the button as it was.
					if ("Y".equalsIgnoreCase(selectedBank.getAccValidationRequired())) {
						requestAccountValidation(accountInput.getText().toString(), selectedBank.getId(), nameInput);
					} else if("Y".equalsIgnoreCase(selectedBank.getIsRftEnabled())||
                            "Y".equalsIgnoreCase(selectedBank.getIsBakongEnabled())) {
                        if(isRftMode){
                            requestNetworkValidation(accountInput.getText().toString(), "RFT", selectedBank.getCode(), nameInput);
                        }
                       else if(isBakongMode){
                            requestNetworkValidation(accountInput.getText().toString(), "BAKONG", selectedBank.getCode(), nameInput);
                        }

					} else {
						// No remote check applies: a matching account is accepted and the name
						// stays editable.
						nameInput.setEnabled(true);
						validationIcon.setImageDrawable(activity.getDrawable(R.drawable.ico_success));
						confirmButton.setEnabled(true);
						confirmButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
					}
				} else {
					// A non-matching account shows the failure icon but keeps confirm enabled;
					// validateInput repeats the pattern check when the form is submitted.
					nameInput.setEnabled(true);
					validationIcon.setImageDrawable(activity.getDrawable(R.drawable.ico_delete_bank_acc));
					confirmButton.setEnabled(true);
					confirmButton.setBackground(activity.getDrawable(R.drawable.register_step_one_btn));
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the account and bank id to the account-validation URL with the device id as the token;
	 * only a 200 reply reaches handleValidationResponse, and other statuses only hide the progress
	 * indicator.
	 */
	private void requestAccountValidation(String accountNumber, int bankId,
			final TextView responseView) {
		String accountValidationUrl = app.getConfig().getAccountValidationUrl();
		String accessToken = DeviceInfo.getDeviceId(activity);
		AccountValidation account = new AccountValidation();
		account.setAccount(accountNumber);
		account.setBankId(bankId);

		activity.showProgress(true);
		app.getApiClient(activity).validateAccount(account, accountValidationUrl, accessToken, new ResponseListener() {
			@Override
			public void onRequestComplete(String respStr, int statusCode) {
				activity.showProgress(false);
				if (statusCode == 200) {
					handleValidationResponse(respStr);
				}
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * Same flow as requestAccountValidation but keyed by bank code and network name (RFT or
	 * BAKONG); a non-200 reply is parsed as an error body and shown as a connection or server
	 * error dialog.
	 */
	private void requestNetworkValidation(String accountNumber, String txnType, String bankCode,
										  final TextView responseView) {
		String deviceId = DeviceInfo.getDeviceId(activity);
		String networkValidationUrl = app.getConfig().getNetworkValidationUrl();
		AccountValidation account = new AccountValidation();
		account.setAccount(accountNumber);
		account.setBankCode(bankCode);
		account.setNetwork(txnType);

		activity.showProgress(true);
		app.getApiClient(activity).validateAccount(account, networkValidationUrl, deviceId, new ResponseListener() {
			@Override
			public void onRequestComplete(String respStr, int statusCode) {
				activity.showProgress(false);
				JsonMapper mapper = new JsonMapper();
				if (statusCode == 200) {
					handleValidationResponse(respStr);
				} else {
					IpayResponseObject response = mapper.fromJson(respStr, IpayResponseObject.class);
					IpayError error = mapper.fromJson(response.getResponseObject().toString(),IpayError.class);
					if (error.getErrorCode().equalsIgnoreCase("504")) {
						activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
					} else {
						activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
					}
				}
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * Builds parallel id, name and pattern lists so that a spinner position maps straight to an id
	 * and a pattern; the listener also indexes the banks field by the same position.
	 */
	private void setupBankSpinner(ArrayList<Bank> banks) {
		final List<Integer> ids = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		final List<String> regexes = new ArrayList<String>();
		int selectedPosition = 0;
		int index = 0;
		for (Bank b : banks) {
			// Records where a preset bankId sits; for example banks with ids [3, 7, 9] and bankId
			// 7 give selectedPosition 1.
			if (bankId != 0 && b.getId() == bankId) {
				selectedPosition = index;
			}
			ids.add(Integer.valueOf(b.getId()));
			names.add(b.getName());
			regexes.add(b.getAccountRegexPattern());
			index++;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, names);

		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		bankSpinner.setAdapter(adapter);

		// A preset bank is selected and the spinner disabled; without one, the first bank's id
		// becomes bankId.
		if (bankId != 0) {
			bankSpinner.setSelection(selectedPosition);
			bankSpinner.setEnabled(false);
		} else {
			bankId = ids.get(0).intValue();
		}

		bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps bankId and the account pattern in step with the selection, sets the
				// channels from the bank's FAST and RFT flags, and asks for limits for the new
				// bank.
				bankId = ids.get(position).intValue();
				accountRegexPattern = regexes.get(position);
				final Bank selectedBank = FundTransferForm.this.banks.get(position);
				if(selectedBank !=null){
					// Bank offers both FAST and RFT: the user must choose, so every mode is
					// cleared and the chooser is shown unless the spinner is locked to a preset
					// bank.
					if(selectedBank.getIsFastEnabled().equalsIgnoreCase("Y")&&selectedBank.getIsRftEnabled()
							.equalsIgnoreCase("Y")){
						if(!bankSpinner.isEnabled()){
							externalBankLayout.setVisibility(View.GONE);
						}else {
							externalBankLayout.setVisibility(View.VISIBLE);
						}
						isRftChannel = true;
						isRftMode = false;
						isFastMode = false;
						isBakongMode = false;
						fastIcon.setVisibility(View.GONE);
						rftIcon.setVisibility(View.GONE);
                        bakongIcon.setVisibility(View.GONE);

						rftButton.setBackground(activity.getDrawable(R.drawable.background_selected));
						rftButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
						fastButton.setBackground(activity.getDrawable(R.drawable.background_selected));
						fastButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
                        bakongButton.setBackground(activity.getDrawable(R.drawable.background_selected));
                        bakongButton.setTextColor(activity.getResources().getColor(R.color.dark_grey));
					}else if(selectedBank.getIsFastEnabled().equalsIgnoreCase("Y")){
						externalBankLayout.setVisibility(View.GONE);
						selectFastMode();
					}else if(selectedBank.getIsRftEnabled().equalsIgnoreCase("Y")){
						externalBankLayout.setVisibility(View.GONE);
						isRftChannel = true;
						selectRftMode();
					}else {
						// Neither flag is set: the chooser and send-to section are hidden and the
						// account field is shown, while the mode flags keep their previous values.
						externalBankLayout.setVisibility(View.GONE);
						isRftChannel = true;
						fastIcon.setVisibility(View.GONE);
						rftIcon.setVisibility(View.GONE);
						sendToLayout.setVisibility(View.GONE);
						if(!isReadOnly){
							mobileNoLayout.setVisibility(View.GONE);
							benefAccountLayout.setVisibility(View.VISIBLE);
						}

						payerMobileLayout.setVisibility(View.GONE);
					}
				}
				// Runs for every selection, so limits always follow the bank currently chosen.
				loadTransferLimit();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Replaces banks with the server list and builds the spinner from it; a body that does not
	 * parse as a bank array is read again as an error object and shown in a dialog. The progress
	 * indicator is hidden after either branch.
	 */
	public void loadBanks() {
		String bankListUrl = app.getConfig().getBankListUrl();
		String deviceId = DeviceInfo.getDeviceId(activity);
		activity.showProgress(true);
		app.getApiClient(activity).sendRequest(null, bankListUrl, deviceId,
				new ResponseListener() {
					@Override
					public void onRequestComplete(String respStr, int respCode) {
						if (respCode == 200) {
							JsonMapper mapper = new JsonMapper();
							try {
								IpayResponseArray response = mapper.fromJson(respStr, IpayResponseArray.class);
								banks = new ArrayList<Bank>();
								JSONArray bankArray = new JSONArray(response.getResponseObject().toString());
								for (int i = 0; i < bankArray.length(); i++) {
									Bank b = mapper.fromJson(bankArray.get(i).toString(), Bank.class);
									banks.add(b);
									System.out.println(b.getName() + " : " + b.getAccountRegexPattern());
								}
								setupBankSpinner(banks);
							} catch (Exception e) {
								IpayResponseObject response = mapper.fromJson(respStr, IpayResponseObject.class);
								IpayError error = mapper.fromJson(response.getResponseObject().toString(),
										IpayError.class);
								if (error.getErrorCode().equalsIgnoreCase("504")) {
									activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
								} else {
									if (error.getErrorMessage() != null) {
										activity.showError(activity.getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
									} else {
										activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
									}
								}
							}
						} else {
							activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
						}
						activity.showProgress(false);
					}
				});
	}

    //load mobile number
    public void loadCustomerPhone(String customerId) {
        activity.showProgress(true);
        Log.e("SP","527T");
        // The customer id is appended directly to the customer URL; a success reply fills the
        // payer mobile field, and errors follow the same 504, message and generic-server order as
        // the other requests.
        String customerUrl = app.getConfig().getCustomerUrl() + customerId;
        String deviceId = DeviceInfo.getDeviceId(activity);
        app.getApiClient(activity).sendRequest(null, customerUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String respStr, int respCode) {
                activity.showProgress(false);
                Log.e("SP","527F");
                if (respCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject response = mapper.fromJson(respStr, IpayResponseObject.class);
                    ResponseCode responseCode = ResponseCode.success;
                    String jsonEntity = response.getResponseObject().toString();
                    if (responseCode.matches(response.getResponseCode())) {
                        Customer result = mapper.fromJson(jsonEntity, Customer.class);
                        payerMobileInput.setText(result.getPhone());
                    } else {
                        IpayError error = mapper.fromJson(jsonEntity, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                activity.showError(activity.getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
                            } else {
                                activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                            }
                        }
                    }
                } else {
                    activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                }
            }
        });
    }

    /**
     * Marks the payee as not a customer; in read-only mode confirm is greyed and
     * error_non_iPay_user is shown, otherwise the pay_anyone_non_ipay_msg text is shown.
     */
    private void showNonIpayCustomer(){
		contactHeaderLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_non_ipay_customer));
		statusIcon.setImageResource(R.drawable.contacx);
		contactNameView.setText(payeeName);
		customerStatusView.setText(context.getString(R.string.ipay_customer_non));
		if(isReadOnly){
			confirmButton.setEnabled(false);
			confirmButton.setBackground(activity.getDrawable(R.drawable.btn_grey));
			payTypeMsgView.setText(context.getResources().getString(R.string.error_non_iPay_user));
		}else {
			payTypeMsgView.setText(context.getResources().getString(R.string.pay_anyone_non_ipay_msg));
		}
		isIpayCustomer = false;
	}

	/**
	 * An empty string becomes "0". New favourites normalise only RFT mobile numbers, while updates
	 * normalise every mobile-based favourite.
	 */
	private String normalizePhoneNumber(String contactNumber){
		//convert to number starts with zero
		String formattedPhone;
		// Prefixes are matched with startsWith, so numbers of any length are accepted.
		// Examples: "+85512345678" becomes "012345678", "85512345678" becomes "012345678", and
		// "12345678" becomes "012345678".
		if (contactNumber.startsWith("+855")) {
			formattedPhone = "0" + contactNumber.substring(4);
		} else if (contactNumber.startsWith("855")) {
			formattedPhone = "0" + contactNumber.substring(3);
		} else if (contactNumber.startsWith("0")){
			formattedPhone = contactNumber;
		}else {
			formattedPhone = "0" + contactNumber;
		}
		return formattedPhone;
	}

	/**
	 * Returns true when there is an error, not when the input is valid, so callers go on only when
	 * it returns false. Only the first failing check sets its field's error and receives focus.
	 */
	public boolean validateInput() {
		boolean cancel = false;
		View focusView = null;
		String accountNo = accountInput.getText().toString();
		String benefName = nameInput.getText().toString();

		if(beneficiaryId != 0) {
			accountNo = accountNo.replace("*", "0");
		}

        // Account text is required unless the form is in RFT or Bakong mobile mode and editable. A
        // second branch accepts mobile mode, scheduled, favourite, history, or an account matching
        // the bank pattern, and then checks mobile number and name.
        if ((!(isRftMode || isBakongMode) || !mobileRadio.isChecked() || isReadOnly)
                && TextUtils.isEmpty(accountNo.trim())) {
            cancel = true;
            accountInput.setError(activity.getString(R.string.benef_acno_required));
            focusView = accountInput;
        } else if (((isRftMode || isBakongMode) && mobileRadio.isChecked()) || isScheduled || isFavourite
                || accountNo.matches(accountRegexPattern) || isHistory) {
            // mobile based transfers need a mobile number, all others a beneficiary name
            if (!(isRftMode || isBakongMode) || !mobileRadio.isChecked()
                    || !TextUtils.isEmpty(mobileNoInput.getText().toString().trim())) {
                // A mobile-mode entry with a number still needs a name; for example RFT mode,
                // mobile radio on, number 012345678 and an empty name fail here on the name field.
                if (TextUtils.isEmpty(benefName.trim())) {
                    cancel = true;
                    nameInput.setError(activity.getString(R.string.benef_name_required));
                    focusView = nameInput;
                }
            } else {
                // Mobile mode with an empty number.
                cancel = true;
                mobileNoInput.setError(activity.getString(R.string.benef_mobileno_required));
                focusView = mobileNoInput;
            }
        } else {
            // Reached only for a non-empty account that fails the bank pattern on a form that is
            // not a favourite, history or schedule.
            cancel = true;
            accountInput.setError(activity.getString(R.string.invalid_benef_acno));
            focusView = accountInput;
        }

		if (cancel) {
			// focus on the field with an error.
			focusView.requestFocus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for FUND_TRANSFER limits only when a limit listener was given and a bank is known; the
	 * answer goes back through that listener.
	 */
	public void loadTransferLimit() {
		if (limitListener != null) {
			if (bankId != 0) {
				final TransLimitFundTranfer limit = new TransLimitFundTranfer();
				limit.setPlatform("Android");
				limit.setPayeeBankId(String.valueOf(bankId));
				limit.setDeviceId(app.getConfig().getDeviceId());
				limit.setTransactionType("FUND_TRANSFER");
				limitListener.requestLimit(limit);
			}
		}
	}

	/**
	 * Builds the favourite request from the current fields; a new favourite is added only after
	 * validateInput passes, while an existing one is updated by favouriteId without that check.
	 */
	public void saveFavourite(boolean isNew, String name, ActFavourite activity) {
		FundtransferFavRequest favourite = new FundtransferFavRequest();
		// No channel is set when none of the three mode flags is on.
		if (isRftMode)favourite.setTxnChannel(FundTransferType.RFT.name());
        else if(isFastMode)favourite.setTxnChannel(FundTransferType.FAST.name());
        else if(isBakongMode)favourite.setTxnChannel(FundTransferType.BAKONG.name());
        if (isNew) {
			// False means no errors; with errors nothing is sent and the field error stays on
			// screen.
			if (!validateInput()) {
				favourite.setPayeeBankId(bankId);
				favourite.setBeneficiaryId(0);
				favourite.setIsBeneficiaryAccNo("N");
				favourite.setBeneficiaryName(nameInput.getText().toString());
				favourite.setIsTxnViaBeneficiaryId("N");
				favourite.setNickname(name);
				// Mobile payees exist only in RFT or Bakong mobile mode; RFT numbers get a leading
				// 0 through normalizePhoneNumber, and Bakong numbers are stored as typed.
				if((isRftMode||isBakongMode) && mobileRadio.isChecked()) {
                    if (isRftMode) {
                        String formattedPhone = normalizePhoneNumber(mobileNoInput.getText().toString());
                        favourite.setPayeeMobile(formattedPhone);
                    } else {
                        favourite.setPayeeMobile(mobileNoInput.getText().toString());
                    }
                }else{
					favourite.setPayeeAccountNo(accountInput.getText().toString());
				}
				new FavouriteApi().addFavourite(this.activity, MerchantType.Fund_transfer, favourite,
						new ApiCallback() {
							@Override
							public void onResponse(IpayResponseObject response) {
								ResponseCode responseCode = ResponseCode.success;

								if (responseCode.matches(response.getResponseCode())) {
									JsonMapper mapper = new JsonMapper();
									FundTransferFavResponse result = mapper.fromObject(response
											.getResponseObject(), FundTransferFavResponse.class);
									favouriteId = result.getBeneficiaryId();
									// activity here is the ActFavourite parameter, which shadows
									// the field; it is closed only when the response code is
									// success.
									activity.finish();
								}
							}
						});
			}
		} else {
			// Updates choose mobile or account from isAccountBased, set at launch, rather than
			// from the radios.
			favourite.setPayeeBankId(bankId);
			favourite.setBeneficiaryId(0);
			favourite.setIsBeneficiaryAccNo("N");
			favourite.setBeneficiaryName(nameInput.getText().toString());
			favourite.setIsTxnViaBeneficiaryId("N");
			favourite.setNickname(name);
			if(!isAccountBased){
				favourite.setPayeeMobile(normalizePhoneNumber(mobileNoInput.getText().toString()));
			}else {
				favourite.setPayeeAccountNo(accountInput.getText().toString());
			}

			// The progress indicator shows on the ActFavourite parameter and is hidden when the
			// update responds, whatever the response code.
			activity.showProgress(true);
			new FavouriteApi().updateFavourite(this.activity, MerchantType.Fund_transfer, favouriteId,
					favourite, new ApiCallback() {
						@Override
						public void onResponse(IpayResponseObject response) {
							activity.showProgress(false);
							ResponseCode responseCode = ResponseCode.success;

							if (responseCode.matches(response.getResponseCode())) {
								JsonMapper mapper = new JsonMapper();
								FundTransferFavResponse result = mapper.fromObject(response
										.getResponseObject(), FundTransferFavResponse.class);
								favouriteId = result.getBeneficiaryId();
								activity.finish();
							}
						}
					});
		}
	}
}
