/*
 * Stand-in for the Firebase client (no Firebase here): the error type that
 * ValueEventListener.onCancelled takes. The in-memory database never cancels a listener, so none
 * is ever made.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}
}
