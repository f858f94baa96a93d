/*
 * Attaches one toolbar above a notebook editor's component, keeping one manager per editor in the
 * editor's user data. install creates the manager unless the editor is in notebook viewer mode or
 * already has one. The manager's init listens for hierarchy changes and places a lazily created
 * toolbar at the north of the container.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditorToolbar
import com.intellij.jupyter.core.jupyter.ui.onComponentHierarchyChanged
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import javax.swing.JComponent

class NotebookToolbarManager private constructor(private val editor: Editor) {

  companion object {
    private val NOTEBOOK_TOOLBAR_MANAGER: Key<NotebookToolbarManager> = Key("NOTEBOOK_TOOLBAR_MANAGER")

    fun install(editor: EditorImpl) {
      if (JupyterConsoleUtil.isNotebookViewerMode(editor)) {
        // Notebook viewer mode gets no toolbar
        return
      }
      if (get(editor) != null) {
        return // already installed
      }
      editor.putUserData(NOTEBOOK_TOOLBAR_MANAGER, NotebookToolbarManager(editor))
    }

    operator fun get(editor: Editor): NotebookToolbarManager? = editor.getUserData(NOTEBOOK_TOOLBAR_MANAGER)
  }

  var jupyterFileEditorToolbar: JupyterFileEditorToolbar? = null
    private set

  init {
    val component = editor.component
    component.onComponentHierarchyChanged { event ->
      val changedParent = event.changedParent ?: return@onComponentHierarchyChanged

      // The toolbar goes into the parent of the changed parent; if that is not a JComponent,
      // nothing is added.
      val parentBorderPanel = (changedParent.parent as? JComponent) ?: return@onComponentHierarchyChanged
      // Adds only when the toolbar is not already in this container, so repeated hierarchy events
      // don't add it twice. The same instance is reused, and Swing's add detaches it from any
      // previous parent.
      if (jupyterFileEditorToolbar?.parent != parentBorderPanel) {
        val toolbar = jupyterFileEditorToolbar ?: JupyterFileEditorToolbar(editor.contentComponent)
                        .also {
                          jupyterFileEditorToolbar = it
                        }
        parentBorderPanel.add(toolbar, BorderLayout.NORTH)
      }
    }
  }
}
