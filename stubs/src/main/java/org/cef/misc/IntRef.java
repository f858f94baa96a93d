// Stand-in for the embedded browser's out-parameter holding an int.
package org.cef.misc;

public class IntRef {
  private int value;

  public IntRef() {}
  public IntRef(int value) { this.value = value; }

  public int get() { return value; }
  public void set(int value) { this.value = value; }
}
