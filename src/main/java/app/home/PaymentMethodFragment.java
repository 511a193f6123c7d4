/*
 * Builds one pager page of payment shortcuts: onCreateView inflates frag_payment_method_one and
 * wires four icons to ActHomeTabs methods, passing the tapped view on. The fragment keeps no state
 * beyond the cached activity and views, and the work of each shortcut happens in the host
 * activity, which must be ActHomeTabs or the cast throws.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.util.entity.RoundedImageView;

public class PaymentMethodFragment extends Fragment {

    public static PaymentMethodFragment newInstance() {
        PaymentMethodFragment fragment = new PaymentMethodFragment();
        return fragment;
    }

    ActHomeTabs activity;
    RoundedImageView dynamicIconView;
    TextView extraLabel;
    ConstraintLayout dynamicButtonLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Captured here and read later by the click listeners, so it holds the host that existed
        // when the view was created.
        activity = (ActHomeTabs) getActivity();
        View view = inflater.inflate(R.layout.frag_payment_method_one, container, false);
        ImageView searchPayIcon = view.findViewById(R.id.ivSearchPay);
        ImageView contactPayIcon = view.findViewById(R.id.ivPayContact);
        ImageView airPayIcon = view.findViewById(R.id.ivAirPay);
        ImageView discoverPayIcon = view.findViewById(R.id.ivDiscoverPay);
        dynamicButtonLayout = view.findViewById(R.id.lytDynamicBtn);
        dynamicIconView = view.findViewById(R.id.ivDynamic);
        extraLabel = view.findViewById(R.id.lblExtra);

        // Each listener only forwards the click, with the clicked view, to one host method: search
        // to loadMerchants, contact to contactNpayClick, air to loadBeaconAct and discover to
        // loadTopUpAct.
        searchPayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadMerchants(view);
            }
        });

        contactPayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.contactNpayClick(view);
            }
        });

        airPayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadBeaconAct(view);
            }
        });

        discoverPayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadTopUpAct(view);
            }
        });

        return view;
    }
}
