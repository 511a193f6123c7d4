/*
 * Receives a refreshed Firebase instance-ID token, logs it, and stores it as the push token
 * through the application's data manager.
 */
package kh.ipay.mobile.util.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kh.ipay.mobile.IPayApplication;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("push token", refreshedToken);

        IPayApplication app = (IPayApplication)FirebaseInstanceIDService.this.getApplication();

        app.getDataManager().setPushToken(refreshedToken);
    }

}
