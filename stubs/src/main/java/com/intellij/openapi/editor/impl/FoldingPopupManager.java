// Stand-in for the host's popups of folded regions: marks editors that show none.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public final class FoldingPopupManager {
  private static final Key<Boolean> DISABLED = Key.create("FoldingPopupManager.disabled");

  public static void disableForEditor(Editor editor) { editor.putUserData(DISABLED, Boolean.TRUE); }
}
