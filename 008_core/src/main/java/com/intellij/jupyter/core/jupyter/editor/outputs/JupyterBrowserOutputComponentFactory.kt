/*
 * Builds and reuses panels that show web-rendered notebook outputs. createComponent gets a panel
 * from the editor's web output API and tags it with its data key, and match reads that tag to call
 * an existing panel the same, reusable or unusable. updateComponent then points a reused panel's
 * offscreen cell output at the new info and re-adds its content to the editor's output buffer.
 * Each panel keeps a removal disposable, child of its output disposable, so buffered content goes
 * away when replaced or when the panel is disposed.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.OUTPUT_BUFFER_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.OUTPUT_DISPOSABLE_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.OUTPUT_REMOVAL_DISPOSABLE_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffscreenCellOutput
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

internal class JupyterBrowserOutputComponentFactory : NotebookOutputComponentFactory<JComponent, JupyterBrowserOutputDataKey> {
  override val componentClass: Class<JComponent> = JComponent::class.java
  override val outputDataKeyClass: Class<JupyterBrowserOutputDataKey> = JupyterBrowserOutputDataKey::class.java

  override fun match(component: JComponent, outputDataKey: JupyterBrowserOutputDataKey): NotebookOutputComponentFactory.Match {
    // The key is stored under this client property by createComponent; once invalidateWebOutputs
    // clears it, match returns NONE.
    val currentKey = component.getClientProperty("NotebookOutputDataKey")
    return if (currentKey !is JupyterBrowserOutputDataKey) NotebookOutputComponentFactory.Match.NONE
    else if (currentKey == outputDataKey) NotebookOutputComponentFactory.Match.SAME
    else {
      // A panel holding a different key is only reusable if it is a ShowablePanel that still has a
      // view component.
      val showablePanel =
        component as? NotebookOffscreenCellOutput.ShowablePanel ?: return NotebookOutputComponentFactory.Match.NONE
      if (showablePanel.viewComponent == null) NotebookOutputComponentFactory.Match.NONE
      else NotebookOutputComponentFactory.Match.COMPATIBLE
    }
  }

  override fun updateComponent(editor: EditorImpl, component: JComponent, outputDataKey: JupyterBrowserOutputDataKey) {
    val showablePanel = component as NotebookOffscreenCellOutput.ShowablePanel
    // Both editor user-data entries must already be set, or the !! throws.
    val offScreenManager = editor.getUserData(JupyterWebOutputApi.OFFSCREEN_MANAGER_KEY)!!
    offScreenManager.updateCellOutput(showablePanel.cellOutput, outputDataKey.info)

    val outputBuffer = editor.getUserData(OUTPUT_BUFFER_KEY)!!
    val outputDisposable = showablePanel.getClientProperty(OUTPUT_DISPOSABLE_KEY) as Disposable
    val oldOutputRemovalDisposable = showablePanel.getClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY) as Disposable
    // The previous content is removed from the buffer before the new content is added, so a reused
    // panel leaves no stale entry behind.
    Disposer.dispose(oldOutputRemovalDisposable)
    showablePanel.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, null)

    when (val output = outputDataKey.info) {
      is JupyterWebOutputInfo.Output -> {
        // The buffer position counts outputs of earlier cells plus this output's index in its
        // cell; for example, two outputs in cells before this one and outputIndex 1 give position
        // 3.
        val allBeforeOutputs = offScreenManager.cellOutputs.values.count { it.info.cellIndex < output.cellIndex }
        val curIndex = allBeforeOutputs + output.outputIndex

        val id = output.id
        // The cell's pointer must exist; its trust state is passed to the buffer along with the
        // output.
        val pointer = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(output.cellIndex)!!
        val isTrusted = JupyterNotebookTrustManager.isTrusted(editor, pointer)
        outputBuffer.addOutput(id, output.output, curIndex, isTrusted)
        val outputRemovalDisposable = Disposable { outputBuffer.removeOutput(id) }
        showablePanel.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, outputRemovalDisposable)
        // Registering under the output disposable also removes the content when the panel's output
        // is disposed.
        Disposer.register(outputDisposable, outputRemovalDisposable)
      }
      is JupyterWebOutputInfo.JavaScript -> {
        val id = output.id
        outputBuffer.addJs(id, output.output)
        val outputRemovalDisposable = Disposable { outputBuffer.removeJs(id) }
        showablePanel.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, outputRemovalDisposable)
        Disposer.register(outputDisposable, outputRemovalDisposable)
      }
    }
  }

  override fun createComponent(editor: EditorImpl, output: JupyterBrowserOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<JComponent> {
    val registry = JupyterWebOutputApi.getJupyterWebOutputApi(editor)
    val (showablePanel, disposable) = registry.createComponent(output.info)

    showablePanel.isFocusable = true
    showablePanel.putClientProperty("AuxEditorComponent", true)
    showablePanel.putClientProperty("NotebookOutputDataKey", output)
    return NotebookOutputComponentFactory.CreatedComponent(
      showablePanel,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      output.createGutterPainter(), false, false, {
        // The collapsed-text lambda reads the panel size each time it is invoked, not at creation.
        JupyterBundle.message("notebook.collapsed.web.output.text", showablePanel.width, showablePanel.height) }, disposable)
  }
}
