/*
 * Stand-in for the Chirp Connect SDK's licence callback (io.chirp.connect, not served).
 */
package io.chirp.connect.interfaces;

import io.chirp.connect.models.ChirpError;

public interface ConnectLicenceListener {

    void onSuccess(String licence);

    void onError(ChirpError error);
}
