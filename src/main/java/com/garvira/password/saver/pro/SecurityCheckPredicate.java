package com.garvira.password.saver.pro;

import java.util.List;
import java.util.function.Predicate;

/**
 * Actions 1 and 2 test the group type, and 3 and 4 run list checks. Action 5 and unknown actions
 * test for a name group of more than one item.
 */
public final class SecurityCheckPredicate
implements Predicate {
    public final int action;

    public SecurityCheckPredicate(int action) {
        this.action = action;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.action) {
            default: {
                return SecurityCheckFragment.isMultiItemNameGroup((List)object);
            }
            case 5: {
                return SecurityCheckFragment.isMultiItemNameGroup((List)object);
            }
            case 4: {
                return SecurityCheckFragment.isMultiGroup((List)object);
            }
            case 3: {
                return SecurityCheckFragment.isMultiItemDuplicate((List)object);
            }
            case 2: {
                return object instanceof TrueDuplicateGroup;
            }
            case 1: {
                return object instanceof InconsistentNameGroup;
            }
            // Case 0 has no body and reaches the vulnerability check below.
            case 0: 
        }
        return SecurityCheckFragment.hasVulnerabilityType((Vulnerability)object);
    }
}
