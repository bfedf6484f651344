package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's account (the real library is not served from a registry). The id
 * token names the chosen e-mail, which the backend stand-in reads as that Google account.
 */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getIdToken() {
        return "standin-google:" + email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }
}
