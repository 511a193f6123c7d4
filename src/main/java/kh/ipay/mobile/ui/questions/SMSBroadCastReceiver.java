/*
 * Receives Play services SMS Retriever broadcasts and forwards either the message text or a
 * timeout to one optional listener. startSmsRetriever begins the retrieval; the broadcast handled
 * in onReceive comes after that start. A result is delivered only if a listener has been set
 * through setListener before the broadcast arrives.
 */
package kh.ipay.mobile.ui.questions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SMSBroadCastReceiver extends BroadcastReceiver {


    private static String TAG = "SMSBroadCastReceiver";

    public interface SmsListener {
        void onSmsReceived(String sms);

        void onTimeout();

    }

    /**
     * While this is null, received messages and timeouts are logged and then dropped.
     */
    private SmsListener listener = null;

    public void setListener(SmsListener listener) {
        this.listener = listener;
    }


    @Override
    public void onReceive
            (Context context, Intent
            intent) {
        // Any other broadcast action is ignored.
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            Log.e("SMS", "onRecived");

            BaseBundle extras = intent.getExtras();
            // The extras carry a Play services Status; its code decides which listener method is
            // called.
            Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

            // Status codes other than 0 and 15 fall through the switch, and the listener is not
            // called.
            switch (status.getStatusCode()) {
                case 0:
                    // Success: get SMS message contents
                    Log.e("SMS", "SUCCESS");
                    String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    if (listener != null) {
                        listener.onSmsReceived(message);
                    }
                    break;
                case 15:
                    // Waiting for SMS timed out
                    Log.e("SMS", "TIMEOUT");

                    if (listener != null) {
                        listener.onTimeout();
                    }
                    break;
            }
        }
    }

    /**
     * Starts a single retrieval through the Play services client. Both task listeners only log, so
     * a failure to start is never reported to the SmsListener.
     */
    public void startSmsRetriever(Context context) {
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.e(TAG, "startSmsRetriever started");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "startSmsRetriever stopped");
            }
        });

    }
}
