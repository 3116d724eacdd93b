/*
 * Turns SecurityCheckFragment and SecurityResultsAdapter helpers into a Function, with kind
 * choosing the helper and owner supplying its context.
 */
package com.garvira.password.saver.pro;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SecurityCheckMapper implements Function {
    public final int kind;
    public final Object owner;

    public SecurityCheckMapper(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            // Kinds 0 to 4 cast owner to SecurityCheckFragment; kinds 0, 3 and 4 map a single
            // entry map, and kinds 1 and 2 build a group from a list.
            case 0:
                return SecurityCheckFragment.duplicateKey((SecurityCheckFragment) this.owner, (HashMap) obj);
            case 1:
                return SecurityCheckFragment.buildTrueDuplicateGroup((SecurityCheckFragment) this.owner, (List) obj);
            case 2:
                return SecurityCheckFragment.buildInconsistentNameGroup((SecurityCheckFragment) this.owner, (List) obj);
            case 3:
                return SecurityCheckFragment.getNormalizedTitle((SecurityCheckFragment) this.owner, (HashMap) obj);
            case 4:
                return SecurityCheckFragment.groupingKey((SecurityCheckFragment) this.owner, (HashMap) obj);

            default:
                // Any other kind needs owner to be a VulnerabilityViewHolder and wraps the entry's
                // title text in single quotes; if valueOrEmpty returns Mail, the result is 'Mail'.
                return "'" + SecurityResultsAdapter.valueOrEmpty(((VulnerabilityViewHolder) this.owner).adapter, (HashMap) obj, "title") + "'";
        }
    }
}
