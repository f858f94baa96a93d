/*
 * Resolves, from an editor or an action data context, the Jupyter notebook pieces around it: cell
 * intervals, selected or hovered intervals, the backing notebook file, its parsed notebook model
 * and its PSI cells. Most entry points first narrow the editor to an EditorImpl that has notebook
 * cell-line support and passes isJupyter, and only then read from it. Any failed step gives null,
 * not an exception. Selected model cells are matched by interval ordinal, and selected PSI cells
 * by the start offset of the interval's content range.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.isJupyter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataContextWrapper
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

object JupyterHelper {
  /** The notebook a component such as a tool window panel works on, whatever editor has the focus. */
  val FORCED_NOTEBOOK: DataKey<BackedNotebookVirtualFile> = DataKey.create("jupyter.forced.notebook")


  /**
   * Returns null rather than an empty list for editors without cell-line support, so callers can
   * tell a non-notebook editor from one with no cells.
   */
  fun getCellIntervals(editor: Editor): List<Interval>? {
    return if (!NotebookCellLines.hasSupport(editor)) {
      null
    }
    else NotebookCellLines.get(editor).intervals
  }

  fun getSelectedIntervals(dataContext: DataContext): List<Interval>? {
    val editor = NotebookDataContext.getNotebookEditor(dataContext) ?: return null
    return getSelectedIntervals(editor)
  }

  /**
   * Only the first selected interval counts, so with several cells selected the rest are ignored.
   */
  private fun getSelectedInterval(dataContext: DataContext): Interval? {
    return getSelectedIntervals(dataContext)?.firstOrNull()
  }

  /**
   * Null when the editor fails the Jupyter check or has no cell selection model.
   */
  fun getSelectedIntervals(editor: Editor): List<Interval>? {
    val notebookEditor = takeIfJupyterEditor(editor) ?: return null
    return getCellSelectionModel(notebookEditor)
             ?.selectedCells
           ?: return null
  }

  fun getHoveredInterval(editor: Editor): Interval? {
    val notebookEditor = takeIfJupyterEditor(editor) ?: return null
    // Uses the editor's own data context, so the hovered interval is the one this editor reports.
    val dataContext = notebookEditor.dataContext
    return getHoveredInterval(dataContext)
  }

  fun getHoveredInterval(dataContext: DataContext): Interval? = NotebookDataContext.getHoveredInterval(dataContext)

  fun getJupyterNotebook(dataContext: DataContext): JupyterNotebook? {
    return getJupyterFile(dataContext)?.notebookOrNull
  }

  fun getJupyterNotebook(editor: Editor): JupyterNotebook? {
    return getJupyterFile(editor)?.notebookOrNull
  }

  fun getSelectedCells(dataContext: DataContext): List<JupyterCell>? {
    val selectedIntervals = getSelectedIntervals(dataContext)?: return null
    val notebook = getJupyterNotebook(dataContext) ?: return null
    // Ordinals with no model cell are dropped, so the result can be shorter than the selection:
    // ordinals 0, 1 and 5 in a three-cell notebook give two cells.
    return selectedIntervals.mapNotNull { notebook.getCellOrNull(it.ordinal) }
  }

  fun getPsiFile(dataContext: DataContext): NotebookPsiFile? {
    // The PSI_FILE key is tried on the context and then on each wrapped parent; only when none
    // yields a notebook PSI file is the Jupyter editor's file used.
    return takeFirstNotNull(dataContext) { context ->
      PlatformDataKeys.PSI_FILE.getData(context)?.notebookPsiFileFromProviders
    } ?: getJupyterEditor(dataContext)?.getNotebookPsiFileFromProviders()
  }

  fun getSelectedPsiCell(dataContext: DataContext): JupyterPsiCell? {
    val interval = getSelectedInterval(dataContext) ?: return null
    return getPsiCellByInterval(dataContext, interval)
  }

  private fun getPsiCellByInterval(dataContext: DataContext, interval: Interval): JupyterPsiCell? {
    val editor = getJupyterEditor(dataContext) ?: return null
    // The start of the interval's content range is the offset passed to the PSI cell search.
    val offset = interval.getContentRange(editor).startOffset
    return (editor.getNotebookPsiFileFromProviders()?.findNotebookPsiCellAt(offset)) as? JupyterPsiCell
  }

  fun getPsiCell(editor: Editor, jupyterCellIndex: Int): JupyterPsiCell? {
    return JupyterPsiUtils.getPsiCell(editor, jupyterCellIndex)
  }

  fun getPsiCells(psiFile: PsiFile): List<JupyterPsiCell>? {
    return JupyterPsiUtils.getPsiCells(psiFile)
  }

  fun getPsiCells(project: Project, notebookVirtualFile: BackedNotebookVirtualFile?): List<JupyterPsiCell>? {
    // The PSI file is looked up for the file this notebook is backed by, not for the notebook
    // virtual file itself.
    return notebookVirtualFile?.let { getPsiCells(PsiManager.getInstance(project).findFile(it.file) as JupyterFile) }
  }

  fun getPsiCellByOffset(project: Project, virtualFile: BackedNotebookVirtualFile?, offset: Int): JupyterPsiCell? {
    // Keeps the last cell starting at or before the offset, which relies on cells being listed in
    // document order: cells starting at 0, 40 and 90 with offset 50 give the cell at 40.
    return getPsiCells(project, virtualFile)?.findLast { cell -> cell.textOffset <= offset }
  }

  fun getJupyterEditorByOriginalVirtualFile(virtualFile: VirtualFile): Editor? {
    // The stored value is a reference whose get() can return null, so the result is null both when
    // nothing is stored and when the editor is gone.
    return virtualFile.getUserData(JUPYTER_EDITOR_KEY)?.get()
  }

  fun getDocumentByOriginalVirtualFile(virtualFile: VirtualFile): Document? {
    return getJupyterEditorByOriginalVirtualFile(virtualFile)?.document
  }

  fun getJupyterVirtualFileByOriginalVirtualFile(virtualFile: VirtualFile): BackedNotebookVirtualFile? {
    // A file that is already backed is returned as is; otherwise the notebook file stored in its
    // user data is used.
    return BackedNotebookVirtualFile.takeIfBacked(virtualFile)
           ?: virtualFile.getUserData(NOTEBOOK_VIRTUAL_FILE_KEY)
  }

  fun getJupyterEditor(dataContext: DataContext): EditorImpl? {
    val editor = NotebookDataContext.getNotebookEditor(dataContext) ?: return null
    return editor.takeIfJupyterEditor
  }

  private fun takeIfJupyterEditor(editor: Editor): EditorImpl? {
    // All three checks must pass: cell-line support, being an EditorImpl, and the isJupyter test.
    return (editor.takeIf { NotebookCellLines.hasSupport(it) } as? EditorImpl)
      ?.takeIfJupyterEditor
  }

  private val EditorImpl.takeIfJupyterEditor: EditorImpl? get() = takeIf { isJupyter(it) }

  fun getJupyterFile(dataContext: DataContext): BackedNotebookVirtualFile? {
    return getJupyterEditor(dataContext)?.let { getJupyterFile(it) }
  }

  fun getJupyterFile(editor: Editor): BackedNotebookVirtualFile? {
    // Maps the editor's document back to its file and keeps it only if it is a backed notebook
    // file.
    return FileDocumentManager.getInstance().getFile(editor.document)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
  }

  // Walks the context and its wrapped parents, returning the first non-null result of the getter.
  private fun <T> takeFirstNotNull(context: DataContext, getter: (DataContext) -> T?): T? {
    // For example, a wrapper around a wrapper around a plain context is tried in that order, and
    // the walk stops after the first context that is not a wrapper.
    return generateSequence(context) { (it as? DataContextWrapper)?.parent }.firstNotNullOfOrNull(getter)
  }
}
