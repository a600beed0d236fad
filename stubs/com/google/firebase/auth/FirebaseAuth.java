/*
 * Stand-in for the Firebase client (no Firebase here): Firebase Authentication is a sign-in
 * service, so this keeps e-mail and password accounts in memory for the process. It refuses what
 * the service refuses, each as a failed task with a message; a successful creation or sign-in
 * makes that account the current user. The tasks come from the real play-services-tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static FirebaseAuth instance;

    // Keyed by the lower-case e-mail address.
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(key).matches()) {
            return failed("The e-mail address is malformed.");
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return failed("The password must have at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
        if (users.containsKey(key)) {
            return failed("An account with this e-mail address already exists.");
        }
        passwords.put(key, password);
        users.put(key, new FirebaseUser());
        return signedIn(users.get(key));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(key).matches()) {
            return failed("The e-mail address is malformed.");
        }
        if (!users.containsKey(key)) {
            return failed("There is no account with this e-mail address.");
        }
        if (!passwords.get(key).equals(password)) {
            return failed("The password is wrong.");
        }
        return signedIn(users.get(key));
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {});
        return source.getTask();
    }

    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }
}
