/*
 * Pairs a name with the entry maps grouped under it. The constructor copies the passed list into a
 * new ArrayList, so later changes to the caller's list don't alter the group, but the entry maps
 * themselves are shared. Equality and hashing use both fields.
 */
package com.garvira.password.saver.pro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

class InconsistentNameGroup
implements Serializable {
    String standardName;
    List<HashMap<String, Object>> items;

    public InconsistentNameGroup(String standardName, List<HashMap<String, Object>> list) {
        this.standardName = standardName;
        this.items = new ArrayList<HashMap<String, Object>>(list);
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || this.getClass() != object.getClass()) {
            return false;
        }
        InconsistentNameGroup inconsistentNameGroup = (InconsistentNameGroup)object;
        return Objects.equals(this.standardName, inconsistentNameGroup.standardName) && Objects.equals(this.items, inconsistentNameGroup.items);
    }

    /**
     * Because the hash reads the item list, changing that list after the group is placed in a
     * hash-based collection leaves it filed under its old hash.
     */
    public int hashCode() {
        return Objects.hash(this.standardName, this.items);
    }
}
