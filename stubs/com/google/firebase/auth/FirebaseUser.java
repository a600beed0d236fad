/*
 * Stand-in for the Firebase client (no Firebase here): an account of the in-memory sign-in
 * service in FirebaseAuth.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private String displayName;

    FirebaseUser() {}

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public String getDisplayName() {
        return displayName;
    }
}
