// Stand-in for Firebase Authentication's FirebaseUser: one account of the in-memory sign-in service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

/**
 * Changing the e-mail or password, or deleting the account, never asks for a recent sign-in here,
 * while Firebase refuses these with FirebaseAuthRecentLoginRequiredException once the last sign-in
 * is too old.
 */
public class FirebaseUser {

    private final String uid;
    String email;
    String displayName;
    /** Null while the account has no password (Google only). */
    String password;
    /** Provider ids linked to the account: "password", "google.com". */
    final Set<String> providers = new HashSet<>();

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.getInstance()) {
            displayName = request.getDisplayName();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        synchronized (auth) {
            FirebaseUser holder = auth.find(newEmail);
            if (holder != null && holder != this) {
                return Tasks.forException(FirebaseAuth.emailInUse(newEmail));
            }
            auth.changeEmail(this, newEmail);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        if (FirebaseAuth.isWeak(newPassword)) {
            return Tasks.forException(FirebaseAuth.weakPassword());
        }
        synchronized (FirebaseAuth.getInstance()) {
            password = newPassword;
            providers.add(EmailAuthProvider.PROVIDER_ID);
        }
        return Tasks.forResult(null);
    }

    /** Succeeds when the e-mail and password credential proves this very account. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        synchronized (auth) {
            FirebaseUser proven;
            try {
                proven = auth.checkPassword(credential);
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
            if (proven != this) {
                return Tasks.forException(new FirebaseAuthException("The supplied credentials do not correspond to the previously signed in user."));
            }
        }
        return Tasks.forResult(null);
    }

    /** Adds the Google credential's provider to this account, so it can sign in with either. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        synchronized (auth) {
            if (credential.email == null) {
                return Tasks.forException(FirebaseAuth.invalidCredential());
            }
            if (providers.contains(credential.provider)) {
                return Tasks.forException(new FirebaseAuthException("User has already been linked to the given provider."));
            }
            FirebaseUser holder = auth.find(credential.email);
            if (holder != null && holder != this) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.", credential.email, credential));
            }
            providers.add(credential.provider);
        }
        return FirebaseAuth.result();
    }

    /** Fails once the account is gone (deleted). */
    public Task<Void> reload() {
        // This only checks that the account is still registered, while Firebase's reload also
        // fetches the profile from the server.
        if (FirebaseAuth.getInstance().find(email) != this) {
            return Tasks.forException(FirebaseAuth.userNotFound());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().remove(this);
        return Tasks.forResult(null);
    }
}
