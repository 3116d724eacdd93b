/*
 * Wraps one of four membership tests as a Predicate. kind selects the test, and data holds what
 * each item is checked against.
 */
package com.garvira.password.saver.pro;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {

    public final int kind;
    public final Object data; // target / data object

    public FilterPredicate(Object data, int kind) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public boolean test(Object item) {
        switch (kind) {
            // Kinds 0 and 1 delegate to SecurityCheckFragment, with data as a TrueDuplicateGroup
            // or as a set of entry maps, and the item as an entry map; kind 2 checks list
            // membership by equals.
            case 0:
                return SecurityCheckFragment.isExtraDuplicateItem(
                        (TrueDuplicateGroup) data,
                        (HashMap<String, String>) item
                );
            case 1:
                return SecurityCheckFragment.isOutsideDuplicates(
                        (Set<HashMap<String, String>>) data,
                        (HashMap<String, String>) item
                );
            case 2:
                return ((List) data).contains(item);
            default:
                // Any other kind tests whether item is an instance of data's runtime class; for
                // example, data "a" accepts any String item and rejects a Long, and a null item
                // gives false.
                return ((Serializable) data).getClass().isInstance(item);
        }
    }
}
