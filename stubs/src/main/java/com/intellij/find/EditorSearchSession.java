// Stand-in for the host's find/replace bar of an editor; the stand-in editor shows no such bar.
package com.intellij.find;

import com.intellij.openapi.editor.Editor;
import javax.swing.JComponent;

public final class EditorSearchSession {
  private EditorSearchSession() {}

  /** The find/replace bar shown in the editor; the stand-in editor never shows one. */
  public static JComponent getSearchReplaceComponent(Editor editor) {
    return null;
  }
}
