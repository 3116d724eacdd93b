package com.garvira.password.saver.pro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Entries with the same title, account and password. The first entry is the one kept when the group
 * is merged. The constructor copies the list; equality compares the entries in order.
 */
class TrueDuplicateGroup
implements Serializable {
    List<HashMap<String, Object>> items;

    public TrueDuplicateGroup(List<HashMap<String, Object>> list) {
        this.items = new ArrayList<HashMap<String, Object>>(list);
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || this.getClass() != object.getClass()) {
            return false;
        }
        TrueDuplicateGroup trueDuplicateGroup = (TrueDuplicateGroup)object;
        return Objects.equals(this.items, trueDuplicateGroup.items);
    }

    public int hashCode() {
        return Objects.hash(this.items);
    }
}
