// Stand-in for the host Python debugger's error when a data frame's columns cannot be read from its value.
package com.jetbrains.python.debugger.values;

public class CannotRetrieveColumnDataException extends RuntimeException {
  public CannotRetrieveColumnDataException(String message) { super(message); }
}
