/*
 * A growable list of object references, null included, laid out like the long list. zzb is the
 * backing array and zzc the count, and positions are checked against zzc. Every change calls zza()
 * first and bumps modCount. zze() returns the shared empty instance, which has zzb() called on it
 * in the static initializer.
 */
package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.RandomAccess;

import text.MessageFormatter;
import util.UrlJoiner;

final class zzgf extends zzdq implements RandomAccess {
    private Object[] zzb;
    private int zzc;
    private static final zzgf zza = new zzgf(new Object[0], 0);

    private zzgf(Object[] zzb, int zzc) {
        this.zzb = zzb;
        this.zzc = zzc;
    }

    public static zzgf zze() {
        return zza;
    }

    public zzgf() {
        this(new Object[10], 0);
    }

    private final String zzf(int i) {
        return MessageFormatter.format("Index:", i, this.zzc, ", Size:");
    }

    private final void zzg(int i) {
        if (i < 0 || i >= this.zzc) {
            throw new IndexOutOfBoundsException(zzf(i));
        }
    }

    @Override
    public int size() {
        return this.zzc;
    }

    /**
     * Insert positions run from 0 to the size inclusive. A full array is replaced by one sized via
     * UrlJoiner.scale, with a gap left at i.
     */
    @Override
    public void add(int i, Object obj) {
        zza();
        if (i >= 0) {
            int count = this.zzc;
            if (i <= count) {
                Object[] array = this.zzb;
                if (count < array.length) {
                    System.arraycopy(array, i, array, i + 1, count - i);
                } else {
                    Object[] grown = new Object[UrlJoiner.scale(count, 3, 2, 1)];
                    System.arraycopy(array, 0, grown, 0, i);
                    System.arraycopy(this.zzb, i, grown, i + 1, this.zzc - i);
                    this.zzb = grown;
                }
                this.zzb[i] = obj;
                this.zzc++;
                this.modCount++;
                return;
            }
        }
        throw new IndexOutOfBoundsException(zzf(i));
    }

    /**
     * A full array grows to count * 3 / 2 + 1; for example, 10 becomes 16, and the + 1 lets the
     * shared instance's zero-length array grow to 1.
     */
    @Override
    public boolean add(Object obj) {
        zza();
        int count = this.zzc;
        Object[] array = this.zzb;
        if (count == array.length) {
            this.zzb = Arrays.copyOf(array, ((count * 3) / 2) + 1);
        }
        Object[] target = this.zzb;
        int index = this.zzc;
        this.zzc = index + 1;
        target[index] = obj;
        this.modCount++;
        return true;
    }

    @Override
    public Object get(int i) {
        zzg(i);
        return this.zzb[i];
    }

    /**
     * Shifts later elements left by one and returns the element that was at i.
     */
    @Override
    public Object remove(int i) {
        zza();
        zzg(i);
        Object removed = this.zzb[i];
        int count = this.zzc;
        if (i < count - 1) {
            System.arraycopy(this.zzb, i + 1, this.zzb, i, (count - i) - 1);
        }
        this.zzc--;
        this.modCount++;
        return removed;
    }

    @Override
    public Object set(int i, Object obj) {
        zza();
        zzg(i);
        Object[] array = this.zzb;
        Object previous = array[i];
        array[i] = obj;
        this.modCount++;
        return previous;
    }

    /**
     * i is the new capacity and must be at least the size; the copy keeps the same count.
     */
    @Override
    public zzey zzd(int i) {
        if (i >= this.zzc) {
            return new zzgf(Arrays.copyOf(this.zzb, i), this.zzc);
        }
        throw new IllegalArgumentException();
    }

    static {
        zza.zzb();
    }
}
