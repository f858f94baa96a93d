/*
 * Paints the presentation text in the editor's italic font using the scheme's inlined-value
 * colors, and adds a drop-down chevron after it while hovered. Every paint submits a non-blocking
 * read action that runs calculateIsInExecutionPoint on the application pool; when the result
 * differs from isInExecutionPointCached, the UI-thread callback stores it and repaints. paint also
 * records myTextStartXCoordinate, which the subclass's click handling compares the mouse x
 * against.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.icons.AllIcons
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
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

/**
 * Analog of [com.intellij.xdebugger.impl.inline.InlineDebugRenderer].
 */
@ApiStatus.Internal
abstract class JupyterInlineDebugRendererBase : InlineDebugRendererBase() {
  /**
   * Wall-clock time in milliseconds when this renderer was constructed.
   */
  val createTime = System.currentTimeMillis()

  /**
   * actual name of value
   */
  protected abstract val name: @Nls String?

  @RequiresBackgroundThread
  protected open fun calculateIsInExecutionPoint(): Boolean {
    return true
  }

  override fun paint(inlay: Inlay<*>, g: Graphics, r: Rectangle, textAttributes: TextAttributes) {
    val editor = inlay.editor as EditorImpl

    // Only submits work and does not wait, so this paint uses the cached value.
    executeReadActionAndUpdateCache(inlay, editor)

    val text = presentation.toString()
    val inlineAttributes = getInlineAttributes(editor)

    // render
    val font = editor.colorsScheme.getFont(EditorFontType.ITALIC)
    val textForegroundColor = inlineAttributes.foregroundColor

    val fontMetrics = g.getFontMetrics(font)
    // A gap of four space widths: with a 7 px space the text starts 28 px right of r.x.
    val initialOffset = 4 * fontMetrics.charWidth(' ')

    var curX = r.x + initialOffset
    // Kept for click hit-testing in the subclass.
    myTextStartXCoordinate = curX

    // background goes first so that it doesn't cover the text
    if (inlineAttributes.backgroundColor != null) {
      g.color = inlineAttributes.backgroundColor
      g.fillRect(r.x, r.y, r.width, r.height)
    }

    g.color = textForegroundColor
    g.font = font
    // r.y + ascent places the baseline inside the inlay rectangle.
    g.drawString(text, curX, r.y + editor.ascent)

    // curX now points just past the text, where the chevron goes.
    curX += fontMetrics.stringWidth(text)

    if (isHovered) {
      val component = editor.component

      drawChevronIcon(component, g, curX, r)
    }
  }

  private fun executeReadActionAndUpdateCache(inlay: Inlay<*>, editor: EditorImpl) {
    val readActionHandler = ReadAction
      .nonBlocking(::calculateIsInExecutionPoint)
      .finishOnUiThread(ModalityState.stateForComponent(editor.component), repaintIfNecessary(inlay))

    // coalesceBy lets a newer submission for the same inlay replace a pending one, and expireWith
    // drops the work once the inlay is disposed.
    readActionHandler
      .coalesceBy(inlay)
      .expireWith(inlay)
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  /**
   * Returns the UI-thread callback; it repaints only when the value changes, so repeated paints
   * don't loop.
   */
  private fun repaintIfNecessary(inlay: Inlay<*>) = { freshValue: Boolean ->
    // Repaint in case the new and cached value for `isInExecutionPoint` differ
    if (freshValue != isInExecutionPointCached) {
      isInExecutionPointCached = freshValue
      inlay.repaint()
    }
  }

  private fun getInlineAttributes(editor: Editor): TextAttributes {
    val scheme = editor.colorsScheme
    val inlinedAttributes = scheme.getAttributes(JupyterInlineDebugRenderer.ATTRIBUTES_KEY)

    inlinedAttributes.fontType = Font.ITALIC

    // While hovered, a new TextAttributes copies the inlined ones and takes the hyperlink
    // foreground color.
    return if (isHovered) {
      TextAttributes().apply {
        copyFrom(inlinedAttributes)
        foregroundColor = scheme.getAttributes(EditorColors.REFERENCE_HYPERLINK_COLOR).foregroundColor
      }
    }
    else inlinedAttributes
  }

  private fun drawChevronIcon(c: Component, g: Graphics, iconX: Int, r: Rectangle) {
    val icon = AllIcons.General.LinkDropTriangle

    // Centers the icon vertically: r.y 100, height 20 and icon 16 give 100 + 10 - 8 = 102.
    val iconY = r.y + r.height / 2 - icon.iconHeight / 2
    icon.paintIcon(c, g, iconX, iconY)
  }
}
