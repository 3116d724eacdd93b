package com.google.firebase.database.android;

import androidx.fragment.app.j_2;

import backup.BackupErrorListener;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import dialog.DialogConfirmListener;

import java.util.concurrent.ExecutorService;

/**
 * One holder shared by three callback types. b and c must match the interface it is called
 * through: executor and listener for token callbacks, error listener and j_2 for dialog confirm.
 */
public final class a_2 implements AppCheckTokenListener, Deferred.DeferredHandler, DialogConfirmListener {

    public final int a;
    public final Object b;           // target (ExecutorService or BackupErrorListener)
    public final Object c;           // argument (TokenChangeListener or j_2)

    public a_2(int kind, Object target, Object argument) {
        this.a = kind;
        this.b = target;
        this.c = argument;
    }

    /** Handler for DialogConfirmListener. */
    @Override
    public void onConfirm() {
        ((BackupErrorListener) b).onError();
        ((j_2) c).run();
    }

    /** Handler for Deferred.DeferredHandler. */
    @Override
    public void handle(Provider provider) {
        // Kind 1 routes to AndroidAppCheckTokenProvider, and every other kind goes to
        // AndroidAuthTokenProvider.
        switch (a) {
            default:
                AndroidAuthTokenProvider.e((ExecutorService) b, (TokenProvider.TokenChangeListener) c, provider);
                break;
            case 1:
                AndroidAppCheckTokenProvider.d((ExecutorService) b, (TokenProvider.TokenChangeListener) c, provider);
                break;
        }
    }

    /** Handler for AppCheckTokenListener. */
    @Override
    public void onAppCheckTokenChanged(AppCheckTokenResult result) {
        // The kind field is ignored here.
        AndroidAppCheckTokenProvider.e((ExecutorService) b, (TokenProvider.TokenChangeListener) c, result);
    }
}
