/*
 * Fills a gift recipient header from launch arguments. The constructor finds its child views
 * inside the passed header layout, then reads the voucher response, selected contact and gift
 * voucher from the Bundle. It styles the header according to the contact's flags and makes it
 * visible. The contact binding also sets the public isIpayCustomer flag, which can be read once
 * construction returns.
 */
package app.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.gift.GiftVoucher;
import kh.ipay.mobile.models.gift.GiftVoucherResponse;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.ui.common.ActCommon;

public class GiftRecipientHeader {

    private final IPayApplication app;
    private final ActCommon activity;
    RelativeLayout header;

    private final EditText mobileNoField;
    private final TextView contactNameView;
    private final TextView statusView;
    private final TextView payTypeMsgView;
    private final ImageView statusIcon;
    LinearLayout headerContactInfo;

    public GiftVoucherResponse voucherResponse;
    public ContactNumber selectedContact;
    public GiftVoucher giftVoucher;

    /**
     * Starts false, then bindContact overwrites it on both of its branches, so after construction
     * it always reflects the selected contact.
     */
    public boolean isIpayCustomer = false;

    public GiftRecipientHeader(IPayApplication app, ActCommon activity, RelativeLayout header, Bundle args) {

        this.app = app;
        this.activity = activity;
        this.header = header;

        mobileNoField = (EditText) header.findViewById(R.id.etMobileNo);
        contactNameView = (TextView) header.findViewById(R.id.tvContactName);
        statusView = (TextView) header.findViewById(R.id.tvCustomerStatus);
        payTypeMsgView = (TextView) header.findViewById(R.id.tvPayTypeMsg);
        statusIcon = (ImageView) header.findViewById(R.id.ivStatusIcon);
        headerContactInfo = (LinearLayout) header.findViewById(R.id.headerContactInfo);

        // getSerializable gives null for a missing key, so these public fields may be null when
        // the caller omits a key.
        voucherResponse = (GiftVoucherResponse) args.getSerializable("voucherResponse");
        selectedContact = (ContactNumber) args.getSerializable("selectedNumber");
        giftVoucher = (GiftVoucher) args.getSerializable("giftVoucher");

        // bindContact dereferences the contact straight away, so the Bundle must carry
        // "selectedNumber" or construction fails with a NullPointerException.
        bindContact(selectedContact);
        header.setVisibility(View.VISIBLE);
    }

    private void bindContact(ContactNumber selectedNumber) {

        mobileNoField.setText(selectedNumber.getContactNumber());
        selectedContact = selectedNumber;

        // A null, empty or whitespace-only name such as "  " falls back to the send_to string, so
        // the name view is never left blank.
        String contactName = (selectedNumber.getName() != null && !selectedNumber.getName().trim().isEmpty()) ? selectedNumber.getName() : activity.getString(R.string.send_to);

        // Both flags must be true for the customer styling: status true with swipeAndPay false
        // takes the non-customer branch.
        if (selectedNumber.status && (selectedNumber.swipeAndPay)) {
            headerContactInfo.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.bg_ipay_customer));
            statusIcon.setImageResource(R.drawable.ipay_logo);
            contactNameView.setText(contactName);
            statusView.setText(activity.getString(R.string.ipay_customer));
            payTypeMsgView.setText(activity.getResources().getString(R.string.pay_anyone_ipay_msg_gift));
            isIpayCustomer = true;
        } else {
            headerContactInfo.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.bg_non_ipay_customer));
            statusIcon.setImageResource(R.drawable.contacx);
            contactNameView.setText(contactName);
            statusView.setText(activity.getString(R.string.ipay_customer_non));
            payTypeMsgView.setText(activity.getResources().getString(R.string.pay_anyone_non_ipay_msg_gift));
            isIpayCustomer = false;
        }
    }

}
