/*
 * Two-outcome callback with no data: onSuccess or onFailure.
 */
package com.garvira.password.saver.pro;

public interface AuthCallback {

    void onFailure();
    void onSuccess();
}
