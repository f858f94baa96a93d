// Stand-in for the host's undo helpers: marks documents whose changes are not recorded for undo.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;

public final class UndoUtil {
  public static final Key<Boolean> DONT_RECORD_UNDO = Key.create("DONT_RECORD_UNDO");

  public static void disableUndoFor(Document document) { document.putUserData(DONT_RECORD_UNDO, Boolean.TRUE); }
}
