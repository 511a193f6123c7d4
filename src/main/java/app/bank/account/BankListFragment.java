/*
 * Fetches the list of banks as soon as the view is created and shows them in a grid. Tapping one
 * replaces the content area with BankBranchFragment, carrying that bank's id, name and logo path.
 * The request is identified by the device id, or by the session's try-me token when the login type
 * is "try_me". When the customer id equals the try-me customer id, a tap shows an info popup
 * instead of moving on.
 */
package app.bank.account;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import api.ImageLoader;
import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import json.JsonMapper;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.ui.bank.ActAccounts;

import org.json.JSONArray;

/**
 * The host activity must be an ActAccounts, which supplies the session, API client, spinner and
 * dialogs used here.
 */
public class BankListFragment extends Fragment {
    GridView gridView;
    ActAccounts activity;

    /**
     * Binds the list to the grid and sets the tap handler. The bundle keys set below must match
     * those read in BankBranchFragment.onCreateView.
     */
    private void showBanks(ArrayList<Bank> banks) {
        BankAdapter adapter = new BankAdapter(activity, R.layout.bank_grid_item, banks);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Both ids come from the session, so this check runs on each tap rather than once
                // when the list loads.
                if(activity.app.getSession().getCustomerId() == activity.app.getSession().getTryMeCustomerId()) {
                    activity.showErrorIfSessionActive(getString(R.string.register_popup_title), getString(R.string.try_me_register_popup), DialogType.INFO, 7, getString(R.string.close));

                } else {
                    Bank item = (Bank) parent.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    // An id of 0 makes the branch screen skip its bank header and keep bankId at
                    // 0.
                    bundle.putInt("id", item.getId());
                    bundle.putString("title", item.getName());
                    bundle.putString("logo", item.getLogoImagePath());
                    Fragment fragment = new BankBranchFragment();
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content, fragment)
                            .commit();
                    activity.styleTabOne();
                }



            }
        });

    }

    /**
     * getLoginType() must be non-null, since equals is called on it. Each array entry is mapped to
     * a Bank in the order the server sends it; an empty array shows an empty grid.
     */
    public void loadBanks() {
        String endPoint = activity.app.getSession().getBankListEndPoint();
        String deviceId;

        if (!activity.app.getSession().getLoginType().equals("try_me")){
            deviceId = DeviceInfo.getDeviceId(this.getActivity());
        }else{
            deviceId = activity.app.getSession().getTryMeToken();
        }


        activity.showProgress(true);
        activity.app.getApiClient(getActivity()).sendRequest(null, endPoint, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int RESPONSE_CODE) {
                // Hidden before parsing so the spinner goes away on every outcome.
                activity.showProgress(false);
                if (RESPONSE_CODE == HttpURLConnection.HTTP_OK) {
                    Gson mapper = new Gson();
                    try {
                        IpayResponseArray ipayResponse = mapper.fromJson(response, IpayResponseArray.class);
                        ArrayList<Bank> bankList = new ArrayList<Bank>();
                        JSONArray resJsonObj = new JSONArray(ipayResponse.getResponseObject().toString());
                        for (int i = 0; i < resJsonObj.length(); i++) {
                            Bank bank = mapper.fromJson(resJsonObj.get(i).toString(), Bank.class);
                            bankList.add(bank);
                        }
                        showBanks(bankList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the body is not a bank list, it is read as an error envelope to
                        // choose the message; a body that is neither gives the generic error.
                        activity.showServerError(new JsonMapper(), response);
                    }
                } else {
                    // A non-200 status gives the generic server error without reading the body.
                    activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                }
            }
        });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View actBankList=inflater.inflate(R.layout.bank_grid,container, false);
        gridView = (GridView)actBankList.findViewById(R.id.gridView);
        activity = (ActAccounts)getActivity();

        // The list is requested each time this view is created.
        loadBanks();


        return actBankList;
    }

    /**
     * Inflates each grid cell once and keeps its text and image views in a ViewHolder stored as
     * the view's tag, so recycled cells skip findViewById. The context must be an Activity,
     * because it is cast to get the inflater.
     */
    class BankAdapter extends ArrayAdapter{
        private int layoutResourceId;
        private ArrayList<Bank> banks =new ArrayList<Bank>();
        private Context context;

        public BankAdapter(Context context, int layoutResourceId, ArrayList<Bank> objects) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.banks = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            if(view == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.text);
                holder.logoView = (ImageView)view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                holder= (ViewHolder)view.getTag();
            }

            // Reads from the list passed to the constructor, which is the same list given to the
            // superclass.
            Bank bank = banks.get(position);
            holder.nameText.setText(bank.getName());
            // Blank logo paths are skipped, so no image load is started for them.
            if(!activity.isBlank(bank.getLogoImagePath()))
                ImageLoader.getInstance(getActivity()).load(bank.getLogoImagePath()).into(holder.logoView);
            return view;
        }

        class ViewHolder {
            TextView nameText;
            ImageView logoView;
        }


    }

}
