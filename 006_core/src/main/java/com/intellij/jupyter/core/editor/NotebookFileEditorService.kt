/*
 * Sets up a notebook editor right after it is created by installing, in a fixed order, the
 * per-editor components the notebook needs. Setup stops early unless the editor has both a
 * notebook file and a notebook model. On a remote dev host the cell-rendering layer is skipped:
 * the inlay manager, its detectors, toolbars and drop handling. Trust, gutter, history, listeners
 * and caret control are installed everywhere. The last step picks EDIT mode for an empty notebook
 * and COMMAND mode otherwise.
 */
package com.intellij.jupyter.core.editor

import com.intellij.idea.AppMode
import com.intellij.jupyter.core.core.impl.actions.NotebookCellDropHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileSaveChangeListener
import com.intellij.jupyter.core.editor.markdown.MarkdownNotebookPostprocessor
import com.intellij.jupyter.core.editor.ui.NotebookCellMarkerDecorator
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookConnectionListener
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorInitializationFlag
import com.intellij.jupyter.core.jupyter.editor.JupyterIntervalPointerChangeListener
import com.intellij.jupyter.core.jupyter.editor.controllers.above.JupyterAboveCellToolbarManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.providers.execution.ExecutionStateNotebookPostprocessor
import com.intellij.jupyter.core.jupyter.editor.providers.execution.NotebookEditorCellExecutionDetector
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterProgressStatusChangeNotificator
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewUpdater
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.EditorNotebookPostprocessor
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.isEmpty
import com.intellij.notebooks.visualization.ui.DecoratedEditor
import com.intellij.notebooks.visualization.ui.NotebookVisibleCellsBatchUpdater
import com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeHandler
import com.intellij.notebooks.visualization.ui.providers.hover.NotebookEditorCellHoverDetector
import com.intellij.notebooks.visualization.ui.providers.scroll.NotebookEditorScrollEndDetector
import com.intellij.notebooks.visualization.ui.providers.selection.NotebookEditorCellSelectionDetector
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.util.PlatformUtils
import kotlin.collections.listOf

@Service
internal class NotebookFileEditorService {

  fun onNotebookFileEditorCreated(editor: EditorImpl) {
    // Editors that are not for a notebook file get none of this setup.
    val backedFile = editor.getNotebookFileOrNull() ?: return

    // On the client, the backed file is loaded against the editor's disposable before the notebook
    // check below, so this runs even when no notebook model is found.
    if (PlatformUtils.isJetBrainsClient()) {
      BackedNotebookVirtualFile.getOrLoadForDisposable(backedFile.file, editor.disposable)
    }

    // Everything after this point needs a notebook model; without one the method returns.
    editor.getNotebookOrNull() ?: return
    JupyterFileSaveChangeListener.setup(editor)
    NotebookCellLinesProvider.install(editor)

    JupyterNotebookTrustManager.install(editor)
    JupyterWebOutputApi.install(editor)
    JupyterIntervalPointerChangeListener.install(editor)
    NotebookEditorAppearanceProvider.install(editor)
    setupGutter(editor)
    // The returned selection model is not used here.
    editor.getCellSelectionModel()

    // On a remote dev host, every step in this block is skipped, but the steps after it still run.
    if (!AppMode.isRemoteDevHost()) {
      JupyterCellRunUserNotifier.install(editor)
      JupyterAboveCellToolbarManager.install(editor)
      JupyterBoundsChangeHandler.install(editor)

      // The same inlay manager, created with the markdown and execution-state postprocessors, is
      // handed to DecoratedEditor and to the hover, selection and execution detectors.
      val inlayManager = NotebookCellInlayManager.install(editor, listOf<EditorNotebookPostprocessor>(
        MarkdownNotebookPostprocessor(),
        ExecutionStateNotebookPostprocessor(),
      ))

      DecoratedEditor.install(editor, inlayManager)
      JupyterStructureViewUpdater.install(editor)
      JupyterExecutionState.install(editor)
      JupyterProgressStatusChangeNotificator.install(editor)
      NotebookEditorCellHoverDetector.install(inlayManager)
      NotebookEditorCellSelectionDetector.install(inlayManager)
      NotebookEditorCellExecutionDetector.install(inlayManager)
      NotebookEditorScrollEndDetector.install(editor)
      NotebookVisibleCellsBatchUpdater.install(editor)
      // Initialization comes only after the decorator, the detectors, the scroll-end detector and
      // the batch updater are installed on the manager or editor.
      inlayManager.initialize()
      NotebookCellMarkerDecorator.attach(editor)

      NotebookToolbarManager.install(editor)
      // Listeners are added to the manager only after it has been initialized.
      addJupyterListeners(inlayManager)

      NotebookMarkdownEditorManager.install(editor)
      NotebookCellDropHandler.install(editor)
    }
    installNotebookContextMenuMouseManager(editor)

    JupyterExecutionHistoryProvider.getOrInstall(editor)
    JupyterEditorInitializationFlag.install(editor)
    NotebookEditorCreatedCallback.call(editor)
    JupyterRestoreRemoteSessionWatch.install(editor)
    val project = editor.project
    // An editor without a project skips the project-level file listener.
    if (project != null) {
      NotebookFileListenerService.getInstance(project).installListenerIfNeeded()
    }
    // Code lens is switched off for this editor through its user data.
    editor.putUserData(EditorMarkupModelImpl.DISABLE_CODE_LENS, true)

    JupyterCaretAutoMoveController.install(editor)
    JupyterNotebookConnectionListener.initFor(editor)
    // The mode is set last, once every component above is in place.
    setEditorMode(editor)
  }


  /**
   * The gutter paints line numbers after icons and no background, and a line-number converter is
   * set on it.
   */
  private fun setupGutter(editor: EditorImpl) {
    editor.settings.isLineNumbersAfterIcons = true
    editor.gutterComponentEx.setPaintBackground(false)

    JupyterLineNumberConverterSetter.getInstance().setConverterToEditor(editor)
  }

  private fun setEditorMode(editor: EditorImpl) {
    // An empty notebook opens in EDIT mode, and any other notebook opens in COMMAND mode.
    if (editor.isEmpty()) {
      setMode(editor, NotebookEditorMode.EDIT)
    }
    else {
      setMode(editor, NotebookEditorMode.COMMAND)
    }
  }

  companion object {
    /**
     * Returns the single application-level instance of this service.
     */
    fun getInstance(): NotebookFileEditorService {
      return service<NotebookFileEditorService>()
    }
  }
}
