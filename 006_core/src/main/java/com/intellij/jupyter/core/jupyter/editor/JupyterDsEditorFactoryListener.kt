/*
 * Handles editor creation, but only for EditorImpl editors that have a project and are Jupyter
 * editors. For such an editor it tags console views, reports creation to the feature collector,
 * and registers the editor with the notebook file editor service together with an execution-state
 * postprocessor. On a remote dev host or client, console views also go to the console initializer
 * extensions. Full-load and notebook info reporting run last.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.idea.AppMode
import com.intellij.jupyter.core.editor.NotebookFileEditorService
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.editor.providers.execution.ExecutionStateNotebookPostprocessor
import com.intellij.jupyter.core.remote.JupyterConsoleEditorInitializer
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.PlatformUtils

private class JupyterDsEditorFactoryListener : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor
    // Any other editor returns here with no user data, statistics or registration.
    if (editor !is EditorImpl || editor.project == null || !editor.isJupyter) return

    if (editor.virtualFile?.let(JupyterConsoleUtil::isJupyterConsoleView) == true) {
      // The console flag is stored on the editor itself, so later code can read it through
      // JUPYTER_CONSOLE_EDITOR_KEY.
      editor.putUserData(NotebookUtil.JUPYTER_CONSOLE_EDITOR_KEY, true)
    }

    JupyterFeatureCollectorManager.getInstance().notebookEditorCreated(editor)
    // Each editor receives its own new ExecutionStateNotebookPostprocessor instance.
    NotebookFileEditorService.getInstance().onNotebookFileEditorCreated(editor, listOf(ExecutionStateNotebookPostprocessor()))

    // The console-view check is repeated here and combined with the remote mode check, so the
    // extensions run only for consoles on a remote dev host or client.
    if (editor.virtualFile?.let(JupyterConsoleUtil::isJupyterConsoleView) == true && (AppMode.isRemoteDevHost() || PlatformUtils.isJetBrainsClient())) {
      JupyterConsoleEditorInitializer.EP.extensionList.forEach { it.editorCreated(editor) }
    }
    // This is reported only after service registration and any console extensions have run;
    // notebook info is collected only when notebookOrNull is non-null.
    JupyterFeatureCollectorManager.getInstance().notebookFullyLoaded(editor)
    editor.notebookOrNull?.let { notebook -> JupyterFeatureCollectorManager.getInstance().collectNoteInfo(notebook) }
  }
}
