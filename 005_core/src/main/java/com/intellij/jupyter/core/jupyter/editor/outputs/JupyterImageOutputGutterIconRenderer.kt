/*
 * Gutter icon for an image output that copies the image when clicked. The click action copies only
 * if the image component allows it for the event's data context, then shows a checkmark. A
 * one-shot Swing timer restores the copy icon a second later. The feedback flag takes part in
 * equality, so the renderer is not equal to itself as it was before the click.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon
import javax.swing.Timer

internal class JupyterImageOutputGutterIconRenderer(
  val editor: EditorImpl,
  val outputDataKey: JupyterImageOutputDataKey,
  val imageComponent: ImageComponentWrapper
) : GutterIconRenderer() {
  /**
   * Read by getIcon, equals and hashCode; true only during the one-second feedback window.
   */
  private var showCopyFeedback = false

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false
    other as JupyterImageOutputGutterIconRenderer

    // Editor and image component are not compared, so renderers for equal output keys in the same
    // feedback state count as equal.
    return outputDataKey == other.outputDataKey &&
           showCopyFeedback == other.showCopyFeedback
  }

  override fun hashCode(): Int {
    return outputDataKey.hashCode() + 31 * showCopyFeedback.hashCode()
  }

  override fun getIcon(): Icon = if (showCopyFeedback) AllIcons.General.GreenCheckmark else AllIcons.Actions.Copy
  override fun isNavigateAction(): Boolean = true
  override fun getTooltipText(): String = JupyterBundle.message("tooltip.copy.plot")
  override fun getClickAction(): AnAction = object : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
      val dataContext = e.dataContext
      if (imageComponent.isCopyEnabled(dataContext)) {
        imageComponent.performCopy(dataContext)
        runCopyIconFeedback()
      }
    }
  }

  // Shows a checkmark for one second after copying, then restores the copy icon
  private fun runCopyIconFeedback() {
    showCopyFeedback = true
    // Repaint makes the gutter call getIcon again and pick up the checkmark.
    editor.gutterComponentEx.repaint()
    // Swing runs this listener on the event dispatch thread after 1000 ms.
    val timer = Timer(1000) {
      showCopyFeedback = false
      editor.gutterComponentEx.repaint()
    }
    // Without this the timer would keep firing every second.
    timer.isRepeats = false
    timer.start()
  }
}
