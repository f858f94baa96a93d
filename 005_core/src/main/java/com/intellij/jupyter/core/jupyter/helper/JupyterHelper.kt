/*
 * Resolves notebook objects from an editor, a document, a virtual file or an action data context:
 * cell intervals and the selection, the notebook model, PSI cells, the jupyter editor and its
 * backed virtual file. Most lookups first narrow their input to a jupyter editor, through
 * getJupyterEditor for data contexts or takeIfJupyterEditor for editors. They then map interval
 * ordinals to notebook cells, or interval content offsets to PSI cells. Each path returns null as
 * soon as one step finds nothing. The object keeps no state of its own; editors and notebook files
 * are read from user data on virtual files.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.notebooks.visualization.getContentRange
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.DataContext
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
  val FORCED_NOTEBOOK: com.intellij.openapi.actionSystem.DataKey<com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile> =
    com.intellij.openapi.actionSystem.DataKey.create("jupyter.forced.notebook")

  /**
   * Returns the cell intervals of the notebook for the given editor or null if the editor has no notebook support.
   */
  fun getCellIntervals(editor: Editor): List<NotebookCellLines.Interval>? {
    // Editors without cell-line support get null rather than an empty list, so callers can tell a
    // non-notebook editor from a notebook with no cells.
    if (!NotebookCellLines.hasSupport(editor)) return null
    return NotebookCellLines.get(editor).intervals
  }
  
  // region - selected keys
  
  /**
   * Returns the selected cells of the notebook based on the data context or null if the editor is not a jupyter editor.
   */
  fun getSelectedIntervals(dataContext: DataContext): List<NotebookCellLines.Interval>? {
    val editor = NotebookDataContext.getNotebookEditor(dataContext) ?: return null
    return getSelectedIntervals(editor)
  }
  
  /**
   * Only the first interval in the selection model's list is used, so with several cells selected
   * the others are ignored.
   */
  private fun getSelectedInterval(dataContext: DataContext): NotebookCellLines.Interval? {
    return getSelectedIntervals(dataContext)?.firstOrNull()
  }
  
  fun getSelectedIntervals(editor: Editor): List<NotebookCellLines.Interval>? {
    // The result is discarded; the call only gates, returning null unless the editor has cell-line
    // support and is an EditorImpl flagged isJupyter.
    takeIfJupyterEditor(editor) ?: return null
    
    val selectionModel = editor.getCellSelectionModel() ?: return null
    
    return selectionModel.selectedCells
  }
  
  fun getHoveredInterval(editor: Editor): NotebookCellLines.Interval? {
    val jupyterEditor = takeIfJupyterEditor(editor) ?: return null
    // Hover is read from the editor's own data context, so both overloads answer the same way for
    // one editor.
    return getHoveredInterval(jupyterEditor.dataContext)
  }
  
  fun getHoveredInterval(dataContext: DataContext): NotebookCellLines.Interval? {
    return NotebookDataContext.getHoveredInterval(dataContext)
  }
  
  // endregion
  
  // region - jupyter cells keys
  
  fun getJupyterNotebook(dataContext: DataContext): JupyterNotebook? {
    val virtualFile = getJupyterFile(dataContext) ?: return null
    return virtualFile.notebookOrNull
  }
  
  fun getJupyterNotebook(editor: Editor): JupyterNotebook? {
    val virtualFile = getJupyterFile(editor) ?: return null
    return virtualFile.notebookOrNull
  }
  
  fun getSelectedCells(dataContext: DataContext): List<JupyterCell>? {
    val selectedIntervals = getSelectedIntervals(dataContext) ?: return null
    
    val ipynb = getJupyterNotebook(dataContext) ?: return null
    
    // Intervals map to cells by ordinal; an ordinal with no cell in the notebook model is dropped,
    // so the result can be shorter than the selection.
    return selectedIntervals.mapNotNull { interval -> ipynb.getCellOrNull(interval.ordinal) }
  }
  
  fun getSelectedCell(dataContext: DataContext): JupyterCell? {
    // Unlike getSelectedCells, the interval here comes straight from NotebookDataContext, not from
    // the first entry of the selection model.
    val selectedInterval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return null
    
    val ipynb = getJupyterNotebook(dataContext) ?: return null
    
    return ipynb.getCellOrNull(selectedInterval.ordinal)
  }
  
  // endregion
  
  // region - jupyter psi keys

  fun getPsiFile(dataContext: DataContext): NotebookPsiFile? {
    // PSI_FILE is searched through this context and its wrapped parents first; only if none gives
    // a notebook PSI does the jupyter editor serve as the fallback.
    return dataContext.firstNotNullOfAllAncestors { PlatformDataKeys.PSI_FILE.getData(it)?.notebookPsiFileFromProviders }
           ?: getJupyterEditor(dataContext)?.notebookPsiFileFromProviders
  }

  /**
   * Returns the psi cell of the first selected interval based on the data context or null if the editor is not a jupyter editor.
   */
  fun getSelectedPsiCell(dataContext: DataContext): JupyterPsiCell? {
    val selectedInterval = getSelectedInterval(dataContext) ?: return null
    return getPsiCellByInterval(dataContext, selectedInterval)
  }
  
  private fun getPsiCellByInterval(dataContext: DataContext, selectedInterval: NotebookCellLines.Interval): JupyterPsiCell? {
    val noteEditor = getJupyterEditor(dataContext) ?: return null

    // The lookup offset is the start of the interval's content range in this editor;
    // findNotebookPsiCellAt clamps it to the file's length.
    val offset = selectedInterval.getContentRange(noteEditor).startOffset
    val psiFile = noteEditor.notebookPsiFileFromProviders
    // A cell found at that offset that is not a JupyterPsiCell gives null.
    return psiFile?.findNotebookPsiCellAt(offset) as? JupyterPsiCell
  }
  
  fun getPsiCell(editor: Editor, jupyterCellIndex: Int): JupyterPsiCell? {
    return JupyterPsiUtils.getPsiCell(editor, jupyterCellIndex)
  }
  
  fun getPsiCells(psiFile: PsiFile): List<JupyterPsiCell>? {
    return JupyterPsiUtils.getPsiCells(psiFile)
  }
  
  fun getPsiCells(project: Project, notebookVirtualFile: BackedNotebookVirtualFile?): List<JupyterPsiCell>? {
    notebookVirtualFile ?: return null
    // The cast requires the backing file's PSI to be a JupyterFile; a null or other PSI makes it
    // throw instead of returning null.
    val psiFile = PsiManager.getInstance(project).findFile(notebookVirtualFile.file) as JupyterFile
    return getPsiCells(psiFile)
  }
  
  /**
   * Returns psi cell by offset in Jupyter psi file
   */
  fun getPsiCellByOffset(project: Project, virtualFile: BackedNotebookVirtualFile?, offset: Int): JupyterPsiCell? {
    val psiCells = getPsiCells(project, virtualFile) ?: return null
    // Takes the last cell starting at or before the offset. This relies on the cells being in text
    // order; with cells at 0, 40 and 90, offset 50 gives the cell at 40, and an offset before the
    // first cell gives null.
    return psiCells.lastOrNull { it.textOffset <= offset }
  }
  
  // endregion
  
  // region - jupyter editor keys
  
  fun getJupyterEditorByOriginalVirtualFile(virtualFile: VirtualFile): Editor? {
    // The editor is stored as a reference under JUPYTER_EDITOR_KEY, and that reference may already
    // be cleared, which also gives null.
    return virtualFile.getUserData(JUPYTER_EDITOR_KEY)?.get()
  }
  
  fun getDocumentByOriginalVirtualFile(virtualFile: VirtualFile): Document? {
    return getJupyterEditorByOriginalVirtualFile(virtualFile)?.document
  }
  
  fun getJupyterEditorByDocument(document: Document): Editor? {
    val virtualFile = getVirtualFileByDocument(document) ?: return null
    return getJupyterEditorByOriginalVirtualFile(virtualFile)
  }
  
  fun getVirtualFileByDocument(document: Document): VirtualFile? {
    return FileDocumentManager.getInstance().getFile(document)
  }
  
  fun getVirtualFileByPsi(psiFile: JupyterFile): BackedNotebookVirtualFile? {
    // The file of the PSI's document is preferred; psiFile.virtualFile is used only when the
    // document has no file.
    val originalVirtualFile = getVirtualFileByDocument(psiFile.getFileDocument()) ?: psiFile.virtualFile
    return getJupyterVirtualFileByOriginalVirtualFile(originalVirtualFile)
  }
  
  /**
   * Returns the NotebookVirtualFile of the notebook based on the original [virtualFile] of the notebook or null if there is none.
   */
  fun getJupyterVirtualFileByOriginalVirtualFile(virtualFile: VirtualFile): BackedNotebookVirtualFile? {
    // A file that is already backed is returned unchanged; otherwise the notebook file attached to
    // it under NOTEBOOK_VIRTUAL_FILE_KEY is used.
    return BackedNotebookVirtualFile.takeIfBacked(virtualFile)
           ?: virtualFile.getUserData(NOTEBOOK_VIRTUAL_FILE_KEY)
  }
  
  fun getJupyterEditor(dataContext: DataContext): EditorImpl? {
    val editor = NotebookDataContext.getNotebookEditor(dataContext)
    if (editor == null) return null
    if (!editor.isJupyter) return null

    return editor
  }
  
  private fun takeIfJupyterEditor(editor: Editor): EditorImpl? {
    // Cell-line support is checked before the EditorImpl cast, and isJupyter after it; failing any
    // of the three gives null.
    return (editor.takeIf { NotebookCellLines.hasSupport(it) } as? EditorImpl)?.takeIf { it.isJupyter }
  }
  
  fun getJupyterFile(dataContext: DataContext): BackedNotebookVirtualFile? {
    val editor = getJupyterEditor(dataContext) ?: return null
    return getJupyterFile(editor)
  }
  
  fun getJupyterFile(editor: Editor): BackedNotebookVirtualFile? {
    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    // The document's own file must be backed; unlike getJupyterVirtualFileByOriginalVirtualFile,
    // there is no user-data fallback here.
    return BackedNotebookVirtualFile.takeIfBacked(virtualFile)
  }
  // endregion

  /**
   * Walks this data context and its wrapped parents and returns the first non-null result of [getter].
   */
  private fun <T> DataContext.firstNotNullOfAllAncestors(getter: (DataContext) -> T?): T? {
    // The sequence moves to the parent only while the current context is a DataContextWrapper, and
    // the first non-null getter result wins.
    return generateSequence(this) { (it as? DataContextWrapper)?.parent }.firstNotNullOfOrNull(getter)
  }
  
}
