// Stand-in for the host's exception for an operation that cannot be done.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException() {}
  public IncorrectOperationException(String message) { super(message); }
  public IncorrectOperationException(String message, Throwable cause) { super(message, cause); }
}
