/*
 * Stand-in for the Chirp Connect SDK's event callback (io.chirp.connect, not served).
 */
package io.chirp.connect.interfaces;

public interface ConnectEventListener {

    void onReceived(byte[] data);

    void onSystemVolumeChanged(int oldVolume, int newVolume);

    void onReceiving();

    void onSending(byte[] data);

    void onSent(byte[] data);

    void onStateChanged(byte oldState, byte newState);
}
