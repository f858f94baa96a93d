/*
 * Starts a debug session for the selected Python code cell of a notebook, and submits cells to run
 * under an existing session. actionPerformed saves documents and checks that the project, editor,
 * cell, pointer and files exist and that the cell is code and not already being debugged. It then
 * refreshes cell positions, marks the session started and asks a suitable runner to create it.
 * update hides or disables the action to match these conditions.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.editor.getIntervalPointer
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFile
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.jupyterCellType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.isEditingAllowed
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterDebugAction private constructor() : JupyterEditorActionBase() {

  override fun actionPerformed(event: AnActionEvent) {
    // Unsaved edits are written out before any of the checks below, so this happens even when the
    // action then returns early.
    FileDocumentManager.getInstance().saveAllDocuments()

    val project = event.project ?: return
    if (project.isDisposed) return
    val editor = event.dataContext.getJupyterEditor() ?: return
    // Diff editors never start a debug session.
    if (editor.editorKind == EditorKind.DIFF) return

    val cell = JupyterHelper.getSelectedPsiCell(event.dataContext) ?: return
    val cellPointer = getIntervalPointer(editor, cell) ?: return
    val file = event.dataContext.getNotebookFile() ?: return
    val jupyterFile = JupyterHelper.getJupyterFile(editor) ?: return

    // Only code cells are debugged; a missing interval or any other cell type ends the action
    // here.
    if (NotebookDataContext.getSelectedCellInterval(event.dataContext)?.toJupyterCellType(editor.document) != JupyterCellType.CODE) return
    // A true result from the warning helper stops the action, so no second session starts for a
    // notebook that is already under the debugger.
    if (JupyterDebugger.showWarningIfUnderDebugger(project, jupyterFile)) return

    // Cell positions are refreshed for this file and cell before the session is created.
    JupyterDebugCellIdManager.getInstance(project).updatePositions(project, file, cell)


    val sessionPath = JupyterSessionPath(file)
    try {
      // The session is marked as started before the runner is created. The callback passed to
      // createDebugSession marks it finished when session creation succeeds; the catches below do
      // when it fails.
      JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(sessionPath)
      // An exception from picking the runner or from creating the session falls into the catch
      // blocks below.
      val runner = JupyterDebugRunnerProvider.getSuitableDebugRunner(project, file)
      runner.createDebugSession(project, cell, cellPointer, file.file, runner.connectionNotifier) {
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      }
    }
    catch (e: JupyterExecutionException) {
      // Execution errors go to the user through an error dialog on a background coroutine. Any
      // other exception is only logged. Either way no session runs, so the notebook is no longer
      // marked as debugged.
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      launchBackground { JupyterNotification.displayAndLogError(project, e) }
    }
    catch (e: Exception) {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      Logger.getInstance(JupyterDebugAction::class.java).error(e)
    }
  }

  override fun update(event: AnActionEvent) {
    super.update(event)
    // Labeled returns make the block yield false at the first failed check.
    val debugSupported = run {
      // Hidden in a view-only editor, where the product edition permits no editing.
      if (!event.isEditingAllowed()) return@run false
      val cellInterval = NotebookDataContext.getSelectedCellInterval(event.dataContext) ?: return@run false
      if (cellInterval.language != PythonLanguage.INSTANCE) return@run false
      // A cell with no known type counts as unsupported; otherwise the type's provider decides.
      cellInterval.jupyterCellType?.let { JupyterCellTypeProvider.providerByType(it).isDebugActionSupported } ?: false
    }
    if (!debugSupported) {
      // Unsupported cells hide the action entirely instead of only disabling it.
      event.presentation.isEnabledAndVisible = false
      return
    }
    // Without a project or notebook file, the presentation is left as set so far.
    val project = event.project ?: return
    val file = event.dataContext.getNotebookFile() ?: return
    // A notebook that is already under the debugger keeps the action visible but disabled, which
    // matches the check that actionPerformed makes.
    if (JupyterDebugger.isUnderDebugger(project, file)) event.presentation.isEnabled = false
  }

  companion object {
    /**
     * Returns without submitting when the cell has no Jupyter-backed file. Otherwise the cell,
     * session and pointer are wrapped in a debug cell task and queued on that file's execution
     * manager.
     */
    suspend fun executeCell(project: Project, jupyterCell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, debugSession: XDebugSession) {
      val file = jupyterCell.getJupyterBackedVirtualFile() ?: return
      val task = JupyterDebugCellTask(project, file, jupyterCell, debugSession, cellPointer)
      JupyterExecutionManager.getInstance(project, file).submitTask(task)
    }
  }
}
