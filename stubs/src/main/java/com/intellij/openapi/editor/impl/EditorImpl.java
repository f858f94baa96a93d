// Stand-in for the host's editor implementation; the host's editor window supplies the concrete one.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.util.UserDataHolderBase;

public abstract class EditorImpl extends UserDataHolderBase implements EditorEx {
  public static final com.intellij.openapi.util.Key<Boolean> DISABLE_CARET_POSITION_KEEPING = com.intellij.openapi.util.Key.create("editor.disable.caret.position.keeping");
  private String contextMenuGroupId = "EditorPopupMenu";
  private boolean caretEnabled = true;

  public void setCaretEnabled(boolean enabled) { caretEnabled = enabled; }
  public boolean isCaretEnabled() { return caretEnabled; }

  public String getContextMenuGroupId() { return contextMenuGroupId; }
  public void setContextMenuGroupId(String groupId) { contextMenuGroupId = groupId; }

  private final SoftWrapModelImpl softWrapModel = new SoftWrapModelImpl();
  public SoftWrapModelImpl getSoftWrapModel() { return softWrapModel; }

  private final java.util.List<ContextMenuPopupHandler> contextMenuPopupHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();
  public void installPopupHandler(ContextMenuPopupHandler handler) { contextMenuPopupHandlers.add(handler); }
  public void uninstallPopupHandler(ContextMenuPopupHandler handler) { contextMenuPopupHandlers.remove(handler); }
  public java.util.List<ContextMenuPopupHandler> getPopupHandlers() { return java.util.List.copyOf(contextMenuPopupHandlers); }

  private volatile boolean viewer;
  @Override public boolean isViewer() { return viewer; }
  public void setViewer(boolean isViewer) { viewer = isViewer; }

  /** The ascent of the editor's plain font, in pixels. */
  public int getAscent() {
    java.awt.Font font = getColorsScheme().getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN);
    return getComponent().getFontMetrics(font).getAscent();
  }
  /** The size of the scheme's plain editor font. */
  /** A scheme that follows [customGlobalScheme], or this editor's own when null. */
  public com.intellij.openapi.editor.colors.EditorColorsScheme createBoundColorSchemeDelegate(com.intellij.openapi.editor.colors.EditorColorsScheme customGlobalScheme) {
    return customGlobalScheme != null ? customGlobalScheme : getColorsScheme();
  }
  public int getFontSize() { return getColorsScheme().getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN).getSize(); }
}
