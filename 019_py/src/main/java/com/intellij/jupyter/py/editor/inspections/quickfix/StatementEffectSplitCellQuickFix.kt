/*
 * Quick fix that splits the notebook cell holding the flagged statement, so the statement ends its
 * cell. It opens a text editor on the flagged element and reads the cell layout from
 * `NotebookCellLines`. It finds the cell at the caret line and hands the split to
 * `NotebookCellLinesActionUtil` at the element's end offset, all inside one write action.
 */
package com.intellij.jupyter.py.editor.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.endOffset
import com.jetbrains.python.PythonUiService

internal class StatementEffectSplitCellQuickFix : LocalQuickFix {
  override fun getFamilyName(): @IntentionFamilyName String = JupyterPyBundle.message("QFIX.split.cell")

  /**
   * The platform does not wrap this fix in a write action; `applyFix` opens the editors first and
   * takes its own write action.
   */
  override fun startInWriteAction(): Boolean = false
  /**
   * The whole file, not just the flagged element, must be writable before the fix runs.
   */
  override fun getElementToMakeWritable(currentFile: PsiFile): PsiElement = currentFile

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    runWriteAction {
      val element = descriptor.psiElement
      val editor = PythonUiService.getInstance().openTextEditor(project, element)
      val otherEditor = PythonUiService.getInstance().openTextEditor(project, element)

      val cellLines = NotebookCellLines.get(otherEditor)
      // The first interval yielded from the caret's line is used as the cell to split.
      val cell = cellLines.intervalsIterator(editor.caretModel.logicalPosition.line).next()

      val editHelper = NotebookCellLinesEditHelper.get(editor)
      // Splitting at the element's end offset leaves the no-effect expression last in its cell and
      // moves what follows into a new one.
      NotebookCellLinesActionUtil.trySplitCellAtOffset(editor, cell, element.endOffset, cellLines, editHelper)
    }
  }
}
