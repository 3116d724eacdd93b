package holder;

/**
 * Holds the activity for AuthCompleteListener's save-new-user result.
 */
public final class AuthContextHolder {
    public Object activity;
}
