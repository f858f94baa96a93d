// Stand-in for the host's manager of a notebook editor's inlay updates: it tells a listener when the inlays changed.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.InlaysChangedListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class NotebookUpdateManager(private val editor: Editor? = null) {
  private var listener: InlaysChangedListener? = null

  /** Runs [block] as one update: its folding changes are applied together at its end, then the listener is told. */
  fun <T> update(block: (com.intellij.notebooks.visualization.UpdateContext) -> T): T {
    val ctx = com.intellij.notebooks.visualization.UpdateContext()
    val result = block(ctx)
    editor?.let { ctx.applyFoldingOperations(it) }
    listener?.inlaysChanged()
    return result
  }

  val changedListener: InlaysChangedListener? get() = listener

  fun setChangedListener(listener: InlaysChangedListener?) {
    this.listener = listener
  }
}

private val UPDATE_MANAGER_KEY = Key.create<NotebookUpdateManager>("NotebookUpdateManager")

/** The editor's update manager, made on first use. */
fun getUpdateManager(editor: Editor): NotebookUpdateManager =
  editor.getUserData(UPDATE_MANAGER_KEY) ?: NotebookUpdateManager(editor).also { editor.putUserData(UPDATE_MANAGER_KEY, it) }

@JvmName("getEditorUpdateManager")
fun Editor.getUpdateManager(): NotebookUpdateManager = getUpdateManager(this)
