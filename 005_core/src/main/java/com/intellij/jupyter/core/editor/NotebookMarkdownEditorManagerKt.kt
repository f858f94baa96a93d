/*
 * Helpers that connect an editor, its PSI cells and the NotebookCellLines intervals of its
 * document. They also create NotebookIntervalPointers from those intervals. Each helper returns
 * null or an empty list instead of failing when the project, the PSI file, the interval or the
 * pointer factory is absent.
 */
package com.intellij.jupyter.core.editor

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.lang.NotebookLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * True only when the base language of the editor's PSI file is the notebook language; false when
 * that language is null.
 */
val Editor.isNotebook: Boolean
  get() = language?.baseLanguage == NotebookLanguage

/**
 * Null when the editor has no project, when the project is disposed, or when the document has no
 * PSI file.
 */
val Editor.language: Language?
  get() {
    val currentProject = project
    if (currentProject == null || currentProject.isDisposed) {
      return null
    }
    val psiFile = PsiDocumentManager.getInstance(currentProject)?.getPsiFile(document) ?: return null
    return psiFile.language
  }


fun getInterval(editor: Editor, psiCell: JupyterPsiCell): NotebookCellLines.Interval? {
  // An empty cell has no interval of its own
  if (psiCell.startOffset == psiCell.endOffset) {
    return null
  }

  // Maps the cell's start offset to a line, then takes the first interval the iterator yields from
  // that line.
  val line = editor.document.getLineNumber(psiCell.startOffset)
  val iterator = NotebookCellLines.get(editor).intervalsIterator(line)
  return iterator.next()
}

fun getIntervalPointer(editor: Editor, cell: JupyterPsiCell): NotebookIntervalPointer? {
  val interval = getInterval(editor, cell) ?: return null
  val factory = NotebookIntervalPointerFactory.get(editor)
  return factory.create(interval)
}

fun getIntervalPointer(editor: Editor, index: Int): NotebookIntervalPointer? {
  // An out-of-range index gives null instead of an exception; for example, index 5 in a notebook
  // with three cells returns null.
  val interval = NotebookCellLines.get(editor).intervals.getOrNull(index) ?: return null
  val factory = NotebookIntervalPointerFactory.get(editor)
  return factory.create(interval)
}

fun getAllIntervalPointers(editor: Editor): List<NotebookIntervalPointer> {
  // An editor without a project gets an empty list instead of pointers.
  val project = editor.project ?: return emptyList()
  val document = editor.document
  return getAllIntervalPointers(project, document)
}

fun getAllIntervalPointers(project: Project, document: Document): List<NotebookIntervalPointer> {
  // A document that has no pointer factory gets an empty list, and NotebookCellLines is then never
  // queried.
  val factory = NotebookIntervalPointerFactory.getOrNull(project, document) ?: return emptyList()
  val lines = NotebookCellLines.get(document)
  // One pointer per interval, in the same order as the intervals.
  return lines.intervals.map { factory.create(it) }
}
