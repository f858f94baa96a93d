// Stand-in for the host's value on a run target; on the local target it is known when built.
package com.intellij.execution.target.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class TargetValue<T> {
  private final T value;

  private TargetValue(T value) { this.value = value; }

  public T getValue() { return value; }
  /**
   * Here the local value is always the target value and is resolved already, unlike the host's
   * target values, which may resolve later and may carry a different local value.
   */
  public org.jetbrains.concurrency.Promise<T> getTargetValue() { return org.jetbrains.concurrency.Promises.resolvedPromise(value); }
  public org.jetbrains.concurrency.Promise<T> getLocalValue() { return getTargetValue(); }

  public static <T> TargetValue<T> fixed(T value) { return new TargetValue<>(value); }
  public static <T, R> TargetValue<R> map(TargetValue<T> value, Function<? super T, ? extends R> mapper) { return new TargetValue<>(mapper.apply(value.value)); }
  public static <T, R> TargetValue<R> composite(Collection<? extends TargetValue<T>> values, Function<? super Collection<T>, ? extends R> combine) {
    List<T> resolved = new ArrayList<>();
    for (TargetValue<T> v : values) resolved.add(v.value);
    return new TargetValue<>(combine.apply(resolved));
  }
}
