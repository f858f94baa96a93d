// Stand-in for the host's base of inline debugger value renderers: the hover and click areas of the drawn value.
package com.intellij.xdebugger.impl.inline;

import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.ui.SimpleColoredText;

public abstract class InlineDebugRendererBase implements EditorCustomElementRenderer {
  public int myRemoveXCoordinate = Integer.MAX_VALUE;
  public int myTextStartXCoordinate;
  public boolean isHovered;
  public boolean isInExecutionPointCached;
  public String specialRenderId;

  public abstract SimpleColoredText getPresentation();

  public abstract boolean isCustomNode();

  public abstract boolean isErrorMessage();

  public void onClick(Inlay inlay, EditorMouseEvent event) {}

  public void onMouseEnter(Inlay inlay) { isHovered = true; }

  public void onMouseExit(Inlay inlay) { isHovered = false; }

  public void onMouseMove(Inlay inlay, EditorMouseEvent event) { isHovered = true; }

  @Override
  public int calcWidthInPixels(Inlay inlay) {
    return inlay.getEditor().getComponent().getFontMetrics(inlay.getEditor().getComponent().getFont()).stringWidth(getPresentation().toString());
  }
}
