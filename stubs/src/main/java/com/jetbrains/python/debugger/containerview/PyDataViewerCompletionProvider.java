// Stand-in for the Python plug-in's completion of data viewer expressions: the names of the frame's variables.
package com.jetbrains.python.debugger.containerview;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.python.debugger.PyDebuggerException;
import com.jetbrains.python.debugger.PyFrameAccessor;

/**
 * Offers the frame variable names that start with the prefix, from loadFrame(null); a failed or
 * null load offers nothing.
 */
public class PyDataViewerCompletionProvider extends TextFieldCompletionProvider {
  private final PyFrameAccessor frameAccessor;

  public PyDataViewerCompletionProvider(PyFrameAccessor frameAccessor) { this.frameAccessor = frameAccessor; }

  @Override
  protected void addCompletionVariants(String text, int offset, String prefix, CompletionResultSet result) {
    XValueChildrenList values;
    try {
      values = frameAccessor.loadFrame(null);
    }
    catch (PyDebuggerException e) {
      return;
    }
    if (values == null) return;
    for (int i = 0; i < values.size(); i++) {
      String name = values.getName(i);
      if (name.startsWith(prefix)) {
        result.addElement(new LookupElement() {
          @Override public String getLookupString() { return name; }
        });
      }
    }
  }
}
