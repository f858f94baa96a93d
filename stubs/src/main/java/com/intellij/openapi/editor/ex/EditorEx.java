// Stand-in for the host's extended editor: its scroll pane, gutter component and disposal.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import javax.swing.JScrollPane;

public interface EditorEx extends Editor {
  EditorGutterComponentEx getGutterComponentEx();
  JScrollPane getScrollPane();
  Disposable getDisposable();
}
