/*
 * Shows the home screen: onCreateView inflates the layout, caches its views, attaches a one-page
 * payment-method pager, then asks the server for a configurable icon. The icon arrives through
 * fetchDynamicIcon's callback, which stores it in dynamicIcon and calls bindDynamicIcon. That
 * method sets the image and label and installs a click listener that opens a payment screen for a
 * merchant or a utility merchant. The listener reads dynamicIcon at click time, so a later
 * successful fetch changes what a tap opens. The host activity must be ActHomeTabs, because its
 * app object supplies the session URL and API client.
 */
package app.home;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.ResponseListener;
import device.DeviceInfo;
import image.ImageLoader;
import json.JsonMapper;
import app.merchant.MerchantType;
import network.ResponseCode;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.dynamicui.DynamicIcon;
import kh.ipay.mobile.models.merchant.MerchantResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;
import kh.ipay.mobile.util.entity.RoundedImageView;

public class HomeFragment extends Fragment {

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Set in onCreateView by casting getActivity(); fetchDynamicIcon and bindDynamicIcon
     * dereference it, so they must not run before the view is created.
     */
    ActHomeTabs activity;

    /**
     * Null until a fetch succeeds; while it is null, bindDynamicIcon shows the built-in features
     * icon.
     */
    private DynamicIcon dynamicIcon;
    ConstraintLayout dynamicButtonLayout;
    RoundedImageView dynamicIconView;
    TextView extraLabel;
    ImageView digitalAccountIcon;
    RoundedImageView reloadsIcon;
    ViewPager paymentMethodsPager;
    public TextView nameText;
    public ImageView profileImageView;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Loads the icon config from the session's dynamic icon URL, passing the device app id from
     * DeviceInfo as the token argument. The callback binds only when the HTTP code is 200 and the
     * wrapper's response code matches ResponseCode.success; any other outcome leaves dynamicIcon
     * and the views as they were.
     */
    public void fetchDynamicIcon() {
        String dynamicIconUrl = activity.app.getSession().getDynamicIconUrl();
        String accessToken = DeviceInfo.getAppId(getContext());
        Log.e("SP","183T");

        activity.app.getApiClient(getContext()).loadDynamicIcon(null, dynamicIconUrl, accessToken, (response, code) -> {
            Log.e("SP","183F");
            if(code==200) {
                JsonMapper jsonMapper = new JsonMapper();
                IpayResponseObject ipayResponseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                if(ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                    // The inner response object is turned back into a JSON string and parsed a
                    // second time into DynamicIcon.
                    dynamicIcon = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), DynamicIcon.class);
                    bindDynamicIcon();
                }
            }
        });
    }

    /**
     * Serves the payment-method pages; with pageCount fixed at 1 the pager asks only for position
     * 0.
     */
    private class PaymentPagerAdapter extends FragmentStatePagerAdapter {

        private int pageCount = 1;

        public PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PaymentMethodFragment.newInstance();
                default: return null;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public void setupPager() {
        // Uses the child fragment manager because the pages are nested inside this fragment and
        // should follow its lifecycle.
        PaymentPagerAdapter adapter = new PaymentPagerAdapter(getChildFragmentManager());
        paymentMethodsPager.setAdapter(adapter);
    }

    /**
     * Chooses image, label and tap target from iconType: MERCHANT and UTILITY_MERCHANT use that
     * merchant's logo and name, and any other type shows the features drawable and string. It
     * reads the cached views and activity, so call it only after onCreateView.
     */
    public void bindDynamicIcon() {
        if (dynamicIcon != null) {
            if (dynamicIcon.getIconType().equals("MERCHANT")) {
                ImageLoader.with(activity).load(dynamicIcon.getMerchantResponse().getLogoImagePath()).into(dynamicIconView);
                extraLabel.setText(dynamicIcon.getMerchantResponse().getName());
            } else if (dynamicIcon.getIconType().equals("UTILITY_MERCHANT")) {
                ImageLoader.with(activity).load(dynamicIcon.getUtilityMerchantResponse().getLogoImagePath()).into(dynamicIconView);
                extraLabel.setText(dynamicIcon.getUtilityMerchantResponse().getUtilityMerchantName());
            } else {
                dynamicIconView.setImageDrawable(activity.getDrawable(R.drawable.features));
                extraLabel.setText(activity.getString(R.string.features));
            }

            // Any iconType other than the two merchant kinds reaches the final else and returns,
            // so tapping a features icon starts nothing.
            dynamicIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = null;
                    if (dynamicIcon.getIconType().equals("MERCHANT")) {
                        MerchantResponse merchantResponse = dynamicIcon.getMerchantResponse();

                        // API 23 (Marshmallow) and later open ActPayment; older devices get
                        // ActPaymentLower with the same extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(activity, ActPayment.class);
                        } else {
                            intent = new Intent(activity, ActPaymentLower.class);
                        }
                        intent.putExtra("payee_type", MerchantType.Search_merchant.name());
                        intent.putExtra("id", merchantResponse.getId());
                        intent.putExtra("name", merchantResponse.getName());
                        intent.putExtra("logo", merchantResponse.getLogoImagePath());

                    } else if (dynamicIcon.getIconType().equals("UTILITY_MERCHANT")) {
                        UtilityMerchantRequest utilityMerchantResponse = dynamicIcon.getUtilityMerchantResponse();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(activity, ActPayment.class);
                        } else {
                            intent = new Intent(activity, ActPaymentLower.class);
                        }

                        intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
                        intent.putExtra("utility_merchant_id", utilityMerchantResponse.getUtilityMerchantId());
                        intent.putExtra("name", utilityMerchantResponse.getUtilityMerchantName());
                        intent.putExtra("logo", utilityMerchantResponse.getLogoImagePath());
                        intent.putExtra("label_text", utilityMerchantResponse.getReferenceAccountLabel());
                        intent.putExtra("utilityProviderId", String.valueOf(utilityMerchantResponse.getUtilityProviderId()));
                        intent.putExtra("currencies", utilityMerchantResponse.getAllowedCurrencies());
                        intent.putExtra("utilityProviderCode", utilityMerchantResponse.getUtilityProviderCode());

                        if (utilityMerchantResponse.getAccountFormat() != null) {
                            // "format|regex", or only a regex when there is no separator
                            String[] splittedString = utilityMerchantResponse.getAccountFormat().split("\\|");

                            if (splittedString.length == 1) {
                                intent.putExtra("accRegex", splittedString[0]);
                            } else if (splittedString.length > 1) {
                                // A piece that is empty or only whitespace is left out of the
                                // intent rather than sent as an empty extra.
                                if (!splittedString[0].trim().isEmpty()) {
                                    intent.putExtra("accFormat", splittedString[0]);
                                }
                                if (!splittedString[1].trim().isEmpty()) {
                                    intent.putExtra("accRegex", splittedString[1]);
                                }
                            }
                        }

                    } else {
                        return;
                    }

                    startActivity(intent);
                }
            });
        } else {
            // With no icon loaded, the features icon is shown and an empty listener replaces any
            // earlier one, so a tap does nothing.
            dynamicIconView.setImageDrawable(activity.getDrawable(R.drawable.features));
            extraLabel.setText(activity.getString(R.string.features));

            dynamicIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException under any other host; it runs first because
        // fetchDynamicIcon needs activity.app.
        activity = (ActHomeTabs) getActivity();
        View view = inflater.inflate(R.layout.frag_home_one, container, false);
        paymentMethodsPager = view.findViewById(R.id.vpPaymentMethods);
        dynamicButtonLayout = view.findViewById(R.id.lytDynamicBtn);
        dynamicIconView = view.findViewById(R.id.ivDynamic);
        extraLabel = view.findViewById(R.id.lblExtra);
        dynamicButtonLayout = view.findViewById(R.id.lytDynamicBtn);
        reloadsIcon = view.findViewById(R.id.ivReloads);
        digitalAccountIcon = view.findViewById(R.id.ivDigitalAccount);
        nameText = view.findViewById(R.id.tvName);
        profileImageView = view.findViewById(R.id.ivProfile);

        // setupPager needs paymentMethodsPager, looked up above; fetchDynamicIcon comes last so
        // its callback finds dynamicIconView and extraLabel already set.
        setupPager();
        fetchDynamicIcon();
        return view;
    }

}
