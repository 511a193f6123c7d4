/*
 * Builds and sends a bill-split request from one screen: the user enters a bill name and amount,
 * picks a currency and contacts, may photograph the bill, and the fragment posts the shares to the
 * bill-split URL from the user session. The participants list is held by reference by the inner
 * ParticipantAdapter, whose row watchers write typed amounts straight into it, while
 * rebuildParticipants, onIndex and the bill-amount watcher recompute shares with the creator row
 * at index 0. In equal mode rounding remainders go to the creator's row; in non-equal mode the
 * balance text tracks the unassigned amount and must read zero before sending. Per-transaction
 * limits, fetched on each currency change, colour rows and gate validation, and sendPending lets a
 * send pressed during the photo upload finish once the image URL arrives.
 */
package app.fenrotec;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;

import api.ResponseListener;
import app.util.AmountFormatter;
import app.widget.AmountTextWatcher;
import device.DeviceInfo;
import dialog.DialogType;
import json.JsonMapper;
import network.RequestPriority;
import network.ResponseCode;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import upload.ImageUploadTask;
import upload.UploadCallback;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bill_split.BillParticipant;
import kh.ipay.mobile.models.bill_split.BillPayerDetails;
import kh.ipay.mobile.models.bill_split.FenroTecParticipant;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.TransLimitCusMerchant;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.ui.bill_split.ActFenroTec;
import kh.ipay.mobile.ui.share.ActSelectContact;

public class FenroTecFragment extends Fragment implements IndexCallback {

    /**
     * Recreated by rebuildParticipants and by the limits response; it is null until one of them
     * runs, and updateBalanceText and the bill-amount watcher catch the exception that null access
     * raises.
     */
    ParticipantAdapter adapter;
    /**
     * Contacts returned by the picker under request code 1057, with the user's own upid dropped;
     * sent back to the picker on the next open and matched by number when a row is removed.
     */
    ArrayList<ContactNumber> selectedContacts = new ArrayList<>();
    /**
     * Set from hasCameraPermissions when the view is created and updated by the permission result;
     * while false, tapping the camera image does nothing.
     */
    boolean cameraPermitted = false;
    /**
     * Empty until the upload callback stores the server's reply; the send button waits while an
     * upload has started and this is still empty, and without a photo it is sent empty.
     */
    String billImageUrl = "";
    /**
     * imageUri holds a "file:" string for the capture target, later replaced by the path
     * compressImage returns; imageName is the text after its last slash and names the uploaded
     * file.
     */
    String imageUri, imageName;
    /**
     * Created in openCamera if missing and handed to compressImage after a capture.
     */
    File imageDir;
    /**
     * Set to this at the end of onCreateView and passed as the remove listener when the limits
     * response recreates the adapter.
     */
    FenroTecFragment callback;
    /**
     * Null until a limits response succeeds; while null, rows are not coloured and
     * validateParticipants skips the min and max check.
     */
    TransactionLimits transLimits;
    /**
     * Order matters: onRequestPermissionsResult reads grant results by index, 0 for camera, 1 for
     * the image read permission chosen by SDK level and 2 for write storage.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private ActFenroTec activity;
    private EditText amountInput, billNameInput;
    private LinearLayout splitSwitch, addParticipantButton, balanceLayout;
    private TextView yesLabel, noLabel;
    private ImageView cameraImage, billImageView;
    private Button sendButton, closePopupButton, retakeButton, usdButton, thbButton, khrButton;
    private RecyclerView participantList;
    private CurrencyTypes currency;
    private TextView balanceText;
    private RelativeLayout billPopup;
    private TextView maxPerTxnText, minPerTxnText;

    /**
     * Starts in equal-split mode; toggleSplitMode flips it, and it chooses between share
     * recalculation and balance tracking in the watchers, onIndex and the send checks.
     */
    private boolean equalSplit = true;
    /**
     * Index 0 is the creator row that rebuildParticipants adds first; the adapter holds this same
     * list object, so edits made in a row change it directly.
     */
    private ArrayList<BillParticipant> participants = new ArrayList<>();
    /**
     * Set when the user presses send; cleared by sendBill or an upload error, and checked by the
     * upload success callback.
     */
    private boolean sendPending = false;
    /**
     * uploadStarted stays true after a successful upload and is reset only on error; imageCaptured
     * makes later taps on the image open the preview instead of the camera.
     */
    private boolean uploadStarted, imageCaptured;
    private static final String logTag = FenroTecFragment.class.getSimpleName();

