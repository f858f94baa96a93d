/*
 * Computes the indent for a new line in a Python notebook by formatting only the current cell. A
 * null language, a non-notebook file or a console editor falls through to the formatter-based
 * provider. Otherwise the cell's content is parsed as a standalone Python file, and the indent is
 * asked for at a cell-relative offset.
 */
package com.intellij.jupyter.py.editor

import com.intellij.formatting.FormattingMode
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.visualization.getCellByOffset
import com.intellij.notebooks.visualization.getContentText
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

class JupyterLineIndentProvider : LineIndentProvider {
  private val isTestMode: Boolean = ApplicationManager.getApplication().isUnitTestMode

  override fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String? {
    // Outside unit tests, an editor of the console kind counts as a console. In tests this check
    // never applies.
    val isConsoleEditor = !isTestMode && editor.editorKind === EditorKind.CONSOLE
    if (language == null || editor.virtualFile.extension != JupyterFileType.defaultExtension || isConsoleEditor) {
      return WriteIntentReadAction.compute<String?, Nothing> {
        FormatterBasedLineIndentProvider().getLineIndent(project, editor, language, offset)
      }
    }

    val document = editor.document
    val cell = editor.getCellByOffset(offset)
    val text = document.getContentText(cell)
    // Parsing the cell alone keeps other cells and header lines out of the formatter's view of the
    // indentation.
    val file = PsiFileFactory.getInstance(project).createFileFromText("cell.py", PythonFileType.INSTANCE, text)
    // The offset is made cell-relative. A caret at 130 in a cell whose content starts at 100 is
    // asked about offset 30 in the temporary file.
    val offSetOfCell = document.getLineStartOffset(cell.firstContentLine)

    return CodeStyleManager.getInstance(project).getLineIndent(file, offset - offSetOfCell, FormattingMode.ADJUST_INDENT_ON_ENTER)
  }

  /**
   * Only Python and its dialects use this provider; a null language is refused.
   */
  override fun isSuitableFor(language: Language?): Boolean = language?.isKindOf(PythonLanguage.INSTANCE) ?: false
}
