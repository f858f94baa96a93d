/*
 * Factory the notebook output framework uses to build and reuse error output components. A new
 * component is filled through setContent. For later data, match reports SAME when the component
 * says no update is needed and COMPATIBLE otherwise, so the existing component can be kept while
 * updateComponent pushes the new key into it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterErrorOutputComponentFactory : NotebookOutputComponentFactory<ErrorTextOutputComponent, JupyterErrorOutputDataKey> {
  override val componentClass: Class<ErrorTextOutputComponent> = ErrorTextOutputComponent::class.java
  override val outputDataKeyClass: Class<JupyterErrorOutputDataKey> = JupyterErrorOutputDataKey::class.java

  override fun match(component: ErrorTextOutputComponent, outputDataKey: JupyterErrorOutputDataKey): Match {
    return if (component.needsUpdating(outputDataKey)) Match.COMPATIBLE else Match.SAME
  }

  override fun updateComponent(editor: EditorImpl, component: ErrorTextOutputComponent, outputDataKey: JupyterErrorOutputDataKey) {
    component.setContent(outputDataKey)
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterErrorOutputDataKey): CreatedComponent<ErrorTextOutputComponent> {
    val component = ErrorTextOutputComponent(editor)
    component.setContent(outputDataKey)

    // The component stretches and shrinks with the available width, and the closure is built from
    // the same key.
    return CreatedComponent<ErrorTextOutputComponent>(
      component,
      WidthStretching.STRETCH_AND_SQUEEZE,
      false,
      true,
      JupyterErrorOutputComponentFactoryCreateComponentClosure(outputDataKey)
    )
  }
}
