// Stand-in for the host's editor action: an action that hands the editor in context to its handler.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

public abstract class EditorAction extends AnAction {
  private EditorActionHandler handler;

  protected EditorAction(EditorActionHandler defaultHandler) {
    handler = defaultHandler;
  }

  public final EditorActionHandler getHandler() { return handler; }

  public final EditorActionHandler setupHandler(EditorActionHandler newHandler) {
    EditorActionHandler old = handler;
    handler = newHandler;
    return old;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    // The handler runs directly, whereas the host's editor action wraps it in a command, which
    // this stub does not.
    if (editor != null) handler.execute(editor, null, e.getDataContext());
  }

  public void update(Editor editor, com.intellij.openapi.actionSystem.Presentation presentation, DataContext dataContext) {
    presentation.setEnabled(handler.isEnabled(editor, null, dataContext));
  }

  @Override
  public void update(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    if (editor == null) e.getPresentation().setEnabled(false);
    else update(editor, e.getPresentation(), e.getDataContext());
  }
}
