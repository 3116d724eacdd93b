// Stand-in for Firebase Authentication's GoogleAuthProvider: credentials from a Google sign-in's id token.
package com.google.firebase.auth;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /**
     * The account is the id token's "email" claim (and "name" its display name); the token is a JWT
     * (header.payload.signature, unsigned here). A token that is none names no account.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String email = null;
        String name = null;
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                email = claims.optString("email", null);
                name = claims.optString("name", null);
            } catch (IllegalArgumentException | JSONException e) {
                // Not a JWT: no account.
            }
        }
        return new AuthCredential(PROVIDER_ID, email, null, name);
    }
}
