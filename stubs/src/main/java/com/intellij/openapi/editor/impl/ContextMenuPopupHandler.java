// Stand-in for the host's handler that shows an editor's context menu; the stand-in host has no menus to show.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.event.EditorMouseEvent;

public abstract class ContextMenuPopupHandler {
  /** Returns whether a menu was found for the event. */
  public abstract boolean handlePopup(EditorMouseEvent event);

  /** Shows the action group registered under an id. */
  public abstract static class ById extends ContextMenuPopupHandler {
    public abstract String getActionGroupId(EditorMouseEvent event);

    @Override
    public boolean handlePopup(EditorMouseEvent event) { return getActionGroupId(event) != null; }
  }
}
