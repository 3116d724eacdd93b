// Stand-in for Firebase Realtime Database's GenericTypeIndicator: names a generic type to read, as an anonymous subclass.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
