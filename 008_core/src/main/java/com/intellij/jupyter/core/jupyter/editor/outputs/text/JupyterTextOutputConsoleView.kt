/*
 * Console view for a text output. As it creates its editor, it sets that editor up with the host
 * notebook editor and listens for folding changes, so the owning output component is laid out
 * again when the console's height changes.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.notebooks.visualization.r.inlays.components.initOutputTextConsole
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project

internal class JupyterTextOutputConsoleView(project: Project,
                                            private val _editor: EditorImpl,
                                            internal val textOutput: TextOutputComponent<*>) :
  JupyterOutputConsoleView(project) {
  /**
   * The listener and setup are applied before the editor is returned, so they are in place before
   * the console shows any text.
   */
  override fun doCreateConsoleEditor(): EditorEx {
    val consoleEditor = super.doCreateConsoleEditor() as EditorImpl
    setupTextConsole(_editor, consoleEditor)
    return consoleEditor
  }

  private fun setupTextConsole(editor: EditorImpl, consoleEditor: EditorImpl) {
    val foldingModel = consoleEditor.foldingModel
    (foldingModel as FoldingModelEx).addListener(object : FoldingListener {
      // Starting at -1 means the first fold pass always triggers a relayout.
      var oldHeight: Int = -1

      override fun onFoldProcessingEnd() {
        val newHeight = consoleEditor.preferredHeight
        // Layout is redone only when the preferred height actually changed, not on every fold
        // pass.
        if (oldHeight != newHeight) {
          oldHeight = newHeight
          textOutput.revalidate()
        }
      }
    }, this)
    initOutputTextConsole(editor, consoleEditor, 5)
  }
}
