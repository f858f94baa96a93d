/*
 * Draws an inline debugger value as italic text placed a little after the code in an editor inlay,
 * switching to hyperlink colour and adding a chevron icon while hovered. Each paint also submits a
 * non-blocking background read action that computes whether the inlay is at the execution point.
 * Its result comes back on the UI thread, updates a cached flag and repaints the inlay only when
 * the flag changed. Subclasses supply name and may override calculateIsInExecutionPoint, which
 * returns true by default.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import org.jetbrains.annotations.ApiStatus
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

@ApiStatus.Internal
abstract class JupyterInlineDebugRendererBase : InlineDebugRendererBase() {
  /**
   * Wall-clock milliseconds taken when the renderer object is constructed.
   */
  val createTime = System.currentTimeMillis()
  protected abstract val name: String?

  override fun paint(inlay: Inlay<*>, g: Graphics, r: Rectangle, textAttributes: TextAttributes) {
    val editor = inlay.editor as EditorImpl
    // The read action runs asynchronously, so this paint does not wait for its result; a changed
    // result triggers a later repaint instead.
    executeReadActionAndUpdateCache(inlay, editor)

    val text = presentation.toString()
    val inlineAttributes = getInlineAttributes(editor)

    val font = editor.colorsScheme.getFont(EditorFontType.ITALIC)
    val textForegroundColor = inlineAttributes.foregroundColor

    val metrics = g.getFontMetrics(font)
    // gap after code
    val initialOffset = metrics.charWidth(' ') * 4

    val x = r.x + initialOffset
    myTextStartXCoordinate = x
    g.color = textForegroundColor
    g.font = font
    g.drawString(text, x, r.y + editor.ascent)
    inlineAttributes.backgroundColor?.let { bgColor ->
      g.color = bgColor
      g.fillRect(r.x, r.y, r.width, r.height)
    }
    // The icon is placed right after the text's measured width in the same italic font.
    val iconX = x + metrics.stringWidth(text)

    if (isHovered) {
      drawChevronIcon(editor.component, g, iconX, r)
    }
  }

  private fun executeReadActionAndUpdateCache(inlay: Inlay<*>, editor: EditorImpl) {
    val readAction = ReadAction.nonBlocking<Boolean> { calculateIsInExecutionPoint() }
    val modalityState = ModalityState.stateForComponent(editor.component)
    val repaintIfNecessary = repaintIfNecessary(inlay)
    // coalesceBy(inlay) merges pending requests for the same inlay, and the expireWith calls
    // cancel the work once the inlay or the editor is disposed.
    readAction.finishOnUiThread(modalityState, repaintIfNecessary).coalesceBy(inlay)
      .expireWith(inlay as Disposable)
      .expireWith(editor.disposable)
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  /**
   * Repainting only on a changed value stops a loop, because repaint calls paint, which submits
   * another read action.
   */
  private fun repaintIfNecessary(inlay: Inlay<*>): (Boolean) -> Unit = {
    if (it != isInExecutionPointCached) {
      isInExecutionPointCached = it
      inlay.repaint()
    }
  }

  private fun getInlineAttributes(editor: Editor): TextAttributes {
    val scheme = editor.colorsScheme
    val inlinedAttributes = scheme.getAttributes(JupyterInlineDebugRenderer.ATTRIBUTES_KEY)
      .also { it.fontType = Font.ITALIC }
    return when {
      // The hovered case copies the attributes, so setting the hyperlink foreground does not
      // change the object held by the colour scheme.
      isHovered -> TextAttributes().also {
        it.copyFrom(inlinedAttributes)
        it.foregroundColor = scheme.getAttributes(EditorColors.REFERENCE_HYPERLINK_COLOR).foregroundColor
      }
      else -> inlinedAttributes
    }
  }

  private fun drawChevronIcon(c: Component, g: Graphics, iconX: Int, r: Rectangle) {
    val icon = AllIcons.General.LinkDropTriangle
    // Centres the icon vertically; for example, r.y 100, height 20 and icon height 12 give 100 +
    // 10 - 6 = 104.
    val iconY = r.y + r.height / 2 - icon.iconHeight / 2
    icon.paintIcon(c, g, iconX, iconY)
  }

  /**
   * Runs inside the non-blocking read action on a pool thread, never on the UI thread.
   */
  @RequiresBackgroundThread
  protected open fun calculateIsInExecutionPoint(): Boolean = true
}
