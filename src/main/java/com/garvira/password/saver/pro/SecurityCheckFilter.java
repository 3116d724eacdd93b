/*
 * Adapts two SecurityCheckFragment checks to a Predicate, passing the stored fragment to each.
 * Kind 0 tests one entry map with hasAccountAndPassword. Any other kind tests a list of entries
 * with hasDistinctTitles.
 */
package com.garvira.password.saver.pro;

import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

public final class SecurityCheckFilter implements Predicate {

	public final int kind;
	public final SecurityCheckFragment fragment;

	public SecurityCheckFilter(SecurityCheckFragment frag, int kind) {
		this.kind = kind;
		this.fragment = frag;
	}

	@Override
	public boolean test(Object input) {
		switch (kind) {

			case 0:
				return SecurityCheckFragment.hasAccountAndPassword(
						this.fragment,
						(HashMap) input
				);

			default:
				return SecurityCheckFragment.hasDistinctTitles(
						this.fragment,
						(List) input
				);
		}
	}
}
