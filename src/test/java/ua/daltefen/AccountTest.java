/*
 * Drives RegisterActivity and LoginActivity through their fields and buttons, then checks the
 * toasts, cleared fields and finishing state that follow. submit fills the given fields in order,
 * clicks the button and idles the main looper, so completion callbacks have run before the
 * assertions. Each test instance takes a fresh e-mail address, so the duplicate-account case and
 * the login test don't depend on each other.
 */
package ua.daltefen;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Registering an account and logging in with it (the sign-in stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final int[] REGISTER = {R.id.register_name_for_game_edit_text, R.id.register_email_edit_text,
            R.id.register_password_edit_text, R.id.register_confirm_password_edit_text};
    private static final int[] LOGIN = {R.id.login_email_edit_text, R.id.login_password_edit_text};

    // the accounts live as long as the JVM, so each test takes a new address
    private final String email = "user" + System.nanoTime() + "@example.org";

    /**
     * texts must have at least as many entries as fields, and they are matched to the fields by
     * index.
     */
    private static void submit(Activity activity, int[] fields, int button, String... texts) {
        for (int i = 0; i < fields.length; i++) ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registerChecksTheFieldsThenCreatesSignsInAndNames() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        // The single space counts as blank, which shows the input is trimmed before the check.
        submit(activity, REGISTER, R.id.button_register, "Anna", email, "secret1", " ");
        assertEquals("Cannot leave blank fields!", ShadowToast.getTextOfLatestToast());

        submit(activity, REGISTER, R.id.button_register, "Anna", email, "secret1", "secret2");
        // Still one toast: a password mismatch adds none here, and the confirmation field keeps
        // what was typed.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("secret2", text(activity, R.id.register_confirm_password_edit_text));

        // ' abc12 ' trims to five characters, which matches the confirmation but is reported as
        // too short, and both password fields are cleared.
        submit(activity, REGISTER, R.id.button_register, "Anna", email, " abc12 ", "abc12");
        assertEquals("Password is too short!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.register_password_edit_text));
        assertEquals("", text(activity, R.id.register_confirm_password_edit_text));

        submit(activity, REGISTER, R.id.button_register, "Anna", email, "secret1", "secret1");
        assertTrue(ShadowToast.showedToast("Registered successfully"));
        // Success shows two toasts, the registration one and then a greeting with the entered
        // name, and the greeting is the latest.
        assertEquals("Hi, Anna", ShadowToast.getTextOfLatestToast());

        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        // A new activity with the same address shows the duplicate-account failure with the
        // service's message appended.
        submit(again, REGISTER, R.id.button_register, "Bob", email, "secret2", "secret2");
        assertEquals("Registration failed: An account with this e-mail address already exists.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
    }

    @Test
    public void logInWithARegisteredAccount() {
        submit(Robolectric.setupActivity(RegisterActivity.class), REGISTER, R.id.button_register,
                "Bea", email, "secret1", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Opening registration only starts an intent; the login screen stays open, so its fields
        // are used next.
        login.findViewById(R.id.button_open_register).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        submit(login, LOGIN, R.id.button_login, email, "secret2");
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // A failed sign-in keeps the screen open for another try, while a successful one finishes
        // it.
        assertFalse(login.isFinishing());

        submit(login, LOGIN, R.id.button_login, email, "secret1");
        assertEquals(login.getString(R.string.login_logged_in), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }
}
