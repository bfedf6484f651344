package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth's user (Firebase is not served from a registry). It is signed in with
 * a Google id token of the form "standin-google:EMAIL" and hands that token on as its own.
 */
public class FirebaseUser {
    private final String idToken;
    private final String email;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
        String prefix = "standin-google:";
        this.email = idToken.startsWith(prefix) ? idToken.substring(prefix.length()) : null;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        if (email == null) return null;
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
