// Stand-in for the host's per-caret callback.
package com.intellij.openapi.editor;

public interface CaretAction {
  void perform(Caret caret);
}