    /**
     * Opens the picker only once a currency is chosen and an amount is entered, because the result
     * handler rebuilds rows from both; the current selection is passed along so the picker gets it
     * back.
     */
    private void openContactPicker() {
        if (currency == null) {
            activity.showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));
            return;
        }
        if (amountInput.getText().toString().isEmpty()) {
            amountInput.requestFocus();
            amountInput.setError(getString(R.string.enter_bill_amount));
            return;
        }

        Intent i = new Intent(activity, ActSelectContact.class);
        Bundle bn = new Bundle();

        if (selectedContacts != null) {
            bn.putSerializable("objects", selectedContacts);
        }

        bn.putString("split_bill", "Y");
        i.putExtra("extra", bn);

        startActivityForResult(i, 1057);
    }

    /**
     * Flips between equal and non-equal split and restyles the two labels. Rebuilding resets every
     * row, so entering non-equal mode leaves all rows at zero and the balance shown equals the
     * whole bill, while leaving it restores equal shares. With no contacts selected the rows are
     * left as they are.
     */
    private void toggleSplitMode() {
        if (equalSplit) {
            noLabel.setBackground(getResources().getDrawable(R.drawable.utility_right_select));
            yesLabel.setBackground(getResources().getDrawable(R.drawable.utility_left_non_select));

            noLabel.setTextColor(getResources().getColor(R.color.white));
            yesLabel.setTextColor(getResources().getColor(R.color.dark_grey));

            equalSplit = false;
            balanceLayout.setVisibility(View.VISIBLE);
            // Guarded so an empty amount is not formatted; commas are stripped first, so "1,250"
            // is formatted from "1250".
            if (!amountInput.getText().toString().isEmpty())
                balanceText.setText(currency.name() + " " + app.util.AmountFormatter.formatAmount(amountInput.getText().toString().replaceAll(",", "")));

        } else {
            noLabel.setBackground(getResources().getDrawable(R.drawable.utility_right_non_select));
            yesLabel.setBackground(getResources().getDrawable(R.drawable.utility_left_select));

            noLabel.setTextColor(getResources().getColor(R.color.dark_grey));
            yesLabel.setTextColor(getResources().getColor(R.color.white));

            equalSplit = true;
            balanceLayout.setVisibility(View.GONE);
        }

        if (selectedContacts.size() > 0) {
            rebuildParticipants(selectedContacts, equalSplit);
        }
    }

    /**
     * Shows the bill amount minus the sum of all rows, creator included; for example a bill of
     * "1,000" with rows 400 and 250 shows 350. With no rows the full bill is shown, and an empty
     * or unparseable amount shows 0.00 in the chosen currency.
     */
    private void updateBalanceText() {
        try {
            if (adapter.items.size() > 0) {
                double participantsTotal = 0.0;
                for (int i = 0; i < adapter.items.size(); i++) {
                    participantsTotal += adapter.items.get(i).getAmount();
                }
                try {
                    balanceText.setText(currency.name() + " " + app.util.AmountFormatter.formatAmount(String.valueOf(Double.parseDouble(amountInput.getText().toString().replace(",", "")) - participantsTotal)));
                } catch (Exception e) {
                    balanceText.setText(currency.name() + " 0.00");
                }
            } else {
                try {
                    balanceText.setText(currency.name() + " " + app.util.AmountFormatter.formatAmount(String.valueOf(Double.parseDouble(amountInput.getText().toString().replace(",", "")))));
                } catch (Exception e) {
                    balanceText.setText(currency.name() + " 0.00");
                }
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Builds the request body from the current rows and posts it. Clearing sendPending first stops
     * the upload callback from sending the same bill again.
     */
    private void sendBill() {
        sendPending = false;
        FenroTecParticipant fenroTecParticipant = new FenroTecParticipant();
        // Starts at 1 so the creator at index 0 is sent only as the bill creator; rows with an
        // amount of zero are also left out, while the shared-people count below still counts every
        // row.
        for (int i = 1; i < participants.size(); i++) {
            if (participants.get(i).getAmount() != 0) {

                BillPayerDetails billPayerDetails = new BillPayerDetails();
                billPayerDetails.setContributeAmount(String.valueOf(participants.get(i).getAmount()));
                billPayerDetails.setUpid(participants.get(i).getContactNumber().upid);

                fenroTecParticipant.getFenroTecCustomerInfos().add(billPayerDetails);
            }
        }
        fenroTecParticipant.setBillImagePath(billImageUrl);
        fenroTecParticipant.setBillName(billNameInput.getText().toString());
        // The total goes out with commas removed; per-row amounts are the doubles held in the
        // rows, turned to text with String.valueOf, such as 33.34.
        fenroTecParticipant.setTotalBillAmount(amountInput.getText().toString().replace(",", ""));
        fenroTecParticipant.setNoOfSharedPeople(String.valueOf(participants.size()));
        fenroTecParticipant.setBillSharedType(equalSplit ? "EQUAL_SHARE" : "NON_EQUAL_SHARE");
        fenroTecParticipant.setCurrencyType(currency.toString());
        fenroTecParticipant.setBillCreatorUpId(activity.app.getUserSession().getUpid());

        String url = activity.app.getUserSession().getBillSplitUrl();
        String deviceId = DeviceInfo.getDeviceId(activity);

        activity.showProgress(true);
        activity.app.getRequestClient(activity).send(fenroTecParticipant, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseString, int httpCode) {
                Log.d(logTag, "onRequestComplete | getFenroTecURL: " + responseString);
                activity.showProgress(false);

                // Only HTTP 200 is examined; any other status just hides the progress indicator
                // with no message.
                if (httpCode == 200) {

                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject response = jsonMapper.fromJson(responseString, IpayResponseObject.class);

                    // A success code raises the success dialog with code 1052, through the
                    // session-aware dialog method.
                    if (ResponseCode.success.matches(response.getResponseCode())) {

                        activity.showErrorIfSessionActive(getString(R.string.success), getString(R.string.bill_split_send_success), DialogType.SUCCESS, 1052, getString(R.string.close));

                    } else {

                        // On failure the response object is parsed again as an error; code "504"
                        // shows the connection dialog, and other codes show the server's message
                        // or a generic server error when it has none.
                        IpayError error = jsonMapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504"))
                            activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,0, getString(R.string.close));
                        else {
                            if (error.getErrorMessage() != null) {
                                activity.showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Replaces every row from the given contacts and the current bill amount, then attaches a new
     * adapter. With an empty amount it returns right after clearing, so the list is empty while
     * the old adapter still holds it. In non-equal mode every row starts at zero.
     */
    private void rebuildParticipants(ArrayList<ContactNumber> contacts, Boolean isEquelShare) {
        participants.clear();

        if (amountInput.getText().toString().isEmpty()) {
            return;
        }

        double amount = Double.parseDouble(amountInput.getText().toString().replace(",", ""));
        double individualShare = 0.0;

        // The current user is always the first participant
        if (participants.size() == 0) {
            BillParticipant invitor = new BillParticipant();
            invitor.setContactNumber(new ContactNumber("Me", activity.app.getUserSession().getUpid()));
            if (isEquelShare) {
                // For a bill of 100 with two contacts the divisor is 3; if roundAmount yields
                // 33.33, then 3 × 33.33 = 99.99 differs from 100, so the creator gets 100 − 99.99
                // + 33.33 = 33.34 and each contact 33.33, and the rows add up to the bill.
                individualShare = AmountFormatter.roundAmount(amount / (contacts.size() + 1), 2).doubleValue();

                if ((contacts.size() + 1) * individualShare != amount) {
                    // The remainder is turned into plain text and parsed back, so the creator's
                    // value comes from that text rather than straight from the subtraction.
                    invitor.setAmount(Double.parseDouble(AmountFormatter.toPlainString(amount - (contacts.size() + 1) * individualShare + individualShare)));
                } else {
                    invitor.setAmount(individualShare);
                }

            } else {

                // individualShare stays 0.0 in this mode, so the contact rows below start at zero
                // as well and the user fills them in.
                invitor.setAmount(0);

            }
            invitor.setCurrency(currency.name());
            participants.add(invitor);
        }

        for (int i = 0; i < contacts.size(); i++) {
            BillParticipant participant = new BillParticipant();
            participant.setContactNumber(contacts.get(i));
            participant.setAmount(individualShare);
            participant.setCurrency(currency.name());
            participants.add(participant);
        }

        // A new adapter over the same list replaces any earlier one, and its rows bind against the
        // current transLimits.
        adapter = new ParticipantAdapter(activity, participants, this);
        participantList.setAdapter(adapter);
        participantList.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Checks every row, creator included, and stops at the first problem with an error dialog. A
     * zero amount fails first; then, once limits are loaded, an amount below the minimum or above
     * the maximum fails, so with min 1 and max 500 a row of 600 is rejected. Returns true only
     * when no row fails.
     */
    private boolean validateParticipants() {
        for (int i = 0; i < participants.size(); i++) {
            if (participants.get(i).getAmount() == 0) {
                activity.showError(getString(R.string.error), getString(R.string.participant_amount_zero), DialogType.ERROR, getString(R.string.close));
                return false;
            }
            if (transLimits != null && (Double.parseDouble(transLimits.getMin_per_transaction_amount()) > participants.get(i).getAmount() || Double.parseDouble(transLimits.getMax_per_transaction_amount()) < participants.get(i).getAmount())) {
                activity.showError(getString(R.string.error), getString(R.string.participant_amount_error), DialogType.ERROR, getString(R.string.close));
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the code hasCameraPermissions uses when it requests the permissions. When they
        // are granted, the camera opens straight away. A dismissed prompt brings no results.
        if (requestCode == 1 && grantResults.length > 0) {
            // From TIRAMISU on only the camera and media-image results are checked, matching
            // hasCameraPermissions, which ignores write storage there; earlier releases need all
            // three.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermitted = true;
                    try {
                        openCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    cameraPermitted = false;
                }
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermitted = true;
                    try {
                        openCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    cameraPermitted = false;
                }
            }
        }
    }

    /**
     * Called from a row's remove button with the position captured when that row was bound; row 0
     * hides the button. Drops the matching contact from the selection, removes the row, then
     * rebalances the rest.
     */
    @Override
    public void onIndex(int index) {

        // Matched by contact number, comparing the removed row's contact with each selected
        // contact.
        for (int i = 0; i < selectedContacts.size(); i++) {
            if (participants.get(index).getContactNumber().getContactNumber().equals(selectedContacts.get(i).getContactNumber())) {
                selectedContacts.remove(i);
            }
        }

        participants.remove(index);
        // With no bill amount there is nothing to share out, so the list is only redrawn.
        if (amountInput.getText().toString().isEmpty()) {
            adapter.notifyDataSetChanged();
            return;
        }
        double amount = Double.parseDouble(amountInput.getText().toString().replace(",", ""));

        if (equalSplit) {
            // As in rebuildParticipants, this share is rounded to two places before the
            // comparison.
            double individualShare = AmountFormatter.roundAmount(amount / participants.size(), 2).doubleValue();
            // For example a bill of 100 left with three rows gives 33.33 to rows 1 and 2 and 33.34
            // to the creator, the same remainder rule as rebuildParticipants.
            if (individualShare * participants.size() != amount) {
                participants.get(0).setAmount(Double.parseDouble(AmountFormatter.toPlainString((amount - individualShare * participants.size()) + individualShare)));
            } else {
                participants.get(0).setAmount(individualShare);
            }
            for (int i = 1; i < participants.size(); i++) {
                participants.get(i).setAmount(individualShare);
            }
        } else {
            // In non-equal mode the remaining rows keep their amounts and only the balance
            // changes; a bill of 100 whose rows now total 70 shows 30.
            double participantIndividualAmount = 0;
            for (int i = 0; i < participants.size(); i++) {
                participantIndividualAmount += participants.get(i).getAmount();
            }

            Double.parseDouble(amountInput.getText().toString().replaceAll("([A-z])", "").replace(",", ""));
            String balanceTxt = String.valueOf(Double.parseDouble(amountInput.getText().toString().replaceAll("([A-z])", "").replace(",", "")) - participantIndividualAmount).replaceAll("([A-z])", "").replace(",", "");
            double balance = Double.parseDouble(amountInput.getText().toString().replaceAll("([A-z])", "").replace(",", "")) - participantIndividualAmount;

            balanceText.setText(currency + " " + AmountFormatter.formatAmount(String.valueOf(balance)));
        }

        // The full redraw rebinds every row, so each remove button gets its new position.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Contact picker result: the returned list replaces the selection, the user's own upid is
        // taken out, the balance shows the whole bill, and rows are rebuilt in the current mode.
        if (requestCode == 1057 && resultCode == Activity.RESULT_OK) {
            Bundle bn = data.getBundleExtra("extra");
            selectedContacts = (ArrayList<ContactNumber>) bn.getSerializable("objects");
            for (int i = 0; i < selectedContacts.size(); i++) {
                try {
                    if (selectedContacts.get(i).getUpid().equals(activity.app.getUserSession().getUpid())) {
                        selectedContacts.remove(i);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            balanceText.setText(currency.name() + " " + AmountFormatter.formatWholeAmount(amountInput.getText().toString().replaceAll("([A-z])", "").replace(",", "")));
            rebuildParticipants(selectedContacts, equalSplit);

        } else if (requestCode == 1058 && resultCode == Activity.RESULT_OK) {

            // imageUri still holds the "file:" string set by openCamera, so getPath gives the file
            // the camera wrote to.
            Uri imgUri = Uri.parse(imageUri);
            File file = new File(imgUri.getPath());

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 makes BitmapFactory decode at a quarter of the width and
                // height, one sixteenth of the pixels.
                options.inSampleSize = 4;

                imageCaptured = true;
                Bitmap bitmap;
                try (FileInputStream ims = new FileInputStream(file)) {
                    bitmap = BitmapFactory.decodeStream(ims, null, options);
                }
                // The rotated bitmap goes into the camera image, which uploadBillImage later reads
                // back for the upload.
                cameraImage.setImageBitmap(activity.rotateBitmap(bitmap, file));

                // After compression imageUri and imageName point at the path compressImage
                // returns, and the upload starts from them; any exception in this block is dropped
                // with no message.
                imageUri = activity.compressImage(imageDir, imageUri);

                imageName = imageUri.substring(imageUri.lastIndexOf("/") + 1);
                uploadBillImage();
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Marks the chosen currency button and greys the other two, applies the currency to every row,
     * then fetches the limits for it and refreshes the balance. onCreateView calls it with the KHR
     * button to set the default; a button with another id leaves the currency unchanged.
     */
    public void onCurrencySelected(Button button) {
        switch (button.getId()) {
            case R.id.btnCurUsd:
                currency = CurrencyTypes.USD;
                usdButton.setBackgroundResource(R.drawable.register_step_one_btn);
                thbButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setBackgroundResource(R.drawable.btn_grey);
                usdButton.setTextColor(getResources().getColor(R.color.white));
                thbButton.setTextColor(getResources().getColor(R.color.black));
                khrButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.btnCurThb:
                currency = CurrencyTypes.THB;
                thbButton.setBackgroundResource(R.drawable.register_step_one_btn);
                usdButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setBackgroundResource(R.drawable.btn_grey);
                thbButton.setTextColor(getResources().getColor(R.color.white));
                usdButton.setTextColor(getResources().getColor(R.color.black));
                khrButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.btnCurKhr:
                currency = CurrencyTypes.KHR;
                khrButton.setBackgroundResource(R.drawable.register_step_one_btn);
                thbButton.setBackgroundResource(R.drawable.btn_grey);
                usdButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setTextColor(getResources().getColor(R.color.white));
                thbButton.setTextColor(getResources().getColor(R.color.black));
                usdButton.setTextColor(getResources().getColor(R.color.black));
                break;
        }

        if (participants.size() > 0) {
            for (int i = 0; i < participants.size(); i++) {
                participants.get(i).setCurrency(currency.name());
            }
        }

        // The user's own upid is passed in, so the limits request names the user as both payer and
        // payee.
        fetchTransLimits(activity.app.getUserSession().getUpid());
        updateBalanceText();

    }


    /**
     * Shows one row per participant and writes edits back into the list the fragment holds, so the
     * fragment's share and balance logic sees typed amounts at once. It reads the fragment's
     * equalSplit, transLimits, amountInput, balanceText and currency directly.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

        Context context;
        ArrayList<BillParticipant> items;
        /**
         * Receives a row's position when its remove button is tapped; the fragment passes itself.
         */
        IndexCallback removeListener;

        public ParticipantAdapter(Context applicationContext, ArrayList<BillParticipant> participants, IndexCallback callback) {
            this.context = applicationContext;
            this.items = participants;
            this.removeListener = callback;
        }

        /**
         * Balance is the bill amount minus the sum of all rows, creator included. For example, a
         * bill of 100 with rows 30 and 20 shows 50. As in updateBalanceText, an unparseable bill
         * amount shows 0.00.
         */
        public void refreshBalance() {
            double balance = 0.0;

            for (int i = 0; i < items.size(); i++) {
                balance += items.get(i).getAmount();
            }
            try {
                String balanceTxt = String.valueOf(Double.parseDouble(amountInput.getText().toString().replaceAll("([A-z])", "").replace(",", "")) - balance).replaceAll("([A-z])", "").replace(",", "");
                double balanceAmount = Double.parseDouble(amountInput.getText().toString().replaceAll("([A-z])", "").replace(",", "")) - balance;
                Log.d("TAG", String.valueOf(balanceAmount));
                Log.d("TAG", app.util.AmountFormatter.formatAmount(String.valueOf(balanceAmount)));
                balanceText.setText(currency.name() + " " + app.util.AmountFormatter.formatAmount(String.valueOf(balanceAmount)));
            } catch (NumberFormatException e) {
                balanceText.setText(currency.name() + " 0.00");
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, final int position) {
            BillParticipant item = items.get(position);
            // A recycled holder still carries the previous row's watcher; detaching it before
            // setText keeps the new text from being written into another row's amount.
            if (holder.amountWatcher != null) {
                holder.amountEdit.removeTextChangedListener(holder.amountWatcher);
            }
            // Row 0 is labelled "Me" with no remove button, matching the creator row
            // rebuildParticipants puts first.
            if (position == 0) {

                holder.removeImage.setVisibility(View.GONE);
                holder.nameText.setText("Me");
            } else {
                holder.removeImage.setVisibility(View.VISIBLE);
                holder.nameText.setText(item.getContactNumber().getName());
            }
            holder.currencyText.setText(item.getCurrency());
            // DECIMAL64 rounds the double to 16 significant digits as it becomes a BigDecimal, so
            // the long tail of its binary value does not sway the limit comparisons.
            BigDecimal amount = new BigDecimal(item.getAmount(), MathContext.DECIMAL64);
            // The row colour depends on the min and max limits loaded by fetchTransLimits. Until
            // they are loaded, rows are not coloured against them.
            BigDecimal min_amount = transLimits == null ? null : new BigDecimal(transLimits.getMin_per_transaction_amount(), MathContext.DECIMAL64);
            BigDecimal max_amount = transLimits == null ? null : new BigDecimal(transLimits.getMax_per_transaction_amount(), MathContext.DECIMAL64);
            int amount_min_condition = min_amount == null ? 0 : amount.compareTo(min_amount);
            int amount_max_condition = max_amount == null ? 0 : amount.compareTo(max_amount);
            // A zero amount shows an empty field with a formatted zero hint, so typing starts from
            // blank; non-zero amounts are read-only in equal mode, where shares are computed.
            if (item.getAmount() != 0.0) {
                holder.amountEdit.setText(AmountFormatter.formatDecimal(amount));
                if (equalSplit) {
                    holder.amountEdit.setEnabled(false);
                } else {
                    holder.amountEdit.setEnabled(true);
                }
            } else {
                holder.amountEdit.setText("");
                holder.amountEdit.setHint(AmountFormatter.formatAmount("0.00"));

            }
            // compareTo gives -1, 0 or 1, so red marks an amount below the minimum or above the
            // maximum; with min 100, an amount of 50 gives -1 and turns red. Without limits both
            // conditions stay 0 and the text is grey.
            if (amount_min_condition == -1 || amount_max_condition == 1)
                holder.amountEdit.setTextColor(context.getResources().getColor(R.color.light_red));
            else
                holder.amountEdit.setTextColor(context.getResources().getColor(R.color.dark_grey));

            // Attached only after setText, so binding does not fire it.
            holder.amountWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    Log.d("TAG", charSequence.toString());
                    // position is the one captured at bind time; the size check skips rows that
                    // were removed and not yet rebound.
                    if (position < items.size()) {

                        if (!charSequence.toString().isEmpty()) {

                            // A lone "." keeps the previous amount but still recolours and
                            // refreshes the balance; an emptied field counts as zero.
                            if (!charSequence.toString().equals(".")) {
                                items.get(position).setAmount(Double.parseDouble(charSequence.toString().replace(",", "")));
                            }
                            BigDecimal amount = new BigDecimal(items.get(position).getAmount(), MathContext.DECIMAL64);
                            int amount_min_condition = min_amount == null ? 0 : amount.compareTo(min_amount);
                            int amount_max_condition = max_amount == null ? 0 : amount.compareTo(max_amount);
                            if (amount_min_condition == -1 || amount_max_condition == 1)
                                holder.amountEdit.setTextColor(context.getResources().getColor(R.color.light_red));
                            else
                                holder.amountEdit.setTextColor(context.getResources().getColor(R.color.dark_grey));


                        } else {
                            items.get(position).setAmount(0.0);
                        }
                        // Each keystroke recomputes the balance text from all rows.
                        refreshBalance();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            };
            holder.amountEdit.addTextChangedListener(holder.amountWatcher);

            holder.removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the bind-time position; onIndex removes that index and redraws the
                    // list.
                    removeListener.onIndex(position);
                }
            });

        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.participent_list_item, parent, false);
            return new ParticipantViewHolder(view);
        }

        /**
         * Holds the row views and the watcher currently attached to amountEdit.
         */
        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            EditText amountEdit;
            TextView currencyText;
            ImageView avatarImage, removeImage;
            /**
             * Kept so the next bind can detach it before attaching a new one.
             */
            TextWatcher amountWatcher;

            public ParticipantViewHolder(@NonNull View itemView) {
                super(itemView);
                this.avatarImage = itemView.findViewById(R.id.ivProfile);
                this.removeImage = itemView.findViewById(R.id.ivRemove);
                this.nameText = itemView.findViewById(R.id.tvName);
                this.amountEdit = itemView.findViewById(R.id.etAmount);
                this.currencyText = itemView.findViewById(R.id.tvCurrency);
            }
        }

    }

    /**
     * Asks the limits URL for CUSTOMER_MERCHANT limits in the current currency, then shows the min
     * and max per transaction and recreates the adapter so rows recolour. Needs currency set,
     * since its name goes into the request and the labels.
     */
    public void fetchTransLimits(String mobileNumber) {
        TransLimitCusMerchant transLimitCusMerchant = new TransLimitCusMerchant();
        transLimitCusMerchant.setPayer(mobileNumber);
        transLimitCusMerchant.setPayee(activity.app.getUserSession().getUpid());
        transLimitCusMerchant.setTransactionType("CUSTOMER_MERCHANT");
        transLimitCusMerchant.setTxnCurrencyType(currency.name());

        String url = activity.app.getUserSession().getTransactionLimitsUrl();
        String deviceId = DeviceInfo.getDeviceId(activity);

        activity.showProgress(true);

        Log.d(logTag, "getTransLimit| Payload : " + new JsonMapper().toJson(transLimitCusMerchant));
        activity.app.getRequestClient(activity).send(transLimitCusMerchant, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseString, int httpCode) {
                Log.d(logTag, "onRequestComplete| getCustomerTransactionLimit: " + responseString);
                activity.showProgress(false);

                if (httpCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject response = jsonMapper.fromJson(responseString, IpayResponseObject.class);

                    if (ResponseCode.success.matches(response.getResponseCode())) {

                        // The limits are stored even when their fields are null; the check below
                        // then decides between values and dashes for the labels.
                        transLimits = jsonMapper.fromJson(response.getResponseObject().toString(), TransactionLimits.class);
                        Log.d(transLimits.getTotal_available_amount() + "-->" + transLimits.getMax_per_transaction_amount(), "onRequestComplete: ");
                        // Labels are filled only when total available and max are both present;
                        // the min label is filled in the same branch without a check of its own.
                        if (transLimits.getTotal_available_amount() != null && transLimits.getMax_per_transaction_amount() != null) {
                            maxPerTxnText.setText(currency.name() + " " + transLimits.getMax_per_transaction_amount());
                            minPerTxnText.setText(currency.name() + " " + transLimits.getMin_per_transaction_amount());
                            Log.d(currency.name() + " " + transLimits.getMax_per_transaction_amount(), "onRequestComplete:2 ");
                        } else {
                            maxPerTxnText.setText("--.--");
                            minPerTxnText.setText(" --.--");

                        }
                        try {
                            // Detaching first and attaching a fresh adapter makes every row
                            // rebind, capturing the new limits for its colour and watcher.
                            participantList.setAdapter(null);
                            adapter = new ParticipantAdapter(activity, participants, callback);
                            participantList.setAdapter(adapter);
                            participantList.setLayoutManager(new LinearLayoutManager(activity));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {

                        // Code "504" adds the connection dialog; for every failure code the limit
                        // labels fall back to dashes while transLimits keeps its previous value.
                        IpayError error = jsonMapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        }
                        maxPerTxnText.setText("--.--");
                        minPerTxnText.setText(" --.--");
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Prepares a new image file and starts the camera under request code 1058 with a FileProvider
     * content URI as the output. The name joins the user's phone number, "_bill_" and the current
     * time in milliseconds, and createTempFile adds its own characters before ".jpg". Throws
     * IOException when the file cannot be created.
     */
    public void openCamera() throws IOException {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Date currentTime = new Date();

        String mobileNumber = activity.app.getUserSession().getPhoneNumber();
        String imageFileName = mobileNumber + "_bill_" + currentTime.getTime();
        imageDir = new File(activity.getStorageDirectory(true));

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        File image = File.createTempFile(imageFileName, ".jpg", imageDir);
        imageUri = "";

        // imageUri keeps the "file:" form for onActivityResult to parse, while the camera app
        // receives the FileProvider content URI built below.
        imageUri = "file:" + image.getAbsolutePath();
        imageName = imageUri.substring(imageUri.lastIndexOf("/") + 1);

        Uri imgUri = FileProvider.getUriForFile(activity, "kh.ipay.mobile.provider", image);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        startActivityForResult(cameraIntent, 1058);
    }

    /**
     * Uploads the bitmap shown in cameraImage to "billsplitimages", so it runs after
     * onActivityResult has set the captured image there. On success the returned string becomes
     * billImageUrl and a waiting send goes ahead; on error any pending send is abandoned with a
     * server error.
     */
    public void uploadBillImage() {
        String fileName = imageName;
        Bitmap bmap = ((BitmapDrawable) cameraImage.getDrawable()).getBitmap();

        uploadStarted = true;

        new ImageUploadTask("billsplitimages", imageUri, fileName, bmap, activity, new UploadCallback() {
            @Override
            public void onSuccess(Object response) {
                billImageUrl = response.toString();
                // If send was pressed while the upload ran, the send button returned early and
                // left sendPending set, so the bill is sent here.
                if (sendPending) sendBill();
            }

            @Override
            public void onError(Exception e) {
                // Resetting uploadStarted lets a later send go ahead without an image.
                uploadStarted = false;
                sendPending = false;
                activity.showProgress(false);
                activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        }, activity.app).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_new_bill, container, false);
        activity = (ActFenroTec) getActivity();
        amountInput = view.findViewById(R.id.tvAmount);
        splitSwitch = view.findViewById(R.id.yesNoSwitch);
        yesLabel = view.findViewById(R.id.lytYes);
        noLabel = view.findViewById(R.id.lytNo);
        addParticipantButton = view.findViewById(R.id.btnAddParticipant);
        participantList = view.findViewById(R.id.lvParticipant);
        balanceLayout = view.findViewById(R.id.lytAvailableBalance);
        balanceText = view.findViewById(R.id.tvAvailableBalance);
        cameraImage = view.findViewById(R.id.ivCamera);
        sendButton = view.findViewById(R.id.btnSend);
        billNameInput = view.findViewById(R.id.tvBillName);
        cameraPermitted = hasCameraPermissions(activity);
        closePopupButton = view.findViewById(R.id.btnClosePopUp);
        retakeButton = view.findViewById(R.id.btnRetake);
        billPopup = view.findViewById(R.id.lytBillPopup);
        billImageView = view.findViewById(R.id.ivBillImage);
        usdButton = view.findViewById(R.id.btnCurUsd);
        thbButton = view.findViewById(R.id.btnCurThb);
        khrButton = view.findViewById(R.id.btnCurKhr);
        maxPerTxnText = view.findViewById(R.id.tvMaxPerTxn);
        minPerTxnText = view.findViewById(R.id.tvMinPerTxn);

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity.hideKeyboardPopupOnStartingUI(view.findViewById(R.id.frag_new_bill));
        // Two watchers sit on the amount field: AmountTextWatcher first, then the share
        // recalculation below.
        amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
        onCurrencySelected(khrButton);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In equal mode each change of the bill amount reshares it with the remainder rule
                // of rebuildParticipants; in non-equal mode only the balance is updated.
                if (equalSplit) {
                    try {
                        // Before any rows exist adapter is null; that exception is caught and
                        // printed below, as is a failure to parse the amount, such as an empty
                        // field.
                        if (adapter.items.size() > 0) {
                            double amount = Double.parseDouble(s.toString().replace(",", ""));
                            double individualShare = AmountFormatter.roundAmount(amount / (selectedContacts.size() + 1), 2).doubleValue();

                            // For 10 among three rows, a share of 3.33 gives 9.99, so row 0 gets
                            // 3.34 and the others 3.33; for 50 between two rows, 25.00 matches and
                            // every row gets 25.
                            if (adapter.items.size() * individualShare != amount) {
                                for (int i = 0; i < adapter.items.size(); i++) {
                                    if (i == 0) {
                                        adapter.items.get(i).setAmount(amount - (selectedContacts.size() + 1) * individualShare + individualShare);
                                        continue;
                                    }
                                    adapter.items.get(i).setAmount(individualShare);
                                }
                            } else {
                                for (int i = 0; i < adapter.items.size(); i++) {
                                    adapter.items.get(i).setAmount(individualShare);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    updateBalanceText();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        usdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrencySelected(usdButton);

            }
        });

        thbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrencySelected(thbButton);
            }
        });

        khrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrencySelected(khrButton);
            }
        });

        splitSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If toggleSplitMode throws, the same currency and amount prompts as
                // openContactPicker are shown; any other cause passes with no message.
                try {
                    toggleSplitMode();
                } catch (Exception e) {
                    if (currency == null) {
                        activity.showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));
                        return;
                    }
                    if (amountInput.getText().toString().isEmpty()) {
                        amountInput.requestFocus();
                        amountInput.setError(getString(R.string.enter_bill_amount));
                        return;
                    }
                }
            }
        });

        addParticipantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactPicker();
            }
        });

        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission the tap does nothing; once a photo exists the tap opens the
                // preview popup with it instead of the camera.
                if (cameraPermitted) {
                    try {
                        if (imageCaptured) {
                            billPopup.setVisibility(View.VISIBLE);
                            billImageView.setImageDrawable(cameraImage.getDrawable());
                        } else {
                            openCamera();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: associated accounts, verified accounts, bill name,
                // currency, amount, at least one row, a zero balance in non-equal mode, per-row
                // amounts, then at most 10 rows counting the creator.
                if (activity.app.getUserSession().hasAssociatedAccounts()) {

                    if (activity.app.getUserSession().hasVerifiedAccounts()) {
                        if (billNameInput.getText().toString().isEmpty()) {

                            billNameInput.requestFocus();
                            billNameInput.setError(getString(R.string.enter_bill_name));
                            return;
                        }

                        if (currency == null) {
                            activity.showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));
                            return;
                        }

                        if (amountInput.getText().toString().isEmpty()) {

                            amountInput.requestFocus();
                            amountInput.setError(getString(R.string.enter_bill_amount));
                            return;
                        }

                        if (participants.size() == 0) {
                            activity.showError(getString(R.string.error), getString(R.string.add_bill_participant), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                        // The balance text is cut down to digits and dots, so "KHR 0.00" reads as
                        // 0; the minus sign goes too, so a negative balance also counts as
                        // non-zero.
                        if (!equalSplit && Double.parseDouble(balanceText.getText().toString().replaceAll(",", "").replaceAll("[^\\d.]", "")) != 0) {
                            activity.showError(getString(R.string.error), getString(R.string.bill_not_balanced) + " " + currency.name() + " 0.00", DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                        if (!validateParticipants()) {
                            return;

                        }
                        // If an upload has started but no URL has come back, the method returns
                        // with progress showing and sendPending set, and the upload callback sends
                        // once it succeeds.
                        if (participants.size() <= 10) {
                            sendPending = true;
                            activity.showProgress(true);
                            if (uploadStarted) {
                                if (billImageUrl.isEmpty()) {
                                    return;
                                }
                            }
                            sendBill();
                            return;
                        } else {
                            activity.showError(getString(R.string.error), getString(R.string.max_bill_participants), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    } else {
                        activity.showErrorIfSessionActive(getString(R.string.error), getString(R.string.no_verified_accounts), DialogType.ERROR, activity.requestCodeLogin,getString(R.string.close));

                    }
                } else {
                    // Users without an associated account get a warning with an add button, raised
                    // with the activity's accounts request code.
                    activity.showErrorIfSessionActive(getString(R.string.warning), getString(R.string.no_associated_accounts), DialogType.WARNING, activity.requestCodeAccounts, getString(R.string.add));
                }
            }
        });

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Hides the preview and captures again; the new result replaces imageUri and
                    // starts a fresh upload.
                    billPopup.setVisibility(View.GONE);
                    openCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        closePopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billPopup.setVisibility(View.GONE);
            }
        });
        // Set last; fetchTransLimits, started earlier by onCurrencySelected, reads it only inside
        // its response callback.
        callback = this;
        return view;
    }

    /**
     * Returns true only when all three permissions are granted, or the first two on TIRAMISU and
     * later. Otherwise it requests the full set under code 1 and returns false.
     */
    public boolean hasCameraPermissions(Activity activity) {
        int camera = PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int storage = PermissionChecker.checkSelfPermission(activity,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE);
        int storage2 = PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // From TIRAMISU on the write-storage result is not needed, since the read check there uses
        // the media-image permission.
        if (camera == PackageManager.PERMISSION_GRANTED && storage == PackageManager.PERMISSION_GRANTED && (storage2 == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, permissions, 1);
            return false;
        }
    }
}
