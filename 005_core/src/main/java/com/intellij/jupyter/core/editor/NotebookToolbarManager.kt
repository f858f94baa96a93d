/*
 * Gives each editable notebook editor a single JupyterFileEditorToolbar, with its manager stored
 * in the editor's user data. Console views, viewers and view-only notebooks get no toolbar.
 * Whenever the editor component's hierarchy changes, the toolbar is placed at the NORTH position
 * of the container one level above the changed parent.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterFileEditorToolbar
import com.intellij.jupyter.core.jupyter.ui.onComponentHierarchyChanged
import com.intellij.jupyter.core.premium.getJupyterFeatureAvailabilityChecker
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import javax.swing.JComponent

class NotebookToolbarManager private constructor(private val editor: Editor) {
  companion object {
    private val NOTEBOOK_TOOLBAR_MANAGER = Key<NotebookToolbarManager>("NOTEBOOK_TOOLBAR_MANAGER")

    fun install(editor: EditorImpl) {
      if (JupyterConsoleUtil.isJupyterConsoleView(editor) || editor.isViewer) {
        return
      }

      // A second install on the same editor does nothing, so each editor keeps at most one manager
      // and one hierarchy listener.
      if (get(editor) != null) {
        return
      }

      editor.putUserData(NOTEBOOK_TOOLBAR_MANAGER, NotebookToolbarManager(editor))
    }

    fun get(editor: Editor): NotebookToolbarManager? = editor.getUserData(NOTEBOOK_TOOLBAR_MANAGER)
  }

  init {
    if (!getJupyterFeatureAvailabilityChecker(editor).isViewOnly()) {
      editor.component.onComponentHierarchyChanged { event ->
        val currentParent = event.changedParent?.parent
        val parentBorderPanel = currentParent as? JComponent ?: return@onComponentHierarchyChanged
        // Acts only when the toolbar is not already in this panel. The toolbar is created once and
        // reused, and Swing's add moves it from its previous container.
        if (jupyterFileEditorToolbar?.parent != parentBorderPanel) {
          jupyterFileEditorToolbar = jupyterFileEditorToolbar ?: JupyterFileEditorToolbar(editor.contentComponent)
          parentBorderPanel.add(jupyterFileEditorToolbar!!, BorderLayout.NORTH)
        }
      }
    }
  }

  /**
   * Stays null until the first qualifying hierarchy change, and always stays null in view-only
   * mode.
   */
  var jupyterFileEditorToolbar : JupyterFileEditorToolbar? = null
    private set
}
