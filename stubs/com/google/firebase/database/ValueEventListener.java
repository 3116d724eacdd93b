// Stand-in for Firebase Realtime Database's ValueEventListener: told the value at a path, and of a failed read.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
