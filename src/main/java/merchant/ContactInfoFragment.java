package merchant;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kh.ipay.mobile.ui.merchant.profile.ActMerchantBranchLocation;

/**
 * "Contact us" tab of a merchant profile: the merchant (and branch) name, address, phone and
 * e-mail from the arguments. Tapping the address opens ActMerchantBranchLocation with the
 * arguments ("merchantName", "logoImagePath", "latitude", "longitude"), the phone number opens the
 * dialler and the e-mail opens a mail app. The phone is listed only when "displayContact" is "Y".
 */
public class ContactInfoFragment extends Fragment {

    public static ContactInfoFragment newInstance(Bundle params) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout);

        TextView name = addRow(layout, args.getString("merchantName"), null);
        if (name != null) {
            name.setTypeface(null, Typeface.BOLD);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        addRow(layout, args.getString("branchName"), null);

        final String address = args.getString("address");
        addRow(layout, address, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActMerchantBranchLocation.class).putExtras(args));
            }
        });

        final String contact = args.getString("contact");
        if ("Y".equalsIgnoreCase(args.getString("displayContact"))) {
            addRow(layout, contact, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(contact))));
                }
            });
        }

        final String email = args.getString("email");
        addRow(layout, email, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
            }
        });
        return scroll;
    }

    /** Adds a row for a non-empty value and returns it, or returns null for an empty value. */
    private TextView addRow(LinearLayout layout, String text, View.OnClickListener onClick) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        TextView row = new TextView(layout.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setText(text);
        if (onClick != null) {
            TypedValue ripple = new TypedValue();
            if (layout.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
                row.setBackgroundResource(ripple.resourceId);
            }
            row.setOnClickListener(onClick);
        }
        layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles it; the row simply does nothing
        }
    }
}
