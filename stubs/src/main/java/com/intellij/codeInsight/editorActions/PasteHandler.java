// Stand-in for the host's paste handler of editors: pastes the clipboard's text at the caret, or hands on to the original handler.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.util.Producer;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class PasteHandler extends EditorActionHandler {
  private final EditorActionHandler originalHandler;

  public PasteHandler(EditorActionHandler originalAction) { this.originalHandler = originalAction; }

  @Override
  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) { execute(editor, dataContext, null); }

  public void execute(Editor editor, DataContext dataContext, Producer<? extends Transferable> producer) {
    Transferable transferable = producer != null ? producer.produce() : CopyPasteManager.getInstance().getContents();
    String text = null;
    try {
      if (transferable != null && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
    }
    catch (Exception ignored) {
    }
    if (text == null) {
      if (originalHandler != null) originalHandler.execute(editor, null, dataContext);
      return;
    }
    // Unlike the platform's paste, this stub runs no CopyPastePreProcessor and leaves any
    // selection in place, inserting the clipboard text at the caret as is.
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, text);
    editor.getCaretModel().moveToOffset(offset + text.length());
  }
}
