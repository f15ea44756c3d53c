// Stand-in for Google Sign-In: the host's account picker answers the sign-in intent; the account
// it returns is kept in preferences for silent sign-in until sign-out.
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    /**
     * A plain name here; in Play services this is an Api object handed to addApi.
     */
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    /**
     * The picker's result carries the e-mail as AccountManager.KEY_ACCOUNT_NAME, and may add the
     * extras "id" (else the e-mail is the id), "displayName" and "photoUrl".
     */
    public static final class GoogleSignInApi {

        private static Context context;

        public static Intent getSignInIntent(GoogleApiClient client) {
            context = client.getContext().getApplicationContext();
            return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null);
        }

        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email == null) {
                return new GoogleSignInResult(null);
            }
            String id = data.getStringExtra("id");
            GoogleSignInAccount account = new GoogleSignInAccount(id != null ? id : email, email,
                    data.getStringExtra("displayName"), data.getStringExtra("photoUrl"));
            // The account is kept only when getSignInIntent ran in this process, so silentSignIn
            // may find none; Play services remembers every completed sign-in.
            if (context != null) {
                prefs(context).edit().putString("id", account.getId()).putString("email", email)
                        .putString("name", account.getDisplayName())
                        .putString("photo", data.getStringExtra("photoUrl")).apply();
            }
            return new GoogleSignInResult(account);
        }

        public static OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            SharedPreferences p = prefs(client.getContext());
            String email = p.getString("email", null);
            return new OptionalPendingResult<>(new GoogleSignInResult(email == null ? null
                    : new GoogleSignInAccount(p.getString("id", email), email,
                    p.getString("name", null), p.getString("photo", null))));
        }

        public static OptionalPendingResult<Status> signOut(GoogleApiClient client) {
            prefs(client.getContext()).edit().clear().apply();
            return new OptionalPendingResult<>(new Status());
        }

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("gms_sign_in", Context.MODE_PRIVATE);
        }
    }
}
