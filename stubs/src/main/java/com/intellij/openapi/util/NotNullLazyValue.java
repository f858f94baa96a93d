// Stand-in for the host's lazily computed, never-null value.
package com.intellij.openapi.util;

import java.util.function.Supplier;

public final class NotNullLazyValue<T> {
  private final Supplier<? extends T> supplier;
  private volatile T value;

  private NotNullLazyValue(Supplier<? extends T> supplier) { this.supplier = supplier; }

  public static <T> NotNullLazyValue<T> lazy(Supplier<? extends T> supplier) { return new NotNullLazyValue<>(supplier); }
  public static <T> NotNullLazyValue<T> atomicLazy(Supplier<? extends T> supplier) { return new NotNullLazyValue<>(supplier); }
  public static <T> NotNullLazyValue<T> createValue(Supplier<? extends T> supplier) { return new NotNullLazyValue<>(supplier); }

  public T getValue() {
    T result = value;
    if (result == null) {
      synchronized (this) {
        if (value == null) value = supplier.get();
        result = value;
      }
    }
    return result;
  }
}
