// Stand-in for the host's handler of an editor action (typing keys, caret moves), run per caret or once.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  private final boolean runForEachCaret;

  protected EditorActionHandler() { this(false); }
  protected EditorActionHandler(boolean runForEachCaret) { this.runForEachCaret = runForEachCaret; }

  protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) { return true; }

  public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
    // With a null caret this stub checks only the primary caret, while the IntelliJ Platform, for
    // a handler run for each caret, enables it when any caret is enabled.
    Caret target = caret != null ? caret : editor.getCaretModel().getPrimaryCaret();
    return isEnabledForCaret(editor, target, dataContext);
  }

  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    throw new UnsupportedOperationException("stand-in host: " + getClass().getName() + " executes nothing");
  }

  public final void execute(Editor editor, Caret contextCaret, DataContext dataContext) {
    if (contextCaret == null && runForEachCaret) {
      editor.getCaretModel().runForEachCaret(caret -> doExecute(editor, caret, dataContext));
    }
    else {
      doExecute(editor, contextCaret, dataContext);
    }
  }

  public boolean runForAllCarets() { return runForEachCaret; }

  /** A handler whose action runs once for each caret. */
  public abstract static class ForEachCaret extends EditorActionHandler {
    protected ForEachCaret() { super(true); }

    @Override
    protected abstract void doExecute(Editor editor, Caret caret, DataContext dataContext);
  }
}
