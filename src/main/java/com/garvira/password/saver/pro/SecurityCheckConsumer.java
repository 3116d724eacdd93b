/*
 * Adapts two SecurityCheckFragment steps to Consumer: action 0 sends each accepted List to
 * processGroup along with the stored list, which must then be an ArrayList, and any other action
 * sends each accepted HashMap to processItem. Every accept call shares the same stored list.
 */
package com.garvira.password.saver.pro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public final class SecurityCheckConsumer
implements Consumer {
    public final int action;
    public final SecurityCheckFragment fragment;
    public final List list;

    public SecurityCheckConsumer(SecurityCheckFragment securityCheckFragment, List list, int action) {
        this.action = action;
        this.fragment = securityCheckFragment;
        this.list = list;
    }

    @Override
    public final void accept(Object object) {
        switch (this.action) {
            default: {
                SecurityCheckFragment.processItem(this.fragment, this.list, (HashMap)object);
                break;
            }
            case 0: {
                SecurityCheckFragment.processGroup(this.fragment, (ArrayList)this.list, (List)object);
            }
        }
    }
}
