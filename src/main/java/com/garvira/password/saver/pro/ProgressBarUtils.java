/*
 * Static helpers: animated progress steps to 50, 75 and 100, HTML-to-Spanned conversion, a
 * collector that joins with a comma and a space, and two identical in-place removal helpers that
 * drop every element the FilterPredicate accepts.
 */
package com.garvira.password.saver.pro;

import android.text.Html;
import android.text.Spanned;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public abstract class ProgressBarUtils {

    public static void setProgressComplete(LinearProgressIndicator indicator) {
        indicator.setProgress(100, true);
    }

    public static Spanned fromHtml(String s) {
        // Flag 0 is Html.FROM_HTML_MODE_LEGACY, which separates block-level elements with two
        // newlines.
        return Html.fromHtml(s, 0);
    }

    public static void setProgressThreeQuarters(LinearProgressIndicator indicator) {
        indicator.setProgress(75, true);
    }

    public static void removeMatchingItems(ArrayList list,
                                           FilterPredicate predicate) {
        list.removeIf(predicate);
    }

    public static Collector<CharSequence, ?, String> commaJoiner() {
        // Example: joining a, b and c gives a, b, c, and an empty stream gives an empty string.
        return Collectors.joining(", ");
    }

    public static void setProgressHalf(LinearProgressIndicator indicator) {
        indicator.setProgress(50, true);
    }

    public static void removeMatchingEntries(ArrayList list,
                                             FilterPredicate predicate) {
        list.removeIf(predicate);
    }
}
