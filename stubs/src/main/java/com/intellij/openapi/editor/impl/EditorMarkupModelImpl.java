// Stand-in for the host's markup (error stripe, code lens) of an editor.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.util.Key;

public final class EditorMarkupModelImpl {
  /** Set on an editor that shows no code lens. */
  public static final Key<Boolean> DISABLE_CODE_LENS = Key.create("DISABLE_CODE_LENS");

  private EditorMarkupModelImpl() {}
}
