// Stand-in for the host's Swing component that shows an editor's text.
package com.intellij.openapi.editor.impl;

import javax.swing.JComponent;

public class EditorComponentImpl extends JComponent {
  private final EditorImpl editor;

  public EditorComponentImpl(EditorImpl editor) { this.editor = editor; }

  public EditorImpl getEditor() { return editor; }
}
