// Stand-in for Firebase Authentication's AuthCredential: what a provider hands over to prove an account.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    /** The account's e-mail: typed in, or read from the Google id token; null if the token names none. */
    final String email;
    /** The password, for the e-mail provider only. */
    final String password;
    /** The name the Google id token carries, if any. */
    final String displayName;

    AuthCredential(String provider, String email, String password, String displayName) {
        this.provider = provider;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
    }

    boolean isGoogle() {
        return GoogleAuthProvider.PROVIDER_ID.equals(provider);
    }
}
