/*
 * Clickable text span on the auth screen: a tap opens AuthActivity's privacy policy dialog, and
 * the span keeps the default link styling with underline and fake bold added.
 */
package com.garvira.password.saver.pro;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ClickableLinkSpan extends ClickableSpan {

    public final AuthActivity activity;
    public ClickableLinkSpan(AuthActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View widget) {
        AuthActivity.invokeShowPrivacyPolicyDialog(activity);
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
        ds.setFakeBoldText(true);
    }
}
