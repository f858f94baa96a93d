// Stand-in for the host's non-blocking read action: a computation run in a read action on an executor, its result handed to the UI thread.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.SwingUtilities;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> task;
  private Consumer<? super T> uiConsumer;
  private Disposable expireWith;

  NonBlockingReadAction(Callable<? extends T> task) { this.task = task; }

  /**
   * Ignores the modality, unlike the platform's.
   */
  public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> consumer) {
    uiConsumer = consumer;
    return this;
  }

  /**
   * The keys are ignored here, while the platform's cancels earlier unfinished runs with equal
   * keys.
   */
  public NonBlockingReadAction<T> coalesceBy(Object... equality) { return this; }

  public NonBlockingReadAction<T> expireWith(Disposable parent) {
    expireWith = parent;
    return this;
  }

  public CompletableFuture<T> submit(Executor executor) {
    return CompletableFuture.supplyAsync(() -> {
      T value = ReadAction.compute(() -> {
        try {
          return task.call();
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      if (uiConsumer != null) {
        SwingUtilities.invokeLater(() -> {
          if (expireWith == null || !Disposer.isDisposed(expireWith)) uiConsumer.accept(value);
        });
      }
      return value;
    }, executor);
  }
}
