// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException: the e-mail or credential belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    private final String email;
    private final AuthCredential updatedCredential;

    public FirebaseAuthUserCollisionException(String detailMessage, String email, AuthCredential updatedCredential) {
        super(detailMessage);
        this.email = email;
        this.updatedCredential = updatedCredential;
    }

    public String getEmail() {
        return email;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
