/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity), which is not served here.
 * Only the members the app calls. The verdict token is built from the nonce and the package name;
 * the backend stand-in checks it.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {

    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
