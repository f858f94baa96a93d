// Stand-in for the host's marker of actions that work on a notebook editor.
package com.intellij.notebooks.ui.editor.actions

interface JupyterEditorAction {
  /** Whether the action stays available in a read-only notebook. */
  val availableInReadOnly: Boolean get() = false
}
