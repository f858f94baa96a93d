/*
 * Prepares a newly created notebook editor by installing, in a fixed order, its file model
 * registration, save listener, cell lines, trust and web output support, appearance, gutter, UI
 * managers, modes, execution history and execution tracking. It stops early when the editor has no
 * notebook file or no notebook. Components that draw UI inside the editor, such as toolbars,
 * inlays, markdown editors and drop handling, are skipped on a remote development host. Editor
 * settings that hide code lens and the intention bulb are applied near the end, and the notebook
 * connection listener is set up last.
 */
package com.intellij.jupyter.core.editor

import com.intellij.idea.AppMode
import com.intellij.jupyter.core.core.impl.actions.NotebookCellDropHandler
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileModelCache
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileSaveChangeListener
import com.intellij.jupyter.core.editor.ui.NotebookCellMarkerDecorator
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookConnectionListener
import com.intellij.jupyter.core.jupyter.editor.JupyterAboveCellToolbarManager
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorInitializationFlag
import com.intellij.jupyter.core.jupyter.editor.JupyterIntervalPointerChangeListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.EditorNotebookPostprocessor
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.inlay.JupyterBoundsChangeHandler
import com.intellij.notebooks.visualization.ui.DecoratedEditor
import com.intellij.notebooks.visualization.ui.jupyterToolbars.NotebookCellActionsToolbarStateTracker
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl

@Service
class NotebookFileEditorService {

  fun onNotebookFileEditorCreated(editor: EditorImpl, editorNotebookPostprocessors: List<EditorNotebookPostprocessor>) {
    // A non-notebook editor gets nothing. The cache registration below is the only step that runs
    // when a file exists but its notebook does not.
    editor.notebookFileOrNull ?: return
    JupyterFileModelCache.registryForEditor(editor)

    editor.notebookOrNull ?: return
    JupyterFileSaveChangeListener.setup(editor)

    NotebookCellLinesProvider.install(editor)

    JupyterNotebookTrustManager.install(editor)
    JupyterWebOutputApi.install(editor)
    JupyterIntervalPointerChangeListener.install(editor)

    NotebookEditorAppearanceProvider.install(editor)
    setupGutter(editor)

    // The returned model is not used; the call is made only for its effect on the editor.
    editor.getCellSelectionModel()

    if (!AppMode.isRemoteDevHost()) {
      NotebookToolbarManager.install(editor)
      JupyterAboveCellToolbarManager.install(editor)
      JupyterBoundsChangeHandler.install(editor)

      // The inlay manager created here is passed to the decorated editor and the progress
      // listeners, so it must exist before them. Undo is enabled for its changes.
      val notebookCellInlayManager = NotebookCellInlayManager.install(editor,
                                                                      useUndo = true,
                                                                      editorNotebookPostprocessors = editorNotebookPostprocessors)
      DecoratedEditor.install(editor, notebookCellInlayManager)
      // Connects the project's progress status manager to this editor's inlay manager.
      addJupyterListeners(notebookCellInlayManager, JupyterInlayProgressStatusManager.getInstance(editor.project!!))
      NotebookMarkdownEditorManager.install(editor)
      NotebookCellMarkerDecorator.attach(editor)
      NotebookEditorScrollEndManager.install(editor)
      NotebookCellDropHandler.install(editor)

      NotebookCellActionsToolbarStateTracker.install(editor)
    }

    installNotebookContextMenuMouseManager(editor)

    // Notebook editors open in command mode.
    editor.setMode(NotebookEditorMode.COMMAND)

    JupyterExecutionHistoryProvider.getOrInstall(editor)

    JupyterEditorInitializationFlag.install(editor)

    NotebookExecutionInfo.install(editor)
    // Runs after the execution info is installed, so callbacks here find it for this editor.
    NotebookEditorCreatedCallback.call(editor)

    // Skipped when the editor has no project.
    editor.project?.let { NotebookFileListenerService.getInstance(it).installListenerIfNeeded() }

    // Turns off code lens and the intention bulb for notebook editors.
    editor.putUserData(EditorMarkupModelImpl.DISABLE_CODE_LENS, true)
    editor.settings.isShowIntentionBulb = false

    JupyterNotebookConnectionListener.initFor(editor)
  }

  /**
   * Shows line numbers after gutter icons, disables gutter background painting, and installs the
   * notebook line number converter.
   */
  private fun setupGutter(editor: EditorImpl) {
    editor.settings.apply {
      isLineNumbersAfterIcons = true
    }

    editor.gutterComponentEx.setPaintBackground(false)

    JupyterLineNumberConverterSetter.instance.setConverterToEditor(editor)
  }

  companion object {
    /**
     * Returns the application service instance.
     */
    fun getInstance(): NotebookFileEditorService = service()
  }
}
