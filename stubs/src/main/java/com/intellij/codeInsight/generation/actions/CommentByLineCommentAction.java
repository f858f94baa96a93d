// Stand-in for the host's "comment with line comment" action: on the lines of every caret it adds the file language's
// line comment prefix, or takes it away when all those lines already start with it.
package com.intellij.codeInsight.generation.actions;

import com.intellij.lang.Commenter;
import com.intellij.lang.LanguageCommenters;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import java.util.TreeSet;

public class CommentByLineCommentAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    if (editor == null || file == null) return;
    Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(file.getLanguage());
    String prefix = commenter == null ? null : commenter.getLineCommentPrefix();
    if (prefix == null) return;
    Document document = editor.getDocument();
    TreeSet<Integer> lines = new TreeSet<>();
    for (Caret caret : editor.getCaretModel().getAllCarets()) {
      int start = document.getLineNumber(caret.hasSelection() ? caret.getSelectionStart() : caret.getOffset());
      // Here a selection ending at the start of a line still takes that line, which the platform's
      // line commenting leaves out.
      int end = document.getLineNumber(caret.hasSelection() ? caret.getSelectionEnd() : caret.getOffset());
      for (int line = start; line <= end; line++) lines.add(line);
    }
    boolean uncomment = true;
    for (int line : lines) {
      if (!lineText(document, line).stripLeading().startsWith(prefix)) { uncomment = false; break; }
    }
    for (int line : lines.descendingSet()) {
      int lineStart = document.getLineStartOffset(line);
      String text = lineText(document, line);
      if (uncomment) {
        int at = lineStart + text.indexOf(prefix);
        document.deleteString(at, at + prefix.length());
      }
      else {
        // The prefix always goes at column zero with no space after it, whatever the language's
        // code style settings for line comments say.
        document.insertString(lineStart, prefix);
      }
    }
  }

  private static String lineText(Document document, int line) {
    return document.getText(new com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line)));
  }
}
