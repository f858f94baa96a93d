// Stand-in for the host's cancellation exception: thrown when a running task is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {}
  public ProcessCanceledException(Throwable cause) { super(cause); }
}
