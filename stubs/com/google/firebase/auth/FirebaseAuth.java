// Stand-in for Firebase Authentication's FirebaseAuth: a sign-in service whose accounts live in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every task returned here is already complete, so its result exists before any listener is added;
 * Firebase sends the request over the network and completes the task later.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int MIN_PASSWORD_LENGTH = 6;

    /** Accounts by lower-case e-mail. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: forgets every account and signs out, so each test starts from no accounts. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.accounts.clear();
            INSTANCE.currentUser = null;
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * No check of the e-mail's form is made here, while Firebase refuses a malformed address with
     * FirebaseAuthInvalidCredentialsException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (find(email) != null) {
            return Tasks.forException(emailInUse(email));
        }
        if (isWeak(password)) {
            return Tasks.forException(weakPassword());
        }
        FirebaseUser user = register(email, null);
        user.password = password;
        user.providers.add(EmailAuthProvider.PROVIDER_ID);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    /**
     * A Google credential signs in the account of its e-mail, creating it on first use; an account
     * of that e-mail made with a password only is refused until the Google credential is linked.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!credential.isGoogle()) {
            try {
                return signIn(checkPassword(credential));
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
        }
        if (credential.email == null) {
            return Tasks.forException(invalidCredential());
        }
        FirebaseUser user = find(credential.email);
        if (user == null) {
            user = register(credential.email, credential.displayName);
            user.providers.add(GoogleAuthProvider.PROVIDER_ID);
        } else if (!user.providers.contains(GoogleAuthProvider.PROVIDER_ID)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.",
                    credential.email, credential));
        }
        return signIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (find(email) == null) {
            return Tasks.forException(userNotFound());
        }
        // No mail leaves this stand-in: the reset is accepted for a known account.
        return Tasks.forResult(null);
    }

    // ----- shared by FirebaseUser -----

    synchronized FirebaseUser find(String email) {
        return email == null ? null : accounts.get(key(email));
    }

    /** The account an e-mail credential proves, or the refusal. */
    synchronized FirebaseUser checkPassword(AuthCredential credential) throws FirebaseAuthException {
        FirebaseUser user = find(credential.email);
        if (user == null) {
            // This stub throws the plain base class here, where Firebase throws
            // FirebaseAuthInvalidUserException for an unknown account.
            throw userNotFound();
        }
        if (user.password == null || !user.password.equals(credential.password)) {
            // Firebase throws FirebaseAuthInvalidCredentialsException for a wrong password, not
            // the plain base class thrown here.
            throw new FirebaseAuthException("The password is invalid or the user does not have a password.");
        }
        return user;
    }

    synchronized void changeEmail(FirebaseUser user, String newEmail) {
        accounts.remove(key(user.email));
        user.email = newEmail;
        accounts.put(key(newEmail), user);
    }

    synchronized void remove(FirebaseUser user) {
        accounts.remove(key(user.email));
        if (currentUser == user) {
            currentUser = null;
        }
    }

    static boolean isWeak(String password) {
        return password == null || password.length() < MIN_PASSWORD_LENGTH;
    }

    static FirebaseAuthException weakPassword() {
        // Firebase reports this as FirebaseAuthWeakPasswordException, a subclass this stub does
        // not use.
        return new FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]");
    }

    static FirebaseAuthUserCollisionException emailInUse(String email) {
        return new FirebaseAuthUserCollisionException("The email address is already in use by another account.", email, null);
    }

    static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    static FirebaseAuthException invalidCredential() {
        return new FirebaseAuthException("The supplied auth credential is malformed or has expired.");
    }

    static Task<AuthResult> result() {
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return result();
    }

    private FirebaseUser register(String email, String displayName) {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(uid.toString(), email, displayName);
        accounts.put(key(email), user);
        return user;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
