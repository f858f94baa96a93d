/*
 * Clears the data-key client property from every JComponent under the editor component, found
 * breadth-first, so factory matching no longer recognises existing web output panels.
 */
@file:JvmName("JupyterBrowserOutputComponentFactoryKt")
@file:JvmMultifileClass

package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.ui.traverseChildrenBreadthFirst
import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

private const val KEY = "NotebookOutputDataKey"

fun invalidateWebOutputs(editor: Editor) {
  val editorComponent = editor.component
  for (component in editorComponent.traverseChildrenBreadthFirst()) {
    if (component !is JComponent || component.getClientProperty(KEY) == null) {
      continue
    }

    component.putClientProperty(KEY, null)
  }
}
