/*
 * Shows a bank account's transaction statement and lets the user download, view and share a
 * monthly statement PDF. Launched with a serialized account in the intent, onCreate either loads a
 * paged statement for a from/to date range through loadStatement, or, for savings-scheme accounts,
 * loads a mini statement instead. Both requests return JSON that is converted into models and
 * bound to one RecyclerView through StatementAdapter or MiniStatementAdapter. The monthly PDF is
 * queued with DownloadManager; a broadcast receiver matches the completed download id and opens
 * the file in the embedded PDF viewer. The static activeInstance, selectedAccount and date inputs
 * are shared state read by the callbacks and set up in onCreate.
 */
package kh.ipay.mobile.ui.bank.m_banking;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;

import app.util.AmountFormatter;
import app.util.DateFormats;

import progress.ProgressHelper;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.BankAccount;
import kh.ipay.mobile.models.bank.BankAccountStatement;
import kh.ipay.mobile.models.bank.BankAccountTransaction;
import kh.ipay.mobile.models.bank.MiniStatement;
import kh.ipay.mobile.models.bank.MiniStatementRequest;
import kh.ipay.mobile.models.bank.MiniStatementResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActAccStatement extends ActCommon {

    /**
     * Set to the running activity in onCreate; the network callbacks and the date picker use it to
     * reach views and dialogs.
     */
    public static ActAccStatement activeInstance;
    static BankAccount selectedAccount;
    /**
     * Page number sent to the statement request; reset to 1 in onCreate and when a valid date
     * range is picked.
     */
    static int currentPage = 1;
    public static EditText fromDateInput, toDateInput;
    private static IPayApplication app;
    /**
     * True from the start of loadStatement until its response callback has finished.
     */
    boolean loading = false;
    /**
     * Accumulates every loaded page of transactions; StatementAdapter holds this same list, so
     * appending to it and notifying the adapter shows later pages.
     */
    ArrayList<BankAccountTransaction> transactions;
    BankAccountStatement statement;

    TextView accountNoView, balanceView, menuButton;

    RecyclerView statementList;

    ImageView image, bankLogo;

    RelativeLayout headerLayout, emptyView, datePickerLayout;

    StatementAdapter statementAdapter;

    Spinner yearSpinner, monthSpinner;

    Button okButton;

    /**
     * Id returned by DownloadManager.enqueue, compared against completion broadcasts so only this
     * activity's download opens the PDF.
     */
    private long downloadId;

    ProgressHelper progressHelper;

    BroadcastReceiver downloadReceiver;

    PDFView pdfView;
    RelativeLayout pdfLayout;

    LinearLayout fromToLayout;

    ImageView pdfCloseIcon, pdfShareIcon;

    /**
     * Read from the intent extra; when true the activity shows a mini statement and hides the menu
     * and date range.
     */
    private boolean isSavingsScheme;
    /**
     * Left-pads a day to two digits so it fits the yyyy-MM-dd text, e.g. 7 becomes "07" and 12
     * stays "12".
     */
    private String padDayOfMonth(int day) {
        return (day < 10) ? "0" + day : String.valueOf(day);
    }
    /**
     * Builds the same app-specific path used by the download, so monthYear must be in yyyy-MM
     * form; returns a FileProvider content URI, or shows a toast and returns null when the file is
     * missing.
     */
    private Uri getStatementPdfUri(String monthYear) {
        String path = getExternalFilesDir(null) + File.separator +
                "Statement-of-Account-" + monthYear + ".pdf";
        Log.e("PATH",path);
        File file = new File(path);
        if (file.exists()) {
            // The authority is the package name plus ".provider", which must match the
            // FileProvider declared for the app.
            return FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    file
            );
        } else {
            Toast.makeText(this, "File doesn't exists", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Requests the mini statement for an account number; on success with at least one entry it
     * installs a MiniStatementAdapter, and an empty list leaves the RecyclerView unchanged.
     */
    private void loadMiniStatement(String accNum) {
        MiniStatementRequest request = new MiniStatementRequest();
        request.setAccountNumber(accNum);

        String url = app.getSession().getMiniStatementUrl();
        String deviceId = DeviceInfo.getToken(this);
        // The spinner is shown before the request and hidden as the first step of the callback,
        // whatever the status code.
        showProgress(true);
        app.getApiClient(this).requestMiniStatement(request, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObj = mapper.fromJson(response, IpayResponseObject.class);
                    try {
                        // A body that cannot be converted into MiniStatementResponse throws here
                        // and falls into the catch, which reads the same body as an error object
                        // instead.
                        MiniStatementResponse statement = mapper.convert(responseObj.getResponseObject(), MiniStatementResponse.class);

                        if (statement.getStatement().size() > 0) {
                            MiniStatementAdapter adapter = new MiniStatementAdapter(statement.getStatement(), activeInstance);
                            statementList.setAdapter(adapter);
                            statementList.setLayoutManager(new LinearLayoutManager(activeInstance));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        IpayResponseObject errorResponse = mapper.fromJson(response, IpayResponseObject.class);
                        // handle Error
                        IpayError error = mapper.fromJson(errorResponse.getResponseObject().toString(), IpayError.class);
                        // Error code "504" is treated as a connectivity failure and shown through
                        // the session-aware connection dialog; otherwise the server's message is
                        // shown, or a generic server error when it has none.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                        // Lets the session react to the failed response after the dialog has been
                        // chosen.
                        app.getSession().onResponseError();
                    }

                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Same two-digit padding as padDayOfMonth; callers pass a 1-based month, so Calendar.MONTH
     * needs +1 first.
     */
    private String padMonthNumber(int monthNumber) {
        return (monthNumber < 10) ? "0" + monthNumber : String.valueOf(monthNumber);
    }

    /**
     * Opens a date picker for either end of the range; after a pick it validates the pair, may
     * adjust it, and always reloads the statement.
     */
    private void showDatePicker(final boolean isFromDate) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DatePickerBlueTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                try {
                    if (isFromDate) {
                        // DatePicker months are 0-based, hence month + 1 before padding.
                        fromDateInput.setText(year + "-" + padMonthNumber(month + 1) + "-" + padDayOfMonth(dayOfMonth));
                    } else {
                        toDateInput.setText(year + "-" + padMonthNumber(month + 1) + "-" + padDayOfMonth(dayOfMonth));
                    }
                    // Both fields are parsed back so the check uses the other field's current
                    // value as well as the new pick.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                    Date fromDate = s.parse(fromDateInput.getText().toString());
                    Date toDate = s.parse(toDateInput.getText().toString());
                    Calendar fromDateCalendar = Calendar.getInstance();
                    fromDateCalendar.setTime(fromDate);

                    Calendar toDateCalendar = Calendar.getInstance();
                    toDateCalendar.setTime(toDate);

                    // Moves the from copy forward 30 days to test whether the range is longer than
                    // that.
                    fromDateCalendar.add(Calendar.DATE, 30);

                    // A from date after the to date shows an error and resets the range to the
                    // first of the current month through today.
                    if (fromDate.after(toDate)) {
                        activeInstance.showError(getString(R.string.error),
                                getString(R.string.from_date_to_date),
                                DialogType.ERROR, getString(R.string.close));
                        Calendar c = Calendar.getInstance();
                        int currentYear = c.get(Calendar.YEAR);
                        int currentMonth = c.get(Calendar.MONTH) + 1;
                        int currentDay = c.get(Calendar.DATE);
                        fromDateInput.setText(currentYear + "-" + padMonthNumber(currentMonth) + "-01");
                        toDateInput.setText(currentYear + "-" + padMonthNumber(currentMonth) + "-" + padDayOfMonth(currentDay));
                    } else if (fromDateCalendar.before(toDateCalendar)) {
                        int toMinYear = fromDateCalendar.get(Calendar.YEAR);
                        int toMonth = fromDateCalendar.get(Calendar.MONTH) + 1;
                        int toDay = fromDateCalendar.get(Calendar.DATE);

                        toDateInput.setText(toMinYear + "-" + padMonthNumber(toMonth) + "-" + padDayOfMonth(toDay));
                    } else {
                        // Only a range within the limit resets paging to the first page.
                        currentPage = 1;
                    }

                    activeInstance.loadStatement(fromDateInput.getText().toString(), toDateInput.getText().toString(), currentPage);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, year, month, day);
        // set max date to today
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();

    }

    /**
     * Fills the month spinner with full month names built from "1".."12"; list index 0 to 11
     * matches Calendar.MONTH, so the current month is selected directly by that value.
     */
    private void setupMonthSpinner() {
        ArrayList<String> months = new ArrayList<>();

        for (int month = 1; month <= 12; month++) {
            // The names come from DateFormats in the "MMMM" pattern; the click handlers later
            // convert the selected name back with "yyyy-MMMM", so both conversions rely on the
            // same month-name format.
            months.add(DateFormats.reformatDate(String.valueOf(month), "MM","MMMM"));
        }

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(ActAccStatement.this, android.R.layout.simple_spinner_item, months);
        monthSpinner = findViewById(R.id.spnMonth);
        monthSpinner.setAdapter(monthAdapter);

        // Set the currently selected month as the default
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        int currentMonth = calendar.get(Calendar.MONTH);
        monthSpinner.setSelection(currentMonth);
    }

    /**
     * Lists every year from 1900 up to the current year in ascending order, so the last index is
     * always the current year.
     */
    private void setupYearSpinner() {
        ArrayList<String> years = new ArrayList<>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Generate a range of years (1900 to the current year)
        for (int year = 1900; year <= currentYear; year++) {
            years.add(String.valueOf(year));
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(ActAccStatement.this, android.R.layout.simple_spinner_item, years);
        yearSpinner = findViewById(R.id.spnYear);
        yearSpinner.setAdapter(yearAdapter);

        // Set the currently selected year as the default
        yearSpinner.setSelection(years.size() - 1); // Selects the last item (current year)
    }
    /**
     * Removes a previously downloaded PDF for the given yyyy-MM value; a missing file is a no-op
     * and a failed delete is only logged.
     */
    public void deleteStatementFile(String monthYear){
        String path = getExternalFilesDir(null) + File.separator +
                "Statement-of-Account-" + monthYear + ".pdf";
        File f = new File(path);
        if (f.exists()) {
            boolean del = f.delete();
            Log.e("status", (del ? "file Deleted :": "file not Deleted :") + path);
        }
    }
    /**
     * Queues a PDF download for one month; monthYear is expected as yyyy-MM, and the requested
     * range runs from the 1st to that month's last day.
     */
    public void downloadStatement(String monthYear) {


        String url = null;
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        try {

            // after parsing month/year with day as the String
            Date d1=new SimpleDateFormat("yyyy-MM-dd").parse(monthYear+"-01");
            Calendar cal = Calendar.getInstance();
            // setting cal calendar instance with the first day of the month
            cal.setTime(d1);
            // obtaining number of days in the month
            int lastDate = cal.getActualMaximum(Calendar.DATE);
            url = app.getSession().getStatementDownloadUrl((monthYear + "-01"), (monthYear + "-" + lastDate), selectedAccount.getUpId());
        }
        catch(ParseException e){
            // If monthYear cannot be parsed the range falls back to day 31 as the end.
            url = app.getSession().getStatementDownloadUrl((monthYear + "-01"), (monthYear + "-31"), selectedAccount.getUpId());
            e.printStackTrace();
        }
        //delete any existing file for the requested month/year from the external storage
        deleteStatementFile(monthYear);
        // The progress dialog stays up until any download-complete broadcast reaches
        // downloadReceiver.
        progressHelper.show();
        Log.e("Download_url", url);

        String deviceId = DeviceInfo.getToken(this);
        DownloadManager downloadmanager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("iPay Transaction"); // Title of the Download Notification
        request.setDescription("Transaction Details"); // Description of the Download Notification
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE); // Visibility of the download Notification
        request.setAllowedOverMetered(true); // Set if download is allowed on Mobile network
        // Saves into the app's external files directory under the same name that
        // getStatementPdfUri, shareStatement and openStatementPdf build.
        request.setDestinationInExternalFilesDir(getApplicationContext(), null, "Statement-of-Account-" + monthYear + ".pdf");
        request.setMimeType("application/pdf");
        // The device token is sent as a bearer token because DownloadManager makes the request
        // itself, outside the app's API client.
        request.addRequestHeader("Authorization", ("Bearer " + deviceId));
        downloadId = (downloadmanager.enqueue(request));

    }
    /**
     * Loads one page of the statement for a yyyy-MM-dd date range and account; page 1 starts a
     * fresh list and adapter, while later pages append to the shared list.
     */
    public void loadStatement(String fromDate, String toDate, int page) {
        // Clearing here, before the request, means the old rows stay in the list object until the
        // new response arrives.
        if (page == 1 && transactions != null && transactions.size() > 0)
            transactions.clear();

        loading = true;
        // The query string is appended directly to the session's statement URL, so that URL is
        // expected to end ready for parameters.
        String url = app.getSession().getStatementUrl() +
                "fromDate=" + fromDate +
                "&ipayCustomerBankAccountId=" + selectedAccount.getUpId() +
                "&pageNumber=" + page +
                "&toDate=" + toDate;

        String deviceId = DeviceInfo.getToken(activeInstance);

        activeInstance.showProgress(true);
        app.getApiClient(activeInstance).sendGetRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                activeInstance.showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObj = mapper.fromJson(response, IpayResponseObject.class);
                    try {
                        statement = mapper.convert(responseObj.getResponseObject(), BankAccountStatement.class);

                        // A non-empty page hides the empty view and copies each transaction into
                        // the shared list.
                        if (statement.getStatement().size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            statementList.setVisibility(View.VISIBLE);
                            for (int i = 0; i < statement.getStatement().size(); i++) {
                                transactions.add(statement.getStatement().get(i));
                            }

                            // Page 1 creates a new adapter over the shared list; later pages only
                            // notify the existing one, which must already exist from an earlier
                            // page 1.
                            if (page == 1) {
                                statementAdapter = new StatementAdapter(
                                        activeInstance,
                                        R.layout.acc_statement_item,
                                        transactions);
                                statementList.setAdapter(statementAdapter);
                            } else {
                                statementAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // An empty later page leaves the current list untouched; only an empty
                            // first page switches to the empty view.
                            if (page == 1) {
                                emptyView.setVisibility(View.VISIBLE);
                                statementList.setVisibility(View.GONE);
                                // The server message is shown as an error only when it is
                                // non-empty and no total page count came back.
                                if (!statement.getResponse_msg().isEmpty() && statement.getTotal_page() == null)
                                    activeInstance.showError(activeInstance.getString(R.string.error), statement.getResponse_msg(),
                                            DialogType.ERROR, activeInstance.getString(R.string.close));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        IpayResponseObject errorResponse = mapper.fromJson(response, IpayResponseObject.class);
                        // handle Error
                        IpayError error = mapper.fromJson(errorResponse.getResponseObject().toString(), IpayError.class);
                        // Same error routing as loadMiniStatement: "504" means connectivity, then
                        // the server message, then a generic server error.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            activeInstance.showErrorIfSessionActive(activeInstance.getString(R.string.oops), activeInstance.getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, activeInstance.getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            activeInstance.showError(activeInstance.getString(R.string.error), error.getErrorMessage(),
                                    DialogType.ERROR, activeInstance.getString(R.string.close));
                        } else {
                            activeInstance.showError(activeInstance.getString(R.string.error), activeInstance.getString(R.string.error_server),
                                    DialogType.ERROR, activeInstance.getString(R.string.close));
                        }
                        app.getSession().onResponseError();
                    }
                } else {
                    activeInstance.showError(activeInstance.getString(R.string.error), activeInstance.getString(R.string.error_server),
                            DialogType.ERROR, activeInstance.getString(R.string.close));
                }
                // Cleared in every branch, including errors, so the flag reflects only an
                // outstanding request.
                loading = false;
            }
        });
    }
    /**
     * Shares the downloaded PDF for a yyyy-MM value through the system chooser, passing a content
     * URI rather than a file path; a missing file only shows a toast.
     */
    public void shareStatement(String monthYear) {
        String path = getExternalFilesDir(null) + File.separator + "Statement-of-Account-" + monthYear + ".pdf";
        Log.e("PATH",path);
        File file = new File(path);
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    file
            );
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share the file ..."));
        } else {
            Toast.makeText(this, "File doesn't exists", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the PDF overlay and loads the month's file into the viewer from its first page; if the
     * file is missing the overlay stays visible with a toast and nothing is loaded.
     */
    public void openStatementPdf(String monthYear){
        pdfLayout.setVisibility(View.VISIBLE);
        String path = getExternalFilesDir(null) + File.separator + "Statement-of-Account-" + monthYear + ".pdf";
        Log.e("PATH",path);
        File file = new File(path);
        if (file.exists()) {
            FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    file
            );
        } else {
            Toast.makeText(this, "File doesn't exists", Toast.LENGTH_LONG).show();
            return;
        }
        // getStatementPdfUri repeats the existence check and supplies the content URI the viewer
        // reads.
        pdfView.fromUri(getStatementPdfUri(monthYear))
                .defaultPage(0)
                .spacing(10)
                .load();
    }

    /**
     * Only the left action bar icon closes the screen; the return value is true for every view.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Order matters here: activeInstance, views, app and the transactions list must all be set
     * before either statement request is started at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activeInstance = this;

        setContentView(R.layout.act_account_statement);

        setupActionBar(getString(R.string.my_accounts), R.drawable.back, true, 0, false);

        headerLayout = findViewById(R.id.bgHeader);

        bankLogo = findViewById(R.id.ivBankLogo);
        accountNoView = findViewById(R.id.tvAccNo);
        balanceView = findViewById(R.id.tvBalance);
        fromDateInput = findViewById(R.id.etFromDate);
        toDateInput = findViewById(R.id.etToDate);
        statementList = findViewById(R.id.lvStatement);
        image = findViewById(R.id.ivImage);
        emptyView = findViewById(R.id.empty);
        menuButton = findViewById(R.id.menu);
        yearSpinner = findViewById(R.id.spnYear);
        monthSpinner = findViewById(R.id.spnMonth);
        datePickerLayout = findViewById(R.id.datePicker);
        okButton = findViewById(R.id.btnOk);
        pdfView = findViewById(R.id.pdfview);
        pdfLayout = findViewById(R.id.lytPdf);
        pdfCloseIcon = findViewById(R.id.ivPdfClose);
        pdfShareIcon = findViewById(R.id.ivPdfShare);
        fromToLayout = findViewById(R.id.lytFromTo);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        statementList.setLayoutManager(layoutManager);
        // Copies the base activity's application object into the static field that the request
        // methods use.
        app = super.app;
        // Requesting permission
        ActivityCompat.requestPermissions(
                this, new String[]{
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                1);
        progressHelper = new ProgressHelper(this);
        // The activity requires an "account" extra; the account number and balance are read from
        // it immediately below.
        selectedAccount = (BankAccount) getIntent().getSerializableExtra("account");
        isSavingsScheme = getIntent().hasExtra("isSavingsScheme") && getIntent().getBooleanExtra("isSavingsScheme", false);

        transactions = new ArrayList<>();

        accountNoView.setText(selectedAccount.getAccountNo());

        // Shows currency and formatted amount when an available amount is present, otherwise the
        // placeholder "--.--".
        balanceView.setText(!isBlank(selectedAccount.getAvailableAmmount()) ?
                selectedAccount.getCurrency() + " " + AmountFormatter.format(selectedAccount.getAvailableAmmount()) :
                String.format("%s", "--.--")
        );

        fromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });
        toDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(false);
            }
        });
        // The default range is the first of the current month through today, the same range
        // restored when an invalid range is picked.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        fromDateInput.setText(year + "-" + padMonthNumber(month) + "-01");
        toDateInput.setText(year + "-" + padMonthNumber(month) + "-" + padDayOfMonth(day));

        pdfShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the spinner year and month name into yyyy-MM, the form every file path
                // in this class is built from.
                shareStatement(DateFormats.reformatDate(yearSpinner.getSelectedItem().toString() + "-"+monthSpinner.getSelectedItem().toString(),"yyyy-MMMM","yyyy-MM"));
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(ActAccStatement.this, menuButton);
                popupMenu.getMenuInflater().inflate(R.menu.acc_statement_menu, popupMenu.getMenu());
                // show the menu item icons through the menu's hidden setter
                try {
                    Method setForceIcons = popupMenu.getMenu().getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", boolean.class);
                    setForceIcons.setAccessible(true);
                    setForceIcons.invoke(popupMenu.getMenu(), Boolean.TRUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the statement item is handled: it reveals the month and year picker
                        // and rebinds its OK and Cancel buttons on each selection.
                        if (item.getItemId() == R.id.statement) {
                            datePickerLayout.setVisibility(View.VISIBLE);
                            Button cancel = findViewById(R.id.btnCancel);
                            Button ok = findViewById(R.id.btnOk);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    datePickerLayout.setVisibility(View.GONE);
                                    // OK hides the picker and starts the download for the chosen
                                    // month in yyyy-MM form.
                                    downloadStatement(DateFormats.reformatDate(yearSpinner.getSelectedItem().toString()+"-"+monthSpinner.getSelectedItem().toString(),"yyyy-MMMM","yyyy-MM"));
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    datePickerLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress dialog is hidden for any completion broadcast, but the PDF opens
                // only when the id matches this activity's last enqueue.
                progressHelper.hide();
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    // The file name is rebuilt from the spinners' current selection, so it matches
                    // the download only if they have not changed since OK was pressed.
                    openStatementPdf(DateFormats.reformatDate(yearSpinner.getSelectedItem().toString()+"-"+monthSpinner.getSelectedItem().toString(),"yyyy-MMMM","yyyy-MM"));
                }
            }
        };

        pdfCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfLayout.setVisibility(View.GONE);
            }
        });
        // set filter to only when download is complete and register broadcast receiver
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered for the lifetime of the activity and unregistered in onDestroy.
        registerReceiver(downloadReceiver, filter);
        setupYearSpinner();
        setupMonthSpinner();
        currentPage = 1;
        // Savings-scheme accounts skip the date range and download menu and load the mini
        // statement by account number instead.
        if (isSavingsScheme){
            menuButton.setVisibility(View.GONE);
            fromToLayout.setVisibility(View.GONE);
             loadMiniStatement(selectedAccount.getBankAccountNumber());
        } else {
            menuButton.setVisibility(View.VISIBLE);
            fromToLayout.setVisibility(View.VISIBLE);
            loadStatement(fromDateInput.getText().toString(), toDateInput.getText().toString(), currentPage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Wrapped so a failure to unregister only prints the trace and does not stop the
            // activity from being destroyed.
            unregisterReceiver(downloadReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds mini statement entries to rows of mini_statement_item; the list is the one from the
     * response and is not copied.
     */
    class MiniStatementAdapter extends RecyclerView.Adapter<MiniStatementAdapter.MiniStatementViewHolder>{
        Context context;
        ArrayList<MiniStatement> miniStatements;

        public MiniStatementAdapter(ArrayList<MiniStatement> miniStatements, Context context) {
            this.miniStatements = miniStatements;
            this.context = context;
        }

        @Override
        public MiniStatementAdapter.MiniStatementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mini_statement_item,parent,false);
            return new MiniStatementViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MiniStatementAdapter.MiniStatementViewHolder holder, int position) {
            MiniStatement miniStatement = miniStatements.get(position);


            // Credit "C" and debit "D" are shown as "CR" and "DR" with different backgrounds,
            // compared without regard to case.
            if (miniStatement.getTransactionType().equalsIgnoreCase("C")){
                holder.transTypeView.setText("CR");
                holder.transTypeView.setBackground(getResources().getDrawable(R.drawable.register_step_three));
            } else if (miniStatement.getTransactionType().equalsIgnoreCase("D")){
                holder.transTypeView.setText("DR");
                holder.transTypeView.setBackground(getResources().getDrawable(R.drawable.payment_summary_cancel));
            }
            // Converts the entry's dd-MM-yyyy date into dd/MM/yyyy for display.
            holder.dateView.setText(DateFormats.reformatDate(miniStatement.getTransactionDate(),"dd-MM-yyyy","dd/MM/yyyy"));
            holder.balanceView.setText(MessageFormat.format("{0} {1}",miniStatement.getCurrency(),AmountFormatter.format(miniStatement.getAmount())));
            holder.descriptionView.setText(miniStatement.getDescription());
        }

        @Override
        public int getItemCount() {
            return miniStatements.size();
        }

        class MiniStatementViewHolder extends RecyclerView.ViewHolder{
            TextView dateView, transTypeView, descriptionView, balanceView;

            public MiniStatementViewHolder(View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.tvDate);
                transTypeView = itemView.findViewById(R.id.tvTransType);
                balanceView = itemView.findViewById(R.id.tvBalance);
                descriptionView = itemView.findViewById(R.id.tvDescription);
            }
        }
    }

    /**
     * Binds the shared transactions list to rows of acc_statement_item; since it holds the
     * activity's list, changes made in loadStatement appear after a notify.
     */
    class StatementAdapter extends RecyclerView.Adapter<StatementAdapter.StatementViewHolder> {

        private final Context context;
        private final int layoutId;
        private final ArrayList<BankAccountTransaction> items;

        public StatementAdapter(Context context, int layoutId, ArrayList<BankAccountTransaction> items) {
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        @Override
        public StatementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.acc_statement_item, parent, false);
            return new StatementViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final StatementViewHolder holder, final int position) {

            // Transaction dates arrive as yyyyMMdd and are shown with a weekday, e.g. "yyyyMMdd"
            // becomes "EEE dd MMM yyyy".
            holder.dateView.setText(DateFormats.reformatDate(items.get(position).getDate(),"yyyyMMdd","EEE dd MMM yyyy"));
            holder.descriptionView.setText(items.get(position).getDescription());
            holder.transTypeView.setText(items.get(position).getSing());

            // Holds the sign prefix for the amount: empty for credits and other types, "-" for
            // debits.
            String sing = "";
            if ("C".equalsIgnoreCase(items.get(position).getSing())) {
                holder.transTypeView.setBackground(getDrawable(R.drawable.green_circle));
                holder.transTypeView.setText("CR");
            } else if ("D".equalsIgnoreCase(items.get(position).getSing())) {
                holder.transTypeView.setBackground(getDrawable(R.drawable.red_circle));
                holder.transTypeView.setText("DR");
                sing = "-";
            }

            // A debit is shown as "-" followed by currency and amount, a credit with no prefix.
            holder.balanceView.setText(sing + items.get(position).getCurrency() + " " + AmountFormatter.format(items.get(position).getAmount()));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class StatementViewHolder extends RecyclerView.ViewHolder {
            TextView transTypeView, dateView, descriptionView, balanceView;

            public StatementViewHolder(View v) {
                super(v);

                transTypeView = v.findViewById(R.id.tvTransType);
                dateView = v.findViewById(R.id.tvDate);
                descriptionView = v.findViewById(R.id.tvDescription);
                balanceView = v.findViewById(R.id.tvBalance);

            }
        }
    }
}
