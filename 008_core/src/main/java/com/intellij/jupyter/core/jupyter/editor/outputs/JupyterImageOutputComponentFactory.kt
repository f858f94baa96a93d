/*
 * Builds image output components and decides whether an existing one can be kept for a given
 * output key. match answers only NONE or SAME, never asking for an in-place update, so
 * updateComponent throws if called. A component is kept only when it holds an equal key and its
 * gutter painter does not need updating; otherwise it is not reused.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.PopupHandler

class JupyterImageOutputComponentFactory : NotebookOutputComponentFactory<ImageComponentWrapper, JupyterImageOutputDataKey> {
  override val componentClass: Class<ImageComponentWrapper>
    get() = ImageComponentWrapper::class.java
  override val outputDataKeyClass: Class<JupyterImageOutputDataKey>
    get() = JupyterImageOutputDataKey::class.java

  override fun match(component: ImageComponentWrapper, outputDataKey: JupyterImageOutputDataKey): Match {
    if (component.output != outputDataKey) return Match.NONE
    // Even with an equal key, a gutter painter that shouldUpdate flags makes the component
    // unusable.
    if (shouldUpdate(outputDataKey, getGutterPainter(component))) return Match.NONE
    return Match.SAME
  }

  override fun updateComponent(editor: EditorImpl, component: ImageComponentWrapper, outputDataKey: JupyterImageOutputDataKey) {
    // error throws IllegalStateException.
    error("Should never be called")
  }

  override fun createComponent(editor: EditorImpl, output: JupyterImageOutputDataKey): CreatedComponent<ImageComponentWrapper> {
    val component = ImageComponentWrapper(output)
    PopupHandler.installPopupMenu(component, "JupyterImageOutputPopupActions", "NotebookOutputImage")
    // collapsedText is a lambda, so it reads the component's text when asked, not at creation.
    return CreatedComponent(
      component,
      WidthStretching.STRETCH_AND_SQUEEZE,
      createGutterPainter(output),
      canDisable = false,
      cutEnabled = true,
      collapsedText = { component.collapsedText() }
    )
  }
}
