// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException: no such account (or not this one).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
