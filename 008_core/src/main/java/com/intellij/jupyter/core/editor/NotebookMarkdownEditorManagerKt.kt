/*
 * Provides editor helpers that detect notebook editors and map PSI cells or cell indices to
 * NotebookCellLines intervals and to pointers created by NotebookIntervalPointerFactory.
 */
package com.intellij.jupyter.core.editor

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.lang.NotebookLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * This is false when the language cannot be resolved.
 */
val Editor.isNotebook: Boolean
  get() = language?.baseLanguage == NotebookLanguage

/**
 * Returns null when the editor has no project, the project is disposed, or the document has no PSI
 * file.
 */
val Editor.language: Language?
  get() {
    val project = project ?: return null
    if (project.isDisposed) return null
    return PsiDocumentManager.getInstance(project)?.getPsiFile(document)?.language
  }

fun getInterval(editor: Editor, psiCell: JupyterPsiCell): NotebookCellLines.Interval? {
  // An empty cell has no text to locate, so it maps to no interval.
  if (psiCell.startOffset == psiCell.endOffset) return null
  val line = editor.document.getLineNumber(psiCell.startOffset)
  val lines = NotebookCellLines.get(editor)
  // Takes the first interval the iterator yields when it starts from the line holding the cell's
  // first character.
  return lines.intervalsIterator(line).next()
}

fun getIntervalPointer(editor: Editor, cell: JupyterPsiCell): NotebookIntervalPointer? {
  val interval = getInterval(editor, cell) ?: return null
  return NotebookIntervalPointerFactory.get(editor).create(interval)
}

fun getIntervalPointer(editor: Editor, index: Int): NotebookIntervalPointer? {
  val intervals = NotebookCellLines.get(editor).intervals
  // An out-of-range index, such as 5 when there are 3 cells, returns null instead of throwing.
  val interval = intervals.getOrNull(index) ?: return null
  return NotebookIntervalPointerFactory.get(editor).create(interval)
}

fun getAllIntervalPointers(editor: Editor): List<NotebookIntervalPointer> {
  // An editor without a pointer factory yields an empty list; otherwise there is one pointer per
  // interval, in document order.
  val factory = NotebookIntervalPointerFactory.getOrNull(editor) ?: return emptyList()
  return NotebookCellLines.get(editor).intervals.map { factory.create(it) }
}
