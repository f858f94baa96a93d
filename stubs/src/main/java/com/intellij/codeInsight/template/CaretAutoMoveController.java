// Stand-in for the host's controller that lets an editor allow or forbid automatic caret moves.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public interface CaretAutoMoveController {
  Key<CaretAutoMoveController> KEY = Key.create("CaretAutoMoveController");

  void notifyCaretMovementAllowed(boolean allowed);

  boolean isCaretMovementAllowed();

  static void install(Editor editor, CaretAutoMoveController controller) { editor.putUserData(KEY, controller); }
}
