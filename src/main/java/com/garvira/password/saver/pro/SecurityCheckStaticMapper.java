/*
 * One raw Function whose mode picks among nine mappings. These stream a duplicate group's items,
 * read a vulnerability's type or password data, cast to group types, read a category's latest
 * date, pin state or name, or build empty lists from a string.
 */
package com.garvira.password.saver.pro;

import java.util.function.Function;

public final class SecurityCheckStaticMapper implements Function {
    public final int mode;

    public SecurityCheckStaticMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object obj) {
        // Modes 3 and 4 only cast, so they return the input itself or throw ClassCastException for
        // another type. Any mode outside 0 to 8 falls to the default empty-list mapping.
        switch (this.mode) {
            case 0:
                return SecurityCheckFragment.streamItems((TrueDuplicateGroup) obj);
            case 1:
                return SecurityCheckFragment.getVulnerabilityType((Vulnerability) obj);
            case 2:
                return SecurityCheckFragment.getPasswordData((Vulnerability) obj);
            case 3:
                return (InconsistentNameGroup) obj;
            case 4:
                return (TrueDuplicateGroup) obj;
            case 5:
                return ((HomeFragment.PasswordCategory) obj).getLatestDate();
            case 6:
                return ((HomeFragment.PasswordCategory) obj).isPinned();
            case 7:
                return HomeFragment.createEmptyList((String) obj);
            case 8:
                return ((HomeFragment.PasswordCategory) obj).getName();
            default:
                return SecurityCheckFragment.newEmptyList((String) obj);
        }
    }
}
