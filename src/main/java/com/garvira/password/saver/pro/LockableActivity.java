package com.garvira.password.saver.pro;

/**
 * Marker interface; it declares no members.
 */
public interface LockableActivity {
}
