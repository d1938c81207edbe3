/*
 * Wraps a LinkedHashMap as a Map. Reads, equals, hashCode and toString go straight to b. Every
 * mutating method here first calls e() on the owner a and only then changes b. put and putAll
 * reject null keys and values before anything is stored. The key, entry and value views are
 * wrapped in y6 or w6 and given the same owner.
 */
package com.google.protobuf;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class z6 implements Map {
  public final a7 a;
  public final LinkedHashMap b;

  public z6(a7 owner, LinkedHashMap map) {
    this.a = owner;
    this.b = map;
  }

  @Override
  public final void clear() {
    a.e();
    b.clear();
  }

  @Override
  public final boolean containsKey(Object key) {
    return b.containsKey(key);
  }

  @Override
  public final boolean containsValue(Object value) {
    return b.containsValue(value);
  }

  @Override
  public final Set entrySet() {
    return new y6(a, b.entrySet());
  }

  @Override
  public final boolean equals(Object o) {
    // Because this delegates to b, a z6 equals any Map with the same entries, and its hash matches
    // that map's hash.
    return b.equals(o);
  }

  @Override
  public final Object get(Object key) {
    return b.get(key);
  }

  @Override
  public final int hashCode() {
    return b.hashCode();
  }

  @Override
  public final boolean isEmpty() {
    return b.isEmpty();
  }

  @Override
  public final Set keySet() {
    return new y6(a, b.keySet());
  }

  @Override
  public final Object put(Object key, Object value) {
    a.e();
    // reading the field makes sure Internal is initialized
    Charset charset = Internal.a;
    Objects.requireNonNull(key);
    Objects.requireNonNull(value);
    return b.put(key, value);
  }

  @Override
  public final void putAll(Map map0) {
    a.e();
    // Each entry of map0 is checked before b.putAll runs. One null key or value throws and leaves
    // b unchanged, although e() has already been called.
    for (Object key : map0.keySet()) {
      Charset charset = Internal.a;
      Objects.requireNonNull(key);
      Objects.requireNonNull(map0.get(key));
    }
    b.putAll(map0);
  }

  @Override
  public final Object remove(Object key) {
    a.e();
    return b.remove(key);
  }

  @Override
  public final int size() {
    return b.size();
  }

  @Override
  public final String toString() {
    return b.toString();
  }

  @Override
  public final Collection values() {
    return new w6(a, b.values());
  }
}
