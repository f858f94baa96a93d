// Stand-in for the host's model of an editor's inlays: here the inlays placed after line ends, kept in a list.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Key;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InlayModel {
  static final Key<InlayModel> KEY = Key.create("InlayModel");

  private final Editor editor;
  private final List<Inlay<?>> afterLineEnd = new CopyOnWriteArrayList<>();

  InlayModel(Editor editor) { this.editor = editor; }

  public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, boolean relatesToPrecedingText, T renderer) {
    Inlay<T> inlay = new Inlay<>() {
      private boolean valid = true;
      @Override public Editor getEditor() { return editor; }
      @Override public T getRenderer() { return renderer; }
      // The offset stays as given, whereas the host moves an inlay with edits to the document.
      @Override public int getOffset() { return offset; }
      @Override public boolean isRelatedToPrecedingText() { return relatesToPrecedingText; }
      @Override public boolean isValid() { return valid; }
      // Always null in this stub, as if the inlay were never shown, and update and repaint do
      // nothing.
      @Override public Rectangle getBounds() { return null; }
      @Override public void update() {}
      @Override public void repaint() {}
      @Override public void dispose() { valid = false; afterLineEnd.remove(this); }
    };
    afterLineEnd.add(inlay);
    return inlay;
  }

  public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties, T renderer) {
    return addAfterLineEndElement(offset, properties.isRelatedToPrecedingText(), renderer);
  }

  /** The inlays after line ends whose offsets lie in [startOffset, endOffset] and whose renderers are of the class. */
  @SuppressWarnings("unchecked")
  public <T> List<Inlay<? extends T>> getAfterLineEndElementsInRange(int startOffset, int endOffset, Class<T> type) {
    List<Inlay<? extends T>> result = new ArrayList<>();
    for (Inlay<?> inlay : afterLineEnd) {
      if (inlay.getOffset() >= startOffset && inlay.getOffset() <= endOffset && type.isInstance(inlay.getRenderer())) {
        result.add((Inlay<? extends T>)inlay);
      }
    }
    return result;
  }
}
