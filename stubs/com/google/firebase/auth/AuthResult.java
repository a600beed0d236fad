/*
 * Stand-in for the Firebase client (no Firebase here): the result that a successful account
 * creation or sign-in of FirebaseAuth hands on. The callers read nothing from it.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
