// Stand-in for the host's inlay: a custom element placed in an editor's text, drawn by its renderer.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

import java.awt.Rectangle;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
  Editor getEditor();

  T getRenderer();

  int getOffset();

  /** Where the inlay is drawn, or null while it is not shown. */
  Rectangle getBounds();

  void update();

  void repaint();
}
