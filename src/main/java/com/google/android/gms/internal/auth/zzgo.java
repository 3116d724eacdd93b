/*
 * A map entry with a Comparable key and a replaceable value, tied to its zzgu owner. Entries are
 * ordered by key alone. equals and hashCode follow the Map.Entry rules on both key and value,
 * treating null as equal only to null.
 */
package com.google.android.gms.internal.auth;

import java.util.Map;

import util.UrlJoiner;

final class zzgo implements Map.Entry, Comparable {
    final zzgu zza;
    private final Comparable zzb;
    private Object zzc;

    public zzgo(zzgu owner, Comparable key, Object value) {
        this.zza = owner;
        this.zzb = key;
        this.zzc = value;
    }

    @Override
    public final Object getKey() {
        return this.zzb;
    }

    @Override
    public final Object getValue() {
        return this.zzc;
    }

    /**
     * The other object must also be a zzgo; only keys are compared, so entries with equal keys
     * compare as 0 even when their values differ.
     */
    @Override
    public final int compareTo(Object obj) {
        return this.zzb.compareTo(((zzgo) obj).zzb);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Comparable key = this.zzb;
        if (zzb(key, entry.getKey()) && zzb(this.zzc, entry.getValue())) {
            return true;
        }
        return false;
    }

    /**
     * XORs the key hash with the value hash, using 0 for null, as Map.Entry requires, so equal
     * entries from other map types hash alike.
     */
    @Override
    public final int hashCode() {
        Comparable key = this.zzb;
        int valueHash = 0;
        int keyHash = key == null ? 0 : key.hashCode();
        Object value = this.zzc;
        if (value != null) {
            valueHash = value.hashCode();
        }
        return keyHash ^ valueHash;
    }

    /**
     * Throws UnsupportedOperationException whenever the owner's zzj() returns true; otherwise
     * swaps in the new value and returns the old one.
     */
    @Override
    public final Object setValue(Object newValue) {
        if (this.zza.zzj()) throw new UnsupportedOperationException();
        Object oldValue = this.zzc;
        this.zzc = newValue;
        return oldValue;
    }

    public final String toString() {
        return UrlJoiner.concat(String.valueOf(this.zzb), "=", String.valueOf(this.zzc));
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    private static final boolean zzb(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    public final Comparable zza() {
        return this.zzb;
    }
}
