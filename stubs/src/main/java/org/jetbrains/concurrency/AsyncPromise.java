// Stand-in for the host's promise that is completed by hand.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> future;

  public AsyncPromise() { this(new CompletableFuture<>()); }
  public AsyncPromise(CompletableFuture<T> future) { this.future = future; }

  @Override public CompletableFuture<T> asFuture() { return future; }
  public void setResult(T result) { future.complete(result); }
  public boolean setError(Throwable error) { return future.completeExceptionally(error); }
  public boolean cancel() { return future.cancel(false); }
}
