/*
 * Stand-in for the Firebase client (no Firebase here): the listener that the in-memory database
 * of this folder calls back on the main thread with a snapshot of the data at a reference.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
