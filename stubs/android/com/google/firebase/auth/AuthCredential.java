package com.google.firebase.auth;

/** Stand-in for Firebase Auth's credential (Firebase is not served from a registry). */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
