/*
 * Sends a login as a POST built from the phone number, the password and this device's ID to the
 * application's login URL. It goes with no access token and the LOGIN_REQUEST priority, and the
 * result arrives through the given listener.
 */
package api;

import android.content.Context;

import network.RequestPriority;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.models.ids.LoginRequest;
import kh.ipay.mobile.util.security.MyDevice;

public class LoginClient {
    Context context;
    IPayApplication app;

    public LoginClient(Context context, IPayApplication app){
        this.context = context;
        this.app = app;
    }

    public void login(String phoneNo, String password, ResponseListener listener) {
        LoginRequest req = new LoginRequest();
        req.setUsername(phoneNo);
        req.setPassword(password);
        req.setDeviceId(MyDevice.getDeviceID(app));

        String loginUrl = app.getUrls().getLoginUrl();
        app.getRequester(context).post(req, loginUrl, null, listener, RequestPriority.LOGIN_REQUEST);
    }
}
