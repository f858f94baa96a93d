// Stand-in for the host's editor helpers.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;

public final class EditorUtil {
  private EditorUtil() { }

  /** Height of the block inlays above (or below) a visual line; the stand-in editors keep no inlay model. */
  public static int getInlaysHeight(Editor editor, int visualLine, boolean above) {
    throw new UnsupportedOperationException("stand-in host: no inlay model");
  }
}
