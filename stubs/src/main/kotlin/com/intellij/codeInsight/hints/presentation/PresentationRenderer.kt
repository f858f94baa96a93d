// Stand-in for the host's inlay renderer that shows an inlay hint presentation.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay

/**
 * Paints nothing here, unlike the host; only the width is given.
 */
class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>): Int = presentation.width
}
