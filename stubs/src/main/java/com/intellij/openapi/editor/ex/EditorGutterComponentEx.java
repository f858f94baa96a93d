// Stand-in for the host's gutter component of an editor.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;
import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
}
