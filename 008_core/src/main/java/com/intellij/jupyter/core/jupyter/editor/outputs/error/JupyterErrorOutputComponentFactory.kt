/*
 * Plugs error outputs into the notebook output machinery: it names the component and key classes
 * it handles, decides whether an existing component can be reused, refreshes it in place, or
 * builds a new one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterErrorOutputComponentFactory : NotebookOutputComponentFactory<ErrorTextOutputComponent, JupyterErrorOutputDataKey> {

  override val componentClass: Class<ErrorTextOutputComponent> = ErrorTextOutputComponent::class.java

  override val outputDataKeyClass: Class<JupyterErrorOutputDataKey> = JupyterErrorOutputDataKey::class.java

  override fun match(
    component: ErrorTextOutputComponent,
    outputDataKey: JupyterErrorOutputDataKey,
  ): NotebookOutputComponentFactory.Match = when {
    // SAME skips work when the component reports no change; otherwise COMPATIBLE keeps the
    // component and lets updateComponent rewrite its content.
    !component.needsUpdating(outputDataKey) -> NotebookOutputComponentFactory.Match.SAME
    else -> NotebookOutputComponentFactory.Match.COMPATIBLE
  }

  override fun updateComponent(
    editor: EditorImpl,
    component: ErrorTextOutputComponent,
    outputDataKey: JupyterErrorOutputDataKey,
  ) {
    component.setErrorContent(outputDataKey)
  }

  /**
   * New components stretch and squeeze to the available width, and exceptionTypeAndValue is passed
   * as a reference bound to this output key.
   */
  override fun createComponent(
    editor: EditorImpl,
    output: JupyterErrorOutputDataKey,
  ): NotebookOutputComponentFactory.CreatedComponent<ErrorTextOutputComponent> = NotebookOutputComponentFactory.CreatedComponent(
    ErrorTextOutputComponent.createComponent(editor, output),
    NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
    null,
    false,
    true,
    output::exceptionTypeAndValue,
  )
}
