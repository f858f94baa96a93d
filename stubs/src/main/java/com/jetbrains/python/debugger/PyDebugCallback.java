// Stand-in for the host Python debugger's callback for an asynchronously computed result.
package com.jetbrains.python.debugger;

public interface PyDebugCallback<T> {
  void ok(T value);

  void error(PyDebuggerException exception);
}
