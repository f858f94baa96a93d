// Stand-in for the host's editor implementation; the host's editor window supplies the concrete one.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.util.UserDataHolderBase;

public abstract class EditorImpl extends UserDataHolderBase implements EditorEx {
  private String contextMenuGroupId = "EditorPopupMenu";

  public String getContextMenuGroupId() { return contextMenuGroupId; }
  public void setContextMenuGroupId(String groupId) { contextMenuGroupId = groupId; }
}
