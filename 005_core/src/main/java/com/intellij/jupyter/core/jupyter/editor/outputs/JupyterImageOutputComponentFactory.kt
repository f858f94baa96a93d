/*
 * Builds and matches Swing components that show Jupyter image outputs in the notebook editor. An
 * existing component is reused only when its stored output equals the new key and the key reports
 * that no update is needed for the component's execution count. Otherwise a new component is
 * created, because updating a component in place is not supported. The component's maximized flag
 * and the output's size property are kept in step in both directions. That binding is tied to a
 * disposable that is handed back with the created component.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.Companion.executionCountHolder
import com.intellij.notebooks.visualization.ui.EditorCellOutput
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.PopupHandler
import com.intellij.util.PlatformUtils

internal class JupyterImageOutputComponentFactory :
  NotebookOutputComponentFactory<ImageComponentWrapper, JupyterImageOutputDataKey> {
  override val componentClass: Class<ImageComponentWrapper> = ImageComponentWrapper::class.java
  override val outputDataKeyClass: Class<JupyterImageOutputDataKey> = JupyterImageOutputDataKey::class.java

  override fun match(component: ImageComponentWrapper, outputDataKey: JupyterImageOutputDataKey): NotebookOutputComponentFactory.Match {
    return if (component.output == outputDataKey && !outputDataKey.shouldUpdate(
        component.executionCountHolder
      )
    ) NotebookOutputComponentFactory.Match.SAME else NotebookOutputComponentFactory.Match.NONE
  }

  override fun updateComponent(editor: EditorImpl, component: ImageComponentWrapper, outputDataKey: JupyterImageOutputDataKey) {
    error("Should never be called")
  }

  override fun createComponent(editor: EditorImpl, output: EditorCellOutput, outputDataKey: JupyterImageOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<ImageComponentWrapper> {
    // The lambda runs on each call, so the wrapper gets the editor content width at that moment
    // rather than the width at creation.
    val component = ImageComponentWrapper(outputDataKey) {
      editor.contentComponent.width
    }

    component.addPropertyChangeListener { propertyChangeEvent ->
      if (propertyChangeEvent.propertyName == "maximized") {
        // Only the maximized field of the size value is replaced, and the cast relies on the event
        // carrying a Boolean.
        output.size.set(output.size.get().copy(maximized = propertyChangeEvent.newValue as Boolean))
      }
    }

    // This disposable is passed into the returned CreatedComponent, and disposing it ends the size
    // binding below.
    val disposable = Disposer.newDisposable()
    output.size.bind(disposable) {
      component.maximized = it.maximized
    }

    PopupHandler.installPopupMenu(component, "JupyterImageOutputPopupActions", "NotebookOutputImage")

    return NotebookOutputComponentFactory.CreatedComponent(
      component,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      false,
      true,
      component::collapsedText,
      outputDataKey.createExecutionCountHolder(),
      disposable,
      getGutterIconRenderer(editor, outputDataKey, component)
    )
  }

  /**
   * The gutter renderer is created only in DataSpell on systems other than Mac; everywhere else
   * null is passed.
   */
  private fun getGutterIconRenderer(editor: EditorImpl, outputDataKey: JupyterImageOutputDataKey, component: ImageComponentWrapper) =
    if (PlatformUtils.isDataSpell() && !SystemInfo.isMac) JupyterImageOutputGutterIconRenderer(editor, outputDataKey, component) else null
}
