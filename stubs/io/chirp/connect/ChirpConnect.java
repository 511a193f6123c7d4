/*
 * Stand-in for the Chirp Connect SDK's ChirpConnect (io.chirp.connect, not served). Only the members
 * the app calls. It holds no licence and grants none: getLicence always reports an error, and
 * setLicence, start and send always answer "not licensed", so no data is sent or received.
 */
package io.chirp.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import io.chirp.connect.interfaces.ConnectEventListener;
import io.chirp.connect.interfaces.ConnectLicenceListener;
import io.chirp.connect.models.ChirpError;

public class ChirpConnect {

    /** Error code for every call that needs a licence. */
    static final int NOT_LICENSED = 2;
    static final String NOT_LICENSED_MESSAGE = "Chirp SDK is not licensed";

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The key and secret are not kept: this stand-in asks no licence server. */
    public ChirpConnect(Context context, String appKey, String appSecret) {
    }

    /** The licence request is refused; the answer arrives later on the main thread, like a network reply. */
    public void getLicence(final ConnectLicenceListener licenceListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                licenceListener.onError(notLicensed());
            }
        });
    }

    public ChirpError setLicence(String licence) {
        return notLicensed();
    }

    /** No audio is ever received, so the listener is never called. */
    public void setListener(ConnectEventListener listener) {
    }

    /** Audio is only started behind a licence, which this stand-in never holds. */
    public ChirpError start() {
        return notLicensed();
    }

    public ChirpError stop() {
        return new ChirpError(0, "");
    }

    /** Nothing was started, so there is nothing to release. */
    public void close() throws IOException {
    }

    /** Sending needs a licence, which this stand-in never holds. */
    public ChirpError send(byte[] payload) {
        return notLicensed();
    }

    private static ChirpError notLicensed() {
        return new ChirpError(NOT_LICENSED, NOT_LICENSED_MESSAGE);
    }
}
