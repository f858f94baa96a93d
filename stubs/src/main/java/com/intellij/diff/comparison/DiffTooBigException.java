// Stand-in for the host's signal that a comparison is too large to compute.
package com.intellij.diff.comparison;

public class DiffTooBigException extends RuntimeException {
  public DiffTooBigException() { super("Diff is too big"); }
}
