/*
 * A growable list of primitive long values that boxes to Long only at the List boundary. zzb holds
 * the elements and zzc the count; slots from zzc up to the array length are unused, and positions
 * are checked against zzc rather than the capacity. Every method that changes contents calls zza()
 * first. The static instance zza starts with an empty array and has zzb() called on it once in the
 * static initializer.
 */
package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

import text.MessageFormatter;
import util.UrlJoiner;

final class zzfl extends zzdq implements RandomAccess, zzey, zzgd {
    private static final zzfl zza = new zzfl(new long[0], 0);
    private long[] zzb;
    private int zzc;

    private zzfl(long[] zzb, int zzc) {
        this.zzb = zzb;
        this.zzc = zzc;
    }

    public zzfl() {
        this(new long[10], 0);
    }

    /**
     * Builds the IndexOutOfBoundsException message from the bad index and the current size using
     * MessageFormatter.
     */
    private final String zzf(int i) {
        return MessageFormatter.format("Index:", i, this.zzc, ", Size:");
    }

    /**
     * Valid positions for reading, replacing and removing run from 0 to zzc - 1; add(int, Object)
     * checks its own wider range.
     */
    private final void zzg(int i) {
        if (i < 0 || i >= this.zzc) {
            throw new IndexOutOfBoundsException(zzf(i));
        }
    }

    @Override
    public final int size() {
        return this.zzc;
    }

    /**
     * Unboxing happens before zza() and the range check, so a null or non-Long argument throws
     * first. The position may equal the size, which appends. Example with capacity 10 holding [5,
     * 7, 9]: add(1, 6) shifts 7 and 9 one slot right and stores 6, giving [5, 6, 7, 9]. When the
     * array is full, a larger array sized by UrlJoiner.scale is filled with the head, then the
     * tail, leaving the gap at i.
     */
    @Override
    public final void add(int i, Object obj) {
        long value = ((Long) obj).longValue();
        zza();
        if (i >= 0) {
            int count = this.zzc;
            if (i <= count) {
                long[] array = this.zzb;
                if (count < array.length) {
                    System.arraycopy(array, i, array, i + 1, count - i);
                } else {
                    long[] grown = new long[UrlJoiner.scale(count, 3, 2, 1)];
                    System.arraycopy(array, 0, grown, 0, i);
                    System.arraycopy(this.zzb, i, grown, i + 1, this.zzc - i);
                    this.zzb = grown;
                }
                this.zzb[i] = value;
                this.zzc++;
                this.modCount++;
                return;
            }
        }
        throw new IndexOutOfBoundsException(zzf(i));
    }

    /**
     * zzez.zze is applied to the argument before any work. Other collection types take the
     * inherited element-by-element path, while another zzfl is copied in a single arraycopy. An
     * empty source returns false and changes nothing.
     */
    @Override
    public final boolean addAll(Collection collection) {
        zza();
        zzez.zze(collection);
        if (!(collection instanceof zzfl)) {
            return super.addAll(collection);
        }
        zzfl other = (zzfl) collection;
        int otherCount = other.zzc;
        if (otherCount == 0) {
            return false;
        }
        int count = this.zzc;
        // The subtraction avoids int overflow: if the combined size would pass Integer.MAX_VALUE,
        // OutOfMemoryError is thrown instead of a negative size. Growth here is exact, to newSize,
        // rather than the scale used for single adds.
        if (Integer.MAX_VALUE - count >= otherCount) {
            int newSize = count + otherCount;
            long[] array = this.zzb;
            if (newSize > array.length) {
                this.zzb = Arrays.copyOf(array, newSize);
            }
            System.arraycopy(other.zzb, 0, this.zzb, this.zzc, other.zzc);
            this.zzc = newSize;
            this.modCount++;
            return true;
        }
        throw new OutOfMemoryError();
    }

    @Override
    public final boolean add(Object obj) {
        zze(((Long) obj).longValue());
        return true;
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) != -1;
    }

    /**
     * Two zzfl lists are equal when their sizes match and every long matches in order, compared
     * without boxing; any other object falls back to the inherited comparison.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzfl)) {
            return super.equals(obj);
        }
        zzfl other = (zzfl) obj;
        if (this.zzc != other.zzc) {
            return false;
        }
        long[] otherArray = other.zzb;
        for (int i = 0; i < this.zzc; i++) {
            if (this.zzb[i] != otherArray[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object get(int i) {
        zzg(i);
        return Long.valueOf(this.zzb[i]);
    }

    /**
     * Follows the List hash shape: starting from 1, each element folds in as hash * 31 plus the
     * int that zzez.zzc gives for that long, so element-wise equal lists hash alike.
     */
    @Override
    public final int hashCode() {
        int hash = 1;
        for (int i = 0; i < this.zzc; i++) {
            hash = (hash * 31) + zzez.zzc(this.zzb[i]);
        }
        return hash;
    }

    /**
     * Only Long arguments can match, so null or an Integer returns -1; otherwise the scan returns
     * the first matching position.
     */
    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Long)) {
            return -1;
        }
        long value = ((Long) obj).longValue();
        int count = this.zzc;
        for (int i = 0; i < count; i++) {
            if (this.zzb[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the tail left by one over position i and returns the removed value boxed; for
     * example, remove(0) on [5, 6, 7] returns 5 and leaves [6, 7].
     */
    @Override
    public final Object remove(int i) {
        zza();
        zzg(i);
        long removed = this.zzb[i];
        int count = this.zzc;
        if (i < count - 1) {
            System.arraycopy(this.zzb, i + 1, this.zzb, i, (count - i) - 1);
        }
        this.zzc--;
        this.modCount++;
        return Long.valueOf(removed);
    }

    /**
     * Removes positions i up to but not including i2 by copying the tail down. Example:
     * removeRange(1, 3) on [1, 2, 3, 4, 5] copies 4 and 5 to positions 1 and 2 and cuts the size
     * by 2, giving [1, 4, 5].
     */
    @Override
    public final void removeRange(int i, int i2) {
        zza();
        if (i2 < i) {
            throw new IndexOutOfBoundsException("toIndex < fromIndex");
        }
        long[] array = this.zzb;
        System.arraycopy(array, i2, array, i, this.zzc - i2);
        this.zzc -= i2 - i;
        this.modCount++;
    }

    /**
     * Replaces the value in place and returns the old value boxed; the argument is unboxed before
     * the range check.
     */
    @Override
    public final Object set(int i, Object obj) {
        long value = ((Long) obj).longValue();
        zza();
        zzg(i);
        long[] array = this.zzb;
        long previous = array[i];
        array[i] = value;
        return Long.valueOf(previous);
    }

    /**
     * Returns a new list with the same size and a backing array of length i. i must be at least
     * the current size, or IllegalArgumentException is thrown; for example, size 3 with zzd(8)
     * gives a copy with room for 8.
     */
    @Override
    public final zzey zzd(int i) {
        if (i >= this.zzc) {
            return new zzfl(Arrays.copyOf(this.zzb, i), this.zzc);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Appends a raw long without boxing. A full array is first moved to a larger one sized by
     * UrlJoiner.scale; then the value is written at the old size and the count goes up by one.
     */
    public final void zze(long value) {
        zza();
        int count = this.zzc;
        long[] array = this.zzb;
        if (count == array.length) {
            long[] grown = new long[UrlJoiner.scale(count, 3, 2, 1)];
            System.arraycopy(array, 0, grown, 0, count);
            this.zzb = grown;
        }
        long[] target = this.zzb;
        int index = this.zzc;
        this.zzc = index + 1;
        target[index] = value;
    }

    static {
        zza.zzb();
    }
}
