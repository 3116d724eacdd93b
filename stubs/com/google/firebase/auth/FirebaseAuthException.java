// Stand-in for Firebase Authentication's FirebaseAuthException: a refusal, with why in its message.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}
