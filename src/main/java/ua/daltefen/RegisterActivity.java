/*
 * Registers a Firebase e-mail and password account from four input fields, then signs in and
 * stores the entered name as the account's display name. onCreate wires up the fields and the
 * button, and each click runs registerUser. registerUser validates the trimmed input, then chains
 * three asynchronous Firebase tasks, each started from the completion callback of the one before.
 * A progress dialog is shown from account creation until sign-in completes.
 */
package ua.daltefen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

// Lets the user register a Firebase account with e-mail, password and a name for the game.
public class RegisterActivity extends AppCompatActivity {

    // The object containing current Settings
    private Settings settings;

    private FirebaseAuth firebaseAuth;
    private ProgressDialog progressDialog;

    // The register button
    private Button registerButton;

    // EditText views for Signup Registration
    private EditText enterNameForGameEditText;
    private EditText enterEmailEditText;
    private EditText enterPasswordEditText;
    private EditText enterConfirmPasswordEditText;


    /**
     * Overridden method. Part of Activity lifecycle.
     *
     * @param savedInstanceState - provides processing of Activity path from saved session
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_activity);

        settings = new Settings(this);

        // Init firebase authenticator
        firebaseAuth = FirebaseAuth.getInstance();

        // Init progress dialog
        progressDialog = new ProgressDialog(this);

        // Get references to EditTexts
        enterNameForGameEditText = (EditText)findViewById(R.id.register_name_for_game_edit_text);
        enterEmailEditText = (EditText)findViewById(R.id.register_email_edit_text);
        enterPasswordEditText = (EditText)findViewById(R.id.register_password_edit_text);
        enterConfirmPasswordEditText = (EditText)findViewById(R.id.register_confirm_password_edit_text);

        // Get reference to the register button
        registerButton = (Button)findViewById(R.id.button_register);

        // Set up onClickListener for the register button
        registerButton.setOnClickListener(onRegisterClickListener);
    }

    // Validates the entered data, registers the user, logs in and sets the given name for game
    private void registerUser() {
        // All four inputs are trimmed, including the password, so surrounding spaces never reach
        // Firebase and do not count toward the length.
        final String nameForGame = enterNameForGameEditText.getText().toString().trim();

        final String email = enterEmailEditText.getText().toString().trim();
        Log.d("REGISTRATION", "E-mail: " + email);

        final String password = enterPasswordEditText.getText().toString().trim();

        final String passwordConfirm = enterConfirmPasswordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(nameForGame)  ||  TextUtils.isEmpty(email)  ||
                TextUtils.isEmpty(password)  ||  TextUtils.isEmpty(passwordConfirm)) {
            Toast.makeText(this, "Cannot leave blank fields!", Toast.LENGTH_SHORT).show();
            return;
        }

        // A mismatch stops here without a message and leaves the fields as they are. Only a
        // password under 6 characters clears both password fields; for example, " abc12 " trims to
        // "abc12", which has 5 characters and is rejected.
        if (!password.equals(passwordConfirm)) {
            return;
        } else if (password.length() < 6) {
            Toast.makeText(this, "Password is too short!", Toast.LENGTH_SHORT).show();
            enterPasswordEditText.setText("");
            enterConfirmPasswordEditText.setText("");
            return;
        }

        progressDialog.setTitle("Registering user...");
        progressDialog.show();

        // Send data to create the user
        firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(
            new OnCompleteListener<AuthResult>() {
                // Logs in after a successful registration
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // Only a successful creation goes on to sign-in, which reuses the same dialog
                    // with a new title; a failure closes the dialog and tells why.
                    if (task.isSuccessful()) {
                        Toast.makeText(RegisterActivity.this, "Registered successfully", Toast.LENGTH_SHORT).show();
                        progressDialog.setTitle("Logging in...");
                        // Signs in with the same trimmed credentials, which the callbacks capture
                        // as final locals.
                        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // The dialog closes when sign-in completes, whether or not it
                                // succeeded.
                                progressDialog.cancel();
                                if (task.isSuccessful()) {
                                    Toast.makeText(RegisterActivity.this, "Logged in", Toast.LENGTH_SHORT).show();

                                    // The display name is set after sign-in, so getCurrentUser()
                                    // refers to the newly created account.
                                    UserProfileChangeRequest request = new UserProfileChangeRequest.Builder().setDisplayName(nameForGame).build();
                                    firebaseAuth.getCurrentUser().updateProfile(request).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                            // The greeting reads the name back from the current
                                            // user once the profile task has succeeded.
                                            if (task.isSuccessful() && firebaseAuth.getCurrentUser() != null) {
                                                Toast.makeText(RegisterActivity.this, "Hi, " + firebaseAuth.getCurrentUser().getDisplayName(), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(RegisterActivity.this, "ERROR name", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(RegisterActivity.this, "Log-in failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        progressDialog.cancel();
                        Toast.makeText(RegisterActivity.this, "Registration failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }


    /**
     * Sends a display-name change for the given user without waiting for or checking the result.
     */
    private void setUserName(FirebaseUser user, String userName) {
        // Set user name
        UserProfileChangeRequest profileChangeNameRequest = new UserProfileChangeRequest.Builder()
                .setDisplayName(userName)
                .build();
        user.updateProfile(profileChangeNameRequest);
    }


    /**
     * Registered in onCreate. Each click runs the whole validation and registration chain again.
     */
    private View.OnClickListener onRegisterClickListener = new View.OnClickListener() {
        // Processes click on 'Register' button
        @Override
        public void onClick(View view) {
            registerUser();
        }
    };
}
