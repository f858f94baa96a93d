// Stand-in for the host's editor action handler that changes the document: the change runs under write access.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorWriteActionHandler extends EditorActionHandler {
  protected EditorWriteActionHandler() {}
  protected EditorWriteActionHandler(boolean runForEachCaret) { super(runForEachCaret); }

  @Override
  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    ApplicationManager.getApplication().runWriteAction(() -> { executeWriteAction(editor, caret, dataContext); return null; });
  }

  public abstract void executeWriteAction(Editor editor, Caret caret, DataContext dataContext);
}
