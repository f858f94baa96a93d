// Stand-in for the host's factory of inlay hint presentations: texts, icons, sequences and decorations of them; the
// stand-in paints nothing, it keeps widths and click handlers.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import java.awt.Canvas
import java.awt.Cursor
import java.awt.Font
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.Icon

class PresentationFactory(val editor: Editor) {
  fun interface ClickListener {
    fun onClick(event: MouseEvent?, translated: Point)
  }

  /** A presentation that decorates [base]: same width plus insets, and optionally its own click handler. */
  private class Decorated(val base: InlayPresentation, private val extraWidth: Int = 0, private val clickListener: ClickListener? = null) : InlayPresentation {
    override val width: Int get() = base.width + extraWidth
    override fun mouseClicked(event: MouseEvent?, translated: Point) {
      if (clickListener != null) clickListener.onClick(event, translated) else base.mouseClicked(event, translated)
    }
  }

  fun smallText(text: String): InlayPresentation = object : InlayPresentation {
    override val width: Int = Canvas().getFontMetrics(Font(Font.DIALOG, Font.PLAIN, 11)).stringWidth(text)
  }

  fun icon(icon: Icon): InlayPresentation = object : InlayPresentation {
    override val width: Int = icon.iconWidth
  }

  fun seq(vararg presentations: InlayPresentation): InlayPresentation = object : InlayPresentation {
    override val width: Int get() = presentations.sumOf { it.width }
    override fun mouseClicked(event: MouseEvent?, translated: Point) = presentations.forEach { it.mouseClicked(event, translated) }
  }

  fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation =
    Decorated(base, extraWidth = left + right)

  /**
   * Adds no width here, unlike the host, which pads the base with a small inset.
   */
  fun roundWithBackgroundAndSmallInset(base: InlayPresentation): InlayPresentation = Decorated(base)

  fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener): InlayPresentation = Decorated(base, clickListener = clickListener)

  /** Calls [onClick] when [base] is clicked with [button]. */
  fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent?, Point) -> Unit): InlayPresentation =
    Decorated(base, clickListener = ClickListener { event, translated -> if (event == null || event.mouseButton == button) onClick(event, translated) })

  /**
   * The cursor is ignored here; the host shows it while the pointer hovers.
   */
  @Suppress("UNUSED_PARAMETER")
  fun withCursorOnHover(base: InlayPresentation, cursor: Cursor): InlayPresentation = Decorated(base)
}
