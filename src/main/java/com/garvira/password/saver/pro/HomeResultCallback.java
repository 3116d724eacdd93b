package com.garvira.password.saver.pro;

/**
 * Kind 0 routes the result to the battery optimization handler. Any other value routes it to the
 * create/edit handler.
 */
public final class HomeResultCallback implements d.b_2, P1.n_2 {
    public final int kind;
    public final HomeActivity activity;

    public HomeResultCallback(HomeActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void a(Object obj) {
        switch (this.kind) {
            case 0:
                HomeActivity.onBatteryOptimizationResult(this.activity, (d.a_2) obj);
                break;
            default:
                HomeActivity.handleCreateEditResult(this.activity, (d.a_2) obj);
                break;
        }
    }
}
