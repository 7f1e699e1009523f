// Stand-in for Google sign-in's GoogleSignInApi: signs in this device's account; a cancelled picker (no data) fails.
// Settings (system properties): stub.google.account = e-mail (default player@localhost);
// stub.google.token = id token (default "gtoken:" + e-mail).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    // The account picker: the caller starts it for a result and hands the returned Intent back.
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return new GoogleSignInResult(null);
        String email = System.getProperty("stub.google.account", "player@localhost");
        return new GoogleSignInResult(new GoogleSignInAccount(System.getProperty("stub.google.token", "gtoken:" + email)));
    }
}
