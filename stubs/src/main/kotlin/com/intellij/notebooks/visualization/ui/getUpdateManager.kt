// Stand-in for the host's manager of a notebook editor's inlay updates: it tells a listener when the inlays changed.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.InlaysChangedListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class NotebookUpdateManager {
  private var listener: InlaysChangedListener? = null

  val changedListener: InlaysChangedListener? get() = listener

  fun setChangedListener(listener: InlaysChangedListener?) {
    this.listener = listener
  }
}

private val UPDATE_MANAGER_KEY = Key.create<NotebookUpdateManager>("NotebookUpdateManager")

/** The editor's update manager, made on first use. */
fun getUpdateManager(editor: Editor): NotebookUpdateManager =
  editor.getUserData(UPDATE_MANAGER_KEY) ?: NotebookUpdateManager().also { editor.putUserData(UPDATE_MANAGER_KEY, it) }

@JvmName("getEditorUpdateManager")
fun Editor.getUpdateManager(): NotebookUpdateManager = getUpdateManager(this)
