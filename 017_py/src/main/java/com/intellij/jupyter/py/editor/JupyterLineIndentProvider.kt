/*
 * Computes the indent of a new line in Python editors. For a .ipynb notebook that is not a console
 * editor, it copies the content of the cell under the offset into a Python PSI file built from
 * text and asks the code-style manager for the indent there, so only that cell's code matters.
 * Otherwise it delegates to the formatter-based provider inside a write-intent read action.
 */
package com.intellij.jupyter.py.editor

import com.intellij.formatting.FormattingMode
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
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

class JupyterLineIndentProvider : LineIndentProvider {

  private val isTestMode = ApplicationManager.getApplication().isUnitTestMode

  override fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String? {
    // Outside unit tests, an untyped editor kind counts as a console editor and skips the cell
    // path.
    val isConsoleEditor = !isTestMode && editor.editorKind == EditorKind.UNTYPED
    val extensionFileType = language ?.let { editor.getNotebookFileOrNull()?.file?.extension }

    // for ipynb notebook, calculate indent for a python file containing the same content as a cell
    val indent = when {
      language != null && extensionFileType == JupyterFileType.defaultExtension && !isConsoleEditor -> {
        val document = editor.document
        val cellRange = editor.getCellByOffset(offset)
        val cellText = cellRange.getContentText(document)

        val fileName = "cell.py"
        val cellVirtualFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, PythonFileType.INSTANCE, cellText)
        // Maps the document offset into the cell file: a caret at 112 in a cell whose first
        // content line starts at 100 becomes offset 12.
        val offsetFromCellStart = offset - document.getLineStartOffset(cellRange.firstContentLine)

        CodeStyleManager.getInstance(project).getLineIndent(
          cellVirtualFile, offsetFromCellStart, FormattingMode.ADJUST_INDENT_ON_ENTER
        )
      }
      else -> WriteIntentReadAction.compute {
        FormatterBasedLineIndentProvider().getLineIndent(project, editor, language, offset)
      }
    }

    return indent
  }

  /**
   * A null language is never suitable.
   */
  override fun isSuitableFor(language: Language?): Boolean = language?.isKindOf(PythonLanguage.INSTANCE) ?: false
}
