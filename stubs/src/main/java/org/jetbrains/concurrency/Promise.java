// Stand-in for the host's promise: a result that arrives later, over a CompletableFuture.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

public interface Promise<T> {
  CompletableFuture<T> asFuture();

  default <R> Promise<R> then(Function<? super T, ? extends R> done) { return new AsyncPromise<>(asFuture().thenApply(done)); }
  default Promise<T> onSuccess(Consumer<? super T> handler) { asFuture().thenAccept(handler); return this; }
  default Promise<T> onError(Consumer<? super Throwable> handler) { asFuture().exceptionally(e -> { handler.accept(e); return null; }); return this; }
  default boolean isSucceeded() { return asFuture().isDone() && !asFuture().isCompletedExceptionally(); }
  default T blockingGet(int timeout, TimeUnit unit) throws Exception { return asFuture().get(timeout, unit); }
  default T blockingGet(int timeoutMs) throws Exception { return blockingGet(timeoutMs, TimeUnit.MILLISECONDS); }
}
