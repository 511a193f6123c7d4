/*
 * Collects a customer's personal, identity, address, job and income details on one screen and
 * posts them to open a digital bank account, either as a new application or as a resubmission of a
 * rejected one. onCreate binds the views, attaches listeners, fills the fixed spinners and
 * requests the business and occupation lists. When the intent carries rejected data, that
 * request's reply prefills the form from it; otherwise names and ID come from the session. Birth
 * and current addresses are each picked through four cascading spinners, each level fetched with
 * its parent's code and routed by an integer tag into fillSpinner, and all eight levels share one
 * addresses list. Listeners copy each choice into userDetails; the submit button validates the
 * form, checks the chosen account currency's status, then posts userDetails, while the currency
 * list itself appears only after a customer verification call.
 */
package kh.ipay.mobile.ui.profile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;
import com.google.gson.JsonElement;

import app.widget.AmountTextWatcher;

import device.DeviceInfo;
import dialog.DialogType;
import network.RequestPriority;
import network.ResponseCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.CusVerificationRequest;
import kh.ipay.mobile.models.bank.CusVerificationResponse;
import kh.ipay.mobile.models.bank.DBAAddressData;
import kh.ipay.mobile.models.bank.DBACreateResponse;
import kh.ipay.mobile.models.bank.DBACurrencyData;
import kh.ipay.mobile.models.bank.DBAJobData;
import kh.ipay.mobile.models.bank.DBAJobListResponse;
import kh.ipay.mobile.models.bank.DBAUserDetails;
import kh.ipay.mobile.models.bank.DbaAddressResponse;
import kh.ipay.mobile.models.bank.GetAddressRequest;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.common.ActCommonPDFViewer;

import api.ResponseListener;

/**
 * Serves as its own click listener for the three date icons and as the date-set listener for the
 * birth date dialog only; the two ID date dialogs use their own inline listener inside
 * showDocumentDatePicker.
 */
