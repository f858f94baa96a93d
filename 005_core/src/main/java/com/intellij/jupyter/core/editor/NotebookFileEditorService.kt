/*
 * Builds up a freshly created notebook editor by installing, in a fixed order, the components that
 * give it notebook behaviour. The setup stops early if the editor is not backed by a notebook
 * file, or if no notebook can be found for it. The cell UI (inlays, toolbars, hover, selection and
 * execution detectors, markdown editing, drag and drop) is installed only when not running as a
 * remote development host. The other parts are set up in both cases: trust, web outputs, gutter,
 * command mode, execution history and state, session restore and connection listening. Creation
 * callbacks fire only after the initialization flag and the execution info exist.
 */
package com.intellij.jupyter.core.editor

import com.intellij.idea.AppMode
import com.intellij.jupyter.core.core.impl.actions.NotebookCellDropHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileSaveChangeListener
import com.intellij.jupyter.core.editor.markdown.MarkdownNotebookPostprocessor
import com.intellij.jupyter.core.editor.ui.NotebookCellMarkerDecorator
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
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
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

@Service
class NotebookFileEditorService {
  fun onNotebookFileEditorCreated(editor: EditorImpl) {
    // Editors that are not backed by a notebook file get nothing installed.
    val backedFile = getNotebookFileOrNull(editor) ?: return
    if (PlatformUtils.isJetBrainsClient()) {
      // On the client, the backed file is fetched or loaded with its lifetime bound to the editor,
      // before the notebook lookup below.
      BackedNotebookVirtualFile.getOrLoadForDisposable(backedFile.file, editor.disposable)
    }
    // If no notebook is available, setup stops here; on the client, only the load above has
    // happened.
    getNotebookOrNull(editor) ?: return
    JupyterFileSaveChangeListener.setup(editor)

    NotebookCellLinesProvider.install(editor)


    JupyterNotebookTrustManager.install(editor)
    JupyterWebOutputApi.install(editor)
    JupyterIntervalPointerChangeListener.install(editor)
    NotebookEditorAppearanceProvider.install(editor)

    setupGutter(editor)

    // The returned selection model is not kept here.
    getCellSelectionModel(editor)

    // the cell UI is not set up on a remote development host
    if (!AppMode.isRemoteDevHost()) {
      JupyterCellRunUserNotifier.install(editor)

      JupyterAboveCellToolbarManager.install(editor)

      JupyterBoundsChangeHandler.install(editor)

      // Markdown and execution-state postprocessors are handed to the inlay manager, which the
      // decorated editor and the detectors below then use.
      val notebookCellInlayManager = NotebookCellInlayManager.install(editor, listOf(
        MarkdownNotebookPostprocessor(),
        ExecutionStateNotebookPostprocessor(),
      ))

      DecoratedEditor.install(editor, notebookCellInlayManager)

      // The detectors and updaters are attached before initialize is called on the manager.
      NotebookEditorCellHoverDetector.install(notebookCellInlayManager)
      NotebookEditorCellSelectionDetector.install(notebookCellInlayManager)
      NotebookEditorCellExecutionDetector.install(notebookCellInlayManager)
      NotebookEditorScrollEndDetector.install(editor)
      NotebookVisibleCellsBatchUpdater.install(editor)

      // Runs after every detector is in place, so they are present from the first initialization.
      notebookCellInlayManager.initialize()

      NotebookCellMarkerDecorator.attach(editor)
      NotebookToolbarManager.install(editor)
      // Jupyter listeners are hooked onto the same inlay manager once it is initialized.
      addJupyterListeners(notebookCellInlayManager)

      NotebookMarkdownEditorManager.install(editor)

      NotebookCellDropHandler.install(editor)
    }

    // Installed on every host, including a remote development host where the cell UI is skipped.
    installNotebookContextMenuMouseManager(editor)

    // New notebook editors open in command mode rather than edit mode.
    editor.setMode(NotebookEditorMode.COMMAND)

    JupyterExecutionHistoryProvider.getOrInstall(editor)
    JupyterEditorInitializationFlag.install(editor)
    // Must come before the creation callbacks, as the comment below requires.
    NotebookExecutionInfo.install(editor)

    // Callbacks run after the initialization flag and the execution info are set, so they see a
    // fully set-up editor.
    NotebookEditorCreatedCallback.call(editor)

    JupyterRestoreRemoteSessionWatch.install(editor)

    // Without a project, the file listener service is not touched.
    editor.project?.let {
      NotebookFileListenerService.getInstance(it).installListenerIfNeeded()
    }

    // Code lens is turned off for notebook editors through the editor's user data.
    editor.putUserData(EditorMarkupModelImpl.DISABLE_CODE_LENS, true)

    // Connection listening is started as the last step, after everything else is installed.
    JupyterNotebookConnectionListener.initFor(editor)

  }

  /**
   * Line numbers are drawn after gutter icons on an unpainted gutter background, and the line
   * number converter is set on the editor.
   */
  private fun setupGutter(editor: EditorImpl) {
    editor.settings.isLineNumbersAfterIcons = true
    editor.gutterComponentEx.setPaintBackground(false)
    JupyterLineNumberConverterSetter.getInstance().setConverterToEditor(editor)
  }

  companion object {
    /**
     * Resolved through the platform's service() lookup on each access.
     */
    val instance: NotebookFileEditorService
      get() = service()
  }
}
