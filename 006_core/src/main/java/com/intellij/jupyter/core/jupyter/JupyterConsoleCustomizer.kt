/*
 * Lets a registered service supply a Jupyter console action and set up output inlays on a console
 * editor; by default neither does anything.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

interface JupyterConsoleCustomizer {

  companion object {
    /**
     * Looks up whichever implementation is registered as an application service.
     */
    fun getInstance(): JupyterConsoleCustomizer = service()
  }

  fun getJupyterConsoleAction(): AnAction? = null
  fun addConsoleOutputInlayManager(editor: Editor) {}

  // Uses the interface's no-op defaults
  class Default : JupyterConsoleCustomizer
}
