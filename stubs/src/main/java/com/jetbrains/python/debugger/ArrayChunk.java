// Stand-in for the host Python debugger's chunk of an array's cells shown in the data view.
package com.jetbrains.python.debugger;

public class ArrayChunk {
  private final PyDebugValue value;
  private final Object[][] data;

  public ArrayChunk(PyDebugValue value, Object[][] data) {
    this.value = value;
    this.data = data;
  }

  public PyDebugValue getValue() { return value; }

  public Object[][] getData() { return data; }
}
