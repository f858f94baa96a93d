// Stand-in for the Python plug-in's interface of consoles that run given code.
package com.jetbrains.python.console;

import com.intellij.openapi.editor.Editor;

public interface PyCodeExecutor {
  void executeCode(String code, Editor e);
}