public class ActDigitalBankAccount extends ActCommon
        implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Tags passed to showDocumentDatePicker to pick which stored millis, default and limit apply;
     * they are compared with equals, so any other string gets no default, no limit and no stored
     * result.
     */
    private static final String TAG_ISSUE_DATE = "issue";
    private static final String TAG_EXPIRE_DATE = "expire";

    // 0: province,1:district, 2:commune, 3:village
    private static final int TAG_BIRTH_PROVINCE = 0;
    private static final int TAG_BIRTH_DISTRICT = 1;
    private static final int TAG_BIRTH_COMMUNE = 2;
    private static final int TAG_BIRTH_VILLAGE = 3;

    /**
     * Current-address levels use the birth numbering shifted by four; loadAddresses passes the tag
     * through unchanged and fillSpinner maps each value to its spinner.
     */
    private static final int TAG_CAD_PROVINCE = 4;
    private static final int TAG_CAD_DISTRICT = 5;
    private static final int TAG_CAD_COMMUNE = 6;
    private static final int TAG_CAD_VILLAGE = 7;

    /**
     * Job-list tags only fill their spinners; unlike the address tags, fillSpinner does not open
     * their dropdowns.
     */
    private static final int TAG_BUSINESS = 8;
    private static final int TAG_OCCUPATION = 9;


    private Spinner titleSpinner;
    private Spinner residentSpinner;
    private Spinner maritalStatusSpinner;
    private Spinner idTypeSpinner;
    private Spinner birthProvinceSpinner;
    private Spinner birthDistrictSpinner;
    private Spinner birthCommuneSpinner;
    private Spinner birthVillageSpinner;
    private Spinner provinceAddressSpinner;
    private Spinner districtAddressSpinner;
    private Spinner communeAddressSpinner;
    private Spinner villageAddressSpinner;
    private Spinner businessTypeSpinner;
    private Spinner occupationSpinner;
    private Spinner incomeCurrencySpinner;
    private Spinner dbaCurrencySpinner;

    private EditText lastNameEdit;
    private EditText firstNameEdit;
    private EditText khNameEdit;
    private EditText idNumberEdit;
    private EditText birthStreetEdit;
    private EditText cadStreetEdit;
    private EditText houseNoEdit;
    private EditText incomeEdit;

    private RadioGroup genderGroup;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;

    /**
     * Shows the rejection remark built in fillRejectedData; its layout is made visible only in
     * resubmit mode.
     */
    private TextView rejectRemarkView;
    private TextView dateOfBirthView;
    private TextView idIssueDateView;
    private TextView idExpireDateView;
    /**
     * In resubmit mode these text views show the previously submitted place names in place of the
     * spinners; tapping one hides it, shows its spinner and loads that level. Validation and the
     * cascade checks treat a level as filled while its text view is not GONE.
     */
    private TextView birthProvinceView;
    private TextView birthDistrictView;
    private TextView birthCommuneView;
    private TextView birthVillageView;
    private TextView provinceAddressView;
    private TextView districtAddressView;
    private TextView communeAddressView;
    private TextView villageAddressView;
    private TextView dbaCurrencyView;
    private TextView termsTextView;

    private ImageView dateOfBirthIcon;
    private ImageView idIssueDateIcon;
    private ImageView idExpireDateIcon;

    /**
     * Existing account entries per currency, taken from the intent; the submit handler looks up
     * the chosen currency here and decides from its status whether to submit.
     */
    private ArrayList<DBACurrencyData> dbaCurrencyList;
    /**
     * Choices for the account currency spinner with the placeholder at index 0; the account
     * currency listener reads from this same list, so positions stay aligned with what is shown
     * even after setupDbaCurrencySpinner removes an entry.
     */
    private ArrayList<String> currencyNames;
    private ArrayList<DBAJobData> businessTypes;
    private ArrayList<DBAJobData> occupations;
    /**
     * Holds only the most recently loaded address level; every address spinner's selection handler
     * reads entry i - 1 from it, the minus one skipping the placeholder row that each loaded list
     * starts with.
     */
    private ArrayList<DBAAddressData> addresses;

    private LinearLayout rejectRemarkLayout;

    /**
     * Request body for submission: the spinner, radio and address listeners fill it as choices are
     * made, and submitApplication adds the text fields just before posting.
     */
    private DBAUserDetails userDetails;
    private Button submitButton;
    private CheckBox termsCheckBox;
    /**
     * M or F once a gender radio is checked, null before; it is sent to customer verification and
     * gates both the currency view and validateForm.
     */
    private String gender;
    /**
     * Start date for the birth date dialog; onDateSet moves it to the last picked date so
     * reopening the dialog starts there.
     */
    private Calendar calendar;
    /**
     * Picked ID issue date in milliseconds, 0 meaning none picked yet; it seeds the issue dialog
     * and sets the expiry dialog's default and minimum.
     */
    long issueDateMillis;
    /**
     * Picked ID expiry date in milliseconds, 0 meaning none picked yet, in which case the expiry
     * dialog opens one day after the issue date or after now.
     */
    long expireDateMillis;
    /**
     * True when rejected data came in the intent; it turns on the text-view-to-spinner swaps in
     * the address handlers, relaxes the upper-level locking and allows an R status currency to be
     * submitted.
     */
    boolean resubmitMode = false;
    /**
     * Parent codes used as the request code when loading the next level down, set by the selection
     * handlers or seeded from the rejected data.
     */
    private String provinceCode, districtCode, communeCode, villageCode;
    private String cadProvinceCode, cadDistrictCode, cadCommuneCode, cadVillageCode;
    /**
     * dbaCurrency stays null until a real account currency is chosen or restored, and validateForm
     * requires it to be non-null.
     */
    private String businessType, occupation, dbaCurrency;
    private DBAUserDetails rejectedDetails;
    /**
     * passport comes from the intent and is used only when the session has no national ID;
     * dbaReference is taken from rejected data and sent back on submission, staying null for a new
     * application.
     */
    private String passport, dbaReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_digital_bank_account);

        // Keeps the soft keyboard from opening as the screen first appears over the form layout.
        hideKeyboardPopupOnStartingUI(findViewById(R.id.lytOpenDBA));
        setupActionBar(getString(R.string.user_details),
                R.drawable.back, true, 0, false);
        // Created before the listeners are attached, because spinner and radio handlers write into
        // these objects as soon as they fire.
        userDetails = new DBAUserDetails();
        addresses = new ArrayList<>();

        calendar = Calendar.getInstance(TimeZone.getDefault());
        // bindViews must run before setupListeners, which attaches handlers to the views it looks
        // up.
        bindViews();
        setupListeners();

        Intent intent = getIntent();
        passport = intent.getStringExtra("cusPassport");
        // A non-null rejectedData switches the screen into resubmit mode below; dbaCurrencyList is
        // read unconditionally and is used by the submit handler.
        rejectedDetails = (DBAUserDetails) intent.getSerializableExtra("rejectedData");
        dbaCurrencyList = (ArrayList<DBACurrencyData>)
                intent.getSerializableExtra("dbaCurrencyList");
        // Placeholder at index 0 and the three currency codes at 1 to 3; fillRejectedData selects
        // the account currency by these positions.
        currencyNames = new ArrayList<>();
        currencyNames.add("Select Currency");
        currencyNames.add(CurrencyTypes.KHR.name());
        currencyNames.add(CurrencyTypes.THB.name());
        currencyNames.add(CurrencyTypes.USD.name());
        setupTitleSpinner();
        setupResidentSpinner();
        setupMaritalStatusSpinner();
        setupIdTypeSpinner();
        // Sets up the income currency spinner, which keeps its own list separate from
        // currencyNames.
        setupCurrencySpinner();
        // The reply to this request calls fillRejectedData when resubmitMode is true, so
        // prefilling a rejected application waits until the business and occupation lists it
        // searches are loaded; resubmitMode must be set before that reply is handled.
        loadBusinessAndOccupations();
        // Resubmission shows the remark area and leaves the prefill to the job-list reply; a new
        // application takes names and ID from the session at once.
        if (rejectedDetails != null) {
            resubmitMode = true;
            rejectRemarkLayout.setVisibility(View.VISIBLE);
        } else {
            prefillFromSession();
        }

        dateOfBirthIcon.setOnClickListener(this);
        idIssueDateIcon.setOnClickListener(this);
        idExpireDateIcon.setOnClickListener(this);

        // Income text is reformatted as typed; the same helper class strips the commas again
        // before validation and submission.
        incomeEdit.addTextChangedListener(new AmountTextWatcher(incomeEdit));
    }

    private void bindViews() {
        rejectRemarkView = (TextView) findViewById(R.id.tvEkycRejectRemark);
        titleSpinner = (Spinner) findViewById(R.id.spnTitle);
        residentSpinner = (Spinner) findViewById(R.id.spnResident);
        maritalStatusSpinner = (Spinner) findViewById(R.id.spnMaritalStatus);
        idTypeSpinner = (Spinner) findViewById(R.id.spnIDType);
        birthProvinceSpinner = (Spinner) findViewById(R.id.spnBirthProvince);
        birthDistrictSpinner = (Spinner) findViewById(R.id.spnBirthDistrict);
        birthCommuneSpinner = (Spinner) findViewById(R.id.spnBirthCommune);
        birthVillageSpinner = (Spinner) findViewById(R.id.spnBirthVillage);
        provinceAddressSpinner = (Spinner) findViewById(R.id.spnProvinceAddress);
        districtAddressSpinner = (Spinner) findViewById(R.id.spnDistrictAddress);
        communeAddressSpinner = (Spinner) findViewById(R.id.spnCommuneAddress);
        villageAddressSpinner = (Spinner) findViewById(R.id.spnVillageAddress);
        businessTypeSpinner = (Spinner) findViewById(R.id.spnBusinessType);
        occupationSpinner = (Spinner) findViewById(R.id.spnOccupation);
        incomeCurrencySpinner = (Spinner) findViewById(R.id.spnIncomeCurrency);
        lastNameEdit = (EditText) findViewById(R.id.etLastName);
        firstNameEdit = (EditText) findViewById(R.id.etFirstName);
        idNumberEdit = (EditText) findViewById(R.id.etIDNumber);
        incomeEdit = (EditText) findViewById(R.id.etIncomeAmount);
        dateOfBirthView = (TextView) findViewById(R.id.tvDateOfBirth);
        dateOfBirthIcon = (ImageView) findViewById(R.id.ivDateOfBirth);
        genderGroup = (RadioGroup) findViewById(R.id.rgGender);
        maleRadio = (RadioButton) findViewById(R.id.rbMale);
        femaleRadio = (RadioButton) findViewById(R.id.rbFemale);
        idIssueDateIcon = (ImageView) findViewById(R.id.ivIDIssueDate);
        idExpireDateIcon = (ImageView) findViewById(R.id.ivIDExpireDate);
        idIssueDateView = (TextView) findViewById(R.id.tvIDIssueDate);
        idExpireDateView = (TextView) findViewById(R.id.tvIDExpireDate);
        khNameEdit = (EditText) findViewById(R.id.etKHName);
        dbaCurrencySpinner = (Spinner) findViewById(R.id.spnDBACurrency);
        birthStreetEdit = (EditText) findViewById(R.id.etBirthStreet);
        cadStreetEdit = (EditText) findViewById(R.id.etCatStreet);
        houseNoEdit = (EditText) findViewById(R.id.etHouseNo);
        submitButton = (Button) findViewById(R.id.btnSubmitDBA);
        rejectRemarkLayout = (LinearLayout) findViewById(R.id.lytRejectRemark);
        birthProvinceView = (TextView) findViewById(R.id.tvBirthProvince);
        birthDistrictView = (TextView) findViewById(R.id.tvBirthDistrict);
        birthCommuneView = (TextView) findViewById(R.id.tvBirthCommune);
        birthVillageView = (TextView) findViewById(R.id.tvBirthVillage);
        provinceAddressView = (TextView) findViewById(R.id.tvProvinceAddress);
        districtAddressView = (TextView) findViewById(R.id.tvDistrictAddress);
        communeAddressView = (TextView) findViewById(R.id.tvCommuneAddress);
        villageAddressView = (TextView) findViewById(R.id.tvVillageAddress);
        dbaCurrencyView = (TextView) findViewById(R.id.tvDBACurrency);
        termsTextView = (TextView) findViewById(R.id.tvTnCText);
        termsCheckBox = (CheckBox) findViewById(R.id.cbTnC);

        // The anchor's target plays no part: linkifyTerms swaps its URL span for one that opens
        // the PDF viewer with content type dba_tnc.
        String message = "I Accept the <a href=\"\"><span style=\"color:" + "#1D77EF" + ";" +
                "text-decoration-line: underline;\">Terms &amp; Conditions</span></a>";
        linkifyTerms(termsTextView, message,
                ActDigitalBankAccount.this, "dba_tnc");
    }

    /**
     * Fills the income currency spinner; the listener stores the label at the chosen position, so
     * picking position 0 stores the placeholder text, which validateForm rejects by comparing that
     * text.
     */
    private void setupCurrencySpinner() {
        final ArrayList<String> currencies = new ArrayList<>();
        currencies.add("Select Currency");
        currencies.add(CurrencyTypes.KHR.name());
        currencies.add(CurrencyTypes.THB.name());
        currencies.add(CurrencyTypes.USD.name());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, currencies);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        incomeCurrencySpinner.setAdapter(adapter);
        incomeCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 3 stores USD; position 0 stores Select Currency into userDetails.
                userDetails.setIncomeCurrency(currencies.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps positions to ID type codes: 1 gives N, 2 gives P, while the placeholder leaves any
     * earlier code in userDetails unchanged.
     */
    private void setupIdTypeSpinner() {
        final ArrayList<String> idTypes = new ArrayList<>();
        idTypes.add("Please Select");
        idTypes.add("National ID");
        idTypes.add("Passport");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, idTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        idTypeSpinner.setAdapter(adapter);
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinners also report selection when the code calls setSelection, so the prefill
                // paths set the ID type code through this listener.
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        userDetails.setLegalIdType("N");
                        break;
                    case 2:
                        userDetails.setLegalIdType("P");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stores the upper-cased label, e.g. position 2 stores SINGLE; fillRejectedData maps stored
     * labels back to positions ignoring case.
     */
    private void setupMaritalStatusSpinner() {
        final ArrayList<String> maritalStatuses = new ArrayList<>();
        maritalStatuses.add("Please Select");
        maritalStatuses.add("Married");
        maritalStatuses.add("Single");
        maritalStatuses.add("Widow");
        maritalStatuses.add("Widower");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, maritalStatuses);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        maritalStatusSpinner.setAdapter(adapter);
        maritalStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The placeholder is skipped so an earlier real choice is not overwritten.
                if (position != 0)
                    userDetails.setMaritalStatus(maritalStatuses.get(position).toUpperCase());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps Yes to Y and No to N; fillRejectedData reverses this with Y to position 1 and anything
     * else to 2.
     */
    private void setupResidentSpinner() {
        final ArrayList<String> resident = new ArrayList<>();
        resident.add("Please Select");
        resident.add("Yes");
        resident.add("No");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, resident);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        residentSpinner.setAdapter(adapter);
        residentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        userDetails.setResident("Y");
                        break;
                    case 2:
                        userDetails.setResident("N");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The chosen title is not copied anywhere; the selection listener is empty and validateForm
     * does not check this spinner.
     */
    private void setupTitleSpinner() {
        final ArrayList<String> titles = new ArrayList<>();
        titles.add("Select title");
        titles.add("Mr");
        titles.add("Mrs");
        titles.add("Miss");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        titleSpinner.setAdapter(adapter);
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Parses the HTML, then replaces every URL span with a clickable span that opens the PDF
     * viewer for contentType; the link movement method is needed for taps on spans to reach their
     * onClick.
     */
    public void linkifyTerms(TextView textView, String html, final Context context,
                             final String contentType) {
        Spanned text;
        // The mode flag overload exists from API 24; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            text = Html.fromHtml(html);
        }
        // A mutable copy is needed because spans are added and removed, which the parsed Spanned
        // does not allow.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        // Only spans found in the parsed text's full range are replaced; other styling such as the
        // colour span stays as parsed.
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeSpanClickable(strBuilder, span, context, contentType);
        }
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Puts the clickable span over exactly the link's range with its original flags, then removes
     * the URL span so a tap runs only the viewer launch instead of also trying to open the link's
     * URL.
     */
    private void makeSpanClickable(SpannableStringBuilder builder, final URLSpan span,
                                   final Context context, final String contentType) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ActCommonPDFViewer.class);
                i.putExtra("contentType", contentType);
                startActivity(i);
            }
        };
        builder.setSpan(clickable, start, end, flags);
        builder.removeSpan(span);
    }


    /**
     * Closes the screen when the left action bar icon is tapped; it reports the click as handled
     * for any view.
     */
    public boolean actionBarClick(View v){
        if(v.getId() == R.id.ivActionBarLeft){
            ActDigitalBankAccount.this.finish();
        }
        return true;
    }

    /**
     * Converts a zero-based Calendar month to two digits, e.g. month 0 gives 01, month 8 gives 09
     * and month 11 gives 12.
     */
    private String formatMonth(int month) {
        return (month + 1) < 10 ? "0" + (month + 1) : String.valueOf(month + 1);
    }

    /**
     * Pads single-digit days, e.g. 7 gives 07 while 15 stays 15.
     */
    private String padTwoDigits(int day) {
        return day < 10 ? "0" + day : String.valueOf(day);
    }

    /**
     * True when the spinner has no selection yet or shows the "Please Select" placeholder.
     */
    private boolean isUnselected(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        // The null case covers a spinner with no adapter yet, as the address spinners are before
        // their first load; it matches only the Please Select placeholder, which the address and
        // job lists use.
        return item == null || item.toString().equalsIgnoreCase("Please Select");
    }

    // converts an international Cambodian number to its local form with a leading zero
    private String formatPhoneNumber(String phone) {
        // Checks prefixes in order: +855, then 855, then a leading 0. For example +85512345678 and
        // 85512345678 both become 012345678, 012345678 is returned as is, and 12345678 gains a
        // leading 0 to give 012345678.
        if (phone.substring(0, 4).equalsIgnoreCase("+855")) {
            return "0" + phone.substring(4);
        } else if (phone.substring(0, 3).equalsIgnoreCase("855")) {
            return "0" + phone.substring(3);
        } else if (phone.substring(0, 1).equalsIgnoreCase("0")) {
            return phone;
        }
        return "0" + phone;
    }

    /**
     * Attaches listeners for the two address cascades, job lists, gender, submit, the resubmit
     * text views, account currency and terms. Each address level pairs a touch listener, which
     * loads that level once its parent is chosen, with a selection listener, which records the
     * choice, resets lower levels and in resubmit mode swaps lower text views for spinners.
     */
    private void setupListeners() {
        // Loads provinces for the country code KH on finger-up; returning true consumes the touch
        // so the spinner's own dropdown stays closed until fillSpinner opens it with the freshly
        // loaded list.
        birthProvinceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    loadAddresses("KH", TAG_BIRTH_PROVINCE);
                }
                return true;
            }
        });
        birthProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the placeholder, which is also what fires when fillSpinner installs a new
                // list; for a real item, row i maps to addresses entry i - 1, e.g. row 3 is the
                // third address loaded, entry 2.
                if (!birthProvinceSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setProvince(addresses.get(i - 1).getAddress_code());
                    userDetails.setProvinceName(addresses.get(i - 1).getAddress_name());
                    provinceCode = addresses.get(i - 1).getAddress_code();
                    // Lower levels drop back to the placeholder because their choices belonged to
                    // the previous province.
                    birthDistrictSpinner.setSelection(0);
                    birthCommuneSpinner.setSelection(0);
                    birthVillageSpinner.setSelection(0);
                    // In resubmit mode the old lower-level names no longer fit the new province,
                    // so their text views are hidden and the spinners shown and enabled for fresh
                    // choices.
                    if (resubmitMode) {
                        birthDistrictView.setVisibility(View.GONE);
                        birthDistrictSpinner.setVisibility(View.VISIBLE);
                        birthDistrictSpinner.setEnabled(true);
                        birthCommuneView.setVisibility(View.GONE);
                        birthCommuneSpinner.setVisibility(View.VISIBLE);
                        birthCommuneSpinner.setEnabled(true);
                        birthVillageView.setVisibility(View.GONE);
                        birthVillageSpinner.setVisibility(View.VISIBLE);
                        birthVillageSpinner.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        birthDistrictSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Blocks the district load only when no province is chosen and its text view
                    // is hidden; a visible text view means provinceCode was seeded from the
                    // rejected data, so loading can proceed.
                    if (isUnselected(birthProvinceSpinner) &&
                            birthProvinceView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.birth_province_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // provinceCode was set by the province selection handler or by
                        // fillRejectedData and becomes the parent code of the district request.
                        loadAddresses(provinceCode, TAG_BIRTH_DISTRICT);
                    }
                }
                return true;
            }
        });
        birthDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!birthDistrictSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setDistrict(addresses.get(i - 1).getAddress_code());
                    userDetails.setDistrictName(addresses.get(i - 1).getAddress_name());
                    districtCode = addresses.get(i - 1).getAddress_code();
                    birthCommuneSpinner.setSelection(0);
                    birthVillageSpinner.setSelection(0);
                    if (resubmitMode) {
                        birthCommuneView.setVisibility(View.GONE);
                        birthCommuneSpinner.setVisibility(View.VISIBLE);
                        birthCommuneSpinner.setEnabled(true);
                        birthVillageView.setVisibility(View.GONE);
                        birthVillageSpinner.setVisibility(View.VISIBLE);
                        birthVillageSpinner.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        birthCommuneSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isUnselected(birthDistrictSpinner) &&
                            birthDistrictView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.birth_district_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // districtCode, set by the district selection or the rejected data, is the
                        // parent code for the commune list.
                        loadAddresses(districtCode, TAG_BIRTH_COMMUNE);
                    }
                }
                return true;
            }
        });
        birthCommuneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!birthCommuneSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setCommune(addresses.get(i-1).getAddress_code());
                    userDetails.setCommuneName(addresses.get(i - 1).getAddress_name());
                    communeCode = addresses.get(i- 1).getAddress_code();
                    birthVillageSpinner.setSelection(0);
                    if (resubmitMode) {
                        birthVillageView.setVisibility(View.GONE);
                        birthVillageSpinner.setVisibility(View.VISIBLE);
                        birthVillageSpinner.setEnabled(true);
                    }
                    // Choosing a commune locks the province spinner, except in resubmit mode while
                    // the province text view is still shown; later picks lock further up-chain
                    // spinners in the same way.
                    if (!resubmitMode || birthProvinceView.getVisibility() == View.GONE)
                        birthProvinceSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        birthVillageSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isUnselected(birthCommuneSpinner) &&
                            birthCommuneView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.birth_commune_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // communeCode is the parent code for the village list, set by the commune
                        // selection or the rejected data.
                        loadAddresses(communeCode, TAG_BIRTH_VILLAGE);
                    }
                }
                return true;
            }
        });
        birthVillageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!birthVillageSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setVillage(addresses.get(i - 1).getAddress_code());
                    userDetails.setVillageName(addresses.get(i - 1).getAddress_name());
                    villageCode = addresses.get(i - 1).getAddress_code();
                    // Choosing a village locks the district spinner, unless in resubmit mode with
                    // the district text view still visible.
                    if (birthDistrictView.getVisibility() == View.GONE || !resubmitMode)
                        birthDistrictSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        provinceAddressSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The current-address cascade cannot start until a birth village is chosen or
                    // shown, so the two cascades are filled in order.
                    if (isUnselected(birthVillageSpinner) &&
                            birthVillageView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.birth_village_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // Current-address provinces are loaded with the same KH parent code as
                        // birth provinces, into a separate spinner chosen by the tag.
                        loadAddresses("KH", TAG_CAD_PROVINCE);
                    }
                }
                return true;
            }
        });
        provinceAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!provinceAddressSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setCadProvince(addresses.get(i - 1).getAddress_code());
                    userDetails.setCadProvinceName(addresses.get(i - 1).getAddress_name());
                    cadProvinceCode = addresses.get(i- 1).getAddress_code();
                    districtAddressSpinner.setSelection(0);
                    communeAddressSpinner.setSelection(0);
                    villageAddressSpinner.setSelection(0);
                    if (resubmitMode) {
                        districtAddressView.setVisibility(View.GONE);
                        districtAddressSpinner.setVisibility(View.VISIBLE);
                        districtAddressSpinner.setEnabled(true);
                        communeAddressView.setVisibility(View.GONE);
                        communeAddressSpinner.setVisibility(View.VISIBLE);
                        communeAddressSpinner.setEnabled(true);
                        villageAddressView.setVisibility(View.GONE);
                        villageAddressSpinner.setVisibility(View.VISIBLE);
                        villageAddressSpinner.setEnabled(true);
                    }
                    // Picking a current-address province locks the birth commune spinner, so the
                    // birth levels freeze as the form moves on, except in resubmit mode while that
                    // text view is shown.
                    if (!resubmitMode || birthCommuneView.getVisibility() == View.GONE)
                        birthCommuneSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        districtAddressSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The same parent-before-child check as the birth chain, using the
                    // current-address province spinner and its text view.
                    if (isUnselected(provinceAddressSpinner) &&
                            provinceAddressView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.pro_crr_address_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // cadProvinceCode comes from the current-address province selection or the
                        // rejected data.
                        loadAddresses(cadProvinceCode, TAG_CAD_DISTRICT);
                    }
                }
                return true;
            }
        });
        districtAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!districtAddressSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setCadDistrict(addresses.get(i - 1).getAddress_code());
                    userDetails.setCadDistrictName(addresses.get(i - 1).getAddress_name());
                    cadDistrictCode = addresses.get(i - 1).getAddress_code();
                    communeAddressSpinner.setSelection(0);
                    villageAddressSpinner.setSelection(0);
                    if (resubmitMode) {
                        communeAddressView.setVisibility(View.GONE);
                        communeAddressSpinner.setVisibility(View.VISIBLE);
                        communeAddressSpinner.setEnabled(true);
                        villageAddressView.setVisibility(View.GONE);
                        villageAddressSpinner.setVisibility(View.VISIBLE);
                        villageAddressSpinner.setEnabled(true);
                    }
                    // Picking a current-address district locks the birth village spinner under the
                    // same resubmit exception.
                    if (!resubmitMode || birthVillageView.getVisibility() == View.GONE)
                        birthVillageSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        communeAddressSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isUnselected(districtAddressSpinner) &&
                            districtAddressView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.dis_current_address_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // cadDistrictCode is the parent code for the current-address commune list.
                        loadAddresses(cadDistrictCode, TAG_CAD_COMMUNE);
                    }
                }
                return true;
            }
        });
        communeAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!communeAddressSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setCadCommune(addresses.get(i - 1).getAddress_code());
                    userDetails.setCadCommuneName(addresses.get(i - 1).getAddress_name());
                    cadCommuneCode = addresses.get(i- 1).getAddress_code();
                    villageAddressSpinner.setSelection(0);
                    if (resubmitMode) {
                        villageAddressView.setVisibility(View.GONE);
                        villageAddressSpinner.setVisibility(View.VISIBLE);
                        villageAddressSpinner.setEnabled(true);
                    }
                    // Picking a current-address commune locks the current-address province spinner
                    // under the same resubmit exception.
                    if (!resubmitMode || provinceAddressView.getVisibility() == View.GONE)
                        provinceAddressSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        villageAddressSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isUnselected(communeAddressSpinner) &&
                            communeAddressView.getVisibility() == View.GONE) {
                        showError(getString(R.string.error),
                                getString(R.string.co_current_address_required),
                                DialogType.ERROR, getString(R.string.close));
                    } else {
                        // cadCommuneCode is the parent code for the current-address village list.
                        loadAddresses(cadCommuneCode, TAG_CAD_VILLAGE);
                    }
                }
                return true;
            }
        });
        villageAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!villageAddressSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setCadVillage(addresses.get(i - 1).getAddress_code());
                    userDetails.setCadVillageName(addresses.get(i - 1).getAddress_name());
                    cadVillageCode = addresses.get(i - 1).getAddress_code();
                    // Picking a current-address village locks the current-address district
                    // spinner, the last lock in the chain.
                    if (districtAddressView.getVisibility() == View.GONE || !resubmitMode)
                        districtAddressSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Rows after the placeholder follow businessTypes in order, so row i stores the code and
        // description of entry i - 1.
        businessTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!businessTypeSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setBusinessType(businessTypes.get(i - 1).getCode());
                    userDetails.setBusinessTypeName(businessTypes.get(i - 1).getDesc());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same row-to-entry mapping as business type, reading the occupations list.
        occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!occupationSpinner.getSelectedItem().toString().
                        equalsIgnoreCase("Please Select")) {
                    userDetails.setOccupation(occupations.get(i - 1).getCode());
                    userDetails.setOccupationName(occupations.get(i - 1).getDesc());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The unchecked call that fires when the other radio takes over is ignored; gender gets
        // the short code used for verification and userDetails the full word.
        maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) return;
                gender = "M";
                userDetails.setGender("MALE");
            }
        });

        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) return;
                gender = "F";
                userDetails.setGender("FEMALE");
            }
        });

        // Runs validateForm, then looks at the existing account entry for the chosen currency and
        // either shows an error for its status or submits.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    // Finds the entry whose currency matches the selected one ignoring case; if
                    // none matches, the click ends with nothing shown or sent.
                    for (int i = 0; i < dbaCurrencyList.size(); i++) {
                        if (userDetails.getDbaCurrency().equalsIgnoreCase(dbaCurrencyList.get(i).
                                getCurrency())) {
                            // Status S shows the pending approval message, D the visit-branch
                            // message and A the one-account-allowed message; none of them submit.
                            if ("S".equalsIgnoreCase(dbaCurrencyList.get(i).getDbaStatus())) {
                                showError(getString(R.string.error),
                                        getString(R.string.dba_pending_approval),
                                        DialogType.ERROR, getString(R.string.close));
                            } else if ("D".equalsIgnoreCase(dbaCurrencyList.get(i).getDbaStatus())) {
                                showError(getString(R.string.error),
                                        getString(R.string.visit_branch_for_dba_creation),
                                        DialogType.ERROR, getString(R.string.close));
                            } else if ("A".equalsIgnoreCase(dbaCurrencyList.get(i).getDbaStatus())) {
                                showError(getString(R.string.error),
                                        getString(R.string.one_dba_allowed),
                                        DialogType.ERROR, getString(R.string.close));
                            } else if ("R".equalsIgnoreCase(dbaCurrencyList.get(i).getDbaStatus()) &&
                                    !resubmitMode) {
                                    // Status R blocks a new application with the
                                    // rejected-submission message; in resubmit mode an R entry
                                    // passes to submitApplication instead.
                                    showError(getString(R.string.error),
                                            getString(R.string.submit_rejected_dba_err),
                                            DialogType.ERROR, getString(R.string.close));
                            } else {
                                // Any other status for the matched currency goes on to submission.
                                submitApplication();
                            }
                            // Only the first matching entry is considered; the loop stops here
                            // whatever the outcome.
                            return;
                        }
                    }
                }
            }
        });

        // Tapping a prefilled name swaps it for the spinner and loads that level at once, using
        // the seeded parent code of the level above.
        birthProvinceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                birthProvinceView.setVisibility(View.GONE);
                birthProvinceSpinner.setVisibility(View.VISIBLE);
                loadAddresses("KH", TAG_BIRTH_PROVINCE);
            }
        });

        birthDistrictView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                birthDistrictView.setVisibility(View.GONE);
                birthDistrictSpinner.setVisibility(View.VISIBLE);
                loadAddresses(provinceCode, TAG_BIRTH_DISTRICT);
            }
        });

        birthCommuneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                birthCommuneView.setVisibility(View.GONE);
                birthCommuneSpinner.setVisibility(View.VISIBLE);
                loadAddresses(districtCode, TAG_BIRTH_COMMUNE);
            }
        });

        birthVillageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                birthVillageView.setVisibility(View.GONE);
                birthVillageSpinner.setVisibility(View.VISIBLE);
                loadAddresses(communeCode, TAG_BIRTH_VILLAGE);
            }
        });

        provinceAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                provinceAddressView.setVisibility(View.GONE);
                provinceAddressSpinner.setVisibility(View.VISIBLE);
                loadAddresses("KH", TAG_CAD_PROVINCE);
            }
        });

        districtAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                districtAddressView.setVisibility(View.GONE);
                districtAddressSpinner.setVisibility(View.VISIBLE);
                loadAddresses(cadProvinceCode, TAG_CAD_DISTRICT);
            }
        });

        communeAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                communeAddressView.setVisibility(View.GONE);
                communeAddressSpinner.setVisibility(View.VISIBLE);
                loadAddresses(cadDistrictCode, TAG_CAD_COMMUNE);
            }
        });

        villageAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                villageAddressView.setVisibility(View.GONE);
                villageAddressSpinner.setVisibility(View.VISIBLE);
                loadAddresses(cadCommuneCode, TAG_CAD_VILLAGE);
            }
        });

        // Position 0 is the placeholder: its text still goes into userDetails, but dbaCurrency
        // becomes null, which validateForm rejects.
        dbaCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                userDetails.setDbaCurrency(currencyNames.get(i));
                dbaCurrency = i == 0 ? null : currencyNames.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Customer verification needs the birth date and gender, so both are checked before the
        // call; length 10 matches the dd-MM-yyyy text that the date pickers write.
        dbaCurrencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dateOfBirthView.getText() != null &&
                        dateOfBirthView.getText().toString().length() == 10) {

                    if (gender != null) {
                        // The spinner is shown before verification runs but receives its list only
                        // when the reply arrives, in setupDbaCurrencySpinner.
                        dbaCurrencySpinner.setVisibility(View.VISIBLE);
                        dbaCurrencyView.setVisibility(View.GONE);

                        verifyCustomer();
                    } else {
                        showError(getString(R.string.error),
                                getString(R.string.gender_required), DialogType.ERROR,
                                getString(R.string.close));
                    }

                } else {
                    // Focus moves to the birth date view before the missing-date error is shown.
                    dateOfBirthView.requestFocus();
                    showError(getString(R.string.error),
                            getString(R.string.err_dob), DialogType.ERROR,
                            getString(R.string.close));
                }
            }
        });

        // The submit button is enabled, with the active background, only while the terms box is
        // checked; unchecking disables it again.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    submitButton.setBackground(getDrawable(R.drawable.bg_blue_light));
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setBackground(getDrawable(R.drawable.bg_btn_disable_grey));
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Copies the text fields and fixed KH country codes into userDetails, adds the normalised
     * phone, the income without commas and any rejected reference, then posts it. On HTTP 200 a
     * wrapper code of 000 leads to the inner response_code check; other wrapper codes are read as
     * IpayError, and any other HTTP status shows the generic server error.
     */
    private void submitApplication() {
        // Dates are sent as the dd-MM-yyyy text shown in the date views, not as the stored
        // millisecond values.
        userDetails.setDateOfBirth((String) dateOfBirthView.getText());
        userDetails.setLegalIssueDate((String) idIssueDateView.getText());
        userDetails.setLegalExpiryDate((String) idExpireDateView.getText());
        userDetails.setFirstnameEng(firstNameEdit.getText().toString());
        userDetails.setLastnameEng(lastNameEdit.getText().toString());
        userDetails.setFullnameKh(khNameEdit.getText().toString());
        userDetails.setLegalIdNumber(idNumberEdit.getText().toString());
        userDetails.setCountry("KH");
        userDetails.setBirthCountry("KH");
        userDetails.setStreet(birthStreetEdit.getText().toString());
        userDetails.setCadStreet(cadStreetEdit.getText().toString());
        userDetails.setHouseNo(houseNoEdit.getText().toString());
        // The session phone is normalised to the leading-zero local form through formatPhoneNumber
        // before sending.
        userDetails.setPhoneNumber(formatPhoneNumber(AppContext.getSession().getPhoneNumber()));
        userDetails.setIncome(AmountTextWatcher.stripCommas(incomeEdit.getText().toString()));
        // Null for a new application; the stored reference from rejected data for a resubmission.
        userDetails.setDbaReference(dbaReference);

        String url = AppContext.getSession().getDbaCreateUrl();
        String deviceId = DeviceInfo.getDeviceId(ActDigitalBankAccount.this);

        showProgress(true);
        AppContext.getApiClient(this).post(userDetails, url, deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int httpStatusCode) {
                        showProgress(false);
                        if (httpStatusCode == 200) {
                            JsonMapper jsonMapper = new JsonMapper();
                            IpayResponseObject object = jsonMapper.fromJson(response,
                                    IpayResponseObject.class);
                            // Success here is an exact match on 000, while the other replies in
                            // this class use ResponseCode.success.matches.
                            boolean requestSuccessful = object.getResponseCode().equals("000");
                            JsonElement jsonObj = object.getResponseObject();

                            if (requestSuccessful) {
                                DBACreateResponse dbaResponse = jsonMapper.fromJsonTree(jsonObj,
                                        DBACreateResponse.class);
                                // Even with a successful wrapper the inner response_code must be
                                // 000; any other value shows the inner response_msg.
                                if (dbaResponse.getResponse_code().equals("000")) {
                                    // The value 2 passed with the success dialog equals the
                                    // request code that onActivityResult checks before calling
                                    // openHomeOrPending.
                                    showErrorIfSessionActive(getString(R.string.dba_complete),
                                            getString(R.string.dba_complete_msg),
                                            DialogType.SUCCESS,
                                            2, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), dbaResponse.getResponse_msg(),
                                            DialogType.ERROR, getString(R.string.close));
                                }
                            } else {
                                IpayError error = jsonMapper.fromJson(jsonObj.toString(),
                                        IpayError.class);
                                // Error code 504 gets the connection dialog; other errors show the
                                // server's message, or the generic server error when the message
                                // is null.
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops),
                                            getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION,
                                            504,
                                            getString(R.string.close));
                                } else {
                                    if (error.getErrorMessage() != null) {
                                        showError(getString(R.string.error),
                                                error.getErrorMessage(),
                                                DialogType.ERROR, getString(R.string.close));
                                    } else {
                                        showError(getString(R.string.error),
                                                getString(R.string.error_server),
                                                DialogType.ERROR, getString(R.string.close));
                                    }
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Fetches both job lists in one request, rebuilding businessTypes and occupations and their
     * spinners with a placeholder first, so spinner row n maps to list entry n - 1; in resubmit
     * mode it then prefills the form.
     */
    private void loadBusinessAndOccupations() {
        // Both lists are replaced before the request, so the job selection handlers read empty
        // lists until the reply is handled.
        businessTypes = new ArrayList<>();
        occupations = new ArrayList<>();

        String url = AppContext.getSession().getDbaJobListUrl();
        String deviceId = DeviceInfo.getDeviceId(ActDigitalBankAccount.this);

        showProgress(true);
        AppContext.getApiClient(this).fetch(null, url, deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int httpStatusCode) {
                        showProgress(false);
                        if (httpStatusCode == 200) {
                            // Parsing is inside a try block, so any exception while reading the
                            // reply shows the generic server error instead of prefilling.
                            try {
                                JsonMapper jsonMapper = new JsonMapper();
                                IpayResponseObject object = jsonMapper.fromJson(response,
                                        IpayResponseObject.class);
                                boolean requestSuccessful = ResponseCode.success.matches(object.getResponseCode());
                                if (requestSuccessful) {
                                    DBAJobListResponse jobList = jsonMapper.fromJson(
                                            object.getResponseObject().toString(),
                                            DBAJobListResponse.class);
                                    List<String> bsList = new ArrayList<>();
                                    bsList.add("Please Select");
                                    for (int i = 0; i < jobList.getDbaBussinessTypes().size(); i++) {
                                        DBAJobData dbaJobData = jobList.getDbaBussinessTypes().get(i);
                                        businessTypes.add(dbaJobData);
                                        bsList.add(dbaJobData.getDesc());
                                    }
                                    fillSpinner(bsList, TAG_BUSINESS);

                                    List<String> ocList = new ArrayList<>();
                                    ocList.add("Please Select");
                                    for (int i = 0; i < jobList.getDbaOccupations().size(); i++) {
                                        DBAJobData dbaJobData = jobList.getDbaOccupations().get(i);
                                        occupations.add(dbaJobData);
                                        ocList.add(dbaJobData.getDesc());
                                    }
                                    fillSpinner(ocList, TAG_OCCUPATION);
                                    // Prefilling happens only after both lists are filled, because
                                    // fillRejectedData searches them for the rejected codes to
                                    // find spinner positions.
                                    if (resubmitMode)
                                        fillRejectedData(rejectedDetails);
                                } else {
                                    IpayError error = jsonMapper.fromJson(
                                            object.getResponseObject().toString(),
                                            IpayError.class);
                                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                                        showErrorIfSessionActive(getString(R.string.oops),
                                                getString(R.string.error_internet_connection),
                                                DialogType.CONNECTION,
                                                504,
                                                getString(R.string.close));
                                    } else {
                                        if (error.getErrorMessage() != null) {
                                            showError(getString(R.string.error),
                                                    error.getErrorMessage(),
                                                    DialogType.ERROR, getString(R.string.close));
                                        } else {
                                            showError(getString(R.string.error),
                                                    getString(R.string.error_server),
                                                    DialogType.ERROR, getString(R.string.close));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                showError(getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    /**
     * Prefills the form from a rejected application: shows the remark, copies text fields,
     * restores spinner positions from stored codes or labels, seeds address codes and names into
     * both the fields and userDetails, and shows the names in text views with the address spinners
     * hidden. English names and the ID number and type are locked; other fields stay editable.
     */
    private void fillRejectedData(DBAUserDetails rejectedDetails) {
        // The server's remark is placed inside a red font tag and the whole string is parsed as
        // HTML below.
        String remarkHtml = "Digital Savings account submission is reject due to <font color = '#EF4B4B'>" +
                rejectedDetails.getRemark() + "</font>. Please resubmit to proceed.";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rejectRemarkView.setText(Html.fromHtml(remarkHtml, Html.FROM_HTML_MODE_COMPACT));
        } else {
            rejectRemarkView.setText(Html.fromHtml(remarkHtml));
        }
        firstNameEdit.setText(rejectedDetails.getFirstnameEng());
        firstNameEdit.setEnabled(false);
        lastNameEdit.setText(rejectedDetails.getLastnameEng());
        lastNameEdit.setEnabled(false);
        khNameEdit.setText(rejectedDetails.getFullnameKh());
        // Any resident value other than Y selects No.
        if ("Y".equalsIgnoreCase(rejectedDetails.getResident())) {
            residentSpinner.setSelection(1);
        } else {
            residentSpinner.setSelection(2);
        }
        dateOfBirthView.setText(rejectedDetails.getDateOfBirth());
        // Checking a radio runs its listener, which sets gender and the userDetails gender; any
        // value other than MALE selects female.
        if ("MALE".equalsIgnoreCase(rejectedDetails.getGender()))
            maleRadio.setChecked(true);
        else
            femaleRadio.setChecked(true);
        String maritalStatus = rejectedDetails.getMaritalStatus();
        // Labels map to positions 1 to 3 ignoring case; any other value, including null, selects
        // position 4, Widower.
        if ("Married".equalsIgnoreCase(maritalStatus)) {
            maritalStatusSpinner.setSelection(1);
        } else if ("Single".equalsIgnoreCase(maritalStatus)) {
            maritalStatusSpinner.setSelection(2);
        } else if ("Widow".equalsIgnoreCase(maritalStatus)) {
            maritalStatusSpinner.setSelection(3);
        } else {
            maritalStatusSpinner.setSelection(4);
        }
        idNumberEdit.setText(rejectedDetails.getLegalIdNumber());
        idNumberEdit.setEnabled(false);
        // Any ID type other than N selects Passport; the spinner is then locked along with the ID
        // number.
        if ("N".equalsIgnoreCase(rejectedDetails.getLegalIdType())) {
            idTypeSpinner.setSelection(1);
        } else {
            idTypeSpinner.setSelection(2);
        }
        idTypeSpinner.setEnabled(false);
        // Issue and expiry dates are restored as text only; issueDateMillis and expireDateMillis
        // stay 0, so the ID date dialogs open on their defaults.
        idIssueDateView.setText(rejectedDetails.getLegalIssueDate());
        idExpireDateView.setText(rejectedDetails.getLegalExpiryDate());

        birthStreetEdit.setText(rejectedDetails.getStreet());
        cadStreetEdit.setText(rejectedDetails.getCadStreet());
        houseNoEdit.setText(rejectedDetails.getHouseNo());
        incomeEdit.setText(rejectedDetails.getIncome());

        // Seeding every parent code lets any single level be reloaded from its text view without
        // re-choosing the levels above.
        provinceCode = rejectedDetails.getProvince();
        districtCode = rejectedDetails.getDistrict();
        communeCode = rejectedDetails.getCommune();
        villageCode = rejectedDetails.getVillage();
        cadProvinceCode = rejectedDetails.getCadProvince();
        cadDistrictCode = rejectedDetails.getCadDistrict();
        cadCommuneCode = rejectedDetails.getCadCommune();
        cadVillageCode = rejectedDetails.getCadVillage();
        businessType = rejectedDetails.getBusinessType();
        occupation = rejectedDetails.getOccupation();
        // userDetails receives the codes directly because no address selection handler runs while
        // the levels show as text.
        userDetails.setProvince(provinceCode);
        userDetails.setDistrict(districtCode);
        userDetails.setCommune(communeCode);
        userDetails.setVillage(villageCode);
        userDetails.setCadProvince(cadProvinceCode);
        userDetails.setCadDistrict(cadDistrictCode);
        userDetails.setCadCommune(cadCommuneCode);
        userDetails.setCadVillage(cadVillageCode);
        userDetails.setBusinessType(businessType);
        userDetails.setOccupation(occupation);

        birthProvinceView.setText(rejectedDetails.getProvinceName());
        birthDistrictView.setText(rejectedDetails.getDistrictName());
        birthCommuneView.setText(rejectedDetails.getCommuneName());
        birthVillageView.setText(rejectedDetails.getVillageName());
        provinceAddressView.setText(rejectedDetails.getCadProvinceName());
        districtAddressView.setText(rejectedDetails.getCadDistrictName());
        communeAddressView.setText(rejectedDetails.getCadCommuneName());
        villageAddressView.setText(rejectedDetails.getCadVillageName());

        userDetails.setProvinceName(rejectedDetails.getProvinceName());
        userDetails.setDistrictName(rejectedDetails.getDistrictName());
        userDetails.setCommuneName(rejectedDetails.getCommuneName());
        userDetails.setVillageName(rejectedDetails.getVillageName());
        userDetails.setCadProvinceName(rejectedDetails.getCadProvinceName());
        userDetails.setCadDistrictName(rejectedDetails.getCadDistrictName());
        userDetails.setCadCommuneName(rejectedDetails.getCadCommuneName());
        userDetails.setCadVillageName(rejectedDetails.getCadVillageName());

        // Visible text views make validateForm and the cascade touch checks treat every address
        // level as already filled.
        birthProvinceView.setVisibility(View.VISIBLE);
        birthDistrictView.setVisibility(View.VISIBLE);
        birthCommuneView.setVisibility(View.VISIBLE);
        birthVillageView.setVisibility(View.VISIBLE);
        provinceAddressView.setVisibility(View.VISIBLE);
        districtAddressView.setVisibility(View.VISIBLE);
        communeAddressView.setVisibility(View.VISIBLE);
        villageAddressView.setVisibility(View.VISIBLE);

        // The spinner position is the list index plus one for the placeholder; with no matching
        // code the placeholder stays and validateForm asks for a choice.
        for (int i = 0; i < businessTypes.size(); i++) {
            if (businessTypes.get(i).getCode().equalsIgnoreCase(rejectedDetails.getBusinessType())) {
                businessTypeSpinner.setSelection(i + 1);
                break;
            }
        }

        for (int i = 0; i < occupations.size(); i++) {
            if (occupations.get(i).getCode().equalsIgnoreCase(rejectedDetails.getOccupation())) {
                occupationSpinner.setSelection(i + 1);
                break;
            }
        }

        // Restores the income currency by position in the fixed list; an unknown value leaves the
        // placeholder selected.
        String incomeCurrency = rejectedDetails.getIncomeCurrency();
        if ("KHR".equalsIgnoreCase(incomeCurrency)) {
            incomeCurrencySpinner.setSelection(1);
        } else if ("THB".equalsIgnoreCase(incomeCurrency)) {
            incomeCurrencySpinner.setSelection(2);
        } else if ("USD".equalsIgnoreCase(incomeCurrency)) {
            incomeCurrencySpinner.setSelection(3);
        }
        // Spinners are hidden so each level shows only its prefilled name until that text view is
        // tapped.
        birthProvinceSpinner.setVisibility(View.GONE);
        birthDistrictSpinner.setVisibility(View.GONE);
        birthCommuneSpinner.setVisibility(View.GONE);
        birthVillageSpinner.setVisibility(View.GONE);
        provinceAddressSpinner.setVisibility(View.GONE);
        districtAddressSpinner.setVisibility(View.GONE);
        communeAddressSpinner.setVisibility(View.GONE);
        villageAddressSpinner.setVisibility(View.GONE);
        // Hiding the currency view skips customer verification; the account currency spinner gets
        // the full currencyNames list directly below.
        dbaCurrencyView.setVisibility(View.GONE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, currencyNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        dbaCurrencySpinner.setAdapter(adapter);
        // Positions follow the full list, KHR 1, THB 2, USD 3, because setupDbaCurrencySpinner has
        // not removed anything on this path.
        String dbaCurrencyCode = rejectedDetails.getDbaCurrency();
        if ("KHR".equalsIgnoreCase(dbaCurrencyCode)) {
            dbaCurrencySpinner.setSelection(1);
        } else if ("THB".equalsIgnoreCase(dbaCurrencyCode)) {
            dbaCurrencySpinner.setSelection(2);
        } else if ("USD".equalsIgnoreCase(dbaCurrencyCode)) {
            dbaCurrencySpinner.setSelection(3);
        }
        // The reference is sent back on submission, and dbaCurrency is set from the stored code
        // directly rather than through the spinner listener.
        dbaReference = rejectedDetails.getDbaReference();
        dbaCurrency = dbaCurrencyCode;
    }


    /**
     * Posts the parent code, KH for provinces, and on success replaces the shared addresses list
     * with the reply before filling the spinner chosen by tag; because the list is shared, it
     * always holds the last level loaded.
     */
    private void loadAddresses(String addressCode, final int tag) {
        GetAddressRequest addressRequest = new GetAddressRequest();
        addressRequest.setAddress_code(addressCode);

        String url = AppContext.getSession().getDbaAddressUrl();
        String deviceId = DeviceInfo.getDeviceId(ActDigitalBankAccount.this);

        showProgress(true);
        AppContext.getApiClient(this).post(addressRequest, url, deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int httpStatusCode) {
                        showProgress(false);
                        if (httpStatusCode == 200) {
                            JsonMapper jsonMapper = new JsonMapper();
                            IpayResponseObject object = jsonMapper.fromJson(response,
                                    IpayResponseObject.class);
                            // Wrapper success uses ResponseCode.success.matches; a failure is read
                            // as IpayError with the same 504 and message handling as the other
                            // requests.
                            boolean requestSuccessful = ResponseCode.success.matches(object.getResponseCode());
                            JsonElement jsonObj = object.getResponseObject();

                            if (requestSuccessful) {
                                DbaAddressResponse addressResponse = jsonMapper.fromJson(jsonObj.toString(),
                                        DbaAddressResponse.class);
                                List<String> spnList = new ArrayList<>();
                                spnList.add("Please Select");
                                // The previous level's entries are discarded before adding, so row
                                // i of the new spinner lines up with entry i - 1.
                                addresses.clear();
                                for (int i = 0; i < addressResponse.getListAddress().size(); i++) {
                                    DBAAddressData addressData = addressResponse.getListAddress().get(i);
                                    addresses.add(addressData);
                                    spnList.add(addressData.getAddress_name());
                                }
                                // Selecting row 0 when the adapter is installed fires the level's
                                // handler with the placeholder, which it skips.
                                fillSpinner(spnList, tag);
                            } else {
                                IpayError error = jsonMapper.fromJson(jsonObj.toString(),
                                        IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops),
                                            getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION,
                                            504,
                                            getString(R.string.close));
                                } else {
                                    if (error.getErrorMessage() != null) {
                                        showError(getString(R.string.error),
                                                error.getErrorMessage(),
                                                DialogType.ERROR, getString(R.string.close));
                                    } else {
                                        showError(getString(R.string.error),
                                                getString(R.string.error_server),
                                                DialogType.ERROR, getString(R.string.close));
                                    }
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Installs an adapter on the spinner picked by tag, resets it to the placeholder and, for the
     * eight address tags, opens its dropdown at once so the user picks from the list just loaded.
     * The size check is true for both callers, which add a placeholder first; an unknown tag does
     * nothing.
     */
    private void fillSpinner(List<String> list, int tag) {
        if (list.size() > 0) {
            if (tag == TAG_BIRTH_PROVINCE) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                birthProvinceSpinner.setAdapter(adapter);
                birthProvinceSpinner.setSelection(0);
                // Opening the dropdown here replaces the touch the listener consumed, so each tap
                // shows the list fetched for that tap.
                birthProvinceSpinner.performClick();
            } else if (tag == TAG_BIRTH_DISTRICT) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                birthDistrictSpinner.setAdapter(adapter);
                birthDistrictSpinner.setSelection(0);
                birthDistrictSpinner.performClick();
            } else if (tag == TAG_BIRTH_COMMUNE) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                birthCommuneSpinner.setAdapter(adapter);
                birthCommuneSpinner.setSelection(0);
                birthCommuneSpinner.performClick();
            } else if (tag == TAG_BIRTH_VILLAGE) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                birthVillageSpinner.setAdapter(adapter);
                birthVillageSpinner.setSelection(0);
                birthVillageSpinner.performClick();
            } else if (tag == TAG_CAD_PROVINCE) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                provinceAddressSpinner.setAdapter(adapter);
                provinceAddressSpinner.setSelection(0);
                provinceAddressSpinner.performClick();
            } else if (tag == TAG_CAD_DISTRICT) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                districtAddressSpinner.setAdapter(adapter);
                districtAddressSpinner.setSelection(0);
                districtAddressSpinner.performClick();
            } else if (tag == TAG_CAD_COMMUNE) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                communeAddressSpinner.setAdapter(adapter);
                communeAddressSpinner.setSelection(0);
                communeAddressSpinner.performClick();
            }  else if (tag == TAG_CAD_VILLAGE) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                villageAddressSpinner.setAdapter(adapter);
                villageAddressSpinner.setSelection(0);
                villageAddressSpinner.performClick();
            }  else if (tag == TAG_BUSINESS) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                businessTypeSpinner.setAdapter(adapter);
                // Business and occupation lists are filled at start-up and do not pop open.
                businessTypeSpinner.setSelection(0);
            }  else if (tag == TAG_OCCUPATION) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                occupationSpinner.setAdapter(adapter);
                occupationSpinner.setSelection(0);
            }
        }
    }

    /**
     * Sends the ID number, the birth date text, the M or F gender code and the session phone as
     * stored, not passed through formatPhoneNumber; a successful reply's new-customer flag shapes
     * the account currency list.
     */
    private void verifyCustomer() {
        CusVerificationRequest verificationRequest = new CusVerificationRequest();
        verificationRequest.setLegal_number(idNumberEdit.getText().toString());
        verificationRequest.setBirth_date((String) dateOfBirthView.getText());
        verificationRequest.setGender(gender);
        verificationRequest.setPhone(AppContext.getSession().getPhoneNumber());

        String url = AppContext.getSession().getCustomerVerificationUrl();
        String deviceId = DeviceInfo.getDeviceId(ActDigitalBankAccount.this);

        showProgress(true);
        AppContext.getApiClient(this).post(verificationRequest, url, deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int httpStatusCode) {
                        showProgress(false);
                        if (httpStatusCode == 200) {
                            // Any exception while parsing the reply shows the generic server
                            // error, leaving the currency spinner without a new list.
                            try {
                                JsonMapper jsonMapper = new JsonMapper();
                                IpayResponseObject object = jsonMapper.fromJson(response,
                                        IpayResponseObject.class);
                                boolean requestSuccessful = ResponseCode.success.matches(object.getResponseCode());
                                if (requestSuccessful) {
                                    CusVerificationResponse verificationResponse =
                                            jsonMapper.fromJson(object.getResponseObject().toString(),
                                                    CusVerificationResponse.class);
                                    setupDbaCurrencySpinner(verificationResponse.getNewCustomer());
                                } else {
                                    IpayError error = jsonMapper.fromJson(
                                            object.getResponseObject().toString(),
                                            IpayError.class);
                                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                                        showErrorIfSessionActive(getString(R.string.oops),
                                                getString(R.string.error_internet_connection),
                                                DialogType.CONNECTION,
                                                504,
                                                getString(R.string.close));
                                    } else {
                                        if (error.getErrorMessage() != null) {
                                            showError(getString(R.string.error),
                                                    error.getErrorMessage(),
                                                    DialogType.ERROR, getString(R.string.close));
                                        } else {
                                            showError(getString(R.string.error),
                                                    getString(R.string.error_server),
                                                    DialogType.ERROR, getString(R.string.close));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                showError(getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Removing index 2 from the shared list shifts USD from index 3 to 2; the account currency
     * listener reads the same list, so stored values still match the rows shown. The dropdown is
     * opened as soon as the list is installed.
     */
    private void setupDbaCurrencySpinner(String newAccount) {
        // new customers are not offered the THB entry
        if ("Y".equalsIgnoreCase(newAccount))
            currencyNames.remove(2);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, currencyNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        dbaCurrencySpinner.setAdapter(adapter);
        dbaCurrencySpinner.performClick();
    }

    /**
     * Checks fields top to bottom and shows an error for the first failure only, returning false;
     * income is checked only after every other field passes and reports through setError on the
     * field instead of a dialog.
     */
    private boolean validateForm() {
        // An empty income becomes empty text; otherwise the commas are stripped so the length test
        // sees the digits.
        String income = TextUtils.isEmpty(incomeEdit.getText().toString()) ? "" :
                AmountTextWatcher.stripCommas(incomeEdit.getText().toString());

        if (lastNameEdit.getText().toString().isEmpty()) {
            lastNameEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.err_last_name), DialogType.ERROR,
                    getString(R.string.close));
        } else if (firstNameEdit.getText().toString().isEmpty()) {
            firstNameEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.err_first_name), DialogType.ERROR,
                    getString(R.string.close));
        } else if (khNameEdit.getText().toString().isEmpty()) {
            khNameEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.full_name_kh_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (residentSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_title))) {
            showError(getString(R.string.error),
                    getString(R.string.resident_select_err), DialogType.ERROR,
                    getString(R.string.close));
        } else if (dateOfBirthView.getText() == null ||
                dateOfBirthView.getText().toString().length() != 10) {
            dateOfBirthView.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.err_dob), DialogType.ERROR,
                    getString(R.string.close));
        } else if (gender == null) {
            showError(getString(R.string.error),
                    getString(R.string.gender_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (maritalStatusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_title))) {
            showError(getString(R.string.error),
                    getString(R.string.martial_status_err), DialogType.ERROR,
                    getString(R.string.close));
        } else if (idTypeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_title))) {
            showError(getString(R.string.error),
                    getString(R.string.id_type_select_err), DialogType.ERROR,
                    getString(R.string.close));
        } else if (idNumberEdit.getText().toString().isEmpty()) {
            idNumberEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.id_number_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (idIssueDateView.getText().toString().isEmpty()) {
            idIssueDateView.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.id_issue_date_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (idExpireDateView.getText().toString().isEmpty()) {
            idExpireDateView.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.id_expire_date_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(birthProvinceSpinner) && birthProvinceView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.birth_province_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(birthDistrictSpinner) && birthDistrictView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.birth_district_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(birthCommuneSpinner) && birthCommuneView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.birth_commune_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(birthVillageSpinner) && birthVillageView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.birth_village_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (birthStreetEdit.getText().toString().isEmpty()) {
            birthStreetEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.err_birth_street), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(provinceAddressSpinner) && provinceAddressView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.pro_crr_address_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(districtAddressSpinner) && districtAddressView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.dis_current_address_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(communeAddressSpinner) && communeAddressView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.co_current_address_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(villageAddressSpinner) && villageAddressView.getVisibility() == View.GONE) {
            showError(getString(R.string.error),
                    getString(R.string.village_curr_address_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (cadStreetEdit.getText().toString().isEmpty()) {
            cadStreetEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.err_current_street), DialogType.ERROR,
                    getString(R.string.close));
        } else if (houseNoEdit.getText().toString().isEmpty()) {
            houseNoEdit.requestFocus();
            showError(getString(R.string.error),
                    getString(R.string.err_house_no), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(businessTypeSpinner)) {
            showError(getString(R.string.error),
                    getString(R.string.business_type_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (isUnselected(occupationSpinner)) {
            showError(getString(R.string.error),
                    getString(R.string.occupation_required), DialogType.ERROR,
                    getString(R.string.close));
        } else if (incomeCurrencySpinner.getSelectedItem().toString().
                equalsIgnoreCase("Select Currency")) {
            showError(getString(R.string.error),
                    getString(R.string.income_currency_select_err), DialogType.ERROR,
                    getString(R.string.close));
        } else if (dbaCurrency == null) {
            showError(getString(R.string.error),
                    getString(R.string.dba_currency_select_err), DialogType.ERROR,
                    getString(R.string.close));
        } else {
            if (income.length() < 1) {
                incomeEdit.requestFocus();
                incomeEdit.setError(getString(R.string.err_income_amount));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills and locks the English names from the session; a non-empty session national ID sets ID
     * type position 1, else an intent passport sets position 2, and with neither the ID fields
     * stay editable.
     */
    private void prefillFromSession() {
        firstNameEdit.setText(AppContext.getSession().getFirstName());
        firstNameEdit.setEnabled(false);
        lastNameEdit.setText(AppContext.getSession().getLastName());
        lastNameEdit.setEnabled(false);
        if (!"".equals(AppContext.getSession().getNationalId())) {
            idNumberEdit.setText(AppContext.getSession().getNationalId());
            idNumberEdit.setEnabled(false);
            // Selecting National ID runs the ID type listener, which stores N in userDetails.
            idTypeSpinner.setSelection(1);
            idTypeSpinner.setEnabled(false);
        } else {
            if (passport != null) {
                idNumberEdit.setText(passport);
                idNumberEdit.setEnabled(false);
                idTypeSpinner.setSelection(2);
                idTypeSpinner.setEnabled(false);
            }
        }
    }

    /**
     * Opens the birth date dialog at the date held in calendar, today at first and then the last
     * pick, with the latest allowed date 18 years before today.
     */
    private void showBirthDatePicker() {
        Calendar c = Calendar.getInstance();
        // Moves a copy of today back 18 years for the maximum; calendar itself is only the
        // dialog's start date.
        c.add(Calendar.YEAR, -18);
        final DatePickerDialog datepickerdialog = new DatePickerDialog(
                ActDigitalBankAccount.this, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datepickerdialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        datepickerdialog.show();
    }

    /**
     * Opens the issue or expiry dialog for textView; the tag picks which stored millis seed the
     * dialog and which limit applies. Issue dates may go up to one day past now; expiry dates must
     * fall at least one day after the issue date, or after now when no issue date is picked.
     */
    private void showDocumentDatePicker(final TextView textView, final String tag) {
        final Calendar c = Calendar.getInstance();
        if (tag.equals(TAG_ISSUE_DATE)) {
            // A previous issue pick reopens at that date; otherwise the dialog starts at today.
            if (issueDateMillis > 0) {
                c.setTimeInMillis(issueDateMillis);
            }
        } else if (tag.equals(TAG_EXPIRE_DATE)) {
            long expireMillis = expireDateMillis;
            if (expireMillis == 0) {
                // no expiry chosen yet: default to the day after the issue date, or after today
                if (issueDateMillis == 0) {
                    // 86400000 ms is one day, so an unset expiry defaults to the day after now or
                    // the day after the picked issue date.
                    expireMillis = c.getTimeInMillis() + 86400000;
                } else {
                    expireMillis = issueDateMillis + 86400000;
                }
            }
            c.setTimeInMillis(expireMillis);
        }
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mMonth = c.get(Calendar.MONTH);
        int mYear = c.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                R.style.TimePickerTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Builds dd-MM-yyyy, e.g. dayOfMonth 5 and monthOfYear 2 give 05-03-
                        // followed by the year, matching the birth date format.
                        String day, month;
                        int mon = monthOfYear + 1;
                        month = mon > 9 ? String.valueOf(mon) : "0" + mon;
                        day = dayOfMonth < 10 ?
                                "0" + dayOfMonth : String.valueOf(dayOfMonth);
                        String dob = day + "-" + month + "-" + year;
                        textView.setText(dob);
                        // Only the date fields change, so the stored millis keep the time of day
                        // from when the dialog opened.
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Storing the millis lets the next expiry dialog set its minimum one day
                        // after this issue date.
                        if (tag.equals(TAG_ISSUE_DATE)) {
                            issueDateMillis = c.getTimeInMillis();
                        } else if (tag.equals(TAG_EXPIRE_DATE)) {
                            expireDateMillis = c.getTimeInMillis();
                        }
                    }
                }, mYear, mMonth, mDay);
        // The issue limit is a maximum and the expiry limit a minimum; both are computed when the
        // dialog opens, not when a date is picked.
        if (tag.equals(TAG_ISSUE_DATE)) {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 86400000);
        } else if (tag.equals(TAG_EXPIRE_DATE)) {
            if (issueDateMillis == 0) {
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() + 86400000);
            } else {
                datePickerDialog.getDatePicker().setMinDate(issueDateMillis + 86400000);
            }
        }
        datePickerDialog.show();
    }

    /**
     * Handles only the birth date dialog, writing dd-MM-yyyy through the padding helpers, e.g. day
     * 9 and monthOfYear 11 give 09-12- followed by the year.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String dob = padTwoDigits(dayOfMonth) + "-" + formatMonth(monthOfYear) + "-" + year;
        dateOfBirthView.setText(dob);
        // Keeping calendar in step makes the next birth date dialog open on this date.
        calendar.set(year, monthOfYear, dayOfMonth);
    }

    /**
     * Dispatches the three date icons registered in onCreate; other view ids fall through without
     * action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivDateOfBirth:
                showBirthDatePicker();
                break;
            case R.id.ivIDIssueDate:
                showDocumentDatePicker(idIssueDateView, TAG_ISSUE_DATE);
                break;
            case R.id.ivIDExpireDate:
                showDocumentDatePicker(idExpireDateView, TAG_EXPIRE_DATE);
                break;
        }
    }

    /**
     * Request code 2 leads to openHomeOrPending; other codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            openHomeOrPending();
        }
    }
}
