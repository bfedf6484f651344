package com.google.firebase.auth;

/** Stand-in for Firebase Auth's id-token result (Firebase is not served from a registry). */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
