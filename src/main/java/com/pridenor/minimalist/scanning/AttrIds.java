/*
 * Holds one constant array of six attribute resource ids, written as raw integers rather than R
 * references.
 */
package com.pridenor.minimalist.scanning;

public final class AttrIds {
  // Attribute resource ids
  public static final int[] attrIds = {
    2130903133,
    2130903451,
    2130903598,
    2130904133,
    2130904294,
    2130904299
  };
}
