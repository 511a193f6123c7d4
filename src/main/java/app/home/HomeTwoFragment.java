/*
 * Inflates the frag_home_two layout and keeps references to its bluetooth pay icon and the host
 * activity; no listeners or data are bound.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.util.entity.RoundedImageView;

public class HomeTwoFragment extends Fragment {

    public static HomeTwoFragment newInstance() {
        HomeTwoFragment fragment = new HomeTwoFragment();
        return fragment;
    }

    ActHomeTabs activity;
    RoundedImageView bluetoothPayIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Casting getActivity() to ActHomeTabs throws ClassCastException if another activity hosts
        // this fragment.
        activity = (ActHomeTabs) getActivity();
        View view = inflater.inflate(R.layout.frag_home_two, container, false);
        bluetoothPayIcon = view.findViewById(R.id.ivBluetoothPay);
        return view;
    }
}
