/*
 * Handles each newly created editor: when it is a Jupyter editor with a project, it reports the
 * creation to the feature collector, hands it to the notebook editor service with a markdown inlay
 * postprocessor, then reports the full load and the notebook details, in that order.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.editor.NotebookFileEditorService
import com.intellij.jupyter.core.editor.markdown.MarkdownNotebookPostprocessor
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl

private class JupyterDsEditorFactoryListener : EditorFactoryListener {

  override fun editorCreated(event: EditorFactoryEvent) {
    // The unchecked cast throws ClassCastException for any editor that is not an EditorImpl.
    val editorImpl = event.editor as EditorImpl

    val editorProject = editorImpl.project
    if (editorProject == null || !editorImpl.isJupyter) return

    JupyterFeatureCollectorManager.getInstance().notebookEditorCreated(editorImpl)
    // specific for ds-based notebooks
    NotebookFileEditorService.getInstance().onNotebookFileEditorCreated(
      editorImpl,
      additionalInlayPostprocessors = listOf(MarkdownNotebookPostprocessor()),
    )

    // This runs after the service call returns, so the full-load event follows the editor setup.
    JupyterFeatureCollectorManager.getInstance().notebookFullyLoaded(editorImpl)
    // Notebook details are collected only when a notebook can be resolved from the editor;
    // otherwise this step is skipped.
    editorImpl.getNotebookOrNull()?.let { JupyterFeatureCollectorManager.getInstance().collectNoteInfo(it) }
  }

}
