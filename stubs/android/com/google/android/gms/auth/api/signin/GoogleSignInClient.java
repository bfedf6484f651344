package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google Sign-In's client (the real library is not served): the called members only. */
public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /** Opens the stand-in's account chooser, where the user types the account's e-mail. */
    public Intent getSignInIntent() {
        return new Intent(activity, GoogleAccountChooserActivity.class);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
