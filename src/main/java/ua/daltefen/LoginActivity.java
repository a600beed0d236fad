/*
 * Signs in to a Firebase e-mail and password account from two input fields, the same way
 * RegisterActivity signs in after registering. A second button opens RegisterActivity for those
 * who have no account yet.
 */
package ua.daltefen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

// Lets the user log in with the e-mail and password of a Firebase account, or go to registration.
public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private ProgressDialog progressDialog;

    // EditText views for the e-mail and the password
    private EditText enterEmailEditText;
    private EditText enterPasswordEditText;

    /**
     * Overridden method. Part of Activity lifecycle.
     *
     * @param savedInstanceState - provides processing of Activity path from saved session
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // Init firebase authenticator
        firebaseAuth = FirebaseAuth.getInstance();

        // Init progress dialog
        progressDialog = new ProgressDialog(this);

        // Get references to EditTexts
        enterEmailEditText = (EditText)findViewById(R.id.login_email_edit_text);
        enterPasswordEditText = (EditText)findViewById(R.id.login_password_edit_text);

        // Set up onClickListeners for the buttons
        ((Button)findViewById(R.id.button_login)).setOnClickListener(onLoginClickListener);
        ((Button)findViewById(R.id.button_open_register)).setOnClickListener(onOpenRegisterClickListener);
    }

    // Validates the entered data and logs in; the input is trimmed as in RegisterActivity
    private void loginUser() {
        String email = enterEmailEditText.getText().toString().trim();
        String password = enterPasswordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(email)  ||  TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.cannot_leave_blank_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.setTitle(getString(R.string.login_logging_in));
        progressDialog.show();

        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // The dialog closes when sign-in completes, whether or not it succeeded.
                progressDialog.cancel();
                if (task.isSuccessful()) {
                    Toast.makeText(LoginActivity.this, R.string.login_logged_in, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Processes click on 'Log in' button
    private View.OnClickListener onLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loginUser();
        }
    };

    // Processes click on 'Register' button
    private View.OnClickListener onOpenRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        }
    };
}
