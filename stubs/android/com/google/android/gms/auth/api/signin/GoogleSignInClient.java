// Part of the stand-in for Google Sign-In (see GoogleSignIn): the client of one activity. No
// account stays signed in, so signing out has nothing to undo.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
