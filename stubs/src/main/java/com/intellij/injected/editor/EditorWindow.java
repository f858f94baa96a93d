// Stand-in for the host's editor of an injected-language fragment, shown inside its host editor.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Editor;

public interface EditorWindow extends Editor {
  Editor getDelegate();
}
