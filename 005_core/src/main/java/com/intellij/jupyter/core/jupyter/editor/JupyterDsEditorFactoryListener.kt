/*
 * Watches every newly created editor and acts only on EditorImpl instances that have a project and
 * that isJupyter accepts. For these it reports creation to the feature collector, notifies the
 * notebook file editor service, and then reports a full load. It collects notebook info only when
 * getNotebookOrNull finds a notebook.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.editor.NotebookFileEditorService
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl

private class JupyterDsEditorFactoryListener : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor
    if (editor !is EditorImpl) return
    if (editor.project != null && isJupyter(editor)) {
      JupyterFeatureCollectorManager.getInstance().notebookEditorCreated(editor)
      NotebookFileEditorService.getInstance().onNotebookFileEditorCreated(editor)
      JupyterFeatureCollectorManager.getInstance().notebookFullyLoaded(editor)
      getNotebookOrNull(editor)?.let { editorImpl ->
        JupyterFeatureCollectorManager.getInstance().collectNoteInfo(editorImpl)
      }
    }
  }
}
