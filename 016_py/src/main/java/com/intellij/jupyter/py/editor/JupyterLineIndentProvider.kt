package com.intellij.jupyter.py.editor

import com.intellij.formatting.FormattingMode
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.visualization.getCellByOffset
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider
import com.intellij.psi.impl.source.codeStyle.lineIndent.FormatterBasedLineIndentProvider
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.PythonLanguage

/**
 * Computes line indents for Python code in notebooks.
 *
 * In notebook files the indent is computed from the text of the current cell only,
 * parsed as a standalone Python file; otherwise [FormatterBasedLineIndentProvider] is used.
 */
class JupyterLineIndentProvider : LineIndentProvider {

  private val isTestMode = ApplicationManager.getApplication().isUnitTestMode

  override fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String? {
    // In unit tests an untyped editor is not treated as a console, so test editors still reach the
    // cell-based branch.
    val isConsoleEditor = !isTestMode && (editor.editorKind == EditorKind.UNTYPED)
    // Only files with the notebook extension get cell-based indents; console editors, which are
    // untyped outside unit tests, fall through to the formatter.
    if (language != null && editor.virtualFile?.extension == JupyterFileType.defaultExtension && !isConsoleEditor) {
      val document = editor.document
      val cell = editor.getCellByOffset(offset)
      // Parse the cell text as a standalone Python file
      val cellText = cell.getContentText(document)
      val virtualFile = PsiFileFactory.getInstance(project).createFileFromText("cell.py", PythonFileType.INSTANCE, cellText)
      val document1 = document
      // Cell content starts at its first content line, so subtracting that line's start offset
      // turns the document offset into an offset inside the parsed cell text.
      val offSetOfCell = document1.getLineStartOffset(cell.firstContentLine)
      // Query indent line context from Python code of cell
      return CodeStyleManager
        .getInstance(project).getLineIndent(virtualFile, offset - offSetOfCell, FormattingMode.ADJUST_INDENT_ON_ENTER)
    }

    // The formatter-based provider is run inside a write-intent read action; this path covers
    // plain Python files, consoles and a null language.
    return WriteIntentReadAction.compute<String?, RuntimeException> {
      FormatterBasedLineIndentProvider().getLineIndent(project, editor, language, offset)
    }
  }

  /**
   * Python dialects count as suitable too, since isKindOf matches languages derived from Python.
   */
  override fun isSuitableFor(language: Language?): Boolean {
    return language?.isKindOf(PythonLanguage.INSTANCE) ?: false
  }
}
