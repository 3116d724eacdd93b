/*
 * Small static helpers: the default format locale, a LocaleList equality check with its arguments
 * reversed, and three setters that animate a LinearProgressIndicator to 25, 33 or 66.
 */
package com.garvira.password.saver.pro;

import android.os.LocaleList;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.Locale;

public abstract class UiHelpers {

    public static Locale getFormatLocale() {
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    public static void setProgressQuarter(LinearProgressIndicator linearProgressIndicator) {
        linearProgressIndicator.setProgress(25, true);
    }

    public static boolean localeListEquals(Object obj, LocaleList localeList) {
        // Calls equals on localeList, so localeList must not be null while obj may be.
        return localeList.equals(obj);
    }

    public static void setProgressOneThird(LinearProgressIndicator linearProgressIndicator) {
        linearProgressIndicator.setProgress(33, true);
    }

    public static void setProgressTwoThirds(LinearProgressIndicator linearProgressIndicator) {
        linearProgressIndicator.setProgress(66, true);
    }
}
