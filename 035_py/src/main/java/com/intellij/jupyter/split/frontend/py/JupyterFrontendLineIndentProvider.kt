/*
 * Computes the indent for a new line in editors whose language is the Jupyter frontend Python
 * dialect, the only languages that isSuitableFor accepts. A null language, a console editor or a
 * file that is not a notebook is handed to the formatter-based provider. For a notebook, only the
 * cell that holds the offset is parsed as a standalone Python file, and the code style manager
 * computes the indent at the matching position inside that cell.
 */
package com.intellij.jupyter.split.frontend.py

import com.intellij.formatting.FormattingMode
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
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

class JupyterFrontendLineIndentProvider : LineIndentProvider {
  /**
   * Read once, when the provider is created.
   */
  private val isTestMode: Boolean = ApplicationManager.getApplication().isUnitTestMode

  override fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String? {
    // In unit test mode the console check is skipped, so a console editor in tests is judged only
    // by its notebook file.
    val isConsoleEditor = if (!isTestMode) {
      editor.editorKind == EditorKind.CONSOLE
    }
    else {
      false
    }
    val notebookFile = editor.notebookFileOrNull

    // A file whose extension differs from the Jupyter default counts as a non-notebook, even if it
    // has a notebook file attached.
    return if (language == null || isConsoleEditor || notebookFile == null || notebookFile.file.extension != JupyterFileType.defaultExtension) {
      @Suppress("UnstableApiUsage")
      WriteIntentReadAction.compute<String?, Throwable> {
        FormatterBasedLineIndentProvider().getLineIndent(project, editor, language, offset)
      }
    }
    else {
      // for notebook we extract cell text and calculate line indent on it

      val document = editor.document
      // Only this cell's text is parsed, so code in other cells cannot affect the indent.
      val cell = editor.getCellByOffset(offset)
      val text = cell.getContentText(document)
      val file = PsiFileFactory.getInstance(project).createFileFromText("cell.py", PythonFileType.INSTANCE, text)

      // The offset into the cell's text is measured from the start of the cell's first content
      // line. If that line starts at 120 and the offset is 135, the indent is asked for at 15.
      val offSetOfCell = document.getLineStartOffset(cell.firstContentLine)

      // The indent is computed as if Enter had just been pressed at that position.
      CodeStyleManager.getInstance(project).getLineIndent(file, offset - offSetOfCell, FormattingMode.ADJUST_INDENT_ON_ENTER)
    }
  }

  override fun isSuitableFor(language: Language?): Boolean =
    language?.isKindOf(JupyterFrontendPyDialect.INSTANCE) ?: false
}
