/*
 * Array-backed list: b holds the elements and c counts the slots in use, so b.length is the
 * capacity and the slots from c onward are spare. An insert into a full array grows it to c * 3 /
 * 2 + 1 slots. Every mutator calls g() before it changes anything.
 */
package com.google.protobuf;

import java.util.Arrays;
import java.util.RandomAccess;

import text.TextBuilder;

public final class z7 extends AbstractProtobufList implements RandomAccess {
  /**
   * Shared empty instance, built with the flag false passed to the superclass.
   */
  public static final z7 d = new z7(new Object[0], 0, false);

  public Object[] b;
  public int c;

  /**
   * The given array is kept as it is, so count must not exceed its length.
   */
  public z7(Object[] array, int count, boolean mutable) {
    super(mutable);
    this.b = array;
    this.c = count;
  }

  @Override
  public final void add(int i, Object e) {
    g();
    if (i >= 0 && i <= c) {
      Object[] array = this.b;
      if (c < array.length) {
        System.arraycopy(array, i, array, i+1, c - i);
      } else {
        // Growth example: c = 4 gives 7 slots and c = 0 gives 1, so even an empty array grows. The
        // two copies below leave slot i free for e.
        Object[] newArray = new Object[c * 3 / 2 + 1];
        System.arraycopy(array, 0, newArray, 0, i);
        System.arraycopy(this.b, i, newArray, i+1, c - i);
        this.b = newArray;
      }
      this.b[i] = e;
      c++;
      modCount++;
    } else {
      throw new IndexOutOfBoundsException(TextBuilder.builderOf("Index:", i, ", Size:").append(c).toString());
    }
  }

  @Override
  public final boolean add(Object e) {
    g();
    Object[] array = this.b;
    if (c == array.length) {
      this.b = Arrays.copyOf(array, c * 3 / 2 + 1);
    }
    this.b[c++] = e;
    modCount++;
    return true;
  }

  /**
   * Returns a new mutable list over a copy of b sized to capacity, keeping the same count. A
   * capacity below c would drop elements, so it is rejected.
   */
  @Override
  public final f6 c(int capacity) {
    if (capacity < c) {
      throw new IllegalArgumentException();
    }
    return new z7(Arrays.copyOf(b, capacity), c, true);
  }

  @Override
  public final Object get(int i) {
    i(i);
    return b[i];
  }

  /**
   * Valid indexes run from 0 to c - 1. This differs from add(int, Object), which also accepts c so
   * it can append.
   */
  public final void i(int index) {
    if (index < 0 || index >= c) {
      throw new IndexOutOfBoundsException(TextBuilder.builderOf("Index:", index, ", Size:").append(c).toString());
    }
  }

  @Override
  public final Object remove(int i) {
    g();
    i(i);
    Object[] array = this.b;
    Object removed = array[i];
    // Removing the last element needs no shift; otherwise the c - i - 1 elements after i each move
    // down one slot.
    if (i < c - 1) {
      System.arraycopy(array, i + 1, array, i, (c - i) - 1);
    }
    c--;
    modCount++;
    return removed;
  }

  @Override
  public final Object set(int i, Object e) {
    g();
    i(i);
    Object[] array = this.b;
    Object old = array[i];
    array[i] = e;
    modCount++;
    return old;
  }

  @Override
  public final int size() {
    return this.c;
  }
}
