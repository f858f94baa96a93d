/*
 * Builds and reuses Swing components for web-based Jupyter outputs. createComponent gets a panel
 * from the editor's JupyterWebOutputApi and tags it with its data key under
 * NOTEBOOK_OUTPUT_DATA_KEY. match compares that tag with a new key to decide whether the panel can
 * be kept. updateComponent then points a kept panel at the new data and swaps its entry in the
 * editor's shared preview buffer, tying removal to the component's disposable.
 */
@file:JvmName("JupyterBrowserOutputComponentFactoryKt")
@file:JvmMultifileClass

package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewOutputsBuffer
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.OUTPUT_BUFFER_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.OUTPUT_DISPOSABLE_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.OUTPUT_REMOVAL_DISPOSABLE_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.JupyterWebOutputPanel
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffScreenManager
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

internal class JupyterBrowserOutputComponentFactory : NotebookOutputComponentFactory<JComponent, JupyterBrowserOutputDataKey> {
  override val componentClass = JComponent::class.java

  override val outputDataKeyClass = JupyterBrowserOutputDataKey::class.java

  override fun match(component: JComponent, outputDataKey: JupyterBrowserOutputDataKey): NotebookOutputComponentFactory.Match {
    // A component with no tag, or one with a tag of another key type, never matches; an equal key
    // means nothing needs updating.
    val oldOutputDataKey = component.getClientProperty(NOTEBOOK_OUTPUT_DATA_KEY) as? JupyterBrowserOutputDataKey ?: return NotebookOutputComponentFactory.Match.NONE
    if (oldOutputDataKey == outputDataKey) return NotebookOutputComponentFactory.Match.SAME
    // Different keys still allow reuse, but only for a JupyterWebOutputPanel, the type
    // updateComponent casts to.
    return when (component) {
      is JupyterWebOutputPanel -> NotebookOutputComponentFactory.Match.COMPATIBLE
      else -> NotebookOutputComponentFactory.Match.NONE
    }
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterBrowserOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<JComponent> {
    val (component, disposable) = JupyterWebOutputApi.get(editor).createComponent(outputDataKey.info)
    component.isFocusable = true
    // match reads back the tag stored here.
    component.putClientProperty(NOTEBOOK_OUTPUT_DATA_KEY, outputDataKey)
    return NotebookOutputComponentFactory.CreatedComponent(
      component,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      cached = false,
      removeOnHide = false,
      collapsedText = {
        JupyterBundle.message("notebook.collapsed.web.output.text", component.width, component.height)
      },
      executionCountHolder = outputDataKey.createExecutionCountHolder(),
      disposable = disposable
    )
  }

  override fun updateComponent(editor: EditorImpl, component: JComponent, outputDataKey: JupyterBrowserOutputDataKey) {
    // Throws ClassCastException for any component that is not a JupyterWebOutputPanel.
    component as JupyterWebOutputPanel
    // The off-screen manager and the outputs buffer must already be stored on the editor;
    // otherwise the !! throws.
    val outputManager: NotebookOffScreenManager = editor.getUserData(JupyterWebOutputApi.OFFSCREEN_MANAGER_KEY)!!
    outputManager.updateCellOutput(component.cellOutput, outputDataKey.info)
    val outputsBuffer: JupyterPreviewOutputsBuffer = editor.getUserData(OUTPUT_BUFFER_KEY)!!
    val outputDisposable = component.getClientProperty(OUTPUT_DISPOSABLE_KEY) as Disposable
    val oldOutputRemovalDisposable = component.getClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY) as Disposable
    // Disposing the old removal disposable removes the previous output or script from the buffer
    // before the new one is added, so a reused panel leaves no stale entry.
    Disposer.dispose(oldOutputRemovalDisposable) // will be unregistered here

    component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, null)

    when (val output = outputDataKey.info) {
      is JupyterWebOutputInfo.Output -> {
        val cellIndex = output.cellIndex

        // outputs of all preceding cells come first in the buffer
        val curIndex = outputManager.cellOutputs.values.count { it.info.cellIndex < cellIndex} + output.outputIndex

        // Assumes a pointer exists for this cell ordinal; the pointer's trust status is passed to
        // the buffer along with the output.
        val intervalPointer = NotebookIntervalPointerFactory.get(editor)
          .getForOrdinalIfExists(output.cellIndex)!!

        val isTrusted = JupyterNotebookTrustManager.isTrusted(editor, intervalPointer)
        outputsBuffer.addOutput(output.id, output.output, curIndex, isTrusted)
        // Removal runs when the next update disposes this object or when outputDisposable is
        // disposed, whichever comes first.
        val outputRemovalDisposable = Disposable { outputsBuffer.removeOutput(output.id) }
        component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, outputRemovalDisposable)
        Disposer.register(outputDisposable, outputRemovalDisposable) // will be unregistered in [outputRemovalDisposable]
      }
      is JupyterWebOutputInfo.JavaScript -> {
        // Scripts are added by id alone, with no position or trust check.
        outputsBuffer.addJs(output.id, output.output)
        val outputRemovalDisposable = Disposable { outputsBuffer.removeJs(output.id) }
        component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, outputRemovalDisposable)
        Disposer.register(outputDisposable, outputRemovalDisposable) // will be unregistered in [outputRemovalDisposable]
      }
    }
  }
}

/**
 * The client-property key under which createComponent stores a component's data key and from which
 * match reads it.
 */
const val NOTEBOOK_OUTPUT_DATA_KEY: String = "NotebookOutputDataKey"
