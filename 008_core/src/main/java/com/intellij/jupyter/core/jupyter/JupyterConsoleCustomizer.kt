/*
 * Service hook that can give a Jupyter console an output inlay manager and an extra action; the
 * Default implementation does nothing and returns no action.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

interface JupyterConsoleCustomizer {
  fun addConsoleOutputInlayManager(editor: Editor) { }
  fun getJupyterConsoleAction(): AnAction? = null

  class Default : JupyterConsoleCustomizer

  companion object {
    fun getInstance(): JupyterConsoleCustomizer = service()
  }
}
