// Stand-in for the host's inlay: a custom element placed in an editor's text, drawn by its renderer.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

import java.awt.Rectangle;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
  Editor getEditor();

  T getRenderer();

  int getOffset();

  /** Whether the inlay sticks to the text before its offset when text is inserted there. */
  boolean isRelatedToPrecedingText();

  /** False once the inlay has been disposed. */
  boolean isValid();

  /** Where the inlay is drawn, or null while it is not shown. */
  Rectangle getBounds();

  void update();

  void repaint();
}
