/*
 * Stand-in for Google Play Integrity's IntegrityManager (not served here): answers every request
 * with a token made from the request's nonce and the app's package name.
 */
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class IntegrityManager {

    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String verdict = packageName + "|" + request.nonce() + "|" + request.cloudProjectNumber();
        final String token = Base64.encodeToString(verdict.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return Tasks.forResult(new IntegrityTokenResponse() {
            @Override
            public String token() {
                return token;
            }
        });
    }
}
